/*
 * Turns a column mapping into page-object fields: it builds one Column-type Field from the
 * mapping's path, name, label, binding and properties. Child mappings then attach their fields
 * beneath that Field. The caller gets back a list holding only the column itself.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.ui.api.IUiColumnMapping;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiConnectionHandler;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.eclipse.chrome.ide.model.Field;

import java.util.ArrayList;
import java.util.List;

public class UiColumnMappingImpl extends AbstractTypedUiComponentMapping implements IUiColumnMapping
{
	public static final String PORTABLE_TAG = "uiColumn";

	@Override
	public List<Field> getPowField(Object project, IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentNodes, Class<?> pageObjectClass)
	{
		// The path is worked out by UiMappingSupport from this mapping and its name, with null as
		// the second argument.
		String path = UiMappingSupport.getPath(this, null, getName());
		String idFromPlace = null;
		Field comp = new Field(path, Field.FieldType.Column, getName(), getLabel(), getBinding(), null, idFromPlace);
		// Properties are copied onto the Field only when the map is non-null and non-empty.
		if (!CollectionSupport.isNullOrEmpty(getProperties()))
		{
			comp.setPropertiesFromMap(getProperties());
		}
		List<Field> nodes = new ArrayList<>();

		nodes.add(comp);

		// children are attached to the column field itself
		addChildPowFields(project, runtimeConfiguration, connectionDetails, runtimeConnection, uiConnectionHandler, parentNodes, comp);

		// Child fields reach the caller only through comp, not as extra list entries.
		return nodes;
	}
}
