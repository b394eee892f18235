package app.update;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;

/**
 * Check for an update, launch its flow, then complete it. Only completeUpdate's Task is raw-typed.
 */
public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();
    /**
     * Returns false when no flow was launched.
     */
    boolean startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException;
    Task completeUpdate();
}
