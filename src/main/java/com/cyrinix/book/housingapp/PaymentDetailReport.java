/*
 * Shows one month's payment-detail report for the logged-in housing society and lets the user
 * download it as a PDF. Four spinners (month, year, head, user) never open their own dropdowns.
 * Touching one shows a custom dialog, and tapping a dialog item sets the spinner's position. The
 * chosen filters are copied into fields that a background SOAP call reads; the JSON it returns is
 * turned by populateReport into rows and a PDF link. The user list comes from a second SOAP call
 * started in populateDropdowns, so the user spinner stays empty until that reply arrives. Before a
 * PDF download, the month and year are saved to shared preferences so that a launch with the
 * "back" extra can rerun the same report.
 */
package com.cyrinix.book.housingapp;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class PaymentDetailReport extends MainActivity implements OnClickListener{

	/**
	 * Container for report rows. Child 0 is kept across refreshes, and populateReport inserts the
	 * rows after it.
	 */
	LinearLayout linearLayout;
	
	LayoutInflater commoninflater;

	/**
	 * These hold the current filter values, which FetchPaymentDetailReportOperation reads on its
	 * worker thread. monthno is a numeric string from Common.GetMonthNo, later parsed with
	 * Integer.parseInt. GetReport blanks headdesc when the head is "Select" or "All".
	 */
	String monthno, yearno, monthname, headdesc;
	/**
	 * Full lists from Common, including any "Select" entry. They back the spinner adapters, so an
	 * index in one of these lists is a spinner position.
	 */
	List<String> lstmonthforspin, lstyearforspin, lstheadforspin;
	/**
	 * Each dialog is created once in onCreate and filled by the matching populate dialog method;
	 * the spinner touch listeners only show them.
	 */
	Dialog dialogmonth, dialogyear, dialogpdhead, dialogpduser;
	
	/**
	 * The head preselected by GetReportInitial and sent unchanged as the desc filter on the first
	 * load.
	 */
	String initialHead="All";
	
	private static final String SOAP_ACTION = "http://tempuri.org/GetPaymentDetailsReport";
    private static final String METHOD_NAME = "GetPaymentDetailsReport";
    private static final String SOAP_ACTION_USER = "http://tempuri.org/GetAllUsers";
    private static final String METHOD_NAME_USER = "GetAllUsers";
    SharedPreferences sp;
    
    /**
     * The housing id stored in shared preferences, or 0 when none is stored. It is sent with both
     * SOAP requests.
     */
    int loggedhousingid = 0;
    
    /**
     * 0 stands for the "All" entry, or for no selection while the user spinner has no adapter.
     */
    int userid;
    /**
     * lstusers feeds the user dialog and lstuserforspin feeds the spinner adapter. Both receive
     * the same User instances in the same order, so a tapped dialog item's index in lstuserforspin
     * matches its spinner position.
     */
    List<User> lstusers, lstuserforspin;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The report layout is inflated into the content_frame container set up by the
		// MainActivity parent, which is why super.onCreate must run first.
		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame); 
		getLayoutInflater().inflate(R.layout.rpt_paymentdetail, contentFrameLayout);
		
		// One inflater is shared by the dialog rows and the report rows.
		commoninflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		sp = PreferenceManager
                .getDefaultSharedPreferences(PaymentDetailReport.this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        
		linearLayout = (LinearLayout) findViewById(R.id.linlistpmt);
		

		// The report list stays hidden until populateReport has a result to show.
		linearLayout.setVisibility(View.INVISIBLE);
		Button btnsearch = (Button)findViewById(R.id.btnPaymentDtlRpt);
		Button btnclose = (Button)findViewById(R.id.btnPaymentDtlRptClose);
		Button btnpdf = (Button)findViewById(R.id.btnPaymentDtlRptPdf);
		
		
		btnsearch.setOnClickListener(this);
		btnclose.setOnClickListener(this);
		btnpdf.setOnClickListener(this);
		
		dialogmonth = new Dialog(PaymentDetailReport.this);
		dialogmonth.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spinm = (Spinner)findViewById(R.id.spinpdrptmonth);
		// Returning true consumes every touch, so the spinner's own dropdown never opens and the
		// dialog appears instead. The spinner only displays the chosen value.
		spinm.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dialogmonth.show();
				return true;
			}
		});
		

		dialogyear = new Dialog(PaymentDetailReport.this);
		dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spiny = (Spinner)findViewById(R.id.spinpdrptyear);
		spiny.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dialogyear.show();
				return true;
			}
		});
		
		dialogpdhead = new Dialog(PaymentDetailReport.this);
		dialogpdhead.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spinh = (Spinner)findViewById(R.id.spinpdrpthead);
		spinh.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dialogpdhead.show();
				return true;
			}
		});
		
		dialogpduser = new Dialog(PaymentDetailReport.this);
        dialogpduser.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Spinner spinu = (Spinner) findViewById(R.id.spinpdrptuser);
        spinu.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogpduser.show();
                return true;
            }
        });
		// populateDropdowns must run before either loader, because both look up spinner positions
		// in the lists it fills. A launch with the int extra "back" equal to 1 restores the month
		// and year saved by CreatePDF; any other launch loads the current month.
		try
		{
			populateDropdowns();
			Bundle bundleget = getIntent().getExtras();
			if (bundleget != null && bundleget.getInt("back") == 1) {
				GetReportOnLoad();
			}
			else
			{
				Log.e("MM", "getinitial");
				GetReportInitial();
			}
		}
		catch(Exception ex)
		{
			// Any failure during setup is only logged; the screen stays open with whatever was
			// filled.
			Log.e("MM", ex.toString());
		}
		
		
	}

	
	
	/**
	 * Builds each filter. The dialogs get lists with "Select" removed, while the spinners keep the
	 * full lists, so a dialog choice maps back to a spinner index through indexOf. For example, if
	 * the month list were "Select", "January", ..., tapping January would select spinner position
	 * 1. The method ends by starting the asynchronous user fetch, which fills the user spinner
	 * later.
	 */
	private void populateDropdowns() {
		//month year head
		
		List<String> lm = new ArrayList<String>();
		lstmonthforspin = Common.getMonthList();
		for(String item : lstmonthforspin)
		{
			if(!item.equals("Select"))
				lm.add(item);
		}
		
		List<String> ly = new ArrayList<String>();
		lstyearforspin = Common.getYearList();
		for(String item : lstyearforspin)
		{
			if(!item.equals("Select"))
				ly.add(item);
		}
		
		List<String> lh = new ArrayList<String>();
		lstheadforspin = Common.getPaymentDetailHeadList();
		for(String item : lstheadforspin)
		{
			if(!item.equals("Select"))
				lh.add(item);
		}
		
		populateMonthDialog(lm);
		ArrayAdapter<String> m_adapter = new ArrayAdapter<String>(PaymentDetailReport.this, R.layout.spin_layout, lstmonthforspin);
		
		Spinner spinm = (Spinner)findViewById(R.id.spinpdrptmonth);
		spinm.setAdapter(m_adapter);
		
		
		populateYearDialog(ly);
		ArrayAdapter<String> y_adapter = new ArrayAdapter<String>(PaymentDetailReport.this, R.layout.spin_layout, lstyearforspin);
		
		Spinner spiny = (Spinner)findViewById(R.id.spinpdrptyear);
		spiny.setAdapter(y_adapter);
		
		populateHeadDialog(lh);
		ArrayAdapter<String> h_adapter = new ArrayAdapter<String>(PaymentDetailReport.this, R.layout.spin_layout, lstheadforspin);
		
		Spinner spinh = (Spinner)findViewById(R.id.spinpdrpthead);
		spinh.setAdapter(h_adapter);
		
		//fetch users
        lstuserforspin = new ArrayList<User>();
        lstusers = new ArrayList<User>();
        FetchUsersOperation op = new FetchUsersOperation();
        op.execute();
	}



	/**
	 * Builds the month chooser as a scroll view. It holds a heading row with a close button, then
	 * one row per item with its icon hidden. A tapped row's tag text is looked up in
	 * lstmonthforspin, and that index is set on the month spinner before the dialog closes.
	 */
	private void populateMonthDialog(List<String> items) {
		ScrollView scrollView=new ScrollView(getApplicationContext());
		
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 
	                  LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 10;
		
         	LayoutInflater layoutInflater = commoninflater;
         	View layouth = layoutInflater.inflate(R.layout.layout_dialogheading, null);
         	TextView tvh = (TextView)layouth.findViewById(R.id.dialogheading);
         	tvh.setText("Select Month"); 
         	
         	ImageButton btnclose = (ImageButton)layouth.findViewById(R.id.dialogclose);
         	btnclose.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogmonth.dismiss();
					}
				});
         	
         	linearLayout.addView(layouth);
            for (String string : items) {
            	View layout = commoninflater.inflate(R.layout.common_spinitem, null);
            	TextView tvitem = (TextView)layout.findViewById(R.id.tvspinitem);
            	tvitem.setText(string);
            	tvitem.setTag(string);
            	
            	ImageView ivicon = (ImageView)layout.findViewById(R.id.ivicon);
            	ivicon.setVisibility(View.GONE);
            	
            	tvitem.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String t = (String)tvitem.getTag();
						int pos = lstmonthforspin.indexOf(t);
						Spinner spinm = (Spinner)findViewById(R.id.spinpdrptmonth);
						spinm.setSelection(pos);
						dialogmonth.dismiss();
					}
				});
            	linearLayout.addView(layout);
            }
            
            linearLayout.setLayoutParams(layoutParams);

            scrollView.addView(linearLayout);
            scrollView.setBackgroundColor(getResources().getColor(R.color.background));
            // The dialog window is widened to the full display width in pixels.
            int dialogwidth = getWindowManager().getDefaultDisplay().getWidth();
            dialogmonth.setContentView(scrollView);
            Window window = dialogmonth.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = dialogwidth;
            window.setAttributes(wlp);
	}
	
	/**
	 * Built the same way as populateMonthDialog, except that the tapped year is looked up in
	 * lstyearforspin and set on the year spinner.
	 */
	private void populateYearDialog(List<String> items) {
		ScrollView scrollView=new ScrollView(getApplicationContext());
		
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 
	                  LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 10;
		
         	LayoutInflater layoutInflater = commoninflater;
         	View layouth = layoutInflater.inflate(R.layout.layout_dialogheading, null);
         	TextView tvh = (TextView)layouth.findViewById(R.id.dialogheading);
         	tvh.setText("Select Year"); 
         	
         	ImageButton btnclose = (ImageButton)layouth.findViewById(R.id.dialogclose);
         	btnclose.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogyear.dismiss();
					}
				});
         	
         	linearLayout.addView(layouth);
            for (String string : items) {
            	View layout = commoninflater.inflate(R.layout.common_spinitem, null);
            	TextView tvitem = (TextView)layout.findViewById(R.id.tvspinitem);
            	tvitem.setText(string);
            	tvitem.setTag(string);
            	
            	ImageView ivicon = (ImageView)layout.findViewById(R.id.ivicon);
            	ivicon.setVisibility(View.GONE);
            	
            	tvitem.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String t = (String)tvitem.getTag();
						int pos = lstyearforspin.indexOf(t);
						Spinner spiny = (Spinner)findViewById(R.id.spinpdrptyear);
						spiny.setSelection(pos);
						dialogyear.dismiss();
					}
				});
            	linearLayout.addView(layout);
            }
            
            linearLayout.setLayoutParams(layoutParams);

            scrollView.addView(linearLayout);
            scrollView.setBackgroundColor(getResources().getColor(R.color.background));
            int dialogwidth = getWindowManager().getDefaultDisplay().getWidth();
            dialogyear.setContentView(scrollView);
            Window window = dialogyear.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = dialogwidth;
            window.setAttributes(wlp);
	}
	
	/**
	 * Same as populateMonthDialog, except that rows read item + " Charge" while the tag keeps the
	 * bare item, so the lookup in lstheadforspin still matches. For example, a head "Water" shows
	 * as "Water Charge" and selects the position of "Water".
	 */
	private void populateHeadDialog(List<String> items) {
		ScrollView scrollView=new ScrollView(getApplicationContext());
		
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 
	                  LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 10;
		
         	LayoutInflater layoutInflater = commoninflater;
         	View layouth = layoutInflater.inflate(R.layout.layout_dialogheading, null);
         	TextView tvh = (TextView)layouth.findViewById(R.id.dialogheading);
         	tvh.setText("Select Head"); 
         	
         	ImageButton btnclose = (ImageButton)layouth.findViewById(R.id.dialogclose);
         	btnclose.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogpdhead.dismiss();
					}
				});
         	
         	linearLayout.addView(layouth);
            for (String string : items) {
            	View layout = commoninflater.inflate(R.layout.common_spinitem, null);
            	TextView tvitem = (TextView)layout.findViewById(R.id.tvspinitem);
            	tvitem.setText(string + " Charge");
            	tvitem.setTag(string);
            	
            	ImageView ivicon = (ImageView)layout.findViewById(R.id.ivicon);
            	ivicon.setVisibility(View.GONE);
            	
            	tvitem.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String t = (String)tvitem.getTag();
						int pos = lstheadforspin.indexOf(t);
						Spinner spinh = (Spinner)findViewById(R.id.spinpdrpthead);
						spinh.setSelection(pos);
						dialogpdhead.dismiss();
					}
				});
            	linearLayout.addView(layout);
            }
            
            linearLayout.setLayoutParams(layoutParams);

            scrollView.addView(linearLayout);
            scrollView.setBackgroundColor(getResources().getColor(R.color.background));
            int dialogwidth = getWindowManager().getDefaultDisplay().getWidth();
            dialogpdhead.setContentView(scrollView);
            Window window = dialogpdhead.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = dialogwidth;
            window.setAttributes(wlp);
	}
	
	/**
	 * The tag holds the User object itself. The lookup in lstuserforspin finds it because
	 * populateUserDropdown puts the same instances into both lists, with "All" first at position
	 * 0.
	 */
	private void populateUserDialog(List<User> items) {
        ScrollView scrollView = new ScrollView(getApplicationContext());

        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 10;

        LayoutInflater layoutInflater = commoninflater;
        View layouth = layoutInflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvh = (TextView) layouth.findViewById(R.id.dialogheading);
        tvh.setText("Select User");

        ImageButton btnclose = (ImageButton) layouth.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogpduser.dismiss();
            }
        });

        linearLayout.addView(layouth);
        for (final User item : items) {
            View layout = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) layout.findViewById(R.id.tvspinitem);
            tvitem.setText(item.UserName);
            tvitem.setTag(item);

            ImageView ivicon = (ImageView) layout.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);

            tvitem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    User t = (User) tvitem.getTag();
                    int pos = lstuserforspin.indexOf(t);
                    Spinner spinu = (Spinner) findViewById(R.id.spinpdrptuser);
                    spinu.setSelection(pos);
                    dialogpduser.dismiss();
                }
            });
            linearLayout.addView(layout);
        }

        linearLayout.setLayoutParams(layoutParams);

        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(getResources().getColor(R.color.background));
        int dialogwidth = getWindowManager().getDefaultDisplay().getWidth();
        dialogpduser.setContentView(scrollView);
        Window window = dialogpduser.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = dialogwidth;
        window.setAttributes(wlp);
    }

	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btnPaymentDtlRpt:
				// A search runs only when both the month and year spinners are past the "Select"
				// placeholder; otherwise a toast asks for criteria.
				String m = ((Spinner)findViewById(R.id.spinpdrptmonth)).getSelectedItem().toString();
				String y = ((Spinner)findViewById(R.id.spinpdrptyear)).getSelectedItem().toString();
				Log.d("MM ", "m " + m + " y -"+ y);
				if(m != null && !m.equals("Select") && y != null && !y.equals("Select"))
				{
					GetReport();
				}
				else
				{
					Toast.makeText(this, "Provide search criteria", Toast.LENGTH_LONG).show();
				}
			break;
		
			case R.id.btnPaymentDtlRptClose:
				// Close starts the dashboard and finishes this screen, so it does not remain on
				// the back stack.
				Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
				startActivity(i);
				finish();
			break;
			case R.id.btnPaymentDtlRptPdf:
				CreatePDF();
			break;
		}

	}
	
	
	/**
	 * Copies the current spinner selections into the filter fields before starting the fetch,
	 * because the background task reads those fields rather than the spinners. The user spinner
	 * has no adapter until the user list arrives, so a null selection maps to userid 0. A head of
	 * "Select" or "All" (in any case) is sent as an empty desc. When isInternetOn returns false,
	 * only a toast is shown.
	 */
	public void GetReport() {
		monthname = ((Spinner)findViewById(R.id.spinpdrptmonth)).getSelectedItem().toString();
		yearno = ((Spinner)findViewById(R.id.spinpdrptyear)).getSelectedItem().toString();
		monthno = Common.GetMonthNo(monthname);
		Log.d("MM ", "month no. " + monthno);
		
		User selu = (User)((Spinner)findViewById(R.id.spinpdrptuser)).getSelectedItem();
        userid = selu != null ? selu.UserID : 0;
        
        headdesc = ((Spinner)findViewById(R.id.spinpdrpthead)).getSelectedItem().toString();
        if(headdesc.toLowerCase().equals("select") || headdesc.toLowerCase().equals("all"))
        	headdesc = "";
		
		if(isInternetOn())
		{
			Log.e("MM", "search-uid-" + userid + "~" + "mn-" + monthno + "~yr-" + yearno + "~-hd-" + headdesc);
			FetchPaymentDetailReportOperation op = new FetchPaymentDetailReportOperation();
			op.execute();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "No available network", Toast.LENGTH_LONG).show();
		}
	}
	

	/**
	 * Loads the current month on a fresh open. It formats today's month name and four-digit year,
	 * selects them and the head "All" in the spinners, and fetches with userid 0. The "MMMM"
	 * pattern uses the default locale, and its text must equal an entry in lstmonthforspin for the
	 * month spinner to be set.
	 */
	public void GetReportInitial() {
		Calendar calc = Calendar.getInstance();
    	Date d = calc.getTime();
    	 Common.DateToStringToDate(d);
    	 
    	 monthname = new SimpleDateFormat("MMMM").format(calc.getTime());
    	 yearno = new SimpleDateFormat("yyyy").format(calc.getTime());
    	 int pos = lstmonthforspin.indexOf(monthname);
    	 Spinner spinm = (Spinner)findViewById(R.id.spinpdrptmonth);
    	 spinm.setSelection(pos);
    	 int posy = lstyearforspin.indexOf(yearno);
    	 Spinner spiny = (Spinner)findViewById(R.id.spinpdrptyear);
    	 spiny.setSelection(posy);
    	 
    	 int posh = lstheadforspin.indexOf(initialHead);
    	 Spinner spinh = (Spinner)findViewById(R.id.spinpdrpthead);
    	 spinh.setSelection(posh);
    	 
    	 userid = 0;
    	 headdesc = initialHead;
    	 
		if(!monthname.equals("") || !yearno.equals(""))
		{
			monthno = Common.GetMonthNo(monthname);
			FetchPaymentDetailReportOperation op = new FetchPaymentDetailReportOperation();
			op.execute();
		}
    	 
	}
	
	/**
	 * Restores the month and year that CreatePDF stored, selects them, then clears both keys so
	 * they apply to this one reload only. The fetch runs when either stored value is non-empty.
	 * userid and headdesc are left as they are.
	 */
	public void GetReportOnLoad() {
		monthname = sp.getString(Common.SP_PMT_FOR_MONTH, "");
        yearno = sp.getString(Common.SP_PMT_FOR_YEAR, "");
        int pos = lstmonthforspin.indexOf(monthname);
   	 	Spinner spinm = (Spinner)findViewById(R.id.spinpdrptmonth);
   	 	spinm.setSelection(pos);
   	 	int posy = lstyearforspin.indexOf(yearno);
   	 	Spinner spiny = (Spinner)findViewById(R.id.spinpdrptyear);
   	 	spiny.setSelection(posy);
  	 
        SharedPreferences.Editor et = sp.edit();
        et.putString(Common.SP_PMT_FOR_MONTH, "");
        et.putString(Common.SP_PMT_FOR_YEAR, "");
        et.commit();
        
		if(!monthname.equals("") || !yearno.equals(""))
		{
			monthno = Common.GetMonthNo(monthname);
			FetchPaymentDetailReportOperation op = new FetchPaymentDetailReportOperation();
			op.execute();
		}
    	 
	}
	
	/**
	 * Parses the service JSON. "flname" becomes the PDF link used by CreatePDF, and each "dtllist"
	 * entry becomes a RptPaymentDetail, appended to lstreport and shown as a row. An empty list
	 * shows "No record found" and hides the list and its total. Unparsable input, including the
	 * empty string left after a failed call, shows "Unable to load report".
	 */
	private void populateReport(String stat) {
		table = new PdfPTable(new float[] { 1, 2, 2 , 2, 2, 2});
		
		TextView tvpmtmsg = (TextView)findViewById(R.id.tvpmtmsg);
		linearLayout.setVisibility(View.VISIBLE);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 
	                LayoutParams.WRAP_CONTENT);
		 layoutParams.topMargin = 10;
		 
		 //remove all views to repopulate
	        int tcnt = linearLayout.getChildCount();
	        Log.d("MM ", "all views " + tcnt);
	        for (int i = tcnt; i > 0; i--) 
	        {
	     	   View entry = linearLayout.getChildAt(i);
	     	   if (entry != null) 
	     	   {
	     		 linearLayout.removeViewAt(i);
	     	   }
	        }
	     
		 try {
			JSONObject jobj=null;
			jobj = new JSONObject(stat);
			Log.d("MM: stat jobj - ", jobj.toString());

			// A missing "flname" leaves the PDF link empty.
			pdffilepath = jobj.optString("flname", "");
		
			JSONArray nodes = jobj.getJSONArray("dtllist");
			if(nodes.length()>0)
			{
				// looping through All list
				for (int i = 0; i < nodes.length(); i++) 
				{
					JSONObject node = nodes.getJSONObject(i);
					Log.e("MM", "stat node obj - " + node.toString());
					RptPaymentDetail rptpaymentdtl = new RptPaymentDetail();
					// getInt, getDouble and getString throw on a missing key, which stops the
					// loop; rows already added stay visible. The optString fields default to
					// empty.
					rptpaymentdtl.UPDetailID = node.getInt("UPDetailID");
					rptpaymentdtl.UserID = node.getInt("UserID");
					rptpaymentdtl.PaidAmt = node.getDouble("PaidAmt");
					rptpaymentdtl.UPID = node.getInt("UPID");
					rptpaymentdtl.PmtDesc = node.getString("PmtDesc");
				
					rptpaymentdtl.UserName = node.optString("UserName", "");
					rptpaymentdtl.Narration = node.optString("Narration", "");
					rptpaymentdtl.UserFlat = node.optString("UserFlat", "");
		
					lstreport.add(rptpaymentdtl);
		
					 LayoutInflater layoutInflater =commoninflater;
		            	
		            	View view = layoutInflater.inflate(R.layout.reportlayout, null);
		            	
		            	TextView tvslno = (TextView)view.findViewById(R.id.tvrlslno);
		            	// Serial numbers are 1-based, so entry 0 shows 1.
		            	tvslno.setText(Integer.toString(i+1));
		            	
		            	TextView tvname = (TextView)view.findViewById(R.id.tvrlname);
		            	tvname.setText(rptpaymentdtl.UserName);
		            	
		            	// The flat number goes into the tvrlchq view, and the head text into
		            	// tvrlflat below.
		            	TextView tvflat = (TextView)view.findViewById(R.id.tvrlchq);
		            	tvflat.setText(rptpaymentdtl.UserFlat);
		            	tvflat.setVisibility(View.VISIBLE);
		            	
		            	TextView tvhead = (TextView)view.findViewById(R.id.tvrlflat);
		            	
		            	// A "misc" head (in any case) shows its narration instead, so narration
		            	// "Repair" reads "Repair Charge"; other heads show PmtDesc + " Charge".
		            	if(rptpaymentdtl.PmtDesc.toLowerCase().equals("misc"))
		            	{
		            		tvhead.setText(rptpaymentdtl.Narration + " Charge");
		            	}
		            	else
		            	{
		            		tvhead.setText(rptpaymentdtl.PmtDesc + " Charge");
		            	}
		
		            	TextView tvamt = (TextView)view.findViewById(R.id.tvrlamt);
		            	// Double.toString always adds a decimal part, so an amount of 1500 shows
		            	// as 1500.0.
		            	tvamt.setText(Double.toString(rptpaymentdtl.PaidAmt));
		            	
		            	TextView tvrdt = (TextView)view.findViewById(R.id.tvrldt);
		            	tvrdt.setVisibility(View.GONE);
		            	
		            	ImageButton btndownload = (ImageButton)view.findViewById(R.id.btndownrpt);
		            	btndownload.setVisibility(View.GONE);
		            	
		            	// Index i+1 places each row after child 0, in list order.
		            	linearLayout.addView(view, i+1, layoutParams);
					}
		
					TextView tvptot = (TextView)findViewById(R.id.tvpmttot);
					// The message is hidden whenever rows exist.
					tvpmtmsg.setVisibility(View.GONE);
					
				}
			else
			{
				tvpmtmsg.setText("No record found");
				tvpmtmsg.setVisibility(View.VISIBLE);
				
				linearLayout.setVisibility(View.INVISIBLE);
				TextView tvptot = (TextView)findViewById(R.id.tvpmttot);
				tvptot.setVisibility(View.INVISIBLE);
			}
		} 
		catch (JSONException ex) 
		{
			Log.d("MM", "err - " + ex.toString());
			Toast.makeText(getApplicationContext(), "Unable to load report", Toast.LENGTH_LONG).show();
		}
		 catch (Exception e) {
			 // Exceptions other than JSON errors are only logged, with no message to the user.
			 Log.d("MM", "err - " + e.toString());
		 }
	}
	
	 String pdffilepath="";
	 PdfPTable table = new PdfPTable(new float[] { 1, 2, 2 , 2, 2});
	 private File pdfFile;
	 /**
	  * Saves the current month and year to shared preferences so GetReportOnLoad can restore them.
	  * It then passes the server-generated link from populateReport to DownloadManager, under a
	  * name built from month and year; March gives paymentdetailreportMarch, then the year, then
	  * .pdf. DownloadManager.Request rejects a link that is not http or https, such as an empty
	  * one; that exception is caught and logged here.
	  */
	 private void CreatePDF() 
		{
			Document document = new Document();
			try {
				
				//save month and year to sharedpref
				SharedPreferences.Editor et = sp.edit();
				et.putString(Common.SP_PMT_FOR_MONTH, monthname);
            	et.putString(Common.SP_PMT_FOR_YEAR, yearno);
            	et.commit();

                String name = "paymentdetailreport" + monthname + yearno + ".pdf";
                downloadfile2(pdffilepath,name);
                
			} catch (Exception e) {
				Log.e("MM","err-" + e.toString());
			}
		}

	/**
	 * Runs the report request off the UI thread. onPreExecute shows a blocking progress dialog,
	 * doInBackground sends the filter fields as SOAP parameters, and onPostExecute renders the
	 * returned JSON string and closes the dialog.
	 */
	private class FetchPaymentDetailReportOperation extends AsyncTask<String, Void, String> 
	{
	        int connstat;
	        
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	         
	         comPDialog = ProgressDialog.show(PaymentDetailReport.this, "", "Please wait...", true);
	            
	        }
	 
	        @Override
	        protected String doInBackground(String... params) {
	        	 String response = "";
	            
	            Log.e("MM", "params-" + userid + "~" + monthno + "~" + yearno + "~" + headdesc + "~" + loggedhousingid);
	            SoapObject request = null;
	            request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

	            PropertyInfo p=new PropertyInfo();
	            p.setName("userid");
	            p.setValue(userid);
	            p.namespace = Common.NAMESPACE;
	            request.addProperty(p);
	            
	            PropertyInfo p1=new PropertyInfo();
	            p1.setName("month");
	            // monthno and yearno are parsed to integers here, so they must hold numeric
	            // strings when the task starts.
	            p1.setValue(Integer.parseInt(monthno));
	            p1.namespace = Common.NAMESPACE;
	            request.addProperty(p1);
	            
	            PropertyInfo p2=new PropertyInfo();
	            p2.setName("year");
	            p2.setValue(Integer.parseInt(yearno));
	            p2.namespace = Common.NAMESPACE;
	            request.addProperty(p2);
	            
	            PropertyInfo p3=new PropertyInfo();
	            p3.setName("desc");
	            // desc and housingid are sent as strings; userid, month and year are sent as
	            // integers.
	            p3.setValue(String.valueOf(headdesc));
	            p3.namespace = Common.NAMESPACE;
	            request.addProperty(p3);
	            
	            PropertyInfo p4=new PropertyInfo();
	            p4.setName("housingid");
	            p4.setValue(String.valueOf(loggedhousingid));
	            p4.namespace = Common.NAMESPACE;
	            request.addProperty(p4);

	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	            
	            envelope.setOutputSoapObject(request);
	            // dotNet = true selects ksoap2's .NET-compatible encoding of the request.
	            envelope.dotNet = true;
	           
	            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
	            try {
	                httpTransport.call(SOAP_ACTION, envelope);
	                // The service returns its JSON as a single string primitive. On any call
	                // failure, response stays "" and populateReport's JSON parse fails, which is
	                // caught, logged and shown to the user.
	                SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
	                response = sp.toString();
	                System.out.println("Response::" + sp.toString());
	            } catch (Exception exception) {
	                System.out.println("Error" + exception);
	            }

	            return response;

	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	        Log.e("MM", "pmtres-" + result);
	        // populateReport runs before the dialog is dismissed, so the progress dialog stays up
	        // while rows are built.
	        populateReport(result);
	            comPDialog.dismiss();
	        }
	 }
	
	 /**
	  * Receives each parsed report entry as a RptPaymentDetail.
	  */
	 List<RptPaymentDetail> lstreport=new ArrayList<RptPaymentDetail>();
	
	
	
	/**
	 * Fetches the society's users by housing id. Unlike the report task it shows no progress
	 * dialog, so the screen stays usable and the user spinner is filled whenever the reply
	 * arrives.
	 */
	private class FetchUsersOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            SoapObject request = null;
            request = new SoapObject(Common.NAMESPACE, METHOD_NAME_USER);
            
            PropertyInfo p=new PropertyInfo();
            p.setName("housingid");
            // housingid is sent as an int here but as a string in the report request.
            p.setValue(loggedhousingid);
            p.namespace = Common.NAMESPACE;
            request.addProperty(p);
        
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                httpTransport.call(SOAP_ACTION_USER, envelope);
                SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
                response = sp.toString();
                System.out.println("Response::" + sp.toString());
            } catch (Exception exception) {
                // A failed call leaves the response empty. populateUserDropdown then fails to
                // parse it and only logs the error, leaving the user spinner without an adapter.
                System.out.println("Error" + exception);
            	Log.e("MM", "errrr-" + exception.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM", "userres-" +  result);
            populateUserDropdown(result);
        }
    }

    /**
     * Prepends an "All" user with id 0, then adds each "user" entry (Id, name, flat) to both lists
     * before building the dialog and the spinner adapter. If parsing fails, the lists keep what
     * was added so far, but no adapter is set; the spinner then yields no selection and GetReport
     * uses userid 0.
     */
    private void populateUserDropdown(String result) {
        User allu = new User();
        try {
        	allu.UserID = 0;
            allu.UserName = "All";
            lstuserforspin.add(allu);
            lstusers.add(allu);
            
            JSONObject jobj;
            jobj = new JSONObject(result);
            Log.d("MM: jobj - ", jobj.toString());

            JSONArray nodes = jobj.getJSONArray("user");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                User ucls = new User();
                ucls.UserID = node.getInt("Id");
                ucls.UserName = node.getString("name");
                ucls.FlatNo = node.getString("flat");
                
                lstusers.add(ucls);
                lstuserforspin.add(ucls);
            }

            populateUserDialog(lstusers);
            ArrayAdapter<User> u_adapter = new ArrayAdapter<User>(PaymentDetailReport.this, R.layout.spin_layout, lstuserforspin);
            Spinner spinu = (Spinner)findViewById(R.id.spinpdrptuser);
            spinu.setAdapter(u_adapter);
        }
        catch (JSONException ex) {
              Log.e("MM", "jerr-" + ex.toString());
        } catch (Exception e) {
            Log.e("MM", "err-" + e.toString());
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Queues a download through the system DownloadManager into the public Downloads directory
     * under the given name, with a visible notification, over mobile data or Wi-Fi. The method
     * returns as soon as the request is queued; the file arrives later.
     */
    public void downloadfile2(String url, String name) {

        //  downloads the file from server
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));

        // allowScanningByMediaScanner and setNotificationVisibility are only called on API 11
        // (Honeycomb) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            request.allowScanningByMediaScanner();

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }

        //save the downloaded file in the public Downloads directory

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        //obtain an instance of Download Manager

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        //set the MIME type of the downloaded file
        request.setMimeType("application/pdf");

        //restrict the types of networks over which this download may proceed
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

        //queue a download request
        downloadManager.enqueue(request);


    }
 	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity; the dashboard is then started explicitly, so
		// Back always lands there.
		super.onBackPressed();
		//kill the current activity
		Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
		startActivity(i);
		finish();
	}
}
