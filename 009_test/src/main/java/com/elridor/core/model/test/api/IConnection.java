/*
 * A named, titled, documented, portable connection in a test project and an item of the connection
 * tree. It belongs to a connection class and holds a list of connection URLs that can be replaced
 * whole or changed one URL at a time.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IConnection extends IHasName, IHasTitle, IHasDocumentation, IHasTestProject, IWithPropertyChangeSupport, IPortable, IConnectionTreeItem {

	IConnectionClass getConnectionClass();
	void setConnectionClass(IConnectionClass connectionClass);

	List<IConnectionUrl> getConnectionUrls();
	void setConnectionUrls(List<IConnectionUrl> urls);

	void addConnectionUrl(IConnectionUrl url);
	void removeConnectionUrl(IConnectionUrl url);
}
