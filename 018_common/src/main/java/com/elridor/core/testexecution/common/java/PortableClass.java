/*
 * Assigns each portable type a fixed numeric id and its implementing class. The static initializer
 * builds idMap after all constants exist, so a number can be turned back into its constant.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.java.AnchoredValueImpl;
import com.elridor.core.model.base.java.PortableValueReferenceImpl;
import com.elridor.core.model.base.java.PrimitiveValueImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.testapi.annotations.TestApi;

import java.util.HashMap;
import java.util.Map;

public enum PortableClass {

    TestExecutionContext (1, TestExecutionContextImpl.class),
    TestApi (2, TestApiImpl.class),
    TestApiIdentifier (3, TestApiIdentifierImpl.class),
    /**
     * This entry maps to the TestApi annotation type rather than an implementation class.
     */
    TestApiAnnotation (4, TestApi.class),
    TestApiParameter (5, TestApiParameterImpl.class),
    TestApiParameterGroup (6, TestApiParameterGroupImpl.class),
    TestApiInvocationResult (7, TestApiInvocationResultImpl.class),
    TestApiExecutionResult (8, TestApiExecutionResultImpl.class),
    ValueDelta (9, StackDeltaImpl.class),
    NamedValue (10, PropertyValueImpl.class),
    TestApiReference (11, TestApiReferenceImpl.class),
    PortableValue (12, PrimitiveValueImpl.class),
    PortableValueReference (13, PortableValueReferenceImpl.class),
    AnchoredValueReference (14, AnchoredValueReferenceImpl.class),
    AnchoredValue (15, AnchoredValueImpl.class),
    Identifier (16, PortableIdentifierImpl.class);

    /**
     * The raw Class parameter lets any class be stored in the IPortable-bounded field without a
     * compile-time check.
     */
    private PortableClass(int id, Class implementingClass) {
        this.id = id;
        this.implementingClass = implementingClass;
    }

    public int id;
    public Class<? extends IPortable> implementingClass;

    /**
     * Keyed by id; if two constants shared an id, the later one in declaration order would replace
     * the earlier. Ids 1 to 16 are currently distinct.
     */
    public static final Map<Integer, PortableClass> idMap = new HashMap<>();

    static {
        for (PortableClass portableClass : values()) {
            idMap.put(portableClass.id, portableClass);
        }
    }

}
