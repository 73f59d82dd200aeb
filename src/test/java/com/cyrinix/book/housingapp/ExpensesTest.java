/*
 * Robolectric tests drive the society's money screens through their views after seeding rows
 * straight into service.store: expense entry and list, cash-to-bank transfer, cash in hand, and
 * vouchers. Each test first calls open, which creates the society, its opening balances and an
 * admin login. The helpers then insert heads, expenses, payments, other income and transfers tied
 * to h's id. Tests poll with waitFor until the views show the expected state, then check both the
 * widgets or toasts and the stored rows. Attachments come from a faked gallery pick, and saved
 * files and generated PDFs are read back from the uploads folder under dataDir.
 */
package com.cyrinix.book.housingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import societyservice.Dues;
import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExpensesTest extends AppTestBase {

    /**
     * Both are set by open: h is the society row whose id every helper writes as housingid, and
     * admin is its logged-in user, also the payer and creator of payments. Helpers read both, so
     * open must run first.
     */
    private Store.Row h, admin;

    /** A society started, with its books opening, monthsBack months ago with these balances; its admin logs in. */
    private DashboardActivity open(int monthsBack, double cash, double bank) {
        h = society("Green Park");
        Calendar c = month(monthsBack);
        // The books' opening month and the society's start month are set to the same month;
        // Calendar.MONTH counts from 0, so the +1 stores January as 1.
        h.with("OpeningCash", cash).with("OpeningBank", bank).with("OpeningMonth", c.get(Calendar.MONTH) + 1)
                .with("OpeningYear", c.get(Calendar.YEAR)).with("StartMonth", c.get(Calendar.MONTH) + 1)
                .with("StartYear", c.get(Calendar.YEAR));
        // The user is created with the phone and password that login uses next, so the returned
        // dashboard belongs to admin.
        admin = user(h, "Asha Rao", "9800000001", "secret", 1);
        return login("9800000001", "secret");
    }

    /** The 15th of the month monthsBack months ago, or today for the current month. */
    private static String day(int monthsBack) {
        // For the current month today is used instead of the 15th, so the date never falls after
        // today; on the 3rd, for example, the 15th would still lie ahead.
        if (monthsBack == 0) return Dues.iso(Dues.today());
        Calendar c = month(monthsBack);
        c.set(Calendar.DAY_OF_MONTH, 15);
        return Dues.iso(c);
    }

    private Store.Row head(String name) {
        // Heads belong to the society through housingid; tests keep the returned row to compare
        // its id with an expense's headid.
        return service.store.insert("expheads", new Store.Row().with("housingid", h.integer("id")).with("ExpHeader", name));
    }

    private Store.Row expense(Store.Row head, double amt, String ptype, String iso, String narration) {
        // Any type other than "Cash" is stored as pmode 2 with cheque number 123456 and bank HDFC,
        // which the edit test expects the entry screen to load back; cash rows get empty cheque
        // and bank fields.
        return service.store.insert("expenses", new Store.Row().with("housingid", h.integer("id")).with("headid", head.integer("id"))
                .with("amount", amt).with("ExpDate", iso).with("pmode", ptype.equals("Cash") ? 1 : 2).with("paymenttype", ptype)
                .with("chequeno", ptype.equals("Cash") ? "" : "123456").with("bankname", ptype.equals("Cash") ? "" : "HDFC")
                .with("onlinetype", "").with("narration", narration).with("paidto", "Sai Electricals").with("doc", ""));
    }

    private Store.Row payment(double amt, int pmode, String status, String iso) {
        // Each payment carries one line item whose amount equals the payment total.
        List<Map<String, Object>> lines = new ArrayList<>();
        Map<String, Object> line = new HashMap<>();
        line.put("desc", "Flat");
        line.put("amt", amt);
        line.put("narration", "");
        lines.add(line);
        // pmode 1 is labelled Cash and every other mode Bank, so a pmode 3 payment still counts as
        // bank money; only pmode 2 gets a cheque number. Per the tests, only cleared payments
        // enter the balances.
        return service.store.insert("payments", new Store.Row().with("housingid", h.integer("id")).with("userid", admin.integer("id"))
                .with("amount", amt).with("PaidOn", iso).with("pmode", pmode).with("paymenttype", pmode == 1 ? "Cash" : "Bank")
                .with("status", status).with("self", false).with("chequeno", pmode == 2 ? "556677" : "").with("bank", "")
                .with("branch", "").with("onlinerefno", "").with("onlineref2", "").with("doc", "").with("narration", "")
                .with("createdby", admin.integer("id")).with("rejectreason", "").with("lines", lines));
    }

    private void otherIncome(String headName, int amt, int mode, String iso) {
        // Other income is always stored as cleared; PaymentMode 1 counts as cash and 2 as bank in
        // the cash-in-hand totals, and mode 2 gets a cheque number.
        service.store.insert("otherincome", new Store.Row().with("housingid", h.integer("id")).with("PaymentHead", headName)
                .with("PaidAmount", amt).with("PaidOn", iso).with("ChequeNo", mode == 2 ? "778899" : "").with("PaymentMode", mode)
                .with("status", "cleared"));
    }

    private void transfer(String type, double amt, String iso) {
        // type is stored as given: "cashdeposit" moves money from cash to bank and "cashwithdraw"
        // from bank to cash in the balances the tests check.
        service.store.insert("fundtransfers", new Store.Row().with("housingid", h.integer("id")).with("type", type)
                .with("amount", amt).with("TransferDate", iso).with("narration", "").with("attachment", ""));
    }

    /** Picks a picture "from the gallery" through the screen's attach button. */
    private void attachPicture(Activity a, int button) {
        // A small solid picture is enough; it is compressed to PNG bytes so the screen reads a
        // real image from the content URI.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The stream is registered before the result is delivered, so that reading the URI from
        // the screen returns these bytes.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        a.findViewById(button).performClick();
        // Item 1 of the source chooser is the gallery choice; the screen must then start an
        // ACTION_PICK intent, which is checked before a result is handed back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries the URI as its data with RESULT_OK, as a gallery app returns it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private File upload(String name) {
        // Saved attachments and generated vouchers are looked up here, under the uploads folder of
        // dataDir.
        return new File(new File(dataDir, "uploads"), name);
    }

    // Expense entry: new expense with a bill, checked against the cash in hand, saved and listed.
    @Test
    public void newExpenseWithBillIsSavedAndListed() throws Exception {
        // Books open this month with 5000 in cash and nothing in the bank, so a 1200 cash expense
        // passes the balance check.
        DashboardActivity d = open(0, 5000, 0);
        head("Electricity");
        Store.Row lift = head("Lift repair");
        ExpenseListActivity list = drawer(d, R.id.action_expense, ExpenseListActivity.class);
        list.findViewById(R.id.btnexpadd).performClick();
        ExpenseEntryActivity e = next(ExpenseEntryActivity.class);
        Spinner heads = e.findViewById(R.id.spinexpval);
        // Two heads give three spinner items, so position 2 is the second head, Lift repair, as
        // the headid assertion confirms.
        waitFor(() -> heads.getAdapter() != null && heads.getAdapter().getCount() == 3);
        heads.setSelection(2);
        type(e, R.id.etexpval, "Lift motor rewinding");
        type(e, R.id.etexpamt, "1200");
        type(e, R.id.etpaidto, "Sai Electricals");
        attachPicture(e, R.id.btntakesnap);
        // The payment type is left at its default, which the saved row shows to be Cash.
        e.findViewById(R.id.btnexpsave).performClick();

        ExpenseListActivity after = next(ExpenseListActivity.class);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        Store.Row saved = service.store.first("expenses", r -> true);
        assertEquals(lift.integer("id"), saved.integer("headid"));
        assertEquals(1200.0, saved.dbl("amount"), 0.001);
        assertEquals("Cash", saved.str("paymenttype"));
        assertEquals("Sai Electricals", saved.str("paidto"));
        assertEquals(Dues.iso(Dues.today()), saved.str("ExpDate"));
        // The stored doc name is img_ followed by 14 digits and .png, and the file it names must
        // exist in uploads with content.
        assertTrue(saved.str("doc").matches("img_\\d{14}\\.png"));
        assertTrue(upload(saved.str("doc")).length() > 0);
        LinearLayout rows = after.findViewById(R.id.linexplist);
        // Child 0 of the list is not an expense, so the one saved expense is child 1; its amount
        // is shown with a thousands separator and two decimals.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Lift repair", text(rows.getChildAt(1), R.id.listtv1));
        assertEquals("Lift motor rewinding", text(rows.getChildAt(1), R.id.listtv2));
        assertEquals("1,200.00", text(rows.getChildAt(1), R.id.listtv3));
    }

    // Expense list: this (and last) month's expenses; one is deleted after confirmation.
    @Test
    public void expenseListShowsRecentExpensesAndDeletesOne() {
        // Books open six months back, so the three-month-old expense lies within the books yet
        // outside the list's range.
        DashboardActivity d = open(6, 5000, 0);
        Store.Row water = head("Water");
        Store.Row tanker = expense(water, 300, "Cash", day(0), "Tanker");
        Store.Row old = expense(water, 450, "Bank", day(3), "Old bill");
        ExpenseListActivity list = drawer(d, R.id.action_expense, ExpenseListActivity.class);
        LinearLayout rows = list.findViewById(R.id.linexplist);
        // Two children means the first row plus Tanker only; the 450 expense from three months ago
        // is not listed.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Tanker", text(rows.getChildAt(1), R.id.listtv2));
        assertEquals("300.00", text(rows.getChildAt(1), R.id.listtv3));

        rows.getChildAt(1).findViewById(R.id.listdel).performClick();
        // Deletion happens only once the confirm button in the screen's alert is pressed. The row
        // then leaves both the list and the store, while the older expense stays.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok).performClick();
        waitFor(() -> rows.getChildCount() == 1);
        assertNull(service.store.byId("expenses", tanker.integer("id")));
        assertEquals(old, service.store.byId("expenses", old.integer("id")));
    }

    // Cash and bank transfer: a deposit with its slip moves cash to the bank.
    @Test
    public void cashDepositMovesCashToBank() {
        DashboardActivity d = open(0, 3000, 10000);
        FundManagementActivity f = drawer(d, R.id.action_fundmanagement, FundManagementActivity.class);
        // Waiting for the cash closing figure ensures the screen has loaded the balances it checks
        // the amount against.
        waitFor(() -> text(f.getWindow().getDecorView(), R.id.fm_cashclosing).equals("Rs. 3000.00"));
        type(f, R.id.et_fm_amount, "1000");
        type(f, R.id.et_fm_narration, "Deposit to bank");
        attachPicture(f, R.id.btn_fm_takesnap);
        // Amount, narration and slip are all supplied; a later test shows a save without the slip
        // is refused.
        f.findViewById(R.id.btn_fm_save).performClick();

        DashboardActivity back = next(DashboardActivity.class);
        assertEquals("Transfer Successful", ShadowToast.getTextOfLatestToast());
        Store.Row t = service.store.first("fundtransfers", r -> true);
        assertEquals("cashdeposit", t.str("type"));
        assertEquals(1000.0, t.dbl("amount"), 0.001);
        assertTrue(upload(t.str("attachment")).length() > 0);
        FundManagementActivity again = drawer(back, R.id.action_fundmanagement, FundManagementActivity.class);
        View v = again.getWindow().getDecorView();
        // Reopening reloads the balances: 3000 − 1000 leaves 2000 in cash and 10000 + 1000 gives
        // 11000 in the bank. The month's cash opening stays 3000 because the transfer falls within
        // the month.
        waitFor(() -> text(v, R.id.fm_cashclosing).equals("Rs. 2000.00"));
        assertEquals("Rs. 11000.00", text(v, R.id.fm_bankclosing));
        assertEquals("Rs. 3000.00", text(v, R.id.fm_cashopening));
    }

    // Cash in hand: the month's opening, income, expense, transfers and closing from the stored rows.
    @Test
    public void cashInHandShowsTheMonthFromStoredMoney() {
        // Books open last month with 1000 cash and 5000 bank; last month's payments roll into this
        // month's openings.
        DashboardActivity d = open(1, 1000, 5000);
        Store.Row misc = head("Misc");
        // Last month brings 500 in cash and 700 with pmode 3, which counts as bank.
        payment(500, 1, "cleared", day(1));
        payment(700, 3, "cleared", day(1));
        // This month has 200 cash and 300 bank payments, 100 cash other income, 150 cash and 400
        // bank expenses, and 250 deposited from cash to bank.
        payment(200, 1, "cleared", day(0));
        payment(300, 2, "cleared", day(0));
        otherIncome("Hall rent", 100, 1, day(0));
        expense(misc, 150, "Cash", day(0), "Bulbs");
        expense(misc, 400, "Bank", day(0), "Paint");
        transfer("cashdeposit", 250, day(0));
        CashInHandActivity c = drawer(d, R.id.action_cashinhand, CashInHandActivity.class);
        View v = c.getWindow().getDecorView();
        // Worked: cash opening is 1000 + 500 = 1500 and cash closing 1500 + 300 − 150 − 250 =
        // 1400. Bank opening is 5000 + 700 = 5700 and bank closing 5700 + 300 − 400 + 250 = 5850.
        // Income is 200 + 300 + 100 = 600 and expense 150 + 400 = 550.
        waitFor(() -> text(v, R.id.cohcashclosing).equals("Rs. 1400.00"));
        assertEquals("Rs. 1500.00", text(v, R.id.cohcashopening));
        assertEquals("Rs. 5700.00", text(v, R.id.cohbankopening));
        assertEquals("Rs. 5850.00", text(v, R.id.cohbankclosing));
        assertEquals("Rs. 600.00", text(v, R.id.cohtotincomegreen));
        assertEquals("Rs. 300.00", text(v, R.id.cohtotincomeviacash));
        assertEquals("Rs. 300.00", text(v, R.id.cohtotincomeviabank));
        assertEquals("Rs. 550.00", text(v, R.id.cohtotexpensered));
        assertEquals("Rs. 150.00", text(v, R.id.cohtotexpenseviacash));
        assertEquals("Rs. 400.00", text(v, R.id.cohtotexpenseviabank));
        // The transfer appears as a single row, labelled from its stored type and showing its
        // amount.
        LinearLayout funds = c.findViewById(R.id.cohlinfundtrans);
        assertEquals(1, funds.getChildCount());
        assertEquals("Cash Deposit", text(funds.getChildAt(0), R.id.tv_cin_fund_1));
        assertEquals("Rs. 250.00", text(funds.getChildAt(0), R.id.tv_cin_fund_3));
    }

    // Vouchers: the month's income vouchers (member payments and other income); one's PDF is made and downloaded.
    @Test
    public void incomeVouchersOfTheMonthDownloadAsPdf() throws Exception {
        // No balances are needed here, as nothing is spent.
        DashboardActivity d = open(0, 0, 0);
        Store.Row p = payment(1750, 1, "cleared", day(0));
        otherIncome("Hall rent", 900, 1, day(0));
        VouchersActivity vch = drawer(d, R.id.action_vouchers, VouchersActivity.class);
        LinearLayout rows = vch.findViewById(R.id.vchr_lin_result);
        // The three children are the first row, the member payment named by its payer, and the
        // other income named by its head; the screen opens on income vouchers.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("Income Vouchers", text(vch.getWindow().getDecorView(), R.id.vchr_tv_typecaption));
        assertEquals("Asha Rao", text(rows.getChildAt(1), R.id.tvrlname));
        assertEquals("Hall rent", text(rows.getChildAt(2), R.id.tvrlname));

        rows.getChildAt(1).findViewById(R.id.btndownrpt).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) vch.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> dm.getRequestCount() == 1);
        // The download is requested from BASE_URL's uploads path under a name built from the
        // society id and the payment id. The same file is read locally from dataDir's uploads, so
        // the PDF has been written by the time the request appears.
        String url = shadowOf(dm.getRequest(0)).getUri().toString();
        String name = "voucher_inc_" + h.integer("id") + "_" + p.integer("id") + ".pdf";
        assertEquals(Common.BASE_URL + "uploads/" + name, url);
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(upload(name).getPath()), 1);
        // Page 1 must hold the receipt title, the payer and the amount with two decimals; on
        // failure the message shows the whole text.
        assertTrue(pdf, pdf.contains("Receipt Voucher") && pdf.contains("Asha Rao") && pdf.contains("1750.00"));
    }

    /** Waits for the screen's own alert (layout_alert) and returns its message. */
    private String alertText() {
        // Waiting for the tvalert view picks the screen's own alert layout over other dialogs,
        // such as the attachment chooser.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvalert) != null);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        String msg = text(a.getWindow().getDecorView(), R.id.tvalert);
        // The dialog is dismissed so it does not stay open over the screen for the next step.
        a.dismiss();
        return msg;
    }

    @Test
    public void expenseEntryRefusesAmountsOverTheBalanceAndMissingValues() {
        // There is 500 in cash and nothing in the bank, so 800 exceeds the cash and any bank
        // payment exceeds the bank.
        DashboardActivity d = open(0, 500, 0);
        head("Diesel");
        ExpenseListActivity list = drawer(d, R.id.action_expense, ExpenseListActivity.class);
        list.findViewById(R.id.btnexpadd).performClick();
        ExpenseEntryActivity e = next(ExpenseEntryActivity.class);
        Spinner heads = e.findViewById(R.id.spinexpval);
        waitFor(() -> heads.getAdapter() != null && heads.getAdapter().getCount() == 2);
        heads.setSelection(1);
        type(e, R.id.etexpval, "Generator diesel");
        type(e, R.id.etexpamt, "800");
        // The payee is still empty here, so getting the balance alert shows the balance is checked
        // before the required fields.
        e.findViewById(R.id.btnexpsave).performClick();
        assertEquals("Insufficient balance in cash to use for expense", alertText());

        ((Spinner) e.findViewById(R.id.spinexpptype)).setSelection(2);   // Online is paid from the bank
        type(e, R.id.etexpamt, "300");
        e.findViewById(R.id.btnexpsave).performClick();
        // 300 fits the cash but not the empty bank, so the message names the bank as the source.
        assertEquals("Insufficient balance in bank to use for expense", alertText());

        ((Spinner) e.findViewById(R.id.spinexpptype)).setSelection(0);
        e.findViewById(R.id.btnexpsave).performClick();                  // within the cash, but no payee
        // Back on the first payment type, 300 passes the cash check, leaving only the missing
        // payee, which is reported by a toast rather than the alert.
        waitFor(() -> "Fill all required values".equals(ShadowToast.getTextOfLatestToast()));
        // None of the three attempts saved a row.
        assertTrue(service.store.table("expenses").isEmpty());
    }

    @Test
    public void editingAnExpenseLoadsItAndChecksOnlyTheIncrease() throws Exception {
        // There is only 500 in the bank, and the stored 400 bank expense leaves 100 of it.
        DashboardActivity d = open(0, 0, 500);
        Store.Row paint = head("Painting");
        Store.Row x = expense(paint, 400, "Bank", day(0), "Gate painting");
        // The asserts after saving read x itself, so the test relies on insert returning the row
        // the store keeps and updates.
        x.with("doc", "img_20240605101530.png");
        // A three-byte file under that name makes the attachment present, so the entry screen
        // shows its picture view.
        java.nio.file.Files.write(upload("img_20240605101530.png").toPath(), new byte[]{1, 2, 3});
        ExpenseListActivity list = drawer(d, R.id.action_expense, ExpenseListActivity.class);
        LinearLayout rows = list.findViewById(R.id.linexplist);
        waitFor(() -> rows.getChildCount() == 2);
        // listiv on an expense row opens it for editing, and the entry screen loads every stored
        // field back into its views.
        rows.getChildAt(1).findViewById(R.id.listiv).performClick();
        ExpenseEntryActivity e = next(ExpenseEntryActivity.class);
        waitFor(() -> ((EditText) e.findViewById(R.id.etexpamt)).getText().toString().equals("400"));
        View v = e.getWindow().getDecorView();
        assertEquals("Painting", ((Spinner) e.findViewById(R.id.spinexpval)).getSelectedItem().toString());
        assertEquals("Bank", ((Spinner) e.findViewById(R.id.spinexpptype)).getSelectedItem().toString());
        assertEquals("123456", text(v, R.id.etexpptypedata));
        assertEquals("HDFC", text(v, R.id.etexpptypebank));
        assertEquals("Sai Electricals", text(v, R.id.etpaidto));
        assertEquals(View.VISIBLE, e.findViewById(R.id.ivsnap).getVisibility());

        type(e, R.id.etexpamt, "480");   // 80 more, while the bank holds 100 after this expense
        // Only the difference is weighed against the balance, so the save succeeds; weighing all
        // 480 against 100 would refuse it.
        e.findViewById(R.id.btnexpsave).performClick();
        next(ExpenseListActivity.class);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The edit updates the same row rather than adding one, and keeps the attachment name and
        // cheque number it was loaded with.
        assertEquals(1, service.store.table("expenses").size());
        assertEquals(480.0, x.dbl("amount"), 0.001);
        assertEquals("img_20240605101530.png", x.str("doc"));
        assertEquals("123456", x.str("chequeno"));
    }

    @Test
    public void fundTransferRefusesMissingSlipAndShortBalance() {
        DashboardActivity d = open(0, 3000, 10000);
        FundManagementActivity f = drawer(d, R.id.action_fundmanagement, FundManagementActivity.class);
        waitFor(() -> text(f.getWindow().getDecorView(), R.id.fm_cashclosing).equals("Rs. 3000.00"));
        type(f, R.id.et_fm_amount, "1000");
        type(f, R.id.et_fm_narration, "Deposit");
        // With no slip attached the save is refused before any balance check.
        f.findViewById(R.id.btn_fm_save).performClick();
        assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast());

        attachPicture(f, R.id.btn_fm_takesnap);
        type(f, R.id.et_fm_amount, "3500");
        // 3500 exceeds the 3000 the screen loaded, so it is refused at once with its own toast.
        f.findViewById(R.id.btn_fm_save).performClick();
        assertEquals("Insufficient Fund!", ShadowToast.getTextOfLatestToast());

        expense(head("Security"), 2500, "Cash", day(0), "Guard salary");   // spent after the screen loaded
        type(f, R.id.et_fm_amount, "1000");
        f.findViewById(R.id.btn_fm_save).performClick();
        // 1000 is within the loaded 3000 and passes the first check, but only 500 cash remains in
        // the store. This second refusal comes from the current stored balance and arrives later,
        // hence waitFor.
        waitFor(() -> "Insufficient cash balance".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refusal stored a transfer.
        assertTrue(service.store.table("fundtransfers").isEmpty());
    }

    @Test
    public void transferMayBeDatedBackToTheSocietysFirstMonth() {
        int back = Dues.today().get(Calendar.MONTH) == Calendar.APRIL ? 0 : 1;   // the screen keeps to this financial year
        // first is the month in which the books and the society start; it is compared below with
        // the picker's minimum and with the stored date.
        Calendar first = month(back);
        DashboardActivity d = open(back, 3000, 0);
        FundManagementActivity f = drawer(d, R.id.action_fundmanagement, FundManagementActivity.class);
        waitFor(() -> text(f.getWindow().getDecorView(), R.id.fm_cashclosing).equals("Rs. 3000.00"));
        // Ticking the custom-date box opens alertDL, the screen's date dialog, whose picker may
        // not go earlier than the society's first month.
        f.findViewById(R.id.fm_chkcustomdate).performClick();
        DatePicker picker = f.alertDL.findViewById(R.id.dt);
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(picker.getMinDate());
        assertEquals(Dues.iso(first), Dues.iso(min));
        picker.updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
        // Setting the date applies it to the transfer, so the chosen day is stored rather than
        // today.
        f.alertDL.findViewById(R.id.btnsetdate).performClick();
        type(f, R.id.et_fm_amount, "1200");
        type(f, R.id.et_fm_narration, "Deposit");
        attachPicture(f, R.id.btn_fm_takesnap);
        f.findViewById(R.id.btn_fm_save).performClick();
        next(DashboardActivity.class);
        assertEquals(Dues.iso(first), service.store.first("fundtransfers", r -> true).str("TransferDate"));
    }

    @Test
    public void cashInHandCountsClearedMoneyFromTheOpeningMonthOn() {
        DashboardActivity d = open(1, 1000, 0);
        payment(999, 1, "cleared", day(2));    // before the books open
        payment(500, 1, "cleared", day(1));
        // Pending and rejected payments do not count; last month gets only the 500 cleared cash
        // payment and the 200 bank other income.
        payment(800, 2, "pending", day(1));
        payment(600, 1, "rejected", day(1));
        otherIncome("Hall rent", 200, 2, day(1));
        // The withdrawal moves 100 from bank to cash.
        transfer("cashwithdraw", 100, day(1));
        CashInHandActivity c = drawer(d, R.id.action_cashinhand, CashInHandActivity.class);
        View v = c.getWindow().getDecorView();
        // For the current month, cash is 1000 + 500 + 100 = 1600 and bank is 0 + 200 − 100 = 100;
        // the 999, 800 and 600 are left out.
        waitFor(() -> text(v, R.id.cohcashopening).equals("Rs. 1600.00"));
        assertEquals("Rs. 100.00", text(v, R.id.cohbankopening));

        // Last month, the opening month, starts from the stored opening of 1000 and closes at
        // 1600, with the withdrawal as its only transfer.
        pickMonth(c, 1);
        waitFor(() -> text(v, R.id.cohcashopening).equals("Rs. 1000.00"));
        assertEquals("Rs. 1600.00", text(v, R.id.cohcashclosing));
        assertEquals("Rs. 500.00", text(v, R.id.cohtotincomeviacash));
        assertEquals("Rs. 200.00", text(v, R.id.cohtotincomeviabank));
        assertEquals("Rs. 100.00", text(v, R.id.cohbankclosing));
        assertEquals("Cash Withdraw", text(((LinearLayout) c.findViewById(R.id.cohlinfundtrans)).getChildAt(0), R.id.tv_cin_fund_1));

        // Two months back lies before the books open, so every figure reads zero, even though the
        // 999 payment falls in that month.
        pickMonth(c, 2);
        waitFor(() -> text(v, R.id.cohcashopening).equals("Rs. 0.00"));
        assertEquals("Rs. 0.00", text(v, R.id.cohtotincomegreen));
        assertEquals("Rs. 0.00", text(v, R.id.cohcashclosing));
    }

    /** Selects the month monthsBack months ago on the cash-in-hand screen and asks for it. */
    private void pickMonth(CashInHandActivity c, int monthsBack) {
        // The month spinner's position is the 0-based month plus 1, so January sits at 1; the year
        // position is looked up in the screen's lstYearForSpin.
        Calendar m = month(monthsBack);
        ((Spinner) c.findViewById(R.id.spincohmonth)).setSelection(m.get(Calendar.MONTH) + 1);
        ((Spinner) c.findViewById(R.id.spincohyear)).setSelection(c.lstYearForSpin.indexOf(String.valueOf(m.get(Calendar.YEAR))));
        // Idling the main looper lets the screen handle both selections before the fetch button is
        // pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        c.findViewById(R.id.btnGetCOH).performClick();
    }

    @Test
    public void expenseVouchersOfTheFinancialYearDownloadAsPdf() throws Exception {
        DashboardActivity d = open(0, 5000, 0);
        Store.Row lift = head("Lift repair");
        Store.Row x = expense(lift, 1200, "Cash", day(0), "Motor rewinding");
        // Thirteen months back always lies in an earlier financial year, so only the 1200 expense
        // belongs to the current one.
        expense(lift, 700, "Cash", day(13), "Last year");
        VouchersActivity vch = drawer(d, R.id.action_vouchers, VouchersActivity.class);
        ((Spinner) vch.findViewById(R.id.vchr_spin_type)).setSelection(1);
        ((Spinner) vch.findViewById(R.id.vchr_spin_period)).setSelection(1);
        ((Spinner) vch.findViewById(R.id.vchr_spin_fyear)).setSelection(1);   // the current financial year
        // Idling here lets the screen take in the new type, period and year before Get is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        vch.findViewById(R.id.vchr_btn_get).performClick();
        LinearLayout rows = vch.findViewById(R.id.vchr_lin_result);
        // Waiting on the caption and the first row's head as well avoids reading the income list
        // shown before the fetch. Expense rows show the head as the name and the narration in the
        // flat field.
        waitFor(() -> text(vch.getWindow().getDecorView(), R.id.vchr_tv_typecaption).equals("Expense Vouchers")
                && rows.getChildCount() == 2 && text(rows.getChildAt(1), R.id.tvrlname).equals("Lift repair"));
        assertEquals("Motor rewinding", text(rows.getChildAt(1), R.id.tvrlflat));

        rows.getChildAt(1).findViewById(R.id.btndownrpt).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) vch.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> dm.getRequestCount() == 1);
        // The name follows the income voucher pattern with the exp prefix and the expense id; the
        // PDF is a payment voucher naming the payee and the amount.
        String name = "voucher_exp_" + h.integer("id") + "_" + x.integer("id") + ".pdf";
        assertEquals(Common.BASE_URL + "uploads/" + name, shadowOf(dm.getRequest(0)).getUri().toString());
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(upload(name).getPath()), 1);
        assertTrue(pdf, pdf.contains("Payment Voucher") && pdf.contains("Sai Electricals") && pdf.contains("1200.00"));
    }
}
