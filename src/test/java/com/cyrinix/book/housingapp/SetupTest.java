/*
 * Drives the society admin's set-up screens end to end under Robolectric and checks the rows the
 * back-end keeps in service.store. Every test starts with admin(), which creates the society
 * "Green Park" with one user and logs in. It then reaches a screen through the dashboard's drawer
 * or the settings page, fills the widgets and presses save. It waits for the toast that ends the
 * request, then checks the result in the Store, on a freshly opened screen that loads it back, or
 * both. The society field is shared by the helpers and the assertions, which read its columns
 * after saves, so the tests expect the back-end to change that same row in place.
 */
package com.cyrinix.book.housingapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import societyservice.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin's set-up of the society: settings, building, residence types, late fee, parking, expense heads. */
public class SetupTest extends AppTestBase {

    /**
     * Set by admin(), which every test calls first, so test bodies and helpers can read the
     * society's id and columns from it.
     */
    private Store.Row society;

    /**
     * The mobile and password passed to login must be the ones given to user() just before, or the
     * log-in fails and no dashboard comes back.
     */
    private DashboardActivity admin() {
        society = society("Green Park");
        user(society, "Asha Rao", "9800000001", "secret", 1);
        return login("9800000001", "secret");
    }

    /**
     * Returns only after the settings screen has finished loading, so callers can read or
     * overwrite any field without racing the load.
     */
    private SettingsActivity openSettings(MainActivity from) {
        SettingsActivity s = drawer(from, R.id.action_settings, SettingsActivity.class);
        int day = society.integer("DueDay");
        // Builds the English ordinal the due-day spinner shows for the stored day. For example, 21
        // gives "21st" and 22 gives "22nd", while 11, 12 and 13 fall through to "th" because of
        // the != checks, and 10 gives "10th".
        String label = day + (day % 10 == 1 && day != 11 ? "st" : day % 10 == 2 && day != 12 ? "nd" : day % 10 == 3 && day != 13 ? "rd" : "th");
        waitFor(() -> label.equals(((Spinner) s.findViewById(R.id.spin_do_duedate)).getSelectedItem()));   // the load chain ends with the due day
        return s;
    }

    /**
     * Selects by the item's exact text, looked up through the adapter, so the text must match an
     * entry in the adapter character for character. The cast assumes every spinner used here is
     * backed by an ArrayAdapter of strings.
     */
    private static void select(Activity a, int spinnerId, String item) {
        Spinner sp = a.findViewById(spinnerId);
        sp.setSelection(((ArrayAdapter<String>) sp.getAdapter()).getPosition(item));
    }

    /**
     * Waits for this exact text to be the latest toast, then resets ShadowToast. Without the
     * reset, a second toast("Saved") would be met at once by the previous "Saved" toast (the first
     * test expects "Saved" three times) and would not wait for its own request.
     */
    private void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Picks a small PNG, width pixels wide, from the gallery through the screen's own picker (button, then "Choose from Gallery"). */
    private void pickImage(Activity a, int buttonId, int width) throws Exception {
        // The image is a real PNG in the test's data folder. Its width is the only thing that
        // tells uploads apart later: the building test picks 40, 50 and 60 pixels and reads the
        // widths back from the stored files.
        File png = File.createTempFile("pic", ".png", dataDir);
        ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        a.findViewById(buttonId).performClick();
        // Item 1 is the second entry of the dialog the button opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The screen must have started a pick intent. Otherwise the assertion on the next line
        // fails before a result is delivered.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the file's Uri back as the picker's successful result, which is all the screen
        // receives from the gallery.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Clears the pick intent so it is not taken for the next screen when the test later looks
        // for the activity a button started.
        shadowOf(a).clearNextStartedActivities();
    }

    @Test
    public void settingsSaveBalancesOtherDataDueDayRulesAndPaymentMethods() throws Exception {
        // The settings page has separate save buttons. This test goes through the due day, payment
        // methods, rules image, permissions and opening balances in turn, then reopens the page
        // once to check them all.
        SettingsActivity s = openSettings(admin());
        s.findViewById(R.id.btn_go_paymentdue).performClick();
        select(s, R.id.spin_do_duedate, "21st");
        s.findViewById(R.id.btn_go_saveduedate).performClick();
        toast("Saved");
        // Saving the due day closes its section again.
        assertEquals(View.GONE, s.findViewById(R.id.linpaymentdue).getVisibility());

        ((CheckBox) s.findViewById(R.id.frm3_chkupi)).performClick();
        type(s, R.id.frm3_etupi, "greenpark@upi");
        s.findViewById(R.id.frm3_btnsave).performClick();
        toast("Saved");

        pickImage(s, R.id.frm_rules_takesnap, 40);
        s.findViewById(R.id.frm_rules_btnupload).performClick();
        toast("Rules file Uploaded");
        // The rules image is stored under the upload name rules_<society id>.png, for example
        // rules_1.png for society 1.
        assertTrue(service.store.upload("rules_" + society.integer("id") + ".png").isFile());

        ((Switch) s.findViewById(R.id.sbtnfyearrpt)).setChecked(true);
        ((Switch) s.findViewById(R.id.sbtnsendsmsoncollection)).setChecked(true);
        s.findViewById(R.id.btnsetpermsave).performClick();
        toast("Permission saved");

        // The permission save leaves the settings page for the dashboard, so the page is reopened
        // from there.
        s = openSettings(next(DashboardActivity.class));
        type(s, R.id.etsettcoh, "1500.5");
        type(s, R.id.etsettcohbank, "20000");
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to get the month number GetMonthnameOnNo
        // takes. For example, March is 2 and becomes 3.
        select(s, R.id.spinsettasmonth, Common.GetMonthnameOnNo(now.get(Calendar.MONTH) + 1));
        select(s, R.id.spinsettasyear, String.valueOf(now.get(Calendar.YEAR)));
        s.findViewById(R.id.btnsettsave).performClick();
        toast("Saved");

        s = openSettings(next(DashboardActivity.class));
        assertEquals("1500.5", text(s.getWindow().getDecorView(), R.id.etsettcoh));
        // The bank balance comes back as "20000.0", not the typed "20000", because it round-trips
        // as a decimal number. The cash value 1500.5 already has a decimal part and reads back
        // unchanged.
        assertEquals("20000.0", text(s.getWindow().getDecorView(), R.id.etsettcohbank));
        // Once opening balances are saved, the month can no longer be changed.
        assertFalse(s.findViewById(R.id.spinsettasmonth).isEnabled());
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), ((Spinner) s.findViewById(R.id.spinsettasyear)).getSelectedItem());
        assertEquals("21st", ((Spinner) s.findViewById(R.id.spin_do_duedate)).getSelectedItem());
        assertTrue(((CheckBox) s.findViewById(R.id.frm3_chkupi)).isChecked());
        assertEquals("greenpark@upi", text(s.getWindow().getDecorView(), R.id.frm3_etupi));
        assertTrue(((Switch) s.findViewById(R.id.sbtnfyearrpt)).isChecked());
        assertTrue(((Switch) s.findViewById(R.id.sbtnsendsmsoncollection)).isChecked());
        assertEquals("Available SMS: 100", text(s.getWindow().getDecorView(), R.id.tbavailablesms));
        // The screen builds the rules image's address from BASE_URL plus uploads/ plus the same
        // file name the Store holds, so both must agree.
        assertEquals(Common.BASE_URL + "uploads/rules_" + society.integer("id") + ".png", s.strimgruleinedit);
        assertEquals(View.VISIBLE, s.findViewById(R.id.frm_rules_snap).getVisibility());
    }

    @Test
    public void buildingDetailsAndImagesAreSavedAndShownAgain() throws Exception {
        // Covers both upload outcomes: the certificate and signature succeed, the seal first
        // fails, and a later visit uploads it successfully.
        SettingsActivity s = openSettings(admin());
        s.findViewById(R.id.btn_go_mybuilding).performClick();
        BuildingEditActivity b = next(BuildingEditActivity.class);
        waitFor(() -> text(b.getWindow().getDecorView(), R.id.etbuild_housename).equals("Green Park"));
        type(b, R.id.etbuild_housename, "Green Park CHS");
        type(b, R.id.etbuild_regno, "MH/PN/1234");
        pickImage(b, R.id.btnbuild_takesnap, 40);
        pickImage(b, R.id.btnbuild_takesignature, 50);       // both prepared before either upload
        b.findViewById(R.id.btnupload_cert).performClick();
        toast("Uploaded Certificate");
        b.findViewById(R.id.btnupload_signature).performClick();
        toast("Uploaded Signature");
        pickImage(b, R.id.btnbuild_takeseal, 60);
        String base = Common.BASE_URL;
        Common.BASE_URL = "https://localhost:1/";             // the seal's upload fails
        b.findViewById(R.id.btnupload_seal).performClick();
        // BASE_URL is restored only after the progress dialog closes. Restoring it earlier could
        // let the seal request still in flight reach the working service, and the failure would
        // not be tested.
        waitFor(() -> !b.comPDialog.isShowing());
        Common.BASE_URL = base;
        // Saving returns to the settings page, which next() waits for below.
        b.findViewById(R.id.btnbuild_Save).performClick();

        s = next(SettingsActivity.class);
        assertEquals("Green Park CHS", society.str("HousingName"));
        assertEquals("MH/PN/1234", society.str("RegNo"));
        // Widths 40 and 50 prove that each stored name points to the image picked with its own
        // button, not to the other one.
        assertEquals(40, ImageIO.read(service.store.upload(society.str("CertificateImage"))).getWidth());
        assertEquals(50, ImageIO.read(service.store.upload(society.str("SignatureImage"))).getWidth());
        assertEquals("", society.str("SealImage"));           // no name of a file that isn't there
        s.findViewById(R.id.btn_go_mybuilding).performClick();
        BuildingEditActivity again = next(BuildingEditActivity.class);
        waitFor(() -> text(again.getWindow().getDecorView(), R.id.etbuild_housename).equals("Green Park CHS"));
        // After a reload the screen keeps the existing certificate's file name, and its image view
        // is shown rather than hidden.
        assertEquals(society.str("CertificateImage"), again.strExistingImg);
        assertEquals(View.VISIBLE, again.findViewById(R.id.ivbuild_snap).getVisibility());
        pickImage(again, R.id.btnbuild_takeseal, 60);
        again.findViewById(R.id.btnupload_seal).performClick();
        toast("Uploaded Seal");
        again.findViewById(R.id.btnbuild_Save).performClick();
        next(SettingsActivity.class);
        // A successful seal upload is named from "seal" and the society id. For example, society 1
        // gives a name beginning with "seal1".
        assertTrue(society.str("SealImage").startsWith("seal" + society.integer("id")));
        assertTrue(service.store.upload(society.str("SealImage")).isFile());
    }

    @Test
    public void residenceTypesAreAddedWithTheirChargeAndDeleted() {
        DashboardActivity d = admin();
        // Inserted straight into the Store, so the list opens with one row before anything is
        // added on screen.
        service.store.insert("restypes", new Store.Row().with("housingid", society.integer("id"))
                .with("ResidenceTypeName", "Shop").with("ChargeType", "fixed").with("FlatCharge", 900));
        ResTypeListActivity r = drawer(d, R.id.action_restypelist, ResTypeListActivity.class);
        LinearLayout list = r.findViewById(R.id.reslistdata);
        waitFor(() -> list.getChildCount() == 1);
        // The add button appends an empty row after the existing ones, so the new row is child 1.
        r.findViewById(R.id.btnaddrestp).performClick();
        ((EditText) list.getChildAt(1).findViewById(R.id.rtype_name)).setText("2BHK");
        ((EditText) list.getChildAt(1).findViewById(R.id.rtype_charge)).setText("1500");
        r.findViewById(R.id.btnSaveResTypeData).performClick();
        // An unsaved row shows id "0". Waiting for another id proves the save reached the back-end
        // and the list was refilled with the stored id.
        waitFor(() -> list.getChildCount() == 2 && !text(list.getChildAt(1), R.id.rtype_id).equals("0"));

        list.getChildAt(0).findViewById(R.id.ibtn_rtype_del).performClick();
        // Deleting asks for confirmation. Nothing is removed until the dialog's OK button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok).performClick();
        toast("Deleted Successfully");
        assertEquals(1, list.getChildCount());
        assertEquals("2BHK", text(list.getChildAt(0), R.id.rtype_name));
        assertEquals("1500", text(list.getChildAt(0), R.id.rtype_charge));
        Store.Row saved = service.store.first("restypes", x -> x.integer("housingid") == society.integer("id"));
        assertEquals("2BHK", saved.str("ResidenceTypeName"));
        // A type saved without choosing per-square-foot charging is stored as "fixed", with the
        // typed amount as FlatCharge.
        assertEquals("fixed", saved.str("ChargeType"));
        assertEquals(1500, saved.integer("FlatCharge"));
        // One row left in the table shows the delete removed "Shop" from the Store, not only from
        // the list.
        assertEquals(1, service.store.table("restypes").size());
    }

    @Test
    public void lateFeeRuleIsSavedAndShownAgain() {
        SettingsActivity s = openSettings(admin());
        s.findViewById(R.id.btn_go_latefee).performClick();
        LateFeeSettingsActivity l = next(LateFeeSettingsActivity.class);
        waitFor(() -> !l.comPDialog.isShowing());
        // Recurring occurrence with a percentage penalty is the case that uses every field,
        // including the days field shown at the end.
        select(l, R.id.spinlate_occurance, Common.PENALTY_OCCURENCE_RECURRING);
        select(l, R.id.spinlate_pmttype, Common.PENALTY_TYPE_PERCENTAGE);
        type(l, R.id.etlate_price_perc, "2");
        type(l, R.id.etlate_days, "15");
        l.findViewById(R.id.btnlate_save).performClick();
        toast("Saved Successfully");
        next(DashboardActivity.class);

        // The spinner choices are stored as the texts "Percentage" and "Recurring", and the amount
        // as a decimal number.
        Store.Row rule = service.store.first("latefee", x -> x.integer("housingid") == society.integer("id"));
        assertEquals("Percentage", rule.str("PenaltyType"));
        assertEquals("Recurring", rule.str("Occurence"));
        assertEquals(2.0, rule.dbl("PenaltyAmount"), 0);
        assertEquals(15, rule.integer("RecuringDays"));
        // Opens the screen directly, without going through settings, to check that it loads the
        // stored rule by itself.
        LateFeeSettingsActivity again = start(LateFeeSettingsActivity.class);
        waitFor(() -> !again.comPDialog.isShowing());
        // The stored 2 comes back as "2.0" because it is kept as a decimal number, while the day
        // count stays a whole number, "15".
        assertEquals("2.0", text(again.getWindow().getDecorView(), R.id.etlate_price_perc));
        assertEquals("15", text(again.getWindow().getDecorView(), R.id.etlate_days));
        assertEquals("Recurring", ((Spinner) again.findViewById(R.id.spinlate_occurance)).getSelectedItem());
        assertEquals("Percentage", ((Spinner) again.findViewById(R.id.spinlate_pmttype)).getSelectedItem());
        // The days row is visible only because the loaded occurrence is Recurring.
        assertEquals(View.VISIBLE, again.findViewById(R.id.linlate_days).getVisibility());
    }

    @Test
    public void parkingChargesAreSavedAndShownAgain() {
        ParkingSettingsActivity p = drawer(admin(), R.id.action_Parkingtypelist, ParkingSettingsActivity.class);
        LinearLayout rows = p.findViewById(R.id.parksett_linlayout);
        // No parking rows are inserted by the test, so the two rows it waits for must come from
        // the screen or service itself.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("2 Wheeler", text(rows.getChildAt(0), R.id.parksett_et_type));
        ((EditText) rows.getChildAt(0).findViewById(R.id.parksett_et_charge)).setText("20");
        ((EditText) rows.getChildAt(1).findViewById(R.id.parksett_et_charge)).setText("50");
        p.findViewById(R.id.parksett_btn_save).performClick();
        toast("Saved");
        // After saving, the list reloads and must still hold two rows, so saving twice-known types
        // must update them, not add more.
        waitFor(() -> !p.comPDialog.isShowing() && rows.getChildCount() == 2);

        assertEquals("50.0", text(rows.getChildAt(1), R.id.parksett_et_charge));
        Store.Row four = service.store.first("parkingsettings", x -> x.str("ParkingType").equals("4 Wheeler"));
        assertEquals(society.integer("id"), four.integer("housingid"));
        // The charge is stored as a decimal number, 50.0, and is tied to the logged-in society's
        // id.
        assertEquals(50.0, four.dbl("ParkingCharge"), 0);
    }

    @Test
    public void expenseHeadsAreAddedAndDeleted() {
        SettingsActivity s = openSettings(admin());
        int hid = society.integer("id");
        service.store.insert("expheads", new Store.Row().with("housingid", hid).with("ExpHeader", "Electricity"));
        s.findViewById(R.id.btnSetExpHeadData).performClick();
        ExpHeadListActivity e = next(ExpHeadListActivity.class);
        LinearLayout list = e.findViewById(R.id.expheadlistdata);
        waitFor(() -> list.getChildCount() == 1);
        e.findViewById(R.id.btnaddexphead).performClick();
        ((EditText) list.getChildAt(1).findViewById(R.id.single_entry)).setText("Lift ");
        e.findViewById(R.id.btnSaveExpHeadData).performClick();
        toast("Saved");
        assertEquals("Lift", text(list.getChildAt(1), R.id.single_entry));

        list.getChildAt(0).findViewById(R.id.single_entry_del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnalertok).performClick();
        toast("Deleted Successfully");
        assertEquals(1, list.getChildCount());
        assertEquals("Lift", text(list.getChildAt(0), R.id.single_entry));
        // Only "Lift" remains in the Store for this society, so the delete reached the back-end.
        assertEquals(1, service.store.where("expheads", x -> x.integer("housingid") == hid).size());
    }

    @Test
    public void expenseHeadsAndResidenceTypesSayWhenTheyCannotBeLoaded() {
        SettingsActivity s = openSettings(admin());
        // With the service unreachable, each list screen must report its own load failure instead
        // of showing an empty list in silence.
        Common.URL = "https://localhost:1/appservice.asmx";   // the service can't be reached
        s.findViewById(R.id.btnSetExpHeadData).performClick();
        ExpHeadListActivity e = next(ExpHeadListActivity.class);
        toast("Unable to load expense heads");
        // Moves straight from the failed expense list to residence types through the drawer, so
        // both failures are seen in one run.
        drawer(e, R.id.action_restypelist, ResTypeListActivity.class);
        toast("Unable to load residence types");
    }

    @Test
    public void settingsRefuseWhatTheyCannotStore() {
        SettingsActivity s = openSettings(admin());
        type(s, R.id.etsettcoh, "1.234");            // three decimals: refused by the amount filter
        // A refused entry leaves the field empty, as read back here.
        assertEquals("", text(s, R.id.etsettcoh));
        type(s, R.id.etsettcoh, "100");
        select(s, R.id.spinsettasmonth, "April");
        // A financial year starting two years back is refused.
        select(s, R.id.spinsettasyear, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2));
        s.findViewById(R.id.btnsettsave).performClick();
        // The latest toast is read at once without waiting, because this check happens on the
        // screen before any request.
        assertEquals("Select valid Financial Year", ShadowToast.getTextOfLatestToast());
        // The opening cash was not written to the society row, so the refused save sent nothing.
        assertFalse(society.containsKey("OpeningCash"));

        ((CheckBox) s.findViewById(R.id.frm3_chknetbanking)).performClick();
        type(s, R.id.frm3_etaccount, "001122");
        s.findViewById(R.id.frm3_btnsave).performClick();
        assertEquals("Fill up all fields of selected Payment Method", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void residenceTypesInUseAreKeptNamesAreNotRepeatedAndChargesPerSqftReachTheDues() {
        DashboardActivity d = admin();
        Store.Row rt = service.store.insert("restypes", new Store.Row().with("housingid", society.integer("id"))
                .with("ResidenceTypeName", "2BHK").with("ChargeType", "fixed").with("FlatCharge", 900));
        // The member is tied to the type through ResidenceTypeID, and the flat size is given as
        // the text "1000" inside MoreInfo.
        user(society, "Ravi Kumar", "9800000002", "pw", 4).with("ResidenceTypeID", rt.integer("id"))
                .with("MoreInfo", java.util.Map.of("Sqft", "1000"));
        ResTypeListActivity r = drawer(d, R.id.action_restypelist, ResTypeListActivity.class);
        LinearLayout list = r.findViewById(R.id.reslistdata);
        waitFor(() -> list.getChildCount() == 1);
        // A type that a member uses cannot be deleted, so its delete button is removed from the
        // layout.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ibtn_rtype_del).getVisibility());   // in use
        r.findViewById(R.id.restp_sqft).performClick();
        type(list.getChildAt(0), R.id.rtype_sqft_charge, "2.5");
        r.findViewById(R.id.btnaddrestp).performClick();
        // "2bhk " differs from the existing "2BHK" only in case and a trailing space. The save
        // still reports "Saved", but the duplicate row is dropped, leaving one row.
        type(list.getChildAt(1), R.id.rtype_name, "2bhk ");
        r.findViewById(R.id.btnSaveResTypeData).performClick();
        toast("Saved");
        assertEquals(1, list.getChildCount());

        // The outstanding report shows whether the per-square-foot rate reached the dues. At 2.5
        // for 1000 sq ft, each month comes to 2500.
        OutstandingReport o = drawer(r, R.id.action_outreport, OutstandingReport.class);
        waitFor(() -> text(o, R.id.tvouttot).contains("Rs."));
        assertEquals("Total :    Rs. 7500.00", text(o, R.id.tvouttot));   // three months of 1000 sq ft at 2.5
    }

    @Test
    public void lateFeeRuleIsRefusedWhenIncompleteOrOverAHundredPercent() {
        SettingsActivity s = openSettings(admin());
        s.findViewById(R.id.btn_go_latefee).performClick();
        LateFeeSettingsActivity l = next(LateFeeSettingsActivity.class);
        waitFor(() -> !l.comPDialog.isShowing());
        select(l, R.id.spinlate_occurance, Common.PENALTY_OCCURENCE_RECURRING);
        type(l, R.id.etlate_price_perc, "50");
        // Recurring needs a day count. The message appears at once, so no request is made.
        l.findViewById(R.id.btnlate_save).performClick();          // recurring without days
        assertEquals("Amount / Days not entered", ShadowToast.getTextOfLatestToast());
        type(l, R.id.etlate_days, "10");
        select(l, R.id.spinlate_pmttype, Common.PENALTY_TYPE_PERCENTAGE);
        type(l, R.id.etlate_price_perc, "150");
        l.findViewById(R.id.btnlate_save).performClick();          // more than 100 %
        // Over 100 percent passes the screen's checks and is refused by the back-end, whose
        // "Failed" arrives as a later toast.
        toast("Failed");
        // Neither attempt left a late-fee row.
        assertNull(service.store.first("latefee", x -> true));
    }

    @Test
    public void expenseHeadsInUseAreLockedOtherIsHiddenAndNamesAreNotRepeated() {
        SettingsActivity s = openSettings(admin());
        int hid = society.integer("id");
        // "OTHER" is stored, but the list shows only one row, Water, so OTHER is kept off the
        // list.
        service.store.insert("expheads", new Store.Row().with("housingid", hid).with("ExpHeader", "OTHER"));
        Store.Row water = service.store.insert("expheads", new Store.Row().with("housingid", hid).with("ExpHeader", "Water"));
        // An expense booked against Water puts that head in use.
        service.store.insert("expenses", new Store.Row().with("housingid", hid).with("headid", water.integer("id")).with("amount", 300.0));
        s.findViewById(R.id.btnSetExpHeadData).performClick();
        ExpHeadListActivity e = next(ExpHeadListActivity.class);
        LinearLayout list = e.findViewById(R.id.expheadlistdata);
        waitFor(() -> list.getChildCount() == 1);
        assertFalse(list.getChildAt(0).findViewById(R.id.single_entry).isEnabled());
        // A head in use cannot be renamed or deleted. Its delete button is INVISIBLE, not GONE, so
        // it still takes its place in the row.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.single_entry_del).getVisibility());
        e.findViewById(R.id.btnaddexphead).performClick();
        type(list.getChildAt(1), R.id.single_entry, "water");
        // "water" matches the existing "Water" apart from case. The save reports "Saved", but no
        // row is added to the list or the Store, which still holds OTHER and Water.
        e.findViewById(R.id.btnSaveExpHeadData).performClick();
        toast("Saved");
        assertEquals(1, list.getChildCount());
        assertEquals(2, service.store.table("expheads").size());
    }
}
