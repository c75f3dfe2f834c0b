/*
 * Declares a named, titled, serializable static value whose type is held by name, together with a
 * list of value type constraints that can be replaced whole or edited one at a time.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IValueTypeConstraint;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface ITestStatic extends IHasName, IHasTitle, IPortable {
	String getValueTypeName();

	void setValueTypeName(String valueTypeName);
	
	List<IValueTypeConstraint> getValueTypeConstraints();
	
	void setValueTypeConstraint(List<IValueTypeConstraint> value);
	
	void addValueTypeConstraint(IValueTypeConstraint value);
	
	void removeValueTypeConstraint(IValueTypeConstraint value);

}
