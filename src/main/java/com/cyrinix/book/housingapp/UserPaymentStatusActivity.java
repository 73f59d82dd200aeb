/*
 * Shows the logged-in user's own maintenance payments with their approval status, fetched from a
 * SOAP web service, and lets the user edit or delete payments that are still pending. onCreate
 * reads the user JSON from default shared preferences, keeps the user id, wires three navigation
 * buttons and starts FetchUserPaymentStatusOperation. That task calls GetUserPaymentListWithStatus
 * off the main thread and then rebuilds the list from the JSON reply. A delete confirmed in the
 * dialog runs DeleteUserPaymentOperation, which refetches the whole list only when the service
 * answers SUCCESS. Each button that opens another screen finishes this one after starting it.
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
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UserPaymentStatusActivity extends MainActivity implements View.OnClickListener {
    /**
     * Each SOAP action is the namespace-qualified form of its method name; the list pair and the
     * delete pair are used by the two tasks below.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/GetUserPaymentListWithStatus";
    private static final String METHOD_NAME = "GetUserPaymentListWithStatus";
    private static final String SOAP_ACTION_DELETE = "http://tempuri.org/DeleteChequePayment";
    private static final String METHOD_NAME_DELETE = "DeleteChequePayment";
    LayoutInflater commoninflater;
    SharedPreferences sp;
    int loggedhousingid=0;
    /**
     * Copied from the stored user JSON in onCreate and sent as the userid parameter of the list
     * request.
     */
    int loggeduserid=0;
    LinearLayout linearLayout;
    /**
     * Holds the confirmation dialog currently shown; its OK and Cancel handlers dismiss it through
     * this field, so it is assigned before show is called.
     */
    android.app.AlertDialog alertDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The screen's layout is inflated into the content_frame container found after
        // super.onCreate, so the surrounding base layout stays in place.
        getLayoutInflater().inflate(R.layout.activity_paymentstatus_user, frameLayout);
        // This application-context inflater builds both the list rows and the delete dialog's
        // view.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp= PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        // The user is stored as Gson JSON under SP_LOGGED_USER. With the empty default, fromJson
        // returns null and reading UserID throws, so a logged-in user must be saved before this
        // screen opens.
        String loggeduserjson=sp.getString(Common.SP_LOGGED_USER,"");
        Gson gson = new Gson();
        User loggedUser= gson.fromJson(loggeduserjson, User.class);
        loggeduserid=loggedUser.UserID;

        ((Button) findViewById(R.id.pstat_add)).setOnClickListener(this);
        ((Button) findViewById(R.id.pstat_mypmt)).setOnClickListener(this);
        ((Button) findViewById(R.id.pstat_mydues)).setOnClickListener(this);
        // The first fetch starts once the buttons are wired; its onPreExecute shows the progress
        // dialog before the network call.
        new FetchUserPaymentStatusOperation().execute();


    }

    @Override
    public void onClick(View view) {
        // Each branch starts the target screen and then calls finish, so this activity leaves the
        // back stack.
        switch (view.getId()) {
                case R.id.pstat_add:
                {
                    Intent myintent = new Intent(getApplicationContext(), CollectionActivity.class);
                    Bundle parambundle = new Bundle();
                    // backtorpt "ups" and mode "self" go to CollectionActivity as extras; the edit
                    // button below sends the same pair plus the payment id under
                    // EDIT_ID_FROM_LIST.
                    parambundle.putString("backtorpt", "ups");
                    parambundle.putString("mode", "self");
                    myintent.putExtras(parambundle);
                    startActivity(myintent);
                    finish();
                    break;
                }
            case R.id.pstat_mydues:
                {
                    Intent myintent = new Intent(getApplicationContext(), IndividualOutstandingActivity.class);
                    startActivity(myintent);
                    finish();
                }
                break;
            case R.id.pstat_mypmt: {
                Intent myintent = new Intent(getApplicationContext(), UserPaymentHistoryActivity.class);
                Bundle parambundle = new Bundle();
                // The id comes from the inherited loggeduser object, while the list request uses
                // loggeduserid parsed in onCreate.
                parambundle.putInt("userid", loggeduser.UserID);
                myintent.putExtras(parambundle);
                startActivity(myintent);
                finish();
                break;
            }

        }
    }

    /**
     * Fetches the list for loggeduserid in doInBackground and rebuilds the rows in onPostExecute
     * on the UI thread; the execute params are not read.
     */
    private class FetchUserPaymentStatusOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... params) {
            // res stays empty when the call fails; onPostExecute then fails to parse it, logs the
            // error and leaves the cleared list empty.
            String res="";
            String NAMESPACE = Common.NAMESPACE;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo piuserid = new PropertyInfo();
            piuserid.setName("userid");
            piuserid.setValue(loggeduserid);

            piuserid.namespace=Common.NAMESPACE;

            //Add the property to request object
            request.addProperty(piuserid);



            SoapSerializationEnvelope envelope1 = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope1.setOutputSoapObject(request);

            // dotNet=true makes ksoap2 encode the request in the form an ASP.NET service expects,
            // with namespace-qualified parameters.
            envelope1.dotNet=true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION, envelope1);
                // The reply must be a single primitive holding JSON text; any other response type
                // throws ClassCastException, which lands in the catch and leaves res empty.
                SoapPrimitive response = (SoapPrimitive)envelope1.getResponse();
                res=response.toString();
            System.out.println("Response::"+response.toString());
            }
            catch(Exception exception){
                System.out.println("Error"+exception);
            }

            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("MM", "upres-" + s);
            linearLayout = (LinearLayout) findViewById(R.id.linpmtstatlist);
            // Clearing first means each fetch, including the one after a delete, replaces the rows
            // instead of appending to them.
            linearLayout.removeAllViews();
            try {
                JSONObject jobj = new JSONObject(s);
                Log.e("MM","jsonobj-"+s);
                // The reply is an object whose uplist array holds one item per payment, read as
                // pon, pamt, pstat, pstatbit, prej, prejreason and pid.
                JSONArray jsonArray=jobj.getJSONArray("uplist");
                    // getBoolean throws when pstatbit or prej is missing; that ends the loop
                    // through the catch, and the rows already added stay on screen.
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject obj=jsonArray.getJSONObject(i);
                        // Each row is inflated without a parent and is only appended at the end of
                        // its iteration.
                        View vi = commoninflater.inflate(R.layout.layout_list2, null);
                        ((TextView) vi.findViewById(R.id.pstat_desc)).setText("Maintenance amount paid");
                        ((TextView) vi.findViewById(R.id.pstat_date)).setText(obj.optString("pon", ""));
                        ((TextView) vi.findViewById(R.id.pstat_amount)).setText("Rs. " + obj.optString("pamt",""));

                        TextView tvpstat=(TextView) vi.findViewById(R.id.pstat_stat);
                        tvpstat.setText(obj.optString("pstat",""));
                        boolean pstatbit=obj.getBoolean("pstatbit");
                        Log.e("MM","pstatbit-"+pstatbit);
                        boolean prej=obj.getBoolean("prej");

                        // The rejection text is set first; the else branch below overwrites it.
                        String rejreason="REJECTED: "+obj.optString("prejreason","");
                        ((TextView) vi.findViewById(R.id.pstat_rejreason)).setText(rejreason);
                        // With prej true the row shows "REJECTED: " plus the reason. Otherwise the
                        // same view is reused for an orange "Need approval from Admin" note, so
                        // the line is visible in both cases.
                        if(prej==true){
                            ((TextView) vi.findViewById(R.id.pstat_rejreason)).setVisibility(View.VISIBLE);
                        }
                        else{
                            ((TextView) vi.findViewById(R.id.pstat_rejreason)).setVisibility(View.VISIBLE);
                            ((TextView) vi.findViewById(R.id.pstat_rejreason)).setTextColor(getResources().getColor(R.color.deeporange));
                            ((TextView) vi.findViewById(R.id.pstat_rejreason)).setText("Need approval from Admin");
                        }

                        ImageButton editbtn=(ImageButton)vi.findViewById(R.id.pstat_edit);
                        ImageButton deletebtn=(ImageButton)vi.findViewById(R.id.pstat_delete);

                        if(pstatbit) { //status = pending
                            tvpstat.setTextColor(getResources().getColor(R.color.liteorange));
                            // pid arrives as text: a missing pid gives 0, and a non-numeric one
                            // throws NumberFormatException and ends the loop through the catch.
                            // pmtid is captured by the listeners below, so it must stay
                            // effectively final.
                            int pmtid = Integer.parseInt(obj.optString("pid","0"));
                            editbtn.setVisibility(View.VISIBLE);
                            editbtn.setTag(pmtid);
                            editbtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent myintent = new Intent(getApplicationContext(), CollectionActivity.class);
                                    Bundle parambundle = new Bundle();
                                    parambundle.putInt(Common.EDIT_ID_FROM_LIST, pmtid);
                                    parambundle.putString("backtorpt", "ups");
                                    parambundle.putString("mode", "self");
                                    myintent.putExtras(parambundle);
                                    startActivity(myintent);
                                    finish();
                                }


                            });

                            deletebtn.setVisibility(View.VISIBLE);
                            deletebtn.setTag(pmtid);
                            deletebtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The dialog is built from layout_alert each time delete is
                                    // tapped and kept in alertDialog so its own buttons can reach
                                    // it.
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(UserPaymentStatusActivity.this);
                                    View customView = commoninflater.inflate(R.layout.layout_alert, null);
                                    TextView tview=((TextView) customView.findViewById(R.id.tvalert));
                                    tview.setText("Are you sure to Delete?");
                                    ((Button) customView.findViewById(R.id.btnalertok)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();
                                            // The dialog is dismissed before the delete starts;
                                            // the refreshed list comes from
                                            // DeleteUserPaymentOperation when the service reports
                                            // success.
                                            new DeleteUserPaymentOperation().execute(Integer.toString(pmtid));
                                        }
                                    });
                                    ((Button) customView.findViewById(R.id.btnalertcancel)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    builder1.setView(customView);
                                    alertDialog = builder1.create();
                                    alertDialog.show();
                                    Window window = alertDialog.getWindow();
                                    // The size is set after show, once the dialog has a window,
                                    // which stretches it to full width.
                                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                }
                            });
                        }
                        else{//payment has been approved
                            // GONE hides both buttons without reserving their space; the status
                            // then gets a green background with white text.
                            editbtn.setVisibility(View.GONE);
                            deletebtn.setVisibility(View.GONE);
                            tvpstat.setBackgroundColor(getResources().getColor(R.color.green));
                            tvpstat.setTextColor(getResources().getColor(R.color.white));
                        }

                        linearLayout.addView(vi);

                    }

            }
            catch(Exception ex){
                Log.e("MM","uperr-"+ex.toString());
            }
            // This sits after the try, so the progress dialog closes on both a good parse and a
            // failed one.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The indeterminate dialog has no title and stays up until onPostExecute dismisses it.
            comPDialog=ProgressDialog.show(UserPaymentStatusActivity.this, "", "Please wait...", true);

        }
    }


    /**
     * Deletes one payment whose id arrives as a decimal string in params[0]; a SUCCESS reply
     * starts a fresh list fetch.
     */
    private class DeleteUserPaymentOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... params) {
            String res="";
            // The id is parsed back from the string form it needed to pass through AsyncTask
            // params.
            Integer pmtid=Integer.parseInt(params[0]);
            Log.d("MM","id-"+pmtid);
            String NAMESPACE = Common.NAMESPACE;


            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_DELETE);


            PropertyInfo pipmtid = new PropertyInfo();
            pipmtid.setName("existingpaymentid");
            pipmtid.setValue(pmtid);
            pipmtid.namespace=Common.NAMESPACE;
            //Add the property to request object
            request.addProperty(pipmtid);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            envelope.dotNet=true;

            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION_DELETE, envelope);

                SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
                res=response.toString();
                // On any failure, including a null or non-primitive response, the catch leaves res
                // as the empty string.
                System.out.println("Response::" + response.toString());
            }
            catch(Exception exception){
                System.out.println("Error" + exception);
            }


            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("MM","delres-"+s);
            try{
                // The check ignores case, e.g. "Success" and "SUCCESS" both refresh the list. Any
                // other reply, including the empty string from a failed call, leaves the list
                // unchanged.
                if(s.toUpperCase().equals("SUCCESS")){
                       new FetchUserPaymentStatusOperation().execute();
                }
            }
            catch (Exception ex){

            }

        }
    }

    @Override
    public void onBackPressed() {
        // After the base back handling, the dashboard is started explicitly and this screen
        // finishes.
        super.onBackPressed();
        Intent myintent = new Intent(UserPaymentStatusActivity.this, DashboardActivity.class);
        startActivity(myintent);
        finish();
    }
}
