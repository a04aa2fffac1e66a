/*
 * Robolectric tests of the reseller screens, run through the app against the server that AppTest
 * provides: the list, adding, editing, rates, payment history and the report. resellers() logs in
 * as reseller1 and waits for its list to load. open() then taps row 0, which is subagent1, and
 * answers the action dialog, so every test below works on that account. Each screen loads its data
 * asynchronously, so each step waits with await or awaitStarted before it asserts. server.find and
 * server.add read and seed the server's tables directly.
 */
package global.topup.EazyTop;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import org.json.JSONObject;
import org.junit.Test;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResellersTest extends AppTest {

    /** Logs in as reseller1 and opens its resellers from the home menu. */
    private ResellersActivity resellers() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        ResellersActivity resellers = openMenu(home, R.id.action_resellers, ResellersActivity.class);
        ListView list = resellers.findViewById(R.id.list_resellers);
        // The adapter fills only when the server answers, so reading getItem(0) at once could find
        // the list empty.
        await(() -> list.getAdapter().getCount() > 0);
        return resellers;
    }

    /** Taps the first reseller and picks an action: 0 edit, 1 rates, 2 payment history, 3 report. */
    private static <T extends Activity> T open(ResellersActivity resellers, int action, Class<T> screen) throws Exception {
        ListView list = resellers.findViewById(R.id.list_resellers);
        // getView(0, null, list) builds the row view for position 0 so that performItemClick has a
        // view to pass. The click raises the action dialog, which clickOnItem then answers by
        // index.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        return awaitStarted(resellers, screen);
    }

    @Test
    public void addAResellerWhoThenLogsIn() throws Exception {
        ResellersActivity resellers = resellers();
        // At the start reseller1 has only subagent1, with 300.00, which is why the new reseller is
        // expected below as row 1 of 2.
        assertEquals("subagent1 (Karim Store)  Balance: 300.00", ((ListView) resellers.findViewById(R.id.list_resellers)).getAdapter().getItem(0));
        resellers.findViewById(R.id.btn_add_reseller).performClick();
        ResellerAddActivity add = awaitStarted(resellers, ResellerAddActivity.class);
        // The PIN field is filled after the screen starts. Waiting for its 4 characters ensures
        // the password and PIN read next are the ones the new account is saved with, and they are
        // reused for the login at the end.
        await(() -> text(add, R.id.input_pin).length() == 4);
        String password = text(add, R.id.input_pass);
        String pin = text(add, R.id.input_pin);

        add.findViewById(R.id.btn_add).performClick();
        // An empty user name is caught on the form and shown as the layout's error. A taken name
        // gets past the form and comes back from the server as a toast.
        assertEquals("Enter User Name", error(add, R.id.input_layout_user));
        type(add, R.id.input_user, "subagent1");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("The user name subagent1 is taken.", awaitToast());

        type(add, R.id.input_user, "shop77");
        type(add, R.id.input_balance, "500");
        add.findViewById(R.id.btn_personal_info).performClick();
        AlertDialog personal = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) personal.findViewById(R.id.et_name)).setText("Shop Seven");
        personal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's OK finish before Add is pressed; the "(Shop
        // Seven)" in the new row shows the name got through.
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("Reseller shop77 added.", awaitToast());
        // After a successful add, a new ResellersActivity is started, so the rows are read from
        // that instance, not the first one.
        ResellersActivity list = awaitStarted(add, ResellersActivity.class);
        ListView rows = list.findViewById(R.id.list_resellers);
        await(() -> rows.getAdapter().getCount() == 2);
        assertEquals("shop77 (Shop Seven)  Balance: 500.00", rows.getAdapter().getItem(1));

        // A successful login with the password and PIN read from the form shows the server stored
        // them as the form showed them.
        SecondActivity home = login("shop77", password, pin);
        assertEquals(6, ((ListView) home.findViewById(R.id.list_services)).getAdapter().getCount());
    }

    @Test
    public void editAReseller() throws Exception {
        ResellersActivity resellers = resellers();
        ResellerEditActivity edit = open(resellers, 0, ResellerEditActivity.class);
        // The details arrive from the server after the screen opens; the name field holds Karim
        // Store only once they have.
        await(() -> text(edit, R.id.et_name).equals("Karim Store"));
        assertEquals("subagent1", text(edit, R.id.tv_rsUserName));
        ViewGroup boxes = edit.findViewById(R.id.checkbox_container);
        StringBuilder checked = new StringBuilder();
        // Collects the ids of the ticked boxes. Before the change this gives "1 8 "; after child 1
        // is ticked the server holds [1,2,8], so each box's id is a service id and child 1 is
        // service 2.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            checked.append(((CheckBox) boxes.getChildAt(i)).isChecked() ? boxes.getChildAt(i).getId() + " " : "");
        }
        assertEquals("1 8 ", checked.toString());
        type(edit, R.id.et_name, "Karim Store Ltd");
        type(edit, R.id.input_pin, "5678");
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("Reseller subagent1 updated.", awaitToast());
        // Saving starts a new list screen, which must show the new name while the balance stays at
        // 300.00.
        ResellersActivity list = awaitStarted(edit, ResellersActivity.class);
        ListView rows = list.findViewById(R.id.list_resellers);
        await(() -> rows.getAdapter().getCount() == 1);
        assertEquals("subagent1 (Karim Store Ltd)  Balance: 300.00", rows.getAdapter().getItem(0));
        // The stored user is read straight from the server to check what the list can't show: the
        // new PIN and the service ids.
        JSONObject subagent = server.find("users", "username", "subagent1");
        assertEquals("5678 [1,2,8]", subagent.getString("pin") + " " + subagent.getJSONArray("services"));
    }

    @Test
    public void saveWhenTheDetailsNeverLoadedAsksForPermission() throws Exception {
        ResellersActivity resellers = resellers();
        // Stopping the server before the edit screen opens makes its details load fail, so no
        // permission box is ticked.
        server.stop();
        ResellerEditActivity edit = open(resellers, 0, ResellerEditActivity.class);
        // Waits for the loading dialog to close, so the failed load has ended before Save is
        // pressed.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        edit.findViewById(R.id.btn_save).performClick();
        // The toast is read at once rather than awaited, so it must be raised within the click
        // itself. The text ends with a space.
        assertEquals("Please Select Permission. ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeAResellersRateAndSyncIt() throws Exception {
        ResellerRateEditActivity rates = open(resellers(), 1, ResellerRateEditActivity.class);
        TableLayout table = rates.findViewById(R.id.table_rs_rate);
        // Three children once the rates load; the data rows asserted here start at child 1.
        await(() -> table.getChildCount() == 3);
        // The row's cells are joined by spaces. The fifth, 1.00 here, is the value the commission
        // dialog sets, and it reads 1.50 after the save.
        assertEquals("Flexiload-Prepaid Grameenphone 017 1.00 1.00 0.00", texts(table.getChildAt(1), " "));
        table.getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_commission)).setText("1.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Rate updated for subagent1.", awaitToast());
        // Saving a rate restarts the rate screen, so the table is read from the new instance.
        ResellerRateEditActivity changed = awaitStarted(rates, ResellerRateEditActivity.class);
        TableLayout changedTable = changed.findViewById(R.id.table_rs_rate);
        await(() -> changedTable.getChildCount() == 3);
        assertEquals("Flexiload-Prepaid Grameenphone 017 1.00 1.50 0.00", texts(changedTable.getChildAt(1), " "));

        shadowOf(changed).clickMenuItem(R.id.action_sync);
        assertEquals("Successfully Sync Rate - subagent1", awaitToast());
        ResellerRateEditActivity synced = awaitStarted(changed, ResellerRateEditActivity.class);
        TableLayout syncedTable = synced.findViewById(R.id.table_rs_rate);
        // Sync restarts the screen again; more than 3 children means it now holds further rates.
        await(() -> syncedTable.getChildCount() > 3);
        StringBuilder rows = new StringBuilder();
        // Starting at 1 leaves child 0 out, as in the indexes above. Each row becomes one line, so
        // startsWith and contains can match whole rows.
        for (int i = 1; i < syncedTable.getChildCount(); i++) {
            rows.append(texts(syncedTable.getChildAt(i), " ")).append("\n");
        }
        // Passing the rows as the message prints the whole table on failure. The edited Prepaid
        // row must come first, and a Postpaid row must carry the same 1.50.
        assertTrue(rows.toString(), rows.toString().startsWith("Flexiload-Prepaid Grameenphone 017 1.00 1.50 0.00\n"));
        assertTrue(rows.toString(), rows.toString().contains("\nFlexiload-Postpaid Grameenphone 017 1.00 1.50 0.00\n"));
    }

    @Test
    public void aResellersPaymentsAndReport() throws Exception {
        // Seeds one successful Flexiload request by subagent1 (amount 150, cost 148.5) and a type
        // 2 payment of 50 from subagent1 back to reseller1. The history shows that payment as
        // Returned.
        server.add("requests", new JSONObject().put("user", "subagent1").put("service_id", "1").put("amount", 150).put("cost", 148.5)
                .put("status", 1).put("req_time", "2026-12-09 10:00:00"));
        server.add("payments", new JSONObject().put("sender", "subagent1").put("receiver", "reseller1").put("amount", 50)
                .put("actual_amount", 50).put("type", 2).put("note", "Back").put("time", "2026-12-08 09:00:00"));
        ResellersActivity resellers = resellers();
        ResellerPaymentHistoryActivity payments = open(resellers, 2, ResellerPaymentHistoryActivity.class);
        RecyclerView list = payments.findViewById(R.id.recycler_view_reseller_payment);
        awaitNextPage(list, 2, 2);
        assertEquals("subagent1 | Returned | Amount: 50.00 | Actual: 50.00 | 2026-12-08 09:00:00 | Back", rowTexts(list, 0));
        // The 300.00 Opening balance transfer is not seeded here, so it comes from the server's
        // own starting data.
        assertEquals("subagent1 | Transfer | Amount: 300.00 | Actual: 300.00 | 2026-12-06 11:20:00 | Opening balance", rowTexts(list, 1));
        // The transfer button reopens the history with only transfers, which leaves just the
        // Opening balance row.
        payments.findViewById(R.id.fab_transfer).performClick();
        ResellerPaymentHistoryActivity transfers = awaitStarted(payments, ResellerPaymentHistoryActivity.class);
        RecyclerView transferList = transfers.findViewById(R.id.recycler_view_reseller_payment);
        awaitNextPage(transferList, 1, 1);
        assertEquals("subagent1 | Transfer | Amount: 300.00 | Actual: 300.00 | 2026-12-06 11:20:00 | Opening balance", rowTexts(transferList, 0));

        // The report is opened from the first ResellersActivity, which can still be used after the
        // history screens.
        ReportResellerActivity report = open(resellers, 3, ReportResellerActivity.class);
        await(() -> !text(report, R.id.tv_totalCost).isEmpty());
        assertEquals("Reseller: subagent1(1)", text(report, R.id.tv_rsName));
        assertEquals("Flexiload 150.0 148.5", texts(((TableLayout) report.findViewById(R.id.table_total_report)).getChildAt(1), " "));
        // Worked through: total 448.5 is the cost 148.5 plus the current balance 300.0. The
        // balance 250.0 is 300.0 received less 50.0 returned. The summary, -198.5, is 250.0 minus
        // 448.5.
        assertEquals("148.5 300.0 448.5 300.0 50.0 250.0 -198.5", text(report, R.id.tv_totalCost) + " " + text(report, R.id.tv_cBalance) + " "
                + text(report, R.id.tv_total) + " " + text(report, R.id.tv_totalReceive) + " " + text(report, R.id.tv_totalReturn) + " "
                + text(report, R.id.tv_balance) + " " + text(report, R.id.tv_balance_summery));
    }
}
