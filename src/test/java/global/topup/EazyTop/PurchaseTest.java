package global.topup.EazyTop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest {

    /** Opens a service from the home screen's list and picks the operator in the dialog that follows. */
    private static void openService(SecondActivity home, String title, String operator) {
        ListView list = home.findViewById(R.id.list_services);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        AlertDialog operators = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(operators).clickOnItem(Arrays.asList(shadowOf(operators).getItems()).indexOf(operator));
    }

    /** Waits for the amount grid to fill, then taps a cell as a finger would. */
    private static void tap(RecyclerView grid, int position) throws Exception {
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // apart from the last tap, or it is a double tap
        View cell = grid.getLayoutManager().findViewByPosition(position);
        float x = cell.getX() + cell.getWidth() / 2f;
        float y = cell.getY() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private double balance(String user) throws Exception {
        return server.find("users", "username", user).getDouble("balance");
    }

    /** Taps a card amount and gives the PIN; returns the card dialog when the buy went through, else the toast. */
    private static Object buyCard(NewRequestCardActivity3 screen, int cell, String pin) throws Exception {
        tap(screen.findViewById(R.id.recycler_view_card_amount), cell);
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pin)).setText(pin);
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String toast = awaitToast();
        return toast.equals("Buy card successfully") ? ShadowDialog.getLatestDialog() : toast;
    }

    @Test
    public void packageIsOrderedAfterAWrongPin() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Internet Package", "Grameenphone");
        NewRequestForPackActivity_11 pack = awaitStarted(home, NewRequestForPackActivity_11.class);
        RecyclerView grid = pack.findViewById(R.id.recycler_view_amount_pack);
        for (String pin : new String[]{"1111", "1234"}) {
            tap(grid, 1);
            AlertDialog numberDialog = ShadowAlertDialog.getLatestAlertDialog();
            View numberView = numberDialog.getWindow().getDecorView();
            assertEquals("Grameenphone > Amount: 199 10 GB, 7 days", text(numberView, R.id.opt_name) + " " + text(numberView, R.id.desc));
            ((EditText) numberDialog.findViewById(R.id.input_number)).setText("01712345678");
            numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals("194.025", text(confirm.getWindow().getDecorView(), R.id.text_cost));
            confirm.findViewById(R.id.btn_confirm).performClick();
            Dialog pinDialog = ShadowDialog.getLatestDialog();
            ((EditText) pinDialog.findViewById(R.id.et_pinRequired)).setText(pin);
            pinDialog.findViewById(R.id.btn_confirm).performClick();
            if (pin.equals("1111")) {
                assertEquals("Wrong PIN.", awaitToast());
                assertEquals(5000, balance("reseller1"), 0.001);
            }
        }
        assertEquals("Request for 01712345678 of 199.00 accepted. Balance: 4805.98", awaitToast());
        awaitStarted(pack, SecondActivity.class);
        assertEquals("Grameenphone", server.list("requests").getJSONObject(0).getString("oname"));
    }

    @Test
    public void cardIsBoughtAndItsReceiptPrintedOnTheChosenPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice printer = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("POS-58");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(printer));

        SecondActivity home = login("reseller1", "pass1234", "1234");
        shadowOf(home).clickMenuItem(R.id.action_printer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("POS-58", home.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("printer_name", ""));

        openService(home, "Game Card", "Free Fire");
        NewRequestCardActivity3 card = awaitStarted(home, NewRequestCardActivity3.class);
        Dialog bought = (Dialog) buyCard(card, 0, "1234");
        View view = bought.getWindow().getDecorView();
        assertEquals("Free Fire > Choose Amount:", text(card.getWindow().getDecorView(), R.id.tv_amount));
        assertEquals(2, ((RecyclerView) card.findViewById(R.id.recycler_view_card_amount)).getAdapter().getItemCount());
        assertEquals("Card 100 FF100-000481 7342-1185-9920 2027-06-30", text(view, R.id.text_type) + " " + text(view, R.id.text_amount)
                + " " + text(view, R.id.text_serial) + " " + text(view, R.id.text_pin) + " " + text(view, R.id.tv_expire_date));
        assertEquals(4903, balance("reseller1"), 0.001);
        assertEquals("FF100-000481", server.list("card_buys").getJSONObject(0).getString("serial"));

        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        await(socket::isConnected);
        ((Button) bought.findViewById(R.id.btn_print)).performClick();
        assertEquals("Printing...", ShadowToast.getTextOfLatestToast());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] receipt = new byte[sink.available()];
        sink.read(receipt);
        String printed = new String(receipt);
        assertTrue(printed.startsWith("\n\u001Ba\u0001\u001B!0"));
        assertTrue(printed.contains("\u001Ba\u0000\u001B!\u0000PIN: 7342-1185-9920\n\u001Ba\u0000\u001B!\u0000Amount: 100\n"));
    }

    @Test
    public void cardRefusalsShareAndNoPrinter() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Game Card", "Free Fire");
        NewRequestCardActivity3 card = awaitStarted(home, NewRequestCardActivity3.class);
        assertEquals("Wrong PIN.", buyCard(card, 1, "1111"));
        ((Dialog) buyCard(card, 1, "1234")).findViewById(R.id.btn_send).performClick();
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("Operator: Free Fire\nAmount: 500\nRefer ID: FF500-000107\nPIN: 8806-3371-2254\nEx Date: 2027-09-30\n"));
        assertEquals("Out of stock.", buyCard(card, 1, "1234"));
        ((Dialog) buyCard(card, 0, "1234")).findViewById(R.id.btn_print).performClick();
        assertEquals("Please Set Printer", ShadowToast.getTextOfLatestToast());
        assertEquals(5000 - 485 - 97, balance("reseller1"), 0.001);
    }
}
