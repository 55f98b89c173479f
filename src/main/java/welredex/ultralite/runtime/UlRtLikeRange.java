package welredex.ultralite.runtime;

/**
 * Builds the key range that the literal prefix of a LIKE pattern can bound.
 */
public class UlRtLikeRange
{
    // ---------------------------------------------------------------------
    // Public routines
    // ---------------------------------------------------------------------

    /**  Using the pattern, determine how to fill in the left and right
     * bounds of the range.
     *
     *  <p>
     *
     *  Implements øLikeRange
     *
     *  <p>
     *  @return true if starting string has a prefix which can be used to form a range
     */
    public static boolean likeRange(UlSqlStmt stmt, UlValue left, UlValue right, UlValue pattern)
    {
        UlChar leftSrc = (UlChar)left;
        UlChar rightSrc = (UlChar)right;
        UlChar patternSrc = (UlChar)pattern;

        // Initialize arguments
        leftSrc.setLength(0);
        rightSrc.setLength(0);

        // Find the prefix
        int idx = 0;
        int patternLen = patternSrc.length();
        for ( int edx = patternLen; idx < edx; ++idx )
        {
            char patternChar = patternSrc.charAt( idx );
            // The literal prefix ends at the first '%', '_' or '['. Both bounds start as that
            // prefix, so "abc%" gives "abc".
            if ( (patternChar != '%') && (patternChar != '_') && (patternChar != '[') )
            {
                leftSrc.append(patternChar);
                rightSrc.append(patternChar);
            }
            else
                break;
        }

        // If we have a prefix, calculate the range
        boolean done = false;
        if ( idx > 0 )
        {
            Collation col = stmt.getDatabase().getCollation();

            // Find the highest UNICODE character in the collation.
            char highestChar;
            {
                char c = 0xFFFF;
                char[] unicodes = col._unicodes;
                // Counts c down from 0xFFFF while the table entries from index 127 downward match
                // it. The first mismatch gives the character used for padding and for the
                // right-bound test.
                for ( int udx = 127; c == unicodes[udx]; --udx, --c)
                    ;

                highestChar = c;
            }

            // The last character of the prefix bounds the range: the left
            // bound lies just below it, the right bound just above it.

            boolean upperOnly = false;
            int lastChar = leftSrc.length() - 1;
            char ch = leftSrc.charAt(lastChar);
            leftSrc.setLength(lastChar);

            // If there's a character below 'ch', append it to leftSrc
            // and pad leftSrc with the highest collation sequence character.
            char pChar = col.getPreceedingChar(ch);
            // A result of 0xFFFF means the last prefix character has no predecessor. No range is
            // formed then, and false is returned.
            if ( pChar != 0xFFFF )
            {
                leftSrc.append((char) pChar);
                upperOnly = true;

                // Pad leftSrc with up to 16 of the highest collation
                // sequence char.
                int capacity = leftSrc.capacity();
                int leftLen = leftSrc.length();
                int pack = 0;
                // Padding stops at 16 characters or at the buffer capacity, whichever comes first.
                // For example, "abc" yields "ab", then the predecessor of 'c', then the padding.
                for ( ; pack < 16 && leftLen + pack < capacity; ++pack)
                {
                    leftSrc.append(highestChar);
                }
            }

            if ( upperOnly )
            {
                // Find the last non-collation-sequence-maximum value character
                // of rightSrc, and increment this character in the collation sequence.
                int length = rightSrc.length();
                // Trailing characters at or above highestChar are dropped, and the first lower one
                // is replaced by its successor. If every character is dropped, rightSrc ends empty
                // and false is returned.
                while ( length > 0 )
                {
                    lastChar = rightSrc.length() - 1;
                    ch = rightSrc.charAt(lastChar );
                    rightSrc.setLength(lastChar);

                    if ( ch < highestChar )
                    {
                        rightSrc.append((char) col.getSucceedingChar(ch));
                        done = true;
                        break;
                    }

                    --length;
                }
            }
        }

        return done;
    }
}
