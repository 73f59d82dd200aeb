/*
 * Shows, edits, adds and deletes a housing's other-income payments, exchanging them with a SOAP
 * web service as JSON lists of OtherPayment. onCreate clears the row container and starts a
 * background fetch. Each of the three AsyncTasks shows a progress dialog, calls one service method
 * with the logged-in housing id, and hands the response string to populateList. populateList turns
 * that string into one inflated row per payment, or a single blank row when the response is empty.
 * DoSave reads the rows back into OtherPayment objects and stores their JSON in jsonstring. Only
 * if every row is complete does it ask for confirmation before the save task sends it.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class OtherIncomeActivity extends MainActivity implements View.OnClickListener {

    /**
     * Holds one inflated othinclayout row per payment, and DoSave reads its children in display
     * order. The save and delete paths clear it before repopulating; the fetch path relies on
     * onCreate having cleared it.
     */
    LinearLayout linentry;
    private static final String METHOD_NAME_SAVE = "SaveOtherIncomeList";
    private static final String SOAP_ACTION_SAVE = "http://tempuri.org/" + METHOD_NAME_SAVE;
    private static final String METHOD_NAME = "FetchOtherIncomeList";
    private static final String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
    private static final String METHOD_NAME_DELETE = "DeleteOtherIncome";
    private static final String SOAP_ACTION_DELETE = "http://tempuri.org/" + METHOD_NAME_DELETE;

    SharedPreferences sp;
    /**
     * Read from default preferences in onCreate, with 0 when absent. It is sent as "housingid" in
     * every service request.
     */
    int loggedhousingid = 0;
    /**
     * Written by DoSave and read by SaveOtherIncomeListOperation on its background thread, so
     * DoSave must run before that task starts.
     */
    String jsonstring;

    /**
     * Shared by the delete and save confirmations, so only the most recently created dialog is
     * reachable here. The delete task dismisses it once its request finishes.
     */
    AlertDialog alertDialog;
    LayoutInflater commoninflater;

    /**
     * Set for every row in DoSave, so after the loop it holds the last row's tick state. StartSave
     * uses it to decide whether to show the cheque-approval note.
     */
    boolean blnchequepayment = false;
    LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // Inflates this screen into content_frame, looked up after super.onCreate has run, instead
        // of replacing the whole content view.
        getLayoutInflater().inflate(R.layout.activity_otherincome, contentFrameLayout);

        // Used for every row view and every alert dialog body in this activity.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);


        ((Button) findViewById(R.id.btnsaveothinc)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnaddothinc)).setOnClickListener(this);
        ((Button) findViewById(R.id.btncloseothinc)).setOnClickListener(this);

        linentry = (LinearLayout) findViewById(R.id.linotherincentry);
        // Starts empty so the fetch result alone decides the rows, since populateList only
        // appends.
        linentry.removeAllViews();

        // The network call runs off the UI thread; rows appear when its onPostExecute calls
        // populateList.
        FetchOtherIncomeListOperation operation = new FetchOtherIncomeListOperation();
        operation.execute();
    }

    /**
     * Appends one blank row for a new payment and makes the action buttons visible. Its hidden id
     * is set to "0", so DoSave sends it with OtherPaymentID 0, unlike loaded rows, which carry
     * their own id.
     */
    private void InitializeOtherIncomeEntry() {
        LinearLayout linotherbtn = (LinearLayout) findViewById(R.id.linotherbtns);
        linotherbtn.setVisibility(View.VISIBLE);
        Log.d("MM", "initialize");
        // Inflated with a null parent, so the row gets layout params only when added to linentry.
        final View viewentry = commoninflater.inflate(R.layout.othinclayout, null);
        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setEnabled(false);
        ((TextView) viewentry.findViewById(R.id.tveditid)).setText("0");

        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setBackgroundColor(getResources().getColor(R.color.gray));
        // The cheque number stays disabled and gray until the box is ticked. Unticking clears the
        // number, so an unticked new row never carries leftover cheque text.
        final CheckBox chk = (CheckBox) viewentry.findViewById(R.id.chkothincIsCheque);
        chk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk.isChecked()) {
                    ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setEnabled(true);
                    ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setText("");
                    ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setEnabled(false);
                    ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }
        });

        ImageButton btndelete = (ImageButton) viewentry.findViewById(R.id.btnothincclose);
        // Removing a new row here makes no server call; it just drops out of what DoSave collects.
        // Removing the last row hides the button bar.
        btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linentry.removeView(viewentry);
                if (linentry.getChildCount() > 0) {
                    LinearLayout linotherbtn = (LinearLayout) findViewById(R.id.linotherbtns);
                    linotherbtn.setVisibility(View.VISIBLE);
                } else {
                    LinearLayout linotherbtn = (LinearLayout) findViewById(R.id.linotherbtns);
                    linotherbtn.setVisibility(View.GONE);
                }
            }
        });

        linentry.addView(viewentry);


    }

    /**
     * Appends rows built from a service response without clearing linentry, so callers clear first
     * when replacing the list. A non-empty string is parsed as a JSON array of OtherPayment. An
     * empty string, which each task returns when its call fails, yields one blank entry row
     * instead. Any exception while parsing or building is only logged, and rows already added stay
     * in place.
     */
    private void populateList(String strgot) {
        try {

            Log.e("MM ", "gson-" + strgot);
            if (!strgot.equals("")) {

                Gson gson = new Gson();
                List<OtherPayment> lstotherpayment = gson.fromJson(strgot, new TypeToken<ArrayList<OtherPayment>>() {
                }.getType());
                for (int a = 0; a < lstotherpayment.size(); a++) {
                    final OtherPayment itmothere = lstotherpayment.get(a);
                    final View viewentry = commoninflater.inflate(R.layout.othinclayout, null);

                    EditText etothinc = (EditText) viewentry.findViewById(R.id.tvothinchead);

                    etothinc.setText(itmothere.PaymentHead);
                    EditText tvval = (EditText) viewentry.findViewById(R.id.tvothincvalue);
                    // Shown as an integer string; DoSave parses it back with Integer.parseInt.
                    tvval.setText(Integer.toString(itmothere.PaidAmount));
                    ((TextView) viewentry.findViewById(R.id.tveditid)).setText(Integer.toString(itmothere.OtherPaymentID));

                    Log.d("MM", "b4 date-" + itmothere.PaidOnStr);
                    // Converts the server's month/day/year text to a two-digit day, month
                    // abbreviation in the default locale, and year. For example, month 3, day 5
                    // becomes "05-Mar-" followed by the year. An unparsable value throws and stops
                    // the loop at this row.
                    if (itmothere.PaidOnStr != null) {
                        SimpleDateFormat simdon = new SimpleDateFormat("MM/dd/yyyy");
                        Date dteon = simdon.parse(itmothere.PaidOnStr);
                        Log.d("MM", "pased date-" + dteon.toString());
                        SimpleDateFormat dtFormat = new SimpleDateFormat("dd-MMM-yyyy");
                        String strpaidon = dtFormat.format(dteon);
                        ((TextView) viewentry.findViewById(R.id.tvtakendate)).setText(strpaidon);
                        ((TextView) viewentry.findViewById(R.id.tvtakendate)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.v_small_font));
                    }
                    Log.d("MM", "after date");


                    // A row with a cheque number shows it with the box ticked. A row without one
                    // gets an empty, gray, disabled field and an unticked box.
                    if (itmothere.ChequeNo != null && !itmothere.ChequeNo.equals("")) {
                        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setText(itmothere.ChequeNo);
                        //disable field if chequeno not null
                        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setEnabled(false);
                        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setBackgroundColor(getResources().getColor(R.color.white));
                        ((CheckBox) viewentry.findViewById(R.id.chkothincIsCheque)).setChecked(true);
                    } else {
                        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setText("");
                        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setEnabled(false);
                        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setBackgroundColor(getResources().getColor(R.color.gray));
                        ((CheckBox) viewentry.findViewById(R.id.chkothincIsCheque)).setChecked(false);
                    }
                    Log.d("MM", "after cheque");

                    CheckBox chkbox = ((CheckBox) viewentry.findViewById(R.id.chkothincIsCheque));
                    // This handler clears and disables the cheque field whatever the new tick
                    // state is.
                    chkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setText("");
                            ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setEnabled(false);
                            ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setBackgroundColor(getResources().getColor(R.color.gray));
                        }
                    });


                    ImageButton btndelete = (ImageButton) viewentry.findViewById(R.id.btnothincclose);
                    // Deleting a loaded row asks for confirmation and then calls the service with
                    // this payment's id rather than removing the view locally. The rows are then
                    // redrawn from the response.
                    btndelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(OtherIncomeActivity.this);
                            View promptsView = commoninflater.inflate(R.layout.layout_alert, null);
                            ((TextView) promptsView.findViewById(R.id.tvalert)).setText("Are you sure to Delete?");
                            final Button btnaction = (Button) promptsView.findViewById(R.id.btnalertok);
                            btnaction.setOnClickListener(new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View v) {
                                                                 // Disabled on the first tap so repeated taps cannot
                                                                 // start a second delete request.
                                                                 btnaction.setEnabled(false);
                                                                 DeleteOtherIncomeOperation operation = new DeleteOtherIncomeOperation();
                                                                 operation.execute(Integer.toString(itmothere.OtherPaymentID));
                                                             }
                                                         }
                            );
                            Button btncancel = (Button) promptsView.findViewById(R.id.btnalertcancel);
                            btncancel.setOnClickListener(new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View v) {
                                                                 alertDialog.dismiss();
                                                             }
                                                         }
                            );
                            builder.setView(promptsView);
                            alertDialog = builder.create();
                            alertDialog.show();
//sets the desired pop up size
                            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                    });
                    // Payments with a cheque number are locked: the head, amount and cheque fields
                    // are disabled and the remove button is hidden, so they can be neither edited
                    // nor deleted here.
                    if (itmothere.ChequeNo != null && !itmothere.ChequeNo.equals("")) {
                        ((EditText) viewentry.findViewById(R.id.tvothinchead)).setEnabled(false);
                        ((EditText) viewentry.findViewById(R.id.tvothincvalue)).setEnabled(false);
                        ((EditText) viewentry.findViewById(R.id.etothincChequeno)).setEnabled(false);
                        ((ImageButton) viewentry.findViewById(R.id.btnothincclose)).setVisibility(View.GONE);
                    }
                    ((CheckBox) viewentry.findViewById(R.id.chkothincIsCheque)).setEnabled(false);
                    linentry.addView(viewentry);
                }
            } else {
                InitializeOtherIncomeEntry();
            }
        } catch (Exception ex) {
            Log.d("MM", "err-" + ex.getMessage());
        }


    }

    /**
     * Rebuilds an OtherPayment list from each row in display order and serializes it into
     * jsonstring. A row is incomplete when its head or amount is empty, or when its box is ticked
     * and the cheque number is empty or still holds the red prompt. Any incomplete row blocks the
     * save with a toast, but every row is still read and jsonstring is still overwritten.
     */
    private void DoSave() {
        Log.d("MM", "count - " + linentry.getChildCount());
        List<OtherPayment> lstpay = new ArrayList<OtherPayment>();
        boolean blncorrect = true;
        for (int a = 0; a < linentry.getChildCount(); a++) {
            View childview = linentry.getChildAt(a);
            OtherPayment payment = new OtherPayment();
            payment.PaymentHead = ((EditText) childview.findViewById(R.id.tvothinchead)).getText().toString();
            if (payment.PaymentHead.equals("")) {
                blncorrect = false;
            }
            EditText etval = (EditText) childview.findViewById(R.id.tvothincvalue);
            if (etval.getText() == null || etval.getText().toString().equals("")) {
                blncorrect = false;
            } else {
                Log.e("MM", "val-" + etval.getText().toString());
                payment.PaidAmount = Integer.parseInt(etval.getText().toString());

            }
            //get if its cheque payment
            if (((CheckBox) childview.findViewById(R.id.chkothincIsCheque)).isChecked()) {
                payment.ChequeNo = ((EditText) childview.findViewById(R.id.etothincChequeno)).getText().toString();
                // The prompt written below becomes the field's text. On the next save, contains()
                // catches it, and the row stays invalid until the user types a real number.
                if (payment.ChequeNo == null || payment.ChequeNo.equals("") || payment.ChequeNo.contains("enter cheque no.")) {
                    blncorrect = false;
                    ((EditText) childview.findViewById(R.id.etothincChequeno)).setText("enter cheque no.");
                    ((EditText) childview.findViewById(R.id.etothincChequeno)).setTextColor(getResources().getColor(R.color.red));
                }
                blnchequepayment = true;
                Log.d("MM", "got cheque");
            } else {
                blnchequepayment = false;
            }
            if (((TextView) childview.findViewById(R.id.tveditid)).getText() != null) {
                // New rows carry "0" from InitializeOtherIncomeEntry, and loaded rows carry their
                // server id from populateList.
                payment.OtherPaymentID = Integer.parseInt(((TextView) childview.findViewById(R.id.tveditid)).getText().toString());
            } else {
                payment.OtherPaymentID = 0;
            }
            lstpay.add(payment);

        }
        Gson gson = new Gson();
        jsonstring = gson.toJson(lstpay);
        Log.d("MM ", "jsonstring " + jsonstring);
        if (blncorrect) {
            StartSave();
        } else {
            Toast.makeText(getApplicationContext(), "Fill up the fields", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the save confirmation; only its OK button starts SaveOtherIncomeListOperation, which
     * sends jsonstring as DoSave left it. When blnchequepayment is set, a top note says approval
     * is done from the cheque status section.
     */
    private void StartSave() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(OtherIncomeActivity.this);
        View promptsView = commoninflater.inflate(R.layout.layout_alert, null);
        if (blnchequepayment) {
            ((TextView) promptsView.findViewById(R.id.tvalert_top)).setText("Approval to be done from 'Cheque Status' section");
            ((TextView) promptsView.findViewById(R.id.tvalert_top)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) promptsView.findViewById(R.id.tvalert_top)).setVisibility(View.GONE);
        }

        ((TextView) promptsView.findViewById(R.id.tvalert)).setText("Are you sure to save");
        Button btnaction = (Button) promptsView.findViewById(R.id.btnalertok);
        btnaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the task starts so that the progress dialog is the only dialog
                // showing.
                alertDialog.dismiss();
                SaveOtherIncomeListOperation operation = new SaveOtherIncomeListOperation();
                operation.execute();
            }
        });
        Button btncancel = (Button) promptsView.findViewById(R.id.btnalertcancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        builder.setView(promptsView);
        alertDialog = builder.create();
        alertDialog.show();
//sets the desired pop up size
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three buttons wired in onCreate. Close opens the dashboard and finishes
        // this activity.
        switch (v.getId()) {
            case R.id.btnaddothinc:
                InitializeOtherIncomeEntry();
                break;
            case R.id.btnsaveothinc:
                DoSave();
                break;
            case R.id.btncloseothinc:
                Intent intent = new Intent(this, DashboardActivity.class);
                startActivity(intent);
                finish();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the same way as the close button, opening the dashboard and finishing this
        // activity.
        super.onBackPressed();
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

// delete
private class DeleteOtherIncomeOperation extends AsyncTask<String, Void, String> {
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        comPDialog = ProgressDialog.show(OtherIncomeActivity.this, "", "Please wait...", true);
    }

    /**
     * Sends "housingid" and "otherpaymentid" to the delete method as a SOAP 1.1 call; params[0] is
     * the id string passed by the confirm button. Any transport or cast failure is printed and
     * yields "", so onPostExecute still runs.
     */
    @Override
    protected String doInBackground(String... params) {
        String strresponse = "";
        int otherpaymentid = Integer.parseInt(params[0]);
        SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DELETE);
        PropertyInfo pInfo = new PropertyInfo();
        pInfo.setName("housingid");
        pInfo.setValue(loggedhousingid);
        pInfo.namespace = Common.NAMESPACE;
        request.addProperty(pInfo);
        PropertyInfo pInfo1 = new PropertyInfo();
        pInfo1.setName("otherpaymentid");
        pInfo1.setValue(otherpaymentid);
        pInfo1.namespace = Common.NAMESPACE;
        request.addProperty(pInfo1);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Selects the .NET-compatible serialization that ksoap2 offers, used the same way by all
        // three tasks.
        envelope.dotNet = true;
        HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
        try {
            androidHttpTransport.call(SOAP_ACTION_DELETE, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            strresponse = response.toString();
            System.out.println("Response::" + response.toString());
        } catch (Exception e) {
            System.out.println("Error" + e);
        }
        return strresponse;
    }

    @Override
    protected void onPostExecute(String strgot) {
        super.onPostExecute(strgot);
        // Closes the confirmation whose OK button started this task, then replaces all rows with
        // the list in the response. An empty response leaves a single blank row.
        alertDialog.dismiss();
        linentry.removeAllViews();
        populateList(strgot);
        comPDialog.dismiss();
    }


}

    //save
    private class SaveOtherIncomeListOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(OtherIncomeActivity.this, "", "Please wait...", true);
        }

        /**
         * Sends housingid plus jsonstring as "strsave". As with delete, a failure is printed and
         * "" is returned.
         */
        @Override
        protected String doInBackground(String... params) {
            String strresponse = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SAVE);
            PropertyInfo pInfo = new PropertyInfo();
            pInfo.setName("housingid");
            pInfo.setValue(loggedhousingid);
            pInfo.namespace = Common.NAMESPACE;
            request.addProperty(pInfo);
            Log.d("MM", "save-" + jsonstring);
            PropertyInfo pInfo1 = new PropertyInfo();
            pInfo1.setName("strsave");
            pInfo1.setValue(String.valueOf(jsonstring));
            pInfo1.namespace = Common.NAMESPACE;
            request.addProperty(pInfo1);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_SAVE, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                strresponse = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return strresponse;
        }

        @Override
        protected void onPostExecute(String strgot) {
            super.onPostExecute(strgot);
            Log.d("MM", "got-" + strgot);
            // Shown whatever the response is; the rows are then replaced by the list populateList
            // reads from it.
            Toast.makeText(getApplicationContext(), "Updated Successfully!", Toast.LENGTH_LONG).show();
            linentry.removeAllViews();
            populateList(strgot);
            comPDialog.dismiss();
        }
    }

    //Fetch
    private class FetchOtherIncomeListOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(OtherIncomeActivity.this, "", "Please wait...", true);
        }

        /**
         * Requests the stored list for the housing, and populateList later parses the returned
         * string as a JSON array. A failure returns "", which shows one blank entry row.
         */
        @Override
        protected String doInBackground(String... params) {
            String strresponse = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo pInfo = new PropertyInfo();
            pInfo.setName("housingid");
            pInfo.setValue(loggedhousingid);
            pInfo.namespace = Common.NAMESPACE;
            request.addProperty(pInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                strresponse = response.toString();
                System.out.println("Response::" + response.toString());


            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return strresponse;
        }

        @Override
        protected void onPostExecute(String strgot) {
            super.onPostExecute(strgot);
            // No clearing here, because onCreate emptied linentry before starting this task.
            populateList(strgot);
            comPDialog.dismiss();
        }
    }


}
