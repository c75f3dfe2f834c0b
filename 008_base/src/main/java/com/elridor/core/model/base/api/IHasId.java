package com.elridor.core.model.base.api;

/** Identify interfaces that understand unique IDs.
 *
 */

public interface IHasId {
    /**
     * See IIdentifier: an id that stays fixed when a name changes.
     */
    IIdentifier  getId();
    void         setId(IIdentifier id);
 }
