/*
 * Shows one pending payment, picked by the "pmtid" intent extra, and lets the user approve it.
 * onCreate reads the logged housing id from the default shared preferences and the payment id from
 * the intent, wires the two buttons and starts FetchThePendingPaymentOperation. That task calls
 * the FetchPaymentDetailonID SOAP method and fills the header views and a row list from the
 * returned JSON string. Approving goes through a confirmation dialog to UpdatePaymentStatus, which
 * sends the same two ids and then always returns to PendingPaymentListActivity. Both tasks share
 * the inherited comPDialog progress dialog, and the confirmation and full-image dialogs share the
 * alertDialog field.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Inherits from MainActivity and places its own layout inside that layout's content_frame, so the
 * parent layout must supply that container.
 */
public class PendingPaymentDetailActivity extends MainActivity implements View.OnClickListener {
    SharedPreferences sp;
    /**
     * Both ids stay 0 when the preference or the extra is missing, and the SOAP calls are still
     * made with 0.
     */
    int loggedhousingid=0, existingpmtid=0;

    /**
     * Each method name is paired with a SOAP action made of the tempuri namespace plus the same
     * name, so the two must be changed together.
     */
    private static final String METHOD_NAME = "FetchPaymentDetailonID";
    private static final String SOAP_ACTION = "http://tempuri.org/FetchPaymentDetailonID";
    LayoutInflater commoninflater;
    private static final String METHOD_NAME_UPDATE = "UpdatePaymentStatus";
    private static final String SOAP_ACTION_UPDATE = "http://tempuri.org/UpdatePaymentStatus";
    /**
     * Holds whichever dialog was created last, either the approve confirmation or the full-size
     * image, so each close listener dismisses the current one.
     */
    AlertDialog alertDialog;
    String rej_reason="";
    Dialog dialogmonth, dialogyear;
    LinearLayout linearLayout, linearLayoutoth;    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate so that the parent layout holding content_frame is already
        // set.
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_pendingpaymentdetail, frameLayout);
        // Application-context inflater used for the dialog layouts and for every row added to the
        // detail list.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Yields 0 when no housing has been stored yet.
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        // Id of the payment to show, passed in by the opening activity, or 0 if the extra is
        // absent.
        existingpmtid=getIntent().getIntExtra("pmtid", 0);

        //navigation button click action
        Button btnacc = (Button) findViewById(R.id.btnppd_accept);
        btnacc.setOnClickListener(this);

        Button btncancel = (Button) findViewById(R.id.btnppd_cancel);
        btncancel.setOnClickListener(this);

        //fetching the pending payment details for given id
        new FetchThePendingPaymentOperation().execute();
    }

    //onclick event handler for all accept, cancel button
    @Override
    public void onClick(View view) {
        int id_ = view.getId();
        // Only the accept and cancel buttons register this listener, so any other id falls through
        // and does nothing.
        switch (id_) {
            case R.id.btnppd_accept:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Inflated with a null parent, so the root layout params are not applied, and the
                // window width is set after show instead.
                View mview = commoninflater.inflate(R.layout.layout_alert, null);
                TextView otp_msg = (TextView) mview.findViewById(R.id.tvalert);
                otp_msg.setText("Are you sure to Approve?");

                Button ok_button = (Button) mview.findViewById(R.id.btnalertok);
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the confirmation first so that only the progress dialog from the
                        // update task stays on screen.
                        alertDialog.dismiss();
                        updatePaymentStat(existingpmtid);
                    }
                });

                Button cancel_button = (Button) mview.findViewById(R.id.btnalertcancel);
                cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                builder.setView(mview);
                alertDialog = builder.create();
                alertDialog.show();
                // Called after show() so that the full-width layout applies to the window that
                // show() created.
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                break;

            case R.id.btnppd_cancel:
                // Goes back by starting a fresh list screen and finishing this one, so this detail
                // screen does not remain on the back stack.
                Intent intent = new Intent(PendingPaymentDetailActivity.this, PendingPaymentListActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    //update payment status
    private void updatePaymentStat(int payid) {
        // The id is passed as a string, but doInBackground sends the existingpmtid field as the
        // payment id.
        new UpdatePaymentStatus().execute(Integer.toString(payid));
    }

    //method call for back button click
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and a new list screen is then started in its
        // place.
        super.onBackPressed();
        Intent intent=new Intent(getApplicationContext(), PendingPaymentListActivity.class);
        startActivity(intent);
        finish();
    }

    //async class to update payment stat
    private class UpdatePaymentStatus extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... params) {
            // An empty string is the failure signal that onPostExecute checks for.
            String resText="";
            Integer.parseInt(params[0]);
            // The request carries housingid and existingpaymentid, both in Common.NAMESPACE so the
            // service can match the element names.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_UPDATE);
            PropertyInfo pinf = new PropertyInfo();
            pinf.setName("housingid");
            pinf.setValue(loggedhousingid);
            pinf.namespace = Common.NAMESPACE;
            request.addProperty(pinf);

            PropertyInfo pinfapp = new PropertyInfo();
            pinfapp.setName("existingpaymentid");
            pinfapp.setValue(existingpmtid);
            pinfapp.namespace = Common.NAMESPACE;
            request.addProperty(pinfapp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Makes ksoap2 encode the envelope the way .NET ASMX services expect.
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                httpTransport.call(SOAP_ACTION_UPDATE, envelope);
                // Any failure here, including a reply that is not a SoapPrimitive, is caught below
                // and leaves resText empty.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resText=response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return resText;
        }

        //called on post execution of async thread
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Closes the progress dialog opened in onPreExecute before the toast and navigation.
            comPDialog.dismiss();
            // Only an empty or null reply counts as failure, so any non-empty reply, whatever its
            // content, is treated as success.
            if (response == null || response.equals("")) {
                Toast.makeText(getApplicationContext(), "Approval failed. Please try again.", Toast.LENGTH_LONG).show();
            }
            // Runs on success and failure alike, so the list screen is reopened after every
            // approval attempt.
            Intent intent = new Intent(getApplicationContext(), PendingPaymentListActivity.class);
            startActivity(intent);
            finish();
        }

        //called before async start execution
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate progress dialog stored in the inherited comPDialog field, so
            // onPostExecute can dismiss it.
            comPDialog = ProgressDialog.show(PendingPaymentDetailActivity.this, "", "Please wait...", true);
        }
    }

    //fetch the pending payment details for requested id
    //async thread
    private class FetchThePendingPaymentOperation extends AsyncTask<String, Void, String> {
        int connstat;

        //called before execution of async thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens the progress dialog that the last line of onPostExecute closes.
            comPDialog = ProgressDialog.show(PendingPaymentDetailActivity.this, "", "Please wait...", true);
        }

        //back ground task for async excution
        @Override
        protected String doInBackground(String... params) {
            String response="";
            Log.e("MM", "pymtid-"+existingpmtid);
            //ksoap request obj
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            // The fetch sends paymentid first and housingid second, the reverse of the order used
            // by the update request.
            PropertyInfo pitem = new PropertyInfo();
            pitem.setName("paymentid");
            pitem.setValue(existingpmtid);

            pitem.namespace = Common.NAMESPACE;
            request.addProperty(pitem);

           PropertyInfo pitem1 = new PropertyInfo();
            pitem1.setName("housingid");
            pitem1.setValue(loggedhousingid);
            pitem1.namespace = Common.NAMESPACE;
            request.addProperty(pitem1);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                // Any network, SOAP or cast error is caught below, and the empty response string
                // is returned.
                httpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive mainRes = (SoapPrimitive) envelope.getResponse();
                response=mainRes.toString();
                System.out.println("Response::" + mainRes.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return response;
        }

        //called after async thread execution completed
        @Override
        protected void onPostExecute(String response_string) {
            super.onPostExecute(response_string);
            Log.e("MM", "res-"+response_string);
            // After the toast and disabling accept, execution still enters the try block, where
            // parsing the empty string throws a JSONException that is only logged, so the dialog
            // at the end is still dismissed.
            if (response_string == null || response_string.equals("")) {
                Toast.makeText(PendingPaymentDetailActivity.this, "Unable to load payment details.", Toast.LENGTH_LONG).show();
                findViewById(R.id.btnppd_accept).setEnabled(false);
            }
            try {
                JSONObject jsonObject = new JSONObject(response_string);
                Log.e("MM", "json-"+jsonObject);

                int upid=jsonObject.optInt("upid", 0);

                // Maps the numeric payment mode from Common constants to a label, and any other
                // value leaves the mode text blank.
                int pmod=jsonObject.optInt("pmode", 0);
                String strmod="";
                if (pmod==Common.P_MODE_CASH){
                    strmod="Cash";
                }else if (pmod==Common.P_MODE_CHEQUE){
                    strmod="Cheque";
                }else if (pmod==Common.P_MODE_ONLINE){
                    strmod = "Online";
                }else if (pmod==Common.P_MODE_DEPOSIT_2BANK){
                    strmod = "Deposit to Bank";
                }

                //header
                TextView tvuser_t_= (TextView)findViewById(R.id.ppd_name);
                tvuser_t_.setText(jsonObject.optString("name", ""));

                TextView tvmod_ = (TextView)findViewById(R.id.ppd_pmode);
                tvmod_.setText(strmod);

                TextView tvpdate_ = (TextView)findViewById(R.id.ppd_pdate);
                tvpdate_.setText(jsonObject.optString("paidon", ""));

                TextView  tvpamount= (TextView)findViewById(R.id.ppd_pamt);
                // Shows "0.00" when the reply has no pamt field.
                tvpamount.setText(jsonObject.optString("pamt", "0.00"));

                TextView  tvflatno= (TextView)findViewById(R.id.ppd_blockflat);
                tvflatno.setText(jsonObject.optString("flat", ""));

                final String strimg=jsonObject.optString("imgname", "");
                ImageView img = (ImageView) findViewById(R.id.ppd_doc);
                // Shows a 150 by 150 center-cropped thumbnail only when an image URL is present,
                // and otherwise removes the view from the layout.
                if (strimg!=null&&!strimg.equals("")){
                    Picasso.get().load(strimg).resize(150,150)
                            .centerCrop().into(img);
                    img.setVisibility(View.VISIBLE);
                }else{
                    img.setVisibility(View.GONE);
                }
                // Registered even when the image is hidden, but a GONE view receives no clicks, so
                // the full-size dialog opens only when a thumbnail is shown.
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PendingPaymentDetailActivity.this);
                        View mviewfullimg = commoninflater.inflate(R.layout.layout_fullimage, null);

                        ImageView button = (ImageView)mviewfullimg.findViewById(R.id.fimg_close);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });

                        ImageView fimg = (ImageView)mviewfullimg.findViewById(R.id.fimg_pic);
                        // Loads the same URL again at 300 by 600 for the full-screen dialog, which
                        // fills both width and height once shown.
                        Picasso.get().load(strimg).resize(300,600).centerCrop().into(fimg);
                        builder.setView(mviewfullimg);
                        alertDialog = builder.create();
                        alertDialog.show();
                        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                });

                //payment detail list
                JSONArray pamt_array =jsonObject.getJSONArray("pmtdtl");
                // getJSONArray throws when "pmtdtl" is missing, which skips the whole list while
                // the header fields above stay filled.
                Log.e("MM", "pmtjson-"+pamt_array.toString());
                // The heading row is added only when there is at least one detail entry, so an
                // empty array leaves the list container untouched.
                if (pamt_array!=null&&pamt_array.length()>0){
                    LinearLayout linlist = (LinearLayout)findViewById(R.id.linpendingdtllist);
                    // The heading reuses the list row layout with the date, action, reject and
                    // status widgets hidden, so only the description and a bold amount remain.
                    View view_list = commoninflater.inflate(R.layout.layout_list2, null);
                    TextView th1 = (TextView)view_list.findViewById(R.id.pstat_desc);
                    th1.setText(getString(R.string.str_pdetail_head));

                    TextView th2 = (TextView)view_list.findViewById(R.id.pstat_amount);
                    th2.setText(getString(R.string.str_pdetail_amount));
                    th2.setTypeface(th2.getTypeface(), Typeface.BOLD);

                    TextView ttime=view_list.findViewById(R.id.pstat_date);
                    ttime.setVisibility(View.GONE);
                    Button prej = view_list.findViewById(R.id.pstat_approve);
                    prej.setVisibility(view_list.GONE);

                    TextView tvrejrson = view_list.findViewById(R.id.pstat_rejreason);
                    tvrejrson.setVisibility(view_list.GONE);

                    ImageButton editbtn= view_list.findViewById(R.id.pstat_edit);
                    editbtn.setVisibility(View.GONE);

                    ImageButton delbtn= view_list.findViewById(R.id.pstat_delete);
                    delbtn.setVisibility(View.GONE);

                    LinearLayout lindiv= view_list.findViewById(R.id.pstat_divider);
                    lindiv.setVisibility(View.GONE);

                    LinearLayout linrej= view_list.findViewById(R.id.pstat_lin_reject);
                    linrej.setVisibility(view_list.GONE);

                    TextView tvstat_stat = view_list.findViewById(R.id.pstat_stat);
                    tvstat_stat.setVisibility(view_list.GONE);

                    linlist.addView(view_list);
                    // Adds one row per detail entry under the heading, in array order.
                    for (int i=0;i<pamt_array.length();i++){
                        JSONObject pamt_json =pamt_array.getJSONObject(i);
                        View view_ = commoninflater.inflate(R.layout.layout_list2, null);
                        TextView pdesc= (TextView)view_.findViewById(R.id.pstat_desc);
                        String strdesc_=pamt_json.optString("desc", "");
                        // Matching ignores case, so "flat" becomes "Maintenance charge" and
                        // "entryfee" becomes "Entry Fee", while any other value gets " charge"
                        // added, so "Parking" becomes "Parking charge".
                        if (strdesc_.toLowerCase().equals("flat")){
                            strdesc_="Maintenance charge";
                        }else if (strdesc_.toLowerCase().equals("entryfee")){
                            strdesc_ = "Entry Fee";
                        }else{
                            strdesc_+=" charge";
                        }

                        pdesc.setText(strdesc_);
                        pdesc.setTypeface(Typeface.DEFAULT);

                        TextView pamt= view_.findViewById(R.id.pstat_amount);
                        // The amount text is the currency string resource followed by the raw
                        // "amt" value, or by "0.00" when that field is absent.
                        pamt.setText(getString(R.string.currency)+pamt_json.optString("amt", "0.00"));
                        pamt.setTypeface(Typeface.DEFAULT);

                        TextView mdate= view_.findViewById(R.id.pstat_date);
                        mdate.setVisibility(View.GONE);

                        Button mapprove= view_.findViewById(R.id.pstat_approve);
                        mapprove.setVisibility(view_.GONE);

                        TextView mreason= view_.findViewById(R.id.pstat_rejreason);
                        mreason.setVisibility(view_.GONE);

                        ImageButton medit= view_.findViewById(R.id.pstat_edit);
                        medit.setVisibility(View.GONE);

                        ImageButton mdelbtn= view_.findViewById(R.id.pstat_delete);
                        mdelbtn.setVisibility(View.GONE);

                        LinearLayout lindiv_= view_.findViewById(R.id.pstat_divider);
                        lindiv_.setVisibility(View.GONE);

                        LinearLayout linrej_= view_.findViewById(R.id.pstat_lin_reject);
                        linrej_.setVisibility(view_.GONE);

                        TextView tvstat = view_.findViewById(R.id.pstat_stat);
                        tvstat.setVisibility(view_.GONE);

                        // Rows are appended without clearing the container first, which works
                        // because the fetch runs only once from onCreate.
                        linlist.addView(view_);
                    }
                }

            } catch (JSONException ex) {
                // Parse and view errors are only logged, which leaves whatever views were already
                // filled before the error.
                Log.e("MM", "jex-"+ex.toString());
            }
            catch (Exception ex) {
                Log.e("MM", "ex-"+ex.toString());
            }
            // Placed after both catch blocks so the progress dialog closes even when parsing
            // fails.
            comPDialog.dismiss();
        }
    }
}
