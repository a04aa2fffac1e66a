/*
 * Drives the bill pay and mobile banking screens opened from the home screen. The tests cover the
 * account and amount errors, the confirm dialog's cost, PIN confirmation, the server's reply
 * toast, the return home and what the server stored. Some tests first change the server's service
 * limits, modes and rates, or delete local service_modes rows, to reach the cases with no minimum,
 * with partners, with no provider and with no partner.
 */
package global.topup.EazyTop;

import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class BillPayMBankingTest extends AppTest {

    @Test
    public void billIsPaidAfterTheAccountAndAmountErrors() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Electricity Bill");
        NewRequestBillPayActivity0 bill = awaitStarted(home, NewRequestBillPayActivity0.class);
        // The provider name arrives from the server, so it is awaited before any button is
        // pressed.
        await(() -> text(bill, R.id.tv_provider).equals("Provider Name: DESCO"));

        bill.findViewById(R.id.btn_bill_pay).performClick();
        // The empty account is reported before the amount is looked at. With the account filled
        // in, 5 falls below the minimum of 10 and 60000 goes over the maximum of 50000.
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
        assertEquals("Mirpur", text(ShadowDialog.getLatestDialog(), R.id.text_area_name));
        confirmWithPin("1234");
        // The balance falls by the cost, not the amount: 3990.00 plus the stored mycost of 1010
        // gives 5000.00 before the payment.
        assertEquals("Bill of 1000.00 for 0412345678 accepted. Balance: 3990.00", awaitToast());
        awaitStarted(bill, SecondActivity.class);
        // The first bill_pays record on the server holds the provider, holder and area typed in,
        // the cost 1010 and status 0.
        JSONObject paid = server.list("bill_pays").getJSONObject(0);
        assertEquals("DESCO Rahim Uddin Mirpur 1010.0 0", paid.getString("opt_name") + " " + paid.getString("ac_title") + " "
                + paid.getString("ac_area") + " " + paid.getDouble("mycost") + " " + paid.getInt("status"));
    }

    @Test
    public void billPayKeepsTheMaximumWithNoMinimumAndStopsWithNoProvider() throws Exception {
        // The service's a_set is replaced with a minimum of 0 and a maximum of 5000, so the
        // maximum must still be enforced when there is no minimum.
        server.find("services", "type", "16").put("a_set", new JSONObject("{\"-1\": {\"min\": 0, \"max\": 5000}}"));
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "Electricity Bill");
        NewRequestBillPayActivity0 bill = awaitStarted(home, NewRequestBillPayActivity0.class);
        await(() -> text(bill, R.id.tv_provider).equals("Provider Name: DESCO"));
        type(bill, R.id.input_acc_no, "0412345678");
        type(bill, R.id.input_amount, "6000");
        bill.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("Maximum Amount 5000", error(bill, R.id.input_layout_amount));

        // With the first bill provider removed on the server, a newly opened screen gets the Time
        // Out toast and then refuses to pay with No Provider.
        server.list("bill_providers").remove(0);
        openService(home, "Electricity Bill");
        NewRequestBillPayActivity0 noProvider = awaitStarted(home, NewRequestBillPayActivity0.class);
        // equals is called on the constant, so a missing toast (null) just keeps the wait going.
        await(() -> " Time Out. ".equals(ShadowToast.getTextOfLatestToast()));
        noProvider.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("No Provider.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mobileBankingTransferIsSentAfterTheLimitError() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "bKash");
        NewRequestMBankingActivity0 bank = awaitStarted(home, NewRequestMBankingActivity0.class);
        type(bank, R.id.input_number, "01712345678");
        type(bank, R.id.input_amount, "30000");
        bank.findViewById(R.id.btn_flexi).performClick();
        assertEquals("Maximum Amount 25000", error(bank, R.id.input_layout_amount));

        type(bank, R.id.input_amount, "1000");
        bank.findViewById(R.id.btn_flexi).performClick();
        // The cost is 1018.5 for 1000, and 5000 minus 1018.5 leaves the 3981.50 shown in the
        // toast.
        assertEquals("1018.5", text(ShadowDialog.getLatestDialog(), R.id.text_cost));
        confirmWithPin("1234");
        assertEquals("Request for 01712345678 of 1000.00 accepted. Balance: 3981.50", awaitToast());
        awaitStarted(bank, SecondActivity.class);
        JSONObject sent = server.list("requests").getJSONObject(0);
        // With no radio button changed, the stored request carries cat_id 6 and type Personal.
        assertEquals("6 Personal", sent.getString("cat_id") + " " + sent.getString("type_name"));
    }

    @Test
    public void mobileBankingKeepsTheMaximumWithNoMinimumAndPricesTheCheckedPartner() throws Exception {
        // Service 8 gets limits with no minimum, mode_id 3 and a rate of type 3, all set before
        // login.
        server.find("services", "type", "8").put("a_set", new JSONObject("{\"-1\": {\"min\": 0, \"max\": 25000}}"));
        server.find("service_modes", "srv_id", "8").put("mode_id", "3");
        server.find("rates", "service_id", "8").put("type", "3");
        SecondActivity home = login("reseller1", "pass1234", "1234");
        openService(home, "bKash");
        NewRequestMBankingActivity0 bank = awaitStarted(home, NewRequestMBankingActivity0.class);
        type(bank, R.id.input_number, "01712345678");
        type(bank, R.id.input_amount, "30000");
        bank.findViewById(R.id.btn_flexi).performClick();
        assertEquals("Maximum Amount 25000", error(bank, R.id.input_layout_amount));
        type(bank, R.id.input_amount, "1000");
        bank.findViewById(R.id.btn_flexi).performClick();
        assertEquals("Personal 1018.5", text(ShadowDialog.getLatestDialog(), R.id.text_type) + " " + text(ShadowDialog.getLatestDialog(), R.id.text_cost));
        // The first confirm dialog is cancelled before the second radio button is checked; that
        // button prices as Agent at 1015.0 instead of Personal at 1018.5.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        ((RadioGroup) bank.findViewById(R.id.radio_group_banking_type)).getChildAt(1).performClick();
        bank.findViewById(R.id.btn_flexi).performClick();
        assertEquals("Agent 1015.0", text(ShadowDialog.getLatestDialog(), R.id.text_type) + " " + text(ShadowDialog.getLatestDialog(), R.id.text_cost));

        // Deletes service 8's modes only from the app's local database, so the reopened screen has
        // no partner checked and paying gives Select Partner.
        new DatabaseHelper(home).getWritableDatabase().delete("service_modes", "srv_id=?", new String[]{"8"});
        openService(home, "bKash");
        awaitStarted(home, NewRequestMBankingActivity0.class).findViewById(R.id.btn_flexi).performClick();
        assertEquals("Select Partner.", ShadowToast.getTextOfLatestToast());
    }
}
