/*
 * Points at one API argument through a reference to the API and the argument's id.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IReference;

public interface IApiArgumentReference {

	IReference getApiReference();
	void setApiReference(IReference testApi);
	
	String getArgumentId();
	void setArgumentId(String apiArgumentId);
}
