/*
 * Shows either the housing notice board or the complaint list, chosen by the "mode" intent extra,
 * with rows fetched from a SOAP web service on background tasks. onCreate reads the logged-in user
 * and housing id from default shared preferences, sets the add button's label and visibility by
 * role, and starts one fetch task. Each fetch task sends the housing id and user id, gets back a
 * JSON string ("" on any failure), and inflates one layout_boarditem row per entry into llnotices.
 * On a pending complaint, a confirmed resolve runs the update task, and its success reruns the
 * complaint fetch. All three tasks share the inherited comPDialog progress dialog.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NoticeBoardActivity extends MainActivity implements View.OnClickListener {

    private static final String SOAP_ACTION = "http://tempuri.org/GetNoticeList";
    private static final String METHOD_NAME = "GetNoticeList";

    private static final String SOAP_ACTION_COMPLAINT = "http://tempuri.org/GetComplaintList";
    private static final String METHOD_NAME_COMPLAINT = "GetComplaintList";

    private static final String SOAP_ACTION_COMPLAINT_UPDATE = "http://tempuri.org/UpdateComplaintResolved";
    private static final String METHOD_NAME_COMPLAINT_UPDATE = "UpdateComplaintResolved";

    /**
     * Container that every fetched row is added to; the complaint fetch clears it first, the
     * notice fetch only appends.
     */
    LinearLayout llnotices;
    /**
     * Stays "" when the intent has no extras, so neither mode branch matches, no fetch starts and
     * the add button does nothing.
     */
    String mode="";
    LayoutInflater commoninflater;
    /**
     * Falls back to 0 when no housing id has been stored; it is sent as-is in every request.
     */
    int loggedhousingid=0;
    SharedPreferences sp;
    /**
     * Parsed once in onCreate and read by every task for UserID and by the UI for RoleCode.
     */
    User loggeduser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content_frame container is looked up after super.onCreate, and the board layout is
        // inflated as a child of it rather than set with setContentView.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);

        getLayoutInflater().inflate(R.layout.activity_noticeboard, contentFrameLayout);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
           mode = extras.getString("mode");
            Log.d("MM","mode - "+mode);
        }


         sp= PreferenceManager.getDefaultSharedPreferences(this);
        // The user is stored as a JSON string and turned back into a User object with Gson just
        // below.
        String loggeduserstr = sp.getString(Common.SP_LOGGED_USER,"");

        Log.d("MM:",loggeduserstr);

        Gson gson = new Gson();
        loggeduser = gson.fromJson(loggeduserstr, User.class);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);

        // Application-context inflater reused for every list row and for the confirmation dialog's
        // view.
        commoninflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
        llnotices = (LinearLayout) findViewById(R.id.linboard);
        Button btn = (Button) findViewById(R.id.btnAddNoticeComplaint);
        btn.setOnClickListener(this);


         // Without a connection only a toast is shown: no task runs and the button keeps its
         // layout label.
         if (isInternetOn()) {
        if(mode.equals(Common.BRD_NOTICE_MODE)){
            btn.setText("Add Notice");

            // only role 1 may add notices
            if(loggeduser.RoleCode!=1)
                btn.setVisibility(View.GONE);

             new FetchNoticesOperation().execute();


        }else if(mode.equals(Common.BRD_COMPLAINT_MODE)){
            btn.setText("Add Complaint");

            // role 1 may not add complaints
            if(loggeduser.RoleCode==1)
                btn.setVisibility(View.GONE);

            new FetchComplaintsOperation().execute();

        }
        }else {
             Toast.makeText(getApplicationContext(),"No available network!",Toast.LENGTH_LONG).show();
         }
        }

    @Override
    public void onClick(View view) {
        // The target activity follows the current mode; with mode "" neither branch matches and
        // the click is ignored.
        if(view.getId()==R.id.btnAddNoticeComplaint){
            if(mode.equals(Common.BRD_NOTICE_MODE)){

                Intent addnotice = new Intent(getApplicationContext(),AddNoticeActivity.class);
                startActivity(addnotice);


            }else if(mode.equals(Common.BRD_COMPLAINT_MODE)){

                Intent addComplaint = new Intent(getApplicationContext(),AddComplaintActivity.class);
                startActivity(addComplaint);

            }

        }
    }



    /**
     * Loads notices: doInBackground does the network call off the UI thread, and onPostExecute
     * builds the rows on the UI thread.
     */
    private class FetchNoticesOperation extends AsyncTask<String, Void, String> {

        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();

            // Stored in the shared comPDialog field so onPostExecute can dismiss it; a later
            // task's onPreExecute overwrites the same field.
            comPDialog = ProgressDialog.show(NoticeBoardActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... str) {

            String strRetVal = "";

            // Request parameters are the housing id and the user id, each placed in
            // Common.NAMESPACE so the service matches them by qualified name.
            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME);


            PropertyInfo pi=new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            Request.addProperty(pi);




            PropertyInfo pi1=new PropertyInfo();
            pi1.setName("userid");
            pi1.setValue(loggeduser.UserID);
            pi1.namespace = Common.NAMESPACE;
            Request.addProperty(pi1);



            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            // dotNet = true switches ksoap2 to its .NET-compatible serialization of the request.
            soapEnvelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
                // The service returns its JSON as one primitive string; a failed call, a SOAP
                // fault or a non-primitive result all land in the catch and leave strRetVal as "".
                SoapPrimitive soapPrimitive = (SoapPrimitive) soapEnvelope.getResponse();
                strRetVal = soapPrimitive.toString();
                System.out.println("Response::" + soapPrimitive.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return strRetVal;

        }

        protected void onPostExecute(String response) {

            super.onPostExecute(response);


            // Rows are appended below any already in the container; nothing is removed first.
            llnotices.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams sltLayout;
            sltLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            sltLayout.topMargin=10;
            sltLayout.bottomMargin=10;

            TextView tvboardhead = (TextView) findViewById(R.id.tvboardhead);
            tvboardhead.setText("Notice Board");


            try {


                // On a failed call the response is "", this constructor throws, and no rows are
                // shown. The dialog is still dismissed after the catch.
                JSONObject jobj = new JSONObject(response);
                Log.d("MM: jobj - ",jobj.toString());

                // Expected shape is {"note":[{"title":..,"desc":..,"dt":..}, ...]}; a missing
                // "note" key throws JSONException.
                JSONArray jarr = jobj.getJSONArray("note");

                if(jarr.length()>0){



                    for(int x=0;x< jarr.length();x++){

                        JSONObject noteobj = jarr.getJSONObject(x);

                        View notctView = commoninflater.inflate(R.layout.layout_boarditem, null);
                        TextView ntcttv =((TextView)notctView.findViewById(R.id.tvbdesc));
                        ntcttv.setText(noteobj.getString("desc"));
                        TextView ntcttltv =((TextView)notctView.findViewById(R.id.tvntcttl));
                        ntcttltv.setText(noteobj.getString("title"));
                        ntcttltv.setVisibility(View.VISIBLE);

                        Log.d("MM","display "+noteobj.getString("title"));

                        // "dt" must be in MM/dd/yyyy form; anything else throws ParseException,
                        // which reaches the generic catch below.
                        SimpleDateFormat _dtformat = new SimpleDateFormat("MM/dd/yyyy");
                        Date dt = _dtformat.parse( noteobj.getString("dt"));

                        String dtdisp = Common.DateForDisplay(dt);

                        TextView ntctdt =((TextView)notctView.findViewById(R.id.tvbdate));
                        ntctdt.setText(dtdisp);

                        ((Button)notctView.findViewById(R.id.btnbresolved)).setVisibility(View.INVISIBLE);

                        // Odd indices get dbalternate1 and even ones dbalternate2: x=0 uses
                        // dbalternate2, x=1 dbalternate1, x=2 dbalternate2.
                        if(x%2>0)
                            notctView.setBackgroundColor(getResources().getColor(R.color.dbalternate1));
                        else
                            notctView.setBackgroundColor(getResources().getColor(R.color.dbalternate2));

                        llnotices.addView(notctView);

                    }
                }else{

                    // An empty "note" array shows the no-data panel instead of rows.
                    LinearLayout lnodata = (LinearLayout) findViewById(R.id.lin_notice_brd_nodata);
                    TextView tvnodata = (TextView) findViewById(R.id.tv_notice_brd_nodata);
                    tvnodata.setText("No Notice to display");
                    lnodata.setVisibility(View.VISIBLE);


                }


            }catch(JSONException jex){
                Log.d("MM","err notice-"+jex.toString());
                Toast.makeText(getApplicationContext(),"Unable to load notices",Toast.LENGTH_LONG).show();

            }catch(Exception ex){
                Log.d("MM","err notice-"+ex.toString());

            }

            // Reached after both catches, so the dialog closes whether or not parsing succeeded.
            comPDialog.dismiss();
        }
    }

    /**
     * Loads complaints for the housing and user, and for role 1 wires each pending row to the
     * resolve flow.
     */
    private class FetchComplaintsOperation extends AsyncTask<String, Void, String> {

        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();


            comPDialog = ProgressDialog.show(NoticeBoardActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... str) {

            String strRetVal = "";

            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME_COMPLAINT);


            PropertyInfo pi=new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            Request.addProperty(pi);



            PropertyInfo pi1=new PropertyInfo();
            // The user id is sent under the parameter name "complaintby", unlike "userid" in the
            // notice request.
            pi1.setName("complaintby");
            pi1.setValue(loggeduser.UserID);
            pi1.namespace = Common.NAMESPACE;
            Request.addProperty(pi1);


            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            soapEnvelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_COMPLAINT, soapEnvelope);
                SoapPrimitive soapPrimitive = (SoapPrimitive) soapEnvelope.getResponse();
                strRetVal = soapPrimitive.toString();
                System.out.println("Response::" + soapPrimitive.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return strRetVal;

        }

        protected void onPostExecute(String response) {

            super.onPostExecute(response);


            llnotices.setVisibility(View.VISIBLE);
            // Clearing first matters because this task reruns after a successful resolve; without
            // it the list would be shown twice.
            llnotices.removeAllViews();
            LinearLayout.LayoutParams sltLayout;
            sltLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            sltLayout.topMargin=10;
            sltLayout.bottomMargin=10;

            TextView tvboardhead = (TextView) findViewById(R.id.tvboardhead);
            tvboardhead.setText("Complaint List");

            try {


                JSONObject jobj = new JSONObject(response);
                Log.d("MM: jobj - ",jobj.toString());

                // Expected entries carry "id", "title", "desc", "dt", "by" and "stat", all read as
                // strings; any missing key aborts the rest of the list.
                JSONArray jarr = jobj.getJSONArray("comp");

                if(jarr.length()>0){



                    for(int x=0;x< jarr.length();x++){

                        JSONObject compobj = jarr.getJSONObject(x);

                        View complaintView = commoninflater.inflate(R.layout.layout_boarditem, null);
                        TextView compltdesctv =((TextView)complaintView.findViewById(R.id.tvbdesc));
                        compltdesctv.setText(compobj.getString("desc"));
                        TextView compltttltv =((TextView)complaintView.findViewById(R.id.tvntcttl));
                        compltttltv.setText(compobj.getString("title"));
                        compltttltv.setVisibility(View.VISIBLE);

                        SimpleDateFormat _dtformat = new SimpleDateFormat("MM/dd/yyyy");
                        Date dt = _dtformat.parse( compobj.getString("dt"));

                        // Final so the click listener below can capture this row's id; each row
                        // keeps its own copy.
                        final String cid = compobj.getString("id");
                        String dtdisp = Common.DateForDisplay(dt);

                          String byuser= compobj.getString("by");


                        // The date line combines author and display date, e.g. "by " + by + " on "
                        // + the DateForDisplay result.
                        byuser = "by "+byuser+" on "+dtdisp;
                        TextView ntctdt =((TextView)complaintView.findViewById(R.id.tvbdate));
                        ntctdt.setText(byuser);
                        Button btnResolved = ((Button)complaintView.findViewById(R.id.btnbresolved));

                        // stat arrives as a string. 1 is resolved, any other number pending.
                        Integer stat = Integer.parseInt( compobj.getString("stat"));


                        // Only role 1 gets a working resolve button, on pending rows. Other roles
                        // and resolved rows show the stored status as text instead.
                        if(loggeduser.RoleCode==1 && stat!=1){
                        // The click only opens a confirmation dialog; nothing is sent until the
                        // user presses its OK button.
                        btnResolved.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Log.d("MM","update complaint stat");
                                AlertDialog.Builder builder = new AlertDialog.Builder(NoticeBoardActivity.this);

                                View v = commoninflater.inflate(R.layout.layout_alert, null);

                                TextView tvtemp = (TextView) v.findViewById(R.id.tvalert);
                                tvtemp.setText("Are you sure, the complaint is resolved?");
                                Button btmyes = (Button) v.findViewById(R.id.btnalertok);
                                btmyes.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {


                                      // Passes the id string unchanged; the update task turns it
                                      // into an Integer before sending.
                                      new UpdateComplaintsResolvedOperation().execute(cid);
                                        alertDialog.dismiss();

                                    }
                                });

                                Button btnmno = (Button) v.findViewById(R.id.btnalertcancel);
                                btnmno.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        alertDialog.dismiss();

                                    }
                                });


                                builder.setView(v);


                                alertDialog = builder.create();
                                alertDialog.show();
                                // The width is set after show() so the dialog spans the full
                                // screen width rather than the builder's default.
                                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                            }
                        });}
                        else{
                            btnResolved.setVisibility(View.GONE);
                            TextView tvrslvdsts = (TextView) complaintView.findViewById(R.id.tvnbstatus);
                            tvrslvdsts.setVisibility(View.VISIBLE);
                            // 1 shows "Resolved" in green, and any other number shows "Pending" in
                            // red.
                            if(stat==1){
                                ((TextView) complaintView.findViewById(R.id.tvnbstatus)).setText("Resolved");
                                ((TextView) complaintView.findViewById(R.id.tvnbstatus)).setTextColor(getResources().getColor(R.color.green));
                            }
                            else{
                                ((TextView) complaintView.findViewById(R.id.tvnbstatus)).setText("Pending");
                                ((TextView) complaintView.findViewById(R.id.tvnbstatus)).setTextColor(getResources().getColor(R.color.red));

                            }


                        }

                        // Colour shows status: resolved rows get dbalternate1, all others
                        // dbalternate2.
                        if(stat==1)
                            complaintView.setBackgroundColor(getResources().getColor(R.color.dbalternate1));
                        else
                            complaintView.setBackgroundColor(getResources().getColor(R.color.dbalternate2));


                        llnotices.addView(complaintView);

                    }
                }else{

                    LinearLayout lnodata = (LinearLayout) findViewById(R.id.lin_notice_brd_nodata);
                    TextView tvnodata = (TextView) findViewById(R.id.tv_notice_brd_nodata);
                    tvnodata.setText("No Complaint found");
                    lnodata.setVisibility(View.VISIBLE);


                }


            }catch(Exception ex){
                Log.d("MM","err complaint-"+ex.toString());
                Toast.makeText(getApplicationContext(),"Unable to load complaints",Toast.LENGTH_LONG).show();
            }

            comPDialog.dismiss();
        }
    }

    /**
     * Marks one complaint resolved and, on success, reruns the complaint fetch to redraw the list.
     */
    private class UpdateComplaintsResolvedOperation extends AsyncTask<String, Void, String> {

        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();


            comPDialog = ProgressDialog.show(NoticeBoardActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... str) {

            String strRetVal = "";

            // The id must be a decimal integer string, e.g. "42" becomes 42; this runs outside the
            // try, so a bad id is not caught here.
            Integer cmpid = Integer.parseInt( str[0]);

            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME_COMPLAINT_UPDATE);


            PropertyInfo pi=new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            Request.addProperty(pi);



            PropertyInfo pi1=new PropertyInfo();
            // Only the housing id and the complaint id are sent; the user is not part of this
            // request.
            pi1.setName("complaintid");
            pi1.setValue(cmpid);
            pi1.namespace = Common.NAMESPACE;
            Request.addProperty(pi1);



            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            soapEnvelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_COMPLAINT_UPDATE, soapEnvelope);
                SoapPrimitive soapPrimitive = (SoapPrimitive) soapEnvelope.getResponse();
                strRetVal = soapPrimitive.toString();
                System.out.println("Response::" + soapPrimitive.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return strRetVal;

        }

        protected void onPostExecute(String response) {

            super.onPostExecute(response);

            // Dismissed before parsing, so the refetch below can put its own dialog into
            // comPDialog without the old one still showing.
            comPDialog.dismiss();



            try {


                // An empty response from a failed call throws JSONException here and shows the
                // failure toast.
                JSONObject jobj = new JSONObject(response);

                String msg = jobj.getString("data");


                Log.d("MM ","data comp list-"+msg);
                // The comparison ignores case: "success" and "Success" both count; any other value
                // shows nothing and leaves the list unchanged.
                if(msg.toUpperCase().equals("SUCCESS")){
                    Toast.makeText(getApplicationContext(),"Complaint resolved",Toast.LENGTH_SHORT).show();
                    // A new task instance is needed because an AsyncTask can be executed only
                    // once.
                    new FetchComplaintsOperation().execute();
                }



            }catch(JSONException jex){
                Log.d("MM","err resolve-"+jex.toString());
                Toast.makeText(getApplicationContext(),"Complaint could not be resolved",Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * After the default back handling, DashboardActivity is started explicitly and this activity
     * finished, so back always leads to the dashboard.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Intent dashboardAct = new Intent(this, DashboardActivity.class);
        startActivity(dashboardAct);
        finish();

    }
    }
