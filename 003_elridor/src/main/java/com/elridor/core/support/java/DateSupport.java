package com.elridor.core.support.java;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class DateSupport {
    /**
     * SimpleDateFormat keeps mutable state, so every use of these shared instances below is
     * wrapped in a synchronized block on that instance.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat DATETIME_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
    private static final DateFormat DATETIME_FORMAT_DISPLAY = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

    private static final DateFormat ELAPSED_FORMAT = new SimpleDateFormat("mm:ss.SSS");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    private static final int HALF_A_SECOND = 500;
    private static final int MILLISECONDS_IN_A_SECOND = 1000;
    public static Date _1JAN_2000 = null;
    public static final long MILLIS_IN_HOUR =60l * 60l * 1000l;
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT") ;
    public static final String OUTPUT_DATE_FORMAT = "outputFormat";
    public static final String TIME_ZONE = "timeZone";

    static{
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. GMT keeps results independent of the host's zone.
        DATE_FORMAT.setLenient(false);
        DATE_FORMAT.setTimeZone(DateSupport.GMT);
        DATETIME_FORMAT_ISO8601.setLenient(false);
        DATETIME_FORMAT_ISO8601.setTimeZone(DateSupport.GMT);
        DATETIME_FORMAT_DISPLAY.setLenient(false);
        DATETIME_FORMAT_DISPLAY.setTimeZone(DateSupport.GMT);

        try {
            _1JAN_2000 = DATE_FORMAT.parse("2000-01-01");
        } catch (ParseException e) {
            // Ignore, should never happen
            _1JAN_2000 = new Date(2000, 0, 1);
        }
    }

    /**
     * @param asElapsedMs - The elapsed ms time
     * @param abHideLeadingZeros - Whether to remove leading zero minutes (and the leading zero of single-digit seconds)
     */
    public static String formatElapsedTime(long asElapsedMs, boolean abHideLeadingZeros) {
        String elapsedTime = "";
        // Hours are taken off first because the "mm" pattern cannot show them. For example,
        // 3,725,004 ms gives "1:" plus "02:05.004".
        if (asElapsedMs >= MILLIS_IN_HOUR) {
            long hours = asElapsedMs / MILLIS_IN_HOUR;
            elapsedTime += Long.toString(hours) + ":";
            asElapsedMs -= (hours * MILLIS_IN_HOUR);
        }

        synchronized (ELAPSED_FORMAT) {
            ELAPSED_FORMAT.setTimeZone(StringSupport.GMT);
            elapsedTime += ELAPSED_FORMAT.format(new Date(asElapsedMs));
        }
        // With hours present, the text never starts with "00:", so nothing is stripped. For
        // example, 5,004 ms gives "00:05.004" and becomes "5.004", while 15,004 ms becomes
        // "15.004".
        if (abHideLeadingZeros && elapsedTime.startsWith("00:0")) {

            // Single-digit seconds: drop the leading zero of the seconds as well.
            elapsedTime = elapsedTime.substring(4);
        } else if (abHideLeadingZeros && elapsedTime.startsWith("00:")) {
            elapsedTime = elapsedTime.substring(3);
        }


        return elapsedTime;
    }

    public static String formatTime(long utcTime) {
        synchronized (TIME_FORMAT) {
            TIME_FORMAT.setTimeZone(StringSupport.GMT);
            return TIME_FORMAT.format(new Date(utcTime));
        }
    }

    /** Given a date as a string, try to parse it as a date, return null if not parseable.
     * @param asDateString the string representation of the date
     * @return The date, or null if it couldn't be parsed.
     */
    public static Date parseDateIfPossible(String asDateString){
        if(StringUtils.isEmpty(asDateString)){
            return null;
        }
        try{
            return parseDate(asDateString);
        }
        catch(ParseException ex){
            return null;
        }
    }

    public static Date parseDate(String asDateString) throws ParseException {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(asDateString);
        }
    }

    /** Given a dateTime as a string, try to parse it as a dateTime, return null if not parseable.
     * @param asDateTimeString the string representation of the dateTime
     * @return The dateTime, or null if it couldn't be parsed.
     */
    public static Date parseDateTimeIfPossible(String asDateTimeString){
        if(StringUtils.isEmpty(asDateTimeString)){
            return null;
        }
        try{
            return parseDateTime(asDateTimeString);
        }
        catch(ParseException ex){
            return null;
        }
    }

    public static Date parseDateTime(String asDateTimeString) throws ParseException {
        synchronized (DATETIME_FORMAT_ISO8601) {
            return DATETIME_FORMAT_ISO8601.parse(asDateTimeString);
        }
    }

    public static String formatDate(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    public static String formatDateTime(Date aDateTime) {
        synchronized (DATETIME_FORMAT_ISO8601) {
            return DATETIME_FORMAT_ISO8601.format(aDateTime);
        }
    }

    public static String formatDisplayDateTime(Date aDateTime) {
        synchronized (DATETIME_FORMAT_DISPLAY) {
            return DATETIME_FORMAT_DISPLAY.format(aDateTime);
        }
    }

    /**
     * Convert a date/time in Excel's 'double floating point value' form to a genuine date.
     * @param aeExcelDateTime - The 'excel' date-time.
     * @return - A date-time
     */
    public static Date fromExcelDate(double aeExcelDateTime) {

        long lValue = (long)aeExcelDateTime;
        final double value = aeExcelDateTime;
        // Excel day 25569 is 1970-01-01; shift to the Java epoch and convert days to millis.
        final long utc = Math.round( (value - 25569.0)*8.64E07 );

        // A whole-day value becomes a java.sql.Date, and one with a fractional day becomes a
        // Timestamp. For example, 25570.5 gives 1.5 days × 86,400,000 = 129,600,000 ms, which is
        // 1970-01-02 12:00 UTC.
        if (lValue != value) {
            return new Timestamp(utc);
        } else {
            return new java.sql.Date(utc);
        }
    }

    public static Date convertStringToDate(Object strDate, String formatString,
                                           String timeZone) {

        Date dDate = null;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(formatString);

        try {
            // The input must be a CharSequence. An unknown zone id makes ZoneId.of throw.
            LocalDateTime context = LocalDateTime.parse((CharSequence) strDate, dtf);
            dDate = Date.from(context.atZone(ZoneId.of(timeZone)).toInstant());
        } catch (DateTimeParseException ex) {
            // then value is not a time but a date, try again
            LocalDate context = LocalDate.parse((CharSequence) strDate, dtf);
            dDate = new java.sql.Date(context.atStartOfDay(ZoneId.of(timeZone)).toInstant().toEpochMilli());
        }

        return dDate;
    }

    public static long getRoundedOffTime(long aeUtcTimeMs) {
        // Rounds to the nearest whole second with halves going up. For example, 1,499 gives 1,000
        // and 1,500 gives 2,000.
        return (MILLISECONDS_IN_A_SECOND * ((aeUtcTimeMs + HALF_A_SECOND)/MILLISECONDS_IN_A_SECOND));
    }




}
