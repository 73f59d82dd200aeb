/*
 * Fetches a housing's payment account details (UPI, wallet and bank account) from a SOAP web
 * service and shows them. onCreate inflates the screen into MainActivity's content frame, reads
 * the logged housing id from default shared preferences and starts GetPmtMethodSettingsOperation.
 * That task calls the service on a worker thread, maps the JSON reply onto a PaymentGatewayModel
 * with Gson, and then fills the text views and sets which sections are visible. The progress
 * dialog shown in onPreExecute is dismissed at the end of onPostExecute. Cancel and Back both open
 * MyBuildingActivity and finish this screen.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BuldingBankActivity extends  MainActivity implements View.OnClickListener
{
    /**
     * SOAPAction header sent with the call, while METHOD_NAME names the request element; the two
     * must name the same service operation.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/GetAllPaymentGatewaysForHousing";
    private static final String METHOD_NAME = "GetAllPaymentGatewaysForHousing";
    SharedPreferences sp;
    /**
     * Housing id read from preferences in onCreate; it stays 0 when nothing is stored, and is sent
     * to the service unchanged.
     */
    int loggedhousingid = 0;
    User loggeduser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is inflated into the content_frame found after super.onCreate has
        // run, so it sits inside MainActivity's shell.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_buildingbank, contentFrameLayout);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // This must be set before the task starts, because doInBackground reads loggedhousingid
        // when it builds the request.
        this.loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        Button btnCancel = (Button) findViewById(R.id.btn_build_cancel);
        btnCancel.setOnClickListener(this);
        GetPmtMethodSettingsOperation oGetPMS = new GetPmtMethodSettingsOperation();
        oGetPMS.execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_build_cancel:
                Intent i = new Intent(BuldingBankActivity.this, MyBuildingActivity.class);
                startActivity(i);
                finish();
                break;
        }
    }

    /**
     * AsyncTask phases: onPreExecute shows the dialog and onPostExecute renders, both on the UI
     * thread, while doInBackground makes the network call. execute is called without params and
     * the params are never read.
     */
    private class GetPmtMethodSettingsOperation extends AsyncTask<String, Void, String>
    {
        int connstat;
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // The request carries a single housingid property, qualified with Common.NAMESPACE.
            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo ProHousingID = new PropertyInfo();
            ProHousingID.setName("housingid");
            ProHousingID.setValue(loggedhousingid);
            ProHousingID.namespace = Common.NAMESPACE;
            Request.addProperty(ProHousingID);


            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            // The dotNet flag makes ksoap2 serialize the envelope in the form a .NET SOAP service
            // expects.
            soapEnvelope.dotNet = true;

            HttpTransportSE Transport = new HttpTransportSE(Common.URL);
            // Any failure is caught here, including a transport error, a SOAP fault, or a reply
            // that is not a SoapPrimitive (ClassCastException). result then stays "", which
            // onPostExecute treats as no data.
            try {
                Transport.call(SOAP_ACTION, soapEnvelope);
                SoapPrimitive resultsRequestSOAP = (SoapPrimitive) soapEnvelope.getResponse();
                result = resultsRequestSOAP.toString();
                System.out.println("Response::" + resultsRequestSOAP.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result1) {
            super.onPostExecute(result1);

            Log.e("MM","pmtres-"+result1);

            PaymentGatewayModel gatewaymodel;
                try {
                    // An empty result skips all rendering, so the layout keeps its default views;
                    // the dialog is still dismissed below.
                    if (!result1.equals("")) {
                        // Parsing with JSONObject first makes malformed text raise a
                        // JSONException, which the catch below logs. The text is then
                        // re-serialized so Gson can map it onto the model's fields.
                        JSONObject jso = new JSONObject(result1);
                        gatewaymodel = new Gson().fromJson(jso.toString(), PaymentGatewayModel.class);

                        TextView tv_upi = (TextView) findViewById(R.id.tv_build_upi);
                        TextView tv_wallet = (TextView) findViewById(R.id.tv_build_wallet);
                        TextView tv_bankid = (TextView) findViewById(R.id.tv_build_bankid);
                        TextView tv_bankname = (TextView) findViewById(R.id.tv_build_bank);
                        TextView tv_accountname = (TextView) findViewById(R.id.tv_build_accname);
                        TextView tv_ifsc = (TextView) findViewById(R.id.tv_build_ifsc);

                        tv_upi.setText(gatewaymodel.UPIAccId);
                        tv_wallet.setText(gatewaymodel.WalletAccId);
                        tv_bankid.setText(gatewaymodel.AccountId);
                        tv_bankname.setText(gatewaymodel.BankName);
                        tv_accountname.setText(gatewaymodel.AccountName);
                        tv_ifsc.setText(gatewaymodel.IFSCCode);

                        // Show the "no data" panel when no payment account is configured
                        if (gatewaymodel.UPIAccId.equals("") && gatewaymodel.WalletAccId.equals("") && gatewaymodel.AccountId.equals("")) {
                            ((LinearLayout) findViewById(R.id.lin_build_layout)).setVisibility(View.GONE);
                            ((LinearLayout) findViewById(R.id.lin_build_nodata)).setVisibility(View.VISIBLE);
                        } else {
                            ((LinearLayout) findViewById(R.id.lin_build_layout)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.lin_build_nodata)).setVisibility(View.GONE);
                        }

                        // Each payment section is toggled only by its own Active flag,
                        // independently of the all-empty check above. For example, if UPIAccId is
                        // set but UPIActive is false, the main layout stays visible while the UPI
                        // section is hidden.
                        if (gatewaymodel.UPIActive) {
                            ((LinearLayout) findViewById(R.id.lin_build_upi)).setVisibility(View.VISIBLE);
                        } else {
                            ((LinearLayout) findViewById(R.id.lin_build_upi)).setVisibility(View.GONE);
                        }
                        if (gatewaymodel.WalletActive) {
                            ((LinearLayout) findViewById(R.id.lin_build_wallet)).setVisibility(View.VISIBLE);
                        } else {
                            ((LinearLayout) findViewById(R.id.lin_build_wallet)).setVisibility(View.GONE);
                        }
                        if (gatewaymodel.NetbankingActive) {
                            ((LinearLayout) findViewById(R.id.lin_build_netbanking)).setVisibility(View.VISIBLE);
                        } else {
                            ((LinearLayout) findViewById(R.id.lin_build_netbanking)).setVisibility(View.GONE);
                        }
                    }

                }
                catch (JSONException e) {
                    Log.e("MM", "pmtres parse failed", e);
                }
            // Placed outside the try so the dialog closes after a parse failure as well as after
            // an empty result.
            comPDialog.dismiss();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(BuldingBankActivity.this, "", "Please wait...", true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(BuldingBankActivity.this, MyBuildingActivity.class);
        startActivity(i);
        finish();
    }
}
