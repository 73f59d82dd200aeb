/*
 * Shows a housing society's pending payments as two tables: member cheque payments and
 * other-income cheques. Both come from one SOAP call keyed by the logged-in housing id. onCreate
 * hides both tables and starts FetchPaymentListOperation, whose JSON string reply populateList
 * parses into rows with status and delete buttons. Each delete or mark-paid action goes through a
 * confirmation dialog, then an AsyncTask that calls another SOAP method and, when it finishes,
 * starts a fresh fetch so both tables are redrawn. All tasks share the comPDialog progress field
 * and the alertDialog field, and they report back on the UI thread in onPostExecute.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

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
 * Inflates its own layout into the content_frame found through MainActivity. comPDialog, which
 * every task below uses, is inherited rather than declared in this class.
 */
public class PendingPaymentListActivity extends MainActivity implements OnClickListener {

    /**
     * Each method-name and action pair below drives one AsyncTask. The method name becomes the
     * SoapObject request element, and the action string is passed to HttpTransportSE.call.
     */
    private static final String METHOD_NAME = "GetPendingPaymentList";
    private static final String SOAP_ACTION = "http://tempuri.org/GetPendingPaymentList";

    private static final String METHOD_NAME_DEL_CHQ = "DeleteChequePayment";
    private static final String SOAP_ACTION_DEL_CHQ = "http://tempuri.org/DeleteChequePayment";

    private static final String METHOD_NAME_DEL_OTH_CHQ = "DeleteOtherIncomeCheque";
    private static final String SOAP_ACTION_DEL_OTH_CHQ = "http://tempuri.org/DeleteOtherIncomeCheque";

    private static final String METHOD_NAME_UPDATE = "UpdatePaymentStatus";
    private static final String SOAP_ACTION_UPDATE = "http://tempuri.org/UpdatePaymentStatus";

    private static final String METHOD_NAME_STAT = "UpdateOtherIncomeStatus";
    private static final String SOAP_ACTION_STAT = "http://tempuri.org/UpdateOtherIncomeStatus";

    /**
     * Read from preferences in onCreate; it stays 0 when the key was never stored. It is sent as
     * "housingid" with the fetch and with both update calls.
     */
    int loggedhousingid = 0;
    SharedPreferences sp;

    LayoutInflater commoninflater;
    LinearLayout linearLayout, linearLayout2;
    /**
     * Holds the confirmation dialog most recently built by any row. The OK and Cancel listeners
     * dismiss through this field rather than a local, which works because the field is assigned by
     * create() before show() lets them fire.
     */
    AlertDialog alertDialog;
    String startdate, enddate;

    /**
     * Set true by both delete tasks on a non-empty reply and by UpdatePaymentStatus; read only in
     * updatePaymentStat.
     */
    boolean statusconfirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity_pendingpaymentlist is inflated into the parent's content_frame, so the
        // findViewById calls below can only find its views after this line.
        FrameLayout frmlayMain = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_pendingpaymentlist, frmlayMain);

        // This one inflater builds every header, row and dialog body on this screen.
        commoninflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        linearLayout = (LinearLayout) findViewById(R.id.linpendinglist);
        // Both tables keep their space but stay hidden until populateList makes them visible after
        // the first fetch returns.
        linearLayout.setVisibility(View.INVISIBLE);

        linearLayout2 = (LinearLayout) findViewById(R.id.linotherpending);
        linearLayout2.setVisibility(View.INVISIBLE);

        // AsyncTask.execute runs onPreExecute on this thread, so the progress dialog is already
        // showing when onCreate returns.
        new FetchPaymentListOperation().execute();

    }

    /**
     * Rebuilds both tables from the fetch's JSON text, an object holding the arrays "user" and
     * "oth". Both tables are cleared and shown first, so on a parse failure the screen keeps
     * whatever was built up to that point. For the empty string a failed fetch returns, new
     * JSONObject throws at once, leaving only the first header. Exceptions are only logged.
     */
    private void populateList(String strResponse)
    {

        linearLayout.setVisibility(View.VISIBLE);
        linearLayout2.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The single params1 instance is passed to every addView in both tables, so changing these
        // margins changes every row and header.
        params1.topMargin = 10;
        params1.rightMargin = 15;

        final LinearLayout.LayoutParams paramsrow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Clearing first makes each call, one per refresh after an action, replace the rows
        // instead of appending to the old ones.
        linearLayout.removeAllViews();
        linearLayout2.removeAllViews();

        // The header is built from the same listlayout as the data rows, with fixed white labels
        // and the action column shown.
        View headerrow = commoninflater.inflate(R.layout.listlayout, null);
        TextView tv1 = (TextView) headerrow.findViewById(R.id.listtv1);
        tv1.setText("Name");
        tv1.setTextColor(getResources().getColor(R.color.white));
        tv1.setTextSize(12);
        TextView tv2 = (TextView) headerrow.findViewById(R.id.listtv2);
        tv2.setText("Amt (Rs)");
        tv2.setTextColor(getResources().getColor(R.color.white));
        tv2.setTextSize(12);
        TextView tv3 = (TextView) headerrow.findViewById(R.id.listtv3);
        tv3.setText("Date");
        tv3.setTextColor(getResources().getColor(R.color.white));
        tv3.setTextSize(12);

        TextView tv4 = (TextView) headerrow.findViewById(R.id.listtv4);
        tv4.setText("Cheque No.");
        tv4.setTextColor(getResources().getColor(R.color.white));
        tv4.setTextSize(12);

        ImageView iv = (ImageView) headerrow.findViewById(R.id.listiv);
        // INVISIBLE keeps the icon's space in the header, while the data rows remove theirs with
        // GONE.
        iv.setVisibility(View.INVISIBLE);

        TextView tv_action = (TextView) headerrow.findViewById(R.id.listtv_action);
        tv_action.setVisibility(View.VISIBLE);
        tv_action.setTextColor(getResources().getColor(R.color.white));
        tv_action.setTextSize(12);

        headerrow.setBackgroundColor(getResources().getColor(R.color.deeporange));

        linearLayout.addView(headerrow, params1);

        try {
            final JSONObject jsonObj = new JSONObject(strResponse);

            Log.e("MM","stat jobj-"+jsonObj.toString());
            // Both arrays are looked up before any row is built, so a reply missing "oth" throws
            // here and shows no member rows either.
            JSONArray dataarray = jsonObj.getJSONArray("user");
            JSONArray otherarray =  jsonObj.getJSONArray("oth");

            JSONObject c;
            // The same pattern parses and formats, so "paidon" and "opaidon" must already use it
            // or the row throws ParseException. The month text in MMM is English, matching the
            // server.
            SimpleDateFormat df =  new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            // One row per member payment; each field is read with get*, so a missing key throws
            // and stops the loop at that entry.
            for (int i = 0; i < dataarray.length(); i++) {
                c = dataarray.getJSONObject(i);
                Log.e("MM","stat node obj-"+c.toString());
                // A fresh final object per iteration lets each row's listeners capture their own
                // payment id.
                final RptPayment objrpt = new RptPayment();
                objrpt.paymentid = c.optInt("pid", 0);
                objrpt.username = c.getString("name");
                objrpt.userflat = c.getString("flat");
                // getInt drops the fraction, so 1500.75 is stored as 1500. The table shows the
                // double read on the next line instead.
                objrpt.outstandingamount = c.getInt("amount");
                objrpt.outstandingamount_dbl = c.getDouble("amount");
                objrpt.paidon = c.getString("paidon");
                // This getInt replaces the optInt value above and throws JSONException when "pid"
                // is absent, which ends the whole rebuild.
                objrpt.paymentid = c.getInt("pid");
                objrpt.ChequeNo = c.getString("chqno");
                objrpt.ChequeDate = c.getString("chqdt");

                Log.d("MM: added", objrpt.username + "~" + objrpt.userflat
                        + "~" + objrpt.outstandingamount);

                View row = commoninflater.inflate(R.layout.listlayout, null);
                TextView tv2_1 = (TextView) row.findViewById(R.id.listtv1);
                tv2_1.setText(objrpt.username);

                // Parsing and then formatting with one pattern normalises the text. For example, a
                // one-digit day comes back padded to two digits.
                String odate = df.format(df.parse(objrpt.paidon));

                final TextView tv2_2 = (TextView) row.findViewById(R.id.listtv2);
                // "%,.2f" uses the default locale, so in an English locale 12345.5 shows as
                // "12,345.50".
                tv2_2.setText(String.format("%,.2f", objrpt.outstandingamount_dbl));

                TextView tv2_3 = (TextView) row.findViewById(R.id.listtv3);
                tv2_3.setText(odate);

                TextView tv2_4 = (TextView) row.findViewById(R.id.listtv4);
                tv2_4.setText(objrpt.ChequeNo);

                ImageButton row_iv = (ImageButton) row.findViewById(R.id.listiv);
                row_iv.setVisibility(View.GONE);

                // On member rows, the status button does not change the status here. It opens
                // PendingPaymentDetailActivity with the id as extra "pmtid" and finishes this
                // screen, so the list is fetched anew when this activity is next created.
                Button btnstatus=(Button)row.findViewById(R.id.btnswitchstatus);
                btnstatus.setVisibility(View.VISIBLE);
                btnstatus.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0)
                    {
                        Intent i=new Intent(getApplicationContext(), PendingPaymentDetailActivity.class);
                        i.putExtra("pmtid",objrpt.paymentid);
                        startActivity(i);
                        finish();
                    }
                });

                // Delete asks for confirmation, then passes this row's captured id to
                // DeleteChequePayment, whose onPostExecute reloads both tables.
                ImageButton del_iv = (ImageButton) row.findViewById(R.id.listdel);
                del_iv.setVisibility(View.VISIBLE);
                del_iv.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PendingPaymentListActivity.this);
                        View dialogLayout = commoninflater.inflate(R.layout.layout_alert, null);
                        TextView tvalert = (TextView) dialogLayout.findViewById(R.id.tvalert);
                        tvalert.setText("Are you sure to delete?");
                        final Button btnaction = (Button) dialogLayout.findViewById(R.id.btnalertok);
                        btnaction.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Disabling OK before dismissing keeps a quick second tap from
                                // starting a second delete for the same payment.
                                btnaction.setEnabled(false);
                                alertDialog.dismiss();
                                // The id goes as a decimal string because the tasks take String
                                // parameters; doInBackground turns it back into an int with
                                // Integer.parseInt.
                                new DeleteChequePayment().execute(Integer.toString(objrpt.paymentid));
                            }
                        });

                        Button btnaction_cancel = (Button) dialogLayout.findViewById(R.id.btnalertcancel);
                        btnaction_cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                alertDialog.dismiss();
                            }
                        });
                        builder.setView(dialogLayout);
                        alertDialog = builder.create();
                        alertDialog.show();

                        // Stretches the dialog to the screen width. It is set after show() so that
                        // the sizing applied when the window is shown does not replace it.
                        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });

                linearLayout.addView(row, params1);

            }


            // The second table is reached only if every member row parsed; an exception above
            // skips it entirely.
            View headerrow2 = commoninflater.inflate(R.layout.listlayout, null);
            TextView tv2_1 = (TextView) headerrow2.findViewById(R.id.listtv1);
            tv2_1.setText("Head");
            tv2_1.setTextColor(getResources().getColor(R.color.white));
            tv2_1.setTextSize(12);
            TextView tv2_2 = (TextView) headerrow2.findViewById(R.id.listtv2);
            tv2_2.setText("Amt (Rs)");
            tv2_2.setTextColor(getResources().getColor(R.color.white));
            tv2_2.setTextSize(12);
            TextView tv2_3 = (TextView) headerrow2.findViewById(R.id.listtv3);
            tv2_3.setText("Date");
            tv2_3.setTextColor(getResources().getColor(R.color.white));
            tv2_3.setTextSize(12);

            TextView tv2_4 = (TextView) headerrow2.findViewById(R.id.listtv4);
            tv2_4.setText("Cheque No.");
            tv2_4.setTextColor(getResources().getColor(R.color.white));
            tv2_4.setTextSize(12);

            ImageView iv2 = (ImageView) headerrow2.findViewById(R.id.listiv);
            iv2.setVisibility(View.INVISIBLE);

            TextView tv2_action = (TextView) headerrow2.findViewById(R.id.listtv_action);
            tv2_action.setVisibility(View.VISIBLE);
            tv2_action.setTextColor(getResources().getColor(R.color.white));
            tv2_action.setTextSize(12);

            headerrow2.setBackgroundColor(getResources().getColor(R.color.deeporange));
            
            linearLayout2.addView(headerrow2, params1);


            // One row per other-income entry. Fields are read with get*, so a missing key stops
            // the loop and leaves the remaining entries out.
            for(int i=0;i<otherarray.length();i++)
            {
                c = otherarray.getJSONObject(i);
                View row = commoninflater.inflate(R.layout.listlayout, null);

                TextView tv_1 = (TextView)row.findViewById(R.id.listtv1); 
                tv_1.setText(c.getString("ohead"));
                
                // "opaidon" goes through the same parse-and-format round trip as the member dates.
                final String odate = df.format(df.parse(c.getString("opaidon")));
                Log.e("MM","odate-"+odate);
                
                TextView tv_2 = (TextView)row.findViewById(R.id.listtv2); 
                tv_2.setText(String.format("%,.2f", c.getDouble("oamt")));

                TextView tv_3 = (TextView)row.findViewById(R.id.listtv3); 
                tv_3.setText(odate);

                TextView tv_4 = (TextView) row.findViewById(R.id.listtv4);
                tv_4.setText( c.getString("ochqno"));

                ImageButton row_iv = (ImageButton) row.findViewById(R.id.listiv);
                row_iv.setVisibility(View.GONE);


                // Declared final so both listeners on this row capture this entry's "oid".
                final int othid=c.getInt("oid");
                // Unlike member rows, the status button here marks the entry paid in place, after
                // confirmation, through updateOtherPmtStat.
                Button btn_pmt=(Button)row.findViewById(R.id.btnswitchstatus);
                btn_pmt.setVisibility(View.VISIBLE);
                btn_pmt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PendingPaymentListActivity.this);
                        View dialogLayout = commoninflater.inflate(R.layout.layout_alert, null);
                        TextView tvalert = (TextView) dialogLayout.findViewById(R.id.tvalert);
                        tvalert.setText("Are you sure to mark as paid?");
                        final Button btnaction = (Button) dialogLayout.findViewById(R.id.btnalertok);
                        btnaction.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                btnaction.setEnabled(false);
                                alertDialog.dismiss();
                                updateOtherPmtStat(othid);
                            }
                        });

                        Button btnaction_cancel = (Button) dialogLayout.findViewById(R.id.btnalertcancel);
                        btnaction_cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                alertDialog.dismiss();
                            }
                        });
                        builder.setView(dialogLayout);
                        alertDialog = builder.create();
                        alertDialog.show();
                        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });
                
                // Deletion of an other-income entry follows the same confirm-then-task flow as
                // member rows, but uses DeleteOtherChequePayment.
                ImageButton del_iv = (ImageButton) row.findViewById(R.id.listdel);
                del_iv.setVisibility(View.VISIBLE);
                del_iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PendingPaymentListActivity.this);
                        View dialogLayout = commoninflater.inflate(R.layout.layout_alert, null);
                        TextView tvalert = (TextView) dialogLayout.findViewById(R.id.tvalert);
                        tvalert.setText("Are you sure to delete?");
                        final Button btnaction = (Button) dialogLayout.findViewById(R.id.btnalertok);
                        btnaction.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                btnaction.setEnabled(false);
                                alertDialog.dismiss();
                                new DeleteOtherChequePayment().execute(Integer.toString(othid));
                            }
                        });

                        Button btnaction_cancel = (Button) dialogLayout.findViewById(R.id.btnalertcancel);
                        btnaction_cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        builder.setView(dialogLayout);
                        alertDialog = builder.create();
                        alertDialog.show();
                        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });

                linearLayout2.addView(row,params1);
            }


        } catch (JSONException e) {
            Log.d("MM", "err-" + e.toString());
        } catch (Exception e) {
            Log.d("MM", "err-" + e.toString());
        }

    }

    /**
     * Only starts UpdateOtherPmtStatus with the id as a string. The reply is handled in that
     * task's onPostExecute, not here.
     */
    private void updateOtherPmtStat(int pmtid)
    {
        new UpdateOtherPmtStatus().execute(Integer.toString(pmtid));
    }

    /**
     * execute returns at once, so statusconfirmed, read in the if below, reflects tasks that had
     * already finished rather than this request.
     */
    private void updatePaymentStat(int pmtid, RptPayment rpt)
    {
        new UpdatePaymentStatus().execute(Integer.toString(pmtid));

        if(statusconfirmed)
        {
            String msgtext = "Flat Maintenance of Rs. " + rpt.paymentamount + " received on " + rpt.paidonString;
            TextView txtmob = (TextView) findViewById(R.id.txtmobval);
            String mob = txtmob.getText().toString();

            if (mob != null)
            {
            }
        }
    }

    /**
     * Required by the OnClickListener interface this class implements. No view in this class
     * registers the activity itself as its listener; every button uses its own anonymous listener.
     */
    @Override
    public void onClick(View view)
    {

    }

    /**
     * After the default back handling, this starts DashboardActivity and finishes, so leaving this
     * screen with back lands on the dashboard.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Loads both lists in one SOAP call. doInBackground runs off the UI thread and returns the
     * service's string reply, which populateList expects to be JSON. Any network or cast error is
     * printed and becomes "", which leaves the tables showing only the first header.
     */
    private class FetchPaymentListOperation extends AsyncTask<String, Void, String> {

        int connstat;
        @Override
        protected String doInBackground(String... params) {
            String response = "";
            // The request element is GetPendingPaymentList in Common.NAMESPACE, with a single
            // "housingid" child.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            {
                PropertyInfo pi = new PropertyInfo();
                pi.setName("housingid");
                pi.setValue(loggedhousingid);
                // Setting the namespace on the property qualifies the child element the same way
                // as the request element.
                pi.namespace = Common.NAMESPACE;
                request.addProperty(pi);
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet set to true makes ksoap2 encode the request in the style .NET web services
            // expect.
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The reply must be a SoapPrimitive. A structured reply throws ClassCastException,
                // which is caught below like a network error and leaves response empty.
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                response = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The rebuild runs before the dismiss, so the progress dialog stays up while the rows
            // are created.
            populateList(result);

            // Dismisses whatever comPDialog holds at this moment, which is this task's dialog
            // unless another task has stored its own since.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stores into the shared comPDialog on the UI thread. The final true makes it an
            // indeterminate spinner.
            comPDialog = ProgressDialog.show(PendingPaymentListActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Deletes one member cheque payment. The id is sent as "existingpaymentid", with no housing
     * id.
     */
    private class DeleteChequePayment extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... props) {
            String response = "";

            // props[0] is the decimal id string that the confirm listener passed to execute.
            int pmtid = Integer.parseInt(props[0]);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DEL_CHQ);

            {
                PropertyInfo pi = new PropertyInfo();
                pi.setName("existingpaymentid");
                pi.setValue(pmtid);
                pi.namespace = Common.NAMESPACE;
                request.addProperty(pi);
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_DEL_CHQ, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                response = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return response;

        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Dismiss must come before execute. execute runs the new fetch's onPreExecute
            // synchronously, which replaces comPDialog; swapping these lines would close the new
            // dialog and leave this one on screen.
            comPDialog.dismiss();
            new FetchPaymentListOperation().execute();

            // The refresh always runs. The toast and the flag below depend on the call returning
            // a response; "" means the call failed.
            if (result.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Unable to delete payment",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getApplicationContext(), "Payment Deleted",Toast.LENGTH_LONG).show();
            statusconfirmed = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(PendingPaymentListActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Same flow as DeleteChequePayment, but calls DeleteOtherIncomeCheque and sends the id as
     * "otherpaymentid".
     */
    private class DeleteOtherChequePayment extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... props) {
            String response = "";

            int pmtid = Integer.parseInt(props[0]);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DEL_OTH_CHQ);

            {
                PropertyInfo pi = new PropertyInfo();
                pi.setName("otherpaymentid");
                pi.setValue(pmtid);
                pi.namespace = Common.NAMESPACE;
                request.addProperty(pi);
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_DEL_OTH_CHQ, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                response = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return response;

        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            comPDialog.dismiss();
            // Same order as in DeleteChequePayment: dismiss first, then the refresh replaces
            // comPDialog with its own dialog.
            new FetchPaymentListOperation().execute();

            if (result.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Unable to delete payment",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getApplicationContext(), "Payment Deleted",Toast.LENGTH_LONG).show();
            statusconfirmed = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(PendingPaymentListActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Sends "housingid" and "existingpaymentid" to UpdatePaymentStatus. In this class it is
     * started only from updatePaymentStat.
     */
    private class UpdatePaymentStatus extends AsyncTask<String, Void, String> {

        int connstat;

        @Override
        protected String doInBackground(String... props) {
            String response = "";

            int pmtid = Integer.parseInt(props[0]);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_UPDATE);

            {
                PropertyInfo pi = new PropertyInfo();
                pi.setName("housingid");
                pi.setValue(loggedhousingid);
                pi.namespace = Common.NAMESPACE;
                request.addProperty(pi);
            }

            {
                PropertyInfo pi = new PropertyInfo();
                pi.setName("existingpaymentid");
                pi.setValue(pmtid);
                pi.namespace = Common.NAMESPACE;
                request.addProperty(pi);
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_UPDATE, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                response = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            comPDialog.dismiss();

            // The toast and statusconfirmed below run for every result, including the "" returned
            // when the call fails.
            new FetchPaymentListOperation().execute();

            Toast.makeText(getApplicationContext(), "Payment Confirmed", Toast.LENGTH_LONG).show();
            statusconfirmed = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(PendingPaymentListActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Sends "housingid" and "otherpaymentid" to UpdateOtherIncomeStatus. It is started from an
     * other-income row's confirmation dialog through updateOtherPmtStat.
     */
    private class UpdateOtherPmtStatus extends AsyncTask<String, Void, String> {

        int connstat;

        @Override
        protected String doInBackground(String... props) {
            String response = "";

            int pmtid = Integer.parseInt(props[0]);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_STAT);

            {
                PropertyInfo pi = new PropertyInfo();
                pi.setName("housingid");
                pi.setValue(loggedhousingid);
                pi.namespace = Common.NAMESPACE;
                request.addProperty(pi);
            }

            {
                PropertyInfo pi = new PropertyInfo();
                pi.setName("otherpaymentid");
                pi.setValue(pmtid);
                pi.namespace = Common.NAMESPACE;
                request.addProperty(pi);
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_STAT, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                response = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            comPDialog.dismiss();

            // The refresh starts before the result check, so the tables reload whether or not the
            // update went through.
            new FetchPaymentListOperation().execute();

            // An empty result means the call failed. This task does not set statusconfirmed.
            if (result.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Unable to update payment", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getApplicationContext(), "Payment Confirmed", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(PendingPaymentListActivity.this, "", "Please wait...", true);
        }
    }


}
