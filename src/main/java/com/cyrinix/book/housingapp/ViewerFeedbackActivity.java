/*
 * Collects a feedback title and text from the screen and sends them to a SOAP service, together
 * with a rating, the stored housing id and the logged-in user's id. On an answer of "SAVED" it
 * returns to the dashboard. onCreate loads the housing id and the JSON-encoded user from default
 * shared preferences and wires four buttons to onClick. DoSave fills the activity fields that
 * SaveFeedbackOperation later reads on a background thread, so those fields must be set before the
 * task is executed. The share and rate buttons both pass the store link to other apps.
 */
package com.cyrinix.book.housingapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ViewerFeedbackActivity extends MainActivity implements View.OnClickListener {
    User loggeduser;
    String strfeedbacktitle;
    String strfeedback;
    /**
     * Always "0" once DoSave has run; it is sent as the "ratevalue" string.
     */
    String ratingvalue;
    /**
     * Stays 0 when the preferences hold no housing id.
     */
    int loggedhousingid = 0;

    SharedPreferences sp;

    private static final String SOAP_ACTION_SAVE = "http://tempuri.org/SaveViewerFeedback";
    private static final String METHOD_NAME_SAVE = "SaveViewerFeedback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the content_frame container, which must already exist after
        // MainActivity's onCreate has run.
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_viewerfeedback, frameLayout);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        String strusr = sp.getString(Common.SP_LOGGED_USER,"");
        Log.d("MM:", strusr);
        Gson gson = new Gson();
        // The user is rebuilt from the JSON string stored under SP_LOGGED_USER; its UserID is read
        // later in the background task.
        loggeduser = gson.fromJson(strusr,User.class);

        Button btnClose = (Button)findViewById(R.id.btnfeedbackclose);
        btnClose.setOnClickListener(this);

        Button btnSave = (Button)findViewById(R.id.btnfeedbacksave);
        btnSave.setOnClickListener(this);

        Button btnShare = (Button) findViewById(R.id.btn_feedback_share);
        btnShare.setOnClickListener(this);

        Button btnRateus = (Button) findViewById(R.id.btn_feedback_rateus);
        btnRateus.setOnClickListener(this);


    } //end on create

    // events //////////////////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btnfeedbackclose:
                // Close opens the dashboard and finishes this activity, so back does not return
                // here.
                startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
                finish();
                break;
           case R.id.btnfeedbacksave:
                DoSave();
                break;
            case R.id.btn_feedback_share:
                String shareUrl = Common.PLAYSTORE_URL;
                Log.e("MM", shareUrl);
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, shareUrl);
                share.setType("text/plain");
                // Wrapping the intent in a chooser makes the user pick the receiving app each
                // time.
                share = Intent.createChooser(share, "Share via");
                startActivity(share);
                break;

            case R.id.btn_feedback_rateus:
                String url = Common.PLAYSTORE_URL;
                Log.e("MM", "uri-" + url);
                // The same store link is opened with ACTION_VIEW by whichever app handles that
                // URI.
                Uri uri = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

        }
    }

    private void DoSave() {
        EditText etft = (EditText)findViewById(R.id.etfeedbackTitle);
        strfeedbacktitle = etft.getText().toString();

        EditText et = (EditText)findViewById(R.id.etfeedback);
        strfeedback = et.getText().toString();

        // DoSave reads the current title and text each time it runs, so a retry after a failed
        // save sends the edited text.
        ratingvalue = 0 + "";

        Log.d("MM ", strfeedback + " - " + ratingvalue);

        // Text containing the placeholder phrase, or empty text, is rejected with a toast. Text of
        // only spaces passes this check and is sent.
        if (strfeedback.contains("Write your feedback") || strfeedback.equals(""))
        {
            Toast.makeText(getApplicationContext(), "Put your feedback then Save!", Toast.LENGTH_LONG).show();
        }
        else
        {
            // save feedback
                        new SaveFeedbackOperation().execute();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the dashboard is started explicitly and this activity
        // is finished.
        startActivity(new Intent(ViewerFeedbackActivity.this, DashboardActivity.class));
        finish();
    }


    // backgrond operation tasks //////////////////////////////////////////////
    private class SaveFeedbackOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... param) {
            // The empty string is returned when the call throws, and onPostExecute treats it as a
            // failure.
            String response = "";
            // send to server here
            // connect at internet and server

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SAVE);

            // Each property name must match a parameter name of the SaveViewerFeedback operation,
            // and each one is qualified with the shared namespace.
            PropertyInfo Prop0 = new PropertyInfo();
            Prop0.setName("msg");
            Prop0.setValue(strfeedback+"");
            Prop0.namespace = Common.NAMESPACE;
            request.addProperty(Prop0);

            PropertyInfo Prop1 = new PropertyInfo();
            Prop1.setName("ratevalue");
            Prop1.setValue(ratingvalue+"");
            Prop1.namespace = Common.NAMESPACE;
            request.addProperty(Prop1);

            PropertyInfo Prop2 = new PropertyInfo();
            Prop2.setName("housingid");
            // The housing id is sent as an int, while the text values are sent as strings.
            Prop2.setValue(loggedhousingid);
            Prop2.namespace = Common.NAMESPACE;
            request.addProperty(Prop2);

            PropertyInfo Prop3 = new PropertyInfo();
            Prop3.setName("feedbackbyid");
            Prop3.setValue(loggeduser.UserID);
            Prop3.namespace = Common.NAMESPACE;
            request.addProperty(Prop3);

            PropertyInfo Prop4 = new PropertyInfo();
            Prop4.setName("title");
            Prop4.setValue(strfeedbacktitle+"");
            Prop4.namespace = Common.NAMESPACE;
            request.addProperty(Prop4);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // The request is sent as a SOAP 1.1 envelope in the style expected by .NET services,
            // without type attributes or id/root adornments.
            soapEnvelope.setAddAdornments(false);
            soapEnvelope.implicitTypes = true;
            soapEnvelope.setOutputSoapObject(request);
            soapEnvelope.dotNet = true;

            HttpTransportSE ht = new HttpTransportSE(Common.URL);
            try {
                ht.call(SOAP_ACTION_SAVE, soapEnvelope);
                // Any non-primitive reply fails this cast inside the try, so the response stays
                // empty.
                SoapPrimitive sp = (SoapPrimitive) soapEnvelope.getResponse();
                response = sp.toString();
                System.out.println("Response::" + sp.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The check ignores case, so "Saved" also counts as success. An empty or error
            // response shows the retry toast and keeps the user on this screen.
            if (result.toUpperCase().equals("SAVED")) {
                Toast.makeText(getApplicationContext(), "Thanks for your Feedback. It is recorded.", Toast.LENGTH_LONG).show();
                Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(i);
                finish();

            } else {

                Toast.makeText(getApplicationContext(), "Sorry could not record your Feedback. Please put again.", Toast.LENGTH_LONG).show();
                // system error feedback not save
            }

        }
    }

}
