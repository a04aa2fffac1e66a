/*
 * Seeds the server's bill_pays and card_buys records, logs in and opens each history screen from
 * the home menu. Balance cards come from the server's own data. Rows are read as their texts
 * joined with " | ". The tests cover a refresh that puts the newest record first, paging as the
 * list scrolls, an empty list for a user with no balance cards, and load-mores that fail once the
 * server is stopped, which must remove their loading rows.
 */
package global.topup.EazyTop;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HistoriesTest extends AppTest {

    /** A bill pay as /billPayReq records it. */
    private JSONObject billPay(String account, String holder, double amount, double cost, double balance, int status, String time)
            throws Exception {
        // Status 1 is shown in the row as Process and status 0 as Pending.
        return server.add("bill_pays", new JSONObject().put("user", "reseller1").put("sender", "reseller1")
                .put("sender_name", "Rahim Traders").put("service_id", "16").put("service", "Electricity Bill").put("provider", "1")
                .put("opt_name", "DESCO").put("receiver", account).put("ac_title", holder).put("ac_area", "Mirpur")
                .put("amount", amount).put("mycost", cost).put("bal", balance).put("note", "").put("ref_number", "01711111111")
                .put("ref_id", "").put("nid", "").put("ip", "").put("status", status).put("time", time).put("last_update", time));
    }

    @Test
    public void billHistoryListsTheBillPaysAndRefreshes() throws Exception {
        billPay("1020304050", "M. Hossain", 850, 858.5, 4141.5, 1, "2026-12-08 10:00:00");
        SecondActivity home = login("reseller1", "pass1234", "1234");
        HistoryBillActivity bills = openMenu(home, R.id.action_bill_history, HistoryBillActivity.class);
        RecyclerView list = bills.findViewById(R.id.recycler_view_bill_history);
        // One row plus the loading row, and still one row after the 2 s load-more, because the
        // second page is empty and the loading row goes away.
        awaitNextPage(list, 1, 1);
        assertEquals("1020304050  M. Hossain | Process | DESCO | 2026-12-08 10:00:00 | Amount: 850.00 | Cost: 858.50 | Balance: 4141.50",
                rowTexts(list, 0));

        billPay("5566778899", "R. Akter", 300, 303, 3838.5, 0, "2026-12-09 18:00:00");
        // onRefresh is called directly and reloads from the first page, so the newer bill comes
        // before the older one.
        bills.onRefresh();
        awaitNextPage(list, 2, 2);
        assertEquals("5566778899  R. Akter | Pending | DESCO | 2026-12-09 18:00:00 | Amount: 300.00 | Cost: 303.00 | Balance: 3838.50",
                rowTexts(list, 0));
        assertEquals("1020304050  M. Hossain | Process | DESCO | 2026-12-08 10:00:00 | Amount: 850.00 | Cost: 858.50 | Balance: 4141.50",
                rowTexts(list, 1));
    }

    @Test
    public void cardHistoryPagesInAsTheListScrolls() throws Exception {
        // Card buy i costs 97, leaves a balance of 5000 - 97 * i and gets serial suffix 100 + i.
        // The newest record, i = 22, is listed first with a balance of 2866.
        for (int i = 1; i <= 22; i++) {
            // a card buy as /buyCard records it
            server.add("card_buys", new JSONObject().put("user", "reseller1").put("service_id", "4").put("service_name", "Game Card")
                    .put("operator", "FF").put("oname", "Free Fire").put("type", "1").put("type_name", "Card").put("amount", 100)
                    .put("cost", 97).put("balance", 5000 - 97 * i).put("serial", "FF100-" + (100 + i)).put("pin", "4410-2287-66" + (10 + i))
                    .put("expire_date", "2027-06-30").put("usage_desc", "Redeem in Free Fire: Top Up > Redeem Code")
                    .put("time", "2026-12-10 10:" + (10 + i) + ":00"));
        }
        SecondActivity home = login("reseller1", "pass1234", "1234");
        HistoryCardActivity cards = openMenu(home, R.id.action_card_history, HistoryCardActivity.class);
        RecyclerView list = cards.findViewById(R.id.recycler_view_card_history);
        // The first page holds 20 of the 22 records.
        await(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Free Fire | 2026-12-10 10:32:00 | Amount: 100.00 | Cost: 97.00 | Balance: 2866.00 | Serial: FF100-122"
                + " | PIN: 4410-2287-6632 | Expires: 2027-06-30 | Redeem in Free Fire: Top Up > Redeem Code", rowTexts(list, 0));
        // Scrolling to the 20th row starts the load-more: the loading row brings the count to 21,
        // and after the 2 s delay the last two records bring it to 22. Row 21 is i = 1, with a
        // balance of 4903.
        list.scrollToPosition(19);
        awaitNextPage(list, 20, 22);
        assertEquals("Free Fire | 2026-12-10 10:11:00 | Amount: 100.00 | Cost: 97.00 | Balance: 4903.00 | Serial: FF100-101"
                + " | PIN: 4410-2287-6611 | Expires: 2027-06-30 | Redeem in Free Fire: Top Up > Redeem Code", rowTexts(list, 21));
    }

    @Test
    public void balanceCardsListTheUsersCardsAndNoneForAUserWithout() throws Exception {
        SecondActivity home = login("reseller1", "pass1234", "1234");
        HistoryBalanceCardActivity cards = openMenu(home, R.id.action_balance_card_history, HistoryBalanceCardActivity.class);
        RecyclerView list = cards.findViewById(R.id.recycler_view_balance_card_view);
        awaitNextPage(list, 2, 2);
        assertEquals("01711000002 | Unused | Amount: 500.00 | Cost: 500.00 | Serial: BC-0002 | PIN: 9157-2264 | 2026-12-09 15:30:00",
                rowTexts(list, 0));
        // A used card also shows the time it was used, after a slash.
        assertEquals("01711000001 | Used | Amount: 200.00 | Cost: 200.00 | Serial: BC-0001 | PIN: 4821-7730"
                + " | 2026-12-02 12:00:00 / used 2026-12-03 09:10:00", rowTexts(list, 1));

        // A second login through a new login screen. The toast and dialog counts are taken before
        // opening the screen, so only what comes after counts.
        SecondActivity otherHome = login("subagent1", "sub12345", "4321");
        int toasts = ShadowToast.shownToastCount();
        int dialogs = ShadowDialog.getShownDialogs().size();
        HistoryBalanceCardActivity none = openMenu(otherHome, R.id.action_balance_card_history, HistoryBalanceCardActivity.class);
        // the screen's loading dialog has come and gone with the server's answer
        await(() -> ShadowDialog.getShownDialogs().size() > dialogs && !ShadowDialog.getLatestDialog().isShowing());
        // No rows, no toast and the screen stays open: for a user without balance cards, an empty
        // answer is not an error.
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recycler_view_balance_card_view)).getAdapter().getItemCount());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(none.isFinishing());
    }

    @Test
    public void aLoadMoreThatFailsTakesItsLoadingRowAway() throws Exception {
        billPay("1020304050", "M. Hossain", 850, 858.5, 4141.5, 1, "2026-12-08 10:00:00");
        SecondActivity home = login("reseller1", "pass1234", "1234");
        RecyclerView bills = openMenu(home, R.id.action_bill_history, HistoryBillActivity.class).findViewById(R.id.recycler_view_bill_history);
        // Both screens stay alive together. The card list holds two cards plus its loading row.
        await(() -> bills.getAdapter().getItemCount() == 2); // the row and the loading row
        RecyclerView cards = openMenu(home, R.id.action_balance_card_history, HistoryBalanceCardActivity.class)
                .findViewById(R.id.recycler_view_balance_card_view);
        await(() -> cards.getAdapter().getItemCount() == 3);
        // The server stops while both load-mores wait out their 2 s delay. Running that delay lets
        // both fail, each with its own toast, and each list drops its loading row: 2 becomes 1 and
        // 3 becomes 2.
        server.stop();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals(1, bills.getAdapter().getItemCount());
        assertEquals(2, cards.getAdapter().getItemCount());
    }
}
