/*
 * Rounds a BigDecimal to a requested number of decimal places. Its own rounding-mode enum is
 * mapped by name onto java.math.RoundingMode. A missing number returns null, while missing places
 * or mode fall back to 0 and HALF_UP.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;

import java.math.BigDecimal;

@TestFunction(
        summary = "Rounds the supplied value to the requested number of decimal places.")
public class Round
{
    
    /**
     * Constant names must match java.math.RoundingMode exactly, because evaluate converts them
     * with valueOf on the name.
     */
    public static enum RoundingMode
    {
        CEILING,
        DOWN,
        FLOOR,
        HALF_DOWN,
        HALF_EVEN,
        HALF_UP,
        UP
    }
    
    @TestApiParameter(summary = "The number to be rounded.", mandatory = true)
    public BigDecimal number;
    
    @TestApiParameter(summary = "The number of decimal places that the result should be rounded to.  Defaults to 0.", mandatory = false, defaultValue = "0")
    public Integer toDecimalPlaces;
    
    @TestApiParameter(summary = "The rounding mode.  Defaults to HALF_UP which is the 'classic' way of rounding (where 1.5 rounds to 2)."
            + "<dl>"
            + "<dt>CEILING</dt><dd>Rounding mode to round towards positive infinity.</dd>"
            + "<dt>DOWN</dt><dd>Rounding mode to round towards zero.</dd>"
            + "<dt>FLOOR</dt><dd>Rounding mode to round towards negative infinity.</dd>"
            + "<dt>HALF_DOWN</dt><dd>Rounding mode to round towards 'nearest neighbor' unless both neighbors are equidistant, in which case round down.</dd>"
            + "<dt>HALF_EVEN</dt><dd>Rounding mode to round towards the 'nearest neighbor' unless both neighbors are equidistant, in which case, round towards the even neighbor.</dd>"
            + "<dt>HALF_UP (default)</dt><dd>Rounding mode to round towards 'nearest neighbor' unless both neighbors are equidistant, in which case round up.</dd>"
            + "<dt>UP</dt><dd>Rounding mode to assert that the requested operation has an exact result, hence no rounding is necessary.</dd>"
            + "</dl>", 
            defaultValue = "HALF_UP", mandatory = false)
    public RoundingMode roundingMode = RoundingMode.HALF_UP;
    
    /**
     * setScale with a negative place count rounds left of the point, so 1250 at -2 with HALF_UP
     * gives 1.3E+3.
     */
    public BigDecimal evaluate()
    {
        if(number == null)
        {
            return null;
        }

        if (toDecimalPlaces == null)
        {
            // The default is written back into the field, so it stays set for later calls on the
            // same instance.
            toDecimalPlaces = 0;
        }

        java.math.RoundingMode javaRoundingMode;
        if(roundingMode == null)
        {
            javaRoundingMode = java.math.RoundingMode.HALF_UP;
        } else
        {
            javaRoundingMode = java.math.RoundingMode.valueOf(roundingMode.name());
        }

        // 2.345 at 2 places gives 2.35 with HALF_UP but 2.34 with HALF_EVEN, since the tie goes to
        // the even neighbour.
        BigDecimal rounded = number.setScale(toDecimalPlaces, javaRoundingMode);
        return rounded;
    }
    
}
