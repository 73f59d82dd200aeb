/*
 * Exercises member management through `ManageUserListActivity` and `ManageUserActivity` against
 * the in-process service store. It covers sending log-ins by SMS and charging one credit per
 * message, and adding a member with a photo, vehicles and an opening outstanding. It also covers
 * editing, renaming and deleting, validation refusals, the plan's member limit, and the read-only
 * view a member gets. The `h` field holds the current test's society; `restype` and
 * `openingAsOfThisMonth` read it, so each test assigns `h` before calling them. Navigation helpers
 * click a view and wait for the next screen, and `listed` waits for the list data before any row
 * is used.
 */
package com.cyrinix.book.housingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import societyservice.Dues;
import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MembersTest extends AppTestBase {

    /**
     * The society for the running test; it is reset at the start of every test that uses it.
     */
    Store.Row h;

    private ManageUserListActivity memberList(String mobile, String pwd) {
        // Logs in, opens the manage-members screen from the drawer and waits until it has loaded.
        return listed(drawer(login(mobile, pwd), R.id.action_manageuser, ManageUserListActivity.class));
    }

    /** Waits for the member list and the SMS balance to be loaded. */
    private ManageUserListActivity listed(ManageUserListActivity list) {
        // The wait ends once there is at least one row below the header and an SMS count has
        // arrived. The sum of available and used credits stays positive even when the balance is
        // 0, provided some credits have been used.
        waitFor(() -> list.linearLayout.getChildCount() > 1 && list.avlsms + list.usesms > 0);
        return list;
    }

    /** The list row (after the header) whose name is shown as name. */
    private View row(ManageUserListActivity list, String name) {
        // Starts at index 1 because child 0 is the header row.
        for (int i = 1; i < list.linearLayout.getChildCount(); i++) {
            View v = list.linearLayout.getChildAt(i);
            if (((TextView) v.findViewById(R.id.listtv1)).getText().toString().equals(name)) return v;
        }
        return null;
    }

    /** Clicks v and returns the intent it starts (any, e.g. the camera's). */
    private Intent nextAfter(View v) {
        v.performClick();
        // `peek` waits without taking the intent off the queue; the `get` call then takes it, so
        // the next check sees only later intents.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private <T extends Activity> T nextAfter(View v, Class<T> cls) {
        v.performClick();
        return next(cls);
    }

    private ManageUserActivity openMember(ManageUserListActivity list, Store.Row member) {
        // Clicking the row's image opens the member form. The wait ends when the form shows the
        // member's mobile, which signals that the member's data has loaded.
        ManageUserActivity a = nextAfter(row(list, member.str("Name")).findViewById(R.id.listiv), ManageUserActivity.class);
        waitFor(() -> ((EditText) a.findViewById(R.id.etusermob)).getText().toString().equals(member.str("Mobile")));
        return a;
    }

    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<Store.Row> sms(String to) {
        // Picks out the SMS messages queued in the outbox for one number.
        return service.store.where("outbox", r -> r.str("kind").equals("SMS") && r.str("to").equals(to));
    }

    private Store.Row restype(int charge) {
        return service.store.insert("restypes", new Store.Row().with("housingid", h.integer("id"))
                .with("ResidenceTypeName", "2BHK").with("ChargeType", "fixed").with("FlatCharge", charge));
    }

    /**
     * Stores an opening outstanding for the current month. `Calendar.MONTH` counts from 0, so
     * March gives 2 and is stored as 3.
     */
    private Store.Row openingAsOfThisMonth(Store.Row member, double amount) {
        Calendar now = Dues.today();
        return service.store.insert("outstandings", new Store.Row().with("housingid", h.integer("id"))
                .with("userid", member.integer("id")).with("month", now.get(Calendar.MONTH) + 1)
                .with("year", now.get(Calendar.YEAR)).with("amount", amount));
    }

    @Test
    public void memberListSendsLogInsByOneSmsCreditEach() {
        h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        user(h, "Ravi Kumar", "9800000002", "ravi22", 4);
        ManageUserListActivity list = memberList("9800000001", "secret");
        // `listtv3` on a member row shows the mobile number.
        assertEquals("9800000002", ((TextView) row(list, "Ravi Kumar").findViewById(R.id.listtv3)).getText().toString());

        row(list, "Ravi Kumar").findViewById(R.id.btnpwdsms).performClick();
        // The send asks for confirmation first; `confirm` accepts it.
        confirm();
        waitForToast("Password sent");
        assertTrue(sms("9800000002").get(0).str("text").contains("mob-9800000002, pwd -ravi22"));
        // One message costs one credit, so a single send leaves 99.
        assertEquals(99, service.store.byId("housings", h.integer("id")).integer("SmsBalance"));

        // Resetting stops the earlier "Password sent" toast from satisfying the next wait straight
        // away.
        ShadowToast.reset();
        list.findViewById(R.id.btnsendcredentialstoall).performClick();
        confirm();
        waitForToast("Password sent");
        assertEquals(1, sms("9800000001").size());
        assertEquals(2, sms("9800000002").size());
        Store.Row hs = service.store.byId("housings", h.integer("id"));
        // Sending to all sends one message per member, here two. Together with the earlier single
        // send that makes 3 used, and the balance drops from 99 to 97.
        assertEquals(97, hs.integer("SmsBalance"));
        assertEquals(3, hs.integer("SmsUsed"));
    }

    @Test
    public void addedMemberIsStoredWithPhotoParkingAndOutstandingAndCanLogIn() throws Exception {
        h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        Store.Row rt = restype(1500);
        Store.Row car = service.store.insert("parkingsettings", new Store.Row().with("housingid", h.integer("id"))
                .with("ParkingType", "4 Wheeler").with("ParkingCharge", 500.0));
        ManageUserListActivity list = memberList("9800000001", "secret");
        ManageUserActivity a = nextAfter(list.findViewById(R.id.btnnewuseradd), ManageUserActivity.class);
        Spinner restype = a.findViewById(R.id.spinuserrestype);
        // The residence-type spinner has two entries once loaded, and index 1 is chosen below.
        waitFor(() -> restype.getCount() == 2);
        type(a, R.id.etusername, "Meena Shah");
        type(a, R.id.etuserflatno, "B-202");
        type(a, R.id.etuserwing, "B");
        type(a, R.id.etusermob, "9800000003");
        type(a, R.id.etuseroutstandingval, "2500");
        restype.setSelection(1);
        ((Spinner) a.findViewById(R.id.spinuserrole)).setSelection(2);
        // The snap button starts the camera intent; the test then returns a 64x48 bitmap under the
        // "data" extra as the camera's result.
        Intent camera = nextAfter(a.findViewById(R.id.btnusersnap));
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, photo);

        // After the first save the form reopens for the new member, with `edituid` set to the
        // stored id.
        ManageUserActivity saved = nextAfter(a.findViewById(R.id.btnusersave), ManageUserActivity.class);
        Store.Row m = service.store.first("users", r -> r.str("Mobile").equals("9800000003"));
        assertEquals(m.integer("id"), saved.edituid);
        assertEquals("B-202", m.str("Flat"));
        assertEquals("B", m.str("Wing"));
        assertEquals(rt.integer("id"), m.integer("ResidenceTypeID"));
        assertEquals(4, m.integer("RoleCode"));
        Store.Row out = service.store.first("outstandings", r -> r.integer("userid") == m.integer("id"));
        // The typed outstanding is recorded against the current month, counted from 1.
        assertEquals(Dues.today().get(Calendar.MONTH) + 1, out.integer("month"));
        assertEquals(2500.0, out.dbl("amount"), 0.001);
        byte[] pic = Files.readAllBytes(service.store.upload(m.str("ProfilePic")).toPath());
        assertTrue(pic.length > 0);

        // the reopened form shows the member, the stored photo and takes the vehicles
        waitFor(() -> ((EditText) saved.findViewById(R.id.etuserflatno)).getText().toString().equals("B-202"));
        waitFor(() -> ((ImageView) saved.findViewById(R.id.ivuserpic)).getDrawable() instanceof BitmapDrawable);
        // The reopened form formats the outstanding with a thousands separator, so 2500 is shown
        // as "2,500.00".
        assertEquals("2,500.00", ((EditText) saved.findViewById(R.id.etuseroutstandingval)).getText().toString());
        saved.findViewById(R.id.btnuser_vehicle).performClick();
        Dialog vehicles = ShadowDialog.getLatestDialog();
        // Uses the first vehicle row in the dialog. Index 1 of its spinners gives vehicle type
        // "Car" and the single "4 Wheeler" parking setting, as the stored row confirms.
        View first = ((LinearLayout) vehicles.findViewById(R.id.linparkdtl)).getChildAt(0);
        ((Spinner) first.findViewById(R.id.park_spin_vehicletype)).setSelection(1);
        ((Spinner) first.findViewById(R.id.park_spin_parkingtype)).setSelection(1);
        ((EditText) first.findViewById(R.id.park_et_no)).setText("1");
        ((EditText) first.findViewById(R.id.park_et_vehicleno)).setText("MH12AB1234");
        vehicles.findViewById(R.id.layout_park_save).performClick();
        waitForToast("Vehicles saved");
        Store.Row park = service.store.first("parkingdetails", r -> r.integer("userid") == m.integer("id"));
        assertEquals(car.integer("id"), park.integer("ParkingTypeId"));
        assertEquals("Car", park.str("VehicleType"));
        assertEquals("MH12AB1234", park.str("VehicleNos"));

        String msg = sms("9800000003").get(0).str("text");
        // Takes the word after "pwd -" from the SMS. For example, "mob-9800000003, pwd -abc123"
        // gives "abc123", which must equal the stored password.
        String pwd = msg.replaceAll(".*pwd -(\\w+).*", "$1");
        assertEquals(m.str("Pwd"), pwd);
        DashboardActivity d = login("9800000003", pwd);
        // Logging in with the sent password stores the member's role code in the preferences.
        assertEquals(4, android.preference.PreferenceManager.getDefaultSharedPreferences(d).getInt(Common.SP_LOGGED_USER_ROLECODE, 0));
    }

    @Test
    public void memberIsEditedRenamedAndDeleted() {
        h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        Store.Row m = user(h, "Ravi Kumar", "9800000002", "ravi22", 4).with("ResidenceTypeID", restype(1500).integer("id"));
        openingAsOfThisMonth(m, 1000);
        service.store.insert("payments", new Store.Row().with("housingid", h.integer("id")).with("userid", m.integer("id"))
                .with("amount", 400.0).with("PaidOn", Dues.iso(Dues.today())).with("status", "cleared")
                .with("lines", List.of(java.util.Map.of("desc", "Flat", "amt", 400.0))));
        ManageUserListActivity list = memberList("9800000001", "secret");

        ManageUserActivity a = openMember(list, m);
        assertEquals("600.00", text(a, R.id.etuseroutstandingval));   // the opening less what was paid since
        type(a, R.id.etuserflatno, "C-303");
        type(a, R.id.etuseroutstandingval, "0");                      // the edit settles the difference, not the opening
        // Saving returns to the list, and `listed` waits for it to reload.
        list = listed(nextAfter(a.findViewById(R.id.btnusersave), ManageUserListActivity.class));
        assertEquals("User is updated Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("C-303", service.store.byId("users", m.integer("id")).str("Flat"));

        a = openMember(list, m);
        // After the edit, the amount shown for the member reads 0.00.
        assertEquals("0.00", text(a, R.id.etuseroutstandingval));
        a.findViewById(R.id.tveditname).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.eteditvalue)).setText("Ravi K Menon");
        list = listed(nextAfter(rename.findViewById(R.id.btneditsave), ManageUserListActivity.class));
        assertEquals("Name Changed", ShadowToast.getTextOfLatestToast());
        m = service.store.byId("users", m.integer("id"));
        assertEquals("Ravi K Menon", m.str("Name"));

        a = openMember(list, m);
        a.findViewById(R.id.btnuserdelete).performClick();
        // The delete asks for confirmation through the app's own alert layout, so the test clicks
        // its `btnalertok` button.
        list = listed(nextAfter(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok), ManageUserListActivity.class));
        assertEquals("User deleted", ShadowToast.getTextOfLatestToast());
        // Only the header and the admin row remain, because the deleted member is no longer
        // listed.
        assertEquals(2, list.linearLayout.getChildCount());
        // Deleting marks the stored row as inactive instead of removing it.
        assertTrue(m.bool("Inactive"));
    }

    private ManageUserActivity newMemberForm(ManageUserListActivity list) {
        ManageUserActivity a = nextAfter(list.findViewById(R.id.btnnewuseradd), ManageUserActivity.class);
        // This waits until the residence types have loaded, then picks the first real entry and
        // the role at index 2.
        waitFor(() -> ((Spinner) a.findViewById(R.id.spinuserrestype)).getCount() > 1);
        ((Spinner) a.findViewById(R.id.spinuserrestype)).setSelection(1);
        ((Spinner) a.findViewById(R.id.spinuserrole)).setSelection(2);
        return a;
    }

    @Test
    public void addingRefusesMissingNameDuplicatesAndMembersBeyondThePlan() {
        h = society("Green Park");
        restype(1500);
        user(h, "Asha Rao", "9800000001", "secret", 1);
        user(h, "Ravi Kumar", "9800000002", "ravi22", 4);
        ManageUserListActivity list = memberList("9800000001", "secret");
        ManageUserActivity a = newMemberForm(list);
        type(a, R.id.etuserflatno, "B-202");
        type(a, R.id.etusermob, "9800000003");
        a.findViewById(R.id.btnusersave).performClick();
        // A missing name is reported in an alert before any request is made.
        TextView alert = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvalert);
        assertEquals("Missing value -User Name", alert.getText().toString());

        type(a, R.id.etusername, "Meena Shah");
        // This is Ravi Kumar's mobile, so the save is refused.
        type(a, R.id.etusermob, "9800000002");
        a.findViewById(R.id.btnusersave).performClick();
        waitForToast("Duplicate mobile number");
        type(a, R.id.etusermob, "9800000003");
        // This flat and wing match an existing member's, so the save is refused.
        type(a, R.id.etuserflatno, "A-002");
        type(a, R.id.etuserwing, "A");
        a.findViewById(R.id.btnusersave).performClick();
        waitForToast("Duplicate flat number");
        // Only the two seeded users exist, so none of the refused saves stored a row.
        assertEquals(2, service.store.table("users").size());

        // With `MaxUsers` set to 2 and two members present the plan is full. The list opened next
        // hides the add button and shows the limit message.
        service.store.byId("housings", h.integer("id")).with("MaxUsers", 2);
        list = memberList("9800000001", "secret");
        assertEquals(View.GONE, list.findViewById(R.id.btnnewuseradd).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvulistmaxover).getVisibility());
    }

    @Test
    public void logInsAreRefusedWhenTheSmsBalanceRunsShort() {
        h = society("Green Park");
        // One credit is left. Sending to all needs two, one per member, so it is refused as a
        // whole and queues nothing.
        h.with("SmsBalance", 1).with("SmsUsed", 9);
        user(h, "Asha Rao", "9800000001", "secret", 1);
        user(h, "Ravi Kumar", "9800000002", "ravi22", 4);
        ManageUserListActivity list = memberList("9800000001", "secret");
        list.findViewById(R.id.btnsendcredentialstoall).performClick();
        confirm();
        waitForToast("Could not sent due to Insufficient SMS Balance");
        assertEquals(0, service.store.table("outbox").size());

        row(list, "Ravi Kumar").findViewById(R.id.btnpwdsms).performClick();
        confirm();
        waitForToast("Password sent");
        // The first single send used the last credit, so this second one is refused.
        row(list, "Ravi Kumar").findViewById(R.id.btnpwdsms).performClick();
        confirm();
        waitForToast("Could not sent due to Insufficient SMS Balance");
        assertEquals(1, service.store.table("outbox").size());
        assertEquals(0, service.store.byId("housings", h.integer("id")).integer("SmsBalance"));

        list = memberList("9800000001", "secret");
        // With the balance now at 0 the reloaded list refuses at once with an alert, before any
        // confirmation step.
        row(list, "Ravi Kumar").findViewById(R.id.btnpwdsms).performClick();
        TextView alert = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvalert);
        assertEquals("Insufficient SMS Balance. Purchase balance from Settings", alert.getText().toString());
    }

    @Test
    public void memberOwingTheEntryFeeIsShownItAndCannotBeDeleted() {
        h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        // An unpaid entry fee of 500 is enough to block deletion.
        Store.Row m = user(h, "Ravi Kumar", "9800000002", "ravi22", 4).with("EntryFee", 500.0);
        ManageUserActivity a = openMember(memberList("9800000001", "secret"), m);
        // The pending fee is shown as the raw double, so 500 is written "500.0".
        assertEquals("(Pending - Rs. 500.0)", ((TextView) a.findViewById(R.id.tv_user_entryfee_pending)).getText().toString());
        a.findViewById(R.id.btnuserdelete).performClick();
        TextView alert = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvalert);
        assertEquals("All Dues should be cleared before Deleting the User", alert.getText().toString());
        // Confirming the warning still does not delete the member; the app answers with the
        // refusal toast.
        confirm();
        waitForToast("Cannot delete the user as dues are not clear.");
        assertTrue(!m.bool("Inactive"));
    }

    @Test
    public void membersSeeEachFlatWithItsDues() {
        h = society("Green Park");
        Store.Row rt = restype(1200);
        user(h, "Asha Rao", "9800000001", "secret", 1).with("ResidenceTypeID", rt.integer("id"));
        user(h, "Ravi Kumar", "9800000002", "ravi22", 4).with("ResidenceTypeID", rt.integer("id"));
        openingAsOfThisMonth(service.store.byId("users", 1), 250);
        // A member reaches the list through the view-other-users drawer item instead of the manage
        // item.
        ManageUserListActivity list = drawer(login("9800000002", "ravi22"), R.id.action_viewotherusers, ManageUserListActivity.class);
        // Three children are the header plus the two members.
        waitFor(() -> list.linearLayout.getChildCount() == 3);
        View admin = list.linearLayout.getChildAt(1), member = list.linearLayout.getChildAt(2);
        assertEquals("A-001", ((TextView) admin.findViewById(R.id.listtv3)).getText().toString());
        // The admin owes only the 250 opening recorded for this month.
        assertEquals("250.00", ((TextView) admin.findViewById(R.id.listtv4)).getText().toString());
        // Ravi has no opening, so his dues come from the 1200 monthly charge: three months give
        // 3600.00.
        assertEquals("3600.00", ((TextView) member.findViewById(R.id.listtv4)).getText().toString());
        // A member can only view the list, so the add button is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.btnnewuseradd).getVisibility());
    }
}
