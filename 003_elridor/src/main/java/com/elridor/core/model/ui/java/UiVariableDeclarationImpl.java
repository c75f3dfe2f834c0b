/*
 * Holds a named variable with a string binding and an object binding source. The name and binding
 * are written to and read from a portable form as attributes, while the binding source lives only
 * in memory.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.ui.api.IUiVariableDeclaration;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class UiVariableDeclarationImpl extends PropertyChangeBase implements IUiVariableDeclaration {

	@Override
	public String getName() {
		return name;
	}

	public void setName(String newName) {
		this.name = newName;
	}

	@Override
	public String getBinding() {
		return binding;
	}

	@Override
	public void setBinding(String newBinding) {
		this.binding = newBinding;
	}

	@Override
	public Object getBindingSource() {
		return bindingSource;
	}

	@Override
	public void setBindingSource(Object newBindingSource) {
		// bindingSource is neither written by toPortable nor read by fromPortable, so it does not
		// survive serialization.
		this.bindingSource = newBindingSource;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Overwrites name and binding from the serializer and leaves bindingSource as it was.
		name = serializer.getString(FIELD_NAME_, NAME_, FIELD_PLACEMENT_, null);
		binding  = serializer.getString(FIELD_BINDING_, BINDING_, FIELD_PLACEMENT_, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.name, FIELD_NAME_, NAME_, FIELD_PLACEMENT_, null);
		serializer.put(this.binding, FIELD_BINDING_, BINDING_, FIELD_PLACEMENT_, null);
	}

	/**
	 * Field numbers 1 and 2, with matching names, identify the two saved values, both placed as
	 * attributes.
	 */
	private static final int FIELD_NAME_ = 1;
	private static final String NAME_ = "name";
	private static final int FIELD_BINDING_ = 2;
	private static final String BINDING_ = "binding";
	private static final IPortable.FieldPlacement FIELD_PLACEMENT_ = IPortable.FieldPlacement.AsAttribute;
	private String name;
	private String binding;
	private Object bindingSource;

}
