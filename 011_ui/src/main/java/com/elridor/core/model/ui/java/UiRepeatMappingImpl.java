/*
 * Adds to the component mapping base a control-grouping flag, default true, and a lazily created
 * list of locally declared variables. The portable methods let the superclass handle its part
 * first, then read or write the flag as their only extra field.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.IUiRepeatMapping;
import com.elridor.core.model.ui.api.IUiVariableDeclaration;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

public class UiRepeatMappingImpl extends AbstractUiComponentMapping implements IUiRepeatMapping
{
    /**
     * Initialised to true to match the Boolean.TRUE default given to the serializer in both
     * portable methods.
     */
    private boolean                   controlGrouping = true;

    private List<IUiVariableDeclaration> declaredLocalVariables;

    public boolean isControlGrouping()
    {
        return this.controlGrouping;
    }

    public void setControlGrouping( boolean value )
    {
        this.controlGrouping = value;
    }

    public List<IUiVariableDeclaration> getDeclaredLocalVariables(){
		return declaredLocalVariables;
	}

	public void setDeclaredLocalVariables(List<IUiVariableDeclaration> declaredVariables) {
		this.declaredLocalVariables = declaredVariables;
	}

	/**
	 * Creates the list on first add; adding an entry that is already present appends it again.
	 */
	public void addDeclaredLocalVariable(IUiVariableDeclaration variable){
		if (declaredLocalVariables == null){
			declaredLocalVariables = new ArrayList<IUiVariableDeclaration>();
		}
		declaredLocalVariables.add(variable);
	}
	
	/**
	 * A null list makes removal a no-op; otherwise List.remove(Object) drops only the first equal
	 * entry.
	 */
	public void removeDeclaredLocalVariable(IUiVariableDeclaration variable){
		if (declaredLocalVariables == null){
			return;
		}
		declaredLocalVariables.remove(variable);
	}
	
    /**
     * The returned suffix includes its leading space.
     */
    @Override
    public String getGeneratedLabelSuffix()
    {
        return " repeat"; //$NON-NLS-1$
    }

    //
    // Portable support
    //

    @Override
    public Object fromPortable( final IPortableSerializer serializer )
    {
        // Superclass fields are read before this class's own, mirroring the write order in
        // toPortable.
        super.fromPortable(serializer);

        this.controlGrouping = serializer.getBoolean(31, "controlGrouping", //$NON-NLS-1$
                IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);

        return this;
    }

    @Override
    public void toPortable( final IPortableSerializer serializer )
    {
        super.toPortable(serializer);

        serializer.put(Boolean.valueOf(this.controlGrouping), 31, "controlGrouping", //$NON-NLS-1$
                IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
    }


	
}
