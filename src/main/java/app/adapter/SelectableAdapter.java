/*
 * Shows a list of devices with distances and lets one row be highlighted as selected. Each element
 * is a Pair. Its first value is a device id looked up in the shared TrackerState, and its second
 * is a Pair whose first value is the distance. selectedPosition tracks the highlighted row, with
 * -1 meaning none, and getSelectedDevice turns it back into a booking.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

import app.R;
import app.core.TrackerState;
import app.data.Booking;

public class SelectableAdapter extends RecyclerView.Adapter<SelectableAdapter.SelectableViewHolder> {

    private final Context context;
    private final TrackerState manager;
    private ArrayList pairs;
    private int selectedPosition;

    public SelectableAdapter(Context context, ArrayList pairs){
        this.context = context;
        this.manager = TrackerState.getInstance();
        this.selectedPosition = -1;
        this.pairs = pairs;
        // A null list is replaced by an empty one, and pairs is never reassigned afterwards, so
        // getItemCount always has a list to measure.
        if (this.pairs==null)
            this.pairs = new ArrayList();
    }

    public void bindItem(SelectableViewHolder holder, int position) {
        Pair temp = (Pair) pairs.get(position);
        Booking item = (Booking) manager.getEntry((int) temp.first);
        Pair item2 = (Pair) temp.second;

        // For example, name "Depot" with distance 12.5 shows "Depot : 12.5 KM".
        holder.distanceText.setText(item.name + " : " + item2.first + " KM");
        // The selected row gets the primary colour with white text. Every other row is reset to
        // white with black text, because holders are reused.
        if (selectedPosition == position) {
            holder.distanceText.setBackgroundColor(context.getResources().getColor(R.color.primaryColor));
            holder.distanceText.setTextColor(Color.WHITE);
        }
        else {
            holder.distanceText.setBackgroundColor(Color.WHITE);
            holder.distanceText.setTextColor(Color.BLACK);
        }
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_distance_card, parent, false);
        return new SelectableViewHolder(view);
    }

    public void selectPosition(int position) {
        // Redraw both the previously selected and the newly selected row
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    @Override
    public int getItemCount() {
        return pairs.size();
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public Booking getSelectedDevice() {
        // Returns null while nothing is selected. Otherwise it returns the booking for the
        // selected row's id, read from the store at call time.
        if (selectedPosition>=0){
            Pair temp = (Pair) pairs.get(selectedPosition);
            return manager.getEntry((int) temp.first);
        }
        return null;
    }

    class SelectableViewHolder extends RecyclerView.ViewHolder {
        TextView distanceText;
        MaterialCardView card;

        public SelectableViewHolder(View root) {
            super(root);
            // The item layout's root view must be a MaterialCardView, or this cast fails.
            this.card = (MaterialCardView) root;
            distanceText = (TextView) root.findViewById(R.id.distance_text);
        }
    }
}
