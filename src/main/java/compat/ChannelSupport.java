/*
 * A static hook with an empty body that runs before each channel is built; it keeps no state.
 */
package compat;

/**
 * Marks the point before each channel is built. The caller has already checked the API level,
 * so there is nothing left to prepare.
 */
public final class ChannelSupport {
    private ChannelSupport() {
    }

    public static void prepare() {
    }
}
