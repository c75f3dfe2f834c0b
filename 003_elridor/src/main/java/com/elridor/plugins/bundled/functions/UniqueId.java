/*
 * Builds an identifier in one of four formats. For the three non-UUID formats it writes the
 * current epoch milliseconds as fixed-width digits in base 10, 26 or 36, and, when the requested
 * length leaves room, appends a random suffix in the same base. evaluate picks the generator from
 * format; each generator resolves its own default length, splits it into time and random parts,
 * then calls the matching append helper, which writes exactly the requested number of digits after
 * the builder's existing content.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;

import java.util.UUID;

@TestFunction ( summary = "Generates a unique identifier that can be used to ensure uniqueness.<br/><br/>The value is generated using the current system date (to millisecond precision) with a random suffix and then encoded in the requested format.", aliases = "com.otgsolutions.testbench.apis.bundled.functions.UniqueId" )
public class UniqueId
{
    public enum Format
    {
        ALPHA,
        ALPHANUMERIC,
        NUMERIC,
        UUID
    }


    @TestApiParameter ( summary = "The number of characters to generate.  Defaults to 12 characters which provides a good probability of uniqueness.", defaultValue = "12", mandatory = false )
    public Integer length;


    @TestApiParameter ( summary = "The format of the generated Id.<dl><dt>ALPHA</dt><dd>Contains only alphabetic characters.</dd><dt>ALPHANUMERIC (default)</dt><dd>Contains a mix of alphabetic characters and numeric digits.</dd><dt>NUMERIC</dt><dd>Contains only numeric digits.</dd><dt>UUID</dt><dd>A 36 character Universally Unique Id.</dd></dl>", defaultValue = "ALPHANUMERIC", mandatory = false )
    public Format format = Format.ALPHANUMERIC;


    public String evaluate()
    {
        if ( format == Format.UUID )
        {
            return getUuid();
        }
        else if ( format == Format.ALPHA )
        {
            return getAlpha();
        }
        else if ( format == Format.NUMERIC )
        {
            return getNumeric();
        }

        return getAlphaNumeric();
    }


    public String getUuid()
    {
        int len = ( length == null ) ? 36 : length;
        if ( len <= 0 )
        {
            len = 36;
        }
        String uuid = UUID.randomUUID().toString();
        // A length above 36 still returns the full 36-character UUID, since only longer strings
        // are cut; a shorter length keeps the leading characters, so 8 gives the first 8.
        if ( uuid.length() > len )
        {
            return uuid.substring ( 0, len );
        }

        return uuid;
    }


    public String getAlphaNumeric()
    {
        StringBuilder builder = new StringBuilder();

        int len = ( length == null ) ? 12 : length;
        if ( len <= 0 )
        {
            len = 12;
        }

        // This starting value is always replaced by the branch below.
        int randPartLength = 4;

        // The time part takes up to 8 characters, and only lengths above 8 get a random part.
        // Example: the default 12 gives an 8-character time part and a 4-character suffix, while 5
        // keeps only the lowest 5 base-36 digits of the time.
        if ( len <= 8 )
        {
            randPartLength = 0;
        }
        else
        {
            randPartLength = len - 8;
        }

        int timePartLength = len - randPartLength;

        long utc = System.currentTimeMillis();
        appendBase36 ( builder, utc, timePartLength );

        if ( randPartLength > 0 )
        {
            // Scaling Math.random by 36 to the power of the suffix length gives a value from 0 up
            // to, but not including, that power, which fits in randPartLength base-36 digits; a 0
            // becomes all '0' padding.
            long randomSuffix = ( long ) ( Math.random() * Math.pow ( 36, randPartLength ) );
            appendBase36 ( builder, randomSuffix, randPartLength );
        }

        return builder.toString();
    }


    public String getAlpha()
    {
        StringBuilder builder = new StringBuilder();

        int len = ( length == null ) ? 14 : length;
        if ( len <= 0 )
        {
            len = 14;
        }

        int randPartLength = 4;

        // Same split as the alphanumeric form but with a 9-character time part, so the default 14
        // leaves a 5-character suffix.
        if ( len <= 9 )
        {
            randPartLength = 0;
        }
        else
        {
            randPartLength = len - 9;
        }

        int timePartLength = len - randPartLength;

        long utc = System.currentTimeMillis();
        appendBase26 ( builder, utc, timePartLength );

        if ( randPartLength > 0 )
        {
            long randomSuffix = ( long ) ( Math.random() * Math.pow ( 26, randPartLength ) );
            appendBase26 ( builder, randomSuffix, randPartLength );
        }

        return builder.toString();
    }


    public String getNumeric()
    {
        StringBuilder builder = new StringBuilder();

        int len = ( length == null ) ? 16 : length;
        if ( len <= 0 )
        {
            len = 16;
        }

        int randPartLength = 4;

        // Here the time part is 13 digits, so the default 16 leaves a 3-digit suffix.
        if ( len <= 13 )
        {
            randPartLength = 0;
        }
        else
        {
            randPartLength = len - 13;
        }

        int timePartLength = len - randPartLength;

        long utc = System.currentTimeMillis();
        appendBase10 ( builder, utc, timePartLength );

        if ( randPartLength > 0 )
        {
            long randomSuffix = ( long ) ( Math.random() * Math.pow ( 10, randPartLength ) );
            appendBase10 ( builder, randomSuffix, randPartLength );
        }

        return builder.toString();
    }


    // Writes value as exactly length decimal digits after the builder's current content, keeping
    // the lowest digits and left-padding with '0'. Example: 12345 with length 3 gives "345", and 7
    // gives "007".
    private void appendBase10 ( StringBuilder builder, long value, int length )
    {
        int startPos = builder.length();
        while ( value > 0 )
        {
            int mod = ( int ) ( value % 10 );
            builder.insert ( startPos, ( char ) ( '0' + mod ) );
            value /= 10;
            if ( ( builder.length() - startPos ) >= length ) { break; }
        }

        if ( length > 0 )
        {
            while ( ( builder.length() - startPos ) < length )
            {
                builder.insert ( startPos, '0' );
            }
        }

        return;
    }


    // Works like appendBase10 but uses letters as digits, 'A' for 0 through 'Z' for 25, and pads
    // with 'A'. Example: 27 with length 3 gives "BB", then padding gives "ABB".
    private void appendBase26 ( StringBuilder builder, long value, int length )
    {
        int startPos = builder.length();
        while ( value > 0 )
        {
            int mod = ( int ) ( value % 26 );
            builder.insert ( startPos, ( char ) ( 'A' + mod ) );
            value /= 26;
            if ( ( builder.length() - startPos ) >= length ) { break; }
        }

        if ( length > 0 )
        {
            while ( ( builder.length() - startPos ) < length )
            {
                builder.insert ( startPos, 'A' );
            }
        }

        return;
    }


    // Works like appendBase10 in base 36, using '0' to '9' for 0 to 9 and 'A' to 'Z' for 10 to 35,
    // with '0' padding. Example: 71 with length 3 gives "1Z", then padding gives "01Z".
    private void appendBase36 ( StringBuilder builder, long value, int length )
    {
        int startPos = builder.length();
        while ( value > 0 )
        {
            int mod = ( int ) ( value % 36 );
            if ( mod < 10 )
            {
                builder.insert ( startPos, ( char ) ( '0' + mod ) );
            }
            else
            {
                builder.insert ( startPos, ( char ) ( 'A' + ( mod - 10 ) ) );
            }
            value /= 36;
            if ( ( builder.length() - startPos ) >= length ) { break; }
        }

        if ( length > 0 )
        {
            while ( ( builder.length() - startPos ) < length )
            {
                builder.insert ( startPos, '0' );
            }
        }

        return;
    }
}
