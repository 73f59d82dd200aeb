/*
 * Lets a housing administrator compose SMS messages from server templates and send them to members
 * through a SOAP web service, inside the content frame of the parent activity. On creation it
 * reads the housing id and a Gson-encoded user from default shared preferences, starts a balance
 * check, and, when a network is available, fetches the template list. That fetch fills the type
 * spinner and then starts the member fetch, and the member fetch builds the member pickers and the
 * first recipient count, so these steps always run in this order. Picking a template rebuilds
 * input fields from its comma-separated variable list. Preview and send both substitute the field
 * values into the template text, then send either the composed text to collected numbers or a
 * template id to picked members. Much state is shared through fields: the selected type, the
 * working template text, the member list with its per-member selection flag, and the dialogs the
 * pickers reuse.
 */
package com.cyrinix.book.housingapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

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
 * Extends MainActivity, which supplies the content_frame this screen is inflated into,
 * isInternetOn and the shared progress dialog field comPDialog. The activity is itself the click
 * listener for the send, cancel and preview buttons, and onClick tells them apart by view id.
 */
public class SMSActivity extends MainActivity implements View.OnClickListener{

    /**
     * Each SOAP operation comes as a pair: the method name builds the request object, and the
     * matching action string is passed to HttpTransportSE.call for that same request.
     */
    private static final String METHOD_NAME = "GetSMSTypeList";
    private static final String SOAP_ACTION = "http://tempuri.org/GetSMSTypeList";
    private static final String METHOD_NAME_SENDSMS = "SendSMSService";
    private static final String SOAP_ACTION_SENDSMS = "http://tempuri.org/SendSMSService";

    /**
     * Used when the selected type's SMSTo equals Common.SMS_TO_SEL. That request carries the
     * numbers and a template id, while the message property is sent as the fixed word "none".
     */
    private static final String METHOD_NAME_SENDSMS_COL_REMINDER = "SendSMSServiceForIndividual";
    private static final String SOAP_ACTION_SENDSMS_COL_REMINDER = "http://tempuri.org/SendSMSServiceForIndividual";

    /**
     * Fetches the member list that all recipient counts, pickers and number collection are built
     * from.
     */
    private static final String METHOD_NAME_SMSUSER = "GetUsersForSMS";
    private static final String SOAP_ACTION_SMSUSER = "http://tempuri.org/GetUsersForSMS";

    /**
     * Fetches the available and used SMS credit. The available count decides what the Send button
     * does.
     */
    private static final String METHOD_NAME_SMS_BALANCE_CHECK = "SMSBalanceForHousing";
    private static final String SOAP_ACTION_SMS_BALANCE_CHECK = "http://tempuri.org/SMSBalanceForHousing";

    SharedPreferences sp;
    LayoutInflater commoninflater;
    /**
     * dialog holds the template-type picker that populateDialog builds. dialog1 holds the picker
     * for the most recent e_s spinner made in ArrangeMessage; it is reassigned each time such a
     * spinner is built.
     */
    Dialog dialog,dialog1;
    /**
     * lstsmstype holds only the server's types and feeds the picker dialog. lstsmstypeforspin also
     * starts with a "Select" entry of id 0, so every server type sits one index later in the
     * spinner. For that reason the picker maps taps with indexOf rather than by row position.
     */
    List<SMSType> lstsmstype = new ArrayList<>();
    List<SMSType> lstsmstypeforspin = new ArrayList<>();
    /**
     * Members from GetUsersForSMS. Each User's sendoutsms flag records the multi-select choice,
     * and SendSMS reads that flag when collecting numbers for picked-member templates.
     */
    List<User> lstusers = new ArrayList<>();
    /**
     * Set when the multi-select dialog is confirmed: the number of flagged members and their
     * names, each preceded by a comma.
     */
    Integer totaluser = 0;
    int loggedhousingid = 0;
    String totalusernames = "";
    /**
     * templatemsg is the working text that preview and send overwrite with substituted values.
     * originalTemplate keeps the unsubstituted body, so every PrepareFinalMsg starts again from
     * it. templatevars is the comma-separated token list, and msg takes the substituted text in
     * SendSMS.
     */
    String templatemsg = "", templatevars = "", msg = "";
    String originalTemplate = "";
    SMSType selectedSMSType;
    AlertDialog alertDialog,alertDialog1;
    User loggeduser;
    /**
     * Holds SendSMS's return value after OK in the confirmation dialog, or false after cancel.
     */
    boolean smssendstat;
    /**
     * avlsms comes from the balance reply. It stays 0 until that reply arrives, and also stays 0
     * if the reply is empty, so in those cases Send opens the purchase screen.
     */
    Integer avlsms = 0,usesms = 0;
    /**
     * userdialog is the multi-select member picker, and populateUserDialog replaces it with a new
     * Dialog on every call. singleuserdialog is the single-choice picker and is created only once.
     */
    Dialog userdialog,singleuserdialog;
    EditText etdt1,etdt2,ettm1,ettm2;
    String retdt,rettm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first because the content_frame looked up below comes from
        // the parent's layout.
        super.onCreate(savedInstanceState);
        FrameLayout fl = (FrameLayout)findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_sms, fl);


        sp = PreferenceManager.getDefaultSharedPreferences(SMSActivity.this);
        // Falls back to 0 when no housing id is stored. That 0 is then sent as the housingid
        // property of every fetch.
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);
        String loggeduserstr = sp.getString(Common.SP_LOGGED_USER,"");
        Gson gson = new Gson();
        // loggeduser supplies the housing name and the sender name that PrepareFinalMsg puts into
        // the fixed tokens.
        loggeduser = gson.fromJson(loggeduserstr,User.class);

        // Started whether or not a network is available, and runs alongside the template fetch.
        // Until it finishes, avlsms is 0.
        new CheckSMSBalance().execute();

        Button btnsend = (Button) findViewById(R.id.btnsmssend);
        btnsend.setOnClickListener(this);

        Button btncancel = (Button) findViewById(R.id.btnsmscancel);
        btncancel.setOnClickListener(this);

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // The dialogs are created now but get their content only when the fetches finish. The
        // no-title feature is requested before any content is set on them.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        userdialog = new Dialog(this);
        userdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //singleuserdialog
        singleuserdialog = new Dialog(this);
        // Built once here; populateDialogForSingleUser later only replaces its content.
        singleuserdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        //count no of sms
        RadioButton rdores = (RadioButton) findViewById(R.id.rdoResident);
        // "all" counts every fetched member, whatever their mobile value. For example, 40 members
        // show "SMS to be used: 40".
        rdores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tot = CountNoofReceipent("all");
                ((TextView)findViewById(R.id.tbsmstobeused)).setText("SMS to be used: "+ tot);
            }
        });

        RadioButton rdoindi = (RadioButton) findViewById(R.id.rdoIndi);
        rdoindi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The individual option always counts one SMS, whatever is typed in the number
                // field.
                int tot = 1;
                ((TextView)findViewById(R.id.tbsmstobeused)).setText("SMS to be used: "+ tot);
            }
        });

        RadioButton rdoowner = (RadioButton) findViewById(R.id.rdoLandlord);
        rdoowner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts members whose owner contact is non-empty. For example, 40 members of whom
                // 25 have an owner contact give 25.
                int tot = CountNoofReceipent("owner");
                ((TextView)findViewById(R.id.tbsmstobeused)).setText("SMS to be used: "+ tot);
            }
        });

        ImageButton btnpreview = (ImageButton) findViewById(R.id.btnpreviewsms);
        btnpreview.setOnClickListener(this);

        final LinearLayout linbody = (LinearLayout) findViewById(R.id.linsmsbody);

        final Spinner typespinner = (Spinner) findViewById(R.id.spinsmstype);
        // Also fires for programmatic setSelection calls, including the reset to position 0 done
        // by the touch listener and by the picker.
        typespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // For the "Select" entry every text field is empty and the id is 0. The body is
                // then cleared when SMSTo differs from Common.SMS_TO_SEL, and the visibility block
                // below is skipped.
                selectedSMSType = (SMSType) typespinner.getSelectedItem();
                templatemsg = selectedSMSType.SMSBody;
                templatevars = selectedSMSType.Vars;
                originalTemplate = templatemsg;

                // SMSTo is upper-cased before it is compared. Types addressed to picked members
                // get no input fields, and all other types have the body rebuilt from their
                // variable list.
                if(!selectedSMSType.SMSTo.toUpperCase().equals(Common.SMS_TO_SEL))
                    msg = ArrangeMessage(templatemsg, templatevars);

                // Only a real type, with an id above 0, reveals the recipient row, the body and
                // the Send button.
                if(selectedSMSType.SMSTypeID > 0)
                {
                    ((RelativeLayout)findViewById(R.id.relsmsto)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.linsmsbodywrap)).setVisibility(View.VISIBLE);
                    ((Button)findViewById(R.id.btnsmssend)).setVisibility(View.VISIBLE);
                    Log.e("MM","tp-"+selectedSMSType.SMSTypeName+"~"+selectedSMSType.SMSTypeID+"~"+selectedSMSType.SMSTo);
                    // A type named like Common.EXPENSE_TYPE_OTHER always shows the recipient
                    // choice. Other types show it only when they are not addressed to picked
                    // members. In both cases the total label is hidden and the count is recomputed
                    // from the checked radio button.
                    if(selectedSMSType.SMSTypeName.toUpperCase().equals(Common.EXPENSE_TYPE_OTHER))
                    {
                        ((RadioGroup)findViewById(R.id.rgp)).setVisibility(View.VISIBLE);
                        // The number and name fields are shown again here because the individual
                        // option may already be checked, and its change listener fires only when
                        // the checked state changes.
                        if(((RadioButton)findViewById(R.id.rdoIndi)).isChecked()) {
                            ((EditText)findViewById(R.id.etindino)).setVisibility(View.VISIBLE);
                            ((EditText)findViewById(R.id.etindiname)).setVisibility(View.VISIBLE);
                        }
                        ((TextView)findViewById(R.id.tvoutusertot)).setVisibility(View.GONE);

                        ShowSMSAsCount();
                    }
                    else {
                        if (!selectedSMSType.SMSTo.toUpperCase().equals(Common.SMS_TO_SEL)) {
                            ((RadioGroup) findViewById(R.id.rgp)).setVisibility(View.VISIBLE);

                            if(((RadioButton)findViewById(R.id.rdoIndi)).isChecked()) {
                                ((EditText)findViewById(R.id.etindino)).setVisibility(View.VISIBLE);
                                ((EditText)findViewById(R.id.etindiname)).setVisibility(View.VISIBLE);
                            }
                            ((TextView) findViewById(R.id.tvoutusertot)).setVisibility(View.GONE);

                            ShowSMSAsCount();
                        }

                    }
                }


            }


            // Falls back to the "Select" entry.
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.d("MM","on nothing selected");
                typespinner.setSelection(0);
            }
        });

        // Consumes every touch, so the native dropdown never opens. Instead the selection resets
        // to "Select" and the custom picker opens; a tap on one of its rows then sets the real
        // selection.
        typespinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                typespinner.setSelection(0);
                dialog.show();
                return true;
            }
        });


        ((EditText)findViewById(R.id.etindino)).setVisibility(View.GONE);

        // Fires on both check and uncheck, so the else branch hides the individual fields when
        // another recipient option is chosen.
        final RadioButton rdoindividual = (RadioButton) findViewById(R.id.rdoIndi);
        rdoindividual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(rdoindividual.isChecked()) {
                    ((EditText) findViewById(R.id.etindino)).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(R.id.etindino)).setFocusable(true);
                    ((EditText) findViewById(R.id.etindiname)).setVisibility(View.VISIBLE);

                    // Picked-member templates open the multi-select dialog, and all other
                    // templates open the single-choice member list.
                    if(!selectedSMSType.SMSTo.toUpperCase().equals(Common.SMS_TO_SEL)) {
                        singleuserdialog.show();
                    }
                    else {
                        userdialog.show();
                    }
                }
                else {
                    ((EditText) findViewById(R.id.etindino)).setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.etindiname)).setVisibility(View.GONE);
                }
            }
        });


        ((EditText)findViewById(R.id.etindiname)).setOnTouchListener(new View.OnTouchListener() {
            // Touching the name field opens the matching picker instead of editing the field.
            // Returning true consumes the touch, so the field does not handle it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("MM","inside etindino");
                if(!selectedSMSType.SMSTo.toUpperCase().equals(Common.SMS_TO_SEL)) {
                    singleuserdialog.show();
                }
                else {
                    userdialog.show();
                }
                return true;
            }
        });


        // Only the template fetch is gated here. The member fetch is started from
        // populateDropdown, so it is skipped too when there is no network.
        if(isInternetOn()) {
            new FetchSMSTypeOperation().execute();
        }
        else {
            Toast.makeText(getApplicationContext(),"No available network!", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Rebuilds the body area from a comma-separated token list and returns an empty string. Each
     * input view gets its token as a tag, so PrepareFinalMsg can find the view by an exact tag
     * match and replace that same token in the template. The branches test with contains, not
     * equality, so one token can match several of them. For example, a token containing both "txt"
     * and "dt" gets both a text field and a date row.
     */
    private String ArrangeMessage(String template,String templatevars) {
        LinearLayout linbody = (LinearLayout) findViewById(R.id.linsmsbody);
        // Cleared first, so fields from a previously selected type do not stay when the type
        // changes.
        linbody.removeAllViews();
        // Splitting keeps every character around the commas, so each token, angle brackets
        // included, must appear exactly as written in the template text. An empty list gives one
        // empty token, which matches none of the branches.
        String[] fullvars = templatevars.split(",");
        Log.e("MM","template vars-"+templatevars);
        LinearLayout.LayoutParams lpvar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpvar.topMargin=10;
        LinearLayout.LayoutParams lptxtinside = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lptxtinside.topMargin = 20;
        LinearLayout.LayoutParams lpimgbtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpimgbtn.leftMargin=10;
        LinearLayout.LayoutParams lpet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        lpet.topMargin=20;
        lpet.rightMargin=40;
        // Text, date and time fields take two thirds of the screen width. With a width of 1080
        // pixels that is (1080/3)*2 = 720.
        Display display = getWindowManager().getDefaultDisplay();
       int w = display.getWidth();
        for(final String var_val:fullvars) {
            // Id for the row that holds a date or time field and its button. The button's listener
            // captures this id so the picker can find the row later with findViewById.
            final int dynaviewid = View.generateViewId();
            Log.e("MM", "var_val-" + var_val);

            // Text tokens get a label and a free-text field.
            if (var_val.contains("txt")) {
                EditText et = new EditText(this);
                TextView txtinside = new TextView(this);

                et.setWidth((w / 3) * 2);
                et.setHeight(85);
                et.setTextColor(getResources().getColor(R.color.black));
                et.setBackground(getResources().getDrawable(R.drawable.shape));
                et.setTag(var_val);
                Log.e("MM", "fullval-" + var_val);
                // The label is the part after the first underscore, with '>' removed. For the
                // token "<txt_name>" the parts are "<txt" and "name>", so the label is "name".
                String[] splittex = var_val.split("_");
                if (splittex.length > 1) {
                    String txtvalue = splittex[1].replace(">","");
                    Log.e("MM", "txtvalue-" + splittex[1]);
                    txtinside.setText(txtvalue);
                    // The number keyboard is used only when the raw second part is exactly "amt"
                    // or "out". This test uses the value before '>' is removed.
                    if(splittex[1].equals("amt") || splittex[1].equals("out"))
                        et.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                txtinside.setTextColor(getResources().getColor(R.color.black));

                linbody.addView(txtinside, lptxtinside);
                linbody.addView(et, lpet);
            }
            // Date tokens get a row with a read-only field and a calendar button.
            if (var_val.contains("dt")) {
                final int innerviewid = View.generateViewId();
                EditText etdt = new EditText(this);


                etdt.setWidth((w / 3) * 2);
                etdt.setHeight(85);

                etdt.setTextSize(18);

                etdt.setTextColor(getResources().getColor(R.color.black));
                etdt.setBackground(getResources().getDrawable(R.drawable.shape));
                // Disabled, so the field can only be filled through the calendar button.
                etdt.setEnabled(false);
                // A separate generated id lets the picker find this field inside its row.
                etdt.setId(innerviewid);
                etdt.setTag(var_val);
                TextView txtinside = new TextView(this);

                ImageButton ib = new ImageButton(this);
                ib.setImageResource(R.drawable.calandaricon);
                ib.setBackgroundColor(getResources().getColor(R.color.transparent));
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both ids are passed so the dialog's set button can write the picked date
                        // into this field.
                        opencalendar(var_val, dynaviewid, innerviewid);
                    }
                });

                LinearLayout linInner = new LinearLayout(this);
                linInner.setId(dynaviewid);
                linInner.setGravity(Gravity.CENTER_VERTICAL);
                linInner.addView(etdt);
                linInner.addView(ib, lpimgbtn);
                txtinside.setText("Date");
                txtinside.setTextColor(getResources().getColor(R.color.black));
                linbody.addView(txtinside, lptxtinside);
                linbody.addView(linInner, lpvar);
            }
            // Time tokens use the same row layout as dates, with the time picker behind the
            // button.
            if (var_val.contains("tm")) {
                final int innerviewid = View.generateViewId();
                EditText ettime = new EditText(this);


                ettime.setWidth((w / 3) * 2);
                ettime.setHeight(85);

                ettime.setTextSize(18);
                ettime.setTextColor(getResources().getColor(R.color.black));
                ettime.setBackground(getResources().getDrawable(R.drawable.shape));

                ettime.setEnabled(false);
                ettime.setId(innerviewid);
                ettime.setTag(var_val);
                TextView txtinside = new TextView(this);

                ImageButton ib = new ImageButton(this);
                ib.setImageResource(R.drawable.calandaricon);
                ib.setBackgroundColor(getResources().getColor(R.color.transparent));
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen time reaches the field through the dialog's set button, which
                        // writes it into the field found by the two ids.
                        rettm = openTimeSelector(var_val, dynaviewid, innerviewid);
                    }
                });

                LinearLayout linInner = new LinearLayout(this);
                linInner.setId(dynaviewid);
                linInner.setGravity(Gravity.CENTER_VERTICAL);
                linInner.addView(ettime);
                linInner.addView(ib, lpimgbtn);
                // "tm1" is checked before "tm2". A token with neither, or one that only contains
                // "tm", is labelled "Time".
                if(var_val.contains("tm1"))
                    txtinside.setText("From Time");
                else if(var_val.contains("tm2"))
                    txtinside.setText("To Time");
                else
                    txtinside.setText("Time");

                txtinside.setTextColor(getResources().getColor(R.color.black));
                linbody.addView(txtinside, lptxtinside);
                linbody.addView(linInner, lpvar);
            }
            // e_s tokens get a fixed two-choice spinner, and the selected text replaces the token
            // in the message.
            if(var_val.contains("e_s")) {
                final Spinner spin = new Spinner(this);
                spin.setMinimumHeight(85);
                spin.setTag(var_val);


                // The list is final so the row listeners can use indexOf on it to map a tapped
                // label back to its spinner position.
                final List<String> lstforspin = new ArrayList<>();
                lstforspin.add("Electing");
                lstforspin.add("Selecting");
                spin.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spin_layout, lstforspin));


                //spinner dialog
                LinearLayout lintitemp = new LinearLayout(getApplicationContext());
                lintitemp.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lpspinitem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lpspinitem.topMargin = 10;

                // The picker dialog is kept in the dialog1 field, which the touch and row
                // listeners read at the moment they run.
                dialog1 = new Dialog(SMSActivity.this);
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                for (final String sitem : lstforspin) {
                    View viewspinitem = commoninflater.inflate(R.layout.common_spinitem, null);
                    ImageView ivspinitem = (ImageView) viewspinitem.findViewById(R.id.ivicon);
                    ivspinitem.setVisibility(View.GONE);
                    final TextView tvspinitem = (TextView) viewspinitem.findViewById(R.id.tvspinitem);
                    tvspinitem.setText(sitem);
                    tvspinitem.setTag(sitem);
                    tvspinitem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For example, tapping "Selecting" gives index 1 and selects that
                            // spinner entry.
                            String selectedvalue = tvspinitem.getText().toString();
                            int idx = lstforspin.indexOf(selectedvalue);
                            spin.setSelection(idx);
                            dialog1.dismiss();
                        }
                    });


                    lintitemp.addView(viewspinitem);
                }
                Display display1 = getWindowManager().getDefaultDisplay();
                int w1 = display1.getWidth();

                dialog1.setContentView(lintitemp);
                Window window = dialog1.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // Stretches the picker to the full screen width.
                wlp.width = w1;
                window.setAttributes(wlp);


                // Consumes the touch, so the spinner's own dropdown never opens and the custom
                // dialog opens instead.
                spin.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dialog1.show();
                        return true;
                    }
                });

                LinearLayout.LayoutParams spinlpvar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                spinlpvar.topMargin=10;
                spinlpvar.rightMargin = 20;
                // The spinner is wrapped in a bordered RelativeLayout. PrepareFinalMsg looks one
                // level into this wrapper to find the spinner by its tag.
                RelativeLayout rlspin = new RelativeLayout(getApplicationContext());
                rlspin.setBackground(getResources().getDrawable(R.drawable.shape));
                rlspin.setGravity(Gravity.CENTER_VERTICAL);
                rlspin.addView(spin,spinlpvar);

                linbody.setGravity(Gravity.CENTER_VERTICAL);
                linbody.addView(rlspin);
            }
        }

        // The caller assigns this empty string to msg.
        return "";
    }


    /**
     * State written by the date and time pickers' set buttons. alertDL holds whichever picker was
     * opened last, and that is the dialog its set and cancel buttons dismiss.
     */
    String selectedDate;
    Date selDate;
    int m,d,y;
    AlertDialog alertDL;
    String selectedTime;
    //select date
    private String opencalendar(final String val1,final int dynaviewid,final int innerviewid)
    {
        // Shows a date picker limited to the range from now to one month ahead. The set button
        // writes the formatted date into the field found through the row and field ids. The method
        // returns the selectedDate value that was held when it was called.
        Calendar cal = Calendar.getInstance();
        long currenttime = cal.getTimeInMillis();
        // Calendar.add keeps the day within the target month. For example, one month after 31
        // January gives the last day of February.
        cal.add(cal.MONTH,1);

        LayoutInflater inflater = LayoutInflater.from(SMSActivity.this);
        View v = inflater.inflate(R.layout.calendarview, null);

        final DatePicker dt = (DatePicker) v.findViewById(R.id.dt);
        dt.setMaxDate(cal.getTimeInMillis());
        // The minimum is the current moment, so earlier days cannot be picked.
        dt.setMinDate(currenttime);
        Button btnsetdate = (Button) v.findViewById(R.id.btnsetdate);
        Button btncancel = (Button) v.findViewById(R.id.btnclosedate);


        btnsetdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMonth is zero-based, so March gives 2. The same zero-based value is passed
                // straight to Calendar.set below.
                m = dt.getMonth();
                d = dt.getDayOfMonth();
                y = dt.getYear();
                selectedDate = m + " " + d + ", " + y;
                Log.e("MM", "Dt1-" + selectedDate);
                // Calendar.set(y, m, d) changes only the date fields, so the current time of day
                // is kept.
                Calendar c = Calendar.getInstance();
                c.set(y, m, d);
                Log.e("MM ", "Dt-" + c.getTime());
                selDate = Common.DateToStringToDate(c.getTime());
                selectedDate = Common.DateForDisplay(c.getTime());

                // Finds the row by its generated id, then the field inside it. Both ids were
                // captured when the field was built, so this works for any number of date fields.
                LinearLayout linchild = (LinearLayout) findViewById(dynaviewid);
                EditText ettime = (EditText) linchild.findViewById(innerviewid);
                Log.e("MM", "tagofet-" + ettime.getTag());
                ettime.setText(selectedDate);
                ettime.setEnabled(false);

                alertDL.dismiss();
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDL.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(SMSActivity.this);
        builder.setView(v);
        alertDL = builder.create();
        alertDL.show();
        return selectedDate;
    }
    //select time
    private String openTimeSelector(final String val2,final int dynaviewid,final int innerviewid) {
        // Follows the same pattern as opencalendar. It shows a time picker in a dialog, and the
        // set button writes a 12-hour time string into the field found by the two ids.
        LayoutInflater inflater = LayoutInflater.from(SMSActivity.this);
        View v = inflater.inflate(R.layout.timepickerview, null);

        Button btntime = (Button) v.findViewById(R.id.btnsettime);
        Button btncancel = (Button) v.findViewById(R.id.btnclosetime);
        final TimePicker tm = (TimePicker) v.findViewById(R.id.tmshow);
        // The 24-hour view makes getCurrentHour return 0 to 23, which is the range the conversion
        // below expects.
        tm.setIs24HourView(true);
        btntime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hrint = tm.getCurrentHour();
                int minint = tm.getCurrentMinute();
                Log.e("MM","time-"+hrint+":"+minint);
                String ampm = "AM";
                // Hours from 12 are PM, hours above 12 are shifted down, hour 0 shows as 12, and
                // minutes are not zero-padded. For example, 15:05 gives "3:5 PM".
                if(hrint >= 12) {
                    if(hrint > 12)
                        hrint = hrint - 12;
                    ampm = "PM";
                }
                else if(hrint == 0)
                    hrint = 12;
                selectedTime = hrint +":"+ minint +" "+ ampm;

                LinearLayout linchild = (LinearLayout) findViewById(dynaviewid);
                EditText ettime = (EditText) linchild.findViewById(innerviewid);
                ettime.setText(selectedTime);
                ettime.setEnabled(false);
                alertDL.dismiss();
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDL.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(SMSActivity.this);
        builder.setView(v);
        alertDL = builder.create();
        alertDL.show();
        return selectedTime;
    }

    /**
     * Recomputes the count label from whichever recipient option is checked, using the same rules
     * as the radio click listeners. With no option checked it shows 0.
     */
    private void ShowSMSAsCount() {
        int tot = 0;
        if(((RadioButton)findViewById(R.id.rdoResident)).isChecked()) {
            tot = CountNoofReceipent("all");
        }
        else if(((RadioButton)findViewById(R.id.rdoIndi)).isChecked()) {
            tot = 1;
        }
        else if(((RadioButton)findViewById(R.id.rdoLandlord)).isChecked()) {
            tot = CountNoofReceipent("owner");
        }

        ((TextView)findViewById(R.id.tbsmstobeused)).setText("SMS to be used: "+ tot);
    }

    /**
     * Fetches the housing's SMS templates while the shared progress dialog is shown. onPostExecute
     * fills the spinner and then dismisses that dialog.
     */
    private class FetchSMSTypeOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stored in the shared comPDialog field, which SendSMS later reassigns and which both
            // send tasks dismiss.
            comPDialog = ProgressDialog.show(SMSActivity.this, "",
                    "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String resTxt = "";


            // Create request
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            // The housing id is sent as the int property "housingid" in Common.NAMESPACE.
            PropertyInfo housingprop = new PropertyInfo();
            housingprop.setName("housingid");
            housingprop.setValue(loggedhousingid);
            housingprop.namespace = Common.NAMESPACE;
            request.addProperty(housingprop);


            // Create envelope
            int version = SoapEnvelope.VER11;
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(version);
            envelope.setOutputSoapObject(request);
            // Setting dotNet makes ksoap2 encode the request the way .NET-style services expect.
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            // On any failure, including a response that is not a SoapPrimitive, the result stays
            // empty. populateDropdown's JSON parse then fails, so only the "Select" entry is
            // shown.
            try {
                // Invoke web service
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resTxt = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return resTxt;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The spinner is filled before the progress dialog is dismissed, and populateDropdown
            // also starts the member fetch.
            populateDropdown(result);
            comPDialog.dismiss();
        }
    }

    /**
     * Parses a JSON object holding the array "SMSType". Each entry needs an integer "id", while
     * the other fields default to empty. A parse error stops the loop, keeps the entries read so
     * far and is swallowed. In every case the picker dialog and the spinner are built and the
     * member fetch starts.
     */
    public void populateDropdown(String smstypes) {
        try {
            //adding default sms type (Select)
            SMSType stemp = new SMSType();
            // Placeholder at index 0. Its id of 0 is what onItemSelected tests to keep the form
            // hidden.
            stemp.SMSTypeID = 0;
            stemp.SMSTypeName = "Select";
            stemp.SMSBody = "";
            stemp.SMSTo = "";
            stemp.Vars = "";
            lstsmstypeforspin.add(stemp);

            JSONObject jobj = new JSONObject(smstypes);
            Log.e("MM: sms jobj - ", jobj.toString());
            // For example, {"SMSType":[{"id":3,"type":"Meeting"}]} adds one type with id 3 whose
            // body, recipient, variable and template fields are all empty.
            JSONArray arrsmstype = jobj.getJSONArray("SMSType");
            for (int i = 0; i < arrsmstype.length(); i++) {
                JSONObject onesmstype = arrsmstype.getJSONObject(i);
                SMSType smstype = new SMSType();
                smstype.SMSTypeID = onesmstype.getInt("id");
                smstype.SMSTypeName = onesmstype.optString("type","");
                smstype.SMSBody = onesmstype.optString("body","");
                smstype.SMSTo = onesmstype.optString("smsto","");
                smstype.Vars = onesmstype.optString("vars","");
                smstype.TemplateNo = onesmstype.optString("templateno","");
                lstsmstype.add(smstype);
                lstsmstypeforspin.add(smstype);
            }

        } catch (Exception e) {
        }

        //prepare dialog with list of sms type
        populateDialog(lstsmstype);

        // ArrayAdapter labels each entry with its SMSType's toString.
        ArrayAdapter<SMSType> adapter = new ArrayAdapter<SMSType>(getApplicationContext(), R.layout.spin_layout, lstsmstypeforspin);
        Spinner spinsmstype = (Spinner) findViewById(R.id.spinsmstype);
        spinsmstype.setAdapter(adapter);
        spinsmstype.setFocusable(true);
        spinsmstype.setFocusableInTouchMode(true);
        spinsmstype.requestFocus();


        //fetch sms user
        new FetchUserListOperation().execute();
    }
    /**
     * Builds the type picker: a heading with a close button and one row per fetched type. Each row
     * carries its SMSType as tag. That same object was added to both lists, so indexOf finds its
     * spinner position, which is one more than its row index because of "Select".
     */
    private void populateDialog(List<SMSType> lstsmstype) {
        //spinner dialog
        ScrollView scroll = new ScrollView(getApplicationContext());
        LinearLayout lintitemp = new LinearLayout(getApplicationContext());
        lintitemp.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpspinitem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpspinitem.topMargin = 10;

        View viewdialogheading = commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView)viewdialogheading.findViewById(R.id.dialogheading)).setText("Select SMS Type");
        ((ImageButton)viewdialogheading.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        lintitemp.addView(viewdialogheading);


        for (SMSType smstyp : lstsmstype) {
            View viewspinitem = commoninflater.inflate(R.layout.common_spinitem, null);
            ImageView ivspinitem = (ImageView) viewspinitem.findViewById(R.id.ivicon);
            ivspinitem.setVisibility(View.GONE);
            final TextView tvspinitem = (TextView) viewspinitem.findViewById(R.id.tvspinitem);
            tvspinitem.setText(smstyp.SMSTypeName);
            tvspinitem.setTag(smstyp);
            tvspinitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SMSType selectedvalue = (SMSType) tvspinitem.getTag();
                    // Setting the spinner selection fires onItemSelected, which builds the body
                    // for the chosen type.
                    int idx = lstsmstypeforspin.indexOf(selectedvalue);
                    ((Spinner)findViewById(R.id.spinsmstype)).setSelection(idx);
                    dialog.dismiss();
                }
            });


            lintitemp.addView(viewspinitem);
        }

        lintitemp.setLayoutParams(lpspinitem);
        scroll.addView(lintitemp);
        scroll.setBackgroundColor(getResources().getColor(R.color.background));

        Display display1 = getWindowManager().getDefaultDisplay();
        int w1 = display1.getWidth();

        // Each call replaces the dialog's content and sets it to full screen width.
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = w1;
        window.setAttributes(wlp);
    }

    /**
     * Fetches the members without a progress dialog. It is only started after the template list
     * has been applied.
     */
    private class FetchUserListOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... params) {
            String resTxt = "";


            // Create request
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SMSUSER);
            PropertyInfo housingprop = new PropertyInfo();
            housingprop.setName("housingid");
            housingprop.setValue(loggedhousingid);
            housingprop.namespace = Common.NAMESPACE;
            request.addProperty(housingprop);


            // Create envelope
            int version = SoapEnvelope.VER11;
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(version);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                // Invoke web service
                androidHttpTransport.call(SOAP_ACTION_SMSUSER, envelope);
                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resTxt = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return resTxt;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty or failed reply makes the JSON parse throw inside populateUserList, so no
            // pickers are built.
            populateUserList(result);
        }
    }

    /**
     * Parses the array "user". Every field is read with a throwing getter, so a missing field ends
     * the loop early. That also skips the dialog building and count update below, because they sit
     * in the same try.
     */
    private void populateUserList(String user) {

        try {
            JSONObject jobj = new JSONObject(user);
            Log.d("MM: jobj - ", jobj.toString());
            JSONArray arruser = jobj.getJSONArray("user");
            for (int i = 0; i < arruser.length(); i++) {
                JSONObject oneuser = arruser.getJSONObject(i);
                User u = new User();
                u.UserName = oneuser.getString("name");
                u.Mobile = oneuser.getString("contact");
                u.OwnerContact = oneuser.getString("ownercontact");
                u.FlatNo = oneuser.getString("flat");

                Outstandings od = new Outstandings();
                // The outstanding amount decides which members the multi-select picker lists and
                // which flagged members SendSMS includes.
                od.OutstandingAmount = oneuser.getDouble("outstanding");
                od.Asof = oneuser.getString("asof");

                u.uOutstanding = od;

                lstusers.add(u);

            }

            // Both pickers are built from the same User objects, so the sendoutsms flags toggled
            // in the dialog are the ones SendSMS reads.
            populateUserDialog(lstusers);
            populateDialogForSingleUser(lstusers);

            // The first count assumes every member is a recipient, and the length label starts at
            // zero characters and one SMS.
            int tot = CountNoofReceipent("all");
            ((TextView)findViewById(R.id.tbsmstobeused)).setText("SMS to be used: "+ tot);
            ((TextView)findViewById(R.id.tbsmsno)).setText("0 chars (1 SMS)");

        } catch (Exception e) {

        }
    }

    /**
     * Rebuilding from lstusers redraws the check boxes from the members' current sendoutsms flags.
     */
    private void showpreviousselection() {
        populateUserDialog(lstusers);
    }

    /**
     * Single-choice picker that lists every member. A tap copies the member's mobile into the
     * number field and the name into the name field, then closes the dialog; sendoutsms is not
     * changed.
     */
    private void populateDialogForSingleUser(final List<User> lstusers) {
        ScrollView scroll = new ScrollView(getApplicationContext());
        LinearLayout lintitemp = new LinearLayout(getApplicationContext());
        lintitemp.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpspinitem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpspinitem.topMargin = 10;


        Log.d("MM","populate single user dialog");

        View viewdialogheading = commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView)viewdialogheading.findViewById(R.id.dialogheading)).setText("Select Member");
        ((ImageButton)viewdialogheading.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleuserdialog.dismiss();
            }
        });
        lintitemp.addView(viewdialogheading);
        // Each row's listener captures its own member, so the tap needs no lookup.
        for (final User itm : lstusers) {
            View viewspinitem = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvspinitem = (TextView) viewspinitem.findViewById(R.id.tvspinitem);
            Log.d("MM","display name - "+itm.UserName);
            tvspinitem.setText(itm.UserName);
            tvspinitem.setTag(itm);
            tvspinitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText)findViewById(R.id.etindino)).setText(itm.Mobile);
                    ((EditText)findViewById(R.id.etindiname)).setText(itm.UserName);
                    singleuserdialog.dismiss();
                }
            });


            lintitemp.addView(viewspinitem);
        }


        lintitemp.setLayoutParams(lpspinitem);
        scroll.addView(lintitemp);
        scroll.setBackgroundColor(getResources().getColor(R.color.background));

        Display display1 = getWindowManager().getDefaultDisplay();
        int w1 = display1.getWidth();

        singleuserdialog.setContentView(scroll);
        Window window = singleuserdialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = w1;
        window.setAttributes(wlp);
    }
    /**
     * Multi-select picker that lists members with an outstanding amount above 0. Check boxes start
     * from each member's sendoutsms flag and write back to it on every click. The close button
     * clears the flag on every member in the list. The select button counts the flags and updates
     * the labels.
     */
    private void populateUserDialog(List<User> lstusers) {
        final TextView tvoutusertot = (TextView) findViewById(R.id.tvoutusertot);

        // A new Dialog replaces the field on each call. Listeners that read userdialog when they
        // run therefore open the current one.
        userdialog = new Dialog(this);
        userdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //spinner dialog
        ScrollView scroll = new ScrollView(getApplicationContext());
        LinearLayout lintitemp = new LinearLayout(getApplicationContext());
        lintitemp.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpspinitem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpspinitem.topMargin = 10;


        View viewdialogheading = commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView)viewdialogheading.findViewById(R.id.dialogheading)).setText("Select Members");
        ((ImageButton)viewdialogheading.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for(User u:lstusers) {
                    u.sendoutsms = false;
                }
                userdialog.dismiss();
            }
        });

        ImageButton imgselect = (ImageButton) viewdialogheading.findViewById(R.id.dialogselect);
        imgselect.setVisibility(View.VISIBLE);
        imgselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Counts flags across the whole member list. For example, flags on members A and B
                // give "2 users selected" and the names ",A,B", with a leading comma.
                totaluser = 0;
                totalusernames = "";
                for (User u : lstusers) {
                    if (u.sendoutsms) {
                        totaluser++;
                        totalusernames += "," + u.UserName;
                    }
                }
                tvoutusertot.setText(totaluser.toString() + " users selected");
                ((TextView) findViewById(R.id.tbsmstobeused)).setText("SMS to be used: " + totaluser);

                ((EditText) findViewById(R.id.etindiname)).setText(totalusernames);

                userdialog.dismiss();
            }
        });
        lintitemp.addView(viewdialogheading);


        for (final User itm : lstusers) {
            View viewspinitem = commoninflater.inflate(R.layout.common_spinitem_multiselect, null);
            final TextView tvspinitem = (TextView) viewspinitem.findViewById(R.id.tvname);

            tvspinitem.setText(itm.UserName);
            tvspinitem.setTag(itm);
            ((TextView) viewspinitem.findViewById(R.id.tvinfo)).setText("Rs. "+itm.uOutstanding.OutstandingAmount+ " due as of " + itm.uOutstanding.Asof);
            ((TextView) viewspinitem.findViewById(R.id.tvinfo)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
            final CheckBox chk = (CheckBox) viewspinitem.findViewById(R.id.chkid);
            chk.setTag("");
            if (itm.sendoutsms) {
                Log.d("MM", "already added ");
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }

            // The click arrives after the box has toggled, so isChecked already gives the new
            // state.
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chk.isChecked()) {
                        itm.sendoutsms = true;
                    } else {
                        itm.sendoutsms = false;
                    }
                }
            });

            // A row is built for every member but added only when the amount is above 0, so
            // members with nothing due cannot be flagged here.
            if(itm.uOutstanding.OutstandingAmount > 0)
                lintitemp.addView(viewspinitem);
        }

        lintitemp.setLayoutParams(lpspinitem);
        scroll.addView(lintitemp);
        scroll.setBackgroundColor(getResources().getColor(R.color.background));

        Display display1 = getWindowManager().getDefaultDisplay();
        int w1 = display1.getWidth();

        userdialog.setContentView(scroll);
        Window window = userdialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = w1;
        window.setAttributes(wlp);
    }

    /**
     * Cancel returns to the dashboard. Send asks for confirmation only with a positive balance and
     * otherwise opens the purchase screen. Preview substitutes the current field values into
     * templatemsg and shows the result.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnsmscancel:
                startActivity(new Intent(SMSActivity.this,DashboardActivity.class));
                finish();
                break;
            case R.id.btnsmssend:
                // avlsms is still 0 before the balance reply arrives, so an early tap opens the
                // purchase screen.
                if(avlsms > 0)
                    ConfirmSendSMS();
                else{
                    startActivity(new Intent(getApplicationContext(),PurchaseSMSActivity.class));
                    finish();
                }
                break;
            case R.id.btnpreviewsms:
                //populate message from exact via values
                PrepareFinalMsg();

                // The preview shows templatemsg after substitution. A token with no matching field
                // still shows with its angle brackets here.
                AlertDialog.Builder builder = new AlertDialog.Builder(SMSActivity.this);
                View viewpreview = commoninflater.inflate(R.layout.layout_alert,null);

                StringBuilder sb = new StringBuilder();
                ((TextView) viewpreview.findViewById(R.id.tvalert)).setText(templatemsg);


                // OK only closes the preview. templatemsg keeps the substituted text until the
                // next preview or send rebuilds it from originalTemplate.
                Button btnpreviewok = (Button) viewpreview.findViewById(R.id.btnalertok);
                btnpreviewok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                Button btnpreviewcancel = (Button) viewpreview.findViewById(R.id.btnalertcancel);
                btnpreviewcancel.setVisibility(View.GONE);

                builder.setView(viewpreview);
                alertDialog = builder.create();
                alertDialog.show();
                // The window size is set after show, once the dialog's window has been created.
                alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);


                Log.e("MM","tempmsg - "+templatemsg);
                break;
        }
    }

    /**
     * Rebuilds the final text. It starts from originalTemplate, replaces each token with the value
     * of the view whose tag equals it, then fills the fixed tokens from loggeduser. Because it
     * starts from the original each time, repeated calls give the same text for the same inputs.
     */
    private void PrepareFinalMsg() {
        //replace vars with val
        templatemsg = originalTemplate;
        // Searches the body that ArrangeMessage filled, so field tags and tokens come from the
        // same split.
        LinearLayout linbody = (LinearLayout) findViewById(R.id.linsmsbody);
        // Uses the same comma split as ArrangeMessage, so each var equals one of the tags set
        // there.
        String[] fullvars = templatevars.split(",");
        // Every var is checked against every inspected view. Only direct children of linsmsbody,
        // and the children of the rows one level down (the spinner sits in a RelativeLayout), are inspected.
        for (String var : fullvars) {
            int viewcount = linbody.getChildCount();
            Log.e("MM", "viewcount-" + viewcount);

            for (int p = 0; p < viewcount; p++) {
                View tmp = linbody.getChildAt(p);
                // Date and time rows are LinearLayouts that hold the field, and the spinner sits
                // inside a RelativeLayout. Labels and text fields are direct children of the body.
                if(tmp instanceof LinearLayout || tmp instanceof RelativeLayout) {
                    ViewGroup temps = (ViewGroup) tmp;
                    int innercount = temps.getChildCount();

                    Log.e("MM","inner count-"+innercount);
                    for(int q=0;q<innercount;q++) {
                        View tmpin = temps.getChildAt(q);
                        PrepareFinalMsg_2(tmpin,var);
                    }
                }
                else
                    PrepareFinalMsg_2(tmp,var);
                Log.e("MM","loopb4-"+p);
                Log.e("MM","loopafter-"+ (p + 1));
            }
        }

        // replace changes every occurrence, so a token written twice is filled twice.
        if (templatemsg.contains("<housing>")) {
            String housingname = Common.GetAbbreviatedString(loggeduser.HousingName);
            templatemsg = templatemsg.replace("<housing>", housingname);
        }
        if (templatemsg.contains("<h_sec>")) {
            // Both the sender token and the contact-name token become the logged-in user's name,
            // and the post token becomes the fixed text "- Admin".
            templatemsg = templatemsg.replace("<h_sec>", loggeduser.UserName);
        }
        if (templatemsg.contains("<cont_name>")) {
            templatemsg = templatemsg.replace("<cont_name>", loggeduser.UserName);
        }
        if (templatemsg.contains("<cont_post>")) {
            templatemsg = templatemsg.replace("<cont_post>", "- Admin");
        }
    }

    /**
     * When the view's tag equals var exactly, every occurrence of var in templatemsg is replaced
     * with the view's value. Only EditText and Spinner values are used, so a matching view of any
     * other type leaves the text unchanged.
     */
    private void PrepareFinalMsg_2(View tmp,String var) {
        if (tmp != null) {
            String et = "";
            if (tmp.getTag() != null) {
                String tag = tmp.getTag().toString();
                Log.e("MM", "tag=" + tag);

                // An empty field replaces the token with nothing. For example, "Meet at
                // <txt_place>" with an empty field becomes "Meet at ".
                if (tag.equals(var)) {
                    if (tmp instanceof EditText) {
                        EditText et1 = (EditText) tmp;
                        et = et1.getText().toString();
                        templatemsg = templatemsg.replace(var, et);
                    }
                    if (tmp instanceof Spinner) {
                        Log.e("MM", "got spinner");
                        Spinner sp = (Spinner) tmp;
                        et = sp.getSelectedItem().toString();
                        Log.e("MM", "tag-" + tag + ", val-" + et);
                        templatemsg = templatemsg.replace(var, et);
                    }
                }
            }
        }
    }

    /**
     * The confirmation names owners or all recipients. With the individual option only the
     * question is shown. OK sends and cancel records false.
     */
    private void ConfirmSendSMS() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SMSActivity.this);
        View viewpreview = commoninflater.inflate(R.layout.layout_alert,null);

        StringBuilder sb = new StringBuilder();

        if(((RadioButton)findViewById(R.id.rdoLandlord)).isChecked())
            sb.append("SMS will be sent to Owners only.");
        else if(((RadioButton)findViewById(R.id.rdoResident)).isChecked())
            sb.append("SMS will be sent to All.");
        sb.append("\n").append("Are you sure to send SMS?");
        ((TextView) viewpreview.findViewById(R.id.tvalert)).setText(sb.toString());


        Button btnpreviewok = (Button) viewpreview.findViewById(R.id.btnalertok);
        btnpreviewok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picked-member templates skip substitution, because their request carries the
                // template id and numbers and not the composed text.
                if(!selectedSMSType.SMSTo.toUpperCase().equals(Common.SMS_TO_SEL))
                    PrepareFinalMsg();
                smssendstat = SendSMS();
                alertDialog.dismiss();
            }
        });

        Button btnpreviewcancel = (Button) viewpreview.findViewById(R.id.btnalertcancel);
        btnpreviewcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smssendstat =false;
                alertDialog.dismiss();
            }
        });

        builder.setView(viewpreview);
        alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Collects numbers into one comma-separated string and starts one of the two SOAP sends. It
     * returns false only when an exception is thrown here, not when the send later fails.
     */
    private boolean SendSMS() {
        boolean smssend = true;

        try {
            // The permission request does not wait for the user's answer; the code goes on
            // straight away.
            ActivityCompat.requestPermissions(SMSActivity.this, new String[]{Manifest.permission.SEND_SMS}, 0);

            // The field msg takes the substituted text. The local msg declared below hides it, and
            // each branch copies this.msg into the local when a recipient applies.
            msg = templatemsg;
            Log.d("MM ", "message " + msg);

            SmsManager sms = SmsManager.getDefault();

            String allno = "";
            String msg = "";
            String smsto = selectedSMSType.SMSTo.toUpperCase();
            Log.d("MM ", "smsto- " + smsto);
            Log.d("MM ", "totuser-" + lstusers.size());

            // With the individual option the typed number always comes first. For picked-member
            // templates, flagged members with an amount due are added after it.
            if(((RadioButton)findViewById(R.id.rdoIndi)).isChecked()) {
                Log.e("MM","call-1");
                EditText etindi = (EditText) findViewById(R.id.etindino);
                String indino = (etindi.getText() != null)? etindi.getText().toString():"";
                msg = (etindi.getText() != null)? this.msg : "";
                allno = indino;

                if(smsto.equals(Common.SMS_TO_SEL)) {
                    // The divider starts empty when no number was typed. For example, an empty
                    // field and mobiles M1 and M2 give "M1,M2", while a field holding X gives
                    // "X,M1,M2".
                    String divider = allno.equals("") ? "" : ",";
                    for(User u:lstusers) {
                        if(u.sendoutsms && u.uOutstanding.OutstandingAmount > 0 ) {
                            msg = (this.msg);
                            allno += divider + u.Mobile;
                            divider = ",";
                        }
                    }
                    Log.e("MM","allnos-"+allno);
                }
            }
            else {
                // The progress dialog is shown only in this branch. It is closed by the send task,
                // or by the no-numbers branch below.
                int tottousers = lstusers.size();
                comPDialog = ProgressDialog.show(SMSActivity.this,"","Please wait...", true);

                String divider = "";
                for (User u : lstusers) {
                    Log.d("MM","send - "+ u.sendoutsms);
                    // For picked-member templates only flagged members with an amount due are
                    // added, and the local msg becomes "none".
                    if (smsto.equals(Common.SMS_TO_SEL)) {
                        if (u.sendoutsms && u.uOutstanding.OutstandingAmount > 0) {
                            msg = "none";
                            String phno = u.Mobile;
                            allno += divider + phno;
                            divider = ",";
                        }
                    } else {
                        sms.divideMessage(this.msg);
                        if (((RadioButton) findViewById(R.id.rdoLandlord)).isChecked()) {
                            // owners with a non-empty contact are added, as in CountNoofReceipent
                            Log.d("MM ", "owner-" + u.OwnerContact);
                            if (u.OwnerContact != null && !u.OwnerContact.equals("")) {
                                msg = (this.msg);
                                allno += divider + u.OwnerContact;
                                divider = ",";
                            }
                        } else if (((RadioButton) findViewById(R.id.rdoResident)).isChecked()) {
                            Log.d("MM ", "mobile-" + u.Mobile);
                            // Residents are added only when their mobile is neither empty nor "0".
                            // For example, the mobiles "", "0" and M add only M. A null mobile
                            // throws, and the catch below turns that into a false result.
                            if (!u.Mobile.equals("")) {
                                if (!u.Mobile.equals("0")) {
                                    msg = (this.msg);
                                    String phno = u.Mobile;
                                    allno += divider + phno;
                                    divider = ",";
                                }
                            }
                        }
                    }
                }
            }
            Log.e("MM","msg-"+msg+" nos-"+allno);
            // The send button is hidden before any request starts, so another tap cannot start a
            // second send.
            Button btnsend = (Button) findViewById(R.id.btnsmssend);
            btnsend.setVisibility(View.GONE);

            String templateno = selectedSMSType.TemplateNo;
            // Angle brackets are removed, so a token left unreplaced goes out as a bare word. For
            // example, "Dear <name>" becomes "Dear name".
            msg = msg.replace("<","").replace(">","");
            Log.e("MM","outsideindiv-"+msg+"~"+allno+"~"+templateno);
            // Nothing is sent when no number was collected. In that case the progress dialog, if
            // shown, is closed.
            if(allno != null && !allno.equals("")) {
                if (smsto.equals(Common.SMS_TO_SEL)) {
                    Log.e("MM","calledindiv-"+msg+"~"+allno+"~"+templateno);
                    // Arguments are passed as message, numbers and template number. Each task
                    // reads them from params in that order.
                    new CallSendSMSOperationForIndividual().execute(msg, allno,templateno);
                }
                else {
                    new CallSendSMSOperation().execute(msg, allno, templateno);
                }
            }
            else {
                if(comPDialog != null)
                    comPDialog.dismiss();
                Toast.makeText(getApplicationContext(),"Select users to send SMS",Toast.LENGTH_LONG).show();
            }

        }
        catch(Exception e) {
            smssend = false;
        }

        return smssend;
    }

    // sends the template to the selected members; the message text is sent as "none"
    private class CallSendSMSOperationForIndividual extends AsyncTask<String, Void, String> {
        int connstat;
        /**
         * Reads the numbers from params[1] and the template number from params[2].
         */
        @Override
        protected String doInBackground(String... params) {
            String resTxt = "";

            String finalmsg = params[0];
            String nos = params[1];
            String templateno = params[2];


            // Create request
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SENDSMS_COL_REMINDER);
            Log.e("MM","remind-"+"none"+"|"+request.getName()+"|"+nos+"|"+templateno);
            PropertyInfo msgprop = new PropertyInfo();
            msgprop.setName("msg");
            msgprop.setValue("none");
            msgprop.namespace = Common.NAMESPACE;
            request.addProperty(msgprop);

            PropertyInfo nosprop = new PropertyInfo();
            nosprop.setName("nos");
            // All numbers travel as one comma-separated string property, and the template number
            // as "templateid".
            nosprop.setValue(String.valueOf(nos));
            nosprop.namespace = Common.NAMESPACE;
            request.addProperty(nosprop);

            PropertyInfo templateprop = new PropertyInfo();
            templateprop.setName("templateid");
            templateprop.setValue(String.valueOf(templateno));
            templateprop.namespace = Common.NAMESPACE;
            request.addProperty(templateprop);


            // Create envelope
            int version = SoapEnvelope.VER11;
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(version);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                // Invoke web service
                androidHttpTransport.call(SOAP_ACTION_SENDSMS_COL_REMINDER, envelope);
                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resTxt = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
                // null marks a failed call, so onPostExecute can tell it apart from an empty
                // reply, which counts as sent.
                resTxt = null;
            }

            return resTxt;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("MM","sendsms-"+result);
            if(comPDialog != null)
                comPDialog.dismiss();
            // A failed call gives null and is reported as not sent. Any reply containing
            // "insufficient", in any case, opens the balance screen. Every other reply is
            // reported as "SMS Sent".
            if(result == null) {
                Toast.makeText(getApplicationContext(), "SMS could not be sent", Toast.LENGTH_LONG).show();
            }
            else if(result.toLowerCase().contains("insufficient")){
                Intent i = new Intent(getApplicationContext(),PurchaseSMSActivity.class);
                startActivity(i);
                finish();
            }
            else {
                Toast.makeText(getApplicationContext(), "SMS Sent", Toast.LENGTH_LONG).show();
                Intent i = new Intent(getApplicationContext(),DashboardActivity.class);
                startActivity(i);
                finish();
            }
        }
    }


    // sends the composed message to the collected numbers
    private class CallSendSMSOperation extends AsyncTask<String, Void, String> {
        int connstat;
        /**
         * Builds the same request as the individual send, but for SendSMSService and with the
         * composed text as "msg".
         */
        @Override
        protected String doInBackground(String... params) {
            String resTxt = "";

            String finalmsg = params[0];
            String nos = params[1];
            String templateno = params[2];


            // Create request
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SENDSMS);
            PropertyInfo msgprop = new PropertyInfo();
            msgprop.setName("msg");
            msgprop.setValue(String.valueOf(finalmsg));
            msgprop.namespace = Common.NAMESPACE;
            request.addProperty(msgprop);

            PropertyInfo nosprop = new PropertyInfo();
            nosprop.setName("nos");
            nosprop.setValue(String.valueOf(nos));
            nosprop.namespace = Common.NAMESPACE;
            request.addProperty(nosprop);

            PropertyInfo templateprop = new PropertyInfo();
            templateprop.setName("templateid");
            templateprop.setValue(String.valueOf(templateno));
            templateprop.namespace = Common.NAMESPACE;
            request.addProperty(templateprop);


            // Create envelope
            int version = SoapEnvelope.VER11;
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(version);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                // Invoke web service
                androidHttpTransport.call(SOAP_ACTION_SENDSMS, envelope);
                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resTxt = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
                resTxt = null;
            }

            return resTxt;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("MM","sendsms-"+result);
            if(comPDialog != null)
                comPDialog.dismiss();
            // Uses the same outcome rules as the individual send.
            if(result == null) {
                Toast.makeText(getApplicationContext(), "SMS could not be sent", Toast.LENGTH_LONG).show();
            }
            else if(result.toLowerCase().contains("insufficient")){
                Intent i = new Intent(getApplicationContext(),PurchaseSMSActivity.class);
                startActivity(i);
                finish();
            }
            else {
                Toast.makeText(getApplicationContext(), "SMS Sent", Toast.LENGTH_LONG).show();
                Intent i = new Intent(getApplicationContext(),DashboardActivity.class);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * Info dialog. Its OK button closes the dialog and any progress dialog, then returns to the
     * dashboard; its cancel button only closes the dialog.
     */
    private void populateInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SMSActivity.this);
        View viewalert = commoninflater.inflate(R.layout.layout_alert,null);

        StringBuilder sb = new StringBuilder();
        sb.append("Messages are being sent. It may take little time.").append("\n");
        sb.append("Click 'Ok' to go back to dashboard");

        ((TextView)viewalert.findViewById(R.id.tvalert)).setText(sb.toString());

        Button btnok = (Button) viewalert.findViewById(R.id.btnalertok);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog1.dismiss();
                if(comPDialog != null)
                    comPDialog.dismiss();
                Intent intent = new Intent(getApplicationContext(),DashboardActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button btncancel = (Button) viewalert.findViewById(R.id.btnalertcancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog1.dismiss();
            }
        });

        builder.setView(viewalert);
        alertDialog1 = builder.create();
        alertDialog1.show();
        alertDialog1.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks the service for the housing's credit. The reply is expected to be a JSON object with
     * "available" and "used".
     */
    private class CheckSMSBalance extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... params) {
            String resTxt = "";


            // Create request
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SMS_BALANCE_CHECK);
            PropertyInfo housingprop = new PropertyInfo();
            housingprop.setName("housingid");
            housingprop.setValue(loggedhousingid);
            housingprop.namespace = Common.NAMESPACE;
            request.addProperty(housingprop);


            // Create envelope
            int version = SoapEnvelope.VER11;
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(version);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                // Invoke web service
                androidHttpTransport.call(SOAP_ACTION_SMS_BALANCE_CHECK, envelope);
                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                resTxt = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }

            return resTxt;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM","smsbal-"+result);
            try {
                // A failed call returns an empty string, so this branch is skipped and avlsms
                // stays 0.
                if(!result.equals("")) {
                    JSONObject jsms = new JSONObject(result);
                    // optString turns a numeric value into text before parsing. For example,
                    // {"available":120,"used":30} gives 120 and 30.
                    avlsms = Integer.parseInt(jsms.optString("available", "0"));
                    usesms = Integer.parseInt(jsms.optString("used", "0"));
                    Log.e("MM", "avl-" + avlsms + "~" + usesms);
                    ((TextView) findViewById(R.id.tvsms_credit)).setText("SMS Credit: " + avlsms);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * "all" returns the member count and "owner" returns the number of members with a non-empty
     * owner contact. Any other option returns 0.
     */
    private int CountNoofReceipent(String option) {
        int tot = 0;
        if(option.equals("all")) {
            tot = lstusers.size();
        }
        if(option.equals("owner")) {
            for(int i=0;i<lstusers.size();i++) {
                User u = lstusers.get(i);
                if(u.OwnerContact != null && !u.OwnerContact.equals("")) {
                    tot++;
                }
            }
        }
        return tot;
    }

    /**
     * The parent's back handling runs first, and the dashboard is then started before this
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(SMSActivity.this,DashboardActivity.class));
        finish();
    }

}
