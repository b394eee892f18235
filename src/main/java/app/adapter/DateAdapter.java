/*
 * Displays a list of timestamps as rows, each with a date line, an optional seconds line and a
 * check mark. The timestamps, selected flags and ids are parallel lists read at the same position.
 * The formatter turns each timestamp into text. Selection state lives in the selected list, which
 * setSelected writes only while the adapter is selectable. The setters and updateData change
 * fields without requesting a redraw.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;
import app.data.SelectionPanel;

public class DateAdapter extends RecyclerView.Adapter<DateAdapter.DateViewHolder> {

    /**
     * Raw lists: timestamps must hold Long values, because the (long) cast unboxes a Long and an
     * Integer element would throw ClassCastException. ids must hold Integer values for the same
     * reason.
     */
    private ArrayList timestamps, ids;
    private ArrayList selected;
    private boolean selectable, showSeconds;
    private final SelectionPanel.NameResolver formatter;

    /**
     * Seconds stay hidden until setShowSeconds(true).
     */
    public DateAdapter(ArrayList timestamps, ArrayList selected, ArrayList ids, boolean selectable, SelectionPanel.NameResolver formatter){
        this.timestamps = timestamps;
        this.selected = selected;
        this.ids = ids;
        this.selectable = selectable;
        this.showSeconds = false;
        this.formatter = formatter;
    }

    public long getTimestamp(int position) {
        return (long) timestamps.get(position);
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_selection_item, parent, false);
        return new DateViewHolder(view);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSelected(int position, boolean value) {
        if (this.selectable)
            selected.set(position, value);
    }

    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
    }

    /**
     * Replaces all three lists together so they stay aligned by position. No redraw is requested
     * here.
     */
    public void updateData(ArrayList timestamps, ArrayList selected, ArrayList ids) {
        this.timestamps = timestamps;
        this.selected = selected;
        this.ids = ids;
    }

    @Override
    public int getItemCount() {
        return timestamps != null ? timestamps.size() : 0;
    }

    @Override
    public void onBindViewHolder(DateViewHolder holder, int position) {
        bindDate(holder, position);
    }

    public void bindDate(DateViewHolder holder, int position) {
        holder.dateText.setText(formatter.resolveName((long) timestamps.get(position), false));
        if (showSeconds)
            holder.secondsText.setText(formatter.resolveName((long) timestamps.get(position), true));
        holder.secondsText.setVisibility(showSeconds ? View.VISIBLE : View.GONE);
        // The mark is reset on every bind because holders are reused, so a recycled row cannot
        // keep an earlier row's mark. INVISIBLE keeps its space, while the seconds line uses GONE
        // and collapses.
        holder.checkBox.setVisibility(View.INVISIBLE);
        // A null list, a null entry or a non-selectable adapter all leave the mark hidden.
        if (selectable && selected != null && selected.get(position) != null && (Boolean) selected.get(position)) {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
    }

    public int getId(int position) {
        // Returns -1 when ids is null or the position is out of range, e.g. position 5 in a
        // three-item list.
        if (ids != null && position >= 0 && position < ids.size())
            return (int) ids.get(position);
        return -1;
    }

    public class DateViewHolder extends RecyclerView.ViewHolder  {
        View root;
        TextView dateText, secondsText;
        ImageView checkBox;

        public DateViewHolder(View root) {
            super(root);
            this.root = root;
            dateText = (TextView) root.findViewById(R.id.date_item_text);
            secondsText = (TextView) root.findViewById(R.id.sub_text);
            checkBox = (ImageView) root.findViewById(R.id.checkbox);
        }
    }
}
