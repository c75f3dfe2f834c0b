/*
 * A composite-control mapping that adds a type string and a required flag to the inherited mapping
 * state. It serializes them as attributes after the superclass's own fields, under ids 60 and 61,
 * which must stay the same in both directions. It adds no field of its own to the page-object
 * model: getPowField hands back the fields of its children directly, so they appear at this
 * mapping's level.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiCompositeControlMapping;
import com.elridor.core.model.ui.api.IUiConnectionHandler;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.eclipse.chrome.ide.model.Field;

import java.util.List;

public class UiCompositeControlMappingImpl
    extends AbstractTypedUiComponentMapping
    implements IUiCompositeControlMapping
{
    public static final String PORTABLE_TAG = "uiCompositeControl";

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public boolean isRequired()
    {
        return required;
    }

    @Override
    public void setRequired(boolean required)
    {
        this.required = required;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer)
    {
        // The superclass reads its fields first, matching the order toPortable writes them in.
        super.fromPortable(serializer);
        type = serializer.getString(60, "type", IPortable.FieldPlacement.AsAttribute, null);
        // A missing required attribute falls back to false, the same default that toPortable
        // passes when writing.
        required = serializer.getBoolean(61, "required", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer)
    {
        super.toPortable(serializer);
        serializer.put(type, 60, "type", IPortable.FieldPlacement.AsAttribute, null);
        // The primitive is boxed because put takes an object, and it is written with Boolean.FALSE
        // as its default.
        serializer.put(Boolean.valueOf(required), 61, "required", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    }

    @Override
    public List<Field> getPowField(Object project, IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentNodes, Class<?> pageObjectClass)
    {
    	// Returns the children's fields in place of a field for this control, so the composite
    	// adds no level of nesting.
    	return getChildPowFields(project, runtimeConfiguration, connectionDetails, runtimeConnection, uiConnectionHandler, parentNodes);
    }

    private String type;
    private boolean required;
}
