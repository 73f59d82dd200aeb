/*
 * Builds the housing app's home screen from the User JSON saved in shared preferences and from
 * SOAP calls whose text responses are parsed as JSON. Role code 1 gets the administrator layout
 * and every other role gets the member layout. onCreate loads fonts, renders the profile card and
 * shortcut grid through populateProfile, then starts a background fetch unless the subscription is
 * over. For administrators three fetches run in a chain (paid members, then expenses, then
 * totals), each onPostExecute starting the next; the progress dialog shown by the first is
 * dismissed by the last. Members get one combined fetch, plus a notification popup fetch when
 * opened with fromlogin set to 1.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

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
 * Inflates its own layout into the content_frame of the MainActivity screen it extends. It also
 * acts as the click listener for the payment history button. Every shortcut and "more" button here
 * starts another activity and then calls finish(), so the dashboard is rebuilt from scratch
 * whenever it is opened again.
 */
public class DashboardActivity extends MainActivity implements View.OnClickListener {

    /**
     * Each web method name is paired with the SOAPAction string passed to HttpTransportSE.call for
     * the same request. A pair is used by exactly one AsyncTask below, so renaming a service
     * method means changing both strings of its pair.
     */
    private static final String METHOD_NAME = "GetDashboardUserList";
    private static final String SOAP_ACTION = "http://tempuri.org/GetDashboardUserList";

    private static final String METHOD_NAME_PMT = "GetDashboardPayments";
    private static final String SOAP_ACTION_PMT = "http://tempuri.org/GetDashboardPayments";

    private static final String METHOD_NAME_ADMIN_DASHBOARD = "GetDashboardDataAdmin";
    private static final String SOAP_ACTION_ADMIN_DASHBOARD = "http://tempuri.org/GetDashboardDataAdmin";

    private static final String METHOD_NAME_USER_DASHBOARD = "GetDashboardForUser";
    private static final String SOAP_ACTION_USER_DASHBOARD = "http://tempuri.org/GetDashboardForUser";

    private static final String METHOD_NAME_SMARTKHATA_NOTIFICATION = "GetSmartKhataNotification";
    private static final String SOAP_ACTION_SMARTKHATA_NOTIFICATION = "http://tempuri.org/GetSmartKhataNotification";


    /**
     * Admin-only container. The paid-member section and then the expense section are appended to
     * it at run time, in that order, by the chained fetches.
     */
    LinearLayout llpaiduser;

    /**
     * Inflater taken from the application context. It is used for the profile card, both icon
     * grids, every dynamically added row and the dialog views.
     */
    LayoutInflater commoninflater;
    /**
     * These lists hold the parsed rows of the paid-member and expense fetches, and only the first
     * three entries of each response are added. Nothing in this class clears them.
     */
    List<DBPaidUser> lstpaiduser=new ArrayList<DBPaidUser>();
    List<DBPayment> lstpayment=new ArrayList<DBPayment>();

    /**
     * Default shared preferences. populateProfile fetches the same instance again, and the member
     * fetch writes the financial year back through it.
     */
    SharedPreferences sp;
    /**
     * Both values are read once in onCreate and default to 0 when absent. Role code 1 selects the
     * administrator card, grid and fetch chain; any other value, including 0, selects the member
     * variants.
     */
    int loggedhousingid = 0, loggeduserrole = 0;
    /**
     * Set by populateProfile from stored JSON. It is read afterwards by onCreate, by the member
     * fetch (UserID) and by onClick, so populateProfile must run before any of them.
     */
    User loggeduser;

    /**
     * Intent extra. A value of exactly 1 makes onCreate also request the notification popup.
     */
    int fromlogin = 0;


    /**
     * Loaded from assets in onCreate before populateProfile runs. populateProfile and the fetch
     * callbacks apply them to text and buttons, so they must be created first.
     */
    Typeface fontbold, fontcondensed, fontregular;

    /**
     * Notice-bell area of the profile card, made visible only for non-admin roles. tvnotice is the
     * bell's text, later set to the server's notice count by the member fetch.
     */
    RelativeLayout relppnotice;
    TextView tvnotice;

    /**
     * Formatted admin totals, written by FetchDataForAdminOperation just before they are shown on
     * the admin cards.
     */
    String displaytotfund, displaytotoutstanding;

    /**
     * Current month label used in the section headings and dialog titles.
     */
    String strmonthyear;

    /**
     * Order matters here. The layout must be inflated into content_frame before any findViewById
     * on its views. The fonts must exist before populateProfile uses them. populateProfile must
     * run before the role branch, because it assigns loggeduser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout content = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_dashboard, content);

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        loggedhousingid = sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0);
        loggeduserrole = sp.getInt(Common.SP_LOGGED_USER_ROLECODE, 0);

        Intent intrent = getIntent();
        // getIntExtra returns 0 when the extra is missing, so only an explicit 1 triggers the
        // notification fetch.
        fromlogin = intrent.getIntExtra("fromlogin", 0);

        llpaiduser = (LinearLayout) findViewById(R.id.linpaiduserview);

        Calendar calendar = Calendar.getInstance();
        String strmonth = new SimpleDateFormat("MMM").format(calendar.getTime());
        String stryear = new SimpleDateFormat("yy").format(calendar.getTime());
        // Joins the short month name (MMM) and the two-digit year (yy) with a comma and a space.
        // Both SimpleDateFormat instances use the default locale, so the month text follows the
        // device language.
        strmonthyear = strmonth + ", " + stryear;

        Button btnpmthistory = (Button)findViewById(R.id.btnPaymentHistory);
        btnpmthistory.setOnClickListener(this);

        fontbold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
        fontcondensed = Typeface.createFromAsset(getAssets(), "Roboto-BoldCondensed.ttf");
        fontregular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        populateProfile();

        Log.d("MM", "subs over - " + loggeduser.subscriptionover);
        // When the subscription is over, no dashboard data is requested. populateProfile has
        // already started PlanOverActivity and finished this activity in that case.
        if (loggeduser.subscriptionover != true) {
            // Reads the role from preferences again. It gives the same value already held in
            // loggeduserrole.
            if (sp.getInt(Common.SP_LOGGED_USER_ROLECODE, 0) == 1) {
                LinearLayout llmain = (LinearLayout) findViewById(R.id.lindashboard4admin);
                llmain.setVisibility(View.VISIBLE);
                LinearLayout llmainuser = (LinearLayout) findViewById(R.id.lindashboard4user);
                llmainuser.setVisibility(View.GONE);

                // Starts the admin chain. FetchPaidUsersOperation shows the progress dialog and
                // then starts FetchPaymentOperation, which in turn starts
                // FetchDataForAdminOperation, where the dialog is dismissed.
                new FetchPaidUsersOperation().execute();
            } else  {
                Log.e("MM", "dashuser-view user");
                LinearLayout llmain = (LinearLayout) findViewById(R.id.lindashboard4admin);
                llmain.setVisibility(View.GONE);
                LinearLayout llmainuser = (LinearLayout) findViewById(R.id.lindashboard4user);
                llmainuser.setVisibility(View.VISIBLE);

                // A single request fills the member value cards, the notices and the complaints,
                // and this task shows and dismisses its own progress dialog.
                new FetchUserDashboardOperation().execute();
            }

        }
        // The popup is requested only on entry straight after login and only while the
        // subscription is active. It runs alongside the dashboard fetch started above.
        if (fromlogin == 1) {
            if (loggeduser.subscriptionover != true)
                new FetchSmartKhataNoticeOperation().execute();
        }


    }

    /**
     * Crops a bitmap to a circle whose diameter is its shorter side. An opaque oval is drawn
     * first; under SRC_IN the bitmap is then kept only where the oval has alpha, so the red never
     * shows and the corners stay transparent. Source and destination use the same square anchored
     * at (0,0), so the crop is the top-left square rather than the centre. For example, a 200-wide
     * by 100-tall bitmap yields a 100x100 circle cut from its left half.
     */
    public Bitmap getCircleBitmap1(Bitmap bitmap) {
        final int size = Math.min(bitmap.getHeight(), bitmap.getWidth());
        final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new output to fully transparent, so everything outside the oval has zero
        // alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * Decodes the stored user and redirects to PlanOverActivity when the subscription is over,
     * then builds the profile card and the role-specific icon grid. For non-admin roles several
     * card rows are reused for other data: the plan row shows the wing or block, the mobile row
     * shows the flat number, and the flat row shows the validity.
     */
    private void populateProfile() {

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String strjuser = sp.getString(Common.SP_LOGGED_USER, "");
        Log.e("MM:", "user-" + strjuser);

        Gson gson = new Gson();
        // Rebuilds the User object from the JSON string stored under SP_LOGGED_USER.
        loggeduser = gson.fromJson(strjuser, User.class);

        Log.e("MM", "subs-" + loggeduser.subscriptionover);

        // finish() does not return from this method, so the card and grid below are still built
        // while the plan-over screen opens.
        if (loggeduser!=null && loggeduser.subscriptionover) {
            Intent intent = new Intent(DashboardActivity.this, PlanOverActivity.class);
            startActivity(intent);
            finish();
        }

        if (loggeduser != null) {

            // The card is inflated without a parent. It is attached further down, after the admin
            // or member container has been chosen.
            View vprofile = commoninflater.inflate(R.layout.profilelayout, null);


            tvnotice = (TextView) vprofile.findViewById(R.id.ib_pp_noticebell_top);
            relppnotice = (RelativeLayout) vprofile.findViewById(R.id.rel_pp_notice);

            // The bell opens the notice board in notice mode and closes the dashboard.
            tvnotice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), NoticeBoardActivity.class);

                    Bundle bndlcollectionmode = new Bundle();
                    bndlcollectionmode.putString("mode", Common.BRD_NOTICE_MODE);
                    intent.putExtras(bndlcollectionmode);

                    startActivity(intent);
                    finish();
                }
            });

            ((TextView) vprofile.findViewById(R.id.tvppuname)).setText(loggeduser.UserName);
            ((TextView) vprofile.findViewById(R.id.tvppuname)).setTypeface(fontbold);

            ((TextView) vprofile.findViewById(R.id.tvpname)).setText(loggeduser.HousingName);
            ((TextView) vprofile.findViewById(R.id.tvpname)).setTypeface(fontcondensed);

            ((TextView) vprofile.findViewById(R.id.tvpflat)).setText(Integer.toString(loggeduser.MaxUsers));
            ((TextView) vprofile.findViewById(R.id.tvpflat)).setTypeface(fontcondensed);

            ((TextView) vprofile.findViewById(R.id.tvpflatcaption)).setTypeface(fontcondensed);

            // Non-admins hide the flat count (MaxUsers) and its caption here and show the bell.
            // The same two views are made visible again below to carry the validity text.
            if (loggeduserrole != 1) {
                ((TextView) vprofile.findViewById(R.id.tvpflat)).setVisibility(View.GONE);
                ((TextView) vprofile.findViewById(R.id.tvpflatcaption)).setVisibility(View.GONE);
                relppnotice.setVisibility(View.VISIBLE);

            }


            // Sets the plan text. A missing or empty plan shows the trial message, an ended
            // subscription shows "Subscription Over", and otherwise the plan name is shown. For
            // non-admins the next block overwrites this with the wing or block.
            if (loggeduser.CurrentPlan != null && !loggeduser.CurrentPlan.isEmpty()) {
                if(loggeduser.subscriptionover == true) {
                    ((TextView) vprofile.findViewById(R.id.tvpplan)).setText("Subscription Over");
                }
                else {
                    ((TextView) vprofile.findViewById(R.id.tvpplan)).setText(loggeduser.CurrentPlan);
                }
            } else {
                ((TextView) vprofile.findViewById(R.id.tvpplan)).setText("You are running Trial version");
            }
            ((TextView) vprofile.findViewById(R.id.tvpplan)).setTypeface(fontcondensed);

            ((TextView) vprofile.findViewById(R.id.tvpplancaption)).setTypeface(fontcondensed);



            if (loggeduserrole != 1) {
                ((TextView)vprofile.findViewById(R.id.tvpplancaption)).setText("Wing/Block :");
                ((TextView) vprofile.findViewById(R.id.tvpplan)).setText(loggeduser.WingBlock);
            }



            // A non-empty expiry string is shown as it is. Otherwise the remaining demo days are
            // shown, for example LeftDemoDays 5 gives "5 days left". Non-admins see the same text
            // in the flat row under the caption "Valid Till:".
            if (loggeduser.ExpDateStr != null && !loggeduser.ExpDateStr.isEmpty()) {
                ((TextView) vprofile.findViewById(R.id.tvpmobile)).setText(loggeduser.ExpDateStr);

                if (loggeduserrole != 1) {
                    ((TextView)vprofile.findViewById(R.id.tvpflat)).setVisibility(View.VISIBLE);
                    ((TextView) vprofile.findViewById(R.id.tvpflat)).setText(loggeduser.ExpDateStr);

                    ((TextView)vprofile.findViewById(R.id.tvpflatcaption)).setVisibility(View.VISIBLE);
                    ((TextView) vprofile.findViewById(R.id.tvpflatcaption)).setText("Valid Till:");
                }

            } else {
                ((TextView) vprofile.findViewById(R.id.tvpmobile)).setText(loggeduser.LeftDemoDays + " days left");
                if (loggeduserrole != 1) {
                    ((TextView)vprofile.findViewById(R.id.tvpflat)).setVisibility(View.VISIBLE);
                    ((TextView) vprofile.findViewById(R.id.tvpflat)).setText(loggeduser.LeftDemoDays + " days left");

                    ((TextView)vprofile.findViewById(R.id.tvpflatcaption)).setVisibility(View.VISIBLE);
                    ((TextView) vprofile.findViewById(R.id.tvpflatcaption)).setText("Valid Till:");
                }
            }
            ((TextView) vprofile.findViewById(R.id.tvpmobile)).setTypeface(fontcondensed);

            ((TextView) vprofile.findViewById(R.id.tvpmobilecaption)).setTypeface(fontcondensed);

            // This runs after the validity text, so for non-admins the mobile row ends up showing
            // the flat number with its own caption.
            if (loggeduserrole != 1) {
                ((TextView)vprofile.findViewById(R.id.tvpmobile)).setText(loggeduser.FlatNo);
                ((TextView)vprofile.findViewById(R.id.tvpmobilecaption)).setText("Flat No. :");
            }
            ((TextView) vprofile.findViewById(R.id.tveditprofile)).setVisibility(View.INVISIBLE);


            // Logs the picture URL before choosing between it and the placeholder.
            Log.e("MM", "proppic-" + loggeduser.Pictureurl);


            ImageView imgpropic = (ImageView) vprofile.findViewById(R.id.ivprofilepic);

            // Both branches load the image at 100x100, centre-cropped. They skip Picasso's memory
            // cache lookup and its disk cache, so a changed picture at the same URL is fetched
            // again.
            if (loggeduser.Pictureurl != null && !loggeduser.Pictureurl.isEmpty()) {
                Picasso.get().load(loggeduser.Pictureurl)
                        .resize(100, 100)
                        .centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(imgpropic);
            } else {
                // When the user has no picture URL, the shared placeholder address from Common is
                // loaded instead.
                Picasso.get().load(Common.DEMO_PROFILE_PIC)
                        .resize(100, 100)
                        .centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(imgpropic);
            }

            ((ImageView) vprofile.findViewById(R.id.ivprofilepic)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            ((TextView) vprofile.findViewById(R.id.tveditprofile)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), EditProfileActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            // The admin card container is made visible first. For non-admin roles the card is then
            // redirected into lindashpp_user instead.
            LinearLayout lindebug = (LinearLayout) findViewById(R.id.lindashpp);
            lindebug.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


            if (loggeduserrole != 1) {
                LinearLayout lindebuguser = (LinearLayout) findViewById(R.id.lindashpp_user);
                lindebug = lindebuguser;
            }
            // Attaches the card at full width and wrapped height to whichever container was chosen
            // above.
            lindebug.addView(vprofile, lparams);


            Log.e("MM", "logrl-" + loggeduserrole);

            //ADMIN
            if (loggeduserrole == 1) {
                // Admin icon grid. Each button gets the bold font and a listener that opens its
                // screen and finishes the dashboard, so pressing Back does not come back to this
                // instance.
                View iconlayout = commoninflater.inflate(R.layout.iconlayout_dashboard, null);
                LinearLayout lindashicons = (LinearLayout) findViewById(R.id.lindashicons);
                lindashicons.setVisibility(View.VISIBLE);

                // The total fund and outstanding captions and values get the bold font here. Their
                // texts and colours are filled in later by FetchDataForAdminOperation, which looks
                // them up inside lindashicons.
                LinearLayout.LayoutParams lparamsicon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                ((TextView) iconlayout.findViewById(R.id.tvdashtotfundcaption)).setTypeface(fontbold);
                ((TextView) iconlayout.findViewById(R.id.tvdashtotfund)).setTypeface(fontbold);
                ((TextView) iconlayout.findViewById(R.id.tvdashtotoutscaption)).setTypeface(fontbold);
                ((TextView) iconlayout.findViewById(R.id.tvdashtotouts)).setTypeface(fontbold);

                ((Button) iconlayout.findViewById(R.id.btndashicon_due)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_due)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dues shortcut opens the outstanding report for the housing.
                        Intent intenttodues = new Intent(getApplicationContext(), OutstandingReport.class);
                        startActivity(intenttodues);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_collection)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_collection)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intenttodues = new Intent(getApplicationContext(), PaymentReport.class);
                        startActivity(intenttodues);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_expense)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_expense)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intenttodues = new Intent(getApplicationContext(), ExpenseReport.class);
                        startActivity(intenttodues);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_complaint)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_complaint)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The complaint shortcut reuses the notice board, passing the complaint
                        // mode in its "mode" extra.
                        Intent intenttodues = new Intent(getApplicationContext(), NoticeBoardActivity.class);

                        Bundle bndlcollectionmode = new Bundle();
                        bndlcollectionmode.putString("mode", Common.BRD_COMPLAINT_MODE);
                        intenttodues.putExtras(bndlcollectionmode);

                        startActivity(intenttodues);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_members)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_members)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intenttomanageuser = new Intent(getApplicationContext(), ManageUserListActivity.class);
                        startActivity(intenttomanageuser);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_sms)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_sms)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intenttosms = new Intent(getApplicationContext(), SMSActivity.class);
                        startActivity(intenttosms);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_service)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_service)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The service shortcut opens ImportantCallsActivity with mode "S". The
                        // member grid passes the same value.
                        Intent intenttoservice = new Intent(getApplicationContext(), ImportantCallsActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("mode", "S");
                        intenttoservice.putExtras(bundle);

                        startActivity(intenttoservice);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_settings)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_settings)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intenttosettings = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intenttosettings);
                        finish();
                    }
                });
                // The grid is added only after every listener is attached.
                lindashicons.addView(iconlayout, lparamsicon);
            } else

            { //USER

                // Member icon grid. The dues and last-payment caption and value views inside it
                // are filled by FetchUserDashboardOperation.
                View iconlayout = commoninflater.inflate(R.layout.iconlayout_dashboard_user, null);
                LinearLayout lindashicons = (LinearLayout) findViewById(R.id.lindashicons_user);
                lindashicons.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams lparamsicon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                ((TextView) iconlayout.findViewById(R.id.tvdashdues_user)).setTypeface(fontbold);
                ((TextView) iconlayout.findViewById(R.id.tvdashdues_user_caption)).setTypeface(fontbold);
                ((TextView) iconlayout.findViewById(R.id.tvdashlastpmt_user)).setTypeface(fontbold);
                ((TextView) iconlayout.findViewById(R.id.tvdashlastpmt_user_caption)).setTypeface(fontbold);

                ((Button) iconlayout.findViewById(R.id.btndashicon_due_user)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_due_user)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The member dues shortcut opens the member's own outstanding screen, not
                        // the housing-wide report.
                        Intent intenttodues = new Intent(getApplicationContext(), IndividualOutstandingActivity.class);
                        startActivity(intenttodues);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_pmthistory_user)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_pmthistory_user)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the member's payment status screen.
                        Intent intenttodues = new Intent(getApplicationContext(), UserPaymentStatusActivity.class);
                        startActivity(intenttodues);
                        finish();
                    }
                });


                ((Button) iconlayout.findViewById(R.id.btndashicon_service_user)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_service_user)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intenttoservice = new Intent(getApplicationContext(), ImportantCallsActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("mode", "S");
                        intenttoservice.putExtras(bundle);

                        startActivity(intenttoservice);
                        finish();
                    }
                });


                ((Button) iconlayout.findViewById(R.id.btndashicon_complaint_user)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_complaint_user)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The member complaint shortcut opens the notice board in complaint mode,
                        // the same as the admin shortcut.
                        Intent intenttodues = new Intent(getApplicationContext(), NoticeBoardActivity.class);

                        Bundle bndlcollectionmode = new Bundle();
                        bndlcollectionmode.putString("mode", Common.BRD_COMPLAINT_MODE);
                        intenttodues.putExtras(bndlcollectionmode);

                        startActivity(intenttodues);
                        finish();
                    }
                });


                ((Button) iconlayout.findViewById(R.id.btndashicon_members_user)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_members_user)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intenttomanageuser = new Intent(getApplicationContext(), ManageUserListActivity.class);
                        startActivity(intenttomanageuser);
                        finish();
                    }
                });


                ((Button) iconlayout.findViewById(R.id.btndashicon_notice_user)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_notice_user)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The member notice shortcut opens the same notice-mode board as the bell
                        // on the profile card.
                        Intent intent = new Intent(getApplicationContext(), NoticeBoardActivity.class);
                        Bundle bndlcollectionmode = new Bundle();
                        bndlcollectionmode.putString("mode", Common.BRD_NOTICE_MODE);
                        intent.putExtras(bndlcollectionmode);
                        startActivity(intent);
                        finish();
                    }
                });

                ((Button) iconlayout.findViewById(R.id.btndashicon_mybuilding)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_mybuilding)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intenttoprofile = new Intent(getApplicationContext(), MyBuildingActivity.class);
                        startActivity(intenttoprofile);
                        finish();
                    }
                });


                ((Button) iconlayout.findViewById(R.id.btndashicon_profile_user)).setTypeface(fontbold);
                ((Button) iconlayout.findViewById(R.id.btndashicon_profile_user)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intenttoprofile = new Intent(getApplicationContext(), MyProfileActivity.class);
                        startActivity(intenttoprofile);
                        finish();
                    }
                });
                // The grid is attached after all listeners are set, as in the admin branch.
                lindashicons.addView(iconlayout, lparamsicon);
            }
        }
        Log.e("MM", "end prof");
    }




    /**
     * Shows every entry of the given list in a full-width dialog without a title bar. The dialog
     * has a heading row with a close button, then one db_paidmember row per entry with the full
     * name, flat and paid amount. Names are not abbreviated here, and nothing limits the number of
     * rows; the scroll view handles long lists.
     */
    private void ShowAllMembers(List<DBPaidUser> pmtlist) {
        ScrollView svcollection=new ScrollView(getApplicationContext());

        LinearLayout llcollection=new LinearLayout(getApplicationContext());
        llcollection.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sets a 10px top margin. The same params are used for every row and are also set on the
        // inner layout.
        lparams.topMargin=10;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v=commoninflater.inflate(R.layout.layout_dialogheading,null);
        ((TextView) v.findViewById(R.id.dialogheading)).setText("All paid members for "+strmonthyear);

        ((ImageButton) v.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        llcollection.addView(v);

        for(DBPaidUser usr:pmtlist)
        {
            View vcollection=commoninflater.inflate(R.layout.db_paidmember,null);
            ((TextView)vcollection.findViewById(R.id.memname)).setText(usr.username);
            ((TextView)vcollection.findViewById(R.id.memflat)).setText(usr.flatno);
            ((TextView)vcollection.findViewById(R.id.mempaidamt)).setText(Integer.toString(usr.paidamt));

            llcollection.addView(vcollection,lparams);
        }

        llcollection.setLayoutParams(lparams);
        svcollection.addView(llcollection);
        // The window width is set to the display width in pixels after setContentView, so the
        // dialog spans the screen width.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        dialog.setContentView(svcollection);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Builds the same dialog structure as ShowAllMembers for expense entries. Status id 1 gets the
     * small green tick. The amount is written only when it is above zero, so a zero or negative
     * amount leaves the layout's own text in place.
     */
    private void ShowAllPayments(List<DBPayment> pmtlist) {
        ScrollView svcollection=new ScrollView(getApplicationContext());
        LinearLayout.LayoutParams lsvparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        svcollection.setLayoutParams(lsvparams);

        LinearLayout llcollection=new LinearLayout(getApplicationContext());
        llcollection.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.topMargin=10;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v=commoninflater.inflate(R.layout.layout_dialogheading,null);
        ((TextView) v.findViewById(R.id.dialogheading)).setText("All Expenses of "+strmonthyear);

        ((ImageButton) v.findViewById(R.id.dialogclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        llcollection.addView(v);

        for(DBPayment pmt:pmtlist)
        {
            View vcollection=commoninflater.inflate(R.layout.db_payment,null);
            ((TextView)vcollection.findViewById(R.id.pmthead)).setText(pmt.exphead);

            if (pmt.expstatusid==1) {
                Drawable dcross = getResources().getDrawable(R.drawable.greentick_small);
                ((ImageView)vcollection.findViewById(R.id.ivpmtstat)).setImageDrawable(dcross);
            }

            if (pmt.pmtamount>0)
                ((TextView)vcollection.findViewById(R.id.pmtamount)).setText(Integer.toString(pmt.pmtamount));
            llcollection.addView(vcollection,lparams);
        }
        llcollection.setLayoutParams(lparams);
        svcollection.addView(llcollection);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        dialog.setContentView(svcollection);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = width;
        window.setAttributes(wlp);
        dialog.show();
    }




    /**
     * Kept as a field so the close button listener, which is created before the dialog exists, can
     * dismiss the dialog later.
     */
    AlertDialog alertDialog;
    /**
     * Fetches one optional notification, sending no request parameters, and shows it in an alert
     * dialog. The dialog has a title and an HTML body rendered in a WebView.
     */
    private class FetchSmartKhataNoticeOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... params) {

            String resp = "";
            // The request carries no properties. The server decides alone what to return.
            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME_SMARTKHATA_NOTIFICATION);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(Request);
            // The dotNet flag makes ksoap2 format the envelope the way .NET web services expect.
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                // Any failure, whether network, SOAP fault or a response that is not a primitive,
                // is caught and logged, and resp stays empty.
                httpTransport.call(SOAP_ACTION_SMARTKHATA_NOTIFICATION, envelope);
                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
                resp = resultString.toString();
                System.out.println("Response::" + resultString.toString());

            } catch (Exception ex) {
                Log.e("MM", "udasher-" + ex.toString());
                System.out.println("Error" + ex);
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.e("MM", "noti-" + result);

            try {

                // "{}" means there is nothing to show. An empty string from a failed call is not
                // valid JSON, so it ends in the catch, and no dialog appears in either case.
                if (!result.equals("{}")) {

                    JSONObject jobj = new JSONObject(result);

                    View  vsknotification = commoninflater.inflate(R.layout.layout_smkh_notification, null);

                    ((TextView) vsknotification.findViewById(R.id.tb_noti_title)).setText(jobj.optString("title",""));


                    // A missing title or desc becomes an empty string instead of throwing.
                    String disp = jobj.optString("desc","");
                    Log.e("MM", "disp-" + disp);

                    WebView wvdesc = (WebView) vsknotification.findViewById(R.id.wv_noti_desc);
                    // Renders the description as inline HTML with the given MIME type and
                    // encoding. JavaScript is enabled on the same WebView right after.
                    wvdesc.loadData(disp, "text/html", "utf-8");
                    wvdesc.getSettings().setJavaScriptEnabled(true);

                    // any link in the notification opens the app's store page
                    wvdesc.setWebViewClient(new WebViewClient(){
                        // Returning true stops the WebView from loading the tapped address itself.
                        // Control goes to the ACTION_VIEW intent instead.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyrinix.book.housingapp"));
                            startActivity(i);
                            return true;
                        }
                    });

                    ((ImageButton) vsknotification.findViewById(R.id.ib_noti_close)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });


                    AlertDialog.Builder builderdialog = new AlertDialog.Builder(DashboardActivity.this);
                    builderdialog.setView(vsknotification);
                    // The dialog is created and assigned to the field before show(), so the close
                    // listener always finds it.
                    alertDialog = builderdialog.create();

                    alertDialog.show();

                    // Widens the dialog window to full width after show().
                    alertDialog .getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            catch(JSONException e)
            {
                Log.e("MM","err-"+e.toString());
            }
            // This task never shows a progress dialog itself. It dismisses the shared comPDialog,
            // which the dashboard fetch started in onCreate already assigned synchronously inside
            // execute(), so this can close that dialog before the dashboard fetch finishes.
            if(comPDialog != null)
                comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }



    /**
     * Loads the member dashboard for this housing and user. It fills the two value cards, up to
     * two notices and up to three complaints. The JSON sections are read in a fixed order inside
     * one try block, so a missing key or a bad value stops everything after it. The progress
     * dialog shown in onPreExecute is dismissed either way.
     */
    private class FetchUserDashboardOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... params) {

            String resp = "";
            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME_USER_DASHBOARD);

            // Sends housingid and userid as namespace-qualified properties. They come from
            // preferences and from the stored user.
            PropertyInfo propertyhousingid = new PropertyInfo();
            propertyhousingid.setName("housingid");
            propertyhousingid.setValue(loggedhousingid);
            propertyhousingid.namespace = Common.NAMESPACE;
            Request.addProperty(propertyhousingid);

            PropertyInfo propertyuserid = new PropertyInfo();
            propertyuserid.setName("userid");
            // loggeduser must already be set by populateProfile, because this runs on the
            // background thread after onCreate.
            propertyuserid.setValue(loggeduser.UserID);
            propertyuserid.namespace = Common.NAMESPACE;
            Request.addProperty(propertyuserid);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(Request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                httpTransport.call(SOAP_ACTION_USER_DASHBOARD, envelope);
                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
                resp = resultString.toString();
                System.out.println("Response::" + resultString.toString());

            } catch (Exception ex) {
                Log.e("MM", "udasher-" + ex.toString());
                System.out.println("Error" + ex);
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The data and complaint containers are shown before parsing, so they stay visible
            // even when parsing fails.
            LinearLayout linuserviewdata = (LinearLayout) findViewById(R.id.linuserviewdata);
            linuserviewdata.setVisibility(View.VISIBLE);

            LinearLayout linuserviewcompl = (LinearLayout) findViewById(R.id.linuserviewcompl);
            linuserviewcompl.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.topMargin = 10;

            // Sets a 50px left indent, applied to the date view of every notice and complaint row.
            LinearLayout.LayoutParams lparamscaption = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparamscaption.leftMargin = 50;

            try {
                JSONObject jobj = new JSONObject(result);
                Log.e("MM:userjobj-", jobj.toString());


                // getJSONObject throws when "outstanding" is missing, which skips the rest of the
                // dashboard.
                JSONObject jobjoutstanding = jobj.getJSONObject("outstanding");



                // Both balances default to the string "0" when absent. They are shown as received,
                // with no number formatting.
                String amtinhand = jobj.optString("amtinhand","0");
                String amtatbank = jobj.optString("amtatbank","0");

                // The first card is captioned as cash in hand.
                TextView tvdashdues_user_caption = (TextView) findViewById(R.id.tvdashdues_user_caption);
                tvdashdues_user_caption.setText("Cash In Hand : ");

                // This block runs only when outstanding has more than one key. Inside it, asof
                // must contain a comma with at least two characters after it, and amount must
                // parse as a double. Otherwise the exception ends parsing in the generic catch.
                if (jobjoutstanding.length() > 1) {

                    String oftext = jobjoutstanding.getString("asof");
                    String ftext = jobjoutstanding.getString("amount");
                    // Formats to two decimals in the default locale. A leading minus is dropped
                    // and "(ADV)" appended, so "-150" becomes "150.00 (ADV)".
                    String displayamount = String.format("%.2f", Double.parseDouble(ftext));

                    if (displayamount != null && displayamount != "")
                        if (displayamount.startsWith("-"))
                            displayamount = displayamount.substring(1) + " (ADV)";

                    // Splits asof at commas. It takes the first three characters of the first
                    // part, and the second part from index 2 on; a first part shorter than three
                    // characters throws.
                    String[] subs = oftext.split(",");
                    String smonth = subs[0].substring(0, 3);
                    String smonthyear = subs[1].substring(2);

                    ((TextView) findViewById(R.id.tvdashdues_user)).setText(getString(R.string.currency) + amtinhand);

                    // The card shows amtinhand, not the outstanding amount. Its background must be
                    // a GradientDrawable for this cast to work, and both the stroke and the text
                    // turn green.
                    GradientDrawable ddues = (GradientDrawable) ((TextView) findViewById(R.id.tvdashdues_user)).getBackground();
                    ddues.setCornerRadius(10);
                    ddues.setStroke(2, getResources().getColor(R.color.green));
                    ((TextView) findViewById(R.id.tvdashdues_user)).setTextColor(getResources().getColor(R.color.green));

                    ((TextView) findViewById(R.id.tvdashdues_user)).setTextColor(getResources().getColor(R.color.green));

                }


                // "lastpaid" must exist, with "paidon" and "amount" present, or getString throws.
                // The card itself shows amtatbank.
                JSONObject jobjlastpaid = jobj.getJSONObject("lastpaid");


                TextView tvdashlastpmt_user_caption = (TextView) findViewById(R.id.tvdashlastpmt_user_caption);
                tvdashlastpmt_user_caption.setText("Cash At Bank : ");

                String stroffor = jobjlastpaid.getString("paidon");
                String stramount = jobjlastpaid.getString("amount");

                ((TextView) findViewById(R.id.tvdashlastpmt_user)).setText(getString(R.string.currency) + amtatbank);

                // The second card gets the same rounded green stroke and green text as the first.
                GradientDrawable dlastpaid = (GradientDrawable) ((TextView) findViewById(R.id.tvdashlastpmt_user)).getBackground();
                dlastpaid.setCornerRadius(10);
                dlastpaid.setStroke(2, getResources().getColor(R.color.green));
                ((TextView) findViewById(R.id.tvdashlastpmt_user)).setTextColor(getResources().getColor(R.color.green));


                // "fy" must be present. commit() writes it to preferences synchronously, on the UI
                // thread.
                String fy = jobj.getString("fy");

                Log.d("MM","fy-"+fy);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(Common.SP_ALLOW_FY, fy);
                editor.commit();



                // The "notices" array is required, even when it is empty.
                JSONArray jarrnotice = jobj.getJSONArray("notices");

                //noticeboard

                if(jarrnotice.length() >0) {

                    Log.e("MM ","notice head-"+ jarrnotice.length());

                    // The bell shows the server's showcount, or an empty text when the key is
                    // absent.
                    tvnotice.setText("" + jobj.optString("showcount",""));


                    LinearLayout linnbhead = (LinearLayout) findViewById(R.id.linnbhead);
                    linnbhead.setVisibility(View.VISIBLE);
                    ImageButton btnmore = (ImageButton) findViewById(R.id.btnnotemore);
                    btnmore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), NoticeBoardActivity.class);
                            Bundle bndlcollectionmode = new Bundle();
                            bndlcollectionmode.putString("mode", Common.BRD_NOTICE_MODE);
                            intent.putExtras(bndlcollectionmode);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
                else
                {
                    LinearLayout linnbhead = (LinearLayout) findViewById(R.id.linnbhead);
                    linnbhead.setVisibility(View.GONE);
                }

                // Only the first two notices become rows. Each date must be in MM/dd/yyyy form, or
                // the ParseException ends parsing in the generic catch.
                for(int i=0;i<jarrnotice.length();i++)
                {
                    if (i>=2)
                        break;

                    Log.d("MM ", "start adding");

                    JSONObject jobjlc = jarrnotice.getJSONObject(i);
                    // The board item layout is reused: the resolve button and status label are
                    // hidden, and the bullet arrow is shown.
                    View vbrd = commoninflater.inflate(R.layout.layout_boarditem, null);
                    ((TextView) vbrd.findViewById(R.id.tvbdesc)).setText(jobjlc.getString("title"));

                    Date dtlog = new SimpleDateFormat("MM/dd/yyyy").parse(jobjlc.getString("date"));

                    String dispdate = Common.DateForDisplay(dtlog);
                    ((TextView) vbrd.findViewById(R.id.tvbdate)).setText(dispdate);
                    ((TextView) vbrd.findViewById(R.id.tvbdate)).setLayoutParams(lparamscaption);

                    ((ImageView) vbrd.findViewById(R.id.ivbulletarrow)).setVisibility(View.VISIBLE);
                    ((Button) vbrd.findViewById(R.id.btnbresolved)).setVisibility(View.GONE);
                    ((TextView) vbrd.findViewById(R.id.tvnbstatus)).setVisibility(View.GONE);


                    linuserviewdata.addView(vbrd);
                }




                // The "comps" array is required, and a missing one stops parsing before any
                // complaint rows are added.
                JSONArray jarr = jobj.getJSONArray("comps");

                //complaint

                if(jarr.length() >0) {

                    int cnt = jarr.length();
                    Log.d("MM ", "complaint head");

                    LinearLayout lincomplhead = (LinearLayout) findViewById(R.id.lincomplhead);
                    lincomplhead.setVisibility(View.VISIBLE);
                    ImageButton btnmore = (ImageButton) findViewById(R.id.btncomplmore);
                    btnmore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), NoticeBoardActivity.class);
                            Bundle bndlcollectionmode = new Bundle();
                            bndlcollectionmode.putString("mode", Common.BRD_COMPLAINT_MODE);
                            intent.putExtras(bndlcollectionmode);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
                else
                {
                    LinearLayout lincomplhead = (LinearLayout) findViewById(R.id.lincomplhead);
                    lincomplhead.setVisibility(View.GONE);
                }

                LinearLayout lindashicons_user = (LinearLayout) findViewById(R.id.lindashicons_user);

                // Only the first three complaints become rows. Each row also shows the optional
                // "stat" text in tvstat4dashbrd.
                for(int i=0;i<jarr.length();i++) {

                    if (i >=3)
                        break;

                    Log.d("MM ", "start adding");

                    JSONObject jobjlc = jarr.getJSONObject(i);
                    View vbrd = commoninflater.inflate(R.layout.layout_boarditem, null);
                    ((TextView) vbrd.findViewById(R.id.tvbdesc)).setText(jobjlc.getString("title"));

                    Date dtlog = new SimpleDateFormat("MM/dd/yyyy").parse(jobjlc.getString("date"));

                    String dispdate = Common.DateForDisplay(dtlog);
                    ((TextView) vbrd.findViewById(R.id.tvbdate)).setText(dispdate);
                    ((TextView) vbrd.findViewById(R.id.tvbdate)).setLayoutParams(lparamscaption);

                    ((ImageView) vbrd.findViewById(R.id.ivbulletarrow)).setVisibility(View.VISIBLE);
                    ((Button) vbrd.findViewById(R.id.btnbresolved)).setVisibility(View.GONE);
                    ((TextView) vbrd.findViewById(R.id.tvnbstatus)).setVisibility(View.GONE);

                    ((TextView) vbrd.findViewById(R.id.tvstat4dashbrd)).setText(jobjlc.optString("stat",""));
                    ((TextView) vbrd.findViewById(R.id.tvstat4dashbrd)).setVisibility(View.VISIBLE);

                    // Complaint rows go into the complaint container, separate from the notice
                    // rows above.
                    linuserviewcompl.addView(vbrd);


                }
            }
            catch(JSONException e)
            {
                // JSON errors and all other exceptions are logged separately. In both cases the
                // rows and values already set stay on screen.
                Log.d("MM", "err-"+e.toString());
            }
            catch(Exception e)
            {
                Log.e("MM", "err-" + e.toString());
            }

            // Dismisses the dialog unconditionally. It relies on comPDialog still being the one
            // assigned in onPreExecute.
            comPDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Assigns the shared comPDialog on the UI thread as soon as execute() is called.
            comPDialog = ProgressDialog.show(DashboardActivity.this, "", "Please wait...", true);

        }
    }


    /**
     * Last step of the admin chain, started from FetchPaymentOperation. It fills the total fund
     * and total outstanding cards. It shows no progress dialog of its own but dismisses the one
     * shown by FetchPaidUsersOperation.
     */
    private class FetchDataForAdminOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... params) {

            String resp = "";
            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME_ADMIN_DASHBOARD);

            PropertyInfo propertyhousingid = new PropertyInfo();
            propertyhousingid.setName("housingid");
            propertyhousingid.setValue(loggedhousingid);
            propertyhousingid.namespace = Common.NAMESPACE;
            Request.addProperty(propertyhousingid);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(Request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                httpTransport.call(SOAP_ACTION_ADMIN_DASHBOARD, envelope);
                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
                resp = resultString.toString();
                System.out.println("Response::" + resultString.toString());
            } catch (Exception ex) {
                System.out.println("Error" + ex);
                Log.d("MM ", "call error - " + ex.toString());
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {


                JSONObject jobj = new JSONObject(result);
                Log.e("MM: tot data - ", jobj.toString());


                // The "totals" object must contain fund, collection, expense and outs, or the
                // JSONException skips both cards.
                JSONObject jobjtotal = jobj.getJSONObject("totals");

                String fundamount = jobjtotal.getString("fund");
                String pmtamount = jobjtotal.getString("collection");
                String expamount = jobjtotal.getString("expense");
                String ostamount = jobjtotal.getString("outs");



                // An empty outs value shows "0". Any minus sign appends "(ADV)" and keeps the
                // sign, so "-250" becomes "-250 (ADV)".
                if (ostamount != null && !ostamount.isEmpty())
                {
                    if (ostamount.contains("-"))
                        displaytotoutstanding = ostamount+" (ADV)";
                    else
                        displaytotoutstanding = ostamount;
                }
                else
                    displaytotoutstanding = "0";


                // Fund balance = fund + collection - expense, for example 1000 + 500 - 200 = 1300.
                // A non-numeric value throws NumberFormatException, which is caught below, so
                // neither card is filled.
                double totfund = Double.parseDouble(fundamount) + Double.parseDouble(pmtamount) - Double.parseDouble(expamount);

                displaytotfund = Double.toString(totfund);

                // Overwrites the plain toString result with two decimals in the default locale, so
                // 1300 becomes "1300.00".
                displaytotfund = String.format("%.2f",totfund);

                // "complaints" must be present and parse as an int, or the catch skips both cards.
                int total_complaints = Integer.parseInt(jobj.getString("complaints"));


                // The value views are looked up inside the admin icon grid that populateProfile
                // attached.
                LinearLayout lindashicons = (LinearLayout) findViewById(R.id.lindashicons);


                ((TextView) lindashicons.findViewById(R.id.tvdashtotfund)).setText("Rs " + displaytotfund);
                ((TextView) lindashicons.findViewById(R.id.tvdashtotouts)).setText("Rs " + displaytotoutstanding);

                GradientDrawable dtotfund = (GradientDrawable) ((TextView) lindashicons.findViewById(R.id.tvdashtotfund)).getBackground();
                dtotfund.setCornerRadius(10);



                // A strictly positive balance is drawn green. Zero or a negative balance is drawn
                // red.
                if (totfund > 0) {
                    dtotfund.setStroke(2, getResources().getColor(R.color.green));
                    ((TextView) lindashicons.findViewById(R.id.tvdashtotfund)).setTextColor(getResources().getColor(R.color.green));
                }
                else {
                    dtotfund.setStroke(2, getResources().getColor(R.color.red));
                    ((TextView) lindashicons.findViewById(R.id.tvdashtotfund)).setTextColor(getResources().getColor(R.color.red));
                }




                // The outstanding card is always red, whatever its value.
                GradientDrawable dtotouts = (GradientDrawable) ((TextView) lindashicons.findViewById(R.id.tvdashtotouts)).getBackground();
                dtotouts.setCornerRadius(10);
                dtotouts.setStroke(2, getResources().getColor(R.color.red));
                ((TextView) lindashicons.findViewById(R.id.tvdashtotouts)).setTextColor(getResources().getColor(R.color.red));


            }
            catch (JSONException e)
            {
                Log.d("MM ", "admin - error "+ e.toString());
            }
            catch (NumberFormatException e)
            {
                Log.d("MM ", "admin - error "+ e.toString());
            }
            // Runs after both catches, so the chain's progress dialog closes even when parsing
            // fails.
            comPDialog.dismiss();
        }
    }


    /**
     * Second admin step. It appends the expense heading and up to three expense rows to
     * llpaiduser, then starts FetchDataForAdminOperation whether or not parsing succeeded.
     */
    private class FetchPaymentOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... params) {

            String resp = "";
            // Logs the housing id passed to the service.
            Log.e("MM", "passed-" + loggedhousingid);
            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME_PMT);

            PropertyInfo propertyhousingid = new PropertyInfo();
            propertyhousingid.setName("housingid");
            propertyhousingid.setValue(loggedhousingid);
            propertyhousingid.namespace = Common.NAMESPACE;
            Request.addProperty(propertyhousingid);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(Request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                httpTransport.call(SOAP_ACTION_PMT, envelope);
                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
                resp = resultString.toString();
                System.out.println("Response::" + resultString.toString());
            } catch (Exception ex) {
                System.out.println("Error" + ex);
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            llpaiduser.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.topMargin = 10;

            LinearLayout.LayoutParams lparamshead = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Sets a 50px top margin that separates this heading from the paid-member section
            // above it.
            lparamshead.topMargin = 50;

            LinearLayout.LayoutParams lparamscaption = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparamscaption.weight = 1;
            lparamscaption.rightMargin=150;

            LinearLayout.LayoutParams lparams7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams7.weight = 2;
            lparams7.gravity = Gravity.LEFT;
            lparams7.leftMargin = 50;

            LinearLayout llpmthead = new LinearLayout(getApplicationContext());
            llpmthead.setOrientation(LinearLayout.HORIZONTAL);
            // The heading row has weightSum 3. The title takes weight 2 with a 50px left indent,
            // and the more button takes weight 1 with a 150px right margin.
            llpmthead.setWeightSum(3);

            TextView tvpmthead = new TextView(getApplicationContext());
            tvpmthead.setText("Expenses of " + strmonthyear);
            tvpmthead.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.v_small_font));
            tvpmthead.setTextColor(getResources().getColor(R.color.deeporange));
            tvpmthead.setTypeface(fontbold);

            llpmthead.addView(tvpmthead, lparams7);


            // Copy of the title params, keeping the 50px left indent, re-aimed right with weight 1
            // and a 100px right margin. Only the empty-state text uses it.
            lparams7 = new LinearLayout.LayoutParams(lparams7);
            lparams7.gravity = Gravity.RIGHT;
            lparams7.weight = 1;
            lparams7.rightMargin=100;

            ImageButton ibmore=new ImageButton(getApplicationContext());
            ibmore.setImageResource(R.drawable.moreicon);
            ibmore.setBackgroundColor(getResources().getColor(R.color.transparent));
            ibmore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "more" button opens the full expense list and closes the dashboard.
                    Intent intent = new Intent(getApplicationContext(), ExpenseListActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            // The button uses lparamscaption, not the copied params.
            llpmthead.addView(ibmore,lparamscaption);


            llpaiduser.addView(llpmthead, lparamshead);


            try {
                JSONObject jobj = new JSONObject(result);
                Log.e("MM:", "jobj -" + jobj.toString());
                // The "payment" array is required. Each entry needs expheadid, exphead, pmtstatid,
                // pmtstat and pmtamt, or the catch stops the loop.
                JSONArray jarrpmt = jobj.getJSONArray("payment");

                if (jarrpmt.length() > 0) {
                    // Only the first three entries are read. Each one is stored in lstpayment, but
                    // a row appears only when the status id is 1.
                    for (int i = 0; i < jarrpmt.length(); i++) {
                        if (i >= 3)
                            break;
                        JSONObject jobjlc = jarrpmt.getJSONObject(i);
                        DBPayment pmt = new DBPayment();
                        pmt.expheadid = jobjlc.getInt("expheadid");
                        pmt.exphead = jobjlc.getString("exphead");
                        pmt.expstatusid = jobjlc.getInt("pmtstatid");
                        pmt.expstatus = jobjlc.getString("pmtstat");
                        // getInt also accepts numeric strings, so "500" and 500 both work.
                        pmt.pmtamount = jobjlc.getInt("pmtamt");

                        lstpayment.add(pmt);

                        if (pmt.expstatusid == 1) {
                            View vpmt = commoninflater.inflate(R.layout.db_payment, null);
                            ((TextView) vpmt.findViewById(R.id.pmthead)).setText(pmt.exphead);
                            ((TextView) vpmt.findViewById(R.id.pmthead)).setTypeface(fontbold);

                            // The amount is written, prefixed with "Rs ", only when it is above
                            // zero.
                            if (pmt.pmtamount > 0) {
                                ((TextView) vpmt.findViewById(R.id.pmtamount)).setText("Rs " + Integer.toString(pmt.pmtamount));
                                ((TextView) vpmt.findViewById(R.id.pmtamount)).setTypeface(fontbold);
                            }

                            // Shading follows the response index, not the number of rows shown.
                            // Indexes 0 and 2 are white and index 1 uses the background colour, so
                            // the pattern counts entries that were skipped.
                            if ((i+1)% 2 > 0)
                                vpmt.setBackgroundColor(getResources().getColor(R.color.white));
                            else
                                vpmt.setBackgroundColor(getResources().getColor(R.color.background));

                            llpaiduser.addView(vpmt, lparams);
                        }
                    }
                } else {
                    // Empty-state text, shown only when the array has no entries.
                    TextView tvblankpmt = new TextView(getApplicationContext());
                    tvblankpmt.setText("No expense yet");
                    tvblankpmt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.v_small_font));
                    tvblankpmt.setTextColor(getResources().getColor(R.color.black));
                    llpaiduser.addView(tvblankpmt, lparams7);
                }

                LinearLayout.LayoutParams lparamsbottom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lparamsbottom.bottomMargin = 20;
            }
            catch (Exception e)
            {
                Log.e("MM", "expense - error " + e.toString());
            }

            // Placed after the catch, so the totals load even when the expense response cannot be
            // parsed.
            new FetchDataForAdminOperation().execute();
        }

    }

    /**
     * First admin step. It shows the progress dialog, fetches this month's paid members, appends a
     * heading and up to three rows, then starts FetchPaymentOperation.
     */
    private class FetchPaidUsersOperation extends AsyncTask<String, Void, String> {
        int connstat;
        @Override
        protected String doInBackground(String... params) {

            String resp = "";

            // Uses the user-list method, sending housingid as its only property.
            SoapObject Request = new SoapObject(Common.NAMESPACE, METHOD_NAME);

            PropertyInfo propertyhousingid = new PropertyInfo();
            propertyhousingid.setName("housingid");
            propertyhousingid.setValue(loggedhousingid);
            propertyhousingid.namespace = Common.NAMESPACE;
            Request.addProperty(propertyhousingid);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(Request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(Common.URL);
            try {
                httpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
                resp = resultString.toString();
                System.out.println("Response::" + resultString.toString());
            } catch (Exception ex) {
                System.out.println("Error" + ex);
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("MM", "dash-" + result);
            // Makes the container visible before anything is appended to it.
            llpaiduser.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.topMargin = 10;

            LinearLayout.LayoutParams lparamscaption = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparamscaption.weight = 1;
            lparamscaption.rightMargin=150;

            LinearLayout.LayoutParams lparams7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams7.weight = 2;
            lparams7.gravity = Gravity.LEFT;
            lparams7.leftMargin = 50;

            LinearLayout llpmthead = new LinearLayout(getApplicationContext());
            llpmthead.setOrientation(LinearLayout.HORIZONTAL);
            // Same three-weight heading layout as the expense section: title weight 2, more button
            // weight 1.
            llpmthead.setWeightSum(3);

            TextView tvpmthead = new TextView(getApplicationContext());
            tvpmthead.setText("Paid Members of " + strmonthyear);
            tvpmthead.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.v_small_font));
            tvpmthead.setTextColor(getResources().getColor(R.color.deeporange));
            tvpmthead.setTypeface(fontbold);

            llpmthead.addView(tvpmthead, lparams7);


            lparams7 = new LinearLayout.LayoutParams(lparams7);
            lparams7.gravity = Gravity.RIGHT;
            lparams7.weight = 1;
            // The copied params for the empty-state text keep the 50px left indent and use a 150px
            // right margin.
            lparams7.rightMargin=150;

            ImageButton ibmore=new ImageButton(getApplicationContext());
            ibmore.setImageResource(R.drawable.moreicon);
            ibmore.setBackgroundColor(getResources().getColor(R.color.transparent));
            ibmore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "more" button opens the full collection list and closes the dashboard.
                    Intent intent = new Intent(getApplicationContext(), CollectionListActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            llpmthead.addView(ibmore,lparamscaption);


            // Added with default params, unlike the expense heading, so this heading gets no 50px
            // top margin.
            llpaiduser.addView(llpmthead);


            try {
                JSONObject jobj = new JSONObject(result);
                Log.e("MM: jobj - ", jobj.toString());
                // The "user" array is required. Each entry needs name, flat and paidamt, or the
                // catch ends the loop.
                JSONArray jarrusr = jobj.getJSONArray("user");

                if (jarrusr.length() >0 ) {
                    for (int i = 0; i < jarrusr.length(); i++) {
                        // At most three paid members are shown, and only those three are stored in
                        // lstpaiduser.
                        if (i >= 3)
                            break;
                        JSONObject jobjlc = jarrusr.getJSONObject(i);
                        DBPaidUser duser = new DBPaidUser();
                        duser.username = jobjlc.getString("name");
                        duser.flatno = jobjlc.getString("flat");
                        duser.paidamt = jobjlc.getInt("paidamt");

                        lstpaiduser.add(duser);
                        Log.d("MM ", "vals - " + duser.username + "-" + duser.flatno + "-" + duser.paidamt);
                        View vusr = commoninflater.inflate(R.layout.db_paidmember, null);

                        // initials of all but the last name, followed by the last name
                        String memname = "";

                        // All names except the last are reduced to their initial. Example: "anna
                        // maria smith" becomes "A. M. smith"; the last name keeps its case.
                        // Runs of spaces count as one, so every part has an initial.
                        if (duser.username.contains(" ")) {
                            // The contains check uses the untrimmed name. So "smith " enters this
                            // branch, trims to a single part, and is shown as just "smith".
                            String names[] = duser.username.trim().split(" +");
                            int k = names.length;
                            String lastname = names[k-1].toString();

                            for (int j = 0; j < k - 1; j++) {
                                String initial = names[j].substring(0, 1);
                                memname += initial.toUpperCase() + ". ";
                            }
                            memname += lastname;
                        }
                        else
                        {
                            // A name without any space is shown unchanged.
                            memname = duser.username;
                        }

                        ((TextView) vusr.findViewById(R.id.memname)).setText(memname);
                        ((TextView) vusr.findViewById(R.id.memname)).setTypeface(fontbold);

                        ((TextView) vusr.findViewById(R.id.memflat)).setText(duser.flatno);
                        ((TextView) vusr.findViewById(R.id.memflat)).setTypeface(fontbold);

                        ((TextView) vusr.findViewById(R.id.mempaidamt)).setText("Rs "+Integer.toString(duser.paidamt));
                        ((TextView) vusr.findViewById(R.id.mempaidamt)).setTypeface(fontbold);

                        // Alternates shading by index: the first and third rows are white, the
                        // second uses the background colour.
                        if ((i+1)% 2 > 0)
                            vusr.setBackgroundColor(getResources().getColor(R.color.white));
                        else
                            vusr.setBackgroundColor(getResources().getColor(R.color.background));

                        llpaiduser.addView(vusr,lparams);
                    }
                } else {
                    TextView tvblankpaiduser = new TextView(getApplicationContext());
                    tvblankpaiduser.setText("No paid members yet");
                    tvblankpaiduser.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.v_small_font));
                    tvblankpaiduser.setTextColor(getResources().getColor(R.color.black));
                    llpaiduser.addView(tvblankpaiduser, lparams7);
                }
            }
            catch (Exception e)
            {
                Log.e("MM", "paid users - error " + e.toString());
            }

            // Placed after the catch, so the expense step runs even when the paid-member response
            // cannot be parsed.
            new FetchPaymentOperation().execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background call starts. It stays up through FetchPaymentOperation
            // and is dismissed by FetchDataForAdminOperation.
            comPDialog = ProgressDialog.show(DashboardActivity.this, "", "Please wait...", true);

        }
    }






    /**
     * Only the payment history button is registered with this listener. It passes the logged
     * user's id under "userid" and finishes the dashboard.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnPaymentHistory) {
            Intent intent = new Intent(DashboardActivity.this, UserPaymentHistoryActivity.class);
            Bundle bndlusrid = new Bundle();
            bndlusrid.putInt("userid",loggeduser.UserID);
            intent.putExtras(bndlusrid);

            startActivity(intent);
            finish();
        }
    }
}
