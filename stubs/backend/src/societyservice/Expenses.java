// Part of the back-end stand-in (stubs/backend): the web methods for expenses, fund transfers, cash in hand and vouchers.
package societyservice;


import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static societyservice.Dues.money;

class Expenses {

    static void register(SocietyService s) {
        Store st = s.store;
        s.add("GetTotalCashInHand", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            if (h == null) return "";
            return balances(st, h, p.integer("month"), p.integer("year"), 0).toString();
        });
        s.add("SaveExpenseDetails", p -> {
            int hid = p.integer("housingid");
            Store.Row h = st.byId("housings", hid);
            Calendar on = Dues.parse(p.str("pmtdate"), "M-d-yyyy");
            int id = p.integer("expdetailid");
            Store.Row e = id > 0 ? st.first("expenses", r -> r.integer("id") == id && r.integer("housingid") == hid) : null;
            if (h == null || on == null || (id > 0 && e == null) || p.dbl("expamt") <= 0) return "Failure";
            boolean cash = p.str("paymenttype").equalsIgnoreCase("cash");
            JSONObject bal = balances(st, h, on.get(Calendar.MONTH) + 1, on.get(Calendar.YEAR), id);
            if (p.dbl("expamt") > Double.parseDouble(bal.getString(cash ? "total" : "totalbank")) + 0.001) {
                return "Insufficient balance in " + (cash ? "cash" : "bank") + " to use for expense";
            }
            String online = nul(p.str("onlineinfo"));
            if (e == null) e = st.insert("expenses", new Store.Row().with("housingid", hid));
            e.with("headid", p.integer("expheaderid")).with("amount", p.dbl("expamt")).with("ExpDate", Dues.iso(on))
                    .with("pmode", cash ? 1 : online.isEmpty() ? 2 : 3).with("paymenttype", cash ? "Cash" : "Bank")
                    .with("chequeno", cash ? "" : nul(p.str("pmtinfo"))).with("bankname", cash ? "" : nul(p.str("bankname")))
                    .with("onlinetype", cash ? "" : online).with("narration", p.str("expother"))
                    .with("paidto", p.str("paidto")).with("doc", p.str("strimage"));
            return "Success";
        });
        s.add("FetchExpenseDetailonID", p -> {
            Store.Row e = expense(st, p);
            if (e == null) return "";
            boolean cash = e.str("paymenttype").equalsIgnoreCase("Cash");
            return new JSONObject().put("expamt", e.str("amount")).put("expheadid", e.integer("headid"))
                    .put("expheadoth", e.str("narration")).put("paidto", e.str("paidto"))
                    .put("ptype", cash ? "cash" : "bank").put("ontype", e.str("onlinetype"))
                    .put("chqno", e.str("chequeno")).put("bank", e.str("bankname"))
                    .put("createdon", Dues.format(e.str("ExpDate"), "dd-MM-yyyy")).put("imgname", e.str("doc"))
                    .put("img", e.str("doc").isEmpty() ? "" : SocietyService.base() + "uploads/" + e.str("doc")).toString();
        });
        s.add("GetExpenseReport", p -> {
            int hid = p.integer("housingid");
            Store.Row h = st.byId("housings", hid);
            String from = iso(p.str("fromdate")), to = iso(p.str("todate"));
            List<Store.Row> list = st.where("expenses", r -> r.integer("housingid") == hid
                    && r.str("ExpDate").compareTo(from) >= 0 && r.str("ExpDate").compareTo(to) <= 0);
            Dues.sorted(list, "ExpDate");
            JSONArray arr = new JSONArray();
            List<String[]> rows = new ArrayList<>();
            double total = 0;
            for (Store.Row e : list) {
                String mode = e.str("paymenttype").equalsIgnoreCase("Cash") ? "Cash" : e.str("onlinetype").isEmpty() ? "Bank" : "Online";
                arr.put(new JSONObject().put("expdtlid", e.integer("id")).put("exphead", Dues.headName(st, e))
                        .put("expamt", e.dbl("amount")).put("expother", e.str("narration"))
                        .put("paidon", Dues.format(e.str("ExpDate"), "MMM d, yyyy")).put("pmode", mode)
                        .put("reldoc", e.str("doc")));
                rows.add(new String[]{Dues.format(e.str("ExpDate"), "dd-MMM-yyyy"), Dues.headName(st, e), e.str("narration"), mode, money(e.dbl("amount"))});
                total += e.dbl("amount");
            }
            rows.add(new String[]{"", "", "", "Total", money(total)});
            String name = "expreport_" + hid + "_" + from + "_" + to, title = "Expense report " + Dues.format(from, "dd-MMM-yyyy")
                    + " to " + Dues.format(to, "dd-MMM-yyyy");
            String[] header = {"Date", "Head", "Narration", "Mode", "Amount"};
            String pdf = h == null ? "" : pdf(st, name + ".pdf", h, title, header, rows);
            String xls = h == null ? "" : pdf(st, name + ".xlsx", h, title, header, rows);
            return new JSONObject().put("expense", arr).put("total", money(total)).put("pdfpath", pdf).put("xlspath", xls).toString();
        });
        s.add("DeleteExpense", p -> {
            Store.Row e = expense(st, p);
            return new JSONObject().put("data", e != null && st.delete("expenses", r -> r == e) == 1 ? "SUCCESS" : "FAILURE").toString();
        });
        s.add("UploadImageFromApp", p -> {
            String stem = p.str("imgtype").replaceAll("[^A-Za-z0-9]", "") + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            String name = stem + ".png";
            for (int i = 1; st.upload(name).exists(); i++) name = stem + "_" + i + ".png";
            Files.write(st.upload(name).toPath(), Base64.getMimeDecoder().decode(p.str("imgbyte")));
            return name;
        });
        s.add("SaveFundTransfer", p -> {
            int hid = p.integer("housingid");
            Store.Row h = st.byId("housings", hid);
            JSONObject f = new JSONObject(p.str("jsonstr"));
            Calendar on = Dues.parse(f.optString("strDate"), "M-d-yyyy");
            if (on == null || on.after(Dues.today())) return "Invalid date";
            String type = f.optString("transferType");
            double amt = f.optDouble("transferAmount", 0);
            boolean deposit = "cashdeposit".equals(type);
            if (h == null || amt <= 0 || !(deposit || "cashwithdraw".equals(type))) return "Failure";
            JSONObject bal = balances(st, h, on.get(Calendar.MONTH) + 1, on.get(Calendar.YEAR), 0);
            if (amt > Double.parseDouble(bal.getString(deposit ? "total" : "totalbank")) + 0.001) {
                return "Insufficient " + (deposit ? "cash" : "bank") + " balance";
            }
            st.insert("fundtransfers", new Store.Row().with("housingid", hid).with("type", type).with("amount", amt)
                    .with("TransferDate", Dues.iso(on)).with("narration", f.optString("narration"))
                    .with("attachment", f.optString("attachment")));
            return "Success";
        });
        s.add("GenerateVoucher", p -> {
            int hid = p.integer("housingid"), id = p.integer("id");
            String type = p.str("type");
            Store.Row h = st.byId("housings", hid);
            String table = type.equals("inc") ? "payments" : type.equals("oth") ? "otherincome" : type.equals("exp") ? "expenses" : "";
            Store.Row r = table.isEmpty() ? null : st.first(table, x -> x.integer("id") == id && x.integer("housingid") == hid);
            if (h == null || r == null) return "";
            List<String[]> rows = new ArrayList<>();
            String title;
            if (type.equals("exp")) {
                title = "Payment Voucher";
                rows.add(new String[]{"Voucher No.", "EXP-" + id});
                rows.add(new String[]{"Date", Dues.format(r.str("ExpDate"), "dd-MMM-yyyy")});
                rows.add(new String[]{"Paid to", r.str("paidto")});
                rows.add(new String[]{"Towards", Dues.headName(st, r) + (r.str("narration").isEmpty() ? "" : " - " + r.str("narration"))});
                rows.add(new String[]{"Paid by", r.str("paymenttype").equalsIgnoreCase("Cash") ? "Cash"
                        : (r.str("onlinetype").isEmpty() ? "Cheque " + r.str("chequeno") + " " + r.str("bankname") : "Online " + r.str("onlinetype"))});
                rows.add(new String[]{"Amount (Rs)", money(r.dbl("amount"))});
            } else if (type.equals("oth")) {
                title = "Receipt Voucher";
                rows.add(new String[]{"Voucher No.", "OTH-" + id});
                rows.add(new String[]{"Date", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")});
                rows.add(new String[]{"Received towards", r.str("PaymentHead")});
                rows.add(new String[]{"Received by", r.integer("PaymentMode") == 1 ? "Cash" : "Cheque " + r.str("ChequeNo")});
                rows.add(new String[]{"Amount (Rs)", money(r.dbl("PaidAmount"))});
            } else {
                title = "Receipt Voucher";
                Store.Row u = st.byId("users", r.integer("userid"));
                String[] modes = {"", "Cash", "Cheque", "Online", "Cash deposit to bank"};
                int pm = r.integer("pmode");
                rows.add(new String[]{"Voucher No.", "INC-" + id});
                rows.add(new String[]{"Date", Dues.format(r.str("PaidOn"), "dd-MMM-yyyy")});
                rows.add(new String[]{"Received from", u == null ? "" : u.str("Name") + " (" + u.str("Flat") + ")"});
                rows.add(new String[]{"Towards", r.str("narration").isEmpty() ? "Maintenance" : r.str("narration")});
                rows.add(new String[]{"Received by", (pm > 0 && pm < modes.length ? modes[pm] : "")
                        + (r.str("chequeno").isEmpty() ? "" : " " + r.str("chequeno"))});
                rows.add(new String[]{"Amount (Rs)", money(r.dbl("amount"))});
            }
            return pdf(st, "voucher_" + type + "_" + hid + "_" + id + ".pdf", h, title, null, rows);
        });
    }

    /**
     * Cash and bank for a month: the opening balances (housings.OpeningCash/OpeningBank stand at the
     * start of OpeningMonth/OpeningYear; nothing dated before counts), plus cleared payments and other
     * income, less expenses, with fund transfers moving money between cash and bank. skipExpense: an
     * expense left out (the one being edited).
     */
    static JSONObject balances(Store st, Store.Row h, int month, int year, int skipExpense) throws Exception {
        String open = h.integer("OpeningYear") > 0 && h.integer("OpeningMonth") > 0
                ? String.format(Locale.US, "%04d-%02d-01", h.integer("OpeningYear"), h.integer("OpeningMonth")) : "";
        String start = String.format(Locale.US, "%04d-%02d-01", year, month);
        String end = month == 12 ? String.format(Locale.US, "%04d-01-01", year + 1) : String.format(Locale.US, "%04d-%02d-01", year, month + 1);
        double[] before = flows(st, h.integer("id"), open, start, skipExpense, null);
        boolean opened = start.compareTo(open) >= 0;
        double carry = opened ? h.dbl("OpeningCash") + before[0] : 0;
        double carryBank = opened ? h.dbl("OpeningBank") + before[1] : 0;
        JSONArray funds = new JSONArray();
        double[] m = flows(st, h.integer("id"), start.compareTo(open) >= 0 ? start : open, end, skipExpense, funds);
        return new JSONObject().put("carry", money(carry)).put("total", money(carry + m[0]))
                .put("carrybank", money(carryBank)).put("totalbank", money(carryBank + m[1]))
                .put("overallincome", money(m[2] + m[3])).put("overallexpense", money(m[4] + m[5]))
                .put("Actualincomecash", money(m[2])).put("Actualincomebank", money(m[3]))
                .put("expense", money(m[4])).put("expensebank", money(m[5])).put("funds", funds);
    }

    /** Net cash, net bank, income cash, income bank, expense cash, expense bank dated from (incl.) to end (excl.). */
    static double[] flows(Store st, int hid, String from, String end, int skipExpense, JSONArray funds) throws Exception {
        double[] f = new double[6];
        for (Store.Row r : st.where("payments", x -> x.integer("housingid") == hid && "cleared".equals(x.str("status"))
                && in(x.str("PaidOn"), from, end))) {
            f[r.integer("pmode") == 1 ? 2 : 3] += r.dbl("amount");
        }
        for (Store.Row r : st.where("otherincome", x -> x.integer("housingid") == hid && "cleared".equals(x.str("status"))
                && in(x.str("PaidOn"), from, end))) {
            f[r.integer("PaymentMode") == 1 ? 2 : 3] += r.dbl("PaidAmount");
        }
        for (Store.Row r : st.where("expenses", x -> x.integer("housingid") == hid && x.integer("id") != skipExpense
                && in(x.str("ExpDate"), from, end))) {
            f[r.str("paymenttype").equalsIgnoreCase("Cash") ? 4 : 5] += r.dbl("amount");
        }
        f[0] = f[2] - f[4];
        f[1] = f[3] - f[5];
        List<Store.Row> moves = st.where("fundtransfers", x -> x.integer("housingid") == hid && in(x.str("TransferDate"), from, end));
        for (Store.Row r : Dues.sorted(moves, "TransferDate")) {
            double a = "cashdeposit".equals(r.str("type")) ? r.dbl("amount") : -r.dbl("amount");
            f[0] -= a;
            f[1] += a;
            if (funds != null) funds.put(new JSONObject().put("type", r.str("type"))
                    .put("tdate", Dues.format(r.str("TransferDate"), "dd-MMM-yyyy")).put("amt", money(r.dbl("amount"))));
        }
        return f;
    }

    static boolean in(String isoDate, String from, String end) {
        return !isoDate.isEmpty() && isoDate.compareTo(from) >= 0 && isoDate.compareTo(end) < 0;
    }

    static Store.Row expense(Store st, Params p) {
        return st.first("expenses", r -> r.integer("id") == p.integer("expdetailid") && r.integer("housingid") == p.integer("housingid"));
    }

    /** A range end sent as M-d-yyyy (months unpadded; a day past the month's end rolls over) as yyyy-MM-dd. */
    static String iso(String mdy) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("M-d-yyyy", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(mdy.trim()));
            return Dues.iso(c);
        } catch (Exception e) {
            return "";
        }
    }

    static String nul(String v) {
        return v.equals("null") ? "" : v;
    }

    /** Writes a PDF headed by the society (or its spreadsheet, for a .xlsx name) into uploads/name (a title, then a table; header may be null) and returns its link. */
    static String pdf(Store st, String name, Store.Row h, String title, String[] header, List<String[]> rows) throws Exception {
        List<String[]> all = new java.util.ArrayList<>();
        if (header != null) all.add(header);
        all.addAll(rows);
        String head = h.str("HousingName") + "\n" + h.str("HAddress") + (h.str("City").isEmpty() ? "" : ", " + h.str("City")) + "\n" + title;
        return Pdf.url(Pdf.table(st, name, head, all));
    }
}
