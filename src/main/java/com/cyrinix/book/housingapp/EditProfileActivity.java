/*
 * Lets the logged-in user edit their name, mobile number and profile picture, then sends them to
 * the SOAP UpdateProfile call. onCreate reads the cached user JSON from the default shared
 * preferences and fills the form. A camera capture replaces the picture and refreshes ba1, the
 * Base64 JPEG text that DoSave passes with the typed fields to SaveUserOperation. On a "Saved"
 * reply the same preference entry is rewritten with the sent values and the user is taken to the
 * dashboard, which is also where cancel and back lead.
 */
package com.cyrinix.book.housingapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EditProfileActivity extends MainActivity implements OnClickListener {
	
	
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static final int CAMERA_REQUEST = 1888; 
    private static final String SOAP_ACTION = "http://tempuri.org/UpdateProfile";
    private static final String METHOD_NAME = "UpdateProfile";
	 	SharedPreferences sp;
	    Bitmap photo=null;
	    /**
	     * Base64 text of the current picture as JPEG at quality 90. It is empty until a stored
	     * picture is shown or a photo is taken, and DoSave sends it as it stands.
	     */
	    String ba1="";
	    /**
	     * Server id of the cached user, read once in onCreate and sent as userid with each save.
	     */
	    int loggeduserid = 0;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_editprofile, contentFrameLayout);
		
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Precondition: a user JSON must already be cached under SP_LOGGED_USER, because UserID is
		// read from the parsed object straight away.
		String logeduserjson =  sp.getString(Common.SP_LOGGED_USER, "");
		Log.d("MM:", logeduserjson);
		Gson gson = new Gson();
		User loggeduser = gson.fromJson(logeduserjson, User.class);
		loggeduserid = loggeduser.UserID;
		
		Button btnSaveProfile = (Button)findViewById(R.id.btnprofsave);
		btnSaveProfile.setOnClickListener(this);
		
		Button btnCancelProfile = (Button)findViewById(R.id.btnprofcancel);
		btnCancelProfile.setOnClickListener(this);
		
		
		ImageButton btnSnapProfile = (ImageButton)findViewById(R.id.btnprofsnap);
		btnSnapProfile.setOnClickListener(this);
		
		// The form is filled only after the listeners are attached; this also sets ba1 when a
		// stored picture exists.
		populateinterface(loggeduser);
	}

	
	private void populateinterface(User u) {
		//populate from sharedpreference
		EditText etUsername= (EditText)findViewById(R.id.etprofname);
		etUsername.setText(u.UserName);
		
		EditText etMobile= (EditText)findViewById(R.id.etprofmobile);
		etMobile.setText(u.Mobile);
		
		
		// Only a non-empty stored picture is decoded; otherwise the image view keeps its layout
		// image and ba1 stays empty.
		if(u.ProfilePicture!=null && !u.ProfilePicture.equals("")){
			    //display photo
			    	byte[] decodedString = Base64.decode(u.ProfilePicture, Base64.DEFAULT);
			    	Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			    	ImageView ivpic = (ImageView) findViewById(R.id.ivprofpic);
					ivpic.setImageBitmap(decodedByte);
					// The decoded bitmap is re-encoded to JPEG so that ba1 has the same form a
					// camera photo produces. Saving without a new photo then resends the current
					// picture.
					ByteArrayOutputStream baos=new  ByteArrayOutputStream();
					decodedByte.compress(Bitmap.CompressFormat.JPEG,90, baos);
					byte[] byteArrayImage=baos.toByteArray();
					ba1 =	Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
					
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			   case R.id.btnprofcancel:
				   		Intent dbdIntent = new Intent(getApplicationContext(),DashboardActivity.class);
				   		startActivity(dbdIntent);
				   		finish();
		    			break;
			   case R.id.btnprofsave:
					   // The save is started only when isInternetOn reports a network; otherwise a
					   // toast is shown and nothing is sent.
					   if(isInternetOn()){
		    		    	DoSave();
					   }else{
		    		    	Toast.makeText(getApplicationContext(),"No available network!", Toast.LENGTH_LONG).show();			    		    	
					   }
		    			break;
			   case R.id.btnprofsnap: 
							// This is a plain capture intent with no output file, so the camera
							// app returns only a small bitmap in the "data" extra.
							Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);     
							startActivityForResult(camera, CAMERA_REQUEST); 
			   			    break;
			}
	}
	
	
	 @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // A cancelled capture, a missing result or another request code leaves photo, the image
	   // view and ba1 unchanged.
	   if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && data != null) { 
		    photo = (Bitmap) data.getExtras().get("data"); 
		    // Set the image in imageview for display 
		    ImageView image = (ImageView) findViewById(R.id.ivprofpic);
			image.setImageBitmap(photo);
			 
			ByteArrayOutputStream baos=new  ByteArrayOutputStream();
			// Uses the same JPEG quality of 90 as populateinterface, so both sources produce the
			// same kind of ba1 text.
			photo.compress(Bitmap.CompressFormat.JPEG,90, baos);
			byte[] byteArrayImage=baos.toByteArray();
			ba1 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
			Log.d("MM ","base64 length "+ba1.length());
		  }
	   
	  }
	 
	 /**
	  * Sends userid, uname, umob and strimage to UpdateProfile off the main thread. params must
	  * be, in order, the picture Base64, the name and the mobile number.
	  */
	 private class SaveUserOperation extends AsyncTask<String, Void, String> { // <params, progress, return>
		 
		 int connstat;
		 String savedName;
		 String savedMobile;
		 
		    @Override
			protected String doInBackground(String... params) {

			    	String imgstring = params[0];
			    	String username = params[1] ;
			    	String mob = params[2] ;
			    	// The values are kept in fields so that onPostExecute writes exactly the
			    	// values that were sent into the cached user.
			    	savedName = username;
			    	savedMobile = mob;
			    	
			    	byte[] decodedString = Base64.decode(imgstring, Base64.DEFAULT);
			    	Log.e("MM ", "img "+imgstring);
			    	
			    	SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
			        
					PropertyInfo pro = new PropertyInfo();
					pro.setName("userid");
					pro.setValue(loggeduserid);
					pro.namespace=Common.NAMESPACE;
					request.addProperty(pro);
			        
					PropertyInfo promc_name = new PropertyInfo();
					promc_name.setName("uname");
					promc_name.setValue(String.valueOf(username));
					promc_name.namespace=Common.NAMESPACE;
					request.addProperty(promc_name);
					
					PropertyInfo pro_um = new PropertyInfo();
					pro_um.setName("umob");
					pro_um.setValue(String.valueOf(mob));
					pro_um.namespace=Common.NAMESPACE;
					request.addProperty(pro_um);
					
					Log.e("MM img-", imgstring);
					PropertyInfo propert = new PropertyInfo();
					propert.setName("strimage");
					// The property is typed as a byte array so the MarshalBase64 registered below
					// writes the bytes back out as Base64 in the envelope.
					propert.setType(MarshalBase64.BYTE_ARRAY_CLASS);
					
					// An empty picture string goes out as a zero-length byte array rather than as
					// decoded bytes.
					if(imgstring==null||imgstring==""){
				    		propert.setValue(new byte[0]);
			    	}else{
			    		propert.setValue(decodedString);
			    	}
			    	
				    propert.namespace=Common.NAMESPACE;
				    request.addProperty(propert);
					   
					   
			        Log.e("MM: ", "create envelope");
			        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			        envelope.setAddAdornments(false);
			        envelope.implicitTypes = true;
			        Log.d("MM ", "before call");
			        
			        envelope.setOutputSoapObject(request);

			        // The marshal must be registered before the call so the byte-array property
			        // can be serialised.
			        new MarshalBase64().register(envelope); // serialization
			        envelope.dotNet = true;
			        HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
			        // Stays empty if the call or the response cast throws, and onPostExecute then
			        // shows an error message.
			        String response="";
			    try {
			    	
			           	androidHttpTransport.call(SOAP_ACTION,envelope);
			        	Log.d("MM: ", "start save api");
			            // The reply is cast to SoapPrimitive, and its text is the status that
			            // onPostExecute compares.
			            SoapPrimitive resultsRequestSOAP = (SoapPrimitive)envelope.getResponse();
			            response = resultsRequestSOAP.toString();
			            System.out.println("Response:: save:" +resultsRequestSOAP.toString());
			            Log.d("Response:: mm:", resultsRequestSOAP.toString());
			        } catch (Exception e) {
			            //handle exception
			            System.out.println("Error" + e);
			        }
				return response;
			} 
		  

		    protected void onPostExecute(String result) {
		    	super.onPostExecute(result);
		    	try{

		    		// Only the exact text "Saved" counts as success. Any other reply, including
		    		// the empty one, shows the failure toast.
		    		if(result.equals("Saved")){
		    			sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    			
		    			String logeduserjson =  sp.getString(Common.SP_LOGGED_USER, "");
		    			
		    			Log.d("MM:", logeduserjson);
		    			Gson gson = new Gson();
		    			User loggeduser = gson.fromJson(logeduserjson, User.class);
		    			// The picture, name and mobile are written back into the cached user.
		    			loggeduser.ProfilePicture = ba1;
		    			loggeduser.UserName = savedName;
		    			loggeduser.Mobile = savedMobile;
		    			
		    			SharedPreferences.Editor spe =  sp.edit();
		    			String ujson = gson.toJson(loggeduser);
		    			Log.d("MM: ", "json logged user -"+ ujson);
		    			spe.putString(Common.SP_LOGGED_USER, ujson);
			    		// commit writes synchronously, so the dashboard started next reads the
			    		// updated user.
			    		spe.commit();
		    			
		    			// The server's own "Saved" text serves as the success message.
		    			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
	
				   		Intent dbdIntent = new Intent(getApplicationContext(), DashboardActivity.class);
				   		startActivity(dbdIntent);
				   		finish();
		    		}else{
		    			Toast.makeText(getApplicationContext(), "Could not save profile!", Toast.LENGTH_LONG).show();
		    		}
		    	}catch(Exception e){
		    		// Errors while rewriting the cached user are only logged, and the screen stays
		    		// open.
		    		Log.e("MM ", "saveerr-"+e.toString());
		    	}
		    }
		}
	 
	 /**
	  * Reads the current field text and starts one save with ba1, so the picture sent is whichever
	  * one was last shown or captured.
	  */
	 private void DoSave() {

		 	EditText etName = (EditText) findViewById(R.id.etprofname);
		    String uname =  etName.getText().toString();
		    
		    EditText etMobile = (EditText) findViewById(R.id.etprofmobile);
		    String umob =  etMobile.getText().toString();
		
		    SaveUserOperation sandW= new SaveUserOperation();
		    // The argument order must match the params indices read in doInBackground.
		    sandW.execute(ba1, uname, umob);
		}

	@Override
	public void onBackPressed() {
		// The default back handling finishes this screen, and the dashboard is then started
		// explicitly so back always lands there.
		super.onBackPressed();
		Intent dbdIntent = new Intent(getApplicationContext(),DashboardActivity.class);
   		startActivity(dbdIntent);
   		finish();
	}
}
