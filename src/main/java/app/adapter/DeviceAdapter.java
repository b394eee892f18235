/*
 * Lists Bluetooth devices, one item_bluetooth row each, as they are reported through addDevice.
 * Each row shows the device name, or its hardware address when the name is null.
 */
package app.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.R;

public class DeviceAdapter extends RecyclerView.Adapter {

    private ArrayList <BluetoothDevice> devices;

    public DeviceAdapter(ArrayList <BluetoothDevice> devices) {
        this.devices = devices;
    }

    public void addDevice(BluetoothDevice device) {
        // Appends without checking for duplicates, so a device added twice is listed twice.
        devices.add(device);
        notifyDataSetChanged();
    }

    public void clear() {
        // Installs a new empty list instead of emptying the one passed to the constructor, so the
        // caller's list keeps its entries.
        devices = new ArrayList<>();
        notifyDataSetChanged();
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void bindItem(DeviceHolder holder, int position) {
        String label = devices.get(position).getName();
        // getName returns null for a device with no known name, so the address serves as the
        // label.
        if (label == null) {
            label = devices.get(position).getAddress();
        }
        holder.nameView.setText(label);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DeviceHolder) holder, position);
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bluetooth, parent, false);
        return new DeviceHolder(view);
    }

    class DeviceHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        private TextView addressView;

        DeviceHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            addressView = view.findViewById(R.id.address);
        }
    }
}
