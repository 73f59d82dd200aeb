/*
 * Loads the users of the logged-in housing from a SOAP service and shows them as a list. What is
 * shown depends on the stored role code. Role 1 gets an editable user list with per-user password
 * SMS buttons, and then an SMS balance check. Every other role gets an outstanding-dues report.
 * onCreate reads the housing id and role from preferences, and these must be in place before any
 * background task runs, since every request sends the housing id. The avlsms field, filled by the
 * balance check, decides whether a per-user SMS may be sent. The alertDialog field always holds
 * the dialog created last.
 */
package com.cyrinix.book.housingapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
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

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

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
 * Suppresses the lint warning about concatenated text in setText, which the class uses, for
 * example for the report heading built from a formatted month.
 */
@SuppressLint("SetTextI18n")
public class ManageUserListActivity extends MainActivity implements View.OnClickListener {

    /**
     * Both values default to 0 when not stored. Role 1 gets the admin list and buttons, and role 4
     * only changes which service method fetches the list.
     */
    int loggedhousingid = 0, loggeduserrole = 0;
    /**
     * Only one reference is kept, so every button listener dismisses whichever dialog was created
     * last; this relies on only one dialog being open at a time.
     */
    AlertDialog alertDialog;
    SharedPreferences sp;
    LayoutInflater commoninflater;
    LinearLayout linearLayout;
    String startdate, enddate;

    String[] solids = {"#f0bc18", "#a5ffd6", "#e97575", "#8e8ef4"};

    /**
     * Each SOAP action is its method name appended to the service namespace URI. The action and
     * method name passed to a request must belong to the same pair, or the server will not match
     * the call.
     */
    private final static String SOAP_ACTION = "http://tempuri.org/GetUsersForSMS",
            METHOD_NAME = "GetUsersForSMS", SOAP_ACTION_SENDSMS = "http://tempuri.org/SendUsersPwdWithStorelink", METHOD_NAME_SENDSMS = "SendUsersPwdWithStorelink",
            SOAP_ACTION_SENDSMS_TOALL = "http://tempuri.org/SendUsersPwdWithStorelink_ToAllUser", METHOD_NAME_SENDSMS_TOALL = "SendUsersPwdWithStorelink_ToAllUser",
    SOAP_ACTION_USER_ACCESS = "http://tempuri.org/GetUsersForUserAccess", METHOD_NAME_USER_ACCESS = "GetUsersForUserAccess";

    private final static String SOAP_ACTION_SMS_BALANCE_CHECK = "http://tempuri.org/SMSBalanceForHousing", METHOD_NAME_SMS_BALANCE_CHECK = "SMSBalanceForHousing";
    /**
     * avlsms stays 0 until CheckSMSBalance succeeds, so until then, or if the check fails, the
     * per-user SMS button shows the insufficient-balance dialog.
     */
    Integer avlsms = 0, usesms = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base layout, including content_frame and the progress dialog field used later, is
        // expected to be set up by MainActivity.onCreate.
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The screen layout is inflated into the parent's content frame, so every findViewById
        // below depends on this running first.
        getLayoutInflater().inflate(R.layout.activity_manageruserlist, contentFrameLayout);

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        loggeduserrole = sp.getInt(Common.SP_LOGGED_USER_ROLECODE, 0);

        String logeduser = sp.getString(Common.SP_LOGGED_USER, "");
        // The logged-in user object is used by populateList, which compares the row count with its
        // MaxUsers limit.
        loggeduser = new Gson().fromJson(logeduser, User.class);

        Log.d("MM ", "role - " + loggeduserrole);

        linearLayout = (LinearLayout) findViewById(R.id.linmgmuserlist);
        // Kept invisible while the list loads. Both populate methods make it visible again.
        linearLayout.setVisibility(View.INVISIBLE);

        ((Button) findViewById(R.id.btnnewuseradd)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnsendcredentialstoall)).setOnClickListener(this);

        // Only role 1 keeps the add and send-to-all buttons. populateList, which may show the add
        // button again, runs only for role 1.
        if (loggeduserrole != 1) {      //hiding new add btn for other than admin
            ((Button) findViewById(R.id.btnnewuseradd)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnsendcredentialstoall)).setVisibility(View.GONE);

        }

        // Starts the list load. onPostExecute of that task chooses between the admin list and the
        // outstanding report by role.
        new FetchMgmUserListOperation().execute();

    }

    /**
     * Builds a coloured header row and then one row per entry of the "user" array, with every row
     * inflated from the same listlayout. Header cells are made INVISIBLE rather than GONE so that
     * they keep their space and the header columns line up with the data rows.
     */
    private void populateList(String userlistjson) {

        linearLayout.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 10;

        // Clears earlier content so that a repeated call does not stack a second header and
        // duplicate rows.
        linearLayout.removeAllViews();

        View vlist = commoninflater.inflate(R.layout.listlayout, null);
        TextView tvinitile = vlist.findViewById(R.id.tvuserinitial);
        tvinitile.setText(" ");
        tvinitile.setTypeface(tvinitile.getTypeface(), Typeface.BOLD);
        tvinitile.setVisibility(View.INVISIBLE);

        TextView t1 = vlist.findViewById(R.id.listtv1);
        t1.setText("Name");
        t1.setTextColor(getResources().getColor(R.color.white));
        t1.setTextSize(12);

        TextView t2 = vlist.findViewById(R.id.listtv2);
        t2.setText("Res Type");
        t2.setTextColor(getResources().getColor(R.color.white));
        t2.setTextSize(12);

        TextView t3 = vlist.findViewById(R.id.listtv3);
        t3.setText("Mobile");
        t3.setTextColor(getResources().getColor(R.color.white));
        t3.setTextSize(12);

        TextView t4 = vlist.findViewById(R.id.listtv4);
        t4.setText("Paid on");
        t4.setTextColor(getResources().getColor(R.color.white));
        // The paid-on column is removed here, and it is also hidden in every data row below.
        t4.setVisibility(View.GONE);

        ImageView iv = vlist.findViewById(R.id.listiv);
        iv.setVisibility(View.INVISIBLE);

        TextView tv_houserorget = vlist.findViewById(R.id.listtv_action);
        tv_houserorget.setVisibility(View.VISIBLE);
        tv_houserorget.setTextColor(getResources().getColor(R.color.white));
        tv_houserorget.setTextSize(12);

        vlist.setBackgroundColor(getResources().getColor(R.color.deeporange));

        linearLayout.addView(vlist, params);

        // Expects an object of the form {"user":[...]}. An exception stops the loop, leaving the
        // header and the rows added so far on screen.
        try {
            JSONObject object = new JSONObject(userlistjson);

            JSONArray jarray = object.getJSONArray("user");

            for (int i = 0; i < jarray.length(); i++) {

                JSONObject obj = jarray.getJSONObject(i);

                View v = commoninflater.inflate(R.layout.listlayout, null);

                // contact, pwd and, further down, id are read with getString/getInt, so a row
                // missing one of them throws and ends the list. name, restype and picurl fall back
                // to "".
                final String contactph = obj.getString("contact");
                final String pwd = obj.getString("pwd");
                String picurl = obj.optString("picurl", "");
                Log.e("MM", "purl-" + picurl);

                ImageView iprofpic = v.findViewById(R.id.ivuserprofpic);
                TextView tinitial = v.findViewById(R.id.tvuserinitial);

                // optString with a "" default never returns null. A non-empty URL is loaded
                // through Picasso as a 100x100 center crop, and the letter badge is hidden.
                if (picurl != null && !picurl.equals("")) {

                    Picasso.get().load(picurl).resize(100, 100).centerCrop().into(iprofpic);
                    iprofpic.setVisibility(View.VISIBLE);
                    tinitial.setVisibility(View.GONE);

                } else {

                    //set Initial text
                    String sn = "";
                    // The badge shows the first character of the name in upper case, so "ravi"
                    // shows "R". An empty name leaves the badge blank.
                    if (!obj.optString("name", "").equals("")) {
                        sn = obj.getString("name").substring(0, 1);
                        sn = sn.toUpperCase();
                    }
                    ((TextView) v.findViewById(R.id.tvuserinitial)).setText(sn);
                    ((TextView) v.findViewById(R.id.tvuserinitial)).setVisibility(View.VISIBLE);

                    // The badge background is cast to GradientDrawable, so tvuserinitial's
                    // background must be a shape drawable. Otherwise the cast throws and the list
                    // stops at this row.
                    GradientDrawable gradientDrawable = (GradientDrawable) ((TextView) v.findViewById(R.id.tvuserinitial)).getBackground();
                    gradientDrawable.setColor(getResources().getColor(R.color.smarkhata_theme));
                    gradientDrawable.setStroke(2, getResources().getColor(R.color.smarkhata_theme));

                    iprofpic.setVisibility(View.GONE);
                }

                ((TextView) v.findViewById(R.id.listtv1)).setText(obj.optString("name", ""));
                ((TextView) v.findViewById(R.id.listtv2)).setText(obj.optString("restype", ""));
                ((TextView) v.findViewById(R.id.listtv3)).setText(obj.optString("contact", ""));
                ((TextView) v.findViewById(R.id.listtv4)).setVisibility(View.GONE);

                // Kept in a final local so that the edit listener below can capture it.
                final int uid = obj.getInt("id");

                ((ImageButton) v.findViewById(R.id.listiv)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the edit screen with this user's id under EDIT_ID_FROM_LIST. It
                        // then finishes this activity, so the list is not left on the back stack.
                        Intent i = new Intent(getApplicationContext(), ManageUserActivity.class);
                        Bundle b = new Bundle();
                        b.putInt(Common.EDIT_ID_FROM_LIST, uid);
                        i.putExtras(b);
                        startActivity(i);
                        finish();
                    }
                });

                //sms button on action
                SmsManager smsManager = SmsManager.getDefault();

                ImageButton btnsms = v.findViewById(R.id.btnpwdsms);
                btnsms.setVisibility(View.VISIBLE);
                btnsms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The balance read at click time is the last value set by CheckSMSBalance.
                        if (avlsms > 0) {   //sufficient sms

                            final String strmsg = "Your login details - mob-" + contactph + ", pwd -" + pwd;

                            AlertDialog.Builder alert = new AlertDialog.Builder(ManageUserListActivity.this);
                            View alertv = commoninflater.inflate(R.layout.layout_alert, null);
                            ((TextView) alertv.findViewById(R.id.tvalert)).setText("Are you sure to Send Password by SMS?");

                            final Button btnaction = (Button) alertv.findViewById(R.id.btnalertok);
                            btnaction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Disabling the OK button before dismissing prevents a quick
                                    // double tap from starting two send tasks.
                                    btnaction.setEnabled(false);
                                    alertDialog.dismiss();

                                    // The argument order matters: CallSendSMSOperation reads
                                    // params[0] as the message and params[1] as the number.
                                    new CallSendSMSOperation().execute(strmsg, contactph);

                                }
                            });

                            ((Button) alertv.findViewById(R.id.btnalertcancel)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });

                            alert.setView(alertv);
                            // Stored in the field so that the listeners above, which were created
                            // before the dialog existed, can dismiss it.
                            alertDialog = alert.create();
                            alertDialog.show();
                            // The layout is set after show(), so the full-width size applies to
                            // the window that is now shown.
                            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        } else {        //insufficient

                            AlertDialog.Builder alert2 = new AlertDialog.Builder(ManageUserListActivity.this);
                            View alertv2 = commoninflater.inflate(R.layout.layout_alert, null);
                            ((TextView) alertv2.findViewById(R.id.tvalert)).setText("Insufficient SMS Balance. Purchase balance from Settings");

                            ((Button) alertv2.findViewById(R.id.btnalertok)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });
                            ((Button) alertv2.findViewById(R.id.btnalertcancel)).setEnabled(false);

                            // In this dialog the cancel button is disabled, so OK is the only way
                            // to close it.
                            alert2.setView(alertv2);
                            alertDialog = alert2.create();
                            alertDialog.show();
                            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }

                    }
                });

                linearLayout.addView(v, params);

                // This check runs on every pass of the loop but compares the full array length,
                // not i, so each pass gives the same result. For example, with MaxUsers 5, five
                // users hide the add button and show the limit notice, while four users show the
                // button. An empty array never enters the loop, so the state set in onCreate
                // stays.
                if (jarray.length() >= loggeduser.MaxUsers) {

                    ((Button) findViewById(R.id.btnnewuseradd)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.tvulistmaxover)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.icon_maxover)).setVisibility(View.VISIBLE);

                } else {

                    ((Button) findViewById(R.id.btnnewuseradd)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvulistmaxover)).setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.icon_maxover)).setVisibility(View.GONE);
                }

            }

        } catch (JSONException jex) {
            // Parse and view errors are only logged. The screen keeps the header and the rows
            // built before the failure.
            Log.e("MM", "ulistjex-" + jex.toString());
        } catch (Exception ex) {
            Log.e("MM", "ulistex-" + ex.toString());
        }
    }

    /**
     * Builds the outstanding report for non-admin roles. Each row needs the keys "contact",
     * "wing", "flat" and "outstanding". The name column is kept INVISIBLE in the header and in
     * every row, so names never show but the column spacing stays.
     */
    private void populateListForUser(String outstandinglistjson) {

        ((ImageView) findViewById(R.id.icon_maxover)).setVisibility(View.GONE);

        linearLayout.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 10;

        Calendar cal = Calendar.getInstance();
        // Formats the current time as the full month name, a comma and a four-digit year, using
        // the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM, yyyy");
        String reportAsOn = dateFormat.format(cal.getTime());

        ((TextView) findViewById(R.id.tv_userlist_head)).setText("Outstanding Report As On " + reportAsOn);

        linearLayout.removeAllViews();

        View vlist = commoninflater.inflate(R.layout.listlayout, null);
        TextView t1 = vlist.findViewById(R.id.listtv1);
        t1.setText("Name");
        t1.setTypeface(t1.getTypeface(), Typeface.BOLD);
        t1.setVisibility(View.INVISIBLE);

        TextView t2 = vlist.findViewById(R.id.listtv2);
        t2.setText("Block");
        t2.setTextColor(getResources().getColor(R.color.white));
        t2.setLeft(10);

        TextView t3 = vlist.findViewById(R.id.listtv3);
        t3.setText("Flat No.");
        t3.setTextColor(getResources().getColor(R.color.white));

        TextView t4 = vlist.findViewById(R.id.listtv4);
        t4.setText("Amt Due(Rs.)");
        t4.setTextColor(getResources().getColor(R.color.white));

        ImageView iv = vlist.findViewById(R.id.listiv);
        iv.setVisibility(View.INVISIBLE);

        vlist.setBackgroundColor(getResources().getColor(R.color.deeporange));

        linearLayout.addView(vlist, params);

        try {
            JSONObject object = new JSONObject(outstandinglistjson);

            Log.d("MM: stat jobj - ", "fields - " + object.length());
            // Uses the same {"user":[...]} shape as the admin list, but with different fields per
            // row.
            JSONArray jarray = object.getJSONArray("user");

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject obj = jarray.getJSONObject(i);

                View v = commoninflater.inflate(R.layout.listlayout, null);

                final String contactph = obj.getString("contact");
                String picurl = obj.optString("picurl", "");


                ImageView iprofpic = v.findViewById(R.id.ivuserprofpic);
                TextView tinitial = v.findViewById(R.id.tvuserinitial);

                // The image is made visible first, and the else branch hides it again when a
                // letter badge is used instead.
                iprofpic.setVisibility(View.VISIBLE);
                if (picurl != null && !picurl.equals("")) {

                    // Loaded smaller than in the admin list, at 50x50 with a center crop.
                    Picasso.get().load(picurl).resize(50, 50).centerCrop().into(iprofpic);
                    iprofpic.setVisibility(View.VISIBLE);

                } else {

                    //set Initial text
                    String sn = "";
                    if (!obj.optString("name", "").equals("")) {
                        sn = obj.getString("name").substring(0, 1);
                        sn = sn.toUpperCase();
                    }

                    ((TextView) v.findViewById(R.id.tvuserinitial)).setText(sn);
                    ((TextView) v.findViewById(R.id.tvuserinitial)).setVisibility(View.VISIBLE);

                    GradientDrawable gradientDrawable = (GradientDrawable) ((TextView) v.findViewById(R.id.tvuserinitial)).getBackground();
                    gradientDrawable.setColor(getResources().getColor(R.color.smarkhata_theme));
                    gradientDrawable.setStroke(2, getResources().getColor(R.color.smarkhata_theme));

                    iprofpic.setVisibility(View.GONE);
                }

                ((TextView) v.findViewById(R.id.listtv1)).setVisibility(View.INVISIBLE);

                ((TextView) v.findViewById(R.id.listtv2)).setText(obj.getString("wing"));
                ((TextView) v.findViewById(R.id.listtv3)).setText(obj.getString("flat"));
                ((TextView) v.findViewById(R.id.listtv4)).setText(obj.getString("outstanding"));

                ((ImageButton) v.findViewById(R.id.listiv)).setVisibility(View.GONE);
                ((ImageButton) v.findViewById(R.id.btnphcall)).setVisibility(View.GONE);

                // The edit and call buttons were hidden above, so report rows have no actions.
                linearLayout.addView(v, params);
            }
        } catch (Exception ex) {
            // Any failure shows a toast, and the rows parsed before it stay visible.
            Log.e("MM", "outstandinglistex-" + ex.getClass().getSimpleName());
            Toast.makeText(getApplicationContext(), "Could not load the complete list", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the two layout buttons registered in onCreate. Other view ids fall through the
     * switch and do nothing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnnewuseradd:

                startActivity(new Intent(getApplicationContext(), ManageUserActivity.class));
                // Finishes the list so that it is rebuilt when it is opened again rather than
                // resumed from the back stack.
                finish();
                break;

            case R.id.btnsendcredentialstoall:

                showConfirmationtoSendSMSAll();
                break;

        }
    }

    /**
     * Asks for confirmation before the bulk send. OK disables itself, starts the send-to-all task
     * and then closes the dialog.
     */
    private void showConfirmationtoSendSMSAll() {

        AlertDialog.Builder alert = new AlertDialog.Builder(ManageUserListActivity.this);
        View alertv = commoninflater.inflate(R.layout.layout_alert, null);
        ((TextView) alertv.findViewById(R.id.tvalert)).setText("Login Credentials will be sent to all active users. Are you sure to proceed?");

        final Button btnaction = alertv.findViewById(R.id.btnalertok);
        btnaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first stops a second tap from starting another bulk send.
                btnaction.setEnabled(false);
                new CallSendSMS_ToAllOperation().execute();
                alertDialog.dismiss();
            }
        });

        alertv.findViewById(R.id.btnalertcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alert.setView(alertv);
        alertDialog = alert.create();
        alertDialog.show();
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Fetches the user list on a background thread. It returns the raw response string, or "" when
     * the call or the cast fails. The progress dialog is shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    private class FetchMgmUserListOperation extends AsyncTask<String, Void, String> {

        int connstat = 0;

        @Override
        protected String doInBackground(String... params) {

            String retmsg = "";

            SoapObject soapreq = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            // Role 4 switches to the user-access method. The SOAP action chosen in the try block
            // uses the same role test, so the two stay paired.
            if (loggeduserrole == 4) {
                soapreq = new SoapObject(Common.NAMESPACE, METHOD_NAME_USER_ACCESS);
            }


            //Soap Quer String Parameters Name, Value and Namespace

            PropertyInfo hid = new PropertyInfo();
            hid.setName("housingid");
            hid.setValue(loggedhousingid);
            hid.namespace = Common.NAMESPACE;

            soapreq.addProperty(hid);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapreq);
            // Tells ksoap2 to encode the request in the form expected by .NET web services.
            envelope.dotNet = true;

            HttpTransportSE transportSE = new HttpTransportSE(Common.URL);
            try {

                if (loggeduserrole == 4)
                    transportSE.call(SOAP_ACTION_USER_ACCESS, envelope);
                else
                    transportSE.call(SOAP_ACTION, envelope);

                SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
                // The reply is a single primitive whose text is JSON, which is parsed later on the
                // UI thread.
                retmsg = sp.toString();

                // the user list carries passwords, so only its size is printed
                System.out.println("Response length::" + retmsg.length());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            // An empty string from a failed call makes the populate method throw on parsing, so
            // only the header row appears.
            return retmsg;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (loggeduserrole == 1) {
                // The balance check is started only for role 1, after the list is built, since
                // only that list has SMS buttons.
                populateList(result);

                //sms balance check
                new CheckSMSBalance().execute();
            } else {
                // Every role other than 1, including role 4, gets the outstanding report layout.
                populateListForUser(result);
            }
            // comPDialog was created in onPreExecute, so this dismiss depends on onPreExecute
            // having run for the same task.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable, indeterminate progress dialog blocks the screen until
            // onPostExecute.
            comPDialog = ProgressDialog.show(ManageUserListActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Sends a password SMS to one number through the SOAP service, passing the housing id and the
     * number as "nos". The server's reply text decides which toast is shown.
     */
    private class CallSendSMSOperation extends AsyncTask<String, Void, String> {

        int connstat = 0;

        @Override
        protected String doInBackground(String... params) {

            String retmsg = "";

            // Relies on the two-argument execute call in populateList, since a shorter argument
            // array would throw here.
            String msg = params[0], tono = params[1];

            SoapObject soapreq = new SoapObject(Common.NAMESPACE, METHOD_NAME_SENDSMS);

            //Soap Quer String Parameters Name, Value and Namespace

            PropertyInfo hid = new PropertyInfo();
            hid.setName("housingid");
            hid.setValue(loggedhousingid);
            hid.namespace = Common.NAMESPACE;
            soapreq.addProperty(hid);

            PropertyInfo mnos = new PropertyInfo();
            mnos.setName("nos");
            mnos.setValue(String.valueOf(tono));
            mnos.namespace = Common.NAMESPACE;
            soapreq.addProperty(mnos);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapreq);
            envelope.dotNet = true;

            HttpTransportSE transportSE = new HttpTransportSE(Common.URL);
            try {

                transportSE.call(SOAP_ACTION_SENDSMS, envelope);
                SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
                retmsg = sp.toString();

                System.out.println("Response::" + sp.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return retmsg;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("MM", "sendsms-" + result);

            // "insufficient" must match the whole reply, ignoring case. Any other reply containing
            // "success" counts as sent, so "SMS Success" shows "Password sent". Anything else,
            // including the "" from a failed call, shows "Failed".
            if (result.toLowerCase().equals("insufficient")) {

                Toast.makeText(getApplicationContext(), "Could not sent due to Insufficient SMS Balance", Toast.LENGTH_LONG).show();

            } else if (result.toLowerCase().contains("success")) {

                Toast.makeText(getApplicationContext(), "Password sent", Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Asks the server to send credentials to users of the housing. Only the housing id is sent, so
     * the server chooses the recipients.
     */
    private class CallSendSMS_ToAllOperation extends AsyncTask<String, Void, String> {

        int connstat = 0;

        @Override
        protected String doInBackground(String... params) {

            String retmsg = "";

            SoapObject soapreq = new SoapObject(Common.NAMESPACE, METHOD_NAME_SENDSMS_TOALL);

            //Soap Quer String Parameters Name, Value and Namespace

            PropertyInfo hid = new PropertyInfo();
            hid.setName("housingid");
            hid.setValue(loggedhousingid);
            hid.namespace = Common.NAMESPACE;
            soapreq.addProperty(hid);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapreq);
            envelope.dotNet = true;

            HttpTransportSE transportSE = new HttpTransportSE(Common.URL);
            try {

                transportSE.call(SOAP_ACTION_SENDSMS_TOALL, envelope);
                SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
                retmsg = sp.toString();

                System.out.println("Response::" + sp.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return retmsg;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("MM", "sendsms-" + result);

            // Uses the same reply checks as the single send, with its own failure text.
            if (result.toLowerCase().equals("insufficient")) {

                Toast.makeText(getApplicationContext(), "Could not sent due to Insufficient SMS Balance", Toast.LENGTH_LONG).show();

            } else if (result.toLowerCase().contains("success")) {

                Toast.makeText(getApplicationContext(), "Password sent", Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(getApplicationContext(), "Failed to send all users", Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Back always leads to the dashboard: the default handling runs, the dashboard is started and
     * this activity is finished.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), DashboardActivity.class));

        finish();

    }

    /**
     * Reads the housing's SMS balance. onPostExecute stores the available and used counts in
     * avlsms and usesms, which the per-user SMS buttons check.
     */
    private class CheckSMSBalance extends AsyncTask<String, Void, String> {

        int connstat = 0;

        @Override
        protected String doInBackground(String... params) {

            String retmsg = "";

            SoapObject soapreq = new SoapObject(Common.NAMESPACE, METHOD_NAME_SMS_BALANCE_CHECK);

            //Soap Quer String Parameters Name, Value and Namespace

            PropertyInfo hid = new PropertyInfo();
            hid.setName("housingid");
            hid.setValue(loggedhousingid);
            hid.namespace = Common.NAMESPACE;
            soapreq.addProperty(hid);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(soapreq);
            envelope.dotNet = true;

            HttpTransportSE transportSE = new HttpTransportSE(Common.URL);
            try {

                transportSE.call(SOAP_ACTION_SMS_BALANCE_CHECK, envelope);
                SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
                retmsg = sp.toString();

                System.out.println("Response::" + sp.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return retmsg;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("MM", "smsbal-" + result);

            try {
                // A failed call returns "", which leaves the previous balance in place, 0 on first
                // load.
                if (!result.equals("")) {
                    JSONObject js = new JSONObject(result);

                    // A reply of {"available":"25","used":"3"} sets avlsms to 25 and usesms to 3.
                    // optString also turns a numeric JSON value into its text. A missing key falls
                    // back to "0", which blocks sending.
                    avlsms = Integer.parseInt(js.optString("available", "0"));
                    usesms = Integer.parseInt(js.optString("used", "0"));

                    Log.e("MM", "avl-" + avlsms + "~" + usesms);

                }
            } catch (JSONException je) {
                // A reply that is not JSON shows a toast and leaves the balance unchanged.
                Log.e("MM", "smsbaljex-" + je.getClass().getSimpleName());
                Toast.makeText(getApplicationContext(), "Could not check SMS balance", Toast.LENGTH_LONG).show();
            }

        }

    }

}
