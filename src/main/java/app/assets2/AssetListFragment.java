/*
 * Lists the devices held in the shared TrackerState, one row per device showing its name and
 * creation date. AssetAdapter takes the device list when it is built, and each row looks up its
 * entry in the tracker state by the id stored at that position.
 */
package app.assets2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.gps.R;

import java.util.ArrayList;

import app.core.ServerApi;
import app.core.TrackerState;

import app.data.Booking;

public class AssetListFragment extends Fragment {

    /**
     * Items are device ids; a row's text comes from the tracker state's entry for that id, not
     * from the list itself.
     */
    private static class AssetAdapter extends RecyclerView.Adapter {

        private static class AssetViewHolder extends RecyclerView.ViewHolder {
            TextView dateView;
            View view;
            TextView titleView;

            public AssetViewHolder(View view) {
                super(view);
                this.view = view;
                titleView = view.findViewById(R.id.schedule_title);
                dateView = view.findViewById(R.id.schedule_date);
            }
        }

        private final TrackerState store;
        private final ArrayList items;

        AssetAdapter() {
            this.store = TrackerState.getInstance();
            this.items = this.store.getDeviceList();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_asset, parent, false);
            return new AssetViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null device list shows zero rows instead of failing.
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindAsset((AssetViewHolder) holder, position);
        }

        public void bindAsset(AssetViewHolder assetViewHolder, int n) {
            // The item is cast to Integer and used as the key for getEntry.
            Booking booking = store.getEntry((Integer) items.get(n));
            assetViewHolder.titleView.setText(booking.name);
            // A createdAt of zero or less shows placeholder dashes instead of a formatted date.
            assetViewHolder.dateView.setText(booking.createdAt > 0L ? ServerApi.formatDate(booking.createdAt) : "-- -- ----");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assets, container, false);
        RecyclerView assetList = view.findViewById(R.id.asset_list);
        assetList.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        // Each view gets its own adapter, with the items of the tracker state at that point.
        assetList.setAdapter(new AssetAdapter());
        return view;
    }
}
