package global.topup.EazyTop;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentHistoryTest extends AppTest {

    /** The texts of a row: name, type, amount, actual, note. */
    private static String row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View row = list.findViewHolderForAdapterPosition(position).itemView;
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.tv_name, R.id.tv_type, R.id.tv_amount, R.id.tv_actual, R.id.tv_note}) {
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return texts.toString();
    }

    /** Waits for the loading row after the rows, lets the 2 s load-more delay pass, waits for the next page. */
    private static void awaitNextPage(RecyclerView list, int rows, int rowsThen) throws Exception {
        await(() -> list.getAdapter().getItemCount() == rows + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> list.getAdapter().getItemCount() == rowsThen);
    }

    @Test
    public void paymentsSentPageInAsTheListScrolls() throws Exception {
        for (int i = 1; i <= 20; i++) {
            server.add("payments", new JSONObject().put("sender", "reseller1").put("receiver", "subagent1").put("amount", i)
                    .put("actual_amount", i).put("type", 1).put("note", "Stock " + i).put("time", "2026-12-10 10:00:00"));
        }
        SecondActivity home = login("reseller1", "pass1234", "1234");
        shadowOf(home).clickMenuItem(R.id.action_payments_sent);
        HistoryPaymentActivity sent = awaitStarted(home, HistoryPaymentActivity.class);
        RecyclerView list = sent.findViewById(R.id.recycler_view_payment_history);
        await(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("subagent1 | Transfer | Amount: 20.00 | Actual: 20.00 | Stock 20", row(list, 0));
        list.scrollToPosition(19);
        awaitNextPage(list, 20, 22);
        assertEquals("subagent1 | Transfer | Amount: 300.00 | Actual: 300.00 | Opening balance", row(list, 20));
        assertEquals("eazyadmin | Returned | Amount: 500.00 | Actual: 500.00 | Returned", row(list, 21));
    }

    @Test
    public void paymentsReceivedAndTheRefundFilter() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        shadowOf(home).clickMenuItem(R.id.action_payments_received);
        HistoryReceiveActivity received = awaitStarted(home, HistoryReceiveActivity.class);
        RecyclerView list = received.findViewById(R.id.recycler_view_receive_history);
        awaitNextPage(list, 3, 3);
        assertEquals("eazyadmin | Refund | Amount: 120.00 | Actual: 120.00 | Failed top-up refund", row(list, 0));
        assertEquals("eazyadmin | Transfer | Amount: 2000.00 | Actual: 2000.00 | Weekly stock", row(list, 1));
        assertEquals("eazyadmin | Transfer | Amount: 5000.00 | Actual: 5000.00 | Opening balance", row(list, 2));

        received.findViewById(R.id.fab_refund).performClick();
        assertTrue(received.isFinishing());
        HistoryReceiveActivity refunds = awaitStarted(received, HistoryReceiveActivity.class);
        RecyclerView refundList = refunds.findViewById(R.id.recycler_view_receive_history);
        awaitNextPage(refundList, 1, 1);
        assertEquals("eazyadmin | Refund | Amount: 120.00 | Actual: 120.00 | Failed top-up refund", row(refundList, 0));
    }
}
