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

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import societyservice.Dues;
import societyservice.SocietyService;
import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        Common.DEMO_PROFILE_PIC = Common.BASE_URL + "uploads/users.png";
        // The system creates the manifest's providers before the app runs; Robolectric leaves it to the host.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Granted, so that no screen starts the system's permission requests between the app's own screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_MEDIA_LOCATION);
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

    /** A verified society in the stand-in's data, charging from two months back, due on the 10th. */
    protected Store.Row society(String name) {
        Calendar start = Dues.today();
        start.add(Calendar.MONTH, -2);
        Calendar exp = Dues.today();
        exp.add(Calendar.YEAR, 1);
        return service.store.insert("housings", new Store.Row().with("HousingName", name).with("HAddress", "1 Main Road")
                .with("City", "Pune").with("Pincode", "411001").with("MaxUsers", 20).with("CurrentPlan", "")
                .with("StartDate", Dues.iso(start)).with("ExpDate", Dues.iso(exp)).with("Verified", true)
                .with("StartMonth", start.get(Calendar.MONTH) + 1).with("StartYear", start.get(Calendar.YEAR))
                .with("DueDay", 10).with("SmsBalance", 100).with("SmsUsed", 0));
    }

    /** A user of the society: role code 1 is its admin, 4 a member. */
    protected Store.Row user(Store.Row housing, String name, String mobile, String pwd, int roleCode) {
        return service.store.insert("users", new Store.Row().with("housingid", housing.integer("id")).with("Name", name)
                .with("Mobile", mobile).with("Email", mobile + "@mail.test").with("Pwd", pwd).with("RoleID", roleCode)
                .with("RoleCode", roleCode).with("Flat", "A-" + mobile.substring(mobile.length() - 3)).with("Wing", "A")
                .with("Floor", "1").with("ResidenceTypeID", 0).with("OwnerContact", "").with("Note", "")
                .with("UniqueName", name.split(" ")[0]).with("IMEINo", "").with("ProfilePic", "").with("EntryFee", 0)
                .with("Inactive", false).with("MaintenanceDisabled", false));
    }

    /** Logs in through LoginActivity, as after a log-out, and returns the screen it opens (DashboardActivity). */
    protected DashboardActivity login(String mobile, String pwd) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Common.SP_LOGGED_USER, "").commit();
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.etloginMobile, mobile);
        type(a, R.id.etloginPwd, pwd);
        a.findViewById(R.id.btnlogin).performClick();
        return next(DashboardActivity.class);
    }

    /** Waits for the app to start an activity of cls, then starts it as the system would. */
    protected <T extends Activity> T next(Class<T> cls) {
        return start(nextIntent(cls), cls);
    }

    /** Waits for the app to start an activity of cls and returns its intent, without starting it. */
    protected Intent nextIntent(Class<?> cls) {
        final Intent[] found = new Intent[1];
        // Intents without a component (permission requests, views of a link) aren't screens of the app.
        waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && found[0].getComponent() != null);
        assertEquals(cls.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    /** Picks an item of MainActivity's drawer and returns the screen it opens. */
    protected <T extends Activity> T drawer(MainActivity a, int itemId, Class<T> cls) {
        NavigationView nav = a.findViewById(R.id.navigation_view);
        assertTrue("drawer item hidden", nav.getMenu().findItem(itemId).isVisible());
        nav.getMenu().performIdentifierAction(itemId, 0);
        return next(cls);
    }

    /** Sets the text of the EditText with the id in v. */
    protected static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The text the TextView with the id in v shows. */
    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses OK in the latest alert (layout_alert). */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok).performClick();
    }

    /** The first day of the month monthsBack months ago. */
    protected static Calendar month(int monthsBack) {
        Calendar c = Dues.today();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        return c;
    }

    /** The iso date of day dom of the month monthsBack months ago. */
    protected static String day(int monthsBack, int dom) {
        Calendar c = month(monthsBack);
        c.set(Calendar.DAY_OF_MONTH, dom);
        return Dues.iso(c);
    }

    /** The text of a PDF the stand-in made, found by its URL. */
    protected String pdfText(String url) throws Exception {
        assertTrue(url, url.startsWith(Common.BASE_URL + "uploads/"));
        PdfReader r = new PdfReader(new File(dataDir, "uploads/" + url.substring(url.lastIndexOf('/') + 1)).getPath());
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= r.getNumberOfPages(); i++) sb.append(PdfTextExtractor.getTextFromPage(r, i));
        return sb.toString();
    }
}
