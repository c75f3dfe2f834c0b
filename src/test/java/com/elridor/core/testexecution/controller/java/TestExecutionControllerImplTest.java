/*
 * Runs test cases end to end through the controller and checks what they report. Most tests build
 * a small test case from steps made with the ControllerRun helper and run it. They then check the
 * overall status, the status of single items looked up by colon-separated id paths, the skipped
 * list and the log. Nested steps hang off named clauses added with withClause, so child ids follow
 * tree order and clause runs add their own id levels. A few tests call model classes directly
 * instead: a log record, a date comparison, the container link's server socket and the JSON
 * parameter source. The JSON source is fed through dynamic proxies that each answer only the one
 * method it needs.
 */
package com.elridor.core.testexecution.controller.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.model.base.java.ProvarLogRecord;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.java.ParameterValueSourceImpl;
import com.elridor.core.model.test.java.TestCaseCallImpl;
import com.elridor.core.model.test.java.TestModelFactory;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testexecution.common.api.TestItemExecutionStatus;
import com.elridor.core.testexecution.common.java.TestExecutionContainerDescriptorImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.junit.Test;

/**
 * Test cases run through the controller and the bundled plug-in's container JVM.
 */
public class TestExecutionControllerImplTest {

	/**
	 * All three test cases share one ControllerRun and run in order, which is what lets the last
	 * case show how function calls behave once an earlier case has failed.
	 */
	@Test
	public void setValuesThenAssertValuesPassesAndFails() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// The asserts compare literal text with placeholders like {greeting}, which resolve to the
		// values the first step set, so both pairs match.
		ITestCase passing = ControllerRun.testCase("SetAndAssert.testcase",
				run.step("control.SetValues", "values", run.values("greeting", "Hello", "count", "5")),
				run.assertEq("Hello", "{greeting}"),
				run.assertEq("5", "{count}"));
		run.assertPasses(passing);
		// The step's log record reads as the MessageBundle sentence, not as its key.
		assertTrue(run.log.toString(), run.logged("Set greeting to Hello"));

		ITestCase failing = ControllerRun.testCase("AssertFails.testcase",
				run.step("control.SetValues", "values", run.values("greeting", "Hello")),
				run.assertEq("Goodbye", "{greeting}"),
				run.step("control.SetValues", "values", run.values("after", "x")));
		// Step ids count from 1 in step order, so :2 is the failing assert and :3, the later Set
		// Values, is the step that must appear in the skipped list.
		assertEquals(TestItemExecutionStatus.FAILED, run.run(failing));
		assertEquals(TestItemExecutionStatus.FAILED, run.status("AssertFails.testcase:2"));
		// The failure behaviour is Skip: the step after the failed one is not run.
		assertTrue(run.skipped.toString(), run.skipped.get(0).endsWith("AssertFails.testcase:3"));

		// The failure is now a test run error, sent with every later function call.
		run.assertPasses(ControllerRun.testCase("AfterFailure.testcase",
				run.step("control.SetValues", "values", run.values("lower", "{ToLower(\"ABC\")}")),
				run.assertEq("abc", "{lower}")));
	}

	@Test
	public void aLogRecordKeepsTheSequenceNumberItIsMadeWith() {
		// The first constructor argument is the sequence number, and it must come back unchanged
		// from the getter.
		assertEquals(42L, new ProvarLogRecord(42L, Level.INFO, "Step started").getSequenceNumber());
	}

	@Test
	public void anEmptyValueOrdersBelowAPopulatedOne() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// Here expectedValue is an IValue made from the empty string rather than plain text, and
		// the step passes only if LessThan holds between it and 5.
		run.assertPasses(ControllerRun.testCase("EmptyOrder.testcase",
				run.step("AssertValues", "expectedValue", ValueFactory.makeValue(""), "actualValue", "5",
						"comparisonType", "LessThan")));
	}

	@Test
	public void numbersAndDatesOrderByValueNotByText() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// {10} and {9} are expressions, so they are compared as numbers; compared as text, "10"
		// would sort below "9" and GreaterThan would fail.
		run.assertPasses(ControllerRun.testCase("ValueOrder.testcase",
				run.step("AssertValues", "expectedValue", "{10}", "actualValue", "{9}", "comparisonType", "GreaterThan")));
		// Noon UTC on Thursday 1 February and Wednesday 31 January 2024: "Thu" sorts below "Wed".
		assertTrue(ComparisonType.GreaterThan.Compare(new Date(1706788800000L), new Date(1706702400000L), false,
				new ComparisonType.Options()));
	}

	@Test
	public void aTrueBooleanEqualsYesWhicheverSideItIsOn() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// {Not(false)} gives the boolean true on the expected side, while the actual side is the
		// plain text yes.
		run.assertPasses(ControllerRun.testCase("BooleanYes.testcase",
				run.step("AssertValues", "expectedValue", "{Not(false)}", "actualValue", "yes", "comparisonType", "EqualTo")));
	}

	@Test
	public void andIsFalseWhenItsLeftSideIsFalse() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// Not(true) is false, so the AND must give false however the text yes would be read, and
		// the result is checked against the string false.
		run.assertPasses(ControllerRun.testCase("And.testcase",
				run.assertEq("false", "{Not(true) AND \"yes\"}")));
	}

	@Test
	public void ifRunsTheClauseItsConditionPicks() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// flag is set to the boolean false. The then clause holds a Fail step, so the case fails
		// if that branch runs, and only the else clause sets branch.
		ITestCase testCase = ControllerRun.testCase("If.testcase",
				run.step("control.SetValues", "values", run.values("flag", "{Not(true)}")),
				ControllerRun.withClause(ControllerRun.withClause(run.step("If", "condition", "{flag}"),
						"then", run.step("control.Fail", "message", "then ran")),
						"else", run.step("control.SetValues", "values", run.values("branch", "else"))),
				run.assertEq("else", "{branch}"));
		run.assertPasses(testCase);
	}

	/**
	 * Wraps each string as a value and returns them together as one list value, the form the
	 * ForEach list parameter takes in these tests.
	 */
	private static IValue list(String... items) {
		List<IValue> values = new ArrayList<IValue>();
		for (String item : items) {
			values.add(ValueFactory.makeValue(item));
		}
		return ValueFactory.makeValueListValue(values);
	}

	@Test
	public void switchFallsThroughFromTheMatchingCaseToTheBreak() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// The switch value is b. Case b matches and runs, then control falls through into case c,
		// whose Break stops it before default, so seen goes from > to >b to >bc.
		IApiCall switchStep = run.step("Switch", "value", "b");
		for (String caseValue : new String[] { "a", "b", "c" }) {
			IApiCall setSeen = run.step("control.SetValues", "values", run.values("seen", "{seen}" + caseValue));
			// Only case c gets a Break after its Set Values, so fall-through from b stops there.
			IApiCall caseStep = "c".equals(caseValue)
					? ControllerRun.withClause(run.step("SwitchCase", "value", caseValue), "steps", setSeen,
							run.step("control.Break"))
					: ControllerRun.withClause(run.step("SwitchCase", "value", caseValue), "steps", setSeen);
			// Each pass adds another case clause to switchStep, in the order a, b, c, which the
			// fall-through relies on.
			ControllerRun.withClause(switchStep, "case", caseStep);
		}
		// The default clause would append default; the expected >bc shows it is not run.
		ControllerRun.withClause(switchStep, "default", ControllerRun.withClause(run.step("SwitchDefault"), "steps",
				run.step("control.SetValues", "values", run.values("seen", "{seen}default"))));
		run.assertPasses(ControllerRun.testCase("Switch.testcase",
				run.step("control.SetValues", "values", run.values("seen", ">")),
				switchStep,
				run.assertEq(">bc", "{seen}")));
	}

	@Test
	public void forEachSetsTheValueForEachItem() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// The substep appends the current item each time, so joined grows from > through >x and
		// >xy to >xyz.
		run.assertPasses(ControllerRun.testCase("ForEach.testcase",
				run.step("control.SetValues", "values", run.values("joined", ">")),
				ControllerRun.withClause(run.step("control.ForEach", "list", list("x", "y", "z"), "valueName", "item"),
						"substeps", run.step("control.SetValues", "values", run.values("joined", "{joined}{item}"))),
				run.assertEq(">xyz", "{joined}")));
		// One clause execution per item, numbered by iteration.
		assertEquals(TestItemExecutionStatus.SUCCEEDED, run.status(":2:3.2"));
	}

	@Test
	public void anIndexBeforeTheFirstItemGivesNoValue() throws Exception {
		// string.Split stores x and y under parts, and the case must still pass even though
		// {parts[0]} gives no value.
		ControllerRun run = new ControllerRun(null);
		// Indexes are one-based, so [0] lies before the first item.
		run.assertPasses(ControllerRun.testCase("Index.testcase",
				run.step("string.Split", "input", "x;y", "separator", ";", "resultName", "parts"),
				run.step("control.SetValues", "values", run.values("first", "{parts[0]}"))));
	}

	@Test
	public void doWhileAndWaitForLoopUntilTheirConditionEnds() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// DoWhile runs its body before testing: with n at 1, 2 and 3 it appends each, then stops
		// once 3 < 3 is false, giving >123. WaitFor tests at the start, finds done false, runs
		// once to set it true and ends. maxIterations caps it at 5, and sleepSecs 0 avoids any
		// pause.
		run.assertPasses(ControllerRun.testCase("Loops.testcase",
				run.step("control.SetValues", "values", run.values("counted", ">", "done", "{Not(true)}")),
				ControllerRun.withClause(run.step("control.DoWhile", "condition", "{n < 3}", "counterName", "n",
						"counterStart", "1"),
						"substeps", run.step("control.SetValues", "values", run.values("counted", "{counted}{n}"))),
				ControllerRun.withClause(run.step("control.WaitFor", "condition", "{done}", "testAtStart", "true",
						"maxIterations", "5", "sleepSecs", "0"),
						"substeps", run.step("control.SetValues", "values", run.values("done", "{Not(false)}"))),
				run.assertEq(">123", "{counted}")));
	}

	@Test
	public void finallyRunsAfterAFailureAndBreakEndsTheLoop() throws Exception {
		ControllerRun run = new ControllerRun(null);
		ITestCase failing = ControllerRun.testCase("Finally.testcase",
				ControllerRun.withClause(run.step("control.StepGroup", "description", "group"), "hidden",
						run.step("control.Fail", "message", "Failed on purpose")),
				run.step("control.SetValues", "values", run.values("skipped", "yes")),
				ControllerRun.withClause(run.step("control.Finally", "description", "cleanup"), "hidden",
						run.step("control.SetValues", "values", run.values("cleaned", "yes"))));
		// The Fail inside the group fails the case. The Set Values after the group is skipped, but
		// the Finally block still runs its clause.
		assertEquals(TestItemExecutionStatus.FAILED, run.run(failing));
		assertTrue(run.logged("Failed on purpose"));
		// Ids in tree order: group 1 (clause 2, Fail 3), Set Values 4, Finally 5 (clause 6, Set Values 7).
		assertEquals(TestItemExecutionStatus.FAILED, run.status("Finally.testcase:1"));
		assertTrue(run.skipped.toString(), run.skipped.get(0).endsWith("Finally.testcase:4"));
		assertEquals(TestItemExecutionStatus.SUCCEEDED, run.status("Finally.testcase:5:6:7"));

		// Break comes after the first Set Values in the substeps, so the loop ends after item x
		// and last stays x instead of becoming y.
		run.assertPasses(ControllerRun.testCase("Break.testcase",
				ControllerRun.withClause(run.step("control.ForEach", "list", list("x", "y"), "valueName", "item"),
						"substeps", run.step("control.SetValues", "values", run.values("last", "{item}")),
						run.step("control.Break")),
				run.assertEq("x", "{last}")));
	}

	@Test
	public void sleepWaitsTheGivenSeconds() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// Timed around the whole run, so this sets only a lower bound of one second, not an upper
		// limit.
		long start = System.currentTimeMillis();
		run.assertPasses(ControllerRun.testCase("Sleep.testcase", run.step("control.Sleep", "sleepSecs", "1")));
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	/**
	 * If the run hangs instead of failing, the 60 second timeout ends the test as failed rather
	 * than blocking the suite.
	 */
	@Test(timeout = 60000)
	public void aStepTheContainerCannotRunFailsInsteadOfHangingTheRun() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// 9999999999 does not fit the step's int parameter.
		assertEquals(TestItemExecutionStatus.FAILED, run.run(ControllerRun.testCase("TooLong.testcase",
				run.step("control.Sleep", "sleepSecs", "9999999999"))));
	}

	@Test
	public void aStepFailsWhenAnArgumentCannotBeSet() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// caseSensitive is given maybe, which is not a boolean value, so setting that argument
		// fails and takes the step and the case with it.
		assertEquals(TestItemExecutionStatus.FAILED, run.run(ControllerRun.testCase("BadArgument.testcase",
				run.step("AssertValues", "expectedValue", "abc", "actualValue", "abc", "caseSensitive", "maybe"))));
		assertTrue(run.log.toString(), run.logged("Failed to set a Test API Parameter value"));
	}

	@Test
	public void bddStepsRunTheirStepsAndPassFailuresUp() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// Each BDD step wraps a single hidden clause, so each uses three ids. When and Then land
		// at 4 and 7, and Then fails because greeting holds Hello.
		ITestCase testCase = ControllerRun.testCase("Bdd.testcase",
				ControllerRun.withClause(run.step("bdd.Given", "description", "a greeting"), "hidden",
						run.step("control.SetValues", "values", run.values("greeting", "Hello"))),
				ControllerRun.withClause(run.step("bdd.When", "description", "it is checked"), "hidden",
						run.assertEq("Hello", "{greeting}")),
				ControllerRun.withClause(run.step("bdd.Then", "description", "it is wrong"), "hidden",
						run.assertEq("Goodbye", "{greeting}")));
		assertEquals(TestItemExecutionStatus.FAILED, run.run(testCase));
		// Ids in tree order: Given 1, When 4, Then 7.
		assertEquals(TestItemExecutionStatus.SUCCEEDED, run.status("Bdd.testcase:4"));
		assertEquals(TestItemExecutionStatus.FAILED, run.status("Bdd.testcase:7"));
	}

	@Test
	public void aCalledTestCaseSeesTheCallArguments() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// The called case expects greeting to be Hi, a value that only the call's argument
		// supplies.
		ITestCase called = ControllerRun.testCase("Called.testcase",
				run.assertEq("Hi", "{greeting}"));
		TestCaseCallImpl call = new TestCaseCallImpl();
		// The proxy project answers getAbsoluteProjectPath with the shared project directory and
		// returns null for every other method.
		call.setTestProject((ITestProject) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITestProject.class },
				(proxy, method, args) -> "getAbsoluteProjectPath".equals(method.getName())
						? ControllerRun.projectDir().getAbsolutePath() : null));
		call.setCalledTestCase(called);
		call.addArgument(TestModelFactory.makeArgument(run.value("Hi"), "greeting"));
		run.assertPasses(ControllerRun.testCase("Caller.testcase", call));
		// The nested id path is the caller's step 1, then the called case name, then that case's
		// step 1.
		assertEquals(TestItemExecutionStatus.SUCCEEDED, run.status("Caller.testcase:1:Called.testcase:1"));
	}

	@Test
	public void aDataDrivenTestCaseRunsOnceForEachCsvRow() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// Two rows are written under the header name,team, and each row is exposed as row. Only
		// the first row, ann with team a, passes, so the case fails, with iteration .0 succeeded
		// and .1 failed.
		Files.write(new File(ControllerRun.projectDir(), "people.csv").toPath(),
				"name,team\nann,a\nbob,b\n".getBytes(StandardCharsets.UTF_8));
		ITestCase testCase = ControllerRun.testCase("People.testcase",
				run.assertEq("a", "{row.Team}"));
		ParameterValueSourceImpl source = new ParameterValueSourceImpl();
		source.setSourceUrlString("csv:people.csv");
		source.setVariableName("row");
		testCase.setParameterValueSources(Arrays.asList((IParameterValueSource) source));
		assertEquals(TestItemExecutionStatus.FAILED, run.run(testCase));
		assertEquals(TestItemExecutionStatus.SUCCEEDED, run.status("People.testcase:People.testcase.0"));
		assertEquals(TestItemExecutionStatus.FAILED, run.status("People.testcase:People.testcase.1"));
	}

	@Test
	public void theContainerLinkListensOnTheLoopbackAddress() throws Exception {
		// The socket is closed in finally, so it is released even when the loopback assertion
		// fails.
		LocalTestExecutionContainerProxy proxy = new LocalTestExecutionContainerProxy(new TestExecutionContainerDescriptorImpl(), null);
		try {
			assertTrue(String.valueOf(proxy.getSSLServerSocket().getInetAddress()),
					proxy.getSSLServerSocket().getInetAddress().isLoopbackAddress());
		} finally {
			proxy.getSSLServerSocket().close();
		}
	}

	@Test
	public void anIndexPastASingleValueGivesNoValue() throws Exception {
		// {word[2]} must resolve to the empty string for this assert to pass.
		ControllerRun run = new ControllerRun(null);
		// A single value reads as a one-item list, so [2] lies past its only item.
		run.assertPasses(ControllerRun.testCase("SingleIndex.testcase",
				run.step("control.SetValues", "values", run.values("word", "hello")),
				run.assertEq("", "{word[2]}")));
	}

	@Test
	public void aJsonSourceNamesTheFieldsOfItsFirstRow() throws Exception {
		// Uses its own temporary directory rather than the run's project directory. The single
		// row's keys name and team must come back as the result parameter names, in that order.
		final File projectDir = Files.createTempDirectory("json-source").toFile();
		Files.write(new File(projectDir, "people.json").toPath(),
				"[{\"name\":\"ann\",\"team\":\"a\"}]".getBytes(StandardCharsets.UTF_8));
		ParameterValueSourceImpl source = new ParameterValueSourceImpl();
		source.setSourceUrlString("json:people.json");
		// The context proxy answers only getTestProjectPath, which points the source at the
		// temporary directory.
		ITestExecutionContext context = (ITestExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITestExecutionContext.class },
				(proxy, method, args) -> "getTestProjectPath".equals(method.getName())
						? projectDir.getAbsolutePath() : null);
		// resolveValue returns its first argument unchanged, so the source's settings reach it
		// exactly as written.
		IValueResolutionContext resolution = (IValueResolutionContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IValueResolutionContext.class },
				(proxy, method, args) -> "resolveValue".equals(method.getName()) ? args[0] : null);
		List<String> names = new ArrayList<String>();
		for (ITestApiParameter parameter : new FileParameterValueSourceImplementation(null, context, resolution, source)
				.getResultParameters()) {
			names.add(parameter.getName());
		}
		assertEquals(Arrays.asList("name", "team"), names);
	}

	@Test
	public void aJsonWhereOnAListPathKeepsOnlyTheRowsWithAMatchingItem() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// Club a has a team with member ann and club b does not. The where query follows
		// teams.members.name through both nested lists and keeps a row when any item equals ann,
		// which leaves the one row a.
		Files.write(new File(ControllerRun.projectDir(), "clubs.json").toPath(),
				("[{\"club\":\"a\",\"teams\":[{\"members\":[{\"name\":\"bob\"}]},{\"members\":[{\"name\":\"ann\"}]}]},"
						+ "{\"club\":\"b\",\"teams\":[{\"members\":[{\"name\":\"cy\"}]}]}]").getBytes(StandardCharsets.UTF_8));
		ITestCase testCase = ControllerRun.testCase("Clubs.testcase", run.assertEq("a", "{row.club}"));
		ParameterValueSourceImpl source = new ParameterValueSourceImpl();
		source.setSourceUrlString("json:clubs.json?whereName=teams.members.name&whereComparison=EqualTo&whereValue=ann");
		source.setVariableName("row");
		testCase.setParameterValueSources(Arrays.asList((IParameterValueSource) source));
		run.assertPasses(testCase);
		assertEquals(TestItemExecutionStatus.SUCCEEDED, run.status("Clubs.testcase:Clubs.testcase.0"));
	}

	@Test
	public void aDesignStepFailsWhenItsStepsFailAndThenBreak() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// With the Continue behaviour the run goes on past the failed assert and reaches Break,
		// yet the Design Step must still end FAILED.
		ITestCase testCase = ControllerRun.testCase("DesignBreak.testcase",
				ControllerRun.withClause(run.step("control.DesignStep", "name", "Check totals", "description",
						"The totals are compared.", "expectedResult", "The totals match."), "hidden",
						run.assertEq("1", "2"),
						run.step("control.Break")));
		testCase.setFailureBehaviour(FailureBehaviour.Continue);
		assertEquals(TestItemExecutionStatus.FAILED, run.run(testCase));
		// Ids in tree order: Design Step 1 (clause 2, Assert Values 3, Break 4).
		assertEquals(TestItemExecutionStatus.FAILED, run.status("DesignBreak.testcase:1"));
	}

	@Test
	public void aStepGroupAndABddStepFailWhenTheirStepsFailAndThenBreak() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// Both containers run under Continue, so each one reaches its Break after a failed assert
		// and must still report FAILED.
		ITestCase testCase = ControllerRun.testCase("GroupBreak.testcase",
				ControllerRun.withClause(run.step("control.StepGroup", "description", "group"), "hidden",
						run.assertEq("1", "2"),
						run.step("control.Break")),
				ControllerRun.withClause(run.step("bdd.Given", "description", "a total"), "hidden",
						run.assertEq("1", "2"),
						run.step("control.Break")));
		testCase.setFailureBehaviour(FailureBehaviour.Continue);
		assertEquals(TestItemExecutionStatus.FAILED, run.run(testCase));
		// Ids in tree order: group 1 (clause 2, Assert Values 3, Break 4), Given 5 (clause 6, Assert Values 7, Break 8).
		assertEquals(TestItemExecutionStatus.FAILED, run.status("GroupBreak.testcase:1"));
		assertEquals(TestItemExecutionStatus.FAILED, run.status("GroupBreak.testcase:5"));
	}

	@Test
	public void anActualResultRunsTheStepsInsideIt() throws Exception {
		ControllerRun run = new ControllerRun(null);
		// The hidden clause sets shown, and the next assert sees it, which shows the clause's
		// steps ran.
		run.assertPasses(ControllerRun.testCase("ActualResult.testcase",
				ControllerRun.withClause(run.step("control.ActualResult", "result", "The totals are shown."), "hidden",
						run.step("control.SetValues", "values", run.values("shown", "yes"))),
				run.assertEq("yes", "{shown}")));
	}
}
