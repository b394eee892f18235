/*
 * Adapts an Activity to IntentSenderStarter by passing every argument unchanged to
 * Activity.startIntentSenderForResult.
 */
package app.update;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import app.update.launcher.IntentSenderStarter;

/**
 * Starts the flow from the activity given to startUpdateFlow, so the result comes back to its
 * onActivityResult. The manager that launches is passed in but not needed.
 */
final class ActivityIntentSenderStarter implements IntentSenderStarter {
    private final Activity activity;

    ActivityIntentSenderStarter(AppUpdateManagerImpl manager, Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void startIntentSenderForResult(IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        // requestCode returns with the result in onActivityResult. A SendIntentException, thrown
        // when the IntentSender was cancelled, propagates to the caller.
        this.activity.startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }
}
