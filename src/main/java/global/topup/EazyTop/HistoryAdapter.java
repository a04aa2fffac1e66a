/*
 * Binds one BalanceCard to each row of item_row_balance_card through PagingAdapter's show; the
 * base class does the paging.
 */
package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

// balance card rows, paged by PagingAdapter
public class HistoryAdapter extends PagingAdapter<BalanceCard> {

    public HistoryAdapter(Context context, ArrayList<BalanceCard> items, RecyclerView recyclerView) {
        super(context, items, recyclerView, R.layout.item_row_balance_card);
    }

    @Override
    protected void bind(View row, BalanceCard card) {
        // Only status "1" counts as used; every other value shows Unused.
        boolean used = card.getStatus().equals("1");
        show(row, R.id.tv_recipient, card.getRecipientPh());
        show(row, R.id.tv_status, used ? "Used" : "Unused");
        show(row, R.id.tv_amount, "Amount: " + card.getAmount());
        show(row, R.id.tv_cost, "Cost: " + card.getCost());
        show(row, R.id.tv_serial, "Serial: " + card.getSerial());
        show(row, R.id.tv_pin, "PIN: " + card.getPin());
        // For a card created at C and used at U, the time line reads "C / used U"; an unused card
        // shows only C.
        show(row, R.id.tv_time, card.getCreateDate() + (used ? " / used " + card.getUsedDate() : ""));
    }
}
