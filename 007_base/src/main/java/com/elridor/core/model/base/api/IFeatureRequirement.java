/*
 * Requirement on exactly one feature, which getRequiredFeature returns.
 */
package com.elridor.core.model.base.api;

public interface IFeatureRequirement {
	IFeature getRequiredFeature();
}
