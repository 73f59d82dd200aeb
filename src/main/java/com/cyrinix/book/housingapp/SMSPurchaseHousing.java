/*
 * Lets a housing admin buy an SMS quota. onCreate shows a fixed price of 0.30 per SMS and
 * recomputes the total cost on every edit of the count field. The save button parses the count
 * into noofsmstopurchase and runs SaveSMSPurchaseHousingOperation, which sends the housing id and
 * count to the PurchaseSMSStockHousing SOAP method. A response containing "save" forwards the
 * count to SMSPurchaseHousingFinalActivity and finishes this screen. Any other response, including
 * the empty string from a failed call, shows a toast.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SMSPurchaseHousing extends MainActivity implements View.OnClickListener {
    LayoutInflater commoninflater;
    private static final String SOAP_ACTION = "http://tempuri.org/PurchaseSMSStockHousing";
    private static final String METHOD_NAME = "PurchaseSMSStockHousing";
    SharedPreferences sp;
    int loggedhousingid = 0;
    EditText etnoofsms;
    /**
     * onClick writes this before the task starts, and doInBackground and onPostExecute read it, so
     * it must be set before execute.
     */
    int noofsmstopurchase = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate your view
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_smspurchasehousing, frameLayout);

        commoninflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        TextView tvHsmspur_costpersms = (TextView) findViewById(R.id.tvHSMSPur_eachsmscost);
        // Used only for display text; the total below multiplies by its own 0.3F constant.
        String costpersms = "0.30";
        String smscost = "Cost per sms - Rs. " + costpersms;
        tvHsmspur_costpersms.setText(smscost);
        etnoofsms = (EditText) findViewById(R.id.etHSMStopurchase);
        final TextView tvhsmspur_tottcostsms = (TextView) findViewById(R.id.tvHSMSPur_totsmscost);
        tvhsmspur_tottcostsms.setText("Total Cost - ");
        Button btnsave = (Button) findViewById(R.id.btnHSMSPur_save);
        btnsave.setOnClickListener(this);
        // Always two decimals, so 3.0 formats as "3.00".
        final DecimalFormat df = new DecimalFormat("0.00");
        etnoofsms.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {               }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {      }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is empty or is not an integer leaves the previous total unchanged.
                double tosmsprice = 0;
                if (s.length() > 0) {
                    int k;
                    try {
                        // Non-numeric text and values too large for an int, such as 99999999999,
                        // throw NumberFormatException and return early.
                        k = Integer.parseInt(etnoofsms.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Log.e("MM","smspur-"+k);
                    // The int times a float gives a float that is widened to double. For example,
                    // k = 10 gives about 3.0 and displays "Total Cost - Rs. 3.00".
                    tosmsprice = k * 0.3F;
                    Log.e("MM","smspur-"+tosmsprice);
                    String strsmspur = "Total Cost - Rs. " + df.format(tosmsprice);
                    tvhsmspur_tottcostsms.setText("");
                    tvhsmspur_tottcostsms.setText(strsmspur);

                }
            }
        });
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHSMSPur_save:{
                // Empty input only shows a toast. Non-numeric input is caught next and shows the
                // same message.
                if (etnoofsms.getText() == null || etnoofsms.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), "Enter value of SMS to purchase", Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        noofsmstopurchase = Integer.parseInt(etnoofsms.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Enter value of SMS to purchase", Toast.LENGTH_LONG).show();
                        // break leaves the switch, so no request is sent for a count that did not
                        // parse.
                        break;
                    }
                    SaveSMSPurchaseHousingOperation send = new SaveSMSPurchaseHousingOperation();
                    send.execute();
                }
                break;
            }
        }
    }

    /**
     * Back always opens SettingsActivity and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent myintent = new Intent(SMSPurchaseHousing.this,SettingsActivity.class);
        startActivity(myintent);
        finish();
    }
    private class SaveSMSPurchaseHousingOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... string) {
            // Stays empty if the call or the cast fails, and onPostExecute treats that as a failed
            // purchase.
            String resTxt = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo housingidPI = new PropertyInfo();
            // Set Name
            housingidPI.setName("housingid");
            // Set Value
            housingidPI.setValue(loggedhousingid);
            housingidPI.namespace = Common.NAMESPACE;
            request.addProperty(housingidPI);
            PropertyInfo itemid = new PropertyInfo();
            // Set Name
            itemid.setName("smstopurchase");
            // Set Value
            itemid.setValue(noofsmstopurchase);
            itemid.namespace = Common.NAMESPACE;
            request.addProperty(itemid);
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
            return resTxt;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The field is cleared on both outcomes.
            etnoofsms.setText("");
            // Success is detected by a case-insensitive "save" substring. The empty string from a
            // failed call does not match.
            if (result.toLowerCase().contains("save")){
                Intent mydIntent = new Intent(getApplicationContext(), SMSPurchaseHousingFinalActivity.class);
                // The count travels as the int extra "noofsms", which the next activity reads with
                // a default of 0.
                mydIntent.putExtra("noofsms", noofsmstopurchase);
                startActivity(mydIntent);
                finish();
            }
            else {
                Toast.makeText(getApplicationContext(), "Request not completed. Please try later.", Toast.LENGTH_LONG).show();
            }
            // Dismisses the dialog shown in onPreExecute on either branch.
            comPDialog.dismiss();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SMSPurchaseHousing.this, "", "Please wait...", true);

        }
    }
}
