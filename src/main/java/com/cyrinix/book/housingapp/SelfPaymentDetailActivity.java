/*
 * Shows one self-reported payment and lets the user approve or reject it. onCreate reads the
 * housing id from default shared preferences and the payment id from the "pmtid" intent extra,
 * then runs FetchTheSelfPaymentOperation. That task calls the GetSelfPaymentDetailOnId SOAP method
 * and fills the header fields, the receipt image and the per-charge breakdown from the returned
 * JSON. The Accept and Reject buttons each open a prompt whose OK handler starts
 * ApproveSelfPaymentOperation or RejectSelfPaymentOperation, and either task leaves the screen
 * once its call returns. The three tasks share the comPDialog progress dialog, and the alertDialog
 * field holds whichever dialog was created last.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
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

public class SelfPaymentDetailActivity extends MainActivity implements View.OnClickListener {
    LinearLayout linearLayout,linearLayoutoth;
    /**
     * Holds the most recently created dialog: the full-size image view, the approve prompt or the
     * reject prompt. Every close, OK and cancel listener dismisses through this field, so it is
     * assigned right after create() and before show(), before any of those buttons can be tapped.
     */
    AlertDialog alertDialog;
    Dialog dialogmonth;
    Dialog dialogyear;
    /**
     * Inflater taken from the application context, used for every row and dialog layout built at
     * run time on this screen.
     */
    LayoutInflater commoninflater;
    SharedPreferences sp;
    /**
     * Housing the user is logged into, read in onCreate with 0 when the preference is absent; sent
     * as "housingid" by the approve call.
     */
    int loggedhousingid=0;
    /**
     * Payment shown on this screen, from the "pmtid" extra (0 if absent); the detail fetch sends
     * it as an int, while approve and reject receive it as a decimal string.
     */
    int existingpmtid=0;

    /**
     * Rejection text typed in the reject prompt; it is set on the UI thread just before
     * RejectSelfPaymentOperation starts and is read by that task's background step.
     */
    String rej_reason="";

    /**
     * Each SOAP action pairs with the method name below it: the method name builds the request
     * object and the action is passed to HttpTransportSE.call.
     */
    private static final String SOAP_ACTION_REJECT = "http://tempuri.org/MarkSelfPaymentRejected";
    private static final String METHOD_NAME_REJECT = "MarkSelfPaymentRejected";

    private static final String SOAP_ACTION = "http://tempuri.org/GetSelfPaymentDetailOnId";
    private static final String METHOD_NAME = "GetSelfPaymentDetailOnId";

    private static final String SOAP_ACTION_APPROVE = "http://tempuri.org/UpdatePaymentStatus";
    private static final String METHOD_NAME_APPROVE = "UpdatePaymentStatus";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass layout supplies content_frame, and this screen's layout is inflated into
        // it, so super.onCreate must run before this lookup.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_selfpaymentdetail, contentFrameLayout);

        commoninflater=(LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp=PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid=sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        existingpmtid=getIntent().getIntExtra("pmtid",0);

        Button btnaccept=(Button)findViewById(R.id.btnspd_accept);
        btnaccept.setOnClickListener(this);
        Button btnreject=(Button)findViewById(R.id.btnspd_reject);
        btnreject.setOnClickListener(this);
        Button btncancel=(Button)findViewById(R.id.btnspd_cancel);
        btncancel.setOnClickListener(this);

        // Loading starts once the three buttons are wired; the detail fields stay empty until
        // onPostExecute fills them.
        new FetchTheSelfPaymentOperation().execute();
    }

    /**
     * Fetches one payment's details; doInBackground returns the raw JSON text, or "" when the call
     * or the cast fails, and onPostExecute builds the screen from it on the UI thread.
     */
    private class FetchTheSelfPaymentOperation extends AsyncTask<String,Void,String> {
        int connstat=0;


        @Override
        protected String doInBackground(String... strings) {
            String resText="";


            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo pi=new PropertyInfo();
            pi.setName("pmtid");
            pi.setValue(existingpmtid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet makes ksoap2 serialise the parameters in the form .NET web services expect.
            envelope.dotNet = true;

            HttpTransportSE ht = new HttpTransportSE(Common.URL);

            try {
                ht.call(SOAP_ACTION, envelope);

                // The reply is expected to be a single primitive holding a JSON string; any other
                // shape fails the cast, is caught below, and leaves resText as "".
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


            Log.e("MM","res-"+result);

            try{
                // An empty result from a failed call throws JSONException here; it is logged,
                // every field stays blank, and the progress dialog is still dismissed at the end.
                JSONObject jObject = new JSONObject(result);
                Log.e("MM","json-"+jObject);



                int ppid=(jObject.optInt("upid",0));
                ((TextView)findViewById(R.id.spd_txnno)).setText(jObject.optString("txnno",""));
                ((TextView)findViewById(R.id.spd_name)).setText(jObject.optString("uname",""));
                ((TextView)findViewById(R.id.spd_pmode)).setText(jObject.optString("pmode",""));
                ((TextView)findViewById(R.id.spd_pdate)).setText(jObject.optString("pon",""));
                ((TextView)findViewById(R.id.spd_pamt)).setText(jObject.optString("pamt","0.00"));
                ((TextView)findViewById(R.id.spd_blockflat)).setText(jObject.optString("blfl",""));
                // A non-empty reldoc is loaded by Picasso as an image URL into a 150x150
                // center-cropped thumbnail; an empty one hides the view, and a GONE view cannot be
                // clicked, so the listener below never fires in that case.
                String reldoc=jObject.optString("reldoc","");
                final ImageView spd_doc=(ImageView)findViewById(R.id.spd_doc);
                if(reldoc != null && !reldoc.equals("")){
                    Picasso.get().load(reldoc).resize(150, 150).centerCrop()
                            .into(spd_doc);
                    spd_doc.setVisibility(View.VISIBLE);

                }else{
                    spd_doc.setVisibility(View.GONE);
                }

                final String finalReldoc = reldoc;
                spd_doc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the thumbnail opens the same image resized to 300x600 and
                        // center-cropped, in a dialog stretched to fill the window; its close icon
                        // dismisses through alertDialog.
                        final AlertDialog.Builder builder =new AlertDialog.Builder(SelfPaymentDetailActivity.this);
                        View dialogView= commoninflater.inflate(R.layout.layout_fullimage,null);
                        ImageView fimg_close=(ImageView)dialogView.findViewById(R.id.fimg_close);
                        fimg_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        ImageView fimg_pic=(ImageView)dialogView.findViewById(R.id.fimg_pic);
                        Picasso.get().load(finalReldoc).resize(300, 600).centerCrop()
                                .into(fimg_pic);
                        builder.setView(dialogView);
                        alertDialog=builder.create();
                        alertDialog.show();
                        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                });

                ////----------detail------------
                JSONArray pmtjson = jObject.getJSONArray("pmt");
                Log.e("MM","pmtjson-"+pmtjson.toString());

                // A missing "pmt" key makes getJSONArray above throw, so the header fields are
                // filled but no breakdown is shown; an empty array adds no rows, not even the
                // heading.
                if(pmtjson!=null&&pmtjson.length()>0) {

                    LinearLayout lindtllist=(LinearLayout)findViewById(R.id.lindtllist);
                    // The first layout_list2 row acts as a heading: description and amount labels
                    // come from string resources, the amount label is bold, and the date, status,
                    // action, divider and rejection views are hidden.
                    View dview= commoninflater.inflate(R.layout.layout_list2,null);

                    TextView pstat_desc=(TextView)dview.findViewById(R.id.pstat_desc);
                    pstat_desc.setText(getString(R.string.str_pdetail_head));
                    TextView pstat_amount=(TextView)dview.findViewById(R.id.pstat_amount);
                    pstat_amount.setText(getString(R.string.str_pdetail_amount));
                    pstat_amount.setTypeface(pstat_amount.getTypeface(), Typeface.BOLD);


                    TextView pstat_date=(TextView)dview.findViewById(R.id.pstat_date);
                    pstat_date.setVisibility(View.GONE);
                    Button pstat_approve=(Button)dview.findViewById(R.id.pstat_approve);
                    pstat_approve.setVisibility(View.GONE);
                    TextView pstat_rejreason=(TextView)dview.findViewById(R.id.pstat_rejreason);
                    pstat_rejreason.setVisibility(View.GONE);
                    ImageButton pstat_edit=(ImageButton)dview.findViewById(R.id.pstat_edit);
                    pstat_edit.setVisibility(View.GONE);
                    ImageButton pstat_delete=(ImageButton)dview.findViewById(R.id.pstat_delete);
                    pstat_delete.setVisibility(View.GONE);

                    LinearLayout pstat_divider=(LinearLayout) dview.findViewById(R.id.pstat_divider);
                    pstat_divider.setVisibility(View.GONE);


                    LinearLayout pstat_lin_rej=(LinearLayout)dview.findViewById(R.id.pstat_lin_reject);
                    pstat_lin_rej.setVisibility(View.GONE);

                    TextView pstat_stat=(TextView)dview.findViewById(R.id.pstat_stat);
                    pstat_stat.setVisibility(View.GONE);

                    lindtllist.addView(dview);

                // One row per charge follows the heading, each from a fresh layout_list2 inflation
                // with the same views hidden.
                for(int i=0;i<pmtjson.length();i++){
                    JSONObject ppjobj = pmtjson.getJSONObject(i);

                        View dvview= commoninflater.inflate(R.layout.layout_list2,null);

                        TextView dvpstat_desc=(TextView)dvview.findViewById(R.id.pstat_desc);

                        String dvupdesc=ppjobj.optString("updesc","");

                    // The match ignores case: "flat" or "FLAT" shows "Maintenance charge",
                    // "entryfee" shows "Entry Fee", and anything else gets " charge" appended,
                    // e.g. "Parking" becomes "Parking charge"; a missing updesc shows " charge".
                    if(dvupdesc.toLowerCase().equals("flat"))
                        dvpstat_desc.setText("Maintenance charge");
                    else if(dvupdesc.toLowerCase().equals("entryfee"))
                        dvpstat_desc.setText("Entry Fee");
                    else
                        dvpstat_desc.setText(dvupdesc+" charge");

                        // Charge rows use the default typeface, unlike the bold amount label in
                        // the heading row.
                        dvpstat_desc.setTypeface(Typeface.DEFAULT);

                        TextView dvpstat_amount=(TextView)dvview.findViewById(R.id.pstat_amount);
                        // The amount is the currency string resource directly followed by the raw
                        // upamt text, e.g. "500.00" is appended unchanged; no number formatting is
                        // applied.
                        dvpstat_amount.setText(getString(R.string.currency)+ppjobj.optString("upamt","0.00"));
                        dvpstat_amount.setTypeface(Typeface.DEFAULT);


                        TextView dvpstat_date=(TextView)dvview.findViewById(R.id.pstat_date);
                        dvpstat_date.setVisibility(View.GONE);
                        Button dvpstat_approve=(Button)dvview.findViewById(R.id.pstat_approve);
                        dvpstat_approve.setVisibility(View.GONE);
                        TextView dvpstat_rejreason=(TextView)dvview.findViewById(R.id.pstat_rejreason);
                        dvpstat_rejreason.setVisibility(View.GONE);
                        ImageButton dvpstat_edit=(ImageButton)dvview.findViewById(R.id.pstat_edit);
                        dvpstat_edit.setVisibility(View.GONE);
                        ImageButton dvpstat_delete=(ImageButton)dvview.findViewById(R.id.pstat_delete);
                        dvpstat_delete.setVisibility(View.GONE);

                        LinearLayout dvpstat_divider=(LinearLayout) dvview.findViewById(R.id.pstat_divider);
                        dvpstat_divider.setVisibility(View.GONE);


                        LinearLayout dvpstat_lin_rej=(LinearLayout)dvview.findViewById(R.id.pstat_lin_reject);
                        dvpstat_lin_rej.setVisibility(View.GONE);

                        TextView dvpstat_stat=(TextView)dvview.findViewById(R.id.pstat_stat);
                        dvpstat_stat.setVisibility(View.GONE);

                        lindtllist.addView(dvview);


                }
                }
            }catch (JSONException jsex){
                Log.e("MM","jex-"+jsex.toString());
            }catch (Exception ex){
                Log.e("MM","ex-"+ex.toString());
            }

            // Reached after success and after either catch, so the dialog opened in onPreExecute
            // is closed in each of those paths.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; the dialog is kept in comPDialog so
            // onPostExecute can dismiss it.
            comPDialog = ProgressDialog.show(SelfPaymentDetailActivity.this, "", "Please wait...", true);
        }


    }

    /**
     * Marks the payment approved through UpdatePaymentStatus, sending the housing id from the
     * activity field and the payment id from strings[0].
     */
    private class ApproveSelfPaymentOperation extends AsyncTask<String,Void,String> {
        int connstat=0;


        @Override
        protected String doInBackground(String... strings) {
            String resText="";

            // strings[0] comes from Integer.toString(existingpmtid) in onClick, so parseInt turns
            // it back into the same int, e.g. "42" becomes 42.
            int lvexistingpmtid=Integer.parseInt(strings[0]);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_APPROVE);

            PropertyInfo pi=new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            PropertyInfo pi2=new PropertyInfo();
            pi2.setName("existingpaymentid");
            pi2.setValue(lvexistingpmtid);
            pi2.setNamespace(Common.NAMESPACE);
            request.addProperty(pi2);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE ht = new HttpTransportSE(Common.URL);

            try {
                ht.call(SOAP_ACTION_APPROVE, envelope);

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


            Log.e("MM","res-"+result);

            // The reply is only logged: whether the call returned a result or "", the screen moves
            // to CollectionListActivity and this activity finishes.
            comPDialog.dismiss();
            try{

                Intent intent=new Intent(getApplicationContext(),CollectionListActivity.class);
                startActivity(intent);
                finish();

            }catch (Exception ex){
                Log.e("MM","uperr-"+ex.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SelfPaymentDetailActivity.this, "", "Please wait...", true);
        }


    }

    /**
     * Rejects through MarkSelfPaymentRejected with the payment id from strings[0] and the reason
     * from rej_reason, which onClick sets before execute().
     */
    private class RejectSelfPaymentOperation extends AsyncTask<String,Void,String> {
        int connstat=0;


        @Override
        protected String doInBackground(String... strings) {
            String resText="";

            int lvexistingpmtid=Integer.parseInt(strings[0]);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_REJECT);

            PropertyInfo pi=new PropertyInfo();
            pi.setName("pmtid");
            pi.setValue(lvexistingpmtid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            PropertyInfo pi2=new PropertyInfo();
            pi2.setName("reason");
            // rej_reason starts as "" and is only assigned non-empty text from the prompt, so the
            // value sent here is never null.
            pi2.setValue(String.valueOf(rej_reason));
            pi2.setNamespace(Common.NAMESPACE);
            request.addProperty(pi2);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE ht = new HttpTransportSE(Common.URL);

            try {
                ht.call(SOAP_ACTION_REJECT, envelope);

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


            Log.e("MM","res-"+result);

            // As with approve, the result is only logged; after the call returns, the user is sent
            // to the self-payment list, whose onCreate fetches the pending payments again.
            comPDialog.dismiss();
            try{

                Intent intent=new Intent(getApplicationContext(),SelfPaymentListActivity.class);
                startActivity(intent);
                finish();

            }catch (Exception ex){
                Log.e("MM","uperr-"+ex.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SelfPaymentDetailActivity.this, "", "Please wait...", true);
        }


    }

    /**
     * Accept and Reject each open a layout_alert dialog in which only the OK handler starts a
     * network task, and that task ends this activity when it completes; Cancel leaves at once.
     */
    @Override
    public void onClick(View v) {
      switch (v.getId()){
          case R.id.btnspd_accept:{
              AlertDialog.Builder builder=new AlertDialog.Builder(SelfPaymentDetailActivity.this);
              View dialogView=commoninflater.inflate(R.layout.layout_alert,null);
              TextView tvalert=(TextView)dialogView.findViewById(R.id.tvalert);
              tvalert.setText("Are you sure to Approve?");
              Button btnok=(Button)dialogView.findViewById(R.id.btnalertok);
              btnok.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // The prompt is closed before the task's onPreExecute opens its progress
                      // dialog.
                      alertDialog.dismiss();
                      new ApproveSelfPaymentOperation().execute(Integer.toString(existingpmtid));
                  }
              });
              Button btncancel=(Button)dialogView.findViewById(R.id.btnalertcancel);
              btncancel.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      alertDialog.dismiss();
                  }
              });


              builder.setView(dialogView);
              alertDialog=builder.create();
              alertDialog.show();
              alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          }
          break;
          case R.id.btnspd_reject:{
              AlertDialog.Builder builder=new AlertDialog.Builder(SelfPaymentDetailActivity.this);
              View dialogView=commoninflater.inflate(R.layout.layout_alert,null);
              TextView tvalert=(TextView)dialogView.findViewById(R.id.tvalert);
              tvalert.setText("Enter Reason for Rejection");
              // The reason field in layout_alert is made visible here for the reject prompt; the
              // approve prompt does not touch it.
              final EditText etreason=(EditText)dialogView.findViewById(R.id.etalertreason);
              etreason.setVisibility(View.VISIBLE);
              Button btnok=(Button)dialogView.findViewById(R.id.btnalertok);
              btnok.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      alertDialog.dismiss();
                      // With an empty reason the prompt is already closed, a toast is shown and
                      // nothing is sent, so the user must tap Reject again to retry.
                      if(etreason.getText()!=null && !etreason.getText().toString().equals("")) {
                          rej_reason = etreason.getText().toString();
                          new RejectSelfPaymentOperation().execute(Integer.toString(existingpmtid));
                      }else{
                          Toast.makeText(getApplicationContext(),"Enter reason for rejection",Toast.LENGTH_LONG).show();
                      }
                  }
              });
              Button btncancel=(Button)dialogView.findViewById(R.id.btnalertcancel);
              btncancel.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      alertDialog.dismiss();
                  }
              });
              builder.setView(dialogView);
              alertDialog=builder.create();
              alertDialog.setTitle("");
              alertDialog.show();
              alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          }
          break;
          case R.id.btnspd_cancel:{
              // Leaves without changing the payment and returns to the self-payment list.
              Intent intent=new Intent(SelfPaymentDetailActivity.this,SelfPaymentListActivity.class);
              startActivity(intent);
              finish();
          }
          break;
      }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity; the list is then started explicitly so a
        // new instance loads its data again.
        super.onBackPressed();
        Intent intent=new Intent(getApplicationContext(),SelfPaymentListActivity.class);
        startActivity(intent);
        finish();
    }
}
