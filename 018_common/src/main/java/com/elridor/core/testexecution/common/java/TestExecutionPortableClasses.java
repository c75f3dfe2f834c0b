/*
 * Builds the table that registers the test execution model's classes with the portable serializer,
 * giving each class a numeric id and a short tag. Ids are handed out in sequence from
 * START_CLASS_ID, in the order the entries appear. After building the array, the method checks
 * that the counter stayed below END_CLASS_ID_EXCLUSIVE. Each call builds a fresh array with new
 * details objects.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.java.AnchoredValueImpl;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

/**
 * Helper class for creating portable Class info for the Portable Serialisation support.
 */
public class TestExecutionPortableClasses {

	/**
	 * These two bounds frame the block of class ids that this method assigns. The end bound is
	 * used only by the check after the array is built.
	 */
	public static int START_CLASS_ID = 90;
	public static int END_CLASS_ID_EXCLUSIVE = 120;
	
    /**
     * Get language-specific descriptions of the Portable Classes to allow them to be serialised.
     * @return Array of Portable Classes
     */
    public static IPortableClassDetails[] getPortableClasses() {
        // classId++ hands out the current value and then advances it, so the first entry gets 90,
        // the second 91, and the descriptor, which is thirteenth, gets 102.
        int classId = START_CLASS_ID;
        PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();
        // Java evaluates array initializer elements left to right, so each entry's id depends on
        // its position. Inserting, removing or reordering a line gives every later class a
        // different id.
        IPortableClassDetails[] result = new IPortableClassDetails[] {
                // Java classes
                portableSerializerFactory.makePortableClassDetails(classId++, "api"            , TestApiImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiId"  , TestApiIdentifierImpl.class),
                
                portableSerializerFactory.makePortableClassDetails(classId++, "apiRef"   , TestApiReferenceImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiParam"   , TestApiParameterImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiParamGroup" ,TestApiParameterGroupImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiInvResult" ,TestApiInvocationResultImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiExecResult"   , TestApiExecutionResultImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "stackDelta"             , StackDeltaImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "propertyValue"          , PropertyValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "anchoredRef" , AnchoredValueReferenceImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "anchored"          , AnchoredValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "portableId"     , PortableIdentifierImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, TestExecutionContainerDescriptorImpl.PORTABLE_TAG , TestExecutionContainerDescriptorImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiClause"          , TestApiClauseImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "compoundApiParam" , TestApiCompoundParameterImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiClauseApi"     , TestApiClauseApiImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiException"     , TestApiExceptionImpl.class),

                portableSerializerFactory.makePortableClassDetails(classId++, "func"          , TestFunctionImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "funcExecResult", TestFunctionExecutionResultImpl.class),

                portableSerializerFactory.makePortableClassDetails(classId++, "valueSnapshot"          , ValueSnapshotImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "snapshotValue"     , ValueSnapshotValueImpl.class),
                
                portableSerializerFactory.makePortableClassDetails(classId++, "pageObject"      , PageObjectImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testMethod"      , TestMethodImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "tecMetadata", TestExecutionContainerMetadataImpl.class),
                
                portableSerializerFactory.makePortableClassDetails(classId++, "pageControl"     , PageControlImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "pageWaitClass"   , PageWaitClassImpl.class)
        };
        // classId now equals START_CLASS_ID plus the number of entries. With the 26 entries listed
        // it is 116, which is below 120, so nothing is thrown. The check runs only after every
        // details object has been made.
        if (classId >= END_CLASS_ID_EXCLUSIVE) {
        	// The message reports both bounds and the entry count, so the size of the overflow can
        	// be read from it.
        	throw new IllegalArgumentException("Too many Portable Classes defined for Test Execution Model.  Start Class ID: " + START_CLASS_ID + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE + ", classes: " + result.length);
        }
        return result;
    }

}
