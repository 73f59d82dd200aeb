package com.cyrinix.book.housingapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (LoginActivity) under Robolectric against a running back-end stand-in and saves
 * what the screen shows as a PNG. Not part of the test run: the README's start command runs it
 * with -Dtest=StartApp, -Dservice.url (default https://localhost:8443/) and -Dscreen (screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String base = System.getProperty("service.url", "https://localhost:8443/");
        Common.BASE_URL = base;
        Common.URL = base + "appservice.asmx";
        Common.DEMO_PROFILE_PIC = base + "uploads/users.png";
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "screen.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
