/*
 * Shows Bill rows in item_fare_detail layouts with name, description, rupee price and discount. A
 * CartSummaryAdapter instance runs in cart mode, where each row shows either a status icon or the
 * action button, depending on showIcon. Outside cart mode, the action button is set up as an
 * add-to-cart button when the holder is created. showIcon can be changed later and applies on the
 * next bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.List;

import app.R;
import app.core.UiHelper;
import app.data.Bill;

public class PriceAdapter extends RecyclerView.Adapter {
    
    private final List items;
    private final Context context;
    private final boolean cartMode;
    private boolean showIcon;

    public PriceAdapter(Context context, List items, boolean showIcon) {
        this.context = context;
        this.items = items;
        this.showIcon = showIcon;
        // Decided once from the runtime class, so a CartSummaryAdapter turns on cart mode without
        // any flag.
        cartMode = this instanceof CartSummaryAdapter;
    }

    public boolean getShowIcon() {
        return showIcon;
    }

    public void bindItem(PriceHolder holder, int position) {
        Bill item = (Bill) items.get(position);
        if (cartMode) {
            if (showIcon) {
                // An unselected bill gets the cross; a selected one gets the cash icon when it is
                // paid in cash and the location pin otherwise.
                int id = item.selected ? (item.cash ? R.drawable.ic_cash : R.drawable.ic_location_pin) : R.drawable.ic_cross;
                holder.iconView.setImageDrawable(UiHelper.getDrawableById(context, id));
                holder.iconView.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
            } else {
                holder.iconView.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);
            }
        }
        holder.nameView.setText(item.name);
        holder.descriptionView.setText(item.description);
        // Formats with two decimals behind a rupee sign in the default locale, e.g. 120.5 becomes
        // ₹120.50.
        holder.priceView.setText(String.format("₹%.2f", item.price));
        // Only a positive discount is shown. Zero or a negative value clears the label and shows
        // the no-discount text, which also resets recycled rows.
        if (item.discount > 0) {
            holder.discountLabel.setText(R.string.word_discount);
            holder.discountPriceView.setText(String.format("₹%.2f", item.discount));
        } else {
            holder.discountLabel.setText("");
            holder.discountPriceView.setText(R.string.no_discount);
        }
    }

    @Override
    public PriceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fare_detail, parent, false);
        return new PriceHolder(view);
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PriceHolder) holder, position);
    }

    

    public class PriceHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView nameView;
        public final TextView descriptionView;
        public final TextView priceView;
        public final TextView discountLabel;
        public final TextView discountPriceView;
        public final ImageView iconView;
        public final ExtendedFloatingActionButton actionButton;

        public PriceHolder(View itemView) {
            super(itemView);
            root = itemView;
            nameView = itemView.findViewById(R.id.name);
            descriptionView = itemView.findViewById(R.id.description);
            priceView = itemView.findViewById(R.id.price);
            discountLabel = itemView.findViewById(R.id.discountLabel);
            discountPriceView = itemView.findViewById(R.id.discountPrice);
            iconView = itemView.findViewById(R.id.icon);
            actionButton = itemView.findViewById(R.id.actionButton);
            // Holders read the outer adapter's cartMode, so outside cart mode the button is
            // labelled once here and bindItem never changes it.
            if (!cartMode) {
                actionButton.setIcon(UiHelper.getDrawableById(context, R.drawable.part_cart));
                actionButton.setText(context.getString(R.string.add_to_cart));
            }
        }
    }

}
