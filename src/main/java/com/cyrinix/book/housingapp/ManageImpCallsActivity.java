/*
 * Lets a user edit one service or emergency contact and sends it to a SOAP web service. onCreate
 * reads the mode ("S" or "E"), the record id and the prefilled name and phone from the intent, and
 * reads the housing id from default shared preferences. Save builds an ImportantCalls entry,
 * checks it, serializes the list to JSON and hands it to one of two AsyncTasks chosen by mode.
 * Each task shows a progress dialog, posts the housing id and JSON off the main thread, then
 * reopens ImportantCallsActivity with its mode and finishes. Cancel and Back reopen that list the
 * same way.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ManageImpCallsActivity extends MainActivity implements View.OnClickListener {
    /**
     * "S" for service contacts, "E" for emergency calls; it stays empty when the intent has no
     * extras, so no heading is set and a save never sends anything.
     */
    String mode = "";
    /**
     * Read once in onCreate, defaulting to 0; it is sent both inside each JSON entry and as the
     * separate housingid SOAP parameter.
     */
    int loggedhousingid=0;
    /**
     * Id of the contact being edited, from the "impid" extra; Bundle.getInt gives 0 when that key
     * is absent.
     */
    int editid=0;
    /**
     * Serialized whole on each save, so it carries every entry added and not removed since the
     * activity was created.
     */
    List<ImportantCalls> lstimpcalls=new ArrayList<ImportantCalls>();


    //service calls soap
    private static final String SOAP_ACTION_S = "http://tempuri.org/UpdateServiceContacts";
    private static final String METHOD_NAME_S = "UpdateServiceContacts";

    //emergency calls soap
    private static final String SOAP_ACTION_E = "http://tempuri.org/UpdateEmergencyCalls";
    private static final String METHOD_NAME_E = "UpdateEmergencyCalls";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_manageimpcalls, frameLayout);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid=sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        Bundle extras = getIntent().getExtras();
        // Without extras the form starts empty and mode keeps its empty default.
        if(extras!=null){
            mode=extras.getString("impmode");
            Log.d("MM:","b mode-"+mode);
            editid=extras.getInt("impid");
            String sname=extras.getString("impname");
            String sphone=extras.getString("impphone");
            ((EditText)findViewById(R.id.etservname)).setText(sname);
            ((EditText)findViewById(R.id.etservno)).setText(sphone);
        }

        Log.d("MM:","o mode-"+mode);
        // Only the heading depends on mode here; any other value leaves the layout's own text.
        if (mode.equals("S")){
            ((TextView)findViewById(R.id.tvimphead)).setText("Service Contact Detail");
        }else if (mode.equals("E")){
            ((TextView)findViewById(R.id.tvimphead)).setText("Emergency Calls Detail");

        }



        ((Button)findViewById(R.id.btnimpcallsave)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnimpcallcancel)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnimpcallcancel:
                // Cancel sends nothing; it reopens the list with the current mode so the same
                // category shows, and finish() keeps this form off the back stack.
                Intent intent=new Intent(this,ImportantCallsActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("mode",mode);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.btnimpcallsave:
                DoSave();
                break;

        }
    }

    private void DoSave() {
        // A fresh entry is built from the form on each tap; the name goes into ServiceName for "S"
        // or EmergencyName for "E", and the other name field stays unset.
        ImportantCalls call=new ImportantCalls();
        call.Phone=((EditText)findViewById(R.id.etservno)).getText().toString();
        if (mode.equals("S")){
            call.ServiceName=((EditText)findViewById(R.id.etservname)).getText().toString();
        }else if (mode.equals("E")){
            call.EmergencyName=((EditText)findViewById(R.id.etservname)).getText().toString();
        }
        call.HousingId=loggedhousingid;
        call.Id=editid;
        lstimpcalls.add(call);
        Gson gson = new Gson();
        // Gson turns the list into a JSON array, here one object with Phone, the set name field,
        // HousingId and Id, since Gson skips null fields by default. The string is built before
        // the check below and is simply dropped when the entry is rejected.
        String jstr=gson.toJson(lstimpcalls);
        Log.d("MM:","jstr "+jstr);
        Log.d("MM:","mode - "+mode);
        // Any mode other than "E", including the empty default, checks the service name; with mode
        // "" neither field was set, so name is null and the save is refused.
        String name = mode.equals("E") ? call.EmergencyName : call.ServiceName;
        // An empty phone or name only shows a toast, drops the entry from the list and sends
        // nothing. Whitespace-only text passes this check.
        if(call.Phone==null || call.Phone.equals("") || name==null || name.equals("")){
            // Removing the entry keeps a rejected contact out of a later save's JSON.
            lstimpcalls.remove(call);
            Toast.makeText(getApplicationContext(), "All fields are mandatory", Toast.LENGTH_LONG).show();
        } else {
            // Both branches send the same JSON string; only the web method and the list mode
            // afterwards differ.
            if(mode.equals("S")){
                new SaveServicesOperation().execute(jstr);
            }else if(mode.equals("E")){
                new SaveEmergencyOperation().execute(jstr);
            }
        }

    }

    /**
     * onPreExecute opens the progress dialog on the UI thread, doInBackground makes the
     * UpdateServiceContacts call off it, and onPostExecute closes the dialog and returns to the
     * service contact list.
     */
    private class SaveServicesOperation extends AsyncTask<String, Void, String> {

        int connstat;

        @Override
        protected String doInBackground(String... params) {

            // Stays empty when the call or the cast below throws, since the exception is only
            // printed.
            String response = "";
            String values=params[0];
            // The request carries two parameters, housingid and the JSON string as values, each
            // qualified with Common.NAMESPACE.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_S);

            PropertyInfo param1 = new PropertyInfo();
            param1.setName("housingid");
            param1.setValue(loggedhousingid);

            param1.namespace= Common.NAMESPACE;
            request.addProperty(param1);

            PropertyInfo param2 = new PropertyInfo();
            param2.setName("values");
            param2.setValue(String.valueOf(values));

            param2.namespace= Common.NAMESPACE;
            request.addProperty(param2);

            SoapSerializationEnvelope soapEnvelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // SOAP 1.1 envelope with dotNet on, no adornments and implicit types, so the
            // parameters go out without xsi:type attributes.
            soapEnvelope.setAddAdornments(false);
            soapEnvelope.implicitTypes=true;
            soapEnvelope.setOutputSoapObject(request);
            soapEnvelope.dotNet  = true;


            HttpTransportSE androidHttpTransport =
                    new HttpTransportSE(Common.URL);
            try {


                // Blocking HTTP POST to Common.URL with the SOAPAction header; it is allowed only
                // because doInBackground runs off the main thread.
                androidHttpTransport.call(SOAP_ACTION_S,
                        soapEnvelope);
                // Get the response
                SoapPrimitive resultString =
                        (SoapPrimitive) soapEnvelope.getResponse();
                response = resultString.toString();
                System.out.println("Response::"+ resultString.toString());
            } catch (Exception e) {

                System.out.println("Error"+ e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            Log.d("MM:","result - "+result);
            // comPDialog holds the dialog opened in onPreExecute, which AsyncTask runs before
            // doInBackground and this method.
            comPDialog.dismiss();
            // The result is only logged; this toast and the return to the list follow whatever
            // result holds.
            Toast.makeText(getApplicationContext(), "Saved Successfully", Toast.LENGTH_LONG).show();
            Intent intent1=new Intent(getApplicationContext(),ImportantCallsActivity.class);
            Bundle bundle=new Bundle();
            // Fixed to "S" to match this operation instead of reading the mode field.
            bundle.putString("mode","S");
            intent1.putExtras(bundle);
            startActivity(intent1);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ManageImpCallsActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Same steps as SaveServicesOperation, but it calls UpdateEmergencyCalls and returns to the
     * list with mode "E".
     */
    private class SaveEmergencyOperation extends AsyncTask<String, Void, String> {

        int connstat;

        @Override
        protected String doInBackground(String... params) {

            String response = "";
            String values=params[0];
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_E);

            PropertyInfo param1 = new PropertyInfo();
            param1.setName("housingid");
            param1.setValue(loggedhousingid);

            param1.namespace= Common.NAMESPACE;
            request.addProperty(param1);

            PropertyInfo param2 = new PropertyInfo();
            param2.setName("values");
            param2.setValue(String.valueOf(values));

            param2.namespace= Common.NAMESPACE;
            request.addProperty(param2);

            SoapSerializationEnvelope soapEnvelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setAddAdornments(false);
            soapEnvelope.implicitTypes=true;
            soapEnvelope.setOutputSoapObject(request);
            soapEnvelope.dotNet  = true;


            HttpTransportSE androidHttpTransport =
                    new HttpTransportSE(Common.URL);
            try {


                androidHttpTransport.call(SOAP_ACTION_E,
                        soapEnvelope);
                // Get the response
                SoapPrimitive resultString =
                        (SoapPrimitive) soapEnvelope.getResponse();
                response = resultString.toString();
                System.out.println("Response::"+ resultString.toString());
            } catch (Exception e) {

                System.out.println("Error"+ e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            Log.d("MM:","result - "+result);
            comPDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Saved Successfully", Toast.LENGTH_LONG).show();
            Intent intent1=new Intent(getApplicationContext(),ImportantCallsActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("mode","E");
            intent1.putExtras(bundle);
            startActivity(intent1);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ManageImpCallsActivity.this, "", "Please wait...", true);
        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity by default; the list is then started with
        // the current mode, so Back reopens the same category.
        super.onBackPressed();
        Intent intent1=new Intent(this,ImportantCallsActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("mode",mode);
        intent1.putExtras(bundle);
        startActivity(intent1);
        finish();
    }
}
