package com.elridor.core.model.base.api;

/**
 * A Feature of the runtime environment that we care about.
 */

public interface IFeature extends IHasName {

    /**
     * The classification of this feature. See the name constants on IFeatureType.
     */
    public IFeatureType getFeatureType();


}
