/* Part of the stand-in recharge server (see StandInServer): the payments a user made and received. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Payments {

    static void register(StandInServer server) {
        server.on("/paymentHistory", call -> history(call, "sender", "receiver"));
        server.on("/balanceHistory", call -> history(call, "receiver", "sender"));
    }

    /** A payment as the history screens read it. */
    static JSONObject row(JSONObject payment) throws Exception {
        return new JSONObject().put("amount", StandInServer.money(payment.getDouble("amount")))
                .put("actual", StandInServer.money(payment.getDouble("actual_amount")))
                .put("paytime", payment.getString("time")).put("note", payment.getString("note"))
                .put("type", String.valueOf(payment.get("type")));
    }

    /**
     * A page of the payments where the session's user is on the given side, of the type P_TYPE
     * names ("0": all), newest first; bal_to_name is the other party.
     */
    private static JSONObject history(Call call, String side, String other) throws Exception {
        String user = call.user().getString("username");
        String type = call.arg("P_TYPE");
        JSONArray payments = call.server.list("payments");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (payment.getString(side).equals(user) && (type.equals("0") || String.valueOf(payment.get("type")).equals(type))) {
                rows.put(row(payment).put("bal_to_name", payment.getString(other)));
            }
        }
        JSONArray page = StandInServer.page(rows, call.arg("OFFSET"));
        if (page.length() == 0) {
            return new JSONObject().put("success", 1).put("data", 0);
        }
        return new JSONObject().put("success", 1).put("data", 1).put("history", page);
    }
}
