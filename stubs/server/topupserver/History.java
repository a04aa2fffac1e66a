/*
 * Part of the stand-in recharge server (see StandInServer): the recharge, card-buy and bill-pay histories, the actions on
 * a pending request, and the balance cards.
 */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class History {

    static void register(StandInServer server) {
        server.on("/history", call -> history(call));
        server.on("/balanceCards", call -> balanceCards(call));
        server.onPlain("/req_action", call -> action(call));
    }

    /** A whole amount without decimals (the app reads amounts as whole numbers), else with two. */
    private static String amount(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : StandInServer.money(amount);
    }

    /** The session user's rows of a list, the user's name being in the given field. */
    static JSONArray mine(Call call, String list, String field) throws Exception {
        String user = call.user().getString("username");
        JSONArray all = call.server.list(list);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(field).equals(user)) {
                rows.put(all.getJSONObject(i));
            }
        }
        return rows;
    }

    /** KEY_CAT 2: the card buys, 8: the bill pays; any other value: the other requests. */
    private static JSONObject history(Call call) throws Exception {
        JSONObject user = call.user();
        JSONArray rows = new JSONArray();
        switch (call.arg("KEY_CAT")) {
            case "2":
                JSONArray buys = mine(call, "card_buys", "user");
                for (int i = 0; i < buys.length(); i++) {
                    JSONObject buy = buys.getJSONObject(i);
                    rows.put(new JSONObject().put("sender", user.getString("username")).put("sender_name", user.getString("fullname"))
                            .put("oname", buy.getString("oname")).put("type_name", buy.getString("type_name"))
                            .put("amount", StandInServer.money(buy.getDouble("amount")))
                            .put("mycost", StandInServer.money(buy.getDouble("cost")))
                            .put("bal", StandInServer.money(buy.getDouble("balance"))).put("date_update", buy.getString("time"))
                            .put("time", buy.getString("time")).put("ip", "").put("service", buy.getString("service_name"))
                            .put("serial", buy.getString("serial")).put("pin", buy.getString("pin"))
                            .put("expire_date", buy.getString("expire_date")).put("usage_desc", buy.getString("usage_desc")));
                }
                break;
            case "8":
                JSONArray bills = mine(call, "bill_pays", "user");
                for (int i = 0; i < bills.length(); i++) {
                    JSONObject bill = bills.getJSONObject(i);
                    rows.put(new JSONObject().put("id", String.valueOf(bill.get("id"))).put("sender", bill.getString("sender"))
                            .put("sender_name", bill.getString("sender_name")).put("receiver", bill.getString("receiver"))
                            .put("ac_title", bill.getString("ac_title")).put("ac_area", bill.getString("ac_area"))
                            .put("opt_name", bill.getString("opt_name")).put("amount", StandInServer.money(bill.getDouble("amount")))
                            .put("mycost", StandInServer.money(bill.getDouble("mycost")))
                            .put("bal", StandInServer.money(bill.getDouble("bal"))).put("ref_id", bill.getString("ref_id"))
                            .put("ref_number", bill.getString("ref_number")).put("last_update", bill.getString("last_update"))
                            .put("time", bill.getString("time")).put("ip", bill.getString("ip")).put("status", bill.getInt("status"))
                            .put("service", bill.getString("service")));
                }
                break;
            default:
                // the other requests (the recharge history sends 1), with its filters ("" = none)
                String number = call.arg("KEY_NUMBER"), from = call.arg("KEY_FROM"), to = call.arg("KEY_TO");
                String service = call.arg("KEY_SERVICE");
                JSONArray requests = mine(call, "requests", "user");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject row = requests.getJSONObject(i);
                    String day = row.getString("req_time").substring(0, 10);
                    if (row.getString("number").contains(number) && (from.isEmpty() || day.compareTo(from) >= 0)
                            && (to.isEmpty() || day.compareTo(to) <= 0) && (service.isEmpty() || row.getString("service_id").equals(service))) {
                        JSONObject country = call.server.find("countries", "code", row.getString("country"));
                        rows.put(new JSONObject().put("id", String.valueOf(row.get("id"))).put("service_id", row.getInt("service_id"))
                                .put("service", row.getString("service_name")).put("cat_id", row.getString("cat_id"))
                                .put("number", row.getString("number")).put("amount", amount(row.getDouble("amount")))
                                .put("cost", StandInServer.money(row.getDouble("cost")))
                                .put("bal", StandInServer.money(row.getDouble("balance"))).put("type_name", row.getString("type_name"))
                                .put("country", row.getString("country")).put("country_name", country == null ? "" : country.getString("name"))
                                .put("operator", row.getString("operator")).put("oname", row.getString("oname"))
                                .put("sender", row.getString("sender")).put("status", row.getInt("status"))
                                .put("trx_id", row.getString("trx_id")).put("req_time", row.getString("req_time"))
                                .put("update_time", row.getString("update_time")).put("ip", row.optString("ip"))
                                .put("pos_id", row.getString("user")));
                    }
                }
        }
        return StandInServer.page(rows, call.arg("KEY_LIMIT"), "history");
    }

    /** Resends or cancels one of the user's pending requests; a cancel gives the cost back. */
    private static JSONObject action(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject request = call.server.find("requests", "id", call.arg("KEY_REQID"));
        if (request == null || !request.getString("user").equals(user.getString("username"))) {
            return Call.refuse("No such request.");
        }
        String action = call.arg("KEY_ACTION");
        if (!action.equals("resend") && !action.equals("cancel")) {
            return Call.refuse("Unknown action.");
        }
        if (request.getInt("status") != 0) {
            return Call.refuse("Request " + request.get("id") + " is not pending.");
        }
        request.put("update_time", StandInServer.now());
        if (action.equals("resend")) {
            return Call.ok("Request " + request.get("id") + " sent again.");
        }
        user.put("balance", user.getDouble("balance") + request.getDouble("cost"));
        request.put("status", 3);
        return Call.ok("Request " + request.get("id") + " cancelled. Balance: " + StandInServer.money(user.getDouble("balance")));
    }

    /** The balance cards the user created. */
    private static JSONObject balanceCards(Call call) throws Exception {
        JSONArray cards = mine(call, "balance_cards", "create_by");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            rows.put(new JSONObject().put("create_by", card.getString("create_by")).put("recipient_ph", card.getString("recipient_ph"))
                    .put("amount", StandInServer.money(card.getDouble("amount"))).put("cost", StandInServer.money(card.getDouble("cost")))
                    .put("serial", card.getString("serial")).put("pin", card.getString("pin"))
                    .put("createdate", card.getString("createdate")).put("useddate", card.getString("useddate"))
                    .put("status", card.getString("status")));
        }
        return StandInServer.page(rows, call.arg("KEY_LIMIT"), "bCards");
    }
}
