/*
 * Builds the update client's dependency component from a module that wraps the given context, then
 * returns the AppUpdateManager that component provides.
 */
package update;

import android.content.Context;

import app.update.AppUpdateComponent;
import app.update.AppUpdateManager;
import app.update.AppUpdateModule;

/**
 * Entry point of the update client. Each call builds a new component for the context.
 */
public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {}

    public static AppUpdateManager getAppUpdateManager(Context context) {
        return AppUpdateComponent.builder().setAppUpdateModule(new AppUpdateModule(context)).build().appUpdateManager();
    }
}
