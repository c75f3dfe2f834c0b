/*
 * Serializable wildcard marker; the comparison, match and division operations resolve to it
 * whenever either operand resolved to it.
 */
package com.elridor.core.model.base.java.resolvable;

import java.io.Serializable;

public class AnyValue implements Serializable {

	private static final long serialVersionUID = 1443642873273762929L;

	public static final AnyValue INSTANCE = new AnyValue ();

	public AnyValue () {
	}

	@Override
	public String toString() {
		return "AnyValue";
	}

}
