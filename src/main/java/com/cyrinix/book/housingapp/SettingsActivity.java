/*
 * Lets the logged-in housing account view and change its settings through SOAP calls to a web
 * service. The settings covered are opening cash and bank balances with an as-of month and year, a
 * report-publishing and SMS-on-collection permission string, a monthly payment due day, payment
 * method details and a rules image. onCreate wires the buttons, builds custom picker dialogs and
 * starts a chain of background tasks: FetchSettingsOperation, then populateData1,
 * FetchOtherSettingsOperation, populateOtherData, GetPmtMethodSettingsOperation,
 * GetRulesFileOperation and GetDueDateForPaymentOperation. Each step starts the next one from its
 * result handler, and the shared comPDialog opened at the first step is dismissed near the end.
 * Saves run their own tasks. The rules image goes from the camera or gallery through
 * onActivityResult, which fills ba, imagefile and imageuri for UploadRulesOperation.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SettingsActivity extends MainActivity implements View.OnClickListener {
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Bytes of the last image compressed in onActivityResult. The upload button only starts an
     * upload when this is non-null and non-empty, and a failed image load sets it back to null.
     */
    byte[] ba;
    /**
     * Each SOAP_ACTION / METHOD_NAME pair belongs to one background task. The task builds its
     * SoapObject with the method name in Common.NAMESPACE and passes the action to
     * HttpTransportSE.call.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/GetBalanceSheetForSettings";
    private static final String METHOD_NAME = "GetBalanceSheetForSettings";

    private static final String SOAP_ACTION_OTHER_SAVE = "http://tempuri.org/SaveOtherDataForSettings";
    private static final String METHOD_NAME_OTHER_SAVE = "SaveOtherDataForSettings";
    private static final String SOAP_ACTION_OTHER = "http://tempuri.org/GetOtherDataForSettings";
    private static final String METHOD_NAME_OTHER = "GetOtherDataForSettings";

    private static final String SOAP_ACTION_DUEDATE_SAVE = "http://tempuri.org/UpdatePaymentDueDay";
    private static final String METHOD_NAME_DUEDATE_SAVE = "UpdatePaymentDueDay";
    private static final String SOAP_ACTION_DUEDATE = "http://tempuri.org/GetPaymentDueDate";
    private static final String METHOD_NAME_DUEDATE = "GetPaymentDueDate";

    private static final String SOAP_ACTION_PMT_METHOD = "http://tempuri.org/GetAllPaymentGatewaysForHousing";
    private static final String METHOD_NAME_PMT_METHOD = "GetAllPaymentGatewaysForHousing";
    private static final String SOAP_ACTION_PMT_METHOD_SAVE = "http://tempuri.org/SaveAllPaymentGatewaysForHousing";
    private static final String METHOD_NAME_PMT_METHOD_SAVE = "SaveAllPaymentGatewaysForHousing";

    private static final String SOAP_ACTION_UP_RULES = "http://tempuri.org/UploadRulesFromSettings";
    private static final String METHOD_NAME_UP_RULES = "UploadRulesFromSettings";
    private static final String SOAP_ACTION_GET_RULES = "http://tempuri.org/GetRulesFiles";
    private static final String METHOD_NAME_GET_RULES = "GetRulesFiles";

    private static final String SOAP_ACTION_SAVE = "http://tempuri.org/SaveBalanceSheetFromSettings";
    private static final String METHOD_NAME_SAVE = "SaveBalanceSheetFromSettings";
    /**
     * Request code that takeSnap starts the camera with and that onActivityResult matches. The
     * gallery pick uses the literal 2 instead.
     */
    public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;

    SharedPreferences sp;
    /**
     * Month number and year chosen for the opening balance. Zero means nothing has been chosen
     * yet, and the save check in onClick requires both to be above zero.
     */
    Integer selmn=0,selyr=0;
    /**
     * The plain lists leave out the "Select" placeholder and feed the picker dialogs. The
     * "forspin" lists keep it and back the spinner adapters, so a dialog pick is located by
     * indexOf in the full list.
     */
    List<String> lstMonth,lstMonthforspin;
    List<String> lstYear,lstYearforspin;
    Dialog dialogmonth,dialogyear,dialogday;
    /**
     * Last parsed cash-in-hand and bank amounts. An empty field on save leaves the previous value
     * in place, which is 0 on a fresh screen.
     */
    double strcoh=0,strcohbank=0;
    /**
     * Filled with the id, cash amount, month and year on each save click. SaveSettingsOperation
     * reads the fields directly rather than this object.
     */
    SettingsData itmsetting;
    /**
     * Balance sheet id from the "bsid" key of the fetched settings. It stays null until
     * populateData1 runs.
     */
    Integer settingsId;
    /**
     * Read once in onCreate with a default of 0. Every SOAP call and the upload send it as
     * housingid.
     */
    int loggedhousingid = 0;

    /**
     * Set by onActivityResult to the resized image file written under the app's external DCIM
     * files directory. UploadRulesOperation streams imagefile and puts imageuri into the part's
     * filename.
     */
    Uri imageuri;
    File imagefile;
    Bitmap photo=null;
    LayoutInflater commoninflater;
    String ba1="";
    /**
     * SMS balance text from the other-settings reply. It defaults to "0" when the key is absent.
     */
    String smsblnc="";

    /**
     * Day labels "1st" to "31st", so the label for day d sits at index d-1. Both the due-day
     * dialog and GetDueDateForPaymentOperation look labels up here.
     */
    List<String> lstduedates;
    /**
     * Kept as a field so the close icon inside the full-image view can dismiss the dialog that
     * ViewRuleFullMode created.
     */
    AlertDialog alertDialog;
    AlertDialog dueAlertDialog;

    CheckBox chkupi,chkwal,chknet;
    /**
     * Id of the fetched payment gateway record. It stays 0 until GetPmtMethodSettingsOperation
     * fills it and is sent back as Id when saving.
     */
    int editpgatewayid = 0;
    /**
     * Image address of the stored rules file. onActivityResult clears it when a new picture is
     * chosen, so tapping the preview stops opening the server copy.
     */
    String strimgruleinedit="";

    final CharSequence[] options = {"1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th",
            "12th", "13th", "14th", "15th", "16th", "17th", "18th", "19th", "20th", "21st", "22nd", "23rd", "24th",
            "25th", "26th", "27th", "28th", "29th", "30th", "31st"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // Inflates this screen into the content_frame of the inherited layout. super.onCreate must
        // come first so that the frame exists.
        getLayoutInflater().inflate(R.layout.activity_settings, contentFrameLayout);

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID ,0);

        itmsetting = new SettingsData();
        ((Button)findViewById(R.id.btnsettsave)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.btnSetExpHeadData)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.btnChangePwd)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnsettcancel)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnsms_send)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnsms_purchase)).setOnClickListener(this);

        ((Button)findViewById(R.id.frm3_btnsave)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.frm_rules_takesnap)).setOnClickListener(this);
        ((Button)findViewById(R.id.frm_rules_btnupload)).setOnClickListener(this);

        ((Button)findViewById(R.id.btn_go_mybuilding)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_go_paymentdue)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_go_latefee)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_go_saveduedate)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_go_cancelduedate)).setOnClickListener(this);

        ((LinearLayout)findViewById(R.id.frm1)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.frm2)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.frm3)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.frm_sms)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.frm_rules)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.frm_building)).setVisibility(View.VISIBLE);

        EditText etcoh =  (EditText)findViewById(R.id.etsettcoh);
        // Both amount fields get the same input filter, and their text is later read with
        // Double.parseDouble on save.
        etcoh.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7,2) });

        EditText etcohbank =  (EditText)findViewById(R.id.etsettcohbank);
        etcohbank.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7,2) });


        // Must run before populateOtherData compares the stored year with the switch tag, and
        // before the permission save reads that tag.
        SetupFyearSwitchControl();

        ((Button)findViewById(R.id.btnsetpermsave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the permission string as the year-span tag when the report switch is on,
                // followed by "~1" or "~0" for SMS on collection. For example, switch off with SMS
                // on gives just "~1". Switch on with tag "A-B" and SMS off gives "A-B~0".
                String myalloweddata="";
                if(((Switch) findViewById(R.id.sbtnfyearrpt)).isChecked())
                    myalloweddata = ((Switch) findViewById(R.id.sbtnfyearrpt)).getTag().toString();

                 if(((Switch) findViewById(R.id.sbtnsendsmsoncollection)).isChecked()){
                    myalloweddata += "~1";
                }else{
                     myalloweddata += "~0";
                }

                new SaveOtherSettingsOperation().execute(myalloweddata);
            }
        });

        // Each spinner's touch listener returns true, which consumes the touch so the native
        // dropdown never opens and the custom dialog appears instead.
        dialogmonth = new Dialog(this);
        dialogmonth.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinmn = (Spinner) findViewById(R.id.spinsettasmonth);
        spinmn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogmonth.show();
                return true;
            }
        });

        dialogyear = new Dialog(this);
        dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Spinner spinyr = (Spinner) findViewById(R.id.spinsettasyear);
        spinyr.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogyear.show();
                return true;
            }
        });

        // Starts empty here and is replaced with the 31 labels by PopulateDueDates, which
        // populateStaticSpinners calls below.
        lstduedates= new ArrayList<>();
        dialogday = new Dialog(this);
        dialogday.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Spinner spinduedate = (Spinner) findViewById(R.id.spin_do_duedate);
        spinduedate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogday.show();
                return true;
            }
        });

        // Must follow the creation of dialogmonth, dialogyear and dialogday, because it sets their
        // content views.
        populateStaticSpinners();

        // The fetch chain starts only when a network is available. Otherwise the fields keep their
        // blank or default values.
        if (isInternetOn()) {
            new FetchSettingsOperation().execute();
        }
        else
            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();

        // Collapses every section first. Each toggle below opens one section when checked and
        // collapses all of them when unchecked.
        ArrangeTabs(0);
        ((ToggleButton)findViewById(R.id.btnfrm1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((ToggleButton)view).isChecked()) {
                    ArrangeTabs(1);
                }else {
                    ArrangeTabs(0);
                }
            }
        });
        ((ToggleButton)findViewById(R.id.btnfrm_sms)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((ToggleButton)view).isChecked()) {
                    ArrangeTabs(3);
                }else {
                    ArrangeTabs(0);
                }
            }
        });

        ((ToggleButton)findViewById(R.id.btnfrm2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((ToggleButton)view).isChecked()) {
                    ArrangeTabs(2);
                }else {
                    ArrangeTabs(0);
                }
            }
        });
        ((ToggleButton)findViewById(R.id.btnfrm3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((ToggleButton)view).isChecked()) {
                    ArrangeTabs(4);
                }else {
                    ArrangeTabs(0);
                }
            }
        });
        ((ToggleButton)findViewById(R.id.btnfrm_building)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((ToggleButton)view).isChecked()) {
                    ArrangeTabs(6);
                }else {
                    ArrangeTabs(0);
                }
            }
        });

        ((LinearLayout)findViewById(R.id.frm3_linupi)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.frm3_linwal)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.frm3_linnetbanking)).setVisibility(View.GONE);

        // These checkboxes only show or hide their detail panels. DoSavePaymentGateway still sends
        // the text of all panels, hidden or not.
        chkupi = findViewById(R.id.frm3_chkupi);
        chkwal = findViewById(R.id.frm3_chkwallet);
        chknet = findViewById(R.id.frm3_chknetbanking);

        chkupi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             if(chkupi.isChecked()){
                 ((LinearLayout)findViewById(R.id.frm3_linupi)).setVisibility(View.VISIBLE);
             }else{
                 ((LinearLayout)findViewById(R.id.frm3_linupi)).setVisibility(View.GONE);
             }
            }
        });
        chkwal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chkwal.isChecked()){
                    ((LinearLayout)findViewById(R.id.frm3_linwal)).setVisibility(View.VISIBLE);
                }else{
                    ((LinearLayout)findViewById(R.id.frm3_linwal)).setVisibility(View.GONE);
                }
            }
        });
        chknet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chknet.isChecked()){
                    ((LinearLayout)findViewById(R.id.frm3_linnetbanking)).setVisibility(View.VISIBLE);
                }else{
                    ((LinearLayout)findViewById(R.id.frm3_linnetbanking)).setVisibility(View.GONE);
                }
            }
        });
        ((ToggleButton)findViewById(R.id.btnfrm_rules)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((ToggleButton)view).isChecked()) {
                    ArrangeTabs(5);
                }else {
                    ArrangeTabs(0);
                }
            }
        });
    }

    /**
     * Maps 1 to frm1, 2 to frm2, 3 to the SMS section, 4 to frm3 (payment methods), 5 to rules and
     * 6 to building. frm1 and frm2 are always hidden before the switch, so in cases 3 to 6 other
     * sections that were already open stay open.
     */
    private void ArrangeTabs(int i) {
        ((LinearLayout)findViewById(R.id.frm1)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.frm2)).setVisibility(View.GONE);

        switch(i){
            case 0:
                ((LinearLayout)findViewById(R.id.frm1)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.frm_sms)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.frm2)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.frm3)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.frm_rules)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.frm_building)).setVisibility(View.GONE);
                break;

            case 1:
                ((LinearLayout)findViewById(R.id.frm1)).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((LinearLayout)findViewById(R.id.frm2)).setVisibility(View.VISIBLE);
                break;
            case 3:
                ((LinearLayout)findViewById(R.id.frm_sms)).setVisibility(View.VISIBLE);
                break;
            case 4:
                ((LinearLayout)findViewById(R.id.frm3)).setVisibility(View.VISIBLE);
                break;
            case 5:
                ((LinearLayout)findViewById(R.id.frm_rules)).setVisibility(View.VISIBLE);
                break;
            case 6:
                ((LinearLayout)findViewById(R.id.frm_building)).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Computes the year span shown on the report switch and stored as its tag. In months 4 to 12
     * of year Y it gives "(Y-1)-Y". In months 1 to 3 it gives "(Y-2)-(Y-1)", so the span moves
     * forward only from month 4.
     */
    private void SetupFyearSwitchControl() {
        int yr;
        String fyr="";
        Calendar c = Calendar.getInstance();
        String m = new SimpleDateFormat("MM").format(c.getTime());
        yr = Integer.parseInt(new SimpleDateFormat("yyyy").format(c.getTime()));

        Log.e("MM", "m-" + m + "-y-" + yr);

        // The else-if condition is the exact complement of the first test, so one of the two
        // branches always sets fyr.
        if (Integer.parseInt(m) > 3) {
            fyr = (yr - 1) + "-" + yr;
        } else if (Integer.parseInt(m) <= 3) {
            fyr = (yr - 2) + "-" + (yr - 1);
        }

        Log.e("MM", "fyr-" + fyr);
        ((Switch) findViewById(R.id.sbtnfyearrpt)).setTag(fyr);
        ((TextView) findViewById(R.id.tvfyrptcaption)).setText("Publish Inc/Exp Report for " + fyr);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnsettsave:

                EditText etcoh =  (EditText) findViewById(R.id.etsettcoh);
                Log.e("MM", "Etcoh-" + etcoh.getText().toString());

                // An empty field keeps the earlier strcoh instead of resetting it to zero.
                if (etcoh.getText() == null || etcoh.getText().toString().equals("")) {
                } else {
                    strcoh = Double.parseDouble(etcoh.getText().toString());
                }

                EditText etcohbank =  (EditText) findViewById(R.id.etsettcohbank);
                if (etcohbank.getText() == null || etcohbank.getText().toString().equals("")) {
                } else {
                    strcohbank = Double.parseDouble(etcohbank.getText().toString());
                }
                Spinner spinmonth = (Spinner) findViewById(R.id.spinsettasmonth);
                // The month spinner text is turned into a number string by Common.GetMonthNo and
                // then parsed.
                selmn = Integer.parseInt(Common.GetMonthNo(spinmonth.getSelectedItem().toString()));

                String selectedYear = ((Spinner)findViewById(R.id.spinsettasyear)).getSelectedItem().toString();
                // Leaving the year on the "Select" placeholder keeps selyr at its previous value,
                // which is 0 unless a year was chosen before.
                if(!selectedYear.toLowerCase().equals("select"))
                    selyr =Integer.parseInt(selectedYear);

                boolean vformn = false, vforyr = false;
                if(itmsetting!=null)
                    Log.e("MM","setting not null-"+settingsId);

                // Only copied when the fetch has delivered an id.
                if (settingsId != null)
                    itmsetting.SettingId = settingsId;

                // Only the cash amount goes into itmsetting. The bank amount reaches the server
                // through strcohbank, which SaveSettingsOperation reads.
                itmsetting.CashinHand = strcoh;
                itmsetting.asofmonth = selmn;
                itmsetting.asofyear = selyr;

                if (selmn > 0)
                    vformn = true;
                if (selyr > 0)
                    vforyr = true;

                Boolean isOk=true;
                // Saving needs Common.CheckFY to accept the month and year and both to be above
                // zero. The error message checks CheckFY first, so an invalid span gets the year
                // message before the missing-field one.
                isOk = Common.CheckFY(selmn, selyr) && vformn && vforyr;

                if (isOk) {
                    if (isInternetOn()) {
                        Log.e("MM","totcarrybank-"+strcohbank);
                        new SaveSettingsOperation().execute();
                    } else
                        Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
                }else{
                    if(Common.CheckFY(selmn, selyr)==false)
                        Toast.makeText(getApplicationContext(),"Select valid Financial Year",Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(),"All fields are mandatory. Please fill up all data." ,Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btnsettcancel:
                // Cancel returns to the dashboard and closes this screen, as the other navigation
                // buttons below do.
                Intent intj = new Intent(this, DashboardActivity.class);
                startActivity(intj); finish();
                break;

            case R.id.btnChangePwd:
                Intent intk = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                startActivity(intk);
                finish();
                break;

            case R.id.btnSetExpHeadData:
                Intent intl = new Intent(this, ExpHeadListActivity.class);
                // Finishes before starting the next screen. Both calls run either way, so the
                // order only changes when the finish is requested.
                SettingsActivity.this.finish();
                startActivity(intl);

                break;

            case R.id.btnsms_send:
                 intl = new Intent(SettingsActivity.this, SMSActivity.class);
                startActivity(intl);
                finish();
                break;

            case R.id.btnsms_purchase:
                intl = new Intent(SettingsActivity.this, SMSPurchaseHousing.class);
                startActivity(intl);
                finish();
                break;

            // Opens the due-day panel and hides both rows of navigation buttons. A successful save
            // or the cancel button reverses this.
            case R.id.btn_go_paymentdue:
                ((LinearLayout)findViewById(R.id.linpaymentdue)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.lin_go_btns)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.lin_go_btns2)).setVisibility(View.GONE);
                break;

            case R.id.btn_go_mybuilding:
                intl = new Intent(SettingsActivity.this, BuildingEditActivity.class);
                startActivity(intl);
                finish();
                break;

            case R.id.btn_go_latefee:
                intl = new Intent(SettingsActivity.this, LateFeeSettingsActivity.class);
                startActivity(intl);
                finish();
                break;

            case R.id.btn_go_saveduedate:
                Spinner spinduedate = (Spinner) findViewById(R.id.spin_do_duedate);
                // The selected label is sent with its suffix, for example "21st".
                // GetDueDateForPaymentOperation instead adds a suffix to the number it receives
                // before looking the label up.
                String duedate = spinduedate.getSelectedItem().toString();
                Log.e("MM", "duedate-" + duedate);

                new SaveDueDateForPaymentOperation().execute(duedate);
                break;

            case R.id.btn_go_cancelduedate:
                ((LinearLayout)findViewById(R.id.linpaymentdue)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.lin_go_btns)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.lin_go_btns2)).setVisibility(View.VISIBLE);
                break;

            case R.id.frm3_btnsave:
                DoSavePaymentGateway();
                break;

            case R.id.frm_rules_btnupload:
                // ba only gates the upload. The task itself streams imagefile, which
                // onActivityResult wrote from the same bytes.
                if(ba!=null && ba.length>0)
                    new UploadRulesOperation().execute();
                else
                    Toast.makeText(getApplicationContext(),"No file selected to upload",Toast.LENGTH_LONG).show();
                break;

            case R.id.frm_rules_takesnap:
                selectImage();
                break;
        }
    }

    /**
     * Builds the 31 day labels and a picker dialog for them. The suffix rules give 1 "1st", 2
     * "2nd", 3 "3rd", 11 to 13 "th" (their text starts with "1"), 21 "21st", 22 "22nd", 23 "23rd"
     * and 31 "31st".
     */
    private void PopulateDueDates() {
        lstduedates= new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            String b = Integer.toString(i);
            // "1" is handled on its own because the later tests exclude every string starting with
            // "1", which would otherwise turn day 1 into "1th".
            if (b.equals("1"))
                b += "st";
            else if (b.endsWith("1") && b.startsWith("1") != true)
                b += "st";
            else if (b.endsWith("2") && b.startsWith("1") != true)
                b += "nd";
            else if (b.endsWith("3") && b.startsWith("1") != true)
                b += "rd";
            else
                b += "th";
            lstduedates.add(b);
        }
        Spinner spinduedate= (Spinner)findViewById(R.id.spin_do_duedate);

        // The adapter uses the same list that the dialog items search, so a tapped label's index
        // is also its spinner position.
        ArrayAdapter<String> yradapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spin_layout,lstduedates);
        spinduedate.setAdapter(yradapter);

        // The dialog holds a heading with a close button, followed by one row per label inside a
        // scroll view.
        ScrollView sv = new ScrollView(getApplicationContext());
        LinearLayout amountlin = new LinearLayout(getApplicationContext());
        amountlin.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;
        View promptsViewheading = commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) promptsViewheading.findViewById(R.id.dialogheading)).setText("Select Day");
        ((ImageButton) promptsViewheading.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogday.dismiss();
            }
        });
        amountlin.addView(promptsViewheading);

        for(String item:lstduedates) {
            View promptsView = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) promptsView.findViewById(R.id.tvspinitem);
            tvitem.setText(item);
            // The label is stored as the tag and looked up again on tap. Because labels are
            // unique, indexOf returns the matching spinner position.
            tvitem.setTag(item);
            ImageView ivicon = (ImageView) promptsView.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String compid = tvitem.getTag().toString();
                    Integer spinpos = lstduedates.indexOf(compid);
                    spinduedate.setSelection(spinpos);
                    dialogday.dismiss();
                }
            });

            amountlin.addView(promptsView);
        }
        amountlin.setLayoutParams(lp);

        sv.addView(amountlin);
        sv.setBackgroundColor(getResources().getColor(R.color.background));

        // Widens the dialog window to the full display width.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogday.setContentView(sv);
        Window window = dialogday.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }

    /**
     * Fills the month and year spinners from Common, builds their dialogs from the lists without
     * "Select", and then builds the due-day list and dialog.
     */
    private void populateStaticSpinners() {
        lstMonth = new ArrayList<>();
        lstMonthforspin = Common.getMonthList();
        for (String m:lstMonthforspin){
            if(!m.equals("Select"))
                lstMonth.add(m);
        }

        // The dialog receives the filtered list, but its taps search lstMonthforspin. That keeps
        // spinner positions right wherever "Select" sits in the full list.
        populateMonthDialog(lstMonth);
        ArrayAdapter<String> mnadapter = new ArrayAdapter<String>(this,R.layout.spin_layout,lstMonthforspin);
        ((Spinner)findViewById(R.id.spinsettasmonth)).setAdapter(mnadapter);

        lstYear=new ArrayList<>();
        lstYearforspin = Common.getYearList();
        for (String m:lstYearforspin){
            if(!m.equals("Select"))
                lstYear.add(m);
        }

        populateYearDialog(lstYear);
        ArrayAdapter<String> yradapter = new ArrayAdapter<String>(this,R.layout.spin_layout,lstYearforspin);
        ((Spinner)findViewById(R.id.spinsettasyear)).setAdapter(yradapter);

        // Needs dialogday, which onCreate created before calling this method.
        PopulateDueDates();
    }

    /**
     * Builds the month picker with the same heading, row and tap pattern as PopulateDueDates. A
     * tap selects the matching entry in the month spinner and closes the dialog.
     */
    private void populateMonthDialog(List<String> lstm){
        ScrollView sv = new ScrollView(getApplicationContext());
        LinearLayout amountlin = new LinearLayout(getApplicationContext());
        amountlin.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;
        View promptsViewheading = commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) promptsViewheading.findViewById(R.id.dialogheading)).setText("Select Month");
        ((ImageButton) promptsViewheading.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogmonth.dismiss();
            }
        });
        amountlin.addView(promptsViewheading);

        for(String item:lstm) {
            View promptsView = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) promptsView.findViewById(R.id.tvspinitem);
            tvitem.setText(item);
            tvitem.setTag(item);
            ImageView ivicon = (ImageView) promptsView.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String compid = tvitem.getTag().toString();
                    // Searches the full spinner list, not lstm, because the spinner adapter holds
                    // the list that includes "Select".
                    Integer spinpos = lstMonthforspin.indexOf(compid);
                    ((Spinner)findViewById(R.id.spinsettasmonth)).setSelection(spinpos);
                    dialogmonth.dismiss();
                }
            });

            amountlin.addView(promptsView);
        }
        amountlin.setLayoutParams(lp);

        sv.addView(amountlin);
        sv.setBackgroundColor(getResources().getColor(R.color.background));

        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogmonth.setContentView(sv);
        Window window = dialogmonth.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }

    /**
     * Builds the year picker the same way. A tap selects the tapped year in the year spinner by
     * its index in lstYearforspin.
     */
    private void populateYearDialog(List<String> lsty) {
        ScrollView sv = new ScrollView(getApplicationContext());
        LinearLayout amountlin = new LinearLayout(getApplicationContext());
        amountlin.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;
        View promptsViewheading = commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) promptsViewheading.findViewById(R.id.dialogheading)).setText("Select Year");
        ((ImageButton) promptsViewheading.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogyear.dismiss();
            }
        });
        amountlin.addView(promptsViewheading);

        for(String item:lsty) {
            View promptsView = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) promptsView.findViewById(R.id.tvspinitem);
            tvitem.setText(item);
            tvitem.setTag(item);
            ImageView ivicon = (ImageView) promptsView.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String compid = tvitem.getTag().toString();
                    Integer spinpos = lstYearforspin.indexOf(compid);
                    ((Spinner)findViewById(R.id.spinsettasyear)).setSelection(spinpos);
                    dialogyear.dismiss();
                }
            });

            amountlin.addView(promptsView);
        }
        amountlin.setLayoutParams(lp);

        sv.addView(amountlin);
        sv.setBackgroundColor(getResources().getColor(R.color.background));

        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogyear.setContentView(sv);
        Window window = dialogyear.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }

    /**
     * Reads the "bs" object from the fetched reply and fills the balance fields, month and year
     * spinners and span label. It then starts the next fetch in the chain.
     */
    private void populateData1(String result) {
        try {
            JSONObject jobj = new JSONObject(result);
            Log.e("MM: jobj-", jobj.toString());

            JSONObject m = jobj.getJSONObject("bs");
            // optInt falls back to 0 when "bsid" is absent, so settingsId is set whenever the "bs"
            // object exists.
            settingsId = m.optInt("bsid",0);
            double coh=Double.parseDouble(m.optString("totcarry","0"));
            double cohbank=Double.parseDouble(m.optString("totcarrybank","0"));

            EditText etcoh = (EditText) findViewById(R.id.etsettcoh);
            etcoh.setText(m.optString("totcarry","0"));

            EditText etcohbank = (EditText) findViewById(R.id.etsettcohbank);
            etcohbank.setText(m.optString("totcarrybank","0"));

            // getString throws when "formonth" or "foryear" is missing. The JSONException catch
            // then skips the rest, while the fields already set keep their new text.
            int suggestedmn=Integer.parseInt(m.getString("formonth"));
            String mnname= Common.GetMonthnameOnNo(suggestedmn);

            int suggestedyr=Integer.parseInt(m.getString("foryear"));

            Log.e("MM","valfor-"+suggestedmn+"~"+mnname+"~"+suggestedyr);
            Spinner spinmonth = (Spinner) findViewById(R.id.spinsettasmonth);
            spinmonth.setSelection(((ArrayAdapter<String>) spinmonth.getAdapter()).getPosition(mnname));
            // Once either stored amount is above zero, the month and year spinners are disabled so
            // the as-of period can no longer be picked.
            if(coh>0 || cohbank>0)
                spinmonth.setEnabled(false);

            Spinner spinyear = (Spinner) findViewById(R.id.spinsettasyear);
            spinyear.setSelection(((ArrayAdapter<String>) spinyear.getAdapter()).getPosition(Integer.toString(suggestedyr)));
            if(coh>0 || cohbank>0)
             spinyear.setEnabled(false);

            String strfinyr="";
            // Builds a short span label from the stored month and year. Months 1 to 3 of year YYYY
            // give "(YYYY-1)-" plus the last two digits of YYYY. Months 4 and up give "YYYY-" plus
            // the last two digits of YYYY+1. A month below 1 leaves the label empty.
            if(suggestedmn>=1 && suggestedmn<=3) {
                int prev=suggestedyr-1;
                strfinyr=prev+"-"+(""+suggestedyr).substring(2);
            }
            else if(suggestedmn>=4){
                int nxt=suggestedyr+1;
                strfinyr=suggestedyr+"-"+(""+nxt).substring(2);
            }

            ((TextView) findViewById(R.id.tv_sett_opening_fy)).setText(" F.Y.-" + strfinyr);
        } catch (JSONException e) {
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }

        // Sits after the try block, so the chain continues even when the reply was empty or could
        // not be parsed.
        new FetchOtherSettingsOperation().execute();
    }

    /**
     * Reads "othset" from the reply and sets both switches and the SMS balance text. Any failure
     * is swallowed, and the next fetch starts in every case.
     */
    private void populateOtherData(String result) {
        Log.e("MM","result: "+result);

        try{
            JSONObject jobj = new JSONObject(result);
            JSONObject j = jobj.getJSONObject("othset");
            String fy=j.getString("fyfor");
            smsblnc = j.optString("smsbln", "0");
            boolean smson=j.optBoolean("smsoncoll",  false);
            Log.e("MM","smsblnc-"+smsblnc);

            Switch sw1 = (Switch) findViewById(R.id.sbtnfyearrpt);
            String s1=sw1.getTag().toString();
            Log.e("MM","switch tag-"+s1);
            // The switch is on only when the stored span equals the span computed by
            // SetupFyearSwitchControl. A stored older span therefore shows as off.
            if(s1.equals(fy.trim()))
                sw1.setChecked(true);
            else
                sw1.setChecked(false);

            Switch sw2 = (Switch) findViewById(R.id.sbtnsendsmsoncollection);
            if(smson==true)
                sw2.setChecked(true);
            else
                sw2.setChecked(false);

            // Appends the balance to the label text already in the view. Because this runs once
            // per fetch, the label carries a single balance.
            String blnc=((TextView)findViewById(R.id.tbavailablesms)).getText().toString();
            Log.e("MM","bln:"+blnc);
            blnc+=smsblnc;
            ((TextView)findViewById(R.id.tbavailablesms)).setText(blnc);
        }
        catch (Exception ex){

        }

        new GetPmtMethodSettingsOperation().execute();
    }

    /**
     * Checks that each ticked payment method has all its fields filled. It then sends the complete
     * model, including fields of unticked methods, as one Gson JSON string.
     */
    private void DoSavePaymentGateway() {
        EditText etupi = (EditText)findViewById(R.id.frm3_etupi);
        EditText etwal = (EditText)findViewById(R.id.frm3_etwal);
        EditText etacc = (EditText)findViewById(R.id.frm3_etaccount);
        EditText etbank = (EditText)findViewById(R.id.frm3_etbank);
        EditText etaccname = (EditText)findViewById(R.id.frm3_etaccname);
        EditText etifsc = (EditText)findViewById(R.id.frm3_etifsc);

        boolean isOk=true;

        if (chkupi.isChecked() && (etupi.getText().toString().equals("")))
            isOk = false;

        if (chkwal.isChecked() && (etwal.getText().toString().equals("")))
            isOk = false;

        // Net banking needs all four of account number, bank, account name and IFSC code. UPI and
        // wallet each need a single field.
        if (chknet.isChecked() && (etacc.getText().toString().equals("") || etbank.getText().toString().equals("")
                    || etifsc.getText().toString().equals("") || etaccname.getText().toString().equals("")))
                isOk = false;

        if(isOk){
            PaymentGatewayModel gm = new PaymentGatewayModel();
            gm.UPIAccId = etupi.getText().toString();
            gm.WalletAccId = etwal.getText().toString();
            gm.AccountId = etacc.getText().toString();
            gm.BankName = etbank.getText().toString();
            gm.AccountName = etaccname.getText().toString();
            gm.IFSCCode = etifsc.getText().toString();
            gm.HousingId = loggedhousingid;
            // Sending the fetched id back lets the service match the existing record. It is 0 when
            // nothing was fetched.
            gm.Id = editpgatewayid;
            gm.UPIActive = chkupi.isChecked();
            gm.WalletActive = chkwal.isChecked();
            gm.NetbankingActive = chknet.isChecked();

            Gson gson = new Gson();
            String strpg=gson.toJson(gm);
            Log.e("MM","save-"+strpg);

            new SavePmtMethodSettingsOperation().execute(strpg);
        }else
            Toast.makeText(getApplicationContext(),"Fill up all fields of selected Payment Method",Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the chosen due-day label for this housing account and, after a reply, closes the
     * due-day panel.
     */
    private class SaveDueDateForPaymentOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected String doInBackground(String... params) {

            String res = "";
            // The label as shown in the spinner, such as "5th", is sent as "dueday".
            String duedate=params[0];

            SoapObject request = new SoapObject(Common.NAMESPACE,METHOD_NAME_DUEDATE_SAVE);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            unameProp = new PropertyInfo();
            unameProp.setName("dueday");
            unameProp.setValue(String.valueOf(duedate));
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                // A failed call or an unexpected reply type is caught and logged, and the task
                // returns the empty string.
                httpTransport.call(SOAP_ACTION_DUEDATE_SAVE, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                Log.e("MM","day-"+result);

                // The empty string returned when the call throws is reported as not saved and
                // leaves the panel open.
                if (result == null || result.equals("")) {
                    Toast.makeText(getApplicationContext(),"Not saved. Try again.",Toast.LENGTH_LONG).show();
                    comPDialog.dismiss();
                    return;
                }
                // Any non-empty reply counts as saved, because the reply text is not checked
                // further.
                Toast.makeText(getApplicationContext(),"Saved",Toast.LENGTH_LONG).show();
                ((LinearLayout)findViewById(R.id.linpaymentdue)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.lin_go_btns)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.lin_go_btns2)).setVisibility(View.VISIBLE);
            }
            catch(Exception e){
            }
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            comPDialog = ProgressDialog.show(SettingsActivity.this, "", "Please wait...", true);
        }
    }

     /**
      * Fetches the stored due day as a plain number and selects its label. It has no onPreExecute
      * of its own and dismisses the comPDialog that FetchSettingsOperation opened at the start of
      * the chain.
      */
     private class GetDueDateForPaymentOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected String doInBackground(String... params) {

            String res = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DUEDATE);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION_DUEDATE, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                Log.e("MM","day-"+result);

                if(result!=null && !result.equals(""))
                {
                    String duedatedate="";
                    // Uses the same suffix rules as PopulateDueDates so the built label matches an
                    // entry. For example, "22" becomes "22nd" at index 21, and "12" becomes "12th"
                    // at index 11.
                    if (result.equals("1"))
                        duedatedate = result+"st";
                else if (result.endsWith("1") && result.startsWith("1") != true)
                        duedatedate = result+"st";
                else if (result.endsWith("2") && result.startsWith("1") != true)
                        duedatedate = result+"nd";
                else if (result.endsWith("3") && result.startsWith("1") != true)
                        duedatedate = result+"rd";
                else
                        duedatedate = result+"th";
                    ((Spinner) findViewById(R.id.spin_do_duedate)).setSelection(lstduedates.indexOf(duedatedate));
                }

            }
            catch(Exception e){
            }
            comPDialog.dismiss();
        }
    }

    /**
     * Fetches the address of the stored rules image, shows a 150x150 center-cropped thumbnail via
     * Picasso, and then starts the due-day fetch.
     */
    private class GetRulesFileOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected String doInBackground(String... params) {

            String res = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_GET_RULES);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION_GET_RULES, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String rulepic) {
            super.onPostExecute(rulepic);
            Log.e("MM","rulepic-"+rulepic);
            try {
                strimgruleinedit=rulepic;
                ImageView iv = (ImageView) findViewById(R.id.frm_rules_snap);
                // An empty reply, including the empty string from a failed call, hides the
                // thumbnail and leaves no tap action.
                if(strimgruleinedit!=null && !strimgruleinedit.equals("")){
                    Picasso.get().load(strimgruleinedit).resize(150,150).centerCrop().into(iv);
                    iv.setVisibility(View.VISIBLE);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Rechecks the field on each tap, because picking a new image clears
                            // it and the tap should then no longer open the old server image.
                            if(strimgruleinedit!=null && !strimgruleinedit.equals(""))
                                ViewRuleFullMode(strimgruleinedit);
                        }
                    });
                }
                else {
                    iv.setVisibility(View.GONE);
                }

                // Chained here so the due-day fetch runs last. It starts only if nothing earlier
                // in this try block throws.
                new GetDueDateForPaymentOperation().execute();
            }
            catch(Exception e){
            }
            comPDialog.dismiss();
        }
    }

    /**
     * Posts imagefile as a multipart form body over HTTPS to the upload path under
     * Common.BASE_URL. The task returns the HTTP reason phrase, or an empty string on failure.
     */
    private class UploadRulesOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SettingsActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String res = "";
            String twoHyphens = "--";
            String boundary = "*****";
            File f1=new File(imageuri.toString());
            FileInputStream fs = null;
            DataOutputStream request = null;

            try {
                fs = new FileInputStream(imagefile);
                Log.e("MM","start with image");

                HttpsURLConnection httpUrlConnection = (HttpsURLConnection) new URL(Common.BASE_URL + "admin/UploadRulesFromSettings").openConnection();
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // The image address and the housing id travel both as request headers and inside
                // the part's filename.
                httpUrlConnection.setRequestProperty("bill", imageuri.toString());
                httpUrlConnection.setRequestProperty("housingid",Integer.toString(loggedhousingid));
                Log.e("MM","before output stream");

                request = new DataOutputStream(httpUrlConnection.getOutputStream());
                Log.e("MM","got image");
                String strlocid=Integer.toString(loggedhousingid);

                // The body holds one part: an opening boundary, a Content-Disposition line naming
                // field "bill" with filename "<imageuri>|<housingid>", a blank line, the raw file
                // bytes, CRLF, and the closing boundary with trailing "--".
                request.writeBytes(twoHyphens + boundary + "\r\n");
                Log.e("MM",  "flnm-Content-Disposition: form-data; name=\"bill\";filename=\"" + imageuri + "\";\"housingid\"=\"" + loggedhousingid+"\"" + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"bill\";filename=\"" + imageuri +"|"+loggedhousingid+ "\"" + "\r\n");
                request.writeBytes("\r\n");

                // Copies the file in chunks of at most 1 MiB sized by available(). For a 2.5 MiB
                // file the passes copy 1 MiB, 1 MiB and 0.5 MiB. Then available() is 0, the buffer
                // size becomes 0, read returns 0 and the loop ends.
                int bytesAvailable = fs.available();
                int maxBufferSize = 1024 * 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fs.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    request.write(buffer, 0, bufferSize);
                    bytesAvailable = fs.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fs.read(buffer, 0, bufferSize);
                }
                request.writeBytes("\r\n");
                request.writeBytes(twoHyphens + boundary + twoHyphens + "\r\n");

                // getResponseCode completes the request and reads the status line, after which the
                // reason phrase is available as the result.
                int serverResponseCode = httpUrlConnection.getResponseCode();
                res = httpUrlConnection.getResponseMessage();
                fs.close();
                request.flush();
                request.close();
            } catch (Exception ex) {
                Log.e("MM", "uperr-" + ex.toString());
            } finally {
                // Closes the streams on the exception path too, since the in-try closes are
                // skipped when something throws earlier.
                try { if (fs != null) fs.close(); } catch (Exception e) { }
                try { if (request != null) request.close(); } catch (Exception e) { }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("MM", "saverulepic-" + result);
            try{
                // Only a reason phrase equal to "OK" in any letter case counts as success. It then
                // refetches the rules image so the thumbnail shows the server copy. Any other
                // result closes the dialog without a message.
                if (result.toUpperCase().equals("OK"))
                {
                    Toast.makeText(getApplicationContext(), "Rules file Uploaded", Toast.LENGTH_LONG).show();
                    new GetRulesFileOperation().execute();
                }
            }
            catch(Exception ex){

            }
            comPDialog.dismiss();
        }
    }

    /**
     * Sends the gateway JSON built by DoSavePaymentGateway as "pgateways" and shows the raw reply
     * text as a toast, which is empty when the call failed.
     */
    private class SavePmtMethodSettingsOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected String doInBackground(String... params) {

            String res = "";
            String strpgway=(params[0]);

            SoapObject request = new SoapObject(Common.NAMESPACE,METHOD_NAME_PMT_METHOD_SAVE);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            unameProp = new PropertyInfo();
            unameProp.setName("pgateways");
            unameProp.setValue(String.valueOf(strpgway));
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION_PMT_METHOD_SAVE, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM","pmtres-"+result);
            Toast.makeText(getApplicationContext(),result,Toast.LENGTH_LONG).show();
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SettingsActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Fetches the stored payment gateway record and fills the payment method panel from it. It
     * then starts the rules fetch, the next link in the chain.
     */
    private class GetPmtMethodSettingsOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected String doInBackground(String... params) {

            String res = "";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_PMT_METHOD);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION_PMT_METHOD, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM","pmtres-"+result);
            try {
                // An empty reply skips the form filling. Parsing into a JSONObject first and
                // re-serializing it means only a well-formed object reaches Gson.
                if(!result.equals("")){
                    JSONObject jobj=new JSONObject(result);
                    Gson gson = new Gson();
                    PaymentGatewayModel gm = gson.fromJson(jobj.toString(),PaymentGatewayModel.class);

                    ((EditText) findViewById(R.id.frm3_etupi)).setText(gm.UPIAccId);
                    ((EditText) findViewById(R.id.frm3_etwal)).setText(gm.WalletAccId);
                    ((EditText) findViewById(R.id.frm3_etaccount)).setText(gm.AccountId);
                    ((EditText) findViewById(R.id.frm3_etbank)).setText(gm.BankName);
                    ((EditText) findViewById(R.id.frm3_etaccname)).setText(gm.AccountName);
                    ((EditText) findViewById(R.id.frm3_etifsc)).setText(gm.IFSCCode);
                    editpgatewayid = gm.Id;

                    // Checkboxes are only ever ticked here, never cleared, so a method marked
                    // inactive keeps whatever state the screen already had.
                    if(gm.UPIActive){
                        ((CheckBox)findViewById(R.id.frm3_chkupi)).setChecked(true);
                        ((LinearLayout)findViewById(R.id.frm3_linupi)).setVisibility(View.VISIBLE);
                    }
                    if(gm.WalletActive){
                        ((CheckBox)findViewById(R.id.frm3_chkwallet)).setChecked(true);
                        ((LinearLayout)findViewById(R.id.frm3_linwal)).setVisibility(View.VISIBLE);
                    }
                    if(gm.NetbankingActive){
                        ((CheckBox)findViewById(R.id.frm3_chknetbanking)).setChecked(true);
                        ((LinearLayout)findViewById(R.id.frm3_linnetbanking)).setVisibility(View.VISIBLE);
                    }
                }
            }
            catch(JSONException jex){

            }
            // Placed outside the try, so the chain continues after an empty or unparsable reply.
            new GetRulesFileOperation().execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Saves the permission string built in onCreate as "allowfyr". On success it returns to the
     * dashboard.
     */
    private class SaveOtherSettingsOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected String doInBackground(String... params) {

            String res = "";
            SoapObject request = new SoapObject(Common.NAMESPACE,METHOD_NAME_OTHER_SAVE);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            Log.e("MM","fyr2-"+params[0]);
            unameProp = new PropertyInfo();
            unameProp.setName("allowfyr");
            unameProp.setValue(String.valueOf(params[0]));
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION_OTHER_SAVE, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

                comPDialog.dismiss();

                // Success is a case-sensitive "saved" anywhere in the reply. An empty reply from a
                // failed call falls to the not-saved message.
                if (result.contains("saved")){
                    Toast.makeText(getApplicationContext(), "Permission saved", Toast.LENGTH_LONG).show();
                    Intent inti = new Intent(getApplicationContext(), DashboardActivity.class);
                    startActivity(inti);
                    finish();
                }
                else
                    Toast.makeText(getApplicationContext(), "Permission not saved. Try again.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SettingsActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Fetches the report and SMS settings and always hands the raw reply, empty or not, to
     * populateOtherData. That method continues the chain either way.
     */
    private class FetchOtherSettingsOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected String doInBackground(String... params) {

            String res = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_OTHER);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION_OTHER, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            populateOtherData(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the opening balances and as-of period. It reads strcoh, strcohbank, selmn and selyr,
     * which onClick set just before starting this task.
     */
    private class SaveSettingsOperation extends AsyncTask<String, Void, String> {

        int connstat = 0;

        @Override
        protected String doInBackground(String... params) {

            String res = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SAVE);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            unameProp = new PropertyInfo();
            unameProp.setName("totcarry");
            // The amounts go as the String.valueOf text of a double, so 1500 is sent as "1500.0"
            // and 1500.5 as "1500.5". Month and year go as ints.
            unameProp.setValue(String.valueOf(strcoh));
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            unameProp = new PropertyInfo();
            unameProp.setName("totcarrybank");
            unameProp.setValue(String.valueOf(strcohbank));
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            unameProp = new PropertyInfo();
            unameProp.setName("monthno");
            unameProp.setValue(selmn.intValue());
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            unameProp = new PropertyInfo();
            unameProp.setName("year");
            unameProp.setValue(selyr.intValue());
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Turns off ksoap2's extra id/root attributes, and implicitTypes leaves out xsi:type
            // attributes on the properties of this request.
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION_SAVE, envelope);
                android.util.Log.d("MM", "after action call");
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                android.util.Log.d("MM", "to get response");
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            comPDialog.dismiss();
            try {
                // Success is recognised only when the whole reply equals "SUCCESS" in any letter
                // case. Any other reply, including the empty string from a failed call, leaves the
                // user on this screen with a not-saved message.
                if (result.toUpperCase().equals("SUCCESS")) {
                    Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();

                    Intent inti = new Intent(getApplicationContext(), DashboardActivity.class);
                    SettingsActivity.this.finish();
                    startActivity(inti);
                }
                else
                    Toast.makeText(getApplicationContext(), "Not saved. Try again.", Toast.LENGTH_LONG).show();

            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SettingsActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * First link of the load chain. It opens comPDialog, which later links dismiss, and passes the
     * reply to populateData1.
     */
    private class FetchSettingsOperation extends AsyncTask<String, Void, String> {
        int connstat=0;
        @Override
        protected String doInBackground(String... params) {

            String res = "";
            Log.e("MM","logged-"+loggedhousingid);
            SoapObject request = new SoapObject(Common.NAMESPACE,METHOD_NAME);
            PropertyInfo unameProp = new PropertyInfo();
            unameProp.setName("housingid");
            unameProp.setValue(loggedhousingid);
            unameProp.namespace = Common.NAMESPACE;
            request.addProperty(unameProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

            try {
                httpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            populateData1(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(SettingsActivity.this, "", "Please wait...", true);
        }
    }

    //for take photo
    private void takeSnap() {
        // Asks the camera to write the full-size picture to image.jpg in the app's external DCIM
        // files directory. The address is shared through the FileProvider authority
        // "<package>.provider".
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String fl=Environment.getExternalStorageDirectory() + File.separator + "image.jpg";
        Log.e("MM","flpath-"+fl);
        // onActivityResult rebuilds this same path to read the result, so both places must keep
        // the same directory and file name.
        File f1 = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
        Log.e("MM","fl-"+FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", f1));
        i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", f1));

        startActivityForResult(i, CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Offers the camera or the gallery. The gallery pick returns under request code 2.
     */
    private void selectImage() {
        final CharSequence[] options = { "Take Photo", "Choose from Gallery" };

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    takeSnap();
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                }
            }
        });
        builder.show();
    }

    /**
     * Turns a camera or gallery result into a rotated preview, a compressed byte array in ba and a
     * file image_resized.jpg that the upload streams. A cancelled result returns early and keeps
     * the previous image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            if (resultCode != RESULT_OK)
                return;
            // Clearing the stored rules address stops a tap on the new preview from opening the
            // old server image.
            strimgruleinedit="";

            if(requestCode==CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE) {
                File f1 = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
                Log.e("MM","fl-"+f1.getAbsolutePath());

                BitmapFactory.Options options = new BitmapFactory.Options();

                // The photo is decoded downsampled to about 900x900, and rotation then makes a
                // second bitmap of that size.
                Bitmap imagephoto = decodeSampledBitmapFromFile(f1.getAbsolutePath(), 900, 900);

                // Reads the EXIF orientation from the original file, because the decoded bitmap
                // does not carry it, and rotates the pixels to match.
                int orientationDegrees =    getCameraPhotoOrientation(getApplicationContext(), f1.getAbsolutePath());
                Matrix matrix = new Matrix();
                matrix.postRotate(orientationDegrees);
                Bitmap imagephoto1 = Bitmap.createBitmap(imagephoto, 0, 0, imagephoto.getWidth(),imagephoto.getHeight(),  matrix, true);

                ImageView iv = (ImageView)findViewById(R.id.frm_rules_snap);
                iv.setImageBitmap(imagephoto1);
                iv.setVisibility(View.VISIBLE);
                int wd=imagephoto1.getWidth();
                int ht=imagephoto1.getHeight();

                // Scales the rotated bitmap to width 900 and compresses it as JPEG at quality 20.
                // The same bytes go into ba and into the file.
                Bitmap imagephoto2=BitmapScaler.scaleToFitWidth(imagephoto1, 900);
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                imagephoto2.compress(Bitmap.CompressFormat.JPEG, 20, bao);

                File f = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image_resized.jpg");
                f.createNewFile();
                ba = bao.toByteArray();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(ba);
                fos.close();
                imagefile = f;
                imageuri = Uri.fromFile(f);
            }
            else if (requestCode == 2) {
                Uri selectedImage = data.getData();
                Log.e("MM", "seluri-" + selectedImage);

                imageuri = selectedImage;

                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(selectedImage);
                } catch (FileNotFoundException e) {
                }

                Bitmap imagephoto = BitmapFactory.decodeStream(imageStream);
                if (imageStream != null)
                    imageStream.close();

                // Resolves a file path for EXIF reading. When the path cannot be found, getPath
                // returns "Not found", the EXIF read fails and the rotation is 0.
                String path = getPath(getApplicationContext(), selectedImage);

                int orientationDegrees =    getCameraPhotoOrientation(getApplicationContext(), path  );
                Log.e("MM","rotate-"+orientationDegrees+"||"+selectedImage.getPath());
                Matrix matrix = new Matrix();
                matrix.postRotate(orientationDegrees);
                Bitmap imagephoto1 = Bitmap.createBitmap(imagephoto, 0, 0, imagephoto.getWidth(),imagephoto.getHeight(),  matrix, true);

                int wd=imagephoto1.getWidth();
                int ht=imagephoto1.getHeight();
                Bitmap imagephoto2 = imagephoto1;
                // Only bitmaps taller than 900 are scaled, to width 700. For example, a picture
                // 1200 tall is scaled and one 800 tall is kept as is. The preview always shows the
                // unscaled rotated bitmap.
                if(ht>900){
                    imagephoto2=BitmapScaler.scaleToFitWidth(imagephoto1, 700);
                }
                ((ImageView) findViewById(R.id.frm_rules_snap)).setImageBitmap(imagephoto1);
                ((ImageView) findViewById(R.id.frm_rules_snap)).setVisibility(View.VISIBLE);

                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 20 has no effect here, and the file
                // keeps its .jpg name.
                imagephoto2.compress(Bitmap.CompressFormat.PNG, 20, bao);

                File f = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image_resized.jpg");
                f.createNewFile();
                ba = bao.toByteArray();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(ba);
                fos.close();
                imagefile = f;
                imageuri = Uri.fromFile(f);
                 }
        }
        catch(Exception e){
            // Any failure clears ba so the upload button refuses, while imagefile and imageuri
            // keep their earlier values.
            ba = null;
            Toast.makeText(getApplicationContext(), "Could not load the picture. Try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270. Normal, mirrored or
     * missing tags and unreadable files all give 0.
     */
    public static int getCameraPhotoOrientation(Context context, String imagePath){
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Queries the MediaStore DATA column for a content address. If there is no cursor, no row or
     * no value, it returns the marker "Not found" instead of null.
     */
    public static String getPath(Context context, Uri uri) {
        String result = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if(cursor != null){
            if ( cursor.moveToFirst() ) {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        if(result == null) {
            result = "Not found";
        }
        return result;
    }

    /**
     * Decodes the file in two passes. The first reads only the dimensions. The second decodes in
     * RGB_565 (2 bytes per pixel) with a sample size chosen from them.
     */
    public Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth, int reqHeight)
    {

        // Read the image dimensions only
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        final int height = options.outHeight;
        final int width = options.outWidth;

        options.inPreferredConfig = Bitmap.Config.RGB_565;

        int inSampleSize = 1;

        // Example: for a 4000 wide by 3000 high image with 900x900 requested, the height step
        // gives round(3.33) = 3. The width after that would be 1333, which is above 900, so the
        // width step replaces it with round(4.44) = 4 and the result is 1000x750.
        if (height > reqHeight) {
            inSampleSize = Math.round((float)height / (float)reqHeight);
        }

        int expectedWidth = width / inSampleSize;
        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float)width / (float)reqWidth);
        }
        // The decoder treats inSampleSize as a power of 2 and rounds other values down, so a
        // computed 3 decodes at half size.
        options.inSampleSize = inSampleSize;


        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Shows the image at the given address in a full-screen dialog, loaded by Picasso at 300x600
     * with center crop. The dialog is stored in alertDialog so its close icon can dismiss it.
     */
    public void ViewRuleFullMode(String imgurl){
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(SettingsActivity.this);
        final View promptsView = commoninflater.inflate(R.layout.layout_fullimage, null);
        ((ImageView)promptsView.findViewById(R.id.fimg_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        ImageView iv = (ImageView) promptsView.findViewById(R.id.fimg_pic);
        Picasso.get().load(imgurl).resize(300,600).centerCrop().into(iv);

        alertdialog.setView(promptsView);
        alertDialog = alertdialog.create();
        alertDialog.show( );

        // The window size is set after show() so that it takes effect on the created dialog
        // window.
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onBackPressed() {
        // The default back action finishes this screen, and the dashboard is then started, so back
        // always leads to the dashboard.
        super.onBackPressed();
        Intent inti = new Intent(this, DashboardActivity.class);
        startActivity(inti); finish();
    }
}
