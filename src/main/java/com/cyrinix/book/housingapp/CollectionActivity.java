/*
 * Records a member's payment for the logged-in housing group, or reopens a stored payment whose id
 * arrives in the intent extras, and sends it to a SOAP web service. onCreate reads the logged user
 * from shared preferences, wires the form's checkboxes and picker dialogs, and starts
 * FetchUsersOperation. Its result fills the member list, which starts FetchTheUserOperation for
 * the chosen member and, in edit mode, FetchThePaymentOperation to refill the form. DoSave
 * validates the form and builds the total, the new outstanding and a breakdown string in shared
 * fields, then asks for confirmation. StartSavingData either uploads a picked image over HTTPS and
 * chains SaveCollectionOperation on success, or calls SaveCollectionOperation directly. AfterSave
 * turns the service reply into a toast and opens one of two screens.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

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
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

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
 * Handles clicks for the snapshot, cancel and save buttons only; the other controls get anonymous
 * listeners in onCreate. The fields below are written on the UI thread by DoSave, the dialogs and
 * the fetch tasks, and read by the tasks' doInBackground, so a running save depends on them
 * staying unchanged until it returns.
 */
public class CollectionActivity extends MainActivity implements View.OnClickListener {

    /**
     * Inflates the rows and headings of the three picker dialogs and the confirmation view. It is
     * assigned in onCreate before PopulateDropDownForPType runs, which needs it to build its
     * dialogs.
     */
    LayoutInflater commoninflater;
    /**
     * Member, payment-type and online-type pickers. Their content is built by populateDialog,
     * populatePTypeDialog and populateOnlineDialog, and they are opened from the spinners' touch
     * listeners instead of the spinners' own dropdowns.
     */
    Dialog dialog,dialogptype,dialogonline;
    Context context;
    User itmUser;
    /**
     * lstuser holds the members parsed from the service and feeds the picker dialog. lstforspin
     * holds the same objects behind a "Select" placeholder at index 0, so a member at position 2
     * in lstuser sits at position 3 in the spinner.
     */
    List<User> lstuser=new ArrayList<>();
    List<User> lstforspin=new ArrayList<>();
    /**
     * Payment types in spinner order, cash at index 0 and bank at index 1; the checkbox listeners
     * and the edit loader find the bank entry with indexOf.
     */
    List<String> lstforptype=new ArrayList<>();
    /**
     * Display labels of the online types in spinner order. DoSave maps the selected label to a
     * stored code, and FetchThePaymentOperation maps a stored code back to a label.
     */
    List<String> lstforonline=new ArrayList<>();
    /**
     * currentDate is today as normalized by Common.DateToStringToDate when DoSave runs. selDate is
     * the payment date sent as pmtdate: today at start, then set by the calendar dialog or by the
     * stored payment.
     */
    Date currentDate,selDateServer,selDate;
    /**
     * Outstanding of the selected member, set by FetchTheUserOperation or, when editing, by
     * FetchThePaymentOperation. When it is null, DoSave leaves newOutstanding as it was.
     */
    Outstandings itmOutstanding;
    /**
     * newOutstanding is sent to SavePayment as its string form, such as "3500.0".
     * newOutstandingForWebservice is its integer part and is placed only in the msgForUser text.
     */
    Double newOutstanding=0D;
    int newOutstandingForWebservice=0;
    /**
     * Payment id from the intent extras. 0 means a new entry; above 0 it locks the member spinner,
     * loads the stored payment, narrows the calendar and changes the outstanding sum in DoSave.
     */
    int existingcollid=0;
    /**
     * existingpayment is the stored "pamt". existingflatchargepayment is the amount of the flat
     * line in the stored breakdown, which DoSave adds back to the outstanding; it stays 0 when
     * there is no flat line.
     */
    double existingpayment=0,existingflatchargepayment=0;
    /**
     * Housing id from preferences, 0 when absent, sent with the member list, payment fetch, save
     * and upload requests.
     */
    int loggedhousingid = 0;
    /**
     * Filled by DoSave just before the confirmation and read by SaveCollectionOperation on its
     * background thread. chequedate is only logged.
     */
    String chequeno,chequeBank,chequeBranch,chequedate,paymentdetail="",ptype,onlinetypetosave="";
    /**
     * Second online reference, reset to "" on every DoSave so a value from an earlier attempt is
     * not sent when online is unchecked.
     */
    String onlinerefno2="";
    /**
     * SOAP action and method pairs. Each pair is used by one task: GetAllUsers by
     * FetchUsersOperation, the detail pair by FetchTheUserOperation, the edit pair by
     * FetchThePaymentOperation and the save pair by SaveCollectionOperation.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/GetAllUsers";
    private static final String METHOD_NAME = "GetAllUsers";
    private static final String SOAP_ACTION_DETAIL = "http://tempuri.org/GetParticularUserDetail";
    private static final String METHOD_NAME_DETAIL = "GetParticularUserDetail";
    private static final String SOAP_ACTION_EDIT = "http://tempuri.org/FetchPaymentDetailonID";
    private static final String METHOD_NAME_EDIT = "FetchPaymentDetailonID";
    private static final String METHOD_NAME_SAVE="SavePayment";
    private static final String SOAP_ACTION_SAVE="http://tempuri.org/SavePayment";
    private static final String SOAP_ACTION_FILE="http://tempuri.org/UploadImageFromApp";
    private static final String METHOD_NAME_FILE="UploadImageFromApp";
    SharedPreferences prefs;
    /**
     * stramt first holds the flat amount text, then DoSave replaces it with the full total.
     * payorsave is "save" or "pay" by role and is shown in the confirmation question. upFName is
     * the timestamped name given to an uploaded image.
     */
    String stramt,payorsave,upFName;
    String[] strPTypes={"Cash","Bank","Online"};

    DatePicker dtpic;
    int selectedMonth,selectedDay,selectedYear;
    String selectedDate;
    /**
     * alertDL is the calendar dialog and alertDialog the confirmation. They are kept in fields
     * because their button listeners are set up before create() returns the dialog they must
     * dismiss.
     */
    AlertDialog alertDL,alertDialog;
    /**
     * Document name stored with the payment being edited ("doc"). It is sent as relateddoc when an
     * edit is saved without a new image, and in "ups" mode an edit cannot be saved without it.
     */
    String strimgnameinedit="";
    /**
     * "mode" extra. "self" hides the member spinner and the date button, selects the logged user's
     * own entry and fixes the payment type to bank.
     */
    String logmode = "";
    String pmtnarration="";
    /**
     * True only when the payment type is bank and the cheque box is ticked; it decides whether the
     * confirmation shows its top note.
     */
    boolean blnbankselected=false;
    /**
     * Month (1 to 12) and year of the stored payment date, set by FetchThePaymentOperation and 0
     * until then; opencalendar uses them to limit an edited payment's date to that month.
     */
    int calendarblocktomonth=0;
    int calendarblocktoyear=0;
    /**
     * Now, with month and year replaced by the user's StartingMonth and StartingYear; passed to
     * Common.CalculateBackMonthsForCalender when opencalendar sets the earliest date.
     */
    Calendar startedfrom;

    /**
     * Full month name and four-digit year of the day DoSave runs, placed in msgForUser.
     */
    String cur_year, month_name, msgForUser;

    /**
     * Request code for the full-size camera capture, matched in onActivityResult; the gallery pick
     * uses request code 2.
     */
    public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;
    /**
     * Set by onActivityResult: imageuri and imagefile point at the resized file, and imageBytes
     * holds its compressed bytes. A length above 1 makes StartSavingData upload the image before
     * saving.
     */
    Uri imageuri;
    byte[] imageBytes;
    File imagefile;
    /**
     * "backtorpt" extra, null when absent. "ups" sends cancel, back and a finished save to
     * UserPaymentStatusActivity and requires a document in DoSave; any other value goes to
     * CollectionListActivity.
     */
    String customback;

    /**
     * Builds the form and starts the first fetch. Listener setup has to come before
     * PopulateDropDownForPType and FetchUsersOperation, because their results select spinner
     * entries and tick checkboxes whose state these listeners and fields govern.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // super.onCreate must already have set a content view that holds content_frame;
        // activity_collection is inflated into it, and every later findViewById depends on this
        // order.
        FrameLayout frameLayout = findViewById(R.id.content_frame);

        getLayoutInflater().inflate(R.layout.activity_collection,frameLayout);

        Bundle extras=this.getIntent().getExtras();

        if (extras!=null){
            // Bundle.getInt returns 0 for a missing key, which keeps the screen in new-entry mode;
            // getString returns null, so customback stays null without "backtorpt".
            existingcollid=extras.getInt(Common.EDIT_ID_FROM_LIST);
            customback=extras.getString("backtorpt");
            if (extras.containsKey("mode")) {
                logmode = extras.getString("mode");
            }
        }
        Log.e("MM","back-"+customback+"~col-"+existingcollid);



        prefs = PreferenceManager.getDefaultSharedPreferences(CollectionActivity.this);

        loggedhousingid = prefs.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        // The stored user JSON must be present, since loggedu's fields are read below with no null
        // check.
        String strloggeduser = prefs.getString(Common.SP_LOGGED_USER, "");
        Gson gs = new Gson();
        User loggedu = gs.fromJson(strloggeduser,User.class);

        // The application context is used later by takeSnap and onActivityResult to locate the
        // app's external DCIM folder.
        context=getApplicationContext();

        Button btnsave=(Button)findViewById(R.id.btncollectionsave);
        btnsave.setOnClickListener(this);
        
        Button btncancel=(Button)findViewById(R.id.btncollectioncancel);
        btncancel.setOnClickListener(this);

        ImageButton btnsnap=(ImageButton)findViewById(R.id.btn_col_takesnap);
        btnsnap.setOnClickListener(this);

        commoninflater=(LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The three dialogs start empty and untitled; content is added once the lists are known.
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogptype=new Dialog(this);
        dialogptype.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dialogonline=new Dialog(this);
        dialogonline.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // RoleCode 1 gets "Save"; any other role gets "Pay". The same word appears in the
        // confirmation as "Are you sure to save?" or "Are you sure to pay?".
        if (loggedu.RoleCode == 1) {
            btnsave.setText("Save");
            payorsave="save";
        }
        else {
            btnsave.setText("Pay");
            payorsave = "pay";
        }

        Log.e("MM","start-"+loggedu.StartingMonth);
        // Calendar months are zero-based, so StartingMonth 4 sets MONTH to 3; the day of month and
        // the time stay those of now.
        startedfrom=Calendar.getInstance();
        startedfrom.set(Calendar.MONTH,loggedu.StartingMonth - 1);
        startedfrom.set(Calendar.YEAR,loggedu.StartingYear);
        Log.e("MM","start-"+startedfrom.getTime());

        Spinner spincolusers=(Spinner)findViewById(R.id.spincollectionUsers);
        final Spinner spincolptype=(Spinner)findViewById(R.id.spincolptype);
        final Spinner spinonline=(Spinner)findViewById(R.id.spin_col_online);
        // Returning true consumes the touch, so the spinner's own dropdown never opens and the
        // custom dialog is used instead. When editing (existingcollid above 0) nothing opens,
        // which keeps the stored payment's member fixed.
        spincolusers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (existingcollid==0) {
                    dialog.show();
                }
                return true;
            }
        });
        // Opens the payment-type picker. The touch is consumed, so the spinner's value changes
        // only through the picker, the checkboxes or the edit loader.
        spincolptype.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dialogptype.show();
                return true;
            }
        });
        spinonline.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dialogonline.show();
                return true;
            }
        });

        selDate = Common.DateToStringToDate(Calendar.getInstance().getTime()); //initially set to current date

        // selDate and the date label start as today; the calendar dialog and
        // FetchThePaymentOperation later replace both together.
        Calendar currentDt=Calendar.getInstance();
        selDate= Common.DateToStringToDate(currentDt.getTime());
        TextView tvDate = (TextView)findViewById(R.id.tvcustomdate);
        tvDate.setText(Common.DateForDisplay(currentDt.getTime()));

        ImageButton btncustomdate=(ImageButton)findViewById(R.id.chkcustomdate);
        btncustomdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                opencalendar();
            }
        });
        // In "self" mode the date button is hidden, so the payment date stays today unless an edit
        // load replaces it.
        if (!logmode.equals("")) {
            if (logmode.equals("self")) {
                btncustomdate.setVisibility(View.GONE);
            }
        }

        ((EditText)findViewById(R.id.etchequeno)).setEnabled(false);
        ((EditText)findViewById(R.id.etchequebank)).setEnabled(false);
        spinonline.setEnabled(false);

        // Ticking cheque enables the cheque fields, switches the type to bank and unticks online
        // and deposit, so at most one of the three bank modes is ticked through these listeners.
        final CheckBox chkcheque=(CheckBox)findViewById(R.id.chkchequepayment);
        chkcheque.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (chkcheque.isChecked()) {
                    ((EditText) findViewById(R.id.etchequeno)).setEnabled(true);
                    ((EditText) findViewById(R.id.etchequebank)).setEnabled(true);
                    ((EditText) findViewById(R.id.etchequebranch)).setEnabled(true);

                    // Bank was added second in PopulateDropDownForPType, so myIndex is 1 here and
                    // in the two listeners below.
                    int myIndex = lstforptype.indexOf(Common.PAYMENT_TYPE_BANK);
                    spincolptype.setSelection(myIndex);

                    ((CheckBox) findViewById(R.id.chkonlinepayment)).setChecked(false);
                    ((CheckBox) findViewById(R.id.chkdeposit2bank)).setChecked(false);
                } else {

                    ((EditText) findViewById(R.id.etchequeno)).setEnabled(false);
                    ((EditText) findViewById(R.id.etchequebank)).setEnabled(false);
                    ((EditText) findViewById(R.id.etchequebranch)).setEnabled(false);
                }
            }
        });

        // Ticking online enables the online-type spinner, switches the type to bank, unticks
        // cheque and deposit and disables the cheque fields. Unticking only disables the spinner;
        // a chosen online type stays selected but DoSave ignores it.
        final CheckBox chkonline=(CheckBox)findViewById(R.id.chkonlinepayment);
        chkonline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.e("MM","oncheck-"+chkonline.isChecked());

                if (chkonline.isChecked()) {

                        ((Spinner) findViewById(R.id.spin_col_online)).setEnabled(true);
                        int myIndex = lstforptype.indexOf(Common.PAYMENT_TYPE_BANK);
                        spincolptype.setSelection(myIndex);

                        ((CheckBox) findViewById(R.id.chkchequepayment)).setChecked(false);
                        ((CheckBox) findViewById(R.id.chkdeposit2bank)).setChecked(false);


                        ((EditText) findViewById(R.id.etchequeno)).setEnabled(false);
                        ((EditText) findViewById(R.id.etchequebank)).setEnabled(false);
                        ((EditText) findViewById(R.id.etchequebranch)).setEnabled(false);

                } else {
                    ((Spinner) findViewById(R.id.spin_col_online)).setEnabled(false);
                }
            }
        });

        // Ticking deposit switches the type to bank, unticks the other two modes, clears the
        // cheque number and bank text and disables the cheque fields and online spinner. Unticking
        // changes nothing.
        final CheckBox chkdeposit2bank=(CheckBox)findViewById(R.id.chkdeposit2bank);
        chkdeposit2bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (chkdeposit2bank.isChecked()) {

                    ((Spinner) findViewById(R.id.spin_col_online)).setEnabled(false);
                    int myIndex = lstforptype.indexOf(Common.PAYMENT_TYPE_BANK);
                    spincolptype.setSelection(myIndex);

                    ((CheckBox) findViewById(R.id.chkchequepayment)).setChecked(false);
                    ((CheckBox) findViewById(R.id.chkonlinepayment)).setChecked(false);

                    ((EditText) findViewById(R.id.etchequeno)).setText("");
                    ((EditText) findViewById(R.id.etchequebank)).setText("");

                    ((EditText) findViewById(R.id.etchequeno)).setEnabled(false);
                    ((EditText) findViewById(R.id.etchequebank)).setEnabled(false);
                    ((EditText) findViewById(R.id.etchequebranch)).setEnabled(false);

                }
            }
        });

        // The parking box refuses to tick when its amount is empty, "0" or "0.0". The amount comes
        // from FetchTheUserOperation, which writes Double.toString, so a parking fee of 0 shows
        // "0.0" and the box stays unticked.
        final CheckBox chkparking=(CheckBox)findViewById(R.id.chkparking);
        chkparking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chkparking.isChecked())
                {
                    EditText prkamt = (EditText) findViewById(R.id.etparkingamount);
                    if (prkamt.getText() == null) {
                        chkparking.setChecked(false);
                    } else if (prkamt.getText().toString().equals("") || prkamt.getText().toString().equals("0.0") || prkamt.getText().toString().equals("0")) {
                        chkparking.setChecked(false);
                    } else {
                        ((EditText)findViewById(R.id.etparkingamount)).setEnabled(true);
                        ((EditText)findViewById(R.id.etparkingnarration)).setEnabled(true);
                    }
                } else {
                    ((EditText)findViewById(R.id.etparkingamount)).setEnabled(false);
                    ((EditText)findViewById(R.id.etparkingnarration)).setEnabled(false);
                }
            }
        });

        // Water has no prefilled amount, so ticking only enables the field; DoSave rejects a
        // ticked water line with an empty or "0" amount.
        final CheckBox chkwater=(CheckBox)findViewById(R.id.chkwater);
        chkwater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chkwater.isChecked()) {
                    ((EditText)findViewById(R.id.etwateramount)).setEnabled(true);
                } else {
                    ((EditText)findViewById(R.id.etwateramount)).setEnabled(false);
                }
            }
        });

        // Misc needs both an amount and a narration; DoSave rejects the save with its own toast
        // when the narration is empty.
        final CheckBox chkmisc=(CheckBox)findViewById(R.id.chkmisc);
        chkmisc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chkmisc.isChecked()) {
                    ((EditText)findViewById(R.id.etmiscamount)).setEnabled(true);
                    ((EditText)findViewById(R.id.etmiscnarration)).setEnabled(true);
                } else {
                    ((EditText)findViewById(R.id.etmiscamount)).setEnabled(false);
                    ((EditText)findViewById(R.id.etmiscnarration)).setEnabled(false);
                }
            }
        });

        // Same zero rule as parking, applied to the prefilled late fee. Unticking leaves the field
        // as it is.
        final CheckBox chklate=(CheckBox)findViewById(R.id.chklate);
        chklate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (chklate.isChecked()) {
                    EditText txtlate = (EditText) findViewById(R.id.etlatefee);
                    if (txtlate.getText() == null) {
                        chklate.setChecked(false);
                    } else if (txtlate.getText().toString().equals("") || txtlate.getText().toString().equals("0.0") || txtlate.getText().toString().equals("0")) {
                        chklate.setChecked(false);
                    } else {
                        ((EditText)findViewById(R.id.etlatefee)).setEnabled(true);
                    }

                }
            }
        });

        // Same zero rule as parking, applied to the pending entry fee prefilled by
        // FetchTheUserOperation.
        final CheckBox chk_entry=(CheckBox)findViewById(R.id.chkentryfee);
        chk_entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (chk_entry.isChecked()) {
                    EditText txt_entry = (EditText) findViewById(R.id.etentryfeeamount);

                    if (txt_entry.getText() == null) {
                        chk_entry.setChecked(false);
                    } else if (txt_entry.getText().toString().equals("") || txt_entry.getText().toString().equals("0.0") || txt_entry.getText().toString().equals("0")) {
                        chk_entry.setChecked(false);
                    } else {
                        ((EditText)findViewById(R.id.etentryfeeamount)).setEnabled(true);
                        ((EditText)findViewById(R.id.etentryfeenarration)).setEnabled(true);
                    }

                } else {

                    ((EditText)findViewById(R.id.etentryfeeamount)).setEnabled(false);
                    ((EditText)findViewById(R.id.etentryfeenarration)).setEnabled(false);
                }
            }
        });

        ((LinearLayout)findViewById(R.id.lincolbankdata)).setVisibility(View.GONE);

        // Runs before the member fetch so that lstforptype and lstforonline are filled before
        // FetchThePaymentOperation looks up indexes in them.
        PopulateDropDownForPType();

        // Without a network connection no member list is loaded, the member spinner stays empty
        // and DoSave finds no selected member.
        if (isInternetOn()) {
            new FetchUsersOperation().execute();
        } else {

            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Parses {"user":[{"Id","name","flat"},...]} from FetchUsersOperation, fills both member
     * lists, the spinner and the member dialog, and then starts the fetches that depend on the
     * list. An empty or malformed reply ends in the JSONException branch, which only dismisses the
     * progress dialog.
     */
    private void populateDropdown(String jresult) {

        Spinner spin=(Spinner) findViewById(R.id.spincollectionUsers);

        // The placeholder has UserID 0, so leaving "Select" chosen fails DoSave's check for a
        // UserID above 0.
        User defaultusr=new User();
        defaultusr.UserID=0;
        defaultusr.UserName="Select";

        // usr stays this new User unless an entry's Id matches the logged user's id in "self"
        // mode.
        User usr=new User();
        lstforspin.add(defaultusr);

        try {

            JSONObject jobj=new JSONObject(jresult);
            Log.d("MM: jobj - ",jobj.toString());
            JSONArray jArr = jobj.getJSONArray("user");

            for (int i = 0; i < jArr.length(); i++) {

                JSONObject jnode = jArr.getJSONObject(i);

                User uc = new User();

                uc.UserID = jnode.getInt("Id");
                uc.UserName= jnode.getString("name");
                uc.FlatNo= jnode.getString("flat");

                if (!logmode.equals("")) {
                    if (logmode.equals("self")) {
                        if (uc.UserID == loggeduser.UserID) {
                            usr=uc;

                        }
                    }
                }

                // The same object goes into both lists, so indexOf on lstforspin finds an entry
                // taken from lstuser by the member dialog.
                lstuser.add(uc);
                lstforspin.add(uc);
            }

            // The dialog rows come from lstuser, without the placeholder.
            populateDialog(lstuser);

            ArrayAdapter<User> ausers=new ArrayAdapter<User>(getApplicationContext(),R.layout.spin_layout,lstforspin);
            spin.setAdapter(ausers);

            spin.setFocusable(true);
            spin.setFocusableInTouchMode(true);
            spin.requestFocus();

            // Closes the progress dialog opened by FetchUsersOperation.onPreExecute.
            comPDialog.dismiss();

            if (!logmode.equals("")) {
                if (logmode.equals("self")) {
                    int myIndex = lstforspin.indexOf(usr);
                    spin.setSelection(myIndex);
                    ((TextView) findViewById(R.id.tvshowusername)).setText(usr.UserName);
                    ((TextView) findViewById(R.id.tvshowusername)).setVisibility(View.VISIBLE);
                    spin.setVisibility(View.GONE);
                    // In "self" mode the user's own details are fetched only for a new entry; an
                    // edit gets its figures from FetchThePaymentOperation instead.
                    if (existingcollid<=0) {
                        new FetchTheUserOperation().execute(Integer.toString(usr.UserID));
                    }
                } else {
                    spin.setVisibility(View.VISIBLE);
                }
            } else {
                spin.setVisibility(View.VISIBLE);
            }

            // The stored payment is loaded only after the lists are filled, because
            // FetchThePaymentOperation selects its member through lstforspin and its payment type
            // through lstforptype.
            if (existingcollid>0){
                Log.d("MM: ","start detail");
                new FetchThePaymentOperation().execute();

            }

        } catch (JSONException e) {
            comPDialog.dismiss();
        } catch (Exception ex) {
            Log.e("MM","err-"+ex.toString());
            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the payment-type list (cash at 0, bank at 1) and the online-type list, builds their
     * picker dialogs and spinner adapters, and in "self" mode fixes the type to bank, shows it as
     * a label and opens the bank section.
     */
    public void PopulateDropDownForPType(){

        lstforptype.add(Common.PAYMENT_TYPE_CASH);
        lstforptype.add(Common.PAYMENT_TYPE_BANK);

        populatePTypeDialog(lstforptype);
        ArrayAdapter<String> aptype=new ArrayAdapter<String>(getApplicationContext(),R.layout.spin_layout,lstforptype);
        Spinner spincolptype=(Spinner)findViewById(R.id.spincolptype);
        spincolptype.setAdapter(aptype);

        lstforonline.add(Common.ONLINE_TYPE_CARD_DISPLAY);
        lstforonline.add(Common.ONLINE_TYPE_UPI_DISPLAY);
        lstforonline.add(Common.ONLINE_TYPE_WALLET_DISPLAY);
        lstforonline.add(Common.ONLINE_TYPE_NETBANKING_DISPLAY);

        populateOnlineDialog(lstforonline);
        ArrayAdapter<String> ao=new ArrayAdapter<String>(getApplicationContext(),R.layout.spin_layout,lstforonline);
        Spinner spinonline=(Spinner)findViewById(R.id.spin_col_online);
        spinonline.setAdapter(ao);

        if (!logmode.equals("")) {
            if (logmode.equals("self")) {
                String banktxt =Common.PAYMENT_TYPE_BANK;
                int myIndex = lstforptype.indexOf(banktxt);
                spincolptype.setSelection(myIndex);
                ((TextView)findViewById(R.id.tvshowptype)).setText(Common.PAYMENT_TYPE_BANK);
                ((TextView)findViewById(R.id.tvshowptype)).setVisibility(View.VISIBLE);
                spincolptype.setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.lincolbankdata)).setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Linear search of lstforspin for the first entry with the given UserID. For [Select(0), 12,
     * 15] and editingid 15 it returns the entry at index 2; with no match it returns a new blank
     * User.
     */
    private User selectEditingUser(int editingid) {
        User ucd=new User();
        boolean entryfound=false;

        for (int i=0;i<lstforspin.size();i++){

            if (!entryfound) {
                User uc = lstforspin.get(i);
                if (uc.UserID == editingid) {
                    ucd = uc;
                    entryfound = true;
                }
            }else{
                break;
            }
        }
        return ucd;
    }

    /**
     * Builds the member picker: a heading with a close button over one tappable row per member, in
     * a scroll view as wide as the display. A row tap selects that member in the spinner and
     * fetches the member's details.
     */
    private void populateDialog(List<User> lst){

        ScrollView lvscroll = new ScrollView(getApplicationContext());
        LinearLayout llist = new LinearLayout(getApplicationContext());
        llist.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;

        View vhead = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvheading=(TextView)vhead.findViewById(R.id.dialogheading);
        tvheading.setText("Select Member");
        ImageButton btnclose=(ImageButton)vhead.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        llist.addView(vhead);

       for (User itm:lst){
           View v = commoninflater.inflate(R.layout.common_spinitem, null);
           TextView tv=(TextView)v.findViewById(R.id.tvspinitem);

           tv.setText(itm.toString());
           tv.setTag(itm);
           tv.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                   // Each row is tagged with its User, so the tap handler reads the member back
                   // without a position lookup.
                   User itmusr=(User)tv.getTag();
                   int myIndex = lstforspin.indexOf(itmusr);

                   ((Spinner)findViewById(R.id.spincollectionUsers)).setSelection(myIndex);
                   // Runs on every tap, even for the member already selected, and refreshes the
                   // outstanding and fee fields from the service.
                   new FetchTheUserOperation().execute(Integer.toString(itmusr.UserID));
                   dialog.dismiss();
               }
           });
           llist.addView(v);

       }

        llist.setLayoutParams(lp);
        lvscroll.addView(llist);
        lvscroll.setBackgroundColor(getResources().getColor(R.color.background));

        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialog.setContentView(lvscroll);
        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;

        window.setAttributes(wlp);

    }

    /**
     * Builds the payment-type picker. Choosing cash unticks all three bank modes, clears the
     * cheque fields and hides the bank section; choosing bank shows the section and disables the
     * online spinner, leaving the mode boxes as they are.
     */
    private void populatePTypeDialog(final List<String> lst){
        ScrollView lvscroll = new ScrollView(getApplicationContext());
        LinearLayout llist = new LinearLayout(getApplicationContext());
        llist.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;

        View vhead = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvheading=(TextView)vhead.findViewById(R.id.dialogheading);
        tvheading.setText("Select Payment Type");
        ImageButton btnclose=(ImageButton)vhead.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogptype.dismiss();
            }
        });
        llist.addView(vhead);

        for (final String itmptype:lst){
            View v = commoninflater.inflate(R.layout.common_spinitem, null);
            ImageView iv=(ImageView)v.findViewById(R.id.ivicon);
            iv.setVisibility(View.GONE);
            TextView tv=(TextView)v.findViewById(R.id.tvspinitem);

            tv.setText(itmptype);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // lst is the same list that backs the spinner's adapter, so the index found
                    // here is the spinner position.
                    int myIndex = lst.indexOf(itmptype);
                    ((Spinner)findViewById(R.id.spincolptype)).setSelection(myIndex);

                    dialogptype.dismiss();

                    if (itmptype.equals(Common.PAYMENT_TYPE_CASH)) {
                        ((CheckBox) findViewById(R.id.chkonlinepayment)).setChecked(false);
                        ((Spinner) findViewById(R.id.spin_col_online)).setEnabled(false);

                        ((CheckBox) findViewById(R.id.chkchequepayment)).setChecked(false);
                        ((CheckBox) findViewById(R.id.chkdeposit2bank)).setChecked(false);
                        ((EditText) findViewById(R.id.etchequeno)).setText("");
                        ((EditText) findViewById(R.id.etchequeno)).setEnabled(false);
                        ((EditText) findViewById(R.id.etchequebank)).setText("");
                        ((EditText) findViewById(R.id.etchequebranch)).setText("");

                        ((LinearLayout)findViewById(R.id.lincolbankdata)).setVisibility(View.GONE);
                    }

                    if (itmptype.equals(Common.PAYMENT_TYPE_BANK)) {
                        ((LinearLayout)findViewById(R.id.lincolbankdata)).setVisibility(View.VISIBLE);
                        ((Spinner) findViewById(R.id.spin_col_online)).setEnabled(false);
                    }

                }
            });
            llist.addView(v);

        }

        llist.setLayoutParams(lp);
        lvscroll.addView(llist);
        lvscroll.setBackgroundColor(getResources().getColor(R.color.background));

        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogptype.setContentView(lvscroll);
        Window window = dialogptype.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;

        window.setAttributes(wlp);

    }

    /**
     * Builds the online-type picker. A choice only moves the online spinner; it does not tick the
     * online box, so DoSave uses it only once that box is ticked.
     */
    private void populateOnlineDialog(final List<String> lst){
        ScrollView lvscroll = new ScrollView(getApplicationContext());
        LinearLayout llist = new LinearLayout(getApplicationContext());
        llist.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;

        View vhead = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvheading=(TextView)vhead.findViewById(R.id.dialogheading);
        tvheading.setText("Select Online Type");
        ImageButton btnclose=(ImageButton)vhead.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogonline.dismiss();
            }
        });
        llist.addView(vhead);

        for (final String itmptype:lst){
            View v = commoninflater.inflate(R.layout.common_spinitem, null);
            ImageView iv=(ImageView)v.findViewById(R.id.ivicon);
            iv.setVisibility(View.GONE);
            TextView tv=(TextView)v.findViewById(R.id.tvspinitem);

            tv.setText(itmptype);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int myIndex = lst.indexOf(itmptype);
                    ((Spinner)findViewById(R.id.spin_col_online)).setSelection(myIndex);
                    dialogonline.dismiss();
                }
            });
            llist.addView(v);

        }

        llist.setLayoutParams(lp);
        lvscroll.addView(llist);
        lvscroll.setBackgroundColor(getResources().getColor(R.color.background));

        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogonline.setContentView(lvscroll);
        Window window = dialogonline.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;

        window.setAttributes(wlp);

    }

    /**
     * Turns the SavePayment reply into a message and leaves the screen. A reply containing
     * "success" in any case gives "Success", or the SMS-balance text if it also contains
     * "insufficient"; anything else, including "" after a network error, gives "Failed-" plus the
     * reply.
     */
    private void AfterSave(String warning) {

        String msg;

        if (warning.toLowerCase().contains("success")) {
            if (warning.toLowerCase().contains("insufficient")) {
                msg = "Payment done! SMS could not be sent due to Insufficient SMS Balance";
            } else {
                msg = "Success";
            }
        } else {
            msg = "Failed-" + warning;
        }
        Log.e("MM", "msg-" + msg);

        // In "ups" mode the raw reply is shown instead, or the resubmission text when editing, and
        // the user goes to UserPaymentStatusActivity; otherwise to CollectionListActivity. Both
        // paths finish this activity.
        if (customback!=null && customback.toLowerCase().equals("ups")){
            msg = warning;
            if (existingcollid>0) {
                msg="Payment is resubmitted for approval";
            }

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            Intent intcol = new Intent(getApplicationContext(), UserPaymentStatusActivity.class);
            startActivity(intcol);
            finish();

        }else{
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            Intent intcol = new Intent(getApplicationContext(), CollectionListActivity.class);
            startActivity(intcol);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_col_takesnap:

                selectImage();

                break;
            case R.id.btncollectioncancel:
                // customback is compared to "ups" ignoring case here; a null customback goes to
                // the collection list.
                if (customback!=null){
                    if (customback.toLowerCase().equals("ups")){
                        Intent intent = new Intent(getApplicationContext(), UserPaymentStatusActivity.class);
                        startActivity(intent);
                    }else{
                        Intent intcol = new Intent(CollectionActivity.this, CollectionListActivity.class);
                        startActivity(intcol);
                    }
                }else {
                    Intent intcol = new Intent(CollectionActivity.this, CollectionListActivity.class);
                    startActivity(intcol);
                }
                finish();
                break;
            case R.id.btncollectionsave:
                    // DoSave runs only with a network connection, since a confirmed save starts
                    // its network calls right away.
                    if (isInternetOn()) {
                        DoSave();
                    } else {
                        Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
                    }



                break;
        }
    }

    /**
     * Validates the form and, when every check passes, shows the confirmation whose Yes button
     * starts StartSavingData. All checks run and clear one flag; the toast is then chosen by
     * priority: misc narration, then payment method, then a general message.
     */
    private void DoSave() {

        // The placeholder has UserID 0 and is rejected further down.
        itmUser=(User)((Spinner)findViewById(R.id.spincollectionUsers)).getSelectedItem();

        // An empty field becomes "0" (the length check catches it), so the parseDouble calls below
        // get a number.
        stramt=((EditText)findViewById(R.id.etcollectionamount)).getText().toString();
        Log.e("MM","stramt1-"+stramt);
        if (stramt==null || stramt=="" || stramt.length()==0){
            stramt="0";
        }


        // Month name and year are formatted in the device's default locale.
        Calendar currentDt=Calendar.getInstance();
        currentDate= Common.DateToStringToDate(currentDt.getTime());

        SimpleDateFormat smt = new SimpleDateFormat("MMMM");
        month_name = smt.format(currentDt.getTime());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        cur_year = sdf.format(currentDt.getTime());

        // Cheque fields are read whatever mode is chosen and sent with every save, so they must be
        // empty unless cheque is ticked.
        chequeno=((EditText)findViewById(R.id.etchequeno)).getText().toString();
        chequeBank=((EditText)findViewById(R.id.etchequebank)).getText().toString();
        chequeBranch = ((EditText)findViewById(R.id.etchequebranch)).getText().toString();

        Spinner spinonline=(Spinner)findViewById(R.id.spin_col_online);
        String selectedonline=spinonline.getSelectedItem().toString();

        // The online type and second reference are filled only when online is ticked; otherwise
        // both go out as "".
        CheckBox chkonline=(CheckBox)findViewById(R.id.chkonlinepayment);
        onlinetypetosave="";
        onlinerefno2="";
        if (chkonline.isChecked()){
            EditText etref2=(EditText)findViewById(R.id.etonlinerefno2);
            if (etref2.getText()!=null && !etref2.getText().toString().equals("")){
                onlinerefno2=etref2.getText().toString();
            }
            Log.e("MM","onlinetypetosave-yes"+selectedonline);
            if (selectedonline==Common.ONLINE_TYPE_CARD_DISPLAY){
                onlinetypetosave = Common.ONLINE_TYPE_CARD;
            }else if (selectedonline==Common.ONLINE_TYPE_UPI_DISPLAY) {
                onlinetypetosave = Common.ONLINE_TYPE_UPI;
            } else if (selectedonline==Common.ONLINE_TYPE_WALLET_DISPLAY) {
                onlinetypetosave = Common.ONLINE_TYPE_WALLET;
            } else if (selectedonline==Common.ONLINE_TYPE_NETBANKING_DISPLAY) {
                onlinetypetosave = Common.ONLINE_TYPE_NETBANKING;
            }
        }

        // Deposit takes precedence and overwrites any online type with Common.DEPOSIT_TYPE.
        if (((CheckBox) findViewById(R.id.chkdeposit2bank)).isChecked()) {
            onlinetypetosave = Common.DEPOSIT_TYPE;
        }

        ptype=((Spinner)findViewById(R.id.spincolptype)).getSelectedItem().toString();

        Log.d("MM:" ,"chq date " + chequedate);

        boolean paymentdate = true;

        if (selDate.getYear() >= currentDate.getYear()) {

            if (selDate.getYear() == currentDate.getYear()) {

                if (selDate.getMonth() >= currentDate.getMonth()) {
                } else {
                    paymentdate = false;
                }
            }
        } else {
            paymentdate = false;
        }

        boolean flag=true;

        // A ticked cheque needs a cheque number.
        if (((CheckBox)findViewById(R.id.chkchequepayment)).isChecked()){
            if (chequeno ==null || chequeno.equals("")) {
                flag=false;
                Log.e("MM","chkcheque-"+chequeno);
            }
        }

        if (((CheckBox)findViewById(R.id.chkonlinepayment)).isChecked()){
            if (onlinetypetosave ==null || onlinetypetosave.equals("")) {
                flag=false;
                Log.e("MM","onlinetypetosave-"+onlinetypetosave);
            }
        }


        // Only the flat amount counts toward the new outstanding here; the parking, water, misc,
        // late and entry-fee amounts are added to stramt later. New entry: outstanding 5000 and
        // flat amount 1500 give 3500. Edit: the loaded outstanding already has the earlier flat
        // payment taken off, so that payment is added back first. Outstanding 5000, earlier
        // payment 1500, re-entered 2000 give 5000 + (1500 - 2000) = 4500. When no outstanding was
        // loaded, or for a new entry it is 0 or less, newOutstanding keeps its previous value,
        // which starts at 0.
        if ((itmOutstanding!=null) && (itmOutstanding.OutstandingAmount > 0 || existingcollid > 0)) {
            // Only in edit mode is the earlier flat payment added back, as the comment above works
            // through.
            if (existingcollid>0) {
                Log.e("MM", "itm.out-" + itmOutstanding.OutstandingAmount);
                Log.e("MM", "exist pmt-" + existingpayment);
                Log.e("MM","exist fl pmt-"+existingflatchargepayment);
                Log.e("MM", "str pmt-" + stramt);

                newOutstanding=(itmOutstanding.OutstandingAmount + (existingflatchargepayment-Double.parseDouble(stramt)));

            }else{
                Log.e("MM","out-"+itmOutstanding.OutstandingAmount+"newamt-"+stramt);

                newOutstanding=(itmOutstanding.OutstandingAmount - Double.parseDouble(stramt));

                Log.e("MM","nowout-"+newOutstanding);
            }

            // intValue drops the fraction toward zero: 3500.75 becomes 3500 and -200.5 becomes
            // -200.
            newOutstandingForWebservice=newOutstanding.intValue();
        }

        Log.e("MM","user-"+(itmUser!=null ? itmUser.UserID : 0));

        if (itmUser==null || itmUser.UserID<=0){
            flag=false;
        }


        double midval = 0;

        // Breakdown sent as pmtdtl: "HEAD:amount" entries joined by "~", with "|narration" after
        // parking, misc and entry fee. Flat 1500 with parking 200 noted "B" gives
        // COL_HEAD_FLAT:1500~COL_HEAD_PARKING:200|B, using the Common head values.
        // FetchThePaymentOperation reads a stored payment back by the same heads.
        paymentdetail=Common.COL_HEAD_FLAT+":"+stramt;

        // A ticked line whose amount is "" or "0" fails the whole save rather than being skipped.
        if (((CheckBox)findViewById(R.id.chkparking)).isChecked() && (((EditText)findViewById(R.id.etparkingamount)).getText()!=null)) {
            String parkingamt=((EditText)findViewById(R.id.etparkingamount)).getText().toString();
            if (parkingamt.equals("") || parkingamt.equals("0")) {
                flag=false;
            }else {
                midval=midval + Double.parseDouble(parkingamt);
                String parkingnarration=((EditText)findViewById(R.id.etparkingnarration)).getText().toString();
                paymentdetail+="~"+ Common.COL_HEAD_PARKING+":"+parkingamt+"|"+parkingnarration;
            }
        }
        if (((CheckBox)findViewById(R.id.chkwater)).isChecked() && (((EditText)findViewById(R.id.etwateramount)).getText()!=null)) {
            String wateramt=((EditText)findViewById(R.id.etwateramount)).getText().toString();
            if (wateramt.equals("") || wateramt.equals("0")) {
                flag=false;
            }else {
                midval=midval + Double.parseDouble(wateramt);
                paymentdetail+="~"+ Common.COL_HEAD_WATER+":"+wateramt;
            }
        }

        // narflag marks a missing misc narration so that its own toast wins over the others.
        boolean narflag = false;
        if (((CheckBox)findViewById(R.id.chkmisc)).isChecked()) {
            String narration=((EditText)findViewById(R.id.etmiscnarration)).getText().toString();
            if (narration ==null || narration.equals("")) {
                flag=false;
                narflag=true;
                Log.e("MM","narration-"+narration);
            } else {

                if (((EditText) findViewById(R.id.etmiscamount)).getText() != null) {
                    String miscamt = ((EditText) findViewById(R.id.etmiscamount)).getText().toString();
                    if (miscamt.equals("") || miscamt.equals("0")) {
                        flag = false;
                    } else {
                        midval = midval + Double.parseDouble(miscamt);
                        String miscnarration = ((EditText) findViewById(R.id.etmiscnarration)).getText().toString();
                        Log.e("MM", "midval-" + midval);
                        paymentdetail += "~" + Common.COL_HEAD_MISC + ":" + miscamt + "|" + miscnarration;
                    }
                }
            }
        }

        if (((CheckBox)findViewById(R.id.chklate)).isChecked() && (((EditText)findViewById(R.id.etlatefee)).getText()!=null)){
            String lateamt=((EditText)findViewById(R.id.etlatefee)).getText().toString();
            if (lateamt.equals("") || lateamt.equals("0")) {
                flag=false;
            }else {
                midval=midval + Double.parseDouble(lateamt);
                paymentdetail+="~"+ Common.COL_HEAD_LATE+":"+lateamt;
            }
        }

        if (((CheckBox) findViewById(R.id.chkentryfee)).isChecked() && (((EditText) findViewById(R.id.etentryfeeamount)).getText() != null)) {

            String entryfee= ((EditText) findViewById(R.id.etentryfeeamount)).getText().toString();

            if (entryfee.equals("") || entryfee.equals("0")) {
                flag = false;
            } else {
                midval = midval + Double.parseDouble(entryfee);
                String entryfeenar = ((EditText) findViewById(R.id.etentryfeenarration)).getText().toString();
                paymentdetail += "~" + Common.COL_HEAD_ENTRYFEE + ":" + entryfee + "|" + entryfeenar;
            }
        }

        Log.e("MM","pdtl-"+paymentdetail);

        // The total replaces stramt, so the service receives Double.toString of it: flat 1500 with
        // parking 200 sends "1700.0", while paymentdetail keeps the flat entry as typed.
        double Fullvalue = midval+(Double.parseDouble(stramt));
        stramt=Double.toString(Fullvalue);
        Log.e("MM","stramt-"+stramt);

        // A total of zero or less blocks the save.
        if (!(Fullvalue>0) || (stramt==null || stramt.equals("") || stramt.equals("0"))){
            stramt="0";
            flag=false;
        }

        // In "ups" mode a document is required: an edit needs the stored document name, and a new
        // entry needs captured image bytes.
        if (customback!=null && customback.equals("ups")){

            if (existingcollid>0){
                if (strimgnameinedit==null || strimgnameinedit.equals("")){
                    flag=false;
                    Toast.makeText(getApplicationContext(),"Document required",Toast.LENGTH_LONG).show();
                }
            }else {
                if (imageBytes == null || imageBytes.length <= 0) {
                    flag = false;
                    Toast.makeText(getApplicationContext(), "Document required", Toast.LENGTH_LONG).show();
                }
            }
        }

        boolean paymodeerr = false;

        // A bank payment needs one of cheque, online or deposit; paymodeerr selects the matching
        // toast.
        if (ptype.toLowerCase().equals("bank")){

            if (!((CheckBox)findViewById(R.id.chkchequepayment)).isChecked() && !((CheckBox)findViewById(R.id.chkonlinepayment)).isChecked() && !((CheckBox) findViewById(R.id.chkdeposit2bank)).isChecked()) {
                flag = false;
                paymodeerr = true;
            }
            if (((CheckBox)findViewById(R.id.chkchequepayment)).isChecked()){
               blnbankselected = true;
            } else {
               blnbankselected = false;
            }
        } else {
            blnbankselected = false;
        }

        pmtnarration = ((EditText)findViewById(R.id.etcollection_narration)).getText().toString();

        if (flag) {

            String strdt = Common.DateForDisplay(selDate);

            if (existingcollid > 0 && (Double.parseDouble(stramt) <= 0)) {
                msgForUser = "Please ignore the previous message. Payment received by mistake. Your outstanding as of " + month_name + "," + cur_year + " is Rs. " + newOutstandingForWebservice;
            } else {
                msgForUser = "Payment of Rs. " + stramt + " for " + itmUser.FlatNo + " received on " + strdt + ". Your outstanding as of " + month_name + "," + cur_year + " is Rs. " + newOutstandingForWebservice;

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v1 = commoninflater.inflate(R.layout.layout_alert, null);

            // The top note appears only for a cheque payment entered by a RoleCode 1 user. For
            // other cheque payments its visibility is left as the layout sets it.
            if (blnbankselected) {
                if (loggeduser.RoleCode == 1) {
                    ((TextView)v1.findViewById(R.id.tvalert_top)).setText("Approval to be done from 'Cheque Status' section");
                    ((TextView)v1.findViewById(R.id.tvalert_top)).setVisibility(View.VISIBLE);
                }
            } else {
                ((TextView)v1.findViewById(R.id.tvalert_top)).setVisibility(View.GONE);
            }

            ((TextView)v1.findViewById(R.id.tvalert)).setText("Are you sure to " + payorsave + "?");

            Button btnaction = (Button)v1.findViewById(R.id.btnalertok);
            btnaction.setText("Yes");
            btnaction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Both the Yes button and the main save button are disabled so the payment
                    // cannot be submitted twice. The main save button is re-enabled only when the
                    // document upload fails; otherwise AfterSave finishes this activity.
                    btnaction.setEnabled(false);
                    ((Button)findViewById(R.id.btncollectionsave)).setEnabled(false);
                    alertDialog.dismiss();
                    // StartSavingData is reached only from this Yes button, after DoSave has
                    // filled every shared field it reads.
                    StartSavingData();
                }
            });

            Button btncancel = (Button)v1.findViewById(R.id.btnalertcancel);
            btncancel.setText("No");
            btncancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // No only closes the dialog; the form and the save button stay as they were,
                    // so the user can edit and save again.
                    alertDialog.dismiss();
                }
            });

            builder.setView(v1);
            alertDialog = builder.create();
            alertDialog.show();
            // The width is set after show(), once the dialog's window holds its content.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }else{

            // Toast priority: missing misc narration, then missing bank mode, then anything else.
            if (narflag) {
                Toast.makeText(getApplicationContext(), "Narration required for Misc. entry", Toast.LENGTH_SHORT).show();
            }  else if (paymodeerr) {
                Toast.makeText(getApplicationContext(), "Select payment method (Cheque or Online or Deposit on Bank).", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "No user selected or required values not provided!", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Picks the save path. upFName becomes "pmt_" plus the time as yyyyMMddHHmmss. With an image
     * of more than 1 byte the upload runs first and saves with upFName + ".png"; without one an
     * edit keeps its stored document name and a new entry sends "".
     */
    private void StartSavingData() {

        Calendar currdate = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        upFName = "pmt_"+sdf.format(currdate.getTime());

        if (existingcollid>0) {
            if (imageBytes != null && imageBytes.length > 1) {
                new UploadFileOperation().execute();
            } else {
                new SaveCollectionOperation().execute(Integer.toString(itmUser.UserID),strimgnameinedit);
            }
        } else {
            if (imageBytes != null && imageBytes.length > 1) {
                new UploadFileOperation().execute();
            } else {
                new SaveCollectionOperation().execute(Integer.toString(itmUser.UserID),"");
            }
        }

    }

    /**
     * Opens a date picker limited to recent dates. The earliest date depends on the current month
     * and on how many months lie between now and startedfrom; in edit mode both limits move to the
     * stored payment's month.
     */
    private void opencalendar() {

        Calendar nowcalendar = Calendar.getInstance();
        long maxcalval = nowcalendar.getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("MM");
        int currentmonth = Integer.parseInt(sdf.format(nowcalendar.getTime()));

        int tempcurrentmonth = currentmonth;

        // currentmonth is 1 to 12 from the "MM" format: April gives 0, May gives -1 and any other
        // month gives -2.
        if (tempcurrentmonth == 4) {
            tempcurrentmonth = 0;
        } else{
            if (tempcurrentmonth == 5) {
                tempcurrentmonth = -1;
            } else {
                tempcurrentmonth = -2;
            }
        }

        Log.e("MM","backmonth-"+tempcurrentmonth+"~"+nowcalendar.get(Calendar.MONTH));

        // In April the earliest date is the first of the current month. In other months, if
        // Common.CalculateBackMonthsForCalender returns 0 it is also the first of this month; any
        // other value moves it to the first of the previous month. In June with a result of 3, the
        // earliest date is the first of May.
        if (tempcurrentmonth >= 0) {
            nowcalendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {

            int tempback = Common.CalculateBackMonthsForCalender(Calendar.getInstance(),startedfrom);

            Log.e("MM","tempback-"+(tempback * -1));

            if (tempback == 0) {
                nowcalendar.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                if (tempback == 1) {
                    nowcalendar.set(Calendar.DAY_OF_MONTH, 1);
                    nowcalendar.add(Calendar.MONTH, -1);
                } else {
                    nowcalendar.set(Calendar.DAY_OF_MONTH, 1);
                    nowcalendar.add(Calendar.MONTH, -1);
                }
            }
        }

        Log.e("MM","colid-"+existingcollid+"mn-"+calendarblocktomonth+"yr-"+calendarblocktoyear);

        Calendar usingcal = Calendar.getInstance();

        // Editing a payment stored in month 2 sets the earliest date to the first of month 2 of
        // its year and the latest to that month's last day, as given by Common.GetLastDayofMonth.
        if (existingcollid>0) {
            nowcalendar = Calendar.getInstance();

            nowcalendar.set(Calendar.MONTH, calendarblocktomonth-1);
            nowcalendar.set(Calendar.YEAR, calendarblocktoyear);
            nowcalendar.set(Calendar.DAY_OF_MONTH, 1);

            int lastmonthday = Integer.parseInt(Common.GetLastDayofMonth(Integer.toString(calendarblocktomonth), Integer.toString(calendarblocktoyear)));
            usingcal.set(calendarblocktoyear, calendarblocktomonth - 1, lastmonthday);
        }

        Log.e("MM","offcalc-"+nowcalendar.getTime());

        final View customView= LayoutInflater.from(this).inflate(R.layout.calendarview,null);
        final DatePicker dtpic= (DatePicker) customView.findViewById(R.id.dt);

        dtpic.setMinDate(nowcalendar.getTimeInMillis());

        // Only month numbers are compared, not years: the stored month's last day is the latest
        // date unless it equals the current month number, in which case now is.
        if (existingcollid>0 && (calendarblocktomonth!=currentmonth)) {
            dtpic.setMaxDate(usingcal.getTimeInMillis());
        } else {
            dtpic.setMaxDate(maxcalval);
        }

        Button btnsetdate=(Button)customView.findViewById(R.id.btnsetdate);
        Button btnclosedialog=(Button)customView.findViewById(R.id.btnclosedate);

        btnsetdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // DatePicker and Calendar both count months from 0, so the month passes straight
                // into cal.set; selectedDate keeps that zero-based month, giving "2 5, " plus the
                // year for the 5th of March.
                selectedMonth=dtpic.getMonth();
                selectedDay=dtpic.getDayOfMonth();
                selectedYear=dtpic.getYear();
                selectedDate=selectedMonth+" "+selectedDay+", "+selectedYear;

                Calendar cal = Calendar.getInstance();
                cal.set(selectedYear,selectedMonth,selectedDay);
                Log.d("MM ","Dt " + cal.getTime());

                selDate=Common.DateToStringToDate(cal.getTime());

                ((TextView)findViewById(R.id.tvcustomdate)).setText(Common.DateForDisplay(cal.getTime()));
                alertDL.dismiss();

            }
        });
        btnclosedialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDL.dismiss();
            }
        });

        AlertDialog.Builder builderDL = new AlertDialog.Builder(this);
        builderDL.setView(customView);
        alertDL = builderDL.create();
        alertDL.show();
    }

    /**
     * Asks a camera app to write a full-size photo to image.jpg in the app's external DCIM folder,
     * shared through FileProvider under the package name plus ".provider", which must match the
     * provider declared for the app. Each capture replaces the previous one, and onActivityResult
     * reads the same path. flpath is only logged.
     */
    private void takeSnap() {

        Intent takeCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takeCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String externalStorageDir = Environment.getExternalStorageDirectory()+ File.separator;
        String flpath = externalStorageDir + "image.jpg";
        Log.e("MM","flpath-"+flpath);

        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
        Log.e("MM","fl-"+FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file));

        takeCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file));

        startActivityForResult(takeCaptureIntent, CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Offers camera or gallery. The choice is matched by option text, so renaming an option means
     * changing both the array and the comparisons; the gallery uses request code 2.
     */
    private void selectImage() {

        final CharSequence[] options = { "Take Photo", "Choose from Gallery" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals("Take Photo")) {
                    takeSnap();
                }
                else if (options[item].equals("Choose from Gallery")) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, 2);
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("MM","outtoup");

    try {
            // The camera branch needs RESULT_OK and reads the photo from the fixed path takeSnap
            // gave the camera, not from data.
            if (requestCode == CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                Log.e("MM","intoup");

                File filesel = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
                Log.e("MM","fl-"+filesel.getAbsolutePath());

                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                // Subsampled on decode to about twice the 900-pixel upload width, so a portrait photo
                // still reaches it once rotated, and a full-size photo and its rotated copy need not
                // fit in memory at once.
                Bitmap bitmap = decodeSampledBitmapFromFile(filesel.getAbsolutePath(), 1800, 1800);

                // The EXIF orientation gives the rotation in degrees, and the bitmap is redrawn
                // upright with filtering before preview and upload.
                int rotate=getCameraPhotoOrientation(getApplicationContext(),filesel.getAbsolutePath());

                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                Bitmap rotatedbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                ImageView imgsnap = (ImageView)findViewById(R.id.iv_col_snap);
                imgsnap.setImageBitmap(rotatedbitmap);
                imgsnap.setVisibility(View.VISIBLE);

                int width = rotatedbitmap.getWidth();
                int height= rotatedbitmap.getHeight();

                final int COMPRESSED_IMAGE_MAX_WIDTH=900;
                Bitmap scaledBitmap=BitmapScaler.scaleToFitWidth(rotatedbitmap,COMPRESSED_IMAGE_MAX_WIDTH);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                scaledBitmap .compress(Bitmap.CompressFormat.JPEG, 20, baos);
                // The camera and gallery branches both write image_resized.jpg, so the latest pick
                // replaces the file UploadFileOperation will send.
                File destination=new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM),"image_resized"+".jpg");
                destination.createNewFile();
                imageBytes=baos.toByteArray();

                FileOutputStream fosResized = new FileOutputStream(destination);
                try {
                    fosResized.write(imageBytes);
                } finally {
                    fosResized.close();
                }

                imagefile = destination;
                imageuri=Uri.fromFile(destination);

                // The preview in ivsnap2 is decoded from the compressed bytes, so it shows the
                // quality that will be uploaded.
                Bitmap resizedbmp = BitmapFactory.decodeByteArray(imageBytes, 0,imageBytes.length);

                ImageView imgview = findViewById(R.id.ivsnap2);
                imgview.setImageBitmap(resizedbmp);

            } else if (requestCode == 2) {
                // The gallery branch does not check resultCode. After a cancel, data is null and
                // the exception goes to the outer catch, leaving the earlier image fields
                // unchanged.
                Uri selectedImage = data.getData();
                Log.e("MM","seluri-"+selectedImage);

                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(selectedImage);
                } catch (FileNotFoundException fnfe) {
                }
                Bitmap selectedbitmap = BitmapFactory.decodeStream(imageStream);
                if (imageStream != null) {
                    imageStream.close();
                }

                // getPath looks up the file path for EXIF; when no path is found ExifInterface
                // cannot open "Not found" and the rotation is 0.
                String filePath = getPath(getApplicationContext(), selectedImage);
                int rotate = CollectionActivity.getCameraPhotoOrientation(getApplicationContext(), filePath);

                Log.e("MM", "rotate-" + rotate + "||" + selectedImage.getPath());
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                Bitmap rotatedbitmap = Bitmap.createBitmap(selectedbitmap, 0, 0, selectedbitmap.getWidth(), selectedbitmap.getHeight(), matrix, true);

                int height= rotatedbitmap.getHeight();

                // the preview shows the rotated image, the upload uses the scaled one
                Bitmap uploadbitmap = rotatedbitmap;
                // Height decides whether to scale, and the target is a 700-pixel width: a
                // 3000x4000 image uploads 700 wide, while a 1600x900 one uploads unscaled.
                if((height > 900)) {
                    final int COMPRESSED_IMAGE_MAX_WIDTH=700;
                    Bitmap scaledBitmap=BitmapScaler.scaleToFitWidth(rotatedbitmap,COMPRESSED_IMAGE_MAX_WIDTH);
                    uploadbitmap=scaledBitmap;
                }


                ImageView imgsnap = (ImageView)findViewById(R.id.iv_col_snap);
                imgsnap.setImageBitmap(rotatedbitmap);
                imgsnap.setVisibility(View.VISIBLE);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality 20 has no effect here; these bytes go into the
                // file named image_resized.jpg.
                uploadbitmap.compress(Bitmap.CompressFormat.PNG, 20, baos);
                File destination=new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM),"image_resized"+".jpg");
                destination.createNewFile();
                imageBytes=baos.toByteArray();

                FileOutputStream fosResized = new FileOutputStream(destination);
                try {
                    fosResized.write(imageBytes);
                } finally {
                    fosResized.close();
                }

                imagefile = destination;
                imageuri=Uri.fromFile(destination);
            }

        }catch(Exception ex){

        }
    }

    /**
     * Maps the EXIF orientation tag to a clockwise rotation of 90, 180 or 270 degrees. Any other
     * tag value, including the mirrored ones, and any file that cannot be read give 0.
     */
    public static int getCameraPhotoOrientation(Context context, String imageFilePath){
        int rotate = 0;
        try {
            File imageFile = new File(imageFilePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return rotate;
    }

    /**
     * Reads the MediaStore DATA column of the first row for the given content Uri. A null cursor,
     * an empty cursor or a null value gives "Not found".
     */
    public static String getPath( Context c, Uri uri )  {
        String result = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = c.getContentResolver().query( uri, proj, null, null, null );
        if(cursor!= null){
            if ( cursor.moveToFirst( ) ) {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                result = cursor.getString( column_index );
            }
            cursor.close( );
        }
        if(result == null) {
            result = "Not found";
        }
        return result;
    }

    /**
     * Decodes a file at reduced size. A bounds-only pass reads the dimensions, then a sample size
     * is chosen from the height and replaced when the width still exceeds reqWidth. With 1800x1800
     * limits, a 4000x3000 image gives round(3000/1800)=2, width 2000 is still over 1800 so
     * round(4000/1800)=2, and it decodes near 2000x1500.
     */
    public Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize=1;

        int imgheight = options.outHeight;
        int imgwidth = options.outWidth;

        // RGB_565 stores 2 bytes per pixel with no alpha channel, half of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (imgheight > reqHeight) {
            options.inSampleSize  = Math.round((float)imgheight / (float)reqHeight);
        }

        // A 6000x2000 image keeps a sample size of 1 from the height step, so the width step sets
        // round(6000/1800)=3.
        int expectedWidth = imgwidth / options.inSampleSize;

        if(expectedWidth > reqWidth) {
            options.inSampleSize = Math.round((float)imgwidth / (float)reqWidth);
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    @Override
    public void onBackPressed() {

        // After the inherited back handling, the screen chosen by customback is started; here
        // "ups" must match in lower case exactly.
        super.onBackPressed();

        if (customback!=null){
            if (customback.equals("ups")) {
                Intent intent = new Intent(CollectionActivity.this, UserPaymentStatusActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intcol = new Intent(CollectionActivity.this, CollectionListActivity.class);
                startActivity(intcol);
                finish();
            }
        } else {

            Intent intcol = new Intent(CollectionActivity.this, CollectionListActivity.class);
            startActivity(intcol);
            finish();
        }
    }

    /**
     * Fetches the member list for the housing id. onPreExecute shows comPDialog, doInBackground
     * returns the SOAP reply text or "" on any error, and onPostExecute passes it to
     * populateDropdown, which dismisses the dialog.
     */
    private class FetchUsersOperation extends AsyncTask<String,Void,String> {

        int connstat;
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            populateDropdown(result);

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            comPDialog = ProgressDialog.show(CollectionActivity.this, "", "Please wait...", true);

        }

        @Override
        protected String doInBackground(String... params) {

            String res = "";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo pi=new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet makes ksoap2 format the request for a .NET web service.
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {

                //this is the actual part that will call the webservice
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Get the SoapResult from the envelope body.

                SoapPrimitive result=(SoapPrimitive)envelope.getResponse();

                // A reply that is not a SoapPrimitive throws ClassCastException, which the catch
                // turns into an empty result.
                res=result.toString();

                System.out.println("Response::" + result.toString());

            }

            catch (Exception e)

            {
                System.out.println("Error"+e);
            }

            return res;
        }
    }

    /**
     * Sends the payment to SavePayment. params[0] is the member id as text and params[1] the
     * document name; every other value is read from fields DoSave filled before the confirmation.
     * onPostExecute passes the reply to AfterSave and then dismisses the progress dialog.
     */
    private class SaveCollectionOperation extends AsyncTask<String,Void,String> {

        int connstat;
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.e("MM","result1-"+result);
            AfterSave(result);
            comPDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            comPDialog = ProgressDialog.show(CollectionActivity.this, "", "Please wait...", true);

        }

        @Override
        protected String doInBackground(String... params) {

        String res = "";

        // The id is passed as a String through execute and parsed back to an int here.
        int userid = Integer.parseInt(params[0]);
        String docname = params[1];

        Log.d("MM ","user id - " + userid);
        SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SAVE);

        PropertyInfo pi=new PropertyInfo();
        pi.setName("userid");
        pi.setValue(userid);
        pi.setNamespace(Common.NAMESPACE);
        request.addProperty(pi);

        Log.d("MM ","amt-" + stramt);
        PropertyInfo amt=new PropertyInfo();
        amt.setName("amt");
        amt.setValue(String.valueOf(stramt));
        amt.setNamespace(Common.NAMESPACE);
        request.addProperty(amt);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");

        // pmtdate uses MM-dd-yyyy, so the 5th of March becomes "03-05-" plus the year.
        String stradate  = simpleDateFormat.format(selDate);

        Log.d("MM ", "async date " + stradate);

        PropertyInfo dt=new PropertyInfo();
        dt.setName("pmtdate");
        dt.setValue(String.valueOf(stradate));
        dt.setNamespace(Common.NAMESPACE);
        request.addProperty(dt);

        Log.e("MM","new out-"+newOutstanding);

        PropertyInfo nout=new PropertyInfo();
        nout.setName("newoutstanding");
        // newOutstanding goes as Double text such as "3500.0", and stays at its previous value
        // when DoSave did not recompute it.
        nout.setValue(String.valueOf(newOutstanding));
        nout.setNamespace(Common.NAMESPACE);
        request.addProperty(nout);

        //set payment detail

        Log.e("MM","dtl-"+paymentdetail);
        PropertyInfo dtl=new PropertyInfo();
        dtl.setName("pmtdtl");
        dtl.setValue(String.valueOf(paymentdetail));
        dtl.setNamespace(Common.NAMESPACE);
        request.addProperty(dtl);

        PropertyInfo exid=new PropertyInfo();
        exid.setName("existingpaymentid");
        // 0 for a new payment; in edit mode the stored payment's id.
        exid.setValue(existingcollid);
        exid.setNamespace(Common.NAMESPACE);
        request.addProperty(exid);

        PropertyInfo pihousing=new PropertyInfo();
        pihousing.setName("housingid");
        pihousing.setValue(loggedhousingid);
        pihousing.setNamespace(Common.NAMESPACE);
        request.addProperty(pihousing);

        PropertyInfo chq=new PropertyInfo();
        chq.setName("chequeno");
        chq.setValue(String.valueOf(chequeno));
        chq.setNamespace(Common.NAMESPACE);
        request.addProperty(chq);

        PropertyInfo bank=new PropertyInfo();
        bank.setName("bank");
        bank.setValue(String.valueOf(chequeBank));
        bank.setNamespace(Common.NAMESPACE);
        request.addProperty(bank);

        PropertyInfo branch = new PropertyInfo();
        branch.setName("branch");
        branch.setValue(String.valueOf(chequeBranch));
        branch.setNamespace(Common.NAMESPACE);
        request.addProperty(branch);

        Log.e("MM","savepty-"+ptype);
        PropertyInfo pmode=new PropertyInfo();
        pmode.setName("paymenttype");
        pmode.setValue(String.valueOf(ptype));
        pmode.setNamespace(Common.NAMESPACE);
        request.addProperty(pmode);

        Log.e("MM","onref-"+onlinetypetosave);
        PropertyInfo onlineref=new PropertyInfo();
        onlineref.setName("onlinerefno");
        // This onlinerefno property carries the online type code or Common.DEPOSIT_TYPE chosen in
        // DoSave; the typed reference goes in onlineref2.
        onlineref.setValue(String.valueOf(onlinetypetosave));
        onlineref.setNamespace(Common.NAMESPACE);
        request.addProperty(onlineref);

        PropertyInfo pidoc=new PropertyInfo();
        pidoc.setName("relateddoc");
        // "" for a new entry without image, the stored name for an edit without new image, or
        // upFName + ".png" after a successful upload.
        pidoc.setValue(String.valueOf(docname));
        pidoc.setNamespace(Common.NAMESPACE);
        request.addProperty(pidoc);

        PropertyInfo by=new PropertyInfo();
        by.setName("createdby");
        by.setValue(String.valueOf(loggeduser.UserID));
        by.setNamespace(Common.NAMESPACE);
        request.addProperty(by);

        //Payment narration

        PropertyInfo pnarr=new PropertyInfo();
        pnarr.setName("narration");
        pnarr.setValue(String.valueOf(pmtnarration));
        pnarr.setNamespace(Common.NAMESPACE);
        request.addProperty(pnarr);

        PropertyInfo onlineref2 = new PropertyInfo();
        onlineref2.setName("onlineref2");
        onlineref2.setValue(String.valueOf(onlinerefno2));
        onlineref2.setNamespace(Common.NAMESPACE);
        request.addProperty(onlineref2);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // With adornments off and implicit types on, ksoap2 leaves out the type attributes it
        // would otherwise write on each parameter.
        envelope.setAddAdornments(false);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

        try {

            //this is the actual part that will call the webservice
            androidHttpTransport.call(SOAP_ACTION_SAVE, envelope);

            // Get the SoapResult from the envelope body.

            SoapPrimitive result=(SoapPrimitive)envelope.getResponse();

            res=result.toString();

            System.out.println("Response::" + result.toString());

        }

        catch (Exception e)

        {
            System.out.println("Error"+e);
        }

        return res;
    }
    }

    /**
     * Parses {"user":{...}} for one member. Every key read with getInt, getString or getDouble is
     * required: a missing key skips the rest, clears itmOutstanding and resets the member
     * selection to the placeholder. The outstanding and fee fields are filled only when
     * OutstandingID is above 0.
     */
    private class FetchTheUserOperation extends AsyncTask<String,Void,String> {

        int connstat;
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            try {

                // A failed fetch returns "", which throws JSONException here and goes to the reset
                // branch.
                JSONObject jobj= new JSONObject(result);
                Log.d("MM: jobj - ",jobj.toString());

                JSONObject jnode = jobj.getJSONObject("user");
                Log.e("MM: ","nodeobj-"+jnode.toString());

                User uc = new User();
                uc.UserID = jnode.getInt("Id");
                uc.UserName= jnode.getString("name");
                uc.FlatNo= jnode.getString("flat");
                uc.Mobile= jnode.getString("mobile");
                uc.RoleID=jnode.getInt("roleid");
                uc.IMEINO=jnode.getString("imeino");
                uc.ResidenceTypeID=jnode.getInt("restypeid");

                Outstandings o=new Outstandings();
                o.OutstandingID=jnode.getInt("outid");
                o.AsofMonth=jnode.getString("asmonth");
                o.AsofYear=jnode.getString("asyear");

                o.OutstandingAmount=jnode.getDouble("amt");
                o.LateAmount=jnode.getDouble("latefee");
                o.ParkingAmount=jnode.getDouble("parkingfee");
                o.PendingEntryFee=jnode.getDouble("pendingentryfees");

                uc.uOutstanding=o;

                // Flat number and mobile are shown even when the member has no outstanding record.
                TextView textView = (TextView)findViewById(R.id.txtflatnoval);
                textView.setText(uc.FlatNo);
                TextView tvmb = (TextView)findViewById(R.id.txtmobval);
                tvmb.setText(uc.Mobile);

                itmOutstanding =uc.uOutstanding;

                if ((itmOutstanding!=null) && (itmOutstanding.OutstandingID>0)) {

                    TextView tvout = (TextView) findViewById(R.id.txtoutstandingval);
                    tvout.setText(Double.toString(itmOutstanding.OutstandingAmount));
                    String tempasof = itmOutstanding.AsofMonth+","+itmOutstanding.AsofYear;
                    TextView tvAsOf = (TextView)findViewById(R.id.tvcollectionasof);
                    tvAsOf.setText(tempasof);

                    // Fees are written with Double.toString, so 150 shows as "150.0" and 0 as
                    // "0.0". The late, parking and entry boxes stay unticked, so DoSave adds these
                    // fees only after the user ticks them.
                    EditText etlate=(EditText)findViewById(R.id.etlatefee);
                    etlate.setText(Double.toString(itmOutstanding.LateAmount));

                    EditText etparking=(EditText)findViewById(R.id.etparkingamount);
                    etparking.setText(Double.toString(itmOutstanding.ParkingAmount));

                    EditText etentry = (EditText) findViewById(R.id.etentryfeeamount);
                    etentry.setText(Double.toString(itmOutstanding.PendingEntryFee));

                }

            } catch (JSONException e) {
                itmOutstanding = null;
                ((Spinner)findViewById(R.id.spincollectionUsers)).setSelection(0);
            } catch (Exception ex) {
                itmOutstanding = null;
                ((Spinner)findViewById(R.id.spincollectionUsers)).setSelection(0);
            }

            // Dismissed after both success and failure, closing the dialog opened in onPreExecute.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            comPDialog = ProgressDialog.show(CollectionActivity.this, "", "Please wait...", true);

        }

        @Override
        protected String doInBackground(String... params) {

            String res = "";

            // The member id travels as text through execute and is parsed back to an int for the
            // request.
            int userid = Integer.parseInt(params[0]);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DETAIL);

            //user id

            PropertyInfo pi=new PropertyInfo();
            pi.setName("userid");
            pi.setValue(userid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {

                //this is the actual part that will call the webservice
                androidHttpTransport.call(SOAP_ACTION_DETAIL, envelope);

                // Get the SoapResult from the envelope body.

                SoapPrimitive result=(SoapPrimitive)envelope.getResponse();

                System.out.println("Response::" + result.toString());

                res=result.toString();

            }

            catch (Exception e)

            {

                System.out.println("Error"+e);
            }

            return res;

        }
    }

    /**
     * Loads a stored payment by existingcollid and refills the form: header figures, date and
     * calendar limits, document, payment mode, member, outstanding and breakdown lines. A missing
     * required key stops the refill at that point and is only logged, leaving the form partly
     * filled.
     */
    private class FetchThePaymentOperation extends AsyncTask<String,Void,String> {

        int connstat;
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            try {

                Spinner spincolptype=(Spinner)findViewById(R.id.spincolptype);

                JSONObject jobj = new JSONObject(result);
                // "pmtdtl" is read first, so a reply without it fills nothing.
                JSONArray jlen=jobj.getJSONArray("pmtdtl");
                Log.e("MM: edit-",jobj.toString());

                ((TextView)findViewById(R.id.txtflatnoval)).setText(jobj.getString("flat"));
                ((TextView)findViewById(R.id.txtmobval)).setText(jobj.getString("mob"));

                ((TextView)findViewById(R.id.txtoutstandingval)).setText(jobj.getString("outamt"));
                String tempasof=jobj.getString("asm")+", "+jobj.getString("asy");
                TextView tvAsOf = (TextView)findViewById(R.id.tvcollectionasof);
                tvAsOf.setText(tempasof);
                ((EditText)findViewById(R.id.etcollectionamount)).setText(jobj.getString("pamt"));
                // The amount field first shows the stored total; a flat line found further down
                // replaces it with the flat amount alone.
                existingpayment=jobj.getDouble("pamt");

                String paidon=jobj.getString("paidon");

                // paidon arrives as dd-MM-yyyy; it sets the payment date and the month and year
                // that opencalendar limits an edit to.
                SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy");
                Date docdt=sdf.parse(paidon);

                selDate=Common.DateToStringToDate(docdt);
                ((TextView)findViewById(R.id.tvcustomdate)).setText(Common.DateForDisplay(selDate));

                // Month 1 to 12 and four-digit year of the stored date, such as 3 for a March
                // payment.
                int blockedmonth=Integer.parseInt(new SimpleDateFormat("MM").format(selDate));
                calendarblocktomonth=blockedmonth;
                int blockedyear=Integer.parseInt(new SimpleDateFormat("yyyy").format(selDate));
                calendarblocktoyear=blockedyear;

                ((EditText)findViewById(R.id.etcollection_narration)).setText(jobj.optString("pmtnarration", ""));

                // "doc" is the document name kept for resubmission; "imgname" is loaded by Picasso
                // as a 100x100 centre-cropped thumbnail, and an empty one hides the image.
                strimgnameinedit=jobj.optString("doc","");
                String imgname=jobj.optString("imgname", "");
                Log.e("MM","imgdoc-"+strimgnameinedit+"~"+imgname);

                ImageView imgpmt = (ImageView)findViewById(R.id.iv_col_snap);
                if (imgname==null || imgname.equals("")){
                    imgpmt.setVisibility(View.GONE);
                } else{
                    Picasso.get().load(imgname).resize(100, 100).centerCrop().into(imgpmt);
                    imgpmt.setVisibility(View.VISIBLE);
                }

                // The type starts as cash; cheque, online and deposit move it to bank (index 1).
                // Any other pmode stays cash.
                String ptypetmp=Common.PAYMENT_TYPE_CASH;

                int myIndex = lstforptype.indexOf(ptypetmp);
                spincolptype.setSelection(myIndex);

                int myIndex2 = lstforptype.indexOf(Common.PAYMENT_TYPE_BANK);

                int pmode=jobj.getInt("pmode");
                if (pmode == Common.P_MODE_CHEQUE) {
                    CheckBox chkcheque=(CheckBox)findViewById(R.id.chkchequepayment);
                    chkcheque.setChecked(true);

                    ((EditText)findViewById(R.id.etchequeno)).setEnabled(true);
                    ((EditText)findViewById(R.id.etchequeno)).setText(jobj.getString("chqno"));
                    ((EditText)findViewById(R.id.etchequebank)).setText(jobj.getString("bank"));
                    ((EditText)findViewById(R.id.etchequebranch)).setText(jobj.getString("branch"));

                    spincolptype.setSelection(myIndex2);
                    ((LinearLayout)findViewById(R.id.lincolbankdata)).setVisibility(View.VISIBLE);
                }

                if (pmode==Common.P_MODE_ONLINE){
                    CheckBox chkonline=(CheckBox)findViewById(R.id.chkonlinepayment);
                    chkonline.setChecked(true);
                    ((EditText)findViewById(R.id.etonlinerefno2)).setText(jobj.optString("onlinerefno2",""));
                    String refcode=jobj.optString("onlinerefno","");
                    Log.e("MM","onlinetype-"+refcode);

                    // Maps the stored online code to its display label; an unknown or empty code
                    // leaves index 0, the first online label.
                    String onlinetxt="";
                    int onlinetypeindex=0;

                    if (refcode.equals(Common.ONLINE_TYPE_CARD)){
                        onlinetxt =Common.ONLINE_TYPE_CARD_DISPLAY;
                    }else if (refcode.equals(Common.ONLINE_TYPE_UPI)){
                        onlinetxt =Common.ONLINE_TYPE_UPI_DISPLAY;
                    }else if (refcode.equals(Common.ONLINE_TYPE_WALLET)){
                        onlinetxt =Common.ONLINE_TYPE_WALLET_DISPLAY;
                    }else if (refcode.equals(Common.ONLINE_TYPE_NETBANKING)){
                        onlinetxt =Common.ONLINE_TYPE_NETBANKING_DISPLAY;
                    }

                    if (!onlinetxt.equals("")) {
                        onlinetypeindex = lstforonline.indexOf(onlinetxt);
                    }
                    Spinner spinonline=(Spinner)findViewById(R.id.spin_col_online);
                    spinonline.setSelection(onlinetypeindex);
                    spinonline.setEnabled(true);

                    spincolptype.setSelection(myIndex2);
                    // In "self" mode an online payment shows its type as a fixed label, as
                    // PopulateDropDownForPType does for a new entry.
                    if (!logmode.equals("")) {
                        if (logmode.equals("self")) {
                            ((TextView)findViewById(R.id.tvshowptype)).setText(Common.PAYMENT_TYPE_BANK);
                            ((TextView)findViewById(R.id.tvshowptype)).setVisibility(View.VISIBLE);
                            spincolptype.setVisibility(View.GONE);
                        }
                    }
                    ((LinearLayout)findViewById(R.id.lincolbankdata)).setVisibility(View.VISIBLE);

                } else if (pmode==Common.P_MODE_DEPOSIT_2BANK) {
                    CheckBox chkdeposit2bank=(CheckBox)findViewById(R.id.chkdeposit2bank);
                    chkdeposit2bank.setChecked(true);

                    spincolptype.setSelection(myIndex2);

                    ((LinearLayout)findViewById(R.id.lincolbankdata)).setVisibility(View.VISIBLE);
                }

                // The member is selected by id and the spinner disabled; the touch listener
                // already blocks the picker in edit mode.
                int userid=jobj.getInt("uid");

                User seleted=selectEditingUser(userid);

                int myIndex3 = lstforspin.indexOf(seleted);
                Log.e("MM","A set-"+myIndex3);
                ((Spinner)findViewById(R.id.spincollectionUsers)).setSelection(myIndex3);
                ((Spinner)findViewById(R.id.spincollectionUsers)).setEnabled(false);

                Log.e("MM: ","set outstanding");
                // The outstanding comes from the stored figures; DoSave adds
                // existingflatchargepayment back to it before taking off the re-entered flat
                // amount.
                itmOutstanding = new Outstandings();
                itmOutstanding.OutstandingID=jobj.getInt("outid");
                itmOutstanding.OutstandingAmount=jobj.getDouble("outamt");
                itmOutstanding.AsofMonth=jobj.getString("asm");
                itmOutstanding.AsofYear=jobj.getString("asy");

                Log.e("MM: ","out amt-"+itmOutstanding.OutstandingAmount);

                // Each breakdown line is matched against the Common head names ignoring case,
                // ticks its box and fills its amount and narration. Lines with other heads are
                // skipped. Without a flat line existingflatchargepayment stays 0.
                for (int i=0;i<jlen.length();i++){

                    Log.e("MM","len-"+i);

                    JSONObject jnode = jlen.getJSONObject(i);
                    String desc=jnode.getString("desc");
                    String amt=jnode.getString("amt");
                    String narration = jnode.optString("narration","");
                    if (desc.toUpperCase().equals(Common.COL_HEAD_FLAT.toUpperCase())){
                        ((EditText)findViewById(R.id.etcollectionamount)).setText(amt);
                        existingflatchargepayment=Double.parseDouble(amt);
                    }
                    if (desc.toUpperCase().equals(Common.COL_HEAD_PARKING.toUpperCase())){
                        CheckBox chkparking=(CheckBox)findViewById(R.id.chkparking);
                        chkparking.setChecked(true);
                        ((EditText)findViewById(R.id.etparkingamount)).setText(amt);
                        ((EditText)findViewById(R.id.etparkingamount)).setEnabled(true);

                        ((EditText)findViewById(R.id.etparkingnarration)).setText(narration);
                        ((EditText)findViewById(R.id.etparkingnarration)).setEnabled(true);
                    }
                    if (desc.toUpperCase().equals(Common.COL_HEAD_WATER.toUpperCase())){
                        CheckBox chkwater=(CheckBox)findViewById(R.id.chkwater);
                        chkwater.setChecked(true);
                        ((EditText)findViewById(R.id.etwateramount)).setText(amt);
                        ((EditText)findViewById(R.id.etwateramount)).setEnabled(true);
                    }
                    if (desc.toUpperCase().equals(Common.COL_HEAD_MISC.toUpperCase())) {
                        CheckBox chkmisc=(CheckBox)findViewById(R.id.chkmisc);
                        chkmisc.setChecked(true);
                        ((EditText)findViewById(R.id.etmiscamount)).setText(amt);
                        ((EditText)findViewById(R.id.etmiscamount)).setEnabled(true);
                        //narration to show

                        ((EditText)findViewById(R.id.etmiscnarration)).setText(narration);
                        ((EditText)findViewById(R.id.etmiscnarration)).setEnabled(true);

                    }
                    // The late fee is filled and ticked, but the field's enabled state is left as
                    // it was.
                    if (desc.toUpperCase().equals(Common.COL_HEAD_LATE.toUpperCase())) {
                        CheckBox chklate=(CheckBox)findViewById(R.id.chklate);
                        chklate.setChecked(true);
                        ((EditText)findViewById(R.id.etlatefee)).setText(amt);
                    }
                    if (desc.toUpperCase().equals(Common.COL_HEAD_ENTRYFEE.toUpperCase())){
                        ((CheckBox)findViewById(R.id.chkentryfee)).setChecked(true);
                        ((EditText)findViewById(R.id.etentryfeeamount)).setText(amt);
                        ((EditText)findViewById(R.id.etentryfeeamount)).setEnabled(true);

                        ((EditText)findViewById(R.id.etentryfeenarration)).setText(narration);
                        ((EditText)findViewById(R.id.etentryfeenarration)).setEnabled(true);
                    }
                }

                // For payments not made by cheque, the cheque box and fields are locked, so an
                // edit cannot switch to cheque.
                if (pmode!=Common.P_MODE_CHEQUE) {
                    ((CheckBox) findViewById(R.id.chkchequepayment)).setEnabled(false);
                    ((EditText) findViewById(R.id.etchequeno)).setEnabled(false);
                    ((EditText) findViewById(R.id.etchequebank)).setEnabled(false);
                    ((EditText) findViewById(R.id.etchequebranch)).setEnabled(false);
                }

                Log.e("MM","end loop");

            } catch (JSONException je){
                Log.e("MM","joerr-"+je.toString());
            } catch (Exception e) {
                Log.e("MM","oerr-"+e.toString());
            }

            comPDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(CollectionActivity.this, "", "Please wait...", true);

        }

        @Override
        protected String doInBackground(String... params) {

            String res = "";

            // FetchPaymentDetailonID takes the housing id and the payment id.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_EDIT);

            PropertyInfo pih=new PropertyInfo();
            pih.setName("housingid");
            pih.setValue(loggedhousingid);
            pih.setNamespace(Common.NAMESPACE);
            request.addProperty(pih);

            PropertyInfo pi=new PropertyInfo();
            pi.setName("paymentid");
            pi.setValue(existingcollid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {

                //this is the actual part that will call the webservice
                androidHttpTransport.call(SOAP_ACTION_EDIT, envelope);

                // Get the SoapResult from the envelope body.

                SoapPrimitive result=(SoapPrimitive)envelope.getResponse();

                System.out.println("Response::" + result.toString());

                res=result.toString();

            }

            catch (Exception e)

            {

                System.out.println("Error"+e);
            }

            return res;
        }
    }

    /**
     * Uploads the resized image as multipart form data over HTTPS with no progress dialog.
     * uploaded turns true only on a 2xx status. onPostExecute then either re-enables the save
     * button with a failure toast or starts SaveCollectionOperation.
     */
    private class UploadFileOperation extends AsyncTask<String,Void,String> {

        int connstat;
        boolean uploaded = false;
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            Log.e("MM","uprep-"+result);

            // Any exception or non-2xx status leaves uploaded false, so the payment is not saved.
            if (!uploaded) {
                Toast.makeText(getApplicationContext(), "Document upload failed", Toast.LENGTH_LONG).show();
                ((Button)findViewById(R.id.btncollectionsave)).setEnabled(true);
                return;
            }

            // The save starts only after the upload got a success status. The
            // document name sent is upFName with ".png", not the name of the local file.
            new SaveCollectionOperation().execute(Integer.toString(itmUser.UserID), upFName+".png");

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            String res = "";

            HttpsURLConnection httpsURLConnection = null;
            FileInputStream fileInputStream = null;
            DataOutputStream request = null;

            File sourceFile = new File(imageuri.toString());

            try {

                // The endpoint is BASE_URL with "/admin/UploadPaymentImage" appended.
                String urlServer = Common.BASE_URL + "/" + "admin" + "/" + "UploadPaymentImage";
                fileInputStream = new FileInputStream(imagefile);
                Log.e("MM","start with image");

                URL url = new URL(urlServer);
                // The cast needs an https URL; any other connection type throws, which the catch
                // turns into a failed upload.
                httpsURLConnection = (HttpsURLConnection) url.openConnection();

                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setUseCaches(false);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpsURLConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                // The boundary named here must match the "--*****" lines written around the file
                // part below.
                httpsURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
                httpsURLConnection.setRequestProperty("bill", imageuri.toString());
                httpsURLConnection.setRequestProperty("housingid", Integer.toString(loggedhousingid));

                Log.e("MM","before output stream");

                request = new DataOutputStream(httpsURLConnection.getOutputStream());

                Log.e("MM","got image");

                String hid = Integer.toString(loggedhousingid);

                request.writeBytes("--" + "*****"  + "\r\n");

                Log.e("MM","flnm-Content-Disposition: form-data; name=\"bill\";filename=\"" + imageuri + "\";\"housingid\"=\"" + loggedhousingid + "\"\r\n");

                // The filename field carries the local file Uri and upFName joined by "|".
                request.writeBytes("Content-Disposition: form-data; name=\"bill\";filename=\"" + imageuri + "|"+upFName +"\"\r\n");

                request.writeBytes("\r\n");

                int bytesAvailable = fileInputStream.available();
                int maxBufferSize  = 1024 * 1024;

                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                // For a 300000-byte file, available() gives 300000, one buffer is read and
                // written, then available() gives 0, the next read asks for 0 bytes and returns 0,
                // and the loop ends. Files over 1 MiB go out in 1 MiB chunks.
                while (bytesRead > 0) {
                    request.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                //End line

                request.writeBytes("\r\n");

                // The closing boundary, with two trailing dashes, ends the multipart body.
                request.writeBytes("--" + "*****" + "--"+ "\r\n");

                // getResponseCode sends the request and waits for the status; 200 to 299 count as
                // success.
                int serverResponseCode = httpsURLConnection.getResponseCode();
                String serverResponseMessage = httpsURLConnection.getResponseMessage();
                uploaded = serverResponseCode >= HttpsURLConnection.HTTP_OK && serverResponseCode < HttpsURLConnection.HTTP_MULT_CHOICE;

                res = serverResponseMessage;

                fileInputStream.close();
                request.flush();
                request.close();

            } catch (Exception ex) {
                Log.e("MM","uperr-"+ex.toString());
            } finally {
                try {
                    if (fileInputStream != null) fileInputStream.close();
                } catch (Exception e) {
                }
                try {
                    if (request != null) request.close();
                } catch (Exception e) {
                }
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }

            return res;
        }

    }
}
