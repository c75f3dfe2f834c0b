/*
 * Reads Excel workbooks through Apache POI into the value model, turning a sheet or a cell range
 * into a list of named-value records in which one row or one column of the area supplies the field
 * names. Public entry points open the workbook file or take an open workbook, pick the sheet, then
 * hand off to a range reader when the ExcelUrl carries a values range, or to a whole-sheet reader
 * otherwise. Each reader first collects the names, then makes a second pass that places every
 * other cell into the record chosen by its row or column, converting cells through getCellValue.
 * An optional IValueManager receives storeValue calls for result containers as they are created.
 * Helpers also parse and print ExcelUrl strings, convert R1C1 references to A1 and percent-escape
 * sheet names.
 */
package com.elridor.core.connection.excel;

import com.elridor.core.connection.excel.ExcelUrl.NamesLocation;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.DateSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.AreaReference;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.NumberToTextConverter;

public class ExcelSupport {

	/**
	 * A plain holder pairing a value name with its list of values; the list starts empty rather
	 * than null.
	 */
	public static class NamedValueList {
		public String valueName;
		public List<Object> values = new ArrayList<>();
	}

	/**
	 * Key added to records built from a row, holding that row's number; COL_INDEX_NAME plays the
	 * same role for records built from a column.
	 */
	private static final String ROW_INDEX_NAME = "RowNumber";
	private static final String COL_INDEX_NAME = "ColumnNumber";

	/**
	 * Resolves the workbook path against relativePathRoot when it is not absolute, opens it, and
	 * selects the named worksheet, or the first sheet when no name is given. With a values range,
	 * records come from getWorksheetValuesInRange into a list registered before filling; without
	 * one, from getWorksheetValuesNoRange. TestErrors pass through unchanged, and any other
	 * exception, such as a malformed file or range, is wrapped in a TestError naming the workbook.
	 * Both the stream and the workbook are closed by try-with-resources.
	 */
	public static IValueListValue getWorksheetValues(IValueManager valueManager, String relativePathRoot, ExcelUrl excelUrl) {
		File workbookFile = new File(excelUrl.getWorkbookPath());
		if (!workbookFile.isAbsolute()) {
			workbookFile = new File(relativePathRoot, excelUrl.getWorkbookPath());
		}
		if (!workbookFile.exists()) {
			throw new TestError(ExcelSupport.class, "getParameterValues", "exists", "The excel file doesn't exist. Please check file location & filename is correct.  Path: {1}, Absolute Path: {2}.", excelUrl.getWorkbookPath(), workbookFile.getPath());
		}

		// POI refuses zip entries whose compressed-to-uncompressed ratio is below a minimum;
		// lowering it to 0.0001 lets very highly compressed .xlsx files open. The setting is
		// static, so it stays in force for later reads in the process.
		ZipSecureFile.setMinInflateRatio(0.0001);

		try (FileInputStream workbookIs = new FileInputStream(workbookFile)) {
			try (Workbook workbook = WorkbookFactory.create(workbookIs)) {
				int sheetIndex;
				if (StringUtils.isEmpty(excelUrl.getWorksheetName())) {
					sheetIndex = 0;
				} else {
					sheetIndex = workbook.getSheetIndex(excelUrl.getWorksheetName());
					if (sheetIndex < 0) {
						throw new TestError(ExcelSupport.class, "getParameterValues", "findWorksheet", "The specified worksheet was not found.  Workbook: {1}, Worksheet: {2}.", excelUrl.getWorkbookPath(), excelUrl.getWorksheetName());
					}
				}
				workbook.setActiveSheet(sheetIndex);
				Sheet activeSheet = workbook.getSheetAt(sheetIndex);
				
				// One evaluator per workbook is shared by every getCellValue call so that formula
				// cells are read as their computed results.
				FormulaEvaluator fe = workbook.getCreationHelper().createFormulaEvaluator();

				if (!StringUtils.isEmpty(excelUrl.getValuesRange())) {
					IValueListValue result = ValueFactory.makeValueListValue();
					if (valueManager != null) {
						valueManager.storeValue(result);
					}
					getWorksheetValuesInRange(valueManager, excelUrl, result, workbook, activeSheet, fe);
					
					return result;
					
				} else {
					return getWorksheetValuesNoRange(valueManager, excelUrl, workbook, activeSheet, fe);
				}

			}

		} catch (TestError ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TestError(ExcelSupport.class, "getParameterValues", "findWorksheet", "Error reading Parameter Values from Excel.  Workbook: {1}, Cause: {2}", excelUrl.getWorkbookPath(), MessageSupport.getExceptionMessages(ex));
		}
	}

	/**
	 * The range string is first looked up as a workbook defined name, whose formula is then used;
	 * otherwise it is parsed directly as an area reference such as Sheet1!B2:D4. Cells are visited
	 * twice in the order POI lists them: the first pass gathers names, the second stores every
	 * other cell into the record given by its offset from the range's first cell. Records are
	 * appended to result, which the caller owns.
	 */
	private static void getWorksheetValuesInRange(IValueManager valueManager, ExcelUrl excelUrl, IValueListValue result, Workbook workbook, Sheet activeSheet, FormulaEvaluator fe) {
	
		int namedCellIdx = workbook.getNameIndex(excelUrl.getValuesRange());
		String rangeFormula;
		if (namedCellIdx >= 0) {
			Name aNamedCell = workbook.getNameAt(namedCellIdx);
			rangeFormula = aNamedCell.getRefersToFormula();
		} else {
			rangeFormula = excelUrl.getValuesRange();
		}
		AreaReference aref = new AreaReference(rangeFormula);
		
		CellReference[] crefs = aref.getAllReferencedCells();
		CellReference firstCref = aref.getFirstCell();
		List<String> names = new ArrayList<>();
		
		//
		// Load the names
		//
		for (CellReference cref : crefs) {
			// Offsets from the top-left cell; in range B2:D4, cell C3 has colIndex 1 and rowIndex
			// 1.
			int colIndex = cref.getCol() - firstCref.getCol();
			int rowIndex = cref.getRow() - firstCref.getRow();
			
			boolean isName = false;
			if (excelUrl.getNamesLocation() == NamesLocation.FirstColumnOfRange) {
				isName = colIndex == 0;
			} else {
				isName = rowIndex == 0;
			}
			// Name cells are the range's first column or first row, so names holds one entry per
			// range row or column in visit order; a missing row or blank cell still adds null so
			// later indexes stay aligned.
			if (isName) {
				Sheet sheet;
				// A reference carrying a sheet name is read from that sheet, so a defined name may
				// point at another sheet; otherwise the current sheet is used.
				if (!StringUtils.isEmpty(cref.getSheetName())) {
					sheet = workbook.getSheet(cref.getSheetName());
					if (sheet == null) {
						throw new TestError(ExcelSupport.class, "getParameterValues", "findWorksheet", "The referenced worksheet was not found.  Workbook: {1}, Worksheet: {2).", excelUrl.getWorkbookPath(), excelUrl.getWorksheetName());
					}
				} else {
					sheet = activeSheet;
				}
				Row row = sheet.getRow(cref.getRow());
				if (row != null) {
					Cell cell = row.getCell(cref.getCol(), Row.RETURN_BLANK_AS_NULL);
					Object cellValue = getCellValue(cell, fe);
					// With preserveHeadingCase the heading text is kept as written; otherwise it
					// goes through StringSupport.toVariableName.
					if (excelUrl.isPreserveHeadingCase()) {
						names.add(cellValue == null ? null : cellValue.toString());
					} else {
						names.add(cellValue == null ? null : StringSupport.toVariableName(cellValue.toString(), true, true));
					}
				} else {
					names.add(null);
				}
			}
		}
		
		//
		// Load the remaining values
		//
		for (CellReference cref : crefs) {
			int colIndex = cref.getCol() - firstCref.getCol();
			int rowIndex = cref.getRow() - firstCref.getRow();
			
			int nameIndex = 0;
			int resultIndex = 0;
			
			// One offset picks the record and the other the name, minus one because the first row
			// or column holds the names; the names line itself gets -1 and is skipped. Example
			// with names in the first row of B2:D4: cell C4 has rowIndex 2 and colIndex 1, so it
			// goes to record 1 under names.get(1), the heading read from C2.
			if (excelUrl.getNamesLocation() == NamesLocation.FirstColumnOfRange) {
				resultIndex = colIndex - 1;
				nameIndex = rowIndex;
			} else {
				resultIndex = rowIndex - 1;
				nameIndex = colIndex;
			}
			if (resultIndex >= 0) {
				Sheet sheet;
				if (!StringUtils.isEmpty(cref.getSheetName())) {
					sheet = workbook.getSheet(cref.getSheetName());
					if (sheet == null) {
						throw new TestError(ExcelSupport.class, "getParameterValues", "findWorksheet", "The referenced worksheet was not found.  Workbook: {1}, Worksheet: {2).", excelUrl.getWorkbookPath(), excelUrl.getWorksheetName());
					}
				} else {
					sheet = activeSheet;
				}				
				// A name position beyond the headings read adds nothing.
				if (nameIndex < names.size()) {
					String name = names.get(nameIndex);
					Row row = sheet.getRow(cref.getRow());
					if (row != null) {
						if (excelUrl.getNamesLocation() == NamesLocation.FirstColumnOfRange) {
							// In first-column mode a cell past the row's last defined cell is
							// skipped, so a short row adds no value to later records.
							int lastColInRow = row.getLastCellNum();
							if (cref.getCol() >= lastColInRow) {
								continue;
							}
						}
						Cell cell = row.getCell(cref.getCol(), Row.RETURN_BLANK_AS_NULL);
						Object cellValue = getCellValue(cell, fe);
						
						// Records are created on demand up to resultIndex; each new one is
						// registered and stamped with the 1-based sheet column or row of the cell
						// being read, so for C4 above RowNumber is 4.
						while (result.size() <= resultIndex) {
							INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue();
							if (valueManager != null) {
								valueManager.storeValue(nvlv);
							}
							result.addValue(nvlv);
							if (excelUrl.getNamesLocation() == NamesLocation.FirstColumnOfRange) {
								nvlv.put(ExcelSupport.COL_INDEX_NAME, cref.getCol() + 1);
							} else {
								nvlv.put(ExcelSupport.ROW_INDEX_NAME, cref.getRow() + 1);
							}
						}
						INamedValueListValue resultMap = (INamedValueListValue) result.getValue(resultIndex);
						// A cell whose heading is null or empty is read but not stored.
						if (!StringUtils.isEmpty(name)) {
							ValueFactory.storeValue(resultMap, name, cellValue);
						}								
					}
				}
			}
		}
	}

	/**
	 * Reads only the headings of a range, with the same defined-name lookup and the same
	 * first-column or first-row choice as getWorksheetValuesInRange. Here every heading is
	 * converted with toVariableName whatever preserveHeadingCase says, and a missing row or blank
	 * cell gives a null entry.
	 */
	private static List<String> getWorksheetHeadingsInRange(ExcelUrl excelUrl, Workbook workbook, Sheet activeSheet, FormulaEvaluator fe) {
	
		int namedCellIdx = workbook.getNameIndex(excelUrl.getValuesRange());
		String rangeFormula;
		if (namedCellIdx >= 0) {
			Name aNamedCell = workbook.getNameAt(namedCellIdx);
			rangeFormula = aNamedCell.getRefersToFormula();
		} else {
			rangeFormula = excelUrl.getValuesRange();
		}
		AreaReference aref = new AreaReference(rangeFormula);
		
		CellReference[] crefs = aref.getAllReferencedCells();
		CellReference firstCref = aref.getFirstCell();
		List<String> names = new ArrayList<>();
		
		//
		// Load the names
		//
		for (CellReference cref : crefs) {
			int colIndex = cref.getCol() - firstCref.getCol();
			int rowIndex = cref.getRow() - firstCref.getRow();
			
			boolean isName = false;
			if (excelUrl.getNamesLocation() == NamesLocation.FirstColumnOfRange) {
				isName = colIndex == 0;
			} else {
				isName = rowIndex == 0;
			}
			if (isName) {
				Sheet sheet;
				if (!StringUtils.isEmpty(cref.getSheetName())) {
					sheet = workbook.getSheet(cref.getSheetName());
					if (sheet == null) {
						throw new TestError(ExcelSupport.class, "getParameterValues", "findWorksheet", "The referenced worksheet was not found.  Workbook: {1}, Worksheet: {2).", excelUrl.getWorkbookPath(), excelUrl.getWorksheetName());
					}
				} else {
					sheet = activeSheet;
				}
				Row row = sheet.getRow(cref.getRow());
				Cell cell = row == null ? null : row.getCell(cref.getCol());
				
				Object cellValue = getCellValue(cell, fe);
				names.add(cellValue == null ? null : StringSupport.toVariableName(cellValue.toString(), true, true));
			}
		}
		
		return names;
	}

	/**
	 * Reads every sheet into one named list keyed by sheet name, each sheet's records built by
	 * getWorksheetValuesNoRange, so any values range or worksheet name in the URL is not consulted
	 * here. Path resolution and error wrapping match the single-sheet reader. The result is
	 * registered before the file is opened.
	 */
	public static INamedValueListValue getAllWorksheetValues(IValueManager valueManager, String relativePathRoot, ExcelUrl excelUrl) throws Exception {
		INamedValueListValue result = ValueFactory.makeNamedValueListValue();
		if (valueManager != null) {
			valueManager.storeValue(result);
		}
		File workbookFile = new File(excelUrl.getWorkbookPath());
		if (!workbookFile.isAbsolute()) {
			workbookFile = new File(relativePathRoot, excelUrl.getWorkbookPath());
		}
		if (!workbookFile.exists()) {
			throw new TestError(ExcelSupport.class, "getParameterValues", "exists", "The excel file doesn't exist.  Path: {1}, Absolute Path: {2}.", excelUrl.getWorkbookPath(), workbookFile.getPath());
		}
		try (FileInputStream workbookIs = new FileInputStream(workbookFile)) {
			try (Workbook workbook = WorkbookFactory.create(workbookIs)) {
				FormulaEvaluator fe = workbook.getCreationHelper().createFormulaEvaluator();
				
				int sheetCount = workbook.getNumberOfSheets();
				for (int i = 0; i < sheetCount; i++) {
					Sheet activeSheet = workbook.getSheetAt(i);
					workbook.setActiveSheet(i);
					
					IValueListValue sheetLv = getWorksheetValuesNoRange(valueManager, excelUrl, workbook, activeSheet, fe);
					// Sheet names are unescaped, so a sheet whose name contains %2F appears under
					// a slash.
					String sheetName = unescapeWorksheetName(activeSheet.getSheetName());
					INamedValue sheetNv = ValueFactory.makeNamedValue(sheetName, sheetLv);
					result.addNamedValue(sheetNv);
				}
				
			}

		} catch (TestError ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TestError(ExcelSupport.class, "getParameterValues", "findWorksheet", "Error reading Parameter Values from Excel.  Workbook: {1}, Cause: {2}", excelUrl.getWorkbookPath(), MessageSupport.getExceptionMessages(ex));
		}
		
		return result;
	}

	/**
	 * Builds records from the whole sheet with no range. Names come from column 0 of each row or
	 * from the first used row, then each other cell goes into a record chosen by its row or
	 * column. Headings are always converted with toVariableName, and the returned list itself is
	 * not passed to the value manager.
	 */
	private static IValueListValue getWorksheetValuesNoRange(IValueManager valueManager, ExcelUrl excelUrl, Workbook workbook, Sheet activeSheet, FormulaEvaluator fe) {
		IValueListValue sheetLv = ValueFactory.makeValueListValue();
		// Reads the whole used area of the sheet. Rows POI has no record for contribute no
		// values.
		int rowStart = activeSheet.getFirstRowNum();
		int rowEnd = activeSheet.getLastRowNum();
		
		//
		// Load the names
		//
		List<String> names = new ArrayList<>();
		for (int rowNum = rowStart; rowNum <= rowEnd; rowNum++) {
			Row row = activeSheet.getRow(rowNum);
			if (excelUrl.getNamesLocation() == NamesLocation.FirstColumnOfRange && (row == null || row.getLastCellNum() <= 0)) {
				// Keeps one name position per row so the values pass can find it by row offset.
				names.add(null);
			}
			if (row != null) {
				int lastColumn = row.getLastCellNum();
				// lastCellNum is one past the last cell index, so the loop covers columns 0 to the
				// last; a row with no cells returns -1 and the loop does not run.
				for (int colIndex = 0; colIndex < lastColumn; colIndex++) {
					boolean isName = false;
					if (excelUrl.getNamesLocation() == NamesLocation.FirstColumnOfRange) {
						isName = colIndex == 0;
					} else {
						// In first-row mode only the sheet's first used row supplies names, one
						// per column index, null for blanks.
						isName = rowNum == rowStart;
					}
					if (isName) {
						Cell cell = row.getCell(colIndex, Row.RETURN_BLANK_AS_NULL);
						Object cellValue = getCellValue(cell, fe);
						names.add(cellValue == null ? null : StringSupport.toVariableName(cellValue.toString(), true, true));						
					}
				}
			}
		}
		
		//
		// Load the remaining values
		//
		for (int rowNum = rowStart; rowNum <= rowEnd; rowNum++) {
			Row row = activeSheet.getRow(rowNum);
			if (row != null) {
				int lastColumn = row.getLastCellNum();
				for (int colIndex = 0; colIndex < lastColumn; colIndex++) {
					int nameIndex = 0;
					int resultIndex = 0;
					
					// Record indexes here use absolute sheet row and column numbers; name positions
					// down the first column are offsets from rowStart. Records built here get no
					// RowNumber or ColumnNumber entry.
					if (excelUrl.getNamesLocation() == NamesLocation.FirstColumnOfRange) {
						resultIndex = colIndex - 1;
						nameIndex = rowNum - rowStart;
					} else {
						// Example with headings in row 0: the cell at row 3, column 1 goes to
						// record 2 under names.get(1), while the heading row itself gets
						// resultIndex -1 and is skipped.
						resultIndex = rowNum - 1;
						nameIndex = colIndex;
					}
					if (resultIndex >= 0 && nameIndex < names.size()) {
						String name = names.get(nameIndex);
						Cell cell = row.getCell(colIndex, Row.RETURN_BLANK_AS_NULL);
						Object cellValue = getCellValue(cell, fe);
						
						// Missing records are padded in as empty lists, so the record for row 5
						// can exist before rows 1 to 4 have values.
						while (sheetLv.size() <= resultIndex) {
							INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue();
							if (valueManager != null) {
								valueManager.storeValue(nvlv);
							}
							sheetLv.addValue(nvlv);
						}
						INamedValueListValue resultMap = (INamedValueListValue) sheetLv.getValue(resultIndex);
						if (!StringUtils.isEmpty(name)) {
							ValueFactory.storeValue(resultMap, name, cellValue);
						}								
					}
				}
			}
		}
		return sheetLv;
	}

	/**
	 * Maps a POI cell to a plain Java value: null for a missing or blank cell, a Boolean, the
	 * error code byte, a date through DateSupport.fromExcelDate for date-formatted numbers, a
	 * BigDecimal for other numbers, and a String for text. Formula cells are evaluated with fe and
	 * mapped the same way, except that a percent format is not applied to their result; an unknown
	 * type gives null.
	 */
	public static Object getCellValue(Cell cell, FormulaEvaluator fe) {
		if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK) {
			return null;
			
		} else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
			return cell.getBooleanCellValue();
			
		} else if (cell.getCellType() == Cell.CELL_TYPE_ERROR) {
			return cell.getErrorCellValue();

		} else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
			CellValue cellValue = fe.evaluate(cell);
			if (cellValue.getCellType() == Cell.CELL_TYPE_BLANK) {
				return null;
			} else if (cellValue.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
				return cellValue.getBooleanValue();
			} else if (cellValue.getCellType() == Cell.CELL_TYPE_ERROR) {
				return cellValue.getErrorValue();
			} else if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
				if (DateUtil.isCellDateFormatted(cell)) {
					return DateSupport.fromExcelDate(cellValue.getNumberValue());
				}
			    // NumberToTextConverter gives the text Excel would show for the double, so 0.1
			    // becomes BigDecimal 0.1 rather than the double's binary expansion; the scale is
			    // then capped at 15 digits, rounding half up.
			    BigDecimal bd = new BigDecimal(NumberToTextConverter.toText(cellValue.getNumberValue()));
				if (bd.scale() > 15) {
					bd = bd.setScale(15, BigDecimal.ROUND_HALF_UP);
				}
				return bd;
			} else if (cellValue.getCellType() == Cell.CELL_TYPE_STRING) {
				return cellValue.getStringValue();
			} else {
				return null;
			}
				
		} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			if (DateUtil.isCellDateFormatted(cell)) {
				return DateSupport.fromExcelDate(cell.getNumericCellValue());
			}
			String dataFormat = cell.getCellStyle().getDataFormatString();
			// A numeric cell whose format contains % is returned as text of the value times 100;
			// for example 0.25 formatted 0% gives "25.0%".
			if (dataFormat.contains("%")) {
				Double value = cell.getNumericCellValue() * 100.0;
				return value.toString() + "%";
			}
			BigDecimal bd = new BigDecimal(NumberToTextConverter.toText(cell.getNumericCellValue()));
			if (bd.scale() > 15) {
				bd = bd.setScale(15, BigDecimal.ROUND_HALF_UP);
			}
			return bd;
				
		} else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
			return cell.getStringCellValue();
			
		} else {
			return null;
		}
		
	}

	/**
	 * Returns null for a null or empty string, throws TestError when ExcelUrl.testUrlString
	 * rejects the text, and otherwise fills a new ExcelUrl from it.
	 */
	public static ExcelUrl parseUrl(String url) {
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		if (!ExcelUrl.testUrlString(url)) {
			throw new TestError(ExcelSupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {0}", url);
		}
		ExcelUrl result = new ExcelUrl();
		result.fromPublicString(url);
		return result;
	}

	/**
	 * Inverse of parseUrl, delegating to ExcelUrl.toPublicString.
	 */
	public static String encodeUriString(ExcelUrl excelUrl) {
		return excelUrl.toPublicString();
	}

	// Converts an R1C1-style reference or range to A1 style; anything else is returned unchanged
	public static String toA1StyleRange(String rangeString) {
		if (StringUtils.isEmpty(rangeString)) {
			return rangeString;
		}
		
		// A range is split at the first colon and each end converted on its own, so R1C1:R2C28
		// becomes A1:AB2.
		int colonPos = rangeString.indexOf(':');
		if (colonPos >= 0) {
			return toA1StyleRange(rangeString.substring(0, colonPos)) + ':' + toA1StyleRange(rangeString.substring(colonPos + 1));
		}
		
		if (rangeString.charAt(0) != 'R' && rangeString.charAt(0) != 'r') {
			return rangeString;
		}
		
		int rowStart = -1;
		int rowEnd = -1;
		int colStart = -1;
		// Scans after the leading R: rowStart marks the first row digit, rowEnd the position of C,
		// colStart the first column digit. Text with any other character, a C before any row
		// digit, or a C after column digits is returned unchanged, as are RC and R5 alone.
		for (int i = 1; i < rangeString.length(); i++) {
			char c = rangeString.charAt(i);
			if (c == 'C' || c == 'c') {
				if (rowStart < 0) {
					return rangeString;
				}
				if (colStart >= 0) {
					return rangeString;
				}
				rowEnd = i;
				
			} else if (Character.isDigit(c)) {
				if (rowStart < 0) {
					rowStart = i;
				} else if (colStart < 0 && rowEnd > 0) {
					colStart = i;
				}
				
			} else {
				return rangeString;
			}
		}

		if (rowEnd < 0 || colStart < 0) {
			return rangeString;
		}

		// Integer.parseInt throws for a digit run too large for an int.
		int row = Integer.parseInt(rangeString.substring(rowStart, rowEnd));
		int col = Integer.parseInt(rangeString.substring(colStart));
		// A zero row or column, as in R0C1, has no A1 form and is returned as given.
		if (row < 1 || col < 1) {
			return rangeString;
		}
		
		StringBuilder colBuilder = new StringBuilder();
		// Columns count in bijective base 26: 28 gives mod 1, 'B', then col 1 gives mod 0, 'A', so
		// AB; 26 gives Z alone, since there is no zero digit.
		while (col  > 0) {
			int mod = (col - 1) % 26;
			colBuilder.insert(0, (char)('A' + mod));
			col = (col - 1) / 26;
		}
		return colBuilder + Integer.toString(row);
	}

	/**
	 * Percent-encodes the four characters /, \, * and ?; unescapeWorksheetName reverses these
	 * replacements. A null name throws NullPointerException.
	 */
	public static String escapeWorksheetName(String worksheetName) {
		worksheetName = worksheetName.replace("/", "%2F");
		worksheetName = worksheetName.replace("\\", "%5C");
		worksheetName = worksheetName.replace("*", "%2A");
		worksheetName = worksheetName.replace("?", "%3F");
		return worksheetName;
	}

	public static String unescapeWorksheetName(String worksheetName) {
		worksheetName = worksheetName.replace("%2F", "/");
		worksheetName = worksheetName.replace("%5C", "\\");
		worksheetName = worksheetName.replace("%2A", "*");
		worksheetName = worksheetName.replace("%3F", "?");
		return worksheetName;
	}
	
	/**
	 * Reads an open workbook and sheet, which the caller keeps owning; a null workbook or sheet
	 * gives null, and a null evaluator is replaced by a new one. With a range it uses
	 * getWorksheetValuesInRange; without one it reads headings from sheet row 0 or column 0 and
	 * builds one record per later row or column, each stamped with its 0-based index. Other
	 * failures, including a missing row 0 in first-row mode, come back as TestError.
	 */
	public static IValueListValue getWorksheetValues(IValueManager valueManager, Workbook workbook, Sheet workSheet, ExcelUrl excelUrl, FormulaEvaluator fe) {
		if (workbook == null || workSheet == null) {
			return null;
		}
		IValueListValue result = ValueFactory.makeValueListValue();

		if (valueManager != null) {
			valueManager.storeValue(result);
		}

		try {
			workbook.setActiveSheet(workbook.getSheetIndex(workSheet));
			if (fe == null) {
				fe = workbook.getCreationHelper().createFormulaEvaluator();
			}
			
			if (StringUtils.isEmpty(excelUrl.getValuesRange())) {
				List<String> names = new ArrayList<>();
		
				int maxColCount = 0;
				if (excelUrl.getNamesLocation() == NamesLocation.FirstRowOfRange) {
					Row row = workSheet.getRow(0);
					for (int i = 0; i < row.getLastCellNum(); i++) {
						Cell nameCell = row.getCell(i);
						Object cellValue = getCellValue(nameCell, fe);
						names.add(cellValue == null ? null : StringSupport.toVariableName(cellValue.toString(), true, true));
					}
				} else {
					for (int i = 0; i <= workSheet.getLastRowNum(); i++) {
						Row row = workSheet.getRow(i);
						Cell nameCell = row == null ? null : row.getCell(0);
						Object cellValue = getCellValue(nameCell, fe);
						names.add(cellValue == null ? null : StringSupport.toVariableName(cellValue.toString(), true, true));
						// The widest row sets how many column records are built in first-column
						// mode.
						if (row != null && maxColCount < row.getLastCellNum()) {
							maxColCount = row.getLastCellNum();
						}
					}
				}
		
				if (excelUrl.getNamesLocation() == NamesLocation.FirstRowOfRange) {
		
					// Every row index from 1 to the last row gives a record, even a missing row,
					// which then holds only RowNumber; columns beyond the headings are ignored.
					// RowNumber is i, so sheet row index 1 gives 1.
					for (int i = 1; i <= workSheet.getLastRowNum(); i++) {
						Row row = workSheet.getRow(i);
						INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue();
						if (row != null) {
							for (int j = 0; j < row.getLastCellNum() && j < names.size(); j++) {
								Cell value = row.getCell(j);
								ValueFactory.storeValue(nvlv, names.get(j), getCellValue(value, fe));
							}							
						}
						nvlv.put(ExcelSupport.ROW_INDEX_NAME, i);
						result.add(nvlv);
					}
				} else {
					// With names down column 0, each later column up to the widest row becomes
					// one record.
					for (int i = 1; i < maxColCount; i++) {
						INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue();
						// For a widest row with lastCellNum 4, columns 1 to 3 become records with
						// ColumnNumber 1 to 3, each holding one entry per heading position, null
						// where the cell is missing.
						for (int j = 0; j < names.size(); j++) {
							Row row = workSheet.getRow(j);
							Cell value = row == null ? null : row.getCell(i);
							ValueFactory.storeValue(nvlv, names.get(j), getCellValue(value, fe));
						}							
						nvlv.put(ExcelSupport.COL_INDEX_NAME, i);
						result.add(nvlv);
					}
				}
				
			} else {
				getWorksheetValuesInRange(valueManager, excelUrl, result, workbook, workSheet, fe);
			}

		} catch (TestError ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TestError(ExcelSupport.class, "getWorksheetValues", "findWorksheet", "Error reading Parameter Values from Excel.  Workbook: {1}, Cause: {2}", excelUrl.getWorkbookPath(), MessageSupport.getExceptionMessages(ex));
		}

		return result;
	}

	/**
	 * Returns headings from the range through getWorksheetHeadingsInRange, or else from sheet row
	 * 0 or column 0, converted with toVariableName and null for blanks. A null workbook or sheet
	 * gives null; a null evaluator is replaced; other failures, such as a missing row 0 in
	 * first-row mode, come back as TestError.
	 */
	public static List<String> getWorksheetHeadings(Workbook workbook, Sheet workSheet, ExcelUrl excelUrl, FormulaEvaluator fe) {
		if (workbook == null || workSheet == null) {
			return null;
		}

		List<String> names = new ArrayList<>();

		try {
			workbook.setActiveSheet(workbook.getSheetIndex(workSheet));
			if (fe == null) {
				fe = workbook.getCreationHelper().createFormulaEvaluator();
			}
			
			if (!StringUtils.isEmpty(excelUrl.getValuesRange())) {
				return getWorksheetHeadingsInRange(excelUrl, workbook, workSheet, fe);
			}
			
			if (excelUrl.getNamesLocation() == NamesLocation.FirstRowOfRange) {
				Row row = workSheet.getRow(0);
				for (int i = 0; i < row.getLastCellNum(); i++) {
					Cell nameCell = row.getCell(i);
					Object cellValue = getCellValue(nameCell, fe);
					names.add(cellValue == null ? null : StringSupport.toVariableName(cellValue.toString(), true, true));
				}
			} else {
				for (int i = 0; i <= workSheet.getLastRowNum(); i++) {
					Row row = workSheet.getRow(i);
					Cell nameCell = row == null ? null : row.getCell(0);
					Object cellValue = getCellValue(nameCell, fe);
					names.add(cellValue == null ? null : StringSupport.toVariableName(cellValue.toString(), true, true));
				}
			}

		} catch (TestError ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TestError(ExcelSupport.class, "getWorksheetHeadings", "findWorksheet", "Error reading Parameter Values from Excel.  Workbook: {1}, Cause: {2}", excelUrl.getWorkbookPath(), MessageSupport.getExceptionMessages(ex));
		}

		return names;
	}

}
