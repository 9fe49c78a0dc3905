/*
 * Forwards log messages to Crashlytics, first cutting any message over 1024 characters into
 * numbered lines; debug calls send nothing.
 */
package ai.brilevik.home.app.utils;

import com.crashlytics.android.Crashlytics;

public class AppLogger {

    private static String TAG = "MYRA";

    // Intentionally does nothing
    public static void debug(String message) {
    }

    public static void log(String message) {
        Crashlytics.log(splitLongMessage(message));
    }

    // Splits messages longer than 1024 characters into numbered lines of at most 1024 characters
    private static String splitLongMessage(String message) {
        if (message != null && message.length() > 1024) {
            StringBuilder sb = new StringBuilder();
            int length = message.length();
            int start = 0;
            int lineCt = 0;
            int end = 1024;
            // For example, a 2500-character message gives "L0 " with characters 0–1023, "L1 " with
            // 1024–2047 and "L2 " with 2048–2499, each ending in a newline. Null and shorter
            // messages come back unchanged.
            while (start < length) {
                if (end < length) {
                    sb.append("L" + lineCt++ + " " + message.substring(start, end) + "\n");
                } else {
                    sb.append("L" + lineCt++ + " " + message.substring(start, length) + "\n");
                }
                start = end;
                end = start + 1024;
            }
            return sb.toString();
        }
        return message;
    }
}
