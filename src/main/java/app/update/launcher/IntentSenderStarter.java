/*
 * Abstracts the launch so the code that starts a flow needs no Activity itself.
 * ActivityIntentSenderStarter is the activity-backed implementation.
 */
package app.update.launcher;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Starts an update flow's IntentSender, with the same arguments as
 * Activity.startIntentSenderForResult.
 */
public interface IntentSenderStarter {
    void startIntentSenderForResult(IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException;
}
