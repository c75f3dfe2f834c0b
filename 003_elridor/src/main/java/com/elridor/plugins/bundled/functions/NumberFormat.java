/*
 * Formats a number with a DecimalFormat pattern in a chosen locale, with optional decimal and
 * grouping separator overrides. Text input is first parsed to a number. The locale is then
 * resolved, its symbols are adjusted, and the pattern is applied in localized form before
 * formatting. Every failure along the way is logged as severe and returns null instead of
 * throwing.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestFunction(summary = "Formats a number as per the required pattern")
public class NumberFormat
{

    @TestApiParameter(summary = "The number to be formatted", mandatory = true)
    public Object  numberToFormat;

    @TestApiParameter(summary = "The format of the resulting number", mandatory = true)
    public String  outputFormat;

    @TestApiParameter(summary = "The locale language for the result.  Defaults to the system", mandatory = false)
    public String  language;

    @TestApiParameter(summary = "The locale country for the result.  Defaults to the system", mandatory = false)
    public String  country;

    /**
     * A char parameter left unset keeps the value '\0', which evaluate reads as keeping the
     * locale's own separator.
     */
    @TestApiParameter(summary = "The decimal seperator", mandatory = false)
    public char    decimalSep;

    @TestApiParameter(summary = "The grouping seperator", mandatory = false)
    public char    groupingSep;

    @TestLogger
    public Logger  testLogger;

    public Object evaluate()
    {
        // Text is parsed with the default locale's number rules, not the requested locale. parse
        // reads only the leading number, so "12abc" gives 12 and only text with no leading number
        // fails.
        if (numberToFormat instanceof String)
        {
            try
            {
                numberToFormat = java.text.NumberFormat.getNumberInstance().parse((String)numberToFormat);
            }
            catch (ParseException e)
            {
                testLogger.severe("Failed to parse the supplied number.  Cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                return null;
            }
        }

        // Checked after parsing, so a null input and a failed parse both end in null.
        if (numberToFormat == null)
        {
            testLogger.severe("Number is required");
            return null;
        }

        if (outputFormat == null)
        {
            testLogger.severe("Output Format is required");
            return null;
        }

        Locale locale = Locale.getDefault();
        String lang = StringSupport.emptyIfNull(this.language);
        String coun = StringSupport.emptyIfNull(this.country);

        // A locale is built only when at least one of language or country is non-empty. An empty
        // pair keeps the system default.
        if (!StringUtils.isEmpty(lang) || !StringUtils.isEmpty(coun))
        {
            try
            {
                locale = new Locale(lang, coun);
            }
            catch (Exception e)
            {
                testLogger.severe(
                        new StringBuilder("Failed to parse the locale with supplied language: ").append(lang)
                                .append(", country: ").append(coun).append(".  Cause: ")
                                .append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
                return null;
            }
        }

        // Symbols are taken from the resolved locale so that any unset separator keeps that
        // locale's character.
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(locale);
        DecimalFormat decimalFormat = null;
        String result;

        // The formatter below needs a DecimalFormat, so a locale whose number instance is of some
        // other type is rejected here.
        if (!(java.text.NumberFormat.getNumberInstance(locale) instanceof DecimalFormat))
        {
            String msg = "";
            if (StringUtils.isEmpty(lang) && StringUtils.isEmpty(coun))
            {
                //Default locale is not supported
                msg = "Default locale is not supported";
            }
            else
            {
                //Provided language or country not supported.
                msg = "Provided language or country not supported.";
            }

            testLogger.severe(msg);
            return null;
        }

        try
        {
            decimalFormat = (DecimalFormat)(java.text.NumberFormat.getNumberInstance(locale));

            // Overrides apply to the symbols only, and take effect when the symbols are installed
            // on the formatter.
            if (decimalSep != '\0')
            {
                formatSymbols.setDecimalSeparator(decimalSep);
                testLogger.info(
                        new StringBuilder("Using decimal seperator: ")
                                .append(formatSymbols.getDecimalSeparator()).toString());
            }
            if (groupingSep != '\0')
            {
                formatSymbols.setGroupingSeparator(groupingSep);
                testLogger.info(
                        new StringBuilder("Using grouping seperator: ")
                                .append(formatSymbols.getGroupingSeparator()).toString());
            }

            // Symbols are installed before the pattern is applied because the pattern is read in
            // localized form. With decimalSep ',' and groupingSep '.', the pattern "#.##0,00"
            // formats 1234.5 as "1.234,50".
            decimalFormat.setDecimalFormatSymbols(formatSymbols);
            if ((outputFormat.indexOf('#') == 0) && (outputFormat.lastIndexOf('#') == outputFormat.length()))
            {
                decimalFormat.setPositivePrefix("");
                decimalFormat.setNegativePrefix("");
                decimalFormat.setPositiveSuffix("");
                decimalFormat.setNegativeSuffix("");
            }

            // Apply the pattern. This will throw an exception if the pattern is
            // invalid.
            decimalFormat.applyLocalizedPattern(outputFormat);

            result = null;

        }
        catch (Exception e)
        {
            testLogger.severe(new StringBuilder("Invalid Pattern. Pattern:").append(outputFormat)
                    .append("; Cause: ")
                    .append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
            return null;

        }

        try
        {
            // format accepts any Number. A parsed string arrives here as a Long or Double from the
            // earlier parse.
            result = decimalFormat.format(this.numberToFormat);

        }
        catch (Exception e)
        {
            testLogger.severe(
                    new StringBuilder("Unable to format the given input:").append(this.numberToFormat)
                            .append("; Pattern:").append(outputFormat).append("; Cause: ")
                            .append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
            return null;
        }

        // The result is the formatted text, or null after any logged failure above.
        return result;
    }
}
