/*
 * Immutable value holding an update type and the asset pack deletion flag, produced by the options
 * builder. equals compares both fields against any AppUpdateOptions, not only this class, and
 * hashCode mixes the same two fields, so equal values hash alike.
 */
package app.update;

final class AppUpdateOptionsImpl extends AppUpdateOptions {
    private final int appUpdateType;
    private final boolean allowAssetPackDeletion;

    /**
     * The tag parameter is not read; the builder passes null.
     */
    AppUpdateOptionsImpl(int updateType, boolean allowAssetPackDeletion, OptionsConstructorTag tag) {
        this.appUpdateType = updateType;
        this.allowAssetPackDeletion = allowAssetPackDeletion;
    }

    @Override
    public final boolean getAllowAssetPackDeletion() {
        return this.allowAssetPackDeletion;
    }

    @Override
    public final int getAppUpdateType() {
        return this.appUpdateType;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof AppUpdateOptions) {
            AppUpdateOptions options = (AppUpdateOptions) obj;
            return (this.appUpdateType == options.getAppUpdateType()) &&
                    (this.allowAssetPackDeletion == options.getAllowAssetPackDeletion());
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // XORs the type with a constant, multiplies by the same constant, then XORs one of two
        // constants chosen by the flag.
        return (((0x0f4243 ^ this.appUpdateType) * 0x0f4243) ^ (this.allowAssetPackDeletion ? 0x04cf : 0x04d5));
    }

    @Override
    public final String toString() {
        return "AppUpdateOptions{appUpdateType=" + this.appUpdateType +
                ", allowAssetPackDeletion=" + this.allowAssetPackDeletion + "}";
    }
}
