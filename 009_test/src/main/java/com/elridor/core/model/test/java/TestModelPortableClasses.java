/*
 * Builds the table that registers each test model class with the portable serializer, pairing each
 * class with a tag and a numeric class ID. IDs are handed out one after another from
 * START_CLASS_ID in array order. The finished array is then checked against END_CLASS_ID_EXCLUSIVE
 * so the classes stay inside their reserved block of IDs. Each call builds and returns a new
 * array.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.BrowserConfigurationImpl;
import com.elridor.core.model.test.api.TestCycleImpl;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

public class TestModelPortableClasses {
    /**
     * The 30 classes listed take IDs 150 to 179, which leaves room below 185.
     */
    static public int START_CLASS_ID = 150;
    static public int END_CLASS_ID_EXCLUSIVE = 185;  

    /*
     * Returns the IPortableClassDetails array for the test model portable classes.
     * @return IPortableClassDetails for the test model portable classes.
     */
    public static IPortableClassDetails[] getPortableClasses()
    {
        // Each classId++ in the initializer gives the current value to one entry and then advances
        // it, so an entry's ID is set by its position. testCase gets 150, caseCall gets 151 and
        // browserPlatformProperty gets 179. Inserting an entry anywhere but the end shifts the ID
        // of every later class, so new classes belong at the end.
        int classId = START_CLASS_ID;
        PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();
        // Java array initializers allow the trailing comma after the last entry, and it adds no
        // element.
        IPortableClassDetails[] result = new IPortableClassDetails[] {
                portableSerializerFactory.makePortableClassDetails(classId++, "testCase", TestCaseImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "caseCall", TestCaseCallImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiCall", ApiCallImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "clause", TestClauseImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testProject", TestProjectImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testPlugin", TestPluginImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, TestEnvironmentImpl.PORTABLE_TAG, TestEnvironmentImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "outputArgument", OutputArgumentImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "application", TestApplicationImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "applicationVersion", TestApplicationVersionImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testVariable", TestVariableImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "applicationVariable", ApplicationConfigurationVariableImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "environmentVariable", EnvironmentConfigurationVariableImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "namedValueConfigurationItem", NamedValueConfigurationItemImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "configurationItem", TestProjectConfigurationItemImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "expectedException", ExpectedExceptionImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "resultAssertion", TestResultAssertionImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "parameterValueSource", ParameterValueSourceImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "argument", ArgumentImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "connectionClass", ConnectionClassImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "connection", ConnectionImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "connectionUrl", ConnectionUrlImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testVariableValue", TestVariableValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "sla", SlaImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "browserConfiguration", BrowserConfigurationImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testCycle", TestCycleImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "browserApplication", BrowserApplicationImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "browserProvider", BrowserProviderImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "browserProviderDevice", BrowserProviderDeviceImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "browserPlatformProperty", BrowserPlatformPropertyImpl.class),

    		};
        
        // Runs after the whole array is built, when classId holds the next unused ID. With 30
        // entries that ID is 180, below 185, so nothing is thrown. The exception comes once
        // classId reaches 185, which happens with 35 or more entries.
        if (classId >= END_CLASS_ID_EXCLUSIVE) {
            throw new IllegalArgumentException("Too many Portable Classes defined for the Test Model.  Start Class ID: " + START_CLASS_ID
                + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE + ", classes: " + result.length);
        }
                
        return result;
    }
}
