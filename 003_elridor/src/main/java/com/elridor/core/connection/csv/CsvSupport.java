/*
 * Loads a CSV file named by a CsvUrl and turns it into values. The first record supplies the
 * column names, and each later record of matching width becomes a named-value row keyed by those
 * names. Both public readers go through fetchListOfCsvRecords, which fails with TestError on an
 * empty or unreadable file, and through fillHeaderNames, which honours the URL's
 * preserveHeadingCase flag. parseUrl and encodeUriString convert between csv: strings and CsvUrl
 * objects.
 */
package com.elridor.core.connection.csv;

import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.UrlSupport;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

public class CsvSupport {

	public CsvSupport() {
		super();
	}

	/**
	 * Builds a list of rows, and registers the list and each row with valueManager only when one
	 * is given, so null is allowed. Record number 1 is the header because commons-csv numbers
	 * records from 1.
	 */
	public static IValueListValue getCsvFileValues(IValueManager valueManager, String projectPath, CsvUrl csvUrl) {
		IValueListValue result = ValueFactory.makeValueListValue();
		if (valueManager != null) {
			valueManager.storeValue(result);
		}

		List<CSVRecord> list = fetchListOfCsvRecords(projectPath, csvUrl);
		List<String> headerNames = new ArrayList<>();

		for (CSVRecord record : list) {
			if (record.getRecordNumber() == 1) {
				fillHeaderNames(csvUrl, headerNames, record);
			} 
			else if( headerNames.size() != record.size()) {
				continue;
			}
			else
			{
				INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue();
				if (valueManager != null) {
					valueManager.storeValue(nvlv);
				}

				// Pairs column i with header name i; the width check above keeps headerNames.get
				// in range.
				for (int colIndex = 0; colIndex < record.size(); colIndex++)
					ValueFactory.storeValue(nvlv, headerNames.get(colIndex), record.get(colIndex));
				result.addValue(nvlv);
			}
		}
		return result;
	}

	public static List<String> getHeaderValuesofCsvFile(IValueManager valueManager, String projectPath, CsvUrl csvUrl) {
		List<String> headerNames = new ArrayList<>();
		List<CSVRecord> listOfCsvRecords = fetchListOfCsvRecords(projectPath, csvUrl);
		// Index 0 always exists, since fetchListOfCsvRecords throws instead of returning an empty
		// list.
		fillHeaderNames(csvUrl, headerNames, listOfCsvRecords.get(0));
		return headerNames;
	}

	private static void fillHeaderNames(CsvUrl csvUrl, List<String> headerNames, CSVRecord record) {
		record.iterator().forEachRemaining(new Consumer<String>() {

			@Override
			public void accept(String heading) {
				if (csvUrl.isPreserveHeadingCase()) {
					headerNames.add(heading);
				}
				else {
					headerNames.add(StringSupport.toVariableName(heading, true, true));
				}
			}
		} );
	}

	private static List<CSVRecord> fetchListOfCsvRecords(String projectPath, CsvUrl csvUrl) {
		// An absolute path is opened as given, otherwise it is taken relative to projectPath;
		// try-with-resources closes the parser and its reader once all records are read into
		// memory.
		try (CSVParser parser = new CSVParser(
				new File(csvUrl.getCsvFilePath()).isAbsolute() ? 
						new FileReader(csvUrl.getCsvFilePath()) : 
						new FileReader(new File(projectPath, csvUrl.getCsvFilePath())), CSVFormat.DEFAULT);) {
			List<CSVRecord> list = parser.getRecords();
			if (list.size() == 0)
				throw new TestError(CsvSupport.class, "getHeaderValuesofCsvFile", "findHeaderValues",
						"Header Names are not present in given Csv file.  Workbook: {1}", csvUrl.getCsvFilePath());
			else
				return Collections.unmodifiableList(list);
		}
		catch (IOException e) {
			throw new TestError(CsvSupport.class, "getHeaderValuesofCsvFile", "findHeaderValues",
					"Error while parsing the Csv File.  File: {1}, Cause: {2}", csvUrl.getCsvFilePath(), MessageSupport.getExceptionMessages(e));
		}
	}

	public static CsvUrl parseUrl(String url) {
		// Null or empty input yields null rather than an error; any other string must carry the
		// csv: prefix.
		if (StringUtils.isEmpty(url)) {
			return null;
		}

		if (!CsvUrl.testUrlString(url))
			throw new TestError(CsvSupport.class, "parseUrl", "startWith",
					"Unrecognised url.  URL: {0}", url);

		CsvUrl result = new CsvUrl();
		result.fromPublicString(url);
		return result;
	}

	public static String encodeUriString(CsvUrl csvUrl) {
		return UrlSupport.toUrl(csvUrl, CsvUrl.CsvSchemeWithColon);
	}
}
