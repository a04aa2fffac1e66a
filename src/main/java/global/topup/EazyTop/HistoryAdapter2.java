/*
 * Binds one HistoryCard to each row of item_row_history_card through PagingAdapter's show, one
 * text view per field. Amount, Cost, Balance, Serial, PIN and Expires get labels; the operator
 * name, time and usage text appear without one.
 */
package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

// bought card rows, paged by PagingAdapter
public class HistoryAdapter2 extends PagingAdapter<HistoryCard> {

    public HistoryAdapter2(Context context, ArrayList<HistoryCard> items, RecyclerView recyclerView) {
        super(context, items, recyclerView, R.layout.item_row_history_card);
    }

    // the card history's name for setOnLoadMoreListener
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        setOnLoadMoreListener(loadMoreListener);
    }

    @Override
    protected void bind(View row, HistoryCard card) {
        // Values are shown as given, so a null field after a label prints as, for example,
        // "Amount: null".
        show(row, R.id.tv_operator, card.getOname());
        show(row, R.id.tv_amount, "Amount: " + card.getAmount());
        show(row, R.id.tv_cost, "Cost: " + card.getMyCost());
        show(row, R.id.tv_balance, "Balance: " + card.getBal());
        show(row, R.id.tv_time, card.getTime());
        show(row, R.id.tv_serial, "Serial: " + card.getSerial());
        show(row, R.id.tv_pin, "PIN: " + card.getPin());
        show(row, R.id.tv_expire, "Expires: " + card.getExpireDate());
        show(row, R.id.tv_usage, card.getUsageDesc());
    }
}
