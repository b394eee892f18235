/*
 * Forwards info and completion requests to the service client along with this app's package name.
 * It also launches the update flow from an AppUpdateInfo's PendingIntent. startUpdateFlow wraps
 * the activity in an ActivityIntentSenderStarter and hands off to launchUpdateFlow, which marks
 * the info as started before it sends the intent.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import app.update.launcher.IntentSenderStarter;

import com.google.android.gms.tasks.Task;

final class AppUpdateManagerImpl implements AppUpdateManager {
    private final Handler mainHandler;
    private final AppUpdateServiceClient serviceClient;
    private final AppUpdateExecutor executor;
    private final Context context;

    AppUpdateManagerImpl(AppUpdateServiceClient serviceClient, AppUpdateExecutor executor, Context context) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.serviceClient = serviceClient;
        this.executor = executor;
        this.context = context;
    }

    @Override
    public final Task getAppUpdateInfo() {
        return this.serviceClient.requestUpdateInfo(this.context.getPackageName());
    }

    @Override
    public final Task completeUpdate() {
        return this.serviceClient.completeUpdate(this.context.getPackageName());
    }

    @Override
    public final boolean startUpdateFlow(
            AppUpdateInfo appUpdateInfo,
            Activity activity,
            AppUpdateOptions options,
            int requestCode
    ) throws IntentSender.SendIntentException {
        // A null activity returns false without touching the info, so the info can still be
        // launched later.
        if (activity == null) {
            return false;
        } else {
            return launchUpdateFlow(appUpdateInfo, new ActivityIntentSenderStarter(this, activity), options, requestCode);
        }
    }

    public final boolean launchUpdateFlow(AppUpdateInfo appUpdateInfo, IntentSenderStarter appResultLauncher, AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException {
        // Launches only with non-null arguments, an allowed update type and no earlier launch from
        // this info.
        if (appUpdateInfo != null && appResultLauncher != null && options != null && appUpdateInfo.isUpdateTypeAllowed(options) && !appUpdateInfo.isInstallStarted()) {
            // Marked before the send, so if startIntentSenderForResult throws SendIntentException
            // the info still counts as started, and a retry with it returns false.
            appUpdateInfo.markInstallStarted();
            // The PendingIntent is not null here, because isUpdateTypeAllowed just checked the
            // same options. The trailing null and zeros pass no fill-in intent, no flags and no
            // options.
            appResultLauncher.startIntentSenderForResult(appUpdateInfo.getPendingIntent(options).getIntentSender(), requestCode, null, 0, 0, 0, null);
            return true;
        } else {
            return false;
        }
    }
}
