package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.core.TrackerState;
import app.data.Booking;
import app.data.Category;
import app.listener.LoadMoreListener;

/**
 * Lists Category rows. Tapping a row, its select button or its remove button all go to the one
 * listener given to setClickListener. That listener tells them apart by the view and the position
 * stored in its tag.
 */
public class SelectionAdapter extends RecyclerView.Adapter {

    private final LoadMoreListener loadMoreListener;
    private final Context context;
    private final TrackerState dataStore;
    private ArrayList items;
    private boolean allLoaded;
    private View.OnClickListener clickListener;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public SelectionAdapter(Context context, ArrayList items,
                            boolean allLoaded, LoadMoreListener loadMoreListener) {
        this.context = context;
        this.dataStore = TrackerState.getInstance();
        this.items = items;
        this.allLoaded = allLoaded;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Category getItem(int i) {
        return (Category) items.get(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectionHolder) holder, position);
    }

    public void bindItem(SelectionHolder holder, int position) {
        Category item = (Category) items.get(position);
        // The row and the select button carry their position as a tag, so the shared click
        // listener can find the Category that was tapped.
        holder.root.setTag(position);
        holder.titleView.setText(item.title);
        holder.checkView.setTag(R.id.selectBtn, position);
        // These buttons are only hidden here and never made visible again, so a recycled row keeps
        // whatever visibility it had before.
        if (!dataStore.hasFlag(334)) {
            holder.checkView.setVisibility(View.GONE);
        }
        holder.removeView.setTag(R.id.removeBtn, position);
        if (!dataStore.hasFlag(335)) {
            holder.removeView.setVisibility(View.GONE);
        }

        // The detail line shows only on the selected row whose Category has a non-null item list.
        // Each entry is an Integer id looked up in the store, and their names are joined
        // with ", ", e.g. "A, B".
        int visibility = View.GONE;
        if (position == selectedPosition && item.items != null) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < item.items.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                int id = (Integer) item.items.get(i);
                Booking asset = dataStore.getEntry(id);
                builder.append(asset.name);
            }
            holder.detailView.setText(builder.toString());
            visibility = View.VISIBLE;
        }
        holder.detailView.setVisibility(visibility);
        // Binding the last row while more pages remain asks for the next page. This fires on every
        // bind of that row, so the listener must tolerate repeated calls.
        if (!allLoaded && position == items.size() - 1) {
            loadMoreListener.onLoadMore(position);
        }
    }

    @Override
    public SelectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selectable, parent, false);
        return new SelectionHolder(view);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Replaces the list and the loaded flag, then redraws every row.
     */
    public void setItems(ArrayList items, boolean allLoaded) {
        this.items = items;
        this.allLoaded = allLoaded;
        notifyDataSetChanged();
    }


    class SelectionHolder extends RecyclerView.ViewHolder {
        View root;
        TextView detailView;
        TextView titleView;
        View checkView, removeView;

        public SelectionHolder(View itemView) {
            super(itemView);
            root = itemView;
            root.setOnClickListener(view -> onRootClick(view));
            titleView = root.findViewById(R.id.title);
            checkView = root.findViewById(R.id.selectBtn);
            checkView.setOnClickListener(this::onCheckClick);
            removeView = root.findViewById(R.id.removeBtn);
            removeView.setOnClickListener(this::onRemoveClick);
            detailView = root.findViewById(R.id.detail);
        }

        /**
         * setClickListener must be called before the first click, or this call throws a
         * NullPointerException.
         */
        private void onRootClick(View v) {
            // The tapped row becomes the selected one, which shows the detail line.
            selectedPosition = getAdapterPosition();
            notifyDataSetChanged();
            clickListener.onClick(v);
        }

        private void onCheckClick(View v) {
            clickListener.onClick(v);
        }

        private void onRemoveClick(View v) {
            clickListener.onClick(v);
        }
    }

}
