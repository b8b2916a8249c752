package com.evtetia.lensfly.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    /**
     * True for null and for text of white space only.
     */
    public static boolean isEmpty(String input) {
        return input == null || input.trim().length() == 0;
    }

    /**
     * Full date and time, such as 2024-01-31 08:05:09.
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Date and time to the minute, such as 01-31 08:05.
     */
    public static String formatShortDateTime(Date date) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(date);
    }
}
