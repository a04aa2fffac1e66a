/*
 * Binds one HistoryItem to each row of item_row_history_payment through PagingAdapter's show,
 * turning the type code into a word with typeName.
 */
package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

// payment rows (sent and received), paged by PagingAdapter
public class HistoryAdapter3 extends PagingAdapter<HistoryItem> {

    public HistoryAdapter3(Context context, ArrayList<HistoryItem> items, RecyclerView recyclerView) {
        super(context, items, recyclerView, R.layout.item_row_history_payment);
    }

    @Override
    protected void bind(View row, HistoryItem item) {
        show(row, R.id.tv_name, item.getName());
        show(row, R.id.tv_amount, "Amount: " + item.getAmount());
        // Actual sits beside Amount, so the row shows both the sum sent and the sum credited.
        show(row, R.id.tv_actual, "Actual: " + item.getActual());
        show(row, R.id.tv_time, item.getPayTime());
        show(row, R.id.tv_note, item.getNote());
        show(row, R.id.tv_type, typeName(item.getType()));
    }

    // the server's payment types: 1 transfer, 2 returned, 3 refund
    private static String typeName(String type) {
        // Matching is on exact strings, so " 1" with a space falls to the default.
        switch (type) {
            case "1":
                return "Transfer";
            case "2":
                return "Returned";
            case "3":
                return "Refund";
            default:
                // An unknown code, for example "4", is shown as the code itself.
                return type;
        }
    }
}
