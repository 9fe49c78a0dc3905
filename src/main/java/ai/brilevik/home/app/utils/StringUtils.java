/*
 * Tidies location names from the server for display: normalize collapses separators and then
 * capitalizes, and capitalize only raises the first letter of each word.
 */
package ai.brilevik.home.app.utils;

/**
 * Text helpers for the names the server gives locations.
 */
public class StringUtils {

    /**
     * Makes a server name fit to show: underscores become spaces, runs of spaces become one, and
     * each word starts with a capital. For example "living_room " gives "Living Room".
     */
    public static String normalize(String text) {
        // Underscores are replaced before trimming, so "__kitchen_" gives "kitchen" and not a name
        // with edge spaces.
        return capitalize(text.replace('_', ' ').trim().replaceAll("\\s+", " "));
    }

    /**
     * Upper-cases the first letter of each word and leaves the other letters as they are.
     */
    public static String capitalize(String text) {
        StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < result.length(); i++) {
            // The i == 0 test handles the first letter and avoids reading index -1. An empty
            // string skips the loop and returns "".
            if (i == 0 || Character.isWhitespace(result.charAt(i - 1))) {
                result.setCharAt(i, Character.toUpperCase(result.charAt(i)));
            }
        }
        return result.toString();
    }
}
