/* Part of the stand-in recharge server (see StandInServer): the user's sub-resellers, their rates and payments. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class Resellers {

    static void register(StandInServer server) {
        server.on("/resellers", call -> list(call));
        server.on("/options", call -> option(call));
        server.on("/resellerAdd", call -> add(call));
        server.on("/rsDetails", call -> details(call));
        server.on("/rsUpdate", call -> update(call));
        server.on("/rsTariff", call -> tariff(call));
        server.on("/rsRateUpd", call -> rateUpdate(call));
        server.on("/rsPayHistory", call -> payHistory(call));
    }

    /** The caller's sub-reseller named by the key (and by RSID when sent), or null when it is no child of the caller. */
    static JSONObject child(Call call, String nameKey) throws Exception {
        JSONObject user = call.user();
        JSONObject child = call.server.find("users", "username", call.arg(nameKey));
        if (child == null || child.getInt("parent") != user.getInt("id")
                || (!call.arg("RSID").isEmpty() && !call.arg("RSID").equals(String.valueOf(child.getInt("id"))))) {
            return null;
        }
        return child;
    }

    private static int pinLength(StandInServer server) throws Exception {
        return server.data.getJSONObject("options").getInt("pin_len");
    }

    /**
     * The services that a sum of checked service ids (PER) stands for: the ids are bit flags
     * (1, 2, 4, 8...), so each of the caller's services is in the sum when its bit is. Null when
     * the sum holds anything else.
     */
    static JSONArray services(JSONObject parent, String per) throws Exception {
        int sum;
        try {
            sum = Integer.parseInt(per.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        JSONArray services = new JSONArray();
        JSONArray granted = parent.getJSONArray("services");
        for (int i = 0; i < granted.length(); i++) {
            int id = granted.getInt(i);
            if ((sum & id) != 0) {
                services.put(id);
                sum -= id;
            }
        }
        return sum != 0 || services.length() == 0 ? null : services;
    }

    private static JSONObject list(Call call) throws Exception {
        JSONObject user = call.user();
        JSONArray resellers = new JSONArray();
        JSONArray users = call.server.list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject child = users.getJSONObject(i);
            if (child.getInt("parent") == user.getInt("id")) {
                resellers.put(new JSONObject().put("id", child.getInt("id")).put("username", child.getString("username"))
                        .put("fullname", child.getString("fullname")).put("balance", StandInServer.money(child.getDouble("balance")))
                        .put("status", child.getInt("status")));
            }
        }
        if (resellers.length() == 0) {
            return Call.refuse("You have no reseller.");
        }
        return new JSONObject().put("success", 1).put("resellers", resellers);
    }

    private static JSONObject option(Call call) throws Exception {
        call.user();
        JSONObject options = call.server.data.getJSONObject("options");
        if (!options.has(call.arg("KEY_OPTION"))) {
            return Call.refuse("No such option.");
        }
        return new JSONObject().put("success", 1).put("options", options.get(call.arg("KEY_OPTION")));
    }

    /** A new child of the caller with its services and opening balance, which moves from the caller as a recorded transfer. */
    private static JSONObject add(Call call) throws Exception {
        StandInServer server = call.server;
        JSONObject parent = call.user();
        String name = call.arg("RSUSERNAME").trim();
        if (name.isEmpty()) {
            return Call.refuse("Reseller user name is required.");
        }
        if (server.find("users", "username", name) != null) {
            return Call.refuse("The user name " + name + " is taken.");
        }
        if (call.arg("PASSWORD").trim().length() < 5 || call.arg("PIN").trim().length() < pinLength(server)) {
            return Call.refuse("Password or PIN too short.");
        }
        double balance;
        try {
            balance = Double.parseDouble(call.arg("BALANCE").trim());
        } catch (NumberFormatException e) {
            return Call.refuse("Wrong balance.");
        }
        JSONArray services = services(parent, call.arg("PER"));
        if (services == null) {
            return Call.refuse("Please Select Permission.");
        }
        if (balance < 0 || !Requests.debit(parent, balance)) {
            return Call.refuse("Insufficient balance.");
        }
        Accounts.addUser(call, name, parent, services, balance, call.arg("STATUS").equals("1") ? 1 : 0);
        if (balance > 0) {
            server.add("payments", new JSONObject().put("sender", parent.getString("username")).put("receiver", name)
                    .put("amount", balance).put("actual_amount", balance).put("type", 1).put("note", "Opening balance")
                    .put("time", StandInServer.now()));
        }
        return Call.ok("Reseller " + name + " added.");
    }

    private static JSONObject details(Call call) throws Exception {
        JSONObject child = child(call, "RSUSERNAME");
        if (child == null) {
            return Call.refuse("No such reseller.");
        }
        JSONArray services = new JSONArray();
        JSONArray granted = child.getJSONArray("services");
        for (int i = 0; i < granted.length(); i++) {
            services.put(new JSONObject().put("type", granted.get(i)));
        }
        return new JSONObject().put("success", 1).put("pin_len", pinLength(call.server)).put("service", services)
                .put("details", new JSONObject().put("fullname", child.getString("fullname")).put("mobile", child.getString("mobile"))
                        .put("email", child.getString("email")).put("note", child.optString("note", ""))
                        .put("status", child.getInt("status")));
    }

    /** A blank password or PIN keeps the old one. */
    private static JSONObject update(Call call) throws Exception {
        JSONObject child = child(call, "RSUSERNAME");
        if (child == null) {
            return Call.refuse("No such reseller.");
        }
        String password = call.arg("PASSWORD").trim();
        String pin = call.arg("PIN").trim();
        if (!password.isEmpty() && password.length() < 5 || !pin.isEmpty() && pin.length() < pinLength(call.server)) {
            return Call.refuse("Password or PIN too short.");
        }
        JSONArray services = services(call.user(), call.arg("PER"));
        if (services == null) {
            return Call.refuse("Please Select Permission.");
        }
        if (!password.isEmpty()) {
            child.put("password", password);
        }
        if (!pin.isEmpty()) {
            child.put("pin", pin);
        }
        child.put("fullname", call.arg("FULLNAME")).put("mobile", call.arg("MOBILE")).put("email", call.arg("EMAIL"))
                .put("note", call.arg("NOTE")).put("status", call.arg("STATUS").equals("1") ? 1 : 0).put("services", services);
        return Call.ok("Reseller " + child.getString("username") + " updated.");
    }

    /** One rate: the same service, type, prefix, country and operator. */
    private static String rateKey(JSONObject rate) throws Exception {
        return rate.getString("service_id") + "/" + rate.getString("type") + "/" + rate.getString("prefix") + "/"
                + rate.getString("r_cnt") + "/" + rate.getString("r_opt");
    }

    /**
     * A user's rates, each with its key as "id": its level's rates, except where the user has a row
     * of its own for the same rate in "user_rates" (the override, marked with "user"), plus its own
     * rows for rates its level lacks.
     */
    static JSONArray ratesOf(StandInServer server, JSONObject user) throws Exception {
        LinkedHashMap<String, JSONObject> rates = new LinkedHashMap<>();
        JSONArray levelRates = server.list("rates");
        for (int i = 0; i < levelRates.length(); i++) {
            if (levelRates.getJSONObject(i).getInt("level") == user.getInt("type")) {
                rates.put(rateKey(levelRates.getJSONObject(i)), levelRates.getJSONObject(i));
            }
        }
        JSONArray own = server.list("user_rates");
        for (int i = 0; i < own.length(); i++) {
            if (own.getJSONObject(i).getString("user").equals(user.getString("username"))) {
                rates.put(rateKey(own.getJSONObject(i)), own.getJSONObject(i));
            }
        }
        JSONArray result = new JSONArray();
        for (String key : rates.keySet()) {
            JSONObject rate = new JSONObject(rates.get(key).toString()).put("id", key);
            rate.remove("user");
            result.put(rate);
        }
        return result;
    }

    /** The user's own row for the rate, made from the rate when it has none yet. */
    private static JSONObject ownRate(StandInServer server, JSONObject user, JSONObject rate) throws Exception {
        JSONArray own = server.list("user_rates");
        for (int i = 0; i < own.length(); i++) {
            if (own.getJSONObject(i).getString("user").equals(user.getString("username")) && rateKey(own.getJSONObject(i)).equals(rateKey(rate))) {
                return own.getJSONObject(i);
            }
        }
        JSONObject row = new JSONObject(rate.toString()).put("user", user.getString("username")).put("level", user.getInt("type"));
        row.remove("id");
        own.put(row);
        return row;
    }

    private static JSONObject tariff(Call call) throws Exception {
        JSONObject child = child(call, "RSUSERNAME");
        if (child == null) {
            return Call.refuse("No such reseller.");
        }
        JSONArray rates = ratesOf(call.server, child);
        if (rates.length() == 0) {
            return Call.refuse("No rate.");
        }
        return new JSONObject().put("success", 1).put("tariffs", rates);
    }

    private static JSONObject rateUpdate(Call call) throws Exception {
        JSONObject child = child(call, "RSUSERNAME");
        if (child == null) {
            return Call.refuse("No such reseller.");
        }
        JSONArray rates = ratesOf(call.server, child);
        JSONObject rate = null;
        for (int i = 0; i < rates.length(); i++) {
            if (rates.getJSONObject(i).getString("id").equals(call.arg("TRRATEID"))) {
                rate = rates.getJSONObject(i);
            }
        }
        if (rate == null) {
            return Call.refuse("No such rate.");
        }
        String[] values = {call.arg("TRRATE").trim(), call.arg("TRRATECOMMITION").trim(), call.arg("TRRATECHARGE").trim()};
        for (String value : values) {
            try {
                if (Double.parseDouble(value) < 0) {
                    return Call.refuse("Wrong rate.");
                }
            } catch (NumberFormatException e) {
                return Call.refuse("Wrong rate.");
            }
        }
        ownRate(call.server, child, rate).put("rate", values[0]).put("commision", values[1]).put("charge", values[2])
                .put("enable", call.arg("TRRATEENABLE").equals("1") ? "1" : "0");
        return Call.ok("Rate updated for " + child.getString("username") + ".");
    }

    /** Sync of a reseller: it gets each of the parent's rates it lacks, for the services it is granted, at the parent's values. */
    static void syncReseller(StandInServer server, JSONObject parent, JSONObject child) throws Exception {
        JSONArray have = ratesOf(server, child);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < have.length(); i++) {
            keys.add(have.getJSONObject(i).getString("id"));
        }
        JSONArray parentRates = ratesOf(server, parent);
        for (int i = 0; i < parentRates.length(); i++) {
            JSONObject rate = parentRates.getJSONObject(i);
            if (!keys.contains(rate.getString("id")) && Accounts.granted(child, rate.getString("service_id"))) {
                ownRate(server, child, rate);
            }
        }
    }

    /** Payments between the caller and the reseller, paged as the caller's payment histories are. */
    private static JSONObject payHistory(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject child = child(call, "RSUSERNAME");
        if (child == null) {
            return Call.refuse("No such reseller.");
        }
        JSONArray payments = call.server.list("payments");
        JSONArray between = new JSONArray();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            String sender = payment.getString("sender");
            String receiver = payment.getString("receiver");
            if (sender.equals(user.getString("username")) && receiver.equals(child.getString("username"))
                    || sender.equals(child.getString("username")) && receiver.equals(user.getString("username"))) {
                between.put(payment);
            }
        }
        return Payments.page(call, between);
    }
}
