// Part of the back-end stand-in (stubs/backend): the web methods for notices, complaints, important calls and SMS.
package societyservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Communication {

    /** Bank-transfer orders cost Rs 0.30 an SMS; online packages 500 for Rs 110, 1000 for Rs 210, else Rs 0.25 an SMS. */
    static final double BANK_RATE = 0.30, ONLINE_RATE = 0.25;

    /**
     * The SMS templates offered to every society (the DLT-registered list). Tokens in angle brackets:
     * <housing>, <h_sec>, <cont_name>, <cont_post> are filled by the app from the logged admin; vars
     * are the inputs the app builds ("txt" text, "dt" date, "tm" time, "e_s" electing/selecting);
     * the "SEL" reminder is filled here per member: <name>, <flat>, <out>, <asof>.
     */
    static final String[][] SMS_TYPES = {
            {"Meeting", "ALL", "1107161000000000101", "<dt1>,<tm1>,<tm2>,<txt_agenda>",
                    "Dear Member, a meeting of <housing> is called on <dt1> from <tm1> to <tm2> to discuss <txt_agenda>. <cont_name> <cont_post>"},
            {"Water Supply", "ALL", "1107161000000000102", "<dt1>,<tm1>,<tm2>",
                    "Dear Resident, water supply will be off on <dt1> from <tm1> to <tm2>. Please store water. <cont_name> <cont_post>, <housing>"},
            {"Election", "ALL", "1107161000000000103", "<e_s>,<dt1>,<tm>",
                    "Dear Member, the general body of <housing> meets for <e_s> the new committee on <dt1> at <tm>. - <h_sec>, Secretary"},
            {"Collection Reminder", "SEL", "1107161000000000104", "",
                    "Dear <name>, Rs. <out> is due for flat <flat> as of <asof>. Kindly pay at the earliest. - <housing>"},
            {"Other", "OTH", "1107161000000000105", "<txt_message>",
                    "<txt_message> <cont_name> <cont_post>, <housing>"},
    };

    static final String[] COMPLAINT_TITLES = {"Plumbing", "Electrical", "Lift", "Security", "Cleaning", "Parking", "Water Supply", "Other"};

    static void register(SocietyService s) {
        Store st = s.store;

        // ---- notices
        s.add("GetNoticeList", p -> {
            JSONArray arr = new JSONArray();
            for (Store.Row n : newestFirst(st.where("notices", r -> r.integer("housingid") == p.integer("housingid")), "NoticeDate")) {
                arr.put(new JSONObject().put("title", n.str("Title")).put("desc", n.str("Message"))
                        .put("dt", Dues.format(n.str("NoticeDate"), "MM/dd/yyyy")));
            }
            return new JSONObject().put("note", arr).toString();
        });
        s.add("SaveNotice", p -> {
            Calendar dt = Dues.parse(p.str("dt"), "MM-dd-yyyy");
            if (st.byId("housings", p.integer("housingid")) == null || dt == null || p.str("title").isEmpty() || p.str("msg").isEmpty()) {
                return new JSONObject().put("data", "0").toString();
            }
            st.insert("notices", new Store.Row().with("housingid", p.integer("housingid")).with("Title", p.str("title"))
                    .with("Message", p.str("msg")).with("NoticeDate", Dues.iso(dt)));
            return new JSONObject().put("data", "success").toString();
        });

        // ---- complaints
        s.add("GetComplaintTitleList", p -> {
            seedTitles(st);
            JSONArray arr = new JSONArray();
            for (Store.Row t : st.where("complainttitles", r -> r.integer("housingid") == 0 || r.integer("housingid") == p.integer("housingid"))) {
                arr.put(new JSONObject().put("ComplaintTitleId", t.integer("id")).put("Title", t.str("Title")).put("HousingId", t.integer("housingid")));
            }
            return arr.toString();
        });
        s.add("SaveComplaint", p -> {
            int hid = p.integer("housingid");
            Store.Row by = st.byId("users", p.integer("complaintby"));
            Calendar dt = Dues.parse(p.str("dt"), "MM-dd-yyyy");
            if (by == null || by.integer("housingid") != hid || dt == null || p.str("complaint").isEmpty()) return "Failed";
            Store.Row title = st.byId("complainttitles", p.integer("titleid"));
            st.insert("complaints", new Store.Row().with("housingid", hid).with("userid", by.integer("id"))
                    .with("titleid", title == null ? 0 : title.integer("id")).with("Title", title == null ? "Other" : title.str("Title"))
                    .with("Description", p.str("complaint")).with("ComplaintDate", Dues.iso(dt)).with("Resolved", false));
            Store.Row admin = st.first("users", r -> r.integer("housingid") == hid && r.integer("RoleCode") == 1 && !r.bool("Inactive"));
            return admin == null || admin.str("Mobile").isEmpty() ? "Success" : "Success~" + admin.str("Mobile");
        });
        s.add("GetComplaintList", p -> {
            int hid = p.integer("housingid");
            Store.Row by = st.byId("users", p.integer("complaintby"));
            boolean admin = by != null && by.integer("RoleCode") == 1;
            JSONArray arr = new JSONArray();
            for (Store.Row c : newestFirst(st.where("complaints", r -> r.integer("housingid") == hid
                    && (admin || r.integer("userid") == p.integer("complaintby"))), "ComplaintDate")) {
                Store.Row u = st.byId("users", c.integer("userid"));
                arr.put(new JSONObject().put("id", c.integer("id")).put("title", c.str("Title")).put("desc", c.str("Description"))
                        .put("dt", Dues.format(c.str("ComplaintDate"), "MM/dd/yyyy")).put("by", u == null ? "" : u.str("Name"))
                        .put("stat", c.bool("Resolved") ? "1" : "0"));
            }
            return new JSONObject().put("comp", arr).toString();
        });
        s.add("UpdateComplaintResolved", p -> {
            Store.Row c = st.byId("complaints", p.integer("complaintid"));
            if (c == null || c.integer("housingid") != p.integer("housingid")) return new JSONObject().put("data", "NOT FOUND").toString();
            c.put("Resolved", true);
            return new JSONObject().put("data", "SUCCESS").toString();
        });

        // ---- important calls
        s.add("GetServiceCalls", p -> calls(st, "servicecalls", "ServiceName", p.integer("housingid")));
        s.add("GetEmergencyCalls", p -> calls(st, "emergencycalls", "EmergencyName", p.integer("housingid")));
        s.add("UpdateServiceContacts", p -> saveCalls(st, "servicecalls", "ServiceName", p));
        s.add("UpdateEmergencyCalls", p -> saveCalls(st, "emergencycalls", "EmergencyName", p));

        // ---- SMS
        s.add("GetSMSTypeList", p -> {
            JSONArray arr = new JSONArray();
            for (Store.Row t : smsTypes(st)) {
                arr.put(new JSONObject().put("id", t.integer("id")).put("type", t.str("SMSTypeName")).put("body", t.str("SMSBody"))
                        .put("smsto", t.str("SMSTo")).put("vars", t.str("Vars")).put("templateno", t.str("TemplateNo")));
            }
            return new JSONObject().put("SMSType", arr).toString();
        });
        s.add("SendSMSService", p -> {
            Set<String> nos = numbers(p.str("nos"));
            Store.Row h = housingOf(st, nos);
            if (h == null || p.str("msg").isEmpty()) return "Failed";
            if (h.integer("SmsBalance") < nos.size()) return "Insufficient SMS balance";
            for (String no : nos) st.outbox(h.integer("id"), "SMS", no, p.str("msg"));
            debit(h, nos.size());
            return "Success";
        });
        s.add("SendSMSServiceForIndividual", p -> {
            Set<String> nos = numbers(p.str("nos"));
            Store.Row h = housingOf(st, nos);
            Store.Row type = null;
            for (Store.Row t : smsTypes(st)) if (t.str("TemplateNo").equals(p.str("templateid"))) type = t;
            if (h == null || type == null) return "Failed";
            Map<String, String> texts = new LinkedHashMap<>();
            for (String no : nos) {
                Store.Row u = st.first("users", r -> r.integer("housingid") == h.integer("id") && !r.bool("Inactive") && r.str("Mobile").equals(no));
                if (u == null) continue;
                Dues d = Dues.of(st, u, Dues.today());
                texts.put(no, type.str("SMSBody").replace("<name>", u.str("Name")).replace("<flat>", u.str("Flat"))
                        .replace("<out>", Dues.money(d.total())).replace("<asof>", asOf(d))
                        .replace("<housing>", h.str("HousingName")));
            }
            if (texts.isEmpty()) return "Failed";
            if (h.integer("SmsBalance") < texts.size()) return "Insufficient SMS balance";
            for (Map.Entry<String, String> e : texts.entrySet()) st.outbox(h.integer("id"), "SMS", e.getKey(), e.getValue());
            debit(h, texts.size());
            return "Success";
        });

        // ---- buying SMS by bank transfer
        s.add("PurchaseSMSStockHousing", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            int count = p.integer("smstopurchase");
            if (h == null || count <= 0) return "Invalid request";
            st.insert("smsorders", new Store.Row().with("housingid", h.integer("id")).with("count", count)
                    .with("price", Math.round(count * BANK_RATE * 100) / 100.0).with("mode", "bank").with("status", "pending")
                    .with("OrderDate", Dues.iso(Dues.today())));
            return "Saved";
        });
        s.add("GetCompanySettings", p -> {
            Store.Row c = company(st);
            return new JSONObject().put("Id", c.integer("id")).put("AccountId", c.str("AccountId")).put("AccountName", c.str("AccountName"))
                    .put("BankName", c.str("BankName")).put("IFSCCode", c.str("IFSCCode")).toString();
        });
        s.add("SendEmailToHouseAdmin", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            int count = p.integer("smscount");
            if (h == null || count <= 0) return "Failed";
            Store.Row c = company(st);
            String text = String.format(Locale.US, "Your order of %d SMS for %s costs Rs. %.2f. Please transfer it to %s, A/c %s, %s, IFSC %s;"
                            + " the SMS are credited once the payment is received.", count, h.str("HousingName"), count * BANK_RATE,
                    c.str("AccountName"), c.str("AccountId"), c.str("BankName"), c.str("IFSCCode"));
            int sent = 0;
            for (Store.Row a : st.where("users", r -> r.integer("housingid") == h.integer("id") && r.integer("RoleCode") == 1 && !r.bool("Inactive"))) {
                if (a.str("Email").isEmpty()) continue;
                st.outbox(h.integer("id"), "EMAIL", a.str("Email"), text);
                sent++;
            }
            return sent > 0 ? "Sent" : "Failed";
        });

        // ---- buying SMS online: the order is made here, the payment by the gateway (never here)
        s.add("CreateRazorpayOrder", p -> {
            int paise = p.integer("amount");
            if (paise < 100) return "";
            String id = "order_" + token(14);
            int count = paise == 11000 ? 500 : paise == 21000 ? 1000 : (int) Math.round(paise / (ONLINE_RATE * 100));
            st.insert("smsorders", new Store.Row().with("housingid", 0).with("count", count).with("price", paise / 100.0)
                    .with("amount", paise).with("mode", "online").with("status", "created").with("orderid", id)
                    .with("receipt", p.str("receiptno")).with("OrderDate", Dues.iso(Dues.today())));
            return id;
        });
        s.add("SendPaymentEmail", p -> {
            JSONObject m = new JSONObject(p.str("razorpmtstring"));
            Store.Row o = st.first("smsorders", r -> "online".equals(r.str("mode")) && r.str("orderid").equals(m.optString("orderid")));
            if (o == null || m.optString("paymentid").isEmpty()) return "Order not found";
            if ("paid".equals(o.str("status"))) return "Already recorded";
            Store.Row buyer = st.first("users", r -> !r.bool("Inactive") && (r.str("Mobile").equals(m.optString("mobile"))
                    || !r.str("Email").isEmpty() && r.str("Email").equalsIgnoreCase(m.optString("email"))));
            o.with("status", "paid").with("paymentid", m.optString("paymentid")).with("name", m.optString("name"))
                    .with("mobile", m.optString("mobile")).with("email", m.optString("email"));
            int hid = buyer == null ? 0 : buyer.integer("housingid");
            String text = String.format(Locale.US, "Payment %s of Rs. %.2f received for order %s (%d SMS).", m.optString("paymentid"),
                    o.dbl("price"), o.str("orderid"), o.integer("count"));
            Store.Row h = st.byId("housings", hid);
            if (h != null) {
                o.put("housingid", hid);
                h.put("SmsBalance", h.integer("SmsBalance") + o.integer("count"));
                text += " The SMS are credited to " + h.str("HousingName") + ".";
            }
            if (!m.optString("email").isEmpty()) st.outbox(hid, "EMAIL", m.optString("email"), text);
            return h == null ? "Paid; no society found for this contact" : "Success";
        });
    }

    static List<Store.Row> newestFirst(List<Store.Row> rows, String dateCol) {
        rows.sort(Comparator.comparing((Store.Row r) -> r.str(dateCol)).thenComparing(r -> r.integer("id")).reversed());
        return rows;
    }

    static String calls(Store st, String table, String nameCol, int hid) throws Exception {
        JSONArray arr = new JSONArray();
        for (Store.Row c : st.where(table, r -> r.integer("housingid") == hid)) {
            arr.put(new JSONObject().put("Id", c.integer("id")).put(nameCol, c.str(nameCol)).put("Phone", c.str("Phone")).put("HousingId", hid));
        }
        return arr.toString();
    }

    /** Each entry with Id 0 is added; any other Id updates that entry of the society. */
    static String saveCalls(Store st, String table, String nameCol, Params p) throws Exception {
        int hid = p.integer("housingid");
        JSONArray arr = new JSONArray(p.str("values"));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            int id = o.optInt("Id");
            Store.Row row = id == 0 ? st.insert(table, new Store.Row().with("housingid", hid)) : st.byId(table, id);
            if (row == null || row.integer("housingid") != hid) return "Not found";
            row.with(nameCol, o.optString(nameCol).trim()).with("Phone", o.optString("Phone").trim());
        }
        return "Saved";
    }

    static List<Store.Row> smsTypes(Store st) {
        if (st.table("smstypes").isEmpty()) {
            for (String[] t : SMS_TYPES) {
                st.insert("smstypes", new Store.Row().with("SMSTypeName", t[0]).with("SMSTo", t[1]).with("TemplateNo", t[2])
                        .with("Vars", t[3]).with("SMSBody", t[4]));
            }
        }
        return st.table("smstypes");
    }

    static void seedTitles(Store st) {
        if (st.table("complainttitles").isEmpty()) {
            for (String t : COMPLAINT_TITLES) st.insert("complainttitles", new Store.Row().with("housingid", 0).with("Title", t));
        }
    }

    /** The service provider's own details: its contacts, and the bank account SMS bought by bank transfer are paid to. */
    static Store.Row company(Store st) {
        if (st.table("company").isEmpty()) {
            st.insert("company", new Store.Row().with("AccountName", "Society Services Pvt Ltd").with("AccountId", "50200031234567")
                    .with("BankName", "HDFC Bank, Pune Main Branch").with("IFSCCode", "HDFC0000123")
                    .with("email", "support@housing-service.example").with("website", "https://housing-service.example")
                    .with("phone", "020-40001234"));
        }
        return st.table("company").get(0);
    }

    static Set<String> numbers(String nos) {
        Set<String> out = new LinkedHashSet<>();
        for (String n : nos.split(",")) if (!n.trim().isEmpty()) out.add(n.trim());
        return out;
    }

    /** SMS carry no society id: the sender is the society whose member, or flat owner, has one of the numbers. */
    static Store.Row housingOf(Store st, Set<String> nos) {
        for (String n : nos) {
            Store.Row u = st.first("users", r -> !r.bool("Inactive") && (r.str("Mobile").equals(n) || r.str("OwnerContact").equals(n)));
            if (u != null) return st.byId("housings", u.integer("housingid"));
        }
        return null;
    }

    static void debit(Store.Row h, int n) {
        h.put("SmsBalance", h.integer("SmsBalance") - n);
        h.put("SmsUsed", h.integer("SmsUsed") + n);
    }

    static String asOf(Dues d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(d.year, d.month - 1, 1);
        return new java.text.SimpleDateFormat("MMM yyyy", Locale.US).format(c.getTime());
    }

    static String token(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(r.nextInt(abc.length())));
        return sb.toString();
    }
}
