/*
 * Portable model of a single page control owned by a technical element. Besides identity, title,
 * documentation, parameters and test methods, it holds HTML, JavaScript, an XPath match
 * expression, and the names of accessors for a web element's value and attributes, along with a
 * UTC modification time.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasTestMethods;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

public interface IPageControl extends IHasId, IHasName, IHasTitle, IHasDocumentation, IHasParameters, IPortable, IHasTestMethods
{
	/**
	 * Tag that identifies page controls in portable form.
	 */
	static final String PORTABLE_TAG = "pageControl";

	IIdentifier getOwningTecId(); // Owning technical element 

	void setOwningTecId(IIdentifier id);

	long getLastModifiedUtc();

	void setLastModifiedUtc(long lastModifiedUtc);

	String getHtml();

	void setHtml(String html);

	String getJavascript();

	void setJavascript(String javascript);

	String getMatchXPath();

	void setMatchXPath(String matchXPath);

	String getWebElementValueAccessorName();

	void setWebElementValueAccessorName(String webElementValueAccessorName);

	String getWebElementAttributeAccessorName();

	void setWebElementAttributeAccessorName(String webElementAttributeAccessorName);
}
