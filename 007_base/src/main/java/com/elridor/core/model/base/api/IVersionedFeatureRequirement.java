package com.elridor.core.model.base.api;

/**
 * An extension to the IFeatureRequirement interface that adds an
 * IVersionRequirement, which states the minimum version of the IFeatureConfiguration
 * required to support this requirement.
 */
public interface IVersionedFeatureRequirement extends IFeatureRequirement, IVersionRequirement {
	
}
