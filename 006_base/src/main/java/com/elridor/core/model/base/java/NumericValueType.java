/*
 * Defines a nullable numeric value type whose accepted values are BigDecimal, configured through
 * named string constraints such as length, decimalPlaces, unsigned, showSeparator, minValue and
 * maxValue. The constructor stores those constraints, parse turns text into a BigDecimal value,
 * and both toSummaryString and appendAnnotation read the constraints back by the same literal
 * names. Renaming a constraint therefore needs the same change in each of these places.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueTypeConstraint;

import java.math.BigDecimal;

public class NumericValueType extends PrimitiveValueType
{
	public static final String PORTABLE_TAG = "numericType";
	public static final String VALUE_TYPE_ID = "numeric";

	/**
	 * Names this type reports as supported; the constructor and both renderers look constraints up
	 * by these same strings.
	 */
	public static final String[] SUPPORTED_CONSTRAINTS = new String[] { "length", "decimalPlaces", "unsigned", "showSeparator", "minValue", "maxValue" };

	public NumericValueType()
	{
	}

	/**
	 * Length and decimals are always stored, while min and max are stored only when non-null;
	 * toPlainString keeps them out of exponent form, so 1E+3 is stored as "1000".
	 */
	public NumericValueType(int length, int decimals, BigDecimal minValue, BigDecimal maxValue)
	{
		addValueTypeConstraint(new ValueTypeConstraintImpl("length", Integer.toString(length)));
		addValueTypeConstraint(new ValueTypeConstraintImpl("decimalPlaces", Integer.toString(decimals)));
		if (minValue != null)
		{
			addValueTypeConstraint(new ValueTypeConstraintImpl("minValue", minValue.toPlainString()));
		}
		if (maxValue != null)
		{
			addValueTypeConstraint(new ValueTypeConstraintImpl("maxValue", maxValue.toPlainString()));
		}
	}

	@Override
	public String getName()
	{
        return VALUE_TYPE_ID;
	}

	@Override
	public String getTitle()
	{
        return "Numeric";
	}

	@Override
	public boolean isNullable()
	{
		return true;
	}

	@Override
	public Object getDefaultValue()
	{
		return null;
	}

	@Override
	public String[] getSupportedConstaints()
	{
		return SUPPORTED_CONSTRAINTS;
	}

	@Override
	public IValue parse(String input)
	{
		// Null or empty text yields null rather than a value, which agrees with isNullable
		// returning true and a null default.
		if (input == null || input.length() == 0)
		{
			return null;
		}

		try
		{
			BigDecimal bd = new BigDecimal(input);
			return ValueFactory.makeValue(bd);
		}
		catch (NumberFormatException nfe)
		{
			// Text that BigDecimal rejects, such as "1,5", is handed on to the superclass parse
			// instead of raising here.
			return super.parse(input);
		}
	}

	@Override
	public boolean accept(Object obj)
	{
		return obj instanceof BigDecimal;
	}

	@Override
	public String toSummaryString()
	{
		int length = 0;
		IValueTypeConstraint vtcLength = getValueTypeConstraint("length");
		if (vtcLength != null)
		{
			// Constraint values are strings, so a stored value that is not an integer makes
			// parseInt throw NumberFormatException.
			length = Integer.parseInt(vtcLength.getValue());
		}

		int decimals = 0;
		IValueTypeConstraint vtcDecimals = getValueTypeConstraint("decimalPlaces");
		if (vtcDecimals != null)
		{
			decimals = Integer.parseInt(vtcDecimals.getValue());
		}

		IValueTypeConstraint vtcUnsigned = getValueTypeConstraint("unsigned");
		boolean unsigned = false;
		if (vtcUnsigned != null)
		{
			unsigned = Boolean.parseBoolean(vtcUnsigned.getValue());
		}
		
		StringBuilder result = new StringBuilder(getTitle());
		result.append(" (");
		if (unsigned)
		{
			result.append('+');
		}
		// Integer digits are length minus decimals; for example, length 10, decimals 2 and
		// unsigned true give "Numeric (+8.2)", and with no constraints the result is "Numeric
		// (0.0)".
		result.append(length - decimals).append('.').append(decimals);
		result.append(')');
		return result.toString();
	}

	@Override
	public void appendAnnotation(StringBuilder toStringBuilder, String indent)
	{
		// firstVtc puts ", " only between emitted entries, so length 10 plus unsigned true renders
		// "@NumericType( length = 10, unsigned = true )".
		boolean firstVtc = true;
		IValueTypeConstraint vtc;

		toStringBuilder.append(indent).append("@NumericType( ");

		vtc = getValueTypeConstraint("length");
		if (vtc != null)
		{
			if (!firstVtc)
				toStringBuilder.append(", ");
			firstVtc = false;
			toStringBuilder.append("length = ").append(vtc.getValue());
		}

		vtc = getValueTypeConstraint("decimalPlaces");
		if (vtc != null)
		{
			if (!firstVtc)
				toStringBuilder.append(", ");
			firstVtc = false;
			toStringBuilder.append("decimalPlaces = ").append(vtc.getValue());
		}

		vtc = getValueTypeConstraint("unsigned");
		// Unsigned is written only when its value is exactly "true", and showSeparator only when
		// it is exactly "false", under the name showDecimalSeparator; minValue and maxValue are
		// not written by this method.
		if (vtc != null && "true".equals(vtc.getValue()))
		{
			if (!firstVtc)
				toStringBuilder.append(", ");
			firstVtc = false;
			toStringBuilder.append("unsigned = true");
		}

		vtc = getValueTypeConstraint("showSeparator");
		if (vtc != null && "false".equals(vtc.getValue()))
		{
			if (!firstVtc)
				toStringBuilder.append(", ");
			firstVtc = false;
			toStringBuilder.append("showDecimalSeparator = false");
		}

		toStringBuilder.append(" )");
	}
}
