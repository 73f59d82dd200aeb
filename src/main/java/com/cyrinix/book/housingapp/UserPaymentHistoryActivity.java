/*
 * Shows one user's payment history from a SOAP web service as a list of rows, and lets the user
 * download server-made PDFs and attachments through the system DownloadManager. onCreate reads the
 * target user from the intent extras and the logged-in user from shared preferences, then starts
 * FetchPaymentHistoryOperation. Its onPostExecute hands the JSON text to populateHistory, which
 * builds one row per payment and stores the list PDF URL in listpdffilepath. Each row's receipt
 * button starts FetchItemisedPaymentOperation, which sets downfilename in the background and
 * downloads the URL the server returns. Both tasks show and dismiss the shared comPDialog, and the
 * PDF button only has a URL to fetch once the history response has been parsed.
 */
package com.cyrinix.book.housingapp;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity whose own onClick handles the back and PDF buttons by view id; row buttons get their
 * own anonymous listeners in populateHistory.
 */
public class UserPaymentHistoryActivity extends MainActivity implements View.OnClickListener {
    private static final String SOAP_ACTION = "http://tempuri.org/GetUserPaymentHistory";
    private static final String METHOD_NAME = "GetUserPaymentHistory";
    private static final String SOAP_ACTION_ITEMISED = "http://tempuri.org/GetItemisedPaymentHistory";
    private static final String METHOD_NAME_ITEMISED = "GetItemisedPaymentHistory";

    /**
     * Every parsed payment is appended here; populateHistory adds to it without clearing it first.
     */
    List<RptPayment> lsthistory = new ArrayList<>();
    /**
     * Reassigned for each JSON row. CreateItemizedPaymentPDF reads its paidon for the receipt
     * date, so it holds whichever row populateHistory parsed most recently.
     */
    RptPayment objrpt;
    LinearLayout linearLayout;
    LayoutInflater commoninflater;
    /**
     * foruserid comes from the "userid" extra and stays 0 when the intent has no extras; the two
     * logged values default to 0 when the preference keys are absent.
     */
    int foruserid, loggeduserrole = 0, loggedhousingid = 0;
    /**
     * mode picks the back destination in onClick. listpdffilepath stays "" until a history
     * response with "pdffilename" has been parsed.
     */
    String forusername, mode, listpdffilepath = "";
    User loggeduser;
    SharedPreferences sp;
    private File pdfFile;
    /**
     * Written in FetchItemisedPaymentOperation.doInBackground and read in its onPostExecute as the
     * saved file name.
     */
    String downfilename = "";
    /**
     * Three columns with relative widths 1:2:2, filled one row at a time by CreatePDFTable with
     * serial number, whole amount and date.
     */
    PdfPTable table = new PdfPTable(new float[]{1, 2, 2});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is inflated into the content_frame supplied by the parent activity's
        // layout rather than set with setContentView.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_userpaymenthistory, contentFrameLayout);

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without extras, foruserid stays 0, the label keeps its layout text and mode stays null,
        // which routes the back button to DashboardActivity.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            foruserid = b.getInt("userid");
            forusername = b.getString("ownername");
            mode = b.getString("mode");
            TextView lblforuser = (TextView) findViewById(R.id.lblforuser);
            lblforuser.setText(forusername);
        }

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggeduserrole = sp.getInt(Common.SP_LOGGED_USER_ROLECODE, 0);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);

        // The logged-in user is stored as JSON; Gson returns null for an empty string, and the
        // itemised task and receipt PDF read fields from this object.
        String loggeduserkeydata = sp.getString(Common.SP_LOGGED_USER, "");
        loggeduser = new Gson().fromJson(loggeduserkeydata, User.class);

        linearLayout = (LinearLayout) findViewById(R.id.linpmthistory);

        Button btncancel = (Button) findViewById(R.id.btnbacktopmtrpt);
        btncancel.setOnClickListener(this);
        Button btnpdf = (Button) findViewById(R.id.btngetpdf);
        btnpdf.setOnClickListener(this);

        // The history request runs only when a network is available; otherwise the list keeps
        // whatever the layout shows.
        if (isInternetOn()) {
            new FetchPaymentHistoryOperation().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No available network!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        // The back=1 extra is attached only to the two report screens below; the dashboard intents
        // are started without it.
        Bundle b = new Bundle();
        b.putInt("back", 1);

        // Role 1 with mode "outrpt" returns to OutstandingReport and with mode "pmtrpt" to
        // PaymentReport. Role 1 with a null or empty mode, and every other role, go to
        // DashboardActivity. Each route calls finish, so this screen is not left in the back
        // stack.
        switch (view.getId()) {
            case R.id.btnbacktopmtrpt:
                if (loggeduserrole == 1) {
                    if (mode != null && !mode.equals("")) {
                        if (mode.equals("outrpt")) {
                            Intent intent1 = new Intent(UserPaymentHistoryActivity.this, OutstandingReport.class);
                            intent1.putExtras(b);
                            startActivity(intent1);
                            this.finish();
                        } else if (mode.equals("pmtrpt")) {
                            Intent intent1 = new Intent(UserPaymentHistoryActivity.this, PaymentReport.class);
                            intent1.putExtras(b);
                            startActivity(intent1);
                            this.finish();
                        }
                    } else {
                        Intent intent1 = new Intent(UserPaymentHistoryActivity.this, DashboardActivity.class);
                        startActivity(intent1);
                        this.finish();
                    }
                } else {
                    Intent intent1 = new Intent(UserPaymentHistoryActivity.this, DashboardActivity.class);
                    startActivity(intent1);
                    this.finish();
                }
                break;
            case R.id.btngetpdf:
                // The PDF button downloads the server-built list PDF whose URL arrived with the
                // history response; the table and name arguments do not affect that download.
                CreatePDF(table, "");
                break;
        }
    }

    /**
     * Parses a response of the form {"pdffilename": url, "userpmt": [{"id", "amount", "paidon",
     * "attach"}]}, rebuilds the rows under the list's first child and records each payment in
     * lsthistory. It runs on the UI thread from onPostExecute because it changes views.
     */
    private void populateHistory(String param1) {
        TextView tvhistorymsg = (TextView) findViewById(R.id.tvhistorymsg);
        linearLayout.setVisibility(View.VISIBLE);
        // Every row gets the same params: full width, wrap height and a 20-pixel top margin.
        LinearLayout.LayoutParams linlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linlp.topMargin = 20;
        int allviews = linearLayout.getChildCount();
        Log.d("MM ", "all views " + allviews);
        // remove previously added rows, keeping the first child
        for (int k = allviews; k > 0; k--) {
            if (linearLayout.getChildAt(k) != null) linearLayout.removeViewAt(k);
        }

        try {
            TextView tv_uphist_rcpt_cap = (TextView) findViewById(R.id.tv_uphist_rcpt_cap);
            tv_uphist_rcpt_cap.setVisibility(View.VISIBLE);

            // doInBackground hands in an empty string when the SOAP call fails, and JSONObject
            // rejects it. The catch below then leaves the list visible with no rows and
            // tvhistorymsg as it was, and shows a toast.
            String jsonstr = param1;
            JSONObject jobj = new JSONObject(jsonstr);
            Log.d("MM: stat jobj - ", jobj.toString());

            listpdffilepath = jobj.optString("pdffilename", "");
            // getJSONArray throws when "userpmt" is missing, which also ends in the catch.
            // Only an empty array reaches the "No record found" branch.
            JSONArray jarr = jobj.getJSONArray("userpmt");
            if (jarr.length() > 0) {
                for (int z = 0; z < jarr.length(); z++) {
                    JSONObject node = jarr.getJSONObject(z);
                    Log.d("MM: ", "stat node obj - " + node.toString());

                    objrpt = new RptPayment();
                    // The amount is read twice. getInt truncates a decimal, so 1500.75 is stored
                    // as 1500 for the PDF table and as 1500.75 for the on-screen text.
                    objrpt.paymentid = node.getInt("id");
                    objrpt.paymentamount = node.getInt("amount");
                    objrpt.paymentamount_dec = node.getDouble("amount");
                    objrpt.paidon = node.getString("paidon");
                    objrpt.attachment = node.optString("attach", "");

                    // paymentId and attachmentUrl are final copies because objrpt is replaced on
                    // the next iteration, while the click listeners run later and must keep this
                    // row's values.
                    final String attachmentUrl = objrpt.attachment;

                    // The display form is a two-digit day, the short month name and a two-digit
                    // year, in the default locale.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yy");
                    // Date.parse throws IllegalArgumentException on text it cannot read. That
                    // exception lands in the catch at the end, so one bad date stops the loop and
                    // leaves only the rows before it on screen, with a toast.
                    final String posson = simpleDateFormat.format(Date.parse(objrpt.paidon));
                    objrpt.paidonString = posson;

                    final int paymentId = objrpt.paymentid;

                    lsthistory.add(objrpt);

                    // sno is one-based. It serves both as the shown serial number and as the
                    // insert index, so row z lands at position z+1, after the kept first child.
                    int sno = z + 1;

                    View vlist = commoninflater.inflate(R.layout.reportlayout, null);
                    // The row view's id is its zero-based position in the response.
                    vlist.setId(z);

                    TextView tvslno = (TextView) vlist.findViewById(R.id.tvrlslno);
                    tvslno.setText(Integer.toString(sno));

                    TextView tvrlamt = (TextView) vlist.findViewById(R.id.tvrlamt);
                    // Two decimals with thousands grouping in the default locale, so 1234.5 is
                    // shown as 1,234.50.
                    tvrlamt.setText(String.format("%,.2f", objrpt.paymentamount_dec));

                    TextView tvrldt = (TextView) vlist.findViewById(R.id.tvrldt);
                    tvrldt.setText(objrpt.paidonString);

                    // The name and flat columns and two sub-layouts of the shared report row are
                    // hidden, since every row here belongs to the one user named in the header
                    // label.
                    TextView tvrlname = (TextView) vlist.findViewById(R.id.tvrlname);
                    tvrlname.setVisibility(View.GONE);
                    TextView tvrlflat = (TextView) vlist.findViewById(R.id.tvrlflat);
                    tvrlflat.setVisibility(View.GONE);
                    LinearLayout linrl_1 = (LinearLayout) vlist.findViewById(R.id.linrl_1);
                    linrl_1.setVisibility(View.GONE);
                    LinearLayout linrl_2 = (LinearLayout) vlist.findViewById(R.id.linrl_2);
                    linrl_2.setVisibility(View.GONE);

                    ImageButton imgbtnrpt = (ImageButton) vlist.findViewById(R.id.btndownrpt);
                    imgbtnrpt.setVisibility(View.VISIBLE);
                    // Replacing the layout id with the payment id means a later lookup of
                    // R.id.btndownrpt inside this row no longer finds the button.
                    imgbtnrpt.setId(objrpt.paymentid);
                    Log.d("MM", "pmid-" + objrpt.paymentid);

                    // Asks the server for this payment's itemised receipt and downloads the file
                    // it points to, named receipt<id>.pdf.
                    imgbtnrpt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new FetchItemisedPaymentOperation().execute(Integer.toString(paymentId));
                        }
                    });

                    ImageButton btndownattach = (ImageButton) vlist.findViewById(R.id.btndownattach);
                    btndownattach.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The saved name is attach_ plus the payment id, for example attach_17
                            // for payment 17, with no extension added.
                            String filename = "attach_" + paymentId;
                            downloadfileimage(attachmentUrl, filename);
                        }
                    });

                    Log.e("MM", "chkattach-" + objrpt.attachment);
                    // INVISIBLE keeps the button's space in the layout, so rows with and without
                    // an attachment keep the same layout.
                    if (!objrpt.attachment.equals("")) {
                        btndownattach.setVisibility(View.VISIBLE);
                    } else {
                        btndownattach.setVisibility(View.INVISIBLE);
                    }

                    linearLayout.addView(vlist, sno, linlp);
                }
                // The message view is hidden only after the whole loop has completed without an
                // exception.
                tvhistorymsg.setVisibility(View.GONE);
            } else {
                // An empty "userpmt" array shows the message and hides the list, including its
                // first child.
                tvhistorymsg.setText("No record found");
                tvhistorymsg.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            Log.e("MM", "history err-" + ex);
            Toast.makeText(getApplicationContext(), "Unable to load payment history", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the itemised receipt fetch for a payment id, the same request the row's receipt
     * button starts.
     */
    private void CallItemisedPayment(final int itemid) {
        Log.d("MM", "itemid-" + itemid);
        new FetchItemisedPaymentOperation().execute(Integer.toString(itemid));
    }

    /**
     * Appends one three-cell row to the shared table; rows accumulate across calls because the
     * table is never reset.
     */
    private void CreatePDFTable(RptPayment rptPayment, int i) {
        table.addCell(Integer.toString(i));
        table.addCell(Integer.toString(rptPayment.paymentamount));
        table.addCell(rptPayment.paidonString);
    }

    /**
     * The PDF comes from the server URL in listpdffilepath and is saved in Downloads as
     * pmtdetail_<userid>.pdf, for example pmtdetail_42.pdf for user 42. Any exception from
     * building the download request is reported with a toast here.
     */
    private void CreatePDF(PdfPTable table, String listname) {
        Document doc = new Document();
        try {
            Log.e("MM", "pdf-" + listpdffilepath);
            String orderNumber = "pmtdetail_" + foruserid + ".pdf";

            // DownloadManager.Request rejects a URI whose scheme is not http or https with
            // IllegalArgumentException, so an empty listpdffilepath, as before the history has
            // loaded, ends in the toast below.
            downloadfile2(listpdffilepath, orderNumber);

        } catch (Exception e) {
            Log.e("MM", "pdf download err-" + e);
            Toast.makeText(getApplicationContext(), "Unable to download the PDF", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queues the URL with the system download service and returns at once; the transfer, the file
     * in the public Downloads folder and the completion notification are handled by
     * DownloadManager.
     */
    public void downloadfile2(String url, String filename) {
        DownloadManager.Request request;
        request = new DownloadManager.Request(Uri.parse(url));
        // The media-scanner and notification-visibility calls are made only on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // The PDF MIME type lets the completion notification open the file with a PDF viewer.
        request.setMimeType("application/pdf");
        // Both Wi-Fi and mobile data are allowed for the transfer.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        manager.enqueue(request);
    }

    /**
     * Queues the attachment with the same destination and notification settings as downloadfile2,
     * but sets no MIME type, leaving the file type to the download service.
     */
    public void downloadfileimage(String param_imageUrl, String file_name) {
        Log.e("MM", "file-" + param_imageUrl + " ~ " + file_name);
        DownloadManager.Request request;
        request = new DownloadManager.Request(Uri.parse(param_imageUrl));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        manager.enqueue(request);
    }

    /**
     * Lays out a payment receipt as one single-column iText table with nested tables: housing name
     * and address, the payment date band, the user name, flat and wing, receipt date and number,
     * pay mode, cheque details, itemised lines with a total, amount received, the amount in words
     * and a footer. The table is then passed to CreatePDF. Every exception, including get(0) on an
     * empty detail list, only produces a log line.
     */
    private void CreateItemizedPaymentPDF(List<UserPaymentDetail> userPaymentDetailList) {
        try {
            Log.d("MM", "start creating pdf");

            Font catFont = new Font();
            catFont.setSize(16);
            catFont.setStyle(Font.BOLD);

            Font normalFont = new Font();
            normalFont.setSize(14);

            Font boldFont = new Font();
            boldFont.setSize(14);
            boldFont.setStyle(Font.BOLD);

            // A single column of relative width 8, so each nested table added below spans the full
            // page width as its own row.
            PdfPTable table = new PdfPTable(new float[]{8});

            PdfPTable table_header = new PdfPTable(new float[]{8});
            PdfPCell cell_society = new PdfPCell(new Phrase(loggeduser.HousingName, catFont));
            cell_society.setPaddingTop(10f);
            cell_society.setPaddingBottom(10f);
            cell_society.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell_society.setBorderColor(BaseColor.WHITE);
            table_header.addCell(cell_society);
            PdfPCell cell_address = new PdfPCell(new Phrase(loggeduser.HAddress, catFont));
            cell_address.setPaddingTop(10f);
            cell_address.setPaddingBottom(10f);
            cell_address.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell_address.setBorderColor(BaseColor.WHITE);
            table_header.addCell(cell_address);
            table.addCell(table_header);

            // paidon must be in MM/dd/yyyy form; any other text throws ParseException, which ends
            // the method in the catch before anything is handed to CreatePDF.
            Date pmtdate = new SimpleDateFormat("MM/dd/yyyy").parse(objrpt.paidon);
            DateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            final String formattedDate = df.format(pmtdate);

            String pmtdate_str = "Receipt of payment on " + formattedDate;
            PdfPCell cell_payment_date = new PdfPCell(new Phrase(pmtdate_str, catFont));
            cell_payment_date.setBackgroundColor(BaseColor.LIGHT_GRAY);
            cell_payment_date.setPaddingTop(15f);
            cell_payment_date.setPaddingBottom(10f);
            cell_payment_date.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell_payment_date);

            PdfPTable table_basic = new PdfPTable(new float[]{8});
            PdfPCell cell_username = new PdfPCell(new Phrase(loggeduser.UserName, catFont));
            cell_username.setPaddingTop(10f);
            cell_username.setPaddingBottom(10f);
            cell_username.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell_username.setBorderColor(BaseColor.WHITE);
            table_basic.addCell(cell_username);
            table.addCell(table_basic);

            PdfPTable table_block = new PdfPTable(new float[]{2, 2, 2, 2});
            PdfPCell cell_flat_caption = new PdfPCell(new Phrase(" Flat :", normalFont));
            cell_flat_caption.setBorderColor(BaseColor.WHITE);
            table_block.addCell(cell_flat_caption);
            PdfPCell cell_flat = new PdfPCell(new Phrase(loggeduser.FlatNo, boldFont));
            cell_flat.setBorderColor(BaseColor.WHITE);
            table_block.addCell(cell_flat);
            PdfPCell cell_wing_caption = new PdfPCell(new Phrase(" Wing/Block :", normalFont));
            cell_wing_caption.setBorderColor(BaseColor.WHITE);
            table_block.addCell(cell_wing_caption);
            PdfPCell cell_wing = new PdfPCell(new Phrase(loggeduser.WingBlock, boldFont));
            cell_wing.setBorderColor(BaseColor.WHITE);
            table_block.addCell(cell_wing);
            PdfPCell cell_table_block = new PdfPCell(table_block);
            table.addCell(cell_table_block);


            // The receipt date is the current device date, in the same dd-MMM-yyyy form as the
            // payment date.
            Calendar c = Calendar.getInstance();
            final String todaysdate = df.format(c.getTime());
            Log.d("MM", "today-" + todaysdate);

            PdfPTable table_receiptinfo = new PdfPTable(new float[]{2, 2, 2, 2});
            PdfPCell cell_rcpt_dt_caption = new PdfPCell(new Phrase(" Receipt Date :", normalFont));
            cell_rcpt_dt_caption.setBorderColor(BaseColor.WHITE);
            table_receiptinfo.addCell(cell_rcpt_dt_caption);
            PdfPCell cell_rcpt_dt = new PdfPCell(new Phrase(todaysdate, boldFont));
            cell_rcpt_dt.setBorderColor(BaseColor.WHITE);
            table_receiptinfo.addCell(cell_rcpt_dt);
            PdfPCell cell_rcpt_no_caption = new PdfPCell(new Phrase("Receipt No. :", normalFont));
            cell_rcpt_no_caption.setBorderColor(BaseColor.WHITE);
            table_receiptinfo.addCell(cell_rcpt_no_caption);
            Random rand = new Random();
            // nextInt(6991) gives 0 to 6990, so after adding 1 the receipt number printed is from
            // 1 to 6991.
            int randReceiptNo = rand.nextInt(6991) + 1;
            PdfPCell cell_rcpt_no = new PdfPCell(new Phrase(Integer.toString(randReceiptNo), boldFont));
            cell_rcpt_no.setBorderColor(BaseColor.WHITE);
            table_receiptinfo.addCell(cell_rcpt_no);
            PdfPCell cell_table_rcpt = new PdfPCell(table_receiptinfo);
            cell_table_rcpt.setPaddingTop(10f);
            cell_table_rcpt.setPaddingBottom(10f);
            table.addCell(cell_table_rcpt);

            PdfPTable table_paymodehead = new PdfPTable(new float[]{8});
            PdfPCell cell_paymode_head = new PdfPCell(new Phrase("Pay mode Information", catFont));
            cell_paymode_head.setBackgroundColor(BaseColor.LIGHT_GRAY);
            cell_paymode_head.setPaddingTop(15f);
            cell_paymode_head.setPaddingBottom(10f);
            cell_paymode_head.setHorizontalAlignment(Element.ALIGN_CENTER);
            table_paymodehead.addCell(cell_paymode_head);
            PdfPCell cell_pmthead_con = new PdfPCell(table_paymodehead);
            table.addCell(cell_pmthead_con);

            PdfPTable table_payinfo = new PdfPTable(new float[]{2, 2, 2, 2});
            PdfPCell cell_paymode_caption = new PdfPCell(new Phrase("Pay Mode :", normalFont));
            cell_paymode_caption.setBorderColor(BaseColor.WHITE);
            table_payinfo.addCell(cell_paymode_caption);
            PdfPCell cell_paymode = new PdfPCell(new Phrase(userPaymentDetailList.get(0).PaymentMode, boldFont));
            cell_paymode.setBorderColor(BaseColor.WHITE);
            table_payinfo.addCell(cell_paymode);
            PdfPCell cell_pmtdate_caption = new PdfPCell(new Phrase("Date :", normalFont));
            cell_pmtdate_caption.setBorderColor(BaseColor.WHITE);
            table_payinfo.addCell(cell_pmtdate_caption);
            PdfPCell cell_pmtdt = new PdfPCell(new Phrase(formattedDate, boldFont));
            cell_pmtdt.setBorderColor(BaseColor.WHITE);
            table_payinfo.addCell(cell_pmtdt);
            PdfPCell cell_table_payinfo = new PdfPCell(table_payinfo);
            cell_table_payinfo.setPaddingBottom(10f);
            table.addCell(cell_table_payinfo);

            // The cheque block appears only when the first detail's mode is non-null and contains
            // "Cheque", matched case-sensitively.
            if (userPaymentDetailList.get(0).PaymentMode != null && userPaymentDetailList.get(0).PaymentMode.contains("Cheque")) {
                PdfPTable table_chequeinfo = new PdfPTable(new float[]{2, 2, 2, 2});
                PdfPCell cell_bank_caption = new PdfPCell(new Phrase("Bank :", normalFont));
                cell_bank_caption.setBorderColor(BaseColor.WHITE);
                table_chequeinfo.addCell(cell_bank_caption);
                PdfPCell cell_bankname = new PdfPCell(new Phrase(userPaymentDetailList.get(0).Bank, boldFont));
                cell_bankname.setBorderColor(BaseColor.WHITE);
                table_chequeinfo.addCell(cell_bankname);
                PdfPCell cell_cheque_caption = new PdfPCell(new Phrase("Cheque No. :", normalFont));
                cell_cheque_caption.setBorderColor(BaseColor.WHITE);
                table_chequeinfo.addCell(cell_cheque_caption);
                PdfPCell cell_cheque_no = new PdfPCell(new Phrase(userPaymentDetailList.get(0).ChequeNo, boldFont));
                cell_cheque_no.setBorderColor(BaseColor.WHITE);
                table_chequeinfo.addCell(cell_cheque_no);
                PdfPCell cell_table_cheque = new PdfPCell(table_chequeinfo);
                cell_table_cheque.setPaddingBottom(10f);
                table.addCell(cell_table_cheque);
            }

            // Item table with relative column widths 2:3:3 for serial number, description and
            // amount.
            PdfPTable billinfo_table = new PdfPTable(new float[]{2, 3, 3});
            PdfPCell cell_slno_head = new PdfPCell(new Phrase("Sl. No.", boldFont));
            cell_slno_head.setBackgroundColor(BaseColor.LIGHT_GRAY);
            cell_slno_head.setHorizontalAlignment(Element.ALIGN_CENTER);
            billinfo_table.addCell(cell_slno_head);
            PdfPCell cell_desc_head = new PdfPCell(new Phrase("Desciption", boldFont));
            cell_desc_head.setBackgroundColor(BaseColor.LIGHT_GRAY);
            billinfo_table.addCell(cell_desc_head);
            PdfPCell cell_amount_head = new PdfPCell(new Phrase("Amount", boldFont));
            cell_amount_head.setBackgroundColor(BaseColor.LIGHT_GRAY);
            cell_amount_head.setHorizontalAlignment(Element.ALIGN_CENTER);
            billinfo_table.addCell(cell_amount_head);
            // Each line is rounded to a whole amount before summing, so the total can differ from
            // rounding the exact sum: 100.4 and 200.4 become 100 and 200, giving 300, while the
            // exact sum 300.8 would round to 301.
            int totamt = 0;
            if (userPaymentDetailList.size() > 0) {
                for (int i = 0; i < userPaymentDetailList.size(); i++) {
                    UserPaymentDetail objpmt = userPaymentDetailList.get(i);
                    PdfPCell cell_slno = new PdfPCell(new Phrase(Integer.toString(i + 1), normalFont));
                    cell_slno.setHorizontalAlignment(Element.ALIGN_CENTER);
                    billinfo_table.addCell(cell_slno);
                    PdfPCell cell_desc = new PdfPCell(new Phrase(objpmt.PmtDesc, normalFont));
                    cell_desc.setHorizontalAlignment(Element.ALIGN_LEFT);
                    billinfo_table.addCell(cell_desc);
                    PdfPCell cell_amt = new PdfPCell(new Phrase(Long.toString(Math.round(objpmt.PaidAmt.doubleValue())), normalFont));
                    cell_amt.setHorizontalAlignment(Element.ALIGN_CENTER);
                    billinfo_table.addCell(cell_amt);

                    totamt = totamt + (int) Math.round(objpmt.PaidAmt.doubleValue());
                }

                // A blank cell fills the serial-number column so that "Total" and the amount line
                // up under description and amount.
                PdfPCell cell_blank = new PdfPCell(new Phrase(" ", normalFont));
                cell_blank.setHorizontalAlignment(Element.ALIGN_CENTER);
                billinfo_table.addCell(cell_blank);

                PdfPCell cell_caption_total = new PdfPCell(new Phrase("Total", boldFont));
                cell_caption_total.setHorizontalAlignment(Element.ALIGN_LEFT);
                billinfo_table.addCell(cell_caption_total);
                PdfPCell cell_totamt = new PdfPCell(new Phrase(Integer.toString(totamt), boldFont));
                cell_totamt.setHorizontalAlignment(Element.ALIGN_CENTER);
                billinfo_table.addCell(cell_totamt);
            }

            PdfPCell cell_info_con = new PdfPCell(billinfo_table);
            table.addCell(cell_info_con);

            PdfPCell cell_blankspace = new PdfPCell(new Phrase("    "));
            cell_blankspace.setBorderColor(BaseColor.WHITE);
            table.addCell(cell_blankspace);

            PdfPCell cell_blankspace2 = new PdfPCell(new Phrase("    "));
            cell_blankspace2.setBorderColor(BaseColor.WHITE);
            table.addCell(cell_blankspace2);

            // Two columns at 5:3 put the caption on the left and the received amount on the right.
            PdfPTable all_total_table = new PdfPTable(new float[]{5, 3});
            PdfPCell cell_receivedamt = new PdfPCell(new Phrase("Amount Received", boldFont));
            cell_receivedamt.setBorderColor(BaseColor.WHITE);
            all_total_table.addCell(cell_receivedamt);
            PdfPCell cell_rcvdamt = new PdfPCell(new Phrase(Integer.toString(totamt), boldFont));
            cell_rcvdamt.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell_rcvdamt.setBorderColor(BaseColor.WHITE);
            all_total_table.addCell(cell_rcvdamt);

            PdfPCell cell_amtrcvd = new PdfPCell(all_total_table);
            // The nested table itself is added as a cell here, so the cell_amtrcvd wrapper above
            // does not affect the layout.
            table.addCell(all_total_table);

            PdfPTable totwords_table = new PdfPTable(new float[]{3, 5});
            PdfPCell cell_words_caption = new PdfPCell(new Phrase("In Words:", boldFont));
            cell_words_caption.setBorderColor(BaseColor.WHITE);
            totwords_table.addCell(cell_words_caption);
            // The same rounded integer total that the table shows is converted to words, with
            // leading spaces added to indent it in its cell.
            String rupees = NumberToWordsConverter.convert(totamt);
            Phrase inwordphrase = new Phrase("     " + rupees, normalFont);
            PdfPCell cell_inwords = new PdfPCell(inwordphrase);
            cell_inwords.setBorderColor(BaseColor.WHITE);
            cell_inwords.setHorizontalAlignment(Element.ALIGN_LEFT);
            totwords_table.addCell(cell_inwords);
            PdfPCell cell_rupees = new PdfPCell(totwords_table);
            table.addCell(totwords_table);

            PdfPCell cell_blankspace3 = new PdfPCell(new Phrase("    "));
            cell_blankspace3.setBorderColor(BaseColor.WHITE);
            table.addCell(cell_blankspace3);
            PdfPCell cell_blankspace4 = new PdfPCell(new Phrase("    "));
            cell_blankspace4.setBorderColor(BaseColor.WHITE);
            table.addCell(cell_blankspace4);

            // The footer uses size 14 bold gray text, in the table's last full-width cell.
            Font smallFont = new Font();
            smallFont.setSize(14);
            smallFont.setStyle(Font.BOLD);
            smallFont.setColor(BaseColor.GRAY);

            PdfPCell cell_system = new PdfPCell(new Phrase("This is computer generated Receipt. Does not require signature and seal.", smallFont));
            table.addCell(cell_system);

            Log.e("MM", "recpt-" + table.toString());
            CreatePDF(table, "Receipt.pdf");

        } catch (Exception ex) {
            Log.d("MM", "pdf err-" + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // System back takes the same route as the on-screen back button.
        onClick(findViewById(R.id.btnbacktopmtrpt));
    }

    /**
     * Fetches the itemised receipt for one payment. onPreExecute shows a modal progress dialog,
     * doInBackground calls GetItemisedPaymentHistory with the logged user's id, the housing id and
     * the payment id, and onPostExecute downloads the URL from the "fl" field of the reply.
     */
    private class FetchItemisedPaymentOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... strings) {
            String webresponse = "";
            // Callers pass Integer.toString of a payment id, so the string parses back to that id.
            final int pmtid = Integer.parseInt(strings[0]);
            // For payment 17 the receipt is saved as receipt17.pdf.
            downfilename = "receipt" + pmtid + ".pdf";

            Log.d("MM", "4pmtid-" + pmtid);

            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_ITEMISED);

            PropertyInfo propertyInfo1 = new PropertyInfo();
            propertyInfo1.setName("userid");
            propertyInfo1.setValue(loggeduser.UserID);
            propertyInfo1.namespace = Common.NAMESPACE;
            request.addProperty(propertyInfo1);

            PropertyInfo PropertyInfo2 = new PropertyInfo();
            PropertyInfo2.setName("housingid");
            PropertyInfo2.setValue(loggedhousingid);
            PropertyInfo2.namespace = Common.NAMESPACE;
            request.addProperty(PropertyInfo2);

            PropertyInfo PropertyInfo3 = new PropertyInfo();
            PropertyInfo3.setName("pmtid");
            PropertyInfo3.setValue(pmtid);
            PropertyInfo3.namespace = Common.NAMESPACE;
            request.addProperty(PropertyInfo3);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Makes ksoap2 encode the request the way .NET web services expect.
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_ITEMISED, envelope);
                // The service replies with one primitive string carrying JSON. Any failure,
                // including a non-primitive reply that fails this cast, leaves webresponse as "".
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                webresponse = response.toString();
                System.out.println("Response::" + response.toString());
                Log.e("MM", "Response-" + response.toString());

            } catch (Exception exception) {
                System.out.println("Error" + exception);
                Log.e("MM", "error-" + exception.toString());
            }

            return webresponse;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM", "item-" + result);

            try {
                JSONObject jobj = new JSONObject(result);
                // A missing "fl" gives "", which makes the download request throw; that exception
                // is only logged here.
                String pdffilenm = jobj.optString("fl", "");
                Log.e("MM", "itemfl-" + pdffilenm);
                downloadfile2(pdffilenm, downfilename);
            } catch (Exception ex) {
                Log.d("MM", ex.getMessage());
            }
            // The dismiss comes after the try, so the dialog also closes when parsing or queuing
            // the download fails.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // comPDialog is a single shared field, assigned by both tasks when they start.
            comPDialog = ProgressDialog.show(UserPaymentHistoryActivity.this, "", "Please wait...", true);
        }
    }

    /**
     * Loads the payment list for foruserid, the user passed in the intent, which can differ from
     * the logged-in user who makes the itemised requests.
     */
    private class FetchPaymentHistoryOperation extends AsyncTask<String, Void, String> {
        int connstat;

        @Override
        protected String doInBackground(String... strings) {
            String webresponse = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("userid");
            propertyInfo.setValue(foruserid);
            propertyInfo.namespace = Common.NAMESPACE;
            request.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // On any exception the response stays "", which populateHistory turns into a toast
                // and no rows.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                Log.d("MM:", "call api");
                webresponse = response.toString();
                System.out.println("Response::" + response.toString());

            } catch (Exception exception) {
                System.out.println("Error" + exception);
            }

            return webresponse;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Rows are built before the dialog is dismissed, and both run on the UI thread.
            populateHistory(result);
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comPDialog = ProgressDialog.show(UserPaymentHistoryActivity.this, "", "Please wait...", true);
        }
    }
}
