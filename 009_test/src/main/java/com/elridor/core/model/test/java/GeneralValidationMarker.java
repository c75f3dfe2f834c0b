/*
 * Concrete validation marker that passes severity, id and message unchanged to
 * AbstractValidationMarker.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValidationMarker;

public class GeneralValidationMarker extends AbstractValidationMarker
{
	public GeneralValidationMarker(IValidationMarker.Severity severity, String id, String message)
	{
		super(severity, id, message);
	}
}
