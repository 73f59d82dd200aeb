/*
 * Shows a housing expense report for a chosen month or financial year, fetched from a SOAP web
 * service and drawn as rows in a list, with server-built PDF and spreadsheet copies offered for
 * download. onCreate wires four spinners to custom picker dialogs and fills their lists. It then
 * loads either the current month or a month and year restored from shared preferences. Every load
 * sets the startdate and enddate fields as MM-dd-yyyy text before FetchExpReportOperation runs,
 * and the task's reply is parsed by populateReport on the UI thread. populateReport also keeps the
 * download paths that CreatePDF and DownXlsx later hand to DownloadManager.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfPTable;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * Activity screen whose report layout sits inside the parent activity's content frame; it handles
 * the report, PDF, spreadsheet and add buttons itself through onClick.
 */
public class ExpenseReport extends MainActivity implements View.OnClickListener {

    LayoutInflater commoninflater;

    List<RptExpense> lstreport = new ArrayList<RptExpense>();
    LinearLayout linearLayout;
    /**
     * Full option lists behind the four spinners. The dialogs show the same items minus any
     * "Select" entry, so a dialog choice is turned into a spinner position with indexOf on these
     * lists, not on the dialog's own list.
     */
    List<String> lstmonthforspin, lstyearforspin, lst_m_fyforspin, lst_fyearforspin;
    /**
     * Custom pickers shown in place of each spinner's own dropdown, one per spinner.
     */
    Dialog dialogmonth, dialogyear, dialog_m_fy, dialog_fyear;
    /**
     * Four-column table with relative widths 1:2:2:2, so the first column gets one seventh of the
     * width and each other column two sevenths; CreatePDFTable fills serial number, head, amount
     * and date in that order.
     */
    PdfPTable table = new PdfPTable(new float[]{1, 2, 2, 2});
    /**
     * Current selection and the range derived from it. startdate and enddate are MM-dd-yyyy
     * strings read by the background task, so they must be set before the task starts.
     */
    String monthname, yearno, monthno, startdate, enddate;
    SharedPreferences sp;
    /**
     * Housing id read from preferences in onCreate and sent with every report request; 0 when none
     * is stored.
     */
    int loggedhousingid = 0;
    /**
     * Server download locations taken from the last report reply; they stay empty until a report
     * loads, or when the reply leaves them out.
     */
    String pdffilepath = "", xlsfilepath = "";
    /**
     * SOAP operation name and action header used by FetchExpReportOperation.
     */
    private static final String METHOD_NAME = "GetExpenseReport";
    private static final String SOAP_ACTION = "http://tempuri.org/GetExpenseReport";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity's onCreate must run first, because the report layout is inflated into
        // its content_frame.
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.rpt_expense, contentFrameLayout);

        // Shared inflater used both for the picker dialog rows and for the report rows.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        linearLayout = (LinearLayout) findViewById(R.id.linlistexp);
        // Kept hidden until populateReport has rows to show.
        linearLayout.setVisibility(View.INVISIBLE);
        Button btnrpt = (Button) findViewById(R.id.btnExpenseRpt);
        btnrpt.setOnClickListener(this);
        ImageButton btnrptpdf = (ImageButton) findViewById(R.id.btnExpenseRptPdf);
        btnrptpdf.setOnClickListener(this);
        ImageButton btnrptxl = (ImageButton) findViewById(R.id.btnExpenseRptXls);
        btnrptxl.setOnClickListener(this);

        Button btnadd = (Button) findViewById(R.id.btnrptexpadd);
        btnadd.setOnClickListener(this);

        // Fresh table for this screen; populateReport replaces it again on every load.
        table = new PdfPTable(new float[]{1, 2, 2, 2});

        dialogmonth = new Dialog(this);
        // No title bar, since each picker draws its own heading view with a close button.
        dialogmonth.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinmonth = (Spinner) findViewById(R.id.spinexprptmonth);
        // Returning true consumes the touch, so the spinner's built-in dropdown never opens and
        // only the custom dialog appears; the same pattern is used for the other three spinners.
        spinmonth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogmonth.show();
                return true;
            }
        });

        dialogyear = new Dialog(this);
        dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinyear = (Spinner) findViewById(R.id.spinexprptyear);
        spinyear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogyear.show();
                return true;
            }
        });

        dialog_m_fy = new Dialog(this);
        dialog_m_fy.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spin_m_fy = (Spinner) findViewById(R.id.spinexprpt_m_fy);
        spin_m_fy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog_m_fy.show();
                return true;
            }
        });

        dialog_fyear = new Dialog(this);
        dialog_fyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spin_fy = (Spinner) findViewById(R.id.spinexprpt_fyear);
        spin_fy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog_fyear.show();
                return true;
            }
        });
        // Must run after the four dialogs exist, because it fills their content, and before either
        // load method, which looks up positions in the lists it sets.
        populateDropdowns();

        Bundle bundle = getIntent().getExtras();
        // An extra "back" equal to 1 restores the month and year saved by CreatePDF or DownXlsx;
        // any other value, or no extras at all, loads the current month.
        if(bundle!=null) {
            if(bundle.getInt("back")==1) GetReportOnLoad();
            else GetReportInitial();
        }
        else GetReportInitial();
    }

    /**
     * Reselects the saved month and year in the spinners and fetches that month's report, then
     * clears the saved values.
     */
    public void GetReportOnLoad(){
        monthname = sp.getString(Common.SP_PMT_FOR_MONTH, "");
        yearno = sp.getString(Common.SP_PMT_FOR_YEAR,"");
        // indexOf gives -1 when the saved text is not in the list, as when nothing was saved and
        // the default "" is returned.
        int index = lstmonthforspin.indexOf(monthname);
        ((Spinner) findViewById(R.id.spinexprptmonth)).setSelection(index);
        index = lstyearforspin.indexOf(yearno);
        ((Spinner) findViewById(R.id.spinexprptyear)).setSelection(index);

        // Clears the saved values at once, so a later start with "back" equal to 1 but no new save
        // finds empty strings and skips the fetch.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Common.SP_PMT_FOR_MONTH,"");
        editor.putString(Common.SP_PMT_FOR_YEAR,"");
        editor.commit();

        // The fetch runs when either value is non-empty; with both empty no request is made and
        // the list stays hidden.
        if(!monthname.equals("") || !yearno.equals("")) {
            monthno = Common.GetMonthNo(monthname);
            // Month-day-year: if GetMonthNo returns "03" and yearno is "2024", startdate is
            // "03-01-2024". The end day comes from GetLastDayofMonth for that month and year.
            startdate = monthno + "-01-" + yearno;
            // GetLastDayofMonth returns text, so it is parsed to an int; a non-numeric result
            // would throw NumberFormatException out of this method.
            int totaldays = Integer.parseInt(Common.GetLastDayofMonth(monthno, yearno));
            enddate = monthno + "-" + totaldays +  "-" + yearno;

            new FetchExpReportOperation().execute();
        }
    }

    /**
     * Puts the screen in monthly mode for today's month and year and fetches that report.
     */
    public void GetReportInitial() {
        RelativeLayout relfyear = (RelativeLayout) findViewById(R.id.rel_fyearwise);
        // The financial-year row starts hidden and the mode spinner is set to Monthly, matching
        // the month-wise default.
        relfyear.setVisibility(View.GONE);
        ((Spinner) findViewById(R.id.spinexprpt_m_fy)).setSelection(lst_m_fyforspin.indexOf("Monthly"));

        Calendar calender = Calendar.getInstance();
        Common.DateToStringToDate(calender.getTime());
        // The full month name uses the device's default locale, so it matches an entry in
        // lstmonthforspin only when that list holds names in the same language; otherwise indexOf
        // returns -1.
        monthname = new SimpleDateFormat("MMMM").format(calender.getTime());
        yearno = (new SimpleDateFormat("yyyy")).format(calender.getTime());

        int index = lstmonthforspin.indexOf(monthname);
        ((Spinner) findViewById(R.id.spinexprptmonth)).setSelection(index);
        index = lstyearforspin.indexOf(yearno);
        ((Spinner) findViewById(R.id.spinexprptyear)).setSelection(index);

        if(!monthname.equals("") || !yearno.equals("")) {
            monthno = Common.GetMonthNo(monthname);
            startdate = monthno + "-01-" + yearno;
            int totaldays = Integer.parseInt(Common.GetLastDayofMonth(monthno, yearno));
            enddate = monthno + "-" + totaldays +  "-" + yearno;

            new FetchExpReportOperation().execute();
        }
    }

    private void populateDropdowns() {
        // Builds each spinner's full list plus a dialog copy without "Select", then gives the copy
        // to the matching dialog and the full list to the spinner's adapter.
        List<String> months = new ArrayList<String>();
        lstmonthforspin = Common.getMonthList();
        for (String m : lstmonthforspin) {
            if(!m.equals("Select")) months.add(m);
        }
        List<String> ylist = new ArrayList<>();
        lstyearforspin = Common.getYearList();
        for (String y : lstyearforspin) {
            if(!y.equals("Select")) ylist.add(y);
        }
        List<String> lst_m_fy_spin = new ArrayList<>();
        lst_m_fyforspin = new ArrayList<>();
        // The mode list is built here, with "Monthly" at position 0 and "Financial Year" at 1;
        // GetReport and the mode dialog tell them apart by the word financial.
        lst_m_fyforspin.add("Monthly"); lst_m_fyforspin.add("Financial Year");
        for (String s : lst_m_fyforspin) {
            if(!s.equals("Select")) lst_m_fy_spin.add(s);
        }
        List<String> lst_fYear_spin = new ArrayList<>();
        lst_fyearforspin = Common.getFinancialYearList();
        for (String s : lst_fyearforspin) {
            if(!s.equals("Select")) lst_fYear_spin.add(s);
        }

        populateMonthDialog(months);
        ArrayAdapter<String> mdataAdapter = new ArrayAdapter<String>(this, R.layout.spin_layout, lstmonthforspin);
        ((Spinner) findViewById(R.id.spinexprptmonth)).setAdapter(mdataAdapter);

        populateYearDialog(ylist);
        ArrayAdapter<String> mYAdapter = new ArrayAdapter<String>(this, R.layout.spin_layout, lstyearforspin);
        ((Spinner) findViewById(R.id.spinexprptyear)).setAdapter(mYAdapter);

        populate_M_Fy_Dialog(lst_m_fy_spin);
        ArrayAdapter<String> m_FyAdapter = new ArrayAdapter<String>(this, R.layout.spin_layout, lst_m_fyforspin);
        ((Spinner) findViewById(R.id.spinexprpt_m_fy)).setAdapter(m_FyAdapter);

        populate_FYear_Dialog(lst_fYear_spin);
        ArrayAdapter<String> fyearAdapter = new ArrayAdapter<String>(this, R.layout.spin_layout, lst_fyearforspin);
        ((Spinner) findViewById(R.id.spinexprpt_fyear)).setAdapter(fyearAdapter);
    }

    /**
     * Fills dialogmonth with a heading row and one tappable row per month. Tapping a row selects
     * that month in the spinner by its position in lstmonthforspin, then closes the dialog.
     */
    private void populateMonthDialog(List<String> datatable) {
        ScrollView scroll = new ScrollView(getApplicationContext());
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = 10;
        View vieww = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvdialogtitle = (TextView) vieww.findViewById(R.id.dialogheading);
        tvdialogtitle.setText("Select Month");
        ImageButton btnclose = (ImageButton) vieww.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogmonth.dismiss();
            }
        });
        layout.addView(vieww);
        for (String s : datatable) {
            View spinview = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) spinview.findViewById(R.id.tvspinitem);
            tvitem.setText(s);
            // The tag carries the row's text so the click handler can read which item was tapped.
            tvitem.setTag(s);
            ImageView icon = (ImageView) spinview.findViewById(R.id.ivicon);
            // Picker rows here are text only, so the shared row layout's icon is hidden.
            icon.setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String item = (String) tvitem.getTag();
                    int index = lstmonthforspin.indexOf(item);
                    ((Spinner) findViewById(R.id.spinexprptmonth)).setSelection(index);
                    dialogmonth.dismiss();
                }
            });
            layout.addView(spinview);
        }
        layout.setLayoutParams(layoutparams);
        scroll.addView(layout);
        scroll.setBackgroundColor(getResources().getColor(R.color.background));

        // The dialog window is widened to the full display width in pixels.
        Display devicedisplay = getWindowManager().getDefaultDisplay();
        int dwidth = devicedisplay.getWidth();
        dialogmonth.setContentView(scroll);
        Window window = dialogmonth.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = dwidth;
        window.setAttributes(layoutParams);
    }

    /**
     * Same construction as the month picker, over the year list and spinexprptyear.
     */
    private void populateYearDialog(List<String> datatable) {
        ScrollView scroll = new ScrollView(getApplicationContext());
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = 10;
        View vieww = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvdialogtitle = (TextView) vieww.findViewById(R.id.dialogheading);
        tvdialogtitle.setText("Select Year");
        ImageButton btnclose = (ImageButton) vieww.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogyear.dismiss();
            }
        });
        layout.addView(vieww);
        for (String s : datatable) {
            View spinview = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) spinview.findViewById(R.id.tvspinitem);
            tvitem.setText(s);
            tvitem.setTag(s);
            ImageView icon = (ImageView) spinview.findViewById(R.id.ivicon);
            icon.setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String item = (String) tvitem.getTag();
                    int index = lstyearforspin.indexOf(item);
                    ((Spinner) findViewById(R.id.spinexprptyear)).setSelection(index);
                    dialogyear.dismiss();
                }
            });
            layout.addView(spinview);
        }
        layout.setLayoutParams(layoutparams);
        scroll.addView(layout);
        scroll.setBackgroundColor(getResources().getColor(R.color.background));

        Display devicedisplay = getWindowManager().getDefaultDisplay();
        int dwidth = devicedisplay.getWidth();
        dialogyear.setContentView(scroll);
        Window window = dialogyear.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = dwidth;
        window.setAttributes(layoutParams);
    }

    /**
     * Mode picker; besides setting the spinner it swaps which criteria row is visible.
     */
    private void populate_M_Fy_Dialog(List<String> datatable) {
        ScrollView scroll = new ScrollView(getApplicationContext());
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = 10;
        View vieww = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvdialogtitle = (TextView) vieww.findViewById(R.id.dialogheading);
        tvdialogtitle.setText("Select");
        ImageButton btnclose = (ImageButton) vieww.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_m_fy.dismiss();
            }
        });
        layout.addView(vieww);
        for (String s : datatable) {
            View spinview = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) spinview.findViewById(R.id.tvspinitem);
            tvitem.setText(s);
            tvitem.setTag(s);
            ImageView icon = (ImageView) spinview.findViewById(R.id.ivicon);
            icon.setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String item = (String) tvitem.getTag();
                    int index = lst_m_fyforspin.indexOf(item);
                    ((Spinner) findViewById(R.id.spinexprpt_m_fy)).setSelection(index);
                    // Any item containing financial, in any letter case, switches to
                    // financial-year mode; every other item is treated as monthly.
                    if (item.toLowerCase().contains("financial")) {
                        LinearLayout linmonth = (LinearLayout) findViewById(R.id.lin_monthwise);
                        linmonth.setVisibility(View.GONE);
                        RelativeLayout relfyear = (RelativeLayout) findViewById(R.id.rel_fyearwise);
                        // After the financial-year row is shown, position 1 of the financial-year
                        // spinner is preselected so a choice is in place as soon as the row
                        // appears.
                        relfyear.setVisibility(View.VISIBLE);

                        ((Spinner) findViewById(R.id.spinexprpt_fyear)).setSelection(1);
                    } else {
                        LinearLayout linmonth = (LinearLayout) findViewById(R.id.lin_monthwise);
                        linmonth.setVisibility(View.VISIBLE);
                        RelativeLayout relfyear = (RelativeLayout) findViewById(R.id.rel_fyearwise);
                        relfyear.setVisibility(View.GONE);
                    }
                    dialog_m_fy.dismiss();
                }
            });
            layout.addView(spinview);
        }
        layout.setLayoutParams(layoutparams);
        scroll.addView(layout);
        scroll.setBackgroundColor(getResources().getColor(R.color.background));

        Display devicedisplay = getWindowManager().getDefaultDisplay();
        int dwidth = devicedisplay.getWidth();
        dialog_m_fy.setContentView(scroll);
        Window window = dialog_m_fy.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = dwidth;
        window.setAttributes(layoutParams);
    }

    /**
     * Same construction as the month picker, over the financial-year list and spinexprpt_fyear.
     */
    private void populate_FYear_Dialog(List<String> datatable) {
        ScrollView scroll = new ScrollView(getApplicationContext());
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = 10;
        View vieww = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvdialogtitle = (TextView) vieww.findViewById(R.id.dialogheading);
        tvdialogtitle.setText("Select");
        ImageButton btnclose = (ImageButton) vieww.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_fyear.dismiss();
            }
        });
        layout.addView(vieww);
        for (String s : datatable) {
            View spinview = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) spinview.findViewById(R.id.tvspinitem);
            tvitem.setText(s);
            tvitem.setTag(s);
            ImageView icon = (ImageView) spinview.findViewById(R.id.ivicon);
            icon.setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String item = (String) tvitem.getTag();
                    int index = lst_fyearforspin.indexOf(item);
                    ((Spinner) findViewById(R.id.spinexprpt_fyear)).setSelection(index);
                    dialog_fyear.dismiss();
                }
            });
            layout.addView(spinview);
        }
        layout.setLayoutParams(layoutparams);
        scroll.addView(layout);
        scroll.setBackgroundColor(getResources().getColor(R.color.background));

        Display devicedisplay = getWindowManager().getDefaultDisplay();
        int dwidth = devicedisplay.getWidth();
        dialog_fyear.setContentView(scroll);
        Window window = dialog_fyear.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = dwidth;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id: run the report, download the PDF, download the spreadsheet, or
        // open the entry screen.
        int id = view.getId();
        switch (id) {
            case R.id.btnExpenseRpt:
                // getSelectedItem returns null when a spinner has no selection, and the toString
                // call would then throw NullPointerException; each of the three spinners is read
                // here whichever mode is active.
                String m = ((Spinner) findViewById(R.id.spinexprptmonth)).getSelectedItem().toString();
                String y = ((Spinner) findViewById(R.id.spinexprptyear)).getSelectedItem().toString();
                String fy = ((Spinner) findViewById(R.id.spinexprpt_fyear)).getSelectedItem().toString();
                Log.d("MM ", "m " + m + " y -" + y);
                // The report runs when a month and year pair or a financial year is chosen;
                // otherwise the user is asked for criteria.
                if (((m != null && m!="Select") && (y != null && y!="Select")) ||
                        ((fy != null && fy!="") && (fy != null && fy!="Select"))) {
                    // The network check comes before GetReport, so no task or progress dialog
                    // starts while offline.
                    if (isInternetOn()) GetReport();
                    else{
                        Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, "Provide search criteria", Toast.LENGTH_LONG).show();
                break;
            case R.id.btnExpenseRptPdf:
                CreatePDF();
                break;
            case R.id.btnExpenseRptXls:
                DownXlsx();
                break;
            case R.id.btnrptexpadd:
                // Opens the entry screen with backtorpt set to "y" and finishes this one.
                Intent i = new Intent(getApplicationContext(), ExpenseEntryActivity.class);
                Bundle bndlw = new Bundle();
                bndlw.putString("backtorpt", "y");
                i.putExtras(bndlw);
                startActivity(i);
                finish();
                break;
        }
    }

    /**
     * Turns the current spinner choices into startdate and enddate and starts the fetch; the mode
     * spinner decides between the financial-year and monthly branches.
     */
    public void GetReport() {
        String isfyearwise = ((Spinner) findViewById(R.id.spinexprpt_m_fy)).getSelectedItem().toString();
        if (isfyearwise.toLowerCase().contains("financial")) {
            String fyear = ((Spinner) findViewById(R.id.spinexprpt_fyear)).getSelectedItem().toString();
            // A value split into two parts gives an April-to-March range: "A-B" yields startdate
            // "04-01-A" and enddate "03-31-B".
            String[] arr = fyear.split("-");
            Log.e("MM", "fyear-"+fyear);
            // With no dash the split leaves one part, so startdate and enddate keep their previous
            // values and the fetch repeats the last range.
            if (arr.length > 1) {
                startdate = "04-01-" + arr[0];
                enddate = "03-31-" + arr[1];
            }
        } else {
            monthname = ((Spinner) findViewById(R.id.spinexprptmonth)).getSelectedItem().toString();
            yearno = ((Spinner) findViewById(R.id.spinexprptyear)).getSelectedItem().toString();
            monthno = Common.GetMonthNo(monthname);
            Calendar calender = Calendar.getInstance();
            Date d = calender.getTime();
            Log.d("MM: ", d.toString());
            int mnth = calender.get(Calendar.MONTH);
            int y = calender.get(Calendar.YEAR);
            startdate = monthno + "-01-" + yearno;
            Log.d("MM: ", "st-" + startdate);
            // last day of the selected month, not of the current one
            try {
                // Calendar months are zero-based, so monthno "04" becomes 3, and day 1 is set
                // along with it. If either text is not a number the exception is swallowed, the
                // calendar stays at today, and the end day becomes that of the current month.
                calender.set(Integer.parseInt(yearno), Integer.parseInt(monthno) - 1, 1);
            } catch (NumberFormatException ex) {
            }
            // getActualMaximum gives 30 for April, 31 for January and 28 or 29 for February
            // depending on the year, so monthno "04" always ends on day 30.
            calender.set(Calendar.DAY_OF_MONTH, calender.getActualMaximum(Calendar.DAY_OF_MONTH));
            int lastdt = calender.get(Calendar.DAY_OF_MONTH);

            enddate = monthno + "-" + lastdt + "-" + yearno;
        }
        Log.d("MM: ", "ed-" + enddate);
        new FetchExpReportOperation().execute();
    }

    /**
     * Clears the old rows, parses the JSON reply and adds one row per expense, then shows the
     * total or a no-record or error message. It also stores the PDF and spreadsheet paths for the
     * download buttons.
     */
    private void populateReport(String repjson) {
        // A new table on every load, so CreatePDFTable never appends to rows from an earlier
        // report.
        table = new PdfPTable(new float[]{1, 2, 2, 2});
        TextView tvmsg = (TextView) findViewById(R.id.tvexpmsg);
        linearLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = 10;
        int cntchild = linearLayout.getChildCount();
        Log.d("MM ", "all views " + cntchild);
        // remove the previous rows, the first child stays
        for (; cntchild > 0; cntchild--) {
            // The first pass asks for index cntchild, one past the end, which getChildAt answers
            // with null, so removal starts at the last child; with three children it removes
            // indexes 2 and then 1.
            if (linearLayout.getChildAt(cntchild) != null) linearLayout.removeViewAt(cntchild);
        }
        try {
            // An empty reply from a failed call, or any text that is not a JSON object, throws
            // here and lands in the catch below.
            JSONObject jobj = new JSONObject(repjson);
            Log.e("MM:", "stat jobj-" + jobj.toString());
            // total and the expense array are required keys; pdfpath, xlspath and reldoc fall back
            // to empty strings when absent.
            String total = jobj.getString("total");
            pdffilepath = jobj.optString("pdfpath", "");
            xlsfilepath = jobj.optString("xlspath","");
            Log.e("MM", "pdfpath-" + pdffilepath);
            JSONArray jarr = jobj.getJSONArray("expense");
            if (jarr.length() > 0) {
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject node = jarr.getJSONObject(i);
                    Log.d("MM: stat node obj - ", node.toString());
                    final RptExpense objexp = new RptExpense();
                    objexp.ExpDetailId = node.getInt("expdtlid");
                    objexp.ExpHeader = node.getString("exphead");
                    // expamt is read twice: as an int for ExpAmount, which CreatePDFTable writes,
                    // and as a double for the on-screen amount.
                    objexp.ExpAmount = node.getInt("expamt");
                    objexp.ExpOther = node.getString("expother");

                    objexp.CreatedOn = node.getString("paidon");
                    objexp.PaymentMode = node.getString("pmode");

                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
                    // paidon goes through Date.parse, which throws IllegalArgumentException on
                    // text it cannot read; that ends the whole load in the catch, leaving any rows
                    // already added in place.
                    Date d1 = new Date(Date.parse(objexp.CreatedOn));
                    String dt = sdf.format(d1);
                    objexp.CreatedOnString = dt;

                    objexp.RelatedDoc = node.optString("reldoc","");
                    objexp.ExpAmtDbl = node.getDouble("expamt");
                    lstreport.add(objexp);

                    Log.d("MM", "start display");
                    View v = commoninflater.inflate(R.layout.reportlayout, null);
                    // The row's id is its index in the reply, starting at 0.
                    v.setId(i);
                    TextView tv = (TextView) v.findViewById(R.id.tvrlslno);
                    tv.setText(Integer.toString(i + 1));
                    // The serial number is written but then hidden, so rows show no numbering on
                    // screen.
                    tv = (TextView) v.findViewById(R.id.tvrlslno);
                    tv.setVisibility(View.GONE);

                    // Rows with head id 5 show the free-text other description with an (OTH)
                    // suffix in place of the head name.
                    if (objexp.ExpHeadId == 5) {//others
                        tv = (TextView) v.findViewById(R.id.tvrlname);
                        tv.setText(objexp.ExpOther + " (OTH)");
                    } else {
                        tv = (TextView) v.findViewById(R.id.tvrlname);
                        tv.setText(objexp.ExpHeader);
                    }
                    tv = (TextView) v.findViewById(R.id.tvrlchq);
                    tv.setText(objexp.PaymentMode);
                    tv.setVisibility(View.VISIBLE);
                    tv = (TextView) v.findViewById(R.id.tvrlflat);
                    // The flat column is hidden and the cheque column reused for the payment mode,
                    // since expenses have no flat.
                    tv.setVisibility(View.GONE);
                    tv = (TextView) v.findViewById(R.id.tvrlamt);
                    // Grouped with two decimals in the default locale, for example 1234.5 becomes
                    // "1,234.50".
                    tv.setText(String.format("%,.2f", objexp.ExpAmtDbl));
                    tv = (TextView) v.findViewById(R.id.tvrldt);
                    tv.setText(objexp.CreatedOnString);

                    ImageButton btnattach = (ImageButton) v.findViewById(R.id.btndownrpt);
                    btnattach.setImageDrawable(getResources().getDrawable(R.drawable.attachment_small));
                    // The attachment button shows only when reldoc is non-empty and does not
                    // contain noimage in any letter case; otherwise it stays invisible but keeps
                    // its space.
                    if (objexp.RelatedDoc != null && !objexp.RelatedDoc.equals("") && !objexp.RelatedDoc.toLowerCase().contains("noimage")) {
                        btnattach.setVisibility(View.VISIBLE);
                        btnattach.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The file is fetched from the uploads folder under BASE_URL and
                                // saved in Downloads as expattach plus the row's detail id, so
                                // detail 17 gives "expattach17.png".
                                String filename = "expattach" + objexp.ExpDetailId + ".png";
                                String attachpath = Common.BASE_URL + "uploads/" + objexp.RelatedDoc;
                                downloadfileimage(attachpath, filename);
                            }
                        });
                    } else
                        btnattach.setVisibility(View.INVISIBLE);

                    // Inserted at i + 1 because index 0 is the retained first child, so rows keep
                    // reply order after it.
                    linearLayout.addView(v, (i + 1), layoutparams);
                }
                TextView tvtotal = (TextView) findViewById(R.id.tvexptot);
                // The total is shown as the server sent it, without reformatting.
                tvtotal.setText("Total :    Rs. " + total);
                tvtotal.setVisibility(View.VISIBLE);
                tvmsg.setVisibility(View.GONE);
            } else {
                // An empty expense array hides the list and the total and shows the no-record
                // message.
                tvmsg.setText("No record found");
                tvmsg.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.INVISIBLE);
                TextView tvtotal = (TextView) findViewById(R.id.tvexptot);
                tvtotal.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            // Any parse failure shows the error message and hides the total; the old rows are
            // already removed by then.
            Log.e("MM", "report load error", ex);
            tvmsg.setText("Unable to load report");
            tvmsg.setVisibility(View.VISIBLE);
            findViewById(R.id.tvexptot).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queues a download of filepath into the public Downloads folder as filename through the
     * system DownloadManager, over Wi-Fi or mobile data. The Request constructor throws
     * IllegalArgumentException unless the URI is http or https.
     */
    public void downloadfileimage(String filepath, String filename) {
        Log.e("MM", "file-"+filepath+" ~ "+filename);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(filepath));
        // Media scanning and the completion notification are set only from API level 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        long refid = downloadManager.enqueue(request);
    }

    /**
     * Same queueing as downloadfileimage, with the PDF MIME type set on the request.
     */
    public void downloadfile2(String filepath, String filename) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(filepath));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        request.setMimeType("application/pdf");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        long refid = downloadManager.enqueue(request);
    }

    /**
     * Same queueing as downloadfileimage, with the XLSX spreadsheet MIME type set on the request.
     */
    public void downloadfile_XL(String filepath, String filename) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(filepath));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        request.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        long refid = downloadManager.enqueue(request);
    }

    /**
     * Shows an uploaded image from BASE_URL's uploads folder in a full-screen dialog; nothing
     * happens when imageid is null or empty.
     */
    public void ViewExpFullMode(String imageid) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = commoninflater.inflate(R.layout.layout_fullimage, null);
        ImageView btnclose = (ImageView) dialogView.findViewById(R.id.fimg_close);
        // The listener reads the alertDialog field only when tapped, by which time the create call
        // below has assigned it.
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        ImageView ivphoto = (ImageView) dialogView.findViewById(R.id.fimg_pic);
        int w = getScreenWidth();
        int h = getScreenHeight();
        Log.e("MM", "width-height-" + w + "-" + h);

        if (imageid != null && !imageid.equals("")) {
            String imgurl = Common.BASE_URL + "uploads/" + imageid;
            // Picasso skips both its memory cache and its disk cache for this load, and the image
            // is resized to the screen's full pixel size.
            Picasso.get().load(imgurl).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).resize(w, h).into(ivphoto);
            dialogBuilder.setView(dialogView);
            alertDialog = dialogBuilder.create();
            alertDialog.show();
            // The layout is set after show so the full-screen size applies to the created dialog
            // window.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Reads the system display metrics, so no activity is needed; both helpers return pixels.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Runs the GetExpenseReport call off the UI thread and hands the raw reply text to
     * populateReport.
     */
    private class FetchExpReportOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... arrparams) {
            String responseString = "";
            String NAMESPACE = Common.NAMESPACE, URL = Common.URL;
            SoapObject soapObj = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            // The housing id, fromdate and todate go as named properties in the service namespace;
            // the dates are the MM-dd-yyyy text prepared by the caller.
            pi.setValue(loggedhousingid);
            pi.namespace = NAMESPACE;
            soapObj.addProperty(pi);

            Log.e("MM","start-"+startdate+"~"+enddate);
            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("fromdate");
            pi2.setValue(String.valueOf(startdate));
            pi2.namespace = NAMESPACE;
            soapObj.addProperty(pi2);
            PropertyInfo pi3 = new PropertyInfo();
            pi3.setName("todate");
            pi3.setValue(String.valueOf(enddate));
            pi3.namespace = NAMESPACE;
            soapObj.addProperty(pi3);

            SoapSerializationEnvelope soapEnv = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnv.setOutputSoapObject(soapObj);
            // Marks the envelope for a .NET service, which changes how ksoap2 writes the
            // parameters.
            soapEnv.dotNet = true;

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, soapEnv);
                // The reply is expected as one primitive string holding JSON; any failure,
                // including a ClassCastException for another reply type, is only printed and
                // leaves responseString empty.
                SoapPrimitive objresponse = (SoapPrimitive) soapEnv.getResponse();
                responseString = objresponse.toString();
                System.out.println("Response::" + objresponse.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // populateReport runs on the UI thread before the progress dialog is dismissed, so the
            // dialog stays up while rows are built.
            populateReport(result);
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate progress dialog stays up from before the request until the reply is
            // drawn.
            comPDialog = ProgressDialog.show(ExpenseReport.this, "", "Please wait...", true);
        }
    }

    /**
     * Appends one row of four cells to table, matching its four columns: serial number, head or
     * other text for head id 5, whole-number amount, and formatted date.
     */
    private void CreatePDFTable(RptExpense objexp, int slno) {
        table.addCell(Integer.toString(slno));
        if (objexp.ExpHeadId == 5) {//others
            table.addCell(objexp.ExpOther);
        } else {
            table.addCell(objexp.ExpHeader);
        }
        table.addCell(Integer.toString(objexp.ExpAmount));
        table.addCell(objexp.CreatedOnString);
    }

    private File pdfFile;
    private static final int READ_REQUEST_CODE = 42;

    /**
     * Saves the current month and year for GetReportOnLoad, then queues the server-built PDF from
     * pdffilepath into Downloads.
     */
    private void CreatePDF() {
        Document document = new Document();
        try {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(Common.SP_PMT_FOR_MONTH,monthname);
            editor.putString(Common.SP_PMT_FOR_YEAR,yearno);
            editor.commit();

            // The name joins the month name and year, so March of a year Y becomes
            // "expreportMarchY.pdf"; in financial-year mode it uses the month and year left from
            // the last monthly load.
            String filename = "expreport" + monthname + yearno + ".pdf";
            // An empty or non-http pdffilepath makes the download request throw, which the catch
            // turns into the not-available message.
            downloadfile2(pdffilepath,filename);
        } catch (Exception ex) {
            Toast.makeText(this, "Report not available for download", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same save and download steps as CreatePDF, for the spreadsheet at xlsfilepath, named
     * expensexl plus month and year with an .xlsx suffix.
     */
    private void DownXlsx() {
        try {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(Common.SP_PMT_FOR_MONTH,monthname);
            editor.putString(Common.SP_PMT_FOR_YEAR,yearno);
            editor.commit();

            String filename = "expensexl" + monthname + yearno + ".xlsx";
            downloadfile_XL(xlsfilepath,filename);
        }
        catch(Exception ex) {
            Toast.makeText(this, "Report not available for download", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, opens the dashboard and finishes this screen.
        super.onBackPressed();
        Intent i = new Intent(this, DashboardActivity.class);
        startActivity(i);
        finish();
    }
}
