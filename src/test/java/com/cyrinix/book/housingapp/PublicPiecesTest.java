/*
 * Runs app classes directly that no screen in the app drives: the document viewer, sending an SMS
 * through a SIM, the ring-drawing text view and the font override. Each test checks what this host
 * lets it observe, such as the last URL the WebView loaded, pixel colours, or whether the static
 * Typeface field was replaced.
 */
package com.cyrinix.book.housingapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The public pieces nothing else in the app calls, run as far as this host allows. */
public class PublicPiecesTest extends AppTestBase {

    @Test
    public void viewDocShowsTheDocumentPageAndGoesBackToTheDashboard() {
        Store.Row h = society("Lake View");
        user(h, "Admin", "9877777771", "pw", 1);
        DashboardActivity d = login("9877777771", "pw");
        Intent i = new Intent(d, ViewDocActivity.class).putExtra("fname", "minutes.pdf");
        ViewDocActivity v = start(i, ViewDocActivity.class);
        // The document name reaches the WebView as the fl query parameter at the end of the loaded
        // URL.
        assertTrue(shadowOf(v.webView).getLastLoadedUrl().endsWith("fl=minutes.pdf"));
        v.onBackPressed();
        next(DashboardActivity.class);
    }

    @Test
    public void smsThroughASimIsRefusedForAnUnknownSimAndWithoutTheTelephonyService() {
        // SIM index 2 is refused outright.
        assertFalse(SMSUtility.sendSMS(RuntimeEnvironment.getApplication(), 2, "9800000000", null, "hi", null, null));
        // This host has no SIM's SMS service, so sending through SIM 0 fails and says so.
        assertFalse(SMSUtility.sendSMS(RuntimeEnvironment.getApplication(), 0, "9800000000", null, "hi", null, null));
    }

    /**
     * NATIVE graphics mode makes the view actually paint into the bitmap, so individual pixel
     * colours can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circularTextViewDrawsAFilledRing() {
        CircularTextView c = new CircularTextView(RuntimeEnvironment.getApplication());
        c.setText("7");
        c.setStrokeWidth(2);
        c.setStrokeColor("#FF0000");
        c.setSolidColor("#00FF00");
        c.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        c.layout(0, 0, 100, 100);
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        c.draw(new Canvas(b));
        // (20, 50) lies inside the ring, on the solid fill.
        assertEquals(Color.GREEN, b.getPixel(20, 50));
        // (50, 1) is on the top edge, inside the 2-pixel stroke.
        assertEquals(Color.RED, b.getPixel(50, 1));
    }

    @Test
    public void overridingAFontReplacesItOnlyWhenTheAssetLoads() {
        android.graphics.Typeface before = android.graphics.Typeface.MONOSPACE;
        // The asset does not exist, so MONOSPACE keeps its old value.
        typefaceutil.overrideFont(RuntimeEnvironment.getApplication(), "MONOSPACE", "no-such-font.ttf");
        assertEquals(before, android.graphics.Typeface.MONOSPACE);
        // A font that does load replaces the static Typeface.MONOSPACE field.
        typefaceutil.overrideFont(RuntimeEnvironment.getApplication(), "MONOSPACE", "Roboto-Bold.ttf");
        assertFalse(before.equals(android.graphics.Typeface.MONOSPACE));
    }
}
