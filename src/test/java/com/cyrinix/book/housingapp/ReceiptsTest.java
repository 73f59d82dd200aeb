/*
 * Drives the collection (receipt) screens: recording a payment by head, a member's own payment for
 * approval, the collection list, other income, editing, input validation, SMS balance and the dues
 * calculation. society() creates the society and its admin lazily into h, and member() adds a
 * resident with a fixed monthly charge, optional parking and an opening balance two months back,
 * so two months are charged. payment() inserts stored payments directly. newPayment, pickMember
 * and confirm walk the admin through the entry screen. The static row/rows/lines helpers read back
 * the list views and the stored payment lines.
 */
package com.cyrinix.book.housingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import societyservice.Dues;
import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiptsTest extends AppTestBase {

    /**
     * Left null until society() first runs in a test; every member() call goes through society(),
     * so one society holds all of a test's members.
     */
    Store.Row h;

    // ---- the jobs ----

    @Test
    public void adminRecordsAPaymentByHead() {
        // Flat 1000 a month, two cars at 100 each, and an opening 500.
        member("Ravi Kumar", "9800000102", 1000, 100, 500);
        // Turning on SMS for collections makes the save queue one outbox message and use up SMS
        // balance.
        h.with("SmsOnCollection", true);
        CollectionActivity c = newPayment();
        pickMember(c, "Ravi Kumar - A-102");
        // opening 500 + two months of 1000; parking two months of two cars at 100
        assertEquals("2500.0", text(c, R.id.txtoutstandingval));
        assertEquals("400.0", text(c, R.id.etparkingamount));
        type(c, R.id.etcollectionamount, "2000");
        // Ticking parking keeps the prefilled 400, and water takes the typed 300. The list total
        // is 2000 + 400 + 300 = 2700.
        c.findViewById(R.id.chkparking).performClick();
        c.findViewById(R.id.chkwater).performClick();
        type(c, R.id.etwateramount, "300");
        confirm(c, R.id.btncollectionsave);
        CollectionListActivity list = next(CollectionListActivity.class);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        waitFor(() -> rows(list).size() == 1);
        assertEquals(Arrays.asList("Ravi Kumar", "A-102", "2,700.00"), rows(list).get(0));

        Store.Row p = service.store.first("payments", r -> true);
        assertEquals("cleared", p.str("status"));
        assertEquals(1, p.integer("pmode"));
        // Each ticked head is stored as its own line, in the order Flat, Parking, Water.
        assertEquals("[Flat 2000, Parking 400, Water 300]", lines(p));
        assertTrue(service.store.first("outbox", r -> true).str("text").startsWith("Payment of Rs. 2700 for A-102"));
        // SmsBalance ends at 99 after the one message.
        assertEquals(99, h.integer("SmsBalance"));
    }

    @Test
    public void memberPaysHisOwnDuesWithAReceiptImageForApproval() throws Exception {
        // No parking and no opening, so the outstanding is 2 x 1000 = 2000.
        member("Meena Shah", "9800000104", 1000, 0, 0);
        DashboardActivity d = login("9800000104", "pw");
        // A member reaches the same entry screen through the drawer. The name is shown as text,
        // not picked from a member list.
        CollectionActivity c = drawer(d, R.id.action_payoutstanding, CollectionActivity.class);
        waitFor(() -> "2000.0".equals(text(c, R.id.txtoutstandingval)));
        assertEquals("Meena Shah", text(c, R.id.tvshowusername));
        type(c, R.id.etcollectionamount, "2000");
        c.findViewById(R.id.chkonlinepayment).performClick();
        ((Spinner) c.findViewById(R.id.spin_col_online)).setSelection(1);   // UPI
        type(c, R.id.etonlinerefno2, "UTR778899");
        attachImage(c);
        // A member's own payment goes to the status screen, and the toast asks for approval.
        confirm(c, R.id.btncollectionsave);
        next(UserPaymentStatusActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("approval"));

        Store.Row p = service.store.first("payments", r -> true);
        // Saved as pending with self set: an online payment (pmode 3), with the spinner choice in
        // onlinerefno and the typed reference in onlineref2.
        assertEquals("pending", p.str("status"));
        assertTrue(p.bool("self"));
        assertEquals(3, p.integer("pmode"));
        assertEquals("UPI", p.str("onlinerefno"));
        assertEquals("UTR778899", p.str("onlineref2"));
        // The attached image is stored as "pmt_" + 14 digits + ".png".
        assertTrue(p.str("doc").matches("pmt_\\d{14}\\.png"));
        assertTrue(service.store.upload(p.str("doc")).length() > 0);
    }

    @Test
    public void collectionListShowsTheRangeAndDeletesAPayment() {
        Store.Row ravi = member("Ravi Kumar", "9800000102", 1000, 0, 0);
        Store.Row asha = member("Asha Rao", "9800000103", 1000, 0, 0);
        payment(ravi, 0, "cleared", 1, "Flat", 1500);
        payment(asha, 0, "pending", 2, "Flat", 800);
        // A cleared payment dated six months back. The list does not show it, so only two rows
        // appear.
        payment(asha, -6, "cleared", 1, "Flat", 900);   // outside the list's range
        CollectionListActivity list = drawer(login("9800000001", "secret"), R.id.action_collection, CollectionListActivity.class);
        waitFor(() -> rows(list).size() == 2);
        assertEquals(Arrays.asList("Ravi Kumar", "A-102", "1,500.00"), rows(list).get(0));
        // The pending cheque shows "(CHQ)" after its amount, and its delete button is invisible.
        assertEquals(Arrays.asList("Asha Rao", "A-103", "800.00 (CHQ)"), rows(list).get(1));
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.listdel).getVisibility());

        row(list, 0).findViewById(R.id.listdel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok).performClick();
        waitFor(() -> rows(list).size() == 1);
        assertEquals("Asha Rao", rows(list).get(0).get(0));
        // Deleting Ravi's payment leaves two of the three stored payments.
        assertEquals(2, service.store.table("payments").size());
    }

    @Test
    public void otherIncomeIsSavedListedAndDeleted() {
        society();
        OtherIncomeActivity o = drawer(login("9800000001", "secret"), R.id.action_otherincome, OtherIncomeActivity.class);
        LinearLayout rows = o.findViewById(R.id.linotherincentry);
        // Waits for the progress dialog to close before counting rows; no income is stored yet, so
        // there are none.
        waitFor(() -> !o.comPDialog.isShowing());
        assertEquals(0, rows.getChildCount());
        // Each add click appends one blank entry row, so two clicks give rows 0 and 1.
        o.findViewById(R.id.btnaddothinc).performClick();
        o.findViewById(R.id.btnaddothinc).performClick();
        type(rows.getChildAt(0), R.id.tvothinchead, "Hall rent");
        type(rows.getChildAt(0), R.id.tvothincvalue, "5000");
        type(rows.getChildAt(1), R.id.tvothinchead, "Hoarding");
        type(rows.getChildAt(1), R.id.tvothincvalue, "1200");
        // Marking row 1 as a cheque keeps it pending after the save; the cash row is saved as
        // cleared.
        rows.getChildAt(1).findViewById(R.id.chkothincIsCheque).performClick();
        type(rows.getChildAt(1), R.id.etothincChequeno, "445566");
        o.findViewById(R.id.btnsaveothinc).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok).performClick();
        waitFor(() -> "Updated Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows.getChildCount());
        // Saved rows show today's date as dd-MMM-yyyy.
        assertEquals(Dues.format(Dues.iso(Dues.today()), "dd-MMM-yyyy"), text(rows.getChildAt(0), R.id.tvtakendate));
        assertEquals("445566", text(rows.getChildAt(1), R.id.etothincChequeno));
        // The pending cheque row hides its close button, so only the cleared Hall rent row can be
        // deleted here.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.btnothincclose).getVisibility());
        assertEquals("cleared", service.store.first("otherincome", r -> r.str("PaymentHead").equals("Hall rent")).str("status"));
        assertEquals("pending", service.store.first("otherincome", r -> r.str("PaymentHead").equals("Hoarding")).str("status"));

        rows.getChildAt(0).findViewById(R.id.btnothincclose).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok).performClick();
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Hoarding", text(rows.getChildAt(0), R.id.tvothinchead));
        // Closing row 0 removes its store row, and Hoarding moves up to index 0.
        assertEquals(1, service.store.table("otherincome").size());
    }

    // ---- rules and error paths ----

    @Test
    public void editingAPaymentLoadsItAndSavesOverIt() {
        // No opening, so 2000 is due across the two months.
        Store.Row m = member("Ravi Kumar", "9800000102", 1000, 0, 0);
        Store.Row p = payment(m, 0, "cleared", 3, "Flat", 1500);
        // Makes the stored payment an online UPI one, so the edit screen has to restore the online
        // checkbox and spinner.
        p.with("onlinerefno", "UPI").with("onlineref2", "R1").with("paymenttype", "Bank");
        CollectionListActivity list = drawer(login("9800000001", "secret"), R.id.action_collection, CollectionListActivity.class);
        waitFor(() -> rows(list).size() == 1);
        row(list, 0).findViewById(R.id.listiv).performClick();
        CollectionActivity c = next(CollectionActivity.class);
        // The form is filled once the stored amount appears.
        waitFor(() -> "1500".equals(text(c, R.id.etcollectionamount)));
        // Outstanding 500 = 2000 due - 1500 paid. In edit mode the value reads "500", not "500.0"
        // as on a new entry.
        assertEquals("500", text(c, R.id.txtoutstandingval));
        assertTrue(((CheckBox) c.findViewById(R.id.chkonlinepayment)).isChecked());
        assertEquals("UPI", ((Spinner) c.findViewById(R.id.spin_col_online)).getSelectedItem());
        assertEquals("Ravi Kumar - A-102", ((Spinner) c.findViewById(R.id.spincollectionUsers)).getSelectedItem().toString());
        type(c, R.id.etcollectionamount, "1800");
        confirm(c, R.id.btncollectionsave);
        next(CollectionListActivity.class);
        assertEquals(1, service.store.table("payments").size());
        // Saving replaces the payment's lines and amount on the same row object. No second payment
        // is added.
        assertEquals("[Flat 1800]", lines(p));
        assertEquals(1800, p.dbl("amount"), 0.001);
    }

    @Test
    public void incompleteEntriesAreRefusedAndChequesWaitForClearing() {
        member("Ravi Kumar", "9800000102", 1000, 0, 0);
        CollectionActivity c = newPayment();
        type(c, R.id.etcollectionamount, "1000");
        // Saving with no member picked is refused before any other check.
        c.findViewById(R.id.btncollectionsave).performClick();
        assertEquals("No user selected or required values not provided!", ShadowToast.getTextOfLatestToast());

        pickMember(c, "Ravi Kumar - A-102");
        c.findViewById(R.id.chkmisc).performClick();
        type(c, R.id.etmiscamount, "50");
        // A Misc amount needs a narration; unticking Misc afterwards clears that condition for the
        // next steps.
        c.findViewById(R.id.btncollectionsave).performClick();
        assertEquals("Narration required for Misc. entry", ShadowToast.getTextOfLatestToast());
        c.findViewById(R.id.chkmisc).performClick();

        ((Spinner) c.findViewById(R.id.spincolptype)).setSelection(1);   // Bank, no method ticked
        c.findViewById(R.id.btncollectionsave).performClick();
        assertEquals("Select payment method (Cheque or Online or Deposit on Bank).", ShadowToast.getTextOfLatestToast());
        // None of the refused saves wrote a payment.
        assertEquals(0, service.store.table("payments").size());

        c.findViewById(R.id.chkchequepayment).performClick();
        type(c, R.id.etchequeno, "123456");
        type(c, R.id.etchequebank, "State Bank");
        // A cheque is stored as pmode 2 and waits as pending until it is cleared.
        confirm(c, R.id.btncollectionsave);
        next(CollectionListActivity.class);
        Store.Row p = service.store.first("payments", r -> true);
        assertEquals(2, p.integer("pmode"));
        assertEquals("pending", p.str("status"));
        assertEquals("123456", p.str("chequeno"));
    }

    @Test
    public void withoutSmsBalanceThePaymentIsSavedAndTheAdminIsTold() {
        member("Ravi Kumar", "9800000102", 1000, 0, 0);
        // SMS on collection, but SmsBalance is 0.
        h.with("SmsOnCollection", true).with("SmsBalance", 0);
        CollectionActivity c = newPayment();
        pickMember(c, "Ravi Kumar - A-102");
        type(c, R.id.etcollectionamount, "1000");
        // A bank deposit is stored as pmode 4 and saved straight as cleared.
        c.findViewById(R.id.chkdeposit2bank).performClick();
        confirm(c, R.id.btncollectionsave);
        next(CollectionListActivity.class);
        assertEquals("Payment done! SMS could not be sent due to Insufficient SMS Balance", ShadowToast.getTextOfLatestToast());
        Store.Row p = service.store.first("payments", r -> true);
        assertEquals(4, p.integer("pmode"));
        assertEquals("cleared", p.str("status"));
        // The payment is saved but no message is queued, and the toast reports why.
        assertEquals(0, service.store.table("outbox").size());
    }

    @Test
    public void duesNetEachHeadsPaymentsAndTheLateFeeFallsOnWhatWasUnpaidOnTheDueDay() {
        // 10% of what is unpaid on the 10th, again every 7 days it stays unpaid
        Store.Row m = member("Ravi Kumar", "9800000102", 1000, 100, 0);
        // Percentage 10, recurring every 7 days: a 10% fee on the amount unpaid on the 10th, added
        // again for each further 7 days it stays unpaid.
        service.store.insert("latefee", new Store.Row().with("housingid", h.integer("id")).with("PenaltyType", "Percentage")
                .with("Occurence", "Recurring").with("PenaltyAmount", 10).with("RecuringDays", 7));
        m.with("EntryFee", 1000);
        payment(m, 0, "cleared", 1, "Flat", 400).with("PaidOn", day(1, 5));      // last month: 600 left unpaid on the 10th
        payment(m, 0, "cleared", 1, "Flat", 600).with("PaidOn", day(1, 20));     // paid 10 days late: charged twice
        payment(m, 0, "cleared", 1, "Flat", 1000).with("PaidOn", day(0, 1));      // this month, before its due day
        payment(m, 0, "pending", 2, "Flat", 500).with("PaidOn", day(0, 1));       // an uncleared cheque counts for nothing
        payment(m, 0, "cleared", 1, "Parking", 100);                              // settles parking only
        CollectionActivity c = newPayment();
        pickMember(c, "Ravi Kumar - A-102");
        // Flat: 2000 due - (400 + 600 + 1000) cleared = 0. The pending 500 cheque is not counted.
        assertEquals("0.0", text(c, R.id.txtoutstandingval));
        // Late fee: 600 unpaid on last month's 10th gives 60. Paid on the 20th, ten days late, it
        // was charged a second time after 7 days: 60 x 2 = 120.
        assertEquals("120.0", text(c, R.id.etlatefee));
        // Parking: 2 months x 2 cars x 100 = 400, less the 100 paid under Parking = 300.
        assertEquals("300.0", text(c, R.id.etparkingamount));
        // The member's EntryFee is shown as a separate head at its full amount.
        assertEquals("1000.0", text(c, R.id.etentryfeeamount));
    }

    // ---- set-up and screen helpers ----

    /** The society with its admin (9800000001/secret). */
    private Store.Row society() {
        // Created at most once per test, so later member() calls add to the same society and
        // admin.
        if (h == null) {
            h = society("Green Park");
            user(h, "Asha Admin", "9800000001", "secret", 1);
        }
        return h;
    }

    /**
     * A member (password "pw") on a residence type charging flatCharge a month, with two cars parked
     * at parkingCharge each (none if 0) and an opening outstanding as of two months back, so that
     * last month and this one are charged.
     */
    private Store.Row member(String name, String mobile, int flatCharge, int parkingCharge, int opening) {
        society();
        // The residence type is fixed-charge, so each member's monthly due is exactly flatCharge.
        Store.Row rt = service.store.insert("restypes", new Store.Row().with("housingid", h.integer("id"))
                .with("ResidenceTypeName", "2BHK").with("ChargeType", "fixed").with("FlatCharge", flatCharge));
        Store.Row u = user(h, name, mobile, "pw", 4).with("ResidenceTypeID", rt.integer("id"));
        Calendar asOf = Dues.today();
        // The opening balance is dated two months back, so last month and this month are charged
        // on top of it.
        asOf.add(Calendar.MONTH, -2);
        service.store.insert("outstandings", new Store.Row().with("housingid", h.integer("id")).with("userid", u.integer("id"))
                .with("month", asOf.get(Calendar.MONTH) + 1).with("year", asOf.get(Calendar.YEAR)).with("amount", opening));
        // With parkingCharge 0 nothing parking-related is stored, and the screen's parking dues
        // stay at nothing.
        if (parkingCharge > 0) {
            Store.Row type = service.store.insert("parkingsettings", new Store.Row().with("housingid", h.integer("id"))
                    .with("ParkingType", "4 Wheeler").with("ParkingCharge", parkingCharge));
            service.store.insert("parkingdetails", new Store.Row().with("housingid", h.integer("id")).with("userid", u.integer("id"))
                    .with("ParkingTypeId", type.integer("id")).with("VehicleType", "Car").with("NoofVehicle", 2));
        }
        return u;
    }

    /** A stored payment under one head, dated today moved by the given months. */
    private Store.Row payment(Store.Row u, int months, String status, int pmode, String head, double amt) {
        Calendar on = Dues.today();
        // months is added to today, so 0 means today and -6 means six months back.
        on.add(Calendar.MONTH, months);
        List<Map<String, Object>> lines = new ArrayList<>();
        // A single line under the given head carries the whole amount; the lines helper reads this
        // list back.
        lines.add(new Store.Row().with("desc", head).with("amt", amt).with("narration", ""));
        return service.store.insert("payments", new Store.Row().with("housingid", h.integer("id")).with("userid", u.integer("id"))
                .with("amount", amt).with("PaidOn", Dues.iso(on)).with("pmode", pmode).with("paymenttype", pmode == 1 ? "Cash" : "Bank")
                .with("status", status).with("self", false).with("chequeno", pmode == 2 ? "111222" : "").with("bank", "")
                .with("branch", "").with("onlinerefno", "").with("onlineref2", "").with("doc", "").with("narration", "")
                .with("createdby", 1).with("lines", lines));
    }

    /** Admin: log in, drawer -> collection list -> new, and wait for the member list. */
    private CollectionActivity newPayment() {
        CollectionListActivity list = drawer(login("9800000001", "secret"), R.id.action_collection, CollectionListActivity.class);
        list.findViewById(R.id.btncolladd).performClick();
        CollectionActivity c = next(CollectionActivity.class);
        // Waits until the member list behind the spinner holds more than one entry, so there is at
        // least one entry to pick.
        waitFor(() -> c.lstforspin.size() > 1);
        return c;
    }

    /** Picks the member in the screen's member dialog and waits for the dues to load. */
    private void pickMember(CollectionActivity c, String label) {
        // A touch-down on the member spinner opens the screen's own member dialog (c.dialog), not
        // a standard spinner popup.
        c.findViewById(R.id.spincollectionUsers).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(c.dialog.isShowing());
        click(c.dialog.getWindow().getDecorView(), label);
        // Waits until the flat number is filled and the progress dialog has closed, so the dues
        // fields are loaded.
        waitFor(() -> !text(c, R.id.txtflatnoval).isEmpty() && !c.comPDialog.isShowing());
    }

    /** Clicks the button, then Yes in the confirmation and waits for the save to leave the screen. */
    private void confirm(Activity a, int button) {
        a.findViewById(button).performClick();
        // The latest alert dialog must exist, or the save button never asked for confirmation.
        Dialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dlg);
        dlg.findViewById(R.id.btnalertok).performClick();
    }

    /** Picks a receipt image from the gallery, as the snap button offers. */
    private void attachImage(CollectionActivity c) throws Exception {
        c.findViewById(R.id.btn_col_takesnap).performClick();
        // Item 1 of the snap chooser is the gallery option, which starts an ACTION_PICK intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Builds a small 40x30 PNG in memory and serves it from a content URI, as the gallery
        // result the screen reads.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(c.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The screen has read the picked image into imageBytes, which the save uploads.
        assertTrue(c.imageBytes != null && c.imageBytes.length > 1);
    }

    /**
     * Depth-first search for the first TextView whose text equals label exactly. It clicks that
     * view and returns true so the search stops.
     */
    private static boolean click(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** The list's data rows (after the header). */
    private static View row(CollectionListActivity list, int i) {
        // Index 0 of the list is the header, so data row i is child i + 1.
        return ((LinearLayout) list.findViewById(R.id.lincolllist)).getChildAt(i + 1);
    }

    /** Name, flat and amount of each data row. */
    private static List<List<String>> rows(CollectionListActivity list) {
        LinearLayout l = list.findViewById(R.id.lincolllist);
        List<List<String>> out = new ArrayList<>();
        // Starts at 1 to skip the header; each entry holds the name, flat and amount cells.
        for (int i = 1; i < l.getChildCount(); i++) {
            View r = l.getChildAt(i);
            out.add(Arrays.asList(text(r, R.id.listtv1), text(r, R.id.listtv2), text(r, R.id.listtv3)));
        }
        return out;
    }

    /** A stored payment's lines as "Head amount". */
    private static String lines(Store.Row p) {
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) p.get("lines")) {
            Map<?, ?> l = (Map<?, ?>) o;
            // The amount goes through String.valueOf and parseDouble so that both numbers and
            // numeric strings work. Rounding turns 2000.0 into "Flat 2000".
            out.add(l.get("desc") + " " + Math.round(Double.parseDouble(String.valueOf(l.get("amt")))));
        }
        return out.toString();
    }
}
