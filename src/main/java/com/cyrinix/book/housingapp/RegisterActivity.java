/*
 * Runs the housing registration screen: DoRegister reads and checks the form, serializes it to
 * JSON with Gson, and starts CheckDuplicateAndSendOTP, whose SOAP reply either explains why
 * registration cannot go on or is taken as the one-time code and opens a code-entry dialog. A
 * typed code that matches starts SaveOtherIncomeListOperation, which sends the stored JSON to the
 * registration method and, on a reply starting with S#, shows a final dialog leading back to
 * LoginActivity. Each AsyncTask builds its own ksoap2 request off the UI thread and handles the
 * reply on it. The tasks share the progress dialog comPDialog1, the dialog fields and the strings
 * jsonstring, mobtosend, opttosend and OTP_senttouser, so earlier steps must set them first:
 * ResendOTPOperation and DoOTPVerifyOperation write to cv_msg, which exists only once the
 * code-entry dialog has been built.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each service call pairs a method name, used to build the SoapObject request, with the
     * matching SOAP action passed to HttpTransportSE.call.
     */
    private static final String METHOD_NAME = "RegisterHousingNew";
    private static final String SOAP_ACTION = "http://tempuri.org/RegisterHousingNew";
    private static final String METHOD_NAME_CHKDUP_SEND_OTP = "CheckDuplicateAndSendOTP";
    private static final String SOAP_ACTION_CHKDUP_SEND_OTP = "http://tempuri.org/CheckDuplicateAndSendOTP";
    private static final String METHOD_NAME_RESEND_OTP = "ResendOTP";
    private static final String SOAP_ACTION_RESEND_OTP = "http://tempuri.org/ResendOTP";
    private static final String METHOD_NAME_OTP = "VerifyOTPFromAppRegister";
    private static final String SOAP_ACTION_OTP = "http://tempuri.org/VerifyOTPFromAppRegister";
    /**
     * Reassigned by every task's onPreExecute and dismissed in that task's onPostExecute;
     * onDestroy also dismisses it if a task is still showing it.
     */
    ProgressDialog comPDialog1;
    LayoutInflater commoninflater;

    /**
     * alertDialog holds the latest dialog built by CheckDuplicateAndSendOTP, which on the normal
     * path is the code-entry dialog that later steps dismiss; alertmsg holds the final
     * confirmation dialog.
     */
    AlertDialog alertDialog, alertmsg;
    /**
     * Message line inside the code-entry dialog; it is null until that dialog is built, yet the
     * resend and verify tasks write to it.
     */
    TextView cv_msg;
    boolean verificationdone;

    Dialog dialog;

    /**
     * jsonstring is the form as JSON, mobtosend the admin mobile, opttosend the code the user
     * typed, and OTP_senttouser the code taken from the duplicate-check reply.
     */
    String jsonstring = "",opttosend="", mobtosend="", OTP_senttouser ="";
    private final String download_link
            = "https://play.google.com/store/apps/details?id=com.cyrinix.book.housingapp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Used to inflate the alert and code-entry layouts for the dialogs that the tasks build.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialog = new Dialog(RegisterActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button btnregsubmit = (Button) findViewById(R.id.btnregister);
        btnregsubmit.setOnClickListener(this);

        Button btncancel = (Button)findViewById(R.id.btnregcancel);
        btncancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent mainIntent = null;
        switch (view.getId()) {
            case R.id.btnregister:
                DoRegister();
                break;
            case R.id.btnregcancel:
                // Cancel opens LoginActivity and finishes this screen, so Back does not return
                // here.
                mainIntent = new Intent(this, LoginActivity.class);
                startActivity(mainIntent);
                finish();
                break;
        }
    }

    /**
     * Collects the form into a HousingDtl and validates it on the UI thread. Only when every check
     * passes does it store the JSON and start the duplicate check, passing the mobile and then the
     * email as the task arguments.
     */
    public void DoRegister()
    {
        HousingDtl hdetails = new HousingDtl();
        hdetails.HousingName = Common.FormatString(((EditText)findViewById(R.id.reghousingname)).getText());
        hdetails.HAddress = Common.FormatString(((EditText)findViewById(R.id.regaddress)).getText());
        hdetails.City = Common.FormatString(((EditText)findViewById(R.id.regcity)).getText());
        hdetails.Pincode = Common.FormatString(((EditText)findViewById(R.id.regpincode)).getText());
        hdetails.MaxUsers = Common.FormatInt(((EditText)findViewById(R.id.regtotflat)).getText().toString());

        hdetails.ref_AdminName = Common.FormatString(((EditText)findViewById(R.id.regadminname)).getText());
        hdetails.ref_AdminMobile = Common.FormatString(((EditText)findViewById(R.id.regadminmobile)).getText());
        hdetails.ref_AdminEmail = Common.FormatString(((EditText)findViewById(R.id.regadminemail)).getText());

        // Saved before validation, so mobtosend holds the last typed mobile even when the checks
        // fail; the resend and verify tasks send this value later.
        mobtosend = hdetails.ref_AdminMobile;

        String msgshow = "";
        boolean proceedtoregister = true;
        // The email format check runs first. If any field is also blank, the mandatory-field
        // message below overwrites its text: a blank email fails the pattern and then the blank
        // check, so the user sees only the mandatory-field message.
        if (!Patterns.EMAIL_ADDRESS.matcher(hdetails.ref_AdminEmail).matches()) {
            msgshow = "wrong email format";
            proceedtoregister = false;
        }
        // A flat count of 0 is treated the same as a blank field.
        if(hdetails.HousingName.equals("") || hdetails.HAddress.equals("") || hdetails.City.equals("")
                || hdetails.Pincode.equals("")
                || hdetails.MaxUsers == 0
                || hdetails.ref_AdminName.equals("") || hdetails.ref_AdminMobile.equals("") || hdetails.ref_AdminEmail.equals("") )
        {
            msgshow= "All fields are mandatory. Fill them up.";
            proceedtoregister = false;
        }
        if(proceedtoregister) {
            Gson gson = new Gson();
            // Kept in a field because the registration task sends it later, only after the code
            // has been confirmed.
            jsonstring = gson.toJson(hdetails);
            Log.e("MM", "regjson-" + jsonstring);
            // doInBackground reads the arguments by position: index 0 is the mobile and index 1 is
            // the email.
            new CheckDuplicateAndSendOTP().execute(hdetails.ref_AdminMobile, hdetails.ref_AdminEmail);
        }else
        {
            Toast.makeText(getApplicationContext(), msgshow, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the typed code with the stored code using exact String.equals, so surrounding
     * spaces or a different case make the check fail.
     */
    private Boolean VerifyOTP(String otp_provided)
    {
        Boolean retval = false;
        if(otp_provided.equals(OTP_senttouser))
        {
            retval = true;
        }
        return  retval;
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, LoginActivity is started explicitly, so Back from this
        // screen lands on the login screen.
        super.onBackPressed();
        Intent mainIntent = null;
        mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog that is still showing, so the activity's window is not
        // leaked when it dies during a call.
        if (comPDialog1 != null && comPDialog1.isShowing()) comPDialog1.dismiss();
        super.onDestroy();
    }

    /**
     * Sends the typed code and the mobile to the verification method. On a reply without
     * notverified, it replaces the code-entry dialog with a completion dialog.
     */
    private class DoOTPVerifyOperation extends AsyncTask<String, Void, String> {
        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog1 = ProgressDialog.show(RegisterActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... paramArgs) {

            String resp = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_OTP);

            PropertyInfo pi0 = new PropertyInfo();
            pi0.setName("otp");
            pi0.setValue(String.valueOf(opttosend));
            pi0.namespace =Common.NAMESPACE;
            request.addProperty(pi0);

            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("mobno");
            pi1.setValue(String.valueOf(mobtosend));
            pi1.namespace =Common.NAMESPACE;
            request.addProperty(pi1);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Switches ksoap2 to its encoding for .NET SOAP services; every task here uses the
            // same setting.
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_OTP, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                resp = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error"+e);
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Log.e("MM", "otp-" + response);
            // Only replies that contain notverified keep the dialog open. Any other reply,
            // including the empty string left by a failed call, takes the completion path.
            if(response.contains("notverified"))
            {
                cv_msg.setText("OTP not verified. Try again.");
                cv_msg.setVisibility(View.VISIBLE);
            }else {
                // alertDialog here is the code-entry dialog built in CheckDuplicateAndSendOTP, so
                // this step relies on that dialog already existing.
                alertDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                View confirmview = commoninflater.inflate(R.layout.layout_alert, null);
                TextView tv = (TextView) confirmview.findViewById(R.id.tvalert);
                tv.setText("Registration and Mobile verification completed. Email sent to registered emailid. Please verify to start using the app.");
                tv.setTextColor(getResources().getColor(R.color.green));
                Button ok = (Button) confirmview.findViewById(R.id.btnalertok);
                Button cancel = (Button) confirmview.findViewById(R.id.btnalertcancel);
                cancel.setVisibility(View.GONE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mainIntent = null;
                        mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                });
                alertDialogBuilder.setView(confirmview);
                alertmsg = alertDialogBuilder.create();
                // Outside taps do not close the confirmation, which leaves OK as the way on to
                // LoginActivity.
                alertmsg.setCanceledOnTouchOutside(false);
                alertmsg.show();
                // The window size is set after show(), widening the dialog to the screen width
                // while its height follows its content.
                alertmsg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            comPDialog1.dismiss();
        }
    }

    /**
     * Asks the resend method to send the code again, passing the mobile and the code already held,
     * and reports the result in cv_msg.
     */
    private class ResendOTPOperation extends AsyncTask<String, Void, String> {
        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog1 = ProgressDialog.show(RegisterActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... paramArgs) {

            String resp = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_RESEND_OTP);

            PropertyInfo pi0 = new PropertyInfo();
            pi0.setName("mobno");
            pi0.setValue(String.valueOf(mobtosend));
            pi0.namespace =Common.NAMESPACE;
            request.addProperty(pi0);

            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("otp");
            pi1.setValue(String.valueOf(OTP_senttouser));
            pi1.namespace =Common.NAMESPACE;
            request.addProperty(pi1);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_RESEND_OTP, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                resp = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error"+e);
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Log.e("MM", "otp-" + response);
            // Any non-empty reply counts as success. The text colour changes only on success, so a
            // failure message keeps whatever colour cv_msg already has.
            if(response.equals("")) {
                cv_msg.setText("Could not resend the code. Try again.");
            }else {
                cv_msg.setText("The code has been resent");
                cv_msg.setTextColor(getResources().getColor(R.color.green));
            }
            comPDialog1.dismiss();
        }
    }

    /**
     * Carries out the registration itself by sending jsonstring as the single datajson parameter;
     * it is started only after the typed code matches.
     */
    private class SaveOtherIncomeListOperation extends AsyncTask<String, Void, String> {
        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog1 = ProgressDialog.show(RegisterActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... paramArgs) {

            String resp = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo pi0 = new PropertyInfo();
            Log.e("MM", "save-" + jsonstring);
            pi0.setName("datajson");
            pi0.setValue(String.valueOf(jsonstring));
            pi0.namespace =Common.NAMESPACE;
            request.addProperty(pi0);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                resp = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error"+e);
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Log.e("MM", "got-" + response);
            // Success is detected only by the case-sensitive S# prefix. Every other reply,
            // including an empty one, shows the failure toast and leaves the code-entry dialog
            // open for another try.
            if(response.startsWith("S#"))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                View confirmview = commoninflater.inflate(R.layout.layout_alert, null);
                confirmview.setBackgroundColor(getResources().getColor(R.color.msgbg));
                TextView tv = (TextView) confirmview.findViewById(R.id.tvalert);
                tv.setText("Just one step left. An email has been sent to registered emailid. Please verify your Email id to start using the app.");
                tv.setTextColor(getResources().getColor(R.color.deeporange));
                Button ok = (Button) confirmview.findViewById(R.id.btnalertok);
                Button cancel = (Button) confirmview.findViewById(R.id.btnalertcancel);
                cancel.setVisibility(View.GONE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mainIntent = null;
                        mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        // The login screen receives backfromreg = 1. Both the confirmation and the
                        // code-entry dialog are dismissed before leaving, so neither outlives the
                        // activity.
                        mainIntent.putExtra("backfromreg", 1);
                        alertmsg.dismiss();
                        alertDialog.dismiss();
                        startActivity(mainIntent);
                        finish();
                    }
                });
                alertDialogBuilder.setView(confirmview);
                alertmsg = alertDialogBuilder.create();
                alertmsg.setCanceledOnTouchOutside(false);
                alertmsg.show();
                alertmsg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }else {
                Toast.makeText(getApplicationContext(), "Registration failed. Try again.", Toast.LENGTH_LONG).show();
            }
            comPDialog1.dismiss();
        }
    }

    /**
     * First network step: checks the mobile and email for duplicates and, on the normal path,
     * receives the code that was sent.
     */
    private class CheckDuplicateAndSendOTP extends AsyncTask<String, Void, String> {
        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog1 = ProgressDialog.show(RegisterActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... paramArgs) {

            String resp = "";
            // Expects two arguments in a fixed order, mobile then email, as DoRegister passes
            // them.
            String mob = paramArgs[0];
            String eml = paramArgs[1];

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_CHKDUP_SEND_OTP);
            PropertyInfo pi0 = new PropertyInfo();
            pi0.setName("mob");
            pi0.setValue(String.valueOf(mob));
            pi0.namespace =Common.NAMESPACE;
            request.addProperty(pi0);

            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("eml");
            pi1.setValue(String.valueOf(eml));
            pi1.namespace =Common.NAMESPACE;
            request.addProperty(pi1);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            // The call and the cast share one try. A network error, or a reply that is not a
            // SoapPrimitive, leaves resp empty, which onPostExecute reports as a connection
            // failure.
            try {
                androidHttpTransport.call(SOAP_ACTION_CHKDUP_SEND_OTP, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                resp = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception e) {
                System.out.println("Error"+e);
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Log.e("MM", "got-" + response);
            // Replies are tested in order, case-insensitively, for duplicate, expired and pending,
            // so a reply containing more than one of these words takes the first matching branch.
            // Each of these branches shows an information dialog whose OK only dismisses it.
            if(response.toLowerCase().contains("duplicate")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                View confirmview = commoninflater.inflate(R.layout.layout_alert, null);
                TextView tv = (TextView) confirmview.findViewById(R.id.tvalert);
                tv.setText("Duplicate mobile / Email not allowed.");
                Button ok = (Button) confirmview.findViewById(R.id.btnalertok);
                // OK dismisses through the alertDialog field, which is assigned below before the
                // dialog can be tapped.
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                Button cancel = (Button) confirmview.findViewById(R.id.btnalertcancel);
                cancel.setVisibility(View.GONE);
                alertDialogBuilder.setView(confirmview);
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }else if(response.toLowerCase().contains("expired")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                View confirmview = commoninflater.inflate(R.layout.layout_alert, null);
                TextView tv = (TextView) confirmview.findViewById(R.id.tvalert);
                tv.setText("You are already registered with this Mobile number. Please login to SmartKhata app with your login credentials.");
                Button ok = (Button) confirmview.findViewById(R.id.btnalertok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                Button cancel = (Button) confirmview.findViewById(R.id.btnalertcancel);
                cancel.setVisibility(View.GONE);
                alertDialogBuilder.setView(confirmview);
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }else if(response.toLowerCase().contains("pending")) {
                String email = "";
                String[] retarr = null;
                // The email is the second ~-separated part: a reply pending~X shows X, and a reply
                // with no ~ shows empty quotes.
                retarr = response.split("~");
                if (retarr.length > 1) {
                    email = retarr[1];
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                View confirmview = commoninflater.inflate(R.layout.layout_alert, null);
                TextView tv = (TextView) confirmview.findViewById(R.id.tvalert);
                tv.setText("You are already registered with this Mobile number. But email '" + email + "' verification is pending. Please verify your email to use the app.");
                Button ok = (Button) confirmview.findViewById(R.id.btnalertok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                Button cancel = (Button) confirmview.findViewById(R.id.btnalertcancel);
                cancel.setVisibility(View.GONE);
                alertDialogBuilder.setView(confirmview);
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }else if(response.equals("")) {
                Toast.makeText(getApplicationContext(), "Could not connect. Try again.", Toast.LENGTH_LONG).show();
            }else if(!response.contains("sendfail"))
            {
                // The service returns the OTP it sent; it is checked locally before registering
                OTP_senttouser = response;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                View confirmview = commoninflater.inflate(R.layout.layout_editname, null);
                // cv_msg is assigned here, and the resend and verify tasks rely on this
                // assignment.
                cv_msg = (TextView) confirmview.findViewById(R.id.ednmmsgtop);
                cv_msg.setVisibility(View.VISIBLE);
                final EditText eteditvalue = (EditText) confirmview.findViewById(R.id.eteditvalue);
                // Opens a numeric keyboard for entering the code.
                eteditvalue.setInputType(InputType.TYPE_CLASS_NUMBER);
                Button ok = (Button) confirmview.findViewById(R.id.btneditsave);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty entry only shows a toast and keeps the dialog open.
                        opttosend = Common.FormatString(eteditvalue.getText());
                        if(opttosend.equals("")) {
                            Toast.makeText(getApplicationContext(), "Enter Otp", Toast.LENGTH_LONG).show();
                        }else
                        {
                            // A mismatch keeps the dialog open with a message. A match starts the
                            // registration task, and this dialog stays open until that task's
                            // success dialog is confirmed.
                            if(!VerifyOTP(opttosend)) {
                                cv_msg.setText("OTP does not match");
                            }else{
                                new SaveOtherIncomeListOperation().execute();
                            }
                        }
                    }
                });
                final TextView btnotpresend = (TextView) confirmview.findViewById(R.id.ednresend);
                btnotpresend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The resend link hides itself on its first tap, so this dialog allows
                        // only one resend request.
                        btnotpresend.setVisibility(View.GONE);
                        new ResendOTPOperation().execute();
                    }
                });

                alertDialogBuilder.setView(confirmview);
                alertDialog = alertDialogBuilder.create();
                alertDialog.setTitle("Enter OTP");
                // Outside taps do not close the code dialog, so the entered value and the resend
                // link stay available.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            // Runs on every branch and closes the progress dialog opened in onPreExecute.
            comPDialog1.dismiss();
        }
    }

}
