package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.ui.api.UiFacet;

import java.util.List;

/**
 * Interface used for retrieval of multiple web element attributes.
 * <p>
 * Provides a mechanism to retrieve a group of common attributes in a single element lookup,
 * using the attribute name constants defined below.
 */
public interface IWebElementAttributeAccessor {
	/**
	 * These strings are the attribute names exchanged through this interface. Callers match on the
	 * string values, so changing one changes the key, not just the constant.
	 */
	public static final String VALUE = "value";
	public static final String LABEL = "label";
	public static final String MESSAGE = "message";
	public static final String DISABLED = "disabled";
	public static final String READ_ONLY = "readOnly";
	public static final String INLINE_EDITABLE = "inlineEditable";
	public static final String IN_VIEW = "inView";
	public static final String OPTIONS = "options";
	public static final String FOCUSED = "focused";
	public static final String DISPLAY_ROW_COUNT = "displayRowCount";
	public static final String TOTAL_ROW_COUNT = "totalRowCount";
	public static final String AVAILABLE_ACTIONS = "availableActions";
	
	/**
	 * Names for column-level and visibility attributes, as passed in the attributes list of
	 * getColumnAttributes.
	 */
	public static final String COLUMN_VISIBLE = "columnVisible";
	public static final String COLUMN_HEADER_TEXT = "columnHeaderText";
	public static final String VISIBLE = "visible";
	public static final String COLUMN_VALUES = "columnValues";
	
	/**
	 * The axis labels come in pairs, numbered 1 and 2, for each of the x and y axes.
	 */
	public static final String CHART_XAXIS_LABEL1 = "chartXLabel1";
	public static final String CHART_XAXIS_LABEL2 = "chartXLabel2";
	public static final String CHART_YAXIS_LABEL1 = "chartYLabel1";
	public static final String CHART_YAXIS_LABEL2 = "chartYLabel2";
	
	/**
	 * Get the values of named attributes for a UI element specified using
	 * a locator using an optional facet
	 * <p>
	 * @param locator		The UI element locator
	 * @param facet			Optional facet override
	 * @return				A named value list containing the attributes
	 */
	INamedValueListValue getAttributes(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, Object testProject, Object target, String locator, UiFacet facet);
	
	/**
	 * Get the values of a list of named attributes for a column in a table/datatable/tree.
	 * 
	 * @param target			The target component.
	 * @param locator			The locator identifying the table/datatable/tree.
	 * @param columnLocator		Locator used to identify cell(s) within a column
	 * @param facet				Optional facet override
	 * @param attributes		List of attributes to return
	 * @return					A named value list containing the column attributes
	 */
	INamedValueListValue getColumnAttributes(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, Object testProject, Object target, IUiLocatorValue locator, String columnLocator, UiFacet facet, List<String> attributes);
}
