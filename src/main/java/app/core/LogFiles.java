/*
 * Singleton that resolves the app's log directory. It uses a logs folder under the app's files
 * directory, creates it if it is absent, and falls back to the files directory itself when
 * creation fails. It also holds the date formats, level names, event subjects and retention period
 * used for logging.
 */
package app.core;

import app.reactive.EventSubject;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class LogFiles {
    public static final LogFiles instance = new LogFiles();

    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.ENGLISH);
    private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);

    private static EventSubject logSubject = EventSubject.create();
    private static EventSubject eventSubject = EventSubject.create();

    /**
     * Positions 0 and 1 are empty, so indexes 2 through 7 map to VERBOSE through ASSERT.
     */
    private static String[] levelNames = new String[] {
            "", "", "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"
    };

    /**
     * Fourteen days, which is 1,209,600,000 milliseconds.
     */
    private static final long retentionMillis = TimeUnit.DAYS.toMillis(14L);

    private LogFiles() {
    }

    /**
     * Returns the absolute path of currentDir/logs and creates missing parent folders; it throws
     * only when the folder is absent and mkdirs fails.
     */
    private final String ensureLogsDirectory(String currentDir) throws FileNotFoundException {
        File logsDir = new File(currentDir, "logs");

        if (!logsDir.exists()) {
            if (!logsDir.mkdirs()) {
                throw new FileNotFoundException("Unable to create logs file");
            }
        }

        return logsDir.getAbsolutePath();
    }

    public final String getLogDirectory(Context context) {
        String logDir;
        try {
            logDir = ensureLogsDirectory(context.getFilesDir().getAbsolutePath());
        } catch (FileNotFoundException e) {
            // Fall back to the files directory itself when "logs" cannot be created
            logDir = context.getFilesDir().getAbsolutePath();
        }

        return logDir;
    }
}
