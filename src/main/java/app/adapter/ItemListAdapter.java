/*
 * Lists DeviceInfo entries with time, name and code, and uses each item's active flag as its seen
 * state. Unseen rows get a highlight colour and seen rows a white background. collectUnseenIds and
 * markSeen set that flag on the shared items and then redraw.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.core.TrackerUtils;
import app.data.DeviceInfo;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {

    private final Context context;
    private final ArrayList items;

    public ItemListAdapter(Context context, ArrayList items){
        this.context = context;
        this.items = items;
    }

    /**
     * Gathers the ids of all unseen items and marks them seen in the same pass, so a second call
     * returns an empty list. It returns null only when items is null, and it redraws every row
     * afterwards.
     */
    public ArrayList collectUnseenIds() {
        if (items == null)
            return null;
        ArrayList ids = new ArrayList();
        // Elements are read as DeviceInfo. Any other element type throws ClassCastException.
        for (DeviceInfo item : (ArrayList<DeviceInfo>) items) {
            if (!item.active) {
                ids.add(item.id);
                item.active = true;
            }
        }
        notifyDataSetChanged();
        return ids;
    }

    /**
     * Marks one item seen and redraws just that row. The position must be inside the list.
     */
    public void markSeen(int position) {
        DeviceInfo item = (DeviceInfo) items.get(position);
        item.active = true;
        notifyItemChanged(position);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        DeviceInfo item = (DeviceInfo) items.get(position);

        holder.timeText.setText(TrackerUtils.formatDateTime(item.timestamp));
        holder.titleText.setText(item.name);
        holder.subtitleText.setText(item.code);
        // active true gives white. False uses the unseen_message_highlight colour.
        holder.highlight.setBackgroundColor(item.active ? Color.WHITE : context.getResources().getColor(R.color.unseen_message_highlight));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_message, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public DeviceInfo getItem(int position) {
        return (DeviceInfo) items.get(position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView titleText, subtitleText, timeText;
        View highlight;

        public ItemViewHolder(View root) {
            super(root);
            this.root = root;
            highlight = root.findViewById(R.id.highlight);
            timeText = root.findViewById(R.id.time_text);
            titleText = root.findViewById(R.id.reading_title_text);
            subtitleText = root.findViewById(R.id.subtitle_text);
        }
    }
}
