/*
 * Final step of the SMS purchase. It shows the account name, account id, bank name and IFSC code
 * from the company settings and then notifies the backend. onCreate reads the housing id from
 * shared preferences and the SMS count from the "noofsms" extra, then runs
 * GetCompanySettingsOperation. That task's onPostExecute parses the JSON reply into
 * CompanySettings and fills four text views. Only then does it start
 * SendEmailToHouseAdminAtBackendOperation, which sends the housing id and count to
 * SendEmailToHouseAdmin. The two calls therefore run in sequence, and the second is skipped when
 * the settings reply parses to null.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SMSPurchaseHousingFinalActivity extends MainActivity implements View.OnClickListener {
    LayoutInflater commoninflater;
    private static final String SOAP_ACTION = "http://tempuri.org/GetCompanySettings";
    private static final String METHOD_NAME = "GetCompanySettings";
    private static final String SOAP_ACTION_EMAIL_SEND = "http://tempuri.org/SendEmailToHouseAdmin";
    private static final String METHOD_NAME_EMAIL_SEND = "SendEmailToHouseAdmin";
    SharedPreferences sp;
    int loggedhousingid = 0;
    EditText etnoofsms;
    /**
     * Read from the intent, 0 when the extra is missing, and sent unchanged to the backend.
     */
    int noofsmstopurchase = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate your view
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_smspurchasehousingfinal, frameLayout);

        commoninflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        Intent in = getIntent();
        noofsmstopurchase = in.getIntExtra("noofsms", 0);
        GetCompanySettingsOperation getCompanySettingsOperation = new GetCompanySettingsOperation();
        getCompanySettingsOperation.execute();
    }


    /**
     * Builds a plain-text send intent with a fixed recipient, subject and body, and lets the user
     * pick an app through a chooser.
     */
    private void SendEmail() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"someone@mail.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Report in PDF");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "PDF Report");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent myintent = new Intent(SMSPurchaseHousingFinalActivity.this, SettingsActivity.class);
        startActivity(myintent);
        finish();
    }

    private class GetCompanySettingsOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... string) {
            String resTxt = "";
            // The settings call carries no properties.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                final SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resTxt = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            // Empty when the call or the cast failed.
            return resTxt;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM","compset-" + result);

            Gson gsonpf = new Gson();
            // Gson returns null for an empty string, so a failed call lands in the null check
            // below.
            CompanySettings companySettings = gsonpf.fromJson(result, CompanySettings.class);
            if (companySettings == null) {
                // Dismissed before returning so the progress dialog does not stay up when no
                // settings were loaded.
                comPDialog.dismiss();
                return;
            }
            TextView tvcompname = (TextView) findViewById(R.id.tv_conf_accname);
            tvcompname.setText(companySettings.AccountName);
            TextView tvcompmob = (TextView) findViewById(R.id.tv_conf_accno);
            // AccountId goes into the view named for the account number.
            tvcompmob.setText(companySettings.AccountId);
            TextView tvcompaddr = (TextView) findViewById(R.id.tv_conf_bankname);
            tvcompaddr.setText(companySettings.BankName);
            TextView tvcompbankdtls = (TextView) findViewById(R.id.tv_conf_ifsc);
            tvcompbankdtls.setText(companySettings.IFSCCode);
            // Dismissed before the second task, which shows no dialog of its own.
            comPDialog.dismiss();
            // Started here so the backend is notified only after the settings arrived and parsed
            // to an object.
            SendEmailToHouseAdminAtBackendOperation send = new SendEmailToHouseAdminAtBackendOperation();
            send.execute();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SMSPurchaseHousingFinalActivity.this, "", "Please wait...", true);
        }

    }

    private class SendEmailToHouseAdminAtBackendOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... string) {
            String resTxt = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_EMAIL_SEND);
            PropertyInfo housingid = new PropertyInfo();
            // Set Name
            housingid.setName("housingid");
            // Set Value
            housingid.setValue(loggedhousingid);
            housingid.namespace = Common.NAMESPACE;
            request.addProperty(housingid);
            PropertyInfo smscount = new PropertyInfo();
            // Set Name
            smscount.setName("smscount");
            // Set Value
            smscount.setValue(noofsmstopurchase);
            smscount.namespace = Common.NAMESPACE;
            request.addProperty(smscount);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_EMAIL_SEND, envelope);
                final SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resTxt = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return resTxt;
        }

        /**
         * The result is only logged, and the user sees no feedback from this call.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM","compset-" + result);


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }


}
