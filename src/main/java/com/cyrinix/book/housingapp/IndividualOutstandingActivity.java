/*
 * Shows the logged user's dues and lets them download an invoice for the current bill. onCreate
 * reads the housing id and the stored user JSON, wires the Pay button to CollectionActivity, and,
 * when online, starts GetOutstandingOperation with the user id. That task gets a JSON object back
 * and fills in three totals ("due", "balance", "unrel"). It then adds a header plus one bill row
 * from its "dtl" object. The row's download button stores a file name in downfilename and runs
 * DownloadInvoiceOperation, whose returned URL downloadfile2 hands to DownloadManager under that
 * name.
 */
package com.cyrinix.book.housingapp;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class IndividualOutstandingActivity extends MainActivity {

    // For getting outstanding/report data of the logged user
    private static final String SOAP_ACTION = "http://tempuri.org/GetMyDuesData";
    /**
     * Fetches the totals and the current bill for "userid".
     */
    private static final String METHOD_NAME = "GetMyDuesData";

    // For generating and downloading the invoice of selected transaction
    private static final String SOAP_ACTION_DOWN_INVOICE = "http://tempuri.org/GenerateInvoice";
    /**
     * Asks the service to build an invoice and return a link to it; an empty answer means failure.
     */
    private static final String METHOD_NAME_DOWN_INVOICE = "GenerateInvoice";

    SharedPreferences sp;
    int loggeduserid = 0;
    int loggedhousingid = 0;

    /**
     * Written by the row's download click and read in DownloadInvoiceOperation.onPostExecute, so
     * it holds the name of the most recently requested invoice.
     */
    String downfilename = "";

    int mno = 0;
    int yr = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Navigation dwawer
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_individualoutstanding, frameLayout);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);

        String loggedjson = sp.getString(Common.SP_LOGGED_USER, "");
        Log.d("MM:", loggedjson);

        Gson gson = new Gson();
        // Requires a user JSON stored under SP_LOGGED_USER; its UserID becomes the "userid" of the
        // dues request and the "id" of invoice requests.
        User objloggeduser = gson.fromJson(loggedjson, User.class);
        loggeduserid = objloggeduser.UserID;

        // Pay button
        Button btndopay = (Button) findViewById(R.id.btn_outs_dopay);
        // Opens the payment screen for the user's own account ("mode" "self"), with "backtorpt"
        // set to "ups", and finishes this screen.
        btndopay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CollectionActivity.class);
                Bundle b = new Bundle();
                b.putString("backtorpt", "ups");
                b.putString("mode", "self");
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }
        });

        // Without a network only a toast is shown and the totals keep their layout text.
        if (isInternetOn()) {
            new GetOutstandingOperation().execute(); // For getting user's all outstanding transactions
        }
        else {
            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queues a DownloadManager request that saves source_url as a PDF named destfile_name in the
     * public Downloads folder over mobile or Wi-Fi; the download runs outside this activity and
     * the returned id is not kept.
     */
    public void downloadfile2(String source_url, String destfile_name) {
        DownloadManager.Request request = new DownloadManager
                .Request(Uri.parse(source_url));

        // Media scanning and the completion notification are set only on Honeycomb (API 11) and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destfile_name);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        request.setMimeType("application/pdf");

        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request
                        .NETWORK_WIFI);
        manager.enqueue(request);
    }

    /**
     * Takes three decimal strings in the order user id, month, year, as passed by the row's
     * download click.
     */
    private class DownloadInvoiceOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(IndividualOutstandingActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";

            int uid = Integer.parseInt(strings[0]);
            int mn = Integer.parseInt(strings[1]);
            int yr = Integer.parseInt(strings[2]);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DOWN_INVOICE);

            // Four properties in order: housingid, id (user), asofmonthno and asofyear, all as
            // ints.
            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(uid);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("asofmonthno");
            pi.setValue(mn);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("asofyear");
            pi.setValue(yr);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            // Unlike the other requests in these activities, this envelope keeps ksoap2's default
            // adornments and implicit-type settings.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_DOWN_INVOICE, envelope);

                SoapPrimitive outputString = (SoapPrimitive) envelope.getResponse();
                result = outputString.toString();
                System.out.println("Response::" + outputString.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            // execution of result of Long time consuming operation
            super.onPostExecute(response);

            Log.e("MM", "vour-" + response);

            // A non-empty response is used as the download URL and saved under the name chosen at
            // click time.
            if (response!=null && !response.isEmpty()) {
                downloadfile2(response, downfilename);
            } else {
                Toast.makeText(getApplicationContext(), "Unable to generate invoice!", Toast.LENGTH_LONG).show();
            }

            comPDialog.dismiss();
        }
    }

    /**
     * Has no onPreExecute, so no progress dialog is shown while the dues load.
     */
    private class GetOutstandingOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... strings) {
            String result = "";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo pi = new PropertyInfo();
            pi.setName("userid");
            pi.setValue(loggeduserid);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive outputString = (SoapPrimitive) envelope.getResponse();
                result = outputString.toString();
                System.out.println("Response::" + outputString.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            // execution of result of Long time consuming operation
            super.onPostExecute(res);

            Log.e("MM", "res-" + res);

            // An empty result means the call threw in doInBackground; nothing else on the screen
            // changes.
            if (res == null || res.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Unable to load dues!", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jObject = new JSONObject(res);

                // Missing keys default to "0.00"; each value is reparsed and formatted to two
                // decimals, e.g. "1500" becomes "1500.00" and "99.5" becomes "99.50". A
                // non-numeric value throws into the final catch before any total is set.
                String str_due = jObject.optString("due", "0.00");
                String str_balance = jObject.optString("balance", "0.00");
                String str_uncbal = jObject.optString("unrel", "0.00");
                // fbsmonth/fbsyear give a month and year for which the download button is hidden;
                // 0 if absent.
                int fbs_mnno = jObject.optInt("fbsmonth", 0);
                int fbs_yr = jObject.optInt("fbsyear", 0);

                double due = Double.parseDouble(str_due);
                double balance = Double.parseDouble(str_balance);
                double uncbal = Double.parseDouble(str_uncbal);
                str_due = String.format("%.2f", due);
                str_balance = String.format("%.2f", balance);
                str_uncbal = String.format("%.2f", uncbal);

                ((TextView) findViewById(R.id.tvviewout)).setText("INR " + str_due);
                ((TextView) findViewById(R.id.tvviewcurblnc)).setText("INR " + str_balance);
                ((TextView) findViewById(R.id.tvviewunclblnc)).setText("INR " + str_uncbal);

                // Throws JSONException when "dtl" is missing, which is caught after the three
                // totals are already shown, so no list rows are added.
                JSONObject ob_dtl = jObject.getJSONObject("dtl");

                // Rows are appended without clearing, so each completed run adds another header
                // and row.
                final LinearLayout linlist = (LinearLayout) findViewById(R.id.linmydue_lst);

                //Add first row - header
                View view = commoninflater.inflate(R.layout.reportlayout, null);
                TextView tv = (TextView) view.findViewById(R.id.tvrlname);
                tv.setText("Bill for");
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

                tv = (TextView) view.findViewById(R.id.tvrlchq);
                tv.setText("Due Date");
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                tv.setVisibility(View.VISIBLE);

                tv = (TextView) view.findViewById(R.id.tvrlflat);
                tv.setText("Status");
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

                tv = (TextView) view.findViewById(R.id.tvrlamt);
                tv.setText("Amount");
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

                // The date column is hidden in both the header and the data row.
                tv = (TextView) view.findViewById(R.id.tvrldt);
                tv.setVisibility(View.GONE);

                linlist.addView(view);

                //Read json data and create a single row

                final String monthno = ob_dtl.optString("asofmonth","0");
                // Kept as strings because they go both into the file name and, reparsed, into the
                // invoice request; "0" when absent.
                final String yrno = ob_dtl.optString("asofyear","0");

                final View view3 = commoninflater.inflate(R.layout.reportlayout, null);
                tv = (TextView) view3.findViewById(R.id.tvrlname);
                tv.setText(ob_dtl.optString("uname", ""));

                tv = (TextView) view3.findViewById(R.id.tvrlchq);
                tv.setText(ob_dtl.optString("duedt", ""));
                tv.setVisibility(View.VISIBLE);

                tv = (TextView) view3.findViewById(R.id.tvrlflat);
                tv.setText("Unpaid"); //default

                tv = (TextView) view3.findViewById(R.id.tvrlamt);
                tv.setText(ob_dtl.optString("outamt", ""));

                tv = (TextView) view3.findViewById(R.id.tvrldt);
                tv.setVisibility(View.GONE);

                final ImageButton downbtn = (ImageButton) view3.findViewById(R.id.btndownrpt);
                final String uid = Integer.toString(loggeduserid);
                downbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The parts are joined with no separator, e.g. uid "7", month "4", year
                        // "25" gives "Invoice7425.pdf".
                        String fname = "Invoice" + uid + monthno + yrno + ".pdf";
                        downfilename = fname;
                        // Argument order must match the parseInt order in
                        // DownloadInvoiceOperation.doInBackground.
                        new DownloadInvoiceOperation().execute(uid, monthno, yrno); // to generate invoice and get link
                    }
                });

                String outamt = ob_dtl.optString("outamt", "");
                // "250" makes the button visible; "", "0" or any amount with a minus sign leave it
                // at the layout's own visibility.
                if (!outamt.equals("") && !outamt.equals("0") && !outamt.contains("-")) { //If an amount is outstanding
                    downbtn.setVisibility(View.VISIBLE);
                }

                // A minus sign marks the bill as paid, replacing the "Unpaid" default.
                if (outamt.contains("-")) {
                    tv = (TextView) view3.findViewById(R.id.tvrlflat);
                    tv.setText("Paid");
                }

                int intmonthno, intyrno;
                // A non-numeric month or year throws NumberFormatException into the final catch,
                // so the bill row is not added.
                intmonthno = Integer.parseInt(monthno);
                intyrno = Integer.parseInt(yrno);

                // For the fbs month and year the button is hidden even when an amount is
                // outstanding, overriding the VISIBLE set above.
                if (intmonthno == fbs_mnno && intyrno == fbs_yr) {
                    downbtn.setVisibility(View.INVISIBLE);
                }

                // Paid bills (minus sign) are not added, so only the header appears for them.
                if (!outamt.contains("-")) {
                    linlist.addView(view3);
                }



            } catch (JSONException e) {
                Log.e("MM", "jex-" + e.toString());

            } catch (Exception e) {
                Log.e("MM", "ex-" + e.toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; DashboardActivity is then started explicitly.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
        finish();
    }
}
