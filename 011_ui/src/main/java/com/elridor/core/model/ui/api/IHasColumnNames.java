/*
 * Exposes a replaceable list of column names as plain strings.
 */
package com.elridor.core.model.ui.api;

import java.util.List;

public interface IHasColumnNames {
    public List<String> getColumnNames();

    public void setColumnNames(List<String> columnNames);
}
