/*
 * Turns an epoch-seconds string into display text in the device's locale and time zone, either
 * with the date or time only.
 */
package ai.brilevik.home.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * Formats a time given in epoch seconds, e.g. "1700000000" gives "Nov 14, 10:13 PM" in UTC,
     * or only "10:13 PM" without the date.
     */
    public static String formatTime(String epochSeconds, boolean withDate) {
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat(withDate ? "MMM d, h:mm a" : "h:mm a", Locale.getDefault());
        // Text that is not a whole number makes parseLong throw NumberFormatException. Seconds
        // times 1000 gives the milliseconds that Date expects.
        return format.format(new Date(Long.parseLong(epochSeconds) * 1000L));
    }
}
