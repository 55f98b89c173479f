package welredex.ultralite.runtime;

public class UlRtHex
{         
    static public void
    intToHex( UlSqlStmt stmt, UlValue out, UlValue in )
    {      
        char dig[] = new char[8];
        UlChar string = (UlChar)out;
        int input  = (int)(((UlInteger)in)._value);
        int width = string.capacity();

        // The number of characters written to the result
        int count;
        
        // The maximum number of nibbles in an int
        int maxWidth = 8;

        // Digit conversion, least significant nibble first
        for(int i=0;i<maxWidth;i++) {
            // Fills dig least significant nibble first. Exactly eight shifts consume all 32 bits,
            // so the sign bits brought in by >>= never reach dig.
            dig[i] = UlChar.digs[(char)(input & 0x0F)];
            input >>= 4;
        }

        // When capacity is under 8, up to 8 - capacity leading '0' digits are dropped, stopping at
        // the first non-zero one. Capacity 4 with 0x1F gives "001F", but 0x12345678 keeps all 8,
        // so count can exceed capacity.
        int msd = maxWidth - width;
        if( msd > 0 ) {
            int lead = 0;
            for (int i = 0; i < msd; i++) {
                if (dig[maxWidth - (i+1)] != '0')
                    break;
                ++lead;
            }
        
            count = maxWidth - lead;
        } else {
            count = maxWidth;
        }

        // Allocate the space.
        string.extend( count );
        int left = 0;
        for (int i = 0; i < count; ++i)
        {
            // Writes dig in reverse so the most significant kept nibble comes first.
            string.getChars()[left + i] =  dig[count - (i+1)];
        }
        string.setLength( count );
    } 


    /**
     * Converts a string, in HexBinary format to an int
     *
     * Characters '0'-'9' correspond to values 0-9, and characters 'a'-'f'
     * and 'A'-'F' correspond to values 10-15.  The string is scanned from
     * the most significant character; for each character the result is
     * shifted left by 4 (the same as multiplying by 16) and the character's
     * value is added.  Only the last 8 characters are used; any leading
     * characters beyond those must be '0'.  If a character is not a hex
     * digit, the result is set to 0 and an error is reported.
     *
     * <param name="stmt">The statement used for managing errors</param>
     * <param name="out">The result of the conversion</param>
     * <param name="in">The input argument for converting.</param>
     */
    static public void
    hexToInt( UlSqlStmt stmt, UlValue out, UlValue in )
    {
        UlChar src = (UlChar)in;
        int result = 0;     // resulting value.
        int width = src.length();
        char[] arr = src.getChars();

        //The maximum number of nibbles in an int
        int maxWidth = 8;   // which is all bits for int

        //The most significant array element to start from
        int start = 0;

        // Advance the start if the array is longer than the significance of the target.
        if(width > maxWidth){
            // Any characters before the last 8 must be '0'. For example, "000000001F" gives start
            // 2 and reads "0000001F". A non-zero extra character sets out to 0 and reports -158.
            int chk_end = width - maxWidth;
            for(start = 0 ; start < chk_end; start++){
                if( arr[start] == '0')
                    continue;
                else{
                    stmt.setError( -158 );
                    ((UlInteger) out)._value = result;
                    return;
                }
            }
            width = maxWidth;
        }

        // for each digit, shift the result to make room for the new digit, then add
        // the new digit's value
        int limit = start + width;     // limit
        // Eight digits fill all 32 bits, so "FFFFFFFF" yields -1. An empty string skips the loop
        // and yields 0 without an error.
        for(int i=start; i < limit ; i++)
        {
            // make room for the next byte.
            result <<= 4;
            
            // 0x30, 0x57 and 0x37 are '0', 'a' - 10 and 'A' - 10, so 'b' and 'B' both map to 11.
            char digchar = arr[i];
            
            // if the string character is in the 0 to 9 range
            if (digchar >= '0' && digchar <= '9')
            {
                // Subtract '0' and heap it on the number.
                result += (digchar - 0x30);
            }
            // if the string character is in the a to f range
            else if (digchar >= 'a' && digchar <= 'f')
            {
                // subtract the a value.  
                result += (digchar - 0x57);
            }
            // if the string character is in the A to F range
            else if (digchar >= 'A' && digchar <= 'F')
            {
                // Either this or drop in the mixed case mapping, which
                // would map this a-f.
                result += (digchar - 0x37);
            }
            else
            {
                // blow up, the string isn't HexBinary
                result = 0;
                // A bad character zeroes the result and stops the scan. out is still written, with
                // 0, below.
                stmt.setError( -158 );
                break;
            }
        }

        // finally assign the value to be returned.
        ((UlInteger) out)._value = result;
    }
}
