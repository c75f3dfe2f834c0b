/*
 * Refers to an API by id, set as a string and read back as an identifier.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IIdentifier;

public interface IApiReference {

	IIdentifier getApiId();
	void setApiId(String apiId);
}
