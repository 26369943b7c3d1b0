package com.fennetec.laprssi.util;

import android.content.Context;

import com.fennetec.laprssi.PidFlightLapApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Timber tree that appends log lines to pidflightlap.log in the app's external files dir while
 * the debug log setting is on; DiagnosticActivity shows and attaches that file. Tags come from
 * the calling class, as with DebugTree.
 */
public class FileLoggingTree extends Timber.DebugTree {
    public static final String LOG_FILE_NAME = "pidflightlap.log";

    private static final String PRIORITIES = "??VDIWEA";

    private Context context;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLoggingTree(Context context) {
        this.context = context;
    }

    /**
     * The tree is planted before the application has its preferences, so nothing is logged until
     * they exist and the setting is on.
     */
    @Override
    protected boolean isLoggable(String tag, int priority) {
        PidFlightLapApplication application = PidFlightLapApplication.getInstance();
        return application != null && application.getPreferences() != null && application.isDebugLogEnabled();
    }

    /**
     * Writes one line: time, priority letter, tag and message. Timber has already appended the
     * stack trace of a throwable to the message.
     */
    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        File logFile = new File(context.getExternalFilesDir(null), LOG_FILE_NAME);
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(dateFormat.format(new Date()) + " " + PRIORITIES.charAt(priority) + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // Logging this through Timber would come back here, so the line is dropped.
        }
    }
}
