// Part of the back-end stand-in (stubs/backend): the web methods for collections: payments, self-payments and other income.
package societyservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static societyservice.Dues.monthName;

class Receipts {

    static void register(SocietyService s) {
        Store st = s.store;

        s.add("SavePayment", p -> {
            Store.Row user = st.byId("users", p.integer("userid"));
            Calendar on = Dues.parse(p.str("pmtdate"), "MM-dd-yyyy");
            if (user == null || user.integer("housingid") != p.integer("housingid") || on == null) return "Failed";
            Store.Row pay = null;
            if (p.integer("existingpaymentid") > 0) {
                pay = st.first("payments", r -> r.integer("id") == p.integer("existingpaymentid")
                        && r.integer("housingid") == p.integer("housingid"));
                if (pay == null) return "Failed";
            }
            Store.Row creator = st.byId("users", p.integer("createdby"));
            boolean self = creator != null && creator.integer("RoleCode") == 4;
            String online = p.str("onlinerefno");
            int pmode = "Cash".equalsIgnoreCase(p.str("paymenttype")) ? 1
                    : "Cash Deposit to Bank".equals(online) ? 4 : online.isEmpty() ? 2 : 3;
            List<Map<String, Object>> lines = new ArrayList<>();
            for (String item : p.str("pmtdtl").split("~")) {
                String[] headRest = item.split(":", 2);
                if (headRest.length < 2) continue;
                String[] amtNarr = headRest[1].split("\\|", 2);
                lines.add(new Store.Row().with("desc", headRest[0].trim()).with("amt", Double.parseDouble(amtNarr[0].trim()))
                        .with("narration", amtNarr.length > 1 ? amtNarr[1] : ""));
            }
            boolean isNew = pay == null;
            if (isNew) pay = st.insert("payments", new Store.Row());
            pay.with("housingid", p.integer("housingid")).with("userid", user.integer("id")).with("amount", p.dbl("amt"))
                    .with("PaidOn", Dues.iso(on)).with("pmode", pmode)
                    .with("paymenttype", pmode == 1 ? "Cash" : "Bank")
                    .with("status", self || pmode == 2 ? "pending" : "cleared").with("self", self || pay.bool("self"))
                    .with("chequeno", pmode == 2 ? p.str("chequeno") : "").with("bank", pmode == 2 ? p.str("bank") : "")
                    .with("branch", pmode == 2 ? p.str("branch") : "").with("onlinerefno", online)
                    .with("onlineref2", p.str("onlineref2")).with("doc", p.str("relateddoc"))
                    .with("narration", p.str("narration")).with("rejectreason", "").with("lines", lines);
            if (isNew) pay.with("createdby", p.integer("createdby"));
            if (self) return isNew ? "Payment submitted successfully, pending approval by the admin"
                    : "Payment resubmitted successfully for approval";
            Store.Row h = st.byId("housings", p.integer("housingid"));
            if (!isNew || pmode == 2 || !h.bool("SmsOnCollection")) return "Success";
            // SMS receipt to the member (settings: send SMS on collection), when SMS balance is left
            if (h.integer("SmsBalance") < 1) return "Success, but SMS not sent: Insufficient SMS Balance";
            Dues d = Dues.of(st, user, Dues.today());
            st.outbox(h.integer("id"), "SMS", user.str("Mobile"), "Payment of Rs. " + num(pay.dbl("amount")) + " for "
                    + user.str("Flat") + " received on " + Dues.format(pay.str("PaidOn"), "dd-MMM-yyyy")
                    + ". Your outstanding as of " + monthName(d.month) + "," + d.year + " is Rs. " + num(d.total()));
            h.with("SmsBalance", h.integer("SmsBalance") - 1).with("SmsUsed", h.integer("SmsUsed") + 1);
            return "Success";
        });

        s.add("FetchPaymentDetailonID", p -> {
            Store.Row pay = st.first("payments", r -> r.integer("id") == p.integer("paymentid")
                    && r.integer("housingid") == p.integer("housingid"));
            if (pay == null) return "";
            Store.Row user = st.byId("users", pay.integer("userid"));
            Dues d = Dues.of(st, user, Dues.today());
            Store.Row open = st.first("outstandings", r -> r.integer("userid") == user.integer("id"));
            JSONArray dtl = new JSONArray();
            for (Map<?, ?> l : Dues.lines(pay)) {
                dtl.put(new JSONObject().put("desc", l.get("desc")).put("amt", num(Dues.amt(l)))
                        .put("narration", l.get("narration") == null ? "" : l.get("narration")));
            }
            String doc = pay.str("doc");
            return new JSONObject().put("flat", user.str("Flat")).put("mob", user.str("Mobile")).put("name", user.str("Name"))
                    .put("outamt", num(d.flat)).put("outid", open == null ? 0 : open.integer("id"))
                    .put("asm", monthName(d.month)).put("asy", String.valueOf(d.year))
                    .put("pamt", Dues.money(pay.dbl("amount"))).put("paidon", Dues.format(pay.str("PaidOn"), "dd-MM-yyyy"))
                    .put("pmtnarration", pay.str("narration")).put("doc", doc)
                    .put("imgname", doc.isEmpty() ? "" : SocietyService.base() + "uploads/" + doc)
                    .put("pmode", pay.integer("pmode")).put("chqno", pay.str("chequeno")).put("bank", pay.str("bank"))
                    .put("branch", pay.str("branch")).put("onlinerefno", pay.str("onlinerefno"))
                    .put("onlinerefno2", pay.str("onlineref2")).put("uid", user.integer("id")).put("upid", pay.integer("id"))
                    .put("pmtdtl", dtl).toString();
        });

        s.add("DeletePayment", p -> {
            int n = st.delete("payments", r -> r.integer("id") == p.integer("paymentid")
                    && r.integer("housingid") == p.integer("housingid"));
            return new JSONObject().put("data", n > 0 ? "SUCCESS" : "FAILED").toString();
        });

        s.add("GetPaymentReport", p -> {
            int hid = p.integer("housingid");
            String from = isoOf(p.str("fromdate")), to = isoOf(p.str("todate"));
            List<Store.Row> pays = st.where("payments", r -> r.integer("housingid") == hid && inRange(r.str("PaidOn"), from, to)
                    && ("cleared".equals(r.str("status")) || "pending".equals(r.str("status")) && !r.bool("self")));
            Dues.sorted(pays, "PaidOn");
            JSONArray users = new JSONArray();
            double total = 0;
            for (Store.Row r : pays) {
                Store.Row u = st.byId("users", r.integer("userid"));
                if (u == null) continue;
                users.put(new JSONObject().put("name", u.str("Name")).put("flat", u.str("Flat")).put("amount", r.dbl("amount"))
                        .put("paidon", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")).put("pid", r.integer("id"))
                        .put("pmode", r.integer("pmode")).put("uid", u.integer("id")).put("chqno", r.str("chequeno"))
                        .put("onlinerefno", r.str("onlinerefno")).put("onlinerefno2", r.str("onlineref2"))
                        .put("uinactive", u.bool("Inactive")));
                total += r.dbl("amount");
            }
            List<Store.Row> oths = st.where("otherincome", r -> r.integer("housingid") == hid && inRange(r.str("PaidOn"), from, to));
            JSONArray oth = new JSONArray();
            long othTotal = 0;
            for (Store.Row r : Dues.sorted(oths, "PaidOn")) {
                oth.put(new JSONObject().put("othhead", r.str("PaymentHead")).put("othamt", r.integer("PaidAmount"))
                        .put("othdt", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")).put("othchq", r.str("ChequeNo"))
                        .put("othid", r.integer("id")));
                othTotal += r.integer("PaidAmount");
            }
            String[] files = Reports.paymentReportFiles(st, hid, Dues.parse(from, Dues.ISO), Dues.parse(to, Dues.ISO), pays, oths);
            return new JSONObject().put("user", users).put("total", String.valueOf(Math.round(total)))
                    .put("othtotal", String.valueOf(othTotal)).put("othincome", oth)
                    .put("pdfpath", files[0]).put("xlpath", files[1]).toString();
        });

        s.add("FetchOtherIncomeList", p -> otherIncome(st, p.integer("housingid")));

        s.add("SaveOtherIncomeList", p -> {
            int hid = p.integer("housingid");
            JSONArray rows = new JSONArray(p.str("strsave"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.getJSONObject(i);
                int id = o.optInt("OtherPaymentID");
                Store.Row r = id > 0 ? st.first("otherincome", x -> x.integer("id") == id && x.integer("housingid") == hid) : null;
                if (r == null) {
                    String chq = o.optString("ChequeNo", "").trim();
                    r = st.insert("otherincome", new Store.Row().with("housingid", hid).with("PaidOn", Dues.iso(Dues.today()))
                            .with("ChequeNo", chq).with("PaymentMode", chq.isEmpty() ? 1 : 2)
                            .with("status", chq.isEmpty() ? "cleared" : "pending"));
                }
                r.with("PaymentHead", o.optString("PaymentHead", "")).with("PaidAmount", o.optInt("PaidAmount"));
            }
            return otherIncome(st, hid);
        });

        s.add("DeleteOtherIncome", p -> {
            st.delete("otherincome", r -> r.integer("id") == p.integer("otherpaymentid") && r.integer("housingid") == p.integer("housingid"));
            return otherIncome(st, p.integer("housingid"));
        });
    }

    /** The housing's other incomes as the OtherPayment list the app parses (no Date fields). */
    static String otherIncome(Store st, int hid) throws Exception {
        JSONArray out = new JSONArray();
        for (Store.Row r : st.where("otherincome", x -> x.integer("housingid") == hid)) {
            out.put(new JSONObject().put("OtherPaymentID", r.integer("id")).put("HousingID", hid)
                    .put("PaymentHead", r.str("PaymentHead")).put("PaymentMode", r.integer("PaymentMode"))
                    .put("ChequeNo", r.str("ChequeNo")).put("PaidOnStr", Dues.format(r.str("PaidOn"), "MM/dd/yyyy"))
                    .put("PaymentStatus", "cleared".equals(r.str("status")) ? 1 : 0).put("PaidAmount", r.integer("PaidAmount")));
        }
        return out.toString();
    }

    /** A report date sent as M-d-yyyy, as stored (yyyy-MM-dd); "" when it can't be read. */
    static String isoOf(String mdy) {
        Calendar c = Dues.parse(mdy, "M-d-yyyy");
        return c == null ? "" : Dues.iso(c);
    }

    static boolean inRange(String iso, String from, String to) {
        return !iso.isEmpty() && (from.isEmpty() || iso.compareTo(from) >= 0) && (to.isEmpty() || iso.compareTo(to) <= 0);
    }

    /** An amount as text: "1500" or "1500.5". */
    static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
    }
}
