/*
 * Drives the payment history screens through login and the home menu, checking the row text,
 * paging on scroll, the refund-only view and what a failed page load leaves behind. Each test logs
 * in as a reseller and opens a screen with openMenu. It then polls the adapter with await until
 * the server's reply has been bound. The last test opens three screens, stops the server and
 * counts the Volley network threads before and after the failures, expecting the same number.
 */
package global.topup.EazyTop;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentHistoryTest extends AppTest {

    @Test
    public void paymentsSentPageInAsTheListScrolls() throws Exception {
        // Twenty added payments fill a whole first page, so the two seeded sent payments arrive
        // only with the second page.
        for (int i = 1; i <= 20; i++) {
            server.add("payments", new JSONObject().put("sender", "reseller1").put("receiver", "subagent1").put("amount", i)
                    .put("actual_amount", i).put("type", 1).put("note", "Stock " + i).put("time", "2026-12-10 10:00:00"));
        }
        SecondActivity home = login("reseller1", "pass1234", "1234");
        HistoryPaymentActivity sent = openMenu(home, R.id.action_payments_sent, HistoryPaymentActivity.class);
        RecyclerView list = sent.findViewById(R.id.recycler_view_payment_history);
        await(() -> list.getAdapter().getItemCount() == 20);
        // All the added rows share one time, yet the last one added, amount 20, comes first.
        // Amounts show with two decimals and type 1 reads as Transfer.
        assertEquals("subagent1 | Transfer | Amount: 20.00 | Actual: 20.00 | 2026-12-10 10:00:00 | Stock 20", rowTexts(list, 0));
        // Bringing the last row into view is what asks for the next page. awaitNextPage then
        // expects the count to go from 20 to 22.
        list.scrollToPosition(19);
        awaitNextPage(list, 20, 22);
        assertEquals("subagent1 | Transfer | Amount: 300.00 | Actual: 300.00 | 2026-12-06 11:20:00 | Opening balance", rowTexts(list, 20));
        assertEquals("eazyadmin | Returned | Amount: 500.00 | Actual: 500.00 | 2026-12-03 16:45:00 | Returned", rowTexts(list, 21));
    }

    @Test
    public void paymentsReceivedAndTheRefundFilter() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        HistoryReceiveActivity received = openMenu(home, R.id.action_payments_received, HistoryReceiveActivity.class);
        RecyclerView list = received.findViewById(R.id.recycler_view_receive_history);
        // The reseller has three received payments, so the first page is also the last and the
        // count stays at 3.
        awaitNextPage(list, 3, 3);
        assertEquals("eazyadmin | Refund | Amount: 120.00 | Actual: 120.00 | 2026-12-05 12:00:00 | Failed top-up refund", rowTexts(list, 0));
        assertEquals("eazyadmin | Transfer | Amount: 2000.00 | Actual: 2000.00 | 2026-12-01 09:30:00 | Weekly stock", rowTexts(list, 1));
        assertEquals("eazyadmin | Transfer | Amount: 5000.00 | Actual: 5000.00 | 2026-11-02 10:15:00 | Opening balance", rowTexts(list, 2));

        // The refund button finishes this screen and starts a fresh one that lists only refunds,
        // leaving one row.
        received.findViewById(R.id.fab_refund).performClick();
        assertTrue(received.isFinishing());
        HistoryReceiveActivity refunds = awaitStarted(received, HistoryReceiveActivity.class);
        RecyclerView refundList = refunds.findViewById(R.id.recycler_view_receive_history);
        awaitNextPage(refundList, 1, 1);
        assertEquals("eazyadmin | Refund | Amount: 120.00 | Actual: 120.00 | 2026-12-05 12:00:00 | Failed top-up refund", rowTexts(refundList, 0));
    }

    @Test
    public void aLoadMoreThatFailsTakesItsLoadingRowAway() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        RecyclerView sent = openMenu(home, R.id.action_payments_sent, HistoryPaymentActivity.class)
                .findViewById(R.id.recycler_view_payment_history);
        await(() -> sent.getAdapter().getItemCount() == 3); // the rows and the loading row
        RecyclerView received = openMenu(home, R.id.action_payments_received, HistoryReceiveActivity.class)
                .findViewById(R.id.recycler_view_receive_history);
        // Three received rows plus the loading row.
        await(() -> received.getAdapter().getItemCount() == 4);
        ResellersActivity resellers = openMenu(home, R.id.action_resellers, ResellersActivity.class);
        ListView resellerList = resellers.findViewById(R.id.list_resellers);
        await(() -> resellerList.getAdapter().getCount() > 0);
        resellerList.performItemClick(resellerList.getAdapter().getView(0, null, resellerList), 0, 0);
        // Item 2 of the reseller's action dialog opens that reseller's payment history.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // payment history
        RecyclerView theirs = awaitStarted(resellers, ResellerPaymentHistoryActivity.class).findViewById(R.id.recycler_view_reseller_payment);
        // One row plus the loading row.
        await(() -> theirs.getAdapter().getItemCount() == 2);
        // With the server gone, each of the three screens' next-page requests fails.
        server.stop();
        int toasts = ShadowToast.shownToastCount();
        long threads = volleyThreads();
        // Moves the main looper's clock two seconds on before waiting for the error toasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // One error toast for each of the three screens.
        await(() -> ShadowToast.shownToastCount() == toasts + 3);
        // Each count drops by exactly one: the loading row goes and the loaded rows stay.
        assertEquals(2, sent.getAdapter().getItemCount());
        assertEquals(3, received.getAdapter().getItemCount());
        assertEquals(1, theirs.getAdapter().getItemCount());
        assertEquals("the screens' request threads", threads, volleyThreads());
    }

    /** The Volley network threads alive now (a request queue starts four). */
    private static long volleyThreads() {
        // Counts every live thread that is a Volley NetworkDispatcher, whatever queue it belongs
        // to.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }
}
