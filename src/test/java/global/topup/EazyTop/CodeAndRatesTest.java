/*
 * Covers two screens opened from the home menu. GetCodeActivity loads a six-digit code from the
 * server, shows it and copies it to the clipboard on a tap, and its test also checks what happens
 * when the screen is recreated while the code still loads. MyRateActivity lists the rates stored
 * for the user in a table and syncs them from the server.
 */
package global.topup.EazyTop;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CodeAndRatesTest extends AppTest {

    @Test
    public void getCodeShowsTheServersCodeAndCopiesIt() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        GetCodeActivity getCode = openMenu(home, R.id.action_get_code, GetCodeActivity.class);
        ViewGroup codeLayout = getCode.findViewById(R.id.my_ll);
        // The layout holding the code is shown only once the server's answer has arrived.
        await(() -> codeLayout.getVisibility() == View.VISIBLE);
        String code = text(getCode, R.id.tv_code);
        assertTrue(code, code.matches("\\d{6}"));
        // The layout's second child is the view whose tap copies the code.
        codeLayout.getChildAt(1).performClick();
        assertEquals("Code Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) getCode.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void turningGetCodeWhileItLoadsClosesTheOldLoadingDialog() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        shadowOf(home).clickMenuItem(R.id.action_get_code);
        ActivityController<GetCodeActivity> getCode;
        Dialog loading;
        synchronized (server) { // the server answers no call until the screen has turned
            getCode = Robolectric.buildActivity(GetCodeActivity.class, shadowOf(home).getNextStartedActivity()).setup();
            loading = ShadowDialog.getLatestDialog();
            getCode.recreate();
        }
        // The loading dialog shown by the first instance must be dismissed by the recreate. The
        // recreated screen must then still load and show the code.
        assertFalse(loading.isShowing());
        ViewGroup codeLayout = getCode.get().findViewById(R.id.my_ll);
        await(() -> codeLayout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void myRatesListsTheStoredRatesAndSyncs() throws Exception {
        SecondActivity home = login("subagent1", "sub12345", "4321");
        MyRateActivity myRates = openMenu(home, R.id.action_my_rates, MyRateActivity.class);
        TableLayout table = myRates.findViewById(R.id.table_ac_data);
        // Three rows: row 0, which is not checked here, and the user's two rates at rows 1 and 2.
        assertEquals(3, table.getChildCount());
        assertEquals("Flexiload-Prepaid Grameenphone 017 1.00 1.00 0.00", texts(table.getChildAt(1), " "));
        assertEquals("bKash-Personal bKash 017 1.00 0.00 2.00", texts(table.getChildAt(2), " "));
        shadowOf(myRates).clickMenuItem(R.id.action_sync);
        assertEquals("Successfully Sync Your Rate. ", awaitToast());
        // After a sync the screen moves on to FakeActivity.
        awaitStarted(myRates, FakeActivity.class);
    }
}
