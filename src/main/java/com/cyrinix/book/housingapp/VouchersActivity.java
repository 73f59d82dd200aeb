/*
 * Lists income or expense voucher entries for the logged-in housing id over a chosen month or
 * financial year, and downloads a PDF for any listed entry. Five spinners (type, period, month,
 * year, financial year) are fronted by custom dialogs. Picking a dialog row sets the matching
 * spinner position, and DoSearch reads the spinners, turns the period into startdate and enddate
 * strings, and starts one of two AsyncTasks that call SOAP services through ksoap2. Each JSON
 * reply is drawn as rows in vchr_lin_result by populateReport or populateExpenseReport, and each
 * row's download button goes through DownloadVoucher to a task that asks the service for a URL and
 * hands it to DownloadManager. State passes between these steps through fields: startdate and
 * enddate go from DoSearch to the fetch tasks, and downfilename goes from DownloadVoucher to the
 * download task's completion.
 */
package com.cyrinix.book.housingapp;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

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
 * comPDialog is not declared in this class, so it comes from the superclass chain. Implementing
 * OnClickListener lets the Get button route into onClick below.
 */
public class VouchersActivity extends MainActivity implements OnClickListener {

	/**
	 * Three SOAP operations are used: the income report, the expense report and voucher
	 * generation. Each action string is the fixed namespace prefix joined to its method name.
	 */
	private static final String METHOD_NAME = "GetPaymentReport";
	private static final String SOAP_ACTION = "http://tempuri.org/"	+ METHOD_NAME;
	private static final String METHOD_NAME_EXP = "GetExpenseReport";
	private static final String SOAP_ACTION_EXP = "http://tempuri.org/"	+ METHOD_NAME_EXP;
	private static final String METHOD_NAME_DOWN_VOUCHER = "GenerateVoucher";
	private static final String SOAP_ACTION_DOWN_VOUCHER = "http://tempuri.org/" + METHOD_NAME_DOWN_VOUCHER;

	LayoutInflater commoninflater;
	/**
	 * There is one dialog per spinner. Each is built once by its populate*Dialog method and reused
	 * on every touch of that spinner.
	 */
	Dialog dialogtype, dialogperiod, dialogmonth, dialogyear, dialogfyear;
	/**
	 * Read from the default preferences in onCreate, with 0 when nothing is stored. It is sent as
	 * housingid in every SOAP request.
	 */
	int loggedhousingid = 0;
	SharedPreferences sp;

	/**
	 * Written by DoSearch on the UI thread before a fetch task starts, and read inside that task's
	 * doInBackground. It stays null until DoSearch first fills it.
	 */
	String startdate;
	String enddate;
	/**
	 * File name for the pending voucher download. DownloadVoucher sets it and
	 * DownloadVoucherOperation reads it when the reply arrives, so a second tap before then
	 * replaces the name used.
	 */
	String downfilename="";
	
	/**
	 * Full item lists that back the spinner adapters. Dialog rows look their text up here with
	 * indexOf to find the matching spinner position.
	 */
	List<String> lsttypeforspin,lstperiodforspin,lstmonthforspin,lstyearforspin,lstfyearforspin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content_frame lookup below relies on the view hierarchy that the superclass sets up
		// here.
		super.onCreate(savedInstanceState);
		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_vouchers,contentFrameLayout);
		commoninflater = (LayoutInflater) getApplicationContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Must be read before PopulateSpinners, because that call ends in a search whose task
		// sends this value.
		loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
		Button btnget = (Button) findViewById(R.id.vchr_btn_get);
		btnget.setOnClickListener(this);

		TextView tvnodata = (TextView) findViewById(R.id.vchr_nodata);
		// Hidden at start; the report methods show it when a reply has no rows.
		tvnodata.setVisibility(View.GONE);
		// Runs last. It builds the dialogs and adapters and then calls DoSearch, so the first
		// report loads as soon as the screen opens.
		PopulateSpinners();
	}

	private void PopulateSpinners() {
	    	    
		//Dialog for Type Spinner
		dialogtype = new Dialog(this);
		dialogtype.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spintype = (Spinner) findViewById(R.id.vchr_spin_type);
	    // Returning true consumes the touch, so the spinner's own dropdown never opens and the
	    // custom dialog appears instead. The other four spinners use the same pattern.
	    spintype.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    dialogtype.show();
					return true;
				}
			});
				
		//Dialog for Period Spinner
		dialogperiod = new Dialog(this);
		dialogperiod.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spinperiod = (Spinner) findViewById(R.id.vchr_spin_period);
	    spinperiod.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    dialogperiod.show();
					return true;
				}
			});

		//Dialog for Month Spinner
		dialogmonth = new Dialog(this);
		dialogmonth.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spinmonth = (Spinner) findViewById(R.id.vchr_spin_month);
	    spinmonth.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
			    dialogmonth.show();
				return true;
			}
		});
		
		//Dialog for Year Spinner
		dialogyear = new Dialog(this);
		dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spinyear = (Spinner) findViewById(R.id.vchr_spin_year);
	    spinyear.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    dialogyear.show();
					return true;
				}
			});

		//Dialog for FYear Spinner
		dialogfyear = new Dialog(this);
		dialogfyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spinfyear = (Spinner) findViewById(R.id.vchr_spin_fyear);
	    spinfyear.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    dialogfyear.show();
					return true;
				}
			});
	    
	       // The dialogs exist at this point, so the dropdown builders can fill them with rows.
	       populateDropdowns();
	}

	//populate all the Spinners from the Spinner lists
	private void populateDropdowns() {

		// Each block gives its dialog a copy of the list with any "Select" entry removed, while
		// the adapter keeps the full list. As a result, indexOf on the full list yields positions
		// that line up with the spinner.
		List<String> lst = null;

		//populate Type Spinner
		lst = new ArrayList<String>();
		lsttypeforspin = new ArrayList<String>();
		lsttypeforspin.add("Income");
		lsttypeforspin.add("Expense");
		
		for (String s : lsttypeforspin) {
			if (!s.equals("Select"))
				lst.add(s);
		}
		// The tap handlers in this dialog look tags up in lsttypeforspin, which is assigned just
		// above.
		populateTypeDialog(lst);

		ArrayAdapter<String> typedataAdapter = new ArrayAdapter<String>(this,R.layout.spin_layout, lsttypeforspin);
		Spinner spinType = (Spinner) findViewById(R.id.vchr_spin_type);
		spinType.setAdapter(typedataAdapter);
		        
        //populate Period Spinner
 		lst = new ArrayList<String>();
 		lstperiodforspin = new ArrayList<String>();
 		lstperiodforspin.add("Monthly");
 		lstperiodforspin.add("Financial Year");
 		 		
 		for (String s : lstperiodforspin) {
 			if (!s.equals("Select"))
 				lst.add(s);
 		}
 		populatePeriodDialog(lst);

 		ArrayAdapter<String> perioddataAdapter = new ArrayAdapter<String>(this,R.layout.spin_layout, lstperiodforspin);
 		Spinner spinPeriod = (Spinner) findViewById(R.id.vchr_spin_period);
 		spinPeriod.setAdapter(perioddataAdapter);
		

		//populate Month Spinner
		lst = new ArrayList<String>();
		// The month and year lists come from Common. Entries equal to "Select" are kept in the
		// spinner but left out of the dialogs.
		lstmonthforspin = Common.getMonthList();
		
		for (String s : lstmonthforspin) {
			if (!s.equals("Select"))
				lst.add(s);
		}
		populateMonthDialog(lst);

		ArrayAdapter<String> monthdataAdapter = new ArrayAdapter<String>(this,R.layout.spin_layout, lstmonthforspin);
		Spinner spinmonth = (Spinner) findViewById(R.id.vchr_spin_month);
		spinmonth.setAdapter(monthdataAdapter);

		// Monthly is item 0 of the period list and so the starting selection, which is why the
		// month and year rows start visible.
		RelativeLayout relmonth = (RelativeLayout) findViewById(R.id.vchr_rel_month);
		relmonth.setVisibility(View.VISIBLE);
		RelativeLayout relyear = (RelativeLayout) findViewById(R.id.vchr_rel_year);
		relyear.setVisibility(View.VISIBLE);

		//set the selection of the spinner as current month
		Calendar c = Calendar.getInstance();
		
		// "MMMM" formats the full month name in the default locale. indexOf returns -1 when that
		// text is not an entry of the month list.
		SimpleDateFormat mformat = new SimpleDateFormat("MMMM");
    	String sel_m= mformat.format(c.getTime());
    	int sel_mp = lstmonthforspin.indexOf(sel_m);
        Log.e("MM", "sel_mp" + sel_m + "~" + sel_mp);
		spinmonth.setSelection(sel_mp);
		

		//populate Year Spinner
		lst = new ArrayList<String>();
		lstyearforspin = Common.getYearList();
		for (String s : lstyearforspin) {
			if (!s.equals("Select"))
				lst.add(s);
		}
		populateYearDialog(lst);

		ArrayAdapter<String> yeardataAdapter = new ArrayAdapter<String>(this,R.layout.spin_layout, lstyearforspin);
		Spinner spinyear = (Spinner) findViewById(R.id.vchr_spin_year);
		spinyear.setAdapter(yeardataAdapter);
				

		//set the selection of the spinner as current year
		SimpleDateFormat yformat = new SimpleDateFormat("yyyy");
    	String sel_y= yformat.format(c.getTime());
    	int sel_yp = lstyearforspin.indexOf(sel_y);
        Log.e("MM", "sel_yp" + sel_y + "~" + sel_yp);
		spinyear.setSelection(sel_yp);
		
		
		//populate FYear Spinner
		lst = new ArrayList<String>();
		lstfyearforspin = Common.getFinancialYearList();
		for (String s : lstfyearforspin) {
			if (!s.equals("Select"))
				lst.add(s);
		}
		populateFYearDialog(lst);

		ArrayAdapter<String> fyeardataAdapter = new ArrayAdapter<String>(this,R.layout.spin_layout, lstfyearforspin);
		Spinner spinfyear = (Spinner) findViewById(R.id.vchr_spin_fyear);
		spinfyear.setAdapter(fyeardataAdapter);
		
		
		// The first search uses position 0 of type and period (Income, Monthly) together with the
		// current month and year chosen above.
		DoSearch();
		
	}
	

	/**
	 * Builds the period dialog as a heading bar with a close button followed by one tappable row
	 * per item. A tap selects the period and switches which date pickers are shown.
	 */
	private void populatePeriodDialog(List<String> lst) {
		ScrollView topsv = new ScrollView(getApplicationContext());
		LinearLayout content = new LinearLayout(getApplicationContext());
		content.setOrientation(LinearLayout.VERTICAL);
		LayoutParams linlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// This top margin applies to the row column inside the scroll view and is given in pixels.
		linlp.topMargin = 10;
		
		
		View dinfl = commoninflater.inflate(R.layout.layout_dialogheading, null);
		TextView dheading = (TextView) dinfl.findViewById(R.id.dialogheading);
		dheading.setText("Select Period");
		ImageButton btnclose = (ImageButton) dinfl.findViewById(R.id.dialogclose);
		btnclose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialogperiod.dismiss();

			}
		});

		content.addView(dinfl);

		for (String listitem : lst) {
			final View inflatedView = commoninflater.inflate(R.layout.common_spinitem, null);
			final TextView tvitem = (TextView) inflatedView.findViewById(R.id.tvspinitem);

			tvitem.setText(listitem);
			tvitem.setTag(listitem);
			ImageView ivpic=(ImageView) inflatedView.findViewById(R.id.ivicon);
			ivpic.setVisibility(View.GONE);
			tvitem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final String tag = (String) tvitem.getTag();
					// The tag holds the row text, and its index in the full list is the spinner
					// position to select.
					int sp = lstperiodforspin.indexOf(tag);
					Spinner spinPeriod =(Spinner) findViewById(R.id.vchr_spin_period);
					spinPeriod.setSelection(sp);

					// Monthly shows the month and year rows and hides the financial-year row.
					// Financial Year does the reverse. DoSearch later reads only the spinners that
					// match the selected period.
					if(tag.equals("Monthly")){
						
						RelativeLayout relmonth = (RelativeLayout) findViewById(R.id.vchr_rel_month);
						relmonth.setVisibility(View.VISIBLE);
						RelativeLayout relyear = (RelativeLayout) findViewById(R.id.vchr_rel_year);
						relyear.setVisibility(View.VISIBLE);
						RelativeLayout relfyear = (RelativeLayout) findViewById(R.id.vchr_rel_fyear);
						relfyear.setVisibility(View.GONE);
					}
					else if(tag.equals("Financial Year")){
						RelativeLayout relfyear = (RelativeLayout) findViewById(R.id.vchr_rel_fyear);
						relfyear.setVisibility(View.VISIBLE);
						RelativeLayout relmonth = (RelativeLayout) findViewById(R.id.vchr_rel_month);
						relmonth.setVisibility(View.GONE);
						RelativeLayout relyear = (RelativeLayout) findViewById(R.id.vchr_rel_year);
						relyear.setVisibility(View.GONE);
						Spinner spinFYearPeriod =(Spinner) findViewById(R.id.vchr_spin_fyear);
						// Resets the financial-year spinner to position 1 of its full list every
						// time Financial Year is picked.
						spinFYearPeriod.setSelection(1);
					}
					
					dialogperiod.dismiss();

				}
			});

			content.addView(inflatedView);
		}
		content.setLayoutParams(linlp);
		topsv.addView(content);
		topsv.setBackgroundColor(getResources().getColor(R.color.background));
		
		// The display width is read once, when the dialog is built, and applied to the dialog
		// window so it spans the screen.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		dialogperiod.setContentView(topsv);
		Window window = dialogperiod.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = width;
		window.setAttributes(wlp);
		
	}


	/**
	 * Same structure as the period dialog. A tap only sets the type spinner position and closes
	 * the dialog, and no other rows change visibility.
	 */
	private void populateTypeDialog(List<String> lst) {
		ScrollView topsv = new ScrollView(getApplicationContext());
		LinearLayout content = new LinearLayout(getApplicationContext());
		content.setOrientation(LinearLayout.VERTICAL);
		LayoutParams linlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		linlp.topMargin = 10;
		
		View dinfl = commoninflater.inflate(R.layout.layout_dialogheading, null);
		TextView dheading = (TextView) dinfl.findViewById(R.id.dialogheading);
		dheading.setText("Select Type");
		ImageButton btnclose = (ImageButton) dinfl.findViewById(R.id.dialogclose);
		btnclose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogtype.dismiss();
			}
		});

		content.addView(dinfl);

		for (String listitem : lst) {
			final View inflatedView = commoninflater.inflate(R.layout.common_spinitem, null);
			final TextView tvitem = (TextView) inflatedView.findViewById(R.id.tvspinitem);

			tvitem.setText(listitem);
			tvitem.setTag(listitem);
			ImageView ivpic = (ImageView) inflatedView.findViewById(R.id.ivicon);
			ivpic.setVisibility(View.GONE);
			tvitem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final String tag = (String) tvitem.getTag();
					int sp = lsttypeforspin.indexOf(tag);
					Spinner spinType =(Spinner) findViewById(R.id.vchr_spin_type);
					spinType.setSelection(sp);
					dialogtype.dismiss();
				}
			});
			content.addView(inflatedView);
		}
		content.setLayoutParams(linlp);
		topsv.addView(content);
		topsv.setBackgroundColor(getResources().getColor(R.color.background));
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		dialogtype.setContentView(topsv);
		Window window = dialogtype.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = width;
		window.setAttributes(wlp);
	}

	/**
	 * Month dialog: a tapped row's text is found in lstmonthforspin and selected in the month
	 * spinner.
	 */
	private void populateMonthDialog(List<String> lst) {
		ScrollView topsv = new ScrollView(getApplicationContext());
		LinearLayout content = new LinearLayout(getApplicationContext());
		content.setOrientation(LinearLayout.VERTICAL);
		LayoutParams linlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		linlp.topMargin = 10;
		
		View dinfl = commoninflater.inflate(R.layout.layout_dialogheading, null);
		TextView dheading = (TextView) dinfl.findViewById(R.id.dialogheading);
		dheading.setText("Select Month");
		ImageButton btnclose = (ImageButton) dinfl.findViewById(R.id.dialogclose);
		btnclose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialogmonth.dismiss();

			}
		});

		content.addView(dinfl);

		for (String listitem : lst) {
			final View inflatedView = commoninflater.inflate(R.layout.common_spinitem, null);
			final TextView tvitem = (TextView) inflatedView.findViewById(R.id.tvspinitem);

			tvitem.setText(listitem);
			tvitem.setTag(listitem);
			ImageView ivpic=(ImageView) inflatedView.findViewById(R.id.ivicon);
			ivpic.setVisibility(View.GONE);
			tvitem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final String tag = (String) tvitem.getTag();
					int sp = lstmonthforspin.indexOf(tag);
					Spinner spinMonth =(Spinner) findViewById(R.id.vchr_spin_month);
					spinMonth.setSelection(sp);
					dialogmonth.dismiss();

				}
			});

			content.addView(inflatedView);
		}
		content.setLayoutParams(linlp);
		topsv.addView(content);
		topsv.setBackgroundColor(getResources().getColor(R.color.background));
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		dialogmonth.setContentView(topsv);
		Window window = dialogmonth.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = width;
		window.setAttributes(wlp);
		
	}

	/**
	 * Year dialog; rows map to positions in lstyearforspin in the same way.
	 */
	private void populateYearDialog(List<String> lst) {
		ScrollView topsv = new ScrollView(getApplicationContext());
		LinearLayout content = new LinearLayout(getApplicationContext());
		content.setOrientation(LinearLayout.VERTICAL);
		LayoutParams linlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		linlp.topMargin = 10;
		
		// Common title bar for dialogs
		View dinfl = commoninflater.inflate(R.layout.layout_dialogheading, null);
		TextView dheading = (TextView) dinfl.findViewById(R.id.dialogheading);
		dheading.setText("Select Year");
		ImageButton btnclose = (ImageButton) dinfl.findViewById(R.id.dialogclose);
		btnclose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialogyear.dismiss();

			}
		});

		content.addView(dinfl);

		for (String listitem : lst) {
			final View inflatedView = commoninflater.inflate(R.layout.common_spinitem, null);
			final TextView tvitem = (TextView) inflatedView.findViewById(R.id.tvspinitem);

			tvitem.setText(listitem);
			tvitem.setTag(listitem);
			ImageView ivpic=(ImageView) inflatedView.findViewById(R.id.ivicon);
			ivpic.setVisibility(View.GONE);
			tvitem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final String tag = (String) tvitem.getTag();
					int sp = lstyearforspin.indexOf(tag);
					Spinner spinYear =(Spinner) findViewById(R.id.vchr_spin_year);
					spinYear.setSelection(sp);
					dialogyear.dismiss();

				}
			});

			content.addView(inflatedView);
		}
		content.setLayoutParams(linlp);
		topsv.addView(content);
		topsv.setBackgroundColor(getResources().getColor(R.color.background));
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		dialogyear.setContentView(topsv);
		Window window = dialogyear.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = width;
		window.setAttributes(wlp);
		
	}
	/**
	 * Financial-year dialog; rows map to positions in lstfyearforspin.
	 */
	private void populateFYearDialog(List<String> lst) {
		
		ScrollView topsv = new ScrollView(getApplicationContext());
		LinearLayout content = new LinearLayout(getApplicationContext());
		content.setOrientation(LinearLayout.VERTICAL);
		LayoutParams linlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		linlp.topMargin = 10;
		
		
		View dinfl = commoninflater.inflate(R.layout.layout_dialogheading, null);
		TextView dheading = (TextView) dinfl.findViewById(R.id.dialogheading);
		dheading.setText("Select Financial Year");
		ImageButton btnclose = (ImageButton) dinfl.findViewById(R.id.dialogclose);
		btnclose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialogfyear.dismiss();

			}
		});

		content.addView(dinfl);

		for (String listitem : lst) {
			final View inflatedView = commoninflater.inflate(R.layout.common_spinitem, null);
			final TextView tvitem = (TextView) inflatedView.findViewById(R.id.tvspinitem);

			tvitem.setText(listitem);
			tvitem.setTag(listitem);
			ImageView ivpic=(ImageView) inflatedView.findViewById(R.id.ivicon);
			ivpic.setVisibility(View.GONE);
			tvitem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final String tag = (String) tvitem.getTag();
					int sp = lstfyearforspin.indexOf(tag);
					Spinner spinFYear =(Spinner) findViewById(R.id.vchr_spin_fyear);
					spinFYear.setSelection(sp);
					dialogfyear.dismiss();

				}
			});

			content.addView(inflatedView);
		}
		content.setLayoutParams(linlp);
		topsv.addView(content);
		topsv.setBackgroundColor(getResources().getColor(R.color.background));
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		dialogfyear.setContentView(topsv);
		Window window = dialogfyear.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = width;
		window.setAttributes(wlp);
		
		
	}

	/**
	 * Draws the income reply. It clears old rows, sets the column headings to Name and Flat, then
	 * adds one row per member payment ("user") and one per other income ("othincome"), each with a
	 * download button.
	 */
	private void populateReport(String jsonres) {

		try {
			int totviews = 0;
			LayoutParams linlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			linlp.topMargin = 20;

			LinearLayout linre = (LinearLayout) findViewById(R.id.vchr_lin_result);

			// clear out any existing content blocks
			totviews = linre.getChildCount();
			Log.d("MM ","all views " + totviews);
			// Counts down from the child count to 1. Index equal to the count is past the end, so
			// getChildAt returns null and that step is skipped, and index 0 is never removed. For
			// example, with 4 children it removes indices 3, 2 and 1, leaving one.
			for (int i = totviews; i > 0; i--) {
				if (linre.getChildAt(i) != null)
					linre.removeViewAt(i);

			}
			
			// An empty or non-JSON reply, such as the "" returned after a failed call, throws
			// here. The catch then logs it and shows the no-data label over the cleared rows.
			JSONObject strjobj = new JSONObject(jsonres);
			Log.d("MM: stat jobj - ", strjobj.toString());

			// getJSONArray throws when either key is missing or not an array, which also ends in
			// the catch below.
			JSONArray jmemcont = strjobj.getJSONArray("user");
			JSONArray jothcont = strjobj.getJSONArray("othincome");
			
			//	Income Transactions
			boolean nodata =true;
	 	
			// The no-data label is shown only when both arrays are empty.
			if (jmemcont.length() > 0 || jothcont.length() > 0)
				nodata =false;
			
			if (jmemcont.length() > 0 || jothcont.length() > 0) {
				String head = "";
				TextView tvhead;
				
				head = "Name";
				tvhead = (TextView) findViewById(R.id.vchr_head1);
				tvhead.setText(head);

				head = "Flat";
				tvhead = (TextView) findViewById(R.id.vchr_head2);
				tvhead.setText(head);
			
				//Fetch User payments
				for (int i = 0; i < jmemcont.length(); i++) {
					String strid = "";
					JSONObject jobj = jmemcont.getJSONObject(i);
					final View inflatedView = commoninflater.inflate(R.layout.reportlayout, null);
					TextView tvrlslno = (TextView) inflatedView.findViewById(R.id.tvrlslno);
					tvrlslno.setVisibility(View.GONE);
					TextView tvrlname = (TextView) inflatedView.findViewById(R.id.tvrlname);
					tvrlname.setText(jobj.optString("name", ""));
					TextView tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrlflat);
					tvrlflat.setText(jobj.optString("flat", ""));
					tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrldt);
					tvrlflat.setText(jobj.optString("paidon", ""));
					tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrlamt);
					tvrlflat.setText(jobj.optString("amount", ""));
					// A missing pid defaults to "0", giving id 0. The parsed id is captured by
					// this row's listener.
					strid = jobj.optString("pid", "0");
					int paymentid = Integer.parseInt(strid);
									
					ImageButton btndown = (ImageButton) inflatedView.findViewById(R.id.btndownrpt);
					btndown.setVisibility(View.VISIBLE);
					btndown.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// "inc" selects both the file-name prefix and the type value sent to
							// the voucher service.
							DownloadVoucher("inc", paymentid);
						}
					});

					linre.addView(inflatedView, linlp);
				}
			}

			//fetch other incomes
			if (jothcont.length() > 0) {
				
				for (int i = 0; i < jothcont.length(); i++) {
					String stroid = "";
					JSONObject jobj = jothcont.getJSONObject(i);
					final View inflatedView = commoninflater.inflate(R.layout.reportlayout, null);
					TextView tvrlslno = (TextView) inflatedView.findViewById(R.id.tvrlslno);
					tvrlslno.setVisibility(View.GONE);
					TextView tvrlname = (TextView) inflatedView.findViewById(R.id.tvrlname);
					// Other-income rows put the income head in the name column and leave the flat
					// column blank.
					tvrlname.setText(jobj.optString("othhead", ""));
					TextView tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrlflat);
					tvrlflat.setText("");
					tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrldt);
					tvrlflat.setText(jobj.optString("othdt", ""));
					tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrlamt);
					tvrlflat.setText(jobj.optString("othamt", ""));
					stroid = jobj.optString("othid", "0");
					int othid = Integer.parseInt(stroid);
					
					ImageButton btndown = (ImageButton) inflatedView.findViewById(R.id.btndownrpt);
					btndown.setVisibility(View.VISIBLE);
					btndown.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Other incomes download with type "oth", which DownloadVoucher maps
							// to its own file-name prefix.
							DownloadVoucher("oth", othid);
						}
					});

					linre.addView(inflatedView, linlp);
				}
			}

			TextView tvnodata = (TextView) findViewById(R.id.vchr_nodata);
			if (nodata ==true) {
				tvnodata.setVisibility(View.VISIBLE);
			} else
				tvnodata.setVisibility(View.GONE);

		} catch (JSONException e) {
			Log.e("MM", "income report parse failed", e);
			TextView tvnodata = (TextView) findViewById(R.id.vchr_nodata);
			tvnodata.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks the saved file name from the type and id, then starts the request task. For example,
	 * "inc" with 42 gives Voucherincome42.pdf. Any other type leaves downfilename unchanged.
	 */
	private void DownloadVoucher(String type, int id) {
	
		if(type.equals("inc"))
		{
			downfilename ="Voucherincome" + id + ".pdf";
		}
		else if(type.equals("oth"))
		{
			downfilename ="Voucherincomeoth" + id + ".pdf";
		}
		else if(type.equals("exp"))
		{
			downfilename ="Voucherexpense" + id + ".pdf";
		}
			
		// The id goes in as a string, because the task takes String parameters, and is parsed back
		// to an int in doInBackground.
		new DownloadVoucherOperation().execute(type, Integer.toString(id));
	}

	/**
	 * Queues the URL with the system DownloadManager and saves it as a PDF in the public Downloads
	 * directory under the given name. enqueue returns at once, and the id it returns is not kept.
	 */
	public void downloadfile2(String url, String filename) {
		// Create request for android download manager
		DownloadManager downloadManager;
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));

		// The media-scan and completion-notification settings are applied only on API 11 and
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename) ;

		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		request.setMimeType("application/pdf");
		// Either Wi-Fi or mobile data may carry the download.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		downloadManager.enqueue(request);
	}

	/**
	 * Draws the expense reply with the same row clearing as populateReport. The headings become
	 * Head and Narration, and there is one row per "expense" entry.
	 */
	private void populateExpenseReport(String jsonres) {

		try {
			int totviews = 0;
			LayoutParams linlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			linlp.topMargin = 20;

			LinearLayout linre = (LinearLayout) findViewById(R.id.vchr_lin_result);

			// clear out any existing content blocks
			totviews = linre.getChildCount();
			Log.d("MM ","all views " + totviews);
			for (int i = totviews; i > 0; i--) {
				if (linre.getChildAt(i) != null)
					linre.removeViewAt(i);

			}
			
			JSONObject strjobj = new JSONObject(jsonres);
			Log.d("MM: stat jobj - ", strjobj.toString());

			// A missing or non-array "expense" key throws, and the catch below does nothing more,
			// so the rows stay cleared.
			JSONArray jmemcont = strjobj.getJSONArray("expense");

			// Expense Transactions
			if (jmemcont.length() > 0) {
				TextView tvnodata = (TextView) findViewById(R.id.vchr_nodata);
				tvnodata.setVisibility(View.GONE);

				String head = "";
				TextView tvhead;

				head = "Head";
				tvhead = (TextView) findViewById(R.id.vchr_head1);
				tvhead.setText(head);

				head = "Narration";
				tvhead = (TextView) findViewById(R.id.vchr_head2);
				tvhead.setText(head);

				for (int i = 0; i < jmemcont.length(); i++) {
					String stroid = "";
					JSONObject jobj = jmemcont.getJSONObject(i);
					final View inflatedView = commoninflater.inflate(R.layout.reportlayout, null);
					TextView tvrlslno = (TextView) inflatedView.findViewById(R.id.tvrlslno);
					tvrlslno.setVisibility(View.GONE);
					TextView tvrlname = (TextView) inflatedView.findViewById(R.id.tvrlname);
					tvrlname.setText(jobj.optString("exphead", ""));
					TextView tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrlflat);
					tvrlflat.setText(jobj.optString("expother", ""));
					tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrldt);

					// A non-empty paidon is parsed with Date.parse and rewritten as dd-MMM-yy. The
					// month abbreviation follows the default locale, and an empty value is shown
					// as it is.
					String expdt = jobj.optString("paidon", "");
					if(!expdt.equals("")){
						Date dt = new Date(Date.parse(expdt));
						SimpleDateFormat sf = new SimpleDateFormat("dd-MMM-yy");
						expdt = sf.format(dt.getTime());
					}
					
					tvrlflat.setText(expdt);
					tvrlflat = (TextView) inflatedView.findViewById(R.id.tvrlamt);
					tvrlflat.setText(jobj.optString("expamt", ""));
					stroid = jobj.optString("expdtlid", "0");
					// expdtlid is the id passed to the voucher service with type "exp". It
					// defaults to 0 when absent.
					int expdtlid = Integer.parseInt(stroid);

					ImageButton btndown = (ImageButton) inflatedView.findViewById(R.id.btndownrpt);
					btndown.setVisibility(View.VISIBLE);
					btndown.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							DownloadVoucher("exp", expdtlid);
						}
					});

					linre.addView(inflatedView, linlp);
				}
			} else {
				// With no expense entries, only the no-data label is shown under the cleared list.
				TextView tvnodata = (TextView) findViewById(R.id.vchr_nodata);
				tvnodata.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
		}
	}

	/**
	 * Calls GetPaymentReport off the UI thread with housingid, fromdate and todate. It returns the
	 * reply text, or "" on any failure, and onPostExecute draws that result on the UI thread.
	 */
	private class FetchPaymentListOperation extends
			AsyncTask<String, Void, String> {
		int connstat;

		@Override
		protected String doInBackground(String... params) {

			String responseText = "";

			SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

			final PropertyInfo pinfo_housingid = new PropertyInfo();
			pinfo_housingid.setName("housingid");
			pinfo_housingid.setValue(loggedhousingid);
			pinfo_housingid.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_housingid);

			Log.e("MM : ", "startdate -" + startdate);
			final PropertyInfo pinfo_fromdate = new PropertyInfo();
			pinfo_fromdate.setName("fromdate");
			// String.valueOf turns a null startdate into the text "null" rather than throwing.
			pinfo_fromdate.setValue(String.valueOf(startdate));
			pinfo_fromdate.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_fromdate);

			Log.e("MM : ", "enddate -" + enddate);
			final PropertyInfo pinfo_todate = new PropertyInfo();
			pinfo_todate.setName("todate");
			pinfo_todate.setValue(String.valueOf(enddate));
			pinfo_todate.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_todate);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// dotNet makes ksoap2 encode the request in the form .NET services expect.
			envelope.dotNet = true;

			HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

			try {
				httpTransport.call(SOAP_ACTION, envelope);
				// The reply is cast to SoapPrimitive. Any other reply type throws, is caught
				// below, and leaves responseText as "".
				SoapPrimitive responsePrimitive = (SoapPrimitive) envelope.getResponse();
				responseText = responsePrimitive.toString();

				System.out.println("Response::" + responsePrimitive.toString());
			} catch (Exception e) {
				System.out.println("Error" + e);
			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			
			Log.e("MM", "pmtres-" + res);
			// The report is drawn before the progress dialog is dismissed. A failed call passes
			// "", which populateReport handles by showing the no-data label.
			populateReport(res);
			comPDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown before the background work starts and closed in
			// onPostExecute.
			comPDialog = ProgressDialog.show(VouchersActivity.this, "","Please wait...", true);
		}

	}

	/**
	 * Asks GenerateVoucher for a voucher. It sends housingid, the record id and the type ("inc",
	 * "oth" or "exp"), and expects the reply text to be a download URL.
	 */
	private class DownloadVoucherOperation extends
	AsyncTask<String, Void, String> {
		int connstat;

		@Override
		protected String doInBackground(String... params) {

			String responseText = "";
			String vchrtype = params[0];
			// params[1] is the id that DownloadVoucher turned into a string.
			int id = Integer.parseInt(params[1]);

			Log.e("MM", "voucher-" + vchrtype + "~" + id);
			SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DOWN_VOUCHER);

			final PropertyInfo pinfo_housingid = new PropertyInfo();
			pinfo_housingid.setName("housingid");
			pinfo_housingid.setValue(loggedhousingid);
			pinfo_housingid.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_housingid);

			final PropertyInfo pinfo_id = new PropertyInfo();
			pinfo_id.setName("id");
			pinfo_id.setValue(id);
			pinfo_id.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_id);

			final PropertyInfo pinfo_type = new PropertyInfo();
			pinfo_type.setName("type");
			pinfo_type.setValue(String.valueOf(vchrtype));
			pinfo_type.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_type);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;

			HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

			try {
				httpTransport.call(SOAP_ACTION_DOWN_VOUCHER, envelope);
				SoapPrimitive responsePrimitive = (SoapPrimitive) envelope.getResponse();
				responseText = responsePrimitive.toString();

				System.out.println("Response::" + responsePrimitive.toString());
			} catch (Exception e) {
				System.out.println("Error" + e);
			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			
			Log.e("MM", "vour-" + res);
			// An empty reply, including the "" returned after a failure, starts no download. Only
			// the progress dialog closes.
			if(res != null && !res.equals(""))
			{
				// The reply text is used directly as the download URL, saved under the name
				// DownloadVoucher chose.
				downloadfile2(res, downfilename);
			}
			
			comPDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			comPDialog = ProgressDialog.show(VouchersActivity.this, "","Please wait...", true);
		}

	}

	/**
	 * Same request shape as the payment task, but it calls GetExpenseReport and draws the result
	 * with populateExpenseReport.
	 */
	private class FetchExpenseListOperation extends
	AsyncTask<String, Void, String> {
		int connstat;

		@Override
		protected String doInBackground(String... params) {

			String responseText = "";

			SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_EXP);

			final PropertyInfo pinfo_housingid = new PropertyInfo();
			pinfo_housingid.setName("housingid");
			pinfo_housingid.setValue(loggedhousingid);
			pinfo_housingid.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_housingid);

			Log.e("MM : ", "startdate -" + startdate);
			final PropertyInfo pinfo_fromdate = new PropertyInfo();
			pinfo_fromdate.setName("fromdate");
			pinfo_fromdate.setValue(String.valueOf(startdate));
			pinfo_fromdate.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_fromdate);

			Log.e("MM : ", "enddate -" + enddate);
			final PropertyInfo pinfo_todate = new PropertyInfo();
			pinfo_todate.setName("todate");
			pinfo_todate.setValue(String.valueOf(enddate));
			pinfo_todate.namespace = Common.NAMESPACE;
			request.addProperty(pinfo_todate);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;

			HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);

			try {
				httpTransport.call(SOAP_ACTION_EXP, envelope);
				SoapPrimitive responsePrimitive = (SoapPrimitive) envelope.getResponse();
				responseText = responsePrimitive.toString();

				System.out.println("Response::" + responsePrimitive.toString());
			} catch (Exception e) {
				System.out.println("Error" + e);
			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			
			Log.e("MM", "pmtres-" + res);
			// Parse failures are absorbed inside populateExpenseReport, so the dismiss below still
			// runs.
			populateExpenseReport(res);
			comPDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			comPDialog = ProgressDialog.show(VouchersActivity.this, "","Please wait...", true);
		}

	}

	@Override
	public void onClick(View vw) {
		// Only the Get button is registered with this listener.
		switch (vw.getId()) {
		case R.id.vchr_btn_get:
			DoSearch();
			break;
		}
	}

	/**
	 * Turns the spinner choices into the startdate and enddate fields, sets the caption, and
	 * starts the matching fetch task. Each spinner must have a selected item, or getSelectedItem
	 * returns null.
	 */
	private void DoSearch() {
		String strtype = "";

		Spinner spintype = (Spinner) findViewById(R.id.vchr_spin_type);
		strtype = spintype.getSelectedItem().toString();
		
		String strperiod = "";

		Spinner spinperiod = (Spinner) findViewById(R.id.vchr_spin_period);
		strperiod = spinperiod.getSelectedItem().toString();

		if(strperiod.equals("Monthly")){
			String strMonth = "";
			Spinner spinmonth = (Spinner) findViewById(R.id.vchr_spin_month);
			strMonth = spinmonth.getSelectedItem().toString();
			strMonth = Common.GetMonthNo(strMonth);
	
			String strYear = "";
			Spinner spinyear = (Spinner) findViewById(R.id.vchr_spin_year);
			strYear = spinyear.getSelectedItem().toString();
	
			// Dates go to the service as month-day-year strings, built from the first and last day
			// of the chosen month. The day count comes from Common.GetLastDayofMonth using the
			// month value that GetMonthNo returned and the chosen year.
			startdate= strMonth + "-01-" + strYear;
			enddate= strMonth + "-" + Common.GetLastDayofMonth(strMonth, strYear) + "-" + strYear;
		}
		else if(strperiod.contains("Financial")){
			String strFyear = "";
			
			Spinner spinfyear = (Spinner) findViewById(R.id.vchr_spin_fyear);
			strFyear = spinfyear.getSelectedItem().toString();
			// A value of the form "X-Y" gives start "04-01-X" and end "03-31-Y", covering April
			// through March.
			String[] arrfyear = strFyear.split("-");
	
			// Without a dash, the split yields one part, and startdate and enddate keep whatever
			// they held from the previous search.
			if(arrfyear.length>1){
				startdate = "04-01-" + arrfyear[0];
				enddate   = "03-31-" + arrfyear[1];
			}
		}
		
		// The match ignores case and looks for the word anywhere in the text. A type matching
		// neither word sets no caption and starts no task.
		if (strtype.toLowerCase().contains("income")) {
			TextView tv = (TextView) findViewById(R.id.vchr_tv_typecaption);
			tv.setText("Income Vouchers");

			new FetchPaymentListOperation().execute();
		} 
		else if (strtype.toLowerCase().contains("expense")) {
			TextView tv = (TextView) findViewById(R.id.vchr_tv_typecaption);
			tv.setText("Expense Vouchers");

			new FetchExpenseListOperation().execute();
		}
	}

}//	VouchersActivity class
