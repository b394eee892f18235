/*
 * Shows MapItem sections, each with a title, an icon and its own horizontal RecyclerView backed by
 * a TextPairAdapter over the section's items. An inner adapter is created once per holder and
 * reused when that holder is rebound to another section.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.data.MapItem;

public class NestedListAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList items;

    public NestedListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NestedListHolder) holder, position);
    }

    public void bindItem(NestedListHolder holder, int position) {
        MapItem item = (MapItem) items.get(position);
        holder.title.setText(item.title);
        holder.icon.setImageDrawable(item.icon);
        // A recycled holder already owns an inner adapter, so it is handed the new section's list
        // and refreshed instead of being rebuilt. Only a fresh holder gets a layout manager and an
        // adapter.
        if (holder.list.getAdapter() == null) {
            holder.list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            holder.list.setAdapter(new TextPairAdapter(context, item.items));
        } else {
            TextPairAdapter adapter = (TextPairAdapter) holder.list.getAdapter();
            adapter.setItems(item.items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public NestedListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_nested_horizontal, parent, false);
        return new NestedListHolder(view);
    }

    /**
     * Only swaps the reference; no change notification is sent, so rows update on their next bind.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }


    public class NestedListHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        RecyclerView list;

        public NestedListHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            list = itemView.findViewById(R.id.list);
        }
    }
}
