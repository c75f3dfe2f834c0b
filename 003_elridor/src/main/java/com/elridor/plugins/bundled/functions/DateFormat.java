/*
 * Formats a Date as text for a test function, in a chosen zone and pattern. evaluate accepts only
 * null, meaning now, or a Date. It reads the date through a calendar in timeZone (GMT when empty),
 * clears the milliseconds and formats it with SimpleDateFormat, using yyyy-MM-dd by default.
 * invoke lets Java code call the function from an argument list by filling a new instance before
 * calling evaluate. Errors are logged and return null.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.ReadOnlyHasArguments;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats a Date as a string.
 */
@TestFunction(summary = "Formats a date as a string")
public class DateFormat {

    @TestApiParameter(summary = "The date or null for the current date.", mandatory = false)
    public Object date;

    @TestApiParameter(summary = "The format of the resulting date string.  Defaults to yyyy-MM-dd.", mandatory = false)
    public String outputFormat;

    @TestApiParameter(summary = "The Time Zone for the result.  Defaults to Greenwich Mean Time (GMT).", mandatory = false)
    public String timeZone;

    @TestLogger
    public Logger testLogger;

    public Object evaluate() {

        Date dateDate = null;

        if (date == null) {
            dateDate = new Date();
        } else if (date instanceof Date) {
            // java.sql.Date and Timestamp are Date subclasses, so they are accepted here.
            dateDate = (Date) date;
        } else {
            // A String is not parsed here; it is logged and the result is null.
            testLogger
                    .severe("Unsupported date type for DateFormat. Expecting a date format using NOW, TODAY, DateAdd or DateParse , actual: "
                            + date.getClass().getSimpleName());
            return null;
        }

        Calendar cal = getCalendar(dateDate);
        // Clearing milliseconds only shows in patterns that print S.
        cal.set(Calendar.MILLISECOND, 0);
        if (StringUtils.isEmpty(outputFormat)) {
            // The default is written back to the field, so a later evaluate on the same instance
            // also uses yyyy-MM-dd.
            outputFormat = "yyyy-MM-dd";
        }
        String result = null;
        try {
            // An invalid pattern makes the constructor throw IllegalArgumentException, which the
            // catch below turns into a logged null.
            SimpleDateFormat df = new SimpleDateFormat(outputFormat);
            // The formatter uses the calendar's zone. For example, 2020-01-01 23:30 GMT with
            // timeZone "Asia/Tokyo" formats as 2020-01-02.
            df.setTimeZone(cal.getTimeZone());
            result = df.format(cal.getTime());
        } catch (Exception e) {
            testLogger
                    .severe("Failed to format the resulting date.  Cause: "
                            + MessageSupport
                                    .getExceptionClassesAndMessages(e));
            return null;
        }

        return result;
    }

    public static String invoke(Logger testLogger, List<IArgument> arguments) {
        IHasArguments hasArguments = new ReadOnlyHasArguments(arguments);
        DateFormat inst = new DateFormat();
        inst.testLogger = testLogger;
        inst.date = BaseModel.getDateArgumentValue(hasArguments, "date");
        inst.outputFormat = BaseModel.getStringArgumentValue(hasArguments,
                "outputFormat");
        inst.timeZone = BaseModel.getStringArgumentValue(hasArguments,
                "timeZone");
        // evaluate returns only a String or null, so this cast holds.
        return (String) inst.evaluate();
    }

    private Calendar getCalendar(Date forDate) {
        // TimeZone.getTimeZone returns GMT for an unrecognised id, so a misspelt zone still
        // formats as GMT.
        TimeZone tz = StringUtils.isEmpty(timeZone) ? TimeZone
                .getTimeZone("GMT") : TimeZone.getTimeZone(timeZone);
        GregorianCalendar result = new GregorianCalendar(tz);
        result.setLenient(false);
        result.setTime(forDate);
        return result;
    }
}
