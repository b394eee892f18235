/*
 * Owns the one binding to the update service that all requests share. submit runs a task at once
 * on a live service, or queues it and starts a bind, and onServiceConnected then drains the queue.
 * pendingSources counts open requests on both paths, and finishTask unbinds when it empties. Every
 * entry point is synchronized on the connector, so tasks run while its lock is held, and a task
 * that calls back into getService or finishTask re-enters the same lock.
 */
package app.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.update.internal.AppUpdateService;
import app.update.internal.RemoteTask;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds the Play Store update service on the first task and runs queued tasks once it is
 * connected. When the last submitted task is finished the service is unbound, and the next task
 * binds again.
 */
final class AppUpdateServiceConnector implements ServiceConnection {
    static final String SERVICE_PACKAGE = "com.android.vending";
    static final String SERVICE_ACTION = "com.android.vending.action.BIND_UPDATE_SERVICE";

    private final Context context;
    /**
     * Tasks submitted before the service connects. The list is emptied on connect or on a failed
     * bind.
     */
    private final List<RemoteTask> queuedTasks = new ArrayList<>();
    /**
     * Open requests, counted whether their task ran at once or waited in the queue. As a set, it
     * counts a source submitted twice only once.
     */
    private final Set<TaskCompletionSource> pendingSources = new HashSet<>();
    private AppUpdateService service;
    /**
     * True from a successful bindService until finishTask unbinds. It keeps a second bind from
     * starting while one is already pending.
     */
    private boolean bound;

    AppUpdateServiceConnector(Context context) {
        this.context = context;
    }

    /**
     * Runs the task now if connected, else queues it and binds. If the service cannot be bound,
     * every pending task fails.
     */
    final synchronized void submit(RemoteTask task, TaskCompletionSource completionSource) {
        this.pendingSources.add(completionSource);
        // With a live service the task runs synchronously, still under this lock.
        if (this.service != null) {
            task.run();
            return;
        }

        this.queuedTasks.add(task);
        // While a bind is in progress, the task just waits in the queue.
        if (!this.bound) {
            Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
            // bindService returns false when no service matches the intent or it cannot be bound.
            // BIND_AUTO_CREATE starts the service if it is not running.
            this.bound = this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!this.bound) {
                for (TaskCompletionSource source : this.pendingSources) {
                    source.trySetException(new IllegalStateException("Failed to bind to the update service"));
                }
                this.pendingSources.clear();
                // Clearing the queue means a later successful bind never runs tasks whose sources
                // have already failed.
                this.queuedTasks.clear();
            }
        }
    }

    final synchronized AppUpdateService getService() {
        return this.service;
    }

    /**
     * Called by a callback before it settles its task. Unbinds once no task is pending.
     */
    final synchronized void finishTask(TaskCompletionSource completionSource) {
        // Removing a source that is not in the set changes nothing, and the empty check still
        // runs.
        this.pendingSources.remove(completionSource);
        // Checking bound means a finishTask after the last unbind does not call unbindService
        // again, which would throw IllegalArgumentException for a connection that is no longer
        // registered.
        if (this.pendingSources.isEmpty() && this.bound) {
            this.bound = false;
            // service is cleared together with the binding, so the next submit queues and binds
            // again instead of using an old interface.
            this.service = null;
            this.context.unbindService(this);
        }
    }

    /**
     * A binder without the service interface leaves service null, so the queued tasks fail in
     * execute.
     */
    @Override
    public final synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        this.service = AppUpdateService.Stub.asInterface(binder);
        // Copying and clearing first means a task that submits again during the loop cannot change
        // the list being iterated.
        List<RemoteTask> tasks = new ArrayList<>(this.queuedTasks);
        this.queuedTasks.clear();
        for (RemoteTask task : tasks) {
            task.run();
        }
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName name) {
        // bound stays true, so later submits queue without binding again and wait for the system
        // to reconnect the same binding.
        this.service = null;
    }
}
