package com.elridor.core.model.base.lockmanager.api;

/**
 * The <code>IChildLockManager</code> interface marks lock managers acting as
 * children of another lock manager.
 */
public interface IChildLockManager extends ILockManager {

}
