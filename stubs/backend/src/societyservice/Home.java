// Part of the back-end stand-in (stubs/backend): the web methods for the dashboards, profile,
// contact us and feedback.
package societyservice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static societyservice.Dues.money;
import static societyservice.Dues.monthName;

class Home {

    static void register(SocietyService s) {
        Store st = s.store;
        s.add("GetDashboardUserList", p -> {
            int hid = p.integer("housingid");
            String month = Dues.iso(Dues.today()).substring(0, 7);
            Map<Integer, Integer> paid = new LinkedHashMap<>();
            for (Store.Row r : st.where("payments", r -> r.integer("housingid") == hid
                    && "cleared".equals(r.str("status")) && r.str("PaidOn").startsWith(month))) {
                paid.merge(r.integer("userid"), (int) r.dbl("amount"), Integer::sum);
            }
            JSONArray users = new JSONArray();
            for (Map.Entry<Integer, Integer> e : paid.entrySet()) {
                Store.Row u = st.byId("users", e.getKey());
                users.put(new JSONObject().put("name", u.str("Name").trim()).put("flat", u.str("Flat")).put("paidamt", e.getValue()));
            }
            return new JSONObject().put("user", users).toString();
        });
        s.add("GetDashboardPayments", p -> {
            int hid = p.integer("housingid");
            String month = Dues.iso(Dues.today()).substring(0, 7);
            JSONArray heads = new JSONArray();
            for (Store.Row h : st.where("expheads", r -> r.integer("housingid") == hid)) {
                double amt = 0;
                for (Store.Row e : st.where("expenses", r -> r.integer("housingid") == hid
                        && r.integer("headid") == h.integer("id") && r.str("ExpDate").startsWith(month))) {
                    amt += e.dbl("amount");
                }
                if (amt > 0) heads.put(new JSONObject().put("expheadid", h.integer("id")).put("exphead", h.str("ExpHeader"))
                        .put("pmtstatid", amt > 0 ? 1 : 0).put("pmtstat", amt > 0 ? "Paid" : "Not paid").put("pmtamt", (int) amt));
            }
            return new JSONObject().put("payment", heads).toString();
        });
        s.add("GetDashboardDataAdmin", p -> {
            int hid = p.integer("housingid");
            Store.Row h = st.byId("housings", hid);
            double collection = 0, expense = 0, outs = 0;
            for (Store.Row r : st.where("payments", r -> r.integer("housingid") == hid && "cleared".equals(r.str("status")))) {
                collection += r.dbl("amount");
            }
            for (Store.Row r : st.where("otherincome", r -> r.integer("housingid") == hid && "cleared".equals(r.str("status")))) {
                collection += r.dbl("PaidAmount");
            }
            for (Store.Row r : st.where("expenses", r -> r.integer("housingid") == hid)) expense += r.dbl("amount");
            for (Store.Row u : Members.active(st, hid)) outs += Dues.of(st, u, Dues.today()).total();
            int open = st.where("complaints", r -> r.integer("housingid") == hid && !r.bool("Resolved")).size();
            JSONObject totals = new JSONObject().put("fund", money(h.dbl("OpeningCash") + h.dbl("OpeningBank")))
                    .put("collection", money(collection)).put("expense", money(expense)).put("outs", money(outs));
            return new JSONObject().put("totals", totals).put("complaints", String.valueOf(open)).toString();
        });
        s.add("GetDashboardForUser", p -> {
            int hid = p.integer("housingid");
            Store.Row h = st.byId("housings", hid);
            Store.Row u = st.byId("users", p.integer("userid"));
            Dues d = Dues.of(st, u, Dues.today());
            JSONObject outstanding = new JSONObject().put("asof", monthName(d.month) + "," + d.year).put("amount", money(d.total()));
            Calendar now = Dues.today();
            JSONObject cb = Expenses.balances(st, h, now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR), 0);
            Store.Row last = null;
            for (Store.Row r : st.where("payments", r -> r.integer("userid") == u.integer("id") && "cleared".equals(r.str("status")))) {
                if (last == null || r.str("PaidOn").compareTo(last.str("PaidOn")) >= 0) last = r;
            }
            JSONObject lastpaid = new JSONObject().put("paidon", last == null ? "" : Dues.format(last.str("PaidOn"), "dd-MMM-yyyy"))
                    .put("amount", last == null ? "0.00" : money(last.dbl("amount")));
            JSONArray notices = new JSONArray();
            List<Store.Row> ns = st.where("notices", r -> r.integer("housingid") == hid);
            ns.sort((a, b) -> b.str("NoticeDate").compareTo(a.str("NoticeDate")));
            for (Store.Row n : ns) {
                notices.put(new JSONObject().put("title", n.str("Title")).put("date", Dues.format(n.str("NoticeDate"), "MM/dd/yyyy")));
            }
            JSONArray comps = new JSONArray();
            for (Store.Row c : st.where("complaints", r -> r.integer("userid") == u.integer("id"))) {
                comps.put(new JSONObject().put("title", c.str("Title")).put("date", Dues.format(c.str("ComplaintDate"), "MM/dd/yyyy"))
                        .put("stat", c.bool("Resolved") ? "Resolved" : "Open"));
            }
            return new JSONObject().put("outstanding", outstanding).put("amtinhand", cb.getString("total")).put("amtatbank", cb.getString("totalbank"))
                    .put("lastpaid", lastpaid).put("fy", h.str("PublishedFY")).put("notices", notices)
                    .put("showcount", String.valueOf(ns.size())).put("comps", comps).toString();
        });
        s.add("GetSmartKhataNotification", p -> {
            // The service's announcement to all societies, if one is stored.
            List<Store.Row> a = st.table("announcements");
            if (a.isEmpty()) return "{}";
            Store.Row last = a.get(a.size() - 1);
            return new JSONObject().put("title", last.str("title")).put("desc", last.str("desc")).toString();
        });
        s.add("UpdateMyProfile", p -> {
            JsonObject v = new Gson().fromJson(p.str("values"), JsonObject.class);
            Store.Row u = st.byId("users", v.get("UserId").getAsInt());
            String mobile = v.has("UMobile") ? v.get("UMobile").getAsString().trim() : u.str("Mobile");
            boolean dup = st.first("users", r -> r.integer("id") != u.integer("id") && !r.bool("Inactive")
                    && r.str("Mobile").equals(mobile)) != null;
            if (!dup) {
                u.with("Name", str(v, "FullName")).with("Email", str(v, "UEmail")).with("Mobile", mobile)
                        .with("Flat", str(v, "FlatNo")).with("Wing", str(v, "WingBlock")).with("Floor", str(v, "Floor"));
                savePicture(st, u, p.str("strimage"));
            }
            Store.Row h = st.byId("housings", u.integer("housingid"));
            return new JSONObject().put("FullName", u.str("Name")).put("UEmail", u.str("Email")).put("UMobile", u.str("Mobile"))
                    .put("FlatNo", u.str("Flat")).put("WingBlock", u.str("Wing")).put("Floor", u.str("Floor"))
                    .put("ProfilePic", u.str("ProfilePic").isEmpty() ? "" : SocietyService.base() + "uploads/" + u.str("ProfilePic"))
                    .put("UserId", u.integer("id")).put("HousingName", h.str("HousingName"))
                    .put("HousingAddress", h.str("HAddress")).put("IsDuplicate", dup).toString();
        });
        s.add("UpdateProfile", p -> {
            Store.Row u = st.byId("users", p.integer("userid"));
            String mobile = p.str("umob");
            if (st.first("users", r -> r.integer("id") != u.integer("id") && !r.bool("Inactive") && r.str("Mobile").equals(mobile)) != null) {
                return "Duplicate mobile";
            }
            u.with("Name", p.str("uname")).with("Mobile", mobile);
            savePicture(st, u, p.str("strimage"));
            return "Saved";
        });
        s.add("GetContactUsDetails", p -> {
            Store.Row c = Communication.company(st);
            return new JSONObject().put("email", c.str("email")).put("website", c.str("website")).put("phone", c.str("phone")).toString();
        });
        s.add("SaveViewerFeedback", p -> {
            if (p.str("msg").isEmpty()) return "Empty";
            st.insert("feedback", new Store.Row().with("housingid", p.integer("housingid")).with("userid", p.integer("feedbackbyid"))
                    .with("Title", p.str("title")).with("Message", p.str("msg")).with("Rating", p.integer("ratevalue"))
                    .with("FeedbackDate", Dues.iso(Dues.today())));
            return "Saved";
        });
    }

    /** A photo sent as base64 (empty or nil: none) is stored in uploads as the user's picture. */
    static void savePicture(Store st, Store.Row u, String base64) throws java.io.IOException {
        byte[] img = base64.isEmpty() ? new byte[0] : Base64.getMimeDecoder().decode(base64);
        if (img.length == 0) return;
        String name = "profile_" + u.integer("id") + "_" + System.currentTimeMillis() + ".jpg";
        Files.write(st.upload(name).toPath(), img);
        u.put("ProfilePic", name);
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString().trim() : "";
    }
}
