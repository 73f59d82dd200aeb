/*
 * Shows a housing payment report for a chosen month or financial year, fetched as JSON over SOAP
 * and laid out as rows of member payments and of other income. onCreate wires four spinners to
 * custom full-width picker dialogs and fills them. It then either restores a month and year saved
 * in SharedPreferences (extra back == 1) or defaults to the current month. GetReport and the two
 * load methods set startdate and enddate, then FetchPaymentReportOperation posts them with the
 * housing id and hands the JSON to populateReport, which rebuilds both lists, the totals and the
 * pdf/xlsx links. Row buttons and report buttons hand server-given URLs to DownloadManager, and
 * the month and year are stored before leaving so GetReportOnLoad can reopen the same period.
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
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.File;
import java.math.BigDecimal;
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
 * Extends MainActivity, whose content_frame hosts this screen's layout; comPDialog and
 * isInternetOn are not declared here and come from the parent hierarchy. One click handler serves
 * all four report buttons.
 */
public class PaymentReport extends MainActivity implements View.OnClickListener{

	/**
	 * One RptPayment is appended for each payment row that populateReport parses.
	 */
	List<RptPayment> lstreport = new ArrayList<RptPayment>();
	LayoutInflater commoninflater;
	/**
	 * Download URLs taken from the pdfpath and xlpath keys of the report response; they stay empty
	 * until a response supplies them, and CreatePDF and DownXlsx pass them to DownloadManager.
	 */
	String pdffilepath = "",xlfilepath="";
	 
	/**
	 * Default shared preferences, holding the logged housing id and the month and year saved for
	 * returning to this report.
	 */
	SharedPreferences sp  ; 
	private static final String SOAP_ACTION = "http://tempuri.org/GetPaymentReport";
	private static final String METHOD_NAME = "GetPaymentReport";
	
	/**
	 * Full option lists behind the four spinners, in spinner order; the dialogs map a tapped label
	 * back to its position with indexOf on these lists, so a label absent from its list gives -1.
	 */
	List<String> lstmonthforspin,lstyearforspin,lst_m_fyforspin,lst_fyearforspin;
	
	/**
	 * Containers for payment rows and other-income rows; child 0 of each is kept as a header while
	 * later rows are rebuilt on every load.
	 */
	LinearLayout linearLayoutoth,linearLayout;
	
	/**
	 * Custom pickers shown instead of each spinner's own dropdown; each is built once by its
	 * populate...Dialog method.
	 */
	Dialog dialogmonth,dialogyear,dialog_m_fy,dialog_fyear;
	
	 
	/**
	 * monthname and yearno hold the selected labels and are reused for the saved preferences and
	 * the download file names; monthno comes from Common.GetMonthNo.
	 */
	String monthno,monthname,yearno ;
	
	/**
	 * Date bounds in month-day-year order, sent as fromdate and todate; the load methods assign
	 * them before starting the fetch, except the financial-year case whose label has no '-', which
	 * leaves the previous values.
	 */
	String startdate,enddate ;
	/**
	 * Replaced by a six-column table each time populateReport runs; InsertOthIntoTable and
	 * CreatePDFTable append cells to whichever table is current.
	 */
	PdfPTable table = new PdfPTable(new float[] { 1, 2, 2, 2, 2 }); // 5 col
	/**
	 * Falls back to 0 when no housing id is stored; sent as housingid in every SOAP request made
	 * here.
	 */
	int loggedhousingid = 0;
	/**
	 * Set in a receipt task's background step and read in its onPostExecute as the saved file's
	 * name.
	 */
	String downfilename = "";
	private File pdfFile;

	/**
	 * Action and method pairs for the single-receipt requests; each pair is used together, the
	 * method for SoapObject and the action for HttpTransportSE.call.
	 */
	private static final String SOAP_ACTION_ITEMISED = "http://tempuri.org/GetItemisedPaymentHistory";
	private static final String METHOD_NAME_ITEMISED = "GetItemisedPaymentHistory";
	
	private static final String SOAP_ACTION_OTH_RECEIPT = "http://tempuri.org/GetOtherPaymentReceipt";
	private static final String METHOD_NAME_OTH_RECEIPT = "GetOtherPaymentReceipt";

	/**
	 * Inflates the report layout into the parent's content frame, reads the housing id, hides both
	 * result lists until data arrives and wires the buttons and spinner pickers. populateDropdowns
	 * must run before the load calls, because they look up positions in the spinner lists it
	 * fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		 
		getLayoutInflater().inflate(R.layout.rpt_payment, contentFrameLayout);
		commoninflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		// from shared pref
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0) ;
		
		linearLayout = (LinearLayout) findViewById(R.id.linlistpmt);
		// INVISIBLE rather than GONE keeps the lists' space reserved while they are empty.
		linearLayout.setVisibility(View.INVISIBLE);
		
		linearLayoutoth = (LinearLayout) findViewById(R.id.linlistoth);
		linearLayoutoth.setVisibility(View.INVISIBLE);
		
		Button paymentrptbtn= (Button) findViewById(R.id.btnPaymentRpt);
		paymentrptbtn.setOnClickListener(this);
		
		ImageButton rptpdf= (ImageButton) findViewById(R.id.btnPaymentRptPdf);
		rptpdf.setOnClickListener(this);
		
		ImageButton rptxls= (ImageButton) findViewById(R.id.btnPaymentRptXls);
		rptxls.setOnClickListener(this);
		
		Button rptpmtadd= (Button) findViewById(R.id.btnrptpmtadd);
		rptpmtadd.setOnClickListener(this);
		 
		
		// The dialogs are created here, before populateDropdowns, because the populate methods set
		// content on these same instances.
		dialogmonth = new Dialog(PaymentReport.this);
		dialogmonth.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Spinner spinmonth = (Spinner) findViewById(R.id.spinprptmonth);
		
		// Returning true consumes the touch, so the spinner's own dropdown never opens and the
		// custom dialog is shown instead.
		spinmonth.setOnTouchListener(new View.OnTouchListener()
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
		    	 
		    	 dialogmonth.show();
		        return true;
		    }
		});
		 
		  dialogyear = new Dialog(PaymentReport.this);
		  dialogyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Spinner spinyear = (Spinner) findViewById(R.id.spinprptyear);
		
			spinyear.setOnTouchListener(new View.OnTouchListener()
			{
			    @Override
			    public boolean onTouch(View v, MotionEvent event)
			    {
			    	dialogyear.show();
			        return true;
			    }
			});
			
		// M Fyear
			 dialog_m_fy = new Dialog(PaymentReport.this);
			 dialog_m_fy.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Spinner spinm_fy = (Spinner) findViewById(R.id.spinprpt_m_fy);
			
			spinm_fy.setOnTouchListener(new View.OnTouchListener()
			{
			    @Override
			    public boolean onTouch(View v, MotionEvent event)
			    {
			    	dialog_m_fy.show();
			        return true;
			    }
			});	
			
			 // F year
			 dialog_fyear = new Dialog(PaymentReport.this);
			 dialog_fyear.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Spinner spinfyear = (Spinner) findViewById(R.id.spinprpt_fyear);
			
			spinfyear.setOnTouchListener(new View.OnTouchListener()
			{
			    @Override
			    public boolean onTouch(View v, MotionEvent event)
			    {
			    	 
			    	dialog_fyear.show();
			        return true;
			    }
			});	
			
			 populateDropdowns();
			 
		// Extra back == 1 marks a return from another screen and restores the saved month and
		// year; a missing extra reads as 0, so it and any other value load the current month.
		Bundle extras = getIntent().getExtras();
		if( extras != null)
		{
		    if(extras.getInt("back") == 1)
		    {
		    	GetReportOnLoad();
		    }
		    else
		    {
		    	GetReportInitial();
		    }
		}
		else
		{
			GetReportInitial();
		}
	}

	/**
	 * Builds each spinner's adapter from the full list and each dialog from a copy with 'Select'
	 * removed, so the dialog never offers a placeholder while the spinner can still hold one. The
	 * monthly/financial list is fixed at two entries, so its filter keeps both.
	 */
	private void populateDropdowns() {
		 List<String> list1 ,list2 ,list4;

 		 lstmonthforspin = Common.getMonthList();
			list1 = new ArrayList<String>();
			for(String m : lstmonthforspin)
			{
				if(! m.equals("Select"))
				{
					list1.add(m);
				}
			}
			
			lstyearforspin = Common.getYearList();
			list2 = new ArrayList<String>();
			for(String y : lstyearforspin)
			{
				if(! y.equals("Select"))
				{
					list2.add(y);
				}
			}
			// M Fyear
			 
			lst_m_fyforspin = new ArrayList<String>();
			
			lst_m_fyforspin.add("Monthly");
			lst_m_fyforspin.add("Financial Year");
			
			list4 = new ArrayList<String>();
			for(String y : lst_m_fyforspin)
			{
				if(! y.equals("Select"))
				{
					list4.add(y);
				}
			}
			
			// F Year
			List<String> list_f_fyear ;
			
			 
			lst_fyearforspin = Common.getFinancialYearList();
			list_f_fyear = new ArrayList<String>();
			for(String fy : lst_fyearforspin)
			{
				if(! fy.equals("Select"))
				{
					list_f_fyear.add(fy);
				}
			}
			 
			
		 // month 
			 populateMonthDialog(list1);
			
			ArrayAdapter<String> dataAdapter;
			// spin_layout renders the selected item; this adapter list is the same instance the
			// dialog click handlers search with indexOf.
			dataAdapter = new ArrayAdapter<String>(this, R.layout.spin_layout,lstmonthforspin );
			Spinner spin_purpose = (Spinner) findViewById(R.id.spinprptmonth);
			spin_purpose.setAdapter(dataAdapter);
			
		 // year
			populateYearDialog(list2);
			
			ArrayAdapter<String> dataAdapter2;
			dataAdapter2 = new ArrayAdapter<String>(this, R.layout.spin_layout,lstyearforspin );
			Spinner spin_year = (Spinner) findViewById(R.id.spinprptyear);
			spin_year.setAdapter(dataAdapter2);
		 
			
			//m or fyear
			populate_M_Fy_Dialog(list4);
			
			ArrayAdapter<String> dataAdapter4;
			dataAdapter4 = new ArrayAdapter<String>(this, R.layout.spin_layout,lst_m_fyforspin );
			Spinner spin_m_fyear = (Spinner) findViewById(R.id.spinprpt_m_fy);
			spin_m_fyear.setAdapter(dataAdapter4);
		 
			//f year
			populate_FYear_Dialog(list_f_fyear);
			
			ArrayAdapter<String> dataAdapter5;
			dataAdapter5 = new ArrayAdapter<String>(this, R.layout.spin_layout,lst_fyearforspin );
			Spinner spin_fyear = (Spinner) findViewById(R.id.spinprpt_fyear);
			spin_fyear.setAdapter(dataAdapter5);
			
			
			
	}

	/**
	 * Builds the month picker: a heading row with a close button, then one tappable row per entry
	 * of lst1, inside a scroll view stretched to the screen width. Tapping a row selects the same
	 * label in spinprptmonth by its index in lstmonthforspin and closes the dialog.
	 */
	private void populateMonthDialog( List<String> lst1) {

		ScrollView scroll = new ScrollView(this.getApplicationContext());
		LinearLayout linearlayout = new LinearLayout(this.getApplicationContext());
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lparams.topMargin = 10;
		 

		// Inflated with a null parent, so the layout_ attributes of the row's XML root are not
		// applied and the LinearLayout gives it default params.
		View vrow = commoninflater.inflate(R.layout.layout_dialogheading,
									null);
		 
		TextView tvhead = (TextView) vrow.findViewById(R.id.dialogheading);
		tvhead.setText("Select Month");
		ImageButton ib = (ImageButton) vrow.findViewById(R.id.dialogclose);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogmonth.dismiss();
			}
		});

		linearlayout.addView(vrow);

		for (String mp : lst1) {

			 
			View vplot = commoninflater.inflate(R.layout.common_spinitem,
					null);
			final TextView tv1 = (TextView) vplot.findViewById(R.id.tvspinitem);
			tv1.setText(mp);
			// The label is kept in the tag and read back on click to find its spinner position.
			tv1.setTag(mp);
			ImageView iv = (ImageView) vplot.findViewById(R.id.ivicon);
			iv.setVisibility(View.GONE);
			tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String pno = (String) tv1.getTag();
					// Searches the full list, not lst1, because the spinner adapter holds the full
					// list; when 'Select' comes before the label there, the position differs from
					// the row index.
					int pos = lstmonthforspin.indexOf(pno);
					Spinner spin = (Spinner) findViewById(R.id.spinprptmonth);
					spin.setSelection(pos);

					dialogmonth.dismiss();
				}
			});
			linearlayout.addView(vplot);
		}

		linearlayout.setLayoutParams(lparams);
		scroll.addView(linearlayout);

		// The background is set on the scroll view because it becomes the dialog's whole content.
		scroll.setBackgroundColor(getResources().getColor(R.color.background));
		
		// stretch the popup to the screen width
		int width = getWindowManager().getDefaultDisplay().getWidth(); 
		// The width only takes effect when the changed attributes are written back with
		// setAttributes.
		dialogmonth.setContentView(scroll);
		Window window = dialogmonth.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.width = width;
		window.setAttributes(wlp);
	}

	/**
	 * Same construction as the month picker, bound to dialogyear, lstyearforspin and spinprptyear.
	 */
	private void populateYearDialog( List<String> lst2) {

		ScrollView scroll = new ScrollView(this.getApplicationContext());
		LinearLayout linearlayout = new LinearLayout(this.getApplicationContext());
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lparams.topMargin = 10;
		 

		View vrow = commoninflater.inflate(R.layout.layout_dialogheading,
									null);
		 
		TextView tvhead = (TextView) vrow.findViewById(R.id.dialogheading);
		tvhead.setText("Select Year");
		ImageButton ib = (ImageButton) vrow.findViewById(R.id.dialogclose);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogyear.dismiss();
			}
		});

		linearlayout.addView(vrow);

		for (String mp : lst2) {

			 
			View vplot = commoninflater.inflate(R.layout.common_spinitem,
					null);
			final TextView tv1 = (TextView) vplot.findViewById(R.id.tvspinitem);
			tv1.setText(mp);
			tv1.setTag(mp);
			ImageView iv = (ImageView) vplot.findViewById(R.id.ivicon);
			iv.setVisibility(View.GONE);
			tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String pno = (String) tv1.getTag();
					int pos = lstyearforspin.indexOf(pno);
					Spinner spin = (Spinner) findViewById(R.id.spinprptyear);
					spin.setSelection(pos);

					dialogyear.dismiss();
				}
			});
			linearlayout.addView(vplot);
		}

		linearlayout.setLayoutParams(lparams);
		scroll.addView(linearlayout);

		scroll.setBackgroundColor(getResources().getColor(R.color.background));
		
		// stretch the popup to the screen width
		int width = getWindowManager().getDefaultDisplay().getWidth(); 
		dialogyear.setContentView(scroll);
		Window window = dialogyear.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.width = width;
		 
		window.setAttributes(wlp);
	}

	/**
	 * Same picker construction, but a tap also switches which criteria block is visible: a label
	 * containing 'financial' in any case hides the month/year block, shows the financial-year
	 * block and preselects position 1 of the financial-year spinner; any other label does the
	 * reverse.
	 */
	private void populate_M_Fy_Dialog( List<String> lst4) {

		ScrollView scroll = new ScrollView(this.getApplicationContext());
		LinearLayout linearlayout = new LinearLayout(this.getApplicationContext());
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lparams.topMargin = 10;
		 

		View vrow = commoninflater.inflate(R.layout.layout_dialogheading,
									null);
		 
		TextView tvhead = (TextView) vrow.findViewById(R.id.dialogheading);
		tvhead.setText("Select");
		ImageButton ib = (ImageButton) vrow.findViewById(R.id.dialogclose);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_m_fy.dismiss();
			}
		});

		linearlayout.addView(vrow);

		for (String mp : lst4) {

			 
			View vplot = commoninflater.inflate(R.layout.common_spinitem,
					null);
			final TextView tv1 = (TextView) vplot.findViewById(R.id.tvspinitem);
			tv1.setText(mp);
			tv1.setTag(mp);
			ImageView iv = (ImageView) vplot.findViewById(R.id.ivicon);
			iv.setVisibility(View.GONE);
			tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String pno = (String) tv1.getTag();
					int pos = lst_m_fyforspin.indexOf(pno);
					Spinner spin = (Spinner) findViewById(R.id.spinprpt_m_fy);
					spin.setSelection(pos);

					if(pno.toLowerCase().contains("financial"))
					{
						// monthly invisible and financial visible
						LinearLayout lin_monthly = (LinearLayout) findViewById(R.id.lin_monthwise);
						lin_monthly.setVisibility(View.GONE);
						
						RelativeLayout rel_fy = (RelativeLayout) findViewById(R.id.rel_fyearwise);
						rel_fy.setVisibility(View.VISIBLE);
						
						Spinner spinfy = (Spinner) findViewById(R.id.spinprpt_fyear);
						// Preselecting a position gives the financial-year spinner a value right
						// after the switch, so GetReport can split a label straight away.
						spinfy.setSelection(1);
					}
					else
					{
						// monthly visible and financial invisible
						LinearLayout lin_monthly = (LinearLayout) findViewById(R.id.lin_monthwise);
						lin_monthly.setVisibility(View.VISIBLE);
						
						RelativeLayout rel_fy = (RelativeLayout) findViewById(R.id.rel_fyearwise);
						rel_fy.setVisibility(View.GONE);
					}
					dialog_m_fy.dismiss();
				}
			});
			linearlayout.addView(vplot);
		}

		linearlayout.setLayoutParams(lparams);
		scroll.addView(linearlayout);

		scroll.setBackgroundColor(getResources().getColor(R.color.background));
		
		// stretch the popup to the screen width
		int width = getWindowManager().getDefaultDisplay().getWidth(); 
		dialog_m_fy.setContentView(scroll);
		Window window = dialog_m_fy.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.width = width;
		 
		window.setAttributes(wlp);
	}
	
/**
 * Same picker construction for the financial-year list, bound to dialog_fyear, lst_fyearforspin
 * and spinprpt_fyear.
 */
private void populate_FYear_Dialog( List<String> lst4) {

		ScrollView scroll = new ScrollView(this.getApplicationContext());
		LinearLayout linearlayout = new LinearLayout(this.getApplicationContext());
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lparams.topMargin = 10;
		 

		View vrow = commoninflater.inflate(R.layout.layout_dialogheading,
									null);
		 
		TextView tvhead = (TextView) vrow.findViewById(R.id.dialogheading);
		tvhead.setText("Select");
		ImageButton ib = (ImageButton) vrow.findViewById(R.id.dialogclose);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_fyear.dismiss();
			}
		});

		linearlayout.addView(vrow);

		for (String mp : lst4) {

			 
			View vplot = commoninflater.inflate(R.layout.common_spinitem,
					null);
			final TextView tv1 = (TextView) vplot.findViewById(R.id.tvspinitem);
			tv1.setText(mp);
			tv1.setTag(mp);
			ImageView iv = (ImageView) vplot.findViewById(R.id.ivicon);
			iv.setVisibility(View.GONE);
			tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String pno = (String) tv1.getTag();
					int pos = lst_fyearforspin.indexOf(pno);
					Spinner spin = (Spinner) findViewById(R.id.spinprpt_fyear);
					spin.setSelection(pos);

					dialog_fyear.dismiss();
				}
			});
			linearlayout.addView(vplot);
		}

		linearlayout.setLayoutParams(lparams);
		scroll.addView(linearlayout);

		scroll.setBackgroundColor(getResources().getColor(R.color.background));
		
		// stretch the popup to the screen width
		int width = getWindowManager().getDefaultDisplay().getWidth(); 
		dialog_fyear.setContentView(scroll);
		Window window = dialog_fyear.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.width = width;
		window.setAttributes(wlp);
	}

	/**
	 * Dispatches by view id: run the report, download the pdf or xlsx, or open CollectionActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		  
		case R.id.btnPaymentRpt:{
				// All three spinners are read whatever the monthly/financial choice is; GetReport
				// later reads the mode spinner to decide which values are used.
				String m =	((Spinner)findViewById(R.id.spinprptmonth)).getSelectedItem().toString();
				String y =	((Spinner)findViewById(R.id.spinprptyear)).getSelectedItem().toString();
				
				String fy =	((Spinner)findViewById(R.id.spinprpt_fyear)).getSelectedItem().toString();
				
				
				Log.d("MM " , "m " + m + " y -"+ y);
				// The report runs when month and year are both set, or when a financial year is
				// set; otherwise a toast asks for criteria.
				if((m  != null && m != "Select" && y  != null && y != "Select") || 
						((fy != null && fy != "" && fy != "Select")))
				{
					GetReport();
				}
				else
				{
					Toast.makeText(PaymentReport.this, "Provide search criteria", Toast.LENGTH_LONG).show();
				}
				
				
			break;
		}
		
		case R.id.btnPaymentRptPdf:{
			 
			CreatePDF();	
	
		break;
	}
		// Passes backtorpt=y to CollectionActivity and finishes this screen so it is not kept on
		// the back stack.
		case R.id.btnrptpmtadd:{
			Intent i = new Intent(getApplicationContext(), CollectionActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("backtorpt","y");
			i.putExtras(bundle);
			startActivity(i);
			finish();
			break;
		}
		
		case R.id.btnPaymentRptXls:{
			 
			DownXlsx();	
			
		break;
	}
		default:
			break;
		}
	}

	 
	/**
	 * Turns the current selections into startdate and enddate, then starts the report fetch if the
	 * network is available, otherwise shows a toast.
	 */
	public void GetReport() {
			
		String fy =	((Spinner)findViewById(R.id.spinprpt_m_fy)).getSelectedItem().toString();
		 
		if(fy.toLowerCase().contains("financial"))
		{
			//  get selected financial year
			String selfy = ((Spinner) findViewById(R.id.spinprpt_fyear))
					.getSelectedItem().toString();
			
			  
			
			// A label split on '-' into parts P and Q gives the range 04-01-P to 03-31-Q, April 1
			// to March 31 in month-day-year order; with fewer than two parts both dates keep their
			// previous values.
			String[] fyarr = selfy.split("-");
			 Log.e("MM", "fyear-" + selfy);
			if(fyarr.length > 1)
			{
				startdate = "04-01-" + fyarr[0];
				enddate  = "03-31" + "-" + fyarr[1];
			}
		}
		else
		{
			// Monthly mode: monthname and yearno are stored in fields so later saves and file
			// names use the same period.
			monthname = ((Spinner) findViewById(R.id.spinprptmonth))
					.getSelectedItem().toString();

			yearno = ((Spinner) findViewById(R.id.spinprptyear))
					.getSelectedItem().toString();
			 // get mno from month name
			  monthno = Common.GetMonthNo(monthname);
			  
			  Log.d("MM " , "month no. " + monthno);
			
			 
			// Start is day 01 and end is the day returned by Common.GetLastDayofMonth for the same
			// month and year, each as month, day and year joined by '-'.
			startdate = monthno + "-01-" + yearno;
			
			enddate = monthno + "-" + Common.GetLastDayofMonth(monthno, yearno) + "-" + yearno;
			
			  
		}
		Log.d("MM " , "end dt " + enddate);

		 if(isInternetOn()){			 
			 new FetchPaymentReportOperation().execute();}
		else 
			Toast.makeText(getApplicationContext(), "No available network", Toast.LENGTH_LONG).show();
	}

	/**
	 * Defaults to monthly mode for the current month: hides the financial-year block, selects
	 * Monthly, sets the month and year spinners from the calendar and fetches that month.
	 */
	public void GetReportInitial() {
		 
		// setting fy year invisible and m fyear spinner to monthly
		RelativeLayout rel_fy = (RelativeLayout) findViewById(R.id.rel_fyearwise);
		rel_fy.setVisibility(View.GONE);
		
		// set M fyear spin to Monthly
		Spinner spinm_fyear = (Spinner) findViewById(R.id.spinprpt_m_fy);
		int posmfy = lst_m_fyforspin.indexOf("Monthly");
    	spinm_fyear.setSelection(posmfy);
		
		// get current month
		Calendar cal = Calendar.getInstance();
		Common.DateToStringToDate(cal.getTime());
		
		// Full month name in the default locale; the spinner lookup below only finds it when
		// Common.getMonthList uses the same spelling, otherwise indexOf gives -1.
		monthname =	new SimpleDateFormat("MMMM").format(cal.getTime());
		yearno = new SimpleDateFormat("yyyy").format(cal.getTime());
		
		// set the spinners
		//  month
		int pos = lstmonthforspin.indexOf(monthname);
		Spinner spinmonth = (Spinner)findViewById(R.id.spinprptmonth);
		spinmonth.setSelection(pos);
		 	
		//  year
		int posy = lstyearforspin.indexOf(yearno);
		Spinner spinyear = (Spinner)findViewById(R.id.spinprptyear);
		spinyear.setSelection(posy);
		
		// Both labels come from formatting the calendar and a month or year pattern never yields
		// empty text, so this check does not stop the fetch here.
		if(monthname.equals("") && yearno.equals(""))
		{
		     
		}
		else 
		{
			// get mno from month name
			  monthno = Common.GetMonthNo(monthname);
				
			startdate = monthno + "-01-" + yearno;
			 
			 enddate = monthno + "-" + Common.GetLastDayofMonth(monthno, yearno) + "-" + yearno;
			
			new FetchPaymentReportOperation().execute();

		}
		 
	}

	/**
	 * Restores the month and year saved before leaving this screen, clears them so the next back
	 * == 1 return without a fresh save finds empty values, and fetches that month. The fetch is
	 * skipped only when both saved values are empty.
	 */
	public void GetReportOnLoad() {
		 
		 
		monthname = sp.getString(Common.SP_PMT_FOR_MONTH, "");
		yearno = sp.getString(Common.SP_PMT_FOR_YEAR, "");
		
		// set the spinners
		//  month
		int pos = lstmonthforspin.indexOf(monthname);
		Spinner spinmonth = (Spinner)findViewById(R.id.spinprptmonth);
		spinmonth.setSelection(pos);
		 	
		//  year
		int posy = lstyearforspin.indexOf(yearno);
		Spinner spinyear = (Spinner)findViewById(R.id.spinprptyear);
		spinyear.setSelection(posy);
 
	    // remove from sp
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString(Common.SP_PMT_FOR_MONTH, "");
    	editor.putString(Common.SP_PMT_FOR_YEAR, "");
		editor.commit();
		
		if(monthname.equals("") && yearno.equals(""))
		{
		     
		}
		else 
		{
			// get mno from month name
			  monthno = Common.GetMonthNo(monthname);
			startdate = monthno + "-01-" + yearno;
			 
			enddate = monthno + "-" + Common.GetLastDayofMonth(monthno, yearno) + "-" + yearno;
			new FetchPaymentReportOperation().execute();

		}
		 
	}

	/**
	 * Parses the report JSON and rebuilds the payment and other-income rows. Required keys are
	 * total, user, othtotal and othincome; pdfpath and xlpath default to empty. Any exception,
	 * including a missing key or an empty response string, goes to showReportLoadError.
	 */
	private void populateReport(String stat) {

	 // A fresh six-column table on each load, so cells from an earlier load do not carry over.
	 table = new PdfPTable(new float[] { 1,2, 2, 2, 2 ,2}); // 6 col
	 
	TextView tv =	(TextView)findViewById(R.id.tvpmtmsg);
	 
	 linearLayout.setVisibility(View.VISIBLE);

	LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	lparams.topMargin = 10;

	//remove all other rows before adding, keeping the header at index 0
			int flatcountall = linearLayout.getChildCount();
			Log.d("MM ", "all views " + flatcountall);
			// Starts at getChildCount, one past the last index, where getChildAt returns null and
			// nothing is removed; it then walks down to 1, so with 4 children it removes indexes
			// 3, 2 and 1 and index 0 stays.
			for (int i = flatcountall; i > 0; i--) {
				View child = linearLayout.getChildAt(i);
				if (child != null)
				{
					linearLayout.removeViewAt(i);
				} 
			}
			
			
		try{
			  
			JSONObject obj1 = new JSONObject(stat);
			Log.d("MM: stat jobj - " , obj1.toString());

			
			 String t = obj1.getString("total");
			 // Stored before the arrays are read, so these URLs are updated even when a later key
			 // makes the parse fail.
			 pdffilepath = obj1.optString("pdfpath", "");
			 xlfilepath = obj1.optString("xlpath", "");
			 
			 
				JSONArray jarray = obj1.getJSONArray("user");
				
				String othtotal = obj1.getString("othtotal");
				
				
				JSONArray jarrayoth = obj1.getJSONArray("othincome");
				
				
				if(jarray.length() > 0 )
				{
					for(int i=0; i < jarray.length(); i++)
					{
				
						JSONObject jsonRowObj = jarray.getJSONObject(i);
						Log.e("MM:","stat node obj-" +  jsonRowObj.toString());

						RptPayment report = new RptPayment();				 
						// set attributes
						 report.username = jsonRowObj.getString("name");
						 report.userflat = jsonRowObj.getString("flat");
						 // getInt truncates a fractional amount toward zero; the display uses
						 // amount_dbl instead, so 1234.5 shows as 1,234.50 in an English locale.
						 report.outstandingamount = jsonRowObj.getInt("amount");
						 report.outstandingamount_dbl = jsonRowObj.optDouble("amount", 0.0);
						 report.paidon = jsonRowObj.getString("paidon");
						 report.userid = jsonRowObj.getInt("uid");
						 report.ChequeNo = jsonRowObj.optString("chqno", "");
						 report.paymentmode = jsonRowObj.getInt("pmode");
						 report.paymentid = jsonRowObj.getInt("pid");
						 
						 report.OnlineRefno = jsonRowObj.optString("onlinerefno", "");
						 report.OnlineRefno2 = jsonRowObj.optString("onlinerefno2", "");
						 
						 Log.e("MM" , "gotchq-" +  report.ChequeNo + "~"+ jsonRowObj.optString("chqno", ""));
						 
						 // A mode matching none of the four constants leaves pmodeString untouched
						 // here.
						 if(report.paymentmode == Common.P_MODE_CASH)
								  report.pmodeString = "Cash";		 
						 else  if(report.paymentmode == Common.P_MODE_CHEQUE)
							 report.pmodeString = "Cheque";		
						 else  if(report.paymentmode == Common.P_MODE_ONLINE)
							 report.pmodeString = "Online";		
						 else  if(report.paymentmode ==  Common.P_MODE_DEPOSIT_2BANK)
							 report.pmodeString = "Deposit to Bank";		
							 	
						 lstreport.add(report);
						
						 Log.d("MM: added" , report.username + "~" + report.userflat + "~" + report.outstandingamount);
						 
						// The serial number is written and then hidden; the row shows name, flat,
						// amount, date and mode instead.
						int slno = i+1;
						View vrow = commoninflater.inflate(R.layout.reportlayout, null);
						TextView tv2 = (TextView) vrow.findViewById(R.id.tvrlslno);				
						tv2.setText(Integer.toString(slno));   
						
						 tv2 = (TextView) vrow.findViewById(R.id.tvrlslno);				
						tv2.setVisibility(View.GONE);
						
						 tv2 = (TextView) vrow.findViewById(R.id.tvrlname);				
						tv2.setTextColor(getResources().getColor(R.color.blue_link));		
						tv2.setTextSize(12);
						tv2.setText(report.username);
						// Saves month and year first so that returning with back == 1 restores the
						// period, then opens this member's history in pmtrpt mode and finishes
						// this screen.
						tv2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									// save parm for view back after op											 
    								SharedPreferences.Editor editor = sp.edit();
    								editor.putString(Common.SP_PMT_FOR_MONTH, monthname);
    								editor.putString(Common.SP_PMT_FOR_YEAR, yearno);
    								editor.commit();
									
									Intent i = new Intent(getApplicationContext(), UserPaymentHistoryActivity.class);
									Bundle b = new Bundle();
									b.putInt("userid", report.userid);
									b.putString("ownername",report.username);
								    b.putString("mode", "pmtrpt");
								   
	  							    i.putExtras(b);
	  							  startActivity(i); 
									finish();
										
								}
							});
						  
						tv2 = (TextView) vrow.findViewById(R.id.tvrlflat);				
						tv2.setText(report.userflat);
						tv2.setVisibility(View.GONE);
						
						tv2 = (TextView) vrow.findViewById(R.id.tvrluser_flat);				
						tv2.setText(report.userflat);
						tv2.setVisibility(View.VISIBLE);
						
						tv2 = (TextView) vrow.findViewById(R.id.tvrlamt);				
						tv2.setText(String.format("%,.2f", report.outstandingamount_dbl));   
						
						tv2 = (TextView) vrow.findViewById(R.id.tvrldt);				
						tv2.setText(report.paidon);  
						
						tv2 = (TextView) vrow.findViewById(R.id.tvrlchq);				
						tv2.setText(report.pmodeString);
						tv2.setVisibility(View.VISIBLE);

						// Cheque number and online reference share tvrluser_refno; when both exist
						// the online one is written last and is what shows. Online parts A and B
						// show as 'A: B'.
						if(report.ChequeNo != null && ! report.ChequeNo.equals(""))
						{
							tv2 = (TextView) vrow.findViewById(R.id.tvrluser_refno);				
							tv2.setText(report.ChequeNo);
							tv2.setVisibility(View.VISIBLE);
						}
						
						if(report.OnlineRefno != null && ! report.OnlineRefno.equals(""))
						{
							String refno = report.OnlineRefno ;
							
							if(report.OnlineRefno2 != null && ! report.OnlineRefno2.equals("")) {
								refno = refno + ": " + report.OnlineRefno2;
							}
							tv2 = (TextView) vrow.findViewById(R.id.tvrluser_refno);				
							tv2.setText(refno);
							tv2.setVisibility(View.VISIBLE);
						}
						
						//download icon
						ImageButton iv = (ImageButton) vrow.findViewById(R.id.btndownrpt);						
				 		iv.setVisibility(View.VISIBLE);	
						 
						// Each row's button captures its own report, so it fetches the receipt for
						// that row's user id and payment id.
						iv.setOnClickListener(
								new View.OnClickListener() {
								@Override
								public void onClick(View v) 
								{
									new FetchItemisedPaymentOperation().execute(Integer.toString(report.userid),Integer.toString(report.paymentid));
								}
							} );
						
						// Index i + 1 places rows after the header at 0; this works because the
						// removal above left only the header, so each insert lands at the current
						// end.
						linearLayout.addView(vrow, i + 1, lparams);
					} // end of for
				
				TextView tvtot = (TextView) findViewById(R.id.tvpmttot);
			 	tvtot.setText("Total :        Rs. " + t);
			 	tvtot.setVisibility(View.VISIBLE);

			 	TextView tvnorec = (TextView) findViewById(R.id.tvpmtmsg);				
				tvnorec.setVisibility(View.GONE);
				  
				}// end of if user
				else {
						// An empty user array shows the no-record message and hides the list and
						// its total; the other-income part below is still handled on its own.
						TextView tvnorec = (TextView) findViewById(R.id.tvpmtmsg);				
						tvnorec.setText("No record found");
						tvnorec.setVisibility(View.VISIBLE);
						
						linearLayout.setVisibility(View.INVISIBLE);
						
					 	TextView tvtot = (TextView) findViewById(R.id.tvpmttot);
					 	tvtot.setVisibility(View.INVISIBLE);

				}
				

				
				// for oth income
				if(jarrayoth != null &&  jarrayoth.length() > 0 )
				{
					// getJSONArray already threw if othincome was missing, so only an empty array
					// reaches the else branch below.
					linearLayoutoth.setVisibility(View.VISIBLE);
					int flatcountall1 = linearLayoutoth.getChildCount();
					Log.d("MM ", "all views " + flatcountall1);
					// Same removal as for the payment list: the header at index 0 stays and all
					// later rows go.
					for (int i = flatcountall1; i > 0; i--) {
						View child = linearLayoutoth.getChildAt(i);
						if (child != null)
						{
							linearLayoutoth.removeViewAt(i);
						}
						
					}
					
					TextView tvh = (TextView) findViewById(R.id.tvothheading);				
					tvh.setVisibility(View.VISIBLE);
					
				for(int i=0; i < jarrayoth.length(); i++)
				{
					JSONObject jsonOthObj = jarrayoth.getJSONObject(i);
						 
					View vrow = commoninflater.inflate(R.layout.reportlayout, null);
					String	othhead = jsonOthObj.getString("othhead");
					 int othamt = jsonOthObj.getInt("othamt");
					 String othdt = jsonOthObj.getString("othdt");
					 String othchq = jsonOthObj.optString("othchq", "");
					 
					 // The mode is inferred: a non-empty othchq means Cheque, otherwise Cash, and
					 // it is shown in the flat column.
					 String othmode = "Cash";
					 
					 if(othchq != null && ! othchq.equals("") )
						 othmode = "Cheque";
					 
					 final int othpmtid = jsonOthObj.getInt("othid");
					 
					TextView tv1 = (TextView) vrow.findViewById(R.id.tvrlslno);				
						tv1.setText(Integer.toString(i+1));   
						
						tv1 = (TextView) vrow.findViewById(R.id.tvrlslno);				
						tv1.setVisibility(View.GONE);
					 
					 tv1 = (TextView) vrow.findViewById(R.id.tvrlname);				
						tv1.setText(othhead);   
						
						tv1 = (TextView) vrow.findViewById(R.id.tvrlflat);				
						tv1.setText(othmode);   
						
						tv1 = (TextView) vrow.findViewById(R.id.tvrlamt);				
						// Amounts show as whole numbers because othamt is read with getInt.
						tv1.setText(Integer.toString(othamt));   
						
						tv1 = (TextView) vrow.findViewById(R.id.tvrldt);				
						tv1.setText(othdt);
						 
						// linrl_1 is hidden because other-income rows have no member, payment-mode
						// or reference details.
						LinearLayout rowlin_1 = (LinearLayout) vrow.findViewById(R.id.linrl_1);
					 	rowlin_1.setVisibility(View.GONE);
							 
						//download icon
						ImageButton iv = (ImageButton) vrow.findViewById(R.id.btndownrpt);						
				 		iv.setVisibility(View.VISIBLE);	
						 
						iv.setOnClickListener(
								new View.OnClickListener() {
								@Override
								public void onClick(View v) 
								{		
									// The receipt is fetched by othid, with no user id.
									new FetchOtherPaymentReceiptOperation().execute(Integer.toString(othpmtid));
								}
							} );
						
						// After the view row is added, five cells for the same entry go into the
						// current PDF table.
						linearLayoutoth.addView(vrow, i + 1, lparams);
						
					// Pdf Cell	
						InsertOthIntoTable(othhead, othamt, othdt, (i+1));
					} // end of for
			 
				TextView tvtot = (TextView) findViewById(R.id.tvothtot);
			 	tvtot.setText("Total :        Rs. " + othtotal);
			 	tvtot.setVisibility(View.VISIBLE);

			 	// Hides the no-record message whenever other income exists, even if the payment
			 	// list was empty.
			 	TextView tvnorec = (TextView) findViewById(R.id.tvpmtmsg);				
				tvnorec.setVisibility(View.GONE);
					 
				// Both totals are read as decimal text, so a value such as "10.50" is added exactly.
				BigDecimal grandtotal = new BigDecimal(t).add(new BigDecimal(othtotal));
				TextView tvgrandtot = (TextView)findViewById(R.id.tvgrandtot);
				// With totals "1200" and "350.75" this reads Rs. 1550.75; a non-numeric total
				// makes BigDecimal throw NumberFormatException, which the generic catch handles.
				tvgrandtot.setText("Grand Total :        Rs. " + grandtotal.toPlainString() );
				tvgrandtot.setVisibility(View.VISIBLE);
				
				}// end of if 
				else 
				{
					// Without other income the grand total is not shown at all, only the payment
					// total.
					linearLayoutoth.setVisibility(View.INVISIBLE);

					TextView tvgrandtot = (TextView)findViewById(R.id.tvgrandtot);			
					tvgrandtot.setVisibility(View.INVISIBLE);
					
					TextView tvothtot = (TextView)findViewById(R.id.tvothtot);			
					tvothtot.setVisibility(View.INVISIBLE);
					
					TextView tvothheading = (TextView)findViewById(R.id.tvothheading);			
					tvothheading.setVisibility(View.INVISIBLE);
					
				}
				
				 
		}
		catch(JSONException je)
		{
			// JSON errors and any other exception end in the same error display; rows already
			// added stay in the list.
			Log.d("MM", "err - " + je.toString());
			showReportLoadError();
		}
		catch(Exception e)
		{
			Log.d("MM", "err - " + e.toString());
			showReportLoadError();
		}		 
		
		 
	}

 

	/**
	 * Hides all totals and the other-income list and shows a toast; the payment list and its rows
	 * are left as they were.
	 */
	private void showReportLoadError() {
		findViewById(R.id.tvpmttot).setVisibility(View.INVISIBLE);
		findViewById(R.id.tvothtot).setVisibility(View.INVISIBLE);
		findViewById(R.id.tvgrandtot).setVisibility(View.INVISIBLE);
		findViewById(R.id.tvothheading).setVisibility(View.INVISIBLE);
		linearLayoutoth.setVisibility(View.INVISIBLE);
		Toast.makeText(PaymentReport.this, "Unable to load report", Toast.LENGTH_LONG).show();
	}

	/**
	 * Appends one row of six cells: serial, name, cheque number, flat, whole-number amount and
	 * paid-on date, matching the six-column table populateReport creates.
	 */
	private void CreatePDFTable(RptPayment report, int col) {

		table.addCell(Integer.toString(col));
		table.addCell(report.username);
		table.addCell(report.ChequeNo);
		table.addCell(report.userflat);
		table.addCell(Integer.toString(report.outstandingamount));
		table.addCell(report.paidon);
		

	}

	/**
	 * Appends five cells for an other-income entry: serial, head, amount, date and a blank spacer.
	 */
	private void InsertOthIntoTable(String othhead, int othamt,
			String othdt,int sno) {

		table.addCell(Integer.toString(sno));
		table.addCell(othhead);
		table.addCell(Integer.toString(othamt));
		table.addCell(othdt);
		table.addCell("    ");		 

	}
	
	/**
	 * Saves month and year for a later restore, then queues the server-built pdf from pdffilepath
	 * as paymentreport followed by month, year and .pdf in the public Downloads folder; exceptions
	 * are caught and nothing is shown.
	 */
	private void CreatePDF() 
	{
		
		new Document();
		try{
		 
			 // save parm for view back after op											 
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(Common.SP_PMT_FOR_MONTH, monthname);
				editor.putString(Common.SP_PMT_FOR_YEAR, yearno);
				editor.commit();
		
		String confilename = "paymentreport" + monthname + yearno + ".pdf";
		  
		downloadfile2(pdffilepath, confilename); 
			
		}
	 catch(Exception ex)
	 {
	 }
	}
	
	 
   // download xlsx
	
	private void DownXlsx() 
	{
		// Same save-then-download flow for the xlsx link; an empty or non-http xlfilepath makes
		// DownloadManager.Request throw IllegalArgumentException, which shows the 'not available'
		// toast.
		try{
			 
		 // save parm for view back after op											 
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(Common.SP_PMT_FOR_MONTH, monthname);
			editor.putString(Common.SP_PMT_FOR_YEAR, yearno);
			editor.commit();
	
	String confilename = "paymentxl" + monthname + yearno + ".xlsx";
	  
	downloadfile_XL(xlfilepath, confilename); 
	 
				 
		} catch (Exception e) {
			Toast.makeText(PaymentReport.this, "Report file not available", Toast.LENGTH_LONG).show();
		}
		 
	  
	}
	
	/**
	 * Queues a download of downloadpath into the public Downloads folder under filename, with a
	 * pdf MIME type, over Wi-Fi or mobile data. The request throws IllegalArgumentException for a
	 * URI that is not http or https, and the returned download id is not kept.
	 */
	public void downloadfile2(String downloadpath, String filename)
	{
		Uri Download_Uri = Uri.parse(downloadpath);
		DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

		// Media scanning and the completion notification are set only on Honeycomb and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);


		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		  request.setMimeType("application/pdf");

		  request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |     DownloadManager.Request.NETWORK_MOBILE);

		  manager.enqueue(request);
	}
	
	/**
	 * Same as downloadfile2 except for the spreadsheet MIME type.
	 */
	public void downloadfile_XL(String downloadpath, String filename)
	{
		Uri Download_Uri = Uri.parse(downloadpath);
		DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);


		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		  request.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

		  request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |     DownloadManager.Request.NETWORK_MOBILE);

		  manager.enqueue(request);
	}
	
	
	
	  //get single payment details 
	
    private class FetchItemisedPaymentOperation extends AsyncTask<String, Void, String> {
		 
		int connstat = 0;
    
		/**
		 * Shows a blocking progress dialog in comPDialog, dismissed at the end of onPostExecute.
		 */
		@Override
		protected void onPreExecute() {

		super.onPreExecute();
		 
		comPDialog = ProgressDialog.show(PaymentReport.this, "", "Please wait...", true);
		 
		}

		/**
		 * Expects params [userid, paymentid] as decimal strings; a non-numeric value throws
		 * NumberFormatException before the try. A SOAP or cast failure is caught and returns an
		 * empty string.
		 */
		@Override 
		protected String doInBackground(String... params1) {
		String itemisedpayment ="";
		
		int userid0 = Integer.parseInt(params1[0]);
		
		int pmtid  = Integer.parseInt(params1[1]);
		
		// Set here on the worker thread and read in onPostExecute; payment id 57 gives
		// receipt57.pdf.
		downfilename = "receipt" + pmtid + ".pdf";
		
		SoapObject soapRequest = new SoapObject(Common.NAMESPACE,METHOD_NAME_ITEMISED);
		
		PropertyInfo uname = new PropertyInfo();
		uname.setName("userid");
		uname.setValue(userid0);
		uname.namespace = Common.NAMESPACE;
		soapRequest.addProperty(uname);
		
		 
		uname = new PropertyInfo();
		uname.setName("housingid");
		uname.setValue(loggedhousingid);
		uname.namespace = Common.NAMESPACE;
		soapRequest.addProperty(uname);
		
		 
		uname = new PropertyInfo();
		uname.setName("pmtid");
		uname.setValue(pmtid);
		uname.namespace = Common.NAMESPACE;
		soapRequest.addProperty(uname);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(soapRequest);
		// dotNet mode makes ksoap2 write the properties in the form .NET web services read.
		envelope.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
		try {
		androidHttpTransport.call(SOAP_ACTION_ITEMISED, envelope);
		// The response is cast to a single primitive; anything else lands in the catch and leaves
		// the empty string.
		SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
		 itemisedpayment = response.toString();
		 
		 System.out.println("Response::" + response.toString());
		 
		 Log.e("MM","Response-" + response.toString());
		}
		catch(Exception e) {
		System.out.println("Error" + e);
		Log.e("MM","error-" + e.toString());
		}
		 

		return itemisedpayment;
		}

		/**
		 * Reads the receipt URL from key fl. An empty response, or a missing fl whose empty URL
		 * the download request rejects, ends in the catch; the dismissal sits after the catch so
		 * the dialog closes after a failure too.
		 */
		@Override
		protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		 
		Log.e("MM", "item-" + result);
		
		try{
		
			JSONObject obj1 = new JSONObject(result);
			
			String	pdfurl = obj1.optString("fl", ""); 
    		
			downloadfile2(pdfurl, downfilename); 
		}
		catch(Exception je)
		{
			Log.d("MM", je.getMessage());
		}
		
		comPDialog.dismiss();
	

		}
		 
	}
    
   //download other income    

    private class FetchOtherPaymentReceiptOperation extends AsyncTask<String, Void, String> {
		 
		int connstat = 0;
    
		@Override
		protected void onPreExecute() {

		super.onPreExecute();
		 
		comPDialog = ProgressDialog.show(PaymentReport.this, "", "Please wait...", true);
		 
		}

		/**
		 * Needs one param, the other-income id as a decimal string; sends housingid and pmtid and
		 * otherwise works like the itemised fetch.
		 */
		@Override 
		protected String doInBackground(String... params1) {
		String itemisedpayment ="";
			
		int  pmtid  = Integer.parseInt(params1[0]);
		
		downfilename = "receipt" + pmtid + ".pdf";
		
		SoapObject soapRequest = new SoapObject(Common.NAMESPACE,METHOD_NAME_OTH_RECEIPT);
		
		 
		PropertyInfo uname = new PropertyInfo();
		uname.setName("housingid");
		uname.setValue(loggedhousingid);
		uname.namespace = Common.NAMESPACE;
		soapRequest.addProperty(uname);
		
		 
		uname = new PropertyInfo();
		uname.setName("pmtid");
		uname.setValue(pmtid);
		uname.namespace = Common.NAMESPACE;
		soapRequest.addProperty(uname);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(soapRequest);
		envelope.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
		try {
		androidHttpTransport.call(SOAP_ACTION_OTH_RECEIPT, envelope);
		SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
		 itemisedpayment = response.toString();
		 
		 System.out.println("Response::" + response.toString());
		 
		 Log.e("MM","Response-" + response.toString());
		 }
		catch(Exception e) {
		System.out.println("Error" + e);
		Log.e("MM","error-" + e.toString());
		}
		 

		return itemisedpayment;
		}

		/**
		 * Same handling as the itemised receipt: key fl names the file URL, saved as receipt
		 * followed by the id and .pdf.
		 */
		@Override
		protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		 
		Log.e("MM", "item-" + result);
		
		try{
		
			JSONObject obj1 = new JSONObject(result);
			
			String	pdfurl = obj1.optString("fl", ""); 
    		
			downloadfile2(pdfurl, downfilename); 
		}
		catch(Exception je)
		{
			Log.d("MM", je.getMessage());
		}
		
		comPDialog.dismiss();
	

		}
		 
	}
    
  //end of download other income    

    //  get report for all 
    private class FetchPaymentReportOperation extends AsyncTask<String, Void, String> {
		 
		int connstat = 0;
 
		@Override
		protected void onPreExecute() {

		super.onPreExecute();
		 
		comPDialog = ProgressDialog.show(PaymentReport.this, "", "Please wait...", true);
		 
		}
 
		/**
		 * Sends housingid, fromdate and todate. The dates are read from the fields when this runs,
		 * so they must be set before execute; concatenating with '' sends a null date as the text
		 * null.
		 */
		@Override 
		protected String doInBackground(String... params1) {
		String pmtreport ="";
		
		SoapObject soapRequest = new SoapObject(Common.NAMESPACE,METHOD_NAME);
		
		
		 
		// housing id
		PropertyInfo uname = new PropertyInfo();
		uname.setName("housingid");
		uname.setValue(loggedhousingid);
		uname.namespace = Common.NAMESPACE;
		soapRequest.addProperty(uname);
		
		// startdate
				PropertyInfo fr;
			 
					Log.d("MM : ", "startdate -" + startdate);
					fr = new PropertyInfo();
					fr.setName("fromdate");
					fr.setValue(startdate + "");
					fr.namespace = Common.NAMESPACE;
					soapRequest.addProperty(fr);
			 		
			 
				// enddate
				PropertyInfo t;
				 
					Log.d("MM : ", "enddate -" + enddate);
					t = new PropertyInfo();
					t.setName("todate");
					t.setValue(enddate + "");
					t.namespace = Common.NAMESPACE;
					soapRequest.addProperty(t);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(soapRequest);
		envelope.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
		try {
		androidHttpTransport.call(SOAP_ACTION, envelope);
		SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
		pmtreport = response.toString();
		 
		 System.out.println("Response::" + response.toString());
		}
		catch(Exception e) {
		// A failure leaves pmtreport empty, which populateReport turns into the load-error toast.
		System.out.println("Error" + e);
		}
		 

		return pmtreport;
		}

		@Override
		protected void onPostExecute(String result) {
		// Rendering runs on the UI thread before the progress dialog is dismissed.
		super.onPostExecute(result);
		
		Log.e("MM", "pmtres-" + result);
		populateReport(result);
		comPDialog.dismiss();
	

		}
		 
	}

 


	/**
	 * Calls the parent handling first, then starts DashboardActivity and finishes this screen, so
	 * back from the report leads to the dashboard.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
		startActivity(i);
		finish();
		 
	}
	
}
