/* Part of the stand-in recharge server (see StandInServer): one request as the endpoint sees it. */
package topupserver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Call {

    private static final Pattern ENTRY = Pattern.compile(", (?=[A-Za-z_0-9]+=)");

    public final StandInServer server;
    public final Map<String, String> form;
    /** KEY_DATA decrypted: the text of a Java map, {K1=v1, K2=v2}. */
    public final Map<String, String> data = new HashMap<>();

    Call(StandInServer server, Map<String, String> form) throws Exception {
        this.server = server;
        this.form = form;
        String encrypted = form.get("KEY_DATA");
        if (encrypted != null && !encrypted.isEmpty()) {
            String text = StandInServer.decrypt(encrypted).trim();
            text = text.substring(1, text.length() - 1);
            for (String entry : ENTRY.split(text)) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    data.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
    }

    /** A value from KEY_DATA, else from the plain form, else "". */
    public String arg(String key) {
        String value = data.containsKey(key) ? data.get(key) : form.get(key);
        return value == null ? "" : value;
    }

    /** The user of the live session named by KEY_USERKEY; success 2 when there is none. */
    public JSONObject user() throws StandInServer.Refusal {
        JSONObject user = server.sessions.get(form.get("KEY_USERKEY"));
        if (user == null) {
            throw new StandInServer.Refusal(2);
        }
        return user;
    }

    public static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("success", 1).put("error", message);
    }

    public static JSONObject refuse(String message) throws Exception {
        return new JSONObject().put("success", 0).put("error", message);
    }
}
