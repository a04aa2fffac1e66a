/* Part of the stand-in recharge server (see StandInServer): a user's one-time code and rate sync. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

class MyAccount {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer server) {
        server.on("/getCode", call -> code(call));
        server.on("/rateSync", call -> rateSync(call));
    }

    /** A new six-digit one-time code for the user of a live session (plain form fields); an error without one. */
    private static JSONObject code(Call call) throws Exception {
        JSONObject user = call.server.sessions.get(call.form.get("KEY_USERKEY"));
        if (user == null || !user.getString("username").equals(call.arg("KEY_USERNAME"))) {
            return Call.refuse("Your session has ended. Log in again.");
        }
        return new JSONObject().put("success", 1).put("otpCode", String.format("%06d", RANDOM.nextInt(1000000)));
    }

    /** The rates the server holds for the named account (the user or one of its sub-resellers). */
    private static JSONObject rateSync(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject account = call.arg("KEY_RSNAME").equals(user.getString("username")) ? user : Resellers.child(call, "KEY_RSNAME");
        if (account == null) {
            return Call.refuse("No such reseller.");
        }
        if (account != user) {
            Resellers.syncReseller(call.server, user, account);
        }
        JSONArray rates = Resellers.ratesOf(call.server, account);
        return Call.ok(rates.length() + " rates synced for " + account.getString("username") + ".").put("rates", rates);
    }
}
