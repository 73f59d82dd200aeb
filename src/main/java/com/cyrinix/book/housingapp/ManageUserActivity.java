/*
 * Lets an administrator view, create, edit and delete a housing member: the member's as-of
 * outstanding amount, residence type, role, profile photo and vehicle parking rows, all through
 * SOAP calls to Common.URL. Loading is a chain. onCreate starts FetchUsersOperation, whose result
 * fills the member list and then starts FetchStaticListsOperation. That result fills residence
 * types, roles, parking settings, months and years, closes the shared progress dialog and, when a
 * user id arrived in the intent, starts FetchTheUserOperation, which in turn starts
 * FetchUserPicOperation. Spinners never open their own drop-downs; touching one shows a custom
 * Dialog built from the same objects, and tapping a row sets the spinner by position. DoSave
 * copies form values into fields that SaveUserOperation reads on its worker thread, so DoSave must
 * run first.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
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

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Extends MainActivity, from which it uses isInternetOn and the comPDialog progress dialog field;
 * it handles the form's button clicks itself through onClick.
 */
public class ManageUserActivity extends MainActivity implements View.OnClickListener{

    /**
     * Each METHOD_NAME/SOAP_ACTION pair names one web method: the request is a SoapObject with
     * that method name in Common.NAMESPACE, and the action string is passed to
     * HttpTransportSE.call. Every AsyncTask below uses exactly one pair.
     */
    private static final String METHOD_NAME = "GetAllUsers";
    private static final String SOAP_ACTION = "http://tempuri.org/GetAllUsers";

    private static final String METHOD_NAME_DETAIL = "GetParticularUserDetail";
    private static final String SOAP_ACTION_DETAIL = "http://tempuri.org/GetParticularUserDetail";

    private static final String METHOD_NAME_P_OUT = "GetParticularOutstanding";
    private static final String SOAP_ACTION_P_OUT = "http://tempuri.org/GetParticularOutstanding";


    private static final String METHOD_NAME_SAVE = "SaveUserWithOutstanding";
    private static final String SOAP_ACTION_SAVE = "http://tempuri.org/SaveUserWithOutstanding";


    private static final String METHOD_NAME_PIC = "GetPicOfUser";
    private static final String SOAP_ACTION_PIC = "http://tempuri.org/GetPicOfUser";

    private static final String METHOD_NAME_DELETE = "DeleteUser";
    private static final String SOAP_ACTION_DELETE = "http://tempuri.org/DeleteUser";

    private static final String METHOD_NAME_EDIT_NAME = "UpdateUserName";
    private static final String SOAP_ACTION_EDIT_NAME = "http://tempuri.org/UpdateUserName";

    private static final String METHOD_NAME_STATIC = "GetStaticData";
    private static final String SOAP_ACTION_STATIC = "http://tempuri.org/GetStaticData";

    private static final String METHOD_NAME_PDTL_SAVE = "SaveParkingDetailForUser";
    private static final String SOAP_ACTION_PDTL_SAVE = "http://tempuri.org/SaveParkingDetailForUser";


    /**
     * Request code for the camera intent; onActivityResult only handles a result carrying this
     * code.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * dialog is shared. populateDialog fills it with the member picker, and ShowVehiclesPopup
     * later replaces its content with the parking panel. The role, month, year and residence-type
     * dialogs each back one spinner, and dialogedit is rebuilt each time the name editor opens.
     */
    Dialog dialog,dialogedit,dialogrole,dialogmonth,dialogyear,dialogrestype,dialogwheeler;
    AlertDialog alertDialog;
    LayoutInflater commoninflater;
    /**
     * Either Common.FLAG_MODE_EDIT or Common.FLAG_MODE_NEW; onCreate starts in edit mode and
     * switches to new when no positive id arrives. It decides the user id sent on save (0 in new
     * mode), which checks apply, and where the screen goes after a save.
     */
    String mode ="";
    /**
     * Set by DoUpdateVehiclesofUsers when at least one parking row has a vehicle type, a count
     * above zero and a parking type; UpdateUserVehicleOperation shows its 'Vehicles saved' toast
     * only when this is true.
     */
    boolean blnVehiclesEntryokToSave =false;
    User loggeduser;
    Role selectedRole;
    /**
     * Each picker keeps two lists. The plain list feeds the custom dialog, while the ...forspin
     * list starts with a placeholder at index 0, holds the same object instances and backs the
     * spinner adapter. Because the instances are shared, indexOf on the forspin list finds a
     * dialog pick, and adapter getPosition finds a lookup result.
     */
    List<ResidenceType> lstresttype = new ArrayList<>();
    List<ResidenceType>lstresttypeforspin = new ArrayList<>();
    List<Role> lstrole = new ArrayList<>();
    List<Role>lstroleforspin = new ArrayList<>();
    List<String> lstwheelerforspin = new ArrayList<>();
    List<String>lstwheeler = new ArrayList<>();
    List<User> lstuser = new ArrayList<>();
    List<User> lstforspin = new ArrayList<>();
    List<String> lstMonth;
    List<String> lstMonthforspin;
    List<String> lstYear;
    List<String> lstYearforspin;
    /**
     * Parking settings with a 'Select' placeholder of id 0 at index 0. The list is the adapter for
     * each row's parking-type spinner, so the placeholder can be selected, and a row left on it
     * gets ParkingTypeId 0.
     */
    List<ParkingSettingModel> lstparksett = new ArrayList<>();
    /**
     * Parking rows of the user being edited, which ShowVehiclesPopup reads by index to prefill its
     * rows. FetchTheUserOperation appends to this list, and UpdateUserVehicleOperation replaces it
     * with the server's reply after a save.
     */
    List<ParkingDetailModel>lstparkdtl_particularuser = new ArrayList<>();

    /**
     * Last camera thumbnail received in onActivityResult, before scaling.
     */
    Bitmap photo=null;
    /**
     * Base64 text of the image to upload. It is set from the camera result (PNG) or from the
     * downloaded profile picture (re-encoded as JPEG), and SaveUserOperation decodes it back to
     * bytes. When it is empty, a zero-length byte array is sent.
     */
    String ba1 ="";
    /**
     * Values copied from the form by DoSave and read by SaveUserOperation.doInBackground; they
     * hold the form's state only after DoSave has run.
     */
    String uname;
    String uflatno;
    String umobile,uownercontact,unote;
    int urestypeid;
    double uoutstanding;
    String uasofmonth,uasofyear,newasof;
    /**
     * Outstanding record id parsed from the amount field's tag by DoSave; 0 when the tag is
     * missing.
     */
    int outstandingid;
    ResidenceType selectedResType;
    /**
     * First space-separated word of the typed name, sent as uniquename for new users; in edit mode
     * the selected user's UniqueName is sent instead.
     */
    String uniquename;
    /**
     * Housing id and role code of the logged-in user, read from default shared preferences in
     * onCreate; 0 when nothing is stored.
     */
    int loggedhousingid = 0;
    int loggeduserrole =0;
    boolean blngotologin = false;
    /**
     * User id passed in the intent under Common.EDIT_ID_FROM_LIST; 0 or less means a new user is
     * being added.
     */
    int edituid = 0;
    /**
     * Gson JSON of MoreFieldsModel (wing, floor, flat type, sqft, other members, maintenance
     * flag), built by DoSave and sent as morevals.
     */
    String strmorefields ="";
    /**
     * Role code the edited user had when loaded; stays 0 for a new user. DoSave compares it with
     * the chosen role to decide whether the administrator-count check runs.
     */
    int oldrolecode = 0;
    /**
     * Sent as text; stays "0" unless the entry fee box holds text when DoSave runs.
     */
    String entryfee = "0";
    /**
     * Value of the 'bkto' extra; "userdb" routes cancel and StartAsNew to DashboardActivity
     * instead of ManageUserListActivity.
     */
    String predefinedback = "";
    /**
     * Id and new name recorded by EditUserNameOperation on its worker thread; onPostExecute reads
     * them to decide whether the stored logged-in user must be renamed too.
     */
    int loggedmodeluid;
    String loggedmodeluname;
    /**
     * Amount still due, built in FetchTheUserOperation as currout (default -1) plus pending entry
     * fee, late fee and parking fee. DeleteUser allows deletion only when it is 0 or less.
     * Example: currout 0, pending 500, late 0 and parking 100 give 600, so deletion is refused.
     */
    double currentmonthoutstanding = -1;
    /**
     * Previous as-of of the loaded outstanding as "month,year", sent as lastasof; set only when
     * the loaded user has an outstanding record.
     */
    String currentasof;
    /**
     * Square feet of the loaded user, parsed from MoreFieldsModel.Sqft. It is multiplied by a
     * residence type's per-sqft rate when such a type is picked, and stays 0 for a new user.
     */
    int selecteduser_sqft =0;
    /**
     * Gson JSON array of the parking rows, built by DoUpdateVehiclesofUsers and sent as dtlvalue.
     */
    String strpdtltosave ="";
    /**
     * Members whose role code is 1, gathered while parsing the member list; its size is the
     * administrator count that DoSave limits to two.
     */
    List<User>lstadmins = new ArrayList<>();
    boolean vehicleEntryOkToSave =false;
    /**
     * Current month number (1-12) and four-digit year, taken when the activity starts, for
     * DoSave's financial-year check.
     */
    int chk_currentmonth,chk_currentyr;
    SharedPreferences sp;
    /**
     * User picked in the member spinner. allOkForSave, DoSave, DeleteUser and
     * DoUpdateVehiclesofUsers refresh it before starting the tasks that read its UserID.
     */
    User selecteduser;

    /**
     * Builds the form inside MainActivity's content frame and reads the logged-in user and housing
     * from preferences. It then chooses edit or new mode from the intent id, wires the buttons and
     * picker dialogs, and starts the load chain only when a network is available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_manageuser, frameLayout);
        // The logged-in user is stored as Gson JSON under Common.SP_LOGGED_USER; the Log call
        // below dereferences it, so a stored user is required here.
        this.sp = PreferenceManager.getDefaultSharedPreferences(this);
        this.loggedhousingid = this.sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        this.loggeduserrole = this.sp.getInt(Common.SP_LOGGED_USER_ROLECODE, 0);
        String logeduser = this.sp.getString(Common.SP_LOGGED_USER, "");
        this.loggeduser = new Gson().fromJson(logeduser, User.class);
        // The current month's name, in the default locale, is turned into a number through
        // Common.GetMonthNo and then parsed.
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        Calendar cal = Calendar.getInstance();
        this.chk_currentmonth = Integer.parseInt(Common.GetMonthNo(month_date.format(cal.getTime())));

        SimpleDateFormat curryear = new SimpleDateFormat("yyyy");

        this.chk_currentyr = Integer.parseInt(curryear.format(cal.getTime()));
        // The maintenance-disable option is only offered to these housings
        if (this.loggedhousingid == 1284 || this.loggedhousingid ==1 || this.loggedhousingid == 1049) {
            ((LinearLayout) findViewById(R.id.linmaintenancedisabled)).setVisibility(View.VISIBLE);
        }
        // Edit mode by default: the name spinner is shown and the free-text name hidden; the
        // new-user branch below reverses this.
        this.mode = Common.FLAG_MODE_EDIT;
        ((EditText) findViewById(R.id.etusername)).setVisibility(View.INVISIBLE);
        ((Spinner) findViewById(R.id.spinusername)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btnusersave)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnuseraddnew)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnuseraddnew)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnusercancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnuserdelete)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btnusersnap)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnuser_vehicle)).setOnClickListener(this);


        ((TextView) findViewById(R.id.tvsplmsg)).setText("");
        // Inflater shared by every dialog builder in this class.
        this.commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.edituid = extras.getInt(Common.EDIT_ID_FROM_LIST);
            this.predefinedback = extras.getString("bkto");
        }
        Log.d("MM", "loguser-" + this.loggeduser.UserID + ",editu-" + this.edituid);
        // Delete and vehicles are offered only when all three hold: the logged-in role code is 1,
        // a positive id was passed, and that id is not the logged-in user's own. Otherwise delete
        // is hidden and the vehicle button is disabled and drawn transparent.
        if (this.loggeduserrole != 1 || this.edituid <= 0 || this.loggeduser.UserID == this.edituid) {
            ((Button) findViewById(R.id.btnuserdelete)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnuser_vehicle)).setEnabled(false);
            ((Button) findViewById(R.id.btnuser_vehicle)).setBackground(getResources().getDrawable(R.drawable.shape_transparent));
        }
        // No usable id: switch to new mode, show the free-text name field and tag the amount field
        // with 0 so DoSave reads outstanding id 0.
        if (this.edituid <= 0) {
            this.mode = Common.FLAG_MODE_NEW;

            ((Spinner) findViewById(R.id.spinusername)).setVisibility(View.INVISIBLE);
            ((EditText) findViewById(R.id.etusername)).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.etusername)).setText("");
            ((EditText) findViewById(R.id.etuseroutstandingval)).setTag(Integer.valueOf(0));
        }
        // requestWindowFeature(1) is Window.FEATURE_NO_TITLE. It has to come before the dialog's
        // content is set, which happens later in populateDialog.
        this.dialog = new Dialog(this);
        this.dialog.requestWindowFeature(1);
        ((Spinner) findViewById(R.id.spinusername)).setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes the touch, so the spinner's own drop-down never opens; the
            // custom dialog shown instead sets the spinner's selection when a row is tapped.
            public boolean onTouch(View v, MotionEvent event) {
                ManageUserActivity.this.dialog.show();
                return true;
            }
        });
        // Same pattern for the role spinner; populateRoleDialog fills this dialog once static data
        // arrives.
        this.dialogrole = new Dialog(this);
        this.dialogrole.requestWindowFeature(1);
        ((Spinner) findViewById(R.id.spinuserrole)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ManageUserActivity.this.dialogrole.show();
                return true;
            }
        });
        // Same pattern for residence type; populateResTypeDialog fills it and also updates the
        // maintenance line on a pick.
        this.dialogrestype = new Dialog(this);
        this.dialogrestype.requestWindowFeature(1);
        ((Spinner) findViewById(R.id.spinuserrestype)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ManageUserActivity.this.dialogrestype.show();
                return true;
            }
        });

        // Same pattern for the as-of month; picking a month in populateMonthDialog's rows also
        // fetches the outstanding for that period.
        this.dialogmonth = new Dialog(this);
        this.dialogmonth.requestWindowFeature(1);
        ((Spinner) findViewById(R.id.spinusermonth)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ManageUserActivity.this.dialogmonth.show();
                return true;
            }
        });
        // Same pattern for the as-of year, filled by populateYearDialog.
        this.dialogyear = new Dialog(this);
        this.dialogyear.requestWindowFeature(1);
        ((Spinner) findViewById(R.id.spinuseryear)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ManageUserActivity.this.dialogyear.show();
                return true;
            }
        });
        ((TextView) findViewById(R.id.tveditname)).setOnClickListener(new View.OnClickListener() {
            // Opens a small dialog prefilled with the selected member's name. Saving sends the new
            // name, with '/' turned into spaces, through EditUserNameOperation. Nothing opens
            // while the spinner shows the placeholder or has no item.
            public void onClick(View v) {
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lparams.leftMargin = 15;
                lparams.rightMargin = 15;
                final View inflatedView = ManageUserActivity.this.commoninflater.inflate(R.layout.layout_editname, null);
                ((TextView) inflatedView.findViewById(R.id.ednresend)).setVisibility(View.GONE);
                Button btnSave = (Button) inflatedView.findViewById(R.id.btneditsave);
                final EditText eval = (EditText) inflatedView.findViewById(R.id.eteditvalue);
                // Captured when the editor opens, so changing the spinner later does not change
                // which user is renamed.
                final User currentuser = (User) ((Spinner) ManageUserActivity.this.findViewById(R.id.spinusername)).getSelectedItem();
                btnSave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String editname = eval.getText().toString().replace('/', ' ');
                        Log.e("MM", "editname-" + editname);
                        // Rejects an empty name, or a placeholder or absent user, before any
                        // network call.
                        if (editname == null || editname.equals("") || currentuser == null || currentuser.UserID <= 0) {
                            Toast.makeText(ManageUserActivity.this.getApplicationContext(), "There is no name entered / No user selected", Toast.LENGTH_LONG).show();
                        } else {
                            new EditUserNameOperation().execute(editname, Integer.toString(currentuser.UserID));
                        }
                    }
                });
                if (currentuser == null || currentuser.UserID <= 0) {
                    Toast.makeText(ManageUserActivity.this.getApplicationContext(), "Select user first", Toast.LENGTH_LONG).show();
                    return;
                }
                eval.setText(currentuser.UserName);
                Log.d("MM ", "user " + currentuser.UserName);
                ManageUserActivity.this.dialogedit = new Dialog(ManageUserActivity.this);
                ManageUserActivity.this.dialogedit.setTitle("Edit name");
                ManageUserActivity.this.dialogedit.setContentView(inflatedView, lparams);
                ManageUserActivity.this.dialogedit.show();
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the window size is applied after
                // show().
                ManageUserActivity.this.dialogedit.getWindow().setLayout(-1, -2);
            }
        });
        // Clears a bare 0 or 0.0 when the field gains focus, so typing starts in an empty box
        // instead of after the zero.
        final EditText etoutstanding = (EditText) findViewById(R.id.etuseroutstandingval);
        etoutstanding.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (etoutstanding.hasFocus()) {
                    String cur = etoutstanding.getText().toString();
                    if (cur.trim().equals("0") || cur.trim().equals("0.0")) {
                        etoutstanding.setText("");
                    }
                }
            }
        });
        // The whole load chain starts here; without a network no list is filled and no progress
        // dialog opens.
        if (isInternetOn()) {
            new FetchUsersOperation().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Linear search of lstrole, which has no placeholder, for a RoleID, stopping at the first
     * match. It returns the same instance held in lstroleforspin, so the adapter's getPosition
     * finds it, or null when no role matches.
     */
    public Role getProperRoleFromList(int _roleID) {
        boolean blnfound = false;
        Role chkr = null;
        for (int i = 0; i < this.lstrole.size() && !blnfound; i++) {
            if (((Role) this.lstrole.get(i)).RoleID == _roleID) {
                blnfound = true;
                chkr = (Role) this.lstrole.get(i);
            }
        }
        return chkr;
    }

    /**
     * Same search over lstresttype, comparing the argument with ResidenceTypeID; returns the
     * shared instance or null.
     */
    public ResidenceType getProperResidenceTypeFromList(int _roleID) {
        boolean blnfound = false;
        ResidenceType chkr = null;
        for (int i = 0; i < this.lstresttype.size() && !blnfound; i++) {
            if (((ResidenceType) this.lstresttype.get(i)).ResidenceTypeID == _roleID) {
                blnfound = true;
                chkr = (ResidenceType) this.lstresttype.get(i);
            }
        }
        return chkr;
    }

    /**
     * Parses the GetAllUsers reply, a JSON object with totuser and a user array of Id, name, flat
     * and optional rcode. It fills lstuser, lstforspin (after a 'Select Member' placeholder of id
     * 0) and lstadmins. It also stores totuser and the member count in preferences for DoSave's
     * subscription limit, and builds the picker dialog. FetchStaticListsOperation starts
     * afterwards in every case, so the load chain continues even when parsing fails.
     */
    private void populateDropdown(String result) {
        User defaultuselselect;

        try {
            Log.e("mm result-:", result);
            TextView tvmsg = (TextView) findViewById(R.id.tvsplmsg);
            tvmsg.setText("");
            defaultuselselect = new User();
            defaultuselselect.UserID = 0;
            defaultuselselect.UserName = "Select Member";
            this.lstforspin.add(defaultuselselect);
            JSONObject jobj = new JSONObject(result);
            Log.e("MM", "memdata-" + jobj.toString());
            // totuser becomes SP_MAX_USER and the number of parsed users becomes SP_TOT_REG_USER.
            // Example: totuser 50 with 50 listed users blocks adding another in DoSave.
            Integer totuser = Integer.parseInt(jobj.getString("totuser"));
            JSONArray jnodearr = jobj.getJSONArray("user");
            for (int i = 0; i < jnodearr.length(); i++) {
                JSONObject nodeobj = jnodearr.getJSONObject(i);
                User u = new User();
                u.UserID = nodeobj.getInt("Id");
                u.UserName = nodeobj.getString("name");
                u.FlatNo = nodeobj.getString("flat");
                // rcode is optional and defaults to 0; only code 1 is added to lstadmins.
                u.RoleCode = nodeobj.optInt("rcode", 0);
                if (u.RoleCode == 1) {
                    Log.e("MM", "adm found");
                    this.lstadmins.add(u);
                }
                this.lstuser.add(u);
                this.lstforspin.add(u);
            }
            SharedPreferences.Editor ed = this.sp.edit();
            ed.putInt(Common.SP_MAX_USER, totuser.intValue());
            ed.putInt(Common.SP_TOT_REG_USER, this.lstuser.size());
            ed.commit();
            populateDialog(this.lstuser);
            Spinner spinner = (Spinner) findViewById(R.id.spinusername);
            spinner.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spin_layout, this.lstforspin));
            spinner.setFocusable(true);
            spinner.setFocusableInTouchMode(true);
            spinner.requestFocus();
        } catch (Exception e) {
            Log.e("MM", "memlisterr-" + e.toString());
            ((Spinner) findViewById(R.id.spinusername)).setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spin_layout, this.lstforspin));
            Toast.makeText(getApplicationContext(), "Unable to load members", Toast.LENGTH_LONG).show();
        }
        new FetchStaticListsOperation().execute();
    }

    /**
     * Builds the member picker as a scrolling column: a heading row with a close button, then one
     * row per user tagged with its User. Tapping a row selects the same instance in the spinner
     * and loads that user's details. The dialog window is then widened to the display width.
     */
    private void populateDialog(List<User> lstu) {
        final ScrollView scrollView = new ScrollView(getApplicationContext());
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.topMargin = 10;
        View inflatedView = this.commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) inflatedView.findViewById(R.id.dialogheading)).setText("Select Member");
        ((ImageButton) inflatedView.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ManageUserActivity.this.dialog.dismiss();
            }
        });
        linearLayout.addView(inflatedView);
        for (final User u : lstu) {
            View v = this.commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(u.UserName);
            tvitem.setTag(u);
            tvitem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    User selectedu = (User) tvitem.getTag();
                    Log.d("MM ", "dialog selected " + selectedu.UserID);
                    // lstforspin holds the placeholder at 0, so the first real user is at position
                    // 1.
                    int pos = ManageUserActivity.this.lstforspin.indexOf(selectedu);
                    ((Spinner) ManageUserActivity.this.findViewById(R.id.spinusername)).setSelection(pos);
                    // Each pick starts a fresh GetParticularUserDetail request for the chosen id.
                    new FetchTheUserOperation().execute(Integer.toString(selectedu.UserID));
                    ManageUserActivity.this.dialog.dismiss();
                }
            });
            linearLayout.addView(v);
        }
        linearLayout.setLayoutParams(lparams);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        // The default display's width in pixels is assigned to the window's layout params, making
        // the dialog span the screen.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialog.setContentView(scrollView);
        android.view.Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        window.setAttributes(layoutParams);
    }

    /**
     * Same picker layout for residence types, with the row icon cleared. Picking a type also
     * writes the monthly maintenance line: a fixed type shows FlatCharge, a per-sqft type shows
     * selecteduser_sqft times FlatSqftCharge. Example: 850 sqft at 2.5 shows 'Rs. 2125.0 /month
     * (Rs. 2.5 per SQft)'. Any other ChargeType leaves only the prefix.
     */
    private void populateResTypeDialog(List<ResidenceType> lstu) {
        final ScrollView scrollView = new ScrollView(getApplicationContext());
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.topMargin = 10;
        View inflatedView = this.commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) inflatedView.findViewById(R.id.dialogheading)).setText("Select Residence Type");
        ((ImageButton) inflatedView.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ManageUserActivity.this.dialogrestype.dismiss();
            }
        });
        linearLayout.addView(inflatedView);
        for (final ResidenceType u : lstu) {
            View v = this.commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(u.ResidenceTypeName);
            tvitem.setTag(u);
            ((ImageView) v.findViewById(R.id.ivicon)).setImageResource(0);
            tvitem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ResidenceType selectedu = (ResidenceType) tvitem.getTag();
                    int pos = ManageUserActivity.this.lstresttypeforspin.indexOf(selectedu);
                    ((Spinner) ManageUserActivity.this.findViewById(R.id.spinuserrestype)).setSelection(pos);
                    Log.e("MM", "chrgtype-" + selectedu.ChargeType);
                    double dcharge = 0.0;
                    String str = "** Flat Maintenance: ";
                    // ChargeType comes from optString with an empty default, so every parsed type
                    // carries a non-null value to compare.
                    if (selectedu.ChargeType.equals(Common.RES_TYPE_FIXED)) {
                        str = str + "Rs. " + selectedu.FlatCharge + " /month";
                    } else if (selectedu.ChargeType.equals(Common.RES_TYPE_SQFT)) {
                        // A per-sqft rate of 0 or less leaves the amount at 0.0.
                        if (selectedu.FlatSqftCharge > 0) {
                            dcharge = ((double) ManageUserActivity.this.selecteduser_sqft) * selectedu.FlatSqftCharge;
                        }
                        str = str + "Rs. " + dcharge + " /month (Rs. " + selectedu.FlatSqftCharge + " per SQft)";
                    }
                    Log.e("MM", "disp-" + str);
                    ((TextView) ManageUserActivity.this.findViewById(R.id.tvusermaintenance_display)).setText(str);
                    ManageUserActivity.this.dialogrestype.dismiss();
                }
            });
            linearLayout.addView(v);
        }
        linearLayout.setLayoutParams(lparams);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogrestype.setContentView(scrollView);
        android.view.Window window = dialogrestype.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        window.setAttributes(layoutParams);
    }

    /**
     * Same picker for roles, built from lstrole (only codes 1 and 4 survive
     * populateStaticDropdown); a pick only moves the spinner.
     */
    private void populateRoleDialog(List<Role> lstu) {
        final ScrollView scrollView = new ScrollView(getApplicationContext());
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.topMargin = 10;
        View inflatedView = this.commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) inflatedView.findViewById(R.id.dialogheading)).setText("Select Role");
        ((ImageButton) inflatedView.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ManageUserActivity.this.dialogrole.dismiss();
            }
        });
        linearLayout.addView(inflatedView);
        for (final Role u : lstu) {
            View v = this.commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(u.RoleName);
            tvitem.setTag(u);
            ((ImageView) v.findViewById(R.id.ivicon)).setImageResource(0);
            tvitem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Role selectedu = (Role) tvitem.getTag();
                    int pos = ManageUserActivity.this.lstroleforspin.indexOf(selectedu);
                    ((Spinner) ManageUserActivity.this.findViewById(R.id.spinuserrole)).setSelection(pos);
                    ManageUserActivity.this.dialogrole.dismiss();
                }
            });
            linearLayout.addView(v);
        }
        linearLayout.setLayoutParams(lparams);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogrole.setContentView(scrollView);
        android.view.Window window = dialogrole.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        window.setAttributes(layoutParams);
    }

    /**
     * Month picker built from month names without the 'Select' entry. Picking a month requests
     * edituid's outstanding for that month and the year currently shown; a year spinner still on
     * 'Select' is sent as 0.
     */
    private void populateMonthDialog(List<String> lstu) {
        final ScrollView scrollView = new ScrollView(getApplicationContext());
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.topMargin = 10;
        View inflatedView = this.commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) inflatedView.findViewById(R.id.dialogheading)).setText("Select Month");
        ((ImageButton) inflatedView.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ManageUserActivity.this.dialogmonth.dismiss();
            }
        });
        linearLayout.addView(inflatedView);
        for (final String u : lstu) {
            View v = this.commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(u);
            tvitem.setTag(u);
            ((ImageView) v.findViewById(R.id.ivicon)).setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String selectedu = (String) tvitem.getTag();
                    int pos = ManageUserActivity.this.lstMonthforspin.indexOf(selectedu);
                    ((Spinner) ManageUserActivity.this.findViewById(R.id.spinusermonth)).setSelection(pos);
                    // GetMonthNo turns the picked name into the month-number text that
                    // FetchParticularOutstandingOperation parses with Integer.valueOf.
                    String lstr = Common.GetMonthNo(selectedu);
                    String rstr = ((Spinner) ManageUserActivity.this.findViewById(R.id.spinuseryear)).getSelectedItem().toString();
                    if (rstr.toLowerCase().equals("select")) {
                        rstr = "0";
                    }
                    new FetchParticularOutstandingOperation().execute(Integer.toString(ManageUserActivity.this.edituid), lstr, rstr);
                    ManageUserActivity.this.dialogmonth.dismiss();
                }
            });
            linearLayout.addView(v);
        }
        linearLayout.setLayoutParams(lparams);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogmonth.setContentView(scrollView);
        android.view.Window window = dialogmonth.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        window.setAttributes(layoutParams);
    }

    /**
     * Year picker; a pick requests edituid's outstanding for the chosen year and the month
     * currently selected in the month spinner.
     */
    private void populateYearDialog(List<String> lstu) {
        final ScrollView scrollView = new ScrollView(getApplicationContext());
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.topMargin = 10;
        View inflatedView = this.commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) inflatedView.findViewById(R.id.dialogheading)).setText("Select Year");
        ((ImageButton) inflatedView.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ManageUserActivity.this.dialogyear.dismiss();
            }
        });
        linearLayout.addView(inflatedView);
        for (final String u : lstu) {
            View v = this.commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(u);
            tvitem.setTag(u);
            ((ImageView) v.findViewById(R.id.ivicon)).setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String selectedu = (String) tvitem.getTag();
                    int pos = ManageUserActivity.this.lstYearforspin.indexOf(selectedu);
                    ((Spinner) ManageUserActivity.this.findViewById(R.id.spinuseryear)).setSelection(pos);
                    String lstr = Common.GetMonthNo(((Spinner) ManageUserActivity.this.findViewById(R.id.spinusermonth)).getSelectedItem().toString());
                    new FetchParticularOutstandingOperation().execute(Integer.toString(ManageUserActivity.this.edituid), lstr, selectedu);
                    ManageUserActivity.this.dialogyear.dismiss();
                }
            });
            linearLayout.addView(v);
        }
        linearLayout.setLayoutParams(lparams);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialogyear.setContentView(scrollView);
        android.view.Window window = dialogyear.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        window.setAttributes(layoutParams);
    }

    /**
     * Parses the GetStaticData reply, an object with rtype, role and psett arrays, into residence
     * types, roles (codes 1 and 4 only) and parking settings, each behind a placeholder. It then
     * binds the spinners and picker dialogs; a parse failure disables Save. Month and year lists
     * are built even after a failure, with the current month and year preselected. The progress
     * dialog from FetchUsersOperation closes here, and an existing user's detail load starts last
     * so it finds filled adapters.
     */
    public void populateStaticDropdown(String result) {
        String str = result;
        try {
            ResidenceType rtdef;
            Role roledef;
            rtdef = new ResidenceType();
            rtdef.ResidenceTypeID = 0;
            rtdef.ResidenceTypeName = "Select Residence Type";
            this.lstresttypeforspin.add(rtdef);
            JSONObject jobj = new JSONObject(str);
            Log.e("MM: stat jobj - ", jobj.toString());
            // Each rtype node carries Id and name, plus optional chargetype, flatch (read as int)
            // and sqftch (double), which default to empty, 0 and 0.0.
            JSONArray jnodearr = jobj.getJSONArray("rtype");
            for (int i = 0; i < jnodearr.length(); i++) {
                JSONObject nodeobj = jnodearr.getJSONObject(i);
                Log.e("MM: stat node obj - ", nodeobj.toString());
                int rid = nodeobj.getInt("Id");
                String rname = nodeobj.getString("name");
                ResidenceType rt = new ResidenceType();
                rt.ResidenceTypeID = rid;
                rt.ResidenceTypeName = rname;
                rt.ChargeType = nodeobj.optString("chargetype", "");
                rt.FlatCharge = nodeobj.optInt("flatch", 0);
                rt.FlatSqftCharge = nodeobj.optDouble("sqftch", 0.0d);
                this.lstresttype.add(rt);
                this.lstresttypeforspin.add(rt);
                Log.d("MM: stat rtype - ", "id " + rid + " name " + rname);
            }
            roledef = new Role();
            roledef.RoleID = 0;
            roledef.RoleName = "Select Role";
            this.lstroleforspin.add(roledef);
            JSONArray jnodearr1 = jobj.getJSONArray("role");
            for (int i2 = 0; i2 < jnodearr1.length(); i2++) {
                JSONObject nodeobj1 = jnodearr1.getJSONObject(i2);
                int rlid = nodeobj1.getInt("Id");
                String rlname = nodeobj1.getString("name");
                int rlcode = nodeobj1.getInt("code");
                // Roles with any other code are skipped, so they appear in neither the dialog nor
                // the spinner.
                if (rlcode == 1 || rlcode == 4) {
                    Role rl = new Role();
                    rl.RoleID = rlid;
                    rl.RoleName = rlname;
                    rl.RoleCode = rlcode;
                    this.lstrole.add(rl);
                    this.lstroleforspin.add(rl);
                }
            }
            ParkingSettingModel defpsett = new ParkingSettingModel();
            defpsett.ParkingId = 0;
            defpsett.ParkingType = "Select";
            this.lstparksett.add(defpsett);
            JSONArray jarrpsett = jobj.getJSONArray("psett");
            for (int i3 = 0; i3 < jarrpsett.length(); i3++) {
                JSONObject nodeobj2 = jarrpsett.getJSONObject(i3);
                ParkingSettingModel psett = new ParkingSettingModel();
                psett.ParkingId = nodeobj2.getInt("Id");
                psett.ParkingType = nodeobj2.optString("ptype", "");
                // A JSON null pcharge stays null on the model instead of becoming 0.
                psett.ParkingCharge = nodeobj2.isNull("pcharge") ? null : nodeobj2.getDouble("pcharge");
                this.lstparksett.add(psett);
            }
            populateResTypeDialog(this.lstresttype);
            ArrayAdapter<ResidenceType> restypeAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spin_layout, this.lstresttypeforspin);
            ((Spinner) findViewById(R.id.spinuserrestype)).setAdapter(restypeAdapter);
            populateRoleDialog(this.lstrole);
            ArrayAdapter<Role> roleAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spin_layout, this.lstroleforspin);
            ((Spinner) findViewById(R.id.spinuserrole)).setAdapter(roleAdapter);
            this.lstwheeler.add(Common.WHEELER_2);
            this.lstwheeler.add(Common.WHEELER_4);
            this.lstwheelerforspin.add("Select Parking for");
            this.lstwheelerforspin.add(Common.WHEELER_2);
            this.lstwheelerforspin.add(Common.WHEELER_4);
        } catch (Exception e) {
            Log.e("MM", "staticerr-" + e.toString());
            ((Button) findViewById(R.id.btnusersave)).setEnabled(false);
            Toast.makeText(getApplicationContext(), "Unable to load residence types and roles", Toast.LENGTH_LONG).show();
        }
        // Month names come from Common.getMonthList. Its 'Select' entry stays in the spinner list
        // and is filtered out of the dialog list.
        this.lstMonth = new ArrayList();
        this.lstMonthforspin = Common.getMonthList();
        for (String m : this.lstMonthforspin) {
            if (!m.equals("Select")) {
                this.lstMonth.add(m);
            }
        }
        populateMonthDialog(this.lstMonth);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, R.layout.spin_layout, this.lstMonthforspin);
        ((Spinner) findViewById(R.id.spinusermonth)).setAdapter(mAdapter);
        SimpleDateFormat curr_month_date = new SimpleDateFormat("MMMM");
        Calendar cal = Calendar.getInstance();
        // Preselects the current month by its default-locale name within the spinner list.
        int m_pos = this.lstMonthforspin.indexOf(curr_month_date.format(cal.getTime()));
        ((Spinner) findViewById(R.id.spinusermonth)).setSelection(m_pos);
        this.lstYear = new ArrayList();
        // Common.getYearListWithSeed(1) supplies the years; the dialog list again drops 'Select',
        // and the current four-digit year is preselected below.
        this.lstYearforspin = Common.getYearListWithSeed(1);
        for (String m2 : this.lstYearforspin) {
            if (!m2.equals("Select")) {
                this.lstYear.add(m2);
            }
        }
        populateYearDialog(this.lstYear);
        ArrayAdapter<String> fyearAdapter = new ArrayAdapter<>(this, R.layout.spin_layout, this.lstYearforspin);
        ((Spinner) findViewById(R.id.spinuseryear)).setAdapter(fyearAdapter);
        SimpleDateFormat curryear = new SimpleDateFormat("yyyy");
        ((Spinner) findViewById(R.id.spinuseryear)).setSelection(this.lstYearforspin.indexOf(curryear.format(cal.getTime())));
        // Closes the dialog opened by FetchUsersOperation.onPreExecute; FetchStaticListsOperation
        // opens none of its own.
        this.comPDialog.dismiss();
        // Only an existing user is loaded. It runs after the adapters above exist, so
        // FetchTheUserOperation can position the role, type, month and year spinners.
        if (this.edituid > 0) {
            new FetchTheUserOperation().execute(Integer.toString(this.edituid));
        }
    }

    /**
     * Routes the form buttons. Add-new turns the screen to new mode and cancel leaves for the list
     * or dashboard. Delete needs a network, and save needs allOkForSave and then a network. The
     * camera button asks a camera app for a thumbnail, and the vehicle button opens the parking
     * panel.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnuseraddnew:
                // Repeats onCreate's new-user setup and also disables the vehicle button, since
                // parking rows need a saved user id.
                this.mode = Common.FLAG_MODE_NEW;
                ((Spinner) findViewById(R.id.spinusername)).setVisibility(View.INVISIBLE);
                ((EditText) findViewById(R.id.etusername)).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.etusername)).setText("");
                ((EditText) findViewById(R.id.etuseroutstandingval)).setTag(Integer.valueOf(0));
                ((Button) findViewById(R.id.btnuser_vehicle)).setEnabled(false);
                return;
            case R.id.btnusercancel:
                Intent intent = new Intent(this, ManageUserListActivity.class);
                if (this.predefinedback != null && this.predefinedback.equals("userdb")) {
                    intent = new Intent(this, DashboardActivity.class);
                }
                startActivity(intent);
                finish();
                return;
            case R.id.btnuserdelete:
                if (isInternetOn()) {
                    DeleteUser();
                    return;
                } else {
                    Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.btnusersave:
                if (allOkForSave()) {
                    if (isInternetOn()) {
                        DoSave();
                        return;
                    } else {
                        Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No user is selected", Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.btnusersnap:
                // The thumbnail arrives in onActivityResult under CAMERA_REQUEST.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
                return;
            case R.id.btnuser_vehicle:
                ShowVehiclesPopup();
                return;
            default:
                return;
        }
    }

    /**
     * Builds a fixed three-row parking form inside the shared dialog, replacing whatever that
     * dialog showed before. Row i is prefilled from entry i of lstparkdtl_particularuser: vehicle
     * type, count, vehicle numbers and parking type. The entry's detail id goes into the vehicle
     * spinner's tag, so saving that row carries its id. Entries past the third are not shown. Save
     * passes the row container to DoUpdateVehiclesofUsers and closes the dialog.
     */
    private void ShowVehiclesPopup() {
        final ScrollView scrollView = new ScrollView(getApplicationContext());
        final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.removeAllViews();
        Log.e("MM", "startveh-" + linearLayout.getChildCount());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 10;
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.leftMargin = 10;

        View inflatedView = this.commoninflater.inflate(R.layout.layout_dialogheading, null);
        ((TextView) inflatedView.findViewById(R.id.dialogheading)).setText("Fill up the Vehicle details");
        ((ImageButton) inflatedView.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ManageUserActivity.this.dialog.dismiss();
            }
        });
        linearLayout.addView(inflatedView, params2);
        // Stored VehicleType values are matched against these exact strings when a row is
        // prefilled.
        List vel = new ArrayList();
        vel.add("Select");
        vel.add("Car");
        vel.add("Bike/Scooter");
        View v22 = this.commoninflater.inflate(R.layout.layout_parkingbase, null);
        final LinearLayout linParkingBase = (LinearLayout) v22.findViewById(R.id.linparkdtl);
        int i = 0;
        while (i < 3) {
            View v1 = this.commoninflater.inflate(R.layout.layout_parkingdetail, null);
            Spinner spinvehicle = (Spinner) v1.findViewById(R.id.park_spin_vehicletype);
            spinvehicle.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spin_layout, vel));
            Spinner spinparking = (Spinner) v1.findViewById(R.id.park_spin_parkingtype);
            spinparking.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spin_layout, this.lstparksett));
            EditText etno = (EditText) v1.findViewById(R.id.park_et_no);
            EditText etvehicleno = (EditText) v1.findViewById(R.id.park_et_vehicleno);
            ParkingDetailModel pmdl = new ParkingDetailModel();
            Log.e("MM", "szs-" + i + "~" + this.lstparkdtl_particularuser.size());
            if (this.lstparkdtl_particularuser.size() > i) {
                pmdl = (ParkingDetailModel) this.lstparkdtl_particularuser.get(i);
                Log.e("MM", "prkdtl-" + i + "~" + pmdl.NoofVehicle + "~" + pmdl.VehicleType);
                spinvehicle.setSelection(vel.indexOf(pmdl.VehicleType));
                // The tag is the only link back to the stored row: DoUpdateVehiclesofUsers parses
                // it into ParkingDetailID, and untagged rows keep the model's default id.
                spinvehicle.setTag("" + pmdl.ParkingDetailID);
                etno.setText("" + pmdl.NoofVehicle);
                etvehicleno.setText(pmdl.VehicleNos);
                // The matching setting instance is looked up so that indexOf finds it in
                // lstparksett, which is also this row's adapter.
                ParkingSettingModel defpsett = GetSelectedParkingDetail(this.lstparksett, pmdl.ParkingTypeId);
                spinparking.setSelection(this.lstparksett.indexOf(defpsett));
            }
            linParkingBase.addView(v1);
            i++;
        }
        Button btnsavepark = (Button) v22.findViewById(R.id.layout_park_save);
        btnsavepark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks and the network call happen there; the dialog closes at once, even when a
                // row is rejected.
                ManageUserActivity.this.DoUpdateVehiclesofUsers(linParkingBase);
                ManageUserActivity.this.dialog.dismiss();
            }
        });
        linearLayout.addView(v22);
        linearLayout.setLayoutParams(params);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        int width = getWindowManager().getDefaultDisplay().getWidth();
        dialog.setContentView(scrollView);
        android.view.Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        window.setAttributes(layoutParams);
        this.dialog.show();
    }

    /**
     * Returns the first setting whose ParkingId equals psettid, or null when none does.
     */
    private ParkingSettingModel GetSelectedParkingDetail(List<ParkingSettingModel> lstpsett, int psettid) {
        ParkingSettingModel chkcd = null;
        boolean blnfound = false;
        for (int i = 0; i < lstpsett.size() && !blnfound; i++) {
            if (lstpsett.get(i).ParkingId == psettid) {
                blnfound = true;
                chkcd = (ParkingSettingModel) lstpsett.get(i);
            }
        }
        return chkcd;
    }

    /**
     * Asks GetParticularOutstanding for a user's outstanding at a month and year, then puts the
     * answer in the amount field. Its parameters are the user id, month number and year as decimal
     * strings; asof is sent empty. The reply is an object with Id and amt, and Id becomes the
     * field's tag, which DoSave reads as outstandingid.
     */
    private class FetchParticularOutstandingOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private FetchParticularOutstandingOperation() {
            this.connstat = 0;
        }

        /**
         * Runs off the UI thread; any transport or response failure yields an empty string, which
         * onPostExecute handles as a JSON error.
         */
        protected String doInBackground(String... param) {
            String response = "";
            String _UID = param[0];
            String _month = param[1];
            String _year = param[2];
            Log.d("MM ", "start -" + _UID + "," + _month + "," + _year);
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME_P_OUT);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("userid");
            // Integer.valueOf throws for non-numeric text outside the try block, so callers pass
            // numbers; a 'Select' year is turned into "0" before this task starts.
            propInfo.setValue(Integer.valueOf(_UID));
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            PropertyInfo propInfo11 = new PropertyInfo();
            propInfo11.setName("monthno");
            propInfo11.setValue(Integer.valueOf(_month));
            propInfo11.namespace = Common.NAMESPACE;
            request.addProperty(propInfo11);
            PropertyInfo propInfo12 = new PropertyInfo();
            propInfo12.setName("year");
            propInfo12.setValue(Integer.valueOf(_year));
            propInfo12.namespace = Common.NAMESPACE;
            request.addProperty(propInfo12);
            PropertyInfo propInfo2 = new PropertyInfo();
            propInfo2.setName("asof");
            propInfo2.setValue("");
            propInfo2.namespace = Common.NAMESPACE;
            request.addProperty(propInfo2);
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            sse.setOutputSoapObject(request);
            // dotNet makes ksoap2 write the request the way ASP.NET services expect, with the
            // parameters qualified by the method's namespace.
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION_P_OUT, sse);
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response::" + resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("MM", "result-" + result);
            try {
                JSONObject jobj = new JSONObject(result);
                Log.d("MM", "json-" + jobj);
                String Id = jobj.getString("Id");
                String ouamt = jobj.getString("amt");
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setText(ouamt);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setTag(Id);
                // A negative amount locks the field in gray so it cannot be edited; zero or
                // positive reopens it with the normal shape. A bad reply resets the field to 0 and
                // enabled.
                if (Double.parseDouble(ouamt) < 0.0d) {
                    ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setEnabled(false);
                    ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setBackgroundColor(ManageUserActivity.this.getResources().getColor(R.color.gray));
                } else {
                    ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setEnabled(true);
                    ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setBackground(ManageUserActivity.this.getResources().getDrawable(R.drawable.shape));
                }
            } catch (JSONException e) {
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setText("0");
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setTag("0");
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setEnabled(true);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setBackground(ManageUserActivity.this.getResources().getDrawable(R.drawable.shape));
            }
            // Runs on both paths, closing the dialog opened in onPreExecute.
            ManageUserActivity.this.comPDialog.dismiss();
        }

        protected void onPreExecute() {
            ManageUserActivity.this.comPDialog = ProgressDialog.show(ManageUserActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * New mode always passes. Edit mode requires a real user, not the placeholder, in the spinner,
     * and stores that user in selecteduser as a side effect.
     */
    private boolean allOkForSave() {
        boolean blnok = true;
        Log.d("MM ", "allokforsave - " + this.mode);
        if (this.mode.equals(Common.FLAG_MODE_EDIT)) {
            this.selecteduser = (User) ((Spinner) findViewById(R.id.spinusername)).getSelectedItem();
            if (this.selecteduser == null || this.selecteduser.UserID <= 0) {
                blnok = false;
            }
        }
        return blnok;
    }

    private void DoCheckAndDelete() {
    }

    /**
     * Takes the camera thumbnail from the 'data' extra, scales it to 512 pixels wide keeping the
     * aspect ratio, shows it, and stores it as PNG Base64 in ba1 for the next save. Example: a
     * 160x120 thumbnail becomes 512x384, since 120 * (512 / 160) = 384. Only the request code and
     * the presence of extras are checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST && data != null && data.getExtras() != null) {
            this.photo = (Bitmap) data.getExtras().get("data");
            Bitmap scaledbitmap = Bitmap.createScaledBitmap(this.photo, 512, (int) (((double) this.photo.getHeight()) * (512.0d / ((double) this.photo.getWidth()))), true);
            ((ImageView) findViewById(R.id.ivuserpic)).setImageBitmap(scaledbitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            scaledbitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Flag 0 is Base64.DEFAULT, which wraps lines; SaveUserOperation decodes with the same
            // flag.
            this.ba1 = Base64.encodeToString(stream.toByteArray(), 0);
            Log.d("MM ", "base64 length " + this.ba1.length());
        }
    }

    /**
     * Calls GetAllUsers for the logged-in housing and hands the raw text to populateDropdown,
     * which continues the load chain. The progress dialog it opens is closed later by
     * populateStaticDropdown.
     */
    private class FetchUsersOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private FetchUsersOperation() {
            this.connstat = 0;
        }

        protected String doInBackground(String... param) {
            String response = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("housingid");
            propInfo.setValue(ManageUserActivity.this.loggedhousingid);
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            sse.setOutputSoapObject(request);
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION, sse);
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response ulist::" + resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ManageUserActivity.this.populateDropdown(result);
        }

        protected void onPreExecute() {
            ManageUserActivity.this.comPDialog = ProgressDialog.show(ManageUserActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Calls GetStaticData for the housing and passes the text to populateStaticDropdown, running
     * under the progress dialog that FetchUsersOperation left open.
     */
    private class FetchStaticListsOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private FetchStaticListsOperation() {
            this.connstat = 0;
        }

        protected String doInBackground(String... param) {
            String response = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME_STATIC);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("housingid");
            propInfo.setValue(ManageUserActivity.this.loggedhousingid);
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            sse.setOutputSoapObject(request);
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION_STATIC, sse);
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response::" + resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ManageUserActivity.this.populateStaticDropdown(result);
        }
    }

    /**
     * Reads every row of the parking panel into a ParkingDetailModel and serializes all of them,
     * including empty rows, to strpdtltosave. In edit mode with a real user it then starts
     * UpdateUserVehicleOperation. A row with a positive count but no vehicle type or no parking
     * type blocks the whole send with a toast. In new mode nothing is sent.
     */
    private void DoUpdateVehiclesofUsers(LinearLayout linParkingBase) {
        List<ParkingDetailModel> lstpark = new ArrayList<>();
        if (linParkingBase.getChildCount() > 0) {
            boolean parentblnok = true;
            for (int i = 0; i < linParkingBase.getChildCount(); i++) {
                View child = linParkingBase.getChildAt(i);
                ParkingDetailModel pmdl = new ParkingDetailModel();
                Spinner spinparkingdetail = (Spinner) child.findViewById(R.id.park_spin_vehicletype);
                if (!(spinparkingdetail.getTag() == null || spinparkingdetail.getTag().toString().equals(""))) {
                    pmdl.ParkingDetailID = Integer.parseInt(spinparkingdetail.getTag().toString());
                }
                pmdl.VehicleType = spinparkingdetail.getSelectedItem().toString();
                EditText noofvehicle = (EditText) child.findViewById(R.id.park_et_no);
                // An empty count keeps the model's default; parseInt throws on non-digit text.
                if (!(noofvehicle.getText() == null || noofvehicle.getText().toString().equals(""))) {
                    pmdl.NoofVehicle = Integer.parseInt(noofvehicle.getText().toString());
                }
                if (((EditText) child.findViewById(R.id.park_et_vehicleno)).getText() != null) {
                    pmdl.VehicleNos = ((EditText) child.findViewById(R.id.park_et_vehicleno)).getText().toString();
                }
                pmdl.ParkingTypeId = ((ParkingSettingModel) ((Spinner) child.findViewById(R.id.park_spin_parkingtype)).getSelectedItem()).ParkingId;
                // Example: count 2 with vehicle type 'Select' or parking id 0 blocks the send,
                // while count 0 with nothing picked is allowed and still sent as a row.
                if (pmdl.NoofVehicle > 0 && (pmdl.VehicleType.toLowerCase().equals("select") || pmdl.ParkingTypeId <= 0)) {
                    parentblnok = false;
                }
                if (!(pmdl.VehicleType.toLowerCase().equals("select") || pmdl.NoofVehicle <= 0 || pmdl.ParkingTypeId <= 0)) {
                    this.blnVehiclesEntryokToSave = true;
                }
                lstpark.add(pmdl);
            }
            this.strpdtltosave = new Gson().toJson(lstpark);
            if (this.mode.equals(Common.FLAG_MODE_EDIT)) {
                User spinneruser = (User) ((Spinner) findViewById(R.id.spinusername)).getSelectedItem();
                this.selecteduser = spinneruser;
                if (spinneruser != null && this.selecteduser.UserID > 0) {
                    if (parentblnok) {
                        new UpdateUserVehicleOperation().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), "Select Vehicle type and Parking type", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Sends SaveParkingDetailForUser with the user id, housing id and the JSON rows. A reply
     * containing 'failed' shows 'Not Saved'. Otherwise the reply is parsed as a JSON array of the
     * stored rows, which replaces lstparkdtl_particularuser, so reopening the panel shows the
     * saved ids.
     */
    private class UpdateUserVehicleOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private UpdateUserVehicleOperation() {
            this.connstat = 0;
        }

        protected String doInBackground(String... param) {
            String response = "";
            Log.d("MM: ", "start save");
            // 0 outside edit mode, though DoUpdateVehiclesofUsers starts this task only in edit
            // mode.
            int uid = ManageUserActivity.this.mode.equals(Common.FLAG_MODE_EDIT) ? ManageUserActivity.this.selecteduser.UserID : 0;
            Log.e("MM", "data-" + uid + "~" + ManageUserActivity.this.loggedhousingid + "~" + ManageUserActivity.this.strpdtltosave);
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME_PDTL_SAVE);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("userid");
            propInfo.setValue(uid);
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            PropertyInfo propInfo1 = new PropertyInfo();
            propInfo1.setName("housingid");
            propInfo1.setValue(ManageUserActivity.this.loggedhousingid);
            propInfo1.namespace = Common.NAMESPACE;
            request.addProperty(propInfo1);
            PropertyInfo propInfo2 = new PropertyInfo();
            propInfo2.setName("dtlvalue");
            propInfo2.setValue(String.valueOf(ManageUserActivity.this.strpdtltosave));
            propInfo2.namespace = Common.NAMESPACE;
            request.addProperty(propInfo2);
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // With no adornments and implicit types, ksoap2 omits the id/root and xsi:type
            // attributes on the request; the Base64 marshal is registered as in the user save.
            sse.setAddAdornments(false);
            sse.implicitTypes = true;
            sse.setOutputSoapObject(request);
            new MarshalBase64().register(sse);
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION_PDTL_SAVE, sse);
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response:: save:" + resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Log.e("MM", "usave-" + result);
                // An empty reply after a network error contains no 'failed', so it reaches
                // JSONArray parsing, throws and is only logged.
                if (!result.contains("failed")) {
                    JSONArray jnodearr = new JSONArray(result);
                    if (jnodearr.length() > 0 && ManageUserActivity.this.blnVehiclesEntryokToSave) {
                        Toast.makeText(ManageUserActivity.this.getApplicationContext(), "Vehicles saved", Toast.LENGTH_LONG).show();
                    }
                    ManageUserActivity.this.lstparkdtl_particularuser = new ArrayList();
                    for (int i = 0; i < jnodearr.length(); i++) {
                        JSONObject nodeobj = jnodearr.getJSONObject(i);
                        Log.e("MM", "eachpark-" + nodeobj.toString());
                        ManageUserActivity.this.lstparkdtl_particularuser.add((ParkingDetailModel) new Gson().fromJson(nodeobj.toString(), ParkingDetailModel.class));
                    }
                } else {
                    Toast.makeText(ManageUserActivity.this.getApplicationContext(), "Not Saved", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.d("MM ", e.toString());
            }
            // Runs on every path, since exceptions are caught above, and closes the dialog from
            // onPreExecute.
            ManageUserActivity.this.comPDialog.dismiss();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ManageUserActivity.this.comPDialog = ProgressDialog.show(ManageUserActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Sends SaveUserWithOutstanding with every value DoSave copied into fields, plus the image
     * passed as the single parameter (Base64 text, decoded here to bytes). In edit mode the user
     * id and UniqueName come from selecteduser; in new mode the id is 0 and uniquename is the
     * first word of the typed name. The reply is '~'-separated: the first part is the status and
     * the third, when present, is the saved user id.
     */
    private class SaveUserOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private SaveUserOperation() {
            this.connstat = 0;
        }

        protected String doInBackground(String... param) {
            String response = "";
            String useruniquename = ManageUserActivity.this.uniquename;
            Log.d("MM: ", "start save");
            int uid = 0;
            if (ManageUserActivity.this.mode.equals(Common.FLAG_MODE_EDIT)) {
                uid = ManageUserActivity.this.selecteduser.UserID;
                useruniquename = ManageUserActivity.this.selecteduser.UniqueName;
                Log.e("MM: save-", "mode edit");
            }
            String ustring = param[0];
            // An empty string decodes to a zero-length array; the check further down also sends an
            // empty array in that case.
            byte[] imagebyte = Base64.decode(ustring, 0);
            Log.e("MM ", "img-" + ustring);
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME_SAVE);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("userid");
            propInfo.setValue(uid);
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            PropertyInfo propInfo1 = new PropertyInfo();
            propInfo1.setName("uname");
            propInfo1.setValue(String.valueOf(ManageUserActivity.this.uname));
            propInfo1.namespace = Common.NAMESPACE;
            request.addProperty(propInfo1);
            PropertyInfo propInfo2 = new PropertyInfo();
            propInfo2.setName("uflat");
            propInfo2.setValue(String.valueOf(ManageUserActivity.this.uflatno));
            propInfo2.namespace = Common.NAMESPACE;
            request.addProperty(propInfo2);
            PropertyInfo propInfo3 = new PropertyInfo();
            propInfo3.setName("umob");
            propInfo3.setValue(String.valueOf(ManageUserActivity.this.umobile));
            propInfo3.namespace = Common.NAMESPACE;
            request.addProperty(propInfo3);
            PropertyInfo propInfo4 = new PropertyInfo();
            propInfo4.setName("roleid");
            // Comes from the role spinner item read in DoSave, which may be the placeholder with
            // RoleID 0.
            propInfo4.setValue(ManageUserActivity.this.selectedRole.RoleID);
            propInfo4.namespace = Common.NAMESPACE;
            request.addProperty(propInfo4);
            PropertyInfo propInfo5 = new PropertyInfo();
            propInfo5.setName("unote");
            propInfo5.setValue(String.valueOf(ManageUserActivity.this.unote));
            propInfo5.namespace = Common.NAMESPACE;
            request.addProperty(propInfo5);
            PropertyInfo propInfo6 = new PropertyInfo();
            propInfo6.setName("uniquename");
            propInfo6.setValue(String.valueOf(useruniquename));
            propInfo6.namespace = Common.NAMESPACE;
            request.addProperty(propInfo6);
            PropertyInfo propInfo7 = new PropertyInfo();
            propInfo7.setName("ownercontact");
            propInfo7.setValue(String.valueOf(ManageUserActivity.this.uownercontact));
            propInfo7.namespace = Common.NAMESPACE;
            request.addProperty(propInfo7);
            Log.e("MM", "saveres-" + ManageUserActivity.this.urestypeid);
            PropertyInfo propInfo8 = new PropertyInfo();
            propInfo8.setName("restypeid");
            propInfo8.setValue(ManageUserActivity.this.urestypeid);
            propInfo8.namespace = Common.NAMESPACE;
            request.addProperty(propInfo8);
            Log.e("MM", "saveuserout-" + ManageUserActivity.this.uoutstanding);
            PropertyInfo propInfo9 = new PropertyInfo();
            propInfo9.setName("outstandingamtstr");
            // The amount goes as text; for example 1250.5 is sent as "1250.5".
            propInfo9.setValue(String.valueOf(ManageUserActivity.this.uoutstanding));
            propInfo9.namespace = Common.NAMESPACE;
            request.addProperty(propInfo9);
            PropertyInfo propInfo10 = new PropertyInfo();
            propInfo10.setName("asof");
            propInfo10.setValue(String.valueOf(ManageUserActivity.this.newasof));
            propInfo10.namespace = Common.NAMESPACE;
            request.addProperty(propInfo10);
            PropertyInfo propInfo11 = new PropertyInfo();
            propInfo11.setName("outstandingID");
            propInfo11.setValue(ManageUserActivity.this.outstandingid);
            propInfo11.namespace = Common.NAMESPACE;
            request.addProperty(propInfo11);
            PropertyInfo propInfo12 = new PropertyInfo();
            propInfo12.setName("lastasof");
            propInfo12.setValue(String.valueOf(ManageUserActivity.this.currentasof));
            propInfo12.namespace = Common.NAMESPACE;
            request.addProperty(propInfo12);
            PropertyInfo propInfo13 = new PropertyInfo();
            propInfo13.setName("mode");
            propInfo13.setValue(String.valueOf(ManageUserActivity.this.mode));
            propInfo13.namespace = Common.NAMESPACE;
            request.addProperty(propInfo13);
            PropertyInfo propInfo14 = new PropertyInfo();
            propInfo14.setName("entryfee");
            propInfo14.setValue(String.valueOf(ManageUserActivity.this.entryfee));
            propInfo14.namespace = Common.NAMESPACE;
            request.addProperty(propInfo14);
            PropertyInfo propInfo15 = new PropertyInfo();
            propInfo15.setName("housingid");
            propInfo15.setValue(ManageUserActivity.this.loggedhousingid);
            propInfo15.namespace = Common.NAMESPACE;
            request.addProperty(propInfo15);
            Log.e("MM", "mmoree-" + ManageUserActivity.this.strmorefields);
            PropertyInfo propInfo16 = new PropertyInfo();
            propInfo16.setName("morevals");
            propInfo16.setValue(String.valueOf(ManageUserActivity.this.strmorefields));
            propInfo16.namespace = Common.NAMESPACE;
            request.addProperty(propInfo16);
            Log.d("MM img-", ustring);
            PropertyInfo propInfo17 = new PropertyInfo();
            propInfo17.setName("strimage");
            // Typing the property as MarshalBase64.BYTE_ARRAY_CLASS lets the registered marshal
            // write the bytes into the envelope as Base64.
            propInfo17.setType(MarshalBase64.BYTE_ARRAY_CLASS);
            if (ustring == null || ustring == "") {
                propInfo17.setValue(new byte[0]);
            } else {
                propInfo17.setValue(imagebyte);
            }
            propInfo17.namespace = Common.NAMESPACE;
            request.addProperty(propInfo17);
            Log.d("MM: ", "create envelope");
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            sse.setAddAdornments(false);
            sse.implicitTypes = true;
            Log.d("MM ", "before call");
            sse.setOutputSoapObject(request);
            new MarshalBase64().register(sse);
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION_SAVE, sse);
                Log.d("MM: ", "start save api");
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response:: save:" + resultString.toString());
                Log.e("Response:: mm:", resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                Log.e("MM", "saveusererr-" + e.toString());
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The progress dialog closes before any parsing that could throw.
                ManageUserActivity.this.comPDialog.dismiss();
                Log.e("MM", "usave-" + result);
                String[] resarr = result.split("~");
                Log.e("MM ", resarr.length + " - " + resarr[0]);
                // Example: a reply whose parts are 'Saved', anything and '57' gives savedid 57;
                // fewer than three parts, or an empty third part, gives 0.
                int savedid = (resarr.length <= 2 || resarr[2].equals("")) ? 0 : Integer.parseInt(resarr[2]);
                Log.e("MM", "savemsg-" + resarr[0]);
                // After a save in edit mode the screen returns to the user list. In new mode it
                // restarts itself on the new id, so the form reloads in edit mode and parking rows
                // can be filled next.
                if (resarr[0].equals("Saved")) {
                    Log.e("MM", "saveelse-");
                    if (ManageUserActivity.this.mode.equals(Common.FLAG_MODE_EDIT)) {
                        Toast.makeText(ManageUserActivity.this.getApplicationContext(), "User is updated Successfully.", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ManageUserActivity.this.getApplicationContext(), ManageUserListActivity.class);
                        ManageUserActivity.this.startActivity(intent);
                        ManageUserActivity.this.finish();
                    } else {
                        Toast.makeText(ManageUserActivity.this.getApplicationContext(), "User is Saved Successfully. Now fill up the Vehicles for the user.", Toast.LENGTH_SHORT).show();
                        Intent intent2 = new Intent(ManageUserActivity.this.getApplicationContext(), ManageUserActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt(Common.EDIT_ID_FROM_LIST, savedid);
                        intent2.putExtras(bundle);
                        ManageUserActivity.this.startActivity(intent2);
                        ManageUserActivity.this.finish();
                    }
                }
                // A status containing 'Duplicate' is shown as sent; any other status but 'Saved',
                // including an empty reply, shows 'Not Saved'.
                if (resarr[0].contains("Duplicate")) {
                    Toast.makeText(ManageUserActivity.this.getApplicationContext(), resarr[0], Toast.LENGTH_LONG).show();
                } else if (!resarr[0].equals("Saved")) {
                    Toast.makeText(ManageUserActivity.this.getApplicationContext(), "Not Saved", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.d("MM ", e.toString());
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ManageUserActivity.this.comPDialog = ProgressDialog.show(ManageUserActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Number of members loaded with role code 1; DoSave refuses a new administrator once this
     * reaches 2.
     */
    public int CheckAdminNos() {
        Log.e("MM", "totadm-" + this.lstadmins.size());
        return this.lstadmins.size();
    }

    /**
     * Loads one user's full record through GetParticularUserDetail and fills the form: contact
     * fields, the moreinfo extras, entry fee state, role, residence type, outstanding amount and
     * period. It also sets the amount due for delete checks and the parking rows, then starts
     * FetchUserPicOperation. The reply is an object with a 'user' object and a 'park' array. A
     * missing required key stops the fill, leaving fields set so far, and the picture is then not
     * loaded.
     */
    private class FetchTheUserOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private FetchTheUserOperation() {
            this.connstat = 0;
        }

        protected String doInBackground(String... param) {
            String response = "";
            int _UID = Integer.parseInt(param[0]);
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME_DETAIL);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("userid");
            propInfo.setValue(_UID);
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            sse.setOutputSoapObject(request);
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION_DETAIL, sse);
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response::" + resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM", "userdtl-" + result);
            try {
                JSONObject jo = new JSONObject(result);
                Log.e("MM:", "the user jobj - " + jo.toString());
                JSONObject nodeobj = jo.getJSONObject("user");
                JSONArray jarrpark = jo.getJSONArray("park");
                Log.e("MM:", "nodeobj - " + nodeobj.toString());
                User u = new User();
                u.UserID = nodeobj.getInt("Id");
                u.UserName = nodeobj.getString("name");
                u.FlatNo = nodeobj.getString("flat");
                u.Mobile = nodeobj.getString("mobile");
                u.OwnerContact = nodeobj.getString("ownerno");
                u.RoleID = nodeobj.getInt("roleid");
                u.IMEINO = nodeobj.getString("imeino");
                u.ResidenceTypeID = nodeobj.getInt("restypeid");
                u.Pwd = nodeobj.getString("upwd");
                u.ProfilePicture = nodeobj.getString("profilepic");
                // Kept for DoSave: moving a user to role code 1 from any other code triggers the
                // administrator-count check.
                ManageUserActivity.this.oldrolecode = nodeobj.getInt("rolecode");
                u.ChargeDisplay = nodeobj.optString("chargedisplay", "");
                u.EntryFee = nodeobj.getDouble("entryfees");
                u.PendingEntryFee = nodeobj.optDouble("pendingentryfees", 0.0d);
                u.LateFee = nodeobj.optDouble("latefee", 0.0d);
                u.ParkingFee = nodeobj.optDouble("parkingfee", 0.0d);
                Log.e("MM", "u id-" + u.UserID);
                // Enables and restyles the vehicle button whenever the loaded user has a positive
                // id.
                if (u.UserID > 0) {
                    ((Button) ManageUserActivity.this.findViewById(R.id.btnuser_vehicle)).setEnabled(true);
                    ((Button) ManageUserActivity.this.findViewById(R.id.btnuser_vehicle)).setBackground(ManageUserActivity.this.getResources().getDrawable(R.drawable.shapebtn));
                }
                Gson gson = new Gson();
                String moreinfo = nodeobj.getString("moreinfo");
                Log.e("MM", "mornfo-" + moreinfo);
                // moreinfo is itself a JSON string inside the reply; Gson maps it onto
                // MoreFieldsModel.
                MoreFieldsModel mf = (MoreFieldsModel) gson.fromJson(moreinfo, MoreFieldsModel.class);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuserwing)).setText(mf.WingBlock);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuserfloor)).setText(mf.Floor);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuserflattype)).setText(mf.FlatType);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etusersqft)).setText(mf.Sqft);
                Log.e("MM", "mtdis-" + mf.MaintenanceDisabled);
                if (mf.MaintenanceDisabled) {
                    ((CheckBox) ManageUserActivity.this.findViewById(R.id.chkusermaintenancedisabled)).setChecked(true);
                } else {
                    ((CheckBox) ManageUserActivity.this.findViewById(R.id.chkusermaintenancedisabled)).setChecked(false);
                }
                // Sqft text must be a whole number for parseInt; an empty or missing value keeps
                // the current selecteduser_sqft.
                if (!(mf.Sqft == null || mf.Sqft.equals(""))) {
                    ManageUserActivity.this.selecteduser_sqft = Integer.parseInt(mf.Sqft);
                }
                Log.e("MM", "sqft-" + ManageUserActivity.this.selecteduser_sqft);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etothermember1)).setText(mf.OtherMember1);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etothermember2)).setText(mf.OtherMember2);
                // Positions the name spinner by edituid, then locks it so the loaded user cannot
                // be swapped on this screen.
                User utmp = ManageUserActivity.this.selectTheUserFromList(ManageUserActivity.this.edituid);
                int pos = ManageUserActivity.this.lstforspin.indexOf(utmp);
                Log.d("MM ", "pos in spinner list " + pos);
                ((Spinner) ManageUserActivity.this.findViewById(R.id.spinusername)).setSelection(pos);
                ((Spinner) ManageUserActivity.this.findViewById(R.id.spinusername)).setEnabled(false);
                // A positive fee fills the box. A pending amount is shown beside it; otherwise a
                // positive fee is marked Paid in green and the box is locked.
                if (u.EntryFee > 0.0d) {
                    ((EditText) ManageUserActivity.this.findViewById(R.id.et_user_entryfee)).setText(u.EntryFee + "");
                }
                if (u.PendingEntryFee > 0.0d) {
                    ((TextView) ManageUserActivity.this.findViewById(R.id.tv_user_entryfee_pending)).setText("(Pending - Rs. " + u.PendingEntryFee + ")");
                } else if (u.EntryFee > 0.0d) {
                    ((TextView) ManageUserActivity.this.findViewById(R.id.tv_user_entryfee_pending)).setText("(Paid)");
                    ((TextView) ManageUserActivity.this.findViewById(R.id.tv_user_entryfee_pending)).setTextColor(ManageUserActivity.this.getResources().getColor(R.color.green));
                    ((EditText) ManageUserActivity.this.findViewById(R.id.et_user_entryfee)).setEnabled(false);
                    ((EditText) ManageUserActivity.this.findViewById(R.id.et_user_entryfee)).setBackgroundColor(ManageUserActivity.this.getResources().getColor(R.color.gray));
                }
                Outstandings uout = new Outstandings();
                uout.OutstandingID = nodeobj.getInt("outid");
                uout.AsofMonth = nodeobj.getString("asmonth");
                uout.AsofYear = nodeobj.getString("asyear");
                uout.OutstandingAmount = nodeobj.getDouble("amt");
                u.uOutstanding = uout;
                // currout defaults to -1, so with a missing value and no fees, DeleteUser still
                // proceeds: -1 + 0 + 0 + 0 = -1.
                ManageUserActivity.this.currentmonthoutstanding = nodeobj.optDouble("currout", -1.0d);
                ManageUserActivity.this.currentmonthoutstanding += u.PendingEntryFee;
                ManageUserActivity.this.currentmonthoutstanding += u.LateFee + u.ParkingFee;
                Log.d("MM ", "pp-" + u.ProfilePicture);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etusername)).setText(u.UserName);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuserflatno)).setText(u.FlatNo);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etusermob)).setText(u.Mobile);
                ((EditText) ManageUserActivity.this.findViewById(R.id.etuserownermob)).setText(u.OwnerContact);
                Spinner mSpinrole = (Spinner) ManageUserActivity.this.findViewById(R.id.spinuserrole);
                // The lookup returns the adapter's own instance, so getPosition finds it. A
                // logged-in user with role code 1 viewing their own record cannot change their
                // role.
                Role selrole = ManageUserActivity.this.getProperRoleFromList(u.RoleID);
                if (selrole != null) {
                    mSpinrole.setSelection(((ArrayAdapter) mSpinrole.getAdapter()).getPosition(selrole));
                    if (selrole.RoleCode == 1 && u.UserID == ManageUserActivity.this.loggeduser.UserID) {
                        mSpinrole.setEnabled(false);
                    }
                }
                Outstandings out = u.uOutstanding;
                // Only a record with a positive outstanding id fills the amount and period. The
                // amount is shown with grouping commas, which DoSave strips before parsing.
                if (!(out == null || out.OutstandingID <= 0)) {
                    ManageUserActivity.this.currentasof = out.AsofMonth + "," + out.AsofYear;
                    ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setText(String.format("%,.2f", new Object[]{Double.valueOf(out.OutstandingAmount)}));
                    ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setTag(Integer.valueOf(out.OutstandingID));
                    if (out.OutstandingAmount < 0.0d) {
                        ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setEnabled(false);
                        ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setBackgroundColor(ManageUserActivity.this.getResources().getColor(R.color.gray));
                    }
                    Spinner mSpinMonth = (Spinner) ManageUserActivity.this.findViewById(R.id.spinusermonth);
                    mSpinMonth.setSelection(((ArrayAdapter) mSpinMonth.getAdapter()).getPosition(out.AsofMonth));
                    Spinner mSpinYr = (Spinner) ManageUserActivity.this.findViewById(R.id.spinuseryear);
                    mSpinYr.setSelection(((ArrayAdapter) mSpinYr.getAdapter()).getPosition(out.AsofYear));
                    // When the logged-in role code is not 1, the amount, period and role are shown
                    // read-only.
                    if (ManageUserActivity.this.loggeduserrole != 1) {
                        ((EditText) ManageUserActivity.this.findViewById(R.id.etuseroutstandingval)).setEnabled(false);
                        ((Spinner) ManageUserActivity.this.findViewById(R.id.spinusermonth)).setEnabled(false);
                        ((Spinner) ManageUserActivity.this.findViewById(R.id.spinuseryear)).setEnabled(false);
                        ((Spinner) ManageUserActivity.this.findViewById(R.id.spinuserrole)).setEnabled(false);
                    }
                }
                Log.e("MM", "restoset-" + u.ResidenceTypeID);
                Spinner mSpinrestype = (Spinner) ManageUserActivity.this.findViewById(R.id.spinuserrestype);
                ResidenceType resTmp = ManageUserActivity.this.getProperResidenceTypeFromList(u.ResidenceTypeID);
                if (resTmp != null) {
                    mSpinrestype.setSelection(((ArrayAdapter) mSpinrestype.getAdapter()).getPosition(resTmp));
                }
                ((TextView) ManageUserActivity.this.findViewById(R.id.tvusermaintenance_display)).setText("** Flat Maintenance: " + u.ChargeDisplay);
                Log.e("MM", "parkingcount-" + jarrpark.length());
                // Rows are appended to lstparkdtl_particularuser as Gson-mapped ParkingDetailModel
                // objects.
                for (int j = 0; j < jarrpark.length(); j++) {
                    JSONObject nodepark = jarrpark.getJSONObject(j);
                    Log.e("MM", "eachpark-" + nodepark.toString());
                    ManageUserActivity.this.lstparkdtl_particularuser.add((ParkingDetailModel) gson.fromJson(nodepark.toString(), ParkingDetailModel.class));
                }
                new FetchUserPicOperation().execute(Integer.toString(u.UserID));
            } catch (JSONException e) {
                Log.e("MM", "jexuser-" + e.toString());
            } catch (Exception ex) {
                Log.e("MM", "jexuser-" + ex.toString());
            }
            ManageUserActivity.this.comPDialog.dismiss();
        }

        protected void onPreExecute() {
            ManageUserActivity.this.comPDialog = ProgressDialog.show(ManageUserActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Downloads the profile picture through GetPicOfUser as Base64 in userpic.profilepic and shows
     * it. It re-encodes the picture as JPEG at quality 90 into ba1, so a save without a new photo
     * sends the current picture back. An empty string leaves the image and ba1 untouched, and
     * every error is swallowed.
     */
    private class FetchUserPicOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private FetchUserPicOperation() {
            this.connstat = 0;
        }

        protected String doInBackground(String... param) {
            String response = "";
            int _uId = Integer.parseInt(param[0]);
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME_PIC);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("userid");
            propInfo.setValue(_uId);
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            sse.setOutputSoapObject(request);
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION_PIC, sse);
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response::" + resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jobj = new JSONObject(result);
                Log.d("MM: jobj - ", jobj.toString());
                JSONObject nodeobj = jobj.getJSONObject("userpic");
                Log.d("MM: nodeobj - ", nodeobj.toString());
                String pp = nodeobj.getString("profilepic");
                if (!pp.equals("")) {
                    byte[] rawImage = Base64.decode(pp, 0);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                    ((ImageView) ManageUserActivity.this.findViewById(R.id.ivuserpic)).setImageBitmap(bitmap);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    ManageUserActivity.this.ba1 = Base64.encodeToString(bos.toByteArray(), 0);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the lstuser entry with the given id, stopping at the first match. When none matches
     * it returns a new empty User that is in no list, so indexOf on it gives -1.
     */
    private User selectTheUserFromList(int sid) {
        boolean blnfound = false;
        User utmp = new User();
        for (int i = 0; i < this.lstuser.size() && !blnfound; i++) {
            if (((User) this.lstuser.get(i)).UserID == sid) {
                blnfound = true;
                utmp = (User) this.lstuser.get(i);
            }
        }
        return utmp;
    }

    /**
     * Confirms deletion of the spinner's user. When currentmonthoutstanding is 0 or less, the
     * alert asks Yes/No and Yes starts DeleteUserOperation. Otherwise it warns that dues must be
     * cleared, and its action button only shows a toast and closes. The action button disables
     * itself on the first press, so a second tap cannot start another request.
     */
    public void DeleteUser() {
        // getSelectedItem is used directly, so the spinner needs an adapter with at least the
        // placeholder; the placeholder's id 0 leads to 'No user selected'.
        this.selecteduser = (User) ((Spinner) findViewById(R.id.spinusername)).getSelectedItem();
        if (this.selecteduser.UserID > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final View inflatedView = this.commoninflater.inflate(R.layout.layout_alert, null);
            if (this.currentmonthoutstanding <= 0.0d) {
                ((TextView) inflatedView.findViewById(R.id.tvalert)).setText("Are you sure to Delete the user?");
            } else {
                ((TextView) inflatedView.findViewById(R.id.tvalert)).setText("All Dues should be cleared before Deleting the User");
            }
            final Button btnaction = (Button) inflatedView.findViewById(R.id.btnalertok);
            if (this.currentmonthoutstanding <= 0.0d) {
                btnaction.setText("Yes");
            }
            btnaction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    btnaction.setEnabled(false);
                    if (ManageUserActivity.this.currentmonthoutstanding <= 0.0d) {
                        new DeleteUserOperation().execute();
                        return;
                    }
                    Toast.makeText(ManageUserActivity.this.getApplicationContext(), "Cannot delete the user as dues are not clear.", Toast.LENGTH_LONG).show();
                    ManageUserActivity.this.alertDialog.dismiss();
                }
            });
            Button btncancel = (Button) inflatedView.findViewById(R.id.btnalertcancel);
            if (this.currentmonthoutstanding <= 0.0d) {
                btncancel.setText("No");
            }
            btncancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ManageUserActivity.this.alertDialog.dismiss();
                }
            });
            alertDialogBuilder.setView(inflatedView);
            this.alertDialog = alertDialogBuilder.create();
            this.alertDialog.show();
            this.alertDialog.getWindow().setLayout(-1, -2);
            return;
        }
        Toast.makeText(getApplicationContext(), "No user selected", Toast.LENGTH_LONG).show();
    }

    /**
     * Leaves this screen for the user list, or for the dashboard when the 'bkto' extra was
     * 'userdb', the same routing as Cancel.
     */
    public void StartAsNew() {
        try {
            Log.e("MM", "back-" + this.predefinedback);
            Intent intent = new Intent(this, ManageUserListActivity.class);
            if (this.predefinedback != null && this.predefinedback.equals("userdb")) {
                intent = new Intent(this, DashboardActivity.class);
            }
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e("MM", "usersaveerr-" + e.toString());
        }
    }

    /**
     * Back always goes to the dashboard, whatever 'bkto' says; super.onBackPressed finishes this
     * activity and the explicit finish repeats it.
     */
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
        finish();
    }

    /**
     * Sends UpdateUserName with user id, new name and housing id. A reply containing 'success', in
     * any case, closes the editor and returns to the user list. When the renamed user is the
     * logged-in one, the stored JSON user is reloaded, renamed and written back, so later screens
     * read the new name. Any other reply changes nothing on screen.
     */
    private class EditUserNameOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private EditUserNameOperation() {
            this.connstat = 0;
        }

        protected String doInBackground(String... param) {
            String response = "";
            String _uName = param[0];
            int _uId = Integer.parseInt(param[1]);
            // Written on the worker thread and read in onPostExecute, which AsyncTask runs on the
            // UI thread after doInBackground returns.
            ManageUserActivity.this.loggedmodeluid = _uId;
            ManageUserActivity.this.loggedmodeluname = _uName;
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME_EDIT_NAME);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("userid");
            propInfo.setValue(_uId);
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            Log.e("MM", "edituname-" + _uName);
            PropertyInfo propInfo1 = new PropertyInfo();
            propInfo1.setName("username");
            propInfo1.setValue(String.valueOf(_uName));
            propInfo1.namespace = Common.NAMESPACE;
            request.addProperty(propInfo1);
            PropertyInfo propInfo2 = new PropertyInfo();
            propInfo2.setName("housingid");
            propInfo2.setValue(ManageUserActivity.this.loggedhousingid);
            propInfo2.namespace = Common.NAMESPACE;
            request.addProperty(propInfo2);
            Log.d("MM: ", "create envelope");
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            sse.setAddAdornments(false);
            sse.implicitTypes = true;
            sse.setOutputSoapObject(request);
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION_EDIT_NAME, sse);
                Log.d("MM: ", "start save api");
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response:: save:" + resultString.toString());
                Log.d("Response:: mm:", resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Log.d("MM", result);
                if (result.toLowerCase().contains("success")) {
                    Log.e("MM", "me-" + ManageUserActivity.this.loggedmodeluid + "~" + ManageUserActivity.this.loggeduser.UserID);
                    if (ManageUserActivity.this.loggeduser.UserID == ManageUserActivity.this.loggedmodeluid) {
                        Log.e("MM", "matched-" + ManageUserActivity.this.uname);
                        Gson gson = new Gson();
                        String logeduser = ManageUserActivity.this.sp.getString(Common.SP_LOGGED_USER, "");
                        ManageUserActivity.this.loggeduser = (User) gson.fromJson(logeduser, User.class);
                        ManageUserActivity.this.loggeduser.UserName = ManageUserActivity.this.loggedmodeluname;
                        String logedusername = gson.toJson(ManageUserActivity.this.loggeduser);
                        SharedPreferences.Editor ed = ManageUserActivity.this.sp.edit();
                        ed.putString(Common.SP_LOGGED_USER, logedusername);
                        ed.commit();
                    }
                    Toast.makeText(ManageUserActivity.this.getApplicationContext(), "Name Changed", Toast.LENGTH_SHORT).show();
                    ManageUserActivity.this.dialogedit.dismiss();
                    Intent intent = new Intent(ManageUserActivity.this.getApplicationContext(), ManageUserListActivity.class);
                    ManageUserActivity.this.startActivity(intent);
                    ManageUserActivity.this.finish();
                }
            } catch (Exception e) {
                Log.d("MM ", e.toString());
            }
        }
    }

    /**
     * Sends DeleteUser for selecteduser, which DeleteUser set before showing the confirmation. An
     * empty reply, which is also what a transport failure returns, means the user was not deleted.
     * Any other text is shown as a toast and the list screen opens.
     */
    private class DeleteUserOperation extends AsyncTask<String, Void, String> {
        int connstat;

        private DeleteUserOperation() {
            this.connstat = 0;
        }

        protected String doInBackground(String... param) {
            String response = "";
            int uid = ManageUserActivity.this.selecteduser.UserID;
            SoapObject request = new SoapObject(Common.NAMESPACE, ManageUserActivity.METHOD_NAME_DELETE);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("userid");
            propInfo.setValue(uid);
            propInfo.namespace = Common.NAMESPACE;
            request.addProperty(propInfo);
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            sse.setOutputSoapObject(request);
            sse.dotNet = true;
            try {
                new HttpTransportSE(Common.URL).call(ManageUserActivity.SOAP_ACTION_DELETE, sse);
                SoapPrimitive resultString = (SoapPrimitive) sse.getResponse();
                System.out.println("Response:: save:" + resultString.toString());
                String responsetext = resultString.toString();
                return responsetext;
            } catch (Exception e) {
                System.out.println("Error" + e);
                return response;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Log.d("MM: ", result);
                // This early return closes both dialogs itself, because the shared dismiss at the
                // end is skipped.
                if (result.equals("")) {
                    Toast.makeText(ManageUserActivity.this.getApplicationContext(), "User not deleted", Toast.LENGTH_LONG).show();
                    ManageUserActivity.this.alertDialog.dismiss();
                    ManageUserActivity.this.comPDialog.dismiss();
                    return;
                }
                Toast.makeText(ManageUserActivity.this.getApplicationContext(), result, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ManageUserActivity.this.getApplicationContext(), ManageUserListActivity.class);
                ManageUserActivity.this.startActivity(intent);
                ManageUserActivity.this.finish();
            } catch (Exception e) {
                Log.d("MM ", e.toString());
            }
            ManageUserActivity.this.comPDialog.dismiss();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ManageUserActivity.this.comPDialog = ProgressDialog.show(ManageUserActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Copies every form value into fields, checks them, and builds the MoreFieldsModel JSON and
     * entry fee. It then saves at once, saves after an administrator-change confirmation, or
     * refuses: when two administrators already exist, or when the subscription limit is reached
     * for a new user. Failed checks list the missing fields in an alert; an advance amount alone
     * shows its own message.
     */
    private void DoSave() {
        this.uname = ((EditText) findViewById(R.id.etusername)).getText().toString();
        this.uname = this.uname.replace('/', ' ');
        this.uflatno = ((EditText) findViewById(R.id.etuserflatno)).getText().toString();
        this.umobile = ((EditText) findViewById(R.id.etusermob)).getText().toString();
        this.uownercontact = ((EditText) findViewById(R.id.etuserownermob)).getText().toString();
        this.selectedResType = (ResidenceType) ((Spinner) findViewById(R.id.spinuserrestype)).getSelectedItem();
        // The spinner item may be the placeholder with id 0, which the check below reports as
        // 'User Type'.
        this.urestypeid = this.selectedResType.ResidenceTypeID;
        Log.e("MM: ", "resttype - " + this.selectedResType.ResidenceTypeID + " " + this.selectedResType.ResidenceTypeName);
        // Example: a typed name 'A B' yields uniquename 'A'; SaveUserOperation uses it only in new
        // mode.
        String[] unamearr = this.uname.split(" ");
        if (unamearr.length > 0) {
            this.uniquename = unamearr[0];
        }
        String uamt = ((EditText) findViewById(R.id.etuseroutstandingval)).getText().toString();
        if (uamt == null || uamt.equals("")) {
            this.uoutstanding = 0.0d;
        } else {
            // Commas come from the %,.2f display format; for example '1,250.50' parses to 1250.5.
            uamt = uamt.replace(",", "");
            this.uoutstanding = Double.parseDouble(uamt);
        }
        this.uasofmonth = ((Spinner) findViewById(R.id.spinusermonth)).getSelectedItem().toString();
        this.uasofyear = ((Spinner) findViewById(R.id.spinuseryear)).getSelectedItem().toString();
        this.newasof = this.uasofmonth + "," + this.uasofyear;
        Log.d("MM", "newasof-" + this.newasof);
        // The tag is an Integer set on load or in new mode, or a String Id set by
        // FetchParticularOutstandingOperation; toString handles both.
        if (((EditText) findViewById(R.id.etuseroutstandingval)).getTag() != null) {
            this.outstandingid = Integer.parseInt(((EditText) findViewById(R.id.etuseroutstandingval)).getTag().toString());
        } else {
            this.outstandingid = 0;
        }
        Log.d("MM", "outid-" + this.outstandingid + " outamt -" + this.uoutstanding);
        this.selectedRole = (Role) ((Spinner) findViewById(R.id.spinuserrole)).getSelectedItem();
        this.unote = ((EditText) findViewById(R.id.etusernoteval)).getText().toString();
        if (this.mode.equals(Common.FLAG_MODE_EDIT)) {
            this.selecteduser = (User) ((Spinner) findViewById(R.id.spinusername)).getSelectedItem();
            Log.d("MM ", "selecteduser - " + this.selecteduser.UserID);
        }
        boolean isvalid = true;
        String errmsg = "";
        // errmsg gathers names with leading commas; for example, missing flat and mobile give
        // ',Flat no,Mobile'.
        if (this.mode.equals(Common.FLAG_MODE_NEW) && this.uname.equals("")) {
            isvalid = false;
            errmsg = errmsg + "User Name";
        }
        if (this.uflatno.equals("")) {
            isvalid = false;
            errmsg = errmsg + ",Flat no";
        }
        if (this.umobile.equals("")) {
            isvalid = false;
            errmsg = errmsg + ",Mobile";
        }
        if (this.urestypeid <= 0) {
            isvalid = false;
            errmsg = errmsg + ",User Type";
        }
        // The as-of month must fall within the current April-March financial year
        int intsel_month = Integer.parseInt(Common.GetMonthNo(this.uasofmonth));
        boolean blncurrentmonth = false;
        // From month 4 onward, only months 4 through the current month of the current year pass.
        // In months 1-3, months up to the current one of this year pass, and so do months 4-12 of
        // last year. Example with current month 10 of year Y: month 6 of Y passes and month 2 of Y
        // fails. With current month 2: month 11 of Y-1 passes and month 3 of Y fails.
        if (this.chk_currentmonth >= 4) {
            if (Integer.parseInt(this.uasofyear) == this.chk_currentyr && intsel_month > 3 && intsel_month <= this.chk_currentmonth) {
                blncurrentmonth = true;
            }
        } else if (this.chk_currentmonth > 3) {
            blncurrentmonth = false;
        } else if ((Integer.parseInt(this.uasofyear) == this.chk_currentyr && intsel_month <= this.chk_currentmonth) || (Integer.parseInt(this.uasofyear) == this.chk_currentyr - 1 && intsel_month >= 4)) {
            blncurrentmonth = true;
        }
        if (!blncurrentmonth) {
            isvalid = false;
            errmsg = errmsg + " Outstanding asof should be within current Financial Year";
        }
        String advmsg = "";
        // A negative amount is rejected only while the field is enabled; a negative amount loaded
        // from the server locks the field, so it is sent again unchanged.
        if (!(uamt.equals("") || Double.parseDouble(uamt) >= 0.0d || !((EditText) findViewById(R.id.etuseroutstandingval)).isEnabled())) {
            isvalid = false;
            advmsg = " Advance outstanding set up is Not Allowed";
        }
        String logeduser = this.sp.getString(Common.SP_LOGGED_USER, "");
        Log.d("MM:", logeduser);
        Gson gson = new Gson();
        User storeduser = (User) gson.fromJson(logeduser, User.class);
        if (this.selectedRole.RoleCode == 1 && (this.selecteduser == null || storeduser.UserID != this.selecteduser.UserID)) {
            this.blngotologin = true;
        }
        MoreFieldsModel mfm = new MoreFieldsModel();
        mfm.WingBlock = Common.FormatString(((EditText) findViewById(R.id.etuserwing)).getText());
        mfm.Floor = Common.FormatString(((EditText) findViewById(R.id.etuserfloor)).getText());
        mfm.FlatType = Common.FormatString(((EditText) findViewById(R.id.etuserflattype)).getText());
        mfm.Sqft = Common.FormatString(((EditText) findViewById(R.id.etusersqft)).getText());
        mfm.OtherMember1 = Common.FormatString(((EditText) findViewById(R.id.etothermember1)).getText());
        mfm.OtherMember2 = Common.FormatString(((EditText) findViewById(R.id.etothermember2)).getText());
        // An unchecked box leaves MaintenanceDisabled at the new model's default.
        if (((CheckBox) findViewById(R.id.chkusermaintenancedisabled)).isChecked()) {
            mfm.MaintenanceDisabled = true;
        }
        this.strmorefields = gson.toJson(mfm);
        EditText etentryfee = (EditText) findViewById(R.id.et_user_entryfee);
        // An empty box keeps the current entryfee, which starts as "0".
        if (!(etentryfee.getText() == null || etentryfee.getText().toString().equals(""))) {
            this.entryfee = etentryfee.getText().toString();
        }
        Log.e("MM", "isvalid-" + isvalid);
        if (isvalid) {
            Log.d("MM ba", this.ba1);
            Integer maxu = Integer.valueOf(this.sp.getInt(Common.SP_MAX_USER, 0));
            Integer totu = Integer.valueOf(this.sp.getInt(Common.SP_TOT_REG_USER, 0));
            // In new mode the stored registered count must be below the stored maximum; for
            // example 49 of 50 allows a save, while 50 of 50 shows the limit message. Edits skip
            // this check.
            if (!this.mode.equals(Common.FLAG_MODE_NEW) || totu.intValue() < maxu.intValue()) {
                Log.e("MM", "rolech-" + this.selectedRole.RoleCode + "~" + this.oldrolecode);
                // No confirmation is needed when the chosen role code is not 1, or when the user
                // already had code 1. Moving anyone else to code 1, including a new user whose
                // oldrolecode is 0, needs fewer than two existing administrators.
                if (this.selectedRole.RoleCode != 1 || this.oldrolecode == 1) {
                    new SaveUserOperation().execute(this.ba1);
                } else if (CheckAdminNos() < 2) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    View inflatedView = this.commoninflater.inflate(R.layout.layout_alert, null);
                    ((TextView) inflatedView.findViewById(R.id.tvalert)).setText("Are you sure to change Role to Administrator?");
                    final Button btnaction = (Button) inflatedView.findViewById(R.id.btnalertok);
                    btnaction.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Disabled on the first tap so one confirmation starts one save; the
                            // alert stays up until the save result moves the screen on.
                            btnaction.setEnabled(false);
                            new SaveUserOperation().execute(ManageUserActivity.this.ba1);
                        }
                    });
                    ((Button) inflatedView.findViewById(R.id.btnalertcancel)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ManageUserActivity.this.alertDialog.dismiss();
                        }
                    });
                    alertDialogBuilder.setView(inflatedView);
                    this.alertDialog = alertDialogBuilder.create();
                    this.alertDialog.show();
                    this.alertDialog.getWindow().setLayout(-1, -2);
                } else {
                    AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
                    View inflatedView2 = this.commoninflater.inflate(R.layout.layout_alert, null);
                    ((TextView) inflatedView2.findViewById(R.id.tvalert)).setText("More than 2 Admins are not allowed.");
                    ((Button) inflatedView2.findViewById(R.id.btnalertcancel)).setVisibility(View.GONE);
                    ((Button) inflatedView2.findViewById(R.id.btnalertok)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ManageUserActivity.this.alertDialog.dismiss();
                        }
                    });
                    alertDialogBuilder2.setView(inflatedView2);
                    this.alertDialog = alertDialogBuilder2.create();
                    this.alertDialog.show();
                    this.alertDialog.getWindow().setLayout(-1, -2);
                }
            } else {
                TextView tvmsg = (TextView) findViewById(R.id.tvsplmsg);
                tvmsg.setText("Your subscribed max users met! For additional users contact Service provider.");
            }
        } else {
            Log.e("MM: ", "Fill_all_mandatory_fields" + errmsg);
            AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(this);
            View inflatedView3 = this.commoninflater.inflate(R.layout.layout_alert, null);
            TextView textView = (TextView) inflatedView3.findViewById(R.id.tvalert);
            // errmsg takes precedence over advmsg, so the advance message shows only when no field
            // is missing.
            if (!errmsg.equals("")) {
                textView.setText("Missing value -" + errmsg);
            } else {
                textView.setText(advmsg);
            }
            ((Button) inflatedView3.findViewById(R.id.btnalertok)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ManageUserActivity.this.alertDialog.dismiss();
                }
            });
            ((Button) inflatedView3.findViewById(R.id.btnalertcancel)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ManageUserActivity.this.alertDialog.dismiss();
                }
            });
            alertDialogBuilder3.setView(inflatedView3);
            this.alertDialog = alertDialogBuilder3.create();
            this.alertDialog.show();
            this.alertDialog.getWindow().setLayout(-1, -2);
        }
    }
}
