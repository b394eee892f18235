/*
 * Binds a list of Booking ids to button_icon rows, looking each id up in the shared TrackerState.
 * Rows can be tinted by the booking's session status and can show an icon when checked. Both
 * features are toggled by flags that take effect on the next bind. Callers read ids and extras
 * back by position and replace all three lists together through setData.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.core.TrackerState;
import app.core.UiHelper;
import app.data.Booking;

/**
 * Each row shows the name of the Booking whose id is at that position. checkedStates and
 * extras are read at the same index, so they must line up with ids.
 */
public class CheckableAdapter extends RecyclerView.Adapter {

    private final Context context;
    private TrackerState dataStore;
    private ArrayList checkedStates;
    private ArrayList ids, extras;
    private boolean checkable, colored;

    public CheckableAdapter(Context context, ArrayList ids, ArrayList checkedStates,
                            ArrayList extras, boolean checkable, boolean colored) {
        this.context = context;
        this.ids = ids;
        this.checkedStates = checkedStates;
        this.extras = extras;
        this.checkable = checkable;
        this.colored = colored;
        // Fetched once at construction; every bind resolves ids against this instance.
        this.dataStore = TrackerState.getInstance();
    }

    public int getEntryId(int position) {
        // Unboxes the Integer at this position; unlike getExtra, an out-of-range position throws.
        return (int) ids.get(position);
    }

    /**
     * Returns -1 when extras is null or the position is outside it, e.g. position 3 on a
     * two-element list gives -1.
     */
    public int getExtra(int position) {
        int value = -1;
        if (extras != null && position >= 0 && position < extras.size()) {
            value = (int) extras.get(position);
        }
        return value;
    }

    public class CheckableHolder extends RecyclerView.ViewHolder {
        View root;
        TextView label;
        ImageView icon;

        public CheckableHolder(View itemView) {
            super(itemView);
            root = itemView;
            label = root.findViewById(R.id.label);
            icon = root.findViewById(R.id.icon);
        }
    }

    @Override
    public int getItemCount() {
        return ids != null ? ids.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CheckableHolder) holder, position);
    }

    public void bindItem(CheckableHolder holder, int position) {
        // The name and status are read from the store at bind time, so a row shows whatever the
        // store holds when it is bound.
        Booking item = dataStore.getEntry((int) ids.get(position));
        holder.label.setText(item.name);
        if (colored) {
            holder.label.setTextColor(UiHelper.getStatusColor(context, item.session.status));
        }
        // The icon is reset to GONE first because holders are recycled and may still show an
        // earlier row's check.
        holder.icon.setVisibility(View.GONE);
        if (checkable && checkedStates != null &&
                (boolean) checkedStates.get(position)) {
            holder.icon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public CheckableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_icon, parent, false);
        return new CheckableHolder(view);
    }

    public void setColored(boolean colored) {
        this.colored = colored;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }


    public void setChecked(int position, boolean checked) {
        if (checkable) {
            // Ignored while checkable is false; otherwise the stored state changes, and it shows
            // on the next bind of that row.
            checkedStates.set(position, checked);
        }
    }

    /**
     * Swaps all three lists at once so their indexes stay aligned; no change notification is sent
     * here.
     */
    public void setData(ArrayList ids, ArrayList checked, ArrayList extras) {
        this.ids = ids;
        this.checkedStates = checked;
        this.extras = extras;
    }
}
