/*
 * Completes the task for a completeUpdate call from the service reply. After the base class
 * finishes the connection task, a nonzero error code in the bundle fails the task with an
 * UpdateException carrying that code, and zero completes it with a null result.
 */
package app.update;

import android.os.Bundle;

import app.update.errors.UpdateException;
import app.update.internal.Logger;

import com.google.android.gms.tasks.TaskCompletionSource;

final class CompleteUpdateCallback extends AppUpdateCallback {
    CompleteUpdateCallback(AppUpdateServiceClient client, TaskCompletionSource completionSource) {
        super(client, new Logger("OnCompleteUpdateCallback"), completionSource);
    }

    @Override
    public final void onCompleteUpdate(Bundle bundle) {
        super.onCompleteUpdate(bundle);
        if (AppUpdateServiceClient.getErrorCode(bundle) != 0) {
            this.completionSource.trySetException(new UpdateException(AppUpdateServiceClient.getErrorCode(bundle)));
        } else {
            this.completionSource.trySetResult(null);
        }
    }
}
