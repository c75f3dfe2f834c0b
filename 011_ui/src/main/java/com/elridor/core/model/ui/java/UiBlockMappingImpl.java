/*
 * Maps a page section that groups other mappings: it adds three layout flags to the state
 * inherited from AbstractUiComponentMapping and carries them through the portable form. When page
 * object fields are built, it contributes no field of its own, only those of its children.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.ui.api.IUiBlockMapping;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiConnectionHandler;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.eclipse.chrome.ide.model.Field;

import java.util.List;

/**
 * A block groups the mappings of a page section. Its three flags are stored as attributes after
 * the fields of AbstractUiComponentMapping.
 */
public class UiBlockMappingImpl extends AbstractUiComponentMapping implements IUiBlockMapping
{
    public static final String PORTABLE_TAG = "uiBlock";

    /**
     * The three flags start false, the same value the portable form passes as their default.
     */
    private boolean visualGrouping;
    private boolean visibleHeading;
    private boolean emptySpaceInSection;

    @Override
    public boolean isVisualGrouping()
    {
        return visualGrouping;
    }

    @Override
    public void setVisualGrouping(boolean visualGrouping)
    {
        this.visualGrouping = visualGrouping;
    }

    @Override
    public boolean hasVisibleHeading()
    {
        return visibleHeading;
    }

    @Override
    public void setVisibleHeading(boolean visibleHeading)
    {
        this.visibleHeading = visibleHeading;
    }

    @Override
    public boolean hasEmptySpaceInSection()
    {
        return emptySpaceInSection;
    }

    @Override
    public void setEmptySpaceInSection(boolean emptySpaceInSection)
    {
        this.emptySpaceInSection = emptySpaceInSection;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer)
    {
        // The superclass reads first so the inherited fields are in place before the block's own;
        // ids 31 to 33 must stay the same here and in toPortable, or a saved block loads its flags
        // from the wrong entries.
        super.fromPortable(serializer);
        // Each flag is read with Boolean.FALSE as the default, matching the default passed when
        // writing and the value of a new block.
        visualGrouping = serializer.getBoolean(31, "visualGrouping", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        visibleHeading = serializer.getBoolean(32, "visibleHeading", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        emptySpaceInSection = serializer.getBoolean(33, "emptySpaceInSection", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer)
    {
        // Writes in the same order that fromPortable reads: inherited fields first, then the flags
        // as attributes with ids 31, 32 and 33.
        super.toPortable(serializer);
        serializer.put(Boolean.valueOf(visualGrouping), 31, "visualGrouping", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(Boolean.valueOf(visibleHeading), 32, "visibleHeading", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(Boolean.valueOf(emptySpaceInSection), 33, "emptySpaceInSection", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    }

    /**
     * A block has no field of its own: its children's fields are returned, with this block on the
     * parentBlocks stack while they are built.
     */
    @Override
    public List<Field> getPowField(Object testProject, IRuntimeConfiguration runtimeConfiguration,
            IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection,
            IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentBlocks, Class<?> pageObjectClass)
    {
        return getChildPowFields(testProject, runtimeConfiguration, connectionDetails, runtimeConnection,
                uiConnectionHandler, parentBlocks);
    }
}
