/*
 * Portable model of a page object owned by a technical element. Besides identity, title,
 * documentation, test methods, parameters and URL query parameters, it records model and screen
 * bindings, URL match strings, a relative URL and query string, a window, a connection name, and
 * default entering and leaving action names. It keeps two separate UTC timestamps, one for
 * modification and one for hot swap.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasTestMethods;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IHasUrlQueryParameters;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IPageObject extends IHasId, IHasName, IHasTitle, IHasDocumentation, IHasTestMethods, IHasParameters, IHasUrlQueryParameters, IPortable
{
	/**
	 * Tag that identifies page objects in portable form.
	 */
	static final String PORTABLE_TAG = "pageObject";

	String getModelBinding();

	void setModelBinding(String modelBinding);

	String getScreenBinding();

	void setScreenBinding(String screenBinding);

	/**
	 * Strings used for matching URLs, which are replaced as a whole list through the setter rather
	 * than edited one by one.
	 */
	List<String> getUrlMatchStrings();

	void setUrlMatchStrings(List<String> urlMatchStrings);

	IIdentifier getOwningTecId();

	void setOwningTecId(IIdentifier id);

	String getDefaultOnEnteringAction();

	void setDefaultOnEnteringAction(String defaultOnEnteringAction);

	String getDefaultOnLeavingAction();

	void setDefaultOnLeavingAction(String defaultOnLeavingAction);

	String getWindow();

	void setWindow(String pageWindow);

	String getRelativeUrl();

	void setRelativeUrl(String relativeUrl);

	String getUrlQueryString();

	void setUrlQueryString(String urlQueryString);

	String getConnectionName();

	void setConnectionName(String connectionName);

	long getLastModifiedUtc();

	void setLastModifiedUtc(long lastModifiedUtc);

	/**
	 * Kept apart from the modification time so that a hot swap can be recorded on its own.
	 */
	long getLastHotSwapUtc();

	void setLastHotSwapUtc(long lastHotSwapUtc);
	
	/**
	 * If true, this is an internal declaration of a page object.
	 */
	boolean isInternal();
}
