/*
 * Gives an object an ordered list of expected exceptions, editable as a whole or one entry at a
 * time.
 */
package com.elridor.core.model.test.api;

import java.util.List;

public interface IHasExpectedExceptions {
	
	List<IExpectedException> getExpectedExceptions();

	void setExpectedExceptions(List<IExpectedException> expectedExceptions);

	void addExpectedException(IExpectedException expectedException);

	/**
	 * Unlike the container interfaces, this overload takes the index after the element.
	 */
	void addExpectedException(IExpectedException expectedException, int index);

	void removeExpectedException(IExpectedException expectedException);
	
}
