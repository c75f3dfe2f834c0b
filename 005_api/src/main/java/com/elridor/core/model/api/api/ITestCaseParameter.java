/*
 * Portable parameter for test cases, declaring no members of its own.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.serialization.api.IPortable;

public interface ITestCaseParameter extends IParameter, IPortable
{
}
