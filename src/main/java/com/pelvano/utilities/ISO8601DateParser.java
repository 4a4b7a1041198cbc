/*
 * Formats a Date as ISO 8601 text with a new SimpleDateFormat on each call, so no formatter is
 * shared between threads.
 */
package com.pelvano.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISO8601DateParser {

    /**
     * The date in UTC, as 2014-06-30T17:05:09Z.
     */
    public static String toString(Date date, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
        // The 'Z' in the pattern is only a literal, so the text is correct only because the zone
        // is forced to UTC here.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
