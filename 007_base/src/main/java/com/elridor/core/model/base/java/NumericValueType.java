/*
 * Describes a numeric value type whose limits are kept as string constraints: length, decimal
 * places, bounds, and sign and separator flags. It parses text into BigDecimal values and accepts
 * only BigDecimal objects. It reads the constraints back to render a short summary such as
 * "Numeric (+8.2)" and an @NumericType annotation string.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueTypeConstraint;

import java.math.BigDecimal;

/**
 * <b>Annotation:</b> @NumericType()
 */
public class NumericValueType extends PrimitiveValueType
{
    // Constants
    public static final String PORTABLE_TAG = "numericType";
    /**
     * The fixed order of this array is what getSupportedConstaints returns.
     */
    public static final String[] SUPPORTED_CONSTRAINTS = new String[] {"length", "decimalPlaces", "unsigned", "showSeparator", "minValue", "maxValue"};

    public NumericValueType( )
    {
    }

    /**
     * Length and decimal places are always added; the bounds are added only when given. They are
     * written in plain notation, so 1E+3 is stored as "1000".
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
    public String getName( )
    {
        return "numeric";
    }

    @Override
    public String getTitle( )
    {
        return "Numeric";
    }

    @Override
    public boolean isNullable( )
    {
        return true;
    }

    @Override
    public Object getDefaultValue( )
    {
        return null;
    }

    @Override
    public String[] getSupportedConstaints( )
    {
        return SUPPORTED_CONSTRAINTS;
    }

    /**
     * Empty or null text gives null, not a value. Text BigDecimal can read, such as "12.50", keeps
     * its scale. Any other text is passed to the parent type's parse.
     */
    @Override
    public IValue parse( String value )
    {
        if( value == null || value.length() == 0 )
            return null;

        try
        {
            @SuppressWarnings("null")
			BigDecimal bd = new BigDecimal( value );
            return new PrimitiveValueImpl( bd );
        }
        catch( NumberFormatException nfe )
        {
            return super.parse( value );
        }
    }

    /**
     * Only BigDecimal passes, so an Integer or a Double is rejected even if it holds a number.
     */
    @Override
    public boolean accept( Object value )
    {
        return (value instanceof BigDecimal);
    }

    /**
     * Shows digits before and after the point, with length minus decimals as the whole-number
     * digits. Example: length 10, decimalPlaces 2 and unsigned "true" give "Numeric (+8.2)". With
     * no constraints the result is "Numeric (0.0)". A non-integer length or decimalPlaces value
     * makes parseInt throw.
     */
    @Override
    public String toSummaryString( )
    {
        // Get length constraint
        int length = 0;
        IValueTypeConstraint vtcLength = getValueTypeConstraint( "length" );
        if( vtcLength != null )
        {
            length = Integer.parseInt( vtcLength.getValue() );
        }

        // Get decimalPlaces constraint
        int decimals = 0;
        IValueTypeConstraint vtcDecimals = getValueTypeConstraint( "decimalPlaces" );
        if( vtcDecimals != null )
        {
            decimals = Integer.parseInt( vtcDecimals.getValue() );
        }

        // Get unsigned constraint
        IValueTypeConstraint vtcUnsigned = getValueTypeConstraint( "unsigned" );
        boolean unsigned = false;
        if( vtcUnsigned != null )
        {
            unsigned = Boolean.parseBoolean( vtcUnsigned.getValue() );
        }

        // Format value display
        StringBuilder result = new StringBuilder( getTitle() );
        result.append( " (" );
        if( unsigned )
            result.append( '+' );
        result.append( length - decimals ).append( '.' ).append( decimals );
        result.append( ')' );

        return result.toString();
    }

    @Override
    public void appendAnnotation( StringBuilder toStringBuilder, String indent )
    {
        // Enable/disable firstVtc to control whether leading comma characters should be emitted on each value type constraint
        boolean firstVtc = true;

        // Append the annotation
        toStringBuilder.append( indent ).append( "@NumericType( " );

        IValueTypeConstraint vtc = getValueTypeConstraint( "length" );
        if( vtc != null )
        {
            if( !firstVtc )
                toStringBuilder.append( ", " );
            firstVtc = false;
            toStringBuilder.append( "length = " ).append( vtc.getValue() );
        }

        vtc = getValueTypeConstraint( "decimalPlaces" );
        if( vtc != null )
        {
            if( !firstVtc )
                toStringBuilder.append( ", " );
            firstVtc = false;
            toStringBuilder.append( "decimalPlaces = " ).append( vtc.getValue() );
        }

        vtc = getValueTypeConstraint( "unsigned" );
        // Unsigned is written only when its value is exactly "true"; any other text leaves it out.
        if( (vtc != null) && "true".equals( vtc.getValue() ) )
        {
            if( !firstVtc )
                toStringBuilder.append( ", " );
            firstVtc = false;
            toStringBuilder.append( "unsigned = true" );
        }

        vtc = getValueTypeConstraint( "showSeparator" );
        // The showSeparator constraint is written only when it is "false", and it appears under
        // the name showDecimalSeparator.
        if( (vtc != null) && "false".equals( vtc.getValue() ) )
        {
            if( !firstVtc )
                toStringBuilder.append( ", " );
            firstVtc = false;
            toStringBuilder.append( "showDecimalSeparator = false" );
        }

        for( String bound : new String[] { "minValue", "maxValue" } )
        {
            vtc = getValueTypeConstraint( bound );
            if( vtc != null )
            {
                if( !firstVtc )
                    toStringBuilder.append( ", " );
                firstVtc = false;
                // Bounds are quoted because they are kept as decimal text, unlike length and
                // decimalPlaces, which are written bare.
                toStringBuilder.append( bound ).append( " = \"" ).append( vtc.getValue() ).append( '"' );
            }
        }

        toStringBuilder.append( " )" );
    }

}
