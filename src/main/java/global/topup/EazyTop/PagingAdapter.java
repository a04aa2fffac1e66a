/*
 * Keeps the caller's list, where null stands for the loading row, and turns each entry into a row
 * or a spinner; subclasses only fill real rows through bind. The constructor's scroll listener and
 * isLoading work as a latch. Near the end it fires once and closes, and it stays closed until
 * setLoaded is called.
 */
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

// the paging of the history lists, as RechargeHistoryAdapter pages: one row per item and a loading
// row for a null item; scrolling near the end asks the listener for the next page, once, until setLoaded()
abstract class PagingAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Held by reference, so entries the caller adds or removes show after a notify.
     */
    private final ArrayList<T> items;
    private OnLoadMoreListener loadMoreListener;
    private final int rowLayout;
    private boolean isLoading;
    // a new page is asked for when the scroll comes within this many rows of the end
    private final int loadThreshold = 5;

    PagingAdapter(Context context, ArrayList<T> items, RecyclerView recyclerView, int rowLayout) {
        this.context = context;
        this.items = items;
        this.rowLayout = rowLayout;
        // Paging works only when a LinearLayoutManager (or a subclass) is already set on the view;
        // otherwise no listener is added and onLoadMore never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // For example, with 20 items and row 15 the last visible, 20 <= 15 + 5, so the
                    // next page is asked for; with row 14 last visible it is not asked for yet.
                    if (!isLoading && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + loadThreshold) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set even when there is no listener, so further scrolling fires nothing
                        // until setLoaded.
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

    // takes the loading row away when it is the last item; real rows stay
    public void removeLoadingRow() {
        if (items.size() > 0 && items.get(items.size() - 1) == null) {
            // For example, with 11 entries and null at index 10, the size after the remove is 10,
            // which is the old index of the loading row that notifyItemRemoved needs.
            items.remove(items.size() - 1);
            notifyItemRemoved(items.size());
        }
    }

    // fills a row's views from its item
    protected abstract void bind(View row, T item);

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a real row and 0 the loading row; onCreateViewHolder picks the layout from this
        // value.
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? rowLayout : R.layout.progress_item;
        // ViewHolder is abstract, so an empty anonymous subclass serves both view types.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        T item = items.get(position);
        if (item != null) {
            bind(holder.itemView, item);
        } else {
            ((ProgressBar) holder.itemView.findViewById(R.id.progressBar1)).setIndeterminate(true);
        }
    }

    /**
     * For bind implementations: the id must name a TextView in the row, or the cast or lookup
     * fails.
     */
    protected static void show(View row, int id, String text) {
        ((TextView) row.findViewById(id)).setText(text);
    }
}
