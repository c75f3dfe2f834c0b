/*
 * Builds small test cases with ControllerRun, runs each through the controller and the shared
 * container JVM, and checks that it passes, or in one case that it fails. The cases cover bundled
 * string, list and file steps and the expression functions. Each test makes its own ControllerRun,
 * which reuses the one container started on first use. A step that stores a result under a name
 * must come before any assertion that reads it through a "{name}" reference.
 */
package com.elridor.core.testexecution.controller.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.testexecution.common.api.TestItemExecutionStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Bundled string, list and function steps run through the controller and the container JVM.
 */
public class BundledStepsTest {

	/**
	 * Match keeps every match of the regex as a list, here 12 then 345, and indexes start at 1, so
	 * {numbers[2]} is 345. Splitting "x;y;z" on ";" gives x, y, z, so {parts[3]} is z.
	 */
	@Test
	public void matchReplaceAndSplitStoreTheirResults() throws Exception {
		ControllerRun run = new ControllerRun(null);
		run.assertPasses(ControllerRun.testCase("Strings.testcase",
				run.step("string.Match", "input", "order 12 and 345", "regex", "([0-9]+)", "resultName", "numbers"),
				run.step("string.Replace", "input", "a-b-c", "find", "-", "replacement", "+", "resultName", "replaced"),
				run.step("string.Split", "input", "x;y;z", "separator", ";", "resultName", "parts"),
				run.assertEq("345", "{numbers[2]}"),
				run.assertEq("a+b+c", "{replaced}"),
				run.assertEq("z", "{parts[3]}")));
	}

	/**
	 * Expects an even number of strings taken as id/name pairs and turns each pair into a row with
	 * "id" and "name" fields. For example rows("1", "a", "2", "b") gives the rows {id=1, name=a}
	 * and {id=2, name=b}.
	 */
	private static IValue rows(String... idAndNames) {
		List<IValue> rows = new ArrayList<IValue>();
		for (int i = 0; i < idAndNames.length; i += 2) {
			List<INamedValue> fields = Arrays.asList(
					ValueFactory.makeNamedValue("id", ValueFactory.makeValue(idAndNames[i])),
					ValueFactory.makeNamedValue("name", ValueFactory.makeValue(idAndNames[i + 1])));
			rows.add(ValueFactory.makeNamedValueListValue(fields, -1, -1));
		}
		return ValueFactory.makeValueListValue(rows);
	}

	/**
	 * Both lists hold the same rows in a different order. Matching on the id column pairs the rows
	 * by id, not by position, so the first case passes.
	 */
	@Test
	public void listCompareMatchesRowsByColumnAndFailsOnADifference() throws Exception {
		ControllerRun run = new ControllerRun(null);
		run.assertPasses(ControllerRun.testCase("ListSame.testcase",
				run.step("list.ListCompare", "list1", rows("1", "a", "2", "b"), "list2", rows("2", "b", "1", "a"),
						"matchColumns", "id", "differenceHandling", "Fail", "unmatched1Handling", "Fail",
						"unmatched2Handling", "Fail")));
		// Here the row with id 1 has name "x" against "a". With differenceHandling set to Fail,
		// that one difference must turn the whole case to FAILED.
		ITestCase differing = ControllerRun.testCase("ListDiffers.testcase",
				run.step("list.ListCompare", "list1", rows("1", "a", "2", "b"), "list2", rows("2", "b", "1", "x"),
						"matchColumns", "id", "differenceHandling", "Fail", "unmatched1Handling", "Fail",
						"unmatched2Handling", "Fail"));
		// Uses run() rather than assertPasses because this case is expected to fail.
		assertEquals(TestItemExecutionStatus.FAILED, run.run(differing));
	}

	/**
	 * Every function call is parsed into a Set Values entry, evaluated when that step runs, and
	 * then checked by a later assertion. Round(2.567, 2) gives 2.57, and the pattern "0.00" pads
	 * 1234.5 to 1234.50. DateAdd by 1 from the last day of a month must roll over into the next
	 * month.
	 */
	@Test
	public void bundledFunctionsWorkInsideStepValues() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// The expected value is this test JVM's HOME, so the check passes only when the container
		// reports the same value.
		String home = System.getenv("HOME");
		run.assertPasses(ControllerRun.testCase("Functions.testcase",
				run.step("control.SetValues", "values", run.values(
						"lower", "{ToLower(\"ABC\")}",
						"not", "{Not(true)}",
						"count", "{Count(ToLower(\"x\"))}",
						"replaced", "{StringReplace(\"a-b\", \"-\", \"+\")}",
						"trimmed", "{StringTrim(\"  x  \")}",
						"normalized", "{StringNormalize(\" a   b \", true, true)}",
						"rounded", "{Round(2.567, 2)}",
						"formatted", "{NumberFormat(1234.5, \"0.00\")}",
						"unique", "{UniqueId(8)}",
						"sorted", "{IsSorted(\"x\")}",
						"parsed", "{DateFormat(DateParse(\"2024-01-31\", \"yyyy-MM-dd\"), \"dd/MM/yyyy\")}",
						"added", "{DateFormat(DateAdd(DateParse(\"2024-01-31\", \"yyyy-MM-dd\"), 1), \"dd/MM/yyyy\")}",
						"home", "{GetEnvironmentVariable(\"HOME\")}",
						"environment", "{GetSelectedEnvironment()}",
						"name", "{TestCaseName()}",
						"path", "{TestCasePath()}",
						"successful", "{TestCaseSuccessful()}",
						"outcome", "{TestCaseOutcome()}",
						"caseErrors", "{Count(TestCaseErrors())}",
						"runErrors", "{Count(TestRunErrors())}")),
				run.assertEq("abc", "{lower}"),
				run.assertEq("false", "{not}"),
				run.assertEq("1", "{count}"),
				run.assertEq("a+b", "{replaced}"),
				run.assertEq("x", "{trimmed}"),
				run.assertEq("a b", "{normalized}"),
				run.assertEq("2.57", "{rounded}"),
				run.assertEq("1234.50", "{formatted}"),
				run.step("AssertValues", "expectedValue", "[A-Z0-9][A-Z0-9][A-Z0-9][A-Z0-9][A-Z0-9][A-Z0-9][A-Z0-9][A-Z0-9]", "actualValue", "{unique}", "comparisonType",
						"Matches"),
				run.assertEq("true", "{sorted}"),
				run.assertEq("31/01/2024", "{parsed}"),
				run.assertEq("01/02/2024", "{added}"),
				run.assertEq(home, "{home}"),
				run.assertEq("<default>", "{environment}"),
				run.assertEq("Functions.testcase", "{name}"),
				run.assertEq("tests/Functions.testcase", "{path}"),
				run.assertEq("true", "{successful}"),
				run.assertEq("successful", "{outcome}"),
				run.assertEq("0", "{caseErrors}"),
				run.assertEq("0", "{runErrors}")));
	}

	/**
	 * Taken as a regular expression, "." would match every character. The expected 1-5-0 shows
	 * that only the dots are replaced.
	 */
	@Test
	public void stringReplaceTakesTheWildcardFindTextLiterally() throws Exception {
		ControllerRun run = new ControllerRun(null);
		run.assertPasses(ControllerRun.testCase("Replace.testcase",
				run.step("control.SetValues", "values", run.values("replaced", "{StringReplace(\"1.5.0\", \".\", \"-\")}")),
				run.assertEq("1-5-0", "{replaced}")));
	}

	/**
	 * The text file is written into the shared project directory first, so that io.Read can load
	 * it through a file: URI.
	 */
	@Test
	public void readAndWriteFiles() throws Exception {
		ControllerRun run = new ControllerRun(null);
		File text = new File(ControllerRun.projectDir(), "greeting.txt");
		Files.write(text.toPath(), "Hello file".getBytes(StandardCharsets.UTF_8));
		// The workbook is written through an excel: target URL that names the worksheet in its
		// query.
		File workbook = new File(ControllerRun.projectDir(), "rows.xlsx");
		run.assertPasses(ControllerRun.testCase("Files.testcase",
				run.step("io.Read", "urlString", text.toURI().toString(), "contentFormat", "Text", "storeAs", "Text",
						"resultName", "content"),
				run.assertEq("Hello file", "{content}"),
				run.step("io.Write", "data", rows("1", "a", "2", "b"), "dataUrl",
						ValueFactory.makeUrlTargetValue("excel:" + workbook.getAbsolutePath() + "?worksheet=Rows"))));
		// File.length() is 0 for a file that does not exist, so this check shows that the write
		// created a non-empty file. It does not check the workbook's contents.
		assertTrue(workbook.length() > 0);
	}
}
