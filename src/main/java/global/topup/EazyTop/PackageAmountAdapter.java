/*
 * Binds a list of PackageAmountItem to grid cells inflated from grid_package_amount, one cell per
 * item. RecyclerView creates Cell holders and rebinds them to new positions as they scroll, so
 * each bind sets all three texts again.
 */
package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

// grid cells of packages: amount, description, cost
public class PackageAmountAdapter extends RecyclerView.Adapter<PackageAmountAdapter.Cell> {

    private final Context context;
    /**
     * This is the caller's list itself, read at every bind and count, so changes show only after
     * the caller notifies the adapter.
     */
    private final List<PackageAmountItem> items;

    public PackageAmountAdapter(Context context, List<PackageAmountItem> items) {
        this.context = context;
        this.items = items;
    }

    static class Cell extends RecyclerView.ViewHolder {
        final TextView amount, description, cost;

        Cell(View view) {
            super(view);
            amount = view.findViewById(R.id.cell_amount);
            description = view.findViewById(R.id.cell_description);
            cost = view.findViewById(R.id.cell_cost);
        }
    }

    @Override
    public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Cell(LayoutInflater.from(context).inflate(R.layout.grid_package_amount, parent, false));
    }

    @Override
    public void onBindViewHolder(Cell cell, int position) {
        PackageAmountItem item = items.get(position);
        cell.amount.setText(item.getAmount());
        cell.description.setText(item.getDescription());
        // Only the cost gets a label; amount and description are shown as given.
        cell.cost.setText("Cost: " + item.getCost());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
