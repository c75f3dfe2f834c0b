/*
 * Mutable start position of an element, as a line and a column.
 */
package com.elridor.core.model.base.api;

public interface IHasStartLineAndColumn {
    int getStartLine();

    void setStartLine(int startLine);

    int getStartColumn();

    void setStartColumn(int startColumn);
}
