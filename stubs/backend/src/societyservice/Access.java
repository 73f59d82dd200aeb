// Part of the back-end stand-in (stubs/backend): the web methods for log-in, registration,
// passwords and the subscription.
package societyservice;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.UUID;

class Access {

    /** A newly registered society's trial runs this many days from the day of registration. */
    static final int TRIAL_DAYS = 30;
    private static final SecureRandom RANDOM = new SecureRandom();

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
                            .put("Ppic", picture(st, user));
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
        s.add("DoSchedularTask", p -> {
            // The device token of the user(s) with this mobile; dues are computed when asked, so
            // the housing's periodic roll-over (the housingid form) has nothing to do.
            for (Store.Row u : st.where("users", r -> !p.str("mobile").isEmpty() && r.str("Mobile").equals(p.str("mobile")))) {
                u.put("Token", p.str("token"));
            }
            return "1";
        });
        s.add("CheckDuplicateAndSendOTP", p -> {
            String mob = p.str("mob"), eml = p.str("eml");
            Store.Row u = st.first("users", r -> r.str("Mobile").equals(mob) || r.str("Email").equalsIgnoreCase(eml));
            if (u != null) {
                Store.Row h = st.byId("housings", u.integer("housingid"));
                if (u.str("Mobile").equals(mob) && h != null && !h.bool("Verified")) return "pending~" + u.str("Email");
                if (u.str("Mobile").equals(mob) && h != null && expired(h)) return "expired";
                return "duplicate";
            }
            String otp = String.format("%06d", RANDOM.nextInt(1000000));
            st.delete("otps", r -> r.str("mobile").equals(mob));
            st.insert("otps", new Store.Row().with("mobile", mob).with("email", eml).with("otp", otp).with("time", Dues.iso(Dues.today())));
            st.outbox(0, "OTP", mob, "Your OTP to register your housing society is " + otp);
            return otp;
        });
        s.add("ResendOTP", p -> {
            Store.Row o = st.first("otps", r -> r.str("mobile").equals(p.str("mobno")) && r.str("otp").equals(p.str("otp")));
            if (o == null) return "notfound";
            st.outbox(0, "OTP", o.str("mobile"), "Your OTP to register your housing society is " + o.str("otp"));
            return "sent";
        });
        s.add("VerifyOTPFromAppRegister", p -> st.first("otps", r -> r.str("mobile").equals(p.str("mobno"))
                && r.str("otp").equals(p.str("otp"))) == null ? "notverified" : "verified");
        s.add("RegisterHousingNew", p -> {
            JSONObject d = new JSONObject(p.str("datajson"));
            Calendar today = Dues.today(), exp = Dues.today();
            exp.add(Calendar.DAY_OF_MONTH, TRIAL_DAYS);
            String key = UUID.randomUUID().toString();
            Store.Row h = st.insert("housings", new Store.Row().with("HousingName", d.optString("HousingName"))
                    .with("HAddress", d.optString("HAddress")).with("City", d.optString("City")).with("Pincode", d.optString("Pincode"))
                    .with("RegNo", "").with("MaxUsers", d.optInt("MaxUsers")).with("CurrentPlan", "").with("StartDate", Dues.iso(today))
                    .with("ExpDate", Dues.iso(exp)).with("Verified", false).with("VerifyKey", key)
                    .with("StartMonth", today.get(Calendar.MONTH) + 1).with("StartYear", today.get(Calendar.YEAR))
                    .with("DueDay", 10).with("SmsBalance", 0).with("SmsUsed", 0));
            String pwd = String.format("%06d", RANDOM.nextInt(1000000));
            String name = d.optString("ref_AdminName"), mobile = d.optString("ref_AdminMobile"), email = d.optString("ref_AdminEmail");
            st.insert("users", new Store.Row().with("housingid", h.integer("id")).with("Name", name).with("Mobile", mobile)
                    .with("Email", email).with("Pwd", pwd).with("RoleID", 1).with("RoleCode", 1).with("Flat", "").with("Wing", "")
                    .with("Floor", "").with("ResidenceTypeID", 0).with("OwnerContact", "").with("Note", "")
                    .with("UniqueName", name.split(" ")[0]).with("IMEINo", "").with("ProfilePic", "").with("EntryFee", 0)
                    .with("Inactive", false).with("MaintenanceDisabled", false).with("Token", ""));
            st.outbox(h.integer("id"), "EMAIL", email, d.optString("HousingName") + " is registered on the housing app (trial till "
                    + Dues.format(Dues.iso(exp), "dd-MMM-yyyy") + "). Log in with mobile " + mobile + " and password " + pwd
                    + " after verifying your e-mail: " + SocietyService.base() + "verify/" + key);
            return "S#" + h.integer("id");
        });
        // Opened from the registration e-mail's link (GET /verify/<key>).
        s.add("VerifyEmail", p -> {
            Store.Row h = st.first("housings", r -> !p.str("key").isEmpty() && r.str("VerifyKey").equals(p.str("key")));
            if (h == null) return "Invalid verification link";
            h.put("Verified", true);
            return "E-mail verified. You can now log in to the housing app.";
        });
        s.add("ManageForgotPassword", p -> {
            String id = p.str("mobile");
            Store.Row u = st.first("users", r -> !id.isEmpty() && !r.bool("Inactive")
                    && (r.str("Mobile").equals(id) || r.str("Email").equalsIgnoreCase(id)));
            if (u == null) return new JSONObject().put("pwd", "No user found with this email or mobile").toString();
            boolean byMail = !u.str("Mobile").equals(id);
            st.outbox(u.integer("housingid"), byMail ? "EMAIL" : "SMS", byMail ? u.str("Email") : u.str("Mobile"),
                    "Your housing app password is " + u.str("Pwd"));
            return new JSONObject().put("pwd", "Password sent to your registered " + (byMail ? "email" : "mobile")).toString();
        });
        s.add("DoChangePassword", p -> {
            Store.Row u = st.first("users", r -> r.integer("id") == p.integer("userid") && r.integer("housingid") == p.integer("housingid"));
            if (u == null) return "User not found";
            if (!u.str("Pwd").equals(p.str("oldpwd"))) return "Old password does not match";
            u.put("Pwd", p.str("newpwd"));
            return "SAVED";
        });
    }

    /** The user's photo as base64 (the app decodes User.ProfilePicture), or "" when none. */
    static String picture(Store st, Store.Row user) throws java.io.IOException {
        if (user.str("ProfilePic").isEmpty()) return "";
        return java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(st.upload(user.str("ProfilePic")).toPath()));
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
