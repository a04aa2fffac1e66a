/*
 * Checks the report screens opened from the home menu: this month, thirty days, last month, three
 * months and total, all built from requests and payments, plus the profit and loss report for one
 * day. Tests seed the server's lists directly, open a screen and read its table rows and total
 * fields into one string through report or rows. Times are made relative to the current clock with
 * time and the server's now, so each row falls inside or outside a period whatever day the test
 * runs.
 */
package global.topup.EazyTop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import topupserver.StandInServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

public class ReportsTest extends AppTest {

    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Now moved by the given days, or the 1st of this month moved by the given months at 08:00. */
    private static String time(int days, int months) {
        Calendar calendar = Calendar.getInstance();
        // Days are added first. When months is non-zero the day is then reset to the 1st, so only
        // the month and year carry over. For example, time(0, -1) is the 1st of last month at
        // 08:00:00, and time(-31, 0) is this moment 31 days ago.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        if (months != 0) {
            // Milliseconds are not reset, but the format drops them.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 8, 0, 0);
            calendar.add(Calendar.MONTH, months);
        }
        return TIME.format(calendar.getTime());
    }

    private JSONObject request(String user, int service, double amount, double cost, int status, String time) throws Exception {
        // Only user, service, amount, cost, status and time vary between the test requests. Type,
        // number, country and operator are fixed.
        return server.add("requests", new JSONObject().put("user", user).put("service_id", String.valueOf(service)).put("amount", amount)
                .put("cost", cost).put("status", status).put("req_time", time).put("type", "1").put("number", "01712345678")
                .put("country", "-2").put("operator", "-2"));
    }

    private JSONObject payment(String sender, String receiver, double amount, int type, String time) throws Exception {
        return server.add("payments", new JSONObject().put("sender", sender).put("receiver", receiver).put("amount", amount)
                .put("type", type).put("time", time));
    }

    /** The texts of a table's rows from the given one, cells trimmed and blanks left out. */
    private static String rows(ViewGroup table, int from) {
        StringBuilder shown = new StringBuilder();
        for (int r = from; r < table.getChildCount(); r++) {
            // Rows are joined with commas, and each row's cells are joined with spaces by texts.
            shown.append(r > from ? ", " : "").append(texts(table.getChildAt(r), " "));
        }
        return shown.toString();
    }

    /** Opens a report from the home menu; its rows and totals once the reply is in. */
    private static String report(SecondActivity home, int item, Class<? extends Activity> screen) throws Exception {
        Activity report = openMenu(home, item, screen);
        // A non-empty total cost shows that the reply has been bound.
        await(() -> text(report, R.id.tv_totalCost).length() > 0);
        String totals = "";
        for (int id : new int[]{R.id.tv_totalCost, R.id.tv_cBalance, R.id.tv_total, R.id.tv_totalReceive, R.id.tv_totalReturn, R.id.tv_balance}) {
            totals += " " + text(report, id);
        }
        // Only the total report has the balance summary field.
        String summary = screen == ReportTotalActivity.class ? " " + text(report, R.id.tv_balance_summery) : "";
        // Row 0 of the table is its header and is skipped.
        return rows(report.findViewById(R.id.table_total_report), 1) + " |" + totals + summary;
    }

    /** Clicks the Generate button, the one beside the date field. */
    private static void clickGenerate(Activity report) {
        ((ViewGroup) report.findViewById(R.id.et_date).getParent()).getChildAt(1).performClick();
    }

    /** A profit and loss row of the given service with its figures in the server's order. */
    private static JSONObject usage(String name, String... figures) throws Exception {
        // The figures must come in this key order. Fewer than nine figures throws
        // ArrayIndexOutOfBoundsException.
        String[] keys = {"myusage", "rsusage", "mycost", "rscost", "mycomi", "rscomi", "mychrg", "rschrg", "myprofit"};
        JSONObject row = new JSONObject().put("service_id", "1").put("srv_name", name);
        for (int f = 0; f < keys.length; f++) {
            row.put(keys[f], figures[f]);
        }
        return row;
    }

    @Test
    public void periodReportsShowTheRequestsAndTransfersOfTheirPeriod() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        // Empties both lists after login so only the rows added below count.
        server.data.put("requests", new JSONArray()).put("payments", new JSONArray());
        String now = StandInServer.now();
        request("reseller1", 1, 100, 98, 0, now);
        request("reseller1", 8, 200, 203.7, 1, now);
        request("reseller1", 1, 500, 490, 3, now); // cancelled: not counted
        request("subagent1", 1, 40, 39.6, 1, now); // someone else's
        // Thirty-one days back is outside both this month and the last thirty days.
        JSONObject older = request("reseller1", 32, 300, 292.5, 1, time(-31, 0));
        payment("eazyadmin", "reseller1", 1000, 1, now);
        payment("reseller1", "eazyadmin", 150, 2, now);
        payment("reseller1", "subagent1", 300, 1, now); // sent, not received
        JSONObject olderPayment = payment("eazyadmin", "reseller1", 700, 1, time(-31, 0));

        // The pending service 1 request counts along with the completed service 8 one. Totals:
        // cost 98 + 203.7 = 301.7, balance 5000.0, their sum 5301.7, 1000.0 received, 150.0
        // returned by the type 2 payment, and 850.0 net.
        String thisMonth = "Flexiload 100.0 98.0, bKash 200.0 203.7 | 301.7 5000.0 5301.7 1000.0 150.0 850.0";
        assertEquals(thisMonth, report(home, R.id.action_report_this_month, ReportThisMonthActivity.class));
        assertEquals(thisMonth, report(home, R.id.action_report_thirty_day, ReportThirtyDayActivity.class));

        // Moves the older request and payment to the 1st of last month, so they enter the
        // last-month and three-month windows.
        older.put("req_time", time(0, -1));
        olderPayment.put("time", time(0, -1));
        // Three months back falls outside the three-month report but counts in the total.
        request("reseller1", 4, 100, 97, 1, time(0, -3));
        assertEquals("Internet Package 300.0 292.5 | 292.5 5000.0 5292.5 700.0 0.0 700.0",
                report(home, R.id.action_report_last_month, ReportLastMonthActivity.class));
        // Cost 98 + 203.7 + 292.5 = 594.2, received 1000 + 700 = 1700, net 1550.
        assertEquals("Flexiload 100.0 98.0, bKash 200.0 203.7, Internet Package 300.0 292.5 | 594.2 5000.0 5594.2 1700.0 150.0 1550.0",
                report(home, R.id.action_report_three_month, ReportThreeMonthActivity.class));
        // Adding the 97 request gives a cost of 691.2 and 5691.2 with the balance. The summary is
        // 1550 − 5691.2 = −4141.20. Rows are ordered by service id: 1, 4, 8, 32.
        assertEquals("Flexiload 100.0 98.0, Game Card 100.0 97.0, bKash 200.0 203.7, Internet Package 300.0 292.5"
                        + " | 691.2 5000.0 5691.2 1700.0 150.0 1550.0 -4141.20",
                report(home, R.id.action_report_total, ReportTotalActivity.class));
    }

    @Test
    public void aServiceUnknownToTheAppShowsItsIdNotAnotherRowsName() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        server.data.put("requests", new JSONArray()).put("payments", new JSONArray());
        request("reseller1", 1, 100, 98, 1, StandInServer.now());
        request("reseller1", 8, 200, 203.7, 1, StandInServer.now());
        request("reseller1", 32, 300, 292.5, 1, StandInServer.now());
        // Removes the app's names for services 1 and 32.
        new DatabaseHelper(home).getWritableDatabase().delete("services", "type IN (?, ?)", new String[]{"1", "32"});

        // Rows without a name show their service id. The third row does not reuse the middle row's
        // name.
        String rows = "1 100.0 98.0, bKash 200.0 203.7, 32 300.0 292.5 | 594.2 5000.0 5594.2 0.0 0.0 0.0";
        assertEquals(rows, report(home, R.id.action_report_thirty_day, ReportThirtyDayActivity.class));
        assertEquals(rows, report(home, R.id.action_report_three_month, ReportThreeMonthActivity.class));
    }

    @Test
    public void profitAndLossWithAnEmptyFigureShowsTheRestAndTheTotals() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        // Replaces the server's profit and loss reply with two rows, the first with empty reseller
        // figures.
        server.on("/profitNloss", call -> new JSONObject().put("success", 1).put("report", new JSONArray()
                .put(usage("Flexiload", "100.00", "", "98.00", "", "2.00", "", "0.00", "", "2.00"))
                .put(usage("bKash", "200.00", "40.00", "203.70", "39.60", "0.00", "0.00", "3.70", "0.40", "-3.70"))));

        Report_ProfitLoss_Activity report = openMenu(home, R.id.action_report_profit_loss, Report_ProfitLoss_Activity.class);
        await(() -> text(report, R.id.tv_header).length() > 0);
        // Empty figures drop their lines, so the first service has no Rs lines. Total Usage adds
        // my and reseller usage (200 + 40 = 240), while Total Cost shows only my cost.
        assertEquals("Flexiload Amount Total, My Usage 100.00, Total Usage 100.00, My Cost 98.00, Total Cost 98.00, My Commission 2.00,"
                        + " My Charge 0.00, My Profit 2.00, bKash Amount Total, My Usage 200.00, Rs Usage 40.00, Total Usage 240.00,"
                        + " My Cost 203.70, Rs. Cost 39.60, Total Cost 203.70, My Commission 0.00, Rs Commission 0.00, My Charge 3.70,"
                        + " Rs. Charge 0.40, My Profit -3.70",
                rows(report.findViewById(R.id.table_total_report), 0));
        // Total amount is 100 + 240 = 340 and total cost is 98 + 203.70 = 301.70. The profit is
        // 340 − 301.70 = 38.30, not the sum of the rows' own profits.
        assertEquals("340.00 301.70 38.30", text(report, R.id.tv_total_amount) + " " + text(report, R.id.tv_total_cost) + " "
                + text(report, R.id.tv_profit));
    }

    @Test
    public void profitAndLossShowsTodayThenTheChosenDate() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        request("reseller1", 1, 100, 98, 1, StandInServer.now());
        // Today's pending request from the sub-agent shows up as the reseller (Rs) figures. The
        // third request is on an earlier day.
        request("subagent1", 1, 40, 39.6, 0, StandInServer.now());
        request("reseller1", 8, 200, 203.7, 1, "2025-06-10 09:00:00");

        Report_ProfitLoss_Activity report = openMenu(home, R.id.action_report_profit_loss, Report_ProfitLoss_Activity.class);
        await(() -> text(report, R.id.tv_header).length() > 0);
        assertEquals(today + " - Usage", text(report, R.id.tv_header));
        assertEquals("Flexiload Amount Total, My Usage 100.00, Rs Usage 40.00, Total Usage 140.00, My Cost 137.20, Rs. Cost 39.60,"
                        + " Total Cost 137.20, My Commission 2.80, Rs Commission 0.40, My Charge 0.00, Rs. Charge 0.00, My Profit 2.80",
                rows(report.findViewById(R.id.table_total_report), 0));
        // 140.00 is 100 + 40 of usage, and the profit 2.80 is 140.00 − 137.20.
        assertEquals("140.00 137.20 2.80", text(report, R.id.tv_total_amount) + " " + text(report, R.id.tv_total_cost) + " "
                + text(report, R.id.tv_profit));

        ((EditText) report.findViewById(R.id.et_date)).setText("2025-06-10");
        // Generate starts a new report screen for the typed date rather than reloading this one.
        clickGenerate(report);
        Report_ProfitLoss_Activity other = awaitStarted(report, Report_ProfitLoss_Activity.class);
        await(() -> text(other, R.id.tv_header).length() > 0);
        assertEquals("2025-06-10 - Usage", text(other, R.id.tv_header));
        // Only the earlier day's request is counted: 200.00 − 203.70 = −3.70.
        assertEquals("200.00 203.70 -3.70", text(other, R.id.tv_total_amount) + " " + text(other, R.id.tv_total_cost) + " "
                + text(other, R.id.tv_profit));

        ((EditText) other.findViewById(R.id.et_date)).setText("2025-06-11");
        clickGenerate(other);
        Report_ProfitLoss_Activity none = awaitStarted(other, Report_ProfitLoss_Activity.class);
        await(() -> text(none, R.id.tv_header).length() > 0);
        // A day with no requests shows No Data and hides the cost block.
        assertEquals("No Data", text(none, R.id.tv_header));
        assertEquals(View.GONE, none.findViewById(R.id.layout_cost_report).getVisibility());
    }
}
