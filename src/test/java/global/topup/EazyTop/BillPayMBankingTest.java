package global.topup.EazyTop;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class BillPayMBankingTest extends AppTest {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String error(Activity screen, int layout) {
        return String.valueOf(((TextInputLayout) screen.findViewById(layout)).getError());
    }

    /** Taps the home screen's service with this title and opens the screen it starts. */
    private static <T extends Activity> T openService(SecondActivity home, String title, Class<T> screen) throws Exception {
        ListView list = home.findViewById(R.id.list_services);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return awaitStarted(home, screen);
    }

    /** Confirms the latest dialog, then enters the PIN in the one it opens and confirms that. */
    private static void confirmWithPin(String pin) {
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Next", ((Button) confirm.findViewById(R.id.btn_confirm)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pinRequired)).setText(pin);
        pinDialog.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void billIsPaidAfterTheAccountAndAmountErrors() throws Exception {
        NewRequestBillPayActivity0 bill = openService(login("reseller1", "pass1234", "1234"), "Electricity Bill",
                NewRequestBillPayActivity0.class);
        TextView provider = bill.findViewById(R.id.tv_provider);
        await(() -> provider.getText().toString().equals("Provider Name: DESCO"));

        bill.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("Enter Account Number/ID", error(bill, R.id.input_layout_acc_no));
        type(bill, R.id.input_acc_no, "0412345678");
        type(bill, R.id.input_amount, "5");
        bill.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("Minimum Amount 10", error(bill, R.id.input_layout_amount));
        type(bill, R.id.input_amount, "60000");
        bill.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("Maximum Amount 50000", error(bill, R.id.input_layout_amount));

        type(bill, R.id.input_amount, "1000");
        type(bill, R.id.input_acc_name, "Rahim Uddin");
        type(bill, R.id.input_area_name, "Mirpur");
        type(bill, R.id.input_customer, "01711111111");
        bill.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("Mirpur", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_area_name)).getText().toString());
        confirmWithPin("1234");
        assertEquals("Bill of 1000.00 for 0412345678 accepted. Balance: 3990.00", awaitToast());
        awaitStarted(bill, SecondActivity.class);
        JSONObject paid = server.list("bill_pays").getJSONObject(0);
        assertEquals("DESCO Rahim Uddin Mirpur 1010.0 0", paid.getString("opt_name") + " " + paid.getString("ac_title") + " "
                + paid.getString("ac_area") + " " + paid.getDouble("mycost") + " " + paid.getInt("status"));
    }

    @Test
    public void mobileBankingTransferIsSentAfterTheLimitError() throws Exception {
        NewRequestMBankingActivity0 bank = openService(login("reseller1", "pass1234", "1234"), "bKash",
                NewRequestMBankingActivity0.class);
        type(bank, R.id.input_number, "01712345678");
        type(bank, R.id.input_amount, "30000");
        bank.findViewById(R.id.btn_flexi).performClick();
        assertEquals("Maximum Amount 25000", error(bank, R.id.input_layout_amount));

        type(bank, R.id.input_amount, "1000");
        bank.findViewById(R.id.btn_flexi).performClick();
        assertEquals("1018.5", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_cost)).getText().toString());
        confirmWithPin("1234");
        assertEquals("Request for 01712345678 of 1000.00 accepted. Balance: 3981.50", awaitToast());
        awaitStarted(bank, SecondActivity.class);
        JSONObject sent = server.list("requests").getJSONObject(0);
        assertEquals("6 Personal", sent.getString("cat_id") + " " + sent.getString("type_name"));
    }
}
