/* Part of the stand-in recharge server (see StandInServer): the amount lists of international top-up. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class TopupAmounts {

    static void register(StandInServer server) {
        server.on("/intAmountList", call -> amounts(call));
    }

    /** The Special, Data and Voice lists of a country's operator; a Voice amount "0" lets the user type one. */
    private static JSONObject amounts(Call call) throws Exception {
        call.user();
        JSONObject sections = new JSONObject();
        JSONArray rows = call.server.list("int_amounts");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("country").equals(call.arg("KEY_COUNTRY")) && row.getString("operator").equals(call.arg("KEY_OPARATOR"))) {
                JSONObject item = new JSONObject().put("id", String.valueOf(row.getInt("id"))).put("amount", row.getString("amount"));
                if (row.has("p_desc")) {
                    item.put("p_desc", row.getString("p_desc")).put("p_disc", row.getString("p_disc"));
                }
                sections.append(row.getString("section"), item);
            }
        }
        return new JSONObject().put("success", 1).put("opt_amounts", sections);
    }

    /** The discount in percent of the Special or Data package that a request's amount names, else 0. */
    static double packageDiscount(StandInServer server, String country, String operator, double amount) throws Exception {
        JSONArray rows = server.list("int_amounts");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.has("p_disc") && row.getString("country").equals(country) && row.getString("operator").equals(operator)
                    && Double.parseDouble(row.getString("amount")) == amount) {
                return Double.parseDouble(row.getString("p_disc"));
            }
        }
        return 0;
    }
}
