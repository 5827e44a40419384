package com.zalvinix.weather.forecast.channel.format;

/**
 * The date patterns the user can choose from; the first-run setup picks the one that formats today
 * like the system does.
 */
public class DateFormatOptions {

    /**
     * Each entry must be a valid SimpleDateFormat pattern, since an invalid one throws
     * IllegalArgumentException.
     */
    public static String[] dateFormats = {
            "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd",
            "dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd",
            "dd.MM.yyyy", "d/M/yyyy", "M/d/yyyy",
            "d MMM yyyy", "MMM d, yyyy", "MMMM d, yyyy"};
}
