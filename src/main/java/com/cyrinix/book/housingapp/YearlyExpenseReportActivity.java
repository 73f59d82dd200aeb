/*
 * Shows a yearly expense report for the logged-in housing record, fetched from a SOAP web service,
 * and can export the rendered report as a PDF. onCreate builds the year and header pickers, then
 * starts two background tasks: one loads the expense header list into a custom dialog and a
 * spinner, the other fetches the report for the chosen header and year. Header id 0, labelled ALL,
 * gives a summary of collection and expense totals with per-head amounts. A specific header gives
 * a dated list of entries with a grand total. Each render rebuilds the shared PdfPTable field
 * alongside the views, so CreatePDF writes whichever report was rendered last, saves the criteria
 * to preferences and opens ViewReportActivity.
 */
package com.cyrinix.book.housingapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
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

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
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
 * Implements View.OnClickListener so the report, close and PDF buttons all go through the single
 * onClick switch on view id.
 */
public class YearlyExpenseReportActivity extends MainActivity implements View.OnClickListener {

    private static final int READ_REQUEST_CODE = 42;

    /**
     * dialog hosts the expense header picker and dialogyear the year picker; both are shown in
     * place of the spinners' own dropdowns.
     */
    Dialog dialog, dialogyear;
    LinearLayout linearLayout;
    LayoutInflater commoninflater;
    Context context;
    /**
     * Parsed entries of the detailed report; populateReport appends to it on every render.
     */
    List<RptExpense> lstreport = new ArrayList<RptExpense>();
    /**
     * Both header lists receive the same ExpenseHeader instances in the same order: ALL first,
     * then the server's heads, then OTHER. The second list backs the header spinner, so an item's
     * index there is its spinner position.
     */
    List<ExpenseHeader> lstExpHeader = new ArrayList<ExpenseHeader>();
    List<ExpenseHeader> lstExpHeaderforspin = new ArrayList<ExpenseHeader>();
    /**
     * lstyearforspin backs the year spinner exactly as Common.getYearList returns it, including
     * any Select entry.
     */
    List<String> lstyearforspin, lstmonthforspin;
    /**
     * Holds the rows of the most recently rendered report for PDF export. populateReport swaps in
     * a fresh four-column table and populateSumReport a two-column one, so this initial instance
     * is used only if export happens before any report renders.
     */
    PdfPTable table = new PdfPTable(new float[]{1, 2, 2, 2});

    String startdate, enddate;
    /**
     * expheadid and yearno are the report criteria; FetchExpReportOperation reads them when it
     * runs, so they must be set before execute is called.
     */
    int expheadid, yearno;

    private static final String METHOD_NAME = "GetHeaderExpYearlyReport";
    private static final String SOAP_ACTION = "http://tempuri.org/GetHeaderExpYearlyReport";

    private static final String METHOD_NAME_HEAD = "GetExpenseHeaderList";
    private static final String SOAP_ACTION_HEAD = "http://tempuri.org/GetExpenseHeaderList";
    private File pdfFile;
    SharedPreferences sp;
    /**
     * Housing id stored under Common.SP_LOGGED_HOUSING_ID, 0 when absent; it is sent with both web
     * service calls.
     */
    int loggedhousingid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The report layout is inflated into the content_frame container, which must already exist
        // once super.onCreate returns.
        getLayoutInflater().inflate(R.layout.rpt_headwiseexpense, contentFrameLayout);

        context = getApplicationContext();
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        linearLayout = (LinearLayout) findViewById(R.id.linlistexpyrly);
        // The detailed list stays hidden until populateReport has rows to show.
        linearLayout.setVisibility(View.INVISIBLE);

        Calendar now = Calendar.getInstance();   // Gets the current date and time
        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        // Formatting the current time with the pattern yyyy and parsing the text gives the
        // four-digit current year as an int; it is the default report year.
        yearno = Integer.parseInt(year.format(now.getTime()));

        String head = ((TextView) findViewById(R.id.tvyrlyrpthead)).getText().toString();
        // The year is appended to the heading text taken from the layout, separated by one space.
        String yrtot = head + " " + yearno;
        ((TextView) findViewById(R.id.tvyrlyrpthead)).setText(yrtot);

        Button btnok = (Button) findViewById(R.id.btnYrlyExpenseRpt);
        btnok.setOnClickListener(this);

        Button btnclose = (Button) findViewById(R.id.btnYrlyExpenseRptClose);
        btnclose.setOnClickListener(this);

        Button btnpdf = (Button) findViewById(R.id.btnYrlyExpenseRptPdf);
        btnpdf.setOnClickListener(this);

        // Both dialogs are created without content here; the header dialog gets its rows in
        // populateDialog once the header list arrives, and the year dialog in populateYearDialog.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Spinner spin = (Spinner) findViewById(R.id.spinyrlyexprpthead);

        // Returning true consumes the touch, so the spinner's own dropdown never opens and the
        // custom header dialog is shown instead.
        spin.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        dialog.show();
                                        return true;
                                    }
                                }
        );

        dialogyear = new Dialog(this);
        dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinyr = (Spinner) findViewById(R.id.spinyrlyexprptyear);
        // Same touch interception for the year spinner, opening dialogyear.
        spinyr.setOnTouchListener(new View.OnTouchListener() {
                                      @Override
                                      public boolean onTouch(View view, MotionEvent motionEvent) {
                                          dialogyear.show();
                                          return true;
                                      }
                                  }
        );


        // The year picker needs no network, so it is built before the connectivity check.
        populateDropdowns();

        if (isInternetOn()) {

            // The header list is requested only when online; without it the header spinner gets no
            // adapter.
            new ExpenseHeaderOperation().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
        }

        // Id 0 means ALL, so the first fetch renders the summary for the current year. It is
        // started regardless of the connectivity check above.
        expheadid = 0;

        new FetchExpReportOperation().execute();
    }

    /**
     * Calls GetExpenseHeaderList with the housing id and passes the returned JSON text to
     * fillDropdown on the UI thread.
     */
    private class ExpenseHeaderOperation extends
            AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_HEAD);
            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            //Declare the version of the SOAP request
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            try {
                envelope.setOutputSoapObject(request);
                // dotNet switches ksoap2 to the element encoding that .NET web services expect.
                envelope.dotNet = true;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
                androidHttpTransport.call(SOAP_ACTION_HEAD, envelope);

                // The service returns its payload as one SOAP primitive holding JSON text; any
                // other response type makes the cast throw, and the catch below leaves the result
                // empty.
                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();

                result = resultString.toString();
                System.out.println("Response::" + resultString.toString());

            } catch (Exception e) {
                // On any network or cast failure result stays the empty string, which fillDropdown
                // cannot parse, so the header spinner stays unfilled.
                System.out.println("Error" + e);
            }
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Log.d("MM ", "result - " + result);
                // onPostExecute runs on the UI thread, so fillDropdown can touch views directly.
                fillDropdown(result);
            } catch (Exception e) {
                Log.d("MM ", e.toString());
            }
        }
    }

    /**
     * Parses a JSON object whose exphead array holds Id and Head pairs. A synthetic ALL entry with
     * id 0 goes first and the OTHER entry last, then the dialog is built and the spinner bound.
     * Example: heads Water, Other, Lift from the server give ALL, Water, Lift, Other.
     */
    private void fillDropdown(String result) {
        try {
            ExpenseHeader eother = new ExpenseHeader();
            ExpenseHeader allhead = new ExpenseHeader();
            allhead.ExpenseHeaderID = 0;
            allhead.ExpHeader = "ALL";
            lstExpHeader.add(allhead);
            lstExpHeaderforspin.add(allhead);

            JSONObject jobj = new JSONObject(result);
            Log.d("MM: ehead jobj - ", jobj.toString());
            JSONArray arrnode = jobj.getJSONArray("exphead");
            for (int i = 0; i < arrnode.length(); i++) {
                JSONObject obnode = arrnode.getJSONObject(i);

                // The "OTHER" header is kept aside and appended last
                if (obnode.getString("Head").toUpperCase().equals("OTHER")) {
                    // The match above is case-insensitive, so Other or other also moves to the
                    // end; if several match, each overwrites eother and only the last is kept.
                    eother.ExpenseHeaderID = obnode.getInt("Id");
                    eother.ExpHeader = obnode.getString("Head");
                } else {
                    ExpenseHeader eHead = new ExpenseHeader();
                    eHead.ExpenseHeaderID = obnode.getInt("Id");
                    eHead.ExpHeader = obnode.getString("Head");
                    lstExpHeader.add(eHead);
                    lstExpHeaderforspin.add(eHead);
                }
            }
            // Appending after the loop places OTHER last in both lists.
            lstExpHeader.add(eother);
            lstExpHeaderforspin.add(eother);
            // The dialog is built from lstExpHeader, but taps look positions up in
            // lstExpHeaderforspin; this works because both lists hold the same instances in the
            // same order.
            populateDialog(lstExpHeader);
            // ArrayAdapter shows each header by its toString text.
            ArrayAdapter<ExpenseHeader> expenseHeaderArrayAdapter
                    = new ArrayAdapter<ExpenseHeader>(this, android.R.layout.simple_spinner_item, lstExpHeaderforspin);

            final Spinner hspinner = (Spinner) findViewById(R.id.spinyrlyexprpthead);
            hspinner.setAdapter(expenseHeaderArrayAdapter);
            hspinner.setFocusable(true);
            hspinner.setFocusableInTouchMode(true);
            hspinner.requestFocus();

        } catch (JSONException je) {
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the header dialog with a heading row that has a close button, then one tappable row
     * per header showing its name and an icon. Each row's tag is the header object, which the
     * click handler maps back to a spinner position.
     */
    private void populateDialog(List<ExpenseHeader> lstHead) {
        ScrollView sv = new ScrollView(getApplicationContext());
        LinearLayout ll = new LinearLayout(getApplicationContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llparams.topMargin = 10;

        View row = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvhead = (TextView) row.findViewById(R.id.dialogheading);
        tvhead.setText("Select Expense Header");

        //If cross is clicked then close dialog
        ImageButton closeicon = (ImageButton) row.findViewById(R.id.dialogclose);
        closeicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ll.addView(row);

        for (ExpenseHeader ehead : lstHead) {
            View rowitem = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) rowitem.findViewById(R.id.tvspinitem);
            tvitem.setText(ehead.ExpHeader);
            tvitem.setTag(ehead);
            // Icons are found by naming convention, e.g. header id 3 looks up drawable expicon_3;
            // getIdentifier returns 0 when no such drawable exists.
            String resName = "expicon_" + ehead.ExpenseHeaderID;
            int resID = getResources().getIdentifier(resName, "drawable", context.getPackageName());
            ImageView imgicon = (ImageView) rowitem.findViewById(R.id.ivicon);
            imgicon.setImageResource(resID);
            (imgicon.getLayoutParams()).width = 35;
            (imgicon.getLayoutParams()).height = 35;

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExpenseHeader eitem = (ExpenseHeader) tvitem.getTag();

                    // indexOf finds the tapped instance in the spinner's list. Selecting it
                    // changes only the spinner; the report is fetched when the report button is
                    // pressed.
                    int pos = lstExpHeaderforspin.indexOf(eitem);

                    Spinner hspinner = (Spinner) findViewById(R.id.spinyrlyexprpthead);
                    hspinner.setSelection(pos);
                    dialog.dismiss();
                }
            });

            ll.addView(rowitem);
        }
        Log.d("MM ", " all item set");
        ll.setLayoutParams(llparams);

        //Add layout to scrollview
        sv.addView(ll);
        sv.setBackgroundColor(getResources().getColor(R.color.background));
        //Setting width to the full display width
        int width = getWindowManager().getDefaultDisplay().getWidth() * 1;
        // The width is applied to the window attributes after setContentView, so the dialog spans
        // the full display width.
        dialog.setContentView(sv);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }

    /**
     * Restores the criteria that CreatePDF saves under SP_EXP_FOR_HEAD and SP_PMT_FOR_YEAR,
     * defaulting to header 0 and the current year. It then resets the saved month and year keys
     * and fetches only when both values are positive.
     */
    public void GetReportOnLoad() {



        Calendar now = Calendar.getInstance();   // Gets the current date and time
        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        int rptyear = Integer.parseInt(year.format(now.getTime()));

        expheadid = sp.getInt(Common.SP_EXP_FOR_HEAD, 0);
        yearno = sp.getInt(Common.SP_PMT_FOR_YEAR, rptyear);

        int poshead = lstExpHeaderforspin.indexOf(expheadid);
        ((Spinner) findViewById(R.id.spinyrlyexprpthead)).setSelection(poshead);

        int posyr = lstyearforspin.indexOf(yearno);
        ((Spinner) findViewById(R.id.spinyrlyexprptyear)).setSelection(yearno);

        // The saved month and year keys are overwritten with empty strings once they have been
        // read.
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(Common.SP_PMT_FOR_MONTH, "");
        edit.putString(Common.SP_PMT_FOR_YEAR, "");
        edit.commit();

        // With the ALL header, id 0, no fetch is started here.
        if(expheadid>0 && yearno>0) {
            new FetchExpReportOperation().execute();
        }
    }

    /**
     * Builds the year picker. The dialog lists the years without the Select placeholder, while the
     * spinner adapter uses the full list, so the dialog looks positions up in lstyearforspin.
     */
    private void populateDropdowns() {
        List<String> lstyear = new ArrayList<>();
        lstyearforspin = Common.getYearList();
        for (String yr : lstyearforspin) {
            if(!yr.equals("Select"))
            {
                lstyear.add(yr);
            }
        }

        populateYearDialog(lstyear);

        ArrayAdapter<String> yearArrayAdapter
                = new ArrayAdapter<String>(this, R.layout.spin_layout, lstyearforspin);

        Spinner dateyear = (Spinner) findViewById(R.id.spinyrlyexprptyear);
        dateyear.setAdapter(yearArrayAdapter);



        Log.d("MM ", "year-" + yearno);
        int posyear;

        // The spinner holds strings, so the int year is converted before the lookup; indexOf gives
        // -1 when the year is not in the list.
        posyear = lstyearforspin.indexOf(Integer.toString(yearno));

        Log.d("MM ", "year pos-" + posyear);
        ((Spinner) findViewById(R.id.spinyrlyexprptyear)).setSelection(posyear);


    }

    /**
     * Uses the same layout as the header dialog, but each row shows only the year text and its
     * icon view is hidden.
     */
    private void populateYearDialog(List<String> lstitem) {
        ScrollView sv = new ScrollView(getApplicationContext());
        LinearLayout ll = new LinearLayout(getApplicationContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llparams.topMargin = 10;

        View row1 = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvhead1 = (TextView) row1.findViewById(R.id.dialogheading);
        tvhead1.setText("Select Year");

        //If cross is clicked then close dialog
        ImageButton closeicon = (ImageButton) row1.findViewById(R.id.dialogclose);
        closeicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogyear.dismiss();
            }
        });

        ll.addView(row1);

        for (final String yrnum : lstitem) {
            View rowitem = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) rowitem.findViewById(R.id.tvspinitem);
            tvitem.setText(yrnum);
            tvitem.setTag(yrnum);

            ImageView imgicon = (ImageView) rowitem.findViewById(R.id.ivicon);
            imgicon.setVisibility(View.GONE);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String eitem = (String) tvitem.getTag();
                    // Maps the tapped year back to its position in the full spinner list, which
                    // can be offset by a leading Select entry.
                    int pos = lstyearforspin.indexOf(eitem);

                    Spinner hspinner = (Spinner) findViewById(R.id.spinyrlyexprptyear);
                    hspinner.setSelection(pos);
                    dialogyear.dismiss();
                }
            });

            ll.addView(rowitem);
        }
        ll.setLayoutParams(llparams);

        //Add layout to scrollview
        sv.addView(ll);
        sv.setBackgroundColor(getResources().getColor(R.color.background));
        //Setting width to the full display width
        int width = getWindowManager().getDefaultDisplay().getWidth() * 1;
        dialogyear.setContentView(sv);
        Window window = dialogyear.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnYrlyExpenseRpt:
                int headid = ((ExpenseHeader) ((Spinner) findViewById(R.id.spinyrlyexprpthead)).getSelectedItem()).ExpenseHeaderID;

                String year = ((Spinner) findViewById(R.id.spinyrlyexprptyear)).getSelectedItem().toString();

                if (year == null || year == "Select") {
                    Toast.makeText(this, "Provide search criteria", Toast.LENGTH_LONG).show();
                } else {
                    // GetReport reads both spinners again, so the fetch uses their current
                    // selections.
                    if (isInternetOn()) {
                        GetReport();
                    } else {
                        Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case R.id.btnYrlyExpenseRptClose:
                // Close starts the dashboard and finishes this activity instead of relying on the
                // back stack.
                Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(i);
                this.finish();
                break;
            case R.id.btnYrlyExpenseRptPdf:
                // Exports the table from the last rendered report, even if the spinners have been
                // changed since that render.
                CreatePDF();
                break;
        }
    }

    /**
     * Copies the spinner selections into expheadid and yearno before starting the fetch, because
     * the task reads those fields. parseInt throws NumberFormatException if the selected year text
     * is not a number.
     */
    public void GetReport() {
        expheadid = ((ExpenseHeader) ((Spinner) findViewById(R.id.spinyrlyexprpthead)).getSelectedItem()).ExpenseHeaderID;

        yearno = Integer.parseInt(((Spinner) findViewById(R.id.spinyrlyexprptyear)).getSelectedItem().toString());
        new FetchExpReportOperation().execute();
    }

    /**
     * Calls GetHeaderExpYearlyReport with housingid, expheadid and rptyear, then renders either
     * the detailed or the summary layout. A progress dialog covers the screen from onPreExecute
     * until onPostExecute.
     */
    private class FetchExpReportOperation extends
            AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("expheadid");
            pi1.setValue(expheadid);
            pi1.namespace = Common.NAMESPACE;
            request.addProperty(pi1);

            // expheadid and yearno are read here on the background thread at the moment the task
            // runs, not when it was created.
            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("rptyear");
            pi2.setValue(yearno);
            pi2.namespace = Common.NAMESPACE;
            request.addProperty(pi2);

            //Declare the version of the SOAP request
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            try {
                envelope.setOutputSoapObject(request);
                envelope.dotNet = true;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();

                result = resultString.toString();
                System.out.println("Response::" + resultString.toString());

            } catch (Exception e) {
                // On failure result stays empty; the JSON parse in the render method then throws
                // and is caught there.
                System.out.println("Error" + e);
            }
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A selected header shows the detailed list, "ALL" (id 0) shows the summary
            if(expheadid>0) {
                ((LinearLayout) findViewById(R.id.linyrlysummation)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.linyrlyheadwise)).setVisibility(View.VISIBLE);
                populateReport(result);
            }
            else
            {
                ((LinearLayout) findViewById(R.id.linyrlysummation)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.linyrlyheadwise)).setVisibility(View.GONE);
                populateSumReport(result);
            }
            // comPDialog was shown in onPreExecute; both render methods catch their own
            // exceptions, so this dismissal is reached after either path.
            comPDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The fourth argument makes the progress indicator indeterminate.
            comPDialog = ProgressDialog.show(YearlyExpenseReportActivity.this, "", "Please wait...", true);
        }
    }



    /**
     * Renders the single-header report from a JSON object with a total string and an expense
     * array. The old rows are cleared, one screen row and one PDF row are added per expense
     * (serial, head name, amount, paid-on date), and a total line follows.
     */
    private void populateReport(String result) {
        TextView tvnomsg = (TextView) findViewById(R.id.tvexpmsg);
        linearLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llparams.topMargin = 10;
        // Rows are inserted from index 1, so the first child of linearLayout, which the removal
        // loop keeps, stays on top.
        int layoutpos = 1;

        View viewel;
        int countel = linearLayout.getChildCount();
        Log.d("MM ", "all views " + countel);
        // Remove earlier rows, keeping the first child
        for (int i = countel; i > 0; i--) {
            // Starting at getChildCount means the first pass reads one past the end and gets null.
            // Children count-1 down to 1 are then removed and index 0 stays; with 4 children,
            // indexes 3, 2 and 1 are removed.
            viewel = linearLayout.getChildAt(i);
            if (viewel != null)
                linearLayout.removeViewAt(i);
        }
        try {
            // A fresh table replaces the previous render's so PDF rows do not pile up across
            // fetches.
            table = new PdfPTable(new float[]{1, 2, 2,2});
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell("Sl");
            table.addCell("Head");
            table.addCell("Amount (Rs)");
            table.addCell("Paid on");

            // setHeaderRows(1) repeats the first row at the top of each PDF page; that row is then
            // shaded orange.
            table.setHeaderRows(1);
            PdfPCell[] cells = table.getRow(0).getCells();  //Set Color
            for (int j = 0; j < cells.length; j++) {
                cells[j].setBackgroundColor(BaseColor.ORANGE);
            }

            JSONObject jobj = new JSONObject(result);
            Log.d("MM: stat jobj - ", jobj.toString());
            // The total is read as text and displayed as the service sent it.
            String totamount = jobj.getString("total");

            JSONArray arrnode = jobj.getJSONArray("expense");

            if (arrnode.length() > 0) {
                for (int i = 0; i < arrnode.length(); i++) {
                    JSONObject obnode = arrnode.getJSONObject(i);
                    Log.d("MM: stat node obj - ", obnode.toString());
                    RptExpense eTemp = new RptExpense();
                    eTemp.ExpDetailId = obnode.getInt("expdtlid");
                    eTemp.ExpHeadId = obnode.getInt("exphid");
                    eTemp.ExpHeader = obnode.getString("exphead");
                    eTemp.ExpAmount = obnode.getInt("expamt");
                    eTemp.ExpOther = obnode.getString("expother");
                    eTemp.CreatedOn = obnode.getString("paidon");
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
                    // Date.parse turns the paid-on text into epoch milliseconds, which the
                    // formatter renders as day, short month name and four-digit year joined by
                    // hyphens. Text Date.parse cannot read throws and is caught by the outer
                    // catch, which stops any remaining rows.
                    eTemp.CreatedOnString = formatter.format(Date.parse(eTemp.CreatedOn));
                    lstreport.add(eTemp);
                    Log.d("MM", "start display");
                    View rowitem = commoninflater.inflate(R.layout.reportlayout, null);
                    TextView tvexpslno = (TextView) rowitem.findViewById(R.id.tvrlslno);
                    tvexpslno.setText(Integer.toString(i + 1));

                    TextView tvheadname = (TextView) rowitem.findViewById(R.id.tvrlname);
                    // For head id 5 the free-text expother value is shown instead of the header
                    // name; CreatePDFTable applies the same rule.
                    if(eTemp.ExpHeadId==5)
                    {
                        tvheadname.setText(eTemp.ExpOther);
                    }
                    else {
                        tvheadname.setText(eTemp.ExpHeader);
                    }


                    TextView tvflatname = (TextView) rowitem.findViewById(R.id.tvrlflat);
                    tvflatname.setVisibility(View.GONE);

                    TextView tvamount = (TextView) rowitem.findViewById(R.id.tvrlamt);
                    tvamount.setText(Integer.toString(eTemp.ExpAmount));

                    TextView tvactiondt = (TextView) rowitem.findViewById(R.id.tvrldt);
                    tvactiondt.setText(eTemp.CreatedOnString);

                    linearLayout.addView(rowitem, layoutpos, llparams);
                    // layoutpos also serves as the PDF serial number and always equals the
                    // on-screen i + 1.
                    CreatePDFTable(eTemp, layoutpos);
                    layoutpos++;
                    Log.d("MM:", "pos - " + layoutpos);
                }
                Log.d("MM ", "tottext -- Total :    " + totamount);
                TextView tct = ((TextView) findViewById(R.id.tvyrlyexptot));
                tct.setText("Total :    Rs. " + totamount);
                tct.setVisibility(View.VISIBLE);

                tvnomsg.setVisibility(View.GONE);

                // These eight cells fill two rows of the four-column table: an all-blank spacer
                // row, then blank, TOTAL:, the amount and blank.
                table.addCell("    ");
                table.addCell("    ");
                table.addCell("    ");
                table.addCell("    ");
                table.addCell("    ");
                table.addCell("TOTAL:  "); //Lbl
                table.addCell("Rs. "+totamount); //Total
                table.addCell("    ");


                // Only the last row, the one holding the total, is shaded light gray; the spacer
                // row keeps the default.
                int rownum = table.getRows().size();
                cells = table.getRow(rownum - 1).getCells();  //Set Color to total row
                for (int n = 0; n < cells.length; n++) {
                    cells[n].setBackgroundColor(BaseColor.LIGHT_GRAY);
                }

            } else {
                // With no entries the message replaces the list and the total, and the table holds
                // only its header row.
                tvnomsg.setText("No record found");
                tvnomsg.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.INVISIBLE);
                TextView tct = ((TextView) findViewById(R.id.tvyrlyexptot));
                tct.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Renders the ALL summary from a JSON object with cashtot, chqtot, othtot and exptot strings
     * and an expense array of exphead and amt pairs. It adds four bold total rows for cash,
     * cheque, other income and expense, then one indented row per head, each mirrored as a row in
     * a fresh two-column PDF table.
     */
    private void populateSumReport(String result) {

        try {
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llparams.topMargin = 5;

            LinearLayout.LayoutParams llparams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llparams1.leftMargin = 20;

            // A fresh table, so a PDF made after this render holds only the summary rows.
            table = new PdfPTable(new float[]{3, 2});
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell("Head");
            table.addCell("Total Amount (Rs)");

            table.setHeaderRows(1);
            PdfPCell[] cells = table.getRow(0).getCells();  //Set Color
            for (int j = 0; j < cells.length; j++) {
                cells[j].setBackgroundColor(BaseColor.ORANGE);
            }

            JSONObject jobj = new JSONObject(result);
            Log.d("MM: summation jobj - ", jobj.toString());
            String cashtot = jobj.getString("cashtot");
            String chqtot = jobj.getString("chqtot");
            String oththtot = jobj.getString("othtot");
            // All four totals stay strings and are displayed unchanged.
            String exptot = jobj.getString("exptot");

            LinearLayout linyrlyexpheadwisesum = (LinearLayout) findViewById(R.id.linyrlyexpheadwisesum);
            // Clearing the container here, after the totals have parsed, lets a repeated fetch
            // replace the rows instead of stacking them; a parse failure before this point leaves
            // the previous summary on screen.
            linyrlyexpheadwisesum.removeAllViews();

            View rowitem = commoninflater.inflate(R.layout.reportlayout, null);
            TextView tvexpslno = (TextView) rowitem.findViewById(R.id.tvrlslno);
            // The serial, flat and date columns of reportlayout are hidden, so only label and
            // amount remain.
            tvexpslno.setVisibility(View.GONE);
            TextView tvheadname = (TextView) rowitem.findViewById(R.id.tvrlname);
            tvheadname.setText("Cash Collection of "+yearno);
            tvheadname.setTypeface(tvheadname.getTypeface(), Typeface.BOLD);

            TextView tvflatname = (TextView) rowitem.findViewById(R.id.tvrlflat);
            tvflatname.setVisibility(View.GONE);

            TextView tvamount = (TextView) rowitem.findViewById(R.id.tvrlamt);
            tvamount.setText(cashtot);
            tvamount.setTypeface(tvamount.getTypeface(), Typeface.BOLD);

            TextView tvactiondt = (TextView) rowitem.findViewById(R.id.tvrldt);
            tvactiondt.setVisibility(View.GONE);
            linyrlyexpheadwisesum.addView(rowitem, llparams);

            // Passing false keeps the label unindented in the PDF, marking it as a top-level
            // total.
            CreateSummationPDFTable("Cash Collection of "+yearno,cashtot,false);

            //Second

            View rowitem1 = commoninflater.inflate(R.layout.reportlayout, null);
            TextView tvexpslno1 = (TextView) rowitem1.findViewById(R.id.tvrlslno);
            tvexpslno1.setVisibility(View.GONE);
            TextView tvheadname1 = (TextView) rowitem1.findViewById(R.id.tvrlname);
            tvheadname1.setText("Cheque Collection of "+yearno);
            tvheadname1.setTypeface(tvheadname1.getTypeface(), Typeface.BOLD);

            TextView tvflatname1 = (TextView) rowitem1.findViewById(R.id.tvrlflat);
            tvflatname1.setVisibility(View.GONE);

            TextView tvamount1 = (TextView) rowitem1.findViewById(R.id.tvrlamt);
            tvamount1.setText(chqtot);
            tvamount1.setTypeface(tvamount1.getTypeface(), Typeface.BOLD);

            TextView tvactiondt1 = (TextView) rowitem1.findViewById(R.id.tvrldt);
            tvactiondt1.setVisibility(View.GONE);
            linyrlyexpheadwisesum.addView(rowitem1, llparams);

            CreateSummationPDFTable("Cheque Collection of "+yearno,chqtot,false);

            //Third

            View rowitem2 = commoninflater.inflate(R.layout.reportlayout, null);
            TextView tvexpslno2 = (TextView) rowitem2.findViewById(R.id.tvrlslno);
            tvexpslno2.setVisibility(View.GONE);
            TextView tvheadname2 = (TextView) rowitem2.findViewById(R.id.tvrlname);
            tvheadname2.setText("Other Income of "+yearno);
            tvheadname2.setTypeface(tvheadname2.getTypeface(), Typeface.BOLD);

            TextView tvflatname2 = (TextView) rowitem2.findViewById(R.id.tvrlflat);
            tvflatname2.setVisibility(View.GONE);

            TextView tvamount2 = (TextView) rowitem2.findViewById(R.id.tvrlamt);
            tvamount2.setText(oththtot);
            tvamount2.setTypeface(tvamount2.getTypeface(), Typeface.BOLD);

            TextView tvactiondt2 = (TextView) rowitem2.findViewById(R.id.tvrldt);
            tvactiondt2.setVisibility(View.GONE);
            linyrlyexpheadwisesum.addView(rowitem2, llparams);

            CreateSummationPDFTable("Other Income of "+yearno,oththtot,false);

            //Fourth

            View rowitem3 = commoninflater.inflate(R.layout.reportlayout, null);
            TextView tvexpslno3 = (TextView) rowitem3.findViewById(R.id.tvrlslno);
            tvexpslno3.setVisibility(View.GONE);
            TextView tvheadname3 = (TextView) rowitem3.findViewById(R.id.tvrlname);
            tvheadname3.setText("Expense of "+yearno);
            tvheadname3.setTypeface(tvheadname3.getTypeface(), Typeface.BOLD);

            TextView tvflatname3 = (TextView) rowitem3.findViewById(R.id.tvrlflat);
            tvflatname3.setVisibility(View.GONE);

            TextView tvamount3 = (TextView) rowitem3.findViewById(R.id.tvrlamt);
            tvamount3.setText(exptot);
            tvamount3.setTypeface(tvamount3.getTypeface(), Typeface.BOLD);

            TextView tvactiondt3 = (TextView) rowitem3.findViewById(R.id.tvrldt);
            tvactiondt3.setVisibility(View.GONE);
            linyrlyexpheadwisesum.addView(rowitem3, llparams);

            CreateSummationPDFTable("Expense of "+yearno,exptot,false);

            // Head rows use llparams1, a 20-pixel left margin on screen, and get a three-space
            // prefix in the PDF, so they read as a breakdown under the totals.
            JSONArray arrnode = jobj.getJSONArray("expense");
            if (arrnode.length() > 0) {
                for (int i = 0; i < arrnode.length(); i++) {
                    JSONObject obnode = arrnode.getJSONObject(i);

                    View rowitemed = commoninflater.inflate(R.layout.reportlayout, null);
                    TextView tvexpslnoed = (TextView) rowitemed.findViewById(R.id.tvrlslno);
                    tvexpslnoed.setVisibility(View.GONE);
                    TextView tvheadnameed = (TextView) rowitemed.findViewById(R.id.tvrlname);
                    tvheadnameed.setText(obnode.getString("exphead"));

                    TextView tvflatnameed = (TextView) rowitemed.findViewById(R.id.tvrlflat);
                    tvflatnameed.setVisibility(View.GONE);

                    TextView tvamounted = (TextView) rowitemed.findViewById(R.id.tvrlamt);
                    tvamounted.setText(obnode.getString("amt"));

                    TextView tvactiondted = (TextView) rowitemed.findViewById(R.id.tvrldt);
                    tvactiondted.setVisibility(View.GONE);
                    linyrlyexpheadwisesum.addView(rowitemed, llparams1);
                    CreateSummationPDFTable(obnode.getString("exphead"),obnode.getString("amt"),true);

                }
            }

        } catch (JSONException je) {
            Log.d("MM ", "jex - " + je.toString());
        } catch (Exception ex) {
            Log.d("MM ", "ex - " + ex.toString());
        }
    }

    /**
     * Appends one four-cell row to the current table, mirroring the screen row built in
     * populateReport; slno is the 1-based position passed by the caller.
     */
    private void CreatePDFTable(RptExpense eTemp, int slno) {
        table.addCell(Integer.toString(slno));
        if (eTemp.ExpHeadId == 5) {
            table.addCell(eTemp.ExpOther);
        } else {
            table.addCell(eTemp.ExpHeader);
        }
        table.addCell(Integer.toString(eTemp.ExpAmount));
        table.addCell(eTemp.CreatedOnString);
    }

    /**
     * Appends a two-cell row of label and amount, so it relies on populateSumReport having already
     * replaced table with its two-column version.
     */
    private void CreateSummationPDFTable(String desc,String totamt,boolean isForHead) {

            // Per-head rows are indented under the totals
            if(isForHead == true) {
                table.addCell("   "+desc);
            }
            else
            {
                table.addCell(desc);
            }
           table.addCell(totamt);
    }

    /**
     * Writes the last rendered report to a PDF on external storage, stores its criteria in
     * preferences, and hands the file path to ViewReportActivity.
     */
    private void CreatePDF() {
        Document document = new Document();
        FileOutputStream output = null;
        try {
            // mkdir creates only this one directory directly under the external storage root; the
            // report file is written inside it.
            File filedir = new File(Environment.getExternalStorageDirectory().toString() + "/housing_pdf");
            if (!filedir.exists()) {
                filedir.mkdir();
            } else {
                Log.d("MM:", "got path");
            }

            String head = ((ExpenseHeader) ((Spinner) findViewById(R.id.spinyrlyexprpthead)).getSelectedItem()).ExpHeader;
            // The file name joins the selected header name and yearno, e.g. ALL gives
            // expreport_ALL, followed by a comma, a space, the year and .pdf. A new
            // FileOutputStream replaces any earlier file with the same name.
            String pdfname = head + ", "+yearno;
            Log.d("MM:", "path " + Environment.getExternalStorageDirectory().toString());
            String suffix = "expreport_"+pdfname+".pdf";
            pdfFile = new File(Environment.getExternalStorageDirectory().toString() + "/housing_pdf/" + suffix);
            // Opening the stream throws FileNotFoundException when the file cannot be created,
            // which skips the rest of the export.
            output = new FileOutputStream(pdfFile);
            String pdfpath = "";

            //step2
            Document pdfDocument = new Document();

            //step3
            PdfWriter.getInstance(pdfDocument, output);
            //Step4 Open the document
            pdfDocument.open();

            // Logs every cell for debugging without changing the table.
            for (int i = 0; i < table.getRows().size(); i++) {
                PdfPCell[] cells = table.getRow(i).getCells();
                for (int j = 0; j < cells.length; j++) {
                    Log.d("MM: tab cell ", "val -" + cells[j]);
                }
            }

            // The title, a blank paragraph for spacing, and the table are added in that order.
            Paragraph reportHead1 = new Paragraph("Yearly report for " + pdfname);
            pdfDocument.add(reportHead1);     //Add text
            Paragraph space1 = new Paragraph("    ");
            pdfDocument.add(space1);     //Add space

            pdfDocument.add(table);  //Add table
            // Closing the document completes the PDF written through the stream.
            pdfDocument.close();

            SharedPreferences.Editor edit = sp.edit();
            // Saving the header and year lets GetReportOnLoad restore them later.
            edit.putInt(Common.SP_EXP_FOR_HEAD, expheadid);
            edit.putInt(Common.SP_PMT_FOR_YEAR, yearno);
            edit.commit();




            pdfpath = Environment.getExternalStorageDirectory().toString() + "/housing_pdf/" + suffix;
            Intent intent = new Intent(YearlyExpenseReportActivity.this, ViewReportActivity.class);
            Bundle bun = new Bundle();
            bun.putString("pdffile", pdfpath);

            // mode tells ViewReportActivity which report the file came from.
            bun.putString("mode", "yrlyexprpt");
            intent.putExtras(bun);
            startActivity(intent);

            // This activity finishes once the viewer has been started.
            finish();




        } catch (final FileNotFoundException e) {
            Log.d("MM", "f err " + e.toString());
        } catch (final DocumentException e) {
            Log.d("MM", "d err " + e.toString());
        } catch (Exception ex) {

        }

    }


    @Override
    public void onBackPressed() {

        // After the default back handling the dashboard is started explicitly, the same as the
        // Close button.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
        this.finish();

    }
}
