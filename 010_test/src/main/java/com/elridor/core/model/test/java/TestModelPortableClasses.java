/*
 * Builds the table that registers each serializable test-model class with a numeric id and a text
 * tag, using the factory from PortableSerializerFactory.getInstance(). Ids are handed out in array
 * order from START_CLASS_ID, so an entry's id depends on its position: inserting or moving an
 * entry changes the id of every entry after it. Once the table is built, the counter is checked
 * against END_CLASS_ID_EXCLUSIVE, and the method throws instead of returning a table that runs
 * past that bound.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.properties.java.ProvarPropertyValueImpl;
import com.elridor.core.model.test.api.BrowserConfigurationImpl;
import com.elridor.core.model.test.api.BrowserConfigurationValueImpl;
import com.elridor.core.model.test.api.IBrowserConfigurationValue;
import com.elridor.core.model.test.api.TestCycleImpl;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureImpl;
import com.elridor.core.model.test.java.testplan.TestPlanFolderImpl;
import com.elridor.core.model.test.java.testplan.TestPlanInstanceImpl;
import com.elridor.core.model.test.java.testplan.TestPlanItemImpl;
import com.elridor.core.model.test.java.testplan.TestPlanSettingImpl;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

public class TestModelPortableClasses {

    /**
     * With the exclusive end of 189, these two bounds give this module 39 ids, 150 through 188.
     * Both are read each time getPortableClasses runs.
     */
    public static int START_CLASS_ID = 150;

    // NOTE: increment the END_CLASS_ID whenever adding new classes
    public static int END_CLASS_ID_EXCLUSIVE = 189;

    /**
     * Each call builds a new array and numbers from START_CLASS_ID again, so repeated calls give
     * the same ids to the same entries. The last entry's tag is read from
     * IBrowserConfigurationValue.PORTABLE_TAG; the others are literals, such as "resultAssertion",
     * which equals TestResultAssertionImpl.PORTABLE_TAG.
     */
    public static IPortableClassDetails[] getPortableClasses() {

        // Post-increment in each entry hands the current value to that entry, so the first class
        // gets 150, and after the array classId holds one past the last id used.
        int classId = START_CLASS_ID;

        // This one factory instance builds every entry's details.
        PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();

        // The 38 entries take ids 150 to 187, leaving classId at 188. One more entry brings
        // classId to 189, and the check below then throws. The tags must match each class's own
        // PORTABLE_TAG, as "resultAssertion" does.
        IPortableClassDetails[] result = {
                portableSerializerFactory.makePortableClassDetails(classId++, "testCase", TestCaseImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "caseCall", TestCaseCallImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "apiCall", ApiCallImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "clause", TestClauseImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testProject", TestProjectImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testPlugin", TestPluginImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "environment", TestEnvironmentImpl.class),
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
                portableSerializerFactory.makePortableClassDetails(classId++, "testPlan", TestPlanItemImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "planFeature", TestPlanFeatureImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "planSetting", TestPlanSettingImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "testPlanInstance", TestPlanInstanceImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "planFolder", TestPlanFolderImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "customHeader", CustomHeaderImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "provarPropertyValue", ProvarPropertyValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, IBrowserConfigurationValue.PORTABLE_TAG, BrowserConfigurationValueImpl.class),
        };

        // NOTE: when adding a class in the list above, ensure the length limit is correct

        // Check that we haven't used too many IDs for this project/module
        if (classId > END_CLASS_ID_EXCLUSIVE) {
            // The throw happens only once classId passes 189: the current 38 entries leave it at
            // 188, a 39th entry takes id 188 and leaves it at 189, which still passes, and a 40th
            // leaves it at 190 and throws. The message reports both bounds and the entry count.
            throw new IllegalArgumentException("Too many Portable Classes defined for the Test Model.  Start Class ID: " + START_CLASS_ID
                    + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE
                    + ", classes: " + result.length);
        }

        // Entries keep array order, so index i holds the class given id START_CLASS_ID + i.
        return result;
    }
}
