package com.elridor.core.model.base.api;

import java.util.Map;

/**
 * Implementation interface for encapsulating connection URL data at runtime
 * 
 */
public interface IConnectionUrlImplementation extends IWithPropertyChangeSupport {

    /**
     * Set the connection data from a public string format.
     * @param publicString
     */
    void fromPublicString(String publicString);
    
    /**
     * return a String that can be safely be put into public view for persisting and display purposes.  Secure values such as password
     * should not be returned by this method.
     * @return
     */
    String toPublicString();
    
    /**
     * Similar to toPropertyMap, return only the properties that have been defined as secure.
     * @param secureProperties
     */
    void toSecureProperties(Map<String, String> secureProperties);
    
    /**
     * Counterpart of toSecureProperties: reads back only the properties defined as secure.
     */
    void fromSecureProperties(Map<String, String> secureProperties);

    /**
     * Return a Map of connection details for use by a library to create a connection.
     * @param properties
     */
    void toPropertyMap(Map<String,String> properties);
    
    /**
     * Update the connection data with a set of new values
     * @param properties
     */
    void fromPropertyMap(Map<String, String> properties);
    
    
    /**
     * Takes the property name in upper case, as the parameter name states.
     */
    String getProperty(String propertyUpperName);
    
    /**
     * List of standard values that are accepted for interoperability between the different connection types and URLs and 
     * their library drivers.
     *
     */
    public enum StandardProperties {
        /**
         * Keys are the constant names as written, such as "user" or "hostName". Renaming a
         * constant changes the key shared by every connection type and driver.
         */
        user, password, 
        hostName, port, dbName, catalogName, schemaName,  queueManager, channel, queue, topic, 
        installDir, testsDir, accessToken, refreshToken,
        expiry, folder, proxyType, proxyHost, proxyPort, proxyUser, proxyPassword, authenticationType,
        certificateType, serverType, domain,url, clientId, clientSecret, authorizeUrl, apiKey, wsdlLocation,
        accessKey, secretKey, awsRegion,
        serviceName,securityToken,
        scope,
        certLocation,
        passphrase;
    }
}
