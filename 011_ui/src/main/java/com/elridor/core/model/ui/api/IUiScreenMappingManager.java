/*
 * Registry of screen mappings and of page objects, page controls, page waits, page strategies and
 * web components, with add and remove methods for change listeners. Screen mappings are fetched by
 * query name and the other kinds by id. Page objects and page controls can be registered directly,
 * and the refreshed methods take a runtime configuration, an id and a long timestamp for page
 * objects, controls, strategies and web components; page waits have neither.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.util.Collection;

public interface IUiScreenMappingManager {
	void addUiScreenMappingListener(IUiScreenMappingListener listener);
	
	void removeUiScreenMappingListener(IUiScreenMappingListener listener);
	
	Collection<IUiScreenMapping> getUiScreenMappings();
	
	IUiScreenMapping getUiScreenMapping(String queryName);
	
	/**
	 * These binding queries return string keys of entries bound to the given id, as reverse
	 * lookups.
	 */
	Collection<String> getUiScreenMappingsWithScreenBinding(String id);

	Collection<String> getPageObjectsWithModelBinding(String id);
	
	Collection<String> getPageObjectsWithScreenBinding(String id, boolean includeNullBinding);

	Collection<IPageObject> getPageObjects();
	
	IPageObject getPageObjectWithId(String id);
	
	void registerPageObject(IPageObject pageObject);
	
	void pageObjectRefreshed(IRuntimeConfiguration runtimeConfiguration, String id, long timestamp);

	Collection<IPageControl> getPageControls();

	IPageControl getPageControlWithId(String id);

	void registerPageControl(IPageControl pageControl);

	void pageControlRefreshed(IRuntimeConfiguration runtimeConfiguration, String id, long timestamp);

	Collection<IPageWaitClass> getPageWaits();

	IPageWaitClass getPageWaitWithId(String id);

	Collection<IPageStrategy> getPageStrategies();

	IPageStrategy getPageStrategyWithId(String id);

	void pageStrategyRefreshed(IRuntimeConfiguration runtimeConfiguration, String id, long timestamp);

	Collection<IWebComponent> getWebComponents();

	IWebComponent getWebComponentWithId(String id);

	void webComponentRefreshed(IRuntimeConfiguration runtimeConfiguration, String id, long timestamp);
}
