package app.update;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;

/**
 * Check for an update, launch its flow, then complete it. Both Tasks are raw-typed.
 */
public interface AppUpdateManager {
    Task getAppUpdateInfo();
    /**
     * Returns false when no flow was launched.
     */
    boolean startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException;
    Task completeUpdate();
}
