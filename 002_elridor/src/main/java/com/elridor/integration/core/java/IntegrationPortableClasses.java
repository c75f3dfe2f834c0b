package com.elridor.integration.core.java;

import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

/**
 * Registers the portable classes of the Integrations project. Their IDs come from the block that
 * starts at START_CLASS_ID and ends before END_CLASS_ID_EXCLUSIVE.
 */
public class IntegrationPortableClasses
{
    /**
     * The ID for the first portable class.
     */
    public static final int START_CLASS_ID = 1;

    /**
     * The ID for the end boundary class (exclusive).
     */
    public static final int END_CLASS_ID_EXCLUSIVE = 10;



    /**
     * Gets the portable classes for the Integrations project.
     */
    public static IPortableClassDetails[] getPortableClasses()
    {
        // Each entry takes the current classId and then increments it. With the two entries below,
        // the IDs are 1 and 2 and classId ends at 3.
        int classId = START_CLASS_ID;

        PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();
        IPortableClassDetails[] result = new IPortableClassDetails[]
        {
            /*
             * Models.
             */

            // Add new classes here: when adding additional classes, ensure to increment the classId value for the subsequent
            // class.	
            portableSerializerFactory.makePortableClassDetails(classId++, "resourceMapping", ResourceMappingImpl.class),
            portableSerializerFactory.makePortableClassDetails(classId++, "resourceState", ResourceStateImpl.class),
        };

        // Check the limit of our allocated block hasn't been exceeded.
        if (classId > END_CLASS_ID_EXCLUSIVE)
        {
            // Thrown once the next unused ID passes END_CLASS_ID_EXCLUSIVE, so entries must not
            // be added past the block.
            throw new IllegalArgumentException(
                "Too many Portable Classes defined for the Integrations project.  Start Class ID: " +
                START_CLASS_ID + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE + ", classes: " +
                result.length);
        }
        return result;
    }

}
