/*
 * Lets the logged-in user change their password through a SOAP call. onCreate reads the user id
 * and housing id from shared preferences and the "PARENT" extra. The save button checks that the
 * new and confirm fields match and starts DoChangePasswordOperation, which sends the request off
 * the UI thread. Cancel, back and a successful save all use parentView to choose between
 * MyProfileActivity and SettingsActivity, then finish this activity.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ChangePasswordActivity extends MainActivity implements View.OnClickListener  {

    private static final String SOAP_ACTION = "http://tempuri.org/DoChangePassword";
    private static final String METHOD_NAME = "DoChangePassword";

    SharedPreferences sp;
    /**
     * User id taken from the stored logged-in user JSON; sent as the userid request property.
     */
    int loggeduserid=0;
    /**
     * Housing id from preferences, 0 when none is stored; sent as the housingid request property.
     */
    int loggedhousingid=0;
    /**
     * Screen that opened this one. Only "myprofile" leads back to MyProfileActivity; any other
     * value, including this empty default when the intent has no extras, leads to
     * SettingsActivity.
     */
    String parentView="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_changepassword, frameLayout);

        Button bsave = (Button) findViewById(R.id.btncpsave);
        bsave.setOnClickListener(this);
        Button bcancel = (Button) findViewById(R.id.btncpcancel);
        bcancel.setOnClickListener(this);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

       //get logged in userid
        String json = sp.getString(Common.SP_LOGGED_USER, "");
        Log.d("MM:",json);
        Gson gson = new Gson();
        // The preference holds the whole user as JSON, so Gson maps it onto User before UserID can
        // be read.
        User objuser = gson.fromJson(json,User.class);
        loggeduserid = objuser.UserID;

        //get housing id
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);

        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            parentView = extras.getString("PARENT");
        }
        Log.d("MM","p view-"+parentView);
    }

    /**
     * Save starts the change; cancel returns to the parent screen chosen from parentView and
     * finishes this activity so it leaves the back stack.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btncpsave:
                DoChangePassword();
                break;
            case R.id.btncpcancel:
                Intent intent;
                if(parentView.equals("myprofile"))
                    intent = new Intent(ChangePasswordActivity.this, MyProfileActivity.class);
                else
                    intent = new Intent(ChangePasswordActivity.this, SettingsActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Starts the request only when new and confirm match exactly, by case-sensitive String.equals;
     * the old password is not checked here and is left to the server. The argument order matters,
     * because doInBackground reads params[0] as the old password and params[1] as the new one.
     */
    private void DoChangePassword()
    {
        String oldpass = ((EditText) findViewById(R.id.etcpoldpwd)).getText().toString();
        String newpass = ((EditText) findViewById(R.id.etcpnewpwd)).getText().toString();
        String confirmpass = ((EditText) findViewById(R.id.etcpconfirmpwd)).getText().toString();

        if(newpass.equals(confirmpass))
        {
            new DoChangePasswordOperation().execute(oldpass,newpass);
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Wrong confirm password", Toast.LENGTH_LONG).show();
        }

    }

    private void ClearForm()
    {
        ((EditText) findViewById(R.id.etcpoldpwd)).setText("");
        ((EditText) findViewById(R.id.etcpnewpwd)).setText("");
        ((EditText) findViewById(R.id.etcpconfirmpwd)).setText("");
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the parent screen is started explicitly and finish
        // removes this activity, the same routing the cancel button uses.
        super.onBackPressed();
        
        if (parentView.equals("myprofile"))
        {
            startActivity(new Intent(getApplicationContext(), MyProfileActivity.class));
        }else
        {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        }

        finish();
        
    }

    /**
     * Runs the change-password SOAP call off the UI thread. onPreExecute shows the shared progress
     * dialog and onPostExecute dismisses it before acting on the reply text.
     */
    private class DoChangePasswordOperation extends AsyncTask<String, Void, String> {

        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ChangePasswordActivity.this,
                    "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Set to an error message when the call throws, so a failed call shows that message.
            String response_result = "";

            String oldpwd = params[0];
            String newpwd = params[1];

            Log.d("MM: ", "id-"+loggeduserid);

            // Properties are added in this order, each qualified with Common.NAMESPACE: housingid,
            // userid, oldpwd, newpwd.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo prop1 = new PropertyInfo();
            prop1.setName("housingid");
            prop1.setValue(loggedhousingid);
            prop1.namespace=Common.NAMESPACE;
            request.addProperty(prop1);

            PropertyInfo prop2 = new PropertyInfo();
            prop2.setName("userid");
            prop2.setValue(loggeduserid);
            prop2.namespace=Common.NAMESPACE;
            request.addProperty(prop2);

            PropertyInfo prop3 = new PropertyInfo();
            prop3.setName("oldpwd");
            prop3.setValue(String.valueOf(oldpwd));
            prop3.namespace=Common.NAMESPACE;
            request.addProperty(prop3);

            PropertyInfo prop4 = new PropertyInfo();
            prop4.setName("newpwd");
            prop4.setValue(String.valueOf(newpwd));
            prop4.namespace=Common.NAMESPACE;
            request.addProperty(prop4);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // SOAP 1.1 envelope with ksoap2's dotNet flag, which encodes the body in the style
            // .NET web services expect.
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            SoapPrimitive response;
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The reply must be a single primitive value; any other shape makes the cast throw
                // and ends in the catch below.
                response = (SoapPrimitive) envelope.getResponse();
                response_result = response.toString();
                System.out.println("Response::" + response.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
                response_result = "Could not change password. Please try again.";
            }
            return response_result;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            comPDialog.dismiss();

            // Success is recognised only by the reply text "SAVED", in any case, so "saved" also
            // matches. Any other text, whether a server message or the error text set in
            // doInBackground, is shown as a toast and the form stays open.
            if (result.toUpperCase().equals("SAVED")) {

                Toast.makeText(getApplicationContext(), "Password Changed",
                        Toast.LENGTH_LONG).show();

                Intent intent;
                if(parentView.equals("myprofile"))
                {
                    intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                    startActivity(intent);
                }else{
                    intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                }
                finish();

            } else {

                Toast.makeText(getApplicationContext(), result,
                        Toast.LENGTH_LONG).show();
            }
        }
    }


}
