/*
 * Robolectric tests of sending top-up requests: Flexiload on NewRequestFlActivity0, and
 * International Topup through Airtel's grid tabs on NewRequestFlActivity3. Each test logs in,
 * opens the service from home, fills the form and confirms with a PIN. It then checks the confirm
 * dialog's type and cost and the server's toast. reseller1 starts at 5000.00, so each accepted
 * request's balance is 5000.00 less the costs charged so far. Two tests rewrite type ids in the
 * app's local database after login, to check that the screens take the types from the data
 * present.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TopupRequestTest extends AppTest {

    @Test
    public void flexiloadWithNumberAmountAndTypeIsSentAndDebited() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Flexiload");
        NewRequestFlActivity0 flexi = awaitStarted(home, NewRequestFlActivity0.class);
        type(flexi, R.id.input_number, "01712345678");
        type(flexi, R.id.input_amount, "100");
        flexi.findViewById(2).performClick(); // the Postpaid radio: its id is the type id
        flexi.findViewById(R.id.btn_flexi).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Postpaid", text(confirm, R.id.text_type));
        // The cost of 98.5 for 100, taken from 5000.00, gives the 4901.50 in the toast.
        assertEquals("98.5", text(confirm, R.id.text_cost));
        confirmWithPin("1234");
        assertEquals("Request for 01712345678 of 100.00 accepted. Balance: 4901.50", awaitToast());
        // An accepted request sends the app back to home.
        awaitStarted(flexi, SecondActivity.class);
    }

    @Test
    public void flexiloadShowsLengthLimitAndBalanceErrors() throws Exception {
        SecondActivity home = login("subagent1", "sub12345", "4321");
        openService(home, "Flexiload");
        NewRequestFlActivity0 flexi = awaitStarted(home, NewRequestFlActivity0.class);
        EditText number = flexi.findViewById(R.id.input_number);
        EditText amount = flexi.findViewById(R.id.input_amount);
        Button send = flexi.findViewById(R.id.btn_flexi);
        // 7 digits fail the 11-digit minimum, and 5000 fails the 1000 maximum; both are caught on
        // the form. 500 passes both, but subagent1 has only 300.00, so the server refuses it after
        // the PIN.
        number.setText("0171234");
        amount.setText("500");
        send.performClick();
        assertEquals("Minimum 11 digit", error(flexi, R.id.input_layout_number));
        number.setText("01712345678");
        amount.setText("5000");
        send.performClick();
        assertEquals("Maximum Amount 1000", error(flexi, R.id.input_layout_amount));
        amount.setText("500");
        send.performClick();
        confirmWithPin("4321");
        assertEquals("Insufficient balance.", awaitToast());
    }

    @Test
    public void flexiloadWithoutType1ThenWithAnotherType() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        SQLiteDatabase db = new DatabaseHelper(home).getWritableDatabase();
        // Type 1 becomes 3 in both the modes and the rates, so Prepaid is still offered and
        // priced, but no type has id 1.
        db.execSQL("UPDATE service_modes SET mode_id = ? WHERE srv_id = ? AND mode_id = ?", new Object[]{"3", "1", "1"});
        db.execSQL("UPDATE rates SET type = ? WHERE service_id = ? AND type = ?", new Object[]{"3", "1", "1"});
        db.execSQL("UPDATE rates SET prefix = ? WHERE service_id = ? AND type = ?", new Object[]{"01", "1", "2"}); // Postpaid: every 01 number
        openService(home, "Flexiload");
        NewRequestFlActivity0 flexi = awaitStarted(home, NewRequestFlActivity0.class);
        type(flexi, R.id.input_number, "01712345678");
        type(flexi, R.id.input_amount, "100");
        flexi.findViewById(R.id.btn_flexi).performClick(); // no type chosen: the first one is
        // With no radio chosen, the first listed type, Prepaid, is used: 98.0 for 100, against
        // Postpaid's 98.5.
        assertEquals("Prepaid 98.0", text(ShadowDialog.getLatestDialog(), R.id.text_type) + " "
                + text(ShadowDialog.getLatestDialog(), R.id.text_cost));
        // Cancel closes the confirm dialog without sending, which leaves the form open for a
        // second try.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        flexi.findViewById(2).performClick(); // Postpaid, whose prefix is 01, not Prepaid's 017
        flexi.findViewById(R.id.btn_flexi).performClick();
        assertEquals("Postpaid 98.5", text(ShadowDialog.getLatestDialog(), R.id.text_type) + " "
                + text(ShadowDialog.getLatestDialog(), R.id.text_cost));
    }

    /** Opens International Topup from home and chooses Airtel in the operator list. */
    private static NewRequestFlActivity3 openAirtel(SecondActivity home) throws Exception {
        openService(home, "International Topup", "Airtel");
        NewRequestFlActivity3 topup = awaitStarted(home, NewRequestFlActivity3.class);
        TabHost tabs = topup.findViewById(R.id.tabHost2);
        // The tabs appear only once the operator's data has loaded.
        await(() -> shadowOf(tabs).getSpecByTag("Recharge") != null);
        return topup;
    }

    /** Picks a cell of a grid tab, enters the number and returns the confirm dialog. */
    private static Dialog pick(NewRequestFlActivity3 topup, String tab, int grid, int cell) throws Exception {
        ((TabHost) topup.findViewById(R.id.tabHost2)).setCurrentTabByTag(tab);
        tap(topup.findViewById(grid), cell);
        AlertDialog numberDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) numberDialog.findViewById(R.id.input_number)).setText("9876543210");
        numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the number dialog opens the confirm dialog, which is the latest dialog, for the
        // caller to check and confirm.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void internationalTopupFromEachGridTab() throws Exception {
        NewRequestFlActivity3 topup = openAirtel(login("reseller1", "pass1234", "1234"));
        Dialog confirm = pick(topup, "Special", R.id.recycler_view_special_amount, 0);
        // 224.59 is charged for the 199.00 Special. The next balance, 5000.00 less 224.59 =
        // 4775.41, shows the refused try with PIN 1111 charged nothing.
        assertEquals("224.59", text(confirm, R.id.text_cost).trim());
        confirmWithPin("1111");
        assertEquals("Wrong PIN.", awaitToast());
        // After a refusal the screen stays open, so the same cell is picked again.
        pick(topup, "Special", R.id.recycler_view_special_amount, 0);
        confirmWithPin("1234");
        assertEquals("Request for 9876543210 of 199.00 accepted. Balance: 4775.41", awaitToast());

        // Each accepted request returns to home, so Airtel is reopened from the new SecondActivity
        // for each tab.
        topup = openAirtel(awaitStarted(topup, SecondActivity.class));
        confirm = pick(topup, "Package", R.id.recycler_view_package_amount, 0);
        assertEquals("49", text(confirm, R.id.text_amount));
        assertEquals("57.05", text(confirm, R.id.text_cost).trim());
        confirmWithPin("1234");
        // 4775.41 less 57.05 gives 4718.36; the Recharge below then takes 118.8 more, giving
        // 4599.56.
        assertEquals("Request for 9876543210 of 49.00 accepted. Balance: 4718.36", awaitToast());

        topup = openAirtel(awaitStarted(topup, SecondActivity.class));
        confirm = pick(topup, "Recharge", R.id.recycler_view_recharge_amount, 1);
        assertEquals("Prepaid", text(confirm, R.id.text_type));
        assertEquals("118.8", text(confirm, R.id.text_cost).trim());
        confirmWithPin("1234");
        assertEquals("Request for 9876543210 of 100.00 accepted. Balance: 4599.56", awaitToast());
        awaitStarted(topup, SecondActivity.class);
    }

    @Test
    public void internationalTopupWithoutType1Or4() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        SQLiteDatabase db = new DatabaseHelper(home).getWritableDatabase();
        db.execSQL("UPDATE service_modes SET mode_id = mode_id + 1 WHERE srv_id = ?", new Object[]{"2"}); // Prepaid 2, Package 5
        // The rates move with the modes, so each type keeps its price.
        db.execSQL("UPDATE rates SET type = type + 1 WHERE service_id = ?", new Object[]{"2"});
        NewRequestFlActivity3 topup = openAirtel(home);
        Dialog confirm = pick(topup, "Recharge", R.id.recycler_view_recharge_amount, 1);
        // The same type and cost as in internationalTopupFromEachGridTab are expected, so the
        // grids must find their types among the modes present, not at ids 1 and 4.
        assertEquals("Prepaid 118.8", text(confirm, R.id.text_type) + " " + text(confirm, R.id.text_cost).trim());
        confirm = pick(topup, "Special", R.id.recycler_view_special_amount, 0);
        // The Special grid's confirm dialog also names Prepaid.
        assertEquals("Prepaid 224.59", text(confirm, R.id.text_type) + " " + text(confirm, R.id.text_cost).trim());
    }
}
