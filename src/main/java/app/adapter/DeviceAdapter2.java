/*
 * Renders one row per device id and fetches each booking from the shared TrackerState singleton at
 * bind time, rather than holding the bookings itself. A row shows either an inactive panel with a
 * status message or the full detail view. The detail view has an asset icon, a date, the speed,
 * optional status-since and location lines, a horizontal list of state flags and a subscription
 * warning. The flags are rebuilt as MapItem entries on every bind and handed to a nested
 * IconListAdapter held by the row. The setters only change fields, so rows already on screen need
 * a redraw to reflect them.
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
import app.core.StatusInfo;
import app.core.TrackerState;
import app.core.TrackerUtils;
import app.data.Booking;
import app.data.Category;
import app.data.MapItem;

public class DeviceAdapter2 extends RecyclerView.Adapter<DeviceAdapter2.DeviceViewHolder> {

    private Context context;
    private ArrayList deviceIds;
    private boolean showLocation;
    private boolean showSince;
    /**
     * Shared singleton. bindDevice reads bookings and config from it and, when locations are
     * shown, writes a booking back.
     */
    private TrackerState store;

    public DeviceAdapter2(Context context, ArrayList deviceIds, boolean showLocation, boolean showSince){
        this.context = context;
        this.deviceIds = deviceIds;
        this.showLocation = showLocation;
        this.showSince = showSince;
        this.store = TrackerState.getInstance();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset_row, parent, false);
        return new DeviceViewHolder(view);
    }

    public void setDeviceIds(ArrayList deviceIds) {
        this.deviceIds = deviceIds;
    }

    public void setShowLocation(boolean showLocation) {
        this.showLocation = showLocation;
    }

    public void setShowSince(boolean showSince) {
        this.showSince = showSince;
    }

    @Override
    public int getItemCount() {
        return deviceIds != null ? deviceIds.size() : 0;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        bindDevice(holder, position);
    }

    public void bindDevice(DeviceViewHolder holder, int position) {
        // deviceIds must hold Integer values. The booking comes from the shared store, so each
        // bind reads its current state.
        Booking booking = store.getEntry((int) deviceIds.get(position));

        // Route titles are joined with a comma and upper-cased, e.g. titles Trucks and North give
        // "TRUCKS, NORTH". Every routes element must be a Category.
        if (booking.routes != null && booking.routes.size() > 0) {
            StringBuilder categoryText = new StringBuilder();
            for (int i = 0; i < booking.routes.size(); i++) {
                if(i>0)
                    categoryText.append(", ");
                categoryText.append( ((Category) booking.routes.get(i)).title);
            }
            holder.labelsText.setText(categoryText.toString().toUpperCase());
            holder.labelsText.setVisibility(View.VISIBLE);
        } else {
            // With no routes, the label line collapses entirely.
            holder.labelsText.setVisibility(View.GONE);
        }

        holder.nameText.setText(booking.name);
        // Rows with noteRequired or a negative routeId get the inactive panel and none of the
        // detail views.
        if (booking.noteRequired || booking.route.routeId<0) {
            // This branch also hides the expiry and since lines, so an inactive row shows only the
            // name, labels and status.
            holder.iconImage.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.locationText.setVisibility(View.GONE);
            holder.flagList.setVisibility(View.GONE);
            holder.expiryText.setVisibility(View.GONE);
            holder.sinceText.setVisibility(View.GONE);

            // noteRequired is checked first, so a row with both noteRequired and a negative
            // routeId shows the subscription message.
            if (booking.noteRequired)
                holder.statusText.setText("SUBSCRIPTION EXPIRED");
            else
                holder.statusText.setText("NO DEVICE INSTALLED");
            holder.inactiveView.setVisibility(View.VISIBLE);

        } else {
            // Every view the inactive branch hid is shown again here, because a recycled holder
            // may still carry the inactive state. The checks below then settle sinceText,
            // locationText and expiryText.
            holder.inactiveView.setVisibility(View.GONE);
            holder.iconImage.setVisibility(View.VISIBLE);
            holder.dateText.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.locationText.setVisibility(View.VISIBLE);
            holder.flagList.setVisibility(View.VISIBLE);
            holder.iconImage.setImageResource(TrackerUtils.getAssetIconResId(context, booking.session.status, booking.category, booking.type));
            // The date comes from endTime when destination is null, otherwise from odometer.
            holder.dateText.setText(TrackerUtils.formatDateTime(booking.session.destination == null ? booking.session.endTime : booking.session.odometer));
            // Speed is truncated, not rounded, e.g. 42.9 shows as 42.
            holder.satellitesText.setText(String.valueOf((int) booking.session.speed));

            if (showSince) {
                holder.sinceText.setTextColor(TrackerUtils.getStatusColor(context, booking.session.status));
                // The text joins the localized status label, the word since and the formatted
                // startTime, and it is coloured by status.
                holder.sinceText.setText(TrackerUtils.getLocalizedLabel(context, booking.session.status) + " since " + TrackerUtils.formatDateTime(booking.session.startTime));
                holder.sinceText.setVisibility(View.VISIBLE);
            } else {
                holder.sinceText.setVisibility(View.GONE);
            }

            if (showLocation) {
                // The booking is stored back under its bookingId before its address is resolved,
                // so the shared store holds this instance.
                store.putEntry(booking.bookingId, booking);
                // A null destination shows the address alone. Otherwise a tower-location note is
                // placed on a line above it.
                if (booking.session.destination == null)
                    holder.locationText.setText(booking.resolveAddress(context, false));
                else
                    holder.locationText.setText("'GPS not fixed, showing tower location'\n" + booking.resolveAddress(context, false));
                holder.locationText.setVisibility(View.VISIBLE);
            } else {
                holder.locationText.setVisibility(View.GONE);
            }

            // A fresh list is built on each bind in a fixed order: alcohol, ignition, AC, second
            // engine, door, power, parking, option, GSM, GPS, input and lock.
            ArrayList flags = new ArrayList();
            // The alcohol flag needs code 4 in the config and an alcohol reading strictly above 700.
            // Exactly 700 adds nothing. No config loaded yet adds nothing either.
            if (store.getConfig() != null && store.getConfig().containsCode(4) && booking.alcohol > 700)
                flags.add(new MapItem("Alcohol Detected", TrackerUtils.getDrawableById(context, R.drawable.ic_event_alcohol), null));

            // A status of 2, 3 or 4 picks the first entry. Any other value, negatives included,
            // picks the second.
            if (booking.session.status >= 2 && booking.session.status < 5)
                flags.add(new MapItem(context.getString(R.string.flag_ignition_on), TrackerUtils.getDrawableById(context, R.drawable.ic_event_ignition_on), null));
            else
                flags.add(new MapItem(context.getString(R.string.flag_ignition_off), TrackerUtils.getDrawableById(context, R.drawable.ic_event_ignition_off), null));

            // The AC, second engine and door flags appear only when the booking has that
            // equipment, and then show one of two states.
            if (booking.hasAc) {
                if (booking.acOn)
                    flags.add(new MapItem(context.getString(R.string.flag_ac_on), TrackerUtils.getDrawableById(context, R.drawable.ic_event_ac_on), null));
                else
                    flags.add(new MapItem(context.getString(R.string.flag_ac_off), TrackerUtils.getDrawableById(context, R.drawable.ic_event_ac_off), null));
            }

            if (booking.hasSecondEngine) {
                if (booking.secondEngineOn)
                    flags.add(new MapItem(context.getString(R.string.flag_second_engine_on), TrackerUtils.getDrawableById(context, R.drawable.ic_event_second_engine_on), null));
                else
                    flags.add(new MapItem(context.getString(R.string.flag_second_engine_off), TrackerUtils.getDrawableById(context, R.drawable.ic_event_second_engine_off), null));
            }

            if (booking.hasDoor) {
                // doorState 0 means closed. Any other value, negatives included, shows open.
                if (booking.doorState == 0)
                    flags.add(new MapItem(context.getString(R.string.flag_door_closed), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_door_closed), null));
                else
                    flags.add(new MapItem(context.getString(R.string.flag_door_open), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_door_open), null));
            }

            // These two flags and the status flag are always added, so the list never has fewer
            // than three entries.
            flags.add(booking.session.moving ? new MapItem(context.getString(R.string.flag_power_connected), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_power_connected), null) : new MapItem(context.getString(R.string.flag_power_disconnected), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_power_disconnected), null));
            flags.add(booking.parkingOn ? new MapItem(context.getString(R.string.flag_parking_on), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_parking_on), null) : new MapItem(context.getString(R.string.flag_parking_off), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_parking_off), null));

            // The option flag is added only while the booking's route is active.
            if (booking.route.active) {
                if (booking.optionOn)
                    flags.add(new MapItem(context.getString(R.string.flag_option_on), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_option_on), null));
                else
                    flags.add(new MapItem(context.getString(R.string.flag_option_off), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_option_off), null));
            }

            // gsmSignal falls into three bands: 0–9, 10–19, and 20 or more. A negative value
            // adds no flag.
            if (booking.gsmSignal >= 0) {
                if (booking.gsmSignal >= 20)
                    flags.add(new MapItem(context.getString(R.string.flag_gsm_good), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_gsm_good), null));
                else if (booking.gsmSignal >= 10)
                    flags.add(new MapItem(context.getString(R.string.flag_gsm_fair), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_gsm_fair), null));
                else
                    flags.add(new MapItem(context.getString(R.string.flag_gsm_poor), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_gsm_poor), null));
            }

            // satellites 0–3 and 4 or more use different entries. A negative value adds none.
            if (booking.satellites >= 0) {
                if (booking.satellites > 3)
                    flags.add(new MapItem(context.getString(R.string.flag_gps_good), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_gps_good), null));
                else
                    flags.add(new MapItem(context.getString(R.string.flag_gps_weak), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_gps_weak), null));
            }

            // Comparing from the literal means a null category just skips this flag.
            if ("VHL".equals(booking.category) && booking.hasInput)
                flags.add(booking.inputOn ? new MapItem(context.getString(R.string.flag_input_on), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_input_on), null) : new MapItem(context.getString(R.string.flag_input_off), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_input_off), null));

            // The mask is a long literal with one bit set below the sign bit, so the AND is
            // positive exactly when that bit of features is set.
            if ((booking.features & 0x80000000000L) > 0)
                flags.add(booking.locked ? new MapItem(context.getString(R.string.flag_lock_on), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_lock_on), null) : new MapItem(context.getString(R.string.flag_lock_off), TrackerUtils.getDrawableById(context, R.drawable.ic_flag_lock_off), null));

            // A holder's first bind sets up a horizontal layout and a new IconListAdapter. Later
            // binds of a recycled holder reuse that adapter, swap in the new list and call
            // notifyDataSetChanged, because setItems does not redraw.
            if (holder.flagList.getAdapter() == null) {
                holder.flagList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                holder.flagList.setAdapter(new IconListAdapter(context, flags));
            } else {
                IconListAdapter adapter = (IconListAdapter) holder.flagList.getAdapter();
                adapter.setItems(flags);
                adapter.notifyDataSetChanged();
            }

            StatusInfo config = store.getConfig();

            // Warn when the subscription has ended or ends within a week
            if (booking.createdAt > 0 && config != null && config.level >= 1 && config.level <= 2) {
                long expiryTime = booking.createdAt;
                // Integer division truncates toward zero. So 3.5 days ahead gives 3 and shows
                // "expires", and 12 hours past gives 0 and still shows "expires". "Expired"
                // appears only a full day after createdAt. 1000*60*60*24 is 86,400,000 and fits in
                // an int.
                long diffDays = (expiryTime - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
                if (diffDays < 0) {
                    holder.expiryText.setVisibility(View.VISIBLE);
                    holder.expiryText.setText("*Subscription expired on " + TrackerUtils.formatDate(booking.createdAt));
                } else if (diffDays < 7) {
                    holder.expiryText.setVisibility(View.VISIBLE);
                    holder.expiryText.setText("*Subscription expires on " + TrackerUtils.formatDate(booking.createdAt));
                } else {
                    holder.expiryText.setVisibility(View.GONE);
                }
            } else {
                holder.expiryText.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Unboxes the id at that position. An index outside the list throws.
     */
    public int getDeviceId(int position) {
        return (int) deviceIds.get(position);
    }

    /**
     * Views are looked up once per holder, so bindDevice only sets their content.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView labelsText;
        TextView nameText;
        TextView locationText;
        TextView dateText;
        TextView sinceText;
        TextView satellitesText;
        View inactiveView;
        View divider;
        TextView statusText;
        ImageView iconImage;
        RecyclerView flagList;
        TextView expiryText;
        View root;

        public DeviceViewHolder(View root) {
            super(root);
            this.root = root;
            labelsText = (TextView) root.findViewById(R.id.labels_text);
            nameText = (TextView) root.findViewById(R.id.name_text);
            locationText = (TextView) root.findViewById(R.id.location_text);
            dateText = (TextView) root.findViewById(R.id.date_text);
            divider = root.findViewById(R.id.divider);
            sinceText = (TextView) root.findViewById(R.id.since);
            satellitesText = (TextView) root.findViewById(R.id.satellites_text);
            flagList = (RecyclerView) root.findViewById(R.id.flags);
            iconImage = (ImageView) root.findViewById(R.id.device_image);
            expiryText = (TextView) root.findViewById(R.id.expiry);
            inactiveView = root.findViewById(R.id.inactive_view);
            statusText = (TextView) root.findViewById(R.id.status_text);
        }
    }
}
