/*
 * Maps a row component by extending the component mapping base with one flag,
 * excludeFromComponentPath, which is persisted as an attribute next to the superclass fields.
 * getPowField adds no field for the row itself. It returns what getChildPowFields collects from
 * the same context, so the row's children supply the fields.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiConnectionHandler;
import com.elridor.core.model.ui.api.IUiRowMapping;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.eclipse.chrome.ide.model.Field;

import java.util.List;

public class UiRowMappingImpl extends AbstractUiComponentMapping implements IUiRowMapping
{
    public static final String PORTABLE_TAG = "uiRow";
    
    //
    // Properties
    //

    private boolean excludeFromComponentPath;

    /**
     * Defaults to false, the same default passed to the serializer when reading and writing.
     */
    @Override
    public boolean isExcludeFromComponentPath(){
        return excludeFromComponentPath;
    }

    public void setExcludeFromComponentPath(boolean excludeFromComponentPath) {
        this.excludeFromComponentPath = excludeFromComponentPath;
    }

    //
    // IPortable impl
    //

    @Override
    public Object fromPortable(IPortableSerializer serializer){
        // The superclass reads first and this class's own attribute follows, in the same order
        // that toPortable writes them.
        super.fromPortable(serializer);

        excludeFromComponentPath = serializer.getBoolean(31, "excludeFromComponentPath",
                IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer){
        super.toPortable(serializer);

        serializer.put(Boolean.valueOf(excludeFromComponentPath), 31, "excludeFromComponentPath",
                IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    }

    /**
     * All arguments except pageObjectClass are passed straight to getChildPowFields, so the page
     * object class has no effect on the result here.
     */
    @Override
    public List<Field> getPowField(Object testProject, IRuntimeConfiguration runtimeConfiguration,
            IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, 
            IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentBlocks, Class<?> pageObjectClass) {
        
        return getChildPowFields(testProject, runtimeConfiguration,
                          connectionDetails,
                          runtimeConnection, 
                          uiConnectionHandler,
                          parentBlocks );
    }
     
}
