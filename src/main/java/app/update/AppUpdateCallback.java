/*
 * Base for the service callbacks. Each reply tells the shared service connection that the task
 * tied to this completion source has finished, then logs the event. Subclasses call these methods
 * first and only then complete the source with a result or an error.
 */
package app.update;

import android.os.Bundle;

import app.update.internal.AppUpdateServiceCallback;
import app.update.internal.Logger;

import com.google.android.gms.tasks.TaskCompletionSource;

abstract class AppUpdateCallback extends AppUpdateServiceCallback {
    final AppUpdateServiceClient client;
    final Logger logger;
    final TaskCompletionSource completionSource;

    AppUpdateCallback(
            AppUpdateServiceClient client,
            Logger logger,
            TaskCompletionSource taskCompletionSource
    ) {
        this.client = client;
        this.logger = logger;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public void onRequestInfo(Bundle bundle) {
        this.client.serviceConnection.finishTask(this.completionSource);
        this.logger.info("onRequestInfo");
    }

    @Override
    public void onCompleteUpdate(Bundle bundle) {
        this.client.serviceConnection.finishTask(this.completionSource);
        this.logger.info("onCompleteUpdate");
    }
}
