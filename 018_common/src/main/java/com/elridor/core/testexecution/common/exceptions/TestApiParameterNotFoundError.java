/*
 * TestError subtype with no members of its own, so it has only the implicit constructor.
 */
package com.elridor.core.testexecution.common.exceptions;

import com.elridor.core.model.base.api.exceptions.TestError;

public class TestApiParameterNotFoundError extends TestError {
}
