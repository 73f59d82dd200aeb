/*
 * Hosts the home screen for a logged-in housing society user: a toolbar with a navigation drawer
 * whose items open the app's other screens. onCreate swaps the default typefaces, requests runtime
 * permissions and restores the logged-in user and residence type from JSON in the default shared
 * preferences. EnableDisableMenu then hides or shows drawer items by subscription state, role code
 * and residence-type flags. The drawer listener starts the chosen activity and then finishes this
 * one. At the end of onCreate a Play Core flexible in-app update check starts, with an
 * install-state listener that is removed on INSTALLED or in onDestroy; GetVersionCode is a second,
 * page-scraping check that compares the store version with the installed versionName.
 */
package com.cyrinix.book.housingapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    /**
     * Created in onCreate and synced in onPostCreate; it drives the drawer icon shown in the
     * toolbar.
     */
    ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Default shared preferences: the source of the logged-in user's JSON, role code and other
     * session values, and the store that logout clears.
     */
    SharedPreferences sp;
    /**
     * Deserialized from the JSON under Common.SP_LOGGED_USER; EnableDisableMenu reads its
     * subscriptionover flag and the payment-history item passes its UserID.
     */
    User loggeduser;
    /**
     * Residence type of the logged-in user, deserialized from Common.SP_LOGGED_RTYPE; for role
     * code 4 its Allow flags decide which report items appear.
     */
    ResidenceType loggedrtype;
    /**
     * Installed versionName, or null if the package lookup in onCreate throws; GetVersionCode
     * parses it as a float.
     */
    String currentVersion;
    /**
     * The update dialog built in GetVersionCode.onPostExecute, kept as a field so the No thanks
     * button can dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Dismissed in onDestroy if it is still showing.
     */
    ProgressDialog comPDialog;
    /**
     * Inflater from the application context, used to inflate the update dialog's layout.
     */
    LayoutInflater commoninflater;

    /**
     * Request code passed with the permission request made in onCreate.
     */
    static final Integer CALL = 2;
    /**
     * Request code for the Play Core update flow; onActivityResult matches it to show the outcome
     * toast.
     */
    private final static int RC_APP_UPDATE = 11;
    /**
     * Created in ShowAppUpdate and null until then, which is why the listener, the snackbar action
     * and onDestroy check it for null.
     */
    private AppUpdateManager mAppUpdateManager;
    private static final int PERMISSION_SEND_SMS = 123;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Each call replaces a static Typeface field, named by the second argument, with a font
        // loaded from assets. A failure is only logged, so startup continues with the stock fonts.
        overrideFont(this, "SANS", "assets/Roboto-BoldCondensed.ttf");
        overrideFont(this, "SERIF", "assets/Roboto-Black.ttf");
        overrideFont(this, "MONOSPACE", "assets/Roboto-Bold.ttf");

        // All missing permissions are requested together in a single request.
        // askForPermissions skips any permission that is already granted.
        askForPermissions(new String[]{Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_MEDIA_LOCATION}, CALL);

        commoninflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);

        Log.d("MM", "main activity");
        // Both reads default to an empty string when nothing is stored. The screen relies on a
        // login having saved both JSON values, because later code reads fields of the parsed
        // objects.
        String logeUserStr = sp.getString(Common.SP_LOGGED_USER, "");
        Log.d("MM:", logeUserStr);
        String logerUserRstr = sp.getString(Common.SP_LOGGED_RTYPE, "");
        Gson gson = new Gson();
        loggeduser = gson.fromJson(logeUserStr, User.class);
        loggedrtype = gson.fromJson(logerUserRstr, ResidenceType.class);

        StringBuilder sbt = new StringBuilder();
        sbt.append("Smart Society Management");

        // The toolbar becomes the support action bar so that the drawer toggle below can place its
        // icon in it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(sbt.toString());
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon. It is also registered as
        // the drawer listener, so open and close events animate the icon.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setBackgroundColor(getResources().getColor(R.color.background));
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        Log.d("MM", "start notification service");
        Log.d("MM", "start notification 1");
        Log.d("MM", "notification started");

        // Menu visibility is set once here, from the session values read above, before any item
        // can be chosen.
        EnableDisableMenu(navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Each case starts its target screen with the application context, and some pass a
                // mode or an id in a Bundle. Cases that already call finish() or closeDrawers()
                // still reach the finish() after the switch.
                switch (menuItem.getItemId()) {
                    case R.id.action_dashboard:
                        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_collection:
                        // Role code 1 opens the full collection list and role code 4 the member's
                        // own payment status. Any other code, including the default 0, starts
                        // nothing and only closes the drawer.
                        int role = sp.getInt(Common.SP_LOGGED_USER_ROLECODE, 0);
                        if (role == 1) {
                            Intent intent3 = new Intent(getApplicationContext(), CollectionListActivity.class);
                            startActivity(intent3);
                        } else if (role == 4) {
                            Intent intent3 = new Intent(getApplicationContext(), UserPaymentStatusActivity.class);
                            startActivity(intent3);
                        }
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_expense:
                        Intent intent4 = new Intent(getApplicationContext(), ExpenseListActivity.class);
                        startActivity(intent4);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_fundmanagement:
                        Intent intent5 = new Intent(getApplicationContext(), FundManagementActivity.class);
                        startActivity(intent5);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_manageuser:
                        Intent intent2 = new Intent(getApplicationContext(), ManageUserListActivity.class);
                        startActivity(intent2);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_outreport:
                        Intent intentout = new Intent(getApplicationContext(), OutstandingReport.class);
                        startActivity(intentout);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_pmtreport:
                        Intent intentpmt = new Intent(getApplicationContext(), PaymentReport.class);
                        startActivity(intentpmt);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_payoutstanding:
                        Intent intent12 = new Intent(getApplicationContext(), CollectionActivity.class);
                        // The target receives backtorpt "ups" and mode "self" as extras.
                        Bundle bndl = new Bundle();
                        bndl.putString("backtorpt", "ups");
                        bndl.putString("mode", "self");
                        intent12.putExtras(bndl);
                        startActivity(intent12);
                        finish();
                        break;
                    case R.id.action_pmtdtlreport:
                        Intent intentpmtdtl = new Intent(getApplicationContext(), PaymentDetailReport.class);
                        startActivity(intentpmtdtl);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_expreport:
                        Intent intentexpense = new Intent(getApplicationContext(), ExpenseReport.class);
                        startActivity(intentexpense);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_myprofile:
                        Intent intentpr = new Intent(getApplicationContext(), MyProfileActivity.class);
                        startActivity(intentpr);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_vouchers:
                        Intent intent11 = new Intent(getApplicationContext(), VouchersActivity.class);
                        startActivity(intent11);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_logout:
                        // Blanks the stored user and zeroes the role code, role and housing id.
                        // commit() writes synchronously, so the cleared values are stored before
                        // LoginActivity is started.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(Common.SP_LOGGED_USER, "");
                        editor.putInt(Common.SP_LOGGED_USER_ROLECODE, 0);
                        editor.putInt(Common.SP_LOGGED_USER_ROLE, 0);
                        editor.putInt(Common.SP_LOGGED_HOUSING_ID, 0);
                        editor.commit();

                        Intent intentlg = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intentlg);
                        break;
                    case R.id.action_settings:
                        Intent intent1 = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intent1);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_sendsms:
                        Intent intentsend = new Intent(getApplicationContext(), SMSActivity.class);
                        startActivity(intentsend);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_viewoutstanding:
                        Intent intentindout = new Intent(getApplicationContext(), IndividualOutstandingActivity.class);
                        startActivity(intentindout);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_pmthistory:
                        Intent intent6 = new Intent(getApplicationContext(), UserPaymentHistoryActivity.class);
                        Bundle bundle2 = new Bundle();
                        // Passes the logged-in user's UserID under "userid", so loggeduser must
                        // have been parsed for this item to work.
                        bundle2.putInt("userid", loggeduser.UserID);
                        intent6.putExtras(bundle2);
                        startActivity(intent6);
                        finish();
                        break;
                    case R.id.action_viewotherusers:
                        Intent intentvuser = new Intent(getApplicationContext(), ManageUserListActivity.class);
                        startActivity(intentvuser);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_noticeboard:
                        Intent intentnb = new Intent(getApplicationContext(), NoticeBoardActivity.class);
                        Bundle bundlenb = new Bundle();
                        // The notice board and the complaint list share NoticeBoardActivity and
                        // differ only by the mode string taken from Common.
                        bundlenb.putString("mode", Common.BRD_NOTICE_MODE);
                        intentnb.putExtras(bundlenb);
                        startActivity(intentnb);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_complaintList:
                        Intent intentcl = new Intent(getApplicationContext(), NoticeBoardActivity.class);
                        Bundle bundlecl = new Bundle();
                        bundlecl.putString("mode", Common.BRD_COMPLAINT_MODE);
                        intentcl.putExtras(bundlecl);
                        startActivity(intentcl);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_Pendingcollection:
                        Intent intents = new Intent(getApplicationContext(), PendingPaymentListActivity.class);
                        startActivity(intents);
                        finish();
                        break;
                    case R.id.action_Selfpayments:
                        Intent intent7 = new Intent(getApplicationContext(), SelfPaymentListActivity.class);
                        startActivity(intent7);
                        finish();
                        break;
                    case R.id.action_servicecalls:
                        Intent intentservcall = new Intent(getApplicationContext(), ImportantCallsActivity.class);
                        Bundle bundleservice = new Bundle();
                        // Service calls and emergency calls open the same ImportantCallsActivity,
                        // told apart only by the mode "S" or "E".
                        bundleservice.putString("mode", "S");
                        intentservcall.putExtras(bundleservice);
                        startActivity(intentservcall);
                        finish();
                        break;
                    case R.id.action_emergencycalls:
                        Intent intentems = new Intent(getApplicationContext(), ImportantCallsActivity.class);
                        Bundle bundleems = new Bundle();
                        bundleems.putString("mode", "E");
                        intentems.putExtras(bundleems);
                        startActivity(intentems);
                        finish();
                        break;
                    case R.id.action_viewerfeedback:
                        Intent intentvf = new Intent(getApplicationContext(), ViewerFeedbackActivity.class);
                        startActivity(intentvf);
                        finish();
                        break;
                    case R.id.action_restypelist:
                        Intent intent8 = new Intent(getApplicationContext(), ResTypeListActivity.class);
                        startActivity(intent8);
                        finish();
                        break;
                    case R.id.action_Parkingtypelist:
                        Intent intent9 = new Intent(getApplicationContext(), ParkingSettingsActivity.class);
                        startActivity(intent9);
                        finish();
                        break;
                    case R.id.action_cashinhand:
                        Intent intentcih = new Intent(getApplicationContext(), CashInHandActivity.class);
                        startActivity(intentcih);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_incexpreport:
                        Intent intenetincome = new Intent(getApplicationContext(), IncomeExpReportActivity.class);
                        startActivity(intenetincome);
                        finish();
                        break;
                    case R.id.action_yrlyexpreport:
                        Intent intentyrly = new Intent(getApplicationContext(), YearlyExpenseReportActivity.class);
                        startActivity(intentyrly);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_otherincome:
                        Intent otherincome = new Intent(getApplicationContext(), OtherIncomeActivity.class);
                        startActivity(otherincome);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_contactus:
                        Intent intentcu = new Intent(getApplicationContext(), ContactUsActivity.class);
                        startActivity(intentcu);
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.action_rules:
                        Intent intentbt = new Intent(getApplicationContext(), RulesRegulationsActivity.class);
                        startActivity(intentbt);
                        finish();
                        drawerLayout.closeDrawers();
                        break;
                }
                // Runs after every case, and also for an item id that no case matches, so this
                // activity always closes once any drawer item is tapped.
                finish();
                // Returning false leaves the tapped item unmarked as selected in the drawer.
                return false;
            }
        });

        /* Start->Check Version*/
        try {
            // versionName of this package; any exception is swallowed and leaves currentVersion
            // null.
            currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception ex) {

        }
        // The update check runs asynchronously, so onCreate returns before the Play Store answers.
        ShowAppUpdate();
        /* End->Check Version*/
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's icon with the drawer's open or closed state after the activity's
        // saved state has been restored, which happens after onCreate.
        actionBarDrawerToggle.syncState();
    }

    private void ShowAppUpdate() {
        // The listener is registered before the update info is requested, so install-state changes
        // during a flow started below are delivered. It is unregistered when the status reaches
        // INSTALLED or when the activity is destroyed.
        mAppUpdateManager = AppUpdateManagerFactory.create(this);
        mAppUpdateManager.registerListener(installStateUpdatedListener);
        // getAppUpdateInfo is asynchronous and only a success listener is attached, so a failed
        // lookup does nothing here.
        com.google.android.play.core.tasks.Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                Log.e("MM", "avlity-" + appUpdateInfo.updateAvailability() + "~" + appUpdateInfo.installStatus() + "~" + appUpdateInfo.availableVersionCode());
                // A flexible update is offered only when an update is available and the flexible
                // type is allowed. For example, UPDATE_AVAILABLE with FLEXIBLE not allowed falls
                // through to the checks below.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    Log.e("MM", "UpdateInfo-updateavailable");
                    try {
                        // Shows Play's update UI. Its result arrives in onActivityResult with
                        // RC_APP_UPDATE, and download and install progress goes to
                        // installStateUpdatedListener.
                        mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, RC_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("MM", "up_err-" + e.toString());
                    }
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    Log.e("MM", "UpdateInfo-downloaded");
                } else {
                    Log.e("MM", "UpdateInfo-else none");
                }
            }
        });
    }

    /**
     * Registered in ShowAppUpdate. Of the install states it acts only on INSTALLED, where it
     * removes itself so it receives no further events.
     */
    InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            // A DOWNLOADED state is received but takes no action in this branch.
            if (state.installStatus() == InstallStatus.DOWNLOADED) {

            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                if (mAppUpdateManager != null) {
                    mAppUpdateManager.unregisterListener(installStateUpdatedListener);
                }

            }
        }
    };

    /**
     * The snackbar is indefinite, so it stays until the user acts. Its Install action calls
     * completeUpdate, which installs a flexible update that has already downloaded.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(android.R.id.content).getRootView(),
                        "New app is ready!",
                        Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("Install", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a manager that ShowAppUpdate has not yet created.
                if (mAppUpdateManager != null) {
                    mAppUpdateManager.completeUpdate();
                }
            }
        });

        snackbar.setActionTextColor(getResources().getColor(R.color.background));
        snackbar.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the update flow's request code is handled. Any result other than RESULT_OK,
        // including the user cancelling, shows "not updated".
        if (requestCode == RC_APP_UPDATE) {
            // handle callbacks
            if (resultCode != RESULT_OK) {
                Toast.makeText(getApplicationContext(), "not updated", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "update success", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies drawer visibility in three cases: a lapsed subscription hides nearly every item;
     * otherwise role code 4 gets the member menu and role code 1 the admin menu. Any other role
     * code leaves the menu as inflated from the layout. Items that no branch touches, such as the
     * dashboard and logout, keep their layout visibility in every case.
     */
    private void EnableDisableMenu(NavigationView navigationView) {
        if (!loggeduser.subscriptionover) {
            int rolecode = sp.getInt(Common.SP_LOGGED_USER_ROLECODE, 0);
            Log.d("MM", "Role - " + rolecode);
            if (rolecode == 4) {
                Menu nav_Menu = navigationView.getMenu();
                nav_Menu.findItem(R.id.action_settings).setVisible(false);
                nav_Menu.findItem(R.id.action_manageuser).setVisible(false);
                nav_Menu.findItem(R.id.action_collection).setVisible(false);
                nav_Menu.findItem(R.id.action_expense).setVisible(false);
                nav_Menu.findItem(R.id.action_cashinhand).setVisible(false);
                nav_Menu.findItem(R.id.action_fundmanagement).setVisible(false);
                // Member report items follow the residence type's flags. The payment report and
                // the payment detail report both follow AllowPmtRpt, so a type with it true shows
                // both and one with it false hides both.
                nav_Menu.findItem(R.id.action_outreport).setVisible(loggedrtype.AllowOutRpt);
                nav_Menu.findItem(R.id.action_pmtreport).setVisible(loggedrtype.AllowPmtRpt);
                nav_Menu.findItem(R.id.action_pmtdtlreport).setVisible(loggedrtype.AllowPmtRpt);
                nav_Menu.findItem(R.id.action_expreport).setVisible(loggedrtype.AllowExpRpt);
                nav_Menu.findItem(R.id.action_vouchers).setVisible(false);
                nav_Menu.findItem(R.id.action_incexpreport).setVisible(loggedrtype.AllowIncExpRpt);
                nav_Menu.findItem(R.id.action_yrlyexpreport).setVisible(loggedrtype.AllowYrlyRpt);

                nav_Menu.findItem(R.id.action_sendsms).setVisible(false);
                // Member-only items: own outstanding, payment history, other users' list, profile,
                // rules and paying outstanding dues.
                nav_Menu.findItem(R.id.action_viewoutstanding).setVisible(true);

                nav_Menu.findItem(R.id.action_pmthistory).setVisible(true);
                nav_Menu.findItem(R.id.action_viewotherusers).setVisible(true);
                nav_Menu.findItem(R.id.action_Pendingcollection).setVisible(false);
                nav_Menu.findItem(R.id.action_Selfpayments).setVisible(false);
                nav_Menu.findItem(R.id.action_servicecalls).setVisible(true);
                nav_Menu.findItem(R.id.action_restypelist).setVisible(false);
                nav_Menu.findItem(R.id.action_Parkingtypelist).setVisible(false);
                nav_Menu.findItem(R.id.action_otherincome).setVisible(false);
                nav_Menu.findItem(R.id.action_myprofile).setVisible(true);
                nav_Menu.findItem(R.id.action_rules).setVisible(true);
                nav_Menu.findItem(R.id.action_contactus).setVisible(true);
                nav_Menu.findItem(R.id.action_payoutstanding).setVisible(true);

            } else if (rolecode == 1) {
                // The admin menu shows the management and collection items and hides the
                // member-only views. Income-expense, yearly expense and other income are not set
                // here, so they keep their layout visibility.
                Menu nav_Menu = navigationView.getMenu();
                nav_Menu.findItem(R.id.action_settings).setVisible(true);
                nav_Menu.findItem(R.id.action_manageuser).setVisible(true);
                nav_Menu.findItem(R.id.action_collection).setVisible(true);
                nav_Menu.findItem(R.id.action_expense).setVisible(true);
                nav_Menu.findItem(R.id.action_cashinhand).setVisible(true);
                nav_Menu.findItem(R.id.action_fundmanagement).setVisible(true);
                nav_Menu.findItem(R.id.action_outreport).setVisible(true);
                nav_Menu.findItem(R.id.action_pmtreport).setVisible(true);
                nav_Menu.findItem(R.id.action_vouchers).setVisible(true);
                nav_Menu.findItem(R.id.action_pmtdtlreport).setVisible(true);
                nav_Menu.findItem(R.id.action_expreport).setVisible(true);

                nav_Menu.findItem(R.id.action_sendsms).setVisible(true);
                nav_Menu.findItem(R.id.action_viewoutstanding).setVisible(false);
                nav_Menu.findItem(R.id.action_pmthistory).setVisible(false);
                nav_Menu.findItem(R.id.action_viewotherusers).setVisible(false);

                nav_Menu.findItem(R.id.action_Pendingcollection).setVisible(true);
                nav_Menu.findItem(R.id.action_Selfpayments).setVisible(true);
                nav_Menu.findItem(R.id.action_servicecalls).setVisible(true);

                nav_Menu.findItem(R.id.action_restypelist).setVisible(true);
                nav_Menu.findItem(R.id.action_Parkingtypelist).setVisible(true);
                nav_Menu.findItem(R.id.action_myprofile).setVisible(false);
                nav_Menu.findItem(R.id.action_rules).setVisible(false);
                nav_Menu.findItem(R.id.action_contactus).setVisible(true);
                nav_Menu.findItem(R.id.action_payoutstanding).setVisible(false);
            }

        } else {
            // With the subscription over, every listed item is hidden, including the notice board,
            // complaints, emergency calls and feedback that neither role branch changes.
            Log.d("MM ", "role else menu");
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.action_settings).setVisible(false);
            nav_Menu.findItem(R.id.action_manageuser).setVisible(false);
            nav_Menu.findItem(R.id.action_collection).setVisible(false);
            nav_Menu.findItem(R.id.action_expense).setVisible(false);
            nav_Menu.findItem(R.id.action_cashinhand).setVisible(false);
            nav_Menu.findItem(R.id.action_fundmanagement).setVisible(false);
            nav_Menu.findItem(R.id.action_outreport).setVisible(false);
            nav_Menu.findItem(R.id.action_pmtreport).setVisible(false);
            nav_Menu.findItem(R.id.action_vouchers).setVisible(false);
            nav_Menu.findItem(R.id.action_pmtdtlreport).setVisible(false);
            nav_Menu.findItem(R.id.action_expreport).setVisible(false);

            nav_Menu.findItem(R.id.action_sendsms).setVisible(false);
            nav_Menu.findItem(R.id.action_viewoutstanding).setVisible(false);
            nav_Menu.findItem(R.id.action_pmthistory).setVisible(false);
            nav_Menu.findItem(R.id.action_viewotherusers).setVisible(false);
            nav_Menu.findItem(R.id.action_noticeboard).setVisible(false);
            nav_Menu.findItem(R.id.action_complaintList).setVisible(false);

            nav_Menu.findItem(R.id.action_Pendingcollection).setVisible(false);
            nav_Menu.findItem(R.id.action_Selfpayments).setVisible(false);
            nav_Menu.findItem(R.id.action_servicecalls).setVisible(false);
            nav_Menu.findItem(R.id.action_emergencycalls).setVisible(false);

            nav_Menu.findItem(R.id.action_restypelist).setVisible(false);
            nav_Menu.findItem(R.id.action_Parkingtypelist).setVisible(false);
            nav_Menu.findItem(R.id.action_viewerfeedback).setVisible(false);
            nav_Menu.findItem(R.id.action_incexpreport).setVisible(false);
            nav_Menu.findItem(R.id.action_yrlyexpreport).setVisible(false);
            nav_Menu.findItem(R.id.action_otherincome).setVisible(false);

            nav_Menu.findItem(R.id.action_myprofile).setVisible(false);
            nav_Menu.findItem(R.id.action_rules).setVisible(false);
            nav_Menu.findItem(R.id.action_contactus).setVisible(false);
            nav_Menu.findItem(R.id.action_payoutstanding).setVisible(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w("MainActivity", "onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // A task that ends after this finds its dialog already closed, so its dismiss does nothing.
        if (comPDialog != null && comPDialog.isShowing()) comPDialog.dismiss();
        // Removes the install-state listener if the update check ran, so no install-state event
        // reaches this activity after it is destroyed.
        if (mAppUpdateManager != null) {
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        }
        super.onDestroy();
    }

    /**
     * Wraps the icon with DrawableCompat so the tint also applies on platform versions without
     * native drawable tinting, then sets the wrapped drawable as the item's icon.
     */
    public static void tintMenuIcon(Context context, MenuItem item, int color) {
        final Drawable normalDrawable = item.getIcon();
        final Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
        DrawableCompat.setTint(wrapDrawable, color);

        item.setIcon(wrapDrawable);
    }

    /**
     * Returns true only when there is an active network that is both available and connected, of
     * any type despite the local variable's name. No active network gives false, and any exception
     * is logged and also yields false.
     */
    public final boolean isInternetOn() {
        boolean haveConnectedWifi = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                haveConnectedWifi = true;

            }
            return haveConnectedWifi;
        } catch (Exception ex) {
            Log.e("Connectivity Exception", ex.getMessage());
        }

        return false;
    }

    /**
     * This asks only for the permissions not yet granted, all in one request, because the system
     * shows one request at a time.
     */
    private void askForPermissions(String[] permissions, Integer requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When nothing is missing no request is made, so no permission result is delivered for
        // this request code.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    // Reads the published version from the Play Store page and offers an update dialog
    public class GetVersionCode extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {

            // Stays empty if both fetches fail before assigning it, and onPostExecute then skips
            // the comparison.
            String newVersion = "";

            try {
                Log.e("MM", "pkg-" + getApplicationContext().getPackageName());
                String appurl = String.format("https://play.google.com/store/apps/details?id=com.cyrinix.book.housingapp&hl=en");
                Log.e("MM", "appurl-" + appurl);
                // Fetches the store page with a 30-second timeout (30000 ms), a desktop browser
                // user agent and a referrer.
                org.jsoup.nodes.Document document = Jsoup.connect(appurl)
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                Log.e("MM", "docele-" + document.getAllElements().outerHtml());

                if (document != null) {

                    // First pass: for each element whose own text contains "Current Version",
                    // every sibling's text is assigned in turn, so the last sibling wins. For
                    // example, siblings with texts A then B leave B.
                    Elements element = document.getElementsContainingOwnText("Current Version");

                    for (Element ele : element) {
                        if (ele.siblingElements() != null) {

                            Elements sibElemets = ele.siblingElements();
                            for (Element sibElemet : sibElemets) {

                                Log.e("MM", "element-" + sibElemet.text());
                                newVersion = sibElemet.text().toString();
                            }
                        }
                    }
                }

                // The second pass fetches the page again and overwrites the first result with the
                // own text of the eighth element matching the selector (index 7). With fewer than
                // eight matches the get throws, the catch logs it, and the first pass's value is
                // kept.
                newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=com.cyrinix.book.housingapp&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select(".hAyfc .htlgb")
                        .get(7)
                        .ownText();

                Log.e("MM", "new ver-" + newVersion);

            } catch (Exception ex) {

                Log.e("MM", "vererr-" + ex.toString());
            }

            return newVersion;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Runs on the UI thread with the string returned by doInBackground.
                Log.e("update", "Current version " + currentVersion + "playstore version " + s);

                // The dialog appears only when a version string came back and the installed
                // version parses lower as a float. Installed "1.5" and store "1.6" compare as 1.5
                // < 1.6 and show it. A null currentVersion or an unparsable string throws into the
                // catch below, and no dialog appears.
                if (s != null && !s.isEmpty()) {
                    if (Float.valueOf(currentVersion) < Float.valueOf(s)) {
                        View vw = commoninflater.inflate(R.layout.layout_appupdate, null);
                        Button btnnothanks = (Button) vw.findViewById(R.id.btnvernothanks);
                        btnnothanks.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // alertDialog is assigned below before show(), so it is set by the
                                // time this button can be clicked.
                                alertDialog.dismiss();
                            }
                        });

                        Button btnupdate = (Button) vw.findViewById(R.id.btnverupdate);
                        btnupdate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the store listing through the market: scheme. NO_HISTORY
                                // keeps the store screen out of the back stack, and NEW_DOCUMENT
                                // with MULTIPLE_TASK launches it in a separate task.
                                final String appPackageName = "com.cyrinix.book.housingapp";
                                Intent viewIntent =
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + appPackageName));
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(viewIntent);
                            }
                        });

                        AlertDialog.Builder alertd = new AlertDialog.Builder(MainActivity.this);
                        alertd.setView(vw);
                        alertDialog = alertd.create();
                        alertDialog.show();
                        // Stretches the dialog window to the full width, with its height fitting
                        // the content; the window exists once show() has run.
                        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    }

                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Uses reflection to find a static field of Typeface with the given name, makes it accessible
     * and sets it to the asset font, with a null target because the field is static. Typefaces
     * requested through that field afterwards get the custom font. A missing field or asset
     * throws, and the exception is logged and ignored.
     */
    public void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.d("MM", e.toString());
            Log.d("MM", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }
}
