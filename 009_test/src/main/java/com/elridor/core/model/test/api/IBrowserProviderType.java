package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;

import java.util.List;

/**
 * The {@link IBrowserProviderType} encapsulates information about a supported browser provider type.
 * The information includes the set of supported device platforms.
 */
public interface IBrowserProviderType extends IHasName, IHasTitle {
	/**
	 * Gets the set of supported device platform types for this {@link IBrowserProviderType}.
	 * The valid set of device platform types are represented by {@link DevicePlatform}.
	 * @return the set of supported device platform types
	 */
	List<DevicePlatform> getSupportedDevicePlatforms();
}
