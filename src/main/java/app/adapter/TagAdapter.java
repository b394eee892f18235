/*
 * Shows ItemGroup rows with a label, edit and delete buttons gated by TrackerState flags, and a
 * details line listing the group's messages for at most one selected row. Clicks on the row, the
 * edit button and the delete button all go to one shared OnClickListener. Each view carries its
 * position as a tag so the listener can tell rows apart. toggleSelection moves the expanded row
 * and redraws, setItems replaces the list and paging flag, and binding the last row asks the
 * LoadMoreListener for more.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.core.CodedMessage;
import app.core.ItemGroup;
import app.core.TrackerState;
import app.listener.LoadMoreListener;

import java.util.ArrayList;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder>  {

    /**
     * A non-static inner class, so its click handlers can reach the adapter's clickListener field.
     */
    class TagViewHolder extends RecyclerView.ViewHolder {
        View itemView, editButton, deleteButton ;
        TextView titleView, detailsView;
        public TagViewHolder(View view) {
            super(view);
            itemView = view ;
            // Each handler reads clickListener when clicked, not when built, so a listener set
            // after rows exist is still used. A click before setOnItemClickListener is called
            // throws NullPointerException.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(view);
                }
            });
            titleView = (TextView)itemView.findViewById(R.id.textTitle);
            editButton = itemView.findViewById(R.id.buttonEdit);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(view);
                }
            });
            deleteButton = itemView.findViewById(R.id.buttonDelete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(view);
                }
            });
            detailsView = (TextView) itemView.findViewById(R.id.textDetails);
        }
    }
    private final Context context ;
    private ArrayList items ;
    private boolean allLoaded ;
    private View.OnClickListener clickListener ;
    private final TrackerState featureFlags ;
    /**
     * -1 means no row is expanded.
     */
    private int selectedPosition = -1 ;
    private final LoadMoreListener loadMoreListener ;

    public TagAdapter(Context context, ArrayList items, boolean loaded, LoadMoreListener loadMoreListener) {
        this.context = context ;
        featureFlags = TrackerState.getInstance();
        this.items = items;
        this.allLoaded = loaded ;
        this.loadMoreListener = loadMoreListener ;
    }

    public ItemGroup getItem(int position) {
        return (ItemGroup)items.get(position) ;
    }

    public void bindItem(TagViewHolder holder, int position) {
        ItemGroup group = (ItemGroup)items.get(position);
        // The row's own tag is the plain tag, so a listener reads it with getTag() on the row
        // view.
        holder.itemView.setTag(Integer.valueOf(position));
        holder.titleView.setText(group.label);
        // Stored under the key R.id.buttonEdit, so a listener must call getTag(R.id.buttonEdit);
        // plain getTag() on the button does not return this value.
        holder.editButton.setTag(R.id.buttonEdit, Integer.valueOf(position));
        // The edit and delete buttons are hidden when the matching TrackerState flag is absent.
        if(!featureFlags.hasFlag(151)) holder.editButton.setVisibility(View.GONE);
        holder.deleteButton.setTag(R.id.buttonDelete, Integer.valueOf(position));
        if(!featureFlags.hasFlag(152)) holder.deleteButton.setVisibility(View.GONE);
        // Starts as GONE so a reused row collapses unless it is the selected row and its group has
        // a non-null list.
        int visibility = View.GONE ;
        if(position == selectedPosition) {
            if(group.items != null) {
                StringBuilder sb = new StringBuilder();
                // Joins the messages with comma and space, so "A", "B" and "C" give "A, B, C". An
                // empty list gives blank text but the line still shows.
                for(int i = 0 ; i < group.items.size() ; i++) {
                    if(i > 0) sb.append(", ");
                    sb.append(((CodedMessage)group.items.get(i)).message);
                }
                holder.detailsView.setText(sb.toString());
                visibility = View.VISIBLE ;
            }
        }
        holder.detailsView.setVisibility(visibility);
        // Ask for the next page once the last row is shown
        if(!allLoaded && position == items.size() - 1) {
            // Fires on each bind of the last row until setItems passes allLoaded as true or the
            // list grows.
            loadMoreListener.onLoadMore(position);
        }
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tag_row_item, parent, false);
        return new TagViewHolder(view);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener ;
    }

    /**
     * Out-of-range positions are ignored. With selection at 2, toggleSelection(2) clears it to -1
     * and toggleSelection(5) moves it to 5. The full redraw collapses the previously expanded row,
     * so at most one row is expanded.
     */
    public void toggleSelection(int pos) {
        if (pos < 0 || pos >= items.size()) return;

        selectedPosition = (selectedPosition == pos) ? -1 : pos; // Toggle selection
        notifyDataSetChanged(); // Notify changes
    }

    /**
     * selectedPosition is not reset here, so the same index stays expanded in the new list if it
     * is still in range.
     */
    public void setItems(ArrayList items, boolean allLoaded) {
        this.items = items ;
        this.allLoaded = allLoaded ;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
