/*
 * Template for one service call: run wraps execute so that any RuntimeException fails the caller's
 * task instead of escaping into the connector.
 */
package app.update.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * One call on the update service, run once the service is connected. An exception thrown by
 * execute fails the completion source given here.
 */
public abstract class RemoteTask implements Runnable {
    private final TaskCompletionSource completionSource;

    protected RemoteTask(TaskCompletionSource completionSource) {
        this.completionSource = completionSource;
    }

    @Override
    public final void run() {
        try {
            // execute declares no checked exceptions, so subclasses must catch a RemoteException
            // themselves.
            execute();
        } catch (RuntimeException e) {
            // trySetException does nothing if the task is already settled, so an answer that came
            // first is kept.
            this.completionSource.trySetException(e);
        }
    }

    protected abstract void execute();
}
