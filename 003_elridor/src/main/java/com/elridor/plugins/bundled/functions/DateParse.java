/*
 * Turns a string, a Date, or null for now, into a java.sql.Date, a Timestamp or a reformatted
 * string for a test function. Strings are parsed in GMT with inputFormat, which defaults to
 * yyyy-MM-dd. The resulting instant is read through a calendar in timeZone (GMT when empty), with
 * milliseconds cleared. With an outputFormat the instant is formatted in that zone; without one,
 * its time of day in that zone picks the result type. Failures are logged and return null.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestFunction(summary = "Converts a string to a date")
public class DateParse {

    @TestApiParameter(summary = "The date or null for the current date.", mandatory = false)
    public Object date;

    @TestApiParameter(summary = "The format of the supplied date.  Defaults to international format (e.g. 2001-12-31).", mandatory = false)
    public String inputFormat;

    @TestApiParameter(summary = "The format of the resulting date.  Defaults to a Date instance.", mandatory = false)
    public String outputFormat;

    @TestApiParameter(summary = "The Time Zone for the result.  Must be a valid Java timezone specifier (see http://docs.oracle.com/javase/7/docs/api/java/util/TimeZone.html).", mandatory = false)
    public String timeZone;

    @TestLogger
    public Logger testLogger;

    public Object evaluate() {

        Date dateDate = null;

        if (date == null) {
            dateDate = new Date();
        } else if (date instanceof Date) {
            dateDate = (Date) date;
        } else if (date instanceof String) {
            if (StringUtils.isEmpty(inputFormat)) {
                // The default is stored on the field, so it stays for later calls on this
                // instance.
                inputFormat = "yyyy-MM-dd";
            }
            java.text.DateFormat df = new SimpleDateFormat(inputFormat);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                // SimpleDateFormat is lenient by default and may ignore trailing text:
                // "2020-13-01" rolls over to 2021-01-01, and "2020-01-31xyz" parses as 31 January.
                dateDate = df.parse((String) date);
            } catch (ParseException e) {
                testLogger.severe("Failed to parse the supplied date.  Cause: "
                        + MessageSupport.getExceptionClassesAndMessages(e));
                return null;
            }
        } else {
            // Can only parse dates and strings
            testLogger.severe("Unsupported date value.");
            return null;
        }

        Calendar cal = getCalendar(dateDate, StringUtils.isEmpty(timeZone) ? "GMT"
                : timeZone);
        // Fields below are read in the result time zone (GMT by default), so the time-of-day test
        // and any formatting both see values in that zone.
        cal.setTimeZone(TimeZone.getTimeZone(StringUtils.isEmpty(timeZone) ? "GMT" : timeZone));
        // A Date input of 10:00:00.500 comes back as 10:00:00.000.
        cal.set(Calendar.MILLISECOND, 0);
        Object result = cal.getTime();
        if (!StringUtils.isEmpty(outputFormat)) {
            try {
                java.text.DateFormat df = new SimpleDateFormat(outputFormat);
                df.setTimeZone(cal.getTimeZone());
                // With an outputFormat, the result is a String rather than a Date.
                result = df.format(cal.getTime());
            } catch (Exception e) {
                testLogger
                        .severe("Failed to format the resulting date.  Cause: "
                                + MessageSupport
                                        .getExceptionClassesAndMessages(e));
                return null;
            }
        } else {
            Date resultDate = (Date) result;
            // Any non-zero hour, minute or second in the result zone yields a Timestamp; exact
            // midnight yields a java.sql.Date, so with the default GMT zone a parsed yyyy-MM-dd
            // string gives a Date.
            if (cal.get(Calendar.HOUR_OF_DAY) > 0
                    || cal.get(Calendar.MINUTE) > 0
                    || cal.get(Calendar.SECOND) > 0) {
                // Example: "2020-01-31" parsed in GMT with timeZone "Europe/Paris" is 01:00 local
                // time, so it returns a Timestamp, not a java.sql.Date.
                result = new java.sql.Timestamp(resultDate.getTime());
            } else {
                result = new java.sql.Date(resultDate.getTime());
            }
        }

        return result;
    }

    /**
     * An unrecognised zone id gives GMT, as TimeZone.getTimeZone does.
     */
    private Calendar getCalendar(Date forDate, String timeZoneString) {
        TimeZone tz = TimeZone.getTimeZone(timeZoneString);
        GregorianCalendar result = new GregorianCalendar(tz);
        result.setLenient(false);
        result.setTime(forDate);
        return result;

    }
}
