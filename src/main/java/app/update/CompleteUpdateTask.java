/*
 * Remote job that asks the connected update service to complete an update, with a
 * CompleteUpdateCallback to deliver the reply. It holds two completion sources: one goes to the
 * RemoteTask base, and the other is handed to the callback, which completes it.
 */
package app.update;

import android.os.RemoteException;

import app.update.internal.AppUpdateService;
import app.update.internal.RemoteTask;

import com.google.android.gms.tasks.TaskCompletionSource;

final class CompleteUpdateTask extends RemoteTask {
    final AppUpdateServiceClient client;
    final TaskCompletionSource completionSource;
    final String packageName;

    CompleteUpdateTask(
            AppUpdateServiceClient client,
            TaskCompletionSource taskCompletionSource,
            TaskCompletionSource completionSource,
            String packageName
    ) {
        super(taskCompletionSource);
        this.client = client;
        this.completionSource = completionSource;
        this.packageName = packageName;
    }

    @Override
    protected final void execute() {
        // The service call uses the client's package name; the packageName field appears only in
        // the error log.
        try {
            ((AppUpdateService) this.client.serviceConnection.getService())
                    .completeUpdate(AppUpdateServiceClient.getPackageName(this.client), AppUpdateServiceClient.completeUpdateParams(), new CompleteUpdateCallback(this.client, this.completionSource));
        } catch (RemoteException e) {
            // A RemoteException is logged with the package name and fails the caller's task,
            // wrapped in a RuntimeException.
            AppUpdateServiceClient.getLogger().error(e, "completeUpdate(%s)", this.packageName);
            this.completionSource.trySetException(new RuntimeException(e));
        }
    }
}
