/*
 * Drives the admin and member payment screens through clicks, then checks both what the screens
 * show and how the stored payment rows change. setUpSociety builds one society before each test: a
 * fixed-charge residence type, an admin logged in as 9800000001 and a member logged in as
 * 9800000002 who is placed on that type. Each test inserts payments with the payment helper, logs
 * in, opens a screen through the drawer or a dashboard button, and clicks through it. Status
 * checks read the Row objects that insert returned, so they rely on the screens changing those
 * same objects in the store.
 */
package com.cyrinix.book.housingapp;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import societyservice.Dues;
import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentsTest extends AppTestBase {

    /**
     * Rebuilt before every test by setUpSociety. member carries ResidenceTypeID, which ties its
     * monthly charge to the 1000 flat charge.
     */
    Store.Row h, member;

    /** A society charging 1000 a month from two months back (3000 due today), its admin and a member. */
    @Before
    public void setUpSociety() {
        h = society("Green Park");
        // The charge type is fixed and the per-sqft charge is 0, so the monthly due is exactly the
        // 1000 FlatCharge.
        Store.Row rt = service.store.insert("restypes", new Store.Row().with("housingid", h.integer("id"))
                .with("ResidenceTypeName", "2BHK").with("ChargeType", "fixed").with("FlatCharge", 1000).with("FlatSqftCharge", 0));
        user(h, "Asha Rao", "9800000001", "secret", 1);
        member = user(h, "Ravi Kumar", "9800000002", "pass", 4).with("ResidenceTypeID", rt.integer("id"));
    }

    /**
     * Inserts one payment dated daysAgo days before today (0 means today), with a single "Flat"
     * line for the whole amount. The pmode value picks the extra fields: 1 gives paymenttype
     * "Cash"; 2 gives cheque number 445566; 3 gives online refs "UPI" and "UPI-7788". Every pmode
     * other than 1 is stored as "Bank".
     */
    private Store.Row payment(Store.Row u, double amt, int pmode, String status, boolean self, int daysAgo) {
        Calendar on = Dues.today();
        on.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return service.store.insert("payments", new Store.Row().with("housingid", u.integer("housingid")).with("userid", u.integer("id"))
                .with("amount", amt).with("PaidOn", Dues.iso(on)).with("pmode", pmode).with("paymenttype", pmode == 1 ? "Cash" : "Bank")
                .with("status", status).with("self", self).with("chequeno", pmode == 2 ? "445566" : "").with("bank", "SBI")
                .with("branch", "Camp").with("onlinerefno", pmode == 3 ? "UPI" : "").with("onlineref2", pmode == 3 ? "UPI-7788" : "")
                .with("doc", "").with("narration", "").with("createdby", u.integer("id")).with("rejectreason", "")
                .with("lines", List.of(Map.of("desc", "Flat", "amt", amt, "narration", ""))));
    }

    /**
     * Returns the newest request queued on the shadow DownloadManager, after waiting until at
     * least one has been queued.
     */
    private DownloadManager.Request lastDownload(Context c) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> dm.getRequestCount() > 0);
        // The request count only grows, so a second call in the same test returns whichever
        // request was queued last.
        return dm.getRequest(dm.getRequestCount() - 1);
    }

    /**
     * Admin path into the self-payment detail screen. It expects the caller to have inserted
     * exactly one self payment that the list will show.
     */
    private SelfPaymentDetailActivity openSelfPayment() {
        SelfPaymentListActivity list = drawer(login("9800000001", "secret"), R.id.action_Selfpayments, SelfPaymentListActivity.class);
        LinearLayout rows = list.findViewById(R.id.linselfpmtlist);
        waitFor(() -> rows.getChildCount() == 1);
        // The detail screen is reached through the row's pstat_approve button.
        rows.getChildAt(0).findViewById(R.id.pstat_approve).performClick();
        SelfPaymentDetailActivity d = next(SelfPaymentDetailActivity.class);
        // Returns only after the name field is filled, so callers can read the other fields at
        // once.
        waitFor(() -> !text(d.getWindow().getDecorView(), R.id.spd_name).isEmpty());
        return d;
    }

    @Test
    public void adminClearsAPendingChequeFromItsDetailScreen() {
        // A pending cheque (pmode 2) dated three days ago.
        Store.Row chq = payment(member, 1500, 2, "pending", false, 3);
        PendingPaymentListActivity list = drawer(login("9800000001", "secret"), R.id.action_Pendingcollection, PendingPaymentListActivity.class);
        LinearLayout rows = list.findViewById(R.id.linpendinglist);
        // Two children for one pending payment: the payment is at index 1, and index 0 is not a
        // payment row.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Ravi Kumar", text(rows.getChildAt(1), R.id.listtv1));
        // The list formats amounts with a thousands separator ("1,500.00"), while the detail
        // screen below shows "1500.00".
        assertEquals("1,500.00", text(rows.getChildAt(1), R.id.listtv2));
        assertEquals("445566", text(rows.getChildAt(1), R.id.listtv4));

        rows.getChildAt(1).findViewById(R.id.btnswitchstatus).performClick();
        PendingPaymentDetailActivity detail = next(PendingPaymentDetailActivity.class);
        waitFor(() -> ((TextView) detail.findViewById(R.id.ppd_name)).getText().length() > 0);
        assertEquals("Cheque", ((TextView) detail.findViewById(R.id.ppd_pmode)).getText().toString());
        assertEquals("1500.00", ((TextView) detail.findViewById(R.id.ppd_pamt)).getText().toString());
        detail.findViewById(R.id.btnppd_accept).performClick();
        // Accepting takes effect only after the confirmation dialog is answered.
        confirm();

        PendingPaymentListActivity again = next(PendingPaymentListActivity.class);
        LinearLayout rows2 = again.findViewById(R.id.linpendinglist);
        waitFor(() -> rows2.getVisibility() == View.VISIBLE);
        // After the clear, only the non-payment child is left, so the cleared cheque has dropped
        // out of the pending list.
        assertEquals(1, rows2.getChildCount());
        assertEquals("cleared", chq.str("status"));
    }

    @Test
    public void pendingListDeletesABouncedChequeAndSettlesOtherIncomeCheques() {
        Store.Row chq = payment(member, 1500, 2, "pending", false, 3);
        Calendar on = Dues.today();
        // Two other-income cheques are left pending (PaymentMode 2); they go into a separate list
        // from the members' payments.
        Store.Row hall = service.store.insert("otherincome", new Store.Row().with("housingid", h.integer("id")).with("PaymentHead", "Hall rent")
                .with("PaidAmount", 5000).with("PaidOn", Dues.iso(on)).with("ChequeNo", "778899").with("PaymentMode", 2).with("status", "pending"));
        Store.Row stall = service.store.insert("otherincome", new Store.Row().with("housingid", h.integer("id")).with("PaymentHead", "Stall")
                .with("PaidAmount", 800).with("PaidOn", Dues.iso(on)).with("ChequeNo", "112233").with("PaymentMode", 2).with("status", "pending"));
        PendingPaymentListActivity list = drawer(login("9800000001", "secret"), R.id.action_Pendingcollection, PendingPaymentListActivity.class);
        LinearLayout users = list.findViewById(R.id.linpendinglist), others = list.findViewById(R.id.linotherpending);
        // Three children for two other-income cheques: Hall rent is at index 1 and Stall is at
        // index 2.
        waitFor(() -> others.getChildCount() == 3);
        assertEquals("Hall rent", text(others.getChildAt(1), R.id.listtv1));
        assertEquals("5,000.00", text(others.getChildAt(1), R.id.listtv2));

        // Deleting a member's cheque removes its store row outright. The other-income list stays
        // at three.
        users.getChildAt(1).findViewById(R.id.listdel).performClick();
        confirm();
        waitFor(() -> users.getChildCount() == 1 && others.getChildCount() == 3);
        assertEquals("Payment Deleted", ShadowToast.getTextOfLatestToast());
        assertNull(service.store.byId("payments", chq.integer("id")));

        // Clearing Hall rent takes it off the pending list, so Stall moves up to index 1.
        others.getChildAt(1).findViewById(R.id.btnswitchstatus).performClick();
        confirm();
        waitFor(() -> others.getChildCount() == 2);
        assertEquals("cleared", hall.str("status"));
        assertEquals("Stall", text(others.getChildAt(1), R.id.listtv1));

        others.getChildAt(1).findViewById(R.id.listdel).performClick();
        confirm();
        waitFor(() -> others.getChildCount() == 1);
        assertNull(service.store.byId("otherincome", stall.integer("id")));
    }

    @Test
    public void adminApprovesASelfPayment() {
        // An online (pmode 3) self payment from yesterday. The detail screen shows it as "Online -
        // UPI", with onlineref2 as the transaction number.
        Store.Row self = payment(member, 1200, 3, "pending", true, 1);
        // The doc name is set before the screen opens; it is what makes the spd_doc view visible
        // below.
        self.put("doc", "pmt_20261201101530.png");
        SelfPaymentDetailActivity d = openSelfPayment();
        View v = d.getWindow().getDecorView();
        assertEquals("Ravi Kumar", text(v, R.id.spd_name));
        assertEquals("Online - UPI", text(v, R.id.spd_pmode));
        assertEquals("UPI-7788", text(v, R.id.spd_txnno));
        assertEquals("1200.00", text(v, R.id.spd_pamt));
        assertEquals(View.VISIBLE, v.findViewById(R.id.spd_doc).getVisibility());
        assertEquals(2, ((LinearLayout) v.findViewById(R.id.lindtllist)).getChildCount());

        d.findViewById(R.id.btnspd_accept).performClick();
        confirm();
        // Approval leaves for the collection list and marks the row cleared.
        nextIntent(CollectionListActivity.class);
        assertEquals("cleared", self.str("status"));
    }

    @Test
    public void rejectingASelfPaymentNeedsAReasonWhichTheMemberThenSees() {
        Store.Row self = payment(member, 1200, 3, "pending", true, 1);
        SelfPaymentDetailActivity d = openSelfPayment();
        // The first reject is confirmed with no reason typed. It is refused with a toast, and the
        // status stays pending.
        d.findViewById(R.id.btnspd_reject).performClick();
        confirm();
        assertEquals("Enter reason for rejection", ShadowToast.getTextOfLatestToast());
        assertEquals("pending", self.str("status"));

        // The second attempt fills the dialog's reason field before confirming, so the rejection
        // goes through.
        d.findViewById(R.id.btnspd_reject).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etalertreason)).setText("No such UPI credit");
        confirm();
        nextIntent(SelfPaymentListActivity.class);
        assertEquals("rejected", self.str("status"));
        // Logs in as the member to check that the rejection and its reason reach the member's
        // status list.
        login("9800000002", "pass").findViewById(R.id.btndashicon_pmthistory_user).performClick();
        LinearLayout rows = next(UserPaymentStatusActivity.class).findViewById(R.id.linpmtstatlist);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Rejected", text(rows.getChildAt(0), R.id.pstat_stat));
        assertEquals("REJECTED: No such UPI credit", text(rows.getChildAt(0), R.id.pstat_rejreason));
        // A rejected payment can still be deleted by the member. A cleared one cannot (see the
        // next test).
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.pstat_delete).getVisibility());
    }

    @Test
    public void memberSeesTheStatusOfOwnPaymentsAndDeletesAPendingOne() {
        // Three payments, but only the two with self set to true appear in the member's status
        // list. The cash payment the admin recorded (self false) is left out.
        Store.Row pending = payment(member, 700, 3, "pending", true, 0);
        payment(member, 1000, 3, "cleared", true, 20);
        payment(member, 500, 1, "cleared", false, 10);
        DashboardActivity dash = login("9800000002", "pass");
        dash.findViewById(R.id.btndashicon_pmthistory_user).performClick();
        UserPaymentStatusActivity a = next(UserPaymentStatusActivity.class);
        LinearLayout rows = a.findViewById(R.id.linpmtstatlist);
        waitFor(() -> rows.getChildCount() == 2);
        // Newest first: the 700 paid today comes before the 1000 paid 20 days ago.
        assertEquals("Rs. 700.00", text(rows.getChildAt(0), R.id.pstat_amount));
        assertEquals("Pending", text(rows.getChildAt(0), R.id.pstat_stat));
        assertEquals("Approved", text(rows.getChildAt(1), R.id.pstat_stat));
        // A cleared payment shows no delete button.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.pstat_delete).getVisibility());

        // Deleting the pending payment removes its store row.
        rows.getChildAt(0).findViewById(R.id.pstat_delete).performClick();
        confirm();
        waitFor(() -> rows.getChildCount() == 1);
        assertNull(service.store.byId("payments", pending.integer("id")));
    }

    @Test
    public void memberDownloadsTheHistoryAndAReceiptWithTheAmountInWords() throws Exception {
        // Two cleared payments (1500 by cheque, 250.5 in cash) and one pending cheque of 900. The
        // history lists only the cleared ones, after one extra child at index 0.
        Store.Row first = payment(member, 1500, 2, "cleared", false, 30);
        payment(member, 250.5, 1, "cleared", false, 2);
        payment(member, 900, 2, "pending", false, 1);
        UserPaymentHistoryActivity a = drawer(login("9800000002", "pass"), R.id.action_pmthistory, UserPaymentHistoryActivity.class);
        LinearLayout rows = a.findViewById(R.id.linpmthistory);
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("1,500.00", text(rows.getChildAt(1), R.id.tvrlamt));
        assertEquals(Dues.format(first.str("PaidOn"), "dd-MMM-yy"), text(rows.getChildAt(1), R.id.tvrldt));
        assertEquals("250.50", text(rows.getChildAt(2), R.id.tvrlamt));

        // The receipt button in each row has the payment's id as its view id.
        rows.getChildAt(1).findViewById(first.integer("id")).performClick();
        DownloadManager.Request receipt = lastDownload(a);
        // The receipt is saved as "receipt" + payment id + ".pdf".
        assertEquals("receipt" + first.integer("id") + ".pdf", shadowOf(receipt).getDestination().getLastPathSegment());
        String text = pdfText(shadowOf(receipt).getUri().toString());
        // The receipt spells the 1500 out in words.
        assertTrue(text, text.contains("Rupees One Thousand Five Hundred Only"));
        assertTrue(text, text.contains("Ravi Kumar") && text.contains("445566"));

        a.findViewById(R.id.btngetpdf).performClick();
        String history = pdfText(shadowOf(lastDownload(a)).getUri().toString());
        // The history PDF totals the cleared payments only: 1500 + 250.50 = 1750.50. The pending
        // 900 is absent.
        assertTrue(history, history.contains("1750.50") && !history.contains("900.00"));

        a.onBackPressed();   // a member goes back to the dashboard, not to the admin's outstanding report
        nextIntent(DashboardActivity.class);
    }

    @Test
    public void memberSeesDuesAndDownloadsTheInvoice() throws Exception {
        // Against the 3000 due: the 1000 cash payment is cleared, and the 400 cheque is still
        // pending.
        payment(member, 1000, 1, "cleared", false, 1);
        payment(member, 400, 2, "pending", false, 0);
        IndividualOutstandingActivity a = drawer(login("9800000002", "pass"), R.id.action_viewoutstanding, IndividualOutstandingActivity.class);
        waitFor(() -> ((TextView) a.findViewById(R.id.tvviewout)).getText().length() > 0);
        // Outstanding 2000.00 = 3000 due - 1000 cleared. The current balance of 1600.00 also
        // subtracts the 400 uncleared cheque, which is shown on its own.
        assertEquals("INR 2000.00", ((TextView) a.findViewById(R.id.tvviewout)).getText().toString());
        assertEquals("INR 1600.00", ((TextView) a.findViewById(R.id.tvviewcurblnc)).getText().toString());
        assertEquals("INR 400.00", ((TextView) a.findViewById(R.id.tvviewunclblnc)).getText().toString());
        LinearLayout rows = a.findViewById(R.id.linmydue_lst);
        assertEquals(2, rows.getChildCount());
        Calendar now = Dues.today();
        // Calendar.MONTH counts from 0, so m is the 1-based month, and the US month names are
        // indexed with m - 1.
        int m = now.get(Calendar.MONTH) + 1, y = now.get(Calendar.YEAR);
        assertEquals(new DateFormatSymbols(Locale.US).getMonths()[m - 1] + " " + y, text(rows.getChildAt(1), R.id.tvrlname));
        assertEquals("2000.00", text(rows.getChildAt(1), R.id.tvrlamt));

        rows.getChildAt(1).findViewById(R.id.btndownrpt).performClick();
        DownloadManager.Request invoice = lastDownload(a);
        // The invoice name is "Invoice" + member id + month + year, with the month unpadded.
        assertEquals("Invoice" + member.integer("id") + m + y + ".pdf", shadowOf(invoice).getDestination().getLastPathSegment());
        String text = pdfText(shadowOf(invoice).getUri().toString());
        assertTrue(text, text.contains("Ravi Kumar") && text.contains("Total payable 2000.00"));
    }

    @Test
    public void duesPaidInAdvanceShowBelowZeroWithNoBill() {
        // A 3500 payment against 3000 due leaves the member 500 in credit.
        payment(member, 3500, 1, "cleared", false, 0);
        IndividualOutstandingActivity a = drawer(login("9800000002", "pass"), R.id.action_viewoutstanding, IndividualOutstandingActivity.class);
        waitFor(() -> !text(a, R.id.tvviewout).isEmpty());
        assertEquals("INR -500.00", text(a, R.id.tvviewout));
        // Only one child in the due list, against two when dues are owed, so no bill row is
        // listed.
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.linmydue_lst)).getChildCount());
    }
}
