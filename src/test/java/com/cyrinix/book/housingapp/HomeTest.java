/*
 * Drives the dashboard and its navigation drawer under Robolectric, with data seeded into the
 * service store. Each test creates a society and users through the base-class helpers and inserts
 * rows straight into `service.store` before logging in, because the screens only show what they
 * fetch from that store. The tests check which drawer items each role sees and that each one opens
 * a screen. They also check the single permission request, the dashboard totals, profile saving
 * with its failure paths, contact and feedback, and the building screens. `visibleItems` turns the
 * drawer menu into resource names so the role checks can compare plain strings.
 */
package com.cyrinix.book.housingapp;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import societyservice.Dues;
import societyservice.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /**
     * Collects the resource entry names, such as "action_settings", of the drawer items that are
     * currently visible. Hidden items are skipped, so the result reflects the logged-in role.
     */
    private List<String> visibleItems(MainActivity a) {
        Menu m = ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).isVisible()) out.add(a.getResources().getResourceEntryName(m.getItem(i).getItemId()));
        }
        return out;
    }

    /**
     * Role code 1 is the admin user here and role code 4 is the member, as the assertions that
     * follow show.
     */
    @Test
    public void theDrawerFollowsTheRoleAndEachItemOpensItsScreen() {
        Store.Row h = society("Lake View");
        user(h, "Admin", "9811111111", "pw", 1);
        DashboardActivity admin = login("9811111111", "pw");
        List<String> items = visibleItems(admin);
        assertTrue(items.contains("action_settings"));
        assertTrue(items.contains("action_sendsms"));
        assertFalse(items.contains("action_payoutstanding"));
        Menu m = ((NavigationView) admin.findViewById(R.id.navigation_view)).getMenu();
        for (String item : items) {
            // Logout is left out of the loop because it ends the session and would break the
            // clicks that follow; it is tested on its own after the loop.
            if (item.equals("action_logout")) continue;
            // `getIdentifier` maps the collected entry name back to the numeric menu id that
            // `performIdentifierAction` needs.
            m.performIdentifierAction(admin.getResources().getIdentifier(item, "id", admin.getPackageName()), 0);
            // `getNextStartedActivity` removes the intent it returns from the queue, so each item
            // is checked only against the screen it opened.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(item + " opens nothing", started != null);
        }
        m.performIdentifierAction(R.id.action_logout, 0);
        next(LoginActivity.class);
        // The default "x" tells a missing key apart from the empty string that logout stores, so
        // the check proves the value was cleared rather than never set.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(admin).getString(Common.SP_LOGGED_USER, "x"));

        user(h, "Member", "9811111112", "pw", 4);
        DashboardActivity member = login("9811111112", "pw");
        items = visibleItems(member);
        assertTrue(items.contains("action_payoutstanding"));
        assertTrue(items.contains("action_viewoutstanding"));
        assertFalse(items.contains("action_settings"));
        assertFalse(items.contains("action_pmtreport"));   // its residence type doesn't allow it
    }

    @Test
    public void theFirstScreenAsksForEveryMissingPermissionInOneRequest() {
        Store.Row h = society("Lake View");
        user(h, "Admin", "9811111111", "pw", 1);
        // Both permissions start out denied, so the dashboard has two permissions to request when
        // it opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        DashboardActivity admin = login("9811111111", "pw");
        // the system shows one request at a time, so asking for each in turn would drop all but one
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA},
                shadowOf(admin).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void adminDashboardShowsTheBalanceAndDuesFromTheStoredData() {
        Store.Row h = society("Lake View");
        // `with` changes the stored society row itself, so the dashboard that loads later sees
        // these opening balances.
        h.with("OpeningCash", 1000).with("OpeningBank", 500);
        user(h, "Admin", "9822222221", "pw", 1);
        Store.Row rt = service.store.insert("restypes", new Store.Row().with("housingid", h.integer("id"))
                .with("ResidenceTypeName", "2BHK").with("ChargeType", "fixed").with("FlatCharge", 1000));
        Store.Row m = user(h, "Ravi", "9822222222", "pw", 4).with("ResidenceTypeID", rt.integer("id"));
        service.store.insert("payments", new Store.Row().with("housingid", h.integer("id")).with("userid", m.integer("id"))
                .with("amount", 800).with("PaidOn", Dues.iso(Dues.today())).with("pmode", 1).with("status", "cleared")
                .with("lines", java.util.Collections.singletonList(new Store.Row().with("desc", "Flat").with("amt", 800))));
        service.store.insert("expenses", new Store.Row().with("housingid", h.integer("id")).with("amount", 300)
                .with("ExpDate", Dues.iso(Dues.today())).with("paymenttype", "Cash"));
        DashboardActivity d = login("9822222221", "pw");
        TextView fund = d.findViewById(R.id.tvdashtotfund);
        // The fund text only holds a "." once the formatted amount has arrived, so this waits for
        // the load to finish before asserting.
        waitFor(() -> fund.getText().toString().contains("."));
        assertEquals("Rs 2000.00", fund.getText().toString());        // 1000 + 500 + 800 - 300
        // three months charged at 1000 (the society started two months back), 800 paid
        assertEquals("Rs 2200.00", ((TextView) d.findViewById(R.id.tvdashtotouts)).getText().toString());
        LinearLayout paid = d.findViewById(R.id.linpaiduserview);
        // More than one child means at least one paid member row appears below the first child.
        assertTrue(paid.getChildCount() > 1);
    }

    @Test
    public void memberDashboardShowsBalancesAndNotices() {
        Store.Row h = society("Lake View");
        h.with("OpeningCash", 700).with("PublishedFY", "2025-2026");
        user(h, "Meena", "9833333331", "pw", 4);
        service.store.insert("notices", new Store.Row().with("housingid", h.integer("id")).with("Title", "Water cut")
                .with("Message", "Tuesday").with("NoticeDate", Dues.iso(Dues.today())));
        DashboardActivity d = login("9833333331", "pw");
        TextView cash = d.findViewById(R.id.tvdashdues_user);
        waitFor(() -> "2025-2026".equals(PreferenceManager.getDefaultSharedPreferences(d).getString(Common.SP_ALLOW_FY, "")));
        // The member's balance shows the society's opening cash of 700, with the currency string
        // put in front.
        assertEquals(d.getString(R.string.currency) + "700.00", cash.getText().toString());
    }

    @Test
    public void profileChangesShowAtTheNextLogIn() {
        Store.Row h = society("Lake View");
        user(h, "Meena", "9844444441", "pw", 4);
        user(h, "Other", "9844444442", "pw", 4);
        DashboardActivity d = login("9844444441", "pw");
        MyProfileActivity p = drawer(d, R.id.action_myprofile, MyProfileActivity.class);
        ((EditText) p.findViewById(R.id.etprname)).setText(" ");
        p.findViewById(R.id.btnprupdate).performClick();
        assertEquals("Fill all mandatory fields", ShadowToast.getTextOfLatestToast());
        ((EditText) p.findViewById(R.id.etprname)).setText("Meena");
        String url = Common.URL;
        Common.URL = "https://localhost:1/appservice.asmx";   // the service can't be reached
        p.findViewById(R.id.btnprupdate).performClick();
        waitFor(() -> "Could not save. Try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save starts no new activity, which leaves the form open for another try.
        assertNull(shadowOf(p).getNextStartedActivity());          // the form stays for another try
        // The URL is restored so the later saves in this test reach the service again.
        Common.URL = url;
        ((EditText) p.findViewById(R.id.etprmobile)).setText("9844444442");     // another member's mobile
        p.findViewById(R.id.btnprupdate).performClick();
        // A duplicate mobile sends the user back to the dashboard with a warning instead of
        // saving.
        DashboardActivity d2 = next(DashboardActivity.class);
        assertTrue(ShadowToast.showedToast("Duplicate Mobile. Not updated!"));
        assertFalse(ShadowToast.showedToast("Saved"));
        p = drawer(d2, R.id.action_myprofile, MyProfileActivity.class);
        ((EditText) p.findViewById(R.id.etprname)).setText("Meena Iyer");
        p.findViewById(R.id.btnprupdate).performClick();
        next(DashboardActivity.class);
        // The mobile is still the original after the rejected attempt, while the later rename was
        // stored.
        assertEquals("9844444441", service.store.first("users", r -> r.str("Name").equals("Meena Iyer")).str("Mobile"));
        DashboardActivity again = login("9844444441", "pw");
        // The new name only shows after logging in again, which the test name describes.
        assertEquals("Meena Iyer", ((TextView) again.findViewById(R.id.tvppuname)).getText().toString());
    }

    @Test
    public void contactUsAndFeedback() {
        // The company row holds the contact details that the contact screen loads.
        service.store.insert("company", new Store.Row().with("email", "help@society.test").with("website", "society.test").with("phone", "020-1234"));
        Store.Row h = society("Lake View");
        user(h, "Admin", "9855555551", "pw", 1);
        DashboardActivity d = login("9855555551", "pw");
        ContactUsActivity c = drawer(d, R.id.action_contactus, ContactUsActivity.class);
        TextView email = c.findViewById(R.id.tv_contact_email);
        waitFor(() -> email.getText().toString().equals("help@society.test"));
        c.findViewById(R.id.btn_contact_goto_feedback).performClick();
        ViewerFeedbackActivity f = next(ViewerFeedbackActivity.class);
        f.findViewById(R.id.btnfeedbacksave).performClick();          // empty: refused by the screen
        assertTrue(service.store.table("feedback").isEmpty());
        ((EditText) f.findViewById(R.id.etfeedback)).setText("Lift is slow");
        f.findViewById(R.id.btnfeedbacksave).performClick();
        // The save is asynchronous, so the test waits for the feedback row to be written before
        // reading it.
        waitFor(() -> !service.store.table("feedback").isEmpty());
        assertEquals("Lift is slow", service.store.table("feedback").get(0).str("Message"));
    }

    @Test
    public void myBuildingLeadsToTheBankDetailsAndTheRules() throws Exception {
        Store.Row h = society("Lake View");
        user(h, "Meena", "9866666661", "pw", 4);
        service.store.insert("gateways", new Store.Row().with("housingid", h.integer("id")).with("AccountName", "Lake View CHS")
                .with("AccountId", "001122").with("BankName", "State Bank").with("IFSCCode", "SBIN0001").with("UPIAccId", "lakeview@upi")
                .with("WalletAccId", "").with("UPIActive", true).with("WalletActive", false).with("NetbankingActive", true));
        // A one-byte file named after the society id goes into the upload folder, so the rules
        // screen has a stored file to find. The test then waits for the rules layout to become
        // visible.
        java.nio.file.Files.write(service.store.upload("rules_" + h.integer("id") + ".png").toPath(), new byte[]{1});
        DashboardActivity d = login("9866666661", "pw");
        // This waits until the dashboard has built its icon buttons before clicking one.
        waitFor(() -> d.findViewById(R.id.btndashicon_mybuilding) != null);
        d.findViewById(R.id.btndashicon_mybuilding).performClick();
        MyBuildingActivity b = next(MyBuildingActivity.class);
        b.findViewById(R.id.btnbankdetails).performClick();
        BuldingBankActivity bank = next(BuldingBankActivity.class);
        TextView upi = bank.findViewById(R.id.tv_build_upi);
        waitFor(() -> upi.getText().toString().equals("lakeview@upi"));
        assertEquals("SBIN0001", ((TextView) bank.findViewById(R.id.tv_build_ifsc)).getText().toString());
        // Pressing back is expected to return to `MyBuildingActivity`, which `next` confirms
        // before the rules button is clicked.
        bank.onBackPressed();
        b = next(MyBuildingActivity.class);
        b.findViewById(R.id.btnrules).performClick();
        RulesRegulationsActivity rules = next(RulesRegulationsActivity.class);
        waitFor(() -> rules.findViewById(R.id.lin_rules_layout).getVisibility() == android.view.View.VISIBLE);
        rules.onBackPressed();
        next(MyBuildingActivity.class);
    }
}
