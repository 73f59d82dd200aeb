/*
 * Shows a late-fee settings form, loads its current values for the logged-in housing id from a
 * SOAP service, and saves them back. onCreate reads the housing id from shared preferences, fills
 * the two choice lists and their custom picker dialogs, then starts GetLateFeeSettingsOperation,
 * whose onPostExecute writes the server's JSON into the form. Saving runs DoSave, which validates
 * the form and hands Gson JSON to SaveLateFeeSettingsOperation. Both tasks show and dismiss the
 * shared comPDialog progress dialog, and the recurring-days row and the amount/percentage label
 * are switched by the same rules in the pickers and after loading.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Spinners here never open their own dropdowns; each one opens a hand-built Dialog that lists the
 * same strings and writes the choice back with setSelection, so the list fields and the dialogs
 * must stay in step.
 */
public class LateFeeSettingsActivity extends MainActivity implements View.OnClickListener {

    private static final String SOAP_ACTION_GET = "http://tempuri.org/GetLateFeeSettings";
    private static final String METHOD_NAME_GET = "GetLateFeeSettings";
    private static final String SOAP_ACTION_SAVE = "http://tempuri.org/SaveLateFeeSettings";
    private static final String METHOD_NAME_SAVE = "SaveLateFeeSettings";
    /**
     * Stays 0 when no housing id was stored in preferences; it is sent as-is to both SOAP calls.
     */
    int loggedhousingid = 0;
    SharedPreferences sp;
    /**
     * Filled once in populateSpinners; its order fixes the spinner indexes that indexOf lookups
     * rely on.
     */
    List<String> lstoccurance;
    List<String> lstpmttype;
    Context context;
    /**
     * Created without a title in onCreate and filled by populateOccuranceDialog; both the
     * spinner's touch listener and the item and close handlers refer to this same instance.
     */
    Dialog dialogoccur;
    Dialog dialogpmttype;
    LayoutInflater commoninflater;
    AlertDialog alertDialog;
    LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_latefeesettings, contentFrameLayout);

        // Must be set before populateSpinners runs, because both dialog builders inflate their
        // rows through it.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        context = getApplicationContext();
        lstoccurance = new ArrayList<String>();
        lstpmttype = new ArrayList<String>();

        // The dialogs must exist before populateSpinners, since their builders call setContentView
        // and getWindow on them.
        dialogoccur = new Dialog(this);
        dialogoccur.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogpmttype = new Dialog(this);
        dialogpmttype.requestWindowFeature(Window.FEATURE_NO_TITLE);


        //View handling
        ((Button) findViewById(R.id.btnlate_cancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnlate_save)).setOnClickListener(this);
        final Spinner spinoccur = (Spinner) findViewById(R.id.spinlate_occurance);
        final Spinner spinpmttype = (Spinner) findViewById(R.id.spinlate_pmttype);
        // Returning true consumes the touch, so the spinner's own dropdown never opens and the
        // custom dialog is shown instead.
        spinoccur.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogoccur.show();
                return true;
            }
        });
        spinpmttype.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogpmttype.show();
                return true;
            }
        });

        // One-time is added first, so the spinner starts at index 0 and this tip matches that
        // default until a pick or loaded data changes it.
        TextView tvtip = (TextView) findViewById(R.id.tvlate_occurinfo);
        tvtip.setText(R.string.tip_late_onetime);


        // Runs before the load task is started so that onPostExecute can find the loaded strings
        // in the lists with indexOf.
        populateSpinners();

        //GetData
        new GetLateFeeSettingsOperation().execute();

    }

    /**
     * Each list is filled before its dialog is built, because the builders loop over the list;
     * building first would leave a dialog with only its heading.
     */
    private void populateSpinners()
    {
        //Occurance
        lstoccurance.add(Common.PENALTY_OCCURENCE_ONETIME);
        lstoccurance.add(Common.PENALTY_OCCURENCE_RECURRING);

        populateOccuranceDialog();

        ArrayAdapter<String> adapteroccurance = new ArrayAdapter<String>(getApplicationContext(), R.layout.spin_layout, lstoccurance);
        Spinner spinoccur = (Spinner) findViewById(R.id.spinlate_occurance);
        spinoccur.setAdapter(adapteroccurance);

        //Payment Type
        lstpmttype.add(Common.PENALTY_TYPE_AMOUNT);
        lstpmttype.add(Common.PENALTY_TYPE_PERCENTAGE);

        populatePaymentTypeDialog();

        ArrayAdapter<String> adapterpmttype = new ArrayAdapter<String>(getApplicationContext(), R.layout.spin_layout, lstpmttype);
        Spinner spinpmttype = (Spinner) findViewById(R.id.spinlate_pmttype);
        spinpmttype.setAdapter(adapterpmttype);
    }

    /**
     * Builds the occurrence picker: a heading row with a close button, then one tappable row per
     * entry in lstoccurance, placed in a ScrollView and sized to the display width.
     */
    private void populateOccuranceDialog()
    {
        ScrollView scrollView = new ScrollView(getApplicationContext());
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 10;

        View viewheading = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView heading = (TextView) viewheading.findViewById(R.id.dialogheading);
        heading.setText("Select Occurnace");

        ImageButton ibclose = (ImageButton) viewheading.findViewById(R.id.dialogclose);
        ibclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoccur.dismiss();
            }
        });
        linearLayout.addView(viewheading);

        // Each row's tag holds its string, and the click handler maps it back to a spinner index
        // through lstoccurance.indexOf, so row text and list entries must match exactly.
        for (String oc : lstoccurance)
        {
            View view = commoninflater.inflate(R.layout.common_spinitem, null);
            ImageView ivicon = (ImageView) view.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);
            final TextView tvitem = (TextView) view.findViewById(R.id.tvspinitem);
            tvitem.setText(oc);
            tvitem.setTag(oc);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String selitem = tvitem.getTag().toString();
                    int indoccur = lstoccurance.indexOf(selitem);
                    Spinner spinoccur = (Spinner) findViewById(R.id.spinlate_occurance);
                    spinoccur.setSelection(indoccur);

                    // Recurring shows the days row and the recurring tip; any other choice hides
                    // the row and restores the one-time tip, the same rule the load task applies.
                    if (selitem.equals(Common.PENALTY_OCCURENCE_RECURRING))
                    {
                        LinearLayout linlatedays = (LinearLayout) findViewById(R.id.linlate_days);
                        linlatedays.setVisibility(View.VISIBLE);

                        TextView tvlateinfo = (TextView) findViewById(R.id.tvlate_occurinfo);
                        tvlateinfo.setText(R.string.tip_late_recuring);
                    }
                    else
                    {
                        LinearLayout linlatedays = (LinearLayout) findViewById(R.id.linlate_days);
                        linlatedays.setVisibility(View.GONE);

                        TextView tvlateinfo = (TextView) findViewById(R.id.tvlate_occurinfo);
                        tvlateinfo.setText(R.string.tip_late_onetime);
                    }

                    dialogoccur.dismiss();
                }
            });

            linearLayout.addView(view);
        }

        linearLayout.setLayoutParams(params);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));

        //Get device width

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        dialogoccur.setContentView(scrollView);
        Window window = dialogoccur.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = screenWidth;
        window.setAttributes(wlp);

    }

    /**
     * Builds the payment-type picker in the same way as the occurrence picker, over lstpmttype.
     */
    private void populatePaymentTypeDialog()
    {
        ScrollView scrollView = new ScrollView(getApplicationContext());
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 10;

        //Heading
        View viewheading = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView heading = (TextView) viewheading.findViewById(R.id.dialogheading);
        heading.setText("Select Payment Type");

        ImageButton ibclose = (ImageButton) viewheading.findViewById(R.id.dialogclose);
        ibclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogpmttype.dismiss();
            }
        });
        linearLayout.addView(viewheading);

        //Items
        for (String pt : lstpmttype)
        {
            View view = commoninflater.inflate(R.layout.common_spinitem, null);
            ImageView ivicon = (ImageView) view.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);
            final TextView tvitem = (TextView) view.findViewById(R.id.tvspinitem);
            tvitem.setText(pt);
            tvitem.setTag(pt);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String selitem = tvitem.getTag().toString();
                    int indpmtt = lstpmttype.indexOf(selitem);
                    Spinner spinpmttype = (Spinner) findViewById(R.id.spinlate_pmttype);
                    spinpmttype.setSelection(indpmtt);

                    // Switches the unit label next to the amount field; a string that matches
                    // neither constant leaves the label unchanged.
                    if (selitem.equals(Common.PENALTY_TYPE_PERCENTAGE))
                    {
                        TextView tvpercalone = (TextView) findViewById(R.id.tvlate_prc_perc);
                        tvpercalone.setText(Common.PENALTY_TYPE_PERCENTAGE_LABEL);
                    }
                    else if (selitem.equals(Common.PENALTY_TYPE_AMOUNT))
                    {
                        TextView tvpercalone = (TextView) findViewById(R.id.tvlate_prc_perc);
                        tvpercalone.setText(Common.PENALTY_TYPE_AMOUNT_LABEL);
                    }

                    dialogpmttype.dismiss();
                }
            });

            linearLayout.addView(view);
        }

        linearLayout.setLayoutParams(params);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));

        //Get device width

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        dialogpmttype.setContentView(scrollView);
        Window window = dialogpmttype.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = screenWidth;
        window.setAttributes(wlp);
    }

    /**
     * Collects the form into a LateFeeSettings, checks it and posts it as JSON. A blank field
     * becomes 0 and then fails the check below. Text that cannot be parsed throws inside the try,
     * so it is logged and a toast is shown: nothing is sent.
     */
    private void DoSave() {

        try {
            LateFeeSettings lfs = new LateFeeSettings();

            // The selected item always comes from the fixed lists, so these strings match the
            // Common constants that the check below compares against.
            lfs.Occurence = ((Spinner) findViewById(R.id.spinlate_occurance)).getSelectedItem().toString();
            lfs.PenaltyType = ((Spinner) findViewById(R.id.spinlate_pmttype)).getSelectedItem().toString();

            EditText etrecdays = (EditText) findViewById(R.id.etlate_days);
            // A blank field is turned into 0 here rather than parsed, because Integer.parseInt
            // throws on an empty string.
            if (etrecdays.getText() == null || etrecdays.getText().toString().equals("")) {
                lfs.RecuringDays = 0;
            } else {
                lfs.RecuringDays = Integer.parseInt(((EditText) findViewById(R.id.etlate_days)).getText().toString());
            }

            EditText etpena = (EditText) findViewById(R.id.etlate_price_perc);
            if (etpena.getText() == null || etpena.getText().toString().equals("")) {
                lfs.PenaltyAmount = 0;
            } else {
                lfs.PenaltyAmount = Double.parseDouble(((EditText) findViewById(R.id.etlate_price_perc)).getText().toString());
            }
            lfs.HousingId = loggedhousingid;

            // The days check applies only to recurring fees. For example one-time, amount "5",
            // days blank gives PenaltyAmount 5.0 and RecuringDays 0 and is sent; recurring with
            // days "0", or any amount of 0 or less, shows the toast and nothing is sent.
            if (lfs.PenaltyAmount <= 0 || (lfs.Occurence.equals(Common.PENALTY_OCCURENCE_RECURRING) && lfs.RecuringDays <= 0)) {
                Toast.makeText(getApplicationContext(), "Amount / Days not entered", Toast.LENGTH_LONG).show();
            } else {
                Gson gs = new Gson();
                String reqobj = gs.toJson(lfs);
                //Save to server
                Log.e("MM", "lateset-" + reqobj);
                // The JSON also carries HousingId, and the save task sends loggedhousingid again
                // as its own SOAP parameter.
                new SaveLateFeeSettingsOperation().execute(reqobj);
            }
        }
        catch (Exception ex)
        {
            Log.e("MM", "exception-" + ex.toString());
            Toast.makeText(getApplicationContext(), "Amount / Days not valid", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Save validates and possibly posts; Cancel returns to SettingsActivity and closes this screen
     * so it is not left on the back stack.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btnlate_save:
                DoSave();
                break;

            case R.id.btnlate_cancel:
                Intent intent=new Intent(getApplicationContext(),SettingsActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * super.onBackPressed finishes this activity, and SettingsActivity is then started explicitly,
     * so Back and Cancel lead to the same screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent=new Intent(LateFeeSettingsActivity.this,SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Loads the stored settings: doInBackground makes the SOAP call off the UI thread and returns
     * the raw reply, and onPostExecute, on the UI thread, parses it and fills the form.
     */
    private class GetLateFeeSettingsOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        @Override
        protected String doInBackground(String... strings) {

            String resultData = "";
            // The call takes a single housingid parameter in Common.NAMESPACE and posts to
            // Common.URL with SOAP_ACTION_GET.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_GET);

            PropertyInfo hidprop = new PropertyInfo();
            hidprop.setName("housingid");
            hidprop.setValue(loggedhousingid);
            hidprop.namespace = Common.NAMESPACE;
            request.addProperty(hidprop);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // In ksoap2, dotNet sets the request format used by .NET services, and with adornments
            // off and implicitTypes on the request is written without id and xsi:type attributes.
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_GET, envelope);
                // A reply that is not a SoapPrimitive throws a ClassCastException, which is caught
                // like a network error, so the method returns an empty string.
                SoapPrimitive sresp = (SoapPrimitive) envelope.getResponse();
                resultData = sresp.toString();
                System.out.println("Response::" + sresp.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return resultData;
        }

        @Override
        protected void onPostExecute(String resultData) {
            super.onPostExecute(resultData);
            try {
                Log.e("MM", "data1-" + resultData);
                // An empty or non-JSON reply throws here, so the form keeps its defaults; the
                // exception is swallowed and the progress dialog is still dismissed below.
                JSONObject data = new JSONObject(resultData);
                // PenaltyAmount is required: getDouble throws when it is missing or not a number,
                // and then none of the later fields are filled. The other fields use opt defaults,
                // so {"PenaltyAmount":5} shows "5.0" and days "0".
                double pdoub = data.getDouble("PenaltyAmount");
                Log.e("MM", "pdoub-" + pdoub);
                EditText etprice = (EditText) findViewById(R.id.etlate_price_perc);
                etprice.setText(Double.toString(pdoub));

                int recdays = data.optInt("RecuringDays", 0);
                Log.e("MM", "recdays-" + recdays);
                EditText etdays = (EditText) findViewById(R.id.etlate_days);
                etdays.setText(Integer.toString(recdays));


                String occur = data.optString("Occurence", "");
                // indexOf returns -1 when the server's string is not one of the list entries, so
                // the strings stored on the server must match the Common constants exactly.
                int occurpos = lstoccurance.indexOf(occur);
                Spinner spinocc = (Spinner) findViewById(R.id.spinlate_occurance);
                spinocc.setSelection(occurpos);

                //populate Payment Type
                String ptype = data.optString("PenaltyType", "");
                int pptype = lstpmttype.indexOf(ptype);
                Spinner sppttype = (Spinner) findViewById(R.id.spinlate_pmttype);
                sppttype.setSelection(pptype);


                //Show or hide Recuring Days
                if (occur.equals(Common.PENALTY_OCCURENCE_RECURRING)) {
                    LinearLayout linlatedays = (LinearLayout) findViewById(R.id.linlate_days);
                    linlatedays.setVisibility(View.VISIBLE);

                    TextView tvlateinfo = (TextView) findViewById(R.id.tvlate_occurinfo);
                    tvlateinfo.setText(R.string.tip_late_recuring);
                }
                else
                {
                    LinearLayout linlatedays = (LinearLayout) findViewById(R.id.linlate_days);
                    linlatedays.setVisibility(View.GONE);
                }

                //populate % or $ label
                if (ptype.equals(Common.PENALTY_TYPE_PERCENTAGE))
                {
                    TextView tvpercalone = (TextView) findViewById(R.id.tvlate_prc_perc);
                    tvpercalone.setText(Common.PENALTY_TYPE_PERCENTAGE_LABEL);
                }
                else if (ptype.equals(Common.PENALTY_TYPE_AMOUNT))
                {
                    TextView tvpercalone = (TextView) findViewById(R.id.tvlate_prc_perc);
                    tvpercalone.setText(Common.PENALTY_TYPE_AMOUNT_LABEL);
                }
            } catch (Exception e) {
            }
            // comPDialog is the field set in onPreExecute; it is dismissed outside the try so a
            // failed parse still closes the spinner.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Assigned here so that onPostExecute can dismiss the same dialog; it is
            // indeterminate, and AsyncTask runs this on the UI thread before doInBackground
            // starts.
            comPDialog = ProgressDialog.show(LateFeeSettingsActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Posts the settings JSON produced by DoSave and, on a "success" reply, moves to the
     * dashboard.
     */
    private class SaveLateFeeSettingsOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        @Override
        protected String doInBackground(String... strings) {

            String resultData = "";
            // DoSave always passes exactly one argument, the JSON string, so strings[0] is that
            // payload.
            String sval=strings[0];

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SAVE);

            PropertyInfo hidprop = new PropertyInfo();
            hidprop.setName("housingid");
            hidprop.setValue(loggedhousingid);
            hidprop.namespace = Common.NAMESPACE;
            request.addProperty(hidprop);

            PropertyInfo svprop = new PropertyInfo();
            svprop.setName("strvalue");
            // The JSON goes as one string parameter named strvalue next to housingid, so the
            // server has to parse it on its side.
            svprop.setValue(String.valueOf(sval));
            svprop.namespace = Common.NAMESPACE;
            request.addProperty(svprop);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_SAVE, envelope);
                SoapPrimitive sresp = (SoapPrimitive) envelope.getResponse();
                resultData = sresp.toString();
                System.out.println("Response::" + sresp.toString());

            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return resultData;
        }

        @Override
        protected void onPostExecute(String resultData) {
            super.onPostExecute(resultData);
            try {
                // The reply is compared case-insensitively, so "Success" or "SUCCESS" also count;
                // an empty string from a failed call, or any other text, falls through to the
                // Failed toast and the form stays open for another try.
                if(resultData.toLowerCase().equals("success")){
                    Toast.makeText(getApplicationContext(),"Saved Successfully",Toast.LENGTH_LONG).show();
                    Intent intent=new Intent(getApplicationContext(),DashboardActivity.class);
                    startActivity(intent);
                    // finish removes this screen so going back from the dashboard does not return
                    // to the submitted form.
                    finish();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Failed",Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
            }

            // Dismissed after the toast and the navigation, outside the try, so the dialog closes
            // whatever the reply was.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the activity rather than the application context because a ProgressDialog needs
            // an activity window to attach to.
            comPDialog = ProgressDialog.show(LateFeeSettingsActivity.this, "", "Please wait...", true);

        }
    }
}
