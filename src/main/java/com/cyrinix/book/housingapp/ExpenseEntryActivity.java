/*
 * Runs the screen for entering a new household expense or editing an existing one, with an
 * optional bill photo from the camera or gallery. onCreate loads the expense headers from a SOAP
 * service; when an existing id arrived in the intent, fillDropdown then fetches that expense and
 * fills the form. Save runs as a chain: CheckFundAndDoSave asks the server for the cash and bank
 * balance, GetCashBankOperation calls DoSave only when the balance covers the amount, and DoSave
 * validates the form. DoSave then either uploads the image over HTTPS multipart and saves through
 * SaveOperation, or saves directly. Activity fields carry the form state between these steps, and
 * every background task shares the inherited progress dialog comPDialog.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * comPDialog, alertDialog, loggeduser and isInternetOn are not declared in this class, so they are
 * inherited from MainActivity. Each AsyncTask below replaces comPDialog in its onPreExecute, so
 * only the most recently shown progress dialog can still be dismissed through the field.
 */
public class ExpenseEntryActivity extends MainActivity implements View.OnClickListener {
    private int PICK_IMAGE_REQUEST = 1;
    AlertDialog alertDL;
    /**
     * Filled from the DatePicker in opencalendar, so selMonth is zero-based as DatePicker.getMonth
     * returns it.
     */
    int selMonth, selDay, selYear;
    DatePicker dtpic;
    String selmonth, selyear;
    String selectedDate;
    /**
     * selDate is the expense date. It starts as today, changes when a date is picked or an expense
     * is loaded, and is read by CheckFundAndDoSave for the balance month and by SaveOperation for
     * pmtdate.
     */
    Date selDate, selDateServer;
    Dialog dialog, dialogptype;
    /**
     * Compressed image bytes from the last camera or gallery result. DoSave treats a length above
     * 1 as "a new picture was chosen in this session" and uploads it before saving.
     */
    byte[] ba;
    List<ExpenseHeader> lstExpHeader = new ArrayList<>();
    List<ExpenseHeader> lstExpHeaderforspin = new ArrayList<>();
    List<String> lstPaymentType = new ArrayList<>();
    LayoutInflater commoninflater;
    Bitmap photo = null;
    String ba1 = "";
    String expdt;
    Double expamt;
    int expheaderid, expid;
    String expother;
    int expheadid;
    double expamount;
    Context context;
    /**
     * The resized image file written in onActivityResult. UploadFileOperation streams this file,
     * so it must be set before an upload starts.
     */
    File imagefile;
    private static final int CAMERA_REQUEST = 1888;
    Uri fpath;
    /**
     * file: URI of imagefile. Its text goes into the upload's "bill" header and into the part's
     * filename, followed by upFName.
     */
    Uri imageuri;
    final Calendar myCalendar = Calendar.getInstance();
    public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;
    SharedPreferences sp;
    /**
     * 0 means a new expense. Any positive value switches on edit mode: the detail fetch after
     * headers load, the month limits in opencalendar, the image name kept by DoSave, and the
     * expdetailid sent by SaveOperation.
     */
    int existingexpid = 0;
    String upFName;
    /**
     * Read from shared preferences with a default of 0 and sent as housingid with every service
     * call.
     */
    int loggedhousingid = 0;
    /**
     * Set by DoSave and sent by SaveOperation. ptype is only ever "cash" or "bank"; an Online
     * payment goes as "bank" with onlineptype filled in.
     */
    String paymentdate, pinfo, bank, ptype, onlineptype;
    /**
     * Today with the month and year replaced by the user's starting month and year. opencalendar
     * passes it on when working out how far back the date picker may go.
     */
    Calendar startedfrom;
    /**
     * Balances returned by GetCashBankOperation. A key missing from the reply counts as 0.00.
     */
    double totalcashinhand = 0, totalbankinhand = 0;
    /**
     * expamount_chk is the amount tested against the balance. prevAmtinEdit is the stored amount
     * of the expense being edited, so that an edit is tested only on its increase.
     */
    double expamount_chk, prevAmtinEdit = 0.00;
    /**
     * Always "cash" or "bank", set in CheckFundAndDoSave. Online payments are therefore checked
     * against the bank balance.
     */
    String ptype_chk;
    /**
     * Stored image name of the expense being edited. It is sent back unchanged when the edit picks
     * no new photo, so the saved image is kept.
     */
    String strimgnameinedit = "";
    /**
     * customback holds the "backtorpt" extra; cancel and save test it against "Y" without regard
     * to case. expPaidTo holds the paid-to text read by DoSave.
     */
    String customback, expPaidTo = "";
    /**
     * Month (1-12) and year of the loaded expense. In edit mode opencalendar limits the picker to
     * that month.
     */
    int calendarblocktomonth = 0, calendarblocktoyear = 0;
    /**
     * Each ACTION/METHOD pair names one web method. SoapObject takes the method name and
     * HttpTransportSE.call takes the action, so the two must name the same operation.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/GetExpenseHeaderList";
    private static final String METHOD_NAME = "GetExpenseHeaderList";

    private static final String SOAP_ACTION_FILE = "http://tempuri.org/UploadImageFromApp";
    private static final String METHOD_NAME_FILE = "UploadImageFromApp";

    private static final String SOAP_ACTION_SAVE = "http://tempuri.org/SaveExpenseDetails";
    private static final String METHOD_NAME_SAVE = "SaveExpenseDetails";

    private static final String SOAP_ACTION_EXPDTL = "http://tempuri.org/FetchExpenseDetailonID";
    private static final String METHOD_NAME_EXPDTL = "FetchExpenseDetailonID";

    private static final String METHOD_NAME_GET = "GetTotalCashInHand";
    private static final String SOAP_ACTION_GET = "http://tempuri.org/GetTotalCashInHand";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the content_frame that super.onCreate set up, instead of
        // calling setContentView. super.onCreate must therefore run first, and all findViewById
        // calls below rely on this inflation.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_expenseentry, contentFrameLayout);

        // When EDIT_ID_FROM_LIST is absent, getInt returns 0 and the screen stays in new-entry
        // mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            existingexpid = extras.getInt(Common.EDIT_ID_FROM_LIST);
            customback = extras.getString("backtorpt");
            Log.d("MM ", "edit exp id " + existingexpid);
        }

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        context = getApplicationContext();

        Button btnsave = (Button) findViewById(R.id.btnexpsave);
        btnsave.setOnClickListener(this);
        Button btncancel = (Button) findViewById(R.id.btnexpcancel);
        btncancel.setOnClickListener(this);
        ImageButton btntakesnap = (ImageButton) findViewById(R.id.btntakesnap);
        btntakesnap.setOnClickListener(this);


        Calendar c = Calendar.getInstance();
        selDate = Common.DateToStringToDate(c.getTime());

        // Setting selDate to today means a save without opening the calendar uses the current
        // date.
        c = Calendar.getInstance();
        selDate = Common.DateToStringToDate(c.getTime());
        TextView tvcustomdate = (TextView) findViewById(R.id.tvcustomexpdate);
        tvcustomdate.setText(Common.DateForDisplay(c.getTime()));

        ImageButton chkcustomexpdt = (ImageButton) findViewById(R.id.chkcustomexpdate);
        chkcustomexpdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opencalendar();
            }
        });

        // Both picker dialogs and the full-image view inflate through commoninflater, so it must
        // be assigned before PopulateDropDownForPType runs below.
        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header dialog is created empty here. populateDialog fills it only after the header
        // list arrives, so touching the header spinner before then opens a dialog with no content.
        dialog = new Dialog(ExpenseEntryActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogptype = new Dialog(ExpenseEntryActivity.this);
        dialogptype.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.e("MM", "start-" + loggeduser.StartingMonth);
        // StartingMonth is 1-based while Calendar.MONTH is 0-based, hence the minus one. For
        // example, a starting month of 4 is set as Calendar month 3.
        startedfrom = Calendar.getInstance();
        startedfrom.set(Calendar.MONTH, loggeduser.StartingMonth - 1);
        startedfrom.set(Calendar.YEAR, loggeduser.StartingYear);
        Log.e("MM", "start-" + startedfrom.getTime());

        Spinner spinexpval = (Spinner) findViewById(R.id.spinexpval);
        Spinner spinexpptype = (Spinner) findViewById(R.id.spinexpptype);
        // Returning true consumes the touch, so the spinner's own drop-down never opens. The
        // custom dialog changes the selection instead, through setSelection in its row click
        // handlers.
        spinexpval.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.show();
                return true;
            }
        });

        // Same as above for the payment type. Since the spinner's own list never opens, the row
        // clicks in populatePTypeDialog are the only place that shows or hides the bank and online
        // fields during entry.
        spinexpptype.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogptype.show();
                return true;
            }
        });
        // The payment types are fixed local values, so they are filled before and regardless of
        // the network check.
        PopulateDropDownForPType();

        // Without a network the header fetch never runs. The header spinner then has no adapter,
        // and in edit mode the existing expense is never loaded, because that fetch starts from
        // fillDropdown.
        if (isInternetOn()) {
            ExpenseHeaderOperation expHeaderOperation = new ExpenseHeaderOperation();
            expHeaderOperation.execute();
        } else {
            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onClick(View view) {
        // Save checks the network first, because every step of the save chain calls the server.
        switch (view.getId()) {
            case R.id.btnexpsave:
                if (isInternetOn()) {
                    CheckFundAndDoSave();
                } else {
                    Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btnexpcancel:
                // Both branches open the expense list and differ only in the Context used for the
                // Intent. finish then removes this screen from the back stack.
                if (customback != null && customback.toUpperCase().equals("Y")) {
                    startActivity(new Intent(getApplicationContext(), ExpenseListActivity.class));
                } else {
                    startActivity(new Intent(ExpenseEntryActivity.this, ExpenseListActivity.class));
                }
                finish();
                break;
            case R.id.btntakesnap:
                selectImage();
                break;
        }
    }

    /**
     * Asks the camera app to write a full-size photo to image.jpg in the app's external DCIM
     * directory. The photo is handed over through a FileProvider URI whose authority is the
     * package name plus ".provider", which must match the provider declared for the app.
     * onActivityResult reads back the same file name, so the two names must stay in step.
     */
    private void takeSnap() {

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // flpath is only logged. The photo goes to the file built on the next line.
        String flpath = Environment.getExternalStorageDirectory()
                + File.separator
                + "image.jpg";
        Log.e("MM", "flpath-" + flpath);

        File fl = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
        Log.e("MM", "fl-" + FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", fl));
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", fl));
        // The request code 1777 is what onActivityResult checks to pick the camera branch.
        startActivityForResult(imageCaptureIntent, CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
    }


    /**
     * The chosen row is matched by its label text, so the strings in options and in the
     * comparisons must stay identical. The gallery pick uses request code 2.
     */
    private void selectImage() {

        final CharSequence[] options = {"Take Photo", "Choose from Gallery"};

        AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseEntryActivity.this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    takeSnap();

                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The request code 2 here is what the gallery branch of onActivityResult
                    // checks.
                    startActivityForResult(intent, 2);
                }

            }
        });
        builder.show();

    }

    /**
     * Both branches end by writing the bytes in ba to image_resized.jpg and pointing imagefile and
     * imageuri at it. The outer catch swallows every exception, so a failure leaves whatever was
     * already assigned in place and shows no message.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.e("MM", "outtoup");
        try {
            // The camera branch runs only on RESULT_OK. The gallery branch tests only the request
            // code, so a cancelled pick arrives with null data, throws at getData, and ends in the
            // catch.
            if (reqCode == CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                Log.e("MM", "intoup");
                File fl = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
                Log.e("MM", "fl-" + fl.getAbsolutePath());
                BitmapFactory.Options options = new BitmapFactory.Options();


                // Subsampled on decode to about twice the 900-pixel upload width, so a portrait photo
                // still reaches it once rotated, and a full-size photo and its rotated copy need not
                // fit in memory at once.
                Bitmap myBitmap = decodeSampledBitmapFromFile(fl.getAbsolutePath(), 1800, 1800);

                // The EXIF rotation is read from the original file on disk, because the decoded
                // bitmap carries no orientation.
                int rotate = getCameraPhotoOrientation(getApplicationContext(), fl.getAbsolutePath());

                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // createBitmap with the rotation matrix returns an upright copy whose sides swap
                // for 90 and 270. For example, a 1800x1350 decode with rotate 90 becomes
                // 1350x1800.
                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);

                ImageView vv = (ImageView) findViewById(R.id.ivsnap);
                vv.setImageBitmap(myBitmap);
                vv.setVisibility(View.VISIBLE);


                Bitmap toXmit = myBitmap;
                int width = myBitmap.getWidth();
                int height = myBitmap.getHeight();

                // BitmapScaler.scaleToFitWidth is given a target width of 900. The result is
                // compressed as JPEG at quality 20, and those bytes are what gets uploaded.
                toXmit = BitmapScaler.scaleToFitWidth(toXmit, 900);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                toXmit.compress(Bitmap.CompressFormat.JPEG, 20, stream);

                // Both branches reuse one file name, so each new photo replaces the last.
                // createNewFile has no effect when the file exists, and FileOutputStream truncates
                // it before writing.
                File f = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image_resized.jpg");
                f.createNewFile();

//write the bytes in file
                ba = stream.toByteArray();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(ba);
                imagefile = f;
                // imageuri is a file: URI, not a content URI. It is used only as text in the
                // upload request.
                imageuri = Uri.fromFile(imagefile);
                fos.close();
                // Decoding ba back shows in ivsnap2 the compressed image as it will be sent, next
                // to the rotated original in ivsnap.
                Bitmap bbb = BitmapFactory.decodeByteArray(ba, 0, ba.length);
                ImageView vvv = (ImageView) findViewById(R.id.ivsnap2);
                vvv.setImageBitmap(bbb);
            } else if (reqCode == 2) {
                Uri selectedImage = data.getData();
                Log.e("MM", "seluri-" + selectedImage);
                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(selectedImage);
                } catch (FileNotFoundException e) {

                }
                // Unlike the camera branch, the gallery image is decoded at full resolution,
                // without subsampling.
                Bitmap myBitmap = BitmapFactory.decodeStream(imageStream);
                if (imageStream != null) {
                    imageStream.close();
                }


                // getPath gives the file path from the DATA column, or "Not found". ExifInterface
                // cannot read that text as a file, so getCameraPhotoOrientation catches the error
                // and returns 0, meaning no rotation.
                String realPath = getPath(getApplicationContext(), selectedImage);
                int rotate = getCameraPhotoOrientation(getApplicationContext(), realPath);
                Log.e("MM", "rotate-" + rotate + "||" + selectedImage.getPath());

                // create a matrix object
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);

                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);

                Bitmap toXmit = myBitmap;

                // Scaling happens only when the rotated image is taller than 900 pixels, and then
                // to width 700. For example, 1200x1600 is scaled because 1600 > 900, while
                // 1600x800 keeps its 1600-pixel width.
                if (toXmit.getHeight() > 900) {
                    toXmit = BitmapScaler.scaleToFitWidth(toXmit, 700);
                }

                ImageView vv = (ImageView) findViewById(R.id.ivsnap);
                vv.setImageBitmap(myBitmap);
                vv.setVisibility(View.VISIBLE);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Bitmap.compress ignores the quality argument for PNG, since PNG is lossless. The
                // bytes are still PNG even though the file keeps the name image_resized.jpg.
                toXmit.compress(Bitmap.CompressFormat.PNG, 20, stream);

                File f = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "image_resized.jpg");
                f.createNewFile();

//write the bytes in file
                ba = stream.toByteArray();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(ba);
                imagefile = f;
                imageuri = Uri.fromFile(imagefile);
                fos.close();

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Turns the EXIF orientation tag into clockwise degrees: 90, 180 or 270. Every other value,
     * including normal, the mirrored orientations and a missing tag, gives 0. A path that cannot
     * be read also gives 0, because the exception is caught. The context parameter is not read.
     */
    public static int getCameraPhotoOrientation(Context context, String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Queries the DATA column for the URI and returns the first row's value. When there is no
     * cursor, no row or a null value, the result is the text "Not found". A provider that lacks
     * the column makes getColumnIndexOrThrow throw IllegalArgumentException, which reaches the
     * caller.
     */
    public static String getPath(Context context, Uri uri) {

        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        if (result == null) {
            result = "Not found";
        }
        return result;
    }

    /**
     * Decodes in two passes. The first reads only the image bounds; the second decodes with a
     * sample size chosen so the image fits reqHeight and then reqWidth. When the width still
     * exceeds the limit, the width-based size replaces the height-based one, so the larger of the
     * two reductions applies. Each ratio is above 1 before rounding, so the sample size is never
     * 0.
     */
    public Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth,
                                              int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight. Both are -1 if the file cannot be decoded, which leaves the sample size at 1
        // and makes the second decode return null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Example with a 4000x3000 image and a 1800x1800 limit: 3000/1800 rounds to 2, 4000/2 =
        // 2000 is still above 1800, and 4000/1800 rounds to 2, so the decode comes out at
        // 2000x1500.
        int inSampleSize = 1;
        if (imageHeight > reqHeight) {
            inSampleSize = Math.round((float) imageHeight / (float) reqHeight);
        }
        int expectedWidth = imageWidth / inSampleSize;
        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) imageWidth / (float) reqWidth);
        }

        // The decoder rounds the sample size down to a power of two, so a computed 3 acts as 2.
        // RGB_565, set above, uses two bytes per pixel and drops alpha.
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Sets the earliest and latest dates the picker allows, then shows it in a dialog. Set Date
     * stores the choice in selDate and on screen. backmonth is only logged; the real lower limit
     * comes from c.
     */
    private void opencalendar() {

        Calendar c = Calendar.getInstance();
        final long curdate = c.getTimeInMillis();
        SimpleDateFormat mn = new SimpleDateFormat("MM");
        // The "MM" format gives the current month as 1 to 12, so 4 here is April.
        int curmonth = Integer.parseInt(mn.format(c.getTime()));

        int backmonth = 0;
        if (curmonth == 4) {
            backmonth = 0;
        } else if (curmonth == 5) {
            backmonth = -1;
        } else {
            backmonth = -2;
        }

        Log.e("MM", "backmonth-" + backmonth + "~2");
        // In April the earliest date is the 1st of the current month. In other months
        // CalculateBackMonthsForCalender decides: a result of 0 allows only the current month, and
        // any other result also allows the previous month. Only the day is reset, so c keeps the
        // current time of day.
        if (curmonth == 4) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            int monthsBack = Common.CalculateBackMonthsForCalender(Calendar.getInstance(), startedfrom);
            if (monthsBack == 0) {
                c.set(Calendar.DAY_OF_MONTH, 1);
            } else if (monthsBack == 1) {
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, -1);
            } else {
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, -1);
            }
        }

        Calendar cto = Calendar.getInstance();

        // In edit mode the window becomes the loaded expense's own month: from its 1st to its last
        // day, as GetLastDayofMonth reports it. This replaces the limits set above.
        if (existingexpid > 0) {
            c = Calendar.getInstance();
            c.set(Calendar.MONTH, calendarblocktomonth - 1);
            c.set(Calendar.YEAR, calendarblocktoyear);
            c.set(Calendar.DAY_OF_MONTH, 1);

            int lstday = Integer.parseInt(Common.GetLastDayofMonth(Integer.toString(calendarblocktomonth), Integer.toString(calendarblocktoyear)));

            // Calendar months are 0-based, hence calendarblocktomonth - 1. For example, month 2
            // with last day 28 sets the upper limit to day 28 of Calendar month 1.
            cto.set(calendarblocktoyear, calendarblocktomonth - 1, lstday);
        }


        LayoutInflater factory = LayoutInflater.from(this);
        // The local dtpic is the picker used from here on; the field of the same name is not
        // assigned here.
        final View dateview = factory.inflate(R.layout.calendarview, null);
        final DatePicker dtpic = (DatePicker) dateview.findViewById(R.id.dt);


        // The minimum must be set before the maximum is used, since both come from Calendar
        // millisecond values computed above.
        dtpic.setMinDate(c.getTimeInMillis()); //Disable Previous dates
        if (existingexpid > 0) {
            // The month and year are compared with today's. When both match, the upper limit is
            // the present moment rather than the month's end.
            if (calendarblocktomonth != curmonth || calendarblocktoyear != Calendar.getInstance().get(Calendar.YEAR)) {
                dtpic.setMaxDate(cto.getTimeInMillis()); //Disable future dates
            } else {
                dtpic.setMaxDate(curdate);
            }
        } else {
            dtpic.setMaxDate(curdate); //Disable future dates
        }
        Button btnsetdate = (Button) dateview.findViewById(R.id.btnsetdate);
        Button btncancel = (Button) dateview.findViewById(R.id.btnclosedate);


        btnsetdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMonth is 0-based, which is the same convention Calendar.set expects below, so
                // no adjustment is needed.
                selMonth = dtpic.getMonth();
                selDay = dtpic.getDayOfMonth();
                selYear = dtpic.getYear();
                selectedDate = selMonth + " " + selDay + ", " + selYear;

                final Calendar cdate = Calendar.getInstance();
                cdate.set(selYear, selMonth, selDay);

                Log.d("MM ", "Dt " + cdate.getTime());
                // Later code reads the new selDate: CheckFundAndDoSave takes the balance month
                // from it and SaveOperation sends it as pmtdate.
                selDate = Common.DateToStringToDate(cdate.getTime());
                TextView ttc = (TextView) findViewById(R.id.tvcustomexpdate);
                ttc.setText(Common.DateForDisplay(cdate.getTime()));

                // The buttons dismiss through the alertDL field, which is assigned below before
                // the dialog is shown, so it is set by the time any click can happen.
                alertDL.dismiss();
            }
        });
        btncancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDL.dismiss();
            }
        });

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(dateview);
        alertDL = db.create();
        alertDL.show();
    }

    /**
     * Parses a reply of the form {"exphead":[{"Id":..,"Head":..}]}. A placeholder header with id 0
     * and text "Select" goes first, into the spinner's list only. The dialog list lstExpHeader
     * holds only the real headers, so spinner positions are one ahead of dialog positions. The
     * lists are appended and never cleared, so the method expects one call per screen.
     */
    private void fillDropdown(String result) {
        try {

            ExpenseHeader eDefHead = new ExpenseHeader();
            eDefHead.ExpenseHeaderID = 0;
            eDefHead.ExpHeader = "Select";
            lstExpHeaderforspin.add(eDefHead);

            // An empty or invalid reply throws here, and the catch only dismisses the progress
            // dialog. The header list stays empty and no expense detail is fetched.
            JSONObject jobj = new JSONObject(result);
            Log.d("MM: jobj - ", jobj.toString());
            JSONArray arr = jobj.getJSONArray("exphead");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject iobj = arr.getJSONObject(i);
                ExpenseHeader e = new ExpenseHeader();
                e.ExpenseHeaderID = iobj.getInt("Id");
                e.ExpHeader = iobj.getString("Head");
                lstExpHeader.add(e);
                lstExpHeaderforspin.add(e);
            }

            populateDialog(lstExpHeader);

            // ArrayAdapter shows each item's toString, so the spinner text comes from
            // ExpenseHeader.toString rather than from ExpHeader directly.
            ArrayAdapter<ExpenseHeader> spinexpvalAdapter = new ArrayAdapter<ExpenseHeader>(this, android.R.layout.simple_spinner_item, lstExpHeaderforspin);

            Spinner spinexpval = (Spinner) findViewById(R.id.spinexpval);
            spinexpval.setAdapter(spinexpvalAdapter);
            spinexpval.setFocusable(true);
            spinexpval.setFocusableInTouchMode(true);
            spinexpval.requestFocus();

            // The header progress dialog must be dismissed before FetchTheExpDetailOperation
            // starts. Its onPreExecute runs at once on this thread and replaces comPDialog, so a
            // later dismiss would close the new dialog and leave this one open.
            comPDialog.dismiss();
            // The detail fetch is chained here, not started in onCreate, because selecting the
            // loaded header needs lstExpHeaderforspin to be filled already.
            if (existingexpid > 0) {
                Log.d("MM: ", "start detail");
                FetchTheExpDetailOperation expdetOperation = new FetchTheExpDetailOperation();
                expdetOperation.execute();
            }
        } catch (Exception ex) {
            comPDialog.dismiss();
        }
    }

    /**
     * Shows the bill image from a URL in a full-screen dialog. Picasso is told to skip its memory
     * cache and network caching, so each view loads the image fresh, sized to the device's pixel
     * dimensions. A null or empty URL shows nothing. The dialog goes into the shared alertDialog
     * field, which the insufficient-balance dialog also uses.
     */
    public void ViewExpFullMode(String pmtbillimg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ExpenseEntryActivity.this);

        View expdetailView = commoninflater.inflate(R.layout.layout_fullimage, null);
        ImageView btncancel = (ImageView) expdetailView.findViewById(R.id.fimg_close);
        btncancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        ImageView fullimg = (ImageView) expdetailView.findViewById(R.id.fimg_pic);

        int width = getScreenWidth();
        int height = getScreenHeight();

        Log.e("MM", "width-height-" + width + "-" + height);

        if (pmtbillimg != null && !pmtbillimg.equals("")) {
            Picasso.get()
                    .load(pmtbillimg)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .resize(width, height)
                    .into(fullimg);

            alertDialogBuilder.setView(expdetailView);
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Resources.getSystem gives device-wide display metrics in pixels, independent of this
     * activity's window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Looks for the header with the given id by a linear search of the spinner list. When none
     * matches, it returns a new blank ExpenseHeader, not null. indexOf on that object then uses
     * ExpenseHeader.equals, so it finds a position only if equals treats the blank header as equal
     * to an entry.
     */
    public ExpenseHeader SelectEditingExpHead(int existingHeadId) {
        boolean founded = false;
        ExpenseHeader fehead = new ExpenseHeader();
        for (int i = 0; i < lstExpHeaderforspin.size() && !founded; i++) {
            ExpenseHeader ehead = lstExpHeaderforspin.get(i);
            if (ehead.ExpenseHeaderID == existingHeadId) {
                founded = true;
                fehead = ehead;
            }
        }
        return fehead;
    }

    /**
     * Adds the three fixed payment types and binds them to the spinner. Their order sets the
     * spinner positions that indexOf returns later, and the lowercase names are compared in
     * several places. Cash, at position 0, is the default, so the cheque, bank and online fields
     * start hidden.
     */
    public void PopulateDropDownForPType() {
        lstPaymentType.add("Cash");
        lstPaymentType.add("Bank");
        lstPaymentType.add("Online");

        populatePTypeDialog(lstPaymentType);

        ArrayAdapter<String> spinptypeAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spin_layout, lstPaymentType);
        Spinner spinexpptype = (Spinner) findViewById(R.id.spinexpptype);
        spinexpptype.setAdapter(spinptypeAdapter);

        EditText etexpptypedata = (EditText) findViewById(R.id.etexpptypedata);
        etexpptypedata.setVisibility(View.GONE);

        EditText etexpptypebank = (EditText) findViewById(R.id.etexpptypebank);
        etexpptypebank.setVisibility(View.GONE);

        LinearLayout lin_exponline = (LinearLayout) findViewById(R.id.lin_exponline);
        lin_exponline.setVisibility(View.GONE);
    }

    /**
     * Builds the header picker's contents: a heading with a close button, then one row per header
     * with the ExpenseHeader stored as the row's tag. A row click maps the header to its position
     * in lstExpHeaderforspin, which accounts for the "Select" entry at position 0.
     */
    private void populateDialog(List<ExpenseHeader> l_exphead) {
        ScrollView mainScroller = new ScrollView(getApplicationContext());
        LinearLayout ll_Scroll = new LinearLayout(getApplicationContext());
        ll_Scroll.setOrientation(LinearLayout.VERTICAL);

        // Layout for items
        LinearLayout.LayoutParams row_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        row_layout_params.topMargin = 10;

        View dialogheadingview = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView dialogheading = (TextView) dialogheadingview.findViewById(R.id.dialogheading);
        dialogheading.setText("Select Expense Header");
        ImageButton btncancel = (ImageButton) dialogheadingview.findViewById(R.id.dialogclose);
        btncancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll_Scroll.addView(dialogheadingview);
        for (final ExpenseHeader ehead : l_exphead) {
            //        Inflating common_spinitem for each item
            View v = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(ehead.ExpHeader);
            tvitem.setTag(ehead);

            // Icons are looked up by the name expicon_ plus the header id. getIdentifier returns 0
            // when no such drawable exists. The icon is INVISIBLE either way, so it still takes
            // its 35-pixel space in the row.
            String imageName = "expicon_" + ehead.ExpenseHeaderID;
            int resImgId = getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            ImageView ivicon = (ImageView) v.findViewById(R.id.ivicon);
            ivicon.setImageResource(resImgId);
            ivicon.getLayoutParams().width = 35;
            ivicon.getLayoutParams().height = 35;
            ivicon.setVisibility(View.INVISIBLE);

// Click Listener for each item
            tvitem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ExpenseHeader thehead = (ExpenseHeader) tvitem.getTag();
                    // indexOf finds the same object that was added to both lists in fillDropdown,
                    // so the position is right even though the two lists differ by the
                    // placeholder.
                    int selpos = lstExpHeaderforspin.indexOf(thehead);
                    Spinner spinexpval = (Spinner) findViewById(R.id.spinexpval);
                    spinexpval.setSelection(selpos);
                    dialog.dismiss();
                }
            });
            ll_Scroll.addView(v);
        }
        ll_Scroll.setLayoutParams(row_layout_params);
        mainScroller.addView(ll_Scroll);
        mainScroller.setBackgroundColor(getResources().getColor(R.color.background));
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        // The window width is set to the display's full pixel width after setContentView, so the
        // dialog spans the screen.
        dialog.setContentView(mainScroller);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }

    /**
     * Builds the payment type picker the same way as populateDialog, without icons. A row click
     * selects that type in the spinner and sets which extra fields show: Bank shows the cheque
     * number and bank name, Online shows the online method radios, and Cash hides all of them.
     */
    private void populatePTypeDialog(List<String> l_ptype) {
        ScrollView mainScroller = new ScrollView(getApplicationContext());
        LinearLayout ll_Scroll = new LinearLayout(getApplicationContext());
        ll_Scroll.setOrientation(LinearLayout.VERTICAL);

        // Layout for items
        LinearLayout.LayoutParams row_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        row_layout_params.topMargin = 10;

        View dialogheadingview = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView dialogheading = (TextView) dialogheadingview.findViewById(R.id.dialogheading);
        dialogheading.setText("Select Payment Type");
        ImageButton btncancel = (ImageButton) dialogheadingview.findViewById(R.id.dialogclose);
        btncancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogptype.dismiss();
            }
        });
        ll_Scroll.addView(dialogheadingview);
        for (final String itmptype : l_ptype) {
            //        Inflating common_spinitem for each item
            View v = commoninflater.inflate(R.layout.common_spinitem, null);
            ImageView icon = (ImageView) v.findViewById(R.id.ivicon);
            icon.setVisibility(View.GONE);
            final TextView tvitem = (TextView) v.findViewById(R.id.tvspinitem);
            tvitem.setText(itmptype);
// Click Listener for each item
            tvitem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's label is looked up in lstPaymentType, so the labels and the list
                    // entries must be the same strings.
                    int selpos = lstPaymentType.indexOf(itmptype);
                    Spinner spinexpptype = (Spinner) findViewById(R.id.spinexpptype);
                    spinexpptype.setSelection(selpos);
                    dialogptype.dismiss();
                    if (itmptype.toLowerCase().equals("bank")) {
                        ((EditText) findViewById(R.id.etexpptypedata)).setHint("Chque No.");
                        ((EditText) findViewById(R.id.etexpptypedata)).setVisibility(View.VISIBLE);
                        ((EditText) findViewById(R.id.etexpptypebank)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.lin_exponline)).setVisibility(View.GONE);
                    } else if (itmptype.toLowerCase().equals("online")) {
                        ((EditText) findViewById(R.id.etexpptypedata)).setVisibility(View.GONE);
                        ((EditText) findViewById(R.id.etexpptypebank)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.lin_exponline)).setVisibility(View.VISIBLE);
                    }
                    if (itmptype.toLowerCase().equals("cash")) {
                        ((EditText) findViewById(R.id.etexpptypedata)).setVisibility(View.GONE);
                        ((EditText) findViewById(R.id.etexpptypebank)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.lin_exponline)).setVisibility(View.GONE);
                    }
                }
            });
            ll_Scroll.addView(v);
        }
        ll_Scroll.setLayoutParams(row_layout_params);
        mainScroller.addView(ll_Scroll);
        mainScroller.setBackgroundColor(getResources().getColor(R.color.background));

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        dialogptype.setContentView(mainScroller);
        Window window = dialogptype.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
    }


    /**
     * Asks the service for the housing's cash and bank balance for the month and year in selmonth
     * and selyear. doInBackground returns the reply text, or an empty string if the call throws.
     * onPostExecute compares the reply with expamount_chk and either calls DoSave or shows an
     * insufficient-balance alert. For example, a Bank payment with expamount_chk 5000 against a
     * bank balance of 3000 is blocked.
     */
    private class GetCashBankOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        @Override
        protected void onPreExecute() {
            comPDialog = ProgressDialog.show(ExpenseEntryActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            //First step is to create SoapObject object


            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_GET);
            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("month");
            pi.setValue(String.valueOf(selmonth));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("year");
            pi.setValue(String.valueOf(selyear));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

//Now create SoapSerializationEnvelope object
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Adornments are turned off and implicitTypes is on, so the parameters go without xsi
            // type attributes. dotNet is set below as for the other .NET-style calls here.
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;

            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

//Third step is needed is to create HttpTransportSE object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

//Nearly finished to call the web service
            try {
                androidHttpTransport.call(SOAP_ACTION_GET, envelope);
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

            // The progress dialog is dismissed before the result is examined, so it closes whether
            // the save goes ahead, is blocked, or the JSON fails.
            comPDialog.dismiss();
            try {
                JSONObject jobj = new JSONObject(result);
                // Missing keys count as a balance of 0.00, so any positive amount is blocked.
                // Unparseable JSON, including the empty result of a failed call, shows Failure
                // and does not save.
                totalcashinhand = Double.parseDouble(jobj.optString("total", "0.00"));
                totalbankinhand = Double.parseDouble(jobj.optString("totalbank", "0.00"));
                Log.e("MM", "inhand-" + totalcashinhand + "~" + totalbankinhand);
                Log.e("MM", "amttype-" + expamount_chk + "~" + ptype_chk);
                boolean allowtosav = true;
                // Only the balance that matches ptype_chk is tested, case-insensitively against
                // the Common constants. An amount equal to the balance is allowed, since only a
                // strictly greater amount blocks the save.
                if (ptype_chk.toUpperCase().equals(Common.PAYMENT_TYPE_BANK.toUpperCase())) {
                    if (expamount_chk > totalbankinhand) {
                        allowtosav = false;
                    }
                }

                if (ptype_chk.toUpperCase().equals(Common.PAYMENT_TYPE_CASH.toUpperCase())) {
                    if (expamount_chk > totalcashinhand) {
                        allowtosav = false;
                    }
                }

                if (allowtosav) {
                    DoSave();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ExpenseEntryActivity.this);

                    View expdetailView = commoninflater.inflate(R.layout.layout_alert, null);
                    TextView tvalert = (TextView) expdetailView.findViewById(R.id.tvalert);
                    // ptype_chk is "cash" or "bank", so the message names one of those even when
                    // the user chose Online.
                    tvalert.setText("Insufficient balance in "+ptype_chk +" to use for expense");
                    final Button btnaction = (Button) expdetailView.findViewById(R.id.btnalertok);
                    btnaction.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling the button before dismissing keeps a second tap from
                            // acting on the dialog as it closes.
                            btnaction.setEnabled(false);
                            alertDialog.dismiss();
                        }
                    });
                    final Button btncancel = (Button) expdetailView.findViewById(R.id.btnalertcancel);
                    btncancel.setVisibility(View.GONE);
                    alertDialogBuilder.setView(expdetailView);

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Failure", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Prepares the balance check: the year and month of selDate, the amount to test, and whether
     * to test cash or bank. It then starts GetCashBankOperation, which continues the save. The
     * month goes through its full name and Common.GetMonthNo, and that number is sent as the month
     * parameter.
     */
    private void CheckFundAndDoSave() {
        SimpleDateFormat yr = new SimpleDateFormat("yyyy");
        selyear = yr.format(selDate);
        SimpleDateFormat mn = new SimpleDateFormat("MMMM");
        selmonth = mn.format(selDate);
        selmonth = Common.GetMonthNo(selmonth);
        Log.e("MM", "seldate-yr-" + selyear + "~mn-" + selmonth);
        String strexpamt = ((EditText) findViewById(R.id.etexpamt)).getText().toString();
        // An empty amount leaves expamount_chk at 0, which passes any balance. DoSave rejects a
        // zero amount later.
        expamount_chk = 0.00;
        if (!strexpamt.equals(null) && !strexpamt.equals("")) {

            String strexpint = Common.GetIntFromValAsString(strexpamt);
            // When editing, only the increase is tested, because the old amount is already spent.
            // For example, old 1000 and new 1500 tests 500, while a new 800 leaves 0, so lowering
            // an amount is never blocked. For a new entry, the text returned by
            // GetIntFromValAsString is parsed as an int.
            if (prevAmtinEdit > 0) {
                if (Double.parseDouble(strexpamt) >= prevAmtinEdit) {
                    expamount_chk = Double.parseDouble(strexpamt) - prevAmtinEdit;
                }
            } else {
                expamount_chk = Integer.parseInt(strexpint);
            }


        }

        Spinner spinexpptype = (Spinner) findViewById(R.id.spinexpptype);
        String strptype = spinexpptype.getSelectedItem().toString();
        // Any type other than Cash, Online included, is tested against the bank balance.
        if (strptype.toLowerCase().equals("cash")) {
            ptype_chk = "cash";
        } else {
            ptype_chk = "bank";
        }

        GetCashBankOperation cashOperation = new GetCashBankOperation();
        cashOperation.execute();
    }

    /**
     * Reads and checks the form, then starts the upload or the save. Required are a real header
     * (id not 0), a non-zero amount, the description text, and the paid-to name; Bank also needs a
     * bank name and cheque number, and Online needs one of the four methods. Any failure shows
     * "Fill all required values" and sends nothing.
     */
    private void DoSave() {
        Spinner sp = (Spinner) findViewById(R.id.spinexpval);
        final ExpenseHeader ehead = (ExpenseHeader) sp.getSelectedItem();
        // The cast assumes the spinner holds ExpenseHeader items, which fillDropdown supplies.
        expheadid = ehead.ExpenseHeaderID;
        expother = ((EditText) findViewById(R.id.etexpval)).getText().toString();
        String strexpamt = ((EditText) findViewById(R.id.etexpamt)).getText().toString();
        Log.e("MM ", "strexpamt - " + strexpamt);
        expamount = 0.00;
        if (!strexpamt.equals(null) && !strexpamt.equals("")) {
            Log.e("MM", "eamt-" + strexpamt);
            expamount = Double.parseDouble(strexpamt);
        }

        // expother is read again, this time through Common.FormatString, and this value replaces
        // the raw text read above before the checks below.
        expother = Common.FormatString(((EditText) findViewById(R.id.etexpval)).getText());
        expPaidTo = Common.FormatString(((EditText) findViewById(R.id.etpaidto)).getText());

        boolean flgInDetail = true;
        if (expheadid == 0 || (ehead.ExpHeader.toUpperCase().trim().equals(Common.EXPENSE_TYPE_OTHER) && expother == "")) {
            Log.d("MM", "wrong -" + expheaderid + " - " + expother);
            flgInDetail = false;
        }

        if (expamount == 0) {
            flgInDetail = false;
        }

        if (expother == null || expother.equals("")) {
            flgInDetail = false;
        }

        if (expPaidTo == null || expPaidTo.equals("")) {
            flgInDetail = false;
        }

        Spinner spinexpptype = (Spinner) findViewById(R.id.spinexpptype);
        String strptype = spinexpptype.getSelectedItem().toString();
        // Only "cash" or "bank" goes to the server as the payment type. Online is sent as "bank"
        // plus the onlineinfo field, and FetchTheExpDetailOperation reverses this when an expense
        // is loaded.
        if (strptype.toLowerCase().equals("cash")) {
            ptype = "cash";
        } else {
            ptype = "bank";
        }
        Log.e("MM", "ptype-" + ptype);
        if (!ptype.toLowerCase().equals("cash")) {
            if (strptype.toLowerCase().equals("bank")) {
                // onlineptype is null for Bank. SaveOperation passes it through String.valueOf,
                // which sends the text "null"; the detail loader treats that text as no online
                // type.
                onlineptype = null;
                bank = ((EditText) findViewById(R.id.etexpptypebank)).getText().toString();
                pinfo = ((EditText) findViewById(R.id.etexpptypedata)).getText().toString();
                if (bank == null || bank.equals("")) {
                    flgInDetail = false;
                }
                if (pinfo == null || pinfo.equals("")) {
                    flgInDetail = false;
                }
            }

            if (strptype.toLowerCase().equals("online")) {
                RadioButton rdo_on_card = (RadioButton) findViewById(R.id.rdo_online_card);
                RadioButton rdo_on_upi = (RadioButton) findViewById(R.id.rdo_online_upi);
                RadioButton rdo_on_wallet = (RadioButton) findViewById(R.id.rdo_online_wallet);
                RadioButton rdo_on_nb = (RadioButton) findViewById(R.id.rdo_online_netbanking);

                // Each online method maps to a Common constant. The loader checks the same
                // constants when it restores the radio buttons, so the two places must agree.
                if (rdo_on_card.isChecked()) onlineptype = Common.ONLINE_TYPE_CARD;
                else if (rdo_on_upi.isChecked()) onlineptype = Common.ONLINE_TYPE_UPI;
                else if (rdo_on_wallet.isChecked()) onlineptype = Common.ONLINE_TYPE_WALLET;
                else if (rdo_on_nb.isChecked()) onlineptype = Common.ONLINE_TYPE_NETBANKING;

                if (onlineptype == null || onlineptype.equals("")) {
                    flgInDetail = false;
                }
            }
        } else {
            bank = "";
            pinfo = "";
        }

        if (flgInDetail) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The upload name uses the time to the second, for example img_ followed by fourteen
            // digits. UploadFileOperation and the later save must both use this same value, which
            // is why it is set here once, before either runs.
            upFName = "img_" + sdf.format(c.getTime());

            // New and edit saves differ only when no new picture was chosen: an edit sends
            // strimgnameinedit so the stored image is kept, and a new entry sends an empty name.
            if (existingexpid > 0) {

                // A new picture always goes through UploadFileOperation, which starts
                // SaveOperation itself after a successful upload.
                if (ba != null && ba.length > 1) {
                    UploadFileOperation uploadFileOperation = new UploadFileOperation();
                    uploadFileOperation.execute();
                } else {
                    SaveOperation saveOperation = new SaveOperation();
                    saveOperation.execute(strimgnameinedit);
                }

            } else {
                if (ba != null && ba.length > 1) {
                    UploadFileOperation uploadFileOperation = new UploadFileOperation();
                    uploadFileOperation.execute();
                } else {
                    SaveOperation saveOperation = new SaveOperation();
                    saveOperation.execute("");
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Fill all required values", Toast.LENGTH_SHORT).show();
        }
    }

    private void ClearForm() {
        ((Spinner) findViewById(R.id.spinexpval)).setSelection(0);
        ((EditText) findViewById(R.id.etexpval)).setText("");
        ((EditText) findViewById(R.id.etexpval)).setVisibility(View.INVISIBLE);
        ((EditText) findViewById(R.id.etexpamt)).setText("");
        selDate = Common.DateToStringToDate(Calendar.getInstance().getTime());
        ((TextView) findViewById(R.id.tvcustomexpdate)).setText("");
    }

    /**
     * Fetches the expense header list for the housing and passes the reply to fillDropdown. A
     * failed call gives an empty string, which fillDropdown's JSON parse rejects.
     */
    private class ExpenseHeaderOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This progress dialog is dismissed in fillDropdown, not in this task, so that
            // dismissal happens before the detail fetch shows its own.
            comPDialog = ProgressDialog.show(ExpenseEntryActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            //First step is to create SoapObject object
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

//Now create SoapSerializationEnvelope object
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

//Third step is needed is to create HttpTransportSE object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

//Nearly finished to call the web service
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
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

            try {
                // fillDropdown runs on the UI thread here, as onPostExecute does, which its view
                // updates require.
                ExpenseEntryActivity.this.fillDropdown(result);

            } catch (Exception ex) {
                Log.d("MM ", ex.toString());
            }

        }

    }

    /**
     * Sends the full expense to the save method. params[0] is the stored image name: "" for no
     * image, the kept name on an edit, or upFName plus ".png" after an upload. expdetailid carries
     * existingexpid, so 0 saves a new expense and a positive value updates that one.
     */
    private class SaveOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ExpenseEntryActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";
            // The caller must pass exactly one argument; with none, params[0] throws
            // ArrayIndexOutOfBoundsException.
            String imgname = params[0];

            //First step is to create SoapObject object
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SAVE);
            PropertyInfo pi = new PropertyInfo();


            // Every value except housingid, expheaderid and expdetailid is sent as text, through
            // String.valueOf where needed. The amount therefore goes in Java's double form, for
            // example 1500.0.
            pi.setName("expheaderid");
            pi.setValue(expheadid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("expother");
            pi.setValue(String.valueOf(expother));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            Log.e("MM", "editexp-" + expamount);
            pi = new PropertyInfo();
            pi.setName("expamt");
            pi.setValue(String.valueOf(expamount));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            // The date is sent as month-day-year with two-digit month and day, while the loader
            // reads createdon as day-month-year. The two formats are separate and must not be
            // swapped.
            String formattedDate = new SimpleDateFormat("MM-dd-yyyy").format(selDate);
            pi = new PropertyInfo();
            pi.setName("pmtdate");
            pi.setValue(String.valueOf(formattedDate));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strimage");
            pi.setValue(String.valueOf(imgname));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("expdetailid");
            pi.setValue(existingexpid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            Log.e("MM", "paymenttype-" + ptype);
            pi = new PropertyInfo();
            pi.setName("paymenttype");
            pi.setValue(String.valueOf(ptype));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("bankname");
            pi.setValue(String.valueOf(bank));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("pmtinfo");
            pi.setValue(String.valueOf(pinfo));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("onlineinfo");
            pi.setValue(String.valueOf(onlineptype));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("paidto");
            pi.setValue(String.valueOf(expPaidTo));
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);


//Now create SoapSerializationEnvelope object
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            Log.d("MM ", "before call");
            envelope.setOutputSoapObject(request);
            // MarshalBase64 is registered so byte arrays could be serialized as base64. This call
            // sets dotNet false, unlike the other SOAP calls in this class.
            MarshalBase64 serializer = new MarshalBase64();
//Serializer is registered to the desired PDU instance
            serializer.register(envelope);
            envelope.dotNet = false;

//Third step is needed is to create HttpTransportSE object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);


//Nearly finished to call the web service
            try {
                androidHttpTransport.call(SOAP_ACTION_SAVE, envelope);

                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();


                result = response.toString();

                System.out.println("Response::" + response.toString());
            } catch (Exception e) {
                System.out.println("Error" + e);
            }


            // The reply text goes to onPostExecute, or an empty string if the call threw, which
            // shows Failure there.
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                // The text "Insufficient" anywhere in the server reply keeps the user on the form
                // and shows that reply. Any other reply goes to the list, with "Success" only when
                // the reply contains "success" in any case. An empty reply from a failed call
                // shows Failure and keeps the user on the form.
                if (result.equals("")) {
                    Toast.makeText(getApplicationContext(), "Failure", Toast.LENGTH_SHORT).show();
                } else if (!result.contains("Insufficient")) {
                    String status = "Failure";
                    if (result.toLowerCase().contains("success")) {
                        status = "Success";
                    }


                    Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
                    Log.e("MM", "outs-" + result);

                    // All three branches open the expense list and end this screen. They differ
                    // only in whether finish comes before or after startActivity.
                    if (customback != null && customback.toUpperCase().equals("Y")) {
                        Intent intentexplstbkk = new Intent(getApplicationContext(), ExpenseListActivity.class);
                        startActivity(intentexplstbkk);
                        finish();
                    } else {
                        if (existingexpid > 0) {
                            Intent intentexpcan = new Intent(getApplicationContext(), ExpenseListActivity.class);
                            finish();
                            startActivity(intentexpcan);
                        } else {
                            Intent intentexpcann = new Intent(getApplicationContext(), ExpenseListActivity.class);
                            finish();
                            startActivity(intentexpcann);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Log.d("MM ", ex.toString());
            }
            // The dismiss runs after the try/catch, so the progress dialog closes on every reply,
            // including one that throws while handling.
            comPDialog.dismiss();
        }

    }

    /**
     * Uploads the resized image file as one multipart/form-data POST over HTTPS to the admin
     * upload endpoint. The status code goes into connstat and the status text becomes the result.
     * onPostExecute saves only after a 2xx status.
     */
    private class UploadFileOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(ExpenseEntryActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String responseStr = "";
            File imgfile = new File(imageuri.toString());
            FileInputStream fileInputStream = null;
            HttpsURLConnection conn = null;
            DataOutputStream dos = null;
            try {

                String uploadUrl = Common.BASE_URL + "/admin/UploadExpenseImage";
                // The bytes come from imagefile, while imageuri supplies only text for the header
                // and the part's filename.
                fileInputStream = new FileInputStream(imagefile);

                Log.e("MM", "start with image");
                // Open a HTTP  connection to  the URL
                conn = (HttpsURLConnection) new URL(uploadUrl).openConnection();
                /******* Send file to upload ******/
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                // The boundary "*****" declared here must match the delimiters written below:
                // "--*****" before the part and "--*****--" to close the body.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
                conn.setRequestProperty("bill", imageuri.toString());
                conn.setRequestProperty("housingid", Integer.toString(loggedhousingid));


                Log.e("MM", "before output stream");
                // Write data
                dos = new DataOutputStream(conn.getOutputStream());
                Log.e("MM", "got image");

                String id = Integer.toString(loggedhousingid);

                dos.writeBytes("--" + "*****" + "\r\n");
                Log.e("MM", "flnm-" + "Content-Disposition: form-data; name=\"bill\";filename=\""
                        + imageuri
                        + "\";\"housingid\"=\"" + loggedhousingid + "\""
                        + "\r\n");
                // The filename field holds the file URI, a "|" and upFName. The later save records
                // upFName plus ".png", so the receiving side must take the name after the "|" for
                // the two to match.
                dos.writeBytes(
                        "Content-Disposition: form-data; name=\"bill\";filename=\""
                                + imageuri + "|" + upFName
                                + "\"" + "\r\n");
                // The blank line ends the part headers; no Content-Type is given for the part.
                dos.writeBytes("\r\n");

                // For a file stream, available() gives the bytes left to read. Each chunk is
                // capped at 1 MiB (1024 * 1024 bytes). For example, a 300 KB image is read as one
                // chunk of about 300 KB.
                int bytesAvailable = fileInputStream.available();

                int maxBufferSize = 1024 * 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int length;

                // read file and write it into form...
                length = fileInputStream.read(buffer, 0, bufferSize);

                // The loop stops when read returns 0 or -1. Once available() reaches 0, bufferSize
                // becomes 0, and a zero-length read returns 0.
                while (length > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    length = fileInputStream.read(buffer, 0, bufferSize);
                }

                dos.writeBytes("\r\n");
                dos.writeBytes("--" + "*****" + "--" + "\r\n");

                // getResponseCode finishes sending the body and waits for the reply, so it must
                // come after the closing boundary has been written.
                int serverResponseCode = conn.getResponseCode();
                connstat = serverResponseCode;
                // getResponseMessage returns the HTTP status text, such as "OK", not the response
                // body. That text is only logged.
                responseStr = conn.getResponseMessage();

                fileInputStream.close();

                dos.flush();
                dos.close();
            } catch (Exception ex) {
                Log.e("MM", "uperr-" + ex.toString());
            } finally {
                // The finally block closes the streams again and disconnects. Errors from closing
                // twice are ignored, so cleanup runs whether the upload succeeded or threw.
                try {
                    if (fileInputStream != null) fileInputStream.close();
                } catch (Exception e) {
                }
                try {
                    if (dos != null) dos.close();
                } catch (Exception e) {
                }
                if (conn != null) conn.disconnect();
            }
            return responseStr;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM", "uprep-" + result);

            // The save runs only when the upload got a 2xx reply. The stored image name is upFName
            // with ".png" appended, so it must stay in step with the name sent in the upload's
            // filename part.
            comPDialog.dismiss();
            // Integer division by 100 picks out the 2xx range; for example, 201 / 100 is 2 and 404
            // / 100 is 4.
            if (connstat / 100 == 2) {
                SaveOperation saveOperation = new SaveOperation();
                saveOperation.execute(upFName + ".png");
            } else {
                Toast.makeText(getApplicationContext(), "Failure", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Loads the expense being edited and fills the whole form from the reply. It starts only from
     * fillDropdown, after the headers are in place, so the saved header can be selected in the
     * spinner.
     */
    private class FetchTheExpDetailOperation extends AsyncTask<String, Void, String> {
        int connstat = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This progress dialog replaces the header one in comPDialog and is dismissed at the
            // end of onPostExecute, on success and on failure.
            comPDialog = ProgressDialog.show(ExpenseEntryActivity.this, "", "Please wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            //First step is to create SoapObject object
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_EXPDTL);
            PropertyInfo pi = new PropertyInfo();
            pi.setName("housingid");
            pi.setValue(loggedhousingid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

            // Sends the same housingid and expdetailid pair that SaveOperation later sends back
            // for the update.
            pi = new PropertyInfo();
            pi.setName("expdetailid");
            pi.setValue(existingexpid);
            pi.setNamespace(Common.NAMESPACE);
            request.addProperty(pi);

//Now create SoapSerializationEnvelope object
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

//Third step is needed is to create HttpTransportSE object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

//Nearly finished to call the web service
            try {
                androidHttpTransport.call(SOAP_ACTION_EXPDTL, envelope);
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

            try {
                // Any missing required key, an unparseable date, or an empty reply throws into the
                // catch at the end. The screen then shows Failure and returns to the expense list
                // instead of leaving a half-filled form.
                JSONObject jobj = new JSONObject(result);
                Log.d("MM: jobj - ", jobj.toString());

                // The stored amount becomes prevAmtinEdit, so the balance check on save tests only
                // an increase over it.
                prevAmtinEdit = Double.parseDouble(jobj.optString("expamt", "0"));
                ((EditText) findViewById(R.id.etexpamt)).setText(jobj.getString("expamt"));
                int expenseheaderid = jobj.getInt("expheadid");
                // If the loaded header id is not in the list, indexOf gives -1 unless
                // ExpenseHeader.equals matches the blank header SelectEditingExpHead returns.
                ExpenseHeader ehead = SelectEditingExpHead(expenseheaderid);
                int selpos = lstExpHeaderforspin.indexOf(ehead);
                Spinner spinexpval = (Spinner) findViewById(R.id.spinexpval);
                spinexpval.setSelection(selpos);
                ((EditText) findViewById(R.id.etexpval)).setText(jobj.getString("expheadoth"));

                ((EditText) findViewById(R.id.etpaidto)).setText(jobj.optString("paidto", ""));

                // optString returns "" for a missing key, so strontype and strptype are never null
                // here.
                String strontype = jobj.optString("ontype", "");
                String strptype = jobj.optString("ptype", "");
                // The server value is capitalised to match the entries in lstPaymentType, for
                // example "bank" becomes "Bank". An empty ptype makes substring throw, and the
                // catch below then returns to the list.
                String firstLetterCapitalizedptype = strptype.substring(0, 1).toUpperCase() + strptype.substring(1);
                Log.e("MM", "match-" + firstLetterCapitalizedptype);
                // The capitalised type is looked up in lstPaymentType, so only "Cash", "Bank" and
                // "Online" give a real position.
                int selpostype = lstPaymentType.indexOf(firstLetterCapitalizedptype);
                Log.e("MM", "ptypepos-" + selpostype + "-" + strptype + "-on-" + strontype);
                Spinner spinexpptype = (Spinner) findViewById(R.id.spinexpptype);
                spinexpptype.setSelection(selpostype);
                if (strptype.toUpperCase().equals(Common.PAYMENT_TYPE_BANK.toUpperCase())) {
                    ((EditText) findViewById(R.id.etexpptypedata)).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(R.id.etexpptypedata)).setText(jobj.optString("chqno", ""));
                    ((EditText) findViewById(R.id.etexpptypebank)).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(R.id.etexpptypebank)).setText(jobj.optString("bank", ""));
                    ((LinearLayout) findViewById(R.id.lin_exponline)).setVisibility(View.GONE);
                }

                // A stored "bank" payment with a real online type came from an Online entry,
                // because DoSave saves Online as bank plus onlineinfo. The spinner is moved to
                // Online, and the cheque fields are hidden again.
                if (strptype.toUpperCase().equals(Common.PAYMENT_TYPE_BANK.toUpperCase())) {
                    if (strontype != null && !strontype.equals("") && !strontype.equals("null")) {
                        Log.e("MM", "gothere online");
                        ((LinearLayout) findViewById(R.id.lin_exponline)).setVisibility(View.VISIBLE);
                        ((EditText) findViewById(R.id.etexpptypedata)).setVisibility(View.GONE);
                        ((EditText) findViewById(R.id.etexpptypebank)).setVisibility(View.GONE);
                        int selpostypeonline = lstPaymentType.indexOf("Online");
                        Spinner spinexpptypeonline = (Spinner) findViewById(R.id.spinexpptype);
                        spinexpptypeonline.setSelection(selpostypeonline);
                    }
                }

                RadioButton rdo_on_card = (RadioButton) findViewById(R.id.rdo_online_card);
                RadioButton rdo_on_upi = (RadioButton) findViewById(R.id.rdo_online_upi);
                RadioButton rdo_on_wallet = (RadioButton) findViewById(R.id.rdo_online_wallet);
                RadioButton rdo_on_nb = (RadioButton) findViewById(R.id.rdo_online_netbanking);

                Log.e("MM", "ontp-" + strontype);
                // Only an exact match with a Common online constant checks a radio button. "null"
                // and "" check none.
                if (strontype.equals(Common.ONLINE_TYPE_CARD)) rdo_on_card.setChecked(true);
                else if (strontype.equals(Common.ONLINE_TYPE_UPI)) rdo_on_upi.setChecked(true);
                else if (strontype.equals(Common.ONLINE_TYPE_WALLET)) rdo_on_wallet.setChecked(true);
                else if (strontype.equals(Common.ONLINE_TYPE_NETBANKING))
                    rdo_on_nb.setChecked(true);
                // createdon is parsed as day-month-year, for example "05-11-2021" style text with
                // two-digit day and month. A different layout throws ParseException into the
                // catch.
                String expdate = jobj.getString("createdon");
                Log.d("MM ", "pmt dt - " + expdate);
                SimpleDateFormat sourceFormat = new SimpleDateFormat("dd-MM-yyyy");
                Log.d("MM ", "format " + sourceFormat.toString());
                Date parsed = sourceFormat.parse(expdate);
                Log.d("MM ", "dt - " + parsed.toString());
                selDate = Common.DateToStringToDate(parsed);
                Log.d("MM ", "sel date - " + selDate);
                TextView tvcustomexpdate = (TextView) findViewById(R.id.tvcustomexpdate);
                tvcustomexpdate.setText(Common.DateForDisplay(selDate));

                SimpleDateFormat mn = new SimpleDateFormat("MM");
                // The loaded expense's month (1-12) and year limit the picker in opencalendar
                // while editing.
                calendarblocktomonth = Integer.parseInt(mn.format(selDate));
                SimpleDateFormat yr = new SimpleDateFormat("yyyy");
                calendarblocktoyear = Integer.parseInt(yr.format(selDate));

                // The stored image name is kept so that an edit without a new photo sends it back
                // unchanged.
                strimgnameinedit = jobj.optString("imgname", "");

                final String imgUrl = jobj.getString("img");
                Log.d("MM:", imgUrl);
                ImageView ivsnap = (ImageView) findViewById(R.id.ivsnap);

                // The thumbnail is cropped to 100x100 and, when tapped, opens the same URL full
                // screen through ViewExpFullMode. With no URL the thumbnail is hidden.
                if (imgUrl != null && !imgUrl.equals("")) {
                    Picasso.get()
                            .load(imgUrl)
                            .resize(100, 100)
                            .centerCrop().into(ivsnap);
                    ivsnap.setVisibility(View.VISIBLE);

                    ivsnap.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (imgUrl != null && !imgUrl.equals("")) {
                                ViewExpFullMode(imgUrl);
                            }
                        }
                    });
                } else {
                    ivsnap.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                // Failure here covers any error while filling the form. Going back to the list
                // stops a save from an incomplete edit.
                Toast.makeText(getApplicationContext(), "Failure", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getApplicationContext(), ExpenseListActivity.class));
                finish();
            }
            comPDialog.dismiss();
        }

    }

    /**
     * super.onBackPressed already finishes this activity by default. The expense list is then
     * started explicitly, so back always lands on the list, whatever screen opened this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intentexplstbk = new Intent(this, ExpenseListActivity.class);
        startActivity(intentexplstbk);
        finish();
    }

}
