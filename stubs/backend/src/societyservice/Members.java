// Part of the back-end stand-in (stubs/backend): the web methods for the society's members.
package societyservice;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Members {

    static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.cyrinix.book.housingapp";

    static void register(SocietyService s) {
        Store st = s.store;
        s.add("GetUsersForSMS", p -> {
            JSONArray arr = new JSONArray();
            for (Store.Row u : active(st, p.integer("housingid"))) {
                Dues d = Dues.of(st, u, Dues.today());
                Store.Row rt = st.byId("restypes", u.integer("ResidenceTypeID"));
                arr.put(new JSONObject().put("id", u.integer("id")).put("name", u.str("Name")).put("contact", u.str("Mobile"))
                        .put("pwd", u.str("Pwd")).put("picurl", picurl(u)).put("restype", rt == null ? "" : rt.str("ResidenceTypeName"))
                        .put("ownercontact", u.str("OwnerContact")).put("flat", u.str("Flat")).put("wing", u.str("Wing"))
                        .put("outstanding", d.total()).put("asof", Dues.monthName(d.month) + " " + d.year));
            }
            return new JSONObject().put("user", arr).toString();
        });
        s.add("GetUsersForUserAccess", p -> {
            JSONArray arr = new JSONArray();
            for (Store.Row u : active(st, p.integer("housingid"))) {
                arr.put(new JSONObject().put("contact", u.str("Mobile")).put("picurl", picurl(u)).put("name", u.str("Name"))
                        .put("wing", u.str("Wing")).put("flat", u.str("Flat"))
                        .put("outstanding", String.format("%.2f", Dues.of(st, u, Dues.today()).total())));
            }
            return new JSONObject().put("user", arr).toString();
        });
        s.add("SMSBalanceForHousing", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            if (h == null) return "";
            return new JSONObject().put("available", String.valueOf(h.integer("SmsBalance")))
                    .put("used", String.valueOf(h.integer("SmsUsed"))).toString();
        });
        s.add("SendUsersPwdWithStorelink", p -> {
            int hid = p.integer("housingid");
            Store.Row u = st.first("users", r -> r.integer("housingid") == hid && !r.bool("Inactive")
                    && r.str("Mobile").equals(p.str("nos")));
            if (u == null) return "failed";
            return sendCredentials(st, hid, u) ? "success" : "insufficient";
        });
        s.add("SendUsersPwdWithStorelink_ToAllUser", p -> {
            int hid = p.integer("housingid");
            Store.Row h = st.byId("housings", hid);
            List<Store.Row> all = active(st, hid);
            if (h == null) return "failed";
            if (h.integer("SmsBalance") < all.size()) return "insufficient";
            for (Store.Row u : all) sendCredentials(st, hid, u);
            return "success";
        });
        s.add("GetAllUsers", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            JSONArray arr = new JSONArray();
            for (Store.Row u : active(st, p.integer("housingid"))) {
                arr.put(new JSONObject().put("Id", u.integer("id")).put("name", u.str("Name")).put("flat", u.str("Flat"))
                        .put("rcode", u.integer("RoleCode")));
            }
            return new JSONObject().put("totuser", String.valueOf(h == null ? 0 : h.integer("MaxUsers"))).put("user", arr).toString();
        });
        s.add("GetStaticData", p -> {
            int hid = p.integer("housingid");
            JSONArray rtype = new JSONArray();
            for (Store.Row r : st.where("restypes", r -> r.integer("housingid") == hid)) {
                rtype.put(new JSONObject().put("Id", r.integer("id")).put("name", r.str("ResidenceTypeName"))
                        .put("chargetype", r.str("ChargeType")).put("flatch", r.integer("FlatCharge")).put("sqftch", r.dbl("FlatSqftCharge")));
            }
            JSONArray role = new JSONArray().put(new JSONObject().put("Id", 1).put("name", "Administrator").put("code", 1))
                    .put(new JSONObject().put("Id", 4).put("name", "Member").put("code", 4));
            JSONArray psett = new JSONArray();
            for (Store.Row r : Setup.parkingTypes(st, hid)) {
                psett.put(new JSONObject().put("Id", r.integer("id")).put("ptype", r.str("ParkingType")).put("pcharge", r.dbl("ParkingCharge")));
            }
            return new JSONObject().put("rtype", rtype).put("role", role).put("psett", psett).toString();
        });
        s.add("GetParticularUserDetail", p -> {
            Store.Row u = st.byId("users", p.integer("userid"));
            if (u == null) return "";
            Dues d = Dues.of(st, u, Dues.today());
            Store.Row open = st.first("outstandings", r -> r.integer("userid") == u.integer("id"));
            Store.Row rt = st.byId("restypes", u.integer("ResidenceTypeID"));
            String charge = rt == null ? "" : "sqft".equalsIgnoreCase(rt.str("ChargeType"))
                    ? "Rs. " + Dues.monthlyCharge(st, u) + " /month (Rs. " + rt.dbl("FlatSqftCharge") + " per SQft)"
                    : "Rs. " + rt.integer("FlatCharge") + " /month";
            Object more = u.get("MoreInfo");
            JSONObject user = new JSONObject().put("Id", u.integer("id")).put("name", u.str("Name")).put("flat", u.str("Flat"))
                    .put("mobile", u.str("Mobile")).put("ownerno", u.str("OwnerContact")).put("roleid", u.integer("RoleID"))
                    .put("rolecode", u.integer("RoleCode")).put("imeino", u.str("IMEINo")).put("restypeid", u.integer("ResidenceTypeID"))
                    .put("upwd", u.str("Pwd")).put("profilepic", u.str("ProfilePic")).put("chargedisplay", charge)
                    .put("entryfees", u.dbl("EntryFee")).put("pendingentryfees", d.entry).put("latefee", d.late)
                    .put("parkingfee", d.parking).put("amt", d.flat).put("currout", d.flat)
                    .put("outid", open == null ? 0 : open.integer("id"))
                    .put("asmonth", open == null ? "" : Dues.monthName(open.integer("month")))
                    .put("asyear", open == null ? "" : open.str("year"))
                    .put("moreinfo", more instanceof Map ? Store.json(more) : "{}");
            JSONArray park = new JSONArray();
            for (Store.Row r : st.where("parkingdetails", r -> r.integer("userid") == u.integer("id"))) park.put(parking(r));
            return new JSONObject().put("user", user).put("park", park).toString();
        });
        s.add("GetParticularOutstanding", p -> {
            Store.Row u = st.byId("users", p.integer("userid"));
            Store.Row open = u == null ? null : st.first("outstandings", r -> r.integer("userid") == u.integer("id")
                    && r.integer("month") == p.integer("monthno") && r.integer("year") == p.integer("year"));
            if (open == null) return "";
            return new JSONObject().put("Id", open.str("id")).put("amt", String.valueOf(Dues.of(st, u, Dues.today()).flat)).toString();
        });
        s.add("SaveUserWithOutstanding", p -> {
            int hid = p.integer("housingid");
            boolean isNew = !"Edit".equalsIgnoreCase(p.str("mode"));
            Store.Row u = isNew ? null : st.first("users", r -> r.integer("id") == p.integer("userid") && r.integer("housingid") == hid);
            if (!isNew && u == null) return "Failed~No such member";
            String name = p.str("uname"), mobile = p.str("umob"), flat = p.str("uflat");
            if (name.isEmpty() || mobile.isEmpty() || flat.isEmpty()) return "Failed~Missing name, flat or mobile";
            Map<String, Object> more = new Gson().fromJson(p.str("morevals").isEmpty() ? "{}" : p.str("morevals"),
                    new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
            String wing = more.get("WingBlock") == null ? "" : more.get("WingBlock").toString();
            int self = u == null ? 0 : u.integer("id");
            if (st.first("users", r -> r.integer("id") != self && !r.bool("Inactive") && r.str("Mobile").equals(mobile)) != null) {
                return "Duplicate mobile number";
            }
            if (st.first("users", r -> r.integer("id") != self && !r.bool("Inactive") && r.integer("housingid") == hid
                    && r.str("Flat").equalsIgnoreCase(flat) && r.str("Wing").equalsIgnoreCase(wing)) != null) {
                return "Duplicate flat number";
            }
            double before = u == null ? 0 : Dues.of(st, u, Dues.today()).flat;
            if (isNew) {
                u = st.insert("users", new Store.Row().with("housingid", hid).with("Email", "")
                        .with("Pwd", String.format("%06d", new SecureRandom().nextInt(1000000))).with("IMEINo", "")
                        .with("ProfilePic", "").with("Inactive", false).with("Token", ""));
            }
            String unique = p.str("uniquename");
            int role = p.integer("roleid") == 1 ? 1 : 4;
            u.with("Name", name).with("Mobile", mobile).with("Flat", flat).with("Wing", wing)
                    .with("Floor", more.get("Floor") == null ? "" : more.get("Floor").toString())
                    .with("RoleID", role).with("RoleCode", role).with("ResidenceTypeID", p.integer("restypeid"))
                    .with("OwnerContact", p.str("ownercontact")).with("Note", p.str("unote")).with("MoreInfo", more)
                    .with("EntryFee", p.dbl("entryfee")).with("MaintenanceDisabled", Boolean.TRUE.equals(more.get("MaintenanceDisabled")));
            if (isNew || !(unique.isEmpty() || unique.equals("null"))) u.with("UniqueName", unique);
            byte[] pic = Base64.getMimeDecoder().decode(p.str("strimage"));
            if (pic.length > 0) {
                String file = "user_" + u.integer("id") + ".png";
                Files.write(st.upload(file).toPath(), pic);
                u.with("ProfilePic", file);
            }
            saveOutstanding(st, u, p.str("asof"), p.dbl("outstandingamtstr"), before, isNew);
            if (isNew) sendCredentials(st, hid, u);
            return "Saved~" + (isNew ? "New" : "Updated") + "~" + u.integer("id");
        });
        s.add("SaveParkingDetailForUser", p -> {
            Store.Row u = st.byId("users", p.integer("userid"));
            if (u == null) return "failed";
            int uid = u.integer("id");
            JSONArray rows = new JSONArray(p.str("dtlvalue").isEmpty() ? "[]" : p.str("dtlvalue"));
            List<Store.Row> old = st.where("parkingdetails", r -> r.integer("userid") == uid);
            st.delete("parkingdetails", r -> r.integer("userid") == uid);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.getJSONObject(i);
                if (o.optString("VehicleType", "Select").equalsIgnoreCase("Select") || o.optInt("NoofVehicle") <= 0
                        || o.optInt("ParkingTypeId") <= 0) continue;
                Store.Row r = new Store.Row().with("housingid", u.integer("housingid")).with("userid", uid)
                        .with("ParkingTypeId", o.getInt("ParkingTypeId")).with("VehicleType", o.getString("VehicleType"))
                        .with("NoofVehicle", o.getInt("NoofVehicle")).with("VehicleNos", o.optString("VehicleNos", ""));
                int id = o.optInt("ParkingDetailID");
                if (id > 0 && old.stream().anyMatch(x -> x.integer("id") == id)) {
                    st.table("parkingdetails").add(r.with("id", id));
                } else {
                    st.insert("parkingdetails", r);
                }
            }
            JSONArray out = new JSONArray();
            for (Store.Row r : st.where("parkingdetails", r -> r.integer("userid") == uid)) out.put(parking(r));
            return out.toString();
        });
        s.add("GetPicOfUser", p -> {
            Store.Row u = st.byId("users", p.integer("userid"));
            String pic = "";
            if (u != null && !u.str("ProfilePic").isEmpty() && st.upload(u.str("ProfilePic")).isFile()) {
                pic = Base64.getEncoder().encodeToString(Files.readAllBytes(st.upload(u.str("ProfilePic")).toPath()));
            }
            return new JSONObject().put("userpic", new JSONObject().put("profilepic", pic)).toString();
        });
        s.add("UpdateUserName", p -> {
            Store.Row u = st.first("users", r -> r.integer("id") == p.integer("userid") && r.integer("housingid") == p.integer("housingid"));
            if (u == null || p.str("username").isEmpty()) return "failed";
            u.with("Name", p.str("username"));
            return "success";
        });
        s.add("DeleteUser", p -> {
            Store.Row u = st.byId("users", p.integer("userid"));
            if (u == null || u.bool("Inactive")) return "User not found";
            u.with("Inactive", true);
            return "User deleted";
        });
    }

    /** The society's active members, in the order they were added. */
    static List<Store.Row> active(Store st, int hid) {
        return st.where("users", r -> r.integer("housingid") == hid && !r.bool("Inactive"));
    }

    static String picurl(Store.Row u) {
        return u.str("ProfilePic").isEmpty() ? "" : SocietyService.base() + "uploads/" + u.str("ProfilePic");
    }

    static JSONObject parking(Store.Row r) throws Exception {
        return new JSONObject().put("ParkingDetailID", r.integer("id")).put("HousingId", r.integer("housingid"))
                .put("UserId", r.integer("userid")).put("ParkingTypeId", r.integer("ParkingTypeId"))
                .put("VehicleType", r.str("VehicleType")).put("NoofVehicle", r.integer("NoofVehicle")).put("VehicleNos", r.str("VehicleNos"));
    }

    /** SMSes the member's log-in and the app's store link for one SMS credit; false when none is left. */
    static boolean sendCredentials(Store st, int hid, Store.Row u) {
        Store.Row h = st.byId("housings", hid);
        if (h == null || h.integer("SmsBalance") < 1) return false;
        st.outbox(hid, "SMS", u.str("Mobile"), "Your login details - mob-" + u.str("Mobile") + ", pwd -" + u.str("Pwd")
                + ". Get the app: " + STORE_LINK);
        h.with("SmsBalance", h.integer("SmsBalance") - 1).with("SmsUsed", h.integer("SmsUsed") + 1);
        return true;
    }

    /**
     * Stores the opening outstanding the form sends ("April,2024" and the amount). The form shows the
     * member's current flat dues against the stored as-of month, so for that same month the
     * difference from what was shown (before) adjusts the stored amount; a new as-of month replaces
     * the record, its amount being what was owed at that month's end (flat payments made up to then
     * are added back, as dues subtract every payment). An edited member without a record and no
     * amount keeps none.
     */
    static void saveOutstanding(Store st, Store.Row u, String asof, double amount, double before, boolean isNew) {
        Calendar c = Dues.parse(asof, "MMMM,yyyy");
        if (c == null) return;
        int uid = u.integer("id"), m = c.get(Calendar.MONTH) + 1, y = c.get(Calendar.YEAR);
        Store.Row open = st.first("outstandings", r -> r.integer("userid") == uid);
        if (open != null && open.integer("month") == m && open.integer("year") == y) {
            open.with("amount", open.dbl("amount") + amount - before);
            return;
        }
        if (open == null && !isNew && amount == 0) return;
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        double paid = 0;
        for (Store.Row pay : st.where("payments", r -> r.integer("userid") == uid && "cleared".equals(r.str("status")))) {
            Calendar on = Dues.parse(pay.str("PaidOn"), Dues.ISO);
            if (on != null && !on.after(c)) paid += Dues.heads(pay)[0];
        }
        st.delete("outstandings", r -> r.integer("userid") == uid);
        st.insert("outstandings", new Store.Row().with("housingid", u.integer("housingid")).with("userid", uid)
                .with("month", m).with("year", y).with("amount", amount + paid));
    }
}
