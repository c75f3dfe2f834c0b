/*
 * Component mapping for a label; it adds no members of its own.
 */
package com.elridor.core.model.ui.api;

public interface IUiLabelMapping extends IUiComponentMapping {
}
