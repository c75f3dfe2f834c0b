package com.elridor.core.connection;

import com.elridor.core.connection.csv.CsvUrl;
import com.elridor.core.connection.excel.ExcelUrl;
import com.elridor.core.connection.json.JsonUrl;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

/**
 * Define the Serializable Classes 
 */
public class ConnectionPortableClasses {
    /** Start Class ID for Connection Model Classes */
    public static int START_CLASS_ID = 125;
    /** End Class ID (exclusive) for Connection Model Classes */
    public static int END_CLASS_ID_EXCLUSIVE = 129;

    /**
     * Get the Portable Classes for the Connection Model
     * 
     * @return the portable class details
     */
    public static IPortableClassDetails[] getPortableClasses() {
        // Ids are handed out by post-increment: excelTarget gets 125, csvTarget 126 and jsonTarget
        // 127, which leaves classId at 128 once the array is built.
        int classId = START_CLASS_ID;
        final PortableSerializerFactory factory = PortableSerializerFactory.getInstance();
        IPortableClassDetails[] result = new IPortableClassDetails[] { //
                factory.makePortableClassDetails(classId++, "excelTarget", ExcelUrl.class), //
                factory.makePortableClassDetails(classId++, "csvTarget", CsvUrl.class), //
                factory.makePortableClassDetails(classId++, "jsonTarget", JsonUrl.class) //
        };
        // The check runs after the array is built. A fourth entry would take id 128 and leave
        // classId at 129, which still fits; a fifth would throw, so END_CLASS_ID_EXCLUSIVE has to
        // grow first.
        if (classId > END_CLASS_ID_EXCLUSIVE) {
            throw new IllegalArgumentException(
                    "Too many Portable Classes defined for the Connection Model.  Start Class ID: " + START_CLASS_ID
                            + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE + ", classes: " + result.length);
        }
        return result;
    }

}
