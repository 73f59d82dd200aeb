/*
 * Lists the housing's uncleared self-reported payments and opens one for review. onCreate reads
 * the logged-in housing id from default shared preferences and runs FetchSelfPaymentsOperation.
 * That task calls the GetAllUnclearedSelfPayments SOAP method and turns each entry of the returned
 * "splist" JSON array into a row with name, date, amount and block/flat. Each row's button starts
 * SelfPaymentDetailActivity with that entry's "pmtid" and finishes this list; when the list is
 * empty or the reply cannot be parsed, a no-data panel is shown instead.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SelfPaymentListActivity extends MainActivity implements View.OnClickListener{
    LinearLayout linearLayout;
    AlertDialog alertDialog;
    LayoutInflater commoninflater;
    SharedPreferences sp;
    /**
     * Read in onCreate, 0 when the preference is absent, and sent as the "housingid" parameter.
     */
    int loggedhousingid=0;
    int loggeduserid=0;


    private static final String SOAP_ACTION = "http://tempuri.org/GetAllUnclearedSelfPayments";
    private static final String METHOD_NAME = "GetAllUnclearedSelfPayments";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_selfpaymentlist, contentFrameLayout);

        commoninflater=(LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp=PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid=sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        new FetchSelfPaymentsOperation().execute();
    }

    /**
     * Same request pattern as the detail screen: one int parameter, a .NET-style envelope, and a
     * primitive reply whose text is returned, or "" if the call or the cast fails.
     */
    private class FetchSelfPaymentsOperation extends AsyncTask<String,Void,String> {
        int connstat=0;


        @Override
        protected String doInBackground(String... strings) {
            String resText="";


            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo pi=new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE ht = new HttpTransportSE(Common.URL);

            try {
                ht.call(SOAP_ACTION, envelope);

                SoapPrimitive resultantString;
                resultantString = (SoapPrimitive) envelope.getResponse();
                resText = resultantString.toString();
                System.out.println("Response::" + resultantString.toString());
            } catch (Exception ex) {

                System.out.println("Error" + ex);

            }
            return resText;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Rows are cleared before rebuilding, so running this task again does not append
            // duplicates.
            linearLayout=(LinearLayout)findViewById(R.id.linselfpmtlist);
            linearLayout.removeAllViews();

            Log.e("MM","slfpmt-"+result);

            try{
                JSONObject jObject = new JSONObject(result);
                // A response of "" or a missing "splist" throws here. It is caught, and the
                // no-data panel is shown instead of rows.
                JSONArray splist = jObject.getJSONArray("splist");

                // Zero entries shows the no-data panel, the same outcome as a parse failure in the
                // catch below.
                if(splist.length()>0) {
                for(int i=0;i<splist.length();i++){
                    JSONObject spjobj = splist.getJSONObject(i);

                    View dview = commoninflater.inflate(R.layout.layout_list2, null);
                    TextView pstat_head = (TextView) dview.findViewById(R.id.pstat_desc);
                    pstat_head.setText(spjobj.optString("uname", ""));
                    TextView pstat_date = (TextView) dview.findViewById(R.id.pstat_date);
                    pstat_date.setText(spjobj.optString("pmton", ""));
                    TextView pstat_amount = (TextView) dview.findViewById(R.id.pstat_amount);
                    pstat_amount.setText(spjobj.optString("pmtamt", "0.00"));
                    TextView pstat_stat = (TextView) dview.findViewById(R.id.pstat_stat);
                    pstat_stat.setVisibility(View.GONE);

                    TextView pstat_desc2 = (TextView) dview.findViewById(R.id.pstat_desc2);
                    pstat_desc2.setText(spjobj.optString("blfl", ""));
                    // The second description line carries the block/flat text and is made visible
                    // explicitly for list rows.
                    pstat_desc2.setVisibility(View.VISIBLE);

                    // Captured as a final local per row so each button opens its own payment; a
                    // missing pmtid yields 0, which the detail screen then requests.
                    final int pmtid=spjobj.optInt("pmtid",0);

                    Button pstat_approve=(Button)dview.findViewById(R.id.pstat_approve);
                    pstat_approve.setVisibility(View.VISIBLE);
                    pstat_approve.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent=new Intent(getApplicationContext(),SelfPaymentDetailActivity.class);
                            intent.putExtra("pmtid",pmtid);
                            startActivity(intent);
                            // The list finishes itself; the detail screen's cancel, back and
                            // reject paths each start a new list, which fetches again.
                            finish();
                        }
                    });
                    linearLayout.addView(dview);
                }
                }else{
                    LinearLayout lintransn=(LinearLayout)findViewById(R.id.lin_selfpmt_nodata);
                    lintransn.setVisibility(View.VISIBLE);
                }

            }catch (Exception ex){
                Log.e("MM","uperr-"+ex.toString());
                LinearLayout lintransn=(LinearLayout)findViewById(R.id.lin_selfpmt_nodata);
                lintransn.setVisibility(View.VISIBLE);
            }

            // Dismissed after the rows or the no-data panel are in place, on both the success path
            // and the catch path.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SelfPaymentListActivity.this, "", "Please wait...", true);
        }


    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // Back goes to DashboardActivity, not to the screen that opened this list;
        // super.onBackPressed() finishes this activity first.
        super.onBackPressed();
        Intent intent=new Intent(SelfPaymentListActivity.this,DashboardActivity.class);
        startActivity(intent);
        finish();
    }
}
