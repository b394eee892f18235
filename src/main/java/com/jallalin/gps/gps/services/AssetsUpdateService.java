/*
 * Runs a bound background service that periodically syncs customer information and reports each
 * result to one client through Messenger messages. A client binds, sends message 4 with a reply
 * messenger, then message 3 to start the loop; replies go to that registered messenger. Message 5
 * wakes the waiting loop for an immediate sync, and message 6 runs a single sync outside the loop.
 * The handler thread, the loop thread and onUnbind share the stopped and refreshRequested flags
 * and the lock monitor. Unbinding sets stopped and cancels the task, which ends the loop at its
 * next check.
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

public class AssetsUpdateService extends Service {

    /**
     * Task started by message 3; onUnbind cancels it only if one was started.
     */
    UpdateTask updateTask;
    private Messenger clientMessenger;
    private Context context;

    boolean stopped;
    boolean refreshRequested;

    /**
     * Monitor the loop waits on between syncs; message 5 notifies it so the wait ends early.
     */
    final Object lock = new Object();

    final Messenger messenger = new Messenger(new UpdateMessageHandler());

    public AssetsUpdateService() {}

    /*AsyncTask that runs the periodic update loop in the background*/
    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        protected Void doUpdate(Void... params) {
            runUpdateLoop();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return doUpdate(params);
        }
    }

    /*Handles messages sent by bound clients*/
    class UpdateMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // start the update loop
                case 3:
                    // Cleared here so a loop started after an earlier unbind is not ended at its
                    // first check.
                    stopped = false;
                    updateTask = new UpdateTask();
                    updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                // register the client to reply to
                case 4:
                    if (msg.replyTo != null) {
                        clientMessenger = msg.replyTo;
                    }
                    break;
                // wake the loop for an immediate refresh
                case 5:
                    // The flag is set before notifying so a request still takes effect when the
                    // loop is not waiting: the next pass sees the flag and skips the wait.
                    refreshRequested = true;
                    synchronized (lock) {
                        lock.notify();
                    }
                    break;
                // one-off sync outside the loop
                case 6:
                    new AsyncTask<Void, Void, Void>() {

                        protected Void sendStatus(Void... params) {
                            int status = JallalinApi.syncCustomerInfo(context);
                            // This sync replies 2 on success, not the loop's 1, and -1 when the
                            // status is 2; any other status sends no reply.
                            if (status == 2) {
                                try {clientMessenger.send(Message.obtain(null, -1));}
                                catch (RemoteException e) {e.printStackTrace();}
                            }else if (status == 200){
                                try {clientMessenger.send(Message.obtain(null, 2));}
                                catch (RemoteException e) {e.printStackTrace();}
                            }
                            return null;
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            return sendStatus(params);
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void runUpdateLoop() {

        // Settings live in a preference file named after the username stored in the "JallalinGPS"
        // file, or an empty name when none is stored.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", ""),
                Context.MODE_PRIVATE);
        // Interval in milliseconds with a floor of 10000; a stored 5000 becomes 10000.
        long autoRefreshInterval = prefs.getLong("auto_refresh_interval", 10000L);
        if (autoRefreshInterval < 10000L)
            autoRefreshInterval = 10000L;
        // Starting at 0 makes the first elapsed value huge, so the first sync runs without
        // waiting.
        long oldTime = 0;
        while (true) {
            long elapsed = System.currentTimeMillis() - oldTime;
            // a requested refresh skips the wait
            if (refreshRequested) {
                elapsed = autoRefreshInterval + 1000;
                refreshRequested = false;
            }
            // With a 10000 ms interval and 3000 ms since the last sync, the loop waits 7000 ms
            // unless woken.
            if (elapsed < autoRefreshInterval) {
                try {
                    synchronized (lock){
                        // Whether the wait times out or is woken by message 5, the code goes on to
                        // sync without rechecking the elapsed time.
                        lock.wait(autoRefreshInterval - elapsed);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared again so a request that woke the wait does not force a second immediate
            // sync.
            refreshRequested = false;
            // Cancelling the task interrupts the wait; the exception is caught and this check then
            // returns before another sync.
            if (stopped){
                return;
            }
            int status = JallalinApi.syncCustomerInfo(context);
            // Stamped after the sync, so the interval is measured from the end of each sync.
            oldTime = System.currentTimeMillis();
            // Status 2 replies -1, marks the loop stopped and stops the service; status 200
            // replies 1; other statuses reply nothing and the loop continues.
            if (status == 2){
                try {clientMessenger.send(Message.obtain(null, -1));} catch (RemoteException re) {re.printStackTrace();}
                stopped = true;
                this.stopSelf();
                return;
            }else if (status == 200){
                try {clientMessenger.send(Message.obtain(null, 1));}
                catch (RemoteException e) {e.printStackTrace();}
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        refreshRequested = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        if (updateTask != null) {
            stopped = true; updateTask.cancel(true);
        }
        return true;
    }
}
