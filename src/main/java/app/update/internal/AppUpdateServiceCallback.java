/*
 * Being a Binder, a callback object can be handed to the service. Subclasses implement both hooks,
 * one per kind of request.
 */
package app.update.internal;

import android.os.Binder;
import android.os.Bundle;

/**
 * Binder-side callback the update service answers through. Each hook gets the service's result
 * Bundle.
 */
public abstract class AppUpdateServiceCallback extends Binder {
    public abstract void onRequestInfo(Bundle bundle);

    public abstract void onCompleteUpdate(Bundle bundle);
}
