/*
 * Converts between Date values and strings in three fixed patterns. Each call creates a fresh
 * SimpleDateFormat, so no formatter instance is shared between threads.
 */
package net.elnolor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateHelpers {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Puts the day before the month, unlike DATE_FORMAT, so the two strings for the same day
     * differ unless day and month are equal.
     */
    private static final String STATISTIC_DATE_FORMAT = "yyyy-dd-MM";
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static Logger logger = LoggerFactory.getLogger(S.log.utils);


    /**
     * Returns null both for null input and when parsing fails. A failure is only logged, so
     * callers cannot tell the two cases apart.
     */
    public static Date dateFromString(String dateStr) {
        if (dateStr == null)
            return null;
        Date date = null;
        try {
            date = new SimpleDateFormat(DATE_FORMAT).parse(dateStr);
        } catch (Exception ex) {
            logger.error(String.format("Error parsing date from the string '%s'", dateStr), ex);
        }
        return date;
    }

    public static String dateToString(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static String dateToStringForStatistic(Date date) {
        return new SimpleDateFormat(STATISTIC_DATE_FORMAT).format(date);
    }

    public static String timeToString() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }

    public static String timeToString(Date date) {
        return new SimpleDateFormat(TIME_FORMAT).format(date);
    }

    /**
     * A non-positive millisecond value is returned as its plain number, e.g. 0 gives "0" and -5
     * gives "-5", instead of being formatted as a timestamp.
     */
    public static String timeToString(long time) {
        if (time <= 0)
            return String.valueOf(time);
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(time));
    }
}
