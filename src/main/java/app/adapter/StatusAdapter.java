/*
 * Renders a list of Transaction records as payment status rows, with a badge colored by the status
 * text and the amount shown in rupees to two decimals. onCreateViewHolder inflates a row, its
 * holder caches the child views, and onBindViewHolder passes each position to bindItem. There is
 * no paging and no way to replace the list; the list reference is fixed at construction.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import app.R;
import app.data.Transaction;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {

    public class StatusViewHolder extends RecyclerView.ViewHolder {
        public final View itemView ;
        public final MaterialTextView statusBadge;
        public final TextView nameView;
        public final TextView amountView;
        public final TextView dateView;
        public final TextView referenceView;

        public StatusViewHolder(View view) {
            super(view);
            this.itemView = view ;
            this.statusBadge = view.findViewById(R.id.status_badge);
            this.nameView = view.findViewById(R.id.status_name);
            this.amountView = view.findViewById(R.id.status_amount);
            this.dateView = view.findViewById(R.id.status_datetime);
            this.referenceView = view.findViewById(R.id.status_reference);
        }
    }
    private final Context context;
    /**
     * Held by reference and never replaced, so the caller owns the contents and must notify this
     * adapter after changing them.
     */
    private final List items;

    public StatusAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    public void bindItem(StatusViewHolder holder, int position) {
        Transaction item = (Transaction)this.items.get(position);
        int color;
        // Java's switch on a String compares with equals and is case sensitive, so "completed"
        // falls through to black. A null status throws NullPointerException before any case is
        // tried.
        switch (item.status) {
            case "Completed":
                color = this.context.getResources().getColor(R.color.color_success);
                break;
            case "Pending":
            // Pending and Processing share the pending color; only the badge text tells them
            // apart.
            case "Processing":
                color = this.context.getResources().getColor(R.color.color_pending);
                break;
            case "Failed":
                color = this.context.getResources().getColor(R.color.color_error);
                break;
            default:
                color = Color.BLACK;
                break;
        }

        holder.statusBadge.setText(item.status);
        holder.statusBadge.setTextColor(color);
        holder.nameView.setText(item.name);
        // String.format uses the default locale, so the decimal separator can be a comma. The
        // amount 1234.5 gives "₹1234.50" with no digit grouping. %.2f requires amount to be a
        // float, double or BigDecimal.
        holder.amountView.setText(String.format("₹%.2f", item.amount));
        // The date text is shown exactly as stored, with no formatting here.
        holder.dateView.setText(item.date);
        holder.referenceView.setText(item.reference);
    }


    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_status_item, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
