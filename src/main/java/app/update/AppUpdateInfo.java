/*
 * Holds one snapshot of update data reported for a package and decides which PendingIntent, if
 * any, can launch an update of a given type. getPendingIntent picks the main intent for that type
 * and falls back to a second intent only when isUpdateAllowed passes. The only mutable state is
 * installStarted, which the manager sets when it launches a flow, so the same snapshot cannot
 * launch twice.
 */
package app.update;

import android.app.PendingIntent;

import java.util.Map;

public class AppUpdateInfo {
    private final String packageName;
    private final int availableVersionCode;
    private final int updateAvailability;
    private final int installStatus;
    private final Integer clientVersionStalenessDays;
    private final int updatePriority;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    private final long stalenessMillis;
    private final long minStalenessMillis;
    private final PendingIntent immediateIntent;
    private final PendingIntent flexibleIntent;
    private final PendingIntent immediateFallbackIntent;
    private final PendingIntent flexibleFallbackIntent;
    private final Map extras;
    /**
     * Starts false and is only ever set to true, with no reset, so another launch needs a new
     * snapshot.
     */
    private boolean installStarted = false;

    private AppUpdateInfo(
            String packageName,
            int availableVersionCode,
            int updateAvailability,
            int installStatus,
            Integer clientVersionStalenessDays,
            int updatePriority,
            long bytesDownloaded,
            long totalBytesToDownload,
            long stalenessMillis,
            long minStalenessMillis,
            PendingIntent immediateIntent,
            PendingIntent flexibleIntent,
            PendingIntent immediateFallbackIntent,
            PendingIntent flexibleFallbackIntent,
            Map extras
    ) {
        this.packageName = packageName;
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
        this.clientVersionStalenessDays = clientVersionStalenessDays;
        this.updatePriority = updatePriority;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.stalenessMillis = stalenessMillis;
        this.minStalenessMillis = minStalenessMillis;
        this.immediateIntent = immediateIntent;
        this.flexibleIntent = flexibleIntent;
        this.immediateFallbackIntent = immediateFallbackIntent;
        this.flexibleFallbackIntent = flexibleFallbackIntent;
        this.extras = extras;
    }

    /**
     * Passes every argument straight to the private constructor without checks, so nulls and
     * negative counts are stored as given.
     */
    public static AppUpdateInfo create(
            String packageName,
            int availableVersionCode,
            int updateAvailability,
            int installStatus,
            Integer clientVersionStalenessDays,
            int updatePriority,
            long bytesDownloaded,
            long totalBytesToDownload,
            long stalenessMillis,
            long minStalenessMillis,
            PendingIntent immediateIntent,
            PendingIntent flexibleIntent,
            PendingIntent immediateFallbackIntent,
            PendingIntent flexibleFallbackIntent,
            Map extras
    ) {
        return new AppUpdateInfo(
                packageName,
                availableVersionCode,
                updateAvailability,
                installStatus,
                clientVersionStalenessDays,
                updatePriority,
                bytesDownloaded,
                totalBytesToDownload,
                stalenessMillis,
                minStalenessMillis,
                immediateIntent,
                flexibleIntent,
                immediateFallbackIntent,
                flexibleFallbackIntent,
                extras
        );
    }

    /**
     * Both parts must hold: the options allow asset pack deletion, and stalenessMillis is not
     * above minStalenessMillis. Example: with deletion allowed, staleness 5000 and minimum 8000
     * passes, while staleness 9000 fails.
     */
    private final boolean isUpdateAllowed(AppUpdateOptions options) {
        return options.getAllowAssetPackDeletion() && (this.stalenessMillis <= this.minStalenessMillis);
    }

    public Integer getClientVersionStalenessDays() {
        return this.clientVersionStalenessDays;
    }

    public int getInstallStatus() {
        return this.installStatus;
    }

    /**
     * Builds options from the type alone and checks that getPendingIntent returns an intent for
     * them.
     */
    public boolean isUpdateTypeAllowed(int updateType) {
        return getPendingIntent(AppUpdateOptions.forUpdateType(updateType).build()) != null;
    }

    public boolean isUpdateTypeAllowed(AppUpdateOptions options) {
        return getPendingIntent(options) != null;
    }

    public int getUpdateAvailability() {
        return this.updateAvailability;
    }

    public int getUpdatePriority() {
        return this.updatePriority;
    }

    /**
     * Type 0 selects the flexible pair and type 1 the immediate pair; any other type yields null.
     * Within a pair, the main intent wins when it is present; otherwise the fallback is returned
     * only if isUpdateAllowed passes. Example: type 1 with immediateIntent null, deletion allowed
     * and staleness within the minimum returns immediateFallbackIntent.
     */
    final PendingIntent getPendingIntent(AppUpdateOptions options) {
        PendingIntent pendingIntent;

        if (options.getAppUpdateType() == 0) {
            pendingIntent = this.flexibleIntent;
            if (pendingIntent != null) {
                return pendingIntent;
            }

            return isUpdateAllowed(options) ? this.flexibleFallbackIntent : null;
        } else if (options.getAppUpdateType() == 1) {
            pendingIntent = this.immediateIntent;
            if (pendingIntent != null) {
                return pendingIntent;
            }

            return isUpdateAllowed(options) ? this.immediateFallbackIntent : null;
        }

        return null;
    }

    /**
     * Called by the manager just before it launches the flow, so isInstallStarted then blocks a
     * second launch from this object.
     */
    final void markInstallStarted() {
        this.installStarted = true;
    }

    final boolean isInstallStarted() {
        return this.installStarted;
    }
}
