/*
 * Collects a complaint for the logged-in user's housing id and submits it over SOAP. On start it
 * fetches the complaint titles in the background, then fills a title spinner and a custom
 * pick-list dialog from them; the date defaults to today and can be changed in a date-picker
 * dialog. Saving checks the title and description, reads the user from JSON in shared preferences,
 * and posts housing id, description, date, user id and title id to SaveComplaint on a background
 * task. A SUCCESS reply can carry a phone number that gets the description by SMS, and then the
 * notice board opens in complaint mode. The fields strdesc, selDate and seltitleid are set on the
 * UI thread before the save task starts, and the task reads them.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AddComplaintActivity extends MainActivity implements OnClickListener {
    /**
     * Read from default shared preferences in onCreate; it is 0 when nothing is stored, and both
     * SOAP calls send it as housingid.
     */
    int loggedhousingid=0;
    LayoutInflater commoninflater;
    /**
     * strdesc is captured in savecomplaint and read later by the save task and by the SMS body, so
     * it must be set before the task starts.
     */
    String strdesc,loggedmob;
    /**
     * Starts as today in onCreate and is replaced when the date dialog's set button is pressed;
     * the save task formats it for the request.
     */
    Date selDate;
    /**
     * One dialog is reused for picking titles: populateDialog sets its content once titles arrive,
     * and the spinner's touch handler shows it.
     */
    Dialog dialog;
    SharedPreferences sp;
    String selectedDate;
    int month,day,year;
    private static final String SOAP_ACTION = "http://tempuri.org/SaveComplaint";
    private static final String METHOD_NAME = "SaveComplaint";
    private static final String SOAP_ACTION_GET = "http://tempuri.org/GetComplaintTitleList";
    private static final String METHOD_NAME_GET = "GetComplaintTitleList";
    String paymentdate;
    /**
     * Holds the date dialog that is showing; its buttons dismiss it through this field, so each
     * opencalendar call reassigns it.
     */
    AlertDialog alertDL;
    /**
     * lstTitle holds the titles as parsed from the server, while lstTitleforspin backs the spinner
     * with the same titles after a "Select" entry of id 0, so a title's spinner position is one
     * more than its index in lstTitle.
     */
    List<ComplaintTitle> lstTitle = new ArrayList<ComplaintTitle>();
    List<ComplaintTitle> lstTitleforspin = new ArrayList<ComplaintTitle>();

    /**
     * Copied from the spinner's selected title in savecomplaint and sent as titleid.
     */
    int seltitleid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form is inflated into content_frame, which must already exist once super.onCreate
        // has run.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_addcomplaint, frameLayout);
        sp= PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid=sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);

        // Inflater used by populateDialog for the dialog heading and for each title row.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialog= new Dialog(this);
        // The title bar is removed so that the inflated heading view is the dialog's only header.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button btnsave=(Button)findViewById(R.id.btnSaveComplaint);
        btnsave.setOnClickListener(this);


        // The date field shows this default through Common.DateForDisplay until the user picks
        // another date.
        selDate = Common.DateToStringToDate(Calendar.getInstance().getTime());
        final EditText etdt= (EditText)findViewById(R.id.etcomplaintdate);
        etdt.setText(Common.DateForDisplay(selDate));
        etdt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                opencalendar();
            }
        });

        // the spinner opens the custom title dialog instead of its own dropdown
        Spinner spintitle = (Spinner) findViewById(R.id.spincomplainttitle);
        spintitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.show();
                // Returning true consumes the touch. Until the title fetch finishes, the dialog
                // has no content view set.
                return true;
            }
        });
        // The spinner has no adapter until this task's onPostExecute sets one.
        new FetchComplaintTitleListOperation().execute();
    }
    /**
     * Builds a fresh date dialog from calendarview on each call: the set button copies the picked
     * date into selDate and the date field, and the close button only dismisses.
     */
    private void opencalendar()
    {
        LayoutInflater li=LayoutInflater.from(this);
        View ly=li.inflate(R.layout.calendarview, null);
        final DatePicker dtpic=(DatePicker)ly.findViewById(R.id.dt);
        Button closeDate=(Button)ly.findViewById(R.id.btnclosedate);
        Button setDate=(Button)ly.findViewById(R.id.btnsetdate);
        setDate.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // DatePicker months are zero-based, as Calendar.set expects, so they pass straight
                // through; selectedDate keeps the zero-based month, so the seventh of March gives
                // "2 7, " followed by the year.
                month=dtpic.getMonth();
                day=dtpic.getDayOfMonth();
                year=dtpic.getYear();
                selectedDate=month+" "+day+", "+year;
                // Calendar.getInstance starts at the current moment, and set replaces only the
                // year, month and day, so the time of day stays that of the click.
                Calendar ca = Calendar.getInstance();
                ca.set(year, month, day);
                Log.d("MM ","Dt "+ca.getTime());

                // selDate goes through Common.DateToStringToDate, like the value from onCreate,
                // while the field shows the calendar time as it is.
                selDate=Common.DateToStringToDate(ca.getTime());
                EditText etdt=(EditText)findViewById(R.id.etcomplaintdate);
                etdt.setText(Common.DateForDisplay(ca.getTime()));
                alertDL.dismiss();
            }
        });
        closeDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDL.dismiss();
            }
        });

        AlertDialog.Builder alertDBL=new AlertDialog.Builder(this);
        alertDBL.setView(ly);
        alertDL=alertDBL.create();
        alertDL.show();
    }

    @Override
    public void onClick(View view)
    {
        // The activity is registered as the listener only on the save button; the other views use
        // their own anonymous listeners.
        if(view.getId()==R.id.btnSaveComplaint)
        {
            savecomplaint();
        }
    }

    /**
     * Validates the title and description, then hands the user id to SaveComplaintOperation.
     */
    private void savecomplaint()
    {
        Spinner sp=(Spinner)findViewById(R.id.spincomplainttitle);
        ComplaintTitle spt=(ComplaintTitle)sp.getSelectedItem();
        // The selected item is null while the spinner has no items, for example before the title
        // fetch has set its adapter. The "Select" entry is not null, so it passes here and sends
        // titleid 0.
        if(spt==null)
        {
            Toast.makeText(getApplicationContext(),"Not enough information to save",Toast.LENGTH_SHORT).show();
            return;
        }
        seltitleid=spt.ComplaintTitleId;

        EditText etdesc=(EditText)findViewById(R.id.etcomplaintdesc);
        strdesc=etdesc.getText().toString();
        // Only a description that is exactly "" stops the save, so text made of spaces still
        // passes; selDate is always set by onCreate.
        if(strdesc.equals(null) || strdesc.equals("") || selDate.equals(null) || selDate.equals(""))
            Toast.makeText(getApplicationContext(),"Not enough information to save",Toast.LENGTH_SHORT).show();
        else
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The user is stored as JSON under Common.SP_LOGGED_USER, and Gson maps it onto User
            // to get Mobile and UserID.
            String userjson=prefs.getString(Common.SP_LOGGED_USER, "");
            Log.d("MM:", userjson);
            Gson gson=new Gson();
            User logeduser=gson.fromJson(userjson, User.class);
            loggedmob=logeduser.Mobile;
            // The user id goes in as a String because the task's parameter type is String, and
            // doInBackground parses it back.
            new SaveComplaintOperation().execute(Integer.toString(logeduser.UserID));
        }

    }

    private class SaveComplaintOperation extends AsyncTask<String, Void, String>
    {
        int connstat;
        @Override
        protected String doInBackground(String... param)
        {
            String result="";
            Integer logeduser=Integer.parseInt(param[0]);

            // The request carries housingid, complaint, dt, complaintby and titleid, in that order
            // and each in Common.NAMESPACE.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo housingidPI = new PropertyInfo();
            housingidPI.setName("housingid");
            housingidPI.setValue(loggedhousingid);
            housingidPI.namespace=Common.NAMESPACE;
            request.addProperty(housingidPI);

            PropertyInfo complaintPI = new PropertyInfo();
            complaintPI.setName("complaint");
            complaintPI.setValue(String.valueOf(strdesc));
            complaintPI.namespace=Common.NAMESPACE;
            request.addProperty(complaintPI);

            // Month and day take two digits and the year four, so the seventh of March becomes
            // "03-07-" followed by the year.
            String strDt =new SimpleDateFormat("MM-dd-yyyy").format(selDate);
            PropertyInfo fromDatePI = new PropertyInfo();
            fromDatePI.setName("dt");
            fromDatePI.setValue(String.valueOf(strDt));
            fromDatePI.namespace=Common.NAMESPACE;
            request.addProperty(fromDatePI);

            PropertyInfo complaintbyPI = new PropertyInfo();
            complaintbyPI.setName("complaintby");
            complaintbyPI.setValue(logeduser);
            complaintbyPI.namespace=Common.NAMESPACE;
            request.addProperty(complaintbyPI);


            PropertyInfo titlePI = new PropertyInfo();
            titlePI.setName("titleid");
            titlePI.setValue(seltitleid);
            titlePI.namespace=Common.NAMESPACE;
            request.addProperty(titlePI);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet makes ksoap2 encode the envelope in the style that .NET SOAP services expect.
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try
            {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The reply must be a SoapPrimitive. A transport error or failed cast is caught
                // and printed, and result stays "".
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                result=response.toString();
                System.out.println("Response::" + response.toString());
            }
            catch (Exception e)
            {
                System.out.println("Error" + e);
            }
            return result;
        }
        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            try
            {
                // response is "status~admin number"
                String[] resp=s.split("~");
                // The length check guards resp[0]. An empty reply gives a single "" piece, so an
                // empty toast shows and the SUCCESS check fails.
                if(resp.length>0)
                {
                    s=resp[0];
                    Toast.makeText(getApplicationContext(),
                            s,
                            Toast.LENGTH_SHORT).show();
                }
                // The comparison ignores case, so a reply of "success~N" passes, and its second
                // piece N becomes the SMS destination.
                if(s.toUpperCase().equals("SUCCESS"))
                {
                    // The SMS is sent only when the reply has a second piece. Any other status
                    // leaves the user on the form after the toast.
                    if(resp.length>1)
                    {
                        SendComplaintToAdmin(resp[1]);
                    }
                    Intent ni=new Intent(getApplicationContext(),NoticeBoardActivity.class);
                    Bundle bd=new Bundle();
                    bd.putString("mode", Common.BRD_COMPLAINT_MODE);
                    ni.putExtras(bd);
                    startActivity(ni);
                    finish();
                }
            }
            catch(Exception e)
            {
                // An exception here, including one from sending the SMS, skips the remaining
                // steps, so the notice board does not open.
                Log.d("MM ",e.toString());
            }
        }
    }

    private class FetchComplaintTitleListOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... param) {
            String result = "";

            // The only property sent is housingid, in Common.NAMESPACE.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_GET);
            PropertyInfo housingidPI = new PropertyInfo();
            housingidPI.setName("housingid");
            housingidPI.setValue(loggedhousingid);
            housingidPI.namespace=Common.NAMESPACE;
            request.addProperty(housingidPI);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_GET, envelope);
                // On any failure result stays "", and onPostExecute then has no titles to parse.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                result = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }


            return result;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try
            {
                Log.d("MM", s);
                // The placeholder goes in first, so the spinner starts on "Select" at position 0.
                ComplaintTitle selTitle=new ComplaintTitle();
                selTitle.ComplaintTitleId = 0;
                selTitle.Title = "Select";
                lstTitleforspin.add(selTitle);

                Gson gson = new Gson();
                // Gson maps a JSON array onto a ComplaintTitle list. This replaces lstTitle, while
                // lstTitleforspin is appended to and never cleared.
                lstTitle = gson.fromJson(s, new TypeToken<ArrayList<ComplaintTitle>>() {}.getType());
                for(ComplaintTitle title : lstTitle)
                {
                    lstTitleforspin.add(title);
                }
                Log.d("MM", "cnt-" + lstTitleforspin.size());
                // The dialog gets lstTitle, which has no placeholder, so "Select" can't be picked
                // from the dialog.
                populateDialog(lstTitle);
                // ArrayAdapter labels each row with the ComplaintTitle's toString.
                ArrayAdapter<ComplaintTitle> adapter = new ArrayAdapter<ComplaintTitle>(getApplicationContext()
                        ,android.R.layout.simple_spinner_item,lstTitleforspin);
                Spinner spintitle = (Spinner) findViewById(R.id.spincomplainttitle);
                spintitle.setAdapter(adapter);
                // The spinner is made focusable in touch mode so that requestFocus can take
                // effect.
                spintitle.setFocusable(true);
                spintitle.setFocusableInTouchMode(true);
                spintitle.requestFocus();

            } catch (Exception e) {
                Log.d("MM ", "err-" + e.toString());
            }
        }
    }

    /**
     * Builds the title dialog as a scroll view holding a heading with a close button and one row
     * per title. Tapping a row moves the spinner to that title and closes the dialog.
     */
    private void populateDialog(List<ComplaintTitle> lstTitle) {
        final ScrollView sv=new ScrollView(getApplicationContext());
        final LinearLayout lyr=new LinearLayout(getApplicationContext());
        lyr.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Layout margins are in pixels, so this is a 10-pixel gap above the list.
        lp.topMargin=10;

        final View dialogview = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView sub=(TextView)dialogview.findViewById(R.id.dialogheading);
        sub.setText("Select Complaint Title");
        ImageButton dialogclose = (ImageButton)dialogview.findViewById(R.id.dialogclose);
        dialogclose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        lyr.addView(dialogview);
        for(final ComplaintTitle spt : lstTitle)
        {
            final View v=commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView val=(TextView)v.findViewById(R.id.tvspinitem);
            val.setText(spt.Title);
            val.setTag(spt);
            ImageView iv=(ImageView)v.findViewById(R.id.ivicon);
            // Title rows show text only, so the row layout's icon is hidden.
            iv.setVisibility(View.GONE);
            val.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    ComplaintTitle spt=(ComplaintTitle)val.getTag();
                    // The tag holds the same object that was added to lstTitleforspin, so indexOf
                    // returns its spinner position: the first title in the dialog maps to position
                    // 1.
                    int pos= lstTitleforspin.indexOf(spt);
                    Spinner sp=(Spinner)findViewById(R.id.spincomplainttitle);
                    sp.setSelection(pos);
                    dialog.dismiss();
                }
            });
            lyr.addView(v);
        }

        lyr.setLayoutParams(lp);
        sv.addView(lyr);
        sv.setBackgroundColor(getResources().getColor(R.color.background));
        // The dialog window is set to the display's full width in pixels.
        Display display = getWindowManager().getDefaultDisplay();
        int dwidth = display.getWidth();
        dialog.setContentView(sv);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = dwidth;

        window.setAttributes(layoutParams);

    }

    /**
     * msg is the destination number from the save reply, and the body is strdesc. The null intents
     * mean no sent or delivery result comes back.
     */
    private void SendComplaintToAdmin(String msg) {
        String ph=msg;

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(ph, null, strdesc, null, null);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes this activity, and the notice board is then started in
        // complaint mode.
        super.onBackPressed();
        Intent ni=new Intent(getApplicationContext(),NoticeBoardActivity.class);
        Bundle bd=new Bundle();
        bd.putString("mode", Common.BRD_COMPLAINT_MODE);
        ni.putExtras(bd);
        startActivity(ni);
        finish();
    }
}
