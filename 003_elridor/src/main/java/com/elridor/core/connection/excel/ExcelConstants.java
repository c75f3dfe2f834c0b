/*
 * Holds the string constants for the parameters of the Excel connection: the name each parameter
 * is stored under, plus the title and summary text shown with it. Sheet mode, value range, column
 * names and match locator each get all three. As interface fields they are implicitly public,
 * static and final.
 */
package com.elridor.core.connection.excel;

public interface ExcelConstants {

	//Parameters
	
    final String TARGET_DESCRIPTION = "targetDescription";
    
    //Parameter properties:
    final String SHEET_MODE_SUMMARY = "How the data is written to the sheet.";
	final String SHEET_MODE_TITLE = "Sheet Mode";
	final String SHEET_MODE_PARAM_NAME = "sheetMode";
	final String VALUES_RANGE_SUMMARY = "The range of cells that needs to updated. If nothing is specified entire sheet is targeted";
	final String VALUES_RANGE_TITLE = "Values Range";
	final String VALUES_RANGE_PARAM_NAME = "updateValueRange";
	final String COLUMN_NAMES_SUMMARY = "Identifies where the column names are in the spreadsheet:";
	final String COLUMN_NAMES_TITLE = "Column Names";
	final String COLUMN_NAMES_PARAM_NAME = "updateColumnNames";
	/**
	 * A match locator is either a row number counted from 1 or a condition on one or more columns.
	 */
	final String MATCH_LOCATOR_SUMMARY = "Identifies which rows in the Range will be updated. \n It can either be a row number (where the first row = 1) or a filtering condition against one or more columns (e.g. {firstName = \"Joe\" and surname = \"Bloggs\"}.";
	final String MATCH_LOCATOR_TITLE = "Match Locator";
	final String MATCH_LOCATOR_PARAM_NAME = "updateMatchLocator";
	/**
	 * Match type has a parameter name only, with no title or summary here.
	 */
	final String MATCH_TYPE_PARAM_NAME = "updateMatchType";
}
