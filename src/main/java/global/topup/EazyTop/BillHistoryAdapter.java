/*
 * Binds one HistoryItem4 to each row of item_row_history_bill, writing each text through
 * PagingAdapter's show. The base class handles paging and inflates the row layout.
 */
package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

// bill payment rows, paged by PagingAdapter
public class BillHistoryAdapter extends PagingAdapter<HistoryItem4> {

    /**
     * Indexed by status code, so codes 3 and 5 both read Cancel; the order must stay in step with
     * the codes HistoryItem4 carries.
     */
    private static final String[] STATES = {"Pending", "Process", "Failed", "Cancel", "Complete", "Cancel"};

    public BillHistoryAdapter(Context context, ArrayList<HistoryItem4> items, RecyclerView recyclerView) {
        super(context, items, recyclerView, R.layout.item_row_history_bill);
    }

    @Override
    protected void bind(View row, HistoryItem4 item) {
        show(row, R.id.tv_receiver, item.getReceiver() + "  " + item.getAcTitle());
        show(row, R.id.tv_provider, item.getOptName());
        show(row, R.id.tv_amount, "Amount: " + item.getAmount());
        show(row, R.id.tv_cost, "Cost: " + item.getMyCost());
        show(row, R.id.tv_balance, "Balance: " + item.getBal());
        show(row, R.id.tv_time, item.getTime());
        int status = item.getStatus();
        // A code outside 0 to 5, for example 7 or -1, is printed as its number instead of
        // throwing.
        show(row, R.id.tv_status, status >= 0 && status < STATES.length ? STATES[status] : String.valueOf(status));
    }
}
