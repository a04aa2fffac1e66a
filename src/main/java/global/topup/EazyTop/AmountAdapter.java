/*
 * Shows AmountItem values as RecyclerView cells. Each cell is inflated from grid_pack_amount, and
 * Cell finds its two TextViews once at creation, so binding only copies the item's amount and
 * description into them. The adapter keeps the caller's list by reference, so a caller that
 * changes the list must notify the adapter.
 */
package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

// grid cells of packages: amount and description
public class AmountAdapter extends RecyclerView.Adapter<AmountAdapter.Cell> {

    private final Context context;
    private final List<AmountItem> items;

    public AmountAdapter(Context context, List<AmountItem> items) {
        this.context = context;
        this.items = items;
    }

    static class Cell extends RecyclerView.ViewHolder {
        final TextView amount, description;

        Cell(View view) {
            super(view);
            amount = view.findViewById(R.id.cell_amount);
            description = view.findViewById(R.id.cell_description);
        }
    }

    @Override
    public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; passing parent still
        // lets the layout's size parameters apply.
        return new Cell(LayoutInflater.from(context).inflate(R.layout.grid_pack_amount, parent, false));
    }

    @Override
    public void onBindViewHolder(Cell cell, int position) {
        cell.amount.setText(items.get(position).getAmount());
        cell.description.setText(items.get(position).getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
