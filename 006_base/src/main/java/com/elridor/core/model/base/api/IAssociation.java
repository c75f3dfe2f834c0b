/*
 * Declares a portable, change-observable link to an entity, described by an association type, a
 * connection id, a test environment name and an entity key.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * <pre>
 * Interface to uniquely identify an association
 * Also see IHasAssociations
 * </pre>
 *
 */

public interface IAssociation extends IPortable, IWithPropertyChangeSupport {

    String PORTABLE_TAG = "association";
    
    /**
     * IHasAssociations.getAssociation takes the same kind of data to find an entry: a type, a
     * connection id and a test environment name.
     */
    public String getAssociationType();
    public void setAssociationType(String associationType);

    public IIdentifier getConnectionId();
    public void setConnectionId(IIdentifier connectionId);
    
    public String getTestEnvironmentName();
    public void setTestEnvironmentName(String testEnvironmentName);
    
    public String getEntityKey();
    public void setEntityKey(String entityKey);
    
    

}
