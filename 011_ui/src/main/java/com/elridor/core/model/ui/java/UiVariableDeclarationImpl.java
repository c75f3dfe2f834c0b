/*
 * Describes a variable declaration of the kind the table mapping keeps in its local variable list:
 * a name, a binding string and a binding source object, with property-change support inherited
 * from its base class. The portable methods write and read only name and binding, as attributes
 * numbered 1 and 2. bindingSource is never serialized, so on a new instance it is still null after
 * fromPortable.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.ui.api.IUiVariableDeclaration;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class UiVariableDeclarationImpl extends PropertyChangeBase implements IUiVariableDeclaration {

	private String name;
	private String binding;
	/**
	 * Held in memory only; it is not part of the serialized form.
	 */
	private Object bindingSource;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see com.elridor.core.model.ui.api.IUiVariableDeclaration#getBinding()
	 */
	@Override
	public String getBinding() {
		return binding;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.ui.api.IUiVariableDeclaration#setBinding(java.lang.String)
	 */
	@Override
	public void setBinding(String binding) {
		this.binding = binding;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.ui.api.IUiVariableDeclaration#getBindingSource()
	 */
	@Override
	public Object getBindingSource() {
		return bindingSource;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.ui.api.IUiVariableDeclaration#setBindingSource(java.lang.Object)
	 */
	@Override
	public void setBindingSource(Object bindingSource) {
		this.bindingSource = bindingSource;
	}

	public Object fromPortable(IPortableSerializer serializer) {
		// Overwrites name and binding with what the serializer holds, using null when an attribute
		// is absent. bindingSource keeps whatever value it had.
		this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		this.binding = serializer.getString(2, "binding", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		// These numbers and names must match the ones fromPortable reads.
		serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.binding, 2, "binding", IPortable.FieldPlacement.AsAttribute, null);
	}

}
