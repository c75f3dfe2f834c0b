/*
 * Holds connection string constants; WEBSERVICE is the connection class name that every
 * ConnectionPropertyOverride entry is matched against.
 */
package com.elridor.core.model.base.properties.api;

public class ConnectionConstants {

    public static final String WEBSERVICE = "WEBSERVICE";

    public static final String PARAM_OVERRIDEN_PROPERTIES = "overridenProperties";

    /**
     * Utility class.
     */
    private ConnectionConstants() {
        throw new IllegalStateException("Utility Constant class");
    }
}
