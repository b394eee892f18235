/*
 * Shows a pageable list of PlaceInfo alert records in a RecyclerView, one row per item with a
 * formatted date, a description built from the item's event code and extras, and a fixed title
 * string. Binding the last row asks the LoadMoreListener for more data unless setLoading(true) is
 * in effect. The caller then appends rows with addItems or replaces the list with setItems, and
 * clears the flag. The items list is held by reference from the constructor or setItems, so
 * changes made to it elsewhere need a notify call before they show.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.TrackerConstants;
import app.core.TrackerUtils;
import app.data.PlaceInfo;
import app.listener.LoadMoreListener;

import java.util.ArrayList;

import org.json.JSONException;

public class AlertAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;
    private final LoadMoreListener listener;
    /**
     * True while a page is being fetched. Only setLoading changes it, and while it is true,
     * binding the last row does not call onLoadMore again.
     */
    private boolean loading;

    /**
     * Builds the row text as the item's label, a space, then a phrase chosen by item.timestamp.
     * That field both looks up the base name in TrackerConstants.eventNames and picks the branch
     * that appends extras. A JSONException from a missing or mistyped extra is logged and the text
     * built so far is returned, so a bad extra drops only that suffix.
     */
    private String getDescription(PlaceInfo item) {
        String typeString = (String) TrackerConstants.eventNames.get(item.timestamp);

        try {
            String task;
            if (item.timestamp == 262144) {
                typeString = typeString + String.valueOf(item.latitude) + "km/h";
            } else if (item.timestamp == 4096 || item.timestamp == 8192) {
                typeString = typeString + " " + item.extras.getString("fence_name");
            } else if (item.timestamp == 16384) {
                // Millisecond durations become whole hours by integer division, so a stay_time of
                // 5400000 shows as 1hour(s) and anything under 3600000 shows as 0.
                typeString = typeString + " " + item.extras.getString("fence_name") + " for " + String.valueOf(item.extras.getInt("stay_time") / 3600000) + "hour(s)";
            } else if (item.timestamp == 256) {
                typeString = typeString + " for " + String.valueOf(item.extras.getInt("stay_time") / 3600000) + "hour(s)";
            } else if (item.timestamp == 32768 || item.timestamp == 65536 || item.timestamp == 131072 || item.timestamp == 32) {
                typeString = typeString + " for " + String.valueOf(item.extras.getInt("status_time") / 3600000) + "hour(s)";
            } else if (item.timestamp == 67108864) {

                int unit = item.extras.getInt("unit");

                long remaining = item.extras.getLong("rem");
                task = item.extras.getString("task").toLowerCase();

                if (remaining >= 0) {
                    // This branch drops the event name and starts the sentence from the
                    // lower-cased task.
                    typeString = task + " is due after ";
                } else {
                    typeString = task + " was due before ";
                    // A negative value means the due point is already past; negating it keeps the
                    // shown amount positive, e.g. -172800000 with unit 2 reads "was due before 2
                    // days".
                    remaining = -remaining;
                }

                // Any unit other than 1 to 3 leaves the sentence with no amount after "due after "
                // or "due before ".
                if (unit == 1) {
                    typeString = typeString + String.valueOf((remaining / 1000)) + "km";
                } else if (unit == 2) {
                    typeString = typeString + String.valueOf((remaining / 86400000)) + " days";
                } else if (unit == 3) {
                    typeString = typeString + String.valueOf((remaining / 3600000)) + " hours of working";
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }



        return item.label + " " + typeString;
    }

    public void bindItem(final AlertViewHolder holder, int position) {
        PlaceInfo item = (PlaceInfo) items.get(position);
        holder.titleView.setText(TrackerUtils.formatDateTime(item.duration));
        holder.descriptionView.setText(getDescription(item));
        holder.timeView.setText(R.string.title_activity_alerts);

        // The request fires as the final row is bound, so the caller must call setLoading(true)
        // before that row can be bound again, or onLoadMore repeats for the same position.
        if (listener != null && !loading && position == items.size() - 1) {
            listener.onLoadMore(position);
        }
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_alert, parent, false);
        return new AlertViewHolder(view);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Replaces the list by reference and redraws every row, unlike addItems, which only announces
     * the appended range.
     */
    public void setItems(ArrayList newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list, which the constructor and setItems accept, shows as empty.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AlertViewHolder) holder, position);
    }

    /**
     * items must already be non-null here, since addAll is called on it directly.
     */
    public void addItems(ArrayList newItems) {
        items.addAll(newItems);
        // With 10 existing rows and 3 added, position is 10.
        int position = items.size() - newItems.size();
        notifyItemRangeInserted(position, newItems.size());
    }

    public PlaceInfo getItem(int position) {
        return (PlaceInfo) items.get(position);
    }

    /**
     * Caches the row's views once per inflated layout so each bind only sets text.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView titleView;
        TextView descriptionView;
        TextView timeView;

        public AlertViewHolder(View itemView) {
            super(itemView);
            root = itemView;

            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            timeView = itemView.findViewById(R.id.time);
        }
    }

    public AlertAdapter(Context context, ArrayList items, LoadMoreListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }
}
