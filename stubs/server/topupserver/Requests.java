/* Part of the stand-in recharge server (see StandInServer): top-up, package and mobile-banking requests. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Requests {

    static void register(StandInServer server) {
        server.on("/request", call -> request(call));
    }

    /**
     * The user's rate row for a request (its own rate where it has one, else its level's): the
     * longest prefix of the number wins, "-1" matches any.
     */
    static JSONObject rate(StandInServer server, JSONObject user, String serviceId, String type, String number, String country,
                           String operator) throws Exception {
        JSONArray rates = Resellers.ratesOf(server, user);
        JSONObject best = null;
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            String prefix = rate.getString("prefix");
            if (rate.getString("service_id").equals(serviceId)
                    && (type.isEmpty() || rate.getString("type").equals(type))
                    && (country.isEmpty() || rate.getString("r_cnt").equals(country))
                    && (operator.isEmpty() || operator.equals("-2") || rate.getString("r_opt").equals(operator))
                    && (prefix.equals("-1") || number.startsWith(prefix))
                    && (best == null || prefix.length() > best.getString("prefix").length())) {
                best = rate;
            }
        }
        return best;
    }

    /** The amount at the rate, the commission off it and the charge on it. */
    static double[] price(JSONObject rate, double amount) throws Exception {
        double total = amount * rate.getDouble("rate");
        return new double[]{total, total * rate.getDouble("commision") / 100, total * rate.getDouble("charge") / 100};
    }

    /** What the amount costs the user at the rate: less the commission, plus the charge. */
    static double cost(JSONObject rate, double amount) throws Exception {
        double[] price = price(rate, amount);
        return price[0] - price[1] + price[2];
    }

    /** Takes the cost from the user's balance; false, leaving it, when the balance is short. */
    static boolean debit(JSONObject user, double cost) throws Exception {
        if (cost > user.getDouble("balance")) {
            return false;
        }
        user.put("balance", user.getDouble("balance") - cost);
        return true;
    }

    /** Refuses a PIN that the service asks for, or that was sent, when it is not the user's. */
    static boolean pinRefused(JSONObject user, JSONObject service, String pin) throws Exception {
        return (service.getString("require_pin").equals("1") || !pin.isEmpty()) && !user.getString("pin").equals(pin);
    }

    private static JSONObject request(Call call) throws Exception {
        StandInServer server = call.server;
        JSONObject user = call.user();
        JSONObject service = Accounts.service(call, user, null);
        if (service == null) {
            return Call.refuse("Service not available.");
        }
        if (pinRefused(user, service, call.arg("KEY_PIN"))) {
            return Call.refuse("Wrong PIN.");
        }
        String number = call.arg("KEY_NUMBER");
        double amount;
        try {
            amount = Double.parseDouble(call.arg("KEY_AMOUNT"));
        } catch (NumberFormatException e) {
            return Call.refuse("Wrong amount.");
        }
        if (number.isEmpty() || amount <= 0) {
            return Call.refuse("Number and amount are required.");
        }
        JSONObject rate = rate(server, user, service.getString("type"), call.arg("KEY_TYPE"), number, call.arg("KEY_COUNTRY"),
                call.arg("KEY_OPERATOR"));
        if (rate == null) {
            return Call.refuse("No rate for " + number + ".");
        }
        double cost = cost(rate, amount);
        cost -= cost * TopupAmounts.packageDiscount(server, rate.getString("r_cnt"), rate.getString("r_opt"), amount) / 100;
        if (!debit(user, cost)) {
            return Call.refuse("Insufficient balance.");
        }
        String now = StandInServer.now();
        server.add("requests", new JSONObject().put("user", user.getString("username")).put("service_id", service.getString("type"))
                .put("service_name", service.getString("title")).put("cat_id", service.getString("cat_id"))
                .put("number", number).put("amount", amount).put("cost", cost).put("type", rate.getString("type"))
                .put("type_name", rate.getString("type_name")).put("country", rate.getString("r_cnt"))
                .put("operator", rate.getString("r_opt")).put("oname", rate.getString("oname"))
                .put("sender", call.arg("KEY_SENDER")).put("nid", call.arg("KEY_NID")).put("status", 0)
                .put("trx_id", "").put("req_time", now).put("update_time", now)
                .put("balance", user.getDouble("balance")));
        return Call.ok("Request for " + number + " of " + StandInServer.money(amount) + " accepted. Balance: "
                + StandInServer.money(user.getDouble("balance")));
    }
}
