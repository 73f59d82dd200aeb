/*
 * Sends the email or mobile number a user types to the ManageForgotPassword SOAP operation and
 * shows the password from the reply. Submit copies the text into identifyingid and starts
 * ForgotPasswordOperation, which reads that field on a background thread and returns the raw
 * reply. onPostExecute parses the reply as JSON, shows its pwd value in a toast and opens
 * LoginActivity. Cancel and back also open a new LoginActivity and finish this one.
 */
package com.cyrinix.book.housingapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Written on submit before the task starts and read by the task; only non-empty input reaches
     * it.
     */
    String identifyingid = "";

    private static final String SOAP_ACTION_FP = "http://tempuri.org/ManageForgotPassword";
    private static final String METHOD_NAME_FP = "ManageForgotPassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);

        Button btnforgotsubmit = (Button) findViewById(R.id.btnforgotsubmit);
        btnforgotsubmit.setOnClickListener(this);

        Button btnforgotcancel = (Button) findViewById(R.id.btnforgotcancel);
        btnforgotcancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnforgotcancel:
                Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.btnforgotsubmit:
                EditText etforgotemailmob= (EditText) findViewById(R.id.etforgotemailmob);
                // Empty input shows a prompt instead of calling the service.
                if (etforgotemailmob.getText() != null && !etforgotemailmob.getText().toString().equals("")) {
                    Log.e("MM", "fp-has value - " + etforgotemailmob.getText().toString());
                    identifyingid = etforgotemailmob.getText().toString();
                    new ForgotPasswordOperation().execute();
                } else {
                    Log.e("MM", "fp-no value");
                    Toast.makeText(getApplicationContext(), "Enter Email or Mobile associated with SmartKhata", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private class ForgotPasswordOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        protected String doInBackground(final String... args) {
            String resultxml = "";
            Log.d("MM: ", "start forgot password operation " + identifyingid);
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_FP);

            PropertyInfo propHousingId = new PropertyInfo();
            propHousingId.setName("housingid");
            // housingid is fixed at 0 here. The entered text goes in the mobile parameter whether
            // it is an email or a mobile number.
            propHousingId.setValue(0);
            propHousingId.setNamespace(Common.NAMESPACE);
            request.addProperty(propHousingId);

            PropertyInfo propHousingMobile = new PropertyInfo();
            propHousingMobile.setName("mobile");
            propHousingMobile.setValue(String.valueOf(identifyingid));
            propHousingMobile.setNamespace(Common.NAMESPACE);
            request.addProperty(propHousingMobile);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE aht = new HttpTransportSE(Common.URL);
            try {
                aht.call(SOAP_ACTION_FP, envelope);
                SoapPrimitive str = (SoapPrimitive) envelope.getResponse();
                // the response carries the password, so it is not logged
                resultxml = str.toString();
            } catch (Exception e) {
                // A failed call returns the empty string, which the JSON parse in onPostExecute
                // rejects.
                System.out.println("Error" + e);
            }
            return resultxml;
        }

        /**
         * Parsing comes first, so an empty or non-JSON reply goes straight to the catch and the
         * screen stays open for another try. A parsed reply without pwd shows an empty toast, and
         * every parsed reply then leads to the login screen.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jobj = new JSONObject(result);

                if (result != null && !result.equals(""))
                {
                    String fpdata = jobj.optString("pwd","");
                    Toast.makeText(getApplicationContext(), fpdata, Toast.LENGTH_LONG).show();
                }
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();

            } catch (Exception e) {
                Log.e("MM", "fp-invalid response " + e);
                Toast.makeText(getApplicationContext(), "Unable to process request. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
