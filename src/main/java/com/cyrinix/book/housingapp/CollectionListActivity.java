/*
 * Shows the housing's payment collections for a date range as a list with per-row edit and delete
 * buttons. GetList sets the startdate and enddate fields and starts FetchPaymentListOperation,
 * which sends them with the housing id to GetPaymentReport and passes the JSON reply to
 * populateList to rebuild the rows. Delete goes through a confirmation dialog and
 * DeleteUserPaymentOperation, which on "SUCCESS" fetches again with the same dates. The add and
 * report buttons and the back key go to other screens and finish this one.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CollectionListActivity extends MainActivity implements View.OnClickListener {
    /**
     * Action and method names for reading the list; the delete pair below is used the same way by
     * DeleteUserPaymentOperation.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/GetPaymentReport";
    private static final String METHOD_NAME = "GetPaymentReport";

    private static final String SOAP_ACTION_DELETE = "http://tempuri.org/DeletePayment";
    private static final String METHOD_NAME_DELETE = "DeletePayment";

    SharedPreferences sp;
    int loggedhousingid = 0;
    LinearLayout linearLayout;
    LayoutInflater commoninflater;
    /**
     * Holds the open delete confirmation so the No button and the delete task's onPostExecute can
     * dismiss it; each delete click replaces it.
     */
    AlertDialog alertDialog;
    /**
     * Range in month-day-year form without zero padding, set by GetList and read by both tasks
     * when they build or repeat the list request.
     */
    String startdate, enddate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_collectionlist, frameLayout);

        commoninflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        linearLayout = (LinearLayout) findViewById(R.id.lincolllist);
        // Hidden until populateList has a reply to show, so the empty container is not seen while
        // the first fetch runs.
        linearLayout.setVisibility(View.INVISIBLE);

        Button bwrite = (Button) findViewById(R.id.btncolladd);
        bwrite.setOnClickListener(this);

        Button bread = (Button) findViewById(R.id.btncollgetreport);
        bread.setOnClickListener(this);

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        String curmonth = month_date.format(cal.getTime());

        SimpleDateFormat year_date = new SimpleDateFormat("yyyy");
        String curyear = year_date.format(cal.getTime());

        String listtitle = ((TextView) findViewById(R.id.tvcollisttitle)).getText().toString();
        ((TextView) findViewById(R.id.tvcollisttitle)).setText(listtitle);

        Log.d("MM: ", "start getting list");
        GetList();
    }

    /**
     * Builds the range from the previous month to the end of the current month, except that when
     * the previous month is before April the range starts at the current month. Calendar.MONTH
     * counts from 0, hence the +1. In July, curmonth is 7 and tempmonth 6, giving start "6-01-"
     * plus the year and end "7-31-" plus the year. In March, tempmonth is 2, under 4, so the start
     * is "3-01-" plus the year.
     */
    private void GetList()
    {
        Calendar cal = Calendar.getInstance();
        Log.d("MM: ",cal.getTime().toString());

        int curmonth = cal.get(Calendar.MONTH)+1;
        int tempmonth = curmonth-1;
        int listmonth = (tempmonth>=4)?tempmonth:curmonth;

        int curyear = cal.get(Calendar.YEAR);

        startdate = listmonth+"-01-"+curyear;
        Log.d("MM: ","st-"+startdate );

        // Moving to the last day of the current month gives the end day: 31, 30, or 28 or 29 for
        // February.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        enddate = curmonth +"-"+cal.get(Calendar.DAY_OF_MONTH)+"-" + curyear;
        Log.d("MM: ","start-"+startdate+" end-"+enddate );

        // The fetch starts only with a network; otherwise the list stays hidden and a toast
        // explains why.
        if(isInternetOn())
            new FetchPaymentListOperation().execute();
        else
            Toast.makeText(getApplicationContext(), "No available network!",Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the container, adds a header row, then adds one row per element of the reply's "user"
     * array. Any parse failure stops the loop with a toast and leaves the header and any rows
     * already added. This includes an empty reply from a failed fetch or a missing key.
     */
    private void populateList(String jsondata)
    {
        linearLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 10;

        linearLayout.removeAllViews();

        //HEADER
        View v = commoninflater.inflate(R.layout.listlayout, null);

        TextView tview = (TextView) v.findViewById(R.id.listtv1);
        tview.setText("Name");
        tview.setTextColor(getResources().getColor(R.color.white));
        tview.setTextSize(12);

        tview = (TextView) v.findViewById(R.id.listtv2);
        tview.setText("Flat");
        tview.setTextColor(getResources().getColor(R.color.white));
        tview.setTextSize(12);

        tview = (TextView) v.findViewById(R.id.listtv3);
        tview.setText("Amount (Rs)");
        tview.setTextColor(getResources().getColor(R.color.white));
        tview.setTextSize(12);

        //paid date
        tview = (TextView) v.findViewById(R.id.listtv4);
        tview.setText("Paid on");
        tview.setTextColor(getResources().getColor(R.color.white));
        tview.setVisibility(View.GONE);

        ImageView iview = (ImageView) v.findViewById(R.id.listiv);
        iview.setVisibility(View.INVISIBLE);

        //action
        TextView actionview = (TextView) v.findViewById(R.id.listtv_action);
        actionview.setVisibility(View.VISIBLE);
        actionview.setTextColor(getResources().getColor(R.color.white));
        actionview.setTextSize(12);

        v.setBackgroundColor(getResources().getColor(R.color.deeporange));
        linearLayout.addView(v, layoutParams);

        //DATA
        try {

            JSONObject jobj = new JSONObject(jsondata);
            Log.d("MM: stat jobj - ", jobj.toString());

            JSONArray nodeArray = jobj.getJSONArray("user");

            for (int i = 0; i < nodeArray.length(); i++) {

                JSONObject nodeobj = nodeArray.getJSONObject(i);
                Log.d("MM: stat node obj - ", nodeobj.toString());

                // Declared final so the button listeners created below can read this row's payment
                // id.
                final RptPayment objrpt = new RptPayment();

                objrpt.username = nodeobj.getString("name");
                objrpt.userflat = nodeobj.getString("flat");
                // The amount is read twice: as an int, which throws when the key is missing, and
                // as a double defaulting to 0, which is what the row displays.
                objrpt.outstandingamount = nodeobj.getInt("amount");
                objrpt.outstandingamount_dbl = nodeobj.optDouble("amount", 0);
                objrpt.paidon = nodeobj.getString("paidon");
                objrpt.paymentid = nodeobj.getInt("pid");
                objrpt.paymentmode = nodeobj.getInt("pmode");
                // Optional flag; a missing value means the user is active.
                objrpt.uInactive = nodeobj.optBoolean("uinactive", false);

                Log.d("MM: added", objrpt.username +"~"+objrpt.userflat +"~"+objrpt.outstandingamount);

                final View listitem = commoninflater.inflate(R.layout.listlayout, null);

                TextView tview2 = (TextView) listitem.findViewById(R.id.listtv1);
                tview2.setText(objrpt.username);

                tview2 = (TextView) listitem.findViewById(R.id.listtv1_1);
                // The paid-on date appears under the name in listtv1_1, so the separate listtv4
                // column is hidden further down.
                tview2.setText(objrpt.paidon);
                tview2.setVisibility(View.VISIBLE);

                tview2 = (TextView) listitem.findViewById(R.id.listtv2);
                tview2.setText(objrpt.userflat);

                Log.d("MM: ", "mode - "+objrpt.paymentmode);
                //if mode is cheque
                if(objrpt.paymentmode== Common.P_MODE_CHEQUE)
                {
                    Log.d("MM:","Mode chq");

                    // Formats with grouping and two decimals, e.g. 1500.5 becomes "1,500.50";
                    // cheque payments also get a " (CHQ)" suffix.
                    String monamt = String.format("%,.2f",objrpt.outstandingamount_dbl);
                    tview2 = (TextView) listitem.findViewById(R.id.listtv3);
                    tview2.setText(monamt+" (CHQ)");
                }else
                {

                    String monamt = String.format("%,.2f",objrpt.outstandingamount_dbl);
                    tview2 = (TextView) listitem.findViewById(R.id.listtv3);
                    tview2.setText(monamt);

                }

                //paid date
                tview2 = (TextView) listitem.findViewById(R.id.listtv4);
                tview2.setVisibility(View.GONE);

                ImageButton ibed = (ImageButton) listitem.findViewById(R.id.listiv);
                // Opens CollectionActivity with this row's payment id under
                // Common.EDIT_ID_FROM_LIST, then finishes this activity.
                ibed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("MM: ", "click edit");
                        Intent intent = new Intent(getApplicationContext(),CollectionActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt(Common.EDIT_ID_FROM_LIST,objrpt.paymentid);
                        intent.putExtras(extras);
                        Log.d("MM: ", "open activity");
                        startActivity(intent);
                        finish();
                    }
                });

                ImageButton ibdel = (ImageButton) listitem.findViewById(R.id.listdel);
                ibdel.setVisibility(View.VISIBLE);
                // Asks for confirmation in a custom-layout dialog. Yes starts
                // DeleteUserPaymentOperation with the payment id as a string, which the task
                // parses back to an Integer; No only dismisses the dialog.
                ibdel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(CollectionListActivity.this);
                        View view = commoninflater.inflate(R.layout.layout_alert, null);

                        TextView tvalert = (TextView) view.findViewById(R.id.tvalert);
                        tvalert.setText("Are you sure to Delete?");

                        Button btala = (Button) view.findViewById(R.id.btnalertok);
                        btala.setText("Yes");
                        btala.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                new DeleteUserPaymentOperation().execute(Integer.toString(objrpt.paymentid));
                            }
                        });

                        btala = (Button) view.findViewById(R.id.btnalertcancel);
                        btala.setText("No");
                        btala.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });

                        builder.setView(view);
                        alertDialog = builder.create();
                        alertDialog.show();
                        // Stretches the shown dialog's window to the full screen width.
                        alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                    }
                });

                //DISABLE THE USER LEFT
                if(objrpt.uInactive)
                {
                    // Rows of inactive users lose both buttons entirely, taking no space.
                    ibed.setVisibility(View.GONE);
                    ibdel.setVisibility(View.GONE);

                }else
                {
                    ibed.setVisibility(View.VISIBLE);
                    ibdel.setVisibility(View.VISIBLE);
                }

                //IF CHEQUE - NOT ALLOW FOR EDIT AND DEL
                if(objrpt.paymentmode== Common.P_MODE_CHEQUE){
                    // This check runs after the inactive check, so for cheque rows it wins. The
                    // buttons become invisible but keep their space, even for inactive users.
                    ibdel.setVisibility(View.INVISIBLE);
                    ibed.setVisibility(View.INVISIBLE);

                }

                linearLayout.addView(listitem, layoutParams);

            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Could not load the list!",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Calls GetPaymentReport off the UI thread with the housing id and the startdate and enddate
     * fields. On any exception the result stays empty, which populateList turns into its
     * load-failure toast.
     */
    private class FetchPaymentListOperation extends AsyncTask<String, Void, String> {

        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(CollectionListActivity.this,
                    "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String response_result = "";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo prop1 = new PropertyInfo();
            prop1.setName("housingid");
            prop1.setValue(loggedhousingid);
            prop1.namespace=Common.NAMESPACE;
            request.addProperty(prop1);

            Log.d("MM : ", "startdate -" + startdate);
            PropertyInfo prop2 = new PropertyInfo();
            prop2.setName("fromdate");
            prop2.setValue(String.valueOf(startdate));
            prop2.namespace=Common.NAMESPACE;
            request.addProperty(prop2);

            Log.d("MM : ", "enddate -" + enddate);
            PropertyInfo prop3 = new PropertyInfo();
            prop3.setName("todate");
            prop3.setValue(String.valueOf(enddate));
            prop3.namespace=Common.NAMESPACE;
            request.addProperty(prop3);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            SoapPrimitive response;
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                response = (SoapPrimitive) envelope.getResponse();
                response_result = response.toString();
                System.out.println("Response::" + response.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return response_result;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            // The list is rebuilt before the progress dialog is dismissed, so the dialog covers
            // the rebuild.
            populateList(result);

            comPDialog.dismiss();

        }
    }

    @Override
    public void onClick(View v) {
        // Add opens CollectionActivity without an edit id; report opens PaymentReport. Both finish
        // this activity.
        switch (v.getId()) {
            case R.id.btncolladd:
                Intent intent = new Intent(getApplicationContext(), CollectionActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btncollgetreport:
                startActivity(new Intent(getApplicationContext(), PaymentReport.class));
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always leads to DashboardActivity, whatever screen opened this one.
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    private class DeleteUserPaymentOperation extends AsyncTask<String, Void, String> {

        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(CollectionListActivity.this,
                    "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends housingid and paymentid to DeletePayment; an exception leaves the result
            // empty, which onPostExecute reports as a failed delete.
            String response_result = "";

            Integer pid = Integer.parseInt(params[0]);

            Log.e("MM", "id-" + pid+"~hid-"+loggedhousingid);
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DELETE);

            PropertyInfo prop1 = new PropertyInfo();
            prop1.setName("housingid");
            prop1.setValue(loggedhousingid);
            prop1.namespace = Common.NAMESPACE;
            request.addProperty(prop1);

            PropertyInfo prop2 = new PropertyInfo();
            prop2.setName("paymentid");
            prop2.setValue(pid);
            prop2.namespace = Common.NAMESPACE;
            request.addProperty(prop2);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            SoapPrimitive response;
            try {
                androidHttpTransport.call(SOAP_ACTION_DELETE, envelope);
                response = (SoapPrimitive) envelope.getResponse();
                response_result = response.toString();
                System.out.println("Response::" + response.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return response_result;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            comPDialog.dismiss();
            // Closes the confirmation dialog that started this delete; it stays open during the
            // call.
            alertDialog.dismiss();

            try {

                // The reply is JSON whose "data" field carries the status, and only "SUCCESS" in
                // any case triggers a refetch with the stored date range. Any other status shows
                // nothing. An empty or non-JSON reply, or one without "data", shows "Delete
                // failed!".
                JSONObject jobj = new JSONObject(result);
                String status = jobj.getString("data");

                if(status.toUpperCase().equals("SUCCESS"))
                {
                    new FetchPaymentListOperation().execute();
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Delete failed!",Toast.LENGTH_LONG).show();
            }

        }
    }
}
