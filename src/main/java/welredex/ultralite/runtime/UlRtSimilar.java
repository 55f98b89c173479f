package welredex.ultralite.runtime;

/**
 * class reponsible for calculation of the percent
 * value of the similarity operator
 *
 */
public class UlRtSimilar {
    /**
     * SYNC caps the credit per matched character at 4. It is also the run length after which a
     * match no longer needs the following characters to agree.
     */
    private static int SYNC = 4;
    /**
     *Calculate the number percent to which the first
     * string matches the second one allowing
     * insertions and removals of the characters
     *@param stmt statement providing the collation used to compare the characters
     *@param domain domain of the result
     *@param result receives the percent value
     *@param left first operand of the operator
     *@param right second operand of the operator
     */
    public static void similar( UlSqlStmt stmt, UlDomain domain, UlValue result, UlValue left, UlValue right ) {
        UlChar left2 = (UlChar)left;
        UlChar right2 = (UlChar)right;
        
        //limits
        int ptr1 = left2.length( );
        int ptr2 = right2.length( );

        // Despite the name, this holds the sum of both lengths and serves as the denominator of
        // the percentage. Two empty strings yield 100.
        int leftLen = ptr1 + ptr2;
        // rc = totalLen*200/(sum*SYNC), truncated. For "abc" against "abc", three matches score 4
        // each: 12*200/(6*4) = 100.
        int rc = 100;
        if( leftLen != 0 ) {
            int totalLen = 0;
            
            //collation is used to compare the tokens
            Collation col = stmt._connection.getCollation( );
            
            //start pointers
            char []chars1 = left2.getChars( ); 
            char []chars2 = right2.getChars( );
            
            //current positions in both strings
            int pos1 = 0;
            int pos2 = 0;

            //how far beyond the current positions we look
            int offset1=0;
            int offset2=0;

            //length of the current run of matching characters
            int offspringLen=SYNC-1;

            // offset1 grows by one per round and offset2 counts down from it to 0, trying each
            // skip pair in both orders, so nearer resynchronisations win. The run starts at
            // SYNC-1, so the first match gets full credit.
            while( pos1+offset1 < ptr1 || pos2+offset1 < ptr2 ) {
                //try the first string at offset1 against the second at offset2
                if( pos1+offset1 < ptr1 && pos2+offset2 < ptr2 &&
                    col.compare( chars1[ pos1+offset1 ], chars2[ pos2+offset2 ] ) == 0 &&
                    ( offspringLen == SYNC || pos1+offset1+1 == ptr1 || pos2+offset2+1 == ptr2 ||
                        col.compare( chars1[ pos1+offset1+1 ], chars2[ pos2+offset2+1 ] ) == 0 ))
                {
                    //a space starts a new run
                    if( col.isSpace( chars1[ pos1+offset1 ] )) {
                        // A matched space sets the run to exactly SYNC after the increment, so a
                        // long run's surplus does not carry past a word boundary.
                        offspringLen = SYNC-1;
                    }
                    pos1 += offset1+1;
                    pos2 += offset2+1;
                    offset1 = 0;
                    offset2 = 0;
                    offspringLen++;
                    //accumulate the shading
                    totalLen += offspringLen >= SYNC ? SYNC : offspringLen;
                    continue;
                }
                //try the first string at offset2 against the second at offset1
                if( pos1+offset2 < ptr1 && pos2+offset1 < ptr2 &&
                    col.compare( chars1[ pos1+offset2 ], chars2[ pos2+offset1 ] ) == 0 &&
                    ( offspringLen == SYNC || pos1+offset2+1 == ptr1 || pos2+offset1+1 == ptr2 ||
                        col.compare( chars1[ pos1+offset2+1 ], chars2[ pos2+offset1+1 ] ) == 0 ))
                {
                    if( col.isSpace( chars1[ pos1+offset2 ] )) {
                        offspringLen = SYNC-1;
                    }
                    pos1 += offset2+1;
                    pos2 += offset1+1;
                    offset1 = 0;
                    offset2 = 0;
                    offspringLen++;
                    totalLen += offspringLen >= SYNC ? SYNC : offspringLen;
                    continue;
                }
                if( 0 == offset2 ) {
                    //extend the search
                    if( offspringLen > 0 ) {
                        // Each widening shortens the run by one, so matches made after skipped
                        // characters earn under 4 until the run builds up again.
                        offspringLen--;
                    }
                    offset1++;
                    offset2 = offset1;
                    continue;
                }
                offset2--;
            }
            //return the percent value
            rc = (totalLen*2*100)/(leftLen*SYNC);
        }
        //return the result of the comparison
        ((UlInteger)result)._value = rc;
    }
}
