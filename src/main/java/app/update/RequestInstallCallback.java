/*
 * Handles the reply to an update info request. After the base class finishes the connection task,
 * a nonzero error code in the bundle fails the task with an UpdateException, and zero completes it
 * with an AppUpdateInfo built from the bundle for the requested package.
 */
package app.update;

import android.os.Bundle;

import app.update.errors.UpdateException;
import app.update.internal.Logger;

import com.google.android.gms.tasks.TaskCompletionSource;

final class RequestInstallCallback extends AppUpdateCallback {
    final AppUpdateServiceClient infoClient;
    private final String packageName;

    RequestInstallCallback(AppUpdateServiceClient client, TaskCompletionSource completionSource, String packageName) {
        super(client,  new Logger("OnRequestInstallCallback"), completionSource);
        this.infoClient = client;
        this.packageName = packageName;
    }

    @Override
    public final void onRequestInfo(Bundle bundle) {
        super.onRequestInfo(bundle);
        if (AppUpdateServiceClient.getErrorCode(bundle) != 0) {
            this.completionSource.trySetException(new UpdateException(AppUpdateServiceClient.getErrorCode(bundle)));
        } else {
            this.completionSource.trySetResult(AppUpdateServiceClient.createUpdateInfo(this.infoClient, bundle, this.packageName));
        }
    }
}
