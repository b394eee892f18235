/*
 * Shows Alert entries as rows with a title, a formatted time, optional detail lines and, for range
 * alerts, start and end times plus a status computed against the current clock. onCreateViewHolder
 * inflates a row, onBindViewHolder hands each position to bindItem, and setItems swaps the list
 * and paging flag and then redraws all rows. The LoadMoreListener is asked for more when the last
 * row binds before all data is loaded. A null list passed to the constructor or setItems becomes
 * an empty list, so getItemCount returns 0 instead of throwing.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.core.CoreApi;
import app.data.Alert;
import app.listener.LoadMoreListener;

import java.util.ArrayList;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
    private final Context context ;
    private ArrayList items ;
    private boolean allLoaded ;
    private final LoadMoreListener loadMoreListener ;

    public ScheduleAdapter(Context context, ArrayList items, boolean loaded, LoadMoreListener loadMoreListener) {
        this.context = context ;
        // Replacing null with an empty list keeps getItemCount and the last-row check in bindItem
        // from dereferencing null.
        if(items != null) this.items = items ;
        else this.items = new ArrayList();
        this.allLoaded = loaded ;
        this.loadMoreListener = loadMoreListener ;
    }

    public void bindItem(ScheduleViewHolder holder, int position) {
        Alert a = (Alert)items.get(position);
        holder.titleView.setText(a.title);
        holder.dateView.setText(CoreApi.formatDateTime(a.time));
        // The container is hidden only when all three fields are null. An empty string counts as
        // present, so the container shows with blank text.
        if(a.detail == null && a.extra == null && a.source == null) {
            holder.detailContainer.setVisibility(View.GONE);
        }
        else {
            // Each child view sets its visibility in both branches, since a reused holder may
            // still show a line hidden or filled for an earlier alert.
            if (a.detail != null) {
                holder.descriptionView.setText(a.detail);
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
            else {
                holder.descriptionView.setVisibility(View.GONE);
            }
            if (a.extra != null) {
                holder.noteView.setText(a.extra);
                holder.noteView.setVisibility(View.VISIBLE);
            }
            else {
                holder.noteView.setVisibility(View.GONE);
            }
            if (a.source != null) {
                holder.extraView.setText(a.source);
                holder.extraView.setVisibility(View.VISIBLE);
            }
            else {
                holder.extraView.setVisibility(View.GONE);
            }
            // Shown explicitly because a reused row may have hidden the container for an alert
            // that had no details.
            holder.detailContainer.setVisibility(View.VISIBLE);
        }
        // Type 2 alerts carry a start and end time
        if(a.type == 2) {
            // The cast depends on every type 2 alert being a RangeAlert instance; any other class
            // throws ClassCastException here.
            Alert.RangeAlert ra = (Alert.RangeAlert)a ;
            holder.startDateView.setText(CoreApi.formatDateTime(ra.startTime));
            holder.endDateView.setText(CoreApi.formatDateTime(ra.endTime));
            holder.startLabel.setVisibility(View.VISIBLE);
            holder.endLabel.setVisibility(View.VISIBLE);
            // The clock is read only while binding, so a row's status changes only when the row is
            // rebound, not as time passes while it is on screen.
            long time = System.currentTimeMillis() ;
            final int color ;
            // EXPIRED is tested first and both bounds count as ONGOING. With start 1000 and end
            // 2000, time 2500 gives EXPIRED, time 500 gives PENDING, and times 1000 and 2000 both
            // give ONGOING.
            if(ra.endTime < time) {
                holder.statusView.setText("EXPIRED");
                color = context.getResources().getColor(R.color.color_error);
            } else if(time < ra.startTime) {
                holder.statusView.setText("PENDING");
                color = context.getResources().getColor(R.color.color_pending);
            }
            else {
                holder.statusView.setText("ONGOING");
                color = context.getResources().getColor(R.color.color_active);
            }
            holder.statusView.setTextColor(color);
            holder.statusView.setVisibility(View.VISIBLE);
        }
        else {
            // Non-range rows hide the labels and status, which a reused holder may still show from
            // an earlier range alert.
            holder.startLabel.setVisibility(View.GONE);
            holder.endLabel.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);
        }
        // Ask for the next page once the last row is shown
        if(!allLoaded && position == items.size() - 1) {
            // Runs on every bind of the last row, so it can fire again when the user scrolls back
            // until setItems passes loaded as true or the list grows.
            loadMoreListener.onLoadMore(position);
        }
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.schedule_message_item, parent, false);
        return new ScheduleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public Alert getItem(int position) {
        return (Alert)items.get(position);
    }

    /**
     * The labels and detail container are plain Views because bindItem only changes their
     * visibility and never their text.
     */
    class ScheduleViewHolder extends RecyclerView.ViewHolder {
        View itemView, detailContainer, startLabel, endLabel ;
        TextView titleView, dateView, descriptionView, statusView, noteView, extraView, startDateView, endDateView;
        public ScheduleViewHolder(View view) {
            super(view);
            itemView = view ;
            titleView = (TextView)itemView.findViewById(R.id.scheduleTitle);
            statusView = (TextView)itemView.findViewById(R.id.scheduleStatus);
            dateView = (TextView) itemView.findViewById(R.id.textDate);
            startLabel = itemView.findViewById(R.id.labelStart);
            startDateView = (TextView) itemView.findViewById(R.id.textStart);
            endLabel = itemView.findViewById(R.id.labelEnd);
            endDateView = (TextView) itemView.findViewById(R.id.textEnd);
            detailContainer = itemView.findViewById(R.id.detailContainer);
            descriptionView = (TextView) itemView.findViewById(R.id.textDescription);
            noteView = (TextView) itemView.findViewById(R.id.textNote);
            extraView = (TextView) itemView.findViewById(R.id.textExtra);
        }
    }
    /**
     * Swaps the list reference and paging flag together, then rebinds all visible rows so the
     * last-row check uses the new size.
     */
    public void setItems(ArrayList items, boolean loaded) {
        if(items == null) this.items = new ArrayList();
        else this.items = items ;
        this.allLoaded = loaded ;
        notifyDataSetChanged();
    }
}
