package com.elridor.core.model.base.api;

import java.util.List;

public interface IBrowserToolingManager {

	/**
	 * These are plain string keys. Readers and writers must use the same constant.
	 */
	String PROPERTY_GRIDURL = "gridUrl";
	String PROPERTY_WEBDRIVER_SESSIONID = "webDriverSessionId";

	/**
	 * A session is identified by projectId and executionId. endBrowserToolingSession takes only
	 * that pair.
	 */
	void startBrowserToolingSession(int projectId, int executionId, List<INameAndValue> cookies, IConnectionDetails selectedConnectionDetails, String webBrowser, ISelectedBrowserConfiguration selectedBrowserConfiguration);

	void endBrowserToolingSession(int projectId, int executionId);
}
