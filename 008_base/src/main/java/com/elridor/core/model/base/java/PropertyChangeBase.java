package com.elridor.core.model.base.java;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import com.elridor.core.model.base.api.IWithPropertyChangeSupport;

/**
 * PropertyChangeBase can be placed at the root of your object hierarchy so that subclasses
 * can broadcast a PropertyChangeEvent when their properties are updated.
 *
 */
@SuppressWarnings("all")
public class PropertyChangeBase implements IWithPropertyChangeSupport {

    /**
     * Transient, so registered listeners are never written out with the object.
     */
    private final transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
            this);

    private transient List<String> listeningPropertyList;

    /**
     * Checks if this object has a particular {@link PropertyChangeListener} registered.
     *
     * @param propertyChangeListener The listener to check for.
     * @return True, if the object has a listener registered. Otherwise, false.
     */
    public boolean hasPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        // The match is by identity, not equals. Listeners added for a single property come back
        // wrapped as PropertyChangeListenerProxy, so they do not match here.
        for (Object pcl : propertyChangeSupport.getPropertyChangeListeners()) {
            if (pcl == propertyChangeListener) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if this object has a particular {@link PropertyChangeListener} registered for a specific property.
     *
     * @param propertyName The name of the property to check.
     * @param propertyChangeListener The listener to check for.
     * @return True, if the object has a listener registered. Otherwise, false.
     */
    public boolean hasPropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
        // This returns only the listeners added for this name, not those added for all properties.
        for (Object pcl : propertyChangeSupport.getPropertyChangeListeners(propertyName)) {
            if (pcl == propertyChangeListener) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a property change listener to this object for all properties in this class.  When properties are changed
     * the underling property change support will fire the event to the provided listener.
     *
     * @param propertyChangeListener The listener to bind.
     */
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
    }

    /**
     * Adds a property change listener to this object for a single property in this class.  Checks to ensure
     * that the property listener isn't added twice by mistake.  If this is detected, we will print out a
     * diagnostic and a stack trace.  This is more of a safety measure since it's possible we've made a coding
     * error.
     *
     * @param propertyName The property to bind the listener too.
     * @param propertyChangeListener The listener to bind.
     */
    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener propertyChangeListener) {
        // A duplicate is only reported. It is still added, so that listener then receives each
        // event for the property twice.
        for (Object pcl : propertyChangeSupport.getPropertyChangeListeners(propertyName)) {
            if (pcl == propertyChangeListener) {
                System.out
                        .println("Duplicate propery listener detected.  Class: " + getClass().getCanonicalName() + ", prop: "
                                + propertyName + ", listener class: " + propertyChangeListener.getClass().getCanonicalName()
                                + ", listener: " + propertyChangeListener);
                (new Exception()).printStackTrace();
            }
        }

        propertyChangeSupport.addPropertyChangeListener(propertyName, propertyChangeListener);

        // The list holds each property name with a named listener once. It stays null until the
        // first named add, and a null name is never recorded.
        if (propertyName != null) {
            if (listeningPropertyList == null || !listeningPropertyList.contains(propertyName)) {
                if (listeningPropertyList == null) {
                    listeningPropertyList = new ArrayList<String>();
                }
                listeningPropertyList.add(propertyName);
            }
        }
    }

    /**
     * Removes a given property change listener from this object.
     *
     * @param propertyChangeListener The listener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
    }

    /**
     * Removes a given property change listener from a specific property in this object.
     *
     * @param propertyName The name of the property.
     * @param propertyChangeListener The listener to remove.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, propertyChangeListener);

        // hasListeners also counts listeners added for all properties. While any of those exist,
        // the name stays in the list.
        if (propertyName != null && !propertyChangeSupport.hasListeners(propertyName)) {
            if (listeningPropertyList != null) {
                listeningPropertyList.remove(propertyName);
            }
        }
    }

    /**
     * Fires a property change event.
     * @param propertyName
     * @param oldValue
     * @param newValue
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // PropertyChangeSupport sends nothing when the old and new values are equal and non-null.
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Fires an indexed property change event.
     *
     * @param propertyName
     * @param index
     * @param oldValue
     * @param newValue
     */
    protected void firePropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
        // Same equality rule as above. Listeners receive an IndexedPropertyChangeEvent that
        // carries the index.
        propertyChangeSupport.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
    }

   /**
    * Obtains the external property change listener support associated with this object.
    *
    * @return The property change listener support.
    */
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    /**
     * Returns the live list, or null if no named listener was ever added.
     */
    public List<String> getListeningPropertyList() {
        return listeningPropertyList;
    }
}
