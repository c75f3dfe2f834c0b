package com.elridor.core.model.base.api;

/**
 *
 *         A clonable object can implement this interface to have its
 *         duplicates refreshed after having been cloned, e.g. if it contains
 *         a reference to some other cloned object which needs to be reaped.
 *
 */
public interface IRefreshable {
    
    /**
     * Invoked on a duplicate once cloning completes, with the value manager passed per call.
     */
    void refreshValue(IValueManager valueManager);

}
