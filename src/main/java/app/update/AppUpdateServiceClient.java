/*
 * Speaks to the update service for one app. Each request creates a TaskCompletionSource, gives a
 * RemoteTask holding it to the connector, and returns the source's Task at once, before the
 * service answers. The static helpers here supply the tasks with the package name, request Bundles
 * and error codes, and createUpdateInfo turns an answer Bundle into AppUpdateInfo. The connector
 * is the shared state: it queues tasks until the service is bound and tracks which completion
 * sources are still open.
 */
package app.update;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import app.update.internal.Logger;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;

/**
 * Sends requests to the update service through the connector and turns its answers into Tasks.
 * The Bundle keys below are shared with the service.
 */
final class AppUpdateServiceClient {
    /**
     * One static logger serves every client and is reached through getLogger.
     */
    private static final Logger LOGGER = new Logger("AppUpdateServiceClient");

    final AppUpdateServiceConnector serviceConnection;
    private final Context context;

    AppUpdateServiceClient(Context context, AppUpdateServiceConnector serviceConnection) {
        this.context = context;
        this.serviceConnection = serviceConnection;
    }

    static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Package of the app that asks, sent as the first argument of each service call.
     */
    static String getPackageName(AppUpdateServiceClient client) {
        return client.context.getPackageName();
    }

    /**
     * Zero when the bundle has no error code.
     */
    static int getErrorCode(Bundle bundle) {
        return bundle.getInt("error.code", 0);
    }

    /**
     * Carries only the package name, under the package.name key.
     */
    static Bundle requestInfoParams(AppUpdateServiceClient client, String packageName) {
        Bundle params = new Bundle();
        params.putString("package.name", packageName);
        return params;
    }

    /**
     * An empty Bundle, since this request carries nothing beyond the package name passed beside
     * it.
     */
    static Bundle completeUpdateParams() {
        return new Bundle();
    }

    /**
     * Reads every field from the service's bundle. A missing staleness stays null; missing
     * intents stay null, which disallows that update type.
     */
    static AppUpdateInfo createUpdateInfo(AppUpdateServiceClient client, Bundle bundle, String packageName) {
        // A missing version.code becomes -1, while every other missing int or long becomes 0.
        // Staleness days is checked with containsKey because getInt would turn an absent value
        // into 0, which reads as zero days rather than unknown. Example: a bundle holding only
        // update.availability 2 gives version code -1, availability 2, install status 0, null
        // staleness days and zero bytes.
        return AppUpdateInfo.create(
                packageName,
                bundle.getInt("version.code", -1),
                bundle.getInt("update.availability"),
                bundle.getInt("install.status"),
                bundle.containsKey("client.version.staleness.days") ? bundle.getInt("client.version.staleness.days") : null,
                bundle.getInt("update.priority"),
                bundle.getLong("bytes.downloaded"),
                bundle.getLong("total.bytes.to.download"),
                bundle.getLong("staleness.millis"),
                bundle.getLong("min.staleness.millis"),
                (PendingIntent) bundle.getParcelable("immediate.intent"),
                (PendingIntent) bundle.getParcelable("flexible.intent"),
                (PendingIntent) bundle.getParcelable("immediate.fallback.intent"),
                (PendingIntent) bundle.getParcelable("flexible.fallback.intent"),
                Collections.emptyMap()
        );
    }

    /**
     * The same completion source goes to the task and its callback, so the callback's finishTask
     * releases what submit registered.
     */
    final Task requestUpdateInfo(String packageName) {
        LOGGER.info("requestUpdateInfo(%s)", packageName);
        // Each call gets its own source, so overlapping requests settle separately and the
        // connector counts each as pending.
        TaskCompletionSource completionSource = new TaskCompletionSource();
        // submit records the source before running or queuing the task, so a finishTask that comes
        // back quickly always finds it.
        this.serviceConnection.submit(new RequestUpdateInfoTask(this, completionSource, packageName, completionSource), completionSource);
        // The Task fails if binding fails or execute throws. Otherwise the callback settles it.
        return completionSource.getTask();
    }

    final Task completeUpdate(String packageName) {
        LOGGER.info("completeUpdate(%s)", packageName);
        TaskCompletionSource completionSource = new TaskCompletionSource();
        // The argument order differs from RequestUpdateInfoTask's: here the package name comes
        // last.
        this.serviceConnection.submit(new CompleteUpdateTask(this, completionSource, completionSource, packageName), completionSource);
        return completionSource.getTask();
    }
}
