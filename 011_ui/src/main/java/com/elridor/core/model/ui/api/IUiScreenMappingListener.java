/*
 * Callback contract for changes to screen mappings and to page objects, page controls, page waits,
 * page strategies and web components. Each kind has added, removed and renamed callbacks, and
 * every kind except screen mappings also has a modified callback. Screen mappings are keyed by
 * query name and the other kinds by id; each rename callback passes both the old and the new key
 * along with the affected object.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.IWebComponent;

public interface IUiScreenMappingListener {
	void uiScreenMappingAdded(String queryName, IUiScreenMapping screenMapping);
	
	void uiScreenMappingRemoved(String queryName, IUiScreenMapping screenMapping);
	
	void uiScreenMappingRenamed(String oldQueryName, String newQueryName, IUiScreenMapping screenMapping);
	
	void uiPageObjectAdded(String id, IPageObject pageObject);
	
	/**
	 * Only page objects receive both the old and the new object here; every other modified
	 * callback passes a single object.
	 */
	void uiPageObjectModified(String id, IPageObject oldPageObject, IPageObject newPageObject);

	void uiPageObjectRemoved(String id, IPageObject pageObject);

	void uiPageObjectRenamed(String oldId, String newId, IPageObject pageObject);

	void uiPageControlAdded(String id, IPageControl pageObject);

	void uiPageControlModified(String id, IPageControl pageObject);

	void uiPageControlRemoved(String id, IPageControl pageObject);

	void uiPageControlRenamed(String oldId, String newId, IPageControl pageObject);

	void uiPageWaitAdded(String id, IPageWaitClass pageWait);

	void uiPageWaitModified(String id, IPageWaitClass pageWait);

	void uiPageWaitRemoved(String id, IPageWaitClass pageWait);

	void uiPageWaitRenamed(String oldId, String newId, IPageWaitClass pageWait);

	void uiPageStrategyAdded(String id, IPageStrategy pageStrategy);

	void uiPageStrategyModified(String id, IPageStrategy pageStrategy);

	void uiPageStrategyRemoved(String id, IPageStrategy pageStrategy);

	void uiPageStrategyRenamed(String oldId, String newId, IPageStrategy pageStrategy);

	void uiWebComponentAdded(String id, IWebComponent webComponent);

	void uiWebComponentModified(String id, IWebComponent webComponent);

	void uiWebComponentRemoved(String id, IWebComponent webComponent);

	void uiWebComponentRenamed(String oldId, String newId, IWebComponent webComponent);
}
