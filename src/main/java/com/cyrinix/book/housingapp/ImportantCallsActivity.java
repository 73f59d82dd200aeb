/*
 * Lists the service or emergency phone numbers of the logged user's housing, picked by the "mode"
 * extra ("S" or "E"). onCreate reads the housing id and role code from shared preferences and
 * starts the matching AsyncTask. That task calls one SOAP method with the housing id and gets back
 * a JSON string. It hands the string to populateServiceList, which rebuilds linearLayout as a
 * header plus one row per entry, each with a call button and, for role 1 only, an edit button. The
 * add and edit buttons open ManageImpCallsActivity with "impmode" and finish this screen, and back
 * returns to DashboardActivity.
 */
package com.cyrinix.book.housingapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ImportantCallsActivity extends MainActivity {

    // For getting list of service numbers
    private static final String SOAP_ACTION_SERVICE = "http://tempuri.org/GetServiceCalls";
    /**
     * The method name builds the SoapObject in GetServicesOperation, and the action string goes
     * with it to HttpTransportSE.call; the emergency pair below is used the same way by
     * GetEmergencyOperation.
     */
    private static final String METHOD_NAME_SERVICE = "GetServiceCalls";

    // For getting list of emergency numbers
    private static final String SOAP_ACTION_EMERGENCY = "http://tempuri.org/GetEmergencyCalls";
    private static final String METHOD_NAME_EMERGENCY = "GetEmergencyCalls";

    /**
     * Sent as the "housingid" SOAP parameter; 0 when the preference key is missing.
     */
    int loggedhousingid = 0;
    /**
     * Role code 1 is the only value that keeps the edit buttons visible, and the add button in
     * emergency mode; 0 when the key is missing.
     */
    int loggeduserrole = 0;


    /**
     * Set in onCreate and used by populateServiceList for the header and every row, so it must be
     * set before either task finishes.
     */
    LayoutInflater commoninflater; //commoninflater - object for reference to phone's specific layout
    LinearLayout linearLayout;

    /**
     * "S" selects service numbers and "E" emergency numbers; with no extras it stays "" and no
     * list is requested.
     */
    String strmode = "";

    SharedPreferences sp; //sp-object for reference to shared preferences - data stored as "key-pair" values

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Navigation dwawer
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // findViewById finds content_frame only because super.onCreate has already set a layout
        // that contains it; this screen's own layout is inflated inside that frame.
        getLayoutInflater().inflate(R.layout.activity_importantcalls, frameLayout);

        Bundle bundle = getIntent().getExtras();

        if (!(bundle == null)) {
            strmode = bundle.getString("mode");
        }

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);
        loggeduserrole = sp.getInt(Common.SP_LOGGED_USER_ROLECODE,0);

        // Add button
        Button btnnewimpcall = (Button) findViewById(R.id.btnnewimpcall);
        // Passes the current mode as "impmode" so the manage screen knows which list a new number
        // belongs to, then finishes; the list is rebuilt when this activity is started again.
        btnnewimpcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("impmode", strmode.trim());
                Intent intent = new Intent(getApplicationContext(), ManageImpCallsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });

        // In case of emergency conacts, Add button should be invisible for non-president
        if (strmode.equals("E")) {
            // The add button is hidden only in emergency mode; in service mode every role sees it.
            if (loggeduserrole!=1) {
                btnnewimpcall.setVisibility(View.GONE);
            }
        }

        linearLayout = (LinearLayout) findViewById(R.id.linimportantcalls); //layout-refers to parent layout to be populated with child layouts

        // At most one task runs; any other mode leaves the list area as the layout defines it.
        if (strmode.equals("S")) new GetServicesOperation().execute();
        else if (strmode.equals("E")) new GetEmergencyOperation().execute();
    }

    /**
     * Parses response as a JSON array of ImportantCalls and rebuilds linearLayout from it; mode
     * picks the heading, which name field is shown and passed to the editor, and the call icon.
     */
    private void populateServiceList(String response, final String mode) {
        if (mode.equals("S")) ((TextView) findViewById(R.id.tvcallheading)).setText("Service Numbers");
        else if (mode.equals("E")) ((TextView) findViewById((R.id.tvcallheading))).setText("Emergency Numbers");

        //Tag/table for listing contacts
        linearLayout.setVisibility(View.VISIBLE);

        // One params object is shared by the header and every row, so all get the same top and
        // bottom margins (pixels, as LayoutParams margins are).
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 15;
        params.bottomMargin = 10;

        //Clear existing view
        linearLayout.removeAllViews();

        //Add header
        final View header = commoninflater.inflate(R.layout.listlayout, null);
        TextView tv;

        // The header reuses the row layout: the Flat and Amount columns are hidden and Phone is
        // shown, matching what each row sets below.
        tv = (TextView) header.findViewById(R.id.listtv1);
        tv.setText("Name");
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setTextColor(getResources().getColor(R.color.white)); //heading color

        tv = (TextView) header.findViewById(R.id.listtv2);
        tv.setText("Flat");
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setVisibility(View.GONE);

        tv = (TextView) header.findViewById(R.id.listtv3);
        tv.setText("Amount");
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setVisibility(View.GONE);

        tv = (TextView) header.findViewById(R.id.listtv4);
        tv.setText("Phone");
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the slot's space, so the header keeps room where each
        // row has its edit button.
        final ImageView imv = (ImageView) header.findViewById(R.id.listiv);
        imv.setVisibility(View.INVISIBLE);

        final TextView tvaction = (TextView) header.findViewById(R.id.listtv_action);
        tvaction.setVisibility(View.VISIBLE);
        tvaction.setTypeface(tvaction.getTypeface(), Typeface.BOLD);
        tvaction.setTextColor(getResources().getColor(R.color.white));


        header.setBackgroundColor(getResources().getColor(R.color.deeporange));
        linearLayout.addView(header, params);

        try {
            //Convert json to object list
            List<ImportantCalls> arrayList = new ArrayList<ImportantCalls>();
            Type listType = new TypeToken<ArrayList<ImportantCalls>>() {
            }.getType();
            // If the call failed the response is "", Gson returns null, and size() throws into the
            // catch at the end, leaving only the header.
            arrayList = (List<ImportantCalls>) new Gson().fromJson(response, listType);

            int tot = arrayList.size();
            Log.d("MM:","tot - "+tot);
            // An empty JSON array makes get(0) throw, which the outer catch logs, so no rows are
            // added and only the header shows.
            Log.d("MM:","E "+arrayList.get(0).EmergencyName);
            Log.d("MM:","S "+arrayList.get(0).ServiceName);

            //Add each row
            for (int i = 0; i < arrayList.size(); i++) {
                // Final so each row's click listeners capture their own entry.
                final ImportantCalls objimp = arrayList.get(i);

                final View view = commoninflater.inflate(R.layout.listlayout, null);

                if (mode.equals("S")) {
                    ((TextView) view.findViewById(R.id.listtv1)).setText(objimp.ServiceName); //name
                }
                else if (mode.equals("E")) {
                    ((TextView) view.findViewById(R.id.listtv1)).setText(objimp.EmergencyName); //name
                }

                (view.findViewById(R.id.listtv2)).setVisibility(View.GONE); //flat
                (view.findViewById(R.id.listtv3)).setVisibility(View.GONE); //amount

                ((TextView) view.findViewById(R.id.listtv4)).setText(objimp.Phone); //phone
                (view.findViewById(R.id.listtv4)).setVisibility(View.VISIBLE);

                final ImageButton edit = (ImageButton) view.findViewById(R.id.listiv);//edit button
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v7) {
                        // The editor gets the name for the current mode, the phone, the record Id
                        // and the mode; passing Id is what separates editing an entry from the add
                        // button, which sends only "impmode".
                        Bundle bundle = new Bundle();
                        if (mode.equals("S")) {
                            bundle.putString("impname", objimp.ServiceName);
                        }
                        else if (mode.equals("E")) {
                            bundle.putString("impname", objimp.EmergencyName);
                        }
                        bundle.putString("impphone", objimp.Phone);
                        bundle.putInt("impid", objimp.Id);
                        bundle.putString("impmode", mode.trim());

                        Intent intent = new Intent(getApplicationContext(), ManageImpCallsActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                });

                // Service rows get the plain call icon and emergency rows the emergency icon; both
                // buttons dial the same way.
                final ImageButton call = (ImageButton) view.findViewById(R.id.btnphcall);//call button
                if (mode.equals("S")) {
                    call.setImageDrawable(getResources().getDrawable(R.drawable.call));
                }
                else if (mode.equals("E")) {
                    call.setImageDrawable(getResources().getDrawable(R.drawable.emergency_icon20));
                }
                call.setVisibility(View.VISIBLE);
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call directly; without the call-phone permission
                        // startActivity throws SecurityException, which is only logged, so the tap
                        // does nothing visible.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + objimp.Phone));
                        try {
                            Log.d("MM:", "call permission granted");
                            startActivity(intent);
                        } catch (SecurityException e) {
                            Log.d("MM:", "call error - " + e.toString());
                        }
                    }
                });


                // Unlike the add button, row edit buttons are hidden for every role but 1 in both
                // modes.
                if (loggeduserrole!=1) {
                    edit.setVisibility(View.GONE);
                }

                linearLayout.addView(view, params);
            }
        } catch (Exception e) {
            Log.d("MM:", "error1 " + e.toString());
        }
    }

    /**
     * Fetches the service list; the result reaches populateServiceList with mode "S".
     */
    private class GetServicesOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // comPDialog is shown here and dismissed at the end of onPostExecute, so the two must
            // stay paired.
            comPDialog = ProgressDialog.show(ImportantCallsActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Stays "" if the call throws, so onPostExecute always gets a non-null string.
            String result = "";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SERVICE);

            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // No type adornments, implicit types and dotNet mode make ksoap2 send the housingid
            // parameter in the plain form a .NET SOAP service reads.
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_SERVICE, envelope);

                // The service's answer is expected as one string holding the JSON; any other
                // response type throws ClassCastException and result stays "".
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

            Log.d("MM:","result - "+response);

            // Exceptions are swallowed so the progress dialog is still dismissed below.
            try {
                populateServiceList(response, "S");
            }
            catch(Exception e) {

            }

            comPDialog.dismiss();
        }
    }

    /**
     * Same flow as GetServicesOperation but calls the emergency method and renders with mode "E".
     */
    private class GetEmergencyOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ImportantCallsActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_EMERGENCY);

            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_EMERGENCY, envelope);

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

            try {
                populateServiceList(response, "E");
            }
            catch(Exception e) {

            }

            comPDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; DashboardActivity is then started explicitly instead of
        // returning to whatever screen was below.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
        finish();
    }
}
