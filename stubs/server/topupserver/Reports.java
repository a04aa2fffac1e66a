/*
 * Part of the stand-in recharge server (see StandInServer): the usage reports and the daily profit
 * and loss, computed from the recorded requests and payments. A request counts while it is pending
 * or done (status 0 or 1): its cost has left the balance. Failed and cancelled ones (2, 3) do not.
 */
package topupserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Reports {

    static void register(StandInServer server) {
        server.on("/thisMonth", call -> usage(call, monthStart(0), null, false));
        server.on("/lastMonth", call -> usage(call, monthStart(-1), monthStart(0), false));
        server.on("/last3Month", call -> usage(call, monthStart(-2), null, false));
        server.on("/last30day", call -> usage(call, daysBack(30), null, false));
        server.on("/totalReport", call -> usage(call, "", null, true));
        server.on("/profitNloss", call -> profitAndLoss(call));
    }

    /** The first moment of this month moved by the given number of months. */
    private static String monthStart(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, months);
        return StandInServer.time(calendar.getTime());
    }

    private static String daysBack(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return StandInServer.time(calendar.getTime());
    }

    /** A time "yyyy-MM-dd HH:mm:ss" in [from, to); no upper end when to is null. */
    private static boolean within(String time, String from, String to) {
        return time.compareTo(from) >= 0 && (to == null || time.compareTo(to) < 0);
    }

    private static boolean counts(JSONObject request) {
        int status = request.optInt("status");
        return status == 0 || status == 1;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** What the user spends on: each list with its cost and time fields. */
    private static final String[][] SPENDING = {
            {"requests", "cost", "req_time"}, {"card_buys", "cost", "time"}, {"bill_pays", "mycost", "time"}};

    /**
     * Per service, the amount and cost of the user's requests, card buys and bill pays in the period; the transfers the user
     * received (type 1) and returned (type 2, sent by the user) in it; the balance now. The total
     * report may name one of the caller's own sub-resellers in RS_USERNAME and reports on that one.
     */
    private static JSONObject usage(Call call, String from, String to, boolean forReseller) throws Exception {
        StandInServer server = call.server;
        JSONObject user = call.user();
        if (forReseller && call.data.containsKey("RS_USERNAME")) {
            user = Resellers.child(call, "RS_USERNAME");
            if (user == null) {
                return Call.refuse(call.arg("RS_USERNAME") + " is not your reseller.");
            }
        }
        String name = user.getString("username");
        Map<Integer, double[]> services = new TreeMap<>();
        for (String[] source : SPENDING) {
            JSONArray rows = server.list(source[0]);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (row.getString("user").equals(name) && counts(row) && within(row.getString(source[2]), from, to)) {
                    double[] sums = services.computeIfAbsent(row.getInt("service_id"), id -> new double[2]);
                    sums[0] += row.getDouble("amount");
                    sums[1] += row.getDouble(source[1]);
                }
            }
        }
        double transfer = 0;
        double returned = 0;
        JSONArray payments = server.list("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (within(payment.getString("time"), from, to)) {
                if (payment.getInt("type") == 1 && payment.getString("receiver").equals(name)) {
                    transfer += payment.getDouble("amount");
                } else if (payment.getInt("type") == 2 && payment.getString("sender").equals(name)) {
                    returned += payment.getDouble("amount");
                }
            }
        }
        JSONArray report = new JSONArray();
        for (Map.Entry<Integer, double[]> service : services.entrySet()) {
            report.put(new JSONObject().put("service_id", service.getKey()).put("amount", round(service.getValue()[0]))
                    .put("cost", round(service.getValue()[1])));
        }
        return new JSONObject().put("success", 1).put("transfer", round(transfer)).put("return", round(returned))
                .put("balance", round(user.getDouble("balance"))).put("report", report);
    }

    /** The user names below the user in the tree, at any depth. */
    private static List<String> below(StandInServer server, JSONObject user) throws Exception {
        List<String> names = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        ids.add(user.getInt("id"));
        JSONArray users = server.list("users");
        for (int at = 0; at < ids.size(); at++) {
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getInt("parent") == ids.get(at)) {
                    ids.add(users.getJSONObject(i).getInt("id"));
                    names.add(users.getJSONObject(i).getString("username"));
                }
            }
        }
        return names;
    }

    private static final String[] FIGURES = {"myusage", "rsusage", "mycost", "rscost", "mycomi", "rscomi", "mychrg", "rschrg"};

    /** Adds the commission and charge that the rate gives on the amount to sums[at] and sums[at + 2]. */
    private static void addRate(double[] sums, int at, JSONObject rate, double amount) throws Exception {
        if (rate != null) {
            double[] price = Requests.price(rate, amount);
            sums[at] += price[1];
            sums[at + 2] += price[2];
        }
    }

    /**
     * Per service for one day (KEY_DATE, yyyy-MM-dd): the user's own usage and the usage of the
     * resellers below; "my" cost, commission and charge are at the user's own rates for both (own
     * requests at what they were debited), "rs" ones at the resellers' rates, as they were debited;
     * profit = usage of both - my cost.
     */
    private static JSONObject profitAndLoss(Call call) throws Exception {
        StandInServer server = call.server;
        JSONObject user = call.user();
        String date = call.arg("KEY_DATE");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Call.refuse("Wrong date: " + date);
        }
        String name = user.getString("username");
        List<String> resellers = below(server, user);
        Map<Integer, double[]> services = new TreeMap<>();
        JSONArray requests = server.list("requests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            boolean own = request.getString("user").equals(name);
            if (!(own || resellers.contains(request.getString("user"))) || !counts(request)
                    || !request.getString("req_time").startsWith(date)) {
                continue;
            }
            double[] sums = services.computeIfAbsent(request.getInt("service_id"), id -> new double[FIGURES.length]);
            double amount = request.getDouble("amount");
            JSONObject myRate = Requests.rate(server, user, request.getString("service_id"), request.optString("type"),
                    request.optString("number"), request.optString("country"), request.optString("operator"));
            addRate(sums, 4, myRate, amount);
            if (own) {
                sums[0] += amount;
                sums[2] += request.getDouble("cost");
            } else {
                JSONObject reseller = server.find("users", "username", request.getString("user"));
                sums[1] += amount;
                sums[3] += request.getDouble("cost");
                sums[2] += myRate == null ? request.getDouble("cost") : Requests.cost(myRate, amount);
                addRate(sums, 5, Requests.rate(server, reseller, request.getString("service_id"), request.optString("type"),
                        request.optString("number"), request.optString("country"), request.optString("operator")), amount);
            }
        }
        if (services.isEmpty()) {
            return Call.refuse("No usage on " + date + ".");
        }
        JSONArray report = new JSONArray();
        for (Map.Entry<Integer, double[]> service : services.entrySet()) {
            JSONObject known = server.find("services", "type", service.getKey());
            double[] sums = service.getValue();
            JSONObject row = new JSONObject().put("service_id", service.getKey())
                    .put("srv_name", known == null ? String.valueOf(service.getKey()) : known.getString("title"));
            for (int f = 0; f < FIGURES.length; f++) {
                row.put(FIGURES[f], StandInServer.money(sums[f]));
            }
            report.put(row.put("myprofit", StandInServer.money(sums[0] + sums[1] - sums[2])));
        }
        return new JSONObject().put("success", 1).put("report", report);
    }
}
