/* Part of the stand-in recharge server (see StandInServer): the card-buy and bill-pay histories and the balance cards. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class History {

    static void register(StandInServer server) {
        server.on("/history", call -> history(call));
        server.on("/balanceCards", call -> balanceCards(call));
    }

    /** A page of the rows (KEY_LIMIT is its end), newest first, under the key the screen reads; data 0 when there are none. */
    static JSONObject page(Call call, JSONArray rows, String key) throws Exception {
        JSONArray page = StandInServer.page(rows, call.arg("KEY_LIMIT"));
        return page.length() == 0 ? new JSONObject().put("success", 1).put("data", 0)
                : new JSONObject().put("success", 1).put("data", 1).put(key, page);
    }

    /** The session user's rows of a list, the user's name being in the given field. */
    private static JSONArray mine(Call call, String list, String field) throws Exception {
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
                return page(call, rows, "history");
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
                return page(call, rows, "history");
            default:
                // the other requests (the recharge history, KEY_CAT 1 with its filters): this branch is issue 7's
                return Call.refuse("No history for this category yet.");
        }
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
        return page(call, rows, "bCards");
    }
}
