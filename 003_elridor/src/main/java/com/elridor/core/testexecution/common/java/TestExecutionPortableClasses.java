/*
 * Registers the test execution model classes with the portable serializer, giving each a short tag
 * and a numeric class ID. getPortableClasses hands out consecutive IDs from a reserved block,
 * numbering the classes in the order they appear in the array. After numbering, it checks that the
 * IDs did not run past the end of the block. With 33 classes listed, the IDs run from 90 to 122.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.java.AnchoredValueImpl;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

public class TestExecutionPortableClasses {
    /**
     * These bounds define the half-open ID block [90, 130). END_CLASS_ID_EXCLUSIVE is computed
     * once in the static initializer, so a later change to START_CLASS_ID would not move it.
     */
    public static int START_CLASS_ID, END_CLASS_ID_EXCLUSIVE;

    static {
        START_CLASS_ID = 90;
        // The block is forty IDs wide: 90 + 40 = 130, the first ID not available to this model.
        END_CLASS_ID_EXCLUSIVE = START_CLASS_ID + 40;
    }

    /**
     * The array is built again on each call. A class's ID depends only on its position in the
     * list, so inserting or reordering an entry changes the ID of every class after it.
     */
    public static IPortableClassDetails[] getPortableClasses() {
        // The counter is post-incremented in each entry, so the first class gets 90 and i ends one
        // past the last ID used.
        int i = START_CLASS_ID;
        PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();

        // Java evaluates array initializer elements left to right, which is what ties each class
        // to its position-based ID.
        IPortableClassDetails[] result = {
                portableSerializerFactory.makePortableClassDetails(i++, "api", TestApiImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiId", TestApiIdentifierImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiRef", TestApiReferenceImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiParam", TestApiParameterImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiParamGroup", TestApiParameterGroupImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiInvResult", TestApiInvocationResultImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiExecResult", TestApiExecutionResultImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "stackDelta", StackDeltaImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "propertyValue", PropertyValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "anchoredRef", AnchoredValueReferenceImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "anchored", AnchoredValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "portableId", PortableIdentifierImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "testExecutionContainerDescriptor", TestExecutionContainerDescriptorImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiClause", TestApiClauseImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "compoundApiParam", TestApiCompoundParameterImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiClauseApi", TestApiClauseApiImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "apiException", TestApiExceptionImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "func", TestFunctionImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "funcExecResult", TestFunctionExecutionResultImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "valueSnapshot", ValueSnapshotImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "snapshotValue", ValueSnapshotValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "pageObject", PageObjectImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "testMethod", TestMethodImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "tecMetadata", TestExecutionContainerMetadataImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "pageControl", PageControlImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "pageWaitClass", PageWaitClassImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "labelLocatorStrategy", LabelLocatorStrategyImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "dialogLocatorStrategy", DialogLocatorStrategyImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "tagLocatorStrategy", TabLocatorStrategyImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "pageSectionLocatorStrategy", PageSectionLocatorStrategyImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "webComponent", WebComponentImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "pageInteraction", InteractionImpl.class),
                portableSerializerFactory.makePortableClassDetails(i++, "pageAttribute", AttributeImpl.class)
        };
        // The check runs only after every ID has been assigned, when i is one past the last ID
        // used. Forty classes bring i to 130 and still fit; a forty-first would throw.
        if (i > END_CLASS_ID_EXCLUSIVE) {
            // result.length equals the number of classes registered, which is i minus
            // START_CLASS_ID, so the message shows how far the list overran the block.
            throw new IllegalArgumentException("Too many Portable Classes defined for Test Execution Model.  Start Class ID: " +
                    START_CLASS_ID + ", End Class ID (exclusive): " +
                    END_CLASS_ID_EXCLUSIVE + ", classes: " + result.length);
        }

        // This point is reached only when every assigned ID falls inside [START_CLASS_ID,
        // END_CLASS_ID_EXCLUSIVE).
        return result;
    }
}
