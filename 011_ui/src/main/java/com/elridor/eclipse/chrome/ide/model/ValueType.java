package com.elridor.eclipse.chrome.ide.model;

import com.elridor.core.model.base.api.IValueTypeConstraint;

import java.util.List;

/**
 * The value type of a page object field: the model value type's name and its constraints.
 */
public class ValueType {

	private final String name;
	private final List<IValueTypeConstraint> constraints;

	public ValueType(String name, List<IValueTypeConstraint> constraints) {
		this.name = name;
		this.constraints = constraints;
	}
}
