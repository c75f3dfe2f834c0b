/*
 * Portable clause of a test API, with a title, a position, a hide flag, occurrence bounds, and the
 * child APIs permitted inside it.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface ITestApiClause extends IHasName, IHasTitle, IPortable
{
	int getMinOccurances();

	int getMaxOccurances();

	int getPosition();

	boolean getHideClause();

	List<ITestApiClauseApi> getPermittedChildApiIds();
}
