/*
 * Drives the notice board, complaints, service and emergency numbers, bulk SMS and SMS purchase as
 * an admin (role 1) and as members (role 4), and checks both the screens and the rows in the
 * service's store. @Config replaces Robolectric's SmsManager with PhoneSmsManager, so
 * SMSActivity's message splitting and the complaint text work; @Before clears it so that each test
 * builds its own. The helpers at the end walk view trees to find views by their text or tag,
 * because list rows and dialog contents are built at run time. Payments go only as far as the
 * Razorpay checkout intent; the tests then call the activity's onPaymentSuccess or onPaymentError
 * themselves, in place of the gateway.
 */
package com.cyrinix.book.housingapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import societyservice.Dues;
import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow applies only to the tests in this class.
 */
@Config(shadows = CommunicationTest.PhoneSmsManager.class)
public class CommunicationTest extends AppTestBase {

    /**
     * A phone's SMS manager: Robolectric's device has no SMS service, which SMSActivity's divideMessage call needs.
     * Each test gets its own manager, made under this shadow (the system's one may date from an earlier test).
     */
    @Implements(SmsManager.class)
    public static class PhoneSmsManager extends ShadowSmsManager {
        /**
         * The field is static so that every getDefault call in a test returns the same instance,
         * and the test can read what the app sent through shadowOf(SmsManager.getDefault()).
         */
        static SmsManager phone;

        @Implementation
        protected static SmsManager getDefault() {
            if (phone == null) {
                // The manager is built through its constructor taking a Context and an int,
                // because getDefault is replaced and cannot supply it.
                phone = ReflectionHelpers.callConstructor(SmsManager.class, ReflectionHelpers.ClassParameter.from(android.content.Context.class,
                        RuntimeEnvironment.getApplication()), ReflectionHelpers.ClassParameter.from(int.class, Integer.MAX_VALUE));
            }
            return phone;
        }

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 160) parts.add(text.substring(i, Math.min(text.length(), i + 160)));
            return parts;
        }
    }

    @Before
    public void newPhone() {
        // Without this reset the static field would keep a manager built during an earlier test.
        PhoneSmsManager.phone = null;
    }

    // ---- one test per job

    @Test
    public void adminPostsANoticeThatMembersSeeNewestFirst() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        user(h, "Ravi Kumar", "9800000002", "pw", 4);
        // The seeded notice's fixed date is earlier than today, so a notice posted now has to sort
        // above it.
        service.store.insert("notices", new Store.Row().with("housingid", h.integer("id")).with("Title", "Diwali party")
                .with("Message", "In the garden.").with("NoticeDate", "2024-10-30").with("createdby", 1));
        NoticeBoardActivity board = drawer(login("9800000001", "secret"), R.id.action_noticeboard, NoticeBoardActivity.class);
        waitFor(() -> texts(board.findViewById(R.id.linboard)).contains("Diwali party"));
        board.findViewById(R.id.btnAddNoticeComplaint).performClick();
        AddNoticeActivity add = next(AddNoticeActivity.class);
        type(add, R.id.etnoticetitle, "Lift maintenance");
        type(add, R.id.etnoticedesc, "The lift is off on Sunday.");
        add.findViewById(R.id.btnSaveNotice).performClick();
        // After saving, the app goes back to a new board screen, and the toast confirms the notice
        // was sent.
        NoticeBoardActivity posted = next(NoticeBoardActivity.class);
        assertEquals("Notification Sent", ShadowToast.getTextOfLatestToast());

        // The member is reached by logging out through the drawer and then logging in again.
        NoticeBoardActivity seen = drawer(switchTo(posted, "9800000002", "pw"), R.id.action_noticeboard, NoticeBoardActivity.class);
        LinearLayout rows = seen.findViewById(R.id.linboard);
        waitFor(() -> rows.getChildCount() == 2);
        // The newest notice comes first and carries today's date, formatted dd-MMM-yyyy.
        assertEquals("Lift maintenance", text(rows.getChildAt(0), R.id.tvntcttl));
        assertEquals("The lift is off on Sunday.", text(rows.getChildAt(0), R.id.tvbdesc));
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime()),
                text(rows.getChildAt(0), R.id.tvbdate));
        assertEquals("Diwali party", text(rows.getChildAt(1), R.id.tvntcttl));
        // Members see the board but not the button that adds a notice.
        assertEquals(View.GONE, seen.findViewById(R.id.btnAddNoticeComplaint).getVisibility());
    }

    @Test
    public void memberFilesAComplaintThatTheAdminResolves() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        user(h, "Ravi Kumar", "9800000002", "pw", 4);
        NoticeBoardActivity board = drawer(login("9800000002", "pw"), R.id.action_complaintList, NoticeBoardActivity.class);
        // A member with no complaints gets the no-data text instead of rows.
        waitFor(() -> "No Complaint found".equals(((TextView) board.findViewById(R.id.tv_notice_brd_nodata)).getText().toString()));
        board.findViewById(R.id.btnAddNoticeComplaint).performClick();
        AddComplaintActivity add = next(AddComplaintActivity.class);
        // The title choices load in the background, so the dialog is used only once lstTitle has
        // entries.
        waitFor(() -> add.lstTitle.size() > 0);
        withText(add.dialog.getWindow().getDecorView(), "Lift").performClick();
        type(add, R.id.etcomplaintdesc, "The lift stops between floors.");
        add.findViewById(R.id.btnSaveComplaint).performClick();
        NoticeBoardActivity mine = next(NoticeBoardActivity.class);
        // the app texts the complaint to the admin's mobile the service returned
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9800000001", sms.getDestinationAddress());
        // The test expects a null service-centre address, so the network's own centre is used.
        assertNull("the service centre is the network's own", sms.getScAddress());
        assertEquals("The lift stops between floors.", sms.getText());
        // The member's own list shows the new complaint as Pending.
        waitFor(() -> texts(mine.findViewById(R.id.linboard)).containsAll(List.of("Lift", "The lift stops between floors.", "Pending")));

        NoticeBoardActivity all = drawer(switchTo(mine, "9800000001", "secret"), R.id.action_complaintList, NoticeBoardActivity.class);
        LinearLayout rows = all.findViewById(R.id.linboard);
        waitFor(() -> rows.getChildCount() == 1);
        // The admin's row names the member who filed the complaint.
        assertTrue(text(rows.getChildAt(0), R.id.tvbdate).startsWith("by Ravi Kumar on "));
        rows.getChildAt(0).findViewById(R.id.btnbresolved).performClick();
        // Resolving asks for confirmation in an alert; pressing OK sends the update.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok).performClick();
        waitFor(() -> "Complaint resolved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(service.store.table("complaints").get(0).bool("Resolved"));
        // the reloaded list shows it resolved, with nothing left to resolve
        waitFor(() -> "Resolved".equals(text(rows.getChildAt(0), R.id.tvnbstatus)));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.btnbresolved).getVisibility());
    }

    @Test
    public void adminEditsAServiceNumberAndAddsAnEmergencyNumber() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        service.store.insert("servicecalls", new Store.Row().with("housingid", h.integer("id")).with("ServiceName", "Plumber").with("Phone", "9811111111"));
        ImportantCallsActivity services = drawer(login("9800000001", "secret"), R.id.action_servicecalls, ImportantCallsActivity.class);
        LinearLayout list = services.findViewById(R.id.linimportantcalls);
        // One seeded number gives two children, with the number's row as the second child; the
        // same holds for the lists checked below.
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.listiv).performClick();
        ManageImpCallsActivity edit = next(ManageImpCallsActivity.class);
        // The edit screen opens filled with the chosen entry's values.
        assertEquals("Plumber", ((EditText) edit.findViewById(R.id.etservname)).getText().toString());
        type(edit, R.id.etservno, "9822222222");
        edit.findViewById(R.id.btnimpcallsave).performClick();
        ImportantCallsActivity updated = next(ImportantCallsActivity.class);
        LinearLayout list2 = updated.findViewById(R.id.linimportantcalls);
        waitFor(() -> list2.getChildCount() == 2);
        assertEquals(List.of("Plumber", "9822222222"), List.of(text(list2.getChildAt(1), R.id.listtv1), text(list2.getChildAt(1), R.id.listtv4)));

        ImportantCallsActivity emergency = drawer(updated, R.id.action_emergencycalls, ImportantCallsActivity.class);
        waitFor(() -> "Emergency Numbers".equals(((TextView) emergency.findViewById(R.id.tvcallheading)).getText().toString()));
        emergency.findViewById(R.id.btnnewimpcall).performClick();
        ManageImpCallsActivity add = next(ManageImpCallsActivity.class);
        type(add, R.id.etservno, "100");
        add.findViewById(R.id.btnimpcallsave).performClick();
        // A missing name is refused with a toast, and the screen stays open, so the same screen is
        // filled in and saved again.
        assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast());
        type(add, R.id.etservname, "Police");
        add.findViewById(R.id.btnimpcallsave).performClick();
        ImportantCallsActivity after = next(ImportantCallsActivity.class);
        LinearLayout list3 = after.findViewById(R.id.linimportantcalls);
        waitFor(() -> list3.getChildCount() == 2);
        assertEquals(List.of("Police", "100"), List.of(text(list3.getChildAt(1), R.id.listtv1), text(list3.getChildAt(1), R.id.listtv4)));
        // Editing changed the existing row instead of adding one, and the emergency number went to
        // its own table.
        assertEquals(1, service.store.table("servicecalls").size());
        assertEquals(1, service.store.table("emergencycalls").size());
    }

    @Test
    public void adminTextsAllResidentsAndTheBalanceGoesDown() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        user(h, "Ravi Kumar", "9800000002", "pw", 4);
        user(h, "Meera Shah", "9800000003", "pw", 4);
        SMSActivity sms = drawer(login("9800000001", "secret"), R.id.action_sendsms, SMSActivity.class);
        // The count covers all three residents, the sending admin included, at one SMS each.
        waitFor(() -> "SMS to be used: 3".equals(text(sms, R.id.tbsmstobeused)));
        assertEquals("SMS Credit: 100", text(sms, R.id.tvsms_credit));
        // Choosing "Other" builds a free-text body whose box is tagged "<txt_message>".
        pickType(sms, "Other");
        ((EditText) withTag(sms.findViewById(R.id.linsmsbody), "<txt_message>")).setText("Water tank cleaning on Sunday.");
        sendConfirmed(sms);
        next(DashboardActivity.class);
        assertEquals("SMS Sent", ShadowToast.getTextOfLatestToast());
        List<Store.Row> out = service.store.where("outbox", r -> "SMS".equals(r.str("kind")));
        assertEquals(3, out.size());
        // The sender's name, role and a short form of the society's name are appended to the typed
        // text.
        assertEquals("Water tank cleaning on Sunday. Asha Rao - Admin, GP", out.get(0).str("text"));
        // One credit per recipient: 100 - 3 = 97 left and 0 + 3 = 3 used.
        assertEquals(97, h.integer("SmsBalance"));
        assertEquals(3, h.integer("SmsUsed"));
    }

    @Test
    public void adminTextsTheOwnersOfTheFlats() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        user(h, "Ravi Kumar", "9800000002", "pw", 4).with("OwnerContact", "9811111111");
        user(h, "Meera Shah", "9800000003", "pw", 4);
        SMSActivity sms = drawer(login("9800000001", "secret"), R.id.action_sendsms, SMSActivity.class);
        waitFor(() -> "SMS to be used: 3".equals(text(sms, R.id.tbsmstobeused)));
        // Only one resident has an owner contact, so the count drops from 3 to 1, and the SMS goes
        // to that owner's number, not the resident's.
        sms.findViewById(R.id.rdoLandlord).performClick();
        assertEquals("SMS to be used: 1", text(sms, R.id.tbsmstobeused));
        pickType(sms, "Other");
        ((EditText) withTag(sms.findViewById(R.id.linsmsbody), "<txt_message>")).setText("Society meeting on Sunday.");
        sendConfirmed(sms);
        next(DashboardActivity.class);
        List<Store.Row> out = service.store.where("outbox", r -> "SMS".equals(r.str("kind")));
        assertEquals(1, out.size());
        assertEquals("9811111111", out.get(0).str("to"));
    }

    @Test
    public void adminOrdersSmsByBankTransferAndGetsThePaymentDetails() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        SettingsActivity settings = drawer(login("9800000001", "secret"), R.id.action_settings, SettingsActivity.class);
        settings.findViewById(R.id.btnfrm_sms).performClick();
        settings.findViewById(R.id.btnsms_purchase).performClick();
        SMSPurchaseHousing order = next(SMSPurchaseHousing.class);
        type(order, R.id.etHSMStopurchase, "500");
        // 500 SMS cost Rs. 150.00, which is Rs. 0.30 each.
        assertEquals("Total Cost - Rs. 150.00", text(order, R.id.tvHSMSPur_totsmscost));
        order.findViewById(R.id.btnHSMSPur_save).performClick();
        SMSPurchaseHousingFinalActivity fin = next(SMSPurchaseHousingFinalActivity.class);
        // The company's bank details load in the background, so the account number field starts
        // out empty.
        waitFor(() -> !text(fin, R.id.tv_conf_accno).isEmpty());
        Store.Row company = service.store.table("company").get(0);
        assertEquals(company.str("AccountId"), text(fin, R.id.tv_conf_accno));
        assertEquals(company.str("IFSCCode"), text(fin, R.id.tv_conf_ifsc));
        waitFor(() -> !service.store.where("outbox", r -> "EMAIL".equals(r.str("kind"))).isEmpty());
        Store.Row mail = service.store.where("outbox", r -> "EMAIL".equals(r.str("kind"))).get(0);
        assertEquals("9800000001@mail.test", mail.str("to"));
        assertTrue(mail.str("text").contains("500 SMS") && mail.str("text").contains("Rs. 150.00"));
        Store.Row o = service.store.table("smsorders").get(0);
        assertEquals(500, o.integer("count"));
        // A bank-transfer order stays pending, and the balance stays at 100 until the payment is
        // confirmed.
        assertEquals("pending", o.str("status"));
        assertEquals(100, h.integer("SmsBalance"));
    }

    @Test
    public void adminWithNoCreditBuysAPackageOnline() {
        Store.Row h = society("Green Park");
        h.put("SmsBalance", 0);
        user(h, "Asha Rao", "9800000001", "secret", 1);
        PurchaseSMSActivity buy = purchaseScreen();
        withText(buy.dialogpackage.getWindow().getDecorView(), "500 SMS").performClick();
        // The 500 SMS package costs Rs. 110 in total.
        assertEquals("Total amount - Rs. 110/-", text(buy, R.id.tbtotcost));
        fillBuyer(buy);
        buy.findViewById(R.id.btnsmspurchase).performClick();
        // nextIntent only captures the checkout intent; the gateway screen itself never runs in
        // the test.
        Intent checkout = nextIntent(com.razorpay.CheckoutActivity.class);
        Store.Row o = service.store.table("smsorders").get(0);
        assertTrue(checkout.getExtras().toString().contains(o.str("orderid")));
        // The order amount is the Rs. 110 total times 100, which gives 11000.
        assertEquals(11000, o.integer("amount"));
        assertEquals(0, h.integer("SmsBalance"));   // nothing is credited before the gateway reports

        // The success callback is called directly, as the gateway would; only then are the 500 SMS
        // credited and the order marked paid.
        buy.onPaymentSuccess("pay_T3ST");
        next(PaymentSuccessfulActivity.class);
        assertEquals(500, h.integer("SmsBalance"));
        assertEquals("paid", o.str("status"));
        assertEquals("pay_T3ST", o.str("paymentid"));
        // The receipt goes to the e-mail typed on the purchase form, not to the admin's stored
        // address.
        assertEquals("asha@mail.test", service.store.where("outbox", r -> "EMAIL".equals(r.str("kind"))).get(0).str("to"));
    }

    // ---- rules and error paths

    @Test
    public void membersSeeOnlyTheirOwnComplaintsWithTheirStatus() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        Store.Row ravi = user(h, "Ravi Kumar", "9800000002", "pw", 4);
        Store.Row meera = user(h, "Meera Shah", "9800000003", "pw", 4);
        // complaint() dates a resolved complaint a day earlier than an open one, so here the open
        // leak is the newer one and is listed first.
        complaint(h, ravi, "Gate light broken", true);
        complaint(h, ravi, "Water leak", false);
        complaint(h, meera, "Noise at night", false);
        NoticeBoardActivity board = drawer(login("9800000002", "pw"), R.id.action_complaintList, NoticeBoardActivity.class);
        LinearLayout rows = board.findViewById(R.id.linboard);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals(List.of("Water leak", "Pending"), List.of(text(rows.getChildAt(0), R.id.tvbdesc), text(rows.getChildAt(0), R.id.tvnbstatus)));
        assertEquals(List.of("Gate light broken", "Resolved"), List.of(text(rows.getChildAt(1), R.id.tvbdesc), text(rows.getChildAt(1), R.id.tvnbstatus)));
        // The other member's complaint must not appear in this member's list.
        assertFalse(texts(rows).contains("Noise at night"));
    }

    @Test
    public void aBalanceTooSmallForAllRecipientsSendsNothingAndOpensThePurchase() {
        Store.Row h = society("Green Park");
        // A balance of 2 for 3 recipients cannot cover everyone.
        h.put("SmsBalance", 2);
        user(h, "Asha Rao", "9800000001", "secret", 1);
        user(h, "Ravi Kumar", "9800000002", "pw", 4);
        user(h, "Meera Shah", "9800000003", "pw", 4);
        SMSActivity sms = drawer(login("9800000001", "secret"), R.id.action_sendsms, SMSActivity.class);
        waitFor(() -> "SMS to be used: 3".equals(text(sms, R.id.tbsmstobeused)) && "SMS Credit: 2".equals(text(sms, R.id.tvsms_credit)));
        pickType(sms, "Other");
        ((EditText) withTag(sms.findViewById(R.id.linsmsbody), "<txt_message>")).setText("Hello");
        sendConfirmed(sms);
        // Confirming opens the purchase screen, sends nothing at all and leaves the balance as it
        // was.
        next(PurchaseSMSActivity.class);
        assertTrue(service.store.where("outbox", r -> true).isEmpty());
        assertEquals(2, h.integer("SmsBalance"));
    }

    @Test
    public void collectionRemindersGoOnlyToPickedMembersWithTheirOwnDues() {
        Store.Row h = society("Green Park");
        // A fixed charge of 1000 per flat per month for this residence type.
        Store.Row rt = service.store.insert("restypes", new Store.Row().with("housingid", h.integer("id")).with("ResidenceTypeName", "2BHK")
                .with("ChargeType", "fixed").with("FlatCharge", 1000).with("FlatSqftCharge", 0));
        user(h, "Asha Rao", "9800000001", "secret", 1);
        // Only the two members get the charged type; the admin keeps ResidenceTypeID 0 and so owes
        // nothing.
        user(h, "Ravi Kumar", "9800000002", "pw", 4).put("ResidenceTypeID", rt.integer("id"));
        user(h, "Meera Shah", "9800000003", "pw", 4).put("ResidenceTypeID", rt.integer("id"));
        SMSActivity sms = drawer(login("9800000001", "secret"), R.id.action_sendsms, SMSActivity.class);
        waitFor(() -> "SMS to be used: 3".equals(text(sms, R.id.tbsmstobeused)));
        pickType(sms, "Collection Reminder");
        // Choosing individual recipients opens the picker dialog, userdialog.
        sms.findViewById(R.id.rdoIndi).performClick();
        View picker = sms.userdialog.getWindow().getDecorView();
        List<String> listed = new ArrayList<>();
        for (View v : all(picker)) if (v.getId() == R.id.tvname) listed.add(((TextView) v).getText().toString());
        assertEquals(List.of("Ravi Kumar", "Meera Shah"), listed);   // the admin owes nothing
        ((View) withText(picker, "Ravi Kumar").getParent().getParent()).findViewById(R.id.chkid).performClick();
        picker.findViewById(R.id.dialogselect).performClick();
        assertEquals("1 users selected", text(sms, R.id.tvoutusertot));
        sendConfirmed(sms);
        next(DashboardActivity.class);
        List<Store.Row> out = service.store.where("outbox", r -> "SMS".equals(r.str("kind")));
        assertEquals(1, out.size());
        assertEquals("9800000002", out.get(0).str("to"));
        // The as-of month is today's, in US month names.
        String asof = new SimpleDateFormat("MMM yyyy", Locale.US).format(Dues.today().getTime());
        // The society started two months back, so three months are due, counting this one: 3 ×
        // 1000 = Rs. 3000.00. The flat A-002 comes from user(), which uses "A-" plus the mobile's
        // last three digits.
        assertEquals("Dear Ravi Kumar, Rs. 3000.00 is due for flat A-002 as of " + asof + ". Kindly pay at the earliest. - Green Park",
                out.get(0).str("text"));
        // One reminder to one picked member costs one credit: 100 - 1 = 99.
        assertEquals(99, h.integer("SmsBalance"));
    }

    @Test
    public void templateInputsAllReachTheMessage() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        SMSActivity sms = drawer(login("9800000001", "secret"), R.id.action_sendsms, SMSActivity.class);
        // With the admin as the only resident, one SMS is needed.
        waitFor(() -> "SMS to be used: 1".equals(text(sms, R.id.tbsmstobeused)));
        pickType(sms, "Election");
        // dialog1 offers the purpose that goes into the Election template.
        withText(sms.dialog1.getWindow().getDecorView(), "Selecting").performClick();
        ViewGroup body = sms.findViewById(R.id.linsmsbody);
        ((ViewGroup) withTag(body, "<dt1>").getParent()).getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnsetdate).performClick();
        ((ViewGroup) withTag(body, "<tm>").getParent()).getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnsettime).performClick();
        String date = ((TextView) withTag(body, "<dt1>")).getText().toString();
        String time = ((TextView) withTag(body, "<tm>")).getText().toString();
        assertFalse(date.isEmpty() || time.isEmpty());
        sms.findViewById(R.id.btnpreviewsms).performClick();
        // The preview alert shows the template filled with the chosen purpose, date and time, and
        // the sender's name and title.
        assertEquals("Dear Member, the general body of GP meets for Selecting the new committee on " + date + " at " + time
                + ". - Asha Rao, Secretary", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvalert)).getText().toString());
    }

    @Test
    public void aFailedOnlinePaymentCreditsNothing() {
        Store.Row h = society("Green Park");
        h.put("SmsBalance", 0);
        user(h, "Asha Rao", "9800000001", "secret", 1);
        PurchaseSMSActivity buy = purchaseScreen();
        // "Custom" opens a count field; 200 SMS give Rs. 50.0, which is Rs. 0.25 each.
        withText(buy.dialogpackage.getWindow().getDecorView(), "Custom").performClick();
        type(buy, R.id.etsmscustomno, "200");
        assertEquals("Total price for SMS - Rs. 50.0/-", text(buy, R.id.tbtotcost));
        fillBuyer(buy);
        buy.findViewById(R.id.btnsmspurchase).performClick();
        nextIntent(com.razorpay.CheckoutActivity.class);
        Store.Row o = service.store.table("smsorders").get(0);
        assertEquals(200, o.integer("count"));

        buy.onPaymentError(0, "Payment cancelled by user");
        PaymentFailureActivity failed = next(PaymentFailureActivity.class);
        // The failure screen shows the amount in the same ×100 form: Rs. 50 gives 5000.
        assertEquals("INR 5000", text(failed, R.id.tvpmtfailamount));
        // A failed payment leaves the order as created and credits nothing.
        assertEquals("created", o.str("status"));
        assertEquals(0, h.integer("SmsBalance"));
    }

    // ---- helpers

    private DashboardActivity switchTo(MainActivity from, String mobile, String pwd) {
        // Logging out through the drawer must lead to LoginActivity before the next log-in starts.
        drawer(from, R.id.action_logout, LoginActivity.class);
        return login(mobile, pwd);
    }

    /** Logs the admin in, opens Send SMS and presses Send with the balance at 0. */
    private PurchaseSMSActivity purchaseScreen() {
        SMSActivity sms = drawer(login("9800000001", "secret"), R.id.action_sendsms, SMSActivity.class);
        waitFor(() -> "SMS to be used: 1".equals(text(sms, R.id.tbsmstobeused)) && "SMS Credit: 0".equals(text(sms, R.id.tvsms_credit)));
        pickType(sms, "Other");
        // At a zero balance, Send opens the purchase screen without the confirmation alert that
        // sendConfirmed presses.
        sms.findViewById(R.id.btnsmssend).performClick();
        return next(PurchaseSMSActivity.class);
    }

    /**
     * The e-mail typed here is the address the paid order's receipt is sent to.
     */
    private void fillBuyer(PurchaseSMSActivity buy) {
        type(buy, R.id.etsmsname, "Asha Rao");
        type(buy, R.id.etsmsemail, "asha@mail.test");
        type(buy, R.id.etsmscontact, "9800000001");
    }

    private void pickType(SMSActivity sms, String name) {
        // The type is picked in the SMS type dialog; a visible Send button is the sign that its
        // template body has been built.
        withText(sms.dialog.getWindow().getDecorView(), name).performClick();
        waitFor(() -> sms.findViewById(R.id.btnsmssend).getVisibility() == View.VISIBLE);
    }

    private void sendConfirmed(SMSActivity sms) {
        sms.findViewById(R.id.btnsmssend).performClick();
        // confirm presses OK in the latest alert, the one Send opened.
        confirm();
    }

    private void complaint(Store.Row h, Store.Row by, String text, boolean resolved) {
        // A resolved complaint is dated 2024-05-01 and an open one 2024-05-02, which fixes their
        // order in the list.
        service.store.insert("complaints", new Store.Row().with("housingid", h.integer("id")).with("userid", by.integer("id"))
                .with("titleid", 0).with("Title", "Other").with("Description", text).with("ComplaintDate", "2024-05-0" + (resolved ? 1 : 2))
                .with("Resolved", resolved));
    }

    /** The texts a view shows (its visible, non-empty text views). */
    private static List<String> texts(View row) {
        List<String> out = new ArrayList<>();
        for (View v : all(row)) {
            // Hidden views and empty texts are skipped. Buttons and EditTexts are TextViews too,
            // so their visible text counts.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && !((TextView) v).getText().toString().isEmpty()) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    private static List<View> all(View v) {
        // Pre-order, with the root first and then each child's subtree in turn; withText and
        // withTag return the first match in this order.
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private static View withText(View root, String text) {
        // Only an exact match of the whole text counts; a missing view fails the test with an
        // error that names the text.
        for (View v : all(root)) if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        throw new AssertionError("no view shows " + text);
    }

    private static View withTag(View root, String tag) {
        // Calling equals on tag skips views whose tag is null, without an error.
        for (View v : all(root)) if (tag.equals(v.getTag())) return v;
        throw new AssertionError("no view tagged " + tag);
    }
}
