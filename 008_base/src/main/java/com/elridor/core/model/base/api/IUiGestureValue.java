package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * UI Gesture-related API methods.
 *
 */
public interface IUiGestureValue extends IValue, IHasUriString, IPortable {

}
