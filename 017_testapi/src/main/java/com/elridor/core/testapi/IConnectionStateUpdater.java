package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionState;

/**
 * Interface providing a mechanism for updating the state and progress of connections.
 */
public interface IConnectionStateUpdater {

	/**
	 * Connection state updates that share one updateSeq belong to the same update.
	 */
	void updateConnectionState(int updateSeq, IConnectionState connectionState);
}
