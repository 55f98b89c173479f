package welredex.ultralite.runtime;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/** Domain operations for columns with an underlying double or real type.  
 *
 */
public class UlRtDoubleReal
{
    /**
     * The code from assign goes to setError unconditionally, including zero.
     */
    static public void
    assign( UlSqlStmt stmt, UlValue out, UlValue in )
    {
        int error = ((UlDouble) out).assign( in );
        stmt.setError( error );        
    }


    /**
     * Assigns one column reference from another, checking the null indicator.
     *
     * <param name="stmt">The current statement.</param>
     * <param name="out">The left side of the assignment.</param>
     * <param name="in">The right side of the assignment.</param>
     * <param name="isNull">the null indicator. True if the column is null.</param>
     * <returns>the null indicator. True if the column is null.</returns>
     */
    static public boolean
    assign( UlSqlStmt stmt, UlValue out, UlValue in, boolean isNull )
    {
        // A NULL input skips the assignment and leaves out unchanged. The indicator is returned so
        // the caller carries the NULL forward.
        if (!isNull) {
            int error = ((UlDouble) out).assign( in );
            stmt.setError( error );
        }

        return isNull;
    }


    /**
     * Compare routine for double values.
     *
     * @param out The value to be compared to <b>in</b>
     * @param in The value to be compared to <b>out</b>
     *
     * @return A byte for Java comparison.
     */
    static public byte
    compare( UlValue out, UlValue in )
    {
        return ((UlDouble) out).compare((UlDouble) in);
    }
    
    /**
     * Compare routine for double values.
     * <param name="stmt">The statement that is being executed.</param>
     *
     * @param out The value to be compared to <b>in</b>
     * @param in The value to be compared to <b>out</b>
     *
     * @return A byte for Java comparison.
     */
    static public byte
    compare( UlSqlStmt stmt, UlValue out, UlValue in )
    {
        return ((UlDouble) out).compare((UlDouble) in);
    }

    
    /**
     * Compares two values.  This method should handle all NULL indicator
     * processing.
     * <param name="out">The base value for comparison.</param>
     * <param name="readNull">TRUE if out is NULL.</param>
     * <param name="in">The value to be compared to the column.</param>
     * <param name="valueNull">TRUE if in is NULL.</param>
     *
     * @return A byte for Java comparison.
     */
    static public byte
    compare( UlValue out, boolean readNull, UlValue in, boolean valueNull )
    {
        // The non-short-circuit | is harmless on two booleans. When either side is NULL the values
        // are never read, so they may hold anything.
        if (readNull | valueNull) {
            // Ignore the values if either is NULL
            return UlRtGeneric.compareNullIndicators( readNull, valueNull );
        }
        
        return ((UlDouble)out).compare((UlDouble) in);
    }


    /**
     * load the length of the underlying type.  Note that this excludes the 
     * null indicator byte, which must be accounted for at runtime
     *
     * @param value The storage to receive the length.
     */
    public static void
    lengthL( UlValue value )
    {
        ((UlInteger) value).setValue( 8 );            
    }


    /**
     * load the length of the underlying type.  Note that this excludes the 
     * null indicator byte, which must be accounted for at runtime
     *
     * @param value The storage to receive the length.
     */
    public static void
    lengthR( UlValue value )
    {
        ((UlInteger) value).setValue( 4 );        
    }


    /**
     * Find the smaller of two arguments and put it in the output argument.
     *
     * @param out The output argument
     * @param arg The other argument
     */
    public static void
    min( UlValue out, UlValue arg )
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        // Any comparison with NaN is false. A NaN arg therefore never replaces out, and a NaN
        // already in out stays there.
        if (argd._value < outd._value)
            outd._value = argd._value;
    }


    /**
     * Find the larger of two arguments and put it in the output argument.
     *
     * @param out The output argument
     * @param arg The other argument
     */
    public static void
    max( UlValue out, UlValue arg )
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        // As in min, a NaN arg never replaces out, and a NaN in out is kept.
        if (argd._value > outd._value)
            outd._value = argd._value;
    }


    /**
     * implement the STR function for doubles
     *
     * @param result The result
     * @param arg1 The number
     * @param arg2 The width and the number of decimal places
     * @param arg3 The number of decimal places
     *
     * @return TRUE on exception, FALSE otherwise
     */
    public static boolean
    str( UlValue result, UlValue arg1, UlValue arg2, UlValue arg3 )
    {
        long width = ((UlInteger) arg2)._value;

        // Width must be 1 to 128. Outside that range nothing is written and true signals the
        // error.
        if ((width >= 129) || (width <= 0)) {
            return true;
        }

        UlDouble d = (UlDouble)arg1;
        UlChar r = (UlChar)result;
        double x = d._value;
        // Precision is clamped to width below; for example, width 5 with precision 9 uses 5
        // fraction digits.
        long precision = ((UlInteger)arg3)._value;

        // Precision is a long, but it should really be an int, so reign it in.
        if(precision > width) precision = width;

        // local variables
        String strvalue = null;

        // create a formatter to handle the output
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        // Locale.US gives the '.' separator that indexOf(".") looks for below. Grouping is off, so
        // no separators count toward the width.
        formatter.setGroupingUsed(false);
        formatter.setMinimumFractionDigits((int)precision);
        formatter.setMaximumFractionDigits((int)precision);
        strvalue = formatter.format(x);

        // check the return value... there are a couple of things we need to see
        // if an anomaly is present in.

        // if formatter returns a leading 0, remove it
        if (((strvalue.charAt(0) == '0') || ((strvalue.charAt(0) == '-') && (strvalue.charAt(1) == '0'))))
        {
            // With no integer digits, 0.5 at precision 2 formats as ".50" and -0.5 as "-.50". The
            // setting stays on the formatter, so the narrower reformat below also omits the zero.
            formatter.setMaximumIntegerDigits(0);
            strvalue = formatter.format(x);
        }

        // if the number of digits in the string is less than the requested
        // width, then pad with spaces
        if((long)strvalue.length() < width)
        {
            // create the number of spaces needed
            char[] spaces = new char[(int)(width - strvalue.length())];
            // Right-justifies the number: width 6 and "1.50" give "  1.50".
            for (int i = 0; i < spaces.length; i++)
                spaces[i] = ' ';
            String lpad = new String(spaces);
            strvalue = lpad + strvalue;
        }
     
        // if the string result exceeds the width, then either fill the result
        // with asterisks or reduce the number of decimal places
        else if ((long)strvalue.length() > width)
        {
            // find where the period is
            int dotpos = strvalue.indexOf(".");

            // the number is greater than the width regardless, so return astericks
            if(dotpos == -1)
            {
                // With no fraction to drop, the digits cannot fit, so the result is width
                // asterisks. For example, width 3 and "1234" give "***".
                char[] values = new char[(int)width];
                for(int i = 0; i < width; i++)
                    values[i] = '*';
                strvalue = new String(values);
            }
            else if(dotpos >= width)
            {
                // The same applies when the integer part alone fills the width, e.g. width 3 and
                // "123.4".
                char[] values = new char[(int)width];
                for(int i = 0; i < width; i++)
                    values[i] = '*';
                strvalue = new String(values);
            }
            else
            {
                // the decimal point wasn't in the last position so calculate the places
                long num = width - dotpos - 1;
                
                // Keeps only as many fraction digits as fit after the point. Width 5 and "12.3456"
                // give dotpos 2, num 2 and "12.35".
                formatter.setMinimumFractionDigits((int)num);
                formatter.setMaximumFractionDigits((int)num);
                strvalue = formatter.format(x);
            }
        }       
       
        // get the number out of the string and put into the result variable
        r.setChars(strvalue);
        return false;
    }
            

    /**
     * Sum of two doubles.
     *
     * @param in1 The double to add to.
     * @param in2 The double to add.
     */
    static public void
    sumDD( UlValue in1, UlValue in2 )
    {
        UlDouble argd = (UlDouble)in2;
        UlDouble outd = (UlDouble)in1;

        outd._value += argd._value;
    }


    /**
     * Sum of a real and a double.
     *
     * @param in1 The double to add to.
     * @param in2 The float to add.
     */
    static public void
    sumDR( UlValue in1, UlValue in2 )
    {
        // This assignment compiles only because UlReal is a UlDouble, so the real is read through
        // the same _value field.
        UlDouble argd = (UlReal)in2;
        UlDouble outd = (UlDouble)in1;

        outd._value += argd._value;
    }


    /**
     * Add the two arguments and put the value into the output argument.
     *
     * @param out The output argument.
     * @param left The left side of the addition.
     * @param right The right side of the addition.
     */
    static public void
    add( UlValue out, UlValue left, UlValue right )
    {
        UlDouble ld = (UlDouble)left;
        UlDouble rd = (UlDouble)right;
        UlDouble od = (UlDouble)out;

        od._value = ld._value + rd._value;
    }        


    /**
     * Subtract the two arguments and put the value into the output argument.
     *
     * @param out The output argument.
     * @param left The left side of the subtraction.
     * @param right The right side of the subtraction.
     */
    static public void
    sub( UlValue out, UlValue left, UlValue right )
    {
        UlDouble ld = (UlDouble)left;
        UlDouble rd = (UlDouble)right;
        UlDouble od = (UlDouble)out;

        od._value = ld._value - rd._value;
    }        


    /**
     * multiply the two arguments and put the value into the output argument.
     *
     * @param out The output argument.
     * @param left The left side of the multiplication.
     * @param right The right side of the multiplication.
     */
    static public void
    multiply( UlValue out, UlValue left, UlValue right )
    {   
        UlDouble ld = (UlDouble)left;
        UlDouble rd = (UlDouble)right;
        UlDouble od = (UlDouble)out;

        od._value = ld._value * rd._value;        
    }
//= =============================================================================
//       Begin numeric function support.
//= =============================================================================
 
    /**
     * divide the two arguments and put the value into the output argument.
     *
     * @param stmt The current statement.
     * @param out The output argument.
     * @param left The left side of the division.
     * @param right The right side of the division.
     */
    static public void
    divide( UlSqlStmt stmt, UlValue out, UlValue left, UlValue right )
    {   
        UlDouble ld = (UlDouble)left;
        UlDouble rd = (UlDouble)right;
        UlDouble od = (UlDouble)out;

        // -0.0 == 0 is true, so a negative-zero divisor also takes this branch.
        if( rd._value == 0 )
        {
            // Division by zero: store a placeholder result and report the error.
            od._value = 1;
            // The division is skipped and out holds 1. The caller learns of the failure only
            // through the error on stmt.
            stmt.setError( -628 );
            return;
        }
        od._value = ld._value / rd._value;        
    }


    static public void
    abs( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        // -0.0 and NaN fail this test and are copied unchanged.
        if( argd._value < 0 )
        {
            outd._value = -argd._value;
        }
        else
        {
            outd._value = argd._value;
        }        
    }
    

    static public void
    ceiling( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        outd._value = Math.ceil( argd._value );        
    }                


    /**
     * Always returns false. An infinite result is not reported.
     */
    static public boolean
    degrees( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        outd._value = 180 * argd._value / Math.PI;

        // Ignore the unlikely chance that this could have created overflow.
        return false;
    }


    static public void
    exp( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        outd._value = Math.exp( argd._value );                
    }


    static public void
    floor( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        outd._value = Math.floor( argd._value );                        
    }


    static public boolean
    log( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        // A negative argument returns true with out unchanged. Zero passes, and Math.log(0) gives
        // negative infinity, which is not NaN, so it is stored and false is returned. A NaN
        // argument is caught by the NaN check.
        if( argd._value < 0 )
        {
            return true;
        }

        outd._value = Math.log( argd._value );
        if( Double.isNaN( outd._value) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    static public boolean
    log10( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        if( argd._value < 0 )
        {
            return true;
        }

        // Same checks as log, with zero again giving negative infinity. The quotient can land just
        // off an integer: 1000 gives 2.9999999999999996.
        outd._value = Math.log( argd._value ) / Math.log( 10 );
        if( Double.isNaN( outd._value ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    
    static public boolean
    power( UlValue out, UlValue left, UlValue right)
    {
        UlDouble ld = (UlDouble)left;
        UlDouble rd = (UlDouble)right;
        UlDouble od = (UlDouble)out;

        // Only NaN counts as failure, e.g. pow(-8, 1.0/3). An overflow to infinity such as pow(10,
        // 400) returns false.
        od._value = Math.pow( ld._value, rd._value );
           
        // A NaN result means the arguments were out of range.
        if( Double.isNaN( od._value ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    static public boolean
    radians( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        outd._value = argd._value / 180.0 * Math.PI;

        // Ignore the unlikely chance that this could have created overflow.
        return false;
    }


    static public void
    roundDDSL( UlValue out, UlValue left, UlValue right)
    {
        UlInteger ri = (UlInteger)right;
        long placenum = ri.getValue();     // position of rounding

        UlDouble ld = (UlDouble)left;
        UlDouble od = (UlDouble)out;

        // Calculate the multiplier.  To begin, it is 1.  Multiplying by 10 to the
        // positive number of TO places gives the whole portion of the truncation.
        // Dividing by 10 to the positive number gives the fractional portion of
        // the truncation.
        double multiplier = 1;

        // Make a copy of the position in order to go through and create the number
        long positive = placenum >= 0 ? placenum : -placenum;
        // multiplier becomes 10 to the power |placenum|. Place 2 turns 3.14159 into 314.159, which
        // rounds to 314 and gives 3.14. Place -2 turns 1250 into 12.5, which rounds to 13 and
        // gives 1300.
        while( positive > 0 )
        {
            multiplier *= 10.0;
            --positive;
        }

        // put the decimal in the correct place.  This is when it goes beyond.
        double to_round = placenum >= 0  ?  ld._value * multiplier  :  ld._value / multiplier;

        // Halves round away from zero: 2.5 becomes 3 and -2.5 becomes -3.
        double rounded;

        // examine the decimal to the right of the darn thing and round appropriately....
        if(to_round >= 0 )
            rounded = (double) Math.floor(to_round + 0.5);
        else
            rounded = (double) Math.ceil(to_round - 0.5);

        // undo the previous operation in order to get back to pre-rounded state.
        rounded = placenum >= 0  ?  (double)(rounded / multiplier) : (double) (rounded * multiplier);

        od._value = rounded;            
    }


    static public void
    sign( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlInteger outi = (UlInteger)out;

        // NaN fails both tests and yields -1. The result is written to an integer value.
        if( argd._value > 0 )
        {
            outi._value = 1;
        }
        else if( argd._value == 0 )
        {
            outi._value = 0;
        }
        else
        {
            outi._value = -1;                    
        }        
    }


    static public boolean
    sqrt( UlValue out, UlValue arg)
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        // A negative input returns true without writing out. -0.0 is not below zero and yields
        // -0.0.
        if( argd._value < 0 )
        {
            return true;
        }

        outd._value = Math.sqrt( argd._value );
        if( Double.isNaN( outd._value ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    static public void
    truncate( UlValue out, UlValue arg, UlValue place )
    {
        UlDouble argd = (UlDouble)arg;
        UlDouble outd = (UlDouble)out;

        UlInteger placei = (UlInteger)place;

        // Calculate the multiplier.  To begin, it is 1.  Multiplying by 10 to the
        // positive number of TO places gives the whole portion of the truncation.
        // Dividing by 10 to the positive number gives the fractional portion of
        // the truncation.
        double multiplier = 1;

        // Make a copy of the position in order to go through and create the number
        long positive = (placei._value >= 0) ? placei._value : -placei._value;
        // Truncation goes toward zero. Place 1 turns -2.75 into -27.5, then -27, then -2.7. Place
        // -1 turns 57 into 5.7, then 5, then 50.
        while( positive > 0 )
        {
            multiplier *= 10.0;
            --positive;
        }            

        // put the decimal in the correct place.  This is when it goes beyond.
        double to_truncate =
            (placei._value >= 0) ?  argd._value * multiplier : argd._value / multiplier;

        double truncated;

        // calculate the truncated number now that the decimal place is where
        // the user wants it.
        if(to_truncate >= 0.0)
            truncated = Math.floor(to_truncate);
        else
            truncated = Math.ceil(to_truncate);

        // undo the previous operation in order to get back to pre-truncated state.
        truncated =
            (placei._value >= 0) ?  truncated / multiplier : truncated * multiplier;

        // assign the resulting number back into the result double
        outd._value = truncated;
    }    
}
