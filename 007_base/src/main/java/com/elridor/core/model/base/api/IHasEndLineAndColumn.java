/*
 * Mutable end position of an element, as a line and a column.
 */
package com.elridor.core.model.base.api;

public interface IHasEndLineAndColumn {
    int getEndLine();

    void setEndLine(int endLine);

    int getEndColumn();

    void setEndColumn(int endColumn);
}
