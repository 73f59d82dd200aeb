/*
 * Signs a resident in against a SOAP web service and sends them on to the dashboard. onCreate
 * restores a saved user as JSON from the default shared preferences; if one exists,
 * CheckHousingOperation fetches the housing expiry status, rewrites the stored user and opens
 * DashboardActivity without showing the form. Otherwise the login button runs DoLogin, which
 * checks connectivity and starts LoginOperation. Its reply goes to fillLoggedUser, which stores
 * the user, role and report permissions, then either sends the saved device token through
 * UpdateTokenOperation or opens the dashboard directly. The tasks share pdialog, luser and sp;
 * each makes its SOAP call in doInBackground and does all UI work in onPostExecute on the main
 * thread.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Handles clicks for the login, forgot-password and sign-up buttons through the single onClick
 * below, which switches on the view id.
 */
public class LoginActivity extends AppCompatActivity  implements View.OnClickListener{

    /**
     * SOAP action and method name pairs; each task passes one pair to the transport.
     * DoSchedularOperation and UpdateTokenOperation both send the update pair.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/AuthenticateUser";
    private static final String SOAP_ACTION_UPDATE = "http://tempuri.org/DoSchedularTask";
    private static final String METHOD_NAME = "AuthenticateUser";
    private static final String METHOD_NAME_UPDATE = "DoSchedularTask";
    private static final String METHOD_NAME_HOUSING="CheckHousingStatus", SOAP_ACTION_HOUSING = "http://tempuri.org/CheckHousingStatus";
    private static final String SOAP_ACTION_CHECK = "http://tempuri.org/CheckUpdatedOrnot";
    private static final String METHOD_NAME_CHECK = "CheckUpdatedOrnot";
    /**
     * Progress dialog shared by LoginOperation and CheckHousingOperation: each creates it in
     * onPreExecute and dismisses it in onPostExecute, and onDestroy dismisses it if it is still
     * showing.
     */
    ProgressDialog pdialog;
    /**
     * User restored from preferences in onCreate; CheckHousingOperation reads its HousingID and
     * writes its subscriptionover flag. It is null when nothing was stored.
     */
    User luser;
    SharedPreferences sp;
    String mobileno ="";
    /**
     * Request code that onRequestPermissionsResult matches before calling getDeviceImei.
     */
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Log.d("MM","Login activity");
        Button btnlogin=((Button)findViewById(R.id.btnlogin));
        btnlogin.setOnClickListener(this);
        // sp must be assigned before the saved-user read below and before any task starts, because
        // every task reads or writes it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        ((Button)findViewById(R.id.btnforgotpwd)).setOnClickListener(this);

        ((Button)findViewById(R.id.btnsignup)).setOnClickListener(this);

        //check if registration information
        Bundle recbundle = getIntent().getExtras();
        // Extras are absent on a normal launch. getInt returns 0 for a missing key, so the
        // registration message panel appears only when backfromreg is exactly 1.
        if(recbundle!=null){
            int fromback = recbundle.getInt("backfromreg");
            if(fromback==1){
                ((LinearLayout)findViewById(R.id.linregmsg)).setVisibility(View.VISIBLE);
            }
        }
        // Defaults to "" when no user is saved; Gson returns null for empty input, so luser stays
        // null in that case.
        String logged = sp.getString(Common.SP_LOGGED_USER, "");
        Gson gson = new Gson();
        luser = gson.fromJson(logged, User.class);
        // Re-saves the housing id from the restored user so screens that read SP_LOGGED_HOUSING_ID
        // get the same value as the stored user.
        if(luser!=null){
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(Common.SP_LOGGED_HOUSING_ID, luser.HousingID);
            editor.commit();
        }
        // Returning users skip the form; CheckHousingOperation decides whether they reach the
        // dashboard.
        if (!logged.equals("")) {
            Log.d("MM","start housing check");
            CheckHousingOperation coper = new CheckHousingOperation();
            coper.execute();


        }
    }


    @Override
    public void onClick(View view) {
        // The forgot-password and sign-up branches finish this activity, so Back from those
        // screens does not return here.
        switch (view.getId()){
            case R.id.btnlogin:
                DoLogin();
                break;
            case R.id.btnforgotpwd:
                startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
                finish();
                break;
            case R.id.btnsignup:
                startActivity(new Intent(this,RegisterActivity.class));
                finish();
                break;
        }
    }

    /**
     * Reads both fields without validation; empty strings are sent to the service as they are.
     */
    private void DoLogin(){
        EditText edt = (EditText)findViewById(R.id.etloginMobile);
        String mobile = edt.getText().toString();

        edt = (EditText)findViewById(R.id.etloginPwd);
        String pwd = edt.getText().toString();

        boolean internetstat = isInternetOn();
        // When offline, only a toast is shown and no task starts.
        if(internetstat==true) {
            LoginOperation lop = new LoginOperation();
            lop.execute(mobile, pwd);
        }else{
            Toast.makeText(getApplicationContext(),"No available network",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects a JSON object with the keys loggeduser, rtperm and msg. An empty string, which
     * LoginOperation returns on any network error, makes the JSONObject constructor throw, so the
     * catch at the end shows the failure toast.
     */
    private void fillLoggedUser(String result){
        User usr = new User();
        try {
            JSONObject logjson = new JSONObject(result);
            Log.e("MM: logjobj-", logjson.toString());
            JSONObject logjobj = logjson.getJSONObject("loggeduser");
            JSONObject rtjobj = logjson.getJSONObject("rtperm");
            Log.d("MM","rtype-"+rtjobj.toString());
            String msg = logjson.getString("msg");
            Log.d("MM","log msg - "+msg);
            // An empty loggeduser object means the service matched no account; usr is left
            // unfilled and the UserID check below decides the outcome.
            if(!logjobj.toString().equals("{}")) {
                usr.UserID = logjobj.getInt("Id");
                usr.UserName = logjobj.getString("Name");
                usr.FlatNo = logjobj.getString("Flat");
                usr.WingBlock = logjobj.getString("Wing");
                usr.Floor = logjobj.getString("Flr");
                usr.Mobile = logjobj.getString("Mobile");
                // Keys read with optString may be missing; every key read with getString or getInt
                // is required, and one missing key throws and fails the whole login.
                usr.UEmail = logjobj.optString("Eml", "");
                usr.IMEINO = logjobj.getString("IMEINo");
                usr.RoleID = logjobj.getInt("Role");
                usr.RoleCode = logjobj.getInt("RoleCode");
                usr.HousingID = logjobj.getInt("Hid");
                usr.HousingName = logjobj.getString("Hname");
                usr.HAddress = logjobj.getString("Hadd");
                usr.CurrentPlan = logjobj.getString("CPlan");
                usr.MaxUsers = logjobj.getInt("MaxUsers");
                usr.ExpDateStr = logjobj.getString("ExpDateStr");
                // leftdemodays arrives as a string and defaults to "0"; a non-numeric value throws
                // NumberFormatException, which the outer catch turns into the failure toast.
                usr.LeftDemoDays= Integer.parseInt(logjobj.optString("leftdemodays","0"));

                usr.StartingMYr = logjobj.optString("startingmonthyear","");
                Log.e("MM","startmyr-"+usr.StartingMYr);
                // Splits the value on commas and needs at least two parts. With the default ""
                // split yields one empty element, so StartingMonth and StartingYear keep their
                // defaults.
                String[] my = usr.StartingMYr.split(",");
                if(my.length>1) {
                    usr.StartingMonth = Integer.parseInt(my[0]);
                    usr.StartingYear = Integer.parseInt(my[1]);
                }


                usr.Pictureurl =logjobj.optString("urlpic","");
                usr.ProfilePicture = logjobj.getString("Ppic");
                // Any message longer than two characters marks the subscription as over; "ok" (two
                // characters) or an empty message does not.
                if(!msg.equals("") && msg.length()>2) {
                    usr.subscriptionover = true;
                }
            }

            // A positive UserID is the only success test; anything else leads to one of the two
            // toasts below.
            if(usr.UserID>0){
                Log.d("MM: ","got user");
                ResidenceType restype = new ResidenceType();
                // An empty rtperm object leaves restype at its defaults; a non-empty one must
                // carry all five booleans or getBoolean throws.
                if(!rtjobj.toString().equals("{}")){
                    restype.AllowPmtRpt = rtjobj.getBoolean("pmt");
                    restype.AllowExpRpt = rtjobj.getBoolean("exp");
                    restype.AllowOutRpt = rtjobj.getBoolean("out");
                    restype.AllowYrlyRpt = rtjobj.getBoolean("yrly");
                    restype.AllowIncExpRpt = rtjobj.getBoolean("incexp");
                }
                // commit writes synchronously, so the dashboard started below reads the values
                // saved here.
                SharedPreferences.Editor editor = sp.edit();
                Gson gson = new Gson();
                String json = gson.toJson(usr);
                Log.e("MM: ","json logged user -"+json);
                editor.putString(Common.SP_LOGGED_USER, json);
                editor.putInt(Common.SP_LOGGED_USER_ROLE,usr.RoleID);
                editor.putInt(Common.SP_LOGGED_USER_ROLECODE,usr.RoleCode);
                editor.putInt(Common.SP_LOGGED_HOUSING_ID, usr.HousingID);
                json = gson.toJson(restype);
                editor.putString(Common.SP_LOGGED_RTYPE, json);
                editor.commit();

                // With a saved device token, UpdateTokenOperation opens the dashboard after its
                // call; without one, the dashboard opens at once.
                String dtoken =sp.getString(Common.DEVICE_TOKEN,"");
                if(!dtoken.equals("")){
                    UpdateTokenOperation uperation = new UpdateTokenOperation();
                    uperation.execute(usr.Mobile, dtoken);
                }else {
                    Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
                    i.putExtra("fromlogin", 1);
                    startActivity(i);
                    finish();
                }
            }else{
                // A server message containing "not verified" is shown as it stands; every other
                // failure gets a generic message.
                if(msg.contains("not verified")){
                    Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getApplicationContext(), "Could not find user", Toast.LENGTH_LONG).show();

                }
            }
        }catch(Exception ex){
            // Catches parse errors, missing keys and bad numbers alike, so the user always gets a
            // toast rather than a crash.
            Toast.makeText(getApplicationContext(), "Login failed, please try again", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // Reads only the first entry, so grantResults must hold at least one element here.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getDeviceImei();
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing first keeps the dialog's window from outliving the activity when it is
        // destroyed mid-request.
        if (pdialog != null && pdialog.isShowing()) pdialog.dismiss();
        super.onDestroy();
    }

    private void getDeviceImei() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Takes two arguments in order: mobile number, then password.
     */
    private class LoginOperation extends AsyncTask<String, Void, String>{
        int connstat;
        @Override
        protected String doInBackground(String... arg) {
            String response="";
            String mobileno = arg[0];
            Log.e("MM : ","login mob - "+mobileno);
            String pwd = arg[1];
            SoapObject request = new SoapObject(Common.NAMESPACE,METHOD_NAME);
            PropertyInfo proHId = new PropertyInfo();
            proHId.setName("housingid");
            // housingid is always 0 here; uname carries the mobile number and upass the password.
            proHId.setValue(0);
            proHId.namespace = Common.NAMESPACE;
            request.addProperty(proHId);
            PropertyInfo proUName = new PropertyInfo();
            proUName.setName("uname");
            proUName.setValue(String.valueOf(mobileno));
            proUName.namespace = Common.NAMESPACE;
            request.addProperty(proUName);
            PropertyInfo proPwd = new PropertyInfo();
            proPwd.setName("upass");
            proPwd.setValue(String.valueOf(pwd));
            proPwd.namespace = Common.NAMESPACE;
            request.addProperty(proPwd);
            Log.e("MM ","hit server");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet makes ksoap2 encode the request in the form .NET ASMX services expect.
            envelope.dotNet = true;
            // 60000 ms timeout; the other tasks use the transport's default.
            HttpTransportSE transport = new HttpTransportSE(Common.URL,60000);
            try {
                transport.call(SOAP_ACTION, envelope);
                // Expects a plain string result; any exception, including a failed cast, leaves
                // response as "", which fillLoggedUser reports as a failed login.
                SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
                response=resultsString.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                Log.e("MM ","login error -"+e.toString());
                System.out.println("Error" + e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response){
            super.onPostExecute(response);
            try {
                // The dialog is dismissed after fillLoggedUser has stored data and possibly
                // started the next screen.
                fillLoggedUser(response);
                pdialog.dismiss();
            }catch (Exception ex){
                Log.d("MM ",ex.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate spinner shown on the main thread before the background call starts.
            pdialog = ProgressDialog.show(LoginActivity.this,"","Please wait...",true);
        }
    }

    /**
     * Returns true only when an active network exists and is both available and connected; any
     * exception while querying, including a missing service, yields false.
     */
    public final boolean isInternetOn() {
        boolean isavail=false;
        try {
            android.net.ConnectivityManager connManager = (android.net.ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = connManager.getActiveNetworkInfo();
            if ((info != null) && (info.isAvailable()) && (info.isConnected())) {
                isavail = true;
            }
        }catch (Exception ex){
            Log.e("Connectivity Exception", ex.getMessage());
        }
        return isavail;
    }

    // OTP verification step, currently without implementation
    private void AskForOTP(){}

    /**
     * Reads luser in the background, so it runs only after onCreate has restored a user.
     */
    private class CheckHousingOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... arg) {
            String response="";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_HOUSING);
            PropertyInfo proCon = new PropertyInfo();
            proCon.setName("housingid");
            proCon.setValue(luser.HousingID);
            proCon.namespace = Common.NAMESPACE;
            request.addProperty(proCon);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE transport = new HttpTransportSE(Common.URL);
            try {
                transport.call(SOAP_ACTION_HOUSING, envelope);
                SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
                response=resultsString.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            try {
                // Expects an "expired" field holding an integer as a string: 1 sets
                // subscriptionover, any other number clears it, and a non-numeric value throws.
                JSONObject hjson = new JSONObject(response);
                Integer exp = Integer.parseInt(hjson.getString("expired"));
                Log.d("MM","exp stat - "+exp);
                if(exp==1){
                    luser.subscriptionover = true;
                }else{
                    luser.subscriptionover = false;
                }
                // Saves the refreshed flag before opening the dashboard so it sees the current
                // subscription state.
                SharedPreferences.Editor editor = sp.edit();
                Gson gson = new Gson();
                String json = gson.toJson(luser);
                Log.d("MM: ","json logged user -"+json);
                editor.putString(Common.SP_LOGGED_USER, json);
                editor.putInt(Common.SP_LOGGED_HOUSING_ID, luser.HousingID);
                editor.commit();

                Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
                i.putExtra("fromlogin",1);
                startActivity(i);
                finish();

            }catch (Exception ex){
            }
            // Runs whether or not parsing succeeded; on failure the user stays on the login form
            // with the dialog closed.
            pdialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = ProgressDialog.show(LoginActivity.this,"","Please wait...",true);
        }
    }

    /**
     * Asks the service whether housing data is current, using Common.HOUSING_ID rather than the
     * restored user. If both flags are true and a user is saved it opens the dashboard; otherwise
     * it starts DoSchedularOperation.
     */
    private class UpdateCheckOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... arg) {
            String response="";
            Log.d("MM ","started check operation");
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_CHECK);
            PropertyInfo proHId = new PropertyInfo();
            proHId.setName("housingid");
            proHId.setValue(Common.HOUSING_ID);
            proHId.namespace = Common.NAMESPACE;
            request.addProperty(proHId);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE transport = new HttpTransportSE(Common.URL);
            try {
                transport.call(SOAP_ACTION_CHECK, envelope);
                SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
                response=resultsString.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            try {
                JSONObject jUp = new JSONObject(response);
                // Boolean.parseBoolean is true only for "true" in any letter case, so any other
                // value, such as "1", counts as not updated.
                boolean bout =Boolean.parseBoolean(jUp.getString("outupdated"));
                boolean bbln = Boolean.parseBoolean(jUp.getString("blnupdated"));
                if(bout && bbln){
                    String logged = sp.getString(Common.SP_LOGGED_USER, "");
                    Log.d("MM: logged - ",logged);
                    if (!logged.equals("")) {
                        Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
                        i.putExtra("fromlogin",1);
                        startActivity(i);
                        finish();
                    }
                }else{
                    DoSchedularOperation scop = new DoSchedularOperation();
                    scop.execute();
                }
            }catch (Exception ex){Log.d("MM ",ex.toString());}

        }
    }

    /**
     * Sends the housing id under the update action and ignores the reply; the dashboard opens only
     * when a user is saved in preferences.
     */
    private class DoSchedularOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... arg) {
            String response="";
            Log.d("MM"," schedular started");
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_UPDATE);
            PropertyInfo proHId = new PropertyInfo();
            proHId.setName("housingid");
            proHId.setValue(Common.HOUSING_ID);
            proHId.namespace = Common.NAMESPACE;
            request.addProperty(proHId);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE transport = new HttpTransportSE(Common.URL);
            try {
                transport.call(SOAP_ACTION_UPDATE, envelope);
                SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
                response=resultsString.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            try {

                // An empty preference value means no login is stored, so nothing happens and the
                // login form stays.
                String logged = sp.getString(Common.SP_LOGGED_USER, "");
                if(!logged.equals("")){
                    Intent i = new Intent(getApplicationContext(),DashboardActivity.class);
                    i.putExtra("fromlogin",1);
                    startActivity(i);
                    finish();
                }
            }catch (Exception ex){Log.d("MM ",ex.toString());}

        }
    }

    /**
     * Takes the mobile number, then the token, and sends them under the update action.
     */
    private class UpdateTokenOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... arg) {
            String response="";
            String mobileno = arg[0];
            String token = arg[1];
            Log.d("MM"," schedular started ");
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_UPDATE);
            PropertyInfo proMobile = new PropertyInfo();
            proMobile.setName("mobile");
            proMobile.setValue(String.valueOf(mobileno));
            proMobile.namespace = Common.NAMESPACE;
            request.addProperty(proMobile);
            PropertyInfo proprotk = new PropertyInfo();
            proprotk.setName("token");
            proprotk.setValue(String.valueOf(token));
            proprotk.namespace = Common.NAMESPACE;
            request.addProperty(proprotk);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE transport = new HttpTransportSE(Common.URL);
            try {
                transport.call(SOAP_ACTION_UPDATE, envelope);
                SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
                response=resultsString.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            try {
                // The response is not read, so the dashboard opens even after a failed or empty
                // reply.
                Intent i = new Intent(getApplicationContext(),DashboardActivity.class);
                i.putExtra("fromlogin",1);
                startActivity(i);
                finish();
            }catch (Exception ex){Log.d("MM ",ex.toString());}

        }
    }
}
