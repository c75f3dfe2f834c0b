/*
 * Gives an object an ordered list of result assertions, editable as a whole, by append, by
 * positional insert, or by removal.
 */
package com.elridor.core.model.test.api;

import java.util.List;

public interface IHasResultAssertions {

	List<ITestResultAssertion> getResultAssertions();
	
	void setResultAssertions(List<ITestResultAssertion> resultAssertions);
	
	void addResultAssertion(ITestResultAssertion resultAssertion);

	void addResultAssertion(ITestResultAssertion resultAssertion, int index);

	void removeResultAssertion(ITestResultAssertion resultAssertion);
	
}
