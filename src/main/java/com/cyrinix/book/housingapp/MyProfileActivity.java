/*
 * Shows the logged-in user's profile, lets the user edit it and change the photo, and saves the
 * changes through a SOAP call. onCreate reads the stored User as JSON from the default shared
 * preferences and populateProfileData fills the form from it. A photo comes from either the camera
 * or the gallery; onActivityResult decodes it, rotates it by its EXIF tag, scales and compresses
 * it into imageBytes. DoSave checks the required fields and puts a MyProfile JSON in jsonString,
 * which SaveMyProfileOperation sends with imageBytes. On a usable reply the task updates the
 * stored User and opens the dashboard.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * onCreate inflates the profile form into the content_frame view of the layout that the parent
 * activity sets up, so super.onCreate must run first.
 */
public class MyProfileActivity extends MainActivity implements View.OnClickListener {
    // Request code for the full-size camera capture
    public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;
    /**
     * Used as the operation name of the request, while SOAP_ACTION goes in the SOAPAction header;
     * both name the same service method.
     */
    private static final String METHOD_NAME = "UpdateMyProfile";
    private static final String SOAP_ACTION = "http://tempuri.org/UpdateMyProfile";
    /**
     * Both ids default to 0 when the preference key is missing.
     */
    int loggedHousingId = 0;
    int loggedUserRole = 0;

    /**
     * Rebuilt from JSON in onCreate and dereferenced without a null check in populateProfileData,
     * so a user must already be stored under SP_LOGGED_USER.
     */
    User loggedUser;
    SharedPreferences sharedPrefs;
    /**
     * Written by DoSave just before the task starts, and read on the background thread as the
     * "values" parameter.
     */
    String jsonString = "";

    /**
     * One instance is reused; every save overwrites all of the fields that DoSave sets.
     */
    MyProfile profileItem = new MyProfile();

    Bitmap photo = null;
    String imageText = "";
    private static final int CAMERA_REQUEST = 1888;

    String imageNameInEdit = "";
    /**
     * imageUri and imageFile point at image_resized.jpg after a photo is taken or picked.
     */
    Uri imageUri;
    File imageFile;
    /**
     * Null until a photo is chosen; then it holds the compressed bytes that every later save sends
     * as "strimage".
     */
    byte[] imageBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_myprofile, frameLayout);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        loggedHousingId = sharedPrefs.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        loggedUserRole = sharedPrefs.getInt(Common.SP_LOGGED_USER_ROLECODE, 0);

        String json = sharedPrefs.getString(Common.SP_LOGGED_USER, "");
        Gson gson = new Gson();
        loggedUser = gson.fromJson(json, User.class);

        Button btnUpdate = (Button) findViewById(R.id.btnprupdate);
        btnUpdate.setOnClickListener(this);

        ImageButton ibSnap = (ImageButton) findViewById(R.id.ibprsnap);
        ibSnap.setOnClickListener(this);

        // Passes PARENT=myprofile to the password screen and finishes this one, so Back from there
        // does not return here.
        TextView tvChangePwd = (TextView) findViewById(R.id.tvUserChangePwd);
        tvChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent changePwdIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("PARENT", "myprofile");
                changePwdIntent.putExtras(bundle);
                startActivity(changePwdIntent);
                finish();
            }
        });


        populateProfileData();
    }

    /**
     * Copies the stored user's fields into the form and loads the picture at 100x100,
     * center-cropped.
     */
    private void populateProfileData() {
        EditText etPrName = (EditText) findViewById(R.id.etprname);
        etPrName.setText(loggedUser.UserName);

        EditText etPrFlatNo = (EditText) findViewById(R.id.etprflat);
        etPrFlatNo.setText(loggedUser.FlatNo);

        EditText etPrWing = (EditText) findViewById(R.id.etprwing);
        etPrWing.setText(loggedUser.WingBlock);

        EditText etPrfloor = (EditText) findViewById(R.id.etprfloor);
        etPrfloor.setText(loggedUser.Floor);

        EditText etPrMobile = (EditText) findViewById(R.id.etprmobile);
        etPrMobile.setText(loggedUser.Mobile);

        EditText etEmail = (EditText) findViewById(R.id.etpremail);
        etEmail.setText(loggedUser.UEmail);

        ImageView ivPrPic = findViewById(R.id.ivprpic);
        Log.e("MM", "prpic-"+loggedUser.Pictureurl);
        if (loggedUser.Pictureurl != null && !loggedUser.Pictureurl.equals("")) {
            // NO_CACHE for both memory and network makes Picasso fetch the image again each time,
            // even when the URL has not changed.
            Picasso.get().load(loggedUser.Pictureurl).resize(100, 100).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(ivPrPic);
        }else{
            Picasso.get().load(Common.DEMO_PROFILE_PIC).resize(100, 100).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(ivPrPic);
        }

    }

    @Override
    public void onClick(View view) {
        // Only the update button and the snap button register this listener; the password link has
        // its own.
        switch (view.getId()) {
            case R.id.btnprupdate:
                DoSave();
                break;

            case R.id.ibprsnap:
                selectImage();
                break;


        }


    }

    /**
     * Name, flat and mobile are required; wing, floor and email are optional. For example, a blank
     * flat field gives the toast and sends no request.
     */
    private void DoSave() {
        boolean allMsgViewsFilled = true;
        // A field that is empty or only spaces fails these checks.
        if (Common.FormatString(((TextView) findViewById(R.id.etprname)).getText()).equals(""))
            allMsgViewsFilled = false;

        if (Common.FormatString(((TextView) findViewById(R.id.etprflat)).getText()).equals(""))
            allMsgViewsFilled = false;

        if (Common.FormatString(((TextView) findViewById(R.id.etprmobile)).getText()).equals(""))
            allMsgViewsFilled = false;


        if (allMsgViewsFilled) {
            profileItem.UserId = loggedUser.UserID;
            // The saved values are the raw text, not the FormatString result used in the checks
            // above.
            profileItem.FullName = ((TextView) findViewById(R.id.etprname)).getText().toString();
            profileItem.FlatNo = ((TextView) findViewById(R.id.etprflat)).getText().toString();
            profileItem.UMobile = ((TextView) findViewById(R.id.etprmobile)).getText().toString();
            profileItem.UEmail = ((TextView) findViewById(R.id.etpremail)).getText().toString();

            if (((TextView) findViewById(R.id.etprwing)).getText() != null)
                profileItem.WingBlock = ((TextView) findViewById(R.id.etprwing)).getText().toString();
            else
                profileItem.WingBlock = "";


            if (((TextView) findViewById(R.id.etprfloor)).getText() != null)
                profileItem.Floor = ((TextView) findViewById(R.id.etprfloor)).getText().toString();
            else
                profileItem.Floor = "";


            Gson gson = new Gson();
            // jsonString must be set before execute, because doInBackground reads the field and
            // not its params.
            jsonString = gson.toJson(profileItem);

            Log.d("MM", "json-" + jsonString);

            // A new task is made on each save, because an AsyncTask instance can be executed only
            // once.
            MyProfileActivity.SaveMyProfileOperation saveMyProfileOperation = new MyProfileActivity.SaveMyProfileOperation();
            saveMyProfileOperation.execute();

        } else {
            Toast.makeText(getApplicationContext(), "Fill all mandatory fields", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the profile on a background thread. doInBackground returns the raw reply text, or ""
     * on any error; onPostExecute acts on it on the UI thread.
     */
    private class SaveMyProfileOperation extends AsyncTask<String, Void, String> {

        int connectionStatus;

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo prop1 = new PropertyInfo();
            prop1.setName("values");
            prop1.setValue(jsonString);
            prop1.setNamespace(Common.NAMESPACE);
            request.addProperty(prop1);

            PropertyInfo prop2 = new PropertyInfo();
            prop2.setName("strimage");
            // Typed as a byte array so that the registered MarshalBase64 writes it as base64. When
            // no photo was chosen the value is null.
            prop2.setType(MarshalBase64.BYTE_ARRAY_CLASS);
            prop2.setValue(imageBytes);
            prop2.setNamespace(Common.NAMESPACE);
            request.addProperty(prop2);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // No id or root attributes and no xsi:type attributes are written. The dotNet flag
            // applies the .NET style of encoding that the service expects.
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);

            // Must be registered before the call, or the envelope cannot serialize the byte array.
            new MarshalBase64().register(envelope); //serialization


            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // A reply that is not a single primitive makes this cast throw; the catch below
                // then leaves result as "".
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                result = response.toString();
                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM:", "presult-" + result);

            // Failed calls return "", so short results skip the local update and keep the form
            // open. "Saved" shows only when the service did not refuse the mobile.
            if (result.length() > 5) {
                Gson gson = new Gson();
                // The reply is expected to be a MyProfile JSON. Its fields, not the values the
                // user typed, replace the local user.
                MyProfile profileResult = gson.fromJson(result, MyProfile.class);
                //update logged user
                loggedUser.UserName = profileResult.FullName;
                loggedUser.FlatNo = profileResult.FlatNo;
                loggedUser.Mobile = profileResult.UMobile;
                loggedUser.WingBlock = profileResult.WingBlock;
                loggedUser.Floor = profileResult.Floor;
                loggedUser.DuplicateMobile = profileResult.IsDuplicate;
                // Both picture fields take ProfilePic, so the reload below and populateProfileData
                // on a later visit show the new URL.
                loggedUser.ProfilePicture = profileResult.ProfilePic;
                loggedUser.Pictureurl = profileResult.ProfilePic;
                loggedUser.UEmail = profileResult.UEmail;

                Log.e("MM", "ppic-"+profileResult.ProfilePic);

                ImageView ivPrPic = findViewById(R.id.ivprpic);
                if (loggedUser.Pictureurl != null && !loggedUser.Pictureurl.equals("")) {
                    Picasso.get().load(loggedUser.Pictureurl).resize(100, 100).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(ivPrPic);
                }else{
                    Picasso.get().load(Common.DEMO_PROFILE_PIC).resize(100, 100).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(ivPrPic);
                }

                SharedPreferences.Editor loggedUserPrefsEditor = sharedPrefs.edit();
                String json = gson.toJson(loggedUser);

                Log.e("MM: ", "json logged user-"+json);


                loggedUserPrefsEditor.putString(Common.SP_LOGGED_USER, json);
                // commit writes synchronously, so the next activity that reads SP_LOGGED_USER sees
                // the update.
                loggedUserPrefsEditor.commit();

                // When the mobile is a duplicate, the returned fields are still stored and the
                // screen still closes.
                if (loggedUser.DuplicateMobile)
                    Toast.makeText(getApplicationContext(), "Duplicate Mobile. Not updated!", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
            } else {
                // The dialog is dismissed on both branches. This branch returns before navigating,
                // so the form and imageBytes stay for a retry.
                comPDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Could not save. Try again.", Toast.LENGTH_LONG).show();
                return;
            }
            comPDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
            startActivity(intent);
            finish();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts, and referenced by onPostExecute
            // to close it.
            comPDialog = ProgressDialog.show(MyProfileActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * The camera writes the full-size photo to image.jpg in the app's external DCIM folder,
     * through a FileProvider content URI. The authority, package name plus ".provider", must match
     * the provider that the app declares. onActivityResult reads the same path back. flpath is
     * only logged.
     */
    private void takeSnap() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String flpath = Environment.getExternalStorageDirectory() + File.separator + "image.jpg";
        Log.e("MM", "flpath-" + flpath);
        File fl = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");

        Log.e("MM", "fl-" + FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", fl));
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", fl));
        startActivityForResult(pictureIntent, CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
    }

    private void selectImage() {
        // The choice is dispatched by comparing label text, so these strings and the comparisons
        // below must stay identical. The gallery uses request code 2.
        final CharSequence[] options = {"Take Photo", "Choose from Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    takeSnap();
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("MM", "outtoup");
            // A cancelled photo leaves imageBytes unchanged. On a cancelled gallery pick, data is
            // null, and the exception lands in the empty catch, with the same result.
            try {

                if (requestCode == CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                    Log.e("MM", "intoup");

                    File fl = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
                    Log.e("MM", "fl-" + fl.getAbsolutePath());

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Subsampled on decode to about twice the 900-pixel upload width, so a
                    // portrait photo still reaches it once rotated, and a full-size photo and its
                    // rotated copy need not fit in memory at once.
                    Bitmap bitmap = decodeSampledBitmapFromFile(fl.getAbsolutePath(), 1800, 1800);


                    // Returns 0, 90, 180 or 270 from the photo's EXIF tag.
                    int rotate = getCameraPhotoOrientation(getApplicationContext(), fl.getAbsolutePath());

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // For 90 or 270 the width and height swap: a 1800x1350 decode tagged ROTATE_90
                    // becomes 1350x1800.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


                    ImageView photoImageView = (ImageView) findViewById(R.id.ivprpic);
                    photoImageView.setImageBitmap(bitmap);
                    photoImageView.setVisibility(View.VISIBLE);

                    int bWidth = bitmap.getWidth();
                    int bHeight = bitmap.getHeight();
                    // Only the upload copy is scaled to a width of 900. The preview above already
                    // holds the decoded rotated bitmap.
                    bitmap = BitmapScaler.scaleToFitWidth(bitmap, 900);

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // JPEG quality 20 keeps the upload small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bytes);

                    // The same file name is overwritten on each pick, so only the latest photo is
                    // kept.
                    File f = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image_resized.jpg");
                    f.createNewFile();

                    imageBytes = bytes.toByteArray();

                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(imageBytes);
                    fos.close();

                    this.imageFile = f;
                    this.imageUri = Uri.fromFile(f);

                } else if (requestCode == 2) {
                    Uri selectedImage = data.getData();

                    Log.e("MM", "seluri-"+selectedImage);
                    InputStream imageStream=null;
                    try {
                        imageStream = getContentResolver().openInputStream(selectedImage);
                    } catch (FileNotFoundException e) {
                    }
                    // Decoded at full resolution, with no subsampling as in the camera branch.
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    if (imageStream != null) {
                        imageStream.close();
                    }


                    // When the media store has no file path, this is "Not found". The EXIF read
                    // then fails inside getCameraPhotoOrientation, and the rotation is 0.
                    String fPathUser = getPath(getApplicationContext(), selectedImage);


                    int rotate = getCameraPhotoOrientation(getApplicationContext(), fPathUser);
                    Log.e("MM","rotate-"+ rotate+"||"+selectedImage.getPath());




                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);

                    // The preview shows the rotated image; only the uploaded copy is scaled down
                    int bHeight = bitmap.getHeight();
                    Bitmap scaledBitmap = bitmap;
                    // Only images taller than 900 are scaled, to width 700 for the upload; shorter
                    // ones are sent at their full size.
                    if (bHeight > 900)
                        scaledBitmap = BitmapScaler.scaleToFitWidth(bitmap, 700);

                    ImageView photoImageView = (ImageView) findViewById(R.id.ivprpic);
                    photoImageView.setImageBitmap(bitmap);
                    photoImageView.setVisibility(View.VISIBLE);

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality value 20 here.
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 20, bytes);

                    File f = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image_resized.jpg");
                    f.createNewFile();

                    imageBytes = bytes.toByteArray();

                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(imageBytes);
                    fos.close();

                    this.imageFile = f;
                    this.imageUri = Uri.fromFile(f);
                }
            } catch (Exception ex) {
            }

    }


    /**
     * Maps the EXIF orientation to clockwise degrees. Flips, a missing tag or any read error give
     * 0, so the image is left unrotated. context is not used.
     */
    public static int getCameraPhotoOrientation(Context context, String imagePath){
        int rotate = 0;
        try {
            File file = new File(imagePath);
            androidx.exifinterface.media.ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;

    }


    /**
     * Asks the content resolver for the DATA column of the URI and takes the first row. "Not
     * found" stands for no cursor, no rows or a null value.
     */
    public static String getPath(Context context, Uri uri) {
        String path = null;
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.DATA
        };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path == null ? "Not found" : path;
    }


    /**
     * Makes two passes: the first reads only the dimensions, the second decodes with a sample
     * size. The width test can replace the height-based size. For a 4000x3000 file with limits of
     * 1800: round(3000/1800)=2, 4000/2=2000>1800, so round(4000/1800)=2, which gives a 2000x1500
     * bitmap.
     */
    public Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageHeight = options.outHeight;

        int imageWidth  = options.outWidth;
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which a camera photo does
        // not need.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        int inSampleSize = 1;

        if(imageHeight > height) {
            inSampleSize = Math.round((float)imageHeight / (float)height);
        }
        int expectedWidth = imageWidth / inSampleSize;

        if(expectedWidth > width) {
            inSampleSize = Math.round((float)imageWidth / (float)width);
        }
        // BitmapFactory rounds a sample size that is not a power of two down to one, so 3 acts as
        // 2.
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; the dashboard is then started explicitly, whatever screen
        // opened this one.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
        finish();
    }
}
