/*
 * Lets a user view and edit a housing's residence types and exchanges them with a SOAP web
 * service. Each type has a name, a fixed or per-square-foot charge and five report permissions.
 * onCreate starts FetchResTypeListOperation, and populateList turns its JSON reply into one
 * inflated row per type inside linearLayout. Each row's permission button carries a ResidenceType
 * as its tag, which PopupPermissions edits in place. AddNewRow appends blank rows, and SaveData
 * gathers the rows and tags into jsonstring before SaveResTypeListOperation posts them. Successful
 * save and delete replies carry the refreshed list, which goes back through populateList, while
 * globchargetype ties the two radio buttons to the charge field each row shows.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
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

public class ResTypeListActivity extends MainActivity implements View.OnClickListener {
    /**
     * Default shared preferences, read once in onCreate for the logged-in housing id.
     */
    SharedPreferences sp;
    /**
     * Housing id sent as "housingid" in all three web calls; it stays 0 when the preference was
     * never stored.
     */
    int loggedhousingid = 0;
    /**
     * Current charge type, Common.RES_TYPE_FIXED or Common.RES_TYPE_SQFT. The radio listeners and
     * populateList set it, and OnOffInflatedViews reads it to pick the charge field each row
     * shows.
     */
    String globchargetype = "";
    //JSON manipulation
    String jsonstring;

    /**
     * Holds one restypelayout row per residence type; SaveData and OnOffInflatedViews walk its
     * children by index and expect every child to contain the row's fields.
     */
    LinearLayout linearLayout;
    /**
     * Permission dialog built by PopupPermissions; kept as a field so the close icon's listener
     * can dismiss it.
     */
    Dialog dialog; //permission
    /**
     * Inflater for rows and alert views; assigned in onCreate before any row is built.
     */
    LayoutInflater commoninflater;

    Context context;

    //Webservices
    private static final String METHOD_NAME = "GetResTypes";
    /**
     * Each method name pairs with the SOAP action of the same suffix below. The fetch, save and
     * delete tasks use the plain, _SAVE and _DEL pairs respectively.
     */
    private static final String METHOD_NAME_SAVE = "SaveFlatMaintanance";
    private static final String METHOD_NAME_DEL = "DeleteResTypes";

    private static final String SOAP_ACTION = "http://tempuri.org/GetResTypes";
    private static final String SOAP_ACTION_SAVE = "http://tempuri.org/SaveFlatMaintanance";
    private static final String SOAP_ACTION_DEL = "http://tempuri.org/DeleteResTypes";


    /**
     * Inflates the screen, restores the housing id, wires the save and add buttons, defaults the
     * charge type to fixed and then starts the first load. The list stays invisible until
     * populateList or AddNewRow shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Content of the drawer added here
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The layout goes into content_frame, found after super.onCreate, so the base activity's
        // own layout stays around it.
        getLayoutInflater().inflate(R.layout.activity_restypelist, frameLayout);

        commoninflater = (LayoutInflater)getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference yields 0, which is then sent as housingid.
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);

        linearLayout = (LinearLayout)findViewById(R.id.reslistdata);
        linearLayout.setVisibility(View.INVISIBLE);

        Button btnsave = (Button)findViewById(R.id.btnSaveResTypeData);
        btnsave.setOnClickListener(this);

        Button addrestp = (Button)findViewById(R.id.btnaddrestp);
        addrestp.setOnClickListener(this);

        commoninflater = (LayoutInflater) ResTypeListActivity.this.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final RadioButton rdosqft = (RadioButton)findViewById(R.id.restp_sqft);
        final RadioButton rdofixed = (RadioButton)findViewById(R.id.restp_fixed);

        // Fixed is the starting choice; populateList later flips the radios if the server reports
        // the square-foot type.
        rdofixed.setChecked(true);
        final TextView tvsqft = (TextView)findViewById(R.id.tvsqftcharge);
        tvsqft.setVisibility(View.GONE);
        globchargetype = Common.RES_TYPE_FIXED;

        // Acts only when this button ends up checked, so clicking the already chosen one just
        // reapplies the same state. globchargetype is set first because OnOffInflatedViews reads
        // it to switch every existing row; the info text and icon show only for the square-foot
        // type.
        rdofixed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdofixed.isChecked()) {
                    globchargetype = Common.RES_TYPE_FIXED;
                    TextView tvfix = (TextView) findViewById(R.id.tvfixcharge);
                    tvfix.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) findViewById(R.id.tvsqftcharge);
                    tv.setVisibility(View.GONE);
                    TextView infoview = (TextView) findViewById(R.id.tvreslist_info);
                    infoview.setVisibility(View.GONE);
                    ImageView infoicon = (ImageView) findViewById(R.id.iconresinfo);
                    infoicon.setVisibility(View.GONE);

                    //Show inflated textbox
                    OnOffInflatedViews();
                }
            }
        });

        rdosqft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdosqft.isChecked()) {
                    globchargetype = Common.RES_TYPE_SQFT;
                    TextView tv = (TextView)findViewById(R.id.tvsqftcharge);
                    tv.setVisibility(View.VISIBLE);
                    TextView tvfix = (TextView)findViewById(R.id.tvfixcharge);
                    tvfix.setVisibility(View.GONE);
                    TextView infoview = (TextView)findViewById(R.id.tvreslist_info);
                    infoview.setVisibility(View.VISIBLE);
                    ImageView infoicon = (ImageView)findViewById(R.id.iconresinfo);
                    infoicon.setVisibility(View.VISIBLE);

                    //Show inflated textbox
                    OnOffInflatedViews();
                }
            }
        });


        // Started last, so the radios, labels and listeners exist when populateList updates them.
        new FetchResTypeListOperation().execute();

    }

    /**
     * Shows one charge field per row: rtype_charge for fixed, rtype_sqft_charge for square-foot.
     * With any other value in globchargetype the rows are left as they are. The hidden field keeps
     * its text, and SaveData still reads both.
     */
    private void OnOffInflatedViews(){
        LinearLayout listlayout = (LinearLayout) findViewById(R.id.reslistdata);
        int childcount = listlayout.getChildCount();
        if(childcount > 0){
            for (int i =0;i<childcount;i++){
                View child = listlayout.getChildAt(i);
                if(globchargetype.equals(Common.RES_TYPE_FIXED)){
                    EditText rchrg = (EditText)child.findViewById(R.id.rtype_charge);
                    rchrg.setVisibility(View.VISIBLE);
                    EditText rsqftchrg = (EditText)child.findViewById(R.id.rtype_sqft_charge);
                    rsqftchrg.setVisibility(View.GONE);
                }else if(globchargetype.equals(Common.RES_TYPE_SQFT)){
                    EditText rchrg = (EditText)child.findViewById(R.id.rtype_charge);
                    rchrg.setVisibility(View.GONE);
                    EditText rsqftchrg = (EditText)child.findViewById(R.id.rtype_sqft_charge);
                    rsqftchrg.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Rebuilds all rows from a reply shaped like {"reses":[{...},...]}. Each entry needs id, the
     * five boolean report flags, rtype, delpossib, chargetype and charge; sqftcharge is optional.
     * A missing required key throws, and the catch ends with a message instead of a crash.
     */
    private void populateList(String result){
        linearLayout.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Two pixels of space above each row.
        lp.topMargin = 2;

        // Views are cleared before parsing. An empty or unreadable result, such as "" after a
        // failed call, therefore leaves an empty list and a message. A parse error part way
        // through keeps the rows added so far.
        linearLayout.removeAllViews();

        try{
            JSONObject jobject = new JSONObject(result);
            Log.d("MM: stat jobj - ", jobject.toString());
            // An empty "reses" array gives a visible but empty list and no message.
            JSONArray jsonArray = jobject.getJSONArray("reses");

            //looping through records.
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject node = jsonArray.getJSONObject(i);
                Log.e("MM:", "stat node obj -" + node.toString());

                final View v = commoninflater.inflate(R.layout.restypelayout, null);
                // Row view ids are the array index (0, 1, 2 ...), not the residence type id; rows
                // from AddNewRow get no id.
                v.setId(i);
                // Becomes the tag of the permission and delete buttons. PopupPermissions edits it
                // and SaveData copies its flags, so it carries permission changes until the next
                // save.
                final ResidenceType itmrtype = new ResidenceType();

                itmrtype.ResidenceTypeID = node.getInt("id");
                itmrtype.AllowPmtRpt = node.getBoolean("pmtrpt");
                itmrtype.AllowExpRpt = node.getBoolean("exprpt");
                itmrtype.AllowOutRpt = node.getBoolean("outrpt");
                itmrtype.AllowYrlyRpt = node.getBoolean("yrlyrpt");
                itmrtype.AllowIncExpRpt = node.getBoolean("incexprpt");
                itmrtype.ResidenceTypeName = node.getString("rtype");

                itmrtype.DeletePossible = node.getBoolean("delpossib");

                //Charge type
                String strchrgtype = node.getString("chargetype");
                itmrtype.ChargeType = node.getString("chargetype");

                // Final copy of the id for the click listeners below; getString turns a numeric id
                // such as 7 into "7", which parseInt reads back as 7.
                final Integer tpid = Integer.parseInt(node.getString("id"));

                //Res Types data
                TextView tv = (TextView)v.findViewById(R.id.rtype_id);
                tv.setText(node.getString("id"));
                // The id sits in an invisible TextView so SaveData can read it back; rows from
                // AddNewRow carry "0" here.
                tv.setVisibility(View.INVISIBLE);

                EditText ev = (EditText)v.findViewById(R.id.rtype_name);
                ev.setText(node.getString("rtype"));

                EditText ecv = (EditText)v.findViewById(R.id.rtype_charge);
                ecv.setText(node.getString("charge"));
                ecv.setInputType(InputType.TYPE_CLASS_NUMBER);

                ecv = (EditText)v.findViewById(R.id.rtype_sqft_charge);
                // optString keeps a row loadable when the reply has no sqftcharge key, leaving the
                // field empty, which SaveData sends as 0.0.
                ecv.setText(node.optString("sqftcharge",""));

                //permission button
                ImageButton ibtnedit = (ImageButton)v.findViewById(R.id.ibtneditperm);
                ibtnedit.setVisibility(View.VISIBLE);
                // The permission button gets a listener for every row, including rows the server
                // marks as not deletable.
                ibtnedit.setTag(itmrtype);
                ibtnedit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupPermissions(tpid,v);
                    }
                });

                // Only rows with delpossib true get a visible delete button with a listener.
                if(itmrtype.DeletePossible) {
                    //delete button
                    ImageButton ibtndel = (ImageButton)v.findViewById(R.id.ibtn_rtype_del);
                    ibtndel.setVisibility(View.VISIBLE);
                    ibtndel.setTag(itmrtype);
                    ibtndel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DoDelete(tpid,v);
                        }
                    });
                }

                // An empty chargetype keeps the previous value, and a non-empty one replaces it.
                // If entries disagree, the last non-empty one decides the radios and the field
                // shown in later rows, while earlier rows keep the state set when they were added.
                if(!strchrgtype.equals("")){
                    globchargetype = strchrgtype;
                }

                //Charge type association
                if(globchargetype.equals(Common.RES_TYPE_FIXED)){
                    // Radios, column labels and the info text are set once per row, so after the
                    // loop they match the last row's charge type.
                    RadioButton rdofix = (RadioButton)findViewById(R.id.restp_fixed);
                    rdofix.setChecked(true);
                    RadioButton rdosq = (RadioButton)findViewById(R.id.restp_sqft);
                    rdosq.setChecked(false);
                    TextView tvfix = (TextView)findViewById(R.id.tvfixcharge);
                    tvfix.setVisibility(View.VISIBLE);
                    TextView tvsq = (TextView)findViewById(R.id.tvsqftcharge);
                    tvsq.setVisibility(View.GONE);

                    EditText etcfx = (EditText)v.findViewById(R.id.rtype_sqft_charge);
                    etcfx.setVisibility(View.GONE);

                    etcfx = (EditText)v.findViewById(R.id.rtype_charge);
                    etcfx.setVisibility(View.VISIBLE);

                    //Info
                    TextView infoview = (TextView)findViewById(R.id.tvreslist_info);
                    infoview.setVisibility(View.GONE);
                    ImageView infoicon = (ImageView)findViewById(R.id.iconresinfo);
                    infoicon.setVisibility(View.GONE);

                }else if(globchargetype.equals(Common.RES_TYPE_SQFT)){
                    RadioButton rdofix = (RadioButton)findViewById(R.id.restp_fixed);
                    rdofix.setChecked(false);
                    RadioButton rdosq = (RadioButton)findViewById(R.id.restp_sqft);
                    rdosq.setChecked(true);
                    TextView tvsq = (TextView)findViewById(R.id.tvsqftcharge);
                    tvsq.setVisibility(View.VISIBLE);
                    TextView tvfix = (TextView)findViewById(R.id.tvfixcharge);
                    tvfix.setVisibility(View.GONE);

                    EditText etcfx = (EditText)v.findViewById(R.id.rtype_sqft_charge);
                    etcfx.setVisibility(View.VISIBLE);

                    etcfx = (EditText)v.findViewById(R.id.rtype_charge);
                    etcfx.setVisibility(View.GONE);

                    //Info
                    TextView infoview = (TextView)findViewById(R.id.tvreslist_info);
                    infoview.setVisibility(View.VISIBLE);
                    ImageView infoicon = (ImageView)findViewById(R.id.iconresinfo);
                    infoicon.setVisibility(View.VISIBLE);
                }

                // A row is added only after all its fields parse, so a failing entry leaves no
                // half-built row; earlier rows stay.
                linearLayout.addView(v,lp);


            }
        } catch(Exception e){
            // Reached both for "" from a failed call and for malformed JSON.
            Toast.makeText(getApplicationContext(), "Unable to load residence types", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the residence types of loggedhousingid. It returns "" when the call or the response
     * cast fails, and populateList turns that into an empty list and a message.
     */
    private class FetchResTypeListOperation extends AsyncTask<String, Void, String> {

        int connstat ;

        @Override
        protected String doInBackground(String... params) {

            // Builds the HTTP request and invokes the target
            String result ="";

            // The only parameter is housingid. With dotNet set on the envelope, ksoap2 encodes the
            // request in the form .NET services expect.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo propertyInfo=new PropertyInfo();
            propertyInfo.setName("housingid");//Define the variable name in the function
            propertyInfo.setValue(loggedhousingid);//Define value for variable
            propertyInfo.namespace = Common.NAMESPACE;
            request.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // A reply that is not a SoapPrimitive throws ClassCastException here, and the
                // catch turns it into "".
                SoapPrimitive  resSoap =(SoapPrimitive)envelope.getResponse();
                result = resSoap.toString();

                System.out.println("Response::"+resSoap.toString());

            } catch (Exception e) {
                System.out.println("Error"+e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so populateList can touch views; the progress dialog is
            // dismissed after the rows are built.
            populateList(result);

            comPDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate, non-cancelable progress dialog, stored in comPDialog so onPostExecute
            // can dismiss it.
            comPDialog = ProgressDialog.show(ResTypeListActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Posts the rows collected by SaveData. It reads jsonstring, so SaveData assigns it before
     * calling execute. The reply is handed to populateList, so it is read as a list in the fetch
     * format.
     */
    private class SaveResTypeListOperation extends AsyncTask<String, Void, String> {

        int connstat ;

        @Override
        protected String doInBackground(String... params) {

            // Builds the HTTP request and invokes the target
            String result ="";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SAVE);

            PropertyInfo propertyInfo=new PropertyInfo();
            propertyInfo.setName("housingid");//Define the variable name in the function
            propertyInfo.setValue(loggedhousingid);//Define value for variable
            propertyInfo.namespace = Common.NAMESPACE;
            request.addProperty(propertyInfo);

            propertyInfo=new PropertyInfo();
            propertyInfo.setName("values");//Define the variable name in the function
            // A JSON array with one object per row that had a name, as built by Gson in SaveData.
            propertyInfo.setValue(String.valueOf(jsonstring));//Define value for variable
            propertyInfo.namespace = Common.NAMESPACE;
            request.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_SAVE, envelope);

                SoapPrimitive  resSoap =(SoapPrimitive)envelope.getResponse();
                result = resSoap.toString();

                System.out.println("Response::"+resSoap.toString());

            } catch (Exception e) {
                System.out.println("Error"+e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("MM:", "result " + result);

            // An empty reply keeps the rows exactly as the user left them, so edits are not lost
            // on a failed save.
            if (result.equals("")) {
                comPDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Save failed", Toast.LENGTH_LONG).show();
                return;
            }

            // Rebuilding from the reply replaces the id-0 rows from AddNewRow with whatever ids
            // the reply carries.
            populateList(result);

            comPDialog.dismiss();

            Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ResTypeListActivity.this, "", "Please wait...", true);
        }

    }

    /**
     * Deletes one type by id and redraws the list from the reply; params[0] is the id as text.
     */
    private class DeleteResTypeOperation extends AsyncTask<String, Void, String> {

        int connstat ;

        @Override
        protected String doInBackground(String... params) {

            // Builds the HTTP request and invokes the target
            String result ="";

            // params[0] comes from DoDelete's Integer.toString, so "12" is read back as 12.
            int restpid = Integer.parseInt(params[0]);

            Log.e("MM", "restpid-" + restpid);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DEL);

            PropertyInfo propertyInfo=new PropertyInfo();
            propertyInfo.setName("housingid");//Define the variable name in the function
            propertyInfo.setValue(loggedhousingid);//Define value for variable
            propertyInfo.namespace = Common.NAMESPACE;
            request.addProperty(propertyInfo);

            propertyInfo=new PropertyInfo();
            propertyInfo.setName("rtypeid");//Define the variable name in the function
            propertyInfo.setValue(restpid);//Define value for variable
            propertyInfo.namespace = Common.NAMESPACE;
            request.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_DEL, envelope);

                SoapPrimitive  resSoap =(SoapPrimitive)envelope.getResponse();
                result = resSoap.toString();

                System.out.println("Response::"+resSoap.toString());

            } catch (Exception e) {
                System.out.println("Error"+e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("MM:", "result " + result);
            // As with saving, an empty reply leaves the current rows untouched.
            if (result.equals("")) {
                comPDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Delete failed", Toast.LENGTH_LONG).show();
                return;
            }
            // The reply is read as a full list, so the deleted row disappears only if the server
            // leaves it out.
            populateList(result);

            comPDialog.dismiss();

            Toast.makeText(getApplicationContext(), "Deleted Successfully", Toast.LENGTH_LONG).show();


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ResTypeListActivity.this, "", "Please wait...", true);
        }

    }

    /**
     * Asks for confirmation, then deletes the type held in the clicked button's tag. The id
     * argument is not used; the tag's ResidenceTypeID is.
     */
    private void DoDelete(Integer id, View v){
        final ResidenceType itmrtype = (ResidenceType) v.getTag();
        AlertDialog.Builder altbuilder = new AlertDialog.Builder(this);
        final View alertview = commoninflater.inflate(R.layout.layout_alert, null);
        TextView tv = (TextView) alertview.findViewById(R.id.tvalert);

        tv.setText("Are you sure to Delete?");

        final Button actionok = (Button) alertview.findViewById(R.id.btnalertok);
        actionok.setText("Yes");
        actionok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling Yes stops a second tap from starting another delete before the dialog
                // closes.
                actionok.setEnabled(false);

                // The list changes only when this task's reply arrives, after the dialog has
                // closed.
                new DeleteResTypeOperation().execute(Integer.toString(itmrtype.ResidenceTypeID));

                alertDialog.dismiss();
            }
        });

        Button actioncancel = (Button) alertview.findViewById(R.id.btnalertcancel);
        actioncancel.setText("No");
        actioncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        altbuilder.setView(alertview);

        alertDialog = altbuilder.create();
        alertDialog.show();
        // Width is set after show, when the dialog's window exists, so the alert spans the screen
        // width.
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        // Only the save and add buttons register this listener; the other views use their own.
        switch (v.getId()){
            case R.id.btnSaveResTypeData:
                SaveData();
                break;
            case R.id.btnaddrestp:
                AddNewRow();
                break;


        }
    }

    /**
     * Appends a blank row for a new type: hidden id "0", empty name and charges, a fresh
     * ResidenceType tag for permissions and no delete button. Which charge field shows follows the
     * checked radio.
     */
    public void AddNewRow(){
        LinearLayout ll = linearLayout;
        ll.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 2;

        ResidenceType itmrtype = new ResidenceType();

        View v = commoninflater.inflate(R.layout.restypelayout, null);

        TextView tv = (TextView)v.findViewById(R.id.rtype_id);
        tv.setText("0");
        tv.setVisibility(View.INVISIBLE);

        EditText ev = (EditText)v.findViewById(R.id.rtype_name);
        ev.setText("");

        EditText ecv = (EditText)v.findViewById(R.id.rtype_charge);
        ecv.setText("");
        ecv.setInputType(InputType.TYPE_CLASS_NUMBER);

        ecv = (EditText)v.findViewById(R.id.rtype_sqft_charge);
        ecv.setText("");

        //permission button
        ImageButton ibtnedit = (ImageButton)v.findViewById(R.id.ibtneditperm);
        ibtnedit.setVisibility(View.VISIBLE);
        ibtnedit.setTag(itmrtype);
        // 0 is passed as the dialog id since the type has no server id yet.
        ibtnedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupPermissions(0,v);
            }
        });

        //set inflated views Visible or Gone
        RadioButton rdosqft = (RadioButton)findViewById(R.id.restp_sqft);
        // If neither radio is checked, both fields keep the layout's defaults.
        if(rdosqft.isChecked()){
            EditText edt = (EditText) v.findViewById(R.id.rtype_sqft_charge);
            edt.setVisibility(View.VISIBLE);
            edt = (EditText) v.findViewById(R.id.rtype_charge);
            edt.setVisibility(View.GONE);
        }else{
            RadioButton rdofixed = (RadioButton)findViewById(R.id.restp_fixed);
            if(rdofixed.isChecked()){
                EditText edt = (EditText) v.findViewById(R.id.rtype_sqft_charge);
                edt.setVisibility(View.GONE);
                edt = (EditText) v.findViewById(R.id.rtype_charge);
                edt.setVisibility(View.VISIBLE);
            }
        }

        ll.addView(v,lp);

    }

    /**
     * Gathers every row with a non-empty name into ResidenceType objects, serialises them into
     * jsonstring and starts the save task. Rows with an empty name are left out, so three rows
     * with one blank name send two objects. If no row has a name, an empty array is sent.
     */
    public void SaveData(){
        LinearLayout ll = linearLayout;
        TextView tvitemprd;
        EditText ecrtypenm, ecrtypech, ecrtypesqftch;


        //Json
        List arr = new ArrayList();
        ResidenceType resdata;

        //resolve the view level
        for(int i=0; i < ll.getChildCount(); i++) {

            View v = ll.getChildAt(i);

            EditText etrn = (EditText) v.findViewById(R.id.rtype_name);
            if(etrn.getText() != null && !etrn.getText().toString().equals("")){
                resdata = new ResidenceType();

                tvitemprd = (TextView) v.findViewById(R.id.rtype_id);
                // "0" for rows from AddNewRow, otherwise the id loaded from the server.
                resdata.ResidenceTypeID = Integer.parseInt(tvitemprd.getText().toString());

                ecrtypenm = (EditText) v.findViewById(R.id.rtype_name);
                resdata.ResidenceTypeName = ecrtypenm.getText().toString();

                EditText etch = (EditText) v.findViewById(R.id.rtype_charge);
                if(etch.getText() != null && !etch.getText().toString().equals("")){
                    ecrtypech = (EditText) v.findViewById(R.id.rtype_charge);
                    // The fixed charge is read as an int, so "1500" gives 1500; an empty field
                    // gives 0.
                    resdata.FlatCharge = Integer.parseInt(ecrtypech.getText().toString());
                }
                else{
                    resdata.FlatCharge = 0;
                }

                etch = (EditText) v.findViewById(R.id.rtype_sqft_charge);
                if(etch.getText() != null && !etch.getText().toString().equals("")){
                    ecrtypesqftch = (EditText) v.findViewById(R.id.rtype_sqft_charge);
                    // Text that Double.parseDouble cannot read stops the save with a message.
                    try {
                        // Both charge fields are read whether visible or not, so each object
                        // carries both values; "2.5" gives 2.5.
                        resdata.FlatSqftCharge = Double.parseDouble(ecrtypesqftch.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Invalid sqft charge", Toast.LENGTH_LONG).show();
                        // Returning here drops the whole save: jsonstring is not updated and no
                        // request is sent.
                        return;
                    }
                }
                else{
                    resdata.FlatSqftCharge = 0.0;
                }

                //set Charge Type
                RadioButton rdofix = (RadioButton)findViewById(R.id.restp_fixed);
                // Every row gets the same charge type from the radios; if neither is checked,
                // ChargeType is not set here.
                if(rdofix.isChecked()){ resdata.ChargeType = Common.RES_TYPE_FIXED;}
                else {
                    RadioButton rdosqt = (RadioButton)findViewById(R.id.restp_sqft);
                    if(rdosqt.isChecked()){ resdata.ChargeType = Common.RES_TYPE_SQFT;}
                }

                ImageButton ibtnedit = (ImageButton)v.findViewById(R.id.ibtneditperm);
                // Permissions come from the button's tag, which PopupPermissions updates only when
                // its close icon is pressed.
                ResidenceType ptag = (ResidenceType) ibtnedit.getTag();
                resdata.AllowPmtRpt = ptag.AllowPmtRpt;
                resdata.AllowExpRpt = ptag.AllowExpRpt;
                resdata.AllowOutRpt = ptag.AllowOutRpt;
                resdata.AllowYrlyRpt = ptag.AllowYrlyRpt;
                resdata.AllowIncExpRpt = ptag.AllowIncExpRpt;

                arr.add(resdata);

            }

        }


        Gson gson = new Gson();
        // SaveResTypeListOperation reads this field in the background, so it is set before
        // execute.
        jsonstring = gson.toJson(arr);
        Log.e("MM", "json: " + jsonstring);

        //webservice call
        new SaveResTypeListOperation().execute();

    }

    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, the dashboard is opened and this activity finished, so
        // back leads to the dashboard.
        startActivity(new Intent(getApplicationContext(),DashboardActivity.class));
        finish();
    }

    /**
     * Builds a dialog of five permission switches for the row whose button was clicked, reading
     * that button's tag into itmrtype. Pressing the close icon copies each switch state back into
     * that same object before dismissing. Closing the dialog another way, such as with the back
     * key, skips the copy and loses the changes. Nothing reaches the server until SaveData runs.
     */
    private void PopupPermissions(Integer id, final View v) {
        dialog = new Dialog(this); //New Instance Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final ResidenceType itmrtype = (ResidenceType) v.getTag();

        ScrollView scrollview = new ScrollView(getApplicationContext());

        // This local layout hides the linearLayout field inside the method; the close listener
        // captures it to find the switches.
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        // id is 0 for rows not yet saved.
        linearLayout.setId(id);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llparam.topMargin =  10;
        llparam.bottomMargin = 20;

        //dialog header
        LayoutInflater commoninflater2 = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headingview = commoninflater2.inflate(R.layout.layout_dialogheading, null);

        String restppname = "";
        // A null name and the text "null", which getString gives for a JSON null, both show as an
        // empty name in the heading.
        if (itmrtype.ResidenceTypeName != null && !itmrtype.ResidenceTypeName.equals("null")) { restppname = itmrtype.ResidenceTypeName; }
        TextView tvheading = (TextView)headingview.findViewById(R.id.dialogheading);
        tvheading.setText("Permissions for " + restppname);

        ImageButton image = (ImageButton) headingview.findViewById(R.id.dialogclose);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // child 0 is the heading, the switches follow at 1..5
                for (int i=0;i<5;i++){
                    // Child 0 is the heading, so i+1 walks children 1 to 5; the switch's tag, not
                    // its position, decides which flag is written.
                    View view2 = linearLayout.getChildAt(i+1);
                    Switch swt = (Switch) view2.findViewById(R.id.swtperm);
                    String switemtag = swt.getTag().toString();
                    switch (switemtag) {
                        case "pmt":
                            if (swt.isChecked()) { itmrtype.AllowPmtRpt = true; } else { itmrtype.AllowPmtRpt = false; } break;
                        case "exp":
                            if (swt.isChecked()) { itmrtype.AllowExpRpt = true; } else { itmrtype.AllowExpRpt = false; } break;
                        case "out":
                            if (swt.isChecked()) { itmrtype.AllowOutRpt = true; } else { itmrtype.AllowOutRpt = false; } break;
                        case "yrly":
                            if (swt.isChecked()) { itmrtype.AllowYrlyRpt = true; } else { itmrtype.AllowYrlyRpt = false; } break;
                        case "incexp":
                            if (swt.isChecked()) { itmrtype.AllowIncExpRpt = true; } else { itmrtype.AllowIncExpRpt = false; } break;
                    }

                }

                ImageButton ibtnedit = (ImageButton) v;
                // The tag is the same object the button already holds, so this keeps the button
                // pointing at the edited flags.
                ibtnedit.setTag(itmrtype);

                dialog.dismiss();
            }
        });

        // The heading becomes child 0 before the permission items are inserted at indexes 1 to 5.
        linearLayout.addView(headingview);

        //items
        LayoutInflater commoninflater3 = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        View layout = commoninflater3.inflate(R.layout.layout_permissionitem, null);
        TextView tv = (TextView)layout.findViewById(R.id.tvpermcaption);
        tv.setText("View Payment Report");
        Switch switem = (Switch)layout.findViewById(R.id.swtperm);
        switem.setTag("pmt");
        if(itmrtype.AllowPmtRpt){
            ((Switch) layout.findViewById(R.id.swtperm)).setChecked(true);
        }
        // The first four items are added but GONE. Their switches still hold the loaded flags, so
        // the close listener writes those values back unchanged.
        layout.setVisibility(View.GONE);
        linearLayout.addView(layout,1);

        layout = commoninflater3.inflate(R.layout.layout_permissionitem, null);
        tv = (TextView)layout.findViewById(R.id.tvpermcaption);
        tv.setText("View Expense Report");
        switem = (Switch)layout.findViewById(R.id.swtperm);
        switem.setTag("exp");
        if(itmrtype.AllowExpRpt){
            ((Switch) layout.findViewById(R.id.swtperm)).setChecked(true);
        }
        layout.setVisibility(View.GONE);
        linearLayout.addView(layout,2);

        layout = commoninflater3.inflate(R.layout.layout_permissionitem, null);
        tv = (TextView)layout.findViewById(R.id.tvpermcaption);
        tv.setText("View Outstanding Report");
        switem = (Switch)layout.findViewById(R.id.swtperm);
        switem.setTag("out");
        if(itmrtype.AllowOutRpt){
            ((Switch) layout.findViewById(R.id.swtperm)).setChecked(true);
        }
        layout.setVisibility(View.GONE);
        linearLayout.addView(layout,3);

        layout = commoninflater3.inflate(R.layout.layout_permissionitem, null);
        tv = (TextView)layout.findViewById(R.id.tvpermcaption);
        tv.setText("View Yearly Report");
        switem = (Switch)layout.findViewById(R.id.swtperm);
        switem.setTag("yrly");
        if(itmrtype.AllowYrlyRpt){
            ((Switch) layout.findViewById(R.id.swtperm)).setChecked(true);
        }
        layout.setVisibility(View.GONE);
        linearLayout.addView(layout,4);

        layout = commoninflater3.inflate(R.layout.layout_permissionitem, null);
        tv = (TextView)layout.findViewById(R.id.tvpermcaption);
        tv.setText("View Financial Report");
        switem = (Switch)layout.findViewById(R.id.swtperm);
        switem.setTag("incexp");
        if(itmrtype.AllowIncExpRpt){
            ((Switch) layout.findViewById(R.id.swtperm)).setChecked(true);
        }
        // Only this fifth item, the financial report permission, stays visible.
        linearLayout.addView(layout,5);

        linearLayout.setLayoutParams(llparam);

        scrollview.addView(linearLayout);

        scrollview.setBackgroundColor(getResources().getColor(R.color.background));

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        dialog.setContentView(scrollview);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The dialog window is given the full width reported by the default display.
        wlp.width = width;

        window.setAttributes(wlp);
        dialog.show();
    }

}
