/*
 * Remote job that asks the connected update service for update info. It passes the client's
 * package name, request parameters built for the requested package, and a RequestInstallCallback
 * that turns the reply into an AppUpdateInfo. The RemoteTask base gets its own completion source,
 * and the second one is what the callback completes.
 */
package app.update;

import android.os.RemoteException;

import app.update.internal.AppUpdateService;
import app.update.internal.RemoteTask;

import com.google.android.gms.tasks.TaskCompletionSource;

final class RequestUpdateInfoTask extends RemoteTask {
    final AppUpdateServiceClient client;
    final String packageName;
    final TaskCompletionSource completionSource;

    /**
     * The parameter order differs from CompleteUpdateTask: here the package name comes before the
     * second completion source.
     */
    RequestUpdateInfoTask(
            AppUpdateServiceClient client,
            TaskCompletionSource taskCompletionSource,
            String packageName,
            TaskCompletionSource completionSource
    ) {
        super(taskCompletionSource);
        this.client = client;
        this.packageName = packageName;
        this.completionSource = completionSource;
    }

    @Override
    protected final void execute() {
        try {
            ((AppUpdateService) this.client.serviceConnection.getService())
                    .requestUpdateInfo(AppUpdateServiceClient.getPackageName(client), AppUpdateServiceClient.requestInfoParams(client, this.packageName), new RequestInstallCallback(client, this.completionSource, this.packageName));
        } catch (RemoteException e) {
            // On RemoteException the failure is logged, and the caller's task fails with the
            // exception wrapped in a RuntimeException.
            AppUpdateServiceClient.getLogger().error(e, "requestUpdateInfo(%s)", this.packageName);
            this.completionSource.trySetException(new RuntimeException(e));
        }
    }
}
