package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

// payment rows, and a loading row for a null item while the next page loads (as RechargeHistoryAdapter pages)
public class HistoryAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ArrayList<HistoryItem> items;
    private OnLoadMoreListener loadMoreListener;
    private boolean isLoading;
    // a new page is asked for when the scroll comes within this many rows of the end
    private final int loadThreshold = 5;

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        TextView name, amount, actual, time, note, type;

        PaymentViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tv_name);
            amount = (TextView) view.findViewById(R.id.tv_amount);
            actual = (TextView) view.findViewById(R.id.tv_actual);
            time = (TextView) view.findViewById(R.id.tv_time);
            note = (TextView) view.findViewById(R.id.tv_note);
            type = (TextView) view.findViewById(R.id.tv_type);
        }
    }

    public HistoryAdapter3(Context context, ArrayList<HistoryItem> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (!isLoading && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + loadThreshold) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    // the asked-for page has been added: the scroll may ask for the next one
    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new PaymentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_row_history_payment, parent, false));
        }
        return new ProgressViewHolder(LayoutInflater.from(context).inflate(R.layout.progress_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PaymentViewHolder) {
            HistoryItem item = items.get(position);
            PaymentViewHolder row = (PaymentViewHolder) holder;
            row.name.setText(item.getName());
            row.amount.setText("Amount: " + item.getAmount());
            row.actual.setText("Actual: " + item.getActual());
            row.time.setText(item.getPayTime());
            row.note.setText(item.getNote());
            row.type.setText(typeName(item.getType()));
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    // the server's payment types: 1 transfer, 2 returned, 3 refund
    private static String typeName(String type) {
        switch (type) {
            case "1":
                return "Transfer";
            case "2":
                return "Returned";
            case "3":
                return "Refund";
            default:
                return type;
        }
    }
}
