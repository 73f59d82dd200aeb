/*
 * Shows the logged-in housing's rules image. onCreate reads the housing id from default shared
 * preferences and starts GetRulesFileOperation, which calls the GetRulesFiles SOAP method off the
 * UI thread and returns an image URL as a string. onPostExecute then either loads that URL as a
 * thumbnail or shows the no-data layout when the string is empty. Tapping the thumbnail calls
 * ViewRuleFullMode, which opens a full-screen dialog of the same image. strimg carries the URL
 * from the task to the click handler.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RulesRegulationsActivity extends MainActivity implements View.OnClickListener {
    /**
     * Application-context inflater that ViewRuleFullMode uses to build the dialog layout.
     */
    LayoutInflater commoninflater;
    /**
     * Assigned in ViewRuleFullMode before show. The close button's handler can only fire after the
     * dialog is shown, so it finds this field set.
     */
    AlertDialog alertDialog;
    private static final String METHOD_NAME_GET_RULES = "GetRulesFiles";
    private static final String SOAP_ACTION_GET_RULES = "http://tempuri.org/GetRulesFiles";
    SharedPreferences sp;
    /**
     * Defaults to 0 when no housing id is stored, and that 0 is sent to the service unchanged.
     */
    int loggedhousingid = 0;
    /**
     * Rules image URL from the last response. It is empty until the task finishes and stays empty
     * when the call fails.
     */
    String strimg = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate your view
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_rules_regulations, frameLayout);

        commoninflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        // Started after the layout is inflated, because onPostExecute looks up views from that
        // layout.
        GetRulesFileOperation getRulesFileOperation = new GetRulesFileOperation();
        getRulesFileOperation.execute();
    }
    @Override
    public void onClick(View view) {

    }
    /**
     * Opens the image at url in a dialog that fills the screen. A null or empty url shows nothing.
     */
    public void ViewRuleFullMode(String url){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View dialog = commoninflater.inflate(R.layout.layout_fullimage, null);
        ImageView imgClose = (ImageView) dialog.findViewById(R.id.fimg_close);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        ImageView imgviewfullimg = (ImageView) dialog.findViewById(R.id.fimg_pic);
        // Sizes come from the system display metrics, so on a 1080 by 1920 display the image is
        // resized to 1080 by 1920 pixels.
        int widthpx = getScreenWidth();
        int heightpx = getScreenHeight();
        Log.e("MM","width-height-"+widthpx+"-"+heightpx);
        if (url != null && ! url.equals("")){
            // Both no-cache policies make every open fetch from the network instead of reusing a
            // cached bitmap.
            Picasso.get()
                    .load(url)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .resize(widthpx,heightpx)
                    .into(imgviewfullimg);
            alertDialogBuilder.setView(dialog);
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // setLayout is applied after show so the window stretches to match the parent instead
            // of keeping the default dialog width.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        }
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
    /**
     * Back always opens MyBuildingActivity and finishes this screen, rather than returning to
     * whatever started it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent myintent = new Intent(RulesRegulationsActivity.this,MyBuildingActivity.class);
        startActivity(myintent);
        finish();
    }
    private class GetRulesFileOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... string) {
            // Stays empty if the call or the cast below fails, and onPostExecute treats that as no
            // rules.
            String resTxt = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_GET_RULES);
            PropertyInfo housingidPI = new PropertyInfo();
            // Set Name
            housingidPI.setName("housingid");
            // Set Value
            housingidPI.setValue(loggedhousingid);
            housingidPI.namespace = Common.NAMESPACE;
            request.addProperty(housingidPI);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet makes ksoap2 serialise the request in the form a .NET service expects.
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_GET_RULES, envelope);
                // Expects a primitive result. Any other response type throws ClassCastException,
                // which the catch below logs.
                final SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resTxt = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return resTxt;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any exception from the view updates is swallowed, so execution still reaches the
            // dismiss call below.
            try {
                strimg = result;
                Log.e("MM","rule-"+strimg);
                ImageView imgplanname = (ImageView) findViewById(R.id.ivrulessnap);
                // An empty result, including the one from a failed call, goes to the else branch
                // and shows the no-data layout.
                if (strimg != null && ! strimg.equals("")){
                Picasso.get()
                        .load(strimg)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .resize(150,150)
                        .centerCrop()
                        .into(imgplanname);
                imgplanname.setVisibility(View.VISIBLE);
                    // The handler rereads strimg at click time rather than capturing result.
                    imgplanname.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (strimg != null && ! strimg.equals("")){
                                ViewRuleFullMode(strimg);
                            }
                        }
                    });
                LinearLayout lin_rules_layout = (LinearLayout) findViewById(R.id.lin_rules_layout);
                lin_rules_layout.setVisibility(View.VISIBLE);
                LinearLayout lin_rules_nodata = (LinearLayout) findViewById(R.id.lin_rules_nodata);
                lin_rules_nodata.setVisibility(View.GONE);
                }
                else {
                    imgplanname.setVisibility(View.GONE);
                    LinearLayout lin_rules_layout = (LinearLayout) findViewById(R.id.lin_rules_layout);
                    lin_rules_layout.setVisibility(View.GONE);
                    LinearLayout lin_rules_nodata = (LinearLayout) findViewById(R.id.lin_rules_nodata);
                    lin_rules_nodata.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
            }

            // Closes the dialog opened in onPreExecute. It sits outside the try, so it runs on
            // both branches.
            comPDialog.dismiss();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(RulesRegulationsActivity.this, "", "Please wait...", true);
        }

    }
}
