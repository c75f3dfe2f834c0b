/*
 * JUnit tests around rows held as named value lists. The Excel tests run ExcelConnectionHandler
 * through FakeExecutionContext with the project path in a temporary folder. The CSV and JSON tests
 * call the support readers directly on files written into that folder. The remaining tests cover
 * list operations and ValueManagerImpl change tracking. The row helper builds each row from
 * name/value pairs, and TemporaryFolder gives every test a fresh directory.
 */
package com.elridor.core.connection.excel;

import static com.elridor.core.connection.FakeExecutionContext.args;
import static com.elridor.core.connection.FakeExecutionContext.details;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.core.connection.FakeExecutionContext;
import com.elridor.core.connection.csv.CsvSupport;
import com.elridor.core.connection.json.JsonSupport;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.testexecution.common.java.ValueManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files as data: an Excel workbook written and read back through ExcelConnectionHandler, and CSV
 * and JSON files read into rows as the data-driven sources read them.
 */
public class FileDataTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void excelWriteThenRead() throws Exception {
		FakeExecutionContext tec = new FakeExecutionContext();
		// The relative file path in the URL resolves against this folder, as the later isFile
		// check on data/items.xlsx expects.
		tec.projectPath = folder.getRoot().getAbsolutePath();
		IConnectionDetails details = details(null, "excel:data/items.xlsx?worksheet=Items", null);
		ExcelConnectionHandler handler = new ExcelConnectionHandler();
		assertTrue(handler.accept("write", details));

		IValueListValue rows = ValueFactory.makeValueListValue();
		rows.addValue(row("Name", "apple", "Qty", "3"));
		rows.addValue(row("Name", "pear", "Qty", "5"));
		// Created before the write so that data/items.xlsx has an existing parent directory.
		new File(folder.getRoot(), "data").mkdirs();
		handler.perform(tec.context, "write", null, details, args("data", rows), null);
		tec.assertNoSevere();
		assertTrue(new File(folder.getRoot(), "data/items.xlsx").isFile());

		// Reading back with no arguments should give the rows in write order, so index 1 is the
		// pear row with Qty 5.
		IValueListValue read = (IValueListValue) handler.perform(tec.context, "read", null, details, args(), null);
		tec.assertNoSevere();
		assertEquals(2, read.getValues().size());
		assertEquals("pear", BaseModel.getNamedValueAsString((INamedValueListValue) read.getValues().get(1), "Name", null));
		assertEquals("5", BaseModel.getNamedValueAsString((INamedValueListValue) read.getValues().get(1), "Qty", null));
	}

	@Test
	public void excelColumnsAreAppendedAfterTheLastUsedColumn() throws Exception {
		FakeExecutionContext tec = new FakeExecutionContext();
		tec.projectPath = folder.getRoot().getAbsolutePath();
		IConnectionDetails details = details(null, "excel:items.xlsx?worksheet=Items&namesLocation=FirstColumnOfRange&sheetMode=append", null);
		ExcelConnectionHandler handler = new ExcelConnectionHandler();
		// Each write passes a single row rather than a list, with names in the first column of the
		// range and sheetMode=append. The second write must therefore go next to the first, and
		// reading back gives two rows with pear second.
		handler.perform(tec.context, "write", null, details,
				args("data", row("Name", "apple", "Qty", "3", "Price", "2"), "updateColumnNames", "FirstColumnOfRange"), null);
		handler.perform(tec.context, "write", null, details,
				args("data", row("Name", "pear", "Qty", "5", "Price", "4"), "updateColumnNames", "FirstColumnOfRange"), null);
		tec.assertNoSevere();

		IValueListValue read = (IValueListValue) handler.perform(tec.context, "read", null, details, args(), null);
		tec.assertNoSevere();
		assertEquals(2, read.getValues().size());
		assertEquals("pear", BaseModel.getNamedValueAsString((INamedValueListValue) read.getValues().get(1), "Name", null));
		assertEquals("4", BaseModel.getNamedValueAsString((INamedValueListValue) read.getValues().get(1), "Price", null));
	}

	@Test
	public void csvRowsDropRecordsOfTheWrongWidth() throws Exception {
		// The record broken has one field against a two-field header, so it is dropped; apple and
		// pear remain, with pear at index 1.
		Files.write(folder.newFile("items.csv").toPath(),
				"Name,Qty\napple,3\nbroken\npear,5\n".getBytes(StandardCharsets.UTF_8));
		IValueListValue rows = CsvSupport.getCsvFileValues(null, folder.getRoot().getAbsolutePath(),
				CsvSupport.parseUrl("csv:items.csv"));
		assertEquals(2, rows.getValues().size());
		assertEquals("pear", BaseModel.getNamedValueAsString((INamedValueListValue) rows.getValues().get(1), "Name", null));
	}

	@Test
	public void jsonArraysAndObjectsBecomeRows() throws Exception {
		Files.write(folder.newFile("items.json").toPath(),
				"{\"items\":[{\"Name\":\"apple\",\"Qty\":3},{\"Name\":\"pear\",\"Qty\":5}],\"owner\":{\"Name\":\"ann\"}}"
						.getBytes(StandardCharsets.UTF_8));
		// Three rows are expected: the two objects of the items array in array order, then the
		// owner object.
		IValueListValue rows = JsonSupport.fillPropertyValuesOfJsonFile(null, folder.getRoot().getAbsolutePath(), "items.json");
		assertEquals(3, rows.getValues().size());
		assertEquals("pear", BaseModel.getNamedValueAsString((INamedValueListValue) rows.getValues().get(1), "Name", null));
		assertEquals("ann", BaseModel.getNamedValueAsString((INamedValueListValue) rows.getValues().get(2), "Name", null));
	}

	@Test
	public void aPlainValueAddedToAListIsFoundAndRemoved() {
		IValueListValue names = ValueFactory.makeValueListValue();
		// add takes plain Java values, and contains, indexOf and remove match them against the
		// stored values. So 3 sits at index 1, and removing apple leaves one element.
		names.add("apple");
		names.add(3);
		assertTrue(names.contains("apple"));
		assertEquals(1, names.indexOf(3));
		assertTrue(names.remove("apple"));
		assertEquals(1, names.size());
	}

	@Test
	public void aRowContainsTheValuePutInIt() {
		assertTrue(((INamedValueListValue) row("Name", "apple")).containsValue("apple"));
	}

	@Test
	public void aFieldRemovedFromAStoredRowIsAChange() {
		ValueManagerImpl valueManager = new ValueManagerImpl(null, 0, 0, null);
		INamedValueListValue row = (INamedValueListValue) row("Name", "apple", "Qty", "3");
		// The row is stored while the update sequence is still 0, so the removal made after moving
		// to 1 is what must show up in sequence 1's deltas.
		valueManager.storeValue(row);
		valueManager.setCurrentUpdateSeq(1);
		row.remove("Qty");
		assertTrue(valueManager.getValueDeltas(1).contains(row));
	}

	@Test
	public void aRowAddedToOrRemovedFromStoredRowsIsAChange() {
		ValueManagerImpl valueManager = new ValueManagerImpl(null, 0, 0, null);
		IValueListValue rows = ValueFactory.makeValueListValue();
		valueManager.storeValue(rows);
		valueManager.setCurrentUpdateSeq(1);
		IValue pear = row("Name", "pear");
		rows.addValue(pear);
		assertTrue(valueManager.getValueDeltas(1).contains(rows));
		// Moving to sequence 2 separates the removal from the addition, so each change is checked
		// in its own sequence's deltas.
		valueManager.setCurrentUpdateSeq(2);
		rows.removeValue(pear);
		assertTrue(valueManager.getValueDeltas(2).contains(rows));
	}

	private static IValue row(String... pairs) {
		// LinkedHashMap keeps the pairs in argument order, so columns reach
		// makeNamedValueListValue as Name, Qty, Price; a repeated name keeps its first position
		// but takes the later value.
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return ValueFactory.makeNamedValueListValue(values);
	}
}
