/* Part of the stand-in recharge server (see StandInServer): bill providers and bill payments. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class BillPays {

    static void register(StandInServer server) {
        server.on("/billProviders", call -> providers(call));
        server.on("/billPayReq", call -> pay(call));
    }

    /** The service's providers with the fields each asks for, as JSON text. */
    private static JSONObject providers(Call call) throws Exception {
        JSONObject service = Accounts.service(call, call.user(), "8");
        JSONArray providers = new JSONArray();
        JSONArray all = call.server.list("bill_providers");
        for (int i = 0; service != null && i < all.length(); i++) {
            JSONObject provider = all.getJSONObject(i);
            if (provider.getString("service_id").equals(service.getString("type"))) {
                providers.put(new JSONObject().put("comCode", provider.getString("comCode"))
                        .put("operator", provider.getString("operator")).put("req_fields", provider.get("req_fields").toString()));
            }
        }
        if (providers.length() == 0) {
            return Call.refuse("No provider for this service.");
        }
        return new JSONObject().put("success", 1).put("billPay", providers);
    }

    private static boolean missing(JSONObject fields, String field, String value) {
        return fields.optInt(field) > 0 && (value.trim().isEmpty() || value.equals("N/A"));
    }

    /** Checks the PIN, the fields, the limits and the balance, debits the cost and records a pending bill pay. */
    private static JSONObject pay(Call call) throws Exception {
        StandInServer server = call.server;
        JSONObject user = call.user();
        JSONObject service = Accounts.service(call, user, "8");
        if (service == null) {
            return Call.refuse("Service not available.");
        }
        JSONObject provider = null;
        JSONArray all = server.list("bill_providers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("comCode").equals(call.arg("KEY_PROVIDER"))
                    && all.getJSONObject(i).getString("service_id").equals(service.getString("type"))) {
                provider = all.getJSONObject(i);
            }
        }
        if (provider == null) {
            return Call.refuse("No such provider.");
        }
        if (Requests.pinRefused(user, service, call.arg("KEY_PIN"))) {
            return Call.refuse("Wrong PIN.");
        }
        String account = call.arg("KEY_RECEIVER").trim();
        JSONObject fields = provider.getJSONObject("req_fields");
        if (account.isEmpty() || missing(fields, "ac_name", call.arg("KEY_AC_TITLE"))
                || missing(fields, "area_name", call.arg("KEY_AC_AREA"))) {
            return Call.refuse("Account number and the provider's fields are required.");
        }
        double amount;
        try {
            amount = Double.parseDouble(call.arg("KEY_AMOUNT"));
        } catch (NumberFormatException e) {
            return Call.refuse("Wrong amount.");
        }
        JSONObject limits = service.getJSONObject("a_set").getJSONObject("-1");
        if (amount < limits.getDouble("min") || amount > limits.getDouble("max")) {
            return Call.refuse("Amount must be " + limits.get("min") + " to " + limits.get("max") + ".");
        }
        JSONObject rate = Requests.rate(server, user, service.getString("type"), "", account, "", provider.getString("operator"));
        if (rate == null) {
            return Call.refuse("No rate for " + provider.getString("operator") + ".");
        }
        double cost = Requests.cost(rate, amount);
        if (!Requests.debit(user, cost)) {
            return Call.refuse("Insufficient balance.");
        }
        String now = StandInServer.now();
        server.add("bill_pays", new JSONObject().put("user", user.getString("username")).put("sender", user.getString("username"))
                .put("sender_name", user.getString("fullname")).put("service_id", service.getString("type"))
                .put("service", service.getString("title")).put("provider", provider.getString("comCode"))
                .put("opt_name", provider.getString("operator")).put("receiver", account)
                .put("ac_title", call.arg("KEY_AC_TITLE")).put("ac_area", call.arg("KEY_AC_AREA")).put("amount", amount)
                .put("mycost", cost).put("bal", user.getDouble("balance")).put("note", call.arg("KEY_NOTE"))
                .put("ref_number", call.arg("KEY_MOBILE")).put("ref_id", "").put("nid", call.arg("KEY_NID"))
                .put("ip", "").put("status", 0).put("time", now).put("last_update", now));
        return Call.ok("Bill of " + StandInServer.money(amount) + " for " + account + " accepted. Balance: "
                + StandInServer.money(user.getDouble("balance")));
    }
}
