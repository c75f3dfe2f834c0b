/*
 * Checks whether a list of rows is ordered by one or more sort keys described in a text
 * specification. evaluate parses the specification into SortColumn entries, then walks the rows in
 * iteration order, pulling each key value out of the row with getColumnValue and converting it to
 * text, number or date. Each row's keys are compared with the previous row's keys. A later key is
 * only checked while every earlier key is equal to the previous row's. The first out-of-order key
 * logs the row and column and returns false, and a value that is not a collection counts as
 * sorted.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestFunction(
        summary = "Tests whether the supplied list of values is sorted")
@SuppressWarnings({"rawtypes", "unchecked"})
public class IsSorted
{

    // Pattern used to parse DATE columns when the specification gives no format, so "05/03/2021"
    // is read as day 5, month 3.
    private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";

    // One parsed entry of the specification: which column to read, the direction it must run in,
    // and how its values are converted before they are compared.
    private static class SortColumn
    {

        enum SortOrder
        {
            ASC, DESC
        };

        enum SortType
        {
            TEXT, NUMERIC, DATE
        };

        /**
         * 1-based position, used only when columnName is null; -1 while parsing means no number
         * was given.
         */
        public int     columnNumber;
        public String  columnName;
        public SortOrder sortOrder;
        public SortType  sortType;
        public String    sortFormat;

        public SortColumn(int columnNumber, String columnName, SortOrder sortOrder, SortType sortType, String sortFormat)
        {
            super();
            this.columnNumber = columnNumber;
            this.columnName = columnName;
            this.sortOrder = sortOrder;
            this.sortType = sortType;
            this.sortFormat = sortFormat;
        }

        @Override
        public String toString()
        {
            return "SortColumn [columnNumber="
                    + columnNumber
                    + ", columnName="
                    + columnName
                    + ", sortOrder="
                    + sortOrder
                    + ", sortType="
                    + sortType
                    + ", sortFormat="
                    + sortFormat
                    + "]";
        }

    }

    @TestApiParameter(summary = "The list value to be tested.", mandatory = true)
    public Object value;

    @TestApiParameter(summary =
        "The columns that the list is expected to be sorted on.  Can contain multiple columns, seperated by a comma."
        + "<br/><br/>The format is for each column is '<i>column order type format</i>' where:"
        + "<dl>"
        + "<dt>column</dt><dd>The column name or number (1-based).  Defaults to the first column.</dd>"
        + "<dt>order</dt><dd>The expected sort order: ASC for increasing or DESC for descreasing.  Defaults to ASC.</dd>"
        + "<dt>type</dt><dd>The type of the columns contents: TEXT, NUMERIC or DATE.  Defaults to TEXT.</dd>"
        + "<dt>format</dt><dd>The Java format if the type is NUMERIC or DATE.  Defaults to dd/MM/yyyy for DATE.</dl>",
        mandatory = true)
    public String sortColumns;

    @TestLogger
    public Logger testLogger;

    // Empty collections and single-row collections pass, because a comparison needs a previous
    // row. The specification is parsed again on every call.
    public Boolean evaluate()
    {
        if (!(value instanceof Collection<?>))
        {
            testLogger.info("IsSorted returning true because the value is not a list.");
            return Boolean.TRUE;
        }

        List<SortColumn> sortCols = parseSortColumns(sortColumns);
        Collection<?> collection = (Collection<?>)value;

        // Stays null for the first row, so that row only records its key values.
        List<Object> prevValues = null;
        int r = 0;
        for (Object row : collection)
        {
            List<Object> currValues = new ArrayList<Object>();
            int c = 0;
            // Set once an earlier key differs from the previous row. The remaining keys of this
            // row are then free to be in any order.
            boolean sortKeyHasChanged = false;
            for (SortColumn sortColumn : sortCols)
            {
                // Values are collected for every key even when the check is skipped, so prevValues
                // always lines up index for index with sortCols for the next row.
                Object currValue = getColumnValue(row, sortColumn);
                currValues.add(currValue);

                if (prevValues != null)
                {
                    // With "1 ASC, 2 DESC" and rows (A,5), (A,3), (B,9): row 2 has equal first
                    // keys, so 3 against 5 is checked under DESC and passes. Row 3 changes A to B,
                    // so 9 is never checked against 3.
                    if (!sortKeyHasChanged)
                    {
                        boolean sorted = checkSortColumn(row, c, sortColumn, currValues, prevValues);
                        if (!sorted)
                        {
                            testLogger.info(
                                    new StringBuilder("IsSorted returning false.  Check failed at RowNumber: ")
                                    .append(r + 1)
                                    .append(", sortColumn: ")
                                    .append(sortColumn.columnName != null
                                    ? sortColumn.columnName
                                    : Integer.toString(sortColumn.columnNumber))
                                    .append(", sortOrder: ")
                                    .append(sortColumn.sortOrder)
                                    .append(", sortType: ")
                                    .append(sortColumn.sortType)
                                    .append(", sortFormat: ")
                                    .append(StringSupport.firstNotNullOrEmpty(sortColumn.sortFormat, "<none>"))
                                    .append(", value: ")
                                    .append(currValue)
                                    .append(", previous: ")
                                    .append(prevValues.get(c))
                                    .toString());
                            return Boolean.FALSE;
                        }
                    }
                    // The last key needs no change check because no key follows it.
                    if (c != sortCols.size() - 1 && !sortKeyHasChanged)
                    {
                        if (hasValueChanged(c, currValues, prevValues))
                        {
                            sortKeyHasChanged = true;
                        }
                    }
                }
                c++;
            }
            // The current row becomes the baseline for the next row, including values of keys that
            // were not checked.
            prevValues = currValues;
            r++;
        }

        testLogger.info(
                new StringBuilder("IsSorted returning true.  Rows processed: ")
                .append(collection.size())
                .toString());
        return Boolean.TRUE;
    }

    // Reads one key from a row and converts it to the column's sort type. A missing name, an
    // out-of-range position or an unknown row shape gives null, which compareValues orders after
    // every non-null value.
    private Object getColumnValue(Object row, SortColumn sortColumn)
    {
        Object value = null;

        if (row instanceof INamedValueListValue)
        {
            // Named value list row - access the column by name or position.
            INamedValueListValue rowNvlv = (INamedValueListValue)row;

            if (sortColumn.columnName != null)
            {
                INamedValue nv = rowNvlv.getNamedValue(sortColumn.columnName);
                if (nv != null)
                {
                    value = nv.getValue();
                }
            }
            else
            {
                List<INamedValue> namedValues = rowNvlv.getNamedValues();
                // Positions outside 1..size give null rather than an exception.
                if (namedValues != null && sortColumn.columnNumber >= 1 && sortColumn.columnNumber <= namedValues.size())
                {
                    INamedValue nv = namedValues.get(sortColumn.columnNumber - 1);
                    if (nv != null)
                    {
                        value = nv.getValue();
                    }
                }
            }
        }
        else if (row instanceof Map)
        {
            // Map row - access the column by key or position.
            Map rowMap = (Map)row;

            if (sortColumn.columnName == null)
            {
                // Position is counted through the map's own entry order, so the result depends on
                // that map type's iteration order.
                int colIndex = sortColumn.columnNumber - 1;

                Set<Map.Entry> entrySet = rowMap.entrySet();
                int i = 0;
                for (Map.Entry e : entrySet)
                {
                    if (i == colIndex)
                    {
                        value = e.getValue();
                        break;
                    }
                    i++;
                }
            }
            else
            {
                value = rowMap.get(sortColumn.columnName);
            }
        }
        else
        {
            // Any other row is used as the value itself.
            value = row;
        }

        // The converted value is what gets stored and compared, so a failed parse leaves a String
        // here that compareValues then compares as text.
        if (sortColumn.sortType == SortColumn.SortType.NUMERIC)
        {
            value = getNumericValue(value, sortColumn.sortFormat);
        }
        else if (sortColumn.sortType == SortColumn.SortType.DATE)
        {
            value = getDateValue(value, sortColumn.sortFormat);
        }
        else
        {
            value = getTextValue(value);
        }

        return value;
    }

    // Unwraps primitive wrappers and turns any non-String into its toString text. Null passes
    // through unchanged.
    private Object getTextValue(Object textValue)
    {
        if (textValue instanceof IPrimitiveValue)
        {
            textValue = ((IPrimitiveValue)textValue).getValue();
        }

        if (textValue != null && !(textValue instanceof String))
        {
            return textValue.toString();
        }

        return textValue;
    }

    // Date values pass through as they are. Anything else is parsed as text with the column
    // format, or with the default pattern when that is empty.
    private Object getDateValue(Object dateValue, String dateFormat)
    {
        if (dateValue instanceof IPrimitiveValue)
        {
            dateValue = ((IPrimitiveValue)dateValue).getValue();
        }

        if (dateValue != null && !(dateValue instanceof Date))
        {
            if (StringUtils.isEmpty(dateFormat))
            {
                dateFormat = DEFAULT_DATE_FORMAT;
            }
            try
            {
                // SimpleDateFormat is lenient by default and stops at the first unparsed
                // character, so "32/01/2020" rolls over to 1 Feb and trailing text is ignored.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                return sdf.parse(dateValue.toString());
            }
            catch (Exception ex)
            {
                testLogger.warning(
                        new StringBuilder("Failed to parse date column - using string value.  dateValue: ")
                        .append(dateValue)
                        .append(", dateFormat: ")
                        .append(dateFormat)
                        .append(", cause: ")
                        .append(MessageSupport.getExceptionClassesAndMessages(ex))
                        .toString());
                // Returning the text keeps the check running, and this value is then compared as a
                // string against its neighbours.
                return dateValue.toString();
            }
        }

        return dateValue;
    }

    // Number values pass through as they are. Text is parsed either with the column's
    // DecimalFormat pattern or as a plain BigDecimal literal.
    private Object getNumericValue(Object numValue, String numFormat)
    {
        if (numValue instanceof IPrimitiveValue)
        {
            numValue = ((IPrimitiveValue)numValue).getValue();
        }

        if (numValue != null && !(numValue instanceof Number))
        {
            try
            {
                if (!StringUtils.isEmpty(numFormat))
                {
                    DecimalFormat df = new DecimalFormat(numFormat);
                    // Parsing to BigDecimal keeps full precision. Comparisons use compareTo, so
                    // 2.0 and 2.00 count as equal.
                    df.setParseBigDecimal(true);
                    return df.parse(numValue.toString());
                }
                else
                {
                    // Without a format, text such as "1,000" is not a valid BigDecimal literal and
                    // falls back to a string value.
                    return new BigDecimal(numValue.toString());
                }
            }
            catch (Exception ex)
            {
                testLogger.warning(
                        new StringBuilder("Failed to parse numeric column - using string value.  numValue: ")
                        .append(numValue)
                        .append(", numFormat: ")
                        .append(numFormat)
                        .append(", cause: ")
                        .append(MessageSupport.getExceptionClassesAndMessages(ex))
                        .toString());
                return numValue.toString();
            }
        }

        return numValue;
    }

    // Builds the key list in specification order, which is also the priority order used by
    // evaluate.
    private List<SortColumn> parseSortColumns(String sortColumns)
    {
        List<SortColumn> result = new ArrayList<IsSorted.SortColumn>();

        if (StringUtils.isEmpty(sortColumns))
        {
            // An empty specification means one key: the first column, ascending, as text.
            result.add(new SortColumn(1, null, SortColumn.SortOrder.ASC, SortColumn.SortType.TEXT, null));
            return result;
        }

        // Keys are split on commas before anything else, so a number or date format cannot itself
        // contain a comma.
        String[] cols = sortColumns.split(",");
        for (String col : cols)
        {
            int columnNumber = -1;
            String columnName = null;
            SortColumn.SortOrder sortOrder = null;
            SortColumn.SortType sortType = null;
            String sortFormat = "";

            // Keywords must match ASC, DESC, TEXT, NUMERIC or DATE exactly, case included.
            // Repeated spaces give empty tokens, which are ignored.
            String[] tokens = col.trim().split(" ");
            for (String token : tokens)
            {
                if (!token.isEmpty())
                {
                    if (SortColumn.SortOrder.ASC.name().equals(token))
                    {
                        sortOrder = SortColumn.SortOrder.ASC;
                    }
                    else if (SortColumn.SortOrder.DESC.name().equals(token))
                    {
                        sortOrder = SortColumn.SortOrder.DESC;
                    }
                    else if (SortColumn.SortType.TEXT.name().equals(token))
                    {
                        sortType = SortColumn.SortType.TEXT;
                    }
                    else if (SortColumn.SortType.NUMERIC.name().equals(token))
                    {
                        sortType = SortColumn.SortType.NUMERIC;
                    }
                    else if (SortColumn.SortType.DATE.name().equals(token))
                    {
                        sortType = SortColumn.SortType.DATE;
                    }
                    else if (sortType != null)
                    {
                        // Still getting the sortFormat
                        if (!sortFormat.isEmpty())
                        {
                            // Tokens after the type keyword are joined with single spaces, so "2
                            // DESC DATE dd MMM yyyy" yields format "dd MMM yyyy".
                            sortFormat += " ";
                        }
                        sortFormat += token;
                    }
                    else
                    {
                        try
                        {
                            // A token before the type that is not a keyword becomes the column. If
                            // several appear, the last one wins, whether number or name.
                            columnNumber = Integer.parseInt(token);
                        }
                        catch (NumberFormatException nfEx)
                        {
                            // Can only be a column name.
                            columnName = token;
                        }
                    }
                }
            }

            // Validate and set any defaults
            if (columnNumber < 0 && columnName == null)
            {
                // A key that names no column reads the first column.
                columnNumber = 1;
            }

            if (sortOrder == null)
            {
                sortOrder = SortColumn.SortOrder.ASC;
            }

            if (sortType == null)
            {
                sortType = SortColumn.SortType.TEXT;
            }

            // A format given with no type keyword is impossible here, because tokens before the
            // type are read as the column.
            SortColumn sortColumn = new SortColumn(columnNumber, columnName, sortOrder, sortType, sortFormat);
            result.add(sortColumn);
        }

        return result;
    }

    // Returns true when the current value is not out of order relative to the previous one. Equal
    // values always pass.
    private boolean checkSortColumn(Object row, int c, SortColumn sortColumn, List<Object> currValues, List<Object> prevValues)
    {
        Object currValue = currValues.get(c);
        Object prevValue = prevValues.get(c);

        int compare = compareValues(currValue, prevValue);
        if (sortColumn.sortOrder == SortColumn.SortOrder.DESC)
        {
            // Flipping the sign lets the single ascending rule below serve both directions.
            compare *= -1;
        }

        if (compare >= 0)
        {
            return true;
        }

        return false;
    }

    // True when the key differs from the previous row under the same comparison used for ordering.
    // Case-only text differences therefore count as no change.
    private boolean hasValueChanged(int c, List<Object> currValues, List<Object> prevValues)
    {
        Object currValue = currValues.get(c);
        Object prevValue = prevValues.get(c);

        int compare = compareValues(currValue, prevValue);
        if (compare != 0)
        {
            return true;
        }

        return false;
    }

    // Orders two key values, returning negative when current belongs before previous. Nulls are
    // ranked after every non-null value.
    private int compareValues(Object currValue, Object prevValue)
    {
        if (currValue instanceof IPrimitiveValue)
        {
            currValue = ((IPrimitiveValue)currValue).getValue();
        }

        if (prevValue instanceof IPrimitiveValue)
        {
            prevValue = ((IPrimitiveValue)prevValue).getValue();
        }

        if (currValue == null)
        {
            // In ASC a null may follow 5 (result 1) but 5 may not follow a null (result -1). In
            // DESC nulls must therefore come first.
            return prevValue == null ? 0 : 1;
        }
        else if (prevValue == null)
        {
            return -1;
        }

        // Values that cannot compare themselves are reduced to their text.
        if (!(currValue instanceof Comparable))
        {
            currValue = currValue.toString();
        }
        if (!(prevValue instanceof Comparable))
        {
            prevValue = prevValue.toString();
        }

        // If either side is a String, both sides are compared as case-insensitive text. A failed
        // numeric parse "10" next to "9" therefore sorts as text, with "10" before "9".
        if (currValue instanceof String || prevValue instanceof String)
        {
            return currValue.toString().compareToIgnoreCase(prevValue.toString());
        }
        else
        {
            return ((Comparable)currValue).compareTo(prevValue);
        }
    }

}
