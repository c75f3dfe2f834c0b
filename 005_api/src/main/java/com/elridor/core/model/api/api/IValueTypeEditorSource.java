/*
 * Supplies the list of available value type editors.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IValueTypeEditor;

import java.util.List;

public interface IValueTypeEditorSource
{
	List<IValueTypeEditor> getAvailableValueTypeEditors();
}
