/* Part of the stand-in recharge server (see StandInServer): the payments a user made and received. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Payments {

    static void register(StandInServer server) {
        server.on("/paymentHistory", call -> page(call, History.mine(call, "payments", "sender")));
        server.on("/balanceHistory", call -> page(call, History.mine(call, "payments", "receiver")));
    }

    /**
     * A page (OFFSET is its end) of the payments of the type P_TYPE names ("0": all), newest first,
     * as the history screens read them; bal_to_name is the party other than the session's user.
     */
    static JSONObject page(Call call, JSONArray payments) throws Exception {
        String user = call.user().getString("username");
        String type = call.arg("P_TYPE");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (type.equals("0") || String.valueOf(payment.get("type")).equals(type)) {
                String other = payment.getString("sender").equals(user) ? "receiver" : "sender";
                rows.put(new JSONObject().put("amount", StandInServer.money(payment.getDouble("amount")))
                        .put("actual", StandInServer.money(payment.getDouble("actual_amount")))
                        .put("paytime", payment.getString("time")).put("note", payment.getString("note"))
                        .put("type", String.valueOf(payment.get("type"))).put("bal_to_name", payment.getString(other)));
            }
        }
        return StandInServer.page(rows, call.arg("OFFSET"), "history");
    }
}
