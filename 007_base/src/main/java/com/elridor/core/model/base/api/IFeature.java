/*
 * Named feature that reports the feature type it belongs to.
 */
package com.elridor.core.model.base.api;

public interface IFeature extends INamed {

	IFeatureType getFeatureType();
}
