package com.elridor.core.testapi;

/**
 * Tracks web element cache transactions. Starting a new transaction makes elements from earlier
 * transactions stale, and isCurrent checks a saved sequence against the latest one. The frame-wait
 * flag records whether a wait already ran in the current transaction.
 */
public interface IWebElementCacheManager {

	/**
	 * Returns the current cache transaction unique id.
	 * @return the current web element cache transaction unique id.
	 */
	public long getCurrentCacheTransactionSeq();

	/**
	 * Start a new web element cache transaction, which will result in all existing WebElements
	 * being treated as stale.
	 * 
	 * Note: this call should always be made by a thread that has acquired
	 * the IProvarDriver mutex so that a cache transaction cannot break
	 * the lifespan of another cache transaction.
	 * 
	 * @return the new web element cache transaction id.
	 */
	public long startCacheTransaction();
	
	/**
	 * Determine if the specified web element cache transaction is still current
	 * @return true if the transaction is still current; otherwise false.
	 */
	public boolean isCurrent(long webElementCacheTransactionSeq);
	
	/**
	 * Set the flag indicating that a wait was executed for a cache frame transaction.
	 * @param isFrameWaitExecuted True if a wait has been executed for the current cache frame transaction.
	 */
	public void setFrameWaitExecuted(boolean isFrameWaitExecuted);
	
	/**
	 * Identify if a wait has been executed for the current cache frame transaction.
	 * @return true if a wait has been executed for the current cache transaction; otherwise false.
	 */
	public boolean isFrameWaitExecuted();	
}
