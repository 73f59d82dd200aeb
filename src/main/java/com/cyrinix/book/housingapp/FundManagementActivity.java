/*
 * Records a transfer of money between the cash and bank balances of the logged-in housing, whose
 * id comes from shared preferences. On start it asks the GetTotalCashInHand web method for the
 * current month's opening and closing figures, shows them, and keeps the two closing totals for a
 * local balance check. Saving needs a narration, an amount and an image, and then runs a chain of
 * background tasks: UploadFileOperation sends the image, its returned name goes into
 * strimgnameinedit, DoSave packs a FundMgmt into JSON in jsonparam, and SaveFundTransferOperation
 * posts it. The steps hand data on through shared fields (selDate, ba, strimgnameinedit,
 * jsonparam, comPDialog), so each field must be filled before the next task reads it.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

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
 * Uses loggeduser and comPDialog, which are not declared in this class and so come from
 * MainActivity. Cancel, back and a successful save all open DashboardActivity and finish this
 * screen.
 */
public class FundManagementActivity extends MainActivity implements View.OnClickListener {

    /**
     * Read once in onCreate, with 0 when no id is stored. It is sent with every web call and is
     * also part of the image type tag.
     */
    int loggedhousingid;
    /**
     * Today's day of month moved to loggeduser's starting month and year. It is passed to
     * Common.CalculateBackMonthsForCalender when the date picker opens.
     */
    Calendar startedfrom;
    SharedPreferences sp;

    /**
     * Each METHOD_NAME names the web method in the request body, and the matching SOAP_ACTION is
     * sent with the call to that same method.
     */
    private static final String METHOD_NAME_GET = "GetTotalCashInHand";
    private static final String SOAP_ACTION_GET = "http://tempuri.org/GetTotalCashInHand";

    private static final String METHOD_NAME_FUND_SAVE = "SaveFundTransfer";
    private static final String SOAP_ACTION_FUND_SAVE = "http://tempuri.org/SaveFundTransfer";

    /**
     * Month number and four-digit year of today, set once in InitialSetup and sent to
     * GetTotalCashInHand. Choosing another date in opencalendar does not change them.
     */
    String selmonth, selyear;

    /**
     * Last values read from the date picker. m is zero-based like Calendar.MONTH, so a picked
     * March gives m = 2.
     */
    int m, y, d;
    String selectedDate;
    Date selDate;
    /**
     * Kept as a field because the date picker's button listeners are created before the dialog
     * exists and only read it when clicked.
     */
    AlertDialog alertDL;

    /**
     * Closing cash and bank figures from the server. They stay 0 until GetCashBankOperation
     * succeeds, so before that CheckAvailableFund rejects any positive amount.
     */
    double totalcashinhand = 0, totalbankinhand = 0;
    /**
     * PNG bytes of the captured or picked image, null until one is loaded. CheckAllFilled needs it
     * non-empty, and UploadFileOperation sends it.
     */
    byte[] ba;
    /**
     * Request code for the camera result. The gallery pick uses 2, and onActivityResult tells the
     * two apart by these codes.
     */
    public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;
    Context context;

    /**
     * Image name returned by UploadImageFromApp, which DoSave stores in FundMgmt.attachment.
     */
    String strimgnameinedit = "";
    private static final String METHOD_NAME_FILE = "UploadImageFromApp";
    private static final String SOAP_ACTION_FILE = "http://tempuri.org/UploadImageFromApp";
    /**
     * JSON of the transfer, built by DoSave just before it starts SaveFundTransferOperation, which
     * reads it on its background thread.
     */
    String jsonparam;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which must supply the content_frame container; this screen's
        // layout is added inside it.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_fundmanagement, contentFrameLayout);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        context = this.getApplicationContext();
        startedfrom = Calendar.getInstance();
        // Calendar.MONTH counts January as 0 while StartingMonth counts from 1. This bounds how far
        // back opencalendar may go.
        startedfrom.set(Calendar.MONTH, loggeduser.StartingMonth - 1);
        startedfrom.set(Calendar.YEAR, loggeduser.StartingYear);

        // Must come before GetCashBankOperation starts, because it fills the selmonth and selyear
        // values that the request sends.
        InitialSetup();

        // The radio buttons drive the two spinners, which are disabled so that only these
        // listeners change them. Cash selects from Cash (index 0) to Bank (index 1), and Bank
        // selects the reverse.
        final RadioButton rdoCash = (RadioButton) findViewById(R.id.chk_fm_rdocash);
        final RadioButton rdoBank = (RadioButton) findViewById(R.id.chk_fm_rdobank);
        rdoCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Spinner) findViewById(R.id.spin_fm_amtfrom)).setSelection(0);
                ((Spinner) findViewById(R.id.spin_fm_amtto)).setSelection(1);
            }
        });

        rdoBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Spinner) findViewById(R.id.spin_fm_amtfrom)).setSelection(1);
                ((Spinner) findViewById(R.id.spin_fm_amtto)).setSelection(0);
            }
        });

        ((Spinner) findViewById(R.id.spin_fm_amtfrom)).setEnabled(false);
        ((Spinner) findViewById(R.id.spin_fm_amtto)).setEnabled(false);

        ((Button) findViewById(R.id.btn_fm_save)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_fm_cancel)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btn_fm_takesnap)).setOnClickListener(this);

        // Fetches the balances on a background thread. Its onPostExecute fills the labels and the
        // totals used by CheckAvailableFund.
        GetCashBankOperation getCashBankOperation = new GetCashBankOperation();
        getCashBankOperation.execute();
    }

    /**
     * Both spinners share one adapter whose order (Cash at 0, Bank at 1) the radio listeners rely
     * on. The form starts in the Cash direction with today as the selected date.
     */
    private void InitialSetup() {
        List<String> list = new ArrayList<String>();
        list.add(0, "Cash");
        list.add(1, "Bank");

        // Creating adapter for spinner
        ArrayAdapter<String> AccGroupAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spin_layout, list);
        // attaching data adapter to spinner
        ((Spinner) findViewById(R.id.spin_fm_amtfrom)).setAdapter(AccGroupAdapter);
        ((Spinner) findViewById(R.id.spin_fm_amtto)).setAdapter(AccGroupAdapter);
        ((RadioButton) findViewById(R.id.chk_fm_rdocash)).setChecked(true);
        ((Spinner) findViewById(R.id.spin_fm_amtfrom)).setSelection(0);
        ((Spinner) findViewById(R.id.spin_fm_amtto)).setSelection(1);

        ((ImageButton) findViewById(R.id.fm_chkcustomdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opencalendar();
            }
        });
        Calendar c = Calendar.getInstance();
        ((TextView) findViewById(R.id.tv_fm_date)).setText(Common.DateForDisplay(c.getTime()));
        selDate = Common.DateToStringToDate(c.getTime());
        // selyear is the four-digit year of selDate. The month is formatted as its full name in
        // the default locale and turned into a number by Common.GetMonthNo.
        SimpleDateFormat sdfyr = new SimpleDateFormat("yyyy");
        selyear = sdfyr.format(selDate);
        SimpleDateFormat sdfmo = new SimpleDateFormat("MMMM");
        String mn = sdfmo.format(selDate);
        selmonth = Common.GetMonthNo(mn);
        Log.e("MM", "dt-dtl-" + selDate + "~" + selmonth + "~" + selyear);
    }

    @Override
    public void onClick(View view) {
        // Save validates before anything is sent. CheckAllFilled runs first so that
        // CheckAvailableFund never parses an empty amount.
        switch (view.getId()) {
            case R.id.btn_fm_save:
                if (CheckAllFilled()) {
                    if (CheckAvailableFund()) {

                        // Starts the image upload; the fund record itself is saved only after the
                        // upload returns a non-empty image name.
                        DoImageSave();

                    } else {
                        Toast.makeText(getApplicationContext(), "Insufficient Fund!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "All fields are mandatory", Toast.LENGTH_LONG).show();
                }
                break;
            // Cancel opens the dashboard and finishes this activity so it is not left on the back
            // stack.
            case R.id.btn_fm_cancel:
                Intent intent = new Intent(this, DashboardActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_fm_takesnap:
                selectImage();
                break;
        }
    }

    /**
     * Returns false if the narration or amount is empty or no image bytes are loaded. Text made
     * only of spaces still counts as filled.
     */
    private boolean CheckAllFilled() {
        String Narration = ((EditText) findViewById(R.id.et_fm_narration)).getText().toString();
        String amount = ((EditText) findViewById(R.id.et_fm_amount)).getText().toString();

        if ((Narration.equals("") || amount.equals("")) || (ba == null || ba.length <= 0)) {
            return false;
        }
        return true;
    }

    /**
     * Checks the amount against the cash total when Cash is checked and the bank total when Bank
     * is checked. An amount equal to the total passes; with 500 cash in hand, moving 600 from Cash
     * returns false.
     */
    private boolean CheckAvailableFund() {

        RadioButton rdoCash = (RadioButton) findViewById(R.id.chk_fm_rdocash);
        RadioButton rdoBank = (RadioButton) findViewById(R.id.chk_fm_rdobank);
        String transferamt = ((EditText) findViewById(R.id.et_fm_amount)).getText().toString();
        double transferAmount = Double.parseDouble(transferamt);
        boolean possible = true;
        if (rdoCash.isChecked()) {
            if (transferAmount > totalcashinhand) {
                possible = false;
            }
        }
        if (rdoBank.isChecked()) {
            if (transferAmount > totalbankinhand) {
                possible = false;
            }
        }
        return possible;
    }

    private void DoImageSave() {
        UploadFileOperation uploadFileOperation = new UploadFileOperation();
        uploadFileOperation.execute();
    }

    /**
     * Builds the transfer record from the form; id keeps its default of 0.
     */
    private void DoSave() {
        RadioButton rdoCash = (RadioButton) findViewById(R.id.chk_fm_rdocash);
        RadioButton rdoBank = (RadioButton) findViewById(R.id.chk_fm_rdobank);

        FundMgmt fundmgmt = new FundMgmt();
        fundmgmt.narration = ((EditText) findViewById(R.id.et_fm_narration)).getText().toString();
        fundmgmt.transferAmount = Double.parseDouble(((EditText) findViewById(R.id.et_fm_amount)).getText().toString());
        fundmgmt.attachment = strimgnameinedit;

        // The date is sent as zero-padded month-day-year, so the 5th of March becomes "03-05-"
        // followed by the year. UploadFileOperation formats the same date the same way.
        SimpleDateFormat sdfemp = new SimpleDateFormat("MM-dd-yyyy");
        String pmtDate = sdfemp.format(selDate);
        fundmgmt.strDate = pmtDate;

        // Cash maps to Common.FUND_CASH_DEPOSIT and Bank maps to Common.FUND_CASH_WITHDRAW.
        if (rdoCash.isChecked()) {
            fundmgmt.transferType = Common.FUND_CASH_DEPOSIT;
        }
        if (rdoBank.isChecked()) {
            fundmgmt.transferType = Common.FUND_CASH_WITHDRAW;
        }
        // Gson writes the public fields of FundMgmt under their field names.
        Gson gson = new Gson();
        jsonparam = gson.toJson(fundmgmt);
        Log.e("MM", "save-" + jsonparam);

        SaveFundTransferOperation saveFundTransferOperation = new SaveFundTransferOperation();
        saveFundTransferOperation.execute();
    }

    /**
     * Opens a date picker limited to dates from a computed first day up to now. In April the first
     * day is the 1st of this month. In other months Common.CalculateBackMonthsForCalender compares
     * now with startedfrom: a result of 0 gives the 1st of this month, and any other result gives
     * the 1st of the previous month.
     */
    private void opencalendar() {
        final Calendar calendar = Calendar.getInstance();
        // The upper bound is read before calendar is moved back below, so it stays the current
        // time.
        long fromDate = calendar.getTimeInMillis();

        SimpleDateFormat formatter = new SimpleDateFormat("MM");
        // "MM" formats the month as 01 to 12, and the literal 04 is the int 4, so this branch runs
        // only in April.
        if (Integer.parseInt(formatter.format(calendar.getTime())) == 04) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            // This local m hides the field m; only the field is written by the set-date button.
            int m = Common.CalculateBackMonthsForCalender(calendar, startedfrom);
            if (m == 0) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            } else if (m == 1) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);
            }
        }

        final View inflatedView = LayoutInflater.from(this).inflate(R.layout.calendarview, null);
        final DatePicker dtpic = (DatePicker) inflatedView.findViewById(R.id.dt);
        dtpic.setMinDate(calendar.getTimeInMillis());
        dtpic.setMaxDate(fromDate);
        Button btnsetdtbtn = (Button) inflatedView.findViewById(R.id.btnsetdate);
        Button btnclose = (Button) inflatedView.findViewById(R.id.btnclosedate);

        btnsetdtbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // DatePicker months are zero-based like Calendar's, so the picked values go into
                // c.set unchanged. c keeps the current time of day.
                m = dtpic.getMonth();
                d = dtpic.getDayOfMonth();
                y = dtpic.getYear();
                selectedDate = m + " " + d + ", " + y;
                Calendar c = Calendar.getInstance();
                c.set(y, m, d);
                Log.d("MM ", "Dt " + c.getTime());
                // Only selDate and the label change here; the balances on screen stay the ones
                // fetched for the current month.
                selDate = Common.DateToStringToDate(c.getTime());
                ((TextView) findViewById(R.id.tv_fm_date)).setText(Common.DateForDisplay(c.getTime()));

                alertDL.dismiss();
            }
        });
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDL.dismiss();
            }
        });
        AlertDialog.Builder dialg = new AlertDialog.Builder(this);
        dialg.setView(inflatedView);
        alertDL = dialg.create();
        alertDL.show();
    }

    private void takeSnap() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This path is only logged; the camera writes to the app's own DCIM directory below.
        String flpath = Environment.getExternalStorageDirectory() + File.separator + "image.jpg";
        Log.e("MM", "flpath-" + flpath);

        // Every capture uses the same file name, so a new photo replaces the previous one.
        // onActivityResult reads this same path back.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
        // FileProvider turns the file into a content URI the camera app can write to. The
        // authority is the package name plus ".provider" and must match the provider this app
        // declares.
        Uri uri = FileProvider.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", file);

        Log.e("MM", "fl-" + uri);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(cameraIntent, CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Each choice is matched by its text, so the labels in options and in the checks below must
     * stay equal.
     */
    private void selectImage() {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {

                    takeSnap();
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The gallery result comes back with request code 2.
                    startActivityForResult(photoPickerIntent, 2);
                }
            }
        });
        builder.show();
    }

    /**
     * Turns the captured or picked image into the preview and into the PNG bytes stored in ba.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing to load when the camera or picker was cancelled
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE) {
            Log.e("MM", "intoup");
            // With EXTRA_OUTPUT set, the camera saves to the file instead of returning the
            // picture, so the image is read back from the path takeSnap used.
            File fl = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "image.jpg");
            String flpath = fl.getAbsolutePath();
            Log.e("MM", "fl-" + flpath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Scaled to roughly 1000 by 700, so a full-size photo is never decoded in full.
            Bitmap bitmap = decodeSampledBitmapFromFile(flpath, 1000, 700);
            ImageView imageView = (ImageView) findViewById(R.id.iv_fm_snap);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);

            // Width times height is only the stream's starting capacity. PNG is lossless, so the
            // quality value of 100 does not change the output.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            ba = baos.toByteArray();

        } else if (requestCode == 2) {
            Uri selectedImage = data.getData();

            Log.e("MM", "seluri-" + selectedImage);
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(selectedImage);
            } catch (FileNotFoundException e) {
            }
            // The picked image is decoded at full size, without the sampling used in the camera
            // branch.
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                }
            }
            // Covers a stream that could not be opened and an image that could not be decoded. In
            // both cases ba keeps its earlier value.
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), "Unable to load image", Toast.LENGTH_LONG).show();
                return;
            }
            ((ImageView) findViewById(R.id.iv_fm_snap)).setImageBitmap(bitmap);

            ((ImageView) findViewById(R.id.iv_fm_snap)).setVisibility(View.VISIBLE);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            ba = baos.toByteArray();
        }
    }

    /**
     * Decodes in two passes: the first reads only the image's size, and the second decodes with a
     * sample size chosen from it. The height ratio is tried first, and if the width would still be
     * too large the width ratio replaces it. A 4000 by 3000 image gives round(3000/700) = 4, and
     * the expected width of 1000 is not over 1000, so it decodes at about 1000 by 750. An 8000 by
     * 1000 image gives 1 from its height, then 8 from its width.
     */
    public Bitmap decodeSampledBitmapFromFile(String imgPath,
                                              int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        // Calculate inSampleSize
        int height = options.outHeight;
        int width = options.outWidth;
        // RGB_565 uses two bytes per pixel and has no alpha, so it needs half the memory of the
        // default ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int inSampleSize = 1;

        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        // The decoder only uses powers of two and rounds other values down, so a sample size of 6
        // acts as 4.
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imgPath, options);
    }

    /**
     * super.onBackPressed finishes this activity, and then the dashboard is started explicitly, as
     * with the cancel button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Asks GetTotalCashInHand for this housing's figures for selmonth and selyear. The reply is a
     * single string expected to hold a JSON object with carry, total, carrybank and totalbank; any
     * failure in the call yields an empty string.
     */
    private class GetCashBankOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... params) {
            String res = "";
            final SoapObject request;
            request = new SoapObject(Common.NAMESPACE, METHOD_NAME_GET);

            PropertyInfo housingid = new PropertyInfo();
            housingid.setName("housingid");
            housingid.setValue(loggedhousingid);
            housingid.namespace = Common.NAMESPACE;
            request.addProperty(housingid);

            PropertyInfo month = new PropertyInfo();
            month.setName("month");
            month.setValue(String.valueOf(selmonth));
            month.namespace = Common.NAMESPACE;
            request.addProperty(month);

            PropertyInfo year = new PropertyInfo();
            year.setName("year");
            year.setValue(String.valueOf(selyear));
            year.namespace = Common.NAMESPACE;
            request.addProperty(year);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // These settings stop ksoap2 from adding id and xsi:type attributes to the request
            // XML.
            soapEnvelope.setAddAdornments(false);
            soapEnvelope.implicitTypes = true;
            // initialize the SOAPobject with the request
            soapEnvelope.setOutputSoapObject(request);
            // tell the SOAP serializer that the called object is a .NET webservice
            soapEnvelope.dotNet = true;
            HttpTransportSE aht = new HttpTransportSE(Common.URL);
            try {
                aht.call(SOAP_ACTION_GET, soapEnvelope);
                SoapPrimitive sa;
                sa = (SoapPrimitive) soapEnvelope.getResponse();
                res = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception i) {
                System.out.println("Error" + i);
            }
            return res;
        }

        /**
         * Overrides AsyncTask.onPostExecute even without the annotation, so it runs on the UI
         * thread with the reply.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                // An empty reply from a failed call makes JSONObject throw, and the exception is
                // caught: the labels keep their layout text and both totals stay 0. Keys missing
                // from the reply show as 0.00.
                JSONObject obj = new JSONObject(result);
                ((TextView) findViewById(R.id.fm_cashopening)).setText("Rs. " + obj.optString("carry", "0.00"));
                ((TextView) findViewById(R.id.fm_cashclosing)).setText("Rs. " + obj.optString("total", "0.00"));
                ((TextView) findViewById(R.id.fm_bankopening)).setText("Rs. " + obj.optString("carrybank", "0.00"));
                ((TextView) findViewById(R.id.fm_bankclosing)).setText("Rs. " + obj.optString("totalbank", "0.00"));

                // CheckAvailableFund compares against these closing figures, not against the
                // opening carry values.
                totalcashinhand = Double.parseDouble(obj.optString("total", "0.00"));
                totalbankinhand = Double.parseDouble(obj.optString("totalbank", "0.00"));

            } catch (JSONException e) {
            }

        }
    }


    /**
     * Uploads ba tagged with the selected date and "fm" plus the housing id, for example "fm12"
     * for housing 12. The progress dialog shown in onPreExecute is closed when the reply arrives,
     * and a non-empty reply leads straight to DoSave.
     */
    private class UploadFileOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... params) {
            String response = "";

            final SoapObject request;

            request = new SoapObject(Common.NAMESPACE, METHOD_NAME_FILE);
            SimpleDateFormat sdfemp = new SimpleDateFormat("MM-dd-yyyy");
            String pmtDate = sdfemp.format(selDate);
            PropertyInfo imgnameprop = new PropertyInfo();
            imgnameprop.setName("pmtdate");
            imgnameprop.setValue(String.valueOf(pmtDate));
            imgnameprop.namespace = Common.NAMESPACE;
            request.addProperty(imgnameprop);

            String fileuploadfor = "fm" + loggedhousingid;
            PropertyInfo imgtypeprop = new PropertyInfo();
            imgtypeprop.setName("imgtype");
            imgtypeprop.setValue(String.valueOf(fileuploadfor));
            imgtypeprop.namespace = Common.NAMESPACE;
            request.addProperty(imgtypeprop);

            // ba is non-null here because this task starts only after CheckAllFilled has passed.
            Log.e("MM", "imgbyte-" + ba.length);
            PropertyInfo imagebyteprop = new PropertyInfo();
            imagebyteprop.setName("imgbyte");
            // The byte array is sent as base64 text. Registering MarshalBase64 with the envelope
            // below is what lets ksoap2 serialize a byte[] value.
            imagebyteprop.setType(MarshalBase64.BYTE_ARRAY_CLASS);
            imagebyteprop.setValue(ba);
            imagebyteprop.namespace = Common.NAMESPACE;
            request.addProperty(imagebyteprop);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setAddAdornments(false);
            soapEnvelope.implicitTypes = true;
            Log.e("MM ", "before call");
            soapEnvelope.setOutputSoapObject(request);
            new MarshalBase64().register(soapEnvelope);
            soapEnvelope.dotNet = true;
            HttpTransportSE aht = new HttpTransportSE(Common.URL);
            try {
                aht.call(SOAP_ACTION_FILE, soapEnvelope);
                SoapPrimitive sa;
                sa = (SoapPrimitive) soapEnvelope.getResponse();
                response = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception i) {
                System.out.println("Error" + i);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM", "uprep-" + result);

            // Stored even when empty. An empty name stops the chain here, so no record is saved
            // without an image.
            strimgnameinedit = result;
            // Dismissed before DoSave because SaveFundTransferOperation shows its own dialog in
            // the same comPDialog field.
            comPDialog.dismiss();
            if (result.equals("")) {
                Toast.makeText(getApplicationContext(), "Image upload failed", Toast.LENGTH_LONG).show();
                return;
            }
            DoSave();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(FundManagementActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Sends the housing id and jsonparam to SaveFundTransfer and reacts to the text the server
     * returns.
     */
    private class SaveFundTransferOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... params) {
            String res = "";
            final SoapObject request;
            request = new SoapObject(Common.NAMESPACE, METHOD_NAME_FUND_SAVE);

            PropertyInfo housingid = new PropertyInfo();
            housingid.setName("housingid");
            housingid.setValue(loggedhousingid);
            housingid.namespace = Common.NAMESPACE;
            request.addProperty(housingid);

            PropertyInfo jsonstr = new PropertyInfo();
            jsonstr.setName("jsonstr");
            jsonstr.setValue(String.valueOf(jsonparam));
            jsonstr.namespace = Common.NAMESPACE;
            request.addProperty(jsonstr);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setAddAdornments(false);
            soapEnvelope.implicitTypes = true;
            // initialize the SOAPobject with the request
            soapEnvelope.setOutputSoapObject(request);
            // tell the SOAP serializer that the called object is a .NET webservice
            soapEnvelope.dotNet = true;
            HttpTransportSE aht = new HttpTransportSE(Common.URL);
            try {
                aht.call(SOAP_ACTION_FUND_SAVE, soapEnvelope);
                SoapPrimitive sa;
                sa = (SoapPrimitive) soapEnvelope.getResponse();
                res = sa.toString();
                System.out.println("Response::" + sa.toString());
            } catch (Exception i) {
                System.out.println("Error" + i);
            }
            return res;
        }

        /**
         * Also an override without the annotation. Matching ignores case and "success" is tested
         * first, so a reply containing both "success" and "insufficient" counts as success.
         * Insufficient-fund and invalid-date replies show the server's own text. Anything else,
         * including the empty reply of a failed call, shows a generic message and leaves the form
         * open for another try, which uploads the image again.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM", "fundres-" + result);
            if (result.toLowerCase().contains("success")) {
                Toast.makeText(getApplicationContext(), "Transfer Successful", Toast.LENGTH_LONG).show();
                Intent in = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(in);
                finish();
            } else if (result.toLowerCase().indexOf("insufficient") > -1) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            } else if (result.toLowerCase().indexOf("invalid date") > -1) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Transfer failed", Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed in every branch, even after finish has been called on
            // success.
            comPDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(FundManagementActivity.this, "", "Please wait...", true);
        }
    }
}
