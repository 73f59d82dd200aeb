/*
 * Shows cash and bank opening and closing balances, income and expense totals, and fund transfers
 * for a chosen month and year of the logged housing, fetched from a SOAP service. onCreate
 * inflates the screen into MainActivity's frame and reads the housing id. It builds one full-width
 * dialog per spinner to replace the spinner's own dropdown, then fills both spinners.
 * GetDefaultData then selects the current month and year and loads them. The get button reloads
 * for the spinner choices through GetCashInHand. Both paths store the month number and year in
 * selmonth and selyear, which GetCashInHandOperation reads when it builds its request; Close and
 * Back go to DashboardActivity.
 */
package com.cyrinix.book.housingapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class CashInHandActivity extends MainActivity implements View.OnClickListener
{
    /**
     * Inflater taken from the application context; it is used for the dialog rows and for the fund
     * rows.
     */
    LayoutInflater commoninflater;
    SharedPreferences sp;
    int loggedhousingid=0;

    /**
     * Each dialog is built once in PopulateDropDowns and shown again on every touch of its
     * spinner.
     */
    Dialog dialogmonth, dialogyear;
    /**
     * The ...ForSpin lists are the full lists from Common and back the spinner adapters. lstMonth
     * and lstYear are the same lists without the "Select" entry and feed the dialog rows.
     */
    List<String> lstMonth, lstYear, lstMonthForSpin, lstYearForSpin;
    /**
     * selmonth is the month number string from Common.GetMonthNo and selyear the year string, both
     * read by the background task. lastmonth and lastyear hold the month before the selection,
     * recomputed on each load.
     */
    String lastmonth, lastyear, selmonth, selyear;
    private static final String SOAP_ACTION = "http://tempuri.org/GetTotalCashInHand";
    private static final String METHOD_NAME = "GetTotalCashInHand";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_cashinhand, contentFrameLayout);

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        this.loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        // Spinners open custom selection dialogs instead of their own dropdowns
        dialogmonth = new Dialog(this);
        // FEATURE_NO_TITLE has to be requested before the dialog's content is set, which happens
        // later in populateMonthDialog.
        dialogmonth.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinmonth = (Spinner) findViewById(R.id.spincohmonth);
        // Returning true consumes the touch, so the spinner's own dropdown never opens and the
        // custom dialog is shown instead.
        spinmonth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogmonth.show();
                return true;
            }
        });
        dialogyear = new Dialog(this);
        dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinyear = (Spinner) findViewById(R.id.spincohyear);
        spinyear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogyear.show();
                return true;
            }
        });

        Button btngetCOH = (Button)findViewById(R.id.btnGetCOH);
        Button btnCancel = (Button)findViewById(R.id.btncashinhandclose);
        btngetCOH.setOnClickListener(this);
        btnCancel.setOnClickListener(this);


        // Order matters: PopulateDropDowns creates the lists and adapters that GetDefaultData
        // indexes into, so calling it second would leave those lists null.
        PopulateDropDowns();
        GetDefaultData();

    }

    private void GetDefaultData() {
        Spinner sm = (Spinner) findViewById(R.id.spincohmonth);
        Spinner sy = (Spinner) findViewById(R.id.spincohyear);
        Calendar c = Calendar.getInstance();
        Date mm = c.getTime();
        // The month name is formatted in the default locale. indexOf returns -1 when the formatted
        // name or year is not an entry of Common's lists.
        String dmonth = new SimpleDateFormat("MMMM").format(mm);
        String dyear = new SimpleDateFormat("yyyy").format(mm);
        int nmonth = lstMonthForSpin.indexOf(dmonth);
        int nyear = lstYearForSpin.indexOf(dyear);
        sm.setSelection(nmonth);
        sy.setSelection(nyear);

        // The name is turned into a month number string here, because Integer.parseInt below needs
        // a numeric value.
        selmonth = Common.GetMonthNo(dmonth);
        selyear = dyear;

        Calendar c2 = Calendar.getInstance();
        int nsely = Integer.parseInt(selyear);
        // Calendar months are zero-based, so month number 1 (January) becomes 0.
        int nselm = Integer.parseInt(selmonth) - 1;
        c2.set(nsely, nselm, 1);
        // Calendar carries the change into the year. For January, day 1 of month 0 minus one month
        // gives December of the previous year, so lastyear differs from selyear.
        c2.add(Calendar.MONTH, -1);
        Date mm2 = c2.getTime();
        lastmonth = new SimpleDateFormat("MMMM").format(mm2);
        lastyear = new SimpleDateFormat("yyyy").format(mm2);

        TextView txtTrHead = (TextView) findViewById(R.id.transhead);
        // The first three letters of the month name are used, so "March" shows as "Mar".
        txtTrHead.setText("Transaction for " + dmonth.substring(0, 3) + ", " + selyear);

        // A new task is created for each load because an AsyncTask instance can be executed only
        // once.
        GetCashInHandOperation oGetCOH = new GetCashInHandOperation();
        oGetCOH.execute();

    }

    @Override
    public void onClick (View v){
        int id = v.getId();
        switch (id)
        {
            case R.id.btnGetCOH:
                GetCashInHand();
                break;
            case R.id.btncashinhandclose:
                Intent ind = new Intent(this, DashboardActivity.class);
                startActivity(ind);
                finish();
                break;
        }
    }


    private void PopulateDropDowns()
    {
        lstMonth = new ArrayList<>();
        lstMonthForSpin = Common.getMonthList();
        for (String s : lstMonthForSpin)
        {
            // The "Select" placeholder stays in the spinner list but is left out of the dialog, so
            // the user can only pick a real month.
            if (!s.equals("Select"))
            {
                lstMonth.add(s);
            }
        }
        populateMonthDialog(lstMonth);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spin_layout, lstMonthForSpin);
        ((Spinner) findViewById(R.id.spincohmonth)).setAdapter(adapter);


        lstYear = new ArrayList<>();
        lstYearForSpin = Common.getYearList();
        for (String s : lstYearForSpin)
        {
            if (!s.equals("Select"))
            {
                lstYear.add(s);
            }
        }
        populateYearDialog(lstYear);
        ArrayAdapter<String> yadapter = new ArrayAdapter<String>(this,R.layout.spin_layout, lstYearForSpin);
        ((Spinner) findViewById(R.id.spincohyear)).setAdapter(yadapter);

    }

    /**
     * Builds the month dialog as a scroll view: a heading row with a close button, then one row
     * per entry of lstdata. Tapping a row only changes the spinner selection and closes the
     * dialog; nothing loads until the get button is pressed.
     */
    private void populateMonthDialog(List<String> lstdata)
    {
        ScrollView scrollView = new ScrollView(getApplicationContext());
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.topMargin=10;

        View vhead = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView txthead = (TextView) vhead.findViewById(R.id.dialogheading);
        txthead.setText("Select Month");
        ImageButton btnCancel = (ImageButton) vhead.findViewById(R.id.dialogclose);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogmonth.dismiss();
            }
        });
        layout.addView(vhead);

        for (String str : lstdata)
        {
            View v= commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(str);
            // The tag carries the row's value, so the click handler reads what that row stands
            // for.
            tvitem.setTag(str);
            ImageView ivIcon = (ImageView)v.findViewById(R.id.ivicon);
            ivIcon.setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sitem = (String) tvitem.getTag();
                    // The position is looked up in lstMonthForSpin, not lstdata, because the
                    // spinner adapter holds the full list. If "Select" is first, tapping January
                    // selects position 1.
                    int n = lstMonthForSpin.indexOf(sitem);
                    ((Spinner) findViewById(R.id.spincohmonth)).setSelection(n);
                    dialogmonth.dismiss();
                }
            });

            layout.addView(v);
        }
        layout.setLayoutParams(lparams);
        scrollView.addView(layout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        // The display width is copied into the dialog window's attributes so the dialog spans the
        // screen width.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        dialogmonth.setContentView(scrollView);
        Window dialogWindow = dialogmonth.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width=width;
        dialogWindow.setAttributes(lp);
    }


    /**
     * Mirrors populateMonthDialog, for dialogyear and the year spinner.
     */
    private void populateYearDialog(List<String> lstdata)
    {
        ScrollView scrollView = new ScrollView(getApplicationContext());
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.topMargin=10;

        View vhead = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView txthead = (TextView) vhead.findViewById(R.id.dialogheading);
        txthead.setText("Select Year");
        ImageButton btnCancel = (ImageButton) vhead.findViewById(R.id.dialogclose);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogyear.dismiss();
            }
        });
        layout.addView(vhead);

        for (String str : lstdata)
        {
            View v= commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(str);
            tvitem.setTag(str);
            ImageView ivIcon = (ImageView)v.findViewById(R.id.ivicon);
            ivIcon.setVisibility(View.GONE);
            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sitem = (String) tvitem.getTag();
                    // Indexed in the full year list for the same reason as the month dialog, so
                    // the position matches the adapter.
                    int n = lstYearForSpin.indexOf(sitem);
                    ((Spinner) findViewById(R.id.spincohyear)).setSelection(n);
                    dialogyear.dismiss();
                }
            });

            layout.addView(v);
        }
        layout.setLayoutParams(lparams);
        scrollView.addView(layout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        dialogyear.setContentView(scrollView);
        Window dialogWindow = dialogyear.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width=width;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Reads the current spinner items, converts the month name to its number, recomputes the
     * previous month and the heading, then starts a new load.
     */
    private void GetCashInHand()
    {
        String selmon = ((Spinner) findViewById(R.id.spincohmonth)).getSelectedItem().toString();
        selmonth = Common.GetMonthNo(selmon);
        // Both selections must be numeric for the parsing below: Integer.parseInt throws
        // NumberFormatException on any other string.
        selyear = ((Spinner) findViewById(R.id.spincohyear)).getSelectedItem().toString();


        Log.d("MM", "m -" + selmonth + " y-" + selyear);

        Calendar c = Calendar.getInstance();
        int nsely = Integer.parseInt(selyear);
        int nselm = Integer.parseInt(selmonth) - 1;
        c.set(nsely, nselm, 1);
        c.add(Calendar.MONTH, -1);
        Date mm = c.getTime();
        lastmonth = new SimpleDateFormat("MMMM").format(mm);
        lastyear = new SimpleDateFormat("yyyy").format(mm);
        TextView txtTrHead = (TextView) findViewById(R.id.transhead);
        txtTrHead.setText("Transaction for " + selmon.substring(0, 3) + ", " + selyear);

        GetCashInHandOperation oGetCOH = new GetCashInHandOperation();
        oGetCOH.execute();

    }

    private class GetCashInHandOperation extends AsyncTask<String,Void,String> {
        int connstat;
        protected String doInBackground(String... params) {
            String result = "";
            // selmonth and selyear are written on the UI thread before execute. AsyncTask makes
            // those writes visible here on the worker thread.
            Log.d("MM ", "selected - " + selmonth + " - " + selyear);
            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo ProHousingID = new PropertyInfo();
            ProHousingID.setName("housingid");
            ProHousingID.setValue(loggedhousingid);
            ProHousingID.namespace = Common.NAMESPACE;
            Request.addProperty(ProHousingID);

            PropertyInfo Mon = new PropertyInfo();
            Mon.setName("month");
            // Month and year are sent as strings, while housingid is sent as an int.
            Mon.setValue(String.valueOf(selmonth));
            Mon.namespace = Common.NAMESPACE;
            Request.addProperty(Mon);

            PropertyInfo Yr = new PropertyInfo();
            Yr.setName("year");
            Yr.setValue(String.valueOf(selyear));
            Yr.namespace = Common.NAMESPACE;
            Request.addProperty(Yr);



            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Without adornments and with implicit types, ksoap2 writes no id or root attributes
            // and no xsi:type attributes on the request elements.
            soapEnvelope.setAddAdornments(false);
            soapEnvelope.implicitTypes = true;
            soapEnvelope.setOutputSoapObject(Request);
            soapEnvelope.dotNet = true;

            HttpTransportSE Transport = new HttpTransportSE(Common.URL);
            // A failed call leaves result as "". new JSONObject("") then throws in onPostExecute,
            // and that catch shows the toast.
            try {
                Transport.call(SOAP_ACTION, soapEnvelope);
                SoapPrimitive resultsRequestSOAP = (SoapPrimitive) soapEnvelope.getResponse();
                result = resultsRequestSOAP.toString();
                System.out.println("Response::" + resultsRequestSOAP.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM", "cohres-" + result);
            try
            {
                JSONObject jo = new JSONObject(result);
                TextView txtCOpening = (TextView) findViewById(R.id.cohcashopening);
                TextView txtCClosing = (TextView) findViewById(R.id.cohcashclosing);
                TextView txtBOpening = (TextView) findViewById(R.id.cohbankopening);
                TextView txtBClosing = (TextView) findViewById(R.id.cohbankclosing);
                // Each figure uses optString with "0.00" as the default, so a missing key shows
                // "Rs. 0.00" instead of failing.
                txtCOpening.setText("Rs. " + jo.optString("carry", "0.00"));
                txtCClosing.setText("Rs. " + jo.optString("total", "0.00"));
                txtBOpening.setText("Rs. " + jo.optString("carrybank", "0.00"));
                txtBClosing.setText("Rs. " + jo.optString("totalbank", "0.00"));

                TextView txtTotIncome = (TextView) findViewById(R.id.cohtotincomegreen);
                TextView txtTotExpense = (TextView) findViewById(R.id.cohtotexpensered);
                TextView txtTotICash = (TextView) findViewById(R.id.cohtotincomeviacash);
                TextView txtTotIBank = (TextView) findViewById(R.id.cohtotincomeviabank);
                TextView txtTotECash = (TextView) findViewById(R.id.cohtotexpenseviacash);
                TextView txtTotEBank = (TextView) findViewById(R.id.cohtotexpenseviabank);
                txtTotIncome.setText("Rs. " + jo.optString("overallincome", "0.00"));
                txtTotExpense.setText("Rs. " + jo.optString("overallexpense", "0.00"));
                txtTotICash.setText("Rs. " + jo.optString("Actualincomecash", "0.00"));
                txtTotIBank.setText("Rs. " + jo.optString("Actualincomebank", "0.00"));
                txtTotECash.setText("Rs. " + jo.optString("expense", "0.00"));
                txtTotEBank.setText("Rs. " + jo.optString("expensebank", "0.00"));

                LinearLayout linfunds = (LinearLayout) findViewById(R.id.cohlinfundtrans);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lparams.topMargin = 10;
                lparams.bottomMargin = 10;
                // Cleared first so that loading another month replaces the fund rows rather than
                // appending to them.
                linfunds.removeAllViews();
                // getJSONArray, unlike optString, throws when "funds" is missing or is not an
                // array. In that case the figures above are already shown and the catch adds the
                // toast.
                JSONArray ja = jo.getJSONArray("funds");
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jodet = ja.getJSONObject(i);

                        View vfund = commoninflater.inflate(R.layout.layout_fundforcin, null);
                        String ftype = jodet.optString("type", "");
                        // The type is compared with Common's fund constants. A type that matches
                        // neither leaves the label at its layout default, while the date and
                        // amount are still filled.
                        if (ftype.equals(Common.FUND_CASH_DEPOSIT)) {
                            ((TextView) vfund.findViewById(R.id.tv_cin_fund_1)).setText("Cash Deposit");
                        }
                        if (ftype.equals(Common.FUND_CASH_WITHDRAW)) {
                            ((TextView) vfund.findViewById(R.id.tv_cin_fund_1)).setText("Cash Withdraw");
                        }
                        ((TextView) vfund.findViewById(R.id.tv_cin_fund_2)).setText(" (" + jodet.optString("tdate", "") + ")");
                        ((TextView) vfund.findViewById(R.id.tv_cin_fund_3)).setText("Rs. " + jodet.optString("amt", "0.00"));

                        // One LayoutParams instance with 10 px top and bottom margins is applied
                        // to every fund row.
                        linfunds.addView(vfund, lparams);

                    }
                }
            }
            catch (Exception ee)
            {
                // Any exception here, whether from JSON parsing or view lookup, ends rendering at
                // that point, logs it and tells the user.
                Log.e("MM", "cohres parse failed", ee);
                Toast.makeText(CashInHandActivity.this, "Unable to load figures for the selected month. Please try again.", Toast.LENGTH_LONG).show();
            }
            // Placed after the try/catch so the dialog is dismissed on success and on failure.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is stored in comPDialog from MainActivity, and onPostExecute dismisses
            // it.
            comPDialog = ProgressDialog.show(CashInHandActivity.this, "", "Please wait...", true);

        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; the dashboard is then opened explicitly, as
        // with the close button.
        super.onBackPressed();
        Intent ind = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(ind);
        finish();
    }

}
