/*
 * A named, titled connection that belongs to a connection class and holds a list of connection
 * URLs. It reports changes through property change support, can be serialised, and appears as an
 * item in the connection tree.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IConnection extends IHasId, IHasName, IHasTitle, IHasDocumentation, IHasTestProject, IWithPropertyChangeSupport, IPortable,
IConnectionTreeItem {
	
	IConnectionClass getConnectionClass();
	void setConnectionClass(IConnectionClass connectionClass);
	
	List<IConnectionUrl> getConnectionUrls();
	
	void setConnectionUrls(List<IConnectionUrl> connectionUrls);
	
	void addConnectionUrl(IConnectionUrl connectionUrl);
	void removeConnectionUrl(IConnectionUrl connectionUrl);
}
