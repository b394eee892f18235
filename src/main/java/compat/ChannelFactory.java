/*
 * Wraps the NotificationChannel constructor in one static method, so callers reach that API-26
 * class only through this helper.
 */
package compat;

import android.app.NotificationChannel;

/**
 * Builds notification channels; only reached on API 26 and later.
 */
public final class ChannelFactory {
    private ChannelFactory() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
