/*
 * Shows the logged-in housing's expenses for a date window around the current month as a table
 * built at runtime, with edit and delete actions on each row. onCreate reads the housing id from
 * default shared preferences and calls GetList. GetList fills the startdate and enddate fields,
 * then runs FetchExpenseListOperation, which sends them in a GetExpenseReport SOAP call and hands
 * the JSON reply to populateList on the UI thread. A confirmed delete runs DeletePaymentOperation,
 * which fetches the list again with the same window when the reply says SUCCESS. Both tasks share
 * the inherited comPDialog field and the alertDialog field.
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
import android.view.ViewGroup;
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

/**
 * Extends MainActivity, whose comPDialog field and isInternetOn method it uses without declaring
 * them here.
 */
public class ExpenseListActivity extends MainActivity implements View.OnClickListener{
    LayoutInflater commoninflater;
    SharedPreferences sp;
    /**
     * Read once in onCreate, 0 when nothing is stored; sent as housingid in both SOAP requests.
     */
    int loggedhousingid = 0;
    /**
     * Month-day-year text without zero padding. GetList writes these and the fetch task reads them
     * on its background thread, so GetList must run before that task starts.
     */
    String startdate, enddate;
    LinearLayout linearLayout;
    private static final String SOAP_ACTION = "http://tempuri.org/GetExpenseReport";
    private static final String METHOD_NAME = "GetExpenseReport";
    private static final String SOAP_ACTION_DELETE = "http://tempuri.org/DeleteExpense";
    private static final String METHOD_NAME_DELETE = "DeleteExpense";
    /**
     * Holds the most recently shown delete confirmation; the No button and
     * DeletePaymentOperation.onPostExecute dismiss whatever it refers to at that moment.
     */
    AlertDialog alertDialog;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // Inflates the list screen into the content_frame container, which must already exist
        // after super.onCreate for the findViewById calls below to find the buttons and list.
        getLayoutInflater().inflate(R.layout.activity_expenselist, contentFrameLayout);

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(ExpenseListActivity.this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        linearLayout = (LinearLayout) findViewById(R.id.linexplist);
        // Stays invisible until populateList runs, so with no network the list area never appears.
        linearLayout.setVisibility(View.INVISIBLE);

        Button btnexpadd = (Button) findViewById(R.id.btnexpadd);
        btnexpadd.setOnClickListener(this);

        Button btnexpgetreport = (Button) findViewById(R.id.btnexpgetreport);
        btnexpgetreport.setOnClickListener(this);

        final Calendar c = Calendar.getInstance();
        SimpleDateFormat sdfm = new SimpleDateFormat("MMMM");
        String curmname = sdfm.format(c.getTime());
        SimpleDateFormat sdfy = new SimpleDateFormat("yyyy");
        String curyyyy = sdfy.format(c.getTime());

        TextView tvexplisttitle = (TextView)findViewById(R.id.tvexplisttitle);
        String expenseReport = tvexplisttitle.getText().toString();
        tvexplisttitle.setText(expenseReport);


        Log.d("MM: ", "start getting list");
        GetList();
    }

    /**
     * Computes the report window and starts the fetch. In July startmonth becomes 6, startdate is
     * 6-01-<year>, the calendar moves to day 31 and enddate is 7-31-<year>; in March startmonth
     * stays 3. Both ends use the current year.
     */
    private void GetList() {
        Calendar caltoday = Calendar.getInstance();
        Log.d("MM: ",caltoday.getTime().toString());
        // Calendar.MONTH is zero-based, hence the +1 to get 1 to 12.
        Integer curmonth = caltoday.get(Calendar.MONTH) + 1;
        Integer curyear = caltoday.get(Calendar.YEAR);
        Integer startmonth = curmonth;

        // up to April the list starts at the current month, later it also covers the previous month
        if (curmonth - 1 < 4) {
            startmonth = curmonth;
        } else {
            startmonth = curmonth - 1;
        }

        startdate = startmonth + "-01-" + curyear;
        Log.d("MM: ", "st-" + startdate);

        // Moves to the last day of the current month, for example 28 or 29 in February depending
        // on the year, so the window ends at month end.
        caltoday.set(Calendar.DAY_OF_MONTH, caltoday.getActualMaximum(Calendar.DAY_OF_MONTH));

        enddate = curmonth + "-" + caltoday.get(Calendar.DAY_OF_MONTH) + "-" + curyear;
        Log.d("MM: ", "start-" + startdate + " end-" + enddate);

        // Without a connection only a toast appears; no task runs.
        if (isInternetOn()) {
            new FetchExpenseListOperation().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the list from a reply shaped {"expense":[...]}, where each item has expdtlid,
     * exphead, expamt and expother, and paidon is optional. An empty or unparsable reply, such as
     * the empty string a failed SOAP call returns, throws into the catch and leaves only the
     * header and a toast. A bad item midway keeps the rows already added.
     */
    private void populateList(String result) {
        linearLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparam.topMargin = 10;

        // Clears earlier rows so a refresh after a delete does not append duplicates.
        linearLayout.removeAllViews();

        // The header reuses the row layout with white text on a deeporange background. The paid-on
        // column is hidden, and the edit icon is INVISIBLE rather than GONE so it still takes its
        // space.
        View viewHead = commoninflater.inflate(R.layout.listlayout, null);
        TextView tv1 = (TextView) viewHead.findViewById(R.id.listtv1);
        tv1.setText("Exp Head");
        tv1.setTextColor(getResources().getColor(R.color.white));
        tv1.setTextSize(12);

        TextView tv2 = (TextView) viewHead.findViewById(R.id.listtv2);
        tv2.setText("Narration");
        tv2.setVisibility(View.VISIBLE);
        tv2.setTextColor(getResources().getColor(R.color.white));
        tv2.setTextSize(12);

        TextView tv3 = (TextView) viewHead.findViewById(R.id.listtv3);
        tv3.setText("Amount (Rs)");
        tv3.setTextColor(getResources().getColor(R.color.white));
        tv3.setTextSize(12);

        TextView tv4 = (TextView) viewHead.findViewById(R.id.listtv4);
        tv4.setText("Paid on");
        tv4.setTextColor(getResources().getColor(R.color.white));
        tv4.setVisibility(View.GONE);

        ImageView ivedit = (ImageView)viewHead.findViewById(R.id.listiv);
        ivedit.setVisibility(View.INVISIBLE);

        TextView tvaction = (TextView) viewHead.findViewById(R.id.listtv_action);
        tvaction.setVisibility(View.VISIBLE);

        tvaction.setTextColor(getResources().getColor(R.color.white));
        tvaction.setTextSize(12);

        viewHead.setBackgroundColor(getResources().getColor(R.color.deeporange));

        linearLayout.addView(viewHead, lparam);

        try {
            JSONObject rootobj = new JSONObject(result);
            Log.e("MM:", "statjobj-" + rootobj.toString());
            JSONArray nodearray = rootobj.getJSONArray("expense");

            for (int i = 0; i < nodearray.length(); i++) {
                JSONObject jobj = nodearray.getJSONObject(i);
                Log.e("MM:", "stat node obj-" + jobj.toString());

                // Final so the click listeners below capture this row's own record and id.
                final RptExpense objexp = new RptExpense();
                objexp.ExpDetailId = jobj.getInt("expdtlid");
                objexp.ExpHeader = jobj.getString("exphead");
                // expamt is read twice, as an int and as a double; only the double is displayed.
                objexp.ExpAmount = jobj.getInt("expamt");
                objexp.ExpOther = jobj.getString("expother");
                objexp.ExpAmtDbl = jobj.getDouble("expamt");
                // A missing paidon gives an empty date line instead of an exception.
                objexp.CreatedOn = jobj.optString("paidon", "");
                Log.e("MM", "dblamt-" + objexp.ExpAmtDbl);

                View viewRow = commoninflater.inflate(R.layout.listlayout, null);
                TextView rtv1 = (TextView) viewRow.findViewById(R.id.listtv1);
                rtv1.setText(objexp.ExpHeader);

                TextView rtv1_1 = (TextView) viewRow.findViewById(R.id.listtv1_1);
                rtv1_1.setText(objexp.CreatedOn);
                rtv1_1.setVisibility(View.VISIBLE);

                TextView rtv2 = (TextView) viewRow.findViewById(R.id.listtv2);
                rtv2.setText(objexp.ExpOther);

                TextView rtv3 = (TextView) viewRow.findViewById(R.id.listtv3);
                // Two decimals with grouping in the default locale, so 12345.5 shows as 12,345.50
                // in an English locale.
                rtv3.setText(String.format("%,.2f", objexp.ExpAmtDbl));

                TextView rtv4 = (TextView) viewRow.findViewById(R.id.listtv4);
                rtv4.setVisibility(View.GONE);

                ImageButton rivedit = (ImageButton) viewRow.findViewById(R.id.listiv);
                // Opens the entry screen with this row's id under Common.EDIT_ID_FROM_LIST and
                // finishes this activity.
                rivedit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("MM: ", "click edit " + objexp.ExpDetailId);
                        Intent intent = new Intent(getApplicationContext(), ExpenseEntryActivity.class);
                        Bundle b = new Bundle();
                        b.putInt(Common.EDIT_ID_FROM_LIST, objexp.ExpDetailId);
                        intent.putExtras(b);
                        Log.d("MM: ", "open activity");
                        startActivity(intent);
                        finish();
                    }
                });

                ImageButton rivdel = (ImageButton) viewRow.findViewById(R.id.listdel);
                rivdel.setVisibility(View.VISIBLE);
                // Asks for confirmation in a custom layout. Yes starts the delete with the id as a
                // string, which DeletePaymentOperation parses back to an integer. The dialog stays
                // open until that task finishes.
                rivdel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseListActivity.this);
                        LayoutInflater inflater = commoninflater;
                        View layoutalert = inflater.inflate(R.layout.layout_alert, null);

                        TextView tvmsg = (TextView) layoutalert.findViewById(R.id.tvalert);
                        tvmsg.setText("Are you sure to Delete?");

                        Button btnalertok = (Button) layoutalert.findViewById(R.id.btnalertok);
                        btnalertok.setText("Yes");
                        btnalertok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new DeletePaymentOperation().execute(Integer.toString(objexp.ExpDetailId));
                            }
                        });

                        Button btnalertcancel = (Button) layoutalert.findViewById(R.id.btnalertcancel);
                        btnalertcancel.setText("No");
                        btnalertcancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });

                        builder.setView(layoutalert);

                        // Stored in the field so the No button and the delete task can dismiss it
                        // later.
                        alertDialog = builder.create();
                        alertDialog.show();
                        // Setting the window layout after show() stretches the dialog to full
                        // screen width.
                        alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                });

                linearLayout.addView(viewRow, lparam);
            }
        } catch (Exception ex) {
            Log.e("MM:", "list error-" + ex);
            Toast.makeText(getApplicationContext(), "Unable to load expense list!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons open another screen and finish this one, so reaching the list again means a
        // new activity and a new fetch.
        switch (v.getId()) {
            case R.id.btnexpadd:
                Intent i = new Intent(getApplicationContext(), ExpenseEntryActivity.class);
                startActivity(i);
                finish();
                break;

            case R.id.btnexpgetreport:
                Intent j = new Intent(getApplicationContext(), ExpenseReport.class);
                startActivity(j);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent dashintent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(dashintent);
        finish();
    }

    /**
     * execute() is called without arguments because the request reads the housing id and date
     * fields of the activity directly.
     */
    private class FetchExpenseListOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        protected void onPreExecute() {
            super.onPreExecute();

            // Indeterminate progress dialog kept in the shared comPDialog field; onPostExecute
            // dismisses it after the list is built.
            comPDialog = ProgressDialog.show(ExpenseListActivity.this, "", "Please wait...", true);
        }

        protected String doInBackground(final String... args) {
            String resultxml = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo propHousingId = new PropertyInfo();
            propHousingId.setName("housingid");
            propHousingId.setValue(loggedhousingid);
            propHousingId.setNamespace(Common.NAMESPACE);
            // The request carries housingid, fromdate and todate in that order, each in
            // Common.NAMESPACE.
            request.addProperty(propHousingId);

            Log.e("MM : ", "startdate-" + startdate);
            PropertyInfo pifrom = new PropertyInfo();
            pifrom.setName("fromdate");
            pifrom.setValue(String.valueOf(startdate));
            pifrom.setNamespace(Common.NAMESPACE);
            request.addProperty(pifrom);

            Log.e("MM : ", "enddate-" + enddate);
            PropertyInfo pito = new PropertyInfo();
            pito.setName("todate");
            pito.setValue(String.valueOf(enddate));
            pito.setNamespace(Common.NAMESPACE);
            request.addProperty(pito);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet mode makes ksoap2 encode the request in the style .NET web services use.
            envelope.dotNet = true;

            HttpTransportSE aht = new HttpTransportSE(Common.URL);
            try {
                aht.call(SOAP_ACTION, envelope);
                // Any failure, including a network error or a reply that is not a single
                // primitive, is caught and leaves resultxml empty. populateList then reports that
                // as a load error.
                SoapPrimitive str = (SoapPrimitive) envelope.getResponse();
                resultxml = str.toString();
                System.out.println("Response::" + str.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return resultxml;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so the views can be rebuilt here before the progress dialog
            // closes.
            populateList(result);

            comPDialog.dismiss();
        }
    }

    /**
     * Deletes one expense by detail id and refreshes the list when the service confirms.
     */
    private class DeletePaymentOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        protected void onPreExecute() {
            super.onPreExecute();

            comPDialog = ProgressDialog.show(ExpenseListActivity.this, "", "Please wait...", true);
        }

        protected String doInBackground(final String... args) {
            String resultxml = "";
            // args[0] is the id string passed by the Yes button.
            Integer id = Integer.parseInt(args[0]);
            Log.e("MM", "id-" + id);
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DELETE);

            PropertyInfo propHousingId = new PropertyInfo();
            propHousingId.setName("housingid");
            propHousingId.setValue(loggedhousingid);
            propHousingId.setNamespace(Common.NAMESPACE);
            request.addProperty(propHousingId);

            PropertyInfo propDetailid = new PropertyInfo();
            propDetailid.setName("expdetailid");
            propDetailid.setValue(id);
            propDetailid.setNamespace(Common.NAMESPACE);
            request.addProperty(propDetailid);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE aht = new HttpTransportSE(Common.URL);
            try {
                // As in the fetch task, a failed call leaves the empty string. onPostExecute fails
                // to parse it and shows the delete error toast.
                aht.call(SOAP_ACTION_DELETE, envelope);
                SoapPrimitive str = (SoapPrimitive) envelope.getResponse();
                resultxml = str.toString();
                System.out.println("Response::" + str.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return resultxml;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Closes the confirmation and then the progress dialog, whatever the outcome.
            alertDialog.dismiss();

            Log.e("MM", "delres-" + result);
            comPDialog.dismiss();
            try {
                String msg = "";
                JSONObject jobj = new JSONObject(result);
                msg = jobj.getString("data");
                // The match ignores case, so success or Success also refreshes. Any other data
                // value leaves the list unchanged with no message. The refresh reuses the
                // startdate and enddate computed earlier.
                if (msg.toUpperCase().equals("SUCCESS")) {
                    new FetchExpenseListOperation().execute();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Unable to delete expense!", Toast.LENGTH_LONG).show();
            }

        }
    }
}
