/*
 * Unit tests for ValueManagerImpl. testGetValueDeltas drives the manager through nested scope
 * levels and update sequence numbers, then checks which stack deltas it reports and in what order.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IStackDelta;
import com.elridor.core.model.base.api.ValueScope;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ValueManagerImplTest {

	public ValueManagerImplTest() {
	}

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void setUpClass() throws Exception {
	}

	/**
	 * @throws java.lang.Exception
	 */
	@AfterClass
	public static void tearDownClass() throws Exception {
	}

	@Before
	public void setUp() {
	}

	@After
	public void tearDown() {
	}

	@Test
	public void testOpenScopeLevel() {
	}

	@Test
	public void testCloseScopeLevel() {
	}

	@Test
	public void testGetVariable_String() throws Exception {
	}

	@Test
	public void testSetGlobalVariable_String_Object() {
	}

	@Test
	public void testSetGlobalVariable_3args() {
	}

	@Test
	public void testSetVariable_String_Object() {
	}

	@Test
	public void testSetParameter() {
	}

	@Test
	public void testSetParameterValue() {
	}

	@Test
	public void testSetChildParameter() {
	}

	@Test
	public void testSetExecutingTestExecutionContainerReference() {
	}

	@Test
	public void testSetExecutingTestApiReference() {
	}

	@Test
	public void testGetParameters() {

	}

	@Test
	public void testGetChildParameters() {
	}

	@Test
	public void testGetVariable_String_Object() {
	}

	@Test
	public void testGetVariableValue() {
	}

	@Test
	public void testGetSubstitution() {
	}

	@Test
	public void testGetSubstitutionValue() {
	}

	@Test
	public void testSetVariable_3args() {
	}

	@Test
	public void testGetValueDeltas() {
		// The constructor gets null and zero arguments; the test relies only on the scope, value
		// and sequence calls.
		ValueManagerImpl vm = new ValueManagerImpl(null, 0, 0, null);
		
		// Four levels are opened as Global, Folder, Test and Local, numbered 0 to 3, which is why
		// the next Local level is expected as level 4.
		vm.openScopeLevel(null, ValueScope.Global);
		vm.openScopeLevel(null, ValueScope.Folder);
		vm.openScopeLevel(null, ValueScope.Test);
		vm.openScopeLevel(null, ValueScope.Local);
		
		// Changes made while the sequence is 0 form the baseline and are expected to be absent
		// from getStackDeltas(0).
		vm.setCurrentUpdateSeq(0);
		vm.setGlobalVariable("GVar0", "GVar0-value");
		vm.setVariable("Var0", "Var0-value");
		vm.setGlobalSubstitution("GSub0", "GSub0-value");
		vm.setSubstitution("Sub0", "Sub0-value");
		
		vm.setCurrentUpdateSeq(1);
		
		// Opening a level under sequence 1 is itself expected as a ScopeLevel delta at level 4.
		vm.openScopeLevel(null, ValueScope.Local);
		// GSub0 was set under sequence 0, so changing it now is expected as Updated rather than
		// Created.
		vm.setGlobalSubstitution("GSub0", "GSub0-value-updated");
		vm.setGlobalVariable("GVar1", "GVar1-value");
		vm.setVariable("Var1", "Var1-value");
		vm.setGlobalSubstitution("GSub1", "GSub1-value");
		vm.setSubstitution("Sub1", "Sub1-value");
		
		// Copied into a list so entries can be read by index; the expected order puts the level 0
		// changes first and, at level 4, the scope entry before its substitution and variable.
		List<IStackDelta> stackDeltas = new java.util.ArrayList<>(vm.getStackDeltas(0));
		// Six deltas are expected: three global changes at level 0, plus the level 4 creation,
		// Sub1 and Var1.
		Assert.assertEquals(6, stackDeltas == null ? -1 : stackDeltas.size());
		assertDelta(stackDeltas.get(0), 0 /* expectedLevel */, IStackDelta.DeltaType.Created, IStackDelta.ValueType.Substitution, "GSub1", "GSub1-value" );
		assertDelta(stackDeltas.get(1), 0 /* expectedLevel */, IStackDelta.DeltaType.Updated, IStackDelta.ValueType.Substitution, "GSub0", "GSub0-value-updated" );
		assertDelta(stackDeltas.get(2), 0 /* expectedLevel */, IStackDelta.DeltaType.Created, IStackDelta.ValueType.Variable, "GVar1", "GVar1-value" );
		assertDelta(stackDeltas.get(3), 4 /* expectedLevel */, IStackDelta.DeltaType.Created, IStackDelta.ValueType.ScopeLevel, null, null );
		assertDelta(stackDeltas.get(4), 4 /* expectedLevel */, IStackDelta.DeltaType.Created, IStackDelta.ValueType.Substitution, "Sub1", "Sub1-value" );
		assertDelta(stackDeltas.get(5), 4 /* expectedLevel */, IStackDelta.DeltaType.Created, IStackDelta.ValueType.Variable, "Var1", "Var1-value" );
		
		// Sequence 2 separates the next batch, so getStackDeltas(1) should return only the level 5
		// creation and Var2.
		vm.setCurrentUpdateSeq(2);
		
		vm.openScopeLevel(null, ValueScope.Local);
		vm.setVariable("Var2", "Var2-value");
		
		stackDeltas = new java.util.ArrayList<>(vm.getStackDeltas(1));
		Assert.assertEquals(2, stackDeltas == null ? -1 : stackDeltas.size());
		assertDelta(stackDeltas.get(0), 5 /* expectedLevel */, IStackDelta.DeltaType.Created, IStackDelta.ValueType.ScopeLevel, null, null ); 
		assertDelta(stackDeltas.get(1), 5 /* expectedLevel */, IStackDelta.DeltaType.Created, IStackDelta.ValueType.Variable, "Var2", "Var2-value" ); 
		
	}
	/**
	 * Compares the level, delta type, value type and name of one delta against the expected ones.
	 */
	private void assertDelta(IStackDelta actualDelta, int expectedLevel,
							 IStackDelta.DeltaType expectedDeltaType, IStackDelta.ValueType expectedValueType, String expectedValueName, Object expectedValue) {
		Assert.assertEquals(expectedLevel, actualDelta.getLevelNumber());
		Assert.assertEquals(expectedDeltaType, actualDelta.getDeltaType());
		Assert.assertEquals(expectedValueType, actualDelta.getValueType());
		Assert.assertEquals(expectedValueName, actualDelta.getValueName());
	}

	@Test
	public void testApplyValueDeltas() {
	}

}
