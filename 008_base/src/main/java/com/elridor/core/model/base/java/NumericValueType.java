/*
 * Describes a numeric value type through named constraints held as strings: the constructor
 * records length, decimal places and optional bounds, and toSummaryString and appendAnnotation
 * read those same names back. parse turns text into a BigDecimal-backed value and hands text that
 * BigDecimal rejects to the parent's parse. accept admits only BigDecimal instances.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueTypeConstraint;

import java.math.BigDecimal;

/**
 * ValueType description for a numeric value.
 */
@SuppressWarnings( "serial" )
public class NumericValueType extends PrimitiveValueType
{
	public static final String PORTABLE_TAG = "numericType";
	public static final String VALUE_TYPE_ID = "numeric";
	/**
	 * These are the names getSupportedConstaints reports; toSummaryString and appendAnnotation
	 * look constraints up by these exact strings.
	 */
	public static final String SUPPORTED_CONSTRAINTS[] = { "length", "decimalPlaces", "unsigned", "showSeparator", "minValue", "maxValue" };

	/**
	 * Default constructor
	 */
	public NumericValueType()
	{
		super();
	}

	/**
	 * Constructor
	 * @param length The total length (number of characters).  This includes the integral and decimal precision.
	 * @param decimals The number of decimal characters
	 * @param minValue An optional minimum value constraint
	 * @param maxValue An optional maximum value constraint
	 */
	public NumericValueType( int length, int decimals, BigDecimal minValue, BigDecimal maxValue )
	{
		super();
		addValueTypeConstraint( new ValueTypeConstraintImpl( "length", Integer.toString( length ) ) );
		addValueTypeConstraint( new ValueTypeConstraintImpl( "decimalPlaces", Integer.toString( decimals ) ) );
		// toPlainString stores the bound without an exponent, so a BigDecimal of 1E+3 is recorded
		// as "1000".
		if ( minValue != null ) addValueTypeConstraint( new ValueTypeConstraintImpl( "minValue", minValue.toPlainString() ) );
		if ( maxValue != null ) addValueTypeConstraint( new ValueTypeConstraintImpl( "maxValue", maxValue.toPlainString() ) );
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
    public IValue parse( String value )
    {
    	// Null or empty text yields no value instead of reaching the BigDecimal constructor, which
    	// would throw on an empty string.
    	if ( value == null || value.length() == 0 ) return null;
    	try
    	{
    		BigDecimal bd = new BigDecimal( value );
    		return ValueFactory.makeValue( bd ); 
    	}
    	catch ( NumberFormatException e )
    	{
    		// Only NumberFormatException is caught, so text such as "12,5" gets a second chance
    		// through the parent type's parse.
    		return super.parse( value );
    	}
    }
    
    @Override
    public boolean accept( Object value )
    {
    	// this will need refined to handle primative types and other numeric types
    	return ( value instanceof BigDecimal );
    	
    }

    @Override
	public String toSummaryString()
	{
		// Missing length or decimalPlaces count as 0, and a stored value that is not an integer
		// makes Integer.parseInt throw.
		int length = 0;
    	IValueTypeConstraint vtcLength = getValueTypeConstraint( "length" );
    	if ( vtcLength != null ) length = Integer.parseInt( vtcLength.getValue() );

    	int decimals = 0;
    	IValueTypeConstraint vtcDecimals = getValueTypeConstraint( "decimalPlaces" );
    	if ( vtcDecimals != null ) decimals = Integer.parseInt( vtcDecimals.getValue() );
		
    	IValueTypeConstraint vtcUnsigned = getValueTypeConstraint( "unsigned" );
    	boolean unsigned = false;
    	if ( vtcUnsigned != null ) unsigned = Boolean.parseBoolean( vtcUnsigned.getValue() );
				
		StringBuilder result = new StringBuilder( getTitle() );
		result.append( " (" );
		if ( unsigned ) result.append( '+' );
		// Integral digits are length minus decimals: with length 10, decimals 2 and unsigned
		// "true", the result is "Numeric (+8.2)".
		result.append( length - decimals ).append( '.' ).append( decimals );
		result.append( ')' );
		return result.toString();
	}
    
    
    @Override
	public void appendAnnotation( StringBuilder toStringBuilder, String indent )
	{
		// Stays true until the first constraint is written, so ", " goes only between entries:
		// length 5 and decimalPlaces 2 give "@NumericType( length = 5, decimalPlaces = 2 )".
		boolean firstVtc = true;
		toStringBuilder.append( indent ).append( "@NumericType( " );
		IValueTypeConstraint vtc;
		vtc = getValueTypeConstraint( "length" );
		if ( vtc != null )
		{
			if ( !firstVtc ) toStringBuilder.append( ", " );
			firstVtc = false;
			toStringBuilder.append( "length = " ).append( vtc.getValue() );
		}
		vtc = getValueTypeConstraint( "decimalPlaces" );
		if ( vtc != null )
		{
			if ( !firstVtc ) toStringBuilder.append( ", " );
			firstVtc = false;
			toStringBuilder.append( "decimalPlaces = " ).append( vtc.getValue() );
		}
		vtc = getValueTypeConstraint( "unsigned" );
		// unsigned is written only for exactly "true" and showSeparator only for exactly "false",
		// so any other stored value is left out of the annotation.
		if ( vtc != null && "true".equals( vtc.getValue() ) )
		{
			if ( !firstVtc ) toStringBuilder.append( ", " );
			firstVtc = false;
			toStringBuilder.append( "unsigned = true" );
		}
		vtc = getValueTypeConstraint( "showSeparator" );
		if ( vtc != null && "false".equals( vtc.getValue() ) )
		{
			if ( !firstVtc ) toStringBuilder.append( ", " );
			firstVtc = false;
			toStringBuilder.append( "showDecimalSeparator = false" );
		}
		for ( String bound : new String[] { "minValue", "maxValue" } )
		{
			vtc = getValueTypeConstraint( bound );
			if ( vtc != null )
			{
				if ( !firstVtc ) toStringBuilder.append( ", " );
				firstVtc = false;
				// Bounds are quoted, unlike length and decimalPlaces: a minValue of 0 appears as
				// minValue = "0".
				toStringBuilder.append( bound ).append( " = \"" ).append( vtc.getValue() ).append( '"' );
			}
		}
		toStringBuilder.append( " )" );
	}
}
