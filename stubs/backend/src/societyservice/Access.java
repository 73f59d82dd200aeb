// Part of the back-end stand-in (stubs/backend): the web methods for log-in, registration,
// passwords and the subscription.
package societyservice;

import org.json.JSONObject;

class Access {

    static void register(SocietyService s) {
        Store st = s.store;
        s.add("AuthenticateUser", p -> {
            JSONObject res = new JSONObject();
            JSONObject u = new JSONObject();
            JSONObject perm = new JSONObject();
            String msg = "";
            Store.Row user = st.first("users", r -> !r.bool("Inactive") && r.str("Mobile").equals(p.str("uname"))
                    && r.str("Pwd").equals(p.str("upass")));
            if (user != null) {
                Store.Row h = st.byId("housings", user.integer("housingid"));
                if (!h.bool("Verified")) {
                    msg = "Email not verified. Please verify your email to log in.";
                } else {
                    if (expired(h)) msg = "Subscription expired on " + Dues.format(h.str("ExpDate"), "dd-MMM-yyyy");
                    u.put("Id", user.integer("id")).put("Name", user.str("Name")).put("Flat", user.str("Flat"))
                            .put("Wing", user.str("Wing")).put("Flr", user.str("Floor")).put("Mobile", user.str("Mobile"))
                            .put("Eml", user.str("Email")).put("IMEINo", user.str("IMEINo"))
                            .put("Role", user.integer("RoleID")).put("RoleCode", user.integer("RoleCode"))
                            .put("Hid", h.integer("id")).put("Hname", h.str("HousingName")).put("Hadd", h.str("HAddress"))
                            .put("CPlan", h.str("CurrentPlan")).put("MaxUsers", h.integer("MaxUsers"))
                            .put("ExpDateStr", Dues.format(h.str("ExpDate"), "dd-MMM-yyyy"))
                            .put("leftdemodays", String.valueOf(Math.max(0, daysLeft(h))))
                            .put("startingmonthyear", h.integer("StartMonth") + "," + h.integer("StartYear"))
                            .put("urlpic", user.str("ProfilePic").isEmpty() ? "" : SocietyService.base() + "uploads/" + user.str("ProfilePic"))
                            .put("Ppic", user.str("ProfilePic"));
                    Store.Row rt = st.byId("restypes", user.integer("ResidenceTypeID"));
                    if (rt != null) {
                        perm.put("pmt", rt.bool("AllowPmtRpt")).put("exp", rt.bool("AllowExpRpt"))
                                .put("out", rt.bool("AllowOutRpt")).put("yrly", rt.bool("AllowYrlyRpt"))
                                .put("incexp", rt.bool("AllowIncExpRpt"));
                    }
                }
            }
            return res.put("loggeduser", u).put("rtperm", perm).put("msg", msg).toString();
        });
        s.add("CheckHousingStatus", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            return new JSONObject().put("expired", h == null || expired(h) ? "1" : "0").toString();
        });
    }

    /** The subscription is over once today is past its expiry date. */
    static boolean expired(Store.Row h) {
        return daysLeft(h) < 0;
    }

    static int daysLeft(Store.Row h) {
        java.util.Calendar exp = Dues.parse(h.str("ExpDate"), Dues.ISO);
        if (exp == null) return -1;
        return (int) Math.floorDiv(exp.getTimeInMillis() - Dues.today().getTimeInMillis(), 86400000L);
    }
}
