package com.zalvinix.weather.forecast.channel.format;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times of a place given by its offset from UTC in milliseconds.
 */
public class DateFormatter {

    /** Formats the UTC instant millis as the clock reads at offsetMs from UTC. */
    public static String formatWithOffsetAndPattern(long millis, int offsetMs, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // The offset is already added to the instant, so formatting in UTC shows the place's
        // clock. The default zone would add its own offset a second time. For example, 12:00 UTC
        // with offsetMs 3600000 reads 13:00.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis + offsetMs));
    }

    public static String formatCurrentTimeWithPattern(int offsetMs, String pattern) {
        return formatWithOffsetAndPattern(System.currentTimeMillis(), offsetMs, pattern);
    }

    /** The date in the user's date format. */
    public static String formatDateLocalized(long millis, int offsetMs, Context context) {
        return formatWithOffsetAndPattern(millis, offsetMs, WeatherUtils.getDateFormatPattern(context));
    }

    /** Today's weekday and date at the offset, e.g. "Mon 06/03/2024". */
    public static String formatDayAndDate(Context context, int offsetMs) {
        return formatCurrentTimeWithPattern(offsetMs, "EEE") + " "
                + formatDateLocalized(System.currentTimeMillis(), offsetMs, context);
    }

    /** Today's weekday and date on the device clock. */
    public static String formatCurrentDay(Context context) {
        // This is the device's offset at this instant, so daylight saving time is included.
        return formatDayAndDate(context, TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    /** The date of millis in the user's date format, in the time zone timeZoneId. */
    public static String formatDate(Context context, long millis, String timeZoneId) {
        // Unlike the offset methods, this uses the zone's rules, including any daylight saving in
        // effect at millis.
        return WeatherUtils.formatTime(millis, timeZoneId, WeatherUtils.getDateFormatPattern(context));
    }
}
