/*
 * Entry point of the update wiring: builder starts assembly, and appUpdateManager returns the
 * client it produced.
 */
package app.update;

/**
 * Holds the wired update client. Get one from builder() with an AppUpdateModule set.
 */
public interface AppUpdateComponent {
    AppUpdateManager appUpdateManager();

    static AppUpdateComponentBuilder builder() {
        return new AppUpdateComponentBuilder(null);
    }
}
