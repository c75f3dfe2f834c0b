/*
 * Describes the "choice" value type, whose allowed values live in a "boundedValues" constraint
 * string of the form value:title|value:title, where each title is optional. The constructors build
 * that string from an enum or from value/title pairs, and getValues and accept split it back
 * apart, keeping only the part before the first colon. Two further constraints change checking:
 * "unrestricted" set to "true" lets any String through, and "multiSelection" set to "true" treats
 * the input as a semicolon-separated list. appendAnnotation renders the same data as annotation
 * source text.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValueTypeConstraint;

import java.lang.reflect.Method;

public class ChoiceValueType extends PrimitiveValueType {
	public static final String PORTABLE_TAG = "choiceType";
	public static final String[] SUPPORTED_CONSTRAINTS = new String[] { 
		"boundedValues",
		"unrestricted",
		"i18nKey",
		"multiSelection"
	};
	
	public ChoiceValueType() {
	}
	
	public ChoiceValueType(Class<?> valueClass) {
		// Requires an enum class, and the assert checks this only when assertions are enabled.
		// Each constant is written with its toString, then ":" and the String returned by a public
		// getTitle method. If looking up or calling getTitle throws, getDescription is tried the
		// same way, and if that fails too the constant stands without a title. A getTitle that
		// returns a non-String adds nothing and does not fall back to getDescription.
		assert(valueClass != null && valueClass.isEnum());
		
		StringBuilder sb = new StringBuilder();
		for (Object enumConstant : valueClass.getEnumConstants()) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(enumConstant);
			try {
				Method getTitleMethod = enumConstant.getClass().getMethod("getTitle");
				Object value = getTitleMethod.invoke(enumConstant);
				if (value instanceof String) {
					sb.append(':');
					sb.append((String) value);
				}
			} catch (Exception e) {
				// No title extraction
				try {
					Method getDescrMethod = enumConstant.getClass().getMethod("getDescription");
					Object value = getDescrMethod.invoke(enumConstant);
					if (value instanceof String) {
						sb.append(':');
						sb.append((String) value);
					}
				} catch (Exception e2) {
				
					// No description extraction
				}
			}
		}
		
		addValueTypeConstraint("boundedValues", sb.toString());
	}

	public ChoiceValueType(String[][] valuesAndDescriptions) {
		StringBuilder sb = new StringBuilder();
		// Element 0 is the value and element 1, when present, is the title; further elements are
		// ignored. For {{"a","Alpha"},{"b"}} the constraint becomes "a:Alpha|b".
		for (String[] pair : valuesAndDescriptions) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(pair[0]);
			if (pair.length > 1) {
				sb.append(':');
				sb.append(pair[1]);
			}
		}
		
		addValueTypeConstraint("boundedValues", sb.toString());
	}
	
	public String[] getValues() {
		// Returns the values without their titles, e.g. "a:Alpha|b" gives {"a","b"}, or an empty
		// array when the constraint or its value is missing.
		IValueTypeConstraint boundedValuesConstraint = getValueTypeConstraint("boundedValues");
		if (boundedValuesConstraint != null && boundedValuesConstraint.getValue() != null) {
			String[] boundedValues = boundedValuesConstraint.getValue().split("\\|");
			@SuppressWarnings("unused")
			String[] displayValues = new String[boundedValues.length];
			String[] internalValues = new String[boundedValues.length];
			for (int i = 0; i < boundedValues.length; i++) {
				String boundedValue = boundedValues[i];
				int pos = boundedValue.indexOf(':');
				if (pos < 0) {
					internalValues[i] = boundedValue;
					displayValues[i] = boundedValue;
				} else {
					internalValues[i] = boundedValue.substring(0, pos);
					displayValues[i] = boundedValue.substring(pos+1);
				}
			}
			return internalValues;
		}
		
		return new String[0];
	}
	
	@Override
	public String getName() {
		return "choice";
	}

	@Override
	public String getTitle() {
		return "Choice";
	}
	
	@Override
	public boolean isNullable() {
		return true;
	}
	
	@Override
	public Object getDefaultValue() {
		return null;
	}
	
	@Override
	public String[] getSupportedConstaints() {
		return SUPPORTED_CONSTRAINTS;
	}
	
	@Override
	public boolean accept(Object valueObj) {
		if (!(valueObj instanceof String)) {
			return false;
		}
		String valueString = (String) valueObj;
		
		IValueTypeConstraint boundedValuesConstraint = getValueTypeConstraint("boundedValues");
		// Without a boundedValues constraint nothing is accepted, even when unrestricted is set,
		// because this check comes first.
		if (boundedValuesConstraint == null) {
			return false;
		}
		
		IValueTypeConstraint unrestrictedConstraint = getValueTypeConstraint("unrestricted");
		if (unrestrictedConstraint != null && "true".equals(unrestrictedConstraint.getValue())) {
			return true;
		}
		
		boolean multiSelection = false;
		IValueTypeConstraint multiSelectionConstraint = getValueTypeConstraint("multiSelection");
		if (multiSelectionConstraint != null && "true".equals(multiSelectionConstraint.getValue())) {
			multiSelection = true;
		}
		
		String[] values;
		if (multiSelection) {
			// With bounded values "x:X|y:Y" and multi-selection on, "x;y" passes while "x;z"
			// fails, since each part must equal a value before its colon.
			values = valueString.split(";");
		} else {
			values = new String[] { valueString };
		}
		
		String[] boundedValues = boundedValuesConstraint.getValue().split("\\|");
		for (String value : values) {
			boolean matched = false;
			for (String boundedValue : boundedValues) {
				int sepPos = boundedValue.indexOf(':');
				boundedValue = sepPos < 0 ? boundedValue : boundedValue.substring(0, sepPos);
				if (boundedValue.equals(value)) {
					matched = true;
					break;
				}
			}
			
			if (!matched) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void appendAnnotation(StringBuilder toStringBuilder, String indent) {
		boolean firstVtc = true;
		toStringBuilder.append(indent).append("@ChoiceListType( ");
		
		boolean multiline = false;
		
		IValueTypeConstraint vtc = getValueTypeConstraint("unrestricted");
		// Writes bounded = true only when unrestricted is exactly "false"; firstVtc decides
		// whether a comma goes before each setting.
		if (vtc != null && "false".equals(vtc.getValue())) {
			if (!firstVtc) {
				toStringBuilder.append(", ");
			}
			firstVtc = false;
			
			toStringBuilder.append("bounded = true");
		}
		
		vtc = getValueTypeConstraint("boundedValues");
		// A missing or empty boundedValues constraint is replaced by a two-entry sample list, so
		// value is never null and the values block is always written.
		String value = vtc == null || vtc.getValue() == null || vtc.getValue().isEmpty() ? "sample-value1:Sample Title 1|sample-value2:Sample Title 2" : vtc.getValue();
		if (value != null) {
			multiline = true;
			
			if (!firstVtc) {
				toStringBuilder.append(", ");
			}
			firstVtc = false;
			
			toStringBuilder.append("values = ");
			
			String[] boundedValues = value.split("\\|");
			boolean firstBoundedValue = true;
			for (String boundedValue : boundedValues) {
				String title = null;
				int pos = boundedValue.indexOf(':');
				if (pos >= 0) {
					title = boundedValue.substring(pos+1);
					boundedValue = boundedValue.substring(0, pos);
				}
				
				// Puts each entry on its own indented line, opening the first with "{" and
				// starting later ones with a comma. A title is whatever follows the first colon,
				// so "a:b:c" gives value "a" and title "b:c".
				toStringBuilder.append('\n').append(indent);
				if (firstBoundedValue) {
					firstBoundedValue = false;
					toStringBuilder.append("      { ");
				} else {
					toStringBuilder.append("      , ");
				}
				
				toStringBuilder.append("@ChoiceListValue ( value = \"").append(boundedValue).append('"');
				if (title != null) {
					toStringBuilder.append(", title = \"").append(title).append('"');
				}
				
				toStringBuilder.append(" )");
			}
			
			toStringBuilder.append('\n').append(indent).append("      }");
		}
		
		toStringBuilder.append(" )");
	}
}
