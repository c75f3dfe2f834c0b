package com.elridor.core.model.base.api;

/**
 * An object that manages parent log records
 *
 */
public interface ILogRecordParentManager {

	/**
	 * Get the seq of the parent of this log record.
	 *
	 * @return the seq of the parent.
	 */
	long getParentLogRecordSequenceNumber();

	/**
	 * When the start of a compound log record occurs, open it.
	 *
	 * @param seq   the seq number of the compound record being opened.
	 */
	void openParentLogRecord(long seq);

	/**
	 * Close a parent log record. All subsequent log records will have their parent reassigned to the next level
	 * parent.
	 *
	 * @param seq   the seq of the parent being closed.
	 */
	void closeParentLogRecord(long seq);

}
