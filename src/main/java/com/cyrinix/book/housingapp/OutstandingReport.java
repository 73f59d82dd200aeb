/*
 * Shows, for a chosen month and year, each member's outstanding amount as returned by a SOAP
 * service, and lets the user download the server's report PDF or a per-member invoice through the
 * system DownloadManager. onCreate builds the month and year pickers, then either restores a month
 * and year saved in preferences (extra "back" equal to 1) or uses the current month, and starts
 * FetchOutReportOperation. That task reads monthno, yearno and loggedhousingid from fields and
 * hands the JSON reply to populateReport, which rebuilds the row views and the PDF table and
 * stores the report URL that CreatePDF later downloads.
 */
package com.cyrinix.book.housingapp;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * Generates Outstanding Report on amount to be paid for each month
 */
public class OutstandingReport extends MainActivity implements View.OnClickListener {
    private static final String METHOD_NAME = "GetOutstandingReport";
    private static final String SOAP_ACTION = "http://tempuri.org/GetOutstandingReport";
    private static final String METHOD_NAME_DOWN_INVOICE = "GenerateInvoice";
    private static final String SOAP_ACTION_DOWN_INVOICE = "http://tempuri.org/GenerateInvoice";
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Month name as shown in the spinner and the year as text; set before each fetch and saved to
     * preferences when leaving for another screen or downloading the PDF.
     */
    String monthname,yearno;
    /**
     * Month number from Common.GetMonthNo, sent to the service as the "month" parameter.
     */
    String monthno;
    SharedPreferences sp;
    /**
     * Housing id from preferences, 0 when none was stored; sent with every service call.
     */
    int loggedhousingid = 0;
    LayoutInflater commoninflater;
    /**
     * Rows parsed by populateReport are appended here.
     */
    List<RptOustanding> lstreport=new ArrayList<RptOustanding>();
    /**
     * Container for the report rows; child 0 is kept across refreshes and rows are inserted after
     * it.
     */
    LinearLayout linearLayout;
    /**
     * Built as monthno, day and year joined by hyphens, with the day being 01 for the start and
     * the month's last day for the end.
     */
    String startdate,enddate;
    private File pdfFile;
    /**
     * Four columns with relative widths 1:2:2:2, one row per member added by CreatePDFTable.
     */
    PdfPTable table = new PdfPTable(new float[] { 1, 2, 2, 2});
    Dialog dialogmonth,dialogyear;
    List<String> lstmonthforspin;
    List<String> lstyearforspin;
    /**
     * pdffilename holds the report URL from the service's "pdffilename" field; downfilename is the
     * local file name for the next invoice download.
     */
    String pdffilename="",downfilename="";

    /**
     * Ordering matters: populateDropdowns fills lstmonthforspin and lstyearforspin before
     * GetReportOnLoad or GetReportInitial looks up spinner positions in them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.content_frame);
        // Inflates into content_frame, a container that the parent activity's layout provides.
        getLayoutInflater().inflate(R.layout.rpt_outstanding, frameLayout);
        commoninflater = (LayoutInflater) this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid=sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);
        linearLayout=(LinearLayout)findViewById(R.id.linlistout);
        // Hidden until a report arrives; populateReport makes it visible again.
        linearLayout.setVisibility(View.INVISIBLE);

        Button btnhave = (Button)findViewById(R.id.btnOutstandingRpt);
        btnhave.setOnClickListener(this);
        Button btnclose = (Button)findViewById(R.id.btnOutstandingRptClose);
        btnclose.setOnClickListener(this);
        Button btnpdf = (Button)findViewById(R.id.btnOutstandingRptPdf);
        btnpdf.setOnClickListener(this);

        dialogmonth = new Dialog(this);
        dialogmonth.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinmonth=(Spinner)findViewById(R.id.spinorptmonth);
        // Returning true consumes the touch, so the spinner's own dropdown never opens and the
        // custom month dialog is shown instead.
        spinmonth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogmonth.show();
                return true;
            }
        });

        dialogyear = new Dialog(this);
        dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinyear=(Spinner)findViewById(R.id.spinorptyear);
        // Same as the month spinner: the touch opens the year dialog instead of the spinner's
        // dropdown.
        spinyear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogyear.show();
                return true;
            }
        });

        populateDropdowns();
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            // getInt yields 0 when "back" is absent, so only a value of exactly 1 restores the
            // saved month and year.
            int mode= extras.getInt("back");
            if(mode==1) {
                GetReportOnLoad();
            }
            else{
                GetReportInitial();
            }
        }
        else{
            GetReportInitial();
        }
    }

    /**
     * Restores the month and year saved before this screen was left, selects them in the spinners
     * and fetches the report for them.
     */
    public void GetReportOnLoad(){
        //restore the month and year saved before leaving this screen
        monthname = sp.getString(Common.SP_PMT_FOR_MONTH, "");
        yearno = sp.getString(Common.SP_PMT_FOR_YEAR, "");
        Log.d("MM: ","back m-"+monthname+",y-"+yearno);
        // A saved value that is not in the list gives indexOf a result of -1.
        int monthspinpos = lstmonthforspin.indexOf(monthname);
        Spinner spinmonth=(Spinner)findViewById(R.id.spinorptmonth);
        spinmonth.setSelection(monthspinpos);
        int yearspinpos = lstyearforspin.indexOf(yearno);
        Spinner spinyear=(Spinner)findViewById(R.id.spinorptyear);
        spinyear.setSelection(yearspinpos);
        // Clears the saved keys right after reading them, so the month and year are restored once
        // and a later ordinary start falls back to the current month.
        SharedPreferences.Editor editor1 = sp.edit();
        editor1.putString(Common.SP_PMT_FOR_MONTH, "");
        editor1.putString(Common.SP_PMT_FOR_YEAR, "");
        editor1.commit();
        // Runs the fetch when either value is non-empty.
        if (!monthname.equals("") || !yearno.equals("")) {
            monthno = Common.GetMonthNo(monthname);
            startdate = monthno+"-" + "01-" + yearno;
            enddate = monthno+"-" + Common.GetLastDayofMonth(monthno, yearno) + "-" + yearno;
            FetchOutReportOperation runner1 = new FetchOutReportOperation();
            runner1.execute();
        }
    }

    /**
     * Selects the current month and year in the spinners and fetches that month's report.
     */
    public void GetReportInitial(){
        //get report initially for the current month and year
        Calendar calendar =  Calendar.getInstance();
        Common.DateToStringToDate(calendar.getTime());
        // "MMMM" gives the full month name in the default locale; indexOf finds it only if
        // Common.getMonthList uses the same spelling.
        monthname =  new SimpleDateFormat("MMMM").format(calendar.getTime());
        yearno =  new SimpleDateFormat("yyyy").format(calendar.getTime());
        int monthspinpos = lstmonthforspin.indexOf(monthname);
        Spinner spinmonth=(Spinner)findViewById(R.id.spinorptmonth);
        spinmonth.setSelection(monthspinpos);
        int yearspinpos = lstyearforspin.indexOf(yearno);
        Spinner spinyear=(Spinner)findViewById(R.id.spinorptyear);
        spinyear.setSelection(yearspinpos);
        // Both strings come from date formatting and are never empty, so on this path the fetch
        // always starts.
        if (!monthname.equals("") || !yearno.equals("")) {
            monthno = Common.GetMonthNo(monthname);
            startdate = monthno+"-" + "01-" + yearno;
            enddate = monthno+"-" + Common.GetLastDayofMonth(monthno, yearno) + "-" + yearno;
            FetchOutReportOperation runner1 = new FetchOutReportOperation();
            runner1.execute();
        }
    }

    /**
     * The spinners get the full lists, including the "Select" placeholder, while the dialogs list
     * only real months and years. A tap in a dialog looks up its text in the full list, so the
     * position it sets on the spinner counts the placeholder too.
     */
    private void populateDropdowns(){
        List<String> lstmonths=new ArrayList<String>();
        List<String> lstyears=new ArrayList<String>();

        lstmonthforspin = Common.getMonthList();
        for(String a:lstmonthforspin){ if(!a.equals("Select")){lstmonths.add(a);}}
        lstyearforspin = Common.getYearList();
        for(String a:lstyearforspin){ if(!a.equals("Select")){lstyears.add(a);}}

        populateMonthDialog(lstmonths);
        ArrayAdapter spinadapter1 = new ArrayAdapter(this,R.layout.spin_layout,lstmonthforspin);
        Spinner spinmonth=(Spinner)findViewById(R.id.spinorptmonth);
        spinmonth.setAdapter(spinadapter1);

        populateYearDialog(lstyears);
        ArrayAdapter spinadapter2 = new ArrayAdapter(this,R.layout.spin_layout,lstyearforspin);
        Spinner spinyear=(Spinner)findViewById(R.id.spinorptyear);
        spinyear.setAdapter(spinadapter2);
    }

    /**
     * Builds the month dialog: a heading with a close button, then one tappable row per month
     * inside a scroll view.
     */
    private void populateMonthDialog(List<String> lstspinitems){

        ScrollView scrollView = new ScrollView(this.getApplicationContext());
        LinearLayout linearLayout = new LinearLayout(this.getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParam.topMargin=10;

        final View itemheader = commoninflater.inflate(R.layout.layout_dialogheading,null);
        TextView tvdheading=(TextView)itemheader.findViewById(R.id.dialogheading);
        tvdheading.setText("Select Month");
        ImageButton ibdialogclose= (ImageButton)itemheader.findViewById(R.id.dialogclose);
        ibdialogclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogmonth.dismiss();
            }
        });
        linearLayout.addView(itemheader);

        for(String month:lstspinitems){
            final View itemView = commoninflater.inflate(R.layout.common_spinitem,null);
            final TextView tvitem = (TextView)itemView.findViewById(R.id.tvspinitem);
            tvitem.setText(month);
            // The tag carries the month text that the click handler looks up.
            tvitem.setTag(month);
            ImageView ivicon = (ImageView)itemView.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = (String)tvitem.getTag();
                    // The index is taken in lstmonthforspin, the list that backs the spinner, so
                    // it matches the spinner's positions even though the dialog leaves out
                    // "Select".
                    int monthspinpos = lstmonthforspin.indexOf(code);
                    Spinner spinmonth=(Spinner)findViewById(R.id.spinorptmonth);
                    spinmonth.setSelection(monthspinpos);
                    dialogmonth.dismiss();
                }
            });
            linearLayout.addView(itemView);
        }
        linearLayout.setLayoutParams(linearLayoutParam);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        // Sets the dialog window width to the full display width.
        Display display =  getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        dialogmonth.setContentView(scrollView);
        Window window = dialogmonth.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }

    /**
     * Builds the year dialog. It is laid out like the month dialog, and a tapped row sets the year
     * spinner's position.
     */
    private void populateYearDialog(List<String> lstspinitems){

        ScrollView scrollView = new ScrollView(this.getApplicationContext());
        LinearLayout linearLayout = new LinearLayout(this.getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParam.topMargin=10;

        final View itemheader = commoninflater.inflate(R.layout.layout_dialogheading,null);
        TextView tvdheading=(TextView)itemheader.findViewById(R.id.dialogheading);
        tvdheading.setText("Select Year");
        ImageButton ibdialogclose= (ImageButton)itemheader.findViewById(R.id.dialogclose);
        ibdialogclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogyear.dismiss();
            }
        });
        linearLayout.addView(itemheader);

        for(String year:lstspinitems){
            final View itemView = commoninflater.inflate(R.layout.common_spinitem,null);
            final TextView tvitem = (TextView)itemView.findViewById(R.id.tvspinitem);
            tvitem.setText(year);
            tvitem.setTag(year);
            ImageView ivicon = (ImageView)itemView.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = (String)tvitem.getTag();
                    // The position is taken in lstyearforspin, the list that backs the year
                    // spinner.
                    int yearspinpos = lstyearforspin.indexOf(code);
                    Spinner spinyear=(Spinner)findViewById(R.id.spinorptyear);
                    spinyear.setSelection(yearspinpos);
                    dialogyear.dismiss();
                }
            });
            linearLayout.addView(itemView);
        }
        linearLayout.setLayoutParams(linearLayoutParam);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        Display display =  getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        dialogyear.setContentView(scrollView);
        Window window = dialogyear.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }

    /**
     * The report button fetches only when both spinners hold a real value, the PDF button
     * downloads the last fetched report, and the close button returns to the dashboard and ends
     * this activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOutstandingRpt:
                String selmonth=((Spinner)findViewById(R.id.spinorptmonth)).getSelectedItem().toString();
                String selyear=((Spinner)findViewById(R.id.spinorptyear)).getSelectedItem().toString();
                Log.d("MM ","m "+selmonth+" y -"+selyear);
                // A "Select" placeholder in either spinner shows a toast and does not fetch.
                if(selmonth!=null && !selmonth.equals("Select") && selyear!=null && !selyear.equals("Select"))
                    GetReport();
                else
                    Toast.makeText(OutstandingReport.this, "Provide search criteria", Toast.LENGTH_LONG).show();
                break;
            case R.id.btnOutstandingRptPdf:
                CreatePDF();
                break;
            case R.id.btnOutstandingRptClose:
                startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
                finish();
                break;
        }
    }

    /**
     * Saves the shown month and year under the keys GetReportOnLoad reads, then queues the
     * server's report PDF for download to the public Downloads folder.
     */
    private void CreatePDF() {
        Document doc = new Document();
        try{
            //save month and year
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(Common.SP_PMT_FOR_MONTH, monthname);editor.putString(Common.SP_PMT_FOR_YEAR, yearno);
            editor.commit();

            // Month name and year are appended with no separator, followed by ".pdf".
            String filename = "outstandingreport"+monthname+yearno+".pdf";
            // pdffilename is reset to empty at the start of populateReport and set only from a
            // parsed reply. An empty or non-HTTP value makes the DownloadManager request
            // constructor throw, and the catch below shows the toast.
            downloadfile2(pdffilename,filename);

        }catch (Exception e){
            Toast.makeText(OutstandingReport.this, "Report not available to download", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads the spinner selections into the fields that the background task reads, then starts the
     * fetch only when isInternetOn reports a connection.
     */
    public void GetReport(){
        monthname=((Spinner)findViewById(R.id.spinorptmonth)).getSelectedItem().toString();
        yearno=((Spinner)findViewById(R.id.spinorptyear)).getSelectedItem().toString();
        monthno = Common.GetMonthNo(monthname);
        if(isInternetOn()){
            FetchOutReportOperation runner0 = new FetchOutReportOperation();
            runner0.execute();
            }
        else
            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
    }

    /**
     * Calls GetOutstandingReport off the UI thread. A modal progress dialog stays up from
     * onPreExecute until onPostExecute has rendered the result.
     */
    private class FetchOutReportOperation extends AsyncTask<String, Void, String> {
        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(OutstandingReport.this, "", "Please wait...", true);
        }

        /**
         * The args are ignored; the request is built from loggedhousingid, monthno and yearno, so
         * these fields must be set before execute.
         */
        protected String doInBackground(String... args) {
            String res="";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo pi=new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            Log.e("MM : ","month -"+monthno+"~"+yearno);
            PropertyInfo pimonth=new PropertyInfo();
            pimonth.setName("month");
            // Month and year go out as strings, while housingid goes out as an int.
            pimonth.setValue(String.valueOf(monthno));
            pimonth.namespace = Common.NAMESPACE;
            request.addProperty(pimonth);

            PropertyInfo piyear=new PropertyInfo();
            piyear.setName("year");
            piyear.setValue(String.valueOf(yearno));
            piyear.namespace = Common.NAMESPACE;
            request.addProperty(piyear);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Makes ksoap2 format the request in the style that .NET web services expect.
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                // Invoke webservice
               httpTransport.call(SOAP_ACTION, envelope);
               // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res=response.toString();
                System.out.println("Response::"+response.toString());
            } catch (Exception e) {
                System.out.println("Error"+e);
                Log.e("MM","outerr-"+e.toString());
            }
            return res;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Renders before dismissing, so the progress dialog covers the rebuild of the list.
            populateReport(result);
            comPDialog.dismiss();
        }
    }

    /**
     * Parses the JSON reply and rebuilds the on-screen list, the total and the PDF table. The
     * reply needs "total", "pdffilename" and a "user" array; "fbsmonth" and "fbsyear" default to
     * 0.
     */
    private void populateReport(String result){
        Log.e("MM","resout-"+result);
        // A fresh table on each refresh keeps rows from earlier fetches out of it.
        table  = new PdfPTable(new float[] { 1, 2, 2, 2});
        // Cleared first, so a reply that fails to parse leaves no stale report URL for CreatePDF.
        pdffilename = "";
        TextView tvmsg = (TextView)findViewById(R.id.tvoutmsg);
        linearLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams linearLayoutParam = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParam.topMargin=20;

        int countChild =   linearLayout.getChildCount();
        Log.d("MM ","all views "+countChild);
        // Removes from the end down to index 1, keeping child 0. Going backwards keeps the
        // remaining indices valid. The first pass asks for index countChild, one past the last
        // child, gets null and skips it.
        for(int i= countChild;i>0;i--){
            View row =linearLayout.getChildAt(i);
            if(row!=null)
                linearLayout.removeViewAt(i);
        }

        JSONObject jobj;
        JSONArray jArray;
        JSONObject nodedetail;
        try {
            // An empty result from a failed call makes this throw. The exception is logged and
            // a message replaces the list and the total.
            jobj = new JSONObject((result));
            Log.e("MM: stat jobj - ",jobj.toString());
            final String totaloutamt = jobj.getString("total");
            pdffilename = jobj.getString("pdffilename");
            final int fbsmonthno=jobj.optInt("fbsmonth",0);
            final int fbsyear=jobj.optInt("fbsyear",0);
            Log.e("MM","pdf-"+pdffilename);
            jArray = jobj.getJSONArray("user");
            if(jArray.length()>0){
                for (int i = 0; i < jArray.length(); i++) {
                    nodedetail = jArray.getJSONObject(i);
                    Log.d("MM: stat node obj - ",nodedetail.toString());
                    final RptOustanding objrpt = new RptOustanding();
                    // "userid", "name" and "flat" are required and throw into the JSONException
                    // handler if missing; "amount" defaults to "0".
                    objrpt.userid = nodedetail.getInt("userid");
                    objrpt.username=nodedetail.getString("name");
                    objrpt.userflat=nodedetail.getString("flat");
                    objrpt.outstandingamountstr=nodedetail.optString("amount","0");
                    lstreport.add(objrpt);
                    Log.d("MM: added",objrpt.username+"~"+objrpt.userflat+"~"+objrpt.outstandingamount);

                    //DISPLAY ONSCREEN
                    final int outasofmonthno = Integer.parseInt(nodedetail.optString("asofmonth","0"));
                    final int outasofyear = Integer.parseInt(nodedetail.optString("asofyear","0"));
                    final View itemView = commoninflater.inflate(R.layout.reportlayout, null);
                    // Each row view's id is its position in the reply.
                    itemView.setId(i);
                    TextView tvslno = (TextView)itemView.findViewById(R.id.tvrlslno);
                    tvslno.setText(Integer.toString(i+1));
                    TextView tvname = (TextView)itemView.findViewById(R.id.tvrlname);
                    tvname.setTextColor(getResources().getColor(R.color.blue_link));
                    tvname.setTextSize(12);
                    tvname.setText(objrpt.username);
                    // Tapping a name saves the month and year under the keys GetReportOnLoad
                    // reads, then opens that member's payment history and ends this activity.
                    tvname.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString(Common.SP_PMT_FOR_MONTH, monthname);editor.putString(Common.SP_PMT_FOR_YEAR, yearno);
                            editor.commit();
                            Log.d("MM:","saved to sp - "+monthname+", "+yearno);
                            Intent launchpayment = new Intent(getApplicationContext(), UserPaymentHistoryActivity.class);
                            Bundle extras = new Bundle();
                            extras.putInt("userid", objrpt.userid);
                            extras.putString("ownername",objrpt.username);
                            extras.putString("mode","outrpt");
                            launchpayment.putExtras(extras);
                            startActivity(launchpayment);
                            finish();
                        }
                    });
                    TextView tvflat = (TextView)itemView.findViewById(R.id.tvrlflat);
                    tvflat.setText(objrpt.userflat);
                    TextView tvoutstanding = (TextView)itemView.findViewById(R.id.tvrlamt);
                    tvoutstanding.setText(objrpt.outstandingamountstr);
                    TextView tvmonths = (TextView)itemView.findViewById(R.id.tvrldt);
                    tvmonths.setVisibility(View.GONE);
                    ImageButton btndown = (ImageButton)itemView.findViewById(R.id.btndownrpt);
                    // No invoice button when the row's as-of month and year equal fbsmonth and
                    // fbsyear. When all four fields are missing, all default to 0, so the button
                    // is hidden.
                    if(outasofmonthno==fbsmonthno && outasofyear==fbsyear)
                        btndown.setVisibility(View.GONE);
                    else{
                        Double amt= 0.0;
                        if(!objrpt.outstandingamountstr.contains("ADV"))
                            amt=Double.parseDouble(objrpt.outstandingamountstr);
                        if(amt>0){
                            btndown.setVisibility(View.VISIBLE);
                            btndown.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                   DownloadInvoice(objrpt.userid,outasofmonthno,outasofyear);
                                }
                            });
                        }
                        else{
                            btndown.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Offset by one because child 0 is kept in front of the rows.
                    linearLayout.addView(itemView, i+1, linearLayoutParam);
                    //ADD TO PDF TABLE
                    CreatePDFTable(objrpt,i+1);
                }
                TextView tvouttot=(TextView)findViewById(R.id.tvouttot);
                // For example, a total of "4500" shows as "Total :    Rs. 4500".
                String total="Total :    Rs. "+totaloutamt;
                tvouttot.setText(total);tvouttot.setVisibility(View.VISIBLE);
                tvmsg.setVisibility(View.GONE);
            }
            else{
                tvmsg.setText("No record found");tvmsg.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.INVISIBLE);
                TextView tvouttot=(TextView)findViewById(R.id.tvouttot);
                tvouttot.setVisibility(View.INVISIBLE);
            }

        }catch (JSONException jex) {
            Log.e("MM","jex-"+jex.toString());
            tvmsg.setText("Unable to load report");tvmsg.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.INVISIBLE);
            findViewById(R.id.tvouttot).setVisibility(View.INVISIBLE);
        }catch (Exception ex){
            Log.e("MM","ex-"+ex.toString());
        }

    }

    /**
     * Calls GenerateInvoice for one member and queues the returned URL for download under
     * downfilename.
     */
    private class DownloadInvoiceOperation extends AsyncTask<String, Void, String> {
        int connstat;

        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(OutstandingReport.this, "", "Please wait...", true);
        }

        protected String doInBackground(String... args) {
            String result="";
            // Arguments come as strings in the order userid, as-of month, as-of year, and are
            // parsed back to ints.
            int userid = Integer.parseInt(args[0]);
            int asofmonthno = Integer.parseInt(args[1]);
            int asofyear = Integer.parseInt(args[2]);
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DOWN_INVOICE);

            PropertyInfo pihid=new PropertyInfo();
            pihid.setName("housingid");
            pihid.setValue(loggedhousingid);
            pihid.namespace = Common.NAMESPACE;
            request.addProperty(pihid);

            PropertyInfo piownerid=new PropertyInfo();
            piownerid.setName("id");
            piownerid.setValue(userid);
            piownerid.namespace = Common.NAMESPACE;
            request.addProperty(piownerid);

            PropertyInfo piasofmonthno=new PropertyInfo();
            piasofmonthno.setName("asofmonthno");
            piasofmonthno.setValue(asofmonthno);
            piasofmonthno.namespace = Common.NAMESPACE;
            request.addProperty(piasofmonthno);

            PropertyInfo piasofyear=new PropertyInfo();
            piasofyear.setName("asofyear");
            piasofyear.setValue(asofyear);
            piasofyear.namespace = Common.NAMESPACE;
            request.addProperty(piasofyear);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                // Invoke webservice
                httpTransport.call(SOAP_ACTION_DOWN_INVOICE, envelope);
                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                result=response.toString();
                System.out.println("Response::"+response.toString());
            } catch (Exception e) {
                System.out.println("Error"+e);
            }
            // Empty when the call failed, and onPostExecute then queues nothing.
            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM","vour-"+result);
            // Only a non-empty reply is treated as a download URL.
            if(result!=null && !result.isEmpty()){
                downloadfile2(result,downfilename);
            }
            comPDialog.dismiss();
        }
    }

    /**
     * Sets downfilename before starting the task, because the task's onPostExecute reads it. For
     * example, userid 12 and month 3 give "Invoice123" followed by the year and ".pdf".
     */
    private void DownloadInvoice(int userid,int asofmonthno,int asofyear){
          downfilename = "Invoice"+userid+asofmonthno+asofyear+".pdf";
          DownloadInvoiceOperation runner = new DownloadInvoiceOperation();
          runner.execute(Integer.toString(userid),Integer.toString(asofmonthno),Integer.toString(asofyear));
    }

    /**
     * Queues a download of the URL into the public Downloads folder under the given name. enqueue
     * returns at once and the system service does the transfer.
     */
    public void downloadfile2(String url,String filename){
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The media-scanner and completion-notification settings are applied only on Honeycomb and
        // later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        request.setMimeType("application/pdf");
        // Allows both Wi-Fi and mobile data for the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        dm.enqueue(request);
    }

    /**
     * Adds exactly four cells, matching the table's four columns, so each call fills one row:
     * serial number, name, flat and amount.
     */
    private void CreatePDFTable(RptOustanding obj,int slno){
        table.addCell(Integer.toString(slno));
        table.addCell(obj.username);
        table.addCell(obj.userflat);
        table.addCell(obj.outstandingamountstr);
    }


    /**
     * After the default back handling, opens the dashboard and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
        finish();
    }
}
