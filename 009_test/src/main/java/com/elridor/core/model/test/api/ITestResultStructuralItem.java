/*
 * Declares one element of a result structure and exposes it as an ITestApiParameter.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.api.api.ITestApiParameter;

public interface ITestResultStructuralItem {
	ITestApiParameter getItem();
}
