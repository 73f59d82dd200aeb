// Part of the back-end stand-in (stubs/backend): the web methods for the reports.
package societyservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static societyservice.Dues.amt;
import static societyservice.Dues.headName;
import static societyservice.Dues.lines;
import static societyservice.Dues.money;
import static societyservice.Dues.sorted;

class Reports {

    static void register(SocietyService s) {
        Store st = s.store;
        s.add("GetOtherPaymentReceipt", p -> {
            int hid = p.integer("housingid");
            Store.Row o = st.first("otherincome", r -> r.integer("id") == p.integer("pmtid") && r.integer("housingid") == hid);
            if (o == null) return "";
            Store.Row h = st.byId("housings", hid);
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[]{"Receipt no.", "Date", "Received for", "Mode", "Amount (Rs)"});
            rows.add(new String[]{String.valueOf(o.integer("id")), Dues.format(o.str("PaidOn"), "dd-MMM-yyyy"), o.str("PaymentHead"),
                    o.integer("PaymentMode") == 2 ? "Cheque " + o.str("ChequeNo") : "Cash", money(o.dbl("PaidAmount"))});
            String url = pdf(st, "othreceipt_" + o.integer("id") + ".pdf",
                    "Receipt - " + h.str("HousingName") + ", " + h.str("HAddress"), rows);
            return new JSONObject().put("fl", url).toString();
        });
        s.add("GetPaymentDetailsReport", p -> {
            int hid = p.integer("housingid"), uid = p.integer("userid"), month = p.integer("month"), year = p.integer("year");
            String desc = p.str("desc").equalsIgnoreCase("All") ? "" : p.str("desc").toLowerCase(Locale.US);
            JSONArray list = new JSONArray();
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[]{"Sl", "Member", "Flat", "Head", "Paid on", "Amount (Rs)"});
            for (Store.Row pm : sorted(st.where("payments", r -> r.integer("housingid") == hid && "cleared".equals(r.str("status"))
                    && (uid == 0 || r.integer("userid") == uid)), "PaidOn")) {
                Calendar on = Dues.parse(pm.str("PaidOn"), Dues.ISO);
                if (on == null || on.get(Calendar.MONTH) + 1 != month || on.get(Calendar.YEAR) != year) continue;
                Store.Row u = st.byId("users", pm.integer("userid"));
                for (Map<?, ?> l : lines(pm)) {
                    String head = String.valueOf(l.get("desc"));
                    if (!head.toLowerCase(Locale.US).startsWith(desc)) continue;
                    double amt = amt(l);
                    String narration = l.get("narration") == null ? "" : String.valueOf(l.get("narration"));
                    list.put(new JSONObject().put("UPDetailID", list.length() + 1).put("UserID", pm.integer("userid"))
                            .put("PaidAmt", amt).put("UPID", pm.integer("id")).put("PmtDesc", head)
                            .put("UserName", u == null ? "" : u.str("Name")).put("Narration", narration)
                            .put("UserFlat", u == null ? "" : u.str("Flat")));
                    rows.add(new String[]{String.valueOf(list.length()), u == null ? "" : u.str("Name"), u == null ? "" : u.str("Flat"),
                            head.equalsIgnoreCase("Misc") ? narration : head, Dues.format(pm.str("PaidOn"), "dd-MMM-yyyy"), money(amt)});
                }
            }
            String name = "pmtdetail_" + hid + "_" + year + "_" + month + "_" + uid + "_" + (desc.isEmpty() ? "all" : desc) + ".pdf";
            String url = pdf(st, name, "Payment detail report - " + housingName(st, hid) + " - " + month + "/" + year, rows);
            return new JSONObject().put("flname", url).put("dtllist", list).toString();
        });
        s.add("GetOutstandingReport", p -> {
            int hid = p.integer("housingid"), month = p.integer("month"), year = p.integer("year");
            Store.Row h = st.byId("housings", hid);
            if (h == null || month < 1 || month > 12) return "";
            Calendar end = Calendar.getInstance();
            end.clear();
            end.set(year, month - 1, 1);
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
            int index = year * 12 + month - 1;
            JSONArray users = new JSONArray();
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[]{"Sl", "Member", "Flat", "Outstanding (Rs)"});
            double total = 0;
            for (Store.Row u : Members.active(st, hid)) {
                Store.Row open = st.first("outstandings", r -> r.integer("userid") == u.integer("id"));
                boolean charged = open != null ? open.integer("year") * 12 + open.integer("month") - 1 <= index
                        : h.integer("StartYear") * 12 + h.integer("StartMonth") - 1 <= index;
                if (!charged) continue;   // nothing was due from this member yet
                Dues d = Dues.of(st, u, end);
                double due = Math.round(d.total() * 100) / 100.0;
                total += due;
                String amount = due < 0 ? money(-due) + " ADV" : money(due);
                users.put(new JSONObject().put("userid", u.integer("id")).put("name", u.str("Name")).put("flat", u.str("Flat"))
                        .put("amount", amount).put("asofmonth", String.valueOf(d.month)).put("asofyear", String.valueOf(d.year)));
                rows.add(new String[]{String.valueOf(users.length()), u.str("Name"), u.str("Flat"), amount});
            }
            rows.add(new String[]{"", "Total", "", money(total)});
            String url = pdf(st, "outstanding_" + hid + "_" + year + "_" + month + ".pdf",
                    "Outstanding report - " + h.str("HousingName") + " - as of " + Dues.format(Dues.iso(end), "dd-MMM-yyyy"), rows);
            return new JSONObject().put("total", money(total)).put("pdffilename", url)
                    .put("fbsmonth", h.integer("OpeningMonth")).put("fbsyear", h.integer("OpeningYear"))
                    .put("user", users).toString();
        });
        s.add("GetIncomeExpenditureData", p -> {
            int hid = p.integer("housingid");
            Calendar from, to;
            String period;
            if ("true".equalsIgnoreCase(p.str("last6months")) || "true".equalsIgnoreCase(p.str("last3months"))) {
                int months = "true".equalsIgnoreCase(p.str("last6months")) ? 6 : 3;
                to = Dues.today();
                to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                from = Dues.today();
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.add(Calendar.MONTH, 1 - months);
                period = "last " + months + " months";
            } else {
                String[] fy = p.str("fyear").split("-");
                if (fy.length != 2 || !fy[0].trim().matches("\\d{4}") || !fy[1].trim().matches("\\d{4}")) return "";
                from = Dues.parse("04-01-" + fy[0].trim(), "MM-dd-yyyy");
                to = Dues.parse("03-31-" + fy[1].trim(), "MM-dd-yyyy");
                period = "F.Y. " + p.str("fyear");
            }
            double cash = 0, bank = 0, flatCash = 0, flatBank = 0, parking = 0, late = 0, entry = 0, misc = 0, expTotal = 0;
            for (Store.Row pm : st.where("payments", r -> r.integer("housingid") == hid && "cleared".equals(r.str("status"))
                    && within(r.str("PaidOn"), from, to))) {
                boolean inCash = cash(pm);
                for (Map<?, ?> l : lines(pm)) {
                    String head = String.valueOf(l.get("desc"));
                    double amt = amt(l);
                    if (head.equalsIgnoreCase("Flat")) {
                        if (inCash) flatCash += amt; else flatBank += amt;
                    } else if (head.equalsIgnoreCase("Parking")) parking += amt;
                    else if (head.equalsIgnoreCase("Late")) late += amt;
                    else if (head.equalsIgnoreCase("EntryFee")) entry += amt;
                    else misc += amt;   // Water and Misc
                }
                if (inCash) cash += pm.dbl("amount"); else bank += pm.dbl("amount");
            }
            Map<String, Double> other = new LinkedHashMap<>();
            for (Store.Row o : sorted(st.where("otherincome", r -> r.integer("housingid") == hid && !"pending".equals(r.str("status"))
                    && within(r.str("PaidOn"), from, to)), "PaidOn")) {
                other.merge(o.str("PaymentHead"), o.dbl("PaidAmount"), Double::sum);
                if (o.integer("PaymentMode") == 2) bank += o.dbl("PaidAmount"); else cash += o.dbl("PaidAmount");
            }
            Map<String, Double> spent = expensesByHead(st, hid, from, to);
            for (double v : spent.values()) expTotal += v;
            double income = flatCash + flatBank + parking + late + entry + misc;
            JSONArray othinc = new JSONArray();
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[]{"Income", "Amount (Rs)"});
            String[][] heads = {{"Maintenance Charge (Cash)", money(flatCash)}, {"Maintenance Charge (Bank)", money(flatBank)},
                    {"Parking Charge", money(parking)}, {"Late Charge", money(late)}, {"Entry Charge", money(entry)}, {"Misc. Charge", money(misc)}};
            for (String[] r : heads) rows.add(r);
            for (Map.Entry<String, Double> e : other.entrySet()) {
                othinc.put(new JSONObject().put("othhead", e.getKey()).put("othamt", money(e.getValue())));
                rows.add(new String[]{e.getKey(), money(e.getValue())});
                income += e.getValue();
            }
            rows.add(new String[]{"Total income", money(income)});
            rows.add(new String[]{"Expenditure", ""});
            JSONArray expense = new JSONArray();
            for (Map.Entry<String, Double> e : spent.entrySet()) {
                expense.put(new JSONObject().put("exphead", e.getKey()).put("amt_indec", money(e.getValue())));
                rows.add(new String[]{e.getKey(), money(e.getValue())});
            }
            rows.add(new String[]{"Total expenditure", money(expTotal)});
            rows.add(new String[]{income >= expTotal ? "Surplus" : "Deficit", money(income - expTotal)});
            String url = pdf(st, "incexp_" + hid + "_" + Dues.iso(from) + "_" + Dues.iso(to) + ".pdf",
                    "Income & Expenditure - " + housingName(st, hid) + " - " + period, rows);
            return new JSONObject().put("cashtot", money(cash)).put("banktot", money(bank))
                    .put("flatcashtot", money(flatCash)).put("flatbanktot", money(flatBank)).put("parkingtot", money(parking))
                    .put("latetot", money(late)).put("entrytot", money(entry)).put("misctot", money(misc)).put("pdf", url)
                    .put("othinc", othinc).put("exptot", money(expTotal)).put("expense", expense).toString();
        });
        s.add("GetHeaderExpYearlyReport", p -> {
            int hid = p.integer("housingid"), headid = p.integer("expheadid"), year = p.integer("rptyear");
            Calendar from = Dues.parse(year + "-01-01", Dues.ISO), to = Dues.parse(year + "-12-31", Dues.ISO);
            if (headid > 0) {
                JSONArray list = new JSONArray();
                double total = 0;
                for (Store.Row e : sorted(st.where("expenses", r -> r.integer("housingid") == hid && r.integer("headid") == headid
                        && within(r.str("ExpDate"), from, to)), "ExpDate")) {
                    list.put(new JSONObject().put("expdtlid", e.integer("id")).put("exphid", headid)
                            .put("exphead", headName(st, e)).put("expamt", Math.round(e.dbl("amount")))
                            .put("expother", e.str("narration")).put("paidon", Dues.format(e.str("ExpDate"), "MM/dd/yyyy")));
                    total += e.dbl("amount");
                }
                return new JSONObject().put("total", money(total)).put("expense", list).toString();
            }
            double cash = 0, bank = 0, other = 0, expTotal = 0;
            for (Store.Row pm : st.where("payments", r -> r.integer("housingid") == hid && "cleared".equals(r.str("status"))
                    && within(r.str("PaidOn"), from, to))) {
                if (cash(pm)) cash += pm.dbl("amount"); else bank += pm.dbl("amount");
            }
            for (Store.Row o : st.where("otherincome", r -> r.integer("housingid") == hid && !"pending".equals(r.str("status"))
                    && within(r.str("PaidOn"), from, to))) other += o.dbl("PaidAmount");
            JSONArray heads = new JSONArray();
            for (Map.Entry<String, Double> e : expensesByHead(st, hid, from, to).entrySet()) {
                heads.put(new JSONObject().put("exphead", e.getKey()).put("amt", money(e.getValue())));
                expTotal += e.getValue();
            }
            return new JSONObject().put("cashtot", money(cash)).put("chqtot", money(bank)).put("othtot", money(other))
                    .put("exptot", money(expTotal)).put("expense", heads).toString();
        });
    }

    /**
     * The PDF and the spreadsheet of a payment report (GetPaymentReport): the member payments and
     * other incomes given, for the period from..to, with their totals. Returns their URLs.
     */
    static String[] paymentReportFiles(Store st, int hid, Calendar from, Calendar to, List<Store.Row> payments, List<Store.Row> others) throws Exception {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Sl", "Member / Head", "Flat", "Mode", "Paid on", "Amount (Rs)"});
        double total = 0, othTotal = 0;
        for (Store.Row pm : payments) {
            Store.Row u = st.byId("users", pm.integer("userid"));
            String mode = cash(pm) ? "Cash" : pm.integer("pmode") == 2 ? "Cheque " + pm.str("chequeno") : "Bank";
            rows.add(new String[]{String.valueOf(rows.size()), u == null ? "" : u.str("Name"), u == null ? "" : u.str("Flat"), mode,
                    Dues.format(pm.str("PaidOn"), "dd-MMM-yyyy"), money(pm.dbl("amount"))});
            total += pm.dbl("amount");
        }
        rows.add(new String[]{"", "Total", "", "", "", money(total)});
        int n = 0;
        for (Store.Row o : others) {
            rows.add(new String[]{String.valueOf(++n), o.str("PaymentHead"), "", o.integer("PaymentMode") == 2 ? "Cheque " + o.str("ChequeNo") : "Cash",
                    Dues.format(o.str("PaidOn"), "dd-MMM-yyyy"), money(o.dbl("PaidAmount"))});
            othTotal += o.dbl("PaidAmount");
        }
        rows.add(new String[]{"", "Other income total", "", "", "", money(othTotal)});
        rows.add(new String[]{"", "Grand total", "", "", "", money(total + othTotal)});
        String name = "pmtreport_" + hid + "_" + Dues.iso(from) + "_" + Dues.iso(to), title = "Payment report - "
                + housingName(st, hid) + " - " + Dues.format(Dues.iso(from), "dd-MMM-yyyy") + " to " + Dues.format(Dues.iso(to), "dd-MMM-yyyy");
        return new String[]{pdf(st, name + ".pdf", title, rows), pdf(st, name + ".xlsx", title, rows)};
    }

    /** Writes a PDF (a title over a table whose first row is the header), or its spreadsheet for a .xlsx name, to uploads/name and returns its URL. */
    static String pdf(Store st, String name, String title, List<String[]> rows) throws Exception {
        return Pdf.url(Pdf.table(st, name, title, rows));
    }

    /** Expense totals per head name for the period, in head order. */
    static Map<String, Double> expensesByHead(Store st, int hid, Calendar from, Calendar to) {
        Map<String, Double> byHead = new LinkedHashMap<>();
        List<Store.Row> rows = st.where("expenses", r -> r.integer("housingid") == hid && within(r.str("ExpDate"), from, to));
        rows.sort(Comparator.comparingInt(r -> r.integer("headid")));
        for (Store.Row e : rows) byHead.merge(headName(st, e), e.dbl("amount"), Double::sum);
        return byHead;
    }

    static String housingName(Store st, int hid) {
        Store.Row h = st.byId("housings", hid);
        return h == null ? "" : h.str("HousingName");
    }

    /** Cash payments (pmode 1, paymenttype "Cash") go to cash, the rest to the bank. */
    static boolean cash(Store.Row payment) {
        return payment.integer("pmode") == 1 || "Cash".equalsIgnoreCase(payment.str("paymenttype"));
    }

    static boolean within(String iso, Calendar from, Calendar to) {
        Calendar d = Dues.parse(iso, Dues.ISO);
        return d != null && from != null && to != null && !d.before(from) && !d.after(to);
    }
}
