/*
 * Observable holder of validation markers. hasValidationMarkers answers whether any exist without
 * fetching the list, and markers can be added or removed one at a time.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasValidationMarkers extends IWithPropertyChangeSupport {

	List<IValidationMarker> getValidationMarkers();

	boolean hasValidationMarkers();

	void setValidationMarkers(List<IValidationMarker> markers);

	void addValidationMarker(IValidationMarker marker);

	void removeValidationMarker(IValidationMarker marker);
}
