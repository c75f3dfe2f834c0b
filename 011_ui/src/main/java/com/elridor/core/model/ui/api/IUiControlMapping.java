/*
 * Describes one mapped UI control that can be interacted with, documented and typed, and adds a
 * mutable kind, page control, facet, required and read-only flags and a default interaction.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.ITypedValue;
import com.elridor.core.model.base.api.IValueType;

public interface IUiControlMapping extends IUiComponentMapping, IUiInteractableComponent, IHasDocumentation, ITypedValue {
	/**
	 * Fixed catalogue of control kinds; getType and setType still carry the kind as a plain
	 * String.
	 */
	enum UiControlType {button, fileButton, link, checkbox, radio, select, password, text, table, repeat, pageObject, hidden, textarea, pageMessages, radioGroup, checkboxGroup, frame, sfLookup, sfMultiSelect, sfCombo, sfLayout, date, time, dateTime, rowSelectionCheckbox, formattedContent, formula, pageControl, webLink, smaxTable};
	
	String getType();
	
	void setType(String type);
	
	String getPageControl();
	
	void setPageControl(String value);

	IValueType getValueType();

	boolean isSelect();

	UiFacet getFacet();

	void setFacet(UiFacet facet);
	
	boolean isRequired();

	void setRequired(boolean required);

	boolean isReadonly();

	void setReadonly(boolean readonly);
	
	String getDefaultInteraction();
	
	void setDefaultInteraction(String interaction);
}
