/*
 * Builder for update options that requires both fields to be set before build. requiredFieldMask
 * records which setters have run: bit 1 for the update type and bit 2 for asset pack deletion.
 */
package app.update;

final class AppUpdateOptionsBuilderImpl extends AppUpdateOptions.AppUpdateOptionsBuilder {
    private int appUpdateType;
    private boolean allowAssetPackDeletion;
    private byte requiredFieldMask;

    @Override
    public final AppUpdateOptions build() {
        // Mask 3 means both bits are set. Otherwise the message lists each missing field. Example:
        // calling only setAppUpdateType leaves mask 1 and gives "Missing required properties:
        // allowAssetPackDeletion".
        if (this.requiredFieldMask == 3) {
            return new AppUpdateOptionsImpl(this.appUpdateType, this.allowAssetPackDeletion, null);
        } else {
            StringBuilder builder = new StringBuilder();
            if ((this.requiredFieldMask & 1) == 0) {
                builder.append(" appUpdateType");
            }
            if ((this.requiredFieldMask & 2) == 0) {
                builder.append(" allowAssetPackDeletion");
            }
            throw new IllegalStateException("Missing required properties:".concat(builder.toString()));
        }
    }

    @Override
    public final AppUpdateOptions.AppUpdateOptionsBuilder setAllowAssetPackDeletion(boolean allowAssetPackDeletion) {
        this.allowAssetPackDeletion = allowAssetPackDeletion;
        this.requiredFieldMask = (byte) (this.requiredFieldMask | 2);
        return this;
    }

    public final AppUpdateOptions.AppUpdateOptionsBuilder setAppUpdateType(int updateType) {
        this.appUpdateType = updateType;
        this.requiredFieldMask = (byte) (this.requiredFieldMask | 1);
        return this;
    }
}
