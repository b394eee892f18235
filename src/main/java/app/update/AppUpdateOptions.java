/*
 * Describes the chosen flow type and whether asset packs may be deleted. forUpdateType returns a
 * builder with both values set, so build can be called at once.
 */
package app.update;

/**
 * Which update flow to launch. Build one with forUpdateType.
 */
public abstract class AppUpdateOptions {
    public abstract int getAppUpdateType();

    public abstract boolean getAllowAssetPackDeletion();

    /**
     * Type 0 is flexible and 1 immediate. Asset pack deletion starts out not allowed.
     */
    public static AppUpdateOptionsBuilder forUpdateType(int updateType) {
        // The concrete builder is created here. Callers only ever see it as the abstract
        // AppUpdateOptionsBuilder.
        AppUpdateOptionsBuilderImpl builder = new AppUpdateOptionsBuilderImpl();
        builder.setAppUpdateType(updateType);
        // setAllowAssetPackDeletion returns the builder, and that is the value forUpdateType hands
        // back.
        return builder.setAllowAssetPackDeletion(false);
    }

    public abstract static class AppUpdateOptionsBuilder {
        public abstract AppUpdateOptions build();

        public abstract AppUpdateOptionsBuilder setAllowAssetPackDeletion(boolean allowAssetPackDeletion);
    }
}
