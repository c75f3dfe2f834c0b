/*
 * Portable model of a wait class owned by a technical element, with documentation, parameters and
 * a modification time, plus four read-only flags that choose when the wait applies.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

public interface IPageWaitClass extends IHasId, IHasName, IHasTitle, IHasDocumentation, IHasParameters, IPortable
{
	IIdentifier getOwningTecId();

	void setOwningTecId(IIdentifier owningTec);

	long getLastModifiedUtc();

	void setLastModifiedUtc(long modifiedTime);

	/**
	 * None of the four flags has a setter, so each implementation fixes them.
	 */
	boolean isInteractionBeforeWait();

	boolean isInteractionAfterWait();

	boolean isScreenNavigationWait();

	boolean isTableLoadWait();
}
