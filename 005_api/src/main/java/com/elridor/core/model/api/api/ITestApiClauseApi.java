/*
 * Portable entry that names a permitted child API by id, together with its own occurrence bounds.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

public interface ITestApiClauseApi extends IPortable
{
	IIdentifier getApiId();

	int getMinOccurances();

	int getMaxOccurances();
}
