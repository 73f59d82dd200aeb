/*
 * Drives sign-up, log-in, password recovery and change, and subscription expiry through the real
 * screens, and checks both what they show and the rows SocietyService stored in its housings,
 * users and outbox tables. Each test seeds its own society and users with AppTestBase helpers,
 * then clicks through the screens; next starts each screen only after the app asks for it, so
 * screens open in the order the app launches them. Codes, passwords and links the app sends are
 * read back from the outbox table, so a test can type exactly what a user would have received.
 */
package com.cyrinix.book.housingapp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import societyservice.Dues;
import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccessTest extends AppTestBase {

    /** Waits for the latest alert dialog to be one holding the view id (e.g. the OTP box or the message); returns its views. */
    private View dialogWith(int id) {
        // waitFor idles the main looper on each pass, so the dialog gets the chance to appear, and
        // the test fails after 10 s if it never does. Waiting for a dialog that holds this id, not
        // just any dialog, keeps an earlier dialog (such as the OTP box) from being returned when
        // the test expects the alert that follows it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
        // The decor view lets callers find, type into and click any view inside the dialog.
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /**
     * Only the admin's mobile and e-mail vary, so a second call with the same pair goes through
     * the duplicate checks. The result of pressing Register arrives later, as a dialog, so callers
     * wait for it with dialogWith.
     */
    private RegisterActivity signUp(String mobile, String email) {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.btnsignup).performClick();
        RegisterActivity r = next(RegisterActivity.class);
        type(r, R.id.reghousingname, "Lake View");
        type(r, R.id.regaddress, "5 Lake Road");
        type(r, R.id.regcity, "Pune");
        type(r, R.id.regpincode, "411002");
        type(r, R.id.regtotflat, "24");
        type(r, R.id.regadminname, "Ravi Shah");
        type(r, R.id.regadminmobile, mobile);
        type(r, R.id.regadminemail, email);
        r.findViewById(R.id.btnregister).performClick();
        return r;
    }

    /**
     * kind is "OTP", "EMAIL" or "SMS"; tests take get(0) as the first message sent to that
     * address.
     */
    private List<Store.Row> outbox(String kind, String to) {
        return service.store.where("outbox", o -> o.str("kind").equals(kind) && o.str("to").equals(to));
    }

    /**
     * The app keeps its log-in state here, under the Common.SP_* keys.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerAHousingSociety() throws Exception {
        signUp("9811111111", "ravi@mail.test");
        View otp = dialogWith(R.id.eteditvalue);
        // Removing every non-digit leaves only the code from the message.
        String sent = outbox("OTP", "9811111111").get(0).str("text").replaceAll("\\D", "");
        // This always picks a code that differs from the one sent: 222222 when the sent code is
        // 111111, otherwise 111111.
        type(otp, R.id.eteditvalue, sent.equals("111111") ? "222222" : "111111");
        otp.findViewById(R.id.btneditsave).performClick();
        assertEquals("OTP does not match", text(otp, R.id.ednmmsgtop));
        assertTrue(service.store.table("housings").isEmpty());

        // After a resend the outbox holds two OTPs, yet the test then types the first code and
        // expects it to still be accepted.
        otp.findViewById(R.id.ednresend).performClick();
        waitFor(() -> text(otp, R.id.ednmmsgtop).equals("The code has been resent"));
        assertEquals(2, outbox("OTP", "9811111111").size());
        type(otp, R.id.eteditvalue, sent);
        otp.findViewById(R.id.btneditsave).performClick();
        View done = dialogWith(R.id.tvalert);
        assertTrue(text(done, R.id.tvalert).startsWith("Just one step left"));
        done.findViewById(R.id.btnalertok).performClick();
        LoginActivity login = next(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.linregmsg).getVisibility());

        Store.Row h = service.store.first("housings", r -> r.str("HousingName").equals("Lake View"));
        // The new society's trial expiry is expected 30 days after today.
        Calendar exp = Dues.today();
        exp.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(Dues.iso(exp), h.str("ExpDate"));
        assertFalse(h.bool("Verified"));
        Store.Row admin = service.store.first("users", r -> r.str("Mobile").equals("9811111111"));
        assertEquals(h.integer("id"), admin.integer("housingid"));
        assertEquals(1, admin.integer("RoleCode"));

        // The same mobile and e-mail, before the e-mail is verified, gets the pending-verification
        // alert and not a second OTP dialog.
        signUp("9811111111", "ravi@mail.test");
        assertTrue(text(dialogWith(R.id.tvalert), R.id.tvalert).contains("'ravi@mail.test' verification is pending"));

        // Group 1 captures the mailed password and group 2 the verification link; opening that
        // link on the local service verifies the e-mail, after which logging in with the mailed
        // password must work.
        Matcher m = Pattern.compile("password (\\S+) .*(https://\\S+)").matcher(outbox("EMAIL", "ravi@mail.test").get(0).str("text"));
        assertTrue(m.find());
        try (InputStream in = new URL(m.group(2)).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("E-mail verified"));
        }
        assertEquals("Lake View", login(admin.str("Mobile"), m.group(1)).loggeduser.HousingName);
    }

    @Test
    public void registrationIsRefusedForDetailsAlreadyInUse() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        // This mobile is new, but the e-mail equals the existing user's, because user() sets Email
        // to mobile + "@mail.test"; that is enough for the registration to be refused.
        signUp("9800000099", "9800000001@mail.test");
        assertEquals("Duplicate mobile / Email not allowed.", text(dialogWith(R.id.tvalert), R.id.tvalert));

        // With the society's plan expired, a known mobile still gets the "already registered"
        // alert.
        h.put("ExpDate", "2020-01-31");
        signUp("9800000001", "new@mail.test");
        assertTrue(text(dialogWith(R.id.tvalert), R.id.tvalert).startsWith("You are already registered with this Mobile number. Please login"));
        // Neither refused registration may send an OTP.
        assertTrue(service.store.where("outbox", o -> o.str("kind").equals("OTP")).isEmpty());
    }

    @Test
    public void logInStoresTheUserAndOpensFromItNextTime() {
        Store.Row h = society("Green Park");
        Store.Row u = user(h, "Asha Rao", "9800000001", "secret", 1);
        // The test expects log-in to copy this stored device token onto the user's row.
        prefs().edit().putString(Common.DEVICE_TOKEN, "tok-1").commit();
        DashboardActivity d = login("9800000001", "secret");
        assertEquals(h.integer("id"), prefs().getInt(Common.SP_LOGGED_HOUSING_ID, 0));
        assertEquals(1, prefs().getInt(Common.SP_LOGGED_USER_ROLECODE, 0));
        assertEquals(u.integer("id"), d.loggeduser.UserID);
        assertEquals("tok-1", u.str("Token"));

        // Logged-in state is now in prefs, so LoginActivity opens the dashboard without any input.
        start(LoginActivity.class);
        assertFalse(next(DashboardActivity.class).loggeduser.subscriptionover);
    }

    @Test
    public void logInIsRefusedForAWrongPasswordOrAnUnverifiedSociety() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        LoginActivity a = start(LoginActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.linregmsg).getVisibility());   // shown only after a registration
        type(a, R.id.etloginMobile, "9800000001");
        type(a, R.id.etloginPwd, "wrong");
        a.findViewById(R.id.btnlogin).performClick();
        waitFor(() -> "Could not find user".equals(ShadowToast.getTextOfLatestToast()));

        // Editing the stored row directly makes the society unverified for the next log-in
        // attempt.
        h.put("Verified", false);
        type(a, R.id.etloginPwd, "secret");
        a.findViewById(R.id.btnlogin).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not verified"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A refused log-in leaves the logged-user key empty, so the next start does not skip the
        // log-in screen.
        assertEquals("", prefs().getString(Common.SP_LOGGED_USER, ""));
    }

    /**
     * Both a known and an unknown number end back on LoginActivity; only the toast differs.
     */
    private void forgotPassword(String mobile) {
        start(LoginActivity.class).findViewById(R.id.btnforgotpwd).performClick();
        ForgotPasswordActivity f = next(ForgotPasswordActivity.class);
        type(f, R.id.etforgotemailmob, mobile);
        f.findViewById(R.id.btnforgotsubmit).performClick();
        next(LoginActivity.class);
    }

    @Test
    public void forgotPasswordSendsItToTheUsersMobile() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 4);
        forgotPassword("9899999999");
        assertEquals("No user found with this email or mobile", ShadowToast.getTextOfLatestToast());
        assertTrue(service.store.table("outbox").isEmpty());

        forgotPassword("9800000001");
        assertEquals("Password sent to your registered mobile", ShadowToast.getTextOfLatestToast());
        assertTrue(outbox("SMS", "9800000001").get(0).str("text").endsWith("secret"));
    }

    @Test
    public void changePasswordFromMyProfile() {
        Store.Row h = society("Green Park");
        Store.Row u = user(h, "Asha Rao", "9800000001", "secret", 4);
        // The password change is reached through the drawer's My Profile item, after a log-in.
        MyProfileActivity p = drawer(login("9800000001", "secret"), R.id.action_myprofile, MyProfileActivity.class);
        p.findViewById(R.id.tvUserChangePwd).performClick();
        ChangePasswordActivity c = next(ChangePasswordActivity.class);
        type(c, R.id.etcpoldpwd, "guess");
        type(c, R.id.etcpnewpwd, "n3w");
        type(c, R.id.etcpconfirmpwd, "n3w");
        c.findViewById(R.id.btncpsave).performClick();
        waitFor(() -> "Old password does not match".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong old password must leave the stored password unchanged.
        assertEquals("secret", u.str("Pwd"));

        type(c, R.id.etcpoldpwd, "secret");
        c.findViewById(R.id.btncpsave).performClick();
        next(MyProfileActivity.class);
        assertEquals("Password Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("n3w", u.str("Pwd"));
    }

    @Test
    public void anExpiredSocietyReachesPlanOver() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        Calendar yesterday = Dues.today();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // An expiry date of yesterday makes the dashboard hand over to PlanOverActivity.
        h.put("ExpDate", Dues.iso(yesterday));
        login("9800000001", "secret");
        PlanOverActivity p = next(PlanOverActivity.class);
        assertEquals("Your trial has expired.", text(p, R.id.tv_plan_msg));
    }

    @Test
    public void expiryRunsThroughItsLastDayAndIsCheckedAgainOnReopening() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 4);
        // An expiry date of today still counts as active, so the plan runs through its last day.
        h.put("ExpDate", Dues.iso(Dues.today()));
        assertFalse(login("9800000001", "secret").loggeduser.subscriptionover);

        Calendar yesterday = Dues.today();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        h.put("ExpDate", Dues.iso(yesterday));
        // Reopening with the stored log-in passes through DashboardActivity, which repeats the
        // expiry check and opens PlanOverActivity.
        start(LoginActivity.class);
        next(DashboardActivity.class);
        PlanOverActivity p = next(PlanOverActivity.class);
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_plan_msgsub).getVisibility());
    }
}
