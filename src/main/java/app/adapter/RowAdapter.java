/*
 * Shows MaintenanceSchedule rows in a paged list. Each bind fills the row's texts from the
 * schedule. When the last row is reached while more pages remain, the adapter asks the
 * LoadMoreListener for the next page. The complete flag marks that no further pages exist, and
 * setRows swaps in the new list together with the new flag and then redraws.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.data.MaintenanceSchedule;
import app.listener.LoadMoreListener;

public class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowViewHolder> {

    private final Context context;
    private ArrayList rows;
    /**
     * False while more pages can be requested. Once true, no load-more call is made.
     */
    private boolean complete;
    private final LoadMoreListener loadMoreListener;

    public RowAdapter(Context context, ArrayList items, boolean complete, LoadMoreListener loadMoreListener) {
        this.context = context;
        this.rows = items;
        this.complete = complete;
        this.loadMoreListener = loadMoreListener;
    }

    public void bindRow(RowAdapter.RowViewHolder holder, int position) {
        MaintenanceSchedule item = (MaintenanceSchedule) rows.get(position);

        // The schedule's id is shown as the row number. The status text and its colour both come
        // from the schedule.
        holder.numberText.setText(String.valueOf(item.id));
        holder.firstLabelText.setText(item.vehicle.name);
        holder.secondLabelText.setText(item.task.name);
        holder.summaryText.setText(item.getStatusText());
        holder.summaryText.setTextColor(item.getStatusColor(context));
        holder.rateText.setText(item.getUnitText());
        holder.detailText.setText(item.getLastText());
        holder.amountText.setText(item.getCurrentText());
        holder.extraText.setText(item.getNextDueText());

        // Ask for the next page once the last row is shown
        if (!complete && position==rows.size()-1)
            loadMoreListener.onLoadMore(position);
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_maintenance_row, parent, false);
        return new RowViewHolder(view);
    }

    /**
     * Replaces the list rather than appending, so earlier rows stay only if the new list includes
     * them. notifyDataSetChanged rebinds every row, which runs the last-row check again.
     */
    public void setRows(ArrayList items, boolean complete) {
        this.rows = items;
        this.complete = complete;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        bindRow(holder, position);
    }

    public MaintenanceSchedule getRow(int position) {
        return (MaintenanceSchedule) rows.get(position);
    }

    class RowViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView numberText, firstLabelText, secondLabelText,
                summaryText, rateText, detailText,
                amountText, extraText;

        public RowViewHolder(View root) {
            super(root);
            this.root = root;
            numberText = root.findViewById(R.id.number_text);
            firstLabelText = this.root.findViewById(R.id.first_label_text);
            secondLabelText = this.root.findViewById(R.id.second_label_text);
            summaryText = this.root.findViewById(R.id.summary_text);
            rateText = this.root.findViewById(R.id.rate_text);
            detailText = this.root.findViewById(R.id.detail_text);
            amountText = this.root.findViewById(R.id.amount_text);
            extraText = this.root.findViewById(R.id.extra_text);
        }
    }
}
