/*
 * Portable model of a web component owned by a technical element. It has a name, title,
 * documentation, parameters, attributes and interactions, plus an element tag, a model binding,
 * and modification and hot swap timestamps in UTC.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasAttributes;
import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasInteractions;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

public interface IWebComponent extends IHasName, IHasTitle, IHasDocumentation, IHasParameters, IHasAttributes, IHasInteractions, IPortable, IHasId
{
	/**
	 * Tag that identifies web components in portable form.
	 */
	static final String PORTABLE_TAG = "webComponent";

	String getElementTag();

	void setElementTag(String elementTag);

	String getModelBinding();

	void setModelBinding(String modelBinding);

	/**
	 * Declares getName together with a matching setName, so a component's name can be written
	 * through this interface.
	 */
	String getName();

	void setName(String name);

	IIdentifier getOwningTecId();

	void setOwningTecId(IIdentifier id);

	long getLastModifiedUtc();

	void setLastModifiedUtc(long lastModifiedUtc);

	long getLastHotSwapUtc();

	void setLastHotSwapUtc(long lastHotSwapUtc);
}
