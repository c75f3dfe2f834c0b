package com.elridor.core.serialization.api;

/**
 * Implemented by elements that can report where they start in their source text.
 */
public interface IHasStartLineAndColumn {
	/**
	 * The line number that the element starts on.
	 */
	public int getStartLine();
	public void setStartLine(int startLine);

	/**
	 * The column number that the element starts on.
	 */
	public int getStartColumn();
	public void setStartColumn(int startColumn);
}
