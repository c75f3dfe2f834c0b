package com.elridor.core.model.base.api;

import java.util.List;

public interface IBrowserToolingManager {

	/**
	 * These are plain string keys. Readers and writers must use the same constant.
	 */
	String PROPERTY_GRIDURL = "gridUrl";
	String PROPERTY_WEBDRIVER_SESSIONID = "webDriverSessionId";

	/**
	 * A session is identified by sessionId and subSessionId. endBrowserToolingSession takes only
	 * that pair.
	 */
	void startBrowserToolingSession(int sessionId, int subSessionId, List<INameAndValue> sessionProperties, IConnectionDetails connectionDetails, String connectionResultName, ISelectedBrowserConfiguration selectedBrowserConfiguration);

	void endBrowserToolingSession(int sessionId, int subSessionId);
}
