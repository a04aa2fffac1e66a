/* Part of the stand-in recharge server (see StandInServer): internet packages and prepaid cards. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Purchases {

    static void register(StandInServer server) {
        server.on("/pkgAmountList", call -> packages(call));
        server.on("/getcardAmount", call -> cardAmounts(call));
        server.on("/buyCard", call -> buyCard(call));
    }

    /** The operator's packages; the order itself goes through /request. */
    private static JSONObject packages(Call call) throws Exception {
        call.user();
        JSONArray rows = call.server.list("packages");
        JSONArray amounts = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("operator").equals(call.arg("KEY_OPARATOR"))) {
                amounts.put(new JSONObject().put("id", row.get("id")).put("amount", row.getString("amount"))
                        .put("description", row.getString("description")));
            }
        }
        return amounts.length() == 0 ? Call.refuse("No Amount") : new JSONObject().put("success", 1).put("amount", amounts);
    }

    /** The first unsold card of an amount row, or null. */
    private static JSONObject inStock(StandInServer server, Object amountId) throws Exception {
        JSONArray stock = server.list("card_stock");
        for (int i = 0; i < stock.length(); i++) {
            JSONObject card = stock.getJSONObject(i);
            if (card.getString("amount_id").equals(String.valueOf(amountId)) && card.getInt("sold") == 0) {
                return card;
            }
        }
        return null;
    }

    /** The operator's card amounts that have a card in stock. */
    private static JSONObject cardAmounts(Call call) throws Exception {
        call.user();
        JSONArray rows = call.server.list("card_amounts");
        JSONArray amounts = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("operator").equals(call.arg("KEY_OPERATOR")) && inStock(call.server, row.get("id")) != null) {
                amounts.put(new JSONObject().put("id", row.get("id")).put("amount", row.getString("amount")));
            }
        }
        return amounts.length() == 0 ? Call.refuse("No card in stock.") : new JSONObject().put("success", 1).put("amount", amounts);
    }

    /** Sells a card of the amount row sent in KEY_AMOUNT: PIN, stock and balance checked, the cost debited, the buy recorded. */
    private static JSONObject buyCard(Call call) throws Exception {
        StandInServer server = call.server;
        JSONObject user = call.user();
        JSONObject service = Accounts.service(call, user, "2");
        if (service == null) {
            return Call.refuse("Service not available.");
        }
        if (Requests.pinRefused(user, service, call.arg("KEY_PIN"))) {
            return Call.refuse("Wrong PIN.");
        }
        JSONObject row = server.find("card_amounts", "id", call.arg("KEY_AMOUNT"));
        if (row == null || !row.getString("operator").equals(call.arg("KEY_OPERATOR"))) {
            return Call.refuse("No such card.");
        }
        JSONObject rate = Requests.rate(server, user, service.getString("type"), call.arg("KEY_TYPE"), "", "", row.getString("operator"));
        if (rate == null) {
            return Call.refuse("No rate for this card.");
        }
        JSONObject card = inStock(server, row.get("id"));
        if (card == null) {
            return Call.refuse("Out of stock.");
        }
        double amount = Double.parseDouble(row.getString("amount"));
        double cost = Requests.cost(rate, amount);
        if (!Requests.debit(user, cost)) {
            return Call.refuse("Insufficient balance.");
        }
        card.put("sold", 1);
        String now = StandInServer.now();
        server.add("card_buys", new JSONObject().put("user", user.getString("username")).put("service_id", service.getString("type"))
                .put("service_name", service.getString("title")).put("operator", rate.getString("r_opt"))
                .put("oname", rate.getString("oname")).put("type", rate.getString("type")).put("type_name", rate.getString("type_name"))
                .put("amount", amount).put("cost", cost).put("balance", user.getDouble("balance"))
                .put("serial", card.getString("serial")).put("pin", card.getString("pin"))
                .put("expire_date", card.getString("expire_date")).put("usage_desc", row.getString("usage_desc")).put("time", now));
        return new JSONObject().put("success", 1).put("card", new JSONObject().put("operator", rate.getString("oname"))
                .put("amount", row.getString("amount")).put("serial", card.getString("serial")).put("pin", card.getString("pin"))
                .put("buy_date", now).put("expire_date", card.getString("expire_date")).put("usage_desc", row.getString("usage_desc")));
    }
}
