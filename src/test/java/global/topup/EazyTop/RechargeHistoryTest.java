/*
 * Exercises the recharge history screen: listing with status colours, paging, and the per-row
 * action list of print, details with share, cancel, resend and send again. Requests are created by
 * posting straight to the server's request endpoint with the home screen's user key, so they exist
 * before the history is opened. Helpers open the history and wait for an exact row count, fetch
 * row views, read status text and colour together, and pick an action by its label. Some tests
 * edit the app's local SQLite tables between steps to change which rates, types or limits apply to
 * a send-again form.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RechargeHistoryTest extends AppTest {

    /** Sends a request to the stand-in as the app does, in the session of the home screen. */
    private void request(SecondActivity home, String service, String number, int amount, String type) throws Exception {
        // The payload is a braced key=value list. The PIN is the one used at login, so the server
        // accepts the request.
        String data = "{KEY_SERVICE=" + service + ", KEY_NUMBER=" + number + ", KEY_AMOUNT=" + amount + ", KEY_TYPE=" + type
                + ", KEY_PIN=1234}";
        // A plain blocking HttpURLConnection outside the app's request queue, so the request is
        // stored before the method returns.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/request").openConnection();
        // Enabling output makes the connection send the body as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is form-encoded: the session key from the home screen's intent, then the
            // payload, which is encrypted, encoded by CryptoHelper and finally URL-encoded so it
            // survives inside the form body.
            out.write(("KEY_USERKEY=" + home.getIntent().getStringExtra("KEY_userKey") + "&KEY_DATA="
                    + URLEncoder.encode(CryptoHelper.encode(new CryptoHelper().encrypt(data)), "UTF-8")).getBytes("UTF-8"));
        }
        // Reading the response is what completes the call. An error status makes getInputStream
        // throw, which fails the test.
        connection.getInputStream().close();
    }

    private static HistoryFlexiActivity openHistory(SecondActivity home, int rows) throws Exception {
        HistoryFlexiActivity history = openMenu(home, R.id.action_recharge_history, HistoryFlexiActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view_history);
        // Waits on the exact count, so a screen showing more or fewer rows times out here.
        await(() -> list.getAdapter().getItemCount() == rows);
        return history;
    }

    private static View row(HistoryFlexiActivity history, int position) {
        return row((RecyclerView) history.findViewById(R.id.recycler_view_history), position);
    }

    /** The status text of a row, and whether it shows in the status's colour. */
    private static String status(View view, int colour) {
        TextView status = view.findViewById(R.id.tv_status);
        // Appends a marker instead of asserting, so one assertion message shows both a wrong text
        // and a wrong colour.
        return status.getText() + (status.getCurrentTextColor() == ContextCompat.getColor(view.getContext(), colour) ? "" : " (wrong colour)");
    }

    /** Taps a row and picks an entry of its action list. */
    private static void act(HistoryFlexiActivity history, int position, String action) {
        row(history, position).performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        // Matches the entry by its label, because which actions a row offers, and in what
        // position, depends on the row.
        for (int i = 0; i < actions.getListView().getCount(); i++) {
            if (actions.getListView().getItemAtPosition(i).equals(action)) {
                shadowOf(actions).clickOnItem(i);
                return;
            }
        }
        // Reached only when the label is not offered for this row.
        throw new AssertionError("no " + action);
    }

    @Test
    public void historyListsNewestFirstWithStatusColoursAndPagesOnScroll() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        // Twenty-three requests with numbers ending 10 to 32 and the same amounts. Their ids run 1
        // to 23 in the order sent.
        for (int i = 0; i < 23; i++) {
            request(home, "1", "017100000" + (10 + i), 10 + i, "1");
        }
        // Id 23 is the last sent and so the top row. Id 22 is the second row.
        server.find("requests", "id", 23).put("status", 4).put("trx_id", "GP12345");
        server.find("requests", "id", 22).put("status", 2);
        HistoryFlexiActivity history = openHistory(home, 20);
        View newest = row(history, 0);
        // Cost 31.36 is 98% of 32. Balance 4526.66 is 5000 less 473.34, which is 98% of the
        // amounts 10 to 32 (they sum to 483).
        assertEquals("01710000032 32 31.36 4526.66 GP12345 Complete", text(newest, R.id.tv_number) + " " + text(newest, R.id.tv_amount)
                + " " + text(newest, R.id.tv_cost) + " " + text(newest, R.id.tv_bal) + " " + text(newest, R.id.tv_tId) + " "
                + status(newest, R.color.completed_color));
        assertEquals("Failed", status(row(history, 1), R.color.failed_color));
        assertEquals("PENDING", status(row(history, 2), R.color.pending_color));
        // A pending row has no transaction id, so that field is hidden.
        assertEquals(View.GONE, row(history, 2).findViewById(R.id.tv_tId).getVisibility());

        RecyclerView list = history.findViewById(R.id.recycler_view_history);
        // Scrolling well past the end asks for the next page, which holds the three oldest
        // requests.
        list.scrollBy(0, 10000);
        await(() -> list.getAdapter().getItemCount() == 23);
        // The last row is the first request sent.
        assertEquals("01710000010", text(row(history, 22), R.id.tv_number));
    }

    @Test
    public void detailsShareAndPrintToTheChosenPrinter() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        request(home, "1", "01712345678", 100, "1");
        HistoryFlexiActivity history = openHistory(home, 1);
        act(history, 0, "Print");
        // No printer has been chosen yet, so Print only shows a toast.
        assertEquals("Please Set Printer", ShadowToast.getTextOfLatestToast());

        act(history, 0, "View Details");
        Dialog details = ShadowDialog.getLatestDialog();
        // Cost 98.00 is 98% of 100, and type 1 reads as Prepaid.
        assertEquals("Flexiload Request Details 01712345678 100 Prepaid 98.00 Pending", text(details, R.id.tv_service) + " "
                + text(details, R.id.tv_number) + " " + text(details, R.id.tv_amount) + " " + text(details, R.id.tv_type) + " "
                + text(details, R.id.tv_cost) + " " + status(details.getWindow().getDecorView(), R.color.pending_color));
        details.findViewById(R.id.btn_send).performClick();
        String shared = shared(history);
        // Refer ID is the request's server id, 1 for the only request.
        assertTrue(shared, shared.contains("\nNumber: 01712345678\nAmount: 100\nType: Prepaid\nRefer ID: 1\nReq Time: "));

        choosePrinter(home);
        // Reopened after choosing the printer. The test then waits for the adapter's printer
        // stream so the connection is ready before Print is tapped.
        history = openHistory(home, 1);
        RechargeHistoryAdapter adapter = (RechargeHistoryAdapter) ((RecyclerView) history.findViewById(R.id.recycler_view_history)).getAdapter();
        await(() -> adapter.printerStream != null);
        act(history, 0, "Print");
        assertEquals("Printing...", ShadowToast.getTextOfLatestToast());
        String printed = printed(adapter.bluetoothSocket);
        // Output opens with a newline, then the centre-align and large-text commands.
        assertTrue(printed, printed.startsWith("\n" + new String(PrinterCommands.ALIGN_CENTER) + new String(PrinterCommands.TEXT_LARGE)));
        assertTrue(printed, printed.contains("Details of Recharge\n") && printed.contains("01712345678\n") && printed.contains("Amount: 100\n"));
    }

    @Test
    public void cancelRefundsAndResendSendsAgain() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        request(home, "1", "01712345678", 100, "1");
        request(home, "1", "01712345679", 200, "1");
        // Row 0 is the newer request for 200 and row 1 the older one for 100.
        HistoryFlexiActivity history = openHistory(home, 2);
        act(history, 1, "Cancel");
        // 4804.00 is 5000 less 98 and 196 for the two requests, plus the 98 refunded for the
        // cancelled one.
        assertEquals("Request 1 cancelled. Balance: 4804.00", awaitToast());
        // A successful cancel restarts the history screen.
        HistoryFlexiActivity reopened = awaitStarted(history, HistoryFlexiActivity.class);
        await(() -> ((RecyclerView) reopened.findViewById(R.id.recycler_view_history)).getAdapter().getItemCount() == 2);
        assertEquals("Cancel", status(row(reopened, 1), R.color.canceled_color));

        // The old screen still lists request 1 as pending, so the refusal of a second cancel comes
        // from the server.
        act(history, 1, "Cancel");
        assertEquals("Request 1 is not pending.", awaitToast());
        // Resend is used on the newer request, which is still pending.
        act(history, 0, "Resend");
        assertEquals("Request 2 sent again.", awaitToast());
        awaitStarted(history, HistoryFlexiActivity.class);
    }

    @Test
    public void sendAgainMakesANewRequestOrOpensMobileBanking() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        request(home, "1", "01712345678", 100, "1");
        request(home, "8", "01712345670", 500, "1");
        HistoryFlexiActivity history = openHistory(home, 2);
        // Row 1 is the service 1 request, and Send opens a form prefilled from it.
        act(history, 1, "Send");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("01712345678 100", text(form, R.id.input_number) + " " + text(form, R.id.input_amount));
        ((EditText) form.findViewById(R.id.input_amount)).setText("150");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // 147 is 98% of the edited amount of 150.
        assertEquals("Bangladesh Grameenphone 147", text(confirm, R.id.text_country) + " " + text(confirm, R.id.text_operator) + " "
                + text(confirm, R.id.text_cost).trim());
        confirmWithPin("1111");
        assertEquals("Wrong PIN.", awaitToast());

        act(history, 1, "Send");
        form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.input_number)).setText("01812345679");
        ((EditText) form.findViewById(R.id.input_amount)).setText("120");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A number with another prefix gets another rate: 117 for 120, that is 97.5%.
        assertEquals("117", text(ShadowDialog.getLatestDialog(), R.id.text_cost).trim());
        confirmWithPin("1234");
        assertEquals("Request for 01812345679 of 120.00 accepted. Balance: 4275.75", awaitToast());
        awaitStarted(history, SecondActivity.class);

        // Row 0 is the service 8 request, which opens the mobile banking screen prefilled, not the
        // form.
        act(history, 0, "Send");
        NewRequestMBankingActivity0 bank = awaitStarted(history, NewRequestMBankingActivity0.class);
        assertEquals("01712345670 500", text(bank, R.id.input_number) + " " + text(bank, R.id.input_amount));
    }

    @Test
    public void sendAgainWithAnotherTypeARaisedAmountOrATypeNoLongerOffered() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        request(home, "1", "01712345678", 100, "1");
        // Writes to the app's local tables, which the send-again form reads its rates and service
        // settings from.
        SQLiteDatabase db = new DatabaseHelper(home).getWritableDatabase();
        db.execSQL("UPDATE rates SET prefix = ? WHERE service_id = ? AND type = ?", new Object[]{"01", "1", "2"}); // Postpaid: every 01 number
        db.execSQL("UPDATE services SET req_id = ?, a_set = ? WHERE type = ?", new Object[]{"1", "{\"-1\":{\"min\":10,\"max\":10000}}", "1"}); // NID from 5000
        HistoryFlexiActivity history = openHistory(home, 1);
        act(history, 0, "Send");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the form left as it is, the row's Prepaid type is kept even though a Postpaid rate
        // now matches every 01 number. The cost 98 is 98% of 100.
        assertEquals("Prepaid 98", text(ShadowDialog.getLatestDialog(), R.id.text_type) + " " + text(ShadowDialog.getLatestDialog(), R.id.text_cost).trim());

        act(history, 0, "Send");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form's type buttons are looked up by view id, and id 2 is the Postpaid one.
        form.findViewById(2).performClick(); // Postpaid
        ((EditText) form.findViewById(R.id.input_amount)).setText("5000");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // 4925 is 98.5% of 5000.
        assertEquals("Postpaid 4925", text(confirm, R.id.text_type) + " " + text(confirm, R.id.text_cost).trim());
        confirm.findViewById(R.id.btn_confirm).performClick();
        // At this amount, confirming leads to a dialog with the ID section shown, as the edited
        // service settings require.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.ll_v_id).getVisibility());

        db.execSQL("UPDATE service_modes SET mode_name = ? WHERE srv_id = ? AND mode_id = ?", new Object[]{"Regular", "1", "1"}); // no type is the row's Prepaid
        act(history, 0, "Send");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No mode is named like the row's type any more, so the form has nothing selected and
        // confirming is refused with a toast.
        assertEquals("Select Type.", ShadowToast.getTextOfLatestToast());
    }
}
