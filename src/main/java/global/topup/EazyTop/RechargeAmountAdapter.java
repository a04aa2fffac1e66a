/*
 * Works like PackageAmountAdapter with one field: RecyclerView asks for a Cell per visible slot,
 * inflated from grid_recharge_amount, and each bind puts the item's amount text into it.
 */
package global.topup.EazyTop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

// grid cells of amounts
public class RechargeAmountAdapter extends RecyclerView.Adapter<RechargeAmountAdapter.Cell> {

    private final Context context;
    /**
     * This is the caller's list, read at every bind and count; changes appear only after the
     * caller notifies the adapter.
     */
    private final List<RechargeAmountItem> items;

    public RechargeAmountAdapter(Context context, List<RechargeAmountItem> items) {
        this.context = context;
        this.items = items;
    }

    static class Cell extends RecyclerView.ViewHolder {
        final TextView amount;

        Cell(View view) {
            super(view);
            amount = view.findViewById(R.id.cell_amount);
        }
    }

    @Override
    public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Cell(LayoutInflater.from(context).inflate(R.layout.grid_recharge_amount, parent, false));
    }

    @Override
    public void onBindViewHolder(Cell cell, int position) {
        // The amount is shown exactly as stored, with no label or formatting.
        cell.amount.setText(items.get(position).getAmount());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
