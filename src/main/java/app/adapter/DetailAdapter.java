/*
 * Shows Driver records in item_detail rows with six text fields, and drives paging. Binding the
 * last row while more data remains asks the LoadMoreListener for the next page. setItems replaces
 * the list and the allLoaded flag together and refreshes every row.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.data.Driver;
import app.listener.LoadMoreListener;

public class DetailAdapter extends RecyclerView.Adapter {

    private final LoadMoreListener loadMoreListener;

    private ArrayList items;

    private boolean allLoaded;

    public DetailAdapter(ArrayList items, boolean allLoaded, LoadMoreListener loadMoreListener) {
        this.items = items;
        this.allLoaded = allLoaded;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Driver getItem(int i) {
        // Casts the raw list entry, so a non-Driver element throws ClassCastException.
        return (Driver) items.get(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DetailHolder) holder, position);
    }

    public void bindItem(DetailHolder holder, int position) {
        Driver item = (Driver) items.get(position);
        holder.nameView.setText(item.fleetId);
        holder.valueView.setText(item.displayName);
        holder.unitView.setText(item.mobile);
        holder.detailView.setText(item.licenseNumber);
        holder.extraView.setText(item.joinDate);
        holder.noteView.setText(item.leaveDate);
        // Paging trigger: with 20 items and allLoaded false, binding position 19 calls
        // onLoadMore(19). It fires again each time the last row is rebound, until setItems passes
        // allLoaded as true.
        if (!allLoaded && position == items.size() - 1) {
            loadMoreListener.onLoadMore(position);
        }
    }

    @Override
    public DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_detail, parent, false);
        return new DetailHolder(view);
    }

    /**
     * Replaces the list and the paging flag together, then rebinds all rows so a newly appended
     * page appears.
     */
    public void setItems(ArrayList items, boolean allLoaded) {
        this.items = items;
        this.allLoaded = allLoaded;
        notifyDataSetChanged();
    }

    /**
     * Looks up the six TextViews once per inflated row so that binding does not search the view
     * tree again.
     */
    class DetailHolder extends RecyclerView.ViewHolder {

        View root;
        TextView nameView;
        TextView valueView;
        TextView unitView;
        TextView detailView;
        TextView extraView;
        TextView noteView;

        public DetailHolder(View itemView) {
            super(itemView);
            root = itemView;
            nameView = root.findViewById(R.id.name);
            valueView = root.findViewById(R.id.value);
            unitView = root.findViewById(R.id.unit);
            detailView = root.findViewById(R.id.detail);
            extraView = root.findViewById(R.id.extra);
            noteView = root.findViewById(R.id.note);
        }
    }
}
