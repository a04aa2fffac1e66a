package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TopupRequestTest extends AppTest {

    private static void openService(SecondActivity home, String title) {
        ListView list = home.findViewById(R.id.list_services);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Confirms the latest confirm dialog and gives the PIN in the next one. */
    private static void confirmWithPin(String pin) {
        Dialog confirm = ShadowDialog.getLatestDialog();
        Button next = confirm.findViewById(R.id.btn_confirm);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pinRequired)).setText(pin);
        pinDialog.findViewById(R.id.btn_confirm).performClick();
    }

    private double balance(String user) throws Exception {
        return server.find("users", "username", user).getDouble("balance");
    }

    @Test
    public void flexiloadWithNumberAmountAndTypeIsSentAndDebited() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Flexiload");
        NewRequestFlActivity0 flexi = awaitStarted(home, NewRequestFlActivity0.class);
        ((EditText) flexi.findViewById(R.id.input_number)).setText("01712345678");
        ((EditText) flexi.findViewById(R.id.input_amount)).setText("100");
        flexi.findViewById(2).performClick(); // the Postpaid radio: its id is the type id
        flexi.findViewById(R.id.btn_flexi).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Postpaid", text(confirm, R.id.text_type));
        assertEquals("98.5", text(confirm, R.id.text_cost));
        confirmWithPin("1234");
        assertEquals("Request for 01712345678 of 100.00 accepted. Balance: 4901.50", awaitToast());
        awaitStarted(flexi, SecondActivity.class);
        assertEquals(4901.5, balance("reseller1"), 0.001);
    }

    @Test
    public void flexiloadShowsLengthLimitAndBalanceErrors() throws Exception {
        SecondActivity home = login("subagent1", "sub12345", "4321");
        openService(home, "Flexiload");
        NewRequestFlActivity0 flexi = awaitStarted(home, NewRequestFlActivity0.class);
        EditText number = flexi.findViewById(R.id.input_number);
        EditText amount = flexi.findViewById(R.id.input_amount);
        Button send = flexi.findViewById(R.id.btn_flexi);
        number.setText("0171234");
        amount.setText("500");
        send.performClick();
        assertEquals("Minimum 11 digit", ((TextInputLayout) flexi.findViewById(R.id.input_layout_number)).getError());
        number.setText("01712345678");
        amount.setText("5000");
        send.performClick();
        assertEquals("Maximum Amount 1000", ((TextInputLayout) flexi.findViewById(R.id.input_layout_amount)).getError());
        amount.setText("500");
        send.performClick();
        confirmWithPin("4321");
        assertEquals("Insufficient balance.", awaitToast());
        assertEquals(300, balance("subagent1"), 0.001);
    }

    /** Taps a cell of an amount grid as a finger would. */
    private static void tap(RecyclerView grid, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View cell = grid.getLayoutManager().findViewByPosition(position);
        float x = cell.getX() + cell.getWidth() / 2f;
        float y = cell.getY() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens International Topup from home and chooses Airtel in the operator list. */
    private static NewRequestFlActivity3 openAirtel(SecondActivity home) throws Exception {
        openService(home, "International Topup");
        AlertDialog operators = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(operators).clickOnItem(Arrays.asList(shadowOf(operators).getItems()).indexOf("Airtel"));
        NewRequestFlActivity3 topup = awaitStarted(home, NewRequestFlActivity3.class);
        TabHost tabs = topup.findViewById(R.id.tabHost2);
        await(() -> shadowOf(tabs).getSpecByTag("Recharge") != null);
        return topup;
    }

    /** Picks a cell of a grid tab, enters the number and returns the confirm dialog. */
    private static Dialog pick(NewRequestFlActivity3 topup, String tab, int grid, int cell) {
        ((TabHost) topup.findViewById(R.id.tabHost2)).setCurrentTabByTag(tab);
        tap(topup.findViewById(grid), cell);
        AlertDialog numberDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) numberDialog.findViewById(R.id.input_number)).setText("9876543210");
        numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void internationalTopupFromEachGridTab() throws Exception {
        NewRequestFlActivity3 topup = openAirtel(login("reseller1", "pass1234", "1234"));
        Dialog confirm = pick(topup, "Special", R.id.recycler_view_special_amount, 0);
        assertEquals("224.59", text(confirm, R.id.text_cost).trim());
        confirmWithPin("1111");
        assertEquals("Wrong PIN.", awaitToast());
        assertEquals(5000, balance("reseller1"), 0.001);
        pick(topup, "Special", R.id.recycler_view_special_amount, 0);
        confirmWithPin("1234");
        assertEquals("Request for 9876543210 of 199.00 accepted. Balance: 4775.41", awaitToast());

        topup = openAirtel(awaitStarted(topup, SecondActivity.class));
        confirm = pick(topup, "Package", R.id.recycler_view_package_amount, 0);
        assertEquals("49", text(confirm, R.id.text_amount));
        assertEquals("57.05", text(confirm, R.id.text_cost).trim());
        confirmWithPin("1234");
        assertEquals("Request for 9876543210 of 49.00 accepted. Balance: 4718.36", awaitToast());

        topup = openAirtel(awaitStarted(topup, SecondActivity.class));
        confirm = pick(topup, "Recharge", R.id.recycler_view_recharge_amount, 1);
        assertEquals("Prepaid", text(confirm, R.id.text_type));
        assertEquals("118.8", text(confirm, R.id.text_cost).trim());
        confirmWithPin("1234");
        assertEquals("Request for 9876543210 of 100.00 accepted. Balance: 4599.56", awaitToast());
        awaitStarted(topup, SecondActivity.class);
        assertEquals(3, server.list("requests").length());
    }
}
