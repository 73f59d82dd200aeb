// Part of the back-end stand-in (stubs/backend): the web methods for payments after entry: cheques, approvals, status, history, dues and invoices.
package societyservice;

import com.cyrinix.book.housingapp.NumberToWordsConverter;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static societyservice.Dues.amt;
import static societyservice.Dues.lines;
import static societyservice.Dues.money;
import static societyservice.Dues.monthName;

class Payments {

    static void register(SocietyService s) {
        Store st = s.store;

        // Pending cheques: members' (not self-entered ones, which have their own approval list) and other income.
        s.add("GetPendingPaymentList", p -> {
            int hid = p.integer("housingid");
            JSONArray user = new JSONArray();
            for (Store.Row r : st.where("payments", r -> r.integer("housingid") == hid && "pending".equals(r.str("status")) && !r.bool("self"))) {
                Store.Row u = st.byId("users", r.integer("userid"));
                user.put(new JSONObject().put("pid", r.integer("id")).put("name", u == null ? "" : u.str("Name"))
                        .put("flat", u == null ? "" : u.str("Flat")).put("amount", r.dbl("amount"))
                        .put("paidon", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")).put("chqno", r.str("chequeno"))
                        .put("chqdt", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")));
            }
            JSONArray oth = new JSONArray();
            for (Store.Row r : st.where("otherincome", r -> r.integer("housingid") == hid && "pending".equals(r.str("status")))) {
                oth.put(new JSONObject().put("oid", r.integer("id")).put("ohead", r.str("PaymentHead")).put("oamt", r.dbl("PaidAmount"))
                        .put("opaidon", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")).put("ochqno", r.str("ChequeNo")));
            }
            return new JSONObject().put("user", user).put("oth", oth).toString();
        });
        // Only an uncleared (pending or rejected) payment can be deleted here.
        s.add("DeleteChequePayment", p -> st.delete("payments", r -> r.integer("id") == p.integer("existingpaymentid")
                && !"cleared".equals(r.str("status"))) > 0 ? "SUCCESS" : "FAILED");
        s.add("DeleteOtherIncomeCheque", p -> st.delete("otherincome", r -> r.integer("id") == p.integer("otherpaymentid")
                && "pending".equals(r.str("status"))) > 0 ? "SUCCESS" : "FAILED");
        // Clears a pending cheque or approves a self payment: from then on it counts against the dues.
        s.add("UpdatePaymentStatus", p -> {
            Store.Row r = st.byId("payments", p.integer("existingpaymentid"));
            if (r == null || r.integer("housingid") != p.integer("housingid") || !"pending".equals(r.str("status"))) return "FAILED";
            r.put("status", "cleared");
            r.put("rejectreason", "");
            return "SUCCESS";
        });
        s.add("UpdateOtherIncomeStatus", p -> {
            Store.Row r = st.byId("otherincome", p.integer("otherpaymentid"));
            if (r == null || r.integer("housingid") != p.integer("housingid") || !"pending".equals(r.str("status"))) return "FAILED";
            r.put("status", "cleared");
            return "SUCCESS";
        });

        s.add("GetAllUnclearedSelfPayments", p -> {
            JSONArray list = new JSONArray();
            for (Store.Row r : st.where("payments", r -> r.integer("housingid") == p.integer("housingid") && r.bool("self")
                    && "pending".equals(r.str("status")))) {
                Store.Row u = st.byId("users", r.integer("userid"));
                list.put(new JSONObject().put("uname", u == null ? "" : u.str("Name")).put("pmton", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy"))
                        .put("pmtamt", money(r.dbl("amount"))).put("blfl", blockFlat(u)).put("pmtid", r.integer("id")));
            }
            return new JSONObject().put("splist", list).toString();
        });
        s.add("GetSelfPaymentDetailOnId", p -> {
            Store.Row r = st.byId("payments", p.integer("pmtid"));
            if (r == null) return "";
            Store.Row u = st.byId("users", r.integer("userid"));
            JSONArray lines = new JSONArray();
            for (Map<?, ?> l : lines(r)) lines.put(new JSONObject().put("updesc", String.valueOf(l.get("desc"))).put("upamt", money(amt(l))));
            return new JSONObject().put("upid", r.integer("id")).put("txnno", r.integer("pmode") == 2 ? r.str("chequeno") : r.str("onlineref2"))
                    .put("uname", u == null ? "" : u.str("Name")).put("pmode", modeText(r)).put("pon", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy"))
                    .put("pamt", money(r.dbl("amount"))).put("blfl", blockFlat(u))
                    .put("reldoc", r.str("doc").isEmpty() ? "" : Pdf.url(r.str("doc"))).put("pmt", lines).toString();
        });
        s.add("MarkSelfPaymentRejected", p -> {
            Store.Row r = st.byId("payments", p.integer("pmtid"));
            if (r == null || !"pending".equals(r.str("status")) || p.str("reason").isEmpty()) return "FAILED";
            r.put("status", "rejected");
            r.put("rejectreason", p.str("reason"));
            return "SUCCESS";
        });

        // The member's own self-entered payments; pending and rejected ones can still be edited or deleted.
        s.add("GetUserPaymentListWithStatus", p -> {
            JSONArray list = new JSONArray();
            List<Store.Row> rows = st.where("payments", r -> r.integer("userid") == p.integer("userid") && r.bool("self"));
            rows.sort((a, b) -> b.str("PaidOn").compareTo(a.str("PaidOn")));
            for (Store.Row r : rows) {
                String status = r.str("status");
                list.put(new JSONObject().put("pon", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")).put("pamt", money(r.dbl("amount")))
                        .put("pstat", "cleared".equals(status) ? "Approved" : "rejected".equals(status) ? "Rejected" : "Pending")
                        .put("pstatbit", !"cleared".equals(status)).put("prej", "rejected".equals(status))
                        .put("prejreason", r.str("rejectreason")).put("pid", String.valueOf(r.integer("id"))));
            }
            return new JSONObject().put("uplist", list).toString();
        });

        // Cleared payments of a member, with a PDF of the list.
        s.add("GetUserPaymentHistory", p -> {
            Store.Row u = st.byId("users", p.integer("userid"));
            if (u == null) return "";
            List<Store.Row> rows = st.where("payments", r -> r.integer("userid") == u.integer("id") && "cleared".equals(r.str("status")));
            rows.sort((a, b) -> a.str("PaidOn").compareTo(b.str("PaidOn")));
            JSONArray list = new JSONArray();
            List<String[]> table = new ArrayList<>();
            table.add(new String[]{"Sl. No.", "Paid on", "Mode", "Amount (Rs)"});
            double total = 0;
            for (Store.Row r : rows) {
                list.put(new JSONObject().put("id", r.integer("id")).put("amount", r.dbl("amount"))
                        .put("paidon", Dues.format(r.str("PaidOn"), "MM/dd/yyyy"))
                        .put("attach", r.str("doc").isEmpty() ? "" : Pdf.url(r.str("doc"))));
                table.add(new String[]{String.valueOf(table.size()), Dues.format(r.str("PaidOn"), "dd-MMM-yyyy"), modeText(r), money(r.dbl("amount"))});
                total += r.dbl("amount");
            }
            table.add(new String[]{"", "", "Total", money(total)});
            Store.Row h = st.byId("housings", u.integer("housingid"));
            String pdf = Pdf.table(st, "history_" + u.integer("id") + ".pdf", h.str("HousingName") + "\nPayment history of "
                    + u.str("Name") + " (Flat " + u.str("Flat") + ")", table);
            return new JSONObject().put("pdffilename", Pdf.url(pdf)).put("userpmt", list).toString();
        });
        // The receipt of one cleared payment of the society, with its lines and the amount in words.
        s.add("GetItemisedPaymentHistory", p -> {
            Store.Row r = st.byId("payments", p.integer("pmtid"));
            if (r == null || r.integer("housingid") != p.integer("housingid") || !"cleared".equals(r.str("status"))) return "";
            Store.Row u = st.byId("users", r.integer("userid"));
            Store.Row h = st.byId("housings", r.integer("housingid"));
            List<String[]> table = new ArrayList<>();
            table.add(new String[]{"Sl. No.", "Description", "Amount (Rs)"});
            for (Map<?, ?> l : lines(r)) {
                String narr = l.get("narration") == null ? "" : String.valueOf(l.get("narration"));
                table.add(new String[]{String.valueOf(table.size()), head(String.valueOf(l.get("desc"))) + (narr.isEmpty() ? "" : " - " + narr), money(amt(l))});
            }
            table.add(new String[]{"", "Total", money(r.dbl("amount"))});
            String mode = modeText(r) + (r.integer("pmode") == 2 ? " No. " + r.str("chequeno") + ", " + r.str("bank") : "");
            String pdf = Pdf.table(st, "receipt_" + r.integer("id") + ".pdf", h.str("HousingName") + "\n" + h.str("HAddress")
                    + "\nReceipt No. " + r.integer("id") + " of payment on " + Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")
                    + "\nReceived from " + u.str("Name") + " (Flat " + u.str("Flat") + ", Wing " + u.str("Wing") + ")"
                    + "\nPay mode: " + mode
                    + "\nAmount received: Rs. " + money(r.dbl("amount")) + " (" + NumberToWordsConverter.convert((int) Math.round(r.dbl("amount"))) + ")", table);
            return new JSONObject().put("fl", Pdf.url(pdf)).toString();
        });

        // The logged member's dues today and the current month's bill.
        s.add("GetMyDuesData", p -> {
            Store.Row u = st.byId("users", p.integer("userid"));
            if (u == null) return "";
            Store.Row h = st.byId("housings", u.integer("housingid"));
            Dues d = Dues.of(st, u, Dues.today());
            double due = d.total();
            return new JSONObject().put("due", money(due)).put("balance", money(due - d.unrealised)).put("unrel", money(d.unrealised))
                    .put("fbsmonth", h.integer("OpeningMonth")).put("fbsyear", h.integer("OpeningYear"))
                    .put("dtl", new JSONObject().put("asofmonth", String.valueOf(d.month)).put("asofyear", String.valueOf(d.year))
                            .put("uname", monthName(d.month) + " " + d.year).put("duedt", dueDate(h, d.month, d.year))
                            .put("outamt", Math.abs(due) < 0.005 ? "0" : money(due))).toString();
        });
        // The invoice of a member's dues as of the end of the month (or today, within the current month).
        s.add("GenerateInvoice", p -> {
            Store.Row u = st.byId("users", p.integer("id"));
            if (u == null || u.integer("housingid") != p.integer("housingid")) return "";
            Store.Row h = st.byId("housings", u.integer("housingid"));
            int m = p.integer("asofmonthno"), y = p.integer("asofyear");
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(y, m - 1, 1);
            day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
            if (day.after(Dues.today())) day = Dues.today();
            Dues d = Dues.of(st, u, day);
            List<String[]> table = new ArrayList<>();
            table.add(new String[]{"Description", "Amount (Rs)"});
            table.add(new String[]{"Maintenance", money(d.flat)});
            table.add(new String[]{"Parking", money(d.parking)});
            table.add(new String[]{"Late fee", money(d.late)});
            table.add(new String[]{"Entry fee", money(d.entry)});
            table.add(new String[]{"Total payable", money(d.total())});
            String pdf = Pdf.table(st, "invoice_" + u.integer("id") + "_" + y + "_" + m + ".pdf", h.str("HousingName") + "\n" + h.str("HAddress")
                    + "\nMaintenance invoice for " + monthName(m) + " " + y + ", due on " + dueDate(h, m, y)
                    + "\nBill to " + u.str("Name") + " (Flat " + u.str("Flat") + ", Wing " + u.str("Wing") + ")", table);
            return Pdf.url(pdf);
        });
    }

    static String blockFlat(Store.Row u) {
        if (u == null) return "";
        return u.str("Wing").isEmpty() ? u.str("Flat") : u.str("Wing") + "/" + u.str("Flat");
    }

    /** The society's due day in that month, as dd-MMM-yyyy. */
    static String dueDate(Store.Row h, int m, int y) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, Math.min(Math.max(1, h.integer("DueDay")), 28));
        return Dues.format(Dues.iso(c), "dd-MMM-yyyy");
    }

    static String modeText(Store.Row r) {
        switch (r.integer("pmode")) {
            case 1: return "Cash";
            case 2: return "Cheque";
            case 3: return r.str("onlinerefno").isEmpty() ? "Online" : "Online - " + r.str("onlinerefno");
            case 4: return "Cash Deposit to Bank";
            default: return "";
        }
    }

    static String head(String desc) {
        if (desc.equalsIgnoreCase("Flat")) return "Maintenance charge";
        if (desc.equalsIgnoreCase("EntryFee")) return "Entry Fee";
        return desc + " charge";
    }
}
