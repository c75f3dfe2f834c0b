package com.elridor.core.model.base.api;

/**
 * An extension to the IFeature interface that adds support for versioning.
 */
public interface IVersionedFeature extends IFeature, IVersioned {
	
}
