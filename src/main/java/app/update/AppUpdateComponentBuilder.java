/*
 * Collects the one required AppUpdateModule and builds the component from it. build throws
 * IllegalStateException naming AppUpdateModule when no non-null module was set.
 */
package app.update;

public final class AppUpdateComponentBuilder {
    private AppUpdateModule appUpdateModule;

    AppUpdateComponentBuilder(BuilderConstructorTag tag) {}

    public final AppUpdateComponent build() {
        if (this.appUpdateModule == null) {
            throw new IllegalStateException(String.valueOf(AppUpdateModule.class.getCanonicalName()).concat(" must be set"));
        } else {
            return new AppUpdateComponentImpl(this.appUpdateModule, null);
        }
    }

    public final AppUpdateComponentBuilder setAppUpdateModule(AppUpdateModule appUpdateModule) {
        this.appUpdateModule = appUpdateModule;
        return this;
    }
}
