/* Part of the stand-in recharge server (see StandInServer): log-in and sign-up. */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Accounts {

    static void register(StandInServer server) {
        server.on("/login", call -> login(call));
        server.on("/register", call -> signUp(call));
    }

    static boolean granted(JSONObject user, Object serviceId) throws Exception {
        JSONArray ids = user.getJSONArray("services");
        for (int i = 0; i < ids.length(); i++) {
            if (String.valueOf(ids.get(i)).equals(String.valueOf(serviceId))) {
                return true;
            }
        }
        return false;
    }

    /** The service KEY_SERVICE names when the user was granted it and it is of the category (null: any), else null. */
    static JSONObject service(Call call, JSONObject user, String category) throws Exception {
        JSONObject service = call.server.find("services", "type", call.arg("KEY_SERVICE"));
        return service == null || category != null && !service.getString("cat_id").equals(category)
                || !granted(user, service.get("type")) ? null : service;
    }

    /** A new user below the parent, from the form's PASSWORD, PIN, FULLNAME, MOBILE, EMAIL and NOTE. */
    static void addUser(Call call, String name, JSONObject parent, JSONArray services, double balance, int status) throws Exception {
        call.server.add("users", new JSONObject().put("username", name).put("password", call.arg("PASSWORD").trim())
                .put("pin", call.arg("PIN").trim()).put("fullname", call.arg("FULLNAME")).put("mobile", call.arg("MOBILE"))
                .put("email", call.arg("EMAIL")).put("note", call.arg("NOTE")).put("type", parent.getInt("type") + 1)
                .put("parent", parent.getInt("id")).put("balance", balance).put("status", status)
                .put("lock", 0).put("device", "").put("services", services));
    }

    private static JSONObject login(Call call) throws Exception {
        StandInServer server = call.server;
        JSONObject user = server.find("users", "username", call.arg("KEY_USERNAME"));
        if (user == null || !user.getString("password").equals(call.arg("KEY_PASSWORD"))) {
            return Call.refuse("Wrong user name or password.");
        }
        if (!user.getString("pin").equals(call.arg("KEY_USERPIN"))) {
            return Call.refuse("Wrong PIN.");
        }
        if (user.getInt("status") != 1) {
            return Call.refuse("Your account is not active.");
        }
        if (user.getInt("lock") == 1 && !user.getString("device").isEmpty() && !user.getString("device").equals(call.arg("KEY_DEVICE"))) {
            throw new StandInServer.Refusal(3);
        }
        JSONObject login = new JSONObject()
                .put("balance", StandInServer.money(user.getDouble("balance")))
                .put("username", user.getString("username"))
                .put("fullname", user.getString("fullname"))
                .put("email", user.getString("email"))
                .put("mobile", user.getString("mobile"))
                .put("key", server.openSession(user))
                .put("id", user.getInt("id"))
                .put("type", user.getInt("type"))
                .put("user_parent", user.getInt("parent"))
                .put("lock", user.getInt("lock"));
        JSONArray services = new JSONArray();
        JSONArray all = server.list("services");
        for (int i = 0; i < all.length(); i++) {
            JSONObject service = new JSONObject(all.getJSONObject(i).toString());
            service.put("enable", granted(user, service.get("type")) ? "1" : "0");
            service.put("a_set", service.get("a_set").toString());
            service.put("num_len", service.get("num_len").toString());
            services.put(service);
        }
        JSONArray rates = Resellers.ratesOf(server, user);
        return new JSONObject().put("success", 1).put("login", login).put("services", services)
                .put("service_modes", server.list("service_modes")).put("rates", rates);
    }

    /** A sign-up joins the tree under the top account, with its services and no balance. */
    private static JSONObject signUp(Call call) throws Exception {
        StandInServer server = call.server;
        String name = call.arg("USERNAME").trim();
        if (name.isEmpty() || call.arg("PASSWORD").isEmpty() || call.arg("PIN").isEmpty()) {
            return Call.refuse("User name, password and PIN are required.");
        }
        if (server.find("users", "username", name) != null) {
            return Call.refuse("The user name " + name + " is taken.");
        }
        JSONObject top = server.find("users", "parent", 0);
        addUser(call, name, top, new JSONArray(top.getJSONArray("services").toString()), 0, 1);
        return Call.ok("Registration done. You can log in now.");
    }
}
