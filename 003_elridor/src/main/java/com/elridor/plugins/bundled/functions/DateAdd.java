/*
 * Shifts a date by a signed number of units for a test function. evaluate first turns the input
 * into a plain Date: a String is parsed with one of two strict GMT formats, and a java.sql.Date,
 * Timestamp or Date is used as it is. It then passes that Date to one add helper chosen by unit
 * and wraps the result as a java.sql.Date or a Timestamp. Each helper gets a fresh non-lenient GMT
 * calendar from getCalendar and adds amount to one field. Parse failures and unsupported types are
 * logged and return the input unchanged.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.support.java.DateSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

@TestFunction(summary = "Adds a period of time to a date.")
public class DateAdd {

    /**
     * Any unit not matched in evaluate, including a null unit, falls through to adding days.
     */
    public enum UnitType {
        DAY,
        WORKING_DAY,
        WEEK,
        MONTH,
        YEAR,
        HOUR,
        MINUTE,
        SECOND
    }

    @TestApiParameter(summary = "The Date to be adjusted.", mandatory = true)
    public Object date;

    @TestApiParameter(summary = "The number of units to be added (positive) or removed (negative).", mandatory = true)
    public int amount;

    @TestApiParameter(summary = "The type of units to be added or substracted." +
            "<dl><dt>DAY (default)</dt><dd>A number of days.</dd>" +
            "<dt>WORKING_DAY</dt><dd>A number of working days.  This simply exludes weekends unless a Holiday Calendar is specified.</dd>" +
            "<dt>WEEK</dt><dd>A number of weeks.</dd>" +
            "<dt>MONTH</dt><dd>A number of calendar months.  The day of the month is adjusted if it exceeds the new month's maximum.</dd>" +
            "<dt>YEAR</dt><dd>A number of years.  The day of the month is adjusted if it exceeds the new month's maximum (for 29 February).</dd>" +
            "<dt>HOUR</dt><dd>A number of hours.</dd>" +
            "<dt>MINUTE</dt><dd>A number of minutes.</dd>" +
            "<dt>SECOND</dt><dd>A number of seconds.</dd>" +
            "</dl>",
            defaultValue = "DAY", mandatory = false)
    public UnitType unit = UnitType.DAY;

    @TestApiParameter(summary = "The holiday calendar to be used (not yet implemented).", mandatory = false)
    public List<Date> holidayCalendar;

    /**
     * This logger must be set before evaluate, because the error paths call it without a null
     * check.
     */
    @TestLogger
    public Logger testLogger;

    /**
     * Both formatters are static, so every instance and call shares them. The static block makes
     * them strict and fixes them to GMT.
     */
    public static final java.text.DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The Z pattern takes an RFC 822 offset, for example 2020-01-31T10:00:00+0000.
     */
    public static final java.text.DateFormat DEFAULT_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    static {
        DEFAULT_DATE_FORMAT.setLenient(false);
        DEFAULT_DATE_FORMAT.setTimeZone(DateSupport.GMT);
        DEFAULT_DATETIME_FORMAT.setLenient(false);
        DEFAULT_DATETIME_FORMAT.setTimeZone(DateSupport.GMT);
    }

    public Object evaluate() {
        Date dateDate;
        boolean returnTimestamp = false;
        if (date instanceof String) {
            java.text.DateFormat dateFormatter = null;
            String dateString = (String) date;
            // Length picks the format: "2020-01-31" has 10 characters and uses yyyy-MM-dd, while
            // "2020-01-31T10:00:00+0000" has 24 characters and uses the date-time format.
            if (dateString.length() > 14) {
                dateFormatter = DEFAULT_DATETIME_FORMAT;
            } else {
                dateFormatter = DEFAULT_DATE_FORMAT;
            }
            try {
                dateDate = dateFormatter.parse(dateString);
            } catch (Exception e) {
                testLogger.severe(new StringBuilder().append("Error parsing date value.  Date: ").append(dateString).append(", Format: ").append(dateFormatter.toString()).append(", Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
                // Returning the unparsed string, not null, hands the caller back exactly what it
                // supplied.
                return date;  //return the original value
            }
        } else if (date instanceof java.sql.Date) {
            //Wrap this as a normal Date
            dateDate = new Date(((java.sql.Date) date).getTime());
        } else if (date instanceof Timestamp) {
            //Wrap this as a normal Date
            dateDate = new Date(((Timestamp) date).getTime());
            // A Timestamp input forces a Timestamp result, even for day-based units.
            returnTimestamp = true;
        } else if (date instanceof Date) {
            //Use this value directly
            dateDate = (Date) date;
        } else if (date == null) {
            return null;
        } else {
            testLogger.severe(new StringBuilder().append("Unsupported date type.  Expecting: Date or String, Actual: ").append(date.getClass().getCanonicalName()).toString());
            return date;
        }

        Date resultDate;
        // Null or DAY reaches the final else and calls addDays.
        if (UnitType.YEAR == unit) {
            resultDate = addYears(dateDate);
        } else if (UnitType.MONTH == unit) {
            resultDate = addMonths(dateDate);
        } else if (UnitType.WEEK == unit) {
            resultDate = addWeeks(dateDate);
        } else if (UnitType.WORKING_DAY == unit) {
            resultDate = addWorkingDays(dateDate);
        } else if (UnitType.HOUR == unit) {
            resultDate = addHours(dateDate);
            // Sub-day units always produce a Timestamp, whatever the input type.
            returnTimestamp = true;
        } else if (UnitType.MINUTE == unit) {
            resultDate = addMinutes(dateDate);
            returnTimestamp = true;
        } else if (UnitType.SECOND == unit) {
            resultDate = addSeconds(dateDate);
            returnTimestamp = true;
        } else {
            resultDate = addDays(dateDate);
        }
        if (resultDate != null) {
            //Wrap this as a Timestamp or a java.sql.Date
            if (returnTimestamp) {
                if (!(resultDate instanceof Timestamp)) {
                    resultDate = new Timestamp(resultDate.getTime());
                }
            } else {
                // Day-based units on a String, Date or java.sql.Date input return a java.sql.Date
                // that carries the computed milliseconds.
                if (!(resultDate instanceof java.sql.Date)) {
                    resultDate = new java.sql.Date(resultDate.getTime());
                }
            }
        }
        return resultDate;
    }

    /**
     * The start is first moved off a weekend. After that, each unit steps one calendar day and
     * skips any weekend it lands on. Examples: Friday + 1 reaches Saturday and skips to Monday;
     * Saturday + 0 gives Monday; Monday - 1 reaches Sunday and skips back to Friday.
     */
    private Date addWorkingDays(Date toDate) {
        Calendar cal = getCalendar(toDate);
        skipToWorkingDay(cal, amount >= 0);
        int increment = (amount >= 0) ? 1 : -1;    //wind in the correct direction
        for (int i = 0; i < Math.abs(amount); i++) {
            cal.add(Calendar.DAY_OF_MONTH, increment);
            skipToWorkingDay(cal, amount >= 0);
        }
        return cal.getTime();
    }

    /**
     * The day of the week is read in GMT. Going forwards, Saturday +2 and Sunday +1 both land on
     * Monday. Going backwards, Saturday -1 and Sunday -2 both land on Friday. Weekdays are left as
     * they are.
     */
    private void skipToWorkingDay(Calendar cal, boolean forwards) {
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        if (dow == Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_MONTH, (forwards) ? 2 : -1);
        } else if (dow == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, (forwards) ? 1 : -2);
        }
    }

    private Date addDays(Date toDate) {
        Calendar cal = getCalendar(toDate);
        cal.add(Calendar.DAY_OF_MONTH, amount);
        return cal.getTime();
    }

    private Date addWeeks(Date toDate) {
        Calendar cal = getCalendar(toDate);
        cal.add(Calendar.DAY_OF_MONTH, amount * 7);
        return cal.getTime();
    }

    private Date addMonths(Date toDate) {
        Calendar cal = getCalendar(toDate);
        // Calendar.add pins the day to the new month's length, so 31 January + 1 month gives 28 or
        // 29 February.
        cal.add(Calendar.MONTH, amount);
        return cal.getTime();
    }

    private Date addYears(Date toDate) {
        Calendar cal = getCalendar(toDate);
        // Adding years from 29 February to a non-leap year gives 28 February.
        cal.add(Calendar.YEAR, amount);
        return cal.getTime();
    }

    private Date addHours(Date toDate) {
        Calendar cal = getCalendar(toDate);
        cal.add(Calendar.HOUR_OF_DAY, amount);
        return cal.getTime();
    }

    private Date addMinutes(Date toDate) {
        Calendar cal = getCalendar(toDate);
        cal.add(Calendar.MINUTE, amount);
        return cal.getTime();
    }

    private Date addSeconds(Date toDate) {
        Calendar cal = getCalendar(toDate);
        cal.add(Calendar.SECOND, amount);
        return cal.getTime();
    }

    /**
     * A new calendar on each call keeps the helpers free of shared mutable state. Using GMT means
     * day and weekend boundaries are GMT ones.
     */
    private Calendar getCalendar(Date forDate) {
        GregorianCalendar result = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        result.setLenient(false);
        result.setTime(forDate);
        return result;
    }
}
