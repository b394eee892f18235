/*
 * Thin wrapper over android.util.Log. Formatting uses Locale.US, so numbers in messages do not
 * change with the device locale.
 */
package app.update.internal;

import android.util.Log;

import java.util.Locale;

/**
 * Writes to android.util.Log under the tag it is given. Messages are String.format patterns.
 */
public final class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void info(String format, Object... args) {
        // A pattern whose specifiers do not match the args throws from String.format, before
        // anything is logged.
        Log.i(this.tag, String.format(Locale.US, format, args));
    }

    public void error(Throwable throwable, String format, Object... args) {
        Log.e(this.tag, String.format(Locale.US, format, args), throwable);
    }
}
