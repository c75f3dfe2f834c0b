/*
 * Compares two lists of rows as a test step and reports each difference through the test logger at
 * a chosen severity. execute turns each input into a list of named-value rows. For each List 1 row
 * it builds a match key, finds the first unused List 2 row with the same key, and compares the
 * selected columns. A boolean array shared by execute and getMatchingRow marks List 2 rows already
 * paired, so each is paired at most once. A final pass reports List 2 rows that were never paired,
 * and only the Fail level makes a row comparison count as failed.
 */
package com.elridor.plugins.bundled.apis.list;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.RegexType;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The test step's inputs are the public fields below, which execute reads directly; differences
 * are reported through testLogger and progress through testExecutionContext.
 */
@TestApi(
    title="List Compare",
    summary="Compares two lists of data, reporting any differences.",
    remarks="The rows can be matched either by Row Number or by the Match Columns list.\n\n" +
            "Columns can be included via the Compare Columns list or excluded via Ignore Columns.\n\n" +
            "The Difference Handling .",
    defaultApiGroups="Utility",
    apiCallTitleExpression="Compare: {list1}=>{list2}"
)
@TestApiParameterGroups(parameterGroups={
    @TestApiParameterGroup(groupName="input", title="Inputs"),
    @TestApiParameterGroup(groupName="differenceHandling", title="Difference Handling"),
    @TestApiParameterGroup(groupName="settings", title="Comparison Settings")
})
public class ListCompare {

    @TestApiParameter(
        seq=1,
        parameterGroup="input",
        title="List 1",
        summary="The first list to be compared.",
        mandatory=true
    )
    public Object list1;

    @TestApiParameter(
        seq=2,
        parameterGroup="input",
        title="List 2",
        summary="The second list to be compared.",
        mandatory=true
    )
    public Object list2;

    // Names must match column names exactly and case-sensitively, because both getRowMatchKey and
    // shouldCompareColumn use plain String lookups and equals.
    @TestApiParameter(
        seq=3,
        parameterGroup="input",
        title="Match Columns",
        summary="A comma-separated list of column names used to match the lists together.",
        remarks="Rows are matched by row number if not specified.",
        mandatory=false
    )
    public String matchColumns;

    // When given, only these names are compared, but Match Columns, Ignore Columns and the
    // RowNumber column are still skipped.
    @TestApiParameter(
        seq=4,
        parameterGroup="input",
        title="Compare Columns",
        summary="A comma-separated list of column names to be compared.",
        remarks="Defaults to all but the Match Columns and Ignore Columns if not specified.",
        mandatory=false
    )
    public String compareColumns;

    @TestApiParameter(
        seq=5,
        parameterGroup="input",
        title="Ignore Columns",
        summary="A comma-separated list of column names to be excluded from the comparison.",
        mandatory=false
    )
    public String ignoreColumns;

    // Only Fail makes compareRows report a failed row; a null value is treated like Ignore by
    // logDifference.
    @TestApiParameter(
        seq=6,
        parameterGroup="differenceHandling",
        title="On Differences",
        summary="How any differences in matched rows should be handled.",
        defaultValue="Fail"
    )
    @RegexType
    public DifferenceHandling differenceHandling;

    @TestApiParameter(
        seq=7,
        parameterGroup="differenceHandling",
        title="On unmatched List 1 rows",
        summary="How any unmatched rows in List 1 should be handled.",
        defaultValue="Fail"
    )
    @RegexType
    public DifferenceHandling unmatched1Handling;

    @TestApiParameter(
        seq=8,
        parameterGroup="differenceHandling",
        title="On unmatched List 2 rows",
        summary="How any unmatched rows in List 2 should be handled.",
        defaultValue="Fail"
    )
    @RegexType
    public DifferenceHandling unmatched2Handling;

    // Passed as the last argument of StringSupport.equals in equals, so it affects column values
    // only, never match keys.
    @TestApiParameter(
        seq=9, 
        parameterGroup="settings",
        title="Case Insensitive",
        summary="Whether upper vs. lower case differences should be ignore.",
        defaultValue="false"
    )
    @RegexType
    public boolean caseInsensitive;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestLogger
    public Logger testLogger;


    // Severity levels that logDifference maps to logger calls; the description is text for display
    // and is not used in this class.
    public enum DifferenceHandling {
        Ignore("Ignore"),
        Log("Log"),
        Warn("Log a warning"),
        Fail("Fail the Test Step");

        private String description;

        private DifferenceHandling(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }


    @TestApiExecutor
    public void execute() {

        // split does not trim, so "Id, Name" yields the name " Name" with a leading space, which
        // then matches no column.
        final String[] matchCols = matchColumns == null ? null : matchColumns.split(",");
        final String[] compareCols = compareColumns == null ? null : compareColumns.split(",");
        final String[] ignoreCols = ignoreColumns == null ? null : ignoreColumns.split(",");

        // Inputs that are neither a List nor a single named-value list come back null; the step
        // then logs severe and returns without comparing anything.
        List<?> list1List = toListOfNamedValueLists(list1);
        if (list1List == null) {
            testLogger.severe("List 1 is not a value list: " + list1);
            return;
        }

        List<?> list2List = toListOfNamedValueLists(list2);
        if (list2List == null) {
            testLogger.severe("List 2 is not a value list: " + list2);
            return;
        }

        // One flag per List 2 row, set when the row is paired; getMatchingRow skips flagged rows
        // and the final loop reports the unflagged ones.
        boolean[] list2Matches = new boolean[list2List.size()];

        // The index starts at -1 and is incremented first, so it stays in step with the row even
        // when a row is skipped by continue.
        int i = -1;
        for (Object row1 : list1List) {
            i++;

            if (!(row1 instanceof INamedValueListValue)) {
                String msg = "A row in List 1 is not a Named Value List.  Row number: " + (i + 1);
                testLogger.severe(msg);
                continue;
            }

            INamedValueListValue row1Nvlv = (INamedValueListValue)row1;

            // Find the row in the 2nd list that matches this row in the 1st, according to the Match Columns section
            // or by row number if match columns aren't specified

            String row1MatchKey = getRowMatchKey(matchCols, row1Nvlv, i);

            // The returned id is passed to the later info and update calls for this row, so they
            // are logged against this entry.
            long id = LoggingSupport.info(testExecutionContext,
                    "Comparing List 1 row " + (i + 1) + "." +
                            (matchCols == null ? "" : "  Match key: " + row1MatchKey));
            // With no match columns, keys are row numbers, so List 1 row 3 can only pair with List
            // 2 row 3.
            MatchedRow secondMatch = getMatchingRow(id, matchCols, row1Nvlv, i, row1MatchKey, list2List, list2Matches);

            // Only row is checked: rowIndex stays 0 when nothing matched, so it must not be used
            // in that case.
            if (secondMatch.row == null) {
                String msg = "A row in List 1 is not in List 2.  Row number: " + (i + 1) +
                        (matchCols == null ? "" : ", Match key: " + row1MatchKey);
                logDifference(unmatched1Handling, msg);
                continue;
            }

            LoggingSupport.info(testExecutionContext, id,
                    "Matched List 1 row " + (i + 1) + " to List 2 row " + (secondMatch.rowIndex + 1) + "." +
                            (matchCols == null ? "" : ", Match key: " + row1MatchKey));

            // Flagging before the comparison means that, with duplicate keys, a second List 1 row
            // with key "7" pairs with the next List 2 row keyed "7", not the same one.
            list2Matches[secondMatch.rowIndex] = true;

            boolean successful = compareRows(id, matchCols, compareCols, ignoreCols, row1Nvlv, i, secondMatch);

            if (successful) {
                LoggingSupport.update(testExecutionContext, id,
                        "List 1 row " + (i+1) + " was successfully compared against List 2 row " + (secondMatch.rowIndex+1));
            } else {
                LoggingSupport.update(testExecutionContext, id,
                        "Failed to compare List 1 row " + (i+1) + " against List 2 row " + (secondMatch.rowIndex+1));
            }
        }

        i = -1;
        for (Object row2 : list2List) {
            i++;
            // Paired rows are skipped; rows that are not named-value lists were never flagged, so
            // they are reported here.
            if (list2Matches[i])
                continue;

            if (!(row2 instanceof INamedValueListValue)) {
                String msg = "A row in List 2 is not a Named Value List.  Row number: " + (i + 1);
                testLogger.severe(msg);
                continue;
            }

            INamedValueListValue row2Nvlv = (INamedValueListValue)row2;

            String msg = "A row in List 2 is not in List 1.  Row number: " + (i + 1) +
                    (matchCols == null ? "" : ", Match key: " + getRowMatchKey(matchCols, row2Nvlv, i));
            logDifference(unmatched2Handling, msg);
        }
    }


    // A single named-value list becomes a one-row list. Any other entry of a List is wrapped in a
    // new row with one column named Col1. For example, [5, 6] becomes two rows whose Col1 values
    // are 5 and 6.
    @SuppressWarnings("rawtypes")
    private List<?> toListOfNamedValueLists(Object listObj) {

        if (listObj instanceof List) {

            List list = (List)listObj;

            List<Object> nvlvList = new ArrayList<Object>();

            for (Object entry : list) {

                if (entry instanceof INamedValueListValue) {
                    nvlvList.add(entry);
                    continue;
                }

                INamedValueListValue row = ValueFactory.makeNamedValueListValue();
                row.addNamedValue(ValueFactory.makeNamedValue("Col1", ValueFactory.makeValue(entry)));
                nvlvList.add(row);
            }

            return nvlvList;
        }

        if (listObj instanceof INamedValueListValue) {
            List<Object> nvlvList = new ArrayList<Object>();
            nvlvList.add(listObj);
            return nvlvList;
        }

        return null;
    }


    // Returns false only for Fail, so callers can tell whether a difference should fail the row;
    // execute ignores the result for unmatched rows.
    private boolean logDifference(DifferenceHandling handling, String msg) {

        if (handling == null || handling == DifferenceHandling.Ignore)
            return true;

        if (handling == DifferenceHandling.Log) {
            testLogger.info(msg);
            return true;
        }

        if (handling == DifferenceHandling.Warn) {
            testLogger.warning(msg);
            return true;
        }

        //it must be DifferenceHandling.Fail:
        testLogger.severe(msg);
        return false;
    }


    // Returns the first List 2 row, in list order, that is not yet flagged and has a key equal to
    // row1MatchKey; if none qualifies, the result's row is null.
    private MatchedRow getMatchingRow(long id, String[] matchCols, INamedValueListValue row1, int row1Index,
            String row1MatchKey, List<?> againstList, boolean[] alreadyMatched) {

        MatchedRow matchedRow = new MatchedRow();

        int j = -1;
        for (Object row2 : againstList) {
            j++;

            if (alreadyMatched[j])
                continue;

            if (!(row2 instanceof INamedValueListValue))
                //the non-compliant rows will get reported when we go through the list with unmatched rows
                continue;

            INamedValueListValue row2Nvlv = (INamedValueListValue)row2;

            String row2MatchKey = getRowMatchKey(matchCols, row2Nvlv, j);

            // The key strings are compared as given, so the Case Insensitive setting does not
            // apply to matching.
            if (StringSupport.equals(row1MatchKey, row2MatchKey)) {
                matchedRow.row = row2Nvlv;
                matchedRow.rowIndex = j;
                break;
            }
        }

        return matchedRow;
    }



    // Joins the string forms of the match-column values with '|'. For example, with columns
    // Id,Type and a row with Id=7 and no Type column, the key is "7|". A missing column adds
    // nothing between the separators, while a column whose value converts to null adds the text
    // "null", since toString returns a String.
    private String getRowMatchKey(String[] matchCols, INamedValueListValue row, int index) {

        // With no match columns the key is the 1-based row number, e.g. index 0 gives "1".
        if (CollectionSupport.isNullOrEmpty(matchCols))
            return Integer.toString(index + 1);

        StringBuilder matchKeyBuilder = new StringBuilder();

        for (String matchCol : matchCols) {
            if (matchKeyBuilder.length() > 0)
                matchKeyBuilder.append('|');

            INamedValue val = row.getNamedValue(matchCol);
            if (val != null)
                matchKeyBuilder.append(toString(val.getValue()));
        }

        return matchKeyBuilder.toString();
    }


    // Values are compared as strings, so two values of different types can be equal when their
    // string forms are the same.
    private String toString(IValue value) {
        Object javaValue = TypeSupport.toJavaValue(value);
        return javaValue == null ? null : javaValue.toString();
    }


    // Compares in two passes: first each column of the List 1 row against the same-named column of
    // the paired row, then the columns that exist only in the List 2 row. It returns false if any
    // difference was handled as Fail, and keeps logging the remaining columns either way.
    private boolean compareRows(long id, String[] matchCols, String[] compareCols, String[] ignoreCols,
            INamedValueListValue row1, int row1Index, MatchedRow matchRow) {

        boolean successful = true;

        for (INamedValue column1Value : row1.getNamedValues()) {

            if (!shouldCompareColumn(column1Value.getValueName(), matchCols, compareCols, ignoreCols))
                continue;

            String value1 = toString(column1Value.getValue());
            // A column missing from List 2 is compared as null, so it differs from any non-null
            // List 1 value.
            INamedValue column2Value = matchRow.row.getNamedValue(column1Value.getValueName());
            String value2 = toString(column2Value == null ? null : column2Value.getValue());
            LoggingSupport.info(testExecutionContext, id,
                    "Comparing column " + column1Value.getValueName() + "." +
                            "  List 1 value: " + value1 + ", List 2 value: " + value2);

            if (!equals(value1, value2)) {
                String msg = "Column difference.  Column name: " + column1Value.getValueName() + ", row numbers: " +
                        (row1Index + 1) + " / " + (matchRow.rowIndex + 1) +
                        ", value 1: " + value1 + ", value 2: " + value2;
                if (!logDifference(differenceHandling, msg))
                    successful = false;
            }
        }

        // Now add an extra check to catch any columns that weren't in list 1:
        for (INamedValue column2Value : matchRow.row.getNamedValues()) {
            if (!shouldCompareColumn(column2Value.getValueName(), matchCols, compareCols, ignoreCols))
                continue;

            // Columns also in List 1 were already compared in the first pass and are skipped here,
            // so no column is reported twice.
            INamedValue column1Value = row1.getNamedValue(column2Value.getValueName());
            if (column1Value != null)
                continue;

            // A missing List 1 column is compared as the string form of a null value.
            String value1 = toString(null);
            String value2 = toString(column2Value.getValue());
            if (!equals(value1, value2)) {
                String msg = "Column difference.  Name: " + column2Value.getValueName() +
                        ", value1: " + value1 + ", value2: " + value2;
                if (!logDifference(differenceHandling, msg))
                    successful = false;
            }
        }

        return successful;
    }


    // Delegates to StringSupport.equals and passes the Case Insensitive setting through.
    private boolean equals(String s1, String s2) {
        return StringSupport.equals(s1, s2, true, caseInsensitive);
    }


    // Checks run in a fixed order: RowNumber, then match columns, then ignore columns, then the
    // compare list. An exclusion therefore beats inclusion: with Compare Columns "A,B" and Ignore
    // Columns "B", column B is skipped.
    private boolean shouldCompareColumn(String colName, String[] matchCols, String[] compareCols, String[] ignoreCols) {

        // Row number is never compared:
        if ("RowNumber".equals(colName))
            return false;

        if (!CollectionSupport.isNullOrEmpty(matchCols)) {
            for (String col : matchCols) {
                if (col.equals(colName))
                    return false;
            }
        }

        if (!CollectionSupport.isNullOrEmpty(ignoreCols)) {
            for (String col : ignoreCols) {
                if (col.equals(colName))
                    return false;
            }
        }

        // A non-empty compare list acts as an allow-list: any column not named in it is skipped.
        if (!CollectionSupport.isNullOrEmpty(compareCols)) {
            for (String col : compareCols) {
                if (col.equals(colName))
                    return true;
            }
            return false;
        }

        return true;
    }


    // The result of a search in getMatchingRow: rowIndex is the 0-based position in List 2 and is
    // meaningful only when row is not null.
    public class MatchedRow {
        public int rowIndex;
        public INamedValueListValue row;
    }

}
