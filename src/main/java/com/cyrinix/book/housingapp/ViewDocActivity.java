/*
 * Opens a server page for the file name given in the fname extra, in a WebView built in code. When
 * the page finishes loading, it draws the page into a bitmap and writes it as a JPEG named after
 * that file into a housing_pdf folder on external storage. Back returns to the dashboard.
 */
package com.cyrinix.book.housingapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class ViewDocActivity extends MainActivity {
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        Bundle parambundle=getIntent().getExtras();
        // fname is required; an intent with no extras leaves parambundle null and throws
        // NullPointerException here.
        String fnp=parambundle.getString("fname");
        final String fl=fnp;
        // fname is URL-encoded before it is appended.
        String url ="https://housing-portal.example/ViewDocument.aspx?fl="+Uri.encode(fl);

        webView=new WebView(this);
        webView.loadUrl(url);

        // The snapshot runs in onPageFinished, so it happens each time a page in this WebView
        // finishes loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // save a JPEG snapshot of the rendered page
                Picture picture = view.capturePicture();
                // The bitmap takes the WebView's measured width and height, so drawn content
                // beyond those bounds is cut off.
                Bitmap b = Bitmap.createBitmap( webView.getMeasuredWidth(),webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);

                picture.draw(c);
                try {
                    File dir = new File(Environment.getExternalStorageDirectory(), "housing_pdf");
                    File target = new File(dir, fl);
                    // The file is written only when its canonical path lies inside housing_pdf.
                    // For example, "a.jpg" passes, while "../a.jpg" resolves outside and returns
                    // without writing or showing a toast.
                    if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        return;
                    }
                    FileOutputStream fos = new FileOutputStream(target);
                    // Quality 100 is the top of the 0–100 JPEG range.
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch(Exception e) {
                    Log.e("MM", "snapshot err-" + e);
                    Toast.makeText(ViewDocActivity.this, "Snapshot could not be saved", Toast.LENGTH_SHORT).show();
                }
            }
        });
        setContentView(webView);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent myintent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(myintent);
        finish();
    }
}
