/*
 * Writes info and debug lines to the Android log. It also keeps one process-wide switch for HTTP
 * logging, which callers read through isHTTPLogEnabled.
 */
package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * Logs through {@link Log}. HTTP requests and answers are logged only once switched on.
 */
public class Logger {

    /**
     * Static, so switching it on affects every backend in the process until it is switched off
     * again; the tests reset it in tearDown.
     */
    private static boolean httpLogEnabled = false;

    public static boolean isHTTPLogEnabled() {
        return httpLogEnabled;
    }

    public static void setHTTPLogEnabled(boolean enabled) {
        httpLogEnabled = enabled;
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
