/*
 * Shows a list of DeviceItem rows that switch between two modes. Normal mode shows an action
 * button, and selection mode shows a check image that reflects each item's selected flag. The mode
 * is a single flag shared by all rows, set through setSelectionMode and read back with
 * isSelectionMode.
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
import app.core.TrackerUtils;
import app.data.DeviceItem;

public class EditableAdapter extends RecyclerView.Adapter<EditableAdapter.EditableViewHolder> {

    private final Context context;
    /**
     * Held as given, so changes made to this list elsewhere appear after a redraw. Elements must
     * be DeviceItem.
     */
    private final List items;
    private boolean editing;

    public EditableAdapter(Context context, List items){
        this.context = context;
        this.items = items;
    }

    public void bindItem(EditableViewHolder holder, int position) {
        DeviceItem item = (DeviceItem) items.get(position);

        // Both branches set the visibility of both views because holders are reused across modes.
        // In selection mode the check icon shows on or off from item.selected.
        if (editing) {
            int resId = item.selected ? R.drawable.recharge_check_on : R.drawable.recharge_check_off;
            holder.iconImage.setImageDrawable(TrackerUtils.getDrawableById(context, resId));
            holder.iconImage.setVisibility(View.VISIBLE);
            holder.actionButton.setVisibility(View.GONE);
        } else {
            holder.iconImage.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
        }

        holder.titleText.setText(item.title);
        holder.firstText.setText(item.firstLine);
        holder.secondText.setText(item.secondLine);
        holder.valueText.setText(item.value);
    }

    @Override
    public EditableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge_device, parent, false);
        return new EditableViewHolder(view);
    }

    /**
     * Only stores the flag. Rows already on screen keep their old mode until they are rebound.
     */
    public void setSelectionMode(boolean editing){
        this.editing = editing;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(EditableViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public boolean isSelectionMode() {
        return this.editing;
    }

    public class EditableViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView titleText, firstText, secondText, valueText;
        public final ImageView iconImage;
        public final ExtendedFloatingActionButton actionButton;

        /**
         * Views are found once per holder. The toggle view must be an ExtendedFloatingActionButton
         * in the layout, or the cast fails.
         */
        public EditableViewHolder(View root) {
            super(root);
            this.root = root;
            this.titleText = (TextView) root.findViewById(R.id.title_text);
            this.firstText = (TextView) root.findViewById(R.id.first_text);
            this.secondText = (TextView) root.findViewById(R.id.second_text);
            this.valueText = (TextView) root.findViewById(R.id.value_text);
            this.iconImage = (ImageView) root.findViewById(R.id.check_image);
            this.actionButton = (ExtendedFloatingActionButton) root.findViewById(R.id.toggle);
        }
    }
}
