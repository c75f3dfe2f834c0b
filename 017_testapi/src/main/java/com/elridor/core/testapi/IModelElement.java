package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.ITypedValue;

/**
 * Interface providing access for a set of common properties of interface elements and actions.
 */
public interface IModelElement extends IHasName, IHasTitle, IHasDocumentation, ITypedValue {
	
	// --- ENUM

	public enum ElementType {
		/**
		 * A model element is either a field or an action.
		 */
		Field, Action
	}
	
	// --- COMMON
	
	ElementType getElementType();
	/**
	 * The element type can be changed after creation.
	 */
	void setElementType(ElementType elementType);
}
