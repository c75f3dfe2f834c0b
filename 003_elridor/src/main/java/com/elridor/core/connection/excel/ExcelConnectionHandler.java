/*
 * Reads and writes Excel workbooks for the connection framework's "read" and "write" operations.
 * perform sends each operation to performWrite or performRead. performWrite resolves the workbook
 * file, turns the data argument into a list, and opens or creates the workbook. It then takes one
 * of three paths: a condition-based update (Where), a column-matching update (MatchColumns, which
 * builds a condition per record and hands it to the condition path), or a plain overwrite, append
 * or row-number update through writeDataListToExcel. Each path that completes ends with saveFile
 * writing the whole in-memory workbook back to the same path. The ExcelUrl settings object is
 * shared state: performWrite sets its sheet mode, values range and names location before the
 * helpers read them.
 */
package com.elridor.core.connection.excel;

import com.elridor.core.connection.AbstractConnectionHandler;
import com.elridor.core.connection.excel.ExcelUrl.MatchType;
import com.elridor.core.connection.excel.ExcelUrl.NamesLocation;
import com.elridor.core.connection.excel.ExcelUrl.SheetMode;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.expression.ExpressionSupport.ExpressionError;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Provides general functionality that can be used to read from and write to Excel workbooks.
 */
public class ExcelConnectionHandler extends AbstractConnectionHandler {
	/**
	 * Name this handler reports through getName.
	 */
	public static final String NAME = "excel";
	
	/**
	 * Accepts a connection if the connection details urlValue is an excel url or the
	 * url specified is a valid excel url string, and the operation is read or write.
	 */	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		// Either an already parsed ExcelUrl on the connection or a URL string that
		// ExcelUrl.testUrlString accepts qualifies; the operation is checked only after that.
		if (!(connectionDetails.getUrlValue() instanceof ExcelUrl) &&
			!ExcelUrl.testUrlString(connectionDetails.getUrlString())) {
			return false;
		}
		if (!"write".equals(operation) && !"read".equals(operation)) {
			return false;
		}
		
		return true;
	}

	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		// Returns null for every operation and connection.
		return null;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, 
						  String operation, 
						  IRuntimeConnection runtimeConnection, 
						  IConnectionDetails connectionDetails, 
						  Map<String, IValue> apiArguments, 
						  Map<String, Object> additionalArguments) {
		
		if ("write".equals(operation)) {
			return performWrite(testExecutionContext, operation, connectionDetails, apiArguments, additionalArguments); 
		} 
		if ("read".equals(operation)) {
			return performRead(testExecutionContext, operation, connectionDetails, apiArguments, additionalArguments); 
		} 
		// Only reached for operations other than "write" and "read", which accept already turns
		// away.
		return null;
	}
	
	/**
	 * Always returns null, whether it succeeds or fails; the outcome shows only in the test log.
	 * Any failing helper returns before saveFile, so none of that call's changes reach the file.
	 */
	public Object performWrite(ITestExecutionContext testExecutionContext, 
			   String operation,
			   IConnectionDetails connectionDetails, 
			   Map<String, IValue> apiArguments, 
			   Map<String, Object> additionalArguments) {
		
		ExcelUrl excelUrl = getExcelUrl(connectionDetails);

		testExecutionContext.getTestLogger().info("Start of Excel Write." + 
												"  WorkbookPath: " + excelUrl.getWorkbookPath() + 
												", excludeCols: " + 
												StringSupport.firstNotNullOrEmpty(excelUrl.getExcludeCols(), "[none]"));
		
		// An empty path stops the write before any file is touched.
		if (StringUtils.isEmpty(excelUrl.getWorkbookPath())) {
			testExecutionContext.getTestLogger().severe("The workbook path is required.");
			return null;
		}

		String[] excludeCols = null;
		// The list is split on commas without trimming, so "A, B" gives the pattern " B" with a
		// leading space; shouldExcludeColumn later turns each '*' into a regex wildcard.
		if (!StringUtils.isEmpty(excelUrl.getExcludeCols())) {
			excludeCols = excelUrl.getExcludeCols().split(",");
		} 
		
		File workbookFile = new File(excelUrl.getWorkbookPath());
		// A relative path such as "data/out.xlsx" is resolved under the project path; an absolute
		// path is used as given.
		if (!workbookFile.isAbsolute()) {
			workbookFile = new File(testExecutionContext.getProjectPath(), excelUrl.getWorkbookPath());
		}
		testExecutionContext.getTestLogger().info("Workbook location: " + workbookFile.getAbsolutePath());

		IValue data = apiArguments.get("data");
		// The "data" entry of apiArguments wins; additionalArguments is consulted only when that
		// is missing, and only if its entry is an IValue.
		if (data == null && additionalArguments != null && additionalArguments.get("data") instanceof IValue) {
			data = (IValue)additionalArguments.get("data");
		}
		if (data == null) {
			testExecutionContext.getTestLogger().warning("Not writing spreadsheet because no data was supplied");
			return null;
		}
		
		// A single primitive or a single named value is wrapped in a one-element list, so the
		// later code handles lists only; a bare named value list passes through unwrapped.
		if (data instanceof IPrimitiveValue || data instanceof INamedValue) {
			IValueListValue listData = ValueFactory.makeValueListValue();
			listData.add(data);
			data = listData;
		}
		
		if (!(data instanceof IValueListValue) && !(data instanceof INamedValueListValue)) {
			testExecutionContext.getTestLogger().warning("Not writing spreadsheet because data is not in the required format.  "
					+ "Require ValueList or NamedValueList, actual: " + data.getClass().getName());
			return null;
		}
		
		// getWorkbook picks the format from the file extension and returns null on a read failure.
		Workbook wb = getWorkbook(testExecutionContext, workbookFile);
		if(wb == null) {
			testExecutionContext.getTestLogger().severe("Not writing spreadsheet because workbook cannot be created.");
			return null;
		}
		
		if(excelUrl.getSheetWriteMode() == null) {
			// Overwrite is the default, and under it getSheetToWrite deletes any existing sheet of
			// the same name before writing.
			excelUrl.setSheetWriteMode(SheetMode.Overwrite);
		}
		
		IValue valueRangesArg = apiArguments.get("updateValueRange");
		// The range is stored on the shared excelUrl because getReferenceArea, getExcelData and
		// the update helpers all read it from there.
		excelUrl.setValuesRange(BaseModel.getValueAsString(valueRangesArg, ""));
		IValue columnNames = apiArguments.get("updateColumnNames");
		// Enum.valueOf needs the exact constant name, so a differently cased or misspelled
		// argument throws IllegalArgumentException here, before anything is written.
		NamesLocation namesLocation = Enum.valueOf(NamesLocation.class, BaseModel.getValueAsString(columnNames, ExcelUrl.NamesLocation.FirstRowOfRange.name()));
		excelUrl.setNamesLocation(namesLocation);
		IValue matchTypeArg = apiArguments.get("updateMatchType");
		MatchType matchType = Enum.valueOf(MatchType.class, BaseModel.getValueAsString(matchTypeArg, ExcelUrl.MatchType.RowOrColNumber.name()));
		IValue matchLocatorArg = apiArguments.get("updateMatchLocator");
		
		// These styles and fonts are created on the workbook for each write call and handed down
		// through writeDataListToExcel to writeRow and writeColumn.
		CreationHelper createHelper = wb.getCreationHelper();
		FormulaEvaluator fe = wb.getCreationHelper().createFormulaEvaluator();
		CellStyle cs = wb.createCellStyle();
		CellStyle cs2 = wb.createCellStyle();
		DataFormat df = wb.createDataFormat();
		Font f = wb.createFont();
		Font f2 = wb.createFont();
		f.setFontHeightInPoints((short) 12);
		f.setColor(IndexedColors.RED.getIndex());
		f.setBoldweight(Font.BOLDWEIGHT_BOLD);
		f2.setFontHeightInPoints((short) 10);
		f2.setColor(IndexedColors.RED.getIndex());
		f2.setBoldweight(Font.BOLDWEIGHT_BOLD);
		cs.setFont(f);
		cs.setDataFormat(df.getFormat("#,##0.0"));
		cs2.setBorderBottom(CellStyle.BORDER_THIN);
		cs2.setDataFormat(df.getFormat("text"));
		cs2.setFont(f2);

		//Check if data is supplied as named list of worksheets, that is 
		// every named value holds a value list
		boolean isWorksheetList = false;
		// The check is true only when every named value holds a value list; each entry's name then
		// becomes a sheet name. For example, {Orders: [...], Items: [...]} writes two sheets. A
		// non-null but empty collection also counts, and then no sheet is written but the file is
		// still saved.
		if(data instanceof INamedValueListValue) {
			INamedValueListValue nvlv = (INamedValueListValue)data;
			isWorksheetList = nvlv.getNamedValues() == null ? false : true;
			if(isWorksheetList) {
				for(INamedValue nv:nvlv.getNamedValues()) {
					if(!(nv.getValue() instanceof IValueListValue)) {
						isWorksheetList = false;
						break;
					}
				}
			}
		}
		
		// Null when no values range is set; otherwise the area is taken from a defined name or
		// parsed as a cell range.
		AreaReference targetArea = getReferenceArea(wb, excelUrl.getValuesRange());
		
		// Where updates: each target sheet is updated by a condition, and the first failing sheet
		// aborts the call without saving, so earlier sheets' in-memory changes are dropped.
		if(SheetMode.Update.equals(excelUrl.getSheetWriteMode()) && MatchType.Where.equals(matchType)) {
			if(isWorksheetList) {
				INamedValueListValue worksheetsNvlv = (INamedValueListValue)data;
				for(INamedValue worksheetNv:worksheetsNvlv.getNamedValues()) {
					boolean success = updateExcelBasedOnCondition(testExecutionContext, excelUrl, 
							wb, worksheetNv.getValueName(), fe, matchLocatorArg, 
							worksheetNv.getValue(), excludeCols, createHelper, targetArea);
					if(!success) {
						return null;
					}
				}
			} else if(data instanceof IValueListValue || data instanceof INamedValueListValue) {
				boolean success = updateExcelBasedOnCondition(testExecutionContext, excelUrl, 
													wb, excelUrl.getWorksheetName(),fe, matchLocatorArg, data,
													excludeCols,createHelper, targetArea);
				if(!success) {
					return null;
				}
			}
			saveFile(testExecutionContext, workbookFile, wb);
			return null;
		}
		else if(SheetMode.Update.equals(excelUrl.getSheetWriteMode()) && MatchType.MatchColumns.equals(matchType)) {
			if(isWorksheetList) {
				INamedValueListValue worksheetsNvlv = (INamedValueListValue)data;
				for(INamedValue worksheetNv:worksheetsNvlv.getNamedValues()) {
					boolean success = updateExcelBasedOnColumns(testExecutionContext, excelUrl, 
							wb,worksheetNv.getValueName(), fe, matchLocatorArg, 
							worksheetNv.getValue(), excludeCols,createHelper, targetArea);
					if(!success) {
						return null;
					}
				}
			} else if(data instanceof IValueListValue || data instanceof INamedValueListValue) {
				boolean success = updateExcelBasedOnColumns(testExecutionContext, excelUrl, 
													wb,excelUrl.getWorksheetName(), 
													fe, matchLocatorArg, data,
													excludeCols,createHelper, targetArea);
				if(!success) {
					return null;
				}
			}
			saveFile(testExecutionContext, workbookFile, wb);
			return null;
		}
		
		// All other mode and match combinations, such as Overwrite, appending, or Update with
		// RowOrColNumber, go through writeDataListToExcel, one call per sheet.
		if(isWorksheetList) {
			INamedValueListValue worksheetsNvlv = (INamedValueListValue)data;
			for(INamedValue worksheetNv:worksheetsNvlv.getNamedValues()) {
				boolean success = writeDataListToExcel(testExecutionContext, excludeCols, worksheetNv.getValue(),
						wb, createHelper, fe, cs, cs2, f, f2, excelUrl, matchLocatorArg, targetArea, matchType, worksheetNv.getValueName());
				if(!success) {
					return null;
				} 
			}
		} else if(data instanceof IValueListValue || data instanceof INamedValueListValue) {
			boolean success = writeDataListToExcel(testExecutionContext, excludeCols, data,
					wb, createHelper, fe, cs, cs2, f, f2, excelUrl, matchLocatorArg, targetArea, matchType, excelUrl.getWorksheetName());
			if(!success) {
				return null;
			} 
		}
		saveFile(testExecutionContext, workbookFile, wb);
		return null;

	}

	private ExcelUrl getExcelUrl(IConnectionDetails connectionDetails) {
		// When the connection already holds an ExcelUrl, that same instance is returned, so the
		// setters in performWrite change the connection's object. Otherwise a fresh one is parsed
		// from the URL string and the secure properties.
		ExcelUrl excelUrl = null;
		if (connectionDetails.getUrlValue() instanceof ExcelUrl) {
			excelUrl = (ExcelUrl)connectionDetails.getUrlValue();
		} else {
			excelUrl = new ExcelUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		}
		
		return excelUrl;
	}
	
	/**
	 * Builds a condition per record from the comma-separated column names in the match locator,
	 * for example "Id,Name" gives {Id = "7" AND Name = "Bob"}, and passes each record to
	 * updateExcelBasedOnCondition. Returns false to abort the whole write.
	 */
	private boolean updateExcelBasedOnColumns(ITestExecutionContext testExecutionContext, ExcelUrl excelUrl, 
							Workbook wb, String sheetName, FormulaEvaluator fe, IValue matchLocatorArg,
							IValue dataToWrite, String[] excludeCols, CreationHelper createHelper, AreaReference targetArea) {
		IValueListValue valueListToWrite = null;
		
		// Only the first entry's type is checked: a list starting with a primitive is refused, and
		// a single named value list is wrapped into a one-element list.
		if(dataToWrite instanceof IValueListValue && !((IValueListValue)dataToWrite).isEmpty()) {
			IValue firstValue = ((IValueListValue)dataToWrite).getValue(0);
			if(firstValue instanceof IPrimitiveValue) {
				testExecutionContext.getTestLogger().severe("Primitive values cannot be updated based on columns.");
				return false;
			} valueListToWrite  = (IValueListValue)dataToWrite;
		} else if(dataToWrite instanceof INamedValueListValue) {//Add into value list
			valueListToWrite  = ValueFactory.makeValueListValue();
			valueListToWrite.add(dataToWrite);
		}
		// An empty list, or data of any other type, leaves nothing to write and counts as a
		// failure, which stops performWrite before saving.
		if(CollectionSupport.isNullOrEmpty(valueListToWrite)) {
			testExecutionContext.getTestLogger().info("No data supplied to update");
			return false;
		}
		
		// A missing sheet name falls back to "Sheet0", and the name is escaped before lookup;
		// Update mode needs the sheet to exist already.
		sheetName = ExcelSupport.escapeWorksheetName(StringSupport.firstNotNullOrEmpty(sheetName, "Sheet0"));
		Sheet worksheet = getSheetToWrite(testExecutionContext, wb, sheetName,SheetMode.Update);
		if(worksheet == null) {
			return false;
		}
		String matchLocator = resolveValue(testExecutionContext, matchLocatorArg);
		// When resolution fails, resolveValue returns "", and "".split(",") yields one empty
		// element rather than none, so that case reaches the heading check below.
		String[] columnNamesToMatch = matchLocator.split(",");
		//Check if match condition is valid
		//Get column names in excel
		if(columnNamesToMatch.length == 0) {
			testExecutionContext.getTestLogger().info("No columns provided to apply the match");
			return false;
		}
		List<String> headings = ExcelSupport.getWorksheetHeadings(wb, worksheet, excelUrl, fe);
		// Each column name is trimmed and passed through toVariableName before it is looked up in
		// the headings list, and one unknown column refuses the entire update.
		for(String column:columnNamesToMatch) {
			if(headings.indexOf(StringSupport.toVariableName(column.trim(), true)) < 0) {
				testExecutionContext.getTestLogger().severe("Column: '"+column+"' doesnot exist in excel");
				return false;
			}
		}
		
		
		for(Iterator<IValue> iter = valueListToWrite.getValues().iterator(); iter.hasNext();) {
			// Every entry is cast to a named value list, so the records must be named value lists.
			INamedValueListValue namedListValue = (INamedValueListValue)iter.next();
			boolean invalidData = false;
			StringBuilder condition = null;
			for(String colString:columnNamesToMatch) {
				// The record's value is looked up by the column name with any spaces left around
				// a comma trimmed.
				INamedValue namedValue = namedListValue.getNamedValue(colString.trim());
				if(namedValue == null || !(namedValue.getValue() instanceof IPrimitiveValue)) {
					invalidData = true;
					break;
				} else {
					IPrimitiveValue pv = (IPrimitiveValue)namedValue.getValue();
					if(condition == null) {
						condition = new StringBuilder("{");
					} else {
						condition.append(" AND ");
					}
					// The condition keeps the column name exactly as split, while the value was
					// looked up by the trimmed name; each value is wrapped in double quotes as
					// text.
					condition.append(colString);
					condition.append(" = \"");
					condition.append(BaseModel.getValueAsString(namedValue.getValue(), ""));
					condition.append("\"");					
				}
			}
			if(invalidData) {
				testExecutionContext.getTestLogger().severe("Data provided to update does not have the match by column");
				return false;
			}
			if(condition != null) {
				condition.append("}");
			} else {
				continue;
			}
			
			try {
				// A condition that fails to parse is logged and that record is skipped; the loop
				// carries on with the next record instead of failing.
				IValue matchByColumnLocator = ExpressionSupport.parse(null, condition.toString(),false);
				//Call update based on match condition
				boolean success = updateExcelBasedOnCondition(testExecutionContext, excelUrl, 
						wb, sheetName, fe, matchByColumnLocator, namedListValue,
						excludeCols, createHelper, targetArea);
				if(!success) {
					return false;
				}
			} catch (ExpressionError e) {
				testExecutionContext.getTestLogger().severe("Unable to apply the condition: "+condition+" , Cause: "+MessageSupport.getExceptionClassesAndMessages(e));
			}
			
		}
		
		return true;
	}

	/**
	 * Writes one record into every sheet row, or column, that the match locator selects. The data
	 * must be either a single named value list or a list holding exactly one; a longer list is
	 * refused and an empty one counts as invalid. No match is still a success.
	 */
	private boolean updateExcelBasedOnCondition(ITestExecutionContext testExecutionContext, ExcelUrl excelUrl, 
			Workbook wb, String sheetName, FormulaEvaluator fe, IValue matchLocatorArg, 
			IValue dataToWrite, String[] excludeCols, CreationHelper createHelper,
			AreaReference targetArea) {
		if(dataToWrite instanceof IValueListValue) {
			if(!((IValueListValue)dataToWrite).isEmpty()) {
				IValueListValue valueList = (IValueListValue)dataToWrite;
				if(valueList.size() > 1) {
					testExecutionContext.getTestLogger().severe("List of values are supplied instead of single value. Hence cannot update");
					return false; 
				}
			}
		} 
		INamedValueListValue namedDataToWrite = null;
		// A one-element list whose entry is not a named value list leaves namedDataToWrite null
		// and is reported as invalid.
		if(dataToWrite instanceof IValueListValue && !((IValueListValue)dataToWrite).isEmpty()) {
			IValue firstValue = ((IValueListValue)dataToWrite).getValue(0);
			if(firstValue instanceof INamedValueListValue) {
				namedDataToWrite = (INamedValueListValue)firstValue;
			}
		} else if(dataToWrite instanceof INamedValueListValue) {
			namedDataToWrite = (INamedValueListValue)dataToWrite;
		}
		if(namedDataToWrite == null) {
			testExecutionContext.getTestLogger().severe("Invalid data supplied.");
			return false;
		}

		sheetName = ExcelSupport.escapeWorksheetName(StringSupport.firstNotNullOrEmpty(sheetName, "Sheet0"));
		Sheet worksheet = getSheetToWrite(testExecutionContext, wb, sheetName,SheetMode.Update);
		if(worksheet == null) {
			return false;
		}
		
		// The whole sheet is read first, with the range left out; an empty read aborts the call.
		IValueListValue excelData = getExcelData(testExecutionContext, excelUrl, wb, worksheet, fe, false);
		if(CollectionSupport.isNullOrEmpty(excelData)) {
			return false;
		}
		
		// The range view matters only when a range is set; an empty range read then aborts as
		// well.
		IValueListValue rangeData = getExcelData(testExecutionContext, excelUrl, wb, worksheet, fe, true);
		if(!StringUtils.isEmpty(excelUrl.getValuesRange()) && CollectionSupport.isNullOrEmpty(rangeData)) {
			return false;
		}
		
		//Apply match locator
		boolean isDebug = excelUrl.isDebug();
		List<INamedValueListValue> matchedData; 
		// The locator runs against the range data when a range is set, so the positions found
		// below are relative to that range.
		if(!StringUtils.isEmpty(excelUrl.getValuesRange())) {
			matchedData = getMatchedDataForUpdate(testExecutionContext, rangeData, matchLocatorArg, isDebug);
		} else  {
			matchedData = getMatchedDataForUpdate(testExecutionContext, excelData, matchLocatorArg, isDebug);
		}
		// No matching rows is not an error: nothing changes and the caller still saves the
		// workbook.
		if(CollectionSupport.isNullOrEmpty(matchedData)) {
			return true;
		}
		
		long updateFilterSeq = LoggingSupport.info(testExecutionContext, "Updating data in excel sheet: " + sheetName);
		// Messages logged until the finally block are grouped under this record, and the finally
		// block closes it even if a write throws.
		testExecutionContext.openParentLogRecord(updateFilterSeq);
		try {
			// This headings list is shared by all matched rows, so a header added while writing
			// the first match is found again for the next one.
			List<String> headings = ExcelSupport.getWorksheetHeadings(wb, worksheet, excelUrl, fe);
			
			INamedValueListValue namedValueListValue = namedDataToWrite;
			for(INamedValueListValue rowOrColData:matchedData) {
				int rowOrColIndex = -1;
				if(targetArea != null) {
					// indexOf finds the record by equality with the entries read earlier, so the
					// locator must return entries equal to those in rangeData.
					rowOrColIndex = rangeData.indexOf(rowOrColData);
					if(rowOrColIndex >= 0) {
						// This step is required as the index returned from indexOf() is 0 based
						CellReference firstCref = targetArea.getFirstCell();
						// Example: for the range B3:E10 with names in the first row, the first
						// cell's row is 2 (0-based), so entry 0 maps to 0 + 2 + 1 = 3, the sheet
						// row just below the header row. For C2:H5 in column mode, entry 0 maps to
						// column 3 (D).
						int startRowInRange = firstCref.getRow();
						int startColInRange = firstCref.getCol();
						if(NamesLocation.FirstRowOfRange.equals(excelUrl.getNamesLocation())) {
							rowOrColIndex =  rowOrColIndex + startRowInRange + 1;
						}else {
							rowOrColIndex =  rowOrColIndex + startColInRange + 1;
						}
					}
				} else {
					// Without a range, entry 0 is sheet row 1, because row 0 holds the names. In
					// column mode entry 0 is sheet column 1, because column 0 holds the names.
					rowOrColIndex = excelData.indexOf(rowOrColData); 
					// No range - the first row or column holds the names.
					// This step is required as the index returned from indexOf() is 0 based
					if(rowOrColIndex >= 0) {
						rowOrColIndex++;
					}
				}
				// A matched record that cannot be placed is skipped without an error.
				if(rowOrColIndex < 0) {
					continue;
				}
				//For the found index write the data
				if(NamesLocation.FirstRowOfRange.equals(excelUrl.getNamesLocation())) {
					updateRowDataInExcel(testExecutionContext, excludeCols, createHelper,
										 worksheet, namedValueListValue, headings, rowOrColIndex, isDebug);
					//Resize columns
					resizeColumns(worksheet, headings.size() - 1);
				} else {
					updateColumnDataInExcel(testExecutionContext, excludeCols,  createHelper,
							 		worksheet, namedValueListValue, headings, rowOrColIndex, isDebug);
					// In column mode one column is sized per record read from the sheet, counting
					// from column 0.
					resizeColumns(worksheet, excelData.size() - 1);
				}
				
			}
		} finally {
			LoggingSupport.update(testExecutionContext, updateFilterSeq, "Updated data in excel sheet: " + sheetName);
			testExecutionContext.closeParentLogRecord(updateFilterSeq);
		}
		
		return true;
	}

	/**
	 * rowIndex is the 0-based sheet row, and it must already exist because getRow is used without
	 * creating it. Only named primitive values that are not excluded are written; nested values
	 * are skipped.
	 */
	private void updateRowDataInExcel(ITestExecutionContext testExecutionContext, String[] excludeCols,
			CreationHelper createHelper, Sheet worksheet, INamedValueListValue namedValueListValue, List<String> headings,
			int rowIndex, boolean isDebug) {
		if (isDebug) {
			testExecutionContext.getTestLogger().info("Updating Row - "+(rowIndex+1));
		}
		Row rowInSheet = worksheet.getRow(rowIndex);
		for(INamedValue nv:namedValueListValue.getNamedValues()) {
			if(StringUtils.isEmpty(nv.getValueName())) {
				continue;
			}
			if(!(nv.getValue() instanceof IPrimitiveValue)) {
				continue;
			}
			IPrimitiveValue pv = (IPrimitiveValue)nv.getValue();

			boolean exclude = shouldExcludeColumn(testExecutionContext, nv, excludeCols, isDebug);

			if (exclude) { 
				continue;
			} 
			
			// Names are normalised with toVariableName before lookup, so a data name matches its
			// heading in the same form that getWorksheetHeadings and updateExcelBasedOnColumns
			// compare against.
			String headerValue = StringSupport.toVariableName(nv.getValueName(), true);
			int columnIndex = headings.indexOf(headerValue);
			if (columnIndex >= 0) {
				if (isDebug) {
					testExecutionContext.getTestLogger().info("Found header.  colNum: " + columnIndex);
				}				
			} else {
				//Create header
				Row headerRow =  worksheet.getRow(0);
				if (isDebug) {
					testExecutionContext.getTestLogger().info("Creating header.  colNum: " + headerRow.getLastCellNum());
				}				
				// getLastCellNum is one past the last cell index, so the new header lands in the
				// first column after the existing ones; for headers in A to D it goes to E.
				Cell headerCell = headerRow.createCell(headerRow.getLastCellNum());
				headerCell.setCellValue(createHelper.createRichTextString(nv.getValueName()));
				// Taking the column from the list position assumes headings has one entry per
				// header cell, so that the position equals the new cell's index.
				headings.add(headerValue);
				columnIndex = headings.indexOf(headerValue);
			}
			
			Cell c = rowInSheet.getCell(columnIndex);
			if (c == null) {
				c = rowInSheet.createCell(columnIndex);
			}
			// BigDecimal values become numeric cells holding a double, other non-null values
			// become rich text via toString, and a null value leaves the cell unchanged.
			if (pv.getValue() instanceof BigDecimal) {
				c.setCellValue(((BigDecimal)pv.getValue()).doubleValue());
			} else if (pv.getValue() != null) {
				c.setCellValue(createHelper.createRichTextString(pv.getValue().toString()));
			}
			if (isDebug) {
				testExecutionContext.getTestLogger().info("Writing cell " + nv.getValueName() + ": " + c.toString());
			}
		}
	}

	/**
	 * The column-mode counterpart of updateRowDataInExcel. Names sit in column 0 and headings is
	 * indexed by sheet row, so each value goes to the row of its name at colIndex.
	 */
	private void updateColumnDataInExcel(ITestExecutionContext testExecutionContext, String[] excludeCols,
						CreationHelper createHelper, Sheet worksheet, INamedValueListValue namedValueListValue,
						List<String> headings, int colIndex, boolean isDebug) {
		
		if (isDebug) {
			testExecutionContext.getTestLogger().info("Updating Column - "+(colIndex+1));
		}
		
		for(INamedValue nv:namedValueListValue.getNamedValues()) {
			if(StringUtils.isEmpty(nv.getValueName())) {
				continue;
			}
			if(!(nv.getValue() instanceof IPrimitiveValue)) {
				continue;
			}
			IPrimitiveValue pv = (IPrimitiveValue)nv.getValue();
			
			boolean exclude = shouldExcludeColumn(testExecutionContext, nv, excludeCols, isDebug);
			
			if (exclude) { 
				continue;
			} 

			String headerValue = StringSupport.toVariableName(nv.getValueName(), true);
			int rowIndex = headings.indexOf(headerValue);
			if (rowIndex >= 0) {
				if (isDebug) {
					testExecutionContext.getTestLogger().fine("Found header.  rowNum: " + rowIndex);
				}				
			} else {
				//Create header
				if (isDebug) {
					testExecutionContext.getTestLogger().fine("Creating header.  rowNum: " + (worksheet.getLastRowNum()+1));
				}				
				// getLastRowNum is the index of the last row, so an unknown name is added as a new
				// row directly below it, with the name in column 0.
				Row headerRow = worksheet.createRow(worksheet.getLastRowNum() + 1);
				Cell headerCell = headerRow.createCell(0);
				headerCell.setCellValue(createHelper.createRichTextString(nv.getValueName()));
				headings.add(headerValue);
				rowIndex = headings.indexOf(headerValue);
			}

			// headings must hold one entry per sheet row starting at row 0, as writeColumn builds
			// it, so that the list position is the row index.
			Row rowInSheet = worksheet.getRow(rowIndex);
			Cell c = rowInSheet.getCell(colIndex);
			if (c == null) {
				c = rowInSheet.createCell(colIndex);
			}
			if (pv.getValue() instanceof BigDecimal) {
				c.setCellValue(((BigDecimal)pv.getValue()).doubleValue());
			} else if (pv.getValue() != null) {
				c.setCellValue(createHelper.createRichTextString(pv.getValue().toString()));
			}
			if (isDebug) {
				testExecutionContext.getTestLogger().fine("Writing cell " + nv.getValueName() + ": " + c.toString());
			}
		}
	}

	/**
	 * Builds a separate ExcelUrl that copies the names location, the excluded columns, the path
	 * and the actual sheet name, and adds the values range only when isRange is set. The same
	 * reader thus gives either the whole sheet or the range.
	 */
	private IValueListValue getExcelData(ITestExecutionContext testExecutionContext, ExcelUrl excelUrl, Workbook wb, Sheet worksheet,
							FormulaEvaluator fe, boolean isRange) {
		
		ExcelUrl url = new ExcelUrl();
		if(isRange) {
			url.setValuesRange(excelUrl.getValuesRange());
		}
		url.setNamesLocation(excelUrl.getNamesLocation());
		url.setExcludeCols(excelUrl.getExcludeCols());
		url.setWorkbookPath(excelUrl.getWorkbookPath());
		url.setWorksheetName(worksheet.getSheetName());
		
		IValueListValue excelData = ExcelSupport.getWorksheetValues(null, wb, worksheet, url, fe);
		// An empty result is logged but still returned; the callers decide whether to abort.
		if(CollectionSupport.isNullOrEmpty(excelData)) {
			testExecutionContext.getTestLogger().severe("No data to update");
		} 
			
		return excelData;
	}

	/**
	 * Runs the locator through the test context's row locator over the sheet records. A single
	 * matched record is wrapped into a list, a List result is taken as the matches, and any other
	 * result gives an empty list. Returns null when there is nothing to search.
	 */
	private List<INamedValueListValue> getMatchedDataForUpdate(ITestExecutionContext testExecutionContext, IValueListValue excelData,IValue matchLocator, boolean isDebug) {
		if(excelData.size()==0) {
			testExecutionContext.getTestLogger().info("No data to apply the condition");
			return null;
		}
		List<INamedValueListValue> matchedRows = new ArrayList<INamedValueListValue>();
		StringBuilder whereCondition =  new StringBuilder();
        // The locator is formatted into text only for the log message; the unformatted value goes
        // to applyRowLocator.
        ExpressionSupport.format(whereCondition, matchLocator);
        long rowLocatorFilterSeq = LoggingSupport.info(testExecutionContext, "Applying match locator " +
                " Data Count: " + excelData.size() +
                ", Match Locator: " + whereCondition);
        testExecutionContext.openParentLogRecord(rowLocatorFilterSeq);
        try {
            Object result = testExecutionContext.applyRowLocator(matchLocator,
                    excelData, isDebug, false,false,null);
            if (result instanceof INamedValueListValue) {
                matchedRows.add((INamedValueListValue)result);
            } else if(result instanceof List) {
				matchedRows = (List<INamedValueListValue>)result;
			}
        } finally {
            testExecutionContext.closeParentLogRecord(rowLocatorFilterSeq);
        }
        testExecutionContext.getTestLogger().info("The match locator matched " + matchedRows.size() + " row(s).");
		return matchedRows;
	}

	/**
	 * Writes the whole workbook over the file at its absolute path, creating it if needed. A
	 * failure is logged and not rethrown, so the caller cannot tell that the save failed.
	 */
	private void saveFile(ITestExecutionContext testExecutionContext, File workbookFile, Workbook wb) {
		String filename = workbookFile.getAbsolutePath();
		try (FileOutputStream out = new FileOutputStream(filename)) {
			wb.write(out);
		} catch (Exception ex) {
			testExecutionContext.getTestLogger().severe("Failed to write spreadsheet.  Path: " + filename + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
		}
	}

	/**
	 * Writes fresh data rather than matching existing records. The sheet is recreated in Overwrite
	 * mode and reused or created in other modes, and getStartingRowNumber decides where writing
	 * starts. Names in the first row write one record per row; otherwise one record per column.
	 */
	private boolean writeDataListToExcel(ITestExecutionContext testExecutionContext, String[] excludeCols, IValue data, Workbook wb, CreationHelper createHelper,
										 FormulaEvaluator fe, CellStyle cs, CellStyle cs2, Font f, Font f2, 
										 ExcelUrl excelUrl, IValue matchLocatorArg, AreaReference targetArea,
										 MatchType matchType, String worksheetName) {
		worksheetName = ExcelSupport.escapeWorksheetName(StringSupport.firstNotNullOrEmpty(worksheetName, "Sheet0"));
		Sheet worksheet = getSheetToWrite(testExecutionContext, wb, worksheetName,excelUrl.getSheetWriteMode());
		if(worksheet == null) {
			return false;
		}
		long writeFilterSeq = LoggingSupport.info(testExecutionContext, "Writing data to excel sheet: " + worksheetName);
		testExecutionContext.openParentLogRecord(writeFilterSeq);
		boolean isRowBased =  NamesLocation.FirstRowOfRange.equals(excelUrl.getNamesLocation());
		try {
			if (data instanceof IValueListValue) {
				IValueListValue valueList = (IValueListValue)data;
				testExecutionContext.getTestLogger().info("Got a list of values.  Size: " + valueList.size());
				int maxColNum = -1;
				if (!CollectionSupport.isNullOrEmpty(valueList.getValues())) {
					// Only the first entry decides whether the list counts as primitive; that lets
					// getStartingRowNumber accept row 1, the header position, for primitive lists.
					boolean isPrimitiveList = valueList.getValues().get(0) instanceof IPrimitiveValue;

					int rowNum = getStartingRowNumber(testExecutionContext, worksheet, excelUrl, matchType,
							matchLocatorArg, targetArea,isPrimitiveList);
					if(rowNum < 0) {
						return false;
					}
					// rowNum is incremented after each value, so consecutive records go to
					// consecutive rows, or columns. For example, appending three records to a
					// sheet whose last row index is 4 writes rows 5, 6 and 7.
					for (IValue value : valueList.getValues()) {
						if(isRowBased) {
							int cols = writeRow(testExecutionContext, wb, worksheet, createHelper, fe, f, f2, cs, cs2, value, rowNum++, excludeCols, excelUrl);
							if (cols > maxColNum) {
								maxColNum = cols;
							}
						} else {
							int cols = writeColumn(testExecutionContext, wb, worksheet, createHelper, fe, f, f2, cs, cs2, value, rowNum++, excludeCols, excelUrl.isDebug());
							if(cols > maxColNum) {
								maxColNum = cols;
							}
						}
					}
				}
				// maxColNum stays -1 for an empty list, so no column is resized.
				resizeColumns(worksheet, maxColNum);
				return true;
			} else if (data instanceof INamedValueListValue) {
				testExecutionContext.getTestLogger().info("Got NamedValueList: " + data);
				
				//Row/column to write at: the matched one when updating by number, otherwise the next free one
				int rowNumber = getStartingRowNumber(testExecutionContext, worksheet, 
									excelUrl, matchType, matchLocatorArg, targetArea, false);
				if(rowNumber < 0) {
					return false;
				}
				if(isRowBased) {
					int cols = writeRow(testExecutionContext, wb, worksheet, createHelper, fe, f, f2, cs, cs2, data, rowNumber, excludeCols, excelUrl);
					resizeColumns(worksheet, cols);
				} else {
					writeColumn(testExecutionContext, wb, worksheet, createHelper, fe, f, f2, cs, cs2, data, rowNumber, excludeCols, excelUrl.isDebug());
					// In column mode the index of the column just written is passed, so columns 0
					// up to it are resized.
					resizeColumns(worksheet, rowNumber);
				}
				
				return true;
			}
		} finally {
			LoggingSupport.update(testExecutionContext, writeFilterSeq, "Completed writing data to excel sheet: " + worksheetName);
			testExecutionContext.closeParentLogRecord(writeFilterSeq);
		}

		return true;
	}

	/**
	 * A defined name is looked up first and its refers-to formula, such as "Data!$B$3:$E$10", is
	 * used. Otherwise the string itself is parsed as an area such as "B3:E10".
	 */
	private AreaReference getReferenceArea(Workbook wb, String targetValueRange) {
		if(StringUtils.isEmpty(targetValueRange)) {
			return null;
		}
		String rangeFormula = null;
		int namedCellIdx = wb.getNameIndex(targetValueRange);
		if (namedCellIdx >= 0) {
		   // get named range and from that get the Area reference
		   Name aNamedCell = wb.getNameAt(namedCellIdx);
		   rangeFormula = aNamedCell.getRefersToFormula();
		} else {
			rangeFormula = targetValueRange;
		}
		return new AreaReference(rangeFormula);
	}

	/**
	 * Returns the 0-based row or column index where writing starts, or -1 to abort. Update with
	 * RowOrColNumber uses the 1-based number the locator resolves to; other cases append after the
	 * last used row, or column in column mode.
	 */
	private int getStartingRowNumber(ITestExecutionContext testExecutionContext, Sheet worksheet,
							 ExcelUrl excelUrl, MatchType matchType, IValue matchLocatorArg, 
							 AreaReference targetArea, boolean isPrimitive) {
		int rowNum = worksheet.getLastRowNum(); 

		if(SheetMode.Update.equals(excelUrl.getSheetWriteMode()) && 
				MatchType.RowOrColNumber.equals(matchType)) {
			
			String matchLocator = resolveValue(testExecutionContext, matchLocatorArg);
			//Read the matchLocator expression into string
			int matchedStartRow = -1;
			try {
				// Integer.valueOf does not trim, so an empty locator or one like " 5" fails here
				// and is reported as invalid.
				matchedStartRow = Integer.valueOf(matchLocator);
			} catch(NumberFormatException nfe) {
				// stays -1 and is reported as invalid below
			}
			if(matchedStartRow <= 0) {
				//Invalid match locator
				testExecutionContext.getTestLogger().severe("Invalid row locator: "+matchedStartRow);
				return -1;
			}
			testExecutionContext.getTestLogger().info("Match Locator resolved to: "+matchedStartRow);
			
			if(targetArea != null) {
				CellReference firstCref = targetArea.getFirstCell();
				CellReference lastCref = targetArea.getLastCell();
				// The range bounds are converted to 1-based numbers to compare with the locator:
				// rows in row mode, columns in column mode. B3:E10 with names in the first row
				// gives 3 to 10, and C2:H5 in column mode gives 3 to 8.
				int startRowInRange = NamesLocation.FirstRowOfRange.equals(excelUrl.getNamesLocation()) ? firstCref.getRow()+1 : firstCref.getCol()+1;
				int endRowInRange = NamesLocation.FirstRowOfRange.equals(excelUrl.getNamesLocation()) ? lastCref.getRow()+1 : lastCref.getCol()+1;
				String range = String.valueOf(startRowInRange)+":"+String.valueOf(endRowInRange);
				//Resolved range should not be in the bounds of header (Name Location - range)
				if(!isPrimitive && (startRowInRange == matchedStartRow)) {
					testExecutionContext.getTestLogger().severe("Resolved Row/Column locator "+matchedStartRow+" is locator of the headers in - "+range+". "
							+ "Hence not updating.");
					return -1;
				}
				//Resolved range should be within the range
				if((startRowInRange > matchedStartRow) ||
					(endRowInRange < matchedStartRow)) {
					testExecutionContext.getTestLogger().severe("Resolved Row/Column locator "+matchedStartRow+" is outside the specified range - "+range+". "
							+ "Hence not updating.");
					return -1;
				}
			} else {
				//Resolved range should not be in the bounds of header
				if(!isPrimitive && (1 == matchedStartRow)) {
					testExecutionContext.getTestLogger().severe("Resolved Row/Column locator "+matchedStartRow+" is locator of the headers. "
							+ "Hence not updating.");
					return -1;
				}
			}
			
			// Converts back to 0-based, so locator 5 becomes index 4.
			rowNum = matchedStartRow - 1;
		} else if(NamesLocation.FirstRowOfRange.equals(excelUrl.getNamesLocation())) {
			//New row to be added
			rowNum = rowNum + 1;
		} else {
			//New column to be added after the last used column
			rowNum = getNextColumnNumber(worksheet);
		}
		return rowNum;
	}

	/**
	 * Returns one past the last used cell of the widest row, so the next column is free; rows
	 * reaching column D give 4 (E). It never returns less than 1, so column 0, the names column,
	 * is never picked.
	 */
	private int getNextColumnNumber(Sheet worksheet) {
		int colNum = 1;
		for(int i=0; i <= worksheet.getLastRowNum(); i++) {
			Row row = worksheet.getRow(i);
			if(row != null && row.getLastCellNum() > colNum) {
				colNum = row.getLastCellNum();
			}
		}
		return colNum;
	}

	/**
	 * Resolves the argument through the test context and returns it as text. Resolution failures
	 * are logged and give "", which the callers then treat as an invalid locator.
	 */
	private String resolveValue(ITestExecutionContext testExecutionContext, IValue argument) {
		String matchLocator = "";
		StringBuilder argumentString = new StringBuilder();
		// Formatted before resolving so that the error message can show the original expression.
		ExpressionSupport.format(argumentString, argument);
		try {
			matchLocator = BaseModel.getValueAsString(testExecutionContext.resolveValue(argument),"");
		} catch (ValueResolutionFailure e) {
			testExecutionContext.getTestLogger().severe("Invalid resolvable value: " + argumentString +" ,cause: " + MessageSupport.getExceptionClassesAndMessages(e));
		} catch (InterruptedException e) {
			testExecutionContext.getTestLogger().severe("Invalid resolvable value: " + argumentString +" ,cause: " + MessageSupport.getExceptionClassesAndMessages(e));
		}
		return matchLocator;
	}

	private Workbook getWorkbook(ITestExecutionContext testExecutionContext, File workbookFile) {
		Workbook wb = null;
		// Only a lowercase ".xlsx" suffix selects the XSSF format; every other name, ".xls"
		// included, is handled as HSSF.
		if (workbookFile.getName().endsWith(".xlsx")) {
			if (workbookFile.exists()) {
				// Loosens POI's compression-ratio check so that highly compressed files can be
				// opened; the setting is static, so it stays in force for later loads in the same
				// process.
				ZipSecureFile.setMinInflateRatio(0.0001);
				try (FileInputStream inputDocument = new FileInputStream(workbookFile)) {
                    wb = new XSSFWorkbook(inputDocument);
                } catch (IOException ex) {
					testExecutionContext.getTestLogger().severe("Failed to write spreadsheet.  Path: " + workbookFile.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
					return null;
				}
			} else {
				// A missing file gives an empty in-memory workbook; the file itself appears only
				// when saveFile runs.
				wb = new XSSFWorkbook();
			}
		} else {
			if (workbookFile.exists()) {
				try (FileInputStream inputDocument = new FileInputStream(workbookFile)) {
                    wb = new HSSFWorkbook(inputDocument);
                } catch (IOException ex) {
					testExecutionContext.getTestLogger().severe("Failed to write spreadsheet.  Path: " + workbookFile.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
					return null;
				}
			} else {
				wb = new HSSFWorkbook();
			}
		}
		
		return wb;		
	}
		
	/**
	 * Update mode needs an existing sheet. Overwrite mode deletes a sheet of the same name and
	 * creates a new one, and any other mode reuses the sheet or creates it.
	 */
	private Sheet getSheetToWrite(ITestExecutionContext testExecutionContext, Workbook workbook, String worksheetName, SheetMode writeMode) {
		Sheet sheet;
		
		// Names longer than 31 characters, Excel's sheet name limit, are cut to 31, so two long
		// names sharing a prefix end up on the same sheet.
		if (worksheetName != null && worksheetName.length() > 31) {
			worksheetName = worksheetName.substring(0, 31);
		}
		sheet = workbook.getSheet(worksheetName);		
		
		if(SheetMode.Update.equals(writeMode) && sheet == null) {
			testExecutionContext.getTestLogger().severe("Unable to find the sheet to update: " + worksheetName);
			return null;
		}
		if (SheetMode.Overwrite.equals(writeMode) && sheet != null) {
			// Remove the sheet in overwrite mode
			int sheetIndex = workbook.getSheetIndex(sheet);
			// Removing the sheet and creating it again places the recreated sheet after the others
			// in the workbook.
			workbook.removeSheetAt(sheetIndex);
			sheet = null;
		}
		
		if (sheet == null) {
			sheet = workbook.createSheet(worksheetName);
		}
		
		return sheet;
	}

	/**
	 * Auto-sizes columns 0 to maxColNum inclusive; a negative bound resizes nothing.
	 */
	private void resizeColumns(Sheet s, int maxColNum) {
		for(int c=0; c <= maxColNum; c++) {
			s.autoSizeColumn(c);
		}
	}
	
	/**
	 * Writes one record at rowNum and returns the highest column index written, or -1. A primitive
	 * goes to the first cell; a named value list is matched against the header in row 0, which is
	 * created if it is missing.
	 */
	private int writeRow(ITestExecutionContext testExecutionContext, Workbook wb, Sheet s, CreationHelper createHelper,
						  FormulaEvaluator fe, Font f, Font f2, CellStyle cs, CellStyle cs2,
						  IValue data, int rowNum, String[] excludeCols, ExcelUrl excelUrl) {
		if (excelUrl.isDebug()) {
			testExecutionContext.getTestLogger().info("Writing row " + (rowNum + 1));
		}
		
		if (data instanceof IPrimitiveValue) {
			return writeRow(testExecutionContext, wb, s, createHelper, fe, f, f2, cs, cs2, (IPrimitiveValue)data, rowNum, excludeCols, excelUrl);
		} else if (data instanceof INamedValueListValue) {
			INamedValueListValue namedValueListValue = (INamedValueListValue)data;
			if (namedValueListValue.getNamedValues() == null) {
				return -1;
			} 

			Row headerRow =  s.getRow(0);
			if (headerRow == null) {
				headerRow = s.createRow(0);
			}

			Row r = null;
			// Only in Update mode is an existing row reused, so cells absent from the data keep
			// their values; other modes create the row.
			if(SheetMode.Update.equals(excelUrl.getSheetWriteMode())) {
				r = s.getRow(rowNum);
			}
			if(r == null) {
				r = s.createRow(rowNum);
			}
			int maxColNum = writeNamedValuesToRow(testExecutionContext, namedValueListValue, headerRow, r, -1, excludeCols, createHelper, fe, null, excelUrl.isDebug());
			
			return maxColNum;
		}
		
		return -1;
	}
	
	/**
	 * Writes each leaf of a possibly nested named value list into row r and returns the highest
	 * column used, starting from the given maxColNum. Nested lists are flattened into dotted
	 * names, for example {addr: {city: "X"}} becomes the column "addr.city".
	 */
	private int writeNamedValuesToRow(ITestExecutionContext testExecutionContext, INamedValueListValue namedValueListValue, 
						Row headerRow, Row r, int maxColNum, String[] excludeCols,
						CreationHelper createHelper, FormulaEvaluator fe,String colNamePrefix, boolean isDebug) {
		for(INamedValue nv:namedValueListValue.getNamedValues()) {
			if(StringUtils.isEmpty(nv.getValueName())) {
				continue;
			}

			String columnName = colNamePrefix == null ? nv.getValueName() : colNamePrefix+'.'+nv.getValueName();
			
			if(nv.getValue() instanceof INamedValueListValue) {
				maxColNum = writeNamedValuesToRow(testExecutionContext, (INamedValueListValue)nv.getValue(), 
											headerRow, r, maxColNum, excludeCols, createHelper, fe, columnName,isDebug);
			} else if((nv.getValue() instanceof IPrimitiveValue) || nv.getValue() == null || nv.getValue() instanceof INamedValueListValue) {
				IPrimitiveValue pv =  null;
				// A null value is written as an empty string so that its header and cell are still
				// created; values of other types, such as lists, are skipped.
				if(nv.getValue() == null) {
					pv = ValueFactory.makeValue("");
				} else {
					pv = (IPrimitiveValue)nv.getValue();
				}
				
				// Exclusion is matched against the entry's own name, not the dotted column name.
				boolean exclude = shouldExcludeColumn(testExecutionContext, nv, excludeCols, isDebug);
				
				if (exclude) { 
					continue;
				} else {
					int colNum = 0;
					Cell headerCell = null;
					Object headerText = null;
					// Scans the header row from column 0 and stops at the first empty header cell
					// or an exact text match. An unknown name takes the first gap, so headers fill
					// from the left. This comparison is exact, without the toVariableName step the
					// update path uses.
					while (true) {
						headerCell = headerRow.getCell(colNum);
						headerText = ExcelSupport.getCellValue(headerCell, fe);
						if (headerText == null) {
							if (isDebug) {
								testExecutionContext.getTestLogger().fine("Creating header.  colNum: " + colNum);
							}
							headerCell = headerRow.createCell(colNum);
							headerCell.setCellValue(createHelper.createRichTextString(columnName));
							break;
						} else if (columnName.equals(headerText)) {
							if (isDebug) {
								testExecutionContext.getTestLogger().fine("Found header.  colNum: " + colNum);
							}
							break;
						}
						colNum++;
					}
					
					if (colNum > maxColNum) {
						maxColNum = colNum;
					}
					
					Cell c = r.getCell(colNum);
					if (c == null) {
						c = r.createCell(colNum);
					}
					if (pv.getValue() instanceof BigDecimal) {
						c.setCellValue(((BigDecimal)pv.getValue()).doubleValue());
					} else if (pv.getValue() != null) {
						String cellValue = pv.getValue().toString();
						
						// The prefix is 19 characters long, so substring(19) keeps the document
						// address after it. The cell then shows "link" in a blue underlined style,
						// and a new style and font are created for every such cell.
						if (cellValue.startsWith("hyperlink:DOCUMENT:")) {
							Hyperlink link2 = createHelper.createHyperlink(Hyperlink.LINK_DOCUMENT);
							link2.setAddress(cellValue.substring(19));
							c.setHyperlink(link2);
							c.setCellValue("link");
							CellStyle hlink_style = r.getSheet().getWorkbook().createCellStyle();
							Font hlink_font = r.getSheet().getWorkbook().createFont();
							hlink_font.setUnderline(Font.U_SINGLE);
							hlink_font.setColor(IndexedColors.BLUE.getIndex());
							hlink_style.setFont(hlink_font);
							c.setCellStyle(hlink_style);
						} else {
							c.setCellValue(createHelper.createRichTextString(cellValue));
						}
							
					}
					if (isDebug) {
						testExecutionContext.getTestLogger().fine("Writing cell " + nv.getValueName() + ": " + c.toString());
					}
				}
			}
		}
		return maxColNum;
	}
	
	/**
	 * Writes a value to the column level and multiple rows
	 */
	private int writeColumn(ITestExecutionContext testExecutionContext, Workbook wb, Sheet s, CreationHelper createHelper,
			  FormulaEvaluator fe, Font f, Font f2, CellStyle cs, CellStyle cs2,
			  IValue data, int columnNum, String[] excludeCols, boolean isDebug) {
		
		if (isDebug) {
			testExecutionContext.getTestLogger().info("Writing Column " + (columnNum + 1));
		}
		
		if (data instanceof IPrimitiveValue) {
			return writeColumn(testExecutionContext, wb, s, createHelper, fe, f, f2, cs, cs2, (IPrimitiveValue)data, columnNum, excludeCols, isDebug);
		} else if (data instanceof INamedValueListValue) {
			INamedValueListValue namedValueListValue = (INamedValueListValue)data;
			if (namedValueListValue.getNamedValues() == null) {
				return -1;
			} 
			
			List<String> headings = new ArrayList<String>();
			for(int i=0; i <= s.getLastRowNum(); i++) {
				Row row = s.getRow(i);
				Cell nameCell = row == null ? null : row.getCell(0);
				Object cellValue = ExcelSupport.getCellValue(nameCell, fe);
				// Blank or missing rows add null so that each list position stays equal to its row
				// index.
				headings.add(cellValue == null ? null : StringSupport.toVariableName(cellValue.toString(), true));
			}
			
			updateColumnDataInExcel(testExecutionContext, excludeCols, createHelper,
	 				s, namedValueListValue, headings, columnNum, isDebug);	
			return columnNum;
		}
		
		return -1;
	}
	
	/**
	 * Writes a primitive value into the first row at the given column
	 */
	private int writeColumn(ITestExecutionContext testExecutionContext, Workbook wb, Sheet s, CreationHelper createHelper,
			  FormulaEvaluator fe, Font f, Font f2, CellStyle cs, CellStyle cs2,
			  IPrimitiveValue data, int colNum, String[] excludeCols, boolean isDebug) {
		
		int rowNum = 0;
		Row r = null; 
		
		r = s.getRow(rowNum);
		if(r == null) {
			r = s.createRow(rowNum);
		}
		
		Cell c = r.getCell(colNum);
		if (c == null) {
			c = r.createCell(colNum);
		}
		if (data.getValue() instanceof BigDecimal) {
			c.setCellValue(((BigDecimal)data.getValue()).doubleValue());
		} else if (data.getValue() != null) {
			c.setCellValue(createHelper.createRichTextString(data.getValue().toString()));
		}
		if (isDebug) {
			testExecutionContext.getTestLogger().info("Writing Column " + (colNum + 1)+".  value: " + c.toString());
		}
		
		return colNum;
	}

	/**
	 * Writes a primitive value into the first cell of the row
	 */
	private int writeRow(ITestExecutionContext testExecutionContext, Workbook wb, Sheet s, CreationHelper createHelper,
						  FormulaEvaluator fe, Font f, Font f2, CellStyle cs, CellStyle cs2,
						  IPrimitiveValue data, int rowNum, String[] excludeCols, ExcelUrl excelUrl) {
		int colNum = 0;
		Row r = null; 
		if(SheetMode.Update.equals(excelUrl.getSheetWriteMode())) {
			r = s.getRow(rowNum);
		}
		if (r == null) {
			r = s.createRow(rowNum);
		}
		Cell c = r.getCell(colNum);
		if (c == null) {
			c = r.createCell(colNum);
		}
		if (data.getValue() instanceof BigDecimal) {
			c.setCellValue(((BigDecimal)data.getValue()).doubleValue());
		} else if (data.getValue() != null) {
			c.setCellValue(createHelper.createRichTextString(data.getValue().toString()));
		}
		if (excelUrl.isDebug()) {
			testExecutionContext.getTestLogger().info("Writing row " + (rowNum + 1) + ".  value: " + c.toString());
		}
		return colNum;
	}
	
	/**
	 * Reads a single worksheet, or every worksheet when no sheet name is given, through
	 * ExcelSupport. Any exception is logged and yields null.
	 */
	public Object performRead(ITestExecutionContext testExecutionContext, String operation, IConnectionDetails connectionDetails,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		ExcelUrl excelUrl = this.getExcelUrl(connectionDetails); 
		
		testExecutionContext.getTestLogger().info("Start of Excel Read." + 
												"  WorkbookPath: " + excelUrl.getWorkbookPath() + 
												", excludeCols: " +  excelUrl.getExcludeCols());

		if (StringUtils.isEmpty(excelUrl.getWorkbookPath())) {
			testExecutionContext.getTestLogger().severe("The workbook path is required.");
			return null;
		}
		String[] excludeCols = null;
		if (!StringUtils.isEmpty(excelUrl.getExcludeCols())) {
			excludeCols = excelUrl.getExcludeCols().split(",");
		} 
	
		// The resolved file is used here only for the log line; the readers below receive the
		// project path and the URL.
		File workbookFile = new File(excelUrl.getWorkbookPath());
		if (!workbookFile.isAbsolute()) {
			workbookFile = new File(testExecutionContext.getProjectPath(), 
					excelUrl.getWorkbookPath());
		}
		testExecutionContext.getTestLogger().info("Workbook: " + workbookFile.getAbsolutePath());

		try {
			if(StringUtils.isEmpty(excelUrl.getWorksheetName())) {
				return ExcelSupport.getAllWorksheetValues(null, testExecutionContext.getProjectPath(), excelUrl); 
			}
			return ExcelSupport.getWorksheetValues(null, testExecutionContext.getProjectPath(), excelUrl); 
		} catch (Exception e) {
			testExecutionContext.getTestLogger().severe("Error reading Excel data.  Cause: " + MessageSupport.getExceptionClassesAndMessages(e));
			return null;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		// Always parses a new ExcelUrl from the URL string, unlike getExcelUrl, which reuses an
		// existing ExcelUrl value.
		return new ExcelUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}
	
	/**
	 * "RowNumber" and "ColumnNumber" are always excluded. For any other name, each pattern has '*'
	 * turned into ".*" and must match the whole name, so "Id*" excludes "IdCode" but not
	 * "OrderId". Other regex characters keep their meaning, so "a.b" also matches "axb".
	 */
	private boolean shouldExcludeColumn(ITestExecutionContext testExecutionContext, INamedValue nv, String[] excludeCols, boolean isDebug) {
		boolean exclude = false;
		// Auto-exclude attributes
		if(!"RowNumber".equals(nv.getValueName()) && !"ColumnNumber".equals(nv.getValueName())) {
			if (excludeCols != null) {
				for(String excludeCol:excludeCols) {
					String excludeColRegex = excludeCol.replace( "*", ".*" );
					if(nv.getValueName().matches(excludeColRegex)) {
						exclude = true;
						if (isDebug) {
							testExecutionContext.getTestLogger().info("Excluding cell due to excludeCols match.  Name" + 
																	nv.getValueName() + ", excludeCol: " + 
																	excludeCol);
						}
						break;
					} 
				}
			} 
		} else {
			exclude = true;
		}
		
		return exclude;
	}
}
