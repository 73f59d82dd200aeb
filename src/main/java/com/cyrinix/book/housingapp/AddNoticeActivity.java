/*
 * Collects a notice's title, description and date and posts them to the SaveNotice SOAP method on
 * a background task, with a progress dialog shown while it runs. The date defaults to today and
 * can be changed in a date-picker dialog; savenotice refuses an empty title or description. The
 * task reads loggedhousingid, strtitle, strdesc and selDate, which are set on the UI thread before
 * it starts. On a reply that passes its checks it opens the notice board in notice mode, and Back
 * returns there as well.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AddNoticeActivity extends MainActivity implements OnClickListener {
    /**
     * Read from default shared preferences; it is 0 when none is stored, and it is sent as
     * housingid.
     */
    int loggedhousingid=0;
    /**
     * Captured from the form in savenotice and read by SaveNoticeOperation.
     */
    String strdesc,strtitle;
    /**
     * Starts as today and is replaced when the date dialog's set button is pressed.
     */
    Date selDate;
    SharedPreferences sp;
    String selectedDate;
    int month,day,year;
    private static final String SOAP_ACTION = "http://tempuri.org/SaveNotice";
    private static final String METHOD_NAME = "SaveNotice";
    String paymentdate;
    AlertDialog alertDL;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_addnotice, frameLayout);
        sp= PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid=sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);


        Button btnsave=(Button)findViewById(R.id.btnSaveNotice);
        btnsave.setOnClickListener(this);

        // The date field shows this default through Common.DateForDisplay until another date is
        // picked.
        selDate = Common.DateToStringToDate(Calendar.getInstance().getTime());
        final EditText etdt= (EditText)findViewById(R.id.etnoticedate);
        etdt.setText(Common.DateForDisplay(selDate));
        etdt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                opencalendar();
            }
        });
    }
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
                // Months are zero-based in both DatePicker and Calendar.set, so they pass straight
                // through.
                month=dtpic.getMonth();
                day=dtpic.getDayOfMonth();
                year=dtpic.getYear();
                selectedDate=month+" "+day+", "+year;
                Calendar ca = Calendar.getInstance();
                ca.set(year, month, day);
                Log.d("MM ","Dt "+ca.getTime());

                selDate=Common.DateToStringToDate(ca.getTime());
                EditText etdt=(EditText)findViewById(R.id.etnoticedate);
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
        if(view.getId()==R.id.btnSaveNotice)
        {
            savenotice();
        }
    }

    private void savenotice()
    {
        EditText ettitle=(EditText)findViewById(R.id.etnoticetitle);
        strtitle=ettitle.getText().toString();

        EditText etdesc=(EditText)findViewById(R.id.etnoticedesc);
        strdesc=etdesc.getText().toString();
        // Only text that is exactly "" is rejected, so a title or description of spaces passes;
        // selDate is set in onCreate.
        if(strdesc.equals(null) || strdesc.equals("") || selDate.equals(null) || selDate.equals("") || strtitle.equals(null) || strtitle.equals(""))
            Toast.makeText(getApplicationContext(),"Not enough information to save",Toast.LENGTH_SHORT).show();
        else
        {
            // No arguments are passed; the task reads the activity's fields directly.
            new SaveNoticeOperation().execute();
        }

    }

    private class SaveNoticeOperation extends AsyncTask<String, Void, String>
    {
        /**
         * A new task is made for each save, so this starts at 0. It becomes -1 only when the SOAP
         * call throws, and onPostExecute reads it to show the failure toast.
         */
        int connstat;
        @Override
        protected String doInBackground(String... param)
        {
            String result="";

            // The properties sent are housingid, msg, title and dt, in that order and each in
            // Common.NAMESPACE.
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo housingidPI = new PropertyInfo();
            housingidPI.setName("housingid");
            housingidPI.setValue(loggedhousingid);
            housingidPI.namespace=Common.NAMESPACE;
            request.addProperty(housingidPI);

            PropertyInfo msgPI = new PropertyInfo();
            msgPI.setName("msg");
            msgPI.setValue(String.valueOf(strdesc));
            msgPI.namespace=Common.NAMESPACE;
            request.addProperty(msgPI);

            PropertyInfo titlePI = new PropertyInfo();
            titlePI.setName("title");
            titlePI.setValue(String.valueOf(strtitle));
            titlePI.namespace=Common.NAMESPACE;
            request.addProperty(titlePI);

            // Month and day take two digits and the year four, such as "03-07-" followed by the
            // year for the seventh of March.
            String strDt =new SimpleDateFormat("MM-dd-yyyy").format(selDate);
            PropertyInfo fromDatePI = new PropertyInfo();
            fromDatePI.setName("dt");
            fromDatePI.setValue(String.valueOf(strDt));
            fromDatePI.namespace=Common.NAMESPACE;
            request.addProperty(fromDatePI);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try
            {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                result=response.toString();
                System.out.println("Response::" + response.toString());
            }
            catch (Exception e)
            {
                System.out.println("Error" + e);
                connstat=-1;
            }
            // On a transport failure this is empty, and onPostExecute tells the user the notice was
            // not saved.
            return result;
        }
        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            try {
                Log.d("MM", "add notice - " + s);
                // The braces are stripped and the text is split on colons, so "{id:abcdef}"
                // becomes ["id", "abcdef"].
                s = s.replace("{", "").replace("}", "");
                String[] sres = s.split(":");
                if(sres.length>1)
                {
                    String val = sres[1];
                    // The second piece counts as success only when it is longer than five
                    // characters: "abcdef" (6) opens the notice board, while "12345" leaves the
                    // user on the form with no message.
                    if (val.length() > 5) {
                        Toast.makeText(getApplicationContext(),
                                "Notification Sent",
                                Toast.LENGTH_SHORT).show();
                        Intent ni = new Intent(getApplicationContext(), NoticeBoardActivity.class);
                        Bundle bd = new Bundle();
                        bd.putString("mode", Common.BRD_NOTICE_MODE);
                        ni.putExtras(bd);
                        startActivity(ni);
                        finish();
                    }
                }
            } catch (Exception e) {
                Log.d("MM ", e.toString());
            }
            // Only a transport exception triggers this toast; a reply that fails the checks above
            // shows nothing.
            if (connstat != 0)
                Toast.makeText(getApplicationContext(), "Notice could not be saved", Toast.LENGTH_SHORT).show();
            // Every path through this method closes the progress dialog, after any navigation.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // comPDialog comes from the superclass; it is shown here, before doInBackground runs,
            // and dismissed in onPostExecute.
            comPDialog = ProgressDialog.show(AddNoticeActivity.this, "", "Please wait...", true);
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes this activity, and the notice board is then opened in
        // notice mode.
        super.onBackPressed();
        Intent ni=new Intent(getApplicationContext(),NoticeBoardActivity.class);
        Bundle bd=new Bundle();
        bd.putString("mode", Common.BRD_NOTICE_MODE);
        ni.putExtras(bd);
        startActivity(ni);
        finish();
    }
}
