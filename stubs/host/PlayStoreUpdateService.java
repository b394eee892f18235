package host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.update.internal.AppUpdateService;
import app.update.internal.AppUpdateServiceCallback;

import org.robolectric.Shadows;

/**
 * Stand-in for the Play Store's in-app update service, a device-side program that app.update
 * binds. It is an in-process binder answering from the state a test sets: by default no update is
 * available; offerUpdate and downloaded switch it. completeUpdate installs the update and answers
 * success, after which no update is available again.
 */
public final class PlayStoreUpdateService extends AppUpdateService.Stub {
    /**
     * Every offered update reports the installed version code plus one and a fixed size of 1048576
     * bytes, rather than a real update's version and size.
     */
    private static final long UPDATE_BYTES = 1 << 20;

    private final Application app;
    private int availability = 1;
    private int installStatus = 0;
    private Integer stalenessDays;
    private int priority;
    private boolean flexible;
    private boolean immediate;

    private PlayStoreUpdateService(Application app) {
        this.app = app;
    }

    /**
     * Registers a new service, answering "no update available", for the Intent the client binds
     * with (package com.android.vending and the update service action).
     */
    public static PlayStoreUpdateService install(Application app) {
        PlayStoreUpdateService service = new PlayStoreUpdateService(app);
        Intent intent = new Intent("com.android.vending.action.BIND_UPDATE_SERVICE").setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", PlayStoreUpdateService.class.getName()), service);
        return service;
    }

    /**
     * Offers an update that the flexible and/or immediate flow may install. stalenessDays may be
     * null, as when the store does not know since when the update is available.
     */
    public void offerUpdate(boolean flexible, boolean immediate, Integer stalenessDays, int priority) {
        this.availability = 2;
        this.installStatus = 0;
        this.flexible = flexible;
        this.immediate = immediate;
        this.stalenessDays = stalenessDays;
        this.priority = priority;
    }

    /**
     * The offered update has been downloaded by a flexible flow and waits for completeUpdate.
     */
    public void downloaded() {
        this.availability = 2;
        this.installStatus = 11;
    }

    @Override
    public void requestUpdateInfo(String packageName, Bundle params, AppUpdateServiceCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("error.code", 0);
        bundle.putInt("update.availability", this.availability);
        bundle.putInt("install.status", this.installStatus);
        bundle.putInt("update.priority", this.priority);
        if (this.availability == 2) {
            bundle.putInt("version.code", installedVersion(packageName) + 1);
            bundle.putLong("total.bytes.to.download", UPDATE_BYTES);
            bundle.putLong("bytes.downloaded", this.installStatus == 11 ? UPDATE_BYTES : 0);
            if (this.stalenessDays != null) {
                bundle.putInt("client.version.staleness.days", this.stalenessDays);
            }
            if (this.flexible) {
                bundle.putParcelable("flexible.intent", flowIntent(0));
            }
            if (this.immediate) {
                bundle.putParcelable("immediate.intent", flowIntent(1));
            }
        }
        callback.onRequestInfo(bundle);
    }

    @Override
    public void completeUpdate(String packageName, Bundle params, AppUpdateServiceCallback callback) {
        // Nothing is installed and the app keeps running: the state is only reset and success is
        // answered at once, unlike the store, where completing a flexible update installs it and
        // restarts the app.
        this.availability = 1;
        this.installStatus = 0;
        Bundle bundle = new Bundle();
        bundle.putInt("error.code", 0);
        callback.onCompleteUpdate(bundle);
    }

    private int installedVersion(String packageName) {
        try {
            return (int) this.app.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The store's update screen for one flow type (0 flexible, 1 immediate).
     */
    private PendingIntent flowIntent(int updateType) {
        Intent intent = new Intent("com.android.vending.action.UPDATE_FLOW")
                .setPackage("com.android.vending")
                .putExtra("update.type", updateType);
        return PendingIntent.getActivity(this.app, updateType, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
