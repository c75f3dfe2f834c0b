/*
 * An identified, named file whose dirty flag can be read and set.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;

public interface ITestFile extends IHasId, IHasName {

	boolean isDirty();
	
	void setDirty(boolean dirty);
	
}
