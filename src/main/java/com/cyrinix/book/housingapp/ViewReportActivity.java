/*
 * Displays a report PDF, given by link, through the Google Docs viewer embedded in a WebView. The
 * user can reload it, share the link by email or through a messaging app, or go back. The pdffile
 * extra supplies the link, and mode names the report screen that opened this one. The home button
 * and back both use mode to reopen that report, mostly passing back = 1, and then finish.
 * parentmode is only passed on by the home button when returning to a user's payment history.
 */
package com.cyrinix.book.housingapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class ViewReportActivity extends MainActivity implements View.OnClickListener {
    WebView webView;
    /**
     * targetpath holds the raw pdffile extra, targetUri its parsed form, and url its Uri.encode
     * form used inside the viewer query string.
     */
    String targetpath;
    Uri targetUri;
    String mode;
    String parentmode;
    String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_viewreport, frameLayout);

        ((ImageButton) findViewById(R.id.btnwhatsapp)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btnemail)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btngohome)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnreloadpdf)).setOnClickListener(this);
        Log.d("MM","display pdf");

        Bundle parambundle=getIntent().getExtras();
        // pdffile and mode are required: a null pdffile fails in Uri.parse, and a null mode fails
        // later in equals when leaving.
        targetpath=parambundle.getString("pdffile");
        mode=parambundle.getString("mode");
        parentmode=parambundle.getString("parentmode");
        targetUri= Uri.parse(targetpath);
        Log.e("MM","mode-"+mode);

        // Uri.encode escapes characters such as : / ? & so the whole link nests as one url
        // parameter; a link with its own query string keeps it instead of splitting into viewer
        // parameters.
        url = Uri.encode(targetpath);

        webView = (WebView) findViewById(R.id.webv);
        // The viewer page is wrapped in a full-size borderless iframe and loaded as inline HTML
        // instead of from a URL.
        String data = "<iframe src='https://docs.google.com/gview?embedded=true&url=" + url + "' width='100%' height='100%' style='border: none;'></iframe>";


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);

        webView.loadData(data, "text/html", "UTF-8");

    }
    /**
     * Repeats the onCreate load with the same encoded url, so the reload button can retry the
     * viewer.
     */
    private void ReloadPDF(){
        webView = (WebView) findViewById(R.id.webv);
        String data = "<iframe src='https://docs.google.com/gview?embedded=true&url=" + url + "' width='100%' height='100%' style='border: none;'></iframe>";


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);

        webView.loadData(data, "text/html", "UTF-8");
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnreloadpdf:
                ReloadPDF();
                break;
            case R.id.btnemail:
                // Only the link is shared, not a file: EXTRA_TEXT first holds fixed text and is
                // then replaced by targetpath, and the chooser opens only when targetpath is
                // non-empty.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { "reports@housing-portal.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report in PDF");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "PDF Report");
                Log.e("MM","before putting uri "+targetUri);

                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if(targetpath!=null && !targetpath.equals("")) {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, targetpath);
                    Log.e("MM","after putting uri");
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
                break;
            case R.id.btngohome:
                {
                    Bundle parambundle = new Bundle();
                    parambundle.putInt("back", 1);
                    // mode picks the report screen to reopen; an unmatched mode starts nothing and
                    // only finishes this screen.
                    if(mode.equals("pmtrpt")) {
                        Intent myintent = new Intent(ViewReportActivity.this, PaymentReport.class);
                        myintent.putExtras(parambundle);
                        startActivity(myintent);
                    }
                    else if(mode.equals("outrpt")) {
                        Intent myintent = new Intent(ViewReportActivity.this, OutstandingReport.class);
                        myintent.putExtras(parambundle);
                        startActivity(myintent);
                    }
                    else if(mode.equals("exprpt")) {
                        Intent myintent = new Intent(ViewReportActivity.this, ExpenseReport.class);
                        myintent.putExtras(parambundle);
                        startActivity(myintent);
                    }
                    else if(mode.equals("yrlyexprpt")){
                        Intent myintent = new Intent(ViewReportActivity.this, YearlyExpenseReportActivity.class);
                        myintent.putExtras(parambundle);
                        startActivity(myintent);
                    }
                    else if(mode.equals("incexprpt")){
                        Intent myintent = new Intent(ViewReportActivity.this, IncomeExpReportActivity.class);
                        myintent.putExtras(parambundle);
                        startActivity(myintent);
                    }
                    else if(mode.equals("pmtrptuser")){
                        Intent myintent = new Intent(getApplicationContext(), UserPaymentHistoryActivity.class);
                        Bundle parambundle1 = new Bundle();
                        // loggeduser is the inherited user object, and parentmode goes on as that
                        // screen's mode extra.
                        parambundle1.putInt("userid", loggeduser.UserID);
                        parambundle1.putString("mode",parentmode);
                        myintent.putExtras(parambundle1);
                        startActivity(myintent);
                    }
                    else if(mode.equals("pmtdtlrpt")){
                        // Unlike the other report screens, this one is started with no extras.
                        Intent myintent = new Intent(getApplicationContext(), PaymentDetailReport.class);
                        startActivity(myintent);
                    }
                    finish();
                    break;
                }
            case R.id.btnwhatsapp:
                // The share intent is pinned to one app package and still goes through a chooser,
                // carrying the link as plain text.
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");


                whatsappIntent.putExtra(Intent.EXTRA_TEXT, targetpath);
                whatsappIntent.setPackage("com.whatsapp");



                startActivity(Intent.createChooser(whatsappIntent, "Share with"));
                break;

        }

    }

    @Override
    public void onBackPressed() {
        // This uses the same mapping as the home button, except that the yearly expense report
        // gets no back extra and the payment history gets no mode extra.
        super.onBackPressed();
        Bundle parambundle = new Bundle();
        parambundle.putInt("back",1);
        if(mode.equals("pmtrpt")) {
            Intent myintent = new Intent(ViewReportActivity.this, PaymentReport.class);
            myintent.putExtras(parambundle);
            startActivity(myintent);
        }
        else if(mode.equals("outrpt")) {
            Intent myintent = new Intent(ViewReportActivity.this, OutstandingReport.class);
            myintent.putExtras(parambundle);
            startActivity(myintent);
        }
        else if(mode.equals("exprpt")) {
            Intent myintent = new Intent(ViewReportActivity.this, ExpenseReport.class);
            myintent.putExtras(parambundle);
            startActivity(myintent);
        }
        else if(mode.equals("yrlyexprpt")){
            Intent myintent = new Intent(ViewReportActivity.this, YearlyExpenseReportActivity.class);
            startActivity(myintent);
        }
        else if(mode.equals("incexprpt")){
            Intent myintent = new Intent(ViewReportActivity.this, IncomeExpReportActivity.class);
            myintent.putExtras(parambundle);
            startActivity(myintent);
        }
        else if(mode.equals("pmtrptuser")){
            Intent myintent = new Intent(getApplicationContext(), UserPaymentHistoryActivity.class);
            Bundle parambundle1 = new Bundle();
            parambundle1.putInt("userid", loggeduser.UserID);
            myintent.putExtras(parambundle1);
            startActivity(myintent);
        }
        else if(mode.equals("pmtdtlrpt")){
            Intent myintent = new Intent(getApplicationContext(), PaymentDetailReport.class);
            startActivity(myintent);
        }


        finish();
    }

}
