// Part of the back-end stand-in (stubs/backend): a member's dues, computed from the society's
// settings (residence type charge, parking, late fee rule, due day), the member's opening
// outstanding and entry fee, less the cleared payments.
package societyservice;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Dues {

    /** What is owed under each head as of the given day (negative: paid in advance). */
    public double flat, parking, late, entry;
    /** Payments entered but not yet cleared (cheques, self-payments awaiting approval). */
    public double unrealised;
    /** The last month charged (1-12) and its year. */
    public int month, year;

    public double total() {
        return flat + parking + late + entry;
    }

    /** Dates are stored as yyyy-MM-dd. */
    public static final String ISO = "yyyy-MM-dd";

    public static String iso(Calendar c) {
        return new SimpleDateFormat(ISO, Locale.US).format(c.getTime());
    }

    public static String format(String isoDate, String pattern) {
        Calendar c = parse(isoDate, ISO);
        return c == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    /** Parses text with the pattern (lenient about leading zeros); null when it can't. */
    public static Calendar parse(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        try {
            Date d = f.parse(text.trim());
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    public static Calendar today() {
        return midnight(Calendar.getInstance());
    }

    /** Sets c to the start of its day and returns it. */
    static Calendar midnight(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The monthly maintenance charge of a member's residence type (fixed, or per sq ft). */
    public static double monthlyCharge(Store s, Store.Row user) {
        if (user.bool("MaintenanceDisabled") || "true".equalsIgnoreCase(more(user, "MaintenanceDisabled"))) return 0;
        Store.Row rt = s.byId("restypes", user.integer("ResidenceTypeID"));
        if (rt == null) return 0;
        if ("sqft".equalsIgnoreCase(rt.str("ChargeType"))) {
            return rt.dbl("FlatSqftCharge") * sqft(user);
        }
        return rt.dbl("FlatCharge");
    }

    static double sqft(Store.Row user) {
        String v = more(user, "Sqft");
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    /** A value of the member's MoreInfo (stored as a JSON object, or as its text), "" when absent. */
    static String more(Store.Row user, String key) {
        Object more = user.get("MoreInfo");
        if (more instanceof String) more = new com.google.gson.Gson().fromJson((String) more, Map.class);
        Object v = more instanceof Map ? ((Map<?, ?>) more).get(key) : null;
        return v == null ? "" : v.toString().trim();
    }

    /** The monthly parking charge: each vehicle row's count times its parking type's charge. */
    public static double monthlyParking(Store s, Store.Row user) {
        double total = 0;
        for (Store.Row p : s.where("parkingdetails", r -> r.integer("userid") == user.integer("id"))) {
            Store.Row type = s.byId("parkingsettings", p.integer("ParkingTypeId"));
            if (type != null) total += p.integer("NoofVehicle") * type.dbl("ParkingCharge");
        }
        return total;
    }

    /**
     * The member's dues on the given day. Charges run monthly from the month after the opening
     * outstanding's as-of month (or from the society's starting month when there is none) up to
     * the given day's month. A month's charge falls due on the society's due day (its last day in
     * shorter months); cleared flat payments settle the oldest months first, in the order they
     * were paid. When the late fee rule is set, each month charged whose maintenance is not
     * settled by its due day adds the penalty once ("One time") or once more for every full
     * RecuringDays it stays unpaid past the due day ("Recurring"), as a fixed amount or a
     * percentage of what was unpaid on the due day.
     */
    public static Dues of(Store s, Store.Row user, Calendar day) {
        Dues d = new Dues();
        day = midnight((Calendar) day.clone());
        Store.Row h = s.byId("housings", user.integer("housingid"));
        int hid = user.integer("housingid");
        int uid = user.integer("id");
        Store.Row open = s.first("outstandings", r -> r.integer("userid") == uid);
        int m, y;
        if (open != null) {
            d.flat = open.dbl("amount");
            m = open.integer("month") + 1;
            y = open.integer("year");
        } else {
            m = h.integer("StartMonth");
            y = h.integer("StartYear");
        }
        if (m > 12) {
            m = 1;
            y++;
        }
        double charge = monthlyCharge(s, user);
        double parkingCharge = monthlyParking(s, user);
        int dueDay = Math.max(1, h.integer("DueDay"));
        int endIndex = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
        List<Store.Row> payments = s.where("payments", r -> r.integer("userid") == uid);
        // cleared flat payments up to the day, by date: when each was paid and the running total
        List<Calendar> paidOn = new ArrayList<>();
        List<Double> paidSum = new ArrayList<>();
        sorted(payments, "PaidOn");
        double paidFlat = 0;
        for (Store.Row p : payments) {
            Calendar on = parse(p.str("PaidOn"), ISO);
            if (on == null || on.after(day)) continue;
            double[] heads = heads(p);
            if ("cleared".equals(p.str("status"))) {
                paidFlat += heads[0];
                d.parking -= heads[1];
                d.late -= heads[2];
                d.entry -= heads[3];
                paidOn.add(on);
                paidSum.add(paidFlat);
            } else if ("pending".equals(p.str("status"))) {
                d.unrealised += p.dbl("amount");
            }
        }
        Store.Row rule = s.first("latefee", r -> r.integer("housingid") == hid);
        double owedSoFar = d.flat;   // opening outstanding plus the months charged so far
        d.month = m == 1 ? 12 : m - 1;
        d.year = m == 1 ? y - 1 : y;
        for (int i = y * 12 + (m - 1); i <= endIndex; i++) {
            d.flat += charge;
            d.parking += parkingCharge;
            d.month = i % 12 + 1;
            d.year = i / 12;
            Calendar due = Calendar.getInstance();
            due.clear();
            due.set(d.year, d.month - 1, 1);
            due.set(Calendar.DAY_OF_MONTH, Math.min(dueDay, due.getActualMaximum(Calendar.DAY_OF_MONTH)));
            owedSoFar += charge;
            if (rule == null || charge <= 0 || !day.after(due)) continue;
            // what of this month was unpaid on its due day, and the day it was settled (or still unpaid)
            double paidByDue = 0;
            Calendar settled = null;
            for (int k = 0; k < paidOn.size(); k++) {
                if (!paidOn.get(k).after(due)) paidByDue = paidSum.get(k);
                if (settled == null && paidSum.get(k) >= owedSoFar - 0.005) settled = paidOn.get(k);
            }
            double unpaidAtDue = Math.min(charge, owedSoFar - paidByDue);
            if (unpaidAtDue <= 0.005) continue;
            Calendar end = settled != null ? settled : day;
            double penalty = "Percentage".equalsIgnoreCase(rule.str("PenaltyType"))
                    ? unpaidAtDue * rule.dbl("PenaltyAmount") / 100 : rule.dbl("PenaltyAmount");
            int times = 1;
            if ("Recurring".equalsIgnoreCase(rule.str("Occurence")) && rule.integer("RecuringDays") > 0) {
                long days = Math.round((end.getTimeInMillis() - due.getTimeInMillis()) / 86400000.0);
                times = 1 + (int) (days / rule.integer("RecuringDays"));
            }
            d.late += penalty * times;
        }
        d.flat -= paidFlat;
        d.entry += user.dbl("EntryFee");
        return d;
    }

    /** A payment's amounts under Flat, Parking, Late and EntryFee (Water and Misc aren't dues). */
    static double[] heads(Store.Row p) {
        double[] h = new double[4];
        for (Map<?, ?> l : lines(p)) {
            String desc = String.valueOf(l.get("desc"));
            double amt = amt(l);
            if (desc.equalsIgnoreCase("Flat")) h[0] += amt;
            else if (desc.equalsIgnoreCase("Parking")) h[1] += amt;
            else if (desc.equalsIgnoreCase("Late")) h[2] += amt;
            else if (desc.equalsIgnoreCase("EntryFee")) h[3] += amt;
        }
        return h;
    }

    /** A payment's detail lines (desc, amt, narration); none when it has no "lines". */
    @SuppressWarnings("unchecked")
    static List<Map<?, ?>> lines(Store.Row payment) {
        Object lines = payment.get("lines");
        return lines instanceof List ? (List<Map<?, ?>>) lines : new ArrayList<>();
    }

    /** A detail line's amount (0 when it has none). */
    static double amt(Map<?, ?> line) {
        Object v = line.get("amt");
        return v == null ? 0 : Double.parseDouble(String.valueOf(v));
    }

    /** The rows in order of the column (an iso date), then of id. */
    static List<Store.Row> sorted(List<Store.Row> rows, String column) {
        rows.sort(Comparator.comparing((Store.Row r) -> r.str(column)).thenComparing(r -> r.integer("id")));
        return rows;
    }

    /** The name of an expense's head, "" when the head is gone. */
    static String headName(Store st, Store.Row expense) {
        Store.Row head = st.byId("expheads", expense.integer("headid"));
        return head == null ? "" : head.str("ExpHeader");
    }

    /** An amount with two decimals, e.g. "1500.00". */
    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** The month's full name ("January" for 1), "" for no month. */
    static String monthName(int m) {
        return m < 1 || m > 12 ? "" : new DateFormatSymbols(Locale.US).getMonths()[m - 1];
    }
}
