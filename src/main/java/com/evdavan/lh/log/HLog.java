package com.evdavan.lh.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Each line goes to logcat; after initialize it is also appended to the log file.
 * The tag is a String or an object whose class name is used. The message is a String.format
 * pattern only when args are given; a Throwable as the last arg adds its stack trace. Logging never
 * throws.
 */
public class HLog {

    public static class LogOptions {
        /**
         * Whether verbose lines are written to the log file.
         */
        public boolean honorVerbose;
        public String logFileName;
        /**
         * Lines below this level (Log.VERBOSE ... Log.ERROR) are not written to the log file.
         */
        public int logLevel;
    }

    private static File sLogFile;
    private static LogOptions sOptions;

    public static synchronized void initialize(String logDirPath, LogOptions options) {
        sOptions = options;
        sLogFile = new File(logDirPath, options.logFileName);
    }

    public static void verbose(Object tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format, args);
    }

    public static void debug(Object tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void info(Object tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public static void warn(Object tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void error(Object tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    private static void log(int level, Object tag, String format, Object... args) {
        try {
            String tagText = tag instanceof String ? (String) tag : tag == null ? "null" : tag.getClass().getSimpleName();
            String msg = format;
            if (args != null && args.length > 0) {
                try {
                    msg = String.format(format, args);
                } catch (Exception e) {
                    // a pattern that does not fit its args is logged as it is
                }
                if (args[args.length - 1] instanceof Throwable) {
                    msg = msg + '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
                }
            }
            Log.println(level, tagText, String.valueOf(msg));
            writeFile(level, tagText, msg);
        } catch (Exception e) {
            // logging must not break the caller
        }
    }

    private static synchronized void writeFile(int level, String tag, String msg) {
        if (sLogFile == null || level < sOptions.logLevel || (level == Log.VERBOSE && !sOptions.honorVerbose)) {
            return;
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(sLogFile, true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + "  VDIWEA".charAt(level) + "/" + tag + ": " + msg + "\n");
        } catch (Exception e) {
            // no log file: logcat only
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
