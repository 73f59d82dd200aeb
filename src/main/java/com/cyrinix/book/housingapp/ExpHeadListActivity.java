/*
 * Manages the expense heads of the logged-in housing: it lists them from a SOAP call and lets the
 * user edit, add, delete and save them. Three AsyncTasks follow one pattern. Each builds a request
 * carrying housingid, calls the service on a background thread and passes the returned JSON to
 * populateList, which rebuilds the rows in linearLayout. The rows also act as the editing model.
 * SaveData reads each row's hidden id and text into ExpenseHeader objects and serialises them with
 * Gson into jsonstring, which the save task then sends. Back returns to the settings screen.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ExpHeadListActivity extends MainActivity implements OnClickListener {

	private static final String SOAP_ACTION = "http://tempuri.org/GetExpenseHeaderList";
	private static final String METHOD_NAME = "GetExpenseHeaderList";

	private static final String SOAP_ACTION_SAVE = "http://tempuri.org/SaveExpenseHeaders";
	private static final String METHOD_NAME_SAVE = "SaveExpenseHeaders";

	private static final String SOAP_ACTION_DEL = "http://tempuri.org/DeleteExpHead";
	private static final String METHOD_NAME_DEL = "DeleteExpHead";

	/**
	 * Inflater for both the list rows and the delete confirmation layout.
	 */
	LayoutInflater commoninflater;
	SharedPreferences sp;
	/**
	 * Housing id read once in onCreate, or 0 if none is stored. Every request sends it as
	 * housingid.
	 */
	int loggedhousingid = 0;

	/**
	 * Gson array of the rows, built by SaveData and read by SaveExpHeadListOperation, so SaveData
	 * must set it before that task runs.
	 */
	String jsonstring;

	LinearLayout linearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_expheadlist,
				contentFrameLayout);

		commoninflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID,0);

		linearLayout = (LinearLayout) findViewById(R.id.expheadlistdata);
		// The list stays hidden until a reply arrives or a row is added.
		linearLayout.setVisibility(View.INVISIBLE);

		Button btnSave = (Button) findViewById(R.id.btnSaveExpHeadData);
		btnSave.setOnClickListener(this);

		Button btnAddExp = (Button) findViewById(R.id.btnaddexphead);
		btnAddExp.setOnClickListener(this);

		// The initial fetch fills the list as soon as the screen opens.
		FetchExpHeadListOperation FetchExpAsync = new FetchExpHeadListOperation();
		FetchExpAsync.execute();

	}

	/**
	 * Fetches the head list for loggedhousingid. Its reply goes to populateList even when the
	 * reply is empty.
	 */
	private class FetchExpHeadListOperation extends
			AsyncTask<String, Void, String> { // <params, progress, return>

		int connstat;

		@Override
		protected String doInBackground(String... params) {
			// Stays empty if the call fails. populateList then fails to parse it and says so.
			String response = "";

			Log.d("MM ", "housing - " + loggedhousingid);
			
			SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

			PropertyInfo prohousing_id = new PropertyInfo();
			prohousing_id.setName("housingid");
			prohousing_id.setValue(loggedhousingid);
			prohousing_id.namespace = Common.NAMESPACE;
			request.addProperty(prohousing_id);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					Common.URL);
			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
				SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope
						.getResponse();
				response = resultsRequestSOAP.toString();
				System.out.println("Response::" + resultsRequestSOAP.toString());
			} catch (Exception e) {
				// handle exception
				System.out.println("Error" + e);
			}
			return response;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// populateList catches its own parse errors, so the dismiss that follows still runs.
			populateList(result);
			comPDialog.dismiss();
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is stored in comPDialog so onPostExecute can dismiss the same dialog.
			comPDialog = ProgressDialog.show(ExpHeadListActivity.this, "",
					"Please wait...", true);
		}

	}

	/**
	 * Deletes one head by id, and populateList renders the reply in the same way as a fetch reply.
	 */
	private class DeleteExpHeadOperation extends AsyncTask<String, Void, String> { // <params, progress, return>
	
				int connstat;
				
	
				@Override
				protected String doInBackground(String... params) {
					String response = "";
	
					int expheadid = 0;
					// params[0] is the head id as decimal text, which is how DoDelete passes it.
					expheadid = Integer.parseInt(params[0]);
			
					SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_DEL);
					
					PropertyInfo prohousing_id = new PropertyInfo();
					prohousing_id.setName("housingid");
					prohousing_id.setValue(loggedhousingid);
					prohousing_id.namespace = Common.NAMESPACE;
					request.addProperty(prohousing_id);
					
					PropertyInfo expheader_id = new PropertyInfo();
					expheader_id.setName("expheadid");
					expheader_id.setValue(expheadid);
					expheader_id.namespace = Common.NAMESPACE;
					request.addProperty(expheader_id);
	
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.setOutputSoapObject(request);
					envelope.dotNet = true;
	
					HttpTransportSE androidHttpTransport = new HttpTransportSE(
							Common.URL);
					try {
						androidHttpTransport.call(SOAP_ACTION_DEL, envelope);
						SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope
								.getResponse();
						response = resultsRequestSOAP.toString();
						System.out.println("Response::" + resultsRequestSOAP.toString());
					} catch (Exception e) {
						// handle exception
						System.out.println("Error" + e);
						// null, rather than the empty string, marks a failed call so onPostExecute
						// can tell it apart from a reply.
						response = null;
					}
					return response;
				}
	
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					Log.d("MM:", "result " + result);
					// After a failed call the rows are left exactly as they were.
					if (result == null) {
						comPDialog.dismiss();
						Toast.makeText(getApplicationContext(),
								"Delete failed",
								Toast.LENGTH_LONG).show();
						return;
					}
					populateList(result);
					comPDialog.dismiss();
					
					 Toast.makeText(getApplicationContext(),
							 "Deleted Successfully",
							 Toast.LENGTH_LONG).show();
				}
	
				protected void onPreExecute() {
					super.onPreExecute();
					comPDialog = ProgressDialog.show(
							ExpHeadListActivity.this, "",
							"Please wait...", true);
				}
	
		}

	/**
	 * Sends the whole row list as a single values string together with housingid, then renders the
	 * reply like a fetch reply.
	 */
	private class SaveExpHeadListOperation extends
	AsyncTask<String, Void, String> { // <params, progress, return>

		int connstat;

		@Override
		protected String doInBackground(String... params) {
			String response = "";

			SoapObject request = new SoapObject(Common.NAMESPACE,
					METHOD_NAME_SAVE);

			PropertyInfo prohousing_id = new PropertyInfo();
			prohousing_id.setName("housingid");
			prohousing_id.setValue(loggedhousingid);
			prohousing_id.namespace = Common.NAMESPACE;
			request.addProperty(prohousing_id);

			PropertyInfo pro_values = new PropertyInfo();
			pro_values.setName("values");
			// jsonstring holds an array of objects using the ExpenseHeader field names. For
			// example, one new row typed as Water becomes
			// [{"ExpenseHeaderID":0,"ExpHeader":"Water"}].
			pro_values.setValue(String.valueOf(jsonstring));
			pro_values.namespace = Common.NAMESPACE;
			request.addProperty(pro_values);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					Common.URL);
			try {
				androidHttpTransport.call(SOAP_ACTION_SAVE, envelope);
				SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope
						.getResponse();
				response = resultsRequestSOAP.toString();
				System.out.println("Response::" + resultsRequestSOAP.toString());
			} catch (Exception e) {
				// handle exception
				System.out.println("Error" + e);
				// As in the delete task, null marks a failed call.
				response = null;
			}
			return response;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("MM:", "result " + result);
			if (result == null) {
				comPDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						 "Save failed",
						 Toast.LENGTH_LONG).show();
				return;
			}

			// Rebuilding from the reply replaces all the entered rows, including new rows with id
			// 0, with whatever the service returns.
			populateList(result);
			Toast.makeText(getApplicationContext(),
					 "Saved",
					 Toast.LENGTH_LONG).show();
			comPDialog.dismiss();
		}

		protected void onPreExecute() {
			super.onPreExecute();
			comPDialog = ProgressDialog.show(ExpHeadListActivity.this, "",
					"Please wait...", true);
		}

	}

	/**
	 * Rebuilds every row from {"exphead":[{"Id","Head","delpossib"}]}. Clearing the views once the
	 * list is read stops repeated replies from duplicating rows, and an unreadable reply leaves the
	 * rows shown. A parse error stops the loop with a message, keeping the rows added before it.
	 */
	private void populateList(String jsonobj) {
		// The list is made visible even when the reply then fails to parse.
		linearLayout.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams llparam = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		llparam.topMargin = 5;

		try {

			JSONObject json_data = new JSONObject(jsonobj);
			Log.d("MM: stat jobj - ", json_data.toString());

			JSONArray nameArray = json_data.getJSONArray("exphead");
			linearLayout.removeAllViews();

			for (int i = 0; i < nameArray.length(); i++) {
				JSONObject json_obj = nameArray.getJSONObject(i);
				Log.d("MM: stat node obj - ", json_obj.toString());

				View v1 = commoninflater.inflate(R.layout.restypelayout, null);
				// Use the row position as the view id
				v1.setId(i);
					
				// The id is held in a final local so the delete listener below can use it.
				final int exphdid = Integer.parseInt(json_obj.getString("Id"));
				(((TextView) v1.findViewById(R.id.single_entry_id)))
						.setText(json_obj.getString("Id"));
				(((TextView) v1.findViewById(R.id.single_entry_id)))
						.setVisibility(View.INVISIBLE);
				String exphead = json_obj.getString("Head");
				// A missing delpossib counts as false, so that head is shown disabled and without
				// a delete button.
				boolean delok = json_obj.optBoolean("delpossib", false);
				(((EditText) v1
						.findViewById(R.id.single_entry)))
						.setText(exphead);
				
				if(exphead .equals(Common.EXPENSE_TYPE_OTHER)){
					(((EditText) v1
							.findViewById(R.id.single_entry))).setEnabled(false);
				}
				
				
				
				((LinearLayout) v1.findViewById(R.id.lin_restypedata))
						.setVisibility(View.GONE);
				((LinearLayout) v1
						.findViewById(R.id.linsingle_displayandentry))
						.setVisibility(View.VISIBLE);
				((ImageView) v1.findViewById(R.id.restype_endline))
						.setVisibility(View.GONE);

				Log.e("MM", "delok-" + delok);
				// Deletable heads stay editable and get a delete button tagged with their id; the
				// other heads are disabled and drawn with the disabled shape.
				if (delok == true) {

					(((EditText) v1
					.findViewById(R.id.single_entry))).setEnabled(true);
					ImageButton ib;
					ib = ((ImageButton) v1.findViewById(R.id.single_entry_del));
					ib.setVisibility(View.VISIBLE);
					// DoDelete reads this tag back to get the id it sends.
					ib.setTag(exphdid);
					ib.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DoDelete(exphdid, v);

						}
					});
				} else {
					((EditText) v1
					.findViewById(R.id.single_entry)).setEnabled(false);
					
					((EditText) v1
							.findViewById(R.id.single_entry)).setBackground(getResources()
							.getDrawable(R.drawable.shape_disable));
					
					ImageButton ib;
					ib = ((ImageButton) v1.findViewById(R.id.single_entry_del));
					ib.setVisibility(View.INVISIBLE);

				}
				
				// Rows for EXPENSE_TYPE_OTHER are built but never added, so that head is not shown
				// and SaveData, which reads only added rows, never sends it.
				if(!exphead .equals(Common.EXPENSE_TYPE_OTHER)){
					linearLayout.addView(v1, llparam);
				}
			}

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Unable to load expense heads", Toast.LENGTH_LONG).show();
		}
	}

	private void DoDelete(final Integer expheadid, View v) {
		// The id sent comes from the button's tag, which populateList set to the same value as
		// expheadid.
		final int exphdid = (Integer) ((ImageButton) v).getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(ExpHeadListActivity.this);
		View alert = commoninflater.inflate(R.layout.layout_alert, null);

		TextView alertmsg = (TextView) alert.findViewById(R.id.tvalert);
		alertmsg.setText("Are you sure to Delete?");

		final Button btnaction = (Button) alert.findViewById(R.id.btnalertok);
		btnaction.setText("Yes");
		btnaction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling Yes stops a second tap from starting another delete before the dialog
				// closes.
				btnaction.setEnabled(false);
				DeleteExpHeadOperation daobj = new DeleteExpHeadOperation();
				daobj.execute(Integer.toString(exphdid));
				
				alertDialog.dismiss();
			}
		});
		Button btncancel = (Button) alert.findViewById(R.id.btnalertcancel);
		btncancel.setText("No");
		btncancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		builder.setView(alert);
		// alertDialog is assigned before it is shown, so the Yes and No listeners, which run
		// later, dismiss this dialog.
		alertDialog = builder.create();

		alertDialog.show();
		
		// The size is applied after show, once the dialog window exists. Width fills the screen
		// and height wraps the content.
		alertDialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnaddexphead:
			AddNewRow();
			break;
		case R.id.btnSaveExpHeadData:
			SaveData();
			break;
		}
	}

	/**
	 * Adds a blank row with id 0 in the hidden field and no delete button; SaveData later sends
	 * that row as ExpenseHeaderID 0.
	 */
	public void AddNewRow() {
		linearLayout.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams llparam = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// These margins differ from loaded rows, which use only a top margin of 5.
		llparam.topMargin = 2;
		llparam.leftMargin = 12;
		View addView = commoninflater.inflate(R.layout.restypelayout, null);
		(((TextView) addView.findViewById(R.id.single_entry_id))).setText("0");
		(((TextView) addView.findViewById(R.id.single_entry_id)))
				.setVisibility(View.INVISIBLE);
		(((EditText) addView.findViewById(R.id.single_entry))).setText("");
		(((ImageButton) addView.findViewById(R.id.single_entry_del)))
				.setVisibility(View.INVISIBLE);
		(((LinearLayout) addView.findViewById(R.id.lin_restypedata)))
				.setVisibility(View.GONE);
		(((LinearLayout) addView.findViewById(R.id.linsingle_displayandentry)))
				.setVisibility(View.VISIBLE);

		(((EditText) addView.findViewById(R.id.single_entry))).requestFocus();
		linearLayout.addView(addView, llparam);
	}

	public void SaveData() {
		List<ExpenseHeader> lst = new ArrayList<ExpenseHeader>();
		// Every row in linearLayout is read, whether loaded or added. Rows whose text is blank
		// after trimming are skipped, so clearing a row leaves it out of the save.
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			View rowView = linearLayout.getChildAt(i);
			EditText etRoomType = ((EditText) rowView
					.findViewById(R.id.single_entry));
			if (etRoomType.getText() != null
					&& !etRoomType.getText().toString().trim().equals("")) {
				Log.d("MM", "head there - " + etRoomType.getText().toString());
				ExpenseHeader obj = new ExpenseHeader();

				// Loaded rows hold the server Id here, and added rows hold "0".
				obj.ExpenseHeaderID = Integer
						.parseInt(((TextView) rowView.findViewById(R.id.single_entry_id))
								.getText().toString());
				obj.ExpHeader = etRoomType.getText().toString();
				lst.add(obj);
			} else {
				Log.d("MM", "head not there - ");
			}
		}
		// With no non-blank rows the list serialises to "[]", and that is still sent.
		jsonstring = new Gson().toJson(lst);

		Log.d("MM", "json: " + jsonstring);

		SaveExpHeadListOperation sandWobj = new SaveExpHeadListOperation();
		sandWobj.execute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back always leads to the settings screen after this screen finishes.
		Intent settingsInt = new Intent(this,
				SettingsActivity.class);
		startActivity(settingsInt);
		finish();
	}
}
