/*
 * Has a private constructor and no factory, so no instance exists.
 */
package app.update;

/**
 * Extra component parameters. There are none, so the builder passes null.
 */
final class AppUpdateComponentParams {
    private AppUpdateComponentParams() {}
}
