/*
 * Counts cache transactions: startCacheTransaction advances a sequence number, isCurrent tells
 * whether a held number is still the latest, and a separate frame-wait flag is stored alongside.
 */
package com.elridor.core.testapi;

public class WebElementCacheManagerImpl  implements IWebElementCacheManager {


	private long currentCacheTransactionSeq;
	
	private boolean frameWaitExecuted;

	@Override
	public long getCurrentCacheTransactionSeq() {
		return currentCacheTransactionSeq;
	}

	@Override
	public long startCacheTransaction() {
		// Pre-increment, so the first call returns 1, and a held 0 counts as current only until a
		// transaction starts.
		return ++currentCacheTransactionSeq;
	}

	@Override
	public boolean isCurrent(long forTransactionSeq) {
		if (this.currentCacheTransactionSeq == forTransactionSeq){
			return true;
		}
		return false;
		
	}

	@Override
	public boolean isFrameWaitExecuted() {
		return frameWaitExecuted;
	}

	@Override
	public void setFrameWaitExecuted(boolean frameWaitExecuted) {
		this.frameWaitExecuted = frameWaitExecuted;		
	}


}
