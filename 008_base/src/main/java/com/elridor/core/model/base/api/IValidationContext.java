package com.elridor.core.model.base.api;

import java.util.List;

/**
 * Record state for validation. One of these is allocated by the parent test object and is shared 
 * by providing access to it to each child object as they are validated.
 *
 */
public interface IValidationContext {

	IExecutionContext getExecutionContext();

	/**
	 * Pair each openPath or openPathElement with closePath, passing the path it returned.
	 */
	IValuePath openPath(String segment);

	IValuePath openPathElement(String segment, int index);

	void closePath(IValuePath valuePath);

	void addValidationMarker(String segment, int index, IValidationMarker validationMarker);
	
	void addValidationMarker(IValuePath valuePath, IValidationMarker validationMarker);
	
	void addValidationMarker(IValidationMarker validationMarker);

	IValuePath getCurrentTestItemPath();

	/**
	 * Collects every validation marker together with the path it was added at.
	 */
	List<ValuePathAndValidationMarker> getTestItemPathAndValidationMarkers();

}
