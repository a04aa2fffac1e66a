package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PurchaseTest extends AppTest {

    /** Taps a card amount and gives the PIN; returns the card dialog when the buy went through, else the toast. */
    private static Object buyCard(NewRequestCardActivity3 screen, int cell, String pin) throws Exception {
        tap(screen.findViewById(R.id.recycler_view_card_amount), cell);
        enterPin(pin);
        String toast = awaitToast();
        return toast.equals("Buy card successfully") ? ShadowDialog.getLatestDialog() : toast;
    }

    @Test
    public void packageIsOrderedAfterAWrongPin() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Internet Package", "Grameenphone");
        NewRequestForPackActivity_11 pack = awaitStarted(home, NewRequestForPackActivity_11.class);
        RecyclerView grid = pack.findViewById(R.id.recycler_view_amount_pack);
        tap(grid, 1);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_number)).setText("01912345678");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
        assertFalse(pack.isFinishing());
        for (String pin : new String[]{"1111", "1234"}) {
            tap(grid, 1);
            AlertDialog numberDialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Grameenphone > Amount: 199 10 GB, 7 days", text(numberDialog, R.id.opt_name) + " " + text(numberDialog, R.id.desc));
            ((EditText) numberDialog.findViewById(R.id.input_number)).setText("01712345678");
            numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("194.025", text(ShadowDialog.getLatestDialog(), R.id.text_cost));
            confirmWithPin(pin);
            assertEquals(pin.equals("1111") ? "Wrong PIN." : "Request for 01712345678 of 199.00 accepted. Balance: 4805.98", awaitToast());
        }
        awaitStarted(pack, SecondActivity.class);
        assertEquals("Grameenphone", server.list("requests").getJSONObject(0).getString("oname"));
    }

    @Test
    public void packageNumberOfNoKnownOperatorHasNoRateAfterAKnownOne() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Internet Package", "Grameenphone");
        NewRequestForPackActivity_11 pack = awaitStarted(home, NewRequestForPackActivity_11.class);
        for (String number : new String[]{"01712345678", "01912345678"}) {
            tap(pack.findViewById(R.id.recycler_view_amount_pack), 1);
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_number)).setText(number);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardIsBoughtAndItsReceiptPrintedOnTheChosenPrinter() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        BluetoothDevice printer = choosePrinter(home);

        openService(home, "Game Card", "Free Fire");
        NewRequestCardActivity3 card = awaitStarted(home, NewRequestCardActivity3.class);
        Dialog bought = (Dialog) buyCard(card, 0, "1234");
        View view = bought.getWindow().getDecorView();
        assertEquals("Free Fire > Choose Amount:", text(card, R.id.tv_amount));
        assertEquals(2, ((RecyclerView) card.findViewById(R.id.recycler_view_card_amount)).getAdapter().getItemCount());
        assertEquals("Card 100 FF100-000481 7342-1185-9920 2027-06-30", text(view, R.id.text_type) + " " + text(view, R.id.text_amount)
                + " " + text(view, R.id.text_serial) + " " + text(view, R.id.text_pin) + " " + text(view, R.id.tv_expire_date));

        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        await(socket::isConnected);
        ((Button) bought.findViewById(R.id.btn_print)).performClick();
        assertEquals("Printing...", ShadowToast.getTextOfLatestToast());
        String printed = printed(socket);
        assertTrue(printed.startsWith("\n\u001Ba\u0001\u001B!0"));
        assertTrue(printed.contains("\u001Ba\u0000\u001B!\u0000PIN: 7342-1185-9920\n\u001Ba\u0000\u001B!\u0000Amount: 100\n"));
    }

    @Test
    public void cardTypeIsTheFirstWithNoTypeOneAndAskedForWithNoType() throws Exception {
        server.find("service_modes", "srv_id", "4").put("mode_id", "2");
        server.list("service_modes").put(new JSONObject().put("mode_id", "3").put("mode_name", "Gift").put("srv_id", "4"));
        server.find("rates", "service_id", "4").put("type", "2");
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Game Card", "Free Fire");
        NewRequestCardActivity3 card = awaitStarted(home, NewRequestCardActivity3.class);
        assertEquals("Card", text((Dialog) buyCard(card, 0, "1234"), R.id.text_type));

        new DatabaseHelper(card).getWritableDatabase().delete("service_modes", "srv_id=?", new String[]{"4"});
        tap(card.findViewById(R.id.recycler_view_card_amount), 1);
        enterPin("1234");
        assertEquals("Select Type.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardRefusalsShareAndNoPrinter() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Game Card", "Free Fire");
        NewRequestCardActivity3 card = awaitStarted(home, NewRequestCardActivity3.class);
        assertEquals("Wrong PIN.", buyCard(card, 1, "1111"));
        ((Dialog) buyCard(card, 1, "1234")).findViewById(R.id.btn_send).performClick();
        assertTrue(shared(card).contains("Operator: Free Fire\nAmount: 500\nRefer ID: FF500-000107\nPIN: 8806-3371-2254\nEx Date: 2027-09-30\n"));
        ((Dialog) buyCard(card, 0, "1234")).findViewById(R.id.btn_print).performClick();
        assertEquals("Please Set Printer", ShadowToast.getTextOfLatestToast());
    }
}
