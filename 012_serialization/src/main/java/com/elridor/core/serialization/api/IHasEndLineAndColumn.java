package com.elridor.core.serialization.api;

/**
 * Implemented by elements that can report where they end in their source text.
 */
public interface IHasEndLineAndColumn {
	/**
	 * The line number that the element ends on.
	 */
	public int getEndLine();
	public void setEndLine(int endLine);

	/**
	 * The column number that the element ends on.
	 */
	public int getEndColumn();
	public void setEndColumn(int endColumn);
}
