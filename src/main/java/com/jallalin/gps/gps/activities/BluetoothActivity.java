/*
 * Lets the user pick a Bluetooth device for a booked asset, open an RFCOMM serial link to it, send
 * one fixed command frame and wait for a fixed acknowledgement, then finish with RESULT_OK on
 * success. onCreate reads the asset id and "cmd" extras and sets up the discovery list. It then
 * moves from enabling Bluetooth to runtime permissions to loadPairedDevices. That method either
 * auto-connects to a remembered address or waits for a tap. connectToDevice starts ConnectTask,
 * whose success chains SendCommandTask. The socket field is shared by both tasks and onDestroy.
 * Per-user preferences remember the last address that connected for each booking.
 */
package com.jallalin.gps.gps.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.gps.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import app.adapter.DeviceAdapter;
import app.core.TrackerState;
import app.data.Booking;
import app.listener.RecyclerItemClickListener;

public class BluetoothActivity extends AppCompatActivity {
    /**
     * The well-known Serial Port Profile UUID, used to create the RFCOMM client socket.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Looked up from TrackerState by the "asset_id" extra; its name titles the action bar and its
     * bookingId keys the remembered device address.
     */
    private Booking asset;
    private Context context;
    /**
     * The "cmd" extra, or -1 when absent; only the value 2 changes the frame that SendCommandTask
     * writes.
     */
    private int command;

    private BluetoothAdapter bluetoothAdapter;
    private SharedPreferences preferences;
    private DeviceAdapter deviceAdapter;
    private ContentLoadingProgressBar progressBar;
    /**
     * The one RFCOMM socket. Each ConnectTask constructor replaces it and its doInBackground
     * connects it. SendCommandTask writes to it, and onDestroy closes it if it is still connected.
     */
    private BluetoothSocket socket;

    /**
     * Registered in onCreate only when an adapter exists. Each found device goes into the
     * discovery list, and the scan progress bar hides once discovery finishes.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                deviceAdapter.addDevice(device);
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                progressBar.hide();
            }
        }
    };

    /**
     * Registered for each connection attempt in connectToDevice and unregistered in
     * ConnectTask.onPostExecute. It answers a pairing request with a fixed PIN and then starts
     * bonding.
     */
    private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {
                    device.setPin("2345".getBytes());
                    device.createBond();
                }
            }
        }
    };

    /**
     * From API 31 (S) on, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions. Any
     * missing ones are requested and this returns, leaving onRequestPermissionsResult to call
     * loadPairedDevices. Older versions go straight to loadPairedDevices.
     */
    private void checkPermissionsAndScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<String> required = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                required.add(Manifest.permission.BLUETOOTH_CONNECT);
            }

            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                required.add(Manifest.permission.BLUETOOTH_SCAN);
            }

            if (required.size() > 0) {
                String[] permissionArray = new String[required.size()];
                required.toArray(permissionArray);

                // Request code 2 is the one onRequestPermissionsResult checks for.
                requestPermissions(permissionArray, 2);

                return;
            }
        }

        loadPairedDevices();
    }

    private void loadPairedDevices() {
        // The key joins "mac_address" with the booking id, e.g. booking 17 gives "mac_address17".
        // The value is null when no connection for this booking has succeeded yet.
        String mac = preferences.getString("mac_address" + this.asset.bookingId, null);
        BluetoothDevice rememberedDevice = null;

        // If no bonded device has the remembered address, rememberedDevice stays null and no
        // automatic connection is made.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            if (mac != null && device.getAddress().equals(mac)) {
                rememberedDevice = device;
            }
        }

        // A second adapter over a fresh list copy of the bonded set, separate from the discovery
        // adapter, so positions in the paired list resolve against this adapter.
        DeviceAdapter pairedAdapter = new DeviceAdapter(new ArrayList<>(bluetoothAdapter.getBondedDevices()));

        RecyclerView deviceList = findViewById(R.id.pairList);
        deviceList.setAdapter(pairedAdapter);
        deviceList.setLayoutManager(new LinearLayoutManager(context));
        deviceList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                connectToDevice(pairedAdapter.getDevice(position));
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The automatic connection starts only after the paired list is wired up, so a tap is
        // still possible if it fails.
        if (rememberedDevice != null) {
            connectToDevice(rememberedDevice);
        }
    }

    /**
     * The pairing receiver is registered on every call, and each ConnectTask unregisters it in
     * onPostExecute. The thread-pool executor keeps the task from queuing behind other AsyncTasks
     * on the default serial executor.
     */
    private void connectToDevice(BluetoothDevice device)
    {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(pairingReceiver, filter);

        new ConnectTask(device).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Its parameters match DialogInterface.OnClickListener so it can be used as a dialog button
     * action; they are ignored. It re-runs the check, which requests only the permissions still
     * missing.
     */
    private void retryPermissionRequest(DialogInterface dialog, int id) {
        checkPermissionsAndScan();
    }

    /**
     * Button action for the permission dialog; ends the activity without connecting.
     */
    private void exitOnPermissionDenied(DialogInterface dialog, int id) {
        finish();
    }

    private void startEnableIntent() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 is the one onActivityResult treats as the enable prompt.
        startActivityForResult(enableIntent, 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome shows the retry dialog, whether the enable prompt was refused or the
        // request code is not 1.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            checkPermissionsAndScan();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage("Bluetooth should be enabled")
                    .setCancelable(false)
                    .setPositiveButton("Retry", (dialog, id) -> BluetoothActivity.this.startEnableIntent())
                    .setNegativeButton("Return", (dialog, id) -> BluetoothActivity.this.finish())
                    .show();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth);
        // The result stays canceled unless SendCommandTask receives the acknowledgement.
        setResult(RESULT_CANCELED);

        context = this;

        progressBar = findViewById(R.id.progress);
        progressBar.hide();

        SharedPreferences sp = getSharedPreferences("JallalinGPS", MODE_PRIVATE);
        // Preferences live in a file named after the username stored in the "JallalinGPS" file, so
        // remembered addresses are per user.
        preferences = this.getSharedPreferences(sp.getString("username", ""), MODE_PRIVATE);

        Intent callingIntent = this.getIntent();

        if (callingIntent != null) {
            int id = callingIntent.getIntExtra("asset_id", -1);

            // Ids of zero or below end the activity, including the -1 default for a missing extra.
            if (id <= 0) {
                this.finish();
                return;
            }

            asset = TrackerState.getInstance().getEntry(id);
            command = callingIntent.getIntExtra("cmd", -1);

            getSupportActionBar().setTitle(asset.name);
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        AlertDialog.Builder dialog;

        // A null default adapter means the device has no Bluetooth, so the only option offered is
        // to leave.
        if (bluetoothAdapter == null) {
            dialog = new AlertDialog.Builder(context)
                    .setMessage("Bluetooth is not supported on this device")
                    .setCancelable(false)
                    .setPositiveButton("Return", (dialog1, id) -> BluetoothActivity.this.finish());
        } else {
            View searchButton = findViewById(R.id.scan);
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    progressBar.show();
                    // Tapping while discovery is running only shows the bar again. Otherwise
                    // discovery starts and earlier results are cleared. The receiver hides the bar
                    // when discovery finishes.
                    if (!bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.startDiscovery();
                        deviceAdapter.clear();
                    }
                }
            });

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(discoveryReceiver, filter);

            deviceAdapter = new DeviceAdapter(new ArrayList<>());

            RecyclerView deviceList = findViewById(R.id.deviceList);
            deviceList.setAdapter(deviceAdapter);
            deviceList.setLayoutManager(new LinearLayoutManager(context));
            deviceList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    connectToDevice(deviceAdapter.getDevice(position));
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            }));

            // With Bluetooth already on, the flow goes straight to permissions, and the return
            // skips the dialog shown at the end.
            if (bluetoothAdapter.isEnabled()) {
                checkPermissionsAndScan();

                return;
            }

            // Bluetooth is off: the user can open the system enable prompt, whose result comes
            // back in onActivityResult.
            dialog = new AlertDialog.Builder(context)
                    .setMessage("Bluetooth is not enabled")
                    .setCancelable(false)
                    .setPositiveButton("Enable", (dialog1, id) -> BluetoothActivity.this.startEnableIntent())
                    .setNegativeButton("Return", (dialog1, id) -> BluetoothActivity.this.finish());
        }

        dialog.show();
    }

    protected void onDestroy() {
        super.onDestroy();

        // The early exits of onCreate leave the adapter unset and the receiver unregistered.
        if (bluetoothAdapter != null) {
            // Unregistered under the same condition onCreate used to register it.
            unregisterReceiver(discoveryReceiver);
        }

        // Only a connected socket is closed here. One left behind by a failed command is closed
        // here or by the next ConnectTask.
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 2) {
            boolean granted = true;

            // Every result must be granted. An empty grantResults array leaves granted true, so
            // loadPairedDevices runs.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }

            if (granted == false) {
                new AlertDialog.Builder(context)
                        .setTitle("Permission not granted!")
                        .setMessage("Please grant the required permissions for Bluetooth commands to work.")
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, id) -> BluetoothActivity.this.retryPermissionRequest(dialog, id))
                        .setNegativeButton("Return", (dialog, id) -> BluetoothActivity.this.exitOnPermissionDenied(dialog, id))
                        .create()
                        .show();
            } else {
                loadPairedDevices();
            }
        }
    }

    /**
     * The constructor runs on the UI thread and creates the dialog and the socket. doInBackground
     * connects off the main thread. onPostExecute stores the address and chains the command task
     * on success.
     */
    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        private BluetoothDevice device;
        private ProgressDialog progressDialog;

        ConnectTask(BluetoothDevice device) {
            this.device = device;
            this.progressDialog = new ProgressDialog(BluetoothActivity.this.context);
            this.progressDialog.setMessage("Connecting");
            this.progressDialog.setCancelable(false);

            BluetoothSocket tmp = null;

            try {
                // If creation fails, tmp stays null, so socket becomes null and doInBackground
                // returns false at once.
                tmp = device.createRfcommSocketToServiceRecord(sppUuid);
            } catch (IOException e) {
                Log.e("BluetoothActivity", "Socket's create() method failed", e);
            }

            // A socket still connected, as after a failed command, is closed before it is
            // replaced.
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("BluetoothActivity", "Could not close the previous socket", e);
                }
            }

            // Assigned even when null, so an earlier socket is never reused for a new device.
            socket = tmp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.show();
        }

        protected Boolean doInBackground(Void... params) {
            if (socket == null) {
                return false;
            }

            // Discovery is cancelled first because a running discovery slows down a connection
            // attempt.
            bluetoothAdapter.cancelDiscovery();

            try {
                // Blocks until the link is up or fails. On failure the socket is closed and false
                // reports "Connection failed".
                socket.connect();
            } catch (IOException connectException) {
                connectException.printStackTrace();

                try {
                    socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("BluetoothActivity", "Could not close the client socket", closeException);
                }

                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.cancel();

            if (result) {
                // Remembering the address lets loadPairedDevices connect to this device
                // automatically the next time the same booking is opened.
                preferences.edit().putString("mac_address" + asset.bookingId, device.getAddress()).apply();

                runSendCommandTask();
            } else {
                Snackbar.make(findViewById(R.id.main_content), "Connection failed", Snackbar.LENGTH_SHORT).show();
            }

            // Runs on both outcomes, balancing the registration in connectToDevice.
            unregisterReceiver(pairingReceiver);
        }
    }

    /**
     * Writes a 16-byte frame to the connected socket and polls for a 14-byte acknowledgement. The
     * outcome decides whether the activity finishes with RESULT_OK.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendCommandTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created in onPreExecute so the dialog is built and shown on the UI thread.
            progressDialog = new ProgressDialog(BluetoothActivity.this.context);
            progressDialog.setMessage("Sending command");
            progressDialog.show();
        }

        protected Boolean doInBackground(Void... params) {
            try {
                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();

                // Request frame; bytes 13-15 differ for command 2
                byte[] command = {0x46, 0x4D, 0x42, 0x58, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, 0x00, 0x2e, 0x00, 0x02, 0x00, 0x00, (byte) 0xce, 0x69};

                // Any other value, including the -1 default, sends the frame unchanged.
                if (BluetoothActivity.this.command == 2) {
                    command[13] = 1;
                    command[14] = 0x0e;
                    command[15] = (byte) 0xa8;
                }

                outputStream.write(command);

                // One read takes at most 128 bytes. Only the first 14 are compared with the
                // acknowledgement, so trailing bytes in the same read are ignored.
                byte[] result = new byte[128];
                byte[] response = {0x46, 0x4D, 0x42, 0x58, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, 0x00, 0x2f, 0x00, 0x00, (byte) 0xd6, (byte) 0xb1};

                // Poll for the acknowledgement once a second
                for (int i = 0; i < 10; i++) {
                    try {
                        // available() avoids a blocking read. With ten passes and a one-second
                        // sleep, the wait is about ten seconds; an acknowledgement arriving after
                        // 2.5 s is read on the third pass.
                        if (inputStream.available() > 0) {
                            int len = inputStream.read(result);

                            if (len > 0) {
                                // A read shorter than the acknowledgement is no acknowledgement.
                                // Otherwise its first bytes are compared against it, from the
                                // acknowledgement's last byte down to index 0. Any difference
                                // fails at once.
                                if (len < response.length) {
                                    return false;
                                }
                                for (len = response.length - 1; len >= 0; len--) {
                                    if (result[len] != response[len]) {
                                        return false;
                                    }
                                }

                                return true;
                            }
                        }

                        // Reached only when nothing usable was read in this pass.
                        Thread.sleep(1000);
                    } catch (IOException e) {
                        Log.d("BluetoothActivity", "Input stream was disconnected", e);
                        break;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.cancel();

            // On success the activity finishes with RESULT_OK, and onDestroy closes the socket.
            if (result) {
                BluetoothActivity.this.setResult(RESULT_OK);
                BluetoothActivity.this.finish();
                return;
            }

            // On failure the activity stays open with the socket still set, so the user can pick a
            // device again.
            Snackbar.make(findViewById(R.id.main_content), "Command sending failed", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Called only from ConnectTask.onPostExecute after a successful connect, on the same
     * thread-pool executor.
     */
    private void runSendCommandTask() {
        new SendCommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
