/*
 * Shows the contact-us screen inside the MainActivity content frame and fills its email, website
 * and phone labels from the server. onCreate inflates the layout and decodes the logged-in User
 * from SharedPreferences. It then wires the email, web and phone rows to Android intents and the
 * feedback button to this class's onClick, and starts FetchContactOperation. That task makes a
 * SOAP 1.1 call on a background thread and returns the response text, which it then parses as JSON
 * into the labels on the UI thread. The progress dialog in comPDialog opens in onPreExecute and
 * closes in onPostExecute, so those two must stay paired.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ContactUsActivity extends MainActivity implements View.OnClickListener{

    User loggeduser;

    /**
     * The SOAPAction value is NAMESPACE plus METHOD_NAME, and both must name the same service
     * method.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/GetContactUsDetails";
    private static final String METHOD_NAME = "GetContactUsDetails";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // Attaches the screen layout under content_frame instead of replacing the whole content
        // view, so the layout around it stays in place.
        getLayoutInflater().inflate(R.layout.activity_contactus, contentFrameLayout);

        //------------------------------------------------------------------------------------------

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        String loggedusr=sp.getString(Common.SP_LOGGED_USER,"");
        Gson gson=new Gson();
        loggeduser=gson.fromJson(loggedusr,User.class);

        LinearLayout lin_con_email=(LinearLayout)findViewById(R.id.lin_contact_email);
        lin_con_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"sales@housing-service.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Plan Renewal");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser lets the user pick a mail app; EXTRA_EMAIL takes an array of
                // recipients, and the subject is filled in beforehand.
                startActivity(Intent.createChooser(intent, "Send Email"));
            }
        });

        LinearLayout lin_con_web=(LinearLayout)findViewById(R.id.lin_contact_web);
        lin_con_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://housing-service.example";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        LinearLayout lin_con_phone=(LinearLayout)findViewById(R.id.lin_contact_phone);
        lin_con_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                // Without it, startActivity throws SecurityException, which is logged and ignored,
                // so the tap does nothing.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:5550100123"));
                try {
                    startActivity(callIntent);
                } catch (SecurityException e) {
                    Log.d("MM:", "call error - " + e.toString());

                }
            }
        });
        Button btn_gotofeedback=(Button)findViewById(R.id.btn_contact_goto_feedback);
        btn_gotofeedback.setOnClickListener(this);

        FetchContactOperation fTask=new FetchContactOperation();
        // execute must be called on the UI thread; no parameters are passed, and doInBackground
        // does not read any.
        fTask.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_contact_goto_feedback:
                Intent intent = new Intent(ContactUsActivity.this, ViewerFeedbackActivity.class);
                startActivity(intent);
                // finish removes this screen, so leaving the feedback screen does not return here.
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, always opens the dashboard, so going back from this
        // screen lands there whatever started it.
        Intent intent= new Intent(ContactUsActivity.this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    private class FetchContactOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        @Override
        protected String doInBackground(String... params) {

            String resJsonStr="";
            // The request carries no parameters; setting dotNet makes ksoap2 encode it the way
            // ASMX services expect.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidhttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidhttpTransport.call(SOAP_ACTION, envelope);
                // The response is read as one SoapPrimitive whose text is a JSON object. Any
                // failure, including a different response type, leaves resJsonStr empty.
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                resJsonStr = sa.toString();

                System.out.println("Response::" + sa.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return resJsonStr;
        }

        // runs in UI thread
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //--------------------------------------------------------------------------------------
            try {
                // An empty or non-JSON result throws here, so the labels keep their layout text;
                // optString gives "" for any missing key.
                JSONObject json = new JSONObject(result);

                TextView tvcontactemail = (TextView)findViewById(R.id.tv_contact_email);
                tvcontactemail.setText(json.optString("email",""));

                TextView tvcontactweb = (TextView)findViewById(R.id.tv_contact_web);
                tvcontactweb.setText(json.optString("website",""));

                TextView tvcontactph = (TextView)findViewById(R.id.tv_contact_ph);
                tvcontactph.setText(json.optString("phone",""));

            }
            catch (Exception e)
            {
                // some error happened, but app should not be terminated
            }

            // Dismissed outside the try, so the dialog closes even when parsing fails.
            comPDialog.dismiss();

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown before the background work starts, with no title and an indeterminate spinner.
            comPDialog = ProgressDialog.show(ContactUsActivity.this, "", "Please wait...", true);

        }
    }

}
