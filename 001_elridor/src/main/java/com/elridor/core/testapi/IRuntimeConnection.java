/*
 * Describes a named runtime connection that is handled as a managed resource, gives access to its
 * connection details, and has a parent connection that can be read and set.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IManagedResource;

public interface IRuntimeConnection extends IManagedResource {
    String getName();

    IConnectionDetails getConnectionDetails();

    IRuntimeConnection getParentConnection();

    void setParentConnection(IRuntimeConnection parentConnection);
}
