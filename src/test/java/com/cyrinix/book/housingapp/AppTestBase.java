package com.cyrinix.book.housingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import societyservice.SocietyService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh back-end stand-in on loopback, which the app is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected SocietyService service;
    protected File dataDir;

    @Before
    public void startService() throws Exception {
        dataDir = Files.createTempDirectory("society").toFile();
        service = new SocietyService(dataDir);
        int port = service.start(0);
        Common.URL = "https://localhost:" + port + "/appservice.asmx";
        Common.BASE_URL = "https://localhost:" + port + "/";
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Lets background tasks and the main looper run until cond holds (10 s at most). */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", cond.getAsBoolean());
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls), cls);
    }

    protected <T extends Activity> T start(Intent intent, Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        return c.get();
    }
}
