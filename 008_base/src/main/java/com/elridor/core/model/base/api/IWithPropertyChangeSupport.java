package com.elridor.core.model.base.api;

import java.beans.PropertyChangeListener;

/**
 * Model objects that broadcast a PropertyChangeEvent when their properties change.
 * PropertyChangeBase holds the implementation.
 */
public interface IWithPropertyChangeSupport {
	void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

	void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);
}
