/*
 * Robolectric tests for the society app's report screens: payments, payment detail, outstanding
 * dues, expenses, income and expenditure, yearly expense, and the PDF viewer. Before each test,
 * data() builds one society with a fixed-charge residence type, an admin, two members and three
 * expense heads. Each test stores its payments, other income and expenses through the helpers,
 * logs in, opens a screen from the drawer and waits for the asynchronous load. It then checks the
 * listed rows and totals and presses download buttons. waitForDownload returns the latest
 * requested URL, which pdfText or sheetRows open to check the file's contents.
 */
package com.cyrinix.book.housingapp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import societyservice.Dues;
import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends AppTestBase {

    /**
     * Rows shared by the tests and helpers, rebuilt by data() before every test; helpers read
     * their "id" values to link new rows to the society, members and heads.
     */
    Store.Row h, admin, ravi, meena, rt, electricity, security, other;
    /**
     * Current calendar year from Dues.today(), taken when the test instance is built; yearly
     * assertions and pickMonth's year-spinner arithmetic use it.
     */
    int year = Dues.today().get(Calendar.YEAR);

    @Before
    public void data() {
        h = society("Green Park");
        // Residence type with a fixed monthly charge of 1000 and every report flag enabled, so all
        // report screens are open to the members linked to it.
        rt = service.store.insert("restypes", new Store.Row().with("housingid", h.integer("id")).with("ResidenceTypeName", "2BHK")
                .with("ChargeType", "fixed").with("FlatCharge", 1000).with("FlatSqftCharge", 0).with("AllowPmtRpt", true)
                .with("AllowExpRpt", true).with("AllowOutRpt", true).with("AllowYrlyRpt", true).with("AllowIncExpRpt", true));
        admin = user(h, "Asha Rao", "9800000001", "secret", 1);
        // Both members get this residence type, so each is charged the 1000 flat charge the
        // outstanding figures assume.
        ravi = user(h, "Ravi Kumar", "9800000002", "pw2", 4).with("ResidenceTypeID", rt.integer("id"));
        meena = user(h, "Meena Shah", "9800000003", "pw3", 4).with("ResidenceTypeID", rt.integer("id"));
        // The OTHER head is left without expenses so the yearly report's empty case has a head to
        // select.
        electricity = head("Electricity");
        security = head("Security");
        other = head("OTHER");
    }

    // ---- one test per job -------------------------------------------------------------------

    @Test
    public void paymentReportListsTheMonthWithTotalsAndDownloadsReceiptsAndPdf() throws Exception {
        // Ravi's two lines total 1500 on the listed day; Meena's payment dated day(1, 5) is not
        // expected in the list.
        pay(ravi, day(0, 1), 1, "cleared", "Flat", 1000, "Parking", 500);
        pay(meena, day(1, 5), 1, "cleared", "Flat", 700);
        Store.Row hall = otherIncome("Hall rent", 2000, day(0, 1), 1);
        PaymentReport r = drawer(login("9800000001", "secret"), R.id.action_pmtreport, PaymentReport.class);
        // The grand total waited for is 3500: Ravi's 1500 plus the 2000 hall rent.
        waitFor(() -> text(r, R.id.tvgrandtot).contains("3500"));
        ViewGroup list = r.findViewById(R.id.linlistpmt);
        // Two children: the header row and Ravi's row, so Meena's payment is left out.
        assertEquals(2, list.getChildCount());
        assertEquals("Ravi Kumar", text(list.getChildAt(1), R.id.tvrlname));
        // The row amount is grouped with two decimals ("1,500.00"), while the member total below
        // ends in the plain "Rs. 1500".
        assertEquals("1,500.00", text(list.getChildAt(1), R.id.tvrlamt));
        assertTrue(text(r, R.id.tvpmttot).endsWith("Rs. 1500"));

        ViewGroup oth = r.findViewById(R.id.linlistoth);
        // Child 1 of the other-income list is the hall rent row (child 0 is its header); its
        // button asks for that receipt.
        oth.getChildAt(1).findViewById(R.id.btndownrpt).performClick();
        String url = waitForDownload(1);
        // The receipt file name carries the other-income row's id.
        assertTrue(url.endsWith("/uploads/othreceipt_" + hall.integer("id") + ".pdf"));
        assertTrue(pdfText(url).contains("Hall rent"));
        list.getChildAt(1).findViewById(R.id.btndownrpt).performClick();
        assertTrue(pdfText(waitForDownload(2)).contains("Ravi Kumar"));

        r.findViewById(R.id.btnPaymentRptPdf).performClick();
        String pdf = waitForDownload(3);
        assertTrue(pdfText(pdf).contains("Ravi Kumar"));
        assertFalse(pdfText(pdf).contains("Meena Shah"));

        r.findViewById(R.id.btnPaymentRptXls).performClick();
        String paid = Dues.format(day(0, 1), "dd-MMM-yyyy");
        // One title row is skipped; the sheet has the member section with its total, then other
        // income with its total, then the grand total 1500 + 2000 = 3500.
        assertEquals(Arrays.asList("Sl|Member / Head|Flat|Mode|Paid on|Amount (Rs)", "1|Ravi Kumar|A-002|Cash|" + paid + "|1500",
                "|Total||||1500", "1|Hall rent||Cash|" + paid + "|2000", "|Other income total||||2000", "|Grand total||||3500"),
                sheetRows(waitForDownload(4), 1));
    }

    @Test
    public void paymentDetailReportFiltersByMemberAndHeadAndGivesItsPdf() throws Exception {
        // Ravi has two lines; Meena has one cleared two-line payment and one pending payment.
        pay(ravi, day(0, 1), 1, "cleared", "Flat", 1000, "EntryFee", 500);
        pay(meena, day(0, 2), 3, "cleared", "Flat", 800, "Misc", 200);
        pay(meena, day(0, 3), 2, "pending", "Flat", 5000);
        PaymentDetailReport r = drawer(login("9800000001", "secret"), R.id.action_pmtdtlreport, PaymentDetailReport.class);
        ViewGroup list = r.findViewById(R.id.linlistpmt);
        Spinner users = r.findViewById(R.id.spinpdrptuser);
        // Five children mean a header plus four rows. The member spinner also needs its adapter
        // before position() can search it.
        waitFor(() -> list.getChildCount() == 5 && users.getAdapter() != null);

        users.setSelection(position(users, "Ravi Kumar - A-002"));
        ((Spinner) r.findViewById(R.id.spinpdrpthead)).setSelection(position(r.findViewById(R.id.spinpdrpthead), "Entry"));
        r.findViewById(R.id.btnPaymentDtlRpt).performClick();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Ravi Kumar", text(list.getChildAt(1), R.id.tvrlname));
        assertEquals("EntryFee Charge", text(list.getChildAt(1), R.id.tvrlflat));
        // The detail amount is the raw double text, unlike the grouped format of the monthly
        // report.
        assertEquals("500.0", text(list.getChildAt(1), R.id.tvrlamt));

        r.findViewById(R.id.btnPaymentDtlRptPdf).performClick();
        String pdf = pdfText(waitForDownload(1));
        assertTrue(pdf.contains("EntryFee") && !pdf.contains("Meena"));
    }

    @Test
    public void outstandingReportShowsEachMembersDuesAndDownloadsAnInvoice() throws Exception {
        pay(ravi, day(0, 1), 1, "cleared", "Flat", 1000);   // 3 months charged: 3000 - 1000
        outstanding(meena, 1, 500);                          // charged this month only: 500 + 1000 - 2000
        pay(meena, day(0, 1), 1, "cleared", "Flat", 2000);
        OutstandingReport r = drawer(login("9800000001", "secret"), R.id.action_outreport, OutstandingReport.class);
        waitFor(() -> text(r, R.id.tvouttot).contains("Rs."));
        ViewGroup list = r.findViewById(R.id.linlistout);
        // Meena owes 500 + 1000 - 2000 = -500, which is shown as an advance, "500.00 ADV". The
        // total 1500 is Ravi's 2000 less that 500.
        assertEquals(Arrays.asList("Asha Rao 0.00", "Ravi Kumar 2000.00", "Meena Shah 500.00 ADV"), rows(list));
        assertEquals("Total :    Rs. 1500.00", text(r, R.id.tvouttot));
        // Child 3 is Meena's advance row; it gets no invoice button.
        assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.btndownrpt).getVisibility());

        list.getChildAt(2).findViewById(R.id.btndownrpt).performClick();
        assertTrue(pdfText(waitForDownload(1)).contains("Ravi Kumar"));
    }

    @Test
    public void expenseReportListsTheMonthWithAttachmentAndPdf() throws Exception {
        // Writes a one-byte file at the upload location so the expense's attachment name refers to
        // an existing file.
        java.nio.file.Files.write(service.store.upload("img_1.png").toPath(), new byte[]{1});
        expense(electricity, 1200, day(0, 1), "Cash", "img_1.png");
        expense(security, 3000, day(0, 2), "Bank", "");
        // Dated day(1, 2), this 999 expense must stay out of this month's list, total and PDF.
        expense(security, 999, day(1, 2), "Bank", "");
        ExpenseReport r = drawer(login("9800000001", "secret"), R.id.action_expreport, ExpenseReport.class);
        waitFor(() -> text(r, R.id.tvexptot).contains("Rs."));
        ViewGroup list = r.findViewById(R.id.linlistexp);
        // Only this month's two expenses are listed; their total is 1200 + 3000 = 4200.
        assertEquals(Arrays.asList("Electricity 1,200.00", "Security 3,000.00"), rows(list));
        assertTrue(text(r, R.id.tvexptot).contains("4200"));
        // Child 2 is Security, stored with an empty doc, so it has no attachment button.
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.btndownrpt).getVisibility());

        list.getChildAt(1).findViewById(R.id.btndownrpt).performClick();
        // The attachment button requests the uploaded file by name under BASE_URL.
        assertEquals(Common.BASE_URL + "uploads/img_1.png", waitForDownload(1));
        r.findViewById(R.id.btnExpenseRptPdf).performClick();
        String pdf = pdfText(waitForDownload(2));
        assertTrue(pdf.contains("Electricity") && pdf.contains("4200") && !pdf.contains("999"));

        r.findViewById(R.id.btnExpenseRptXls).performClick();
        // Three title rows are skipped before the column header row.
        assertEquals(Arrays.asList("Date|Head|Narration|Mode|Amount", Dues.format(day(0, 1), "dd-MMM-yyyy") + "|Electricity|Electricity bill|Cash|1200",
                Dues.format(day(0, 2), "dd-MMM-yyyy") + "|Security|Security bill|Bank|3000", "|||Total|4200"), sheetRows(waitForDownload(3), 3));
    }

    @Test
    public void memberSeesIncomeAndExpenditureOfThePublishedYear() {
        // Start year of the previous April-to-March financial year, which the next line publishes.
        int y1 = fyStart() - 1;
        h.put("PublishedFY", y1 + "-" + (y1 + 1));
        // Income inside the published year: Ravi's 1200 plus Meena's 1050 on its last day plus the
        // 2000 hall rent gives 4250. Meena's 9000 dated the day before the year starts is
        // excluded.
        pay(ravi, y1 + "-06-15", 1, "cleared", "Flat", 1000, "Parking", 200);
        pay(meena, (y1 + 1) + "-03-31", 3, "cleared", "Flat", 1000, "Late", 50);
        pay(meena, y1 + "-03-31", 1, "cleared", "Flat", 9000);   // the year before
        otherIncome("Hall rent", 2000, y1 + "-09-10", 1);
        expense(electricity, 1500, y1 + "-10-01", "Cash", "");
        DashboardActivity d = login("9800000002", "pw2");
        // After a member logs in, the allowed-year preference must be filled before the report is
        // opened; it decides which year the member sees.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(d).getString(Common.SP_ALLOW_FY, "").isEmpty());
        IncomeExpReportActivity r = drawer(d, R.id.action_incexpreport, IncomeExpReportActivity.class);
        waitFor(() -> text(r, R.id.tvincexpSurplus).startsWith("Rs"));
        assertEquals("F.Y. - " + y1 + "-" + (y1 + 1), text(r, R.id.tvforuserheading));
        assertEquals("Rs 4250.00", text(r, R.id.tvincexpincometotal));
        assertEquals("Rs 1500.00", text(r, R.id.tvincexpExpensetotal));
        // Surplus is income less expense: 4250 - 1500 = 2750.
        assertEquals("Rs 2750.00", text(r, R.id.tvincexpSurplus));
        // Starts at index 0 because this list has no header row.
        assertEquals(Arrays.asList("Electricity 1500.00"), rows(r.findViewById(R.id.linincexpExpdata), 0));
    }

    @Test
    public void yearlyExpenseReportFromTheDrawerSummarisesTheYearAndMakesAHeadsPdf() throws Exception {
        pay(ravi, day(0, 1), 1, "cleared", "Flat", 1500);
        // A pmode 3 payment, stored with paymenttype "Bank", is expected under the cheque
        // collection line.
        pay(meena, day(0, 1), 3, "cleared", "Flat", 2500);
        otherIncome("Hall rent", 2000, day(0, 1), 1);
        expense(electricity, 1200, day(0, 1), "Cash", "");
        expense(electricity, 800, year + "-01-01", "Bank", "");
        expense(security, 3000, day(0, 2), "Bank", "");
        // Dated the last day of the previous year, so it must stay out of this year's totals.
        expense(electricity, 999, (year - 1) + "-12-31", "Bank", "");
        YearlyExpenseReportActivity r = drawer(login("9800000001", "secret"), R.id.action_yrlyexpreport, YearlyExpenseReportActivity.class);
        ViewGroup sum = r.findViewById(R.id.linyrlyexpheadwisesum);
        // Six children: four summary lines and one line per head with expenses.
        waitFor(() -> sum.getChildCount() == 6);
        // Expense of the year is 1200 + 800 + 3000 = 5000; Electricity's 2000 excludes the
        // previous year's 999.
        assertEquals(Arrays.asList("Cash Collection of " + year + " 1500.00", "Cheque Collection of " + year + " 2500.00",
                "Other Income of " + year + " 2000.00", "Expense of " + year + " 5000.00", "Electricity 2000.00", "Security 3000.00"), rows(sum, 0));

        ViewGroup list = showHead(r, "Electricity");
        // Header plus Electricity's two expenses of this year.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Total :    Rs. 2000.00", text(r, R.id.tvyrlyexptot));
        r.findViewById(R.id.btnYrlyExpenseRptPdf).performClick();
        // The yearly PDF opens the viewer screen rather than starting a download; the "pdffile"
        // extra is a path PdfReader can open directly.
        Intent view = nextIntent(ViewReportActivity.class);
        assertEquals("yrlyexprpt", view.getStringExtra("mode"));
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(view.getStringExtra("pdffile")), 1);
        assertTrue(pdf.contains("Yearly report for Electricity, " + year) && pdf.contains("TOTAL:") && pdf.contains("Rs. 2000.00"));
    }

    @Test
    public void viewReportShowsThePdfAndGoesBackToTheScreenOfItsMode() {
        expense(electricity, 1200, day(0, 1), "Cash", "");
        YearlyExpenseReportActivity r = drawer(login("9800000001", "secret"), R.id.action_yrlyexpreport, YearlyExpenseReportActivity.class);
        ViewGroup list = showHead(r, "Electricity");
        waitFor(() -> list.getChildCount() == 2);
        r.findViewById(R.id.btnYrlyExpenseRptPdf).performClick();
        Intent intent = nextIntent(ViewReportActivity.class);
        ViewReportActivity v = start(intent, ViewReportActivity.class);
        // The WebView's last loaded data must embed a viewer URL carrying the encoded "pdffile"
        // extra.
        String shown = shadowOf((WebView) v.findViewById(R.id.webv)).getLastLoadData().data;
        assertTrue(shown.contains("gview?embedded=true&url=" + android.net.Uri.encode(intent.getStringExtra("pdffile"))));
        v.findViewById(R.id.btngohome).performClick();
        // With mode "yrlyexprpt", the home button must lead back to the yearly expense screen.
        next(YearlyExpenseReportActivity.class);
    }

    // ---- rules and error paths -------------------------------------------------------------

    @Test
    public void outstandingOfAnEarlierMonthCountsOnlyWhatWasDueAndPaidByItsEnd() throws Exception {
        Calendar opening = month(2);
        // Calendar months are zero-based, so one is added to store the society's 1-based opening
        // month two months back.
        h.put("OpeningMonth", opening.get(Calendar.MONTH) + 1);
        h.put("OpeningYear", opening.get(Calendar.YEAR));
        outstanding(meena, 2, 500);                               // opening balance
        pay(ravi, day(1, 1), 1, "cleared", "Flat", 1000);
        pay(ravi, day(1, 2), 2, "pending", "Flat", 1000);        // not cleared
        pay(ravi, day(0, 1), 1, "cleared", "Flat", 500);         // after last month
        OutstandingReport r = drawer(login("9800000001", "secret"), R.id.action_outreport, OutstandingReport.class);
        waitFor(() -> text(r, R.id.tvouttot).contains("Rs."));

        // Asks for last month, so only what was due and cleared by its end counts: the pending
        // cheque and this month's 500 must be left out.
        ViewGroup list = pickMonth(r, 1);
        waitFor(() -> rows(list).contains("Meena Shah 1500.00"));
        assertEquals(Arrays.asList("Asha Rao 0.00", "Ravi Kumar 1000.00", "Meena Shah 1500.00"), rows(list));
        list.getChildAt(2).findViewById(R.id.btndownrpt).performClick();   // the invoice stops at that month too
        // The invoice of Ravi's row is cut off at the same month and states a payable of 1000.00.
        assertTrue(pdfText(waitForDownload(1)).contains("Total payable 1000.00"));

        pickMonth(r, 2);   // the opening balance-sheet month: no invoices
        waitFor(() -> rows(list).contains("Meena Shah 500.00"));
        assertEquals("Ravi Kumar 1000.00", rows(list).get(1));
        // In the opening month the invoice button is GONE, unlike the INVISIBLE button of an
        // advance row.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.btndownrpt).getVisibility());

        pickMonth(r, 3);   // before anything was charged
        waitFor(() -> r.findViewById(R.id.tvoutmsg).getVisibility() == View.VISIBLE);
        // Three months back lies before the opening month, so the report shows its empty message
        // instead of rows.
        assertEquals("No record found", text(r, R.id.tvoutmsg));
    }

    @Test
    public void incomeAndExpenditureOfTheLastMonthsSplitsCashAndBankAndLeavesOutUnclearedPayments() {
        pay(ravi, day(0, 1), 1, "cleared", "Flat", 1000, "Water", 300);
        pay(meena, day(4, 1), 3, "cleared", "Flat", 2000);
        // A pending payment inside the range must be left out of every total.
        pay(meena, day(0, 2), 2, "pending", "Flat", 5000);
        // Seven months back, so it falls outside even the six-month range.
        pay(meena, day(7, 1), 1, "cleared", "Flat", 7000);
        expense(security, 400, day(2, 3), "Bank", "");
        IncomeExpReportActivity r = drawer(login("9800000001", "secret"), R.id.action_incexpreport, IncomeExpReportActivity.class);
        waitFor(() -> text(r, R.id.tvincexpSurplus).startsWith("Rs"));

        // Position 2 is the last three months: Ravi's 1000 cash plus 300 water gives 1300; less
        // the 400 expense, the surplus is 900.
        incExp(r, 2);   // Last 3 months
        waitFor(() -> text(r, R.id.tvincexpincometotal).equals("Rs 1300.00"));
        List<String> income = rows(r.findViewById(R.id.linincexpIncomedata), 0);
        // A cash line, a bank line and a line for the non-flat head ("Misc. Charge") appear even
        // when the bank amount is zero.
        assertTrue(income.contains("Cash 1000.00") && income.contains("Bank 0.00") && income.contains("Misc. Charge 300.00"));
        assertEquals("Rs 900.00", text(r, R.id.tvincexpSurplus));

        incExp(r, 1);   // Last 6 months
        // Six months adds Meena's 2000 paid online four months back, listed under Bank: 1300 +
        // 2000 = 3300.
        waitFor(() -> text(r, R.id.tvincexpincometotal).equals("Rs 3300.00"));
        assertTrue(rows(r.findViewById(R.id.linincexpIncomedata), 0).contains("Bank 2000.00"));
    }

    @Test
    public void memberWithNoPublishedYearIsToldTheReportIsNotPublished() {
        h.put("PublishedFY", "");
        DashboardActivity d = login("9800000002", "pw2");
        // Only the key's presence is awaited, because the published year here is empty.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(d).contains(Common.SP_ALLOW_FY));
        IncomeExpReportActivity r = drawer(d, R.id.action_incexpreport, IncomeExpReportActivity.class);
        idle();
        // With no published year, the member sees the "not published" notice and the income
        // section is hidden.
        assertEquals(View.VISIBLE, r.findViewById(R.id.tvnopublishforuser).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.linonoffincome).getVisibility());
    }

    @Test
    public void yearlyHeadReportAfterAnEmptyOneHidesTheEmptyMessage() {
        expense(electricity, 1200, day(0, 1), "Cash", "");
        YearlyExpenseReportActivity r = drawer(login("9800000001", "secret"), R.id.action_yrlyexpreport, YearlyExpenseReportActivity.class);
        // Selecting a head with no expenses shows the empty message first.
        showHead(r, "OTHER");   // nothing spent
        waitFor(() -> r.findViewById(R.id.tvexpmsg).getVisibility() == View.VISIBLE);
        ViewGroup list = showHead(r, "Electricity");
        waitFor(() -> list.getChildCount() == 2);
        // The message must be hidden again once a head with expenses is shown.
        assertEquals(View.GONE, r.findViewById(R.id.tvexpmsg).getVisibility());
        assertEquals("Total :    Rs. 1200.00", text(r, R.id.tvyrlyexptot));
    }

    @Test
    public void paymentDetailReportOfAMonthWithoutPaymentsShowsNoRecord() {
        pay(ravi, day(0, 1), 1, "cleared", "Flat", 1000);
        PaymentDetailReport r = drawer(login("9800000001", "secret"), R.id.action_pmtdtlreport, PaymentDetailReport.class);
        ViewGroup list = r.findViewById(R.id.linlistpmt);
        waitFor(() -> list.getChildCount() == 2 && ((Spinner) r.findViewById(R.id.spinpdrptuser)).getAdapter() != null);
        ((Spinner) r.findViewById(R.id.spinpdrptyear)).setSelection(2);   // the same month a year back
        r.findViewById(R.id.btnPaymentDtlRpt).performClick();
        waitFor(() -> r.findViewById(R.id.tvpmtmsg).getVisibility() == View.VISIBLE);
        assertEquals("No record found", text(r, R.id.tvpmtmsg));
    }

    // ---- helpers ----------------------------------------------------------------------------

    Store.Row head(String name) {
        return service.store.insert("expheads", new Store.Row().with("housingid", h.integer("id")).with("ExpHeader", name));
    }

    /** A payment of the member on the day: pmode 1 cash, 2 cheque, 3 online; lines as head, amount pairs. */
    Store.Row pay(Store.Row u, String iso, int pmode, String status, Object... lines) {
        List<Map<String, Object>> l = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < lines.length; i += 2) {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("desc", lines[i]);
            line.put("amt", ((Number) lines[i + 1]).doubleValue());
            // Only a "Misc" line gets a narration.
            line.put("narration", "Misc".equals(lines[i]) ? "repairs" : "");
            l.add(line);
            total += ((Number) lines[i + 1]).doubleValue();
        }
        // pmode 1 gives paymenttype "Cash" and any other mode "Bank"; a cheque number is set only
        // for pmode 2 and an online reference only for pmode 3. The admin is recorded as creator.
        return service.store.insert("payments", new Store.Row().with("housingid", h.integer("id")).with("userid", u.integer("id"))
                .with("amount", total).with("PaidOn", iso).with("pmode", pmode).with("paymenttype", pmode == 1 ? "Cash" : "Bank")
                .with("status", status).with("self", false).with("chequeno", pmode == 2 ? "123456" : "").with("bank", "")
                .with("branch", "").with("onlinerefno", pmode == 3 ? "UPI" : "").with("onlineref2", "").with("doc", "")
                .with("narration", "").with("createdby", admin.integer("id")).with("rejectreason", "").with("lines", l));
    }

    Store.Row otherIncome(String head, int amount, String iso, int mode) {
        // Other income is always stored as cleared, so every entry counts toward the totals.
        return service.store.insert("otherincome", new Store.Row().with("housingid", h.integer("id")).with("PaymentHead", head)
                .with("PaidAmount", amount).with("PaidOn", iso).with("ChequeNo", "").with("PaymentMode", mode).with("status", "cleared"));
    }

    Store.Row expense(Store.Row head, double amount, String iso, String type, String doc) {
        // Any type other than "Cash" is stored as pmode 2. The narration is the head name plus "
        // bill", which the spreadsheet assertions expect.
        return service.store.insert("expenses", new Store.Row().with("housingid", h.integer("id")).with("headid", head.integer("id"))
                .with("amount", amount).with("ExpDate", iso).with("pmode", type.equals("Cash") ? 1 : 2).with("paymenttype", type)
                .with("chequeno", "").with("bankname", "").with("narration", head.str("ExpHeader") + " bill").with("doc", doc));
    }

    /** The member's opening outstanding as of the month monthsBack months ago. */
    void outstanding(Store.Row u, int monthsBack, double amount) {
        Calendar c = month(monthsBack);
        // Month is stored 1-based, year as four digits.
        service.store.insert("outstandings", new Store.Row().with("housingid", h.integer("id")).with("userid", u.integer("id"))
                .with("month", c.get(Calendar.MONTH) + 1).with("year", c.get(Calendar.YEAR)).with("amount", amount));
    }

    /**
     * Start year of the current April-to-March financial year: in February of year Y it returns Y
     * - 1, from April it returns Y.
     */
    static int fyStart() {
        Calendar c = Dues.today();
        return c.get(Calendar.MONTH) >= Calendar.APRIL ? c.get(Calendar.YEAR) : c.get(Calendar.YEAR) - 1;
    }

    /** Picks the month monthsBack months ago on the outstanding report and asks for it. */
    ViewGroup pickMonth(OutstandingReport r, int monthsBack) {
        Calendar c = month(monthsBack);
        ((Spinner) r.findViewById(R.id.spinorptmonth)).setSelection(c.get(Calendar.MONTH) + 1);
        ((Spinner) r.findViewById(R.id.spinorptyear)).setSelection(1 + year - c.get(Calendar.YEAR));
        r.findViewById(R.id.btnOutstandingRpt).performClick();
        return r.findViewById(R.id.linlistout);
    }

    ViewGroup showHead(YearlyExpenseReportActivity r, String head) {
        Spinner heads = r.findViewById(R.id.spinyrlyexprpthead);
        // Waits for the head spinner and the summary to load; selecting earlier would fail in
        // position() or be lost.
        waitFor(() -> heads.getAdapter() != null && r.findViewById(R.id.linyrlyexpheadwisesum) != null
                && ((ViewGroup) r.findViewById(R.id.linyrlyexpheadwisesum)).getChildCount() > 0);
        heads.setSelection(position(heads, head));
        r.findViewById(R.id.btnYrlyExpenseRpt).performClick();
        return r.findViewById(R.id.linlistexpyrly);
    }

    static int position(Spinner spinner, String item) {
        // Compares each adapter item's toString() with the text and returns the first match.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) if (item.equals(spinner.getAdapter().getItem(i).toString())) return i;
        throw new AssertionError(item + " not offered");
    }

    void incExp(IncomeExpReportActivity r, int position) {
        ((Spinner) r.findViewById(R.id.incexprpttype)).setSelection(position);
        idle();
        r.findViewById(R.id.btnincexpRpt).performClick();
    }

    void idle() {
        // An always-true condition, used where the app must settle before the next step and there
        // is nothing specific to poll.
        waitFor(() -> true);
    }

    /** "name amount" of each report row after the list's header. */
    static List<String> rows(ViewGroup list) {
        return rows(list, 1);
    }

    static List<String> rows(ViewGroup list, int first) {
        List<String> out = new ArrayList<>();
        // Each row gives its name and amount text joined by one space; rows start at index first.
        for (int i = first; i < list.getChildCount(); i++)
            out.add(text(list.getChildAt(i), R.id.tvrlname) + " " + text(list.getChildAt(i), R.id.tvrlamt));
        return out;
    }

    /** The rows of a spreadsheet the stand-in made, found by its URL, after its title rows: each row's cells joined by "|". */
    List<String> sheetRows(String url, int titleRows) throws Exception {
        // The URL must point into uploads; only its last path segment is used to find the file
        // under dataDir.
        assertTrue(url, url.startsWith(Common.BASE_URL + "uploads/"));
        List<String> out = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(new File(dataDir, "uploads/" + url.substring(url.lastIndexOf('/') + 1)))) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // DataFormatter renders each cell as displayed, so whole-number amounts compare as
                // "1500" rather than "1500.0".
                for (Cell c : row) cells.add(new DataFormatter().formatCellValue(c));
                out.add(String.join("|", cells));
            }
        }
        // Drops the leading title rows; fewer rows than titleRows throws
        // IndexOutOfBoundsException.
        return out.subList(titleRows, out.size());
    }

    /** Waits for the app's count-th download request and returns its URL. */
    String waitForDownload(int count) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        // Waits until at least count requests exist, counting every request made since the test
        // began.
        waitFor(() -> dm.getRequestCount() >= count);
        // Scans ids downward from one past the request count and returns the first request found,
        // which is the one with the highest id.
        for (long id = dm.getRequestCount() + 1; id >= 0; id--) {
            if (dm.getRequest(id) != null) return shadowOf(dm.getRequest(id)).getUri().toString();
        }
        throw new AssertionError("no download");
    }
}
