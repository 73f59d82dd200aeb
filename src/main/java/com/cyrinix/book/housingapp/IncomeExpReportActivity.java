/*
 * Shows an income and expenditure report for the logged-in housing, fetched from a SOAP service
 * and drawn as rows in the screen layout. onCreate reads the housing id, user and role code from
 * default shared preferences, builds the selection spinners and their dialogs through
 * populateDropdowns, then calls DoFetch, or DoBackFetch when started with the extra "back" equal
 * to 1. DoFetch sets the shared fields selfyear, is6months and is3months, which
 * FetchExpReportOperation sends in the background. Its onPostExecute fills the income rows,
 * expense rows and totals, and keeps the server's PDF link in pdffilepath. The PDF button saves
 * the current selection to preferences and hands that link to the system DownloadManager, while
 * users whose role code is not 1 get a fixed year from preferences and no selection controls.
 */
package com.cyrinix.book.housingapp;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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

import com.google.gson.Gson;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The fields loggeduser and comPDialog are used here without being declared in this class, so they
 * are inherited from MainActivity. The activity is its own click listener for the Report, PDF and
 * Close buttons.
 */
public class IncomeExpReportActivity extends MainActivity implements
        View.OnClickListener {
    /**
     * Operation name and SOAP action sent by FetchExpReportOperation. Both must match the
     * operation the service at Common.URL exposes, or the call fails and the task gets an empty
     * result.
     */
    private static final String METHOD_NAME = "GetIncomeExpenditureData";
    private static final String SOAP_ACTION = "http://tempuri.org/GetIncomeExpenditureData";
    Context context;
    SharedPreferences sp;
    /**
     * Sent to the service as last6months and last3months. Only the role-1 branch of DoFetch sets
     * them, and both are false for a full financial year. For other roles they keep their default
     * of false.
     */
    boolean is6months,is3months;
    /**
     * Shown in place of the spinners' own dropdowns. Their content is built once, in
     * populateFYearDialog and populateFYearHead.
     */
    Dialog dialogyear, dialogfyhead;
    List<RptExpense> lstreport = new ArrayList<RptExpense>();
    List<ExpenseHeader> lstExpHeader = new ArrayList<ExpenseHeader>();
    Dialog dialog;
    LinearLayout linearLayout;
    LayoutInflater commoninflater;
    /**
     * These lists back the two spinner adapters. The dialog rows and DoBackFetch turn a text back
     * into a spinner position with indexOf, so each list must hold the same strings, in the same
     * order, as its adapter.
     */
    List<String> lstfyheadforspin, lstfyearforspin;
    List<ExpenseHeader> lstExpHeaderforspin = new ArrayList<ExpenseHeader>();
    /**
     * pdffilepath stays empty until a fetch returns a "pdf" key. selfyear holds the selected year
     * text in the form "start-end". The ForPDF fields are set in populateDropdowns and DoFetch.
     */
    String pdffilepath = "", selfyear, curmonthForPDF, curyearForPDF,endingMYForPDF;
    private File pdfFile;
    /**
     * All PDF helper methods append cells to this one four-column table, with relative widths
     * 1:2:2:2. A row is complete only after four columns of cells, so the callers must keep the
     * cell count aligned.
     */
    PdfPTable table = new PdfPTable(new float[]{1, 2, 2, 2});
    /**
     * The housing id falls back to 0 when no id is stored under SP_LOGGED_HOUSING_ID.
     */
    int loggedhousingid = 0, loggeduserrolecode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The report layout is inflated into MainActivity's content_frame. This relies on
        // super.onCreate having already set the parent layout that holds that frame.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.rpt_incomeexpenditure, frameLayout);
        context = getApplicationContext();
        // This inflater, built from the application context, creates every dialog row and report
        // row in this class.
        commoninflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        String jsonUser = sp.getString(Common.SP_LOGGED_USER, "");
        Gson gson = new Gson();
        // A user must have been stored as JSON at login. For an empty string Gson returns null,
        // and reading HousingName on the next lines would then fail.
        loggeduser = gson.fromJson(jsonUser, User.class);
        loggeduserrolecode = sp.getInt(Common.SP_LOGGED_USER_ROLECODE,0);

        TextView tvhousingname = (TextView) findViewById(R.id.incexphousing);
        tvhousingname.setText(loggeduser.HousingName);
        TextView tvhadd = (TextView) findViewById(R.id.incexphadd);
        tvhadd.setText(loggeduser.HAddress);

        Button btn = (Button) findViewById(R.id.btnincexpRpt);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.btnincexppdf);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.btnincexpClose);
        btn.setOnClickListener(this);

        dialogyear = new Dialog(this);
        dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinfyear = (Spinner)findViewById(R.id.incexpfyselection);
        // Returning true consumes the touch, so the spinner's own dropdown never opens. The item
        // is chosen only through the dialog rows, which call setSelection.
        spinfyear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogyear.show();
                return true;
            }
        });

        dialogfyhead = new Dialog(this);
        dialogfyhead.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinfyhead = (Spinner)findViewById(R.id.incexprpttype);
        spinfyhead.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogfyhead.show();
                return true;
            }
        });

        // This must run before DoFetch and DoBackFetch, because both read the spinners' selected
        // items and the two backing lists that it fills.
        populateDropdowns();

        // For any role code other than 1, the selectors, all three buttons and the cheque and
        // final total sections are hidden. The two heading texts are shown instead, and DoFetch
        // fills them from the allowed year in preferences.
        if(loggeduserrolecode != 1){
            Spinner spinfy = (Spinner)findViewById(R.id.incexpfyselection);
            spinfy.setVisibility(View.GONE);

            Spinner spinfyh = (Spinner)findViewById(R.id.incexprpttype);
            spinfyh.setVisibility(View.GONE);

            Button btnusr = (Button)findViewById(R.id.btnincexpRpt);
            btnusr.setVisibility(View.GONE);

            btnusr = (Button)findViewById(R.id.btnincexppdf);
            btnusr.setVisibility(View.GONE);

            btnusr = (Button)findViewById(R.id.btnincexpClose);
            btnusr.setVisibility(View.GONE);

            LinearLayout chequehead = (LinearLayout) findViewById(R.id.linonoffcoh);
            chequehead.setVisibility(View.GONE);

            LinearLayout totalhead = (LinearLayout) findViewById(R.id.linonofffinal);
            totalhead.setVisibility(View.GONE);

            TextView tvuserhead = (TextView)findViewById(R.id.tvforuserheading);
            tvuserhead.setVisibility(View.VISIBLE);

            tvuserhead = (TextView)findViewById(R.id.tvforuserheading2);
            tvuserhead.setVisibility(View.VISIBLE);
        }

        // An extra "back" of 1 means the selection saved by CreatePDF should be restored.
        // Otherwise the fetch uses the spinners' first items: the latest year pair and HEAD_FY.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if(b.getInt("back") == 1){
                DoBackFetch();
            }else{
                DoFetch();
            }
        }else {
            DoFetch();
        }
    }

    /**
     * Fills the year and head lists, builds their dialogs and adapters, and ties the year
     * spinner's enabled state to the chosen head. It also records the current month name and year
     * that DoFetch uses for the ending text of 3- and 6-month reports.
     */
    private void populateDropdowns() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy");
        curyearForPDF = mdformat.format(calendar.getTime());
        // Worked example: if the current year is Y, the loop below produces "(Y-1)-Y", then
        // "(Y-2)-(Y-1)", then "(Y-3)-(Y-2)". These are calendar-year pairs, whatever the current
        // month is.
        int cyear = Integer.parseInt(curyearForPDF);//Year
        mdformat = new SimpleDateFormat("MMMM");
        // "MMMM" gives the full month name in the default locale.
        curmonthForPDF = mdformat.format(calendar.getTime());

        List<String> lstfy = new ArrayList<String>();
        lstfyearforspin = new ArrayList<String>();
        // Each pass steps back one year, so the lists end up holding exactly three ranges, newest
        // first.
        for (int y = 0; y < 3; y++) {
            int prevy = cyear - 1;
            String cfy = Integer.toString(prevy) + "-" + Integer.toString(cyear);
            lstfy.add(cfy);
            lstfyearforspin.add(Integer.toString(prevy) + "-" + Integer.toString(cyear));
            cyear = prevy;
        }
        // The dialog rows are read from lstfyearforspin, so that list must already be filled when
        // this is called.
        populateFYearDialog(lstfy);

        ArrayAdapter<String> fyyearadapter = new ArrayAdapter<String>(this,
                R.layout.spin_layout, lstfyearforspin);
        Spinner spinyear = (Spinner) findViewById(R.id.incexpfyselection);
        spinyear.setAdapter(fyyearadapter);

        List<String> lstheadforspin = new ArrayList<String>();
        lstfyheadforspin = new ArrayList<String>();
        lstheadforspin.add(Common.HEAD_FY);
        lstfy.add(Common.HEAD_6MONTH);
        lstfy.add(Common.HEAD_3MONTH);
        // Head order is FY, then 6-month, then 3-month. The dialog, the adapter and DoBackFetch
        // all depend on these positions.
        lstfyheadforspin.add(Common.HEAD_FY);
        lstfyheadforspin.add(Common.HEAD_6MONTH);
        lstfyheadforspin.add(Common.HEAD_3MONTH);
        // populateFYearHead iterates lstfyheadforspin, so it must come after the three adds above.
        populateFYearHead();

        ArrayAdapter<String> fyadapter = new ArrayAdapter<String>(this,
                R.layout.spin_layout, lstfyheadforspin);
        final Spinner spintype = (Spinner) findViewById(R.id.incexprpttype);
        spintype.setAdapter(fyadapter);
        // Any head other than HEAD_FY resets the year to position 0, the newest pair, and disables
        // the year spinner. This matches DoFetch, which dates those reports to the current month
        // and year instead of a March year-end.
        spintype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selyear = spintype.getSelectedItem().toString();
                if (selyear.equals(Common.HEAD_FY)) {
                    Spinner spinyear = (Spinner)findViewById(R.id.incexpfyselection);
                    spinyear.setEnabled(true);
                } else {
                    Spinner spinyear = (Spinner)findViewById(R.id.incexpfyselection);
                    spinyear.setSelection(0);
                    spinyear.setEnabled(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Builds the year dialog: a heading row with a close button, then one clickable row per entry
     * of lstfyearforspin. A click looks up the row's tag in the list and selects that position in
     * the year spinner. It does not fetch; the Report button does that.
     */
    private void populateFYearDialog(List<String> lstyear) {
        ScrollView scrollview = new ScrollView(getApplicationContext());
        LinearLayout rowsLayout = new LinearLayout(getApplicationContext());
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 10;

        View v = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvheading = (TextView) v.findViewById(R.id.dialogheading);
        tvheading.setText("Select Financial Year");
        ImageButton imgbtn = (ImageButton) v.findViewById(R.id.dialogclose);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogyear.dismiss();
            }
        });
        rowsLayout.addView(v);

        for (String s : lstfyearforspin) {
            v = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(s);
            // The tag holds the same text as the row, so the click handler can find its position.
            // If the list had duplicate strings, indexOf would return the first one.
            tvitem.setTag(s);

            ImageView imgicon = (ImageView)v.findViewById(R.id.ivicon);
            // The list rows reuse a shared item layout whose icon is not wanted here.
            imgicon.setVisibility(View.GONE);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String selitem = (String) tvitem.getTag();
                    int spinpos = lstfyearforspin.indexOf(selitem);
                    Spinner spinhead = (Spinner) findViewById(R.id.incexpfyselection);
                    spinhead.setSelection(spinpos);

                    dialogyear.dismiss();
                }
            });
            rowsLayout.addView(v);
        }
        rowsLayout.setLayoutParams(layoutParams);
        scrollview.addView(rowsLayout);
        scrollview.setBackgroundColor(getResources().getColor(R.color.background));
        // The dialog window is widened to the full display width in pixels after its content is
        // set, instead of keeping the default dialog width.
        Display display = getWindowManager().getDefaultDisplay();
        int screenwidth = display.getWidth();
        dialogyear.setContentView(scrollview);
        Window window = dialogyear.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = screenwidth;
        window.setAttributes(lp);
    }

    /**
     * Builds the head dialog with the same structure as the year dialog. A row click maps its text
     * through lstfyheadforspin to a position in the report-type spinner, which then triggers that
     * spinner's item-selected listener.
     */
    private void populateFYearHead() {
        ScrollView scrollview = new ScrollView(getApplicationContext());
        LinearLayout rowsLayout = new LinearLayout(getApplicationContext());
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 10;

        View v = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvheading = (TextView) v.findViewById(R.id.dialogheading);
        tvheading.setText("Select Head");
        ImageButton imgbtn = (ImageButton) v.findViewById(R.id.dialogclose);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogfyhead.dismiss();
            }
        });
        rowsLayout.addView(v);

        for (String s : lstfyheadforspin) {
            v = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(s);
            tvitem.setTag(s);

            ImageView imgicon = (ImageView)v.findViewById(R.id.ivicon);
            imgicon.setVisibility(View.GONE);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String selitem = (String) tvitem.getTag();
                    int spinpos = lstfyheadforspin.indexOf(selitem);
                    Spinner spinhead = (Spinner) findViewById(R.id.incexprpttype);
                    spinhead.setSelection(spinpos);

                    dialogfyhead.dismiss();
                }
            });
            rowsLayout.addView(v);
        }
        rowsLayout.setLayoutParams(layoutParams);
        scrollview.addView(rowsLayout);
        scrollview.setBackgroundColor(getResources().getColor(R.color.background));
        Display display = getWindowManager().getDefaultDisplay();
        int screenwidth = display.getWidth();
        dialogfyhead.setContentView(scrollview);
        Window window = dialogfyhead.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = screenwidth;
        window.setAttributes(lp);
    }

    /**
     * Appends a highlighted total line. First a blank spacer spans two columns, then a label cell
     * and an "Rs " amount cell, which together fill one four-column row (2 + 1 + 1). That last
     * completed row is shaded light gray. A closing two-column spacer then leaves the next row
     * half filled.
     */
    private void CreatePDFTableGrayRow(String part1,String part2) {
        PdfPCell cellheading = new PdfPCell(new Phrase("    "));
        cellheading.setColspan(2);
        cellheading.setBorderColor(BaseColor.WHITE);
        table.addCell(cellheading);

        Font tbheadfont = new Font();
        tbheadfont.setColor(BaseColor.BLACK);

        cellheading = new PdfPCell(new Phrase(part1, tbheadfont));
        cellheading.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cellheading);

        cellheading = new PdfPCell(new Phrase("Rs "+part2, tbheadfont));
        cellheading.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cellheading.setPaddingRight(10);
        table.addCell(cellheading);

        // getRows holds only completed rows, so the recoloring hits this line's own row only if
        // the table was at a row boundary when the method was called.
        int cell = table.getRows().size();
        PdfPCell[] cells = table.getRow(cell - 1).getCells();
        for (int counter = 0; counter < cells.length; counter++) {
            cells[counter].setBackgroundColor(BaseColor.LIGHT_GRAY);
            cells[counter].setVerticalAlignment(Element.ALIGN_CENTER);
        }

        cellheading = new PdfPCell(new Phrase("    "));
        cellheading.setColspan(2);
        cellheading.setBorderColor(BaseColor.WHITE);
        table.addCell(cellheading);
    }

    /**
     * Adds two white-on-black cells. These complete a row only when two columns are already
     * pending, for example after the trailing spacer of CreatePDFTableGrayRow (2 + 2 = 4). The
     * last completed row is then recolored black.
     */
    private void CreatePDFTableSubHead(String part1,String part2) {
        Font tbheadfont = new Font();
        tbheadfont.setColor(BaseColor.WHITE);

        PdfPCell cellsubhead = new PdfPCell(new Phrase(part1, tbheadfont));
        cellsubhead.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cellsubhead);

        cellsubhead = new PdfPCell(new Phrase(part2, tbheadfont));
        cellsubhead.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cellsubhead.setPaddingRight(10);
        table.addCell(cellsubhead);

        int cell = table.getRows().size();
        PdfPCell[] cells = table.getRow(cell - 1).getCells();
        for (int counter = 0; counter < cells.length; counter++) {
            cells[counter].setBackgroundColor(BaseColor.BLACK);
            cells[counter].setVerticalAlignment(Element.ALIGN_CENTER);
        }
    }

    /**
     * Adds a left-aligned label and a right-aligned value, each padded 20. Two calls, or one call
     * after a two-column spacer, make a full four-column row.
     */
    private void CreatePDFTable(String rptslno, String rptname) {
        PdfPCell celldesc = new PdfPCell(new Phrase(rptslno));
        celldesc.setHorizontalAlignment(Element.ALIGN_LEFT);
        celldesc.setPaddingLeft(20);
        celldesc.setVerticalAlignment(Element.ALIGN_CENTER);
        table.addCell(celldesc);

        PdfPCell celldesc2 = new PdfPCell(new Phrase(rptname));
        celldesc2.setHorizontalAlignment(Element.ALIGN_RIGHT);
        celldesc2.setPaddingRight(20);
        celldesc2.setVerticalAlignment(Element.ALIGN_CENTER);
        table.addCell(celldesc2);
    }

    /**
     * Runs one report request: it shows a progress dialog, makes the SOAP call off the UI thread,
     * then parses the JSON text and rebuilds the report views on the UI thread.
     */
    private class FetchExpReportOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // comPDialog is inherited. It is dismissed at the end of onPostExecute, whether or not
            // parsing succeeded.
            comPDialog = ProgressDialog.show(IncomeExpReportActivity.this,
                    "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... arg0) {
            // resTxt stays empty on any network, SOAP or cast failure. onPostExecute then fails to
            // parse it as JSON and shows the error toast.
            String resTxt = "";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo pro = new PropertyInfo();
            pro.setName("housingid");
            // The four parameters are housing id, year text and the two period flags, and their
            // names must match the service. DoFetch starts the task only when selfyear contains
            // "-", so it is never null here.
            pro.setValue(loggedhousingid);
            pro.namespace = Common.NAMESPACE;
            request.addProperty(pro);

            pro = new PropertyInfo();
            pro.setName("fyear");
            pro.setValue(String.valueOf(selfyear));
            pro.namespace = Common.NAMESPACE;
            request.addProperty(pro);

            pro = new PropertyInfo();
            pro.setName("last6months");
            pro.setValue(is6months);
            pro.namespace = Common.NAMESPACE;
            request.addProperty(pro);

            pro = new PropertyInfo();
            pro.setName("last3months");
            pro.setValue(is3months);
            pro.namespace = Common.NAMESPACE;
            request.addProperty(pro);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);
            // With dotNet set, ksoap2 qualifies the parameters in the way .NET-style services
            // expect.
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The service is expected to return one primitive value holding JSON text. Any
                // other response type throws on this cast and is caught below.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resTxt = response.toString();
                System.out.println("Response::" + response.toString());

            } catch (Exception exception) {
                System.out.println("Error" + exception);
            }
            return resTxt;
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            Log.e("MM","incexp-"+results);

            Font tbheadfont = new Font();
            tbheadfont.setSize(16);
            tbheadfont.setStyle(Font.BOLD);

            // Three row styles are defined. The first has a top margin of 10 and is used for
            // heading rows, the second is right-aligned for list rows, and the third is
            // right-aligned with a left margin of 10 for the Cash and Bank sub-rows.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 10;
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.RIGHT;
            layoutParams2.rightMargin = 5;
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.gravity = Gravity.RIGHT;
            layoutParams3.leftMargin = 10;

            double dtot = 0;
            try {
                JSONObject jobj = new JSONObject(results);
                Log.d("MM: stat jobj - ", jobj.toString());

                // Both keys must be present and numeric, or parsing stops here. Their values are
                // not used after this point.
                dtot = Double.parseDouble(jobj.getString("cashtot"));
                dtot = Double.parseDouble(jobj.getString("banktot"));

                double dflatcashtot = Double.parseDouble(jobj.optString("flatcashtot", "0"));
                double dflatbanktot = Double.parseDouble(jobj.optString("flatbanktot", "0"));
                double dparking = Double.parseDouble(jobj.optString("parkingtot", "0"));
                double dlate = Double.parseDouble(jobj.optString("latetot", "0"));
                double dentry = Double.parseDouble(jobj.optString("entrytot", "0"));
                double dmisc = Double.parseDouble(jobj.optString("misctot", "0"));
                // Worked example: 1000 cash + 500 bank + 200 parking + 50 late + 0 entry + 25 misc
                // = 1775. Each other-income amount is added to this later.
                double dincometot = (dflatcashtot + dflatbanktot + dparking + dlate + dentry + dmisc);

                LinearLayout linincdetTrailerdata = (LinearLayout) findViewById(R.id.linincexpIncomedata);
                // Clearing first makes a repeated fetch replace the income rows instead of adding
                // to them.
                linincdetTrailerdata.removeAllViews();

                String strincdet = "";

                // A heading row with its amount and date hidden; the Cash and Bank amounts follow
                // beneath it.
                View v = commoninflater.inflate(R.layout.reportlayout, null);
                TextView tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                tvrlslno.setVisibility(View.GONE);
                TextView tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                tvrlname.setText("Maintenance Charge");
                tvrlname.setTypeface(tvrlname.getTypeface(), Typeface.BOLD);
                tvrlname.setTextColor(getResources().getColor(R.color.deeporange));
                tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                tvrlname.setVisibility(View.GONE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                tvrlname.setVisibility(View.INVISIBLE);
                linincdetTrailerdata.addView(v, layoutParams);

                // Amounts are formatted with two decimals in the default locale, so 1234.5 becomes
                // "1234.50".
                strincdet = String.format("%.2f", dflatcashtot);
                v = commoninflater.inflate(R.layout.reportlayout, null);
                tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                tvrlslno.setVisibility(View.GONE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                tvrlname.setText("Cash");
                tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                tvrlname.setText(strincdet);
                tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                tvrlname.setVisibility(View.INVISIBLE);
                ImageButton btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                btn.setVisibility(View.GONE);
                linincdetTrailerdata.addView(v, layoutParams3);

                strincdet = String.format("%.2f", dflatbanktot);
                v = commoninflater.inflate(R.layout.reportlayout, null);
                tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                tvrlslno.setVisibility(View.GONE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                tvrlname.setText("Bank");
                tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                tvrlname.setText(strincdet);
                tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                tvrlname.setVisibility(View.INVISIBLE);
                btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                btn.setVisibility(View.GONE);
                linincdetTrailerdata.addView(v, layoutParams3);

                strincdet = String.format("%.2f", dparking);
                v = commoninflater.inflate(R.layout.reportlayout, null);
                tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                tvrlslno.setVisibility(View.GONE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                tvrlname.setText("Parking Charge");
                tvrlname.setTypeface(tvrlname.getTypeface(), Typeface.BOLD);
                tvrlname.setTextColor(getResources().getColor(R.color.deeporange));
                tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                tvrlname.setText(strincdet);
                tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                tvrlname.setVisibility(View.INVISIBLE);
                btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                btn.setVisibility(View.GONE);
                linincdetTrailerdata.addView(v, layoutParams);

                strincdet = String.format("%.2f", dentry);
                v = commoninflater.inflate(R.layout.reportlayout, null);
                tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                tvrlslno.setVisibility(View.GONE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                tvrlname.setText("Entry Charge");
                tvrlname.setTypeface(tvrlname.getTypeface(), Typeface.BOLD);
                tvrlname.setTextColor(getResources().getColor(R.color.deeporange));
                tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                tvrlname.setText(strincdet);
                tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                tvrlname.setVisibility(View.INVISIBLE);
                btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                btn.setVisibility(View.GONE);
                linincdetTrailerdata.addView(v, layoutParams);

                strincdet = String.format("%.2f", dmisc);
                v = commoninflater.inflate(R.layout.reportlayout, null);
                tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                tvrlslno.setVisibility(View.GONE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                tvrlname.setText("Misc. Charge");
                tvrlname.setTypeface(tvrlname.getTypeface(), Typeface.BOLD);
                tvrlname.setTextColor(getResources().getColor(R.color.deeporange));
                tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                tvrlname.setText(strincdet);
                tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                tvrlname.setVisibility(View.INVISIBLE);
                btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                btn.setVisibility(View.GONE);
                linincdetTrailerdata.addView(v, layoutParams);

                strincdet = String.format("%.2f", dlate);
                v = commoninflater.inflate(R.layout.reportlayout, null);
                tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                tvrlslno.setVisibility(View.GONE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                tvrlname.setText("Late Charge");
                tvrlname.setTypeface(tvrlname.getTypeface(), Typeface.BOLD);
                tvrlname.setTextColor(getResources().getColor(R.color.deeporange));
                tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                tvrlname.setText(strincdet);
                tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                tvrlname.setVisibility(View.INVISIBLE);
                btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                btn.setVisibility(View.GONE);
                linincdetTrailerdata.addView(v, layoutParams);

                // A heading only, with no amount. The "othinc" entries below are listed under it.
                v = commoninflater.inflate(R.layout.reportlayout, null);
                tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                tvrlslno.setVisibility(View.GONE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                tvrlname.setText("Other Income");
                tvrlname.setTypeface(tvrlname.getTypeface(), Typeface.BOLD);
                tvrlname.setTextColor(getResources().getColor(R.color.deeporange));
                tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                tvrlname.setVisibility(View.INVISIBLE);
                tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                tvrlname.setVisibility(View.INVISIBLE);
                btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                btn.setVisibility(View.GONE);
                linincdetTrailerdata.addView(v, layoutParams);

                // The server-built report link is kept for the PDF button. It is empty when the
                // key is absent.
                pdffilepath = jobj.optString("pdf", "");

                // Each entry shows its othhead and othamt text exactly as sent, and adds othamt to
                // the income total. It is parsed as a float first, so "150.50" adds 150.5, and a
                // non-numeric amount jumps to the catch.
                JSONArray jarray = jobj.getJSONArray("othinc");
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jsonObject = jarray.getJSONObject(i);
                    v = commoninflater.inflate(R.layout.reportlayout, null);
                    tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                    tvrlslno.setVisibility(View.GONE);
                    tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                    tvrlname.setText(jsonObject.getString("othhead"));
                    tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                    tvrlname.setVisibility(View.INVISIBLE);
                    tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                    tvrlname.setText(jsonObject.getString("othamt"));
                    tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                    tvrlname.setVisibility(View.INVISIBLE);
                    btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                    btn.setVisibility(View.GONE);
                    linincdetTrailerdata.addView(v, layoutParams2);

                    Log.e("MM","othamt-"+Common.GetIntFromValAsString(jsonObject.getString("othamt")));
                    dincometot = dincometot + Float.parseFloat(jsonObject.getString("othamt"));
                }

                strincdet = String.format("%.2f", dincometot);
                TextView tvincexp = (TextView) findViewById(R.id.tvincexpincometotal);
                tvincexp.setText("Rs " + strincdet);

                // The expense total comes from exptot as sent and is not summed from the expense
                // rows below.
                double dexptot = Double.parseDouble(jobj.getString("exptot"));
                strincdet = String.format("%.2f", dexptot);
                tvincexp = (TextView) findViewById(R.id.tvincexpExpensetotal);
                tvincexp.setText("Rs " + strincdet);

                // Worked example: income 1775 minus expense 1200 shows "Rs 575.00". A larger
                // expense gives a negative figure with a minus sign.
                double dsurplus = dincometot - dexptot;
                strincdet = String.format("%.2f", dsurplus);
                tvincexp = (TextView) findViewById(R.id.tvincexpSurplus);
                tvincexp.setText("Rs " + strincdet);

                // Expense rows are rebuilt from scratch and show the amt_indec text unchanged.
                jarray = jobj.getJSONArray("expense");
                LinearLayout linexpenses = (LinearLayout) findViewById(R.id.linincexpExpdata);
                linexpenses.removeAllViews();
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jsonObject = jarray.getJSONObject(i);
                    v = commoninflater.inflate(R.layout.reportlayout, null);
                    tvrlslno = (TextView) v.findViewById(R.id.tvrlslno);
                    tvrlslno.setVisibility(View.GONE);
                    tvrlname = (TextView) v.findViewById(R.id.tvrlname);
                    tvrlname.setText(jsonObject.getString("exphead"));
                    tvrlname = (TextView) v.findViewById(R.id.tvrlflat);
                    tvrlname.setVisibility(View.INVISIBLE);
                    tvrlname = (TextView) v.findViewById(R.id.tvrlamt);
                    tvrlname.setText(jsonObject.getString("amt_indec"));
                    tvrlname = (TextView) v.findViewById(R.id.tvrldt);
                    tvrlname.setVisibility(View.INVISIBLE);
                    btn = (ImageButton)v.findViewById(R.id.btndownrpt);
                    btn.setVisibility(View.GONE);
                    linexpenses.addView(v, layoutParams2);
                }
            } catch (Exception e) {
                Log.e("MM", "incexp parse error-" + e);
                Toast.makeText(IncomeExpReportActivity.this,
                        "Unable to load report", Toast.LENGTH_LONG).show();
            }

            // Runs after the catch as well, so the progress dialog always closes once a response,
            // or an empty result, is handled.
            comPDialog.dismiss();
        }
    }

    /**
     * Report refetches with the current spinner values, and PDF starts the download. Close opens
     * the dashboard and finishes this activity, so it is not left on the back stack.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnincexpRpt:
                DoFetch();
                break;

            case R.id.btnincexppdf:
                CreatePDF();
                break;
            case R.id.btnincexpClose:
                Intent in = new Intent(IncomeExpReportActivity.this,
                        DashboardActivity.class);
                startActivity(in);
                finish();
                break;
        }
    }

    /**
     * Works out the request parameters, then either starts FetchExpReportOperation or hides every
     * result section and shows the tvnopublishforuser text. Any exception, such as a spinner with
     * nothing selected, is only logged, and nothing is fetched.
     */
    private void DoFetch(){
        try{
            Spinner spinfyear = (Spinner) findViewById(R.id.incexpfyselection);
            // The year is first read from the spinner for every role. For roles other than 1 it is
            // then replaced by the stored allowed year.
            selfyear = spinfyear.getSelectedItem().toString();
            if(loggeduserrolecode != 1){
                selfyear = sp.getString(Common.SP_ALLOW_FY, "");
                Log.d("MM", "selfy-" + selfyear);
                // For a stored year "A-B", the headings become "F.Y. - A-B" and "Income
                // Expenditure as on March, B". The period flags are left unchanged.
                if(selfyear != null && selfyear.contains("-")){
                    TextView tvyear = (TextView)findViewById(R.id.tvforuserheading);
                    tvyear.setText("F.Y. - "+selfyear);

                    String[] slstspt = selfyear.split("-");
                    if(slstspt.length > 1){
                        tvyear = (TextView)findViewById(R.id.tvforuserheading2);
                        tvyear.setText("Income Expenditure as on March, " + slstspt[1]);
                    }
                }else{
                    TextView tvuserhead = (TextView)findViewById(R.id.tvforuserheading);
                    tvuserhead.setVisibility(View.VISIBLE);
                }
            }else {
                // "A-B" splits into ["A", "B"]. Only the second part is used, as the March
                // year-end for a full-year report.
                String[] slstspt = selfyear.split("-");
                String sheadtype = "";
                Spinner spinrpt = (Spinner) findViewById(R.id.incexprpttype);
                sheadtype = spinrpt.getSelectedItem().toString();
                if (sheadtype.equals(Common.HEAD_FY)) {
                    is6months = false;
                    is3months = false;
                    if(slstspt.length > 1) {
                        endingMYForPDF = "March, " + slstspt[1];
                    }
                } else if (sheadtype.equals(Common.HEAD_3MONTH)) {
                    is6months = false;
                    is3months = true;

                    endingMYForPDF = curmonthForPDF+", "+curyearForPDF;
                } else if (sheadtype.equals(Common.HEAD_6MONTH)) {
                    is6months = true;
                    is3months = false;
                    endingMYForPDF = curmonthForPDF+", "+curyearForPDF;
                }
            }

            Log.d("MM", "sel fy-" + selfyear);
            // The request is sent only when the year text has a "-". An empty or missing allowed
            // year takes the else branch and hides the report.
            if(selfyear != null && selfyear.contains("-")) {
                Log.d("MM", "execute async");
                new FetchExpReportOperation().execute();
            }else{
                Log.d("MM", "executing or not");
                LinearLayout llinc = (LinearLayout)findViewById(R.id.linonoffincome);
                llinc.setVisibility(View.GONE);

                llinc = (LinearLayout)findViewById(R.id.linonoffincometot);
                llinc.setVisibility(View.GONE);

                llinc = (LinearLayout)findViewById(R.id.linonoffexp);
                llinc.setVisibility(View.GONE);

                llinc = (LinearLayout)findViewById(R.id.linonoffexptot);
                llinc.setVisibility(View.GONE);

                llinc = (LinearLayout)findViewById(R.id.linonoffsurplus);
                llinc.setVisibility(View.GONE);

                TextView tvuserno = (TextView)findViewById(R.id.tvnopublishforuser);
                tvuserno.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            Log.d("MM", "error-" + e.getMessage());
        }
    }

    /**
     * Restores the head and year that CreatePDF saved, looking each text up in its backing list,
     * then fetches. A saved text not found in the list gives position -1.
     */
    private void DoBackFetch(){
        String spinhead = sp.getString(Common.SP_EXP_FOR_HEAD, "");
        String spinfy = sp.getString(Common.SP_PMT_FOR_YEAR, "");

        int spinpos = lstfyheadforspin.indexOf(spinhead);
        Spinner spinrpt = (Spinner) findViewById(R.id.incexprpttype);
        spinrpt.setSelection(spinpos);

        spinpos = lstfyearforspin.indexOf(spinfy);
        Spinner spinfyear = (Spinner) findViewById(R.id.incexpfyselection);
        spinfyear.setSelection(spinpos);

        DoFetch();
    }

    /**
     * Builds no PDF on the device. It saves the current head and year so that a later start with
     * back=1 can restore them, then downloads the server-provided pdffilepath.
     */
    private void CreatePDF() {
        Document document = new Document();
        String sheadtype = "";
        Spinner spinrpt = (Spinner) findViewById(R.id.incexprpttype);
        sheadtype = spinrpt.getSelectedItem().toString();
        try {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(Common.SP_EXP_FOR_HEAD, sheadtype);
            edit.putString(Common.SP_PMT_FOR_YEAR, selfyear);
            edit.commit();

            // For a year of "A-B", the file is named "IncomeExpenseA-B.pdf".
            String spdfName = "IncomeExpense"+selfyear+".pdf";
            // If no fetch has succeeded yet, pdffilepath is empty. DownloadManager.Request rejects
            // a URI that is not http or https, and that exception is caught below.
            downloadfile2(pdffilepath,spdfName);
        } catch (Exception ex) {
            Log.d("MM", "ex err " + ex.toString());
        }
    }

    /**
     * Queues the file with the system DownloadManager into the public Downloads folder, over Wi-Fi
     * or mobile data. The download runs in the system service, so it continues after this activity
     * finishes.
     */
    public void downloadfile2(String url,String sfilename) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        //Notify client once download is completed!
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            // A notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sfilename);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Setting the MIME type lets the completed download be opened as a PDF.
        request.setMimeType("application/pdf");

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);

        dm.enqueue(request);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(),DashboardActivity.class));
        finish();
    }
}
