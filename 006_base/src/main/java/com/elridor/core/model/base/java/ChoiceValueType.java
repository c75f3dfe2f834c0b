/*
 * Describes a choice value type whose allowed entries live in one "boundedValues" constraint
 * string: each entry is a value and an optional title joined by ':', and entries are joined by
 * '|', with escaping done by BaseModelSupport. Constructors build that string from an enum's
 * constants or from a value/title array. For system enums they instead record a values-source
 * class and the enum's name, so no list is stored. getValues splits the string back into values,
 * and appendAnnotation renders it as @ChoiceListType annotation text.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValueTypeConstraint;

import java.lang.reflect.Method;
import java.util.List;

public class ChoiceValueType extends com.elridor.core.model.base.java.PrimitiveValueType {

	public static final String VALUE_TYPE_ID = "choice";
	public static final String PORTABLE_TAG = "choiceType";
	/**
	 * These are the constraint names that getSupportedConstaints reports.
	 */
	public static final String SUPPORTED_CONSTRAINTS[] = {"boundedValues", "unrestricted", "i18nKey", "multiSelection", "valuesSource", "valuesSourceDependencies" };

	public ChoiceValueType() {
	}
	
	/**
	 * Single-select ChoiceList based on an enum or enum-like class
	 * @param enumLikeClass class with public static final constants, which will be used for bounded values.
	 * @param isSystemEnum if true, an EnumChoiceListValuesSource is used to populate the boundedValues during runtime. This is
	 * needed for system enums because they may change.
	 */
	public ChoiceValueType(Class enumLikeClass, boolean isSystemEnum) {
		// The check runs only when assertions are enabled.
		assert(enumLikeClass != null && enumLikeClass.isEnum());
		
		// System enums store a source class and the enum name instead of a fixed list, so their
		// values are resolved at runtime.
		if (isSystemEnum) {
			populateSource(enumLikeClass);
		} else {
			populateBoundedValues(enumLikeClass);
		}
	}

	/**
	 * Single-select ChoiceList based on an enum or enum-like class.
	 * @param enumLikeClass class with public static final constants, which will be used for bounded values.
	 */
	public ChoiceValueType(Class enumLikeClass) {
		assert(enumLikeClass != null && enumLikeClass.isEnum());
		populateBoundedValues(enumLikeClass);
	}
	
	private void populateSource(Class enumLikeClass) {
		// valuesSource holds the EnumChoiceListValuesSource class name, and
		// valuesSourceDependencies holds the given enum's class name.
		this.addValueTypeConstraint("valuesSource", EnumChoiceListValuesSource.class.getName());
		this.addValueTypeConstraint("valuesSourceDependencies", enumLikeClass.getName());
	}
		
	private void populateBoundedValues(Class enumLikeClass) {
		// There is one entry per constant, kept in declaration order.
		String[] boundedValues = new String[enumLikeClass.getEnumConstants().length];
		int i = 0;
		for(Object enumConstant : enumLikeClass.getEnumConstants()) {
			// The value defaults to the constant's name and is replaced by getInternalValue's
			// result when that method exists and returns a String or null.
			String internalValue = ((Enum)enumConstant).name();
			try {
				// Any reflection failure, such as a missing method or an exception thrown inside
				// it, is swallowed and the name is kept.
				Method getInternalValue = enumConstant.getClass().getMethod("getInternalValue");
				Object internalValueObj = getInternalValue.invoke(enumConstant);
				if (internalValueObj == null || internalValueObj instanceof String) {
					internalValue = (String)internalValueObj;
				}
			} catch (Exception e) {
			}
			String title = null;
			// getDescription is tried only if the getTitle lookup or call throws; if neither
			// yields a String, the title stays null.
			try {
				Method getTitle = enumConstant.getClass().getMethod("getTitle");
				Object titleObj = getTitle.invoke(enumConstant);
				if (titleObj instanceof String) {
					title = (String)titleObj;
				}
			} catch (Exception e) {
				try {
					Method getDescr = enumConstant.getClass().getMethod("getDescription");
					Object descrObj = getDescr.invoke(enumConstant);
					if (descrObj instanceof String) {
						title = (String)descrObj;
					}
				} catch (Exception ee) {
				}
			}
			// For example, constant RED with title "Red" gives "RED:Red", with any ':' or '|'
			// inside the parts escaped.
			String boundedValue = BaseModelSupport.joinWithEscapes(':', new String[]{internalValue, title});
			
			boundedValues[i++] = boundedValue;
		}
		
		
		// Entries are joined with '|', for example "RED:Red|BLUE:Blue".
		String value = BaseModelSupport.joinWithEscapes('|', boundedValues);
		this.addValueTypeConstraint("boundedValues", value);
	}
	
	/**
	 * Each inner array is joined with ':' as given, so {"a","A"} becomes "a:A" and {"b"} becomes
	 * "b" with no title.
	 */
	public ChoiceValueType(String[][] boundedValuesAndTitle) {
		String[] boundedValues = new String[boundedValuesAndTitle.length];
		int i = 0;
		for(String[] fields : boundedValuesAndTitle) {
			boundedValues[i++] = BaseModelSupport.joinWithEscapes(':', fields);
		}
		String value = BaseModelSupport.joinWithEscapes('|', boundedValues);
		this.addValueTypeConstraint("boundedValues", value);
	}

	public String[] getValues() {
		IValueTypeConstraint valueTypeConstraint = getValueTypeConstraint("boundedValues");
		// A missing constraint or a null value yields an empty array.
		if (valueTypeConstraint == null || valueTypeConstraint.getValue() == null) {
			return new String[0];
		}
		List<String> pairs = BaseModelSupport.splitWithEscapes(valueTypeConstraint.getValue(), '|');
		String[] titles = new String[pairs.size()];
		String[] values = new String[pairs.size()];
		for(int i = 0 ; i < pairs.size() ; i++) {
			String pair = pairs.get(i);
			List<String> fields = BaseModelSupport.splitWithEscapes(pair, ':');
			// The first field is the value, so "a:A" yields "a".
			values[i] = fields.get(0);
			if (fields.size() > 1) {
				// desc is optional
				titles[i] = fields.get(1);
			} else {
				// just for display purposes
				titles[i] = values[i];
			}
		}
		return values; // but we also have titles
	}
	
	public String getName() {
		return VALUE_TYPE_ID;
	}
	
	public String getTitle() {
		return "Choice";
	}

	public boolean isNullable() {
		return true;
	}

	public Object getDefaultValue() {
		return null;
	}

	public String[] getSupportedConstaints() {
		return SUPPORTED_CONSTRAINTS;
	}

	public boolean accept(Object valueObj) {
		// Any String or Boolean is accepted; it is not checked against the bounded values.
		if (!(valueObj instanceof String) && !(valueObj instanceof java.lang.Boolean)) {
			return false;
		}
		return true;
	}

	public void appendAnnotation(StringBuilder toStringBuilder, String indent) {
		boolean firstVtc = true;
		toStringBuilder.append(indent).append("@ChoiceListType( ");
		boolean multiline=false;
		IValueTypeConstraint vtc = getValueTypeConstraint("unrestricted");
		// "bounded = true" is written only when the unrestricted constraint is exactly "false".
		if (vtc != null && "false".equals(vtc.getValue())) {
			if (!firstVtc) {
				toStringBuilder.append(", ");
			}
			firstVtc = false;
			toStringBuilder.append("bounded = true");
		}
		vtc = getValueTypeConstraint("boundedValues");
		// When boundedValues is absent or empty, a two-entry sample list is rendered instead, so
		// value is never null here.
		String value = vtc != null && vtc.getValue() != null && !vtc.getValue().isEmpty() ? vtc.getValue() :
			"sample-value1:Sample Title 1|sample-value2:Sample Title 2";
		if (value != null) {
			multiline=true;
			if (!firstVtc) {
				toStringBuilder.append(", ");
			}
			firstVtc = false;
			toStringBuilder.append("values = ");
			List<String> pairs = BaseModelSupport.splitWithEscapes(value, '|');
			boolean firstPair = true;
			for(String pair : pairs) {
				List<String> fields = BaseModelSupport.splitWithEscapes(pair, ':');
				pair = fields.get(0);
				String title = fields.size() > 1 ? fields.get(1) : null;
				// Each entry starts a new line at the given indent, with "{ " before the first
				// entry and ", " before the others.
				toStringBuilder.append('\n').append(indent);
				if (firstPair) {
					firstPair=false;
					toStringBuilder.append("      { ");
				} else {
					toStringBuilder.append("      , ");
				}
				// The value and title are written between quotes exactly as split, without
				// re-escaping.
				toStringBuilder.append("@ChoiceListValue ( value = \"" ).append(pair).append('"');
				if (title != null) {
					toStringBuilder.append(", title = \"" ).append(title).append('"');
				}
				toStringBuilder.append(" )");
			}
			toStringBuilder.append('\n').append(indent).append("      }");
		}
		
		
		
		toStringBuilder.append(" )");
	}


}
