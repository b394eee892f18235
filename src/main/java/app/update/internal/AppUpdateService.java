/*
 * Declares the two requests the client sends. Each takes the asking package, a parameter Bundle
 * and the callback to answer on. Stub attaches an implementation under its descriptor so
 * asInterface can find it again from the IBinder. If no local interface matches, the result is
 * null, and the connector keeps that null as its service.
 */
package app.update.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the Play Store update service. Each call answers later through the callback
 * it is given.
 */
public interface AppUpdateService extends IInterface {
    void requestUpdateInfo(String packageName, Bundle params, AppUpdateServiceCallback callback) throws RemoteException;
    void completeUpdate(String packageName, Bundle params, AppUpdateServiceCallback callback) throws RemoteException;

    /**
     * Service side. The service is reached in the same process, so asInterface only asks the
     * binder for its local interface, and a binder without one gives null.
     */
    abstract class Stub extends Binder implements AppUpdateService {
        /**
         * attachInterface and queryLocalInterface look the implementation up by this exact string.
         */
        private static final String DESCRIPTOR = "app.update.internal.AppUpdateService";

        public Stub() {
            // Registers this object as its own binder's local interface, so queryLocalInterface
            // with DESCRIPTOR returns it.
            attachInterface(this, DESCRIPTOR);
        }

        public static AppUpdateService asInterface(IBinder binder) {
            return binder == null ? null : (AppUpdateService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
