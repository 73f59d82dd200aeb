// Part of the back-end stand-in (stubs/backend): the web methods for the society's settings, building, residence types, late fee, parking and expense heads.
package societyservice;

import org.json.JSONArray;
import org.json.JSONObject;

class Setup {

    static void register(SocietyService s) {
        Store st = s.store;

        // Settings: opening balances, other data, due day, payment methods, rules image.
        s.add("GetBalanceSheetForSettings", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            if (h == null) return "";
            boolean set = h.containsKey("OpeningMonth");
            return new JSONObject().put("bs", new JSONObject().put("bsid", set ? h.integer("id") : 0)
                    .put("totcarry", String.valueOf(h.dbl("OpeningCash")))
                    .put("totcarrybank", String.valueOf(h.dbl("OpeningBank")))
                    .put("formonth", String.valueOf(h.integer(set ? "OpeningMonth" : "StartMonth")))
                    .put("foryear", String.valueOf(h.integer(set ? "OpeningYear" : "StartYear")))).toString();
        });
        s.add("SaveBalanceSheetFromSettings", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            int month = p.integer("monthno");
            if (h == null || month < 1 || month > 12) {
                return "failed";
            }
            h.with("OpeningCash", p.dbl("totcarry")).with("OpeningBank", p.dbl("totcarrybank"))
                    .with("OpeningMonth", month).with("OpeningYear", p.integer("year"));
            return "success";
        });
        s.add("GetOtherDataForSettings", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            if (h == null) return "";
            return new JSONObject().put("othset", new JSONObject().put("fyfor", h.str("PublishedFY"))
                    .put("smsbln", String.valueOf(h.integer("SmsBalance"))).put("smsoncoll", h.bool("SmsOnCollection"))).toString();
        });
        s.add("SaveOtherDataForSettings", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            String[] v = p.str("allowfyr").split("~", -1);
            if (h == null || v.length != 2) return "not saved";
            h.with("PublishedFY", v[0].trim()).with("SmsOnCollection", "1".equals(v[1].trim()));
            return "saved";
        });
        s.add("UpdatePaymentDueDay", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            String day = p.str("dueday").replaceAll("(?i)(st|nd|rd|th)$", "");
            if (h == null || !day.matches("\\d{1,2}") || Integer.parseInt(day) < 1 || Integer.parseInt(day) > 31) return "failed";
            h.with("DueDay", Integer.parseInt(day));
            return "saved";
        });
        s.add("GetPaymentDueDate", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            return h == null || h.integer("DueDay") < 1 ? "" : String.valueOf(h.integer("DueDay"));
        });
        s.add("GetAllPaymentGatewaysForHousing", p -> {
            int hid = p.integer("housingid");
            Store.Row g = st.first("gateways", r -> r.integer("housingid") == hid);
            JSONObject o = new JSONObject().put("Id", g == null ? 0 : g.integer("id")).put("HousingId", hid);
            for (String k : new String[]{"AccountName", "AccountId", "BankName", "IFSCCode", "UPIAccId", "WalletAccId"}) {
                o.put(k, g == null ? "" : g.str(k));
            }
            for (String k : new String[]{"UPIActive", "WalletActive", "NetbankingActive"}) {
                o.put(k, g != null && g.bool(k));
            }
            return o.toString();
        });
        s.add("SaveAllPaymentGatewaysForHousing", p -> {
            int hid = p.integer("housingid");
            if (st.byId("housings", hid) == null) return "Not saved";
            JSONObject in = new JSONObject(p.str("pgateways"));
            Store.Row g = st.first("gateways", r -> r.integer("housingid") == hid);
            if (g == null) g = st.insert("gateways", new Store.Row().with("housingid", hid));
            for (String k : new String[]{"AccountName", "AccountId", "BankName", "IFSCCode", "UPIAccId", "WalletAccId"}) {
                g.with(k, in.optString(k, "").trim());
            }
            for (String k : new String[]{"UPIActive", "WalletActive", "NetbankingActive"}) {
                g.with(k, in.optBoolean(k, false));
            }
            return "Saved";
        });
        s.add("GetRulesFiles", p -> {
            String name = "rules_" + p.integer("housingid") + ".png";
            return st.upload(name).isFile() ? SocietyService.base() + "uploads/" + name : "";
        });

        // Building details (the image files come through /admin/UploadExpenseImage).
        s.add("GetBuildingData", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            if (h == null) return "";
            JSONObject o = new JSONObject().put("Id", h.integer("id"));
            for (String k : new String[]{"HousingName", "HAddress", "RegNo", "CertificateImage", "SignatureImage", "SealImage"}) {
                o.put(k, h.str(k));
            }
            return o.toString();
        });
        s.add("SaveBuildingData", p -> {
            Store.Row h = st.byId("housings", p.integer("housingid"));
            JSONObject in = new JSONObject(p.str("values"));
            if (h == null || in.optString("HousingName", "").trim().isEmpty() || in.optString("HAddress", "").trim().isEmpty()) return "";
            for (String k : new String[]{"HousingName", "HAddress", "RegNo", "CertificateImage", "SignatureImage", "SealImage"}) {
                h.with(k, in.optString(k, "").trim());
            }
            return "saved";
        });

        // Residence types: the monthly maintenance charge (fixed, or per sq ft) and members' report permissions.
        s.add("GetResTypes", p -> resTypes(st, p.integer("housingid")));
        s.add("SaveFlatMaintanance", p -> {
            int hid = p.integer("housingid");
            JSONArray in = new JSONArray(p.str("values"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.getJSONObject(i);
                String name = o.optString("ResidenceTypeName", "").trim();
                int id = o.optInt("ResidenceTypeID", 0);
                if (name.isEmpty() || st.first("restypes", r -> r.integer("housingid") == hid && r.integer("id") != id
                        && r.str("ResidenceTypeName").equalsIgnoreCase(name)) != null) {
                    continue; // a name already used by another type of the society
                }
                Store.Row rt = id == 0 ? null : st.first("restypes", r -> r.integer("id") == id && r.integer("housingid") == hid);
                if (rt == null) {
                    if (id != 0) continue;
                    rt = st.insert("restypes", new Store.Row().with("housingid", hid));
                }
                rt.with("ResidenceTypeName", name)
                        .with("ChargeType", "sqft".equals(o.optString("ChargeType")) ? "sqft" : "fixed")
                        .with("FlatCharge", Math.max(0, o.optInt("FlatCharge", 0)))
                        .with("FlatSqftCharge", Math.max(0, o.optDouble("FlatSqftCharge", 0)));
                for (String k : new String[]{"AllowPmtRpt", "AllowExpRpt", "AllowOutRpt", "AllowYrlyRpt", "AllowIncExpRpt"}) {
                    rt.with(k, o.optBoolean(k, false));
                }
            }
            return resTypes(st, hid);
        });
        s.add("DeleteResTypes", p -> {
            int hid = p.integer("housingid");
            int id = p.integer("rtypeid");
            if (!restypeInUse(st, id)) st.delete("restypes", r -> r.integer("id") == id && r.integer("housingid") == hid);
            return resTypes(st, hid);
        });

        // Late fee rule: one per society.
        s.add("GetLateFeeSettings", p -> {
            int hid = p.integer("housingid");
            Store.Row lf = st.first("latefee", r -> r.integer("housingid") == hid);
            if (lf == null) return "";
            return new JSONObject().put("LatefeeId", lf.integer("id")).put("PenaltyType", lf.str("PenaltyType"))
                    .put("Occurence", lf.str("Occurence")).put("PenaltyAmount", lf.dbl("PenaltyAmount"))
                    .put("RecuringDays", lf.integer("RecuringDays")).put("HousingId", hid).toString();
        });
        s.add("SaveLateFeeSettings", p -> {
            int hid = p.integer("housingid");
            JSONObject in = new JSONObject(p.str("strvalue"));
            String type = in.optString("PenaltyType");
            String occ = in.optString("Occurence");
            double amt = in.optDouble("PenaltyAmount", 0);
            int days = in.optInt("RecuringDays", 0);
            boolean recurring = "Recurring".equals(occ);
            if (st.byId("housings", hid) == null || !(type.equals("Fixed Price") || type.equals("Percentage"))
                    || !(recurring || occ.equals("One time")) || amt <= 0 || (type.equals("Percentage") && amt > 100)
                    || (recurring && days <= 0)) {
                return "failed";
            }
            Store.Row lf = st.first("latefee", r -> r.integer("housingid") == hid);
            if (lf == null) lf = st.insert("latefee", new Store.Row().with("housingid", hid));
            lf.with("PenaltyType", type).with("Occurence", occ).with("PenaltyAmount", amt).with("RecuringDays", recurring ? days : 0);
            return "success";
        });

        // Parking types and their monthly charge; each society has a 2 and a 4 wheeler type to price.
        s.add("GetParkingSettingsForHousing", p -> {
            int hid = p.integer("housingid");
            if (st.byId("housings", hid) == null) return "[]";
            JSONArray a = new JSONArray();
            for (Store.Row r : parkingTypes(st, hid)) {
                a.put(new JSONObject().put("HousingId", hid).put("ParkingId", r.integer("id"))
                        .put("ParkingType", r.str("ParkingType")).put("ParkingCharge", r.dbl("ParkingCharge")));
            }
            return a.toString();
        });
        s.add("SaveParkingSettingsForHousing", p -> {
            int hid = p.integer("housingid");
            JSONArray in = new JSONArray(p.str("value"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.getJSONObject(i);
                Store.Row r = st.first("parkingsettings", x -> x.integer("id") == o.optInt("ParkingId") && x.integer("housingid") == hid);
                if (r == null) continue;
                if (!o.optString("ParkingType", "").trim().isEmpty()) r.with("ParkingType", o.getString("ParkingType").trim());
                r.with("ParkingCharge", o.optDouble("ParkingCharge", 0));
            }
            return "saved";
        });

        // Expense heads.
        s.add("GetExpenseHeaderList", p -> expHeads(st, p.integer("housingid")));
        s.add("SaveExpenseHeaders", p -> {
            int hid = p.integer("housingid");
            JSONArray in = new JSONArray(p.str("values"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.getJSONObject(i);
                String name = o.optString("ExpHeader", "").trim();
                int id = o.optInt("ExpenseHeaderID", 0);
                if (name.isEmpty() || st.first("expheads", r -> r.integer("housingid") == hid && r.integer("id") != id
                        && r.str("ExpHeader").equalsIgnoreCase(name)) != null) {
                    continue; // a name already used by another head of the society
                }
                Store.Row h = id == 0 ? null : st.first("expheads", r -> r.integer("id") == id && r.integer("housingid") == hid);
                if (h == null && id == 0) h = st.insert("expheads", new Store.Row().with("housingid", hid));
                if (h != null && !"OTHER".equals(h.str("ExpHeader"))) h.with("ExpHeader", name);
            }
            return expHeads(st, hid);
        });
        s.add("DeleteExpHead", p -> {
            int hid = p.integer("housingid");
            int id = p.integer("expheadid");
            if (expHeadDeletable(st, st.first("expheads", r -> r.integer("id") == id && r.integer("housingid") == hid))) {
                st.delete("expheads", r -> r.integer("id") == id);
            }
            return expHeads(st, hid);
        });
    }

    static boolean restypeInUse(Store st, int id) {
        return st.first("users", u -> u.integer("ResidenceTypeID") == id) != null;
    }

    static String resTypes(Store st, int hid) throws Exception {
        JSONArray a = new JSONArray();
        for (Store.Row r : st.where("restypes", r -> r.integer("housingid") == hid)) {
            a.put(new JSONObject().put("id", r.integer("id")).put("rtype", r.str("ResidenceTypeName"))
                    .put("charge", String.valueOf(r.integer("FlatCharge"))).put("sqftcharge", String.valueOf(r.dbl("FlatSqftCharge")))
                    .put("chargetype", r.str("ChargeType")).put("pmtrpt", r.bool("AllowPmtRpt")).put("exprpt", r.bool("AllowExpRpt"))
                    .put("outrpt", r.bool("AllowOutRpt")).put("yrlyrpt", r.bool("AllowYrlyRpt")).put("incexprpt", r.bool("AllowIncExpRpt"))
                    .put("delpossib", !restypeInUse(st, r.integer("id"))));
        }
        return new JSONObject().put("reses", a).toString();
    }

    /** The society's parking types; the 2 and 4 wheeler types are made, at no charge, the first time they're asked for. */
    static java.util.List<Store.Row> parkingTypes(Store st, int hid) {
        for (String type : new String[]{"2 Wheeler", "4 Wheeler"}) {
            if (st.first("parkingsettings", r -> r.integer("housingid") == hid && r.str("ParkingType").equals(type)) == null) {
                st.insert("parkingsettings", new Store.Row().with("housingid", hid).with("ParkingType", type).with("ParkingCharge", 0.0));
            }
        }
        return st.where("parkingsettings", r -> r.integer("housingid") == hid);
    }

    /** A head can be renamed or deleted while no expense is booked under it ("OTHER" never). */
    static boolean expHeadDeletable(Store st, Store.Row h) {
        return h != null && !"OTHER".equals(h.str("ExpHeader"))
                && st.first("expenses", e -> e.integer("headid") == h.integer("id")) == null;
    }

    static String expHeads(Store st, int hid) throws Exception {
        JSONArray a = new JSONArray();
        for (Store.Row r : st.where("expheads", r -> r.integer("housingid") == hid)) {
            a.put(new JSONObject().put("Id", r.integer("id")).put("Head", r.str("ExpHeader")).put("delpossib", expHeadDeletable(st, r)));
        }
        return new JSONObject().put("exphead", a).toString();
    }
}
