/*
 * Runs a bound background service that repeatedly syncs one asset and tells a client after each
 * successful sync. The bind intent supplies the asset ID and whether the first sync should include
 * speed statistics. A client sends message 4 with a reply messenger, then message 2 to start the
 * loop. Message 2 starts nothing while the asset ID is negative. The loop sleeps out an interval
 * of at least 10000 ms between syncs and ends when onUnbind sets stopRequested or a sync returns
 * status 2.
 */
package com.jallalin.gps.gps.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.core.JallalinApi;

public class TrackService extends Service {

    TrackTask trackTask;
    private Messenger clientMessenger;
    private Context context;
    /**
     * Taken from the bind intent's "asset_id" extra, or -1 when absent.
     */
    private int assetId;
    /**
     * One-shot flag from the bind intent, consumed by the first sync.
     */
    private boolean speedStats = false;

    /**
     * Set by onUnbind and checked by the loop after each sleep.
     */
    boolean stopRequested;

    final Messenger messenger = new Messenger(new TrackMessageHandler());

    public TrackService() {}

    /*AsyncTask that runs the live tracking loop for one asset in the background*/
    private class TrackTask extends AsyncTask<Void, Void, Void> {

        protected Void doTrack(Void... params) {
            runTrackLoop();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return doTrack(params);
        }
    }

    /*Handles messages sent by bound clients*/
    class TrackMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // start tracking the bound asset
                case 2:
                    if (assetId >= 0) {
                        trackTask = new TrackTask();
                        trackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                // register the client to reply to
                case 4:
                    if (msg.replyTo != null) {
                        clientMessenger = msg.replyTo;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void runTrackLoop() {

        SharedPreferences prefs = context.getSharedPreferences(
                context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", ""),
                Context.MODE_PRIVATE);
        // Interval in milliseconds, read from the per-user preference file and floored at 10000.
        long trackInterval = prefs.getLong("live_track_interval", 10000L);
        if (trackInterval < 10000L)
            trackInterval = 10000L;
        // Starting at 0 makes the first sync run immediately.
        long oldTime = 0;
        while (true) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - oldTime < trackInterval) {
                try {
                    // Sleeps the remainder of the interval; with 10000 ms and 4000 ms since the
                    // last sync started, it sleeps 6000 ms.
                    Thread.sleep(trackInterval - currentTime + oldTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cancelling the task interrupts the sleep; the exception is caught and this check
            // returns before another sync.
            if (stopRequested){
                return;
            }
            // Stamped before the sync, so the interval is measured from the start of each sync.
            oldTime = System.currentTimeMillis();
            int status;
            // the first sync after binding may include speed statistics
            if (speedStats){
                status = JallalinApi.syncSingleAsset(context, assetId, true);
                // Cleared so every later sync uses the plain asset sync.
                speedStats = false;
            }else{
                status = JallalinApi.syncAsset(context, assetId);
            }
            // Status 2 (the session has ended) ends the loop. Status 200 sends 0 to the client.
            // Other statuses send nothing.
            if (status == 2){
                // No message is sent to the client before the service stops itself.
                stopSelf();
                return;
            }else if (status == 200){
                try {
                    clientMessenger.send(Message.obtain(null, 0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        assetId = intent.getIntExtra("asset_id", -1);
        speedStats = intent.getBooleanExtra("speed_stats", false);
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        if (trackTask != null) {
            stopRequested = true; trackTask.cancel(true);
        }
        return true;
    }
}
