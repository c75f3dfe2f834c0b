/*
 * Maps a button whose behaviour flags are constant: canInteract always answers true and
 * supportsChildComponentMappings false, so callers treat it as an interactive leaf, while its
 * three strings pass through the portable form unchanged.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.IUiButtonMapping;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * A button: a leaf mapping that can be interacted with. Value, target and default interaction are
 * stored as attributes after the fields of AbstractUiComponentMapping.
 */
public class UiButtonMappingImpl extends AbstractUiComponentMapping implements IUiButtonMapping
{
    public static final String PORTABLE_TAG = "uiButton";

    /**
     * All three start null, which is also the default passed when they are read and written.
     */
    private String value;
    private String target;
    private String defaultInteraction;

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public String getTarget()
    {
        return target;
    }

    @Override
    public void setTarget(String target)
    {
        this.target = target;
    }

    @Override
    public String getDefaultInteraction()
    {
        return defaultInteraction;
    }

    @Override
    public void setDefaultInteraction(String defaultInteraction)
    {
        this.defaultInteraction = defaultInteraction;
    }

    @Override
    public boolean canInteract()
    {
        return true;
    }

    @Override
    public boolean supportsChildComponentMappings()
    {
        return false;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer)
    {
        // Inherited fields are read before the button's own; the ids 31, 32 and 33 and their order
        // must match toPortable.
        super.fromPortable(serializer);
        // null is passed as the default, the same value the field holds in a new button and the
        // default used when writing.
        value = serializer.getString(31, "value", IPortable.FieldPlacement.AsAttribute, null);
        target = serializer.getString(32, "target", IPortable.FieldPlacement.AsAttribute, null);
        defaultInteraction = serializer.getString(33, "defaultInteraction", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer)
    {
        // Writes the inherited fields first, then the three strings in id order, mirroring
        // fromPortable.
        super.toPortable(serializer);
        serializer.put(value, 31, "value", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(target, 32, "target", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(defaultInteraction, 33, "defaultInteraction", IPortable.FieldPlacement.AsAttribute, null);
    }
}
