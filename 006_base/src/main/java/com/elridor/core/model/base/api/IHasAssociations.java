package com.elridor.core.model.base.api;

import java.util.List;

/**
 * <pre>
 * Interface to uniquely identify an item that contains association entries
 * See IAssociation
 * </pre>
 *
 */

public interface IHasAssociations {

    List<IAssociation> getAssociations();
    
    /**
     * Looks up by association type, connection id and test environment name together.
     */
    IAssociation getAssociation(String refType, IIdentifier connectionId, String testEnvironmentName);
    
    void setAssociations(List<IAssociation> associations);
    
    void addAssociation(IAssociation association);
    
    /**
     * Inserts at the given position, unlike the single-argument form.
     */
    void addAssociation(int index, IAssociation association);
    
    void removeAssociation(IAssociation association);
}
