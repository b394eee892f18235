/*
 * Plants a logcat-backed LogTree into Logger once. The synchronized initialize and the static flag
 * make repeated or concurrent calls plant it only the first time. LogcatTree picks a tag on every
 * call and maps each Logger level onto the matching android.util.Log method.
 */
package startup;

import android.content.Context;
import android.util.Log;

import app.logging.Logger;

/**
 * One-time setup run from the Application before anything logs: routes Logger calls to logcat.
 */
public final class AppInitializer {
    private static boolean initialized;

    private AppInitializer() {
    }

    public static synchronized void initialize(Context context) {
        if (!initialized) {
            Logger.plant(new LogcatTree());
            initialized = true;
        }
    }

    /**
     * Writes each call under the tag set for this thread, or "JallalinGPS" when none is set.
     */
    static final class LogcatTree extends Logger.LogTree {
        private String tag() {
            // The tag is read on every call rather than cached, so a tag changed between calls
            // takes effect at once.
            Object tag = getLocalTag().get();
            return tag == null ? "JallalinGPS" : tag.toString();
        }

        private static String format(String message, Object... args) {
            // With no arguments the message is passed through as is, so text containing a percent
            // sign never goes through String.format; with arguments, a bad pattern throws.
            return args.length == 0 ? message : String.format(message, args);
        }

        @Override
        public void debug(String message, Object... args) {
            Log.d(tag(), format(message, args));
        }

        @Override
        public void info(String message, Object... args) {
            Log.i(tag(), format(message, args));
        }

        @Override
        public void warn(String message, Object... args) {
            Log.w(tag(), format(message, args));
        }

        @Override
        public void logThrowable(Throwable throwable) {
            // Logcat gets an empty message together with the throwable's stack trace.
            Log.e(tag(), "", throwable);
        }

        @Override
        public void logThrowableWithMessage(Throwable throwable, String message, Object... args) {
            Log.e(tag(), format(message, args), throwable);
        }
    }
}
