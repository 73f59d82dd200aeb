/*
 * Lets a housing edit its parking types and charges through a SOAP service. On creation it reads
 * the logged housing id from default shared preferences and starts a fetch task, whose JSON reply
 * populateList turns into one editable row per parking type. Pressing save reads every row back
 * into ParkingSettingModel objects, serializes them to JSON in datatosave, and starts a save task
 * that sends it with the housing id. A reply of "saved" shows a toast and runs the fetch again.
 * Each task shows the progress dialog held in comPDialog while it runs.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ParkingSettingsActivity extends MainActivity implements View.OnClickListener {

    private static final String SOAP_ACTION_SAVE = "http://tempuri.org/SaveParkingSettingsForHousing";
    private static final String METHOD_NAME_SAVE = "SaveParkingSettingsForHousing";
    private static final String METHOD_NAME = "GetParkingSettingsForHousing";
    LinearLayout linearLayout;
    LayoutInflater commoninflater;
    private static final String SOAP_ACTION = "http://tempuri.org/GetParkingSettingsForHousing";

    SharedPreferences sp;
    /**
     * Sent as the housingid parameter in both requests; stays 0 when preferences hold no logged
     * housing.
     */
    int loggedhousingid = 0;

    /**
     * DoSave fills this just before starting the save task, and that task's doInBackground reads
     * it, so it must be set before execute.
     */
    String datatosave="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_parkingsettings, contentFrameLayout);

        // Inflater for the per-type rows that populateList builds.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        Button btnsave = (Button) findViewById(R.id.parksett_btn_save);
        btnsave.setOnClickListener(this);

        // Initial load; rows appear only after the service replies.
        new FetchParkingTypesOperation().execute();
    }

    /**
     * Rebuilds the rows from a JSON array reply. Old rows are removed first, so an empty or
     * non-JSON reply (such as "" after a failed fetch) makes JSONArray throw, the exception is
     * ignored, and the list stays empty.
     */
    private void populateList(String result) {
        try{
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.parksett_linlayout);
            linearLayout.removeAllViews();
            JSONArray ja = new JSONArray(result);
            if (ja.length() > 0) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    Gson gson = new Gson();
                    // Fields map by name, e.g.
                    // {"ParkingId":3,"ParkingType":"Car","ParkingCharge":50} gives a row showing
                    // "Car" and "50.0".
                    ParkingSettingModel obj = gson.fromJson(jo.toString(), ParkingSettingModel.class);

                    View viewset = commoninflater.inflate(R.layout.layout_parkingsettings, null);
                    EditText et_type = (EditText)viewset.findViewById(R.id.parksett_et_type);
                    et_type.setText(obj.ParkingType);
                    // The ParkingId is kept as the type field's tag (an Integer) so DoSave can
                    // send it back with the edited row.
                    et_type.setTag(obj.ParkingId);

                    EditText et_charge = (EditText)viewset.findViewById(R.id.parksett_et_charge);
                    // A null charge shows as an empty field, which DoSave turns back into null.
                    et_charge.setText(obj.ParkingCharge == null ? "" : ""+obj.ParkingCharge);

                    linearLayout.addView(viewset);
                }
            }

        }catch(Exception e){}
    }

    private class FetchParkingTypesOperation extends AsyncTask<String, Void, String>
    {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Modal, indeterminate dialog; onPostExecute dismisses it.
            comPDialog = ProgressDialog.show(ParkingSettingsActivity.this, "", "Please wait...", true);
        }

        /**
         * Runs off the UI thread. Returns the reply text, or "" when the call or the cast fails,
         * which populateList then treats as no data.
         */
        protected String doInBackground(String... args)
        {
            String result = "" ;
            //Create the SOAP request object
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("housingid");
            pi1.setValue(loggedhousingid);
            pi1.namespace = Common.NAMESPACE;
            request.addProperty(pi1);

            //Create the SOAP envelope object
            SoapSerializationEnvelope envelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Uses ksoap2's .NET encoding for the request.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            //Create the http transport object, with the destination URL
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try
            {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The service answers with one primitive string holding the JSON array.
                SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
                result=resultsString.toString();
                System.out.println("Response::"+resultsString.toString());
            }
            catch (Exception e)
            {
                System.out.println("Error"+e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so populateList may touch views.
            populateList(result);

            comPDialog.dismiss();
        }
    }

    private class SaveParkingTypesOperation extends AsyncTask<String, Void, String>
    {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ParkingSettingsActivity.this, "", "Please wait...", true);
        }

        /**
         * Sends two parameters, housingid and value (the JSON list from DoSave), and returns the
         * reply text or "" on any failure.
         */
        protected String doInBackground(String... args)
        {
            String result = "" ;
            //Create the SOAP request object
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SAVE);
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("housingid");
            pinfo.setValue( loggedhousingid);
            pinfo.namespace = Common.NAMESPACE;
            request.addProperty(pinfo);

            Log.e("MM", "datatosave-" + datatosave);
            pinfo = new PropertyInfo();
            pinfo.setName("value");
            pinfo.setValue(String.valueOf(datatosave));
            pinfo.namespace = Common.NAMESPACE;
            request.addProperty(pinfo);

            //Create the SOAP envelope object
            SoapSerializationEnvelope envelope =new  SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            envelope.dotNet=true;

            //Create the http transport object, with the destination URL
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try
            {
                androidHttpTransport.call(SOAP_ACTION_SAVE, envelope);
                SoapPrimitive resultsString = (SoapPrimitive)envelope.getResponse();
                result=resultsString.toString();
                System.out.println("Response::"+resultsString.toString());
            }
            catch (Exception e)
            {
                System.out.println("Error"+e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("MM", "result-" + result);

            comPDialog.dismiss();

            // Case-insensitive match. Any other reply, including "" after a failure, only closes
            // the dialog, with no message.
            if(result.toLowerCase().equals("saved")){
                Toast toast = Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG );
                toast.show();

                // Reloads from the server so the rows show what was stored.
                new FetchParkingTypesOperation().execute();
            }
        }
    }


    /**
     * Turns each row back into a ParkingSettingModel, keeping row order. Empty fields keep their
     * defaults: ParkingId 0, ParkingType and ParkingCharge null. HousingId is never set here, so
     * every entry carries 0; the housing travels as its own SOAP parameter.
     */
    private void DoSave(){

        List<ParkingSettingModel> pslist=new ArrayList<ParkingSettingModel>();

        LinearLayout ll=(LinearLayout) findViewById(R.id.parksett_linlayout);

        for(int i=0;i<ll.getChildCount();i++) {
            View rowview = ll.getChildAt(i);

            ParkingSettingModel psobj=new ParkingSettingModel();

            EditText ettype = (EditText) rowview.findViewById(R.id.parksett_et_type);
            if(ettype.getTag()!=null && !ettype.getTag().toString().equals("")){
                // The tag was set from an int, so a tag of 3 parses back to 3; rows without a tag
                // keep 0.
                psobj.ParkingId=Integer.parseInt(ettype.getTag().toString());
            }
            if(ettype.getText() !=null && !ettype.getText().toString().equals("")){
                psobj.ParkingType=ettype.getText().toString();
            }

            EditText etcharge = (EditText) rowview.findViewById(R.id.parksett_et_charge);
            if(etcharge.getText()!=null && !etcharge.getText().toString().equals("")){
                // Charge text must parse as a double ("50" becomes 50.0); parseDouble throws
                // otherwise.
                psobj.ParkingCharge=Double.parseDouble(etcharge.getText().toString());
            }

            pslist.add(psobj);
        }

        Gson gson = new Gson();
        // Gson leaves null fields out by default, so a row with only a type gives
        // {"HousingId":0,"ParkingId":0,"ParkingType":"Bike"}.
        datatosave = gson.toJson(pslist);

        // datatosave is already assigned, so the background task reads the finished JSON.
        new SaveParkingTypesOperation().execute();

    }
    @Override
    public void onClick(View v) {
        // Only the save button is handled here.
        if(v.getId()==R.id.parksett_btn_save){
            DoSave();
        }
    }
}
