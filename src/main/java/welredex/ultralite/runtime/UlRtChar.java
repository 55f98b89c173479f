/*
 * Static SQL string functions for the runtime. Each method casts its generic UlValue operands to
 * UlChar or UlInteger and writes the result into the first value passed in. Methods that depend on
 * character order, blanks or case get the Collation from the statement's connection. Overloads
 * with boolean null flags skip the work when the flag is set and return it, so the caller can
 * carry the NULL forward; others report failures through stmt.setError or by returning true.
 * String results are built by calling extend on the result to make room, copying into its
 * getChars() array, and then calling setLength; the copying functions other than replace cut their
 * output at the result's capacity.
 */
package welredex.ultralite.runtime;

public class UlRtChar {

    /**
     * Letter weights used by soundex and difference, indexed by the lowercase letter minus 'a', so
     * there are 26 entries; a weight of 0 makes that letter leave no trace in the code.
     */
    private static byte[] _soundex_weights = {
        0, 1, 2, 3, 0, 1, 2, 0, 0, 2,
        2, 4, 5, 5, 0, 1, 2, 6, 2, 3,
        0, 1, 0, 2, 0, 2
    };

    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	Copy a character array into another
    //
    // implementation: delegate to UlChar.assign
    //
    ///////////////////////////////////////////////////////////////////////
    public static void assign(UlSqlStmt stmt, UlValue v1,
        UlValue v2) {
        // The cast means the target must be a UlChar; converting v2 into it is left to
        // UlChar.assign.
        UlChar	v1_char = (UlChar) v1;

	    v1_char.assign(stmt, v2);
    }

    /**
     * When expr_parms_null is true nothing is assigned and true comes back, so the caller treats
     * the result as NULL; otherwise this behaves like the plain overload and returns false.
     */
    public static boolean assign(UlSqlStmt stmt, UlValue v1, UlValue v2, boolean expr_parms_null) {
	    if (! expr_parms_null) {
	        UlChar	v1_char = (UlChar) v1;
	        v1_char.assign(stmt, v2);
        }
        return expr_parms_null;
    }

    /**
     * Conversion is dispatched through a two-dimensional table indexed first by the target domain
     * type and then by the source value's domain type; any non-zero return code from the chosen
     * converter is recorded on the statement.
     */
    public static void assignBlob(UlSqlStmt stmt, UlDomain domain, UlValue v1, 
				  UlValue v2) {

        UlDomain v2_domain = v2.getDomain();
        int ret;
	    ret = DomainConversion._table[domain._domain_type][v2_domain._domain_type].convert(stmt, domain, v2_domain, v1, v2);
	    if (ret != 0) {
	        stmt.setError(ret);
	    }
    }

    /**
     * Same table dispatch as the overload above, skipped entirely when the operands are flagged
     * null; the flag is returned unchanged.
     */
    public static boolean assignBlob(UlSqlStmt stmt, UlDomain domain, UlValue v1, 
				  UlValue v2, boolean expr_parms_null) {
	    if (! expr_parms_null) {
		    UlDomain v2_domain = v2.getDomain();
		    int ret;
		    ret = DomainConversion._table[domain._domain_type][v2_domain._domain_type].convert(stmt, domain, v2_domain, v1, v2);
		    if (ret != 0) {
	            stmt.setError(ret);
		    }
        }
		    
        return expr_parms_null;
    }
   
    /**
     * One step of the LIST aggregate: v2 is appended to the running value v1, with
     * ULZeroLength_CHAR appended first as the separator only when v1 already holds text, so the
     * first item gets no leading separator.
     */
    public static void aggList(UlSqlStmt stmt, UlValue v1, UlValue v2) {
	    UlChar right = UlChar.ULZeroLength_CHAR;
	    
	    UlChar left = (UlChar) v1;
	    
	    int cap = left.capacity();
	    int len = left.length();
	    
	    // A running value already at capacity is left alone, and no error is set for the item that
	    // is dropped.
	    if (len < cap) { // avoid extra work if max length reached
	       UlChar newLeft = right;
	   
	        int err = 0;
            if (len > 0) {
	            err = left.append(newLeft);
	        }
        
	        if (err == 0) {
	            err = left.append((UlChar) v2);
            }
	        // The code from the last append tried is passed to the statement, including 0 when
	        // both appends succeeded.
	        stmt.setError(err);
	    }
    }

    /**
     * Same LIST step as above, but the separator is the caller-supplied v3. For example, with v1
     * "a", v2 "b" and v3 "," the running value becomes "a,b", while with v1 empty it becomes "b".
     */
    public static void aggList(UlSqlStmt stmt, UlValue v1, UlValue v2, UlValue v3) {
	    UlChar	v1_char = (UlChar) v1;
	    UlChar	v3_char = (UlChar) v3;
	    
        int cap = v1_char.capacity();
	    int len = v1_char.length();
	    
	    if (len < cap) { // avoid extra work if max length reached
	        int err = 0;
	        if (len > 0) {
	            err = v1_char.append(v3_char);    
            }
	        
            if (err == 0) {
                err = v1_char.append((UlChar) v2);
            }
            stmt.setError(err);
        }
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	Compare two character arrays
    //
    // returns:			0 if identical, !0 (sign determines alphabetical order) otherwise
    //
    // implementation: 	delegated to the connection's Collation
    //
    ///////////////////////////////////////////////////////////////////////
    public static byte compare(UlSqlStmt stmt, UlValue lhs, UlValue rhs) {
        // The sign of the collation's result gives the order, so the same two strings can sort
        // differently under different connections.
        return stmt._connection.getCollation().compare((UlChar) lhs, (UlChar) rhs);
    }

    /**
     * NULL sorts before any non-null value: both null gives 0, only lhs null gives -1, and only
     * rhs null gives 1. The collation is only consulted when both are present.
     */
    public static byte compare(UlSqlStmt stmt, UlValue lhs, boolean lhs_null, UlValue rhs, boolean rhs_null) {
        Collation collation = stmt._connection.getCollation();
	    if (lhs_null || rhs_null) {
		    return (byte) (lhs_null ? (rhs_null ? 0 : -1) : 1);
	    } else {
            return collation.compare((UlChar) lhs, (UlChar) rhs);
        }
    }
    
    /**
     * Same as the statement-based compare, for callers that already hold a Collation.
     */
    public static byte compare(Collation c, UlValue lhs, UlValue rhs) {
        return c.compare((UlChar) lhs, (UlChar) rhs);
    }

    /**
     * Same NULL ordering rule as the statement-based overload: nulls come first and two nulls are
     * equal.
     */
    public static byte compare(Collation c, UlValue lhs, boolean lhs_null, UlValue rhs, boolean rhs_null) {
	    if (lhs_null || rhs_null) {
		    return (byte) (lhs_null ? (rhs_null ? 0 : -1) : 1);
	    } else {
            return c.compare((UlChar) lhs, (UlChar) rhs);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	assign the smallest of right 1 & 2 to left
    //
    ///////////////////////////////////////////////////////////////////////
    public static void lesser(UlSqlStmt stmt, UlValue v1, UlValue v2, UlValue v3) {
        // On a tie v3 is chosen, because only a strictly smaller v2 wins.
        Collation collation = stmt._connection.getCollation();

	    UlValue lesserStr = (collation.compare((UlChar) v2, (UlChar) v3) < 0)?
			 v2 : v3;
	    ((UlChar) v1).assign(stmt, lesserStr);
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	assign the biggest of expr1 & 2 to left
    //
    ///////////////////////////////////////////////////////////////////////
    public static void greater(UlSqlStmt stmt, UlValue v1, UlValue v2, UlValue v3) {
        // On a tie v3 is chosen, because only a strictly greater v2 wins.
        Collation collation = stmt._connection.getCollation();

	    UlValue greaterStr = (collation.compare((UlChar) v2, (UlChar) v3) > 0)? v2 : v3;
	    ((UlChar) v1).assign(stmt, greaterStr);
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		MAX aggregate: keep the larger of the running value and v2
    //
	///////////////////////////////////////////////////////////////////////
    public static void aggMax(UlSqlStmt stmt, UlValue v1, UlValue v2) {
        // v1 holds the running maximum and is overwritten only when v2 is strictly greater, so an
        // equal value keeps the current one.
        Collation collation = stmt._connection.getCollation();
	    if (collation.compare((UlChar) v1, (UlChar) v2) < 0) {
		    ((UlChar) v1).assign(stmt, v2);
		}
    }

	///////////////////////////////////////////////////////////////////////
    //
    // description:		MIN aggregate: keep the smaller of the running value and v2
    //
	///////////////////////////////////////////////////////////////////////
    public static void aggMin(UlSqlStmt stmt, UlValue v1, UlValue v2) {
        // v1 holds the running minimum and is overwritten only when v2 is strictly smaller.
        Collation collation = stmt._connection.getCollation();
	    if (collation.compare((UlChar) v1, (UlChar) v2) > 0) {
		    ((UlChar) v1).assign(stmt, v2);
		}
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	appends right to left
    //
    // implementation: 	delegate to UlChar.append
    //
    ///////////////////////////////////////////////////////////////////////
    public static boolean append(UlSqlStmt stmt, UlValue v1, UlValue v2) {
        // The append result code goes straight to the statement; false is returned because this
        // overload never yields NULL.
        UlChar v1_char = (UlChar) v1;
        
        stmt.setError(v1_char.append((UlChar) v2));
        return false;
    }
    /**
     * Skips the append and returns true when either operand is flagged null.
     */
    public static boolean append(UlSqlStmt stmt, UlValue v1, UlValue v2, boolean op_parms_null) {
	    if (! op_parms_null) {
	        UlChar v1_char = (UlChar) v1;
	        stmt.setError(v1_char.append((UlChar) v2));
        }
        
        return op_parms_null;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	byte length of a char value (two bytes per char)
    //
    ///////////////////////////////////////////////////////////////////////
    public static boolean byteLength(UlValue v1, UlValue v2) {
        ((UlInteger) v1)._value = ((UlChar) v2).length() * 2;
        // The result is two bytes per character: a 5-character value gives 10.
        return false;
    }

    /**
     * Same doubling as above, skipped when the argument is flagged null, in which case true comes
     * back.
     */
    public static boolean byteLength(UlValue v1, UlValue v2, boolean expr_parms_null) {
        if (! expr_parms_null) {
            ((UlInteger) v1)._value = ((UlChar) v2).length() * 2;
        }
        return expr_parms_null;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	calculates the Soundex string of the right argument
    //					into the left one
    //
    // implementation: 	right must be of a string type
    //
    ///////////////////////////////////////////////////////////////////////
    public static void soundex(UlValue left, UlValue right) {
	    // The code is packed into a long: the first letter's own character value fills bits 0 to
	    // 6, and up to three letter weights follow as 3-bit fields at bits 7, 10 and 13.
	    int outIdx = 0;
	    int bitPos = 0;
	    long out = 0;
	    byte lastWt = 0;

	    UlInteger integer_left = (UlInteger) left;
	    
		UlChar	right_char = (UlChar) right;
	    int len = right_char.length();
	    // The loop stops once four parts are stored or the input runs out; characters that are not
	    // a to z after lowercasing are ignored and do not reset lastWt.
	    for(int i = 0; outIdx < 4 && i < len; i++) { // non-letters are skipped
	 
		char lower = Character.toLowerCase(right_char.charAt(i));
		if (lower >= 'a' && lower <= 'z') {
			byte wt;
			int shift;

			// The first letter is stored whatever its weight, using its lowercase character code,
			// which fits in the 7 bits given to it.
			if (outIdx == 0) { // first char irrespective of wt
			    wt = (byte) lower;
			    shift = 7; // first char takes 7 bits
			} else {
			    wt = _soundex_weights[lower - 'a'];
			    shift = 3;
		    }
			// Drop wts of 0 and successive matching wts
		    if (wt != 0 && lastWt != wt) {
			    // A part is stored only if its weight is non-zero and differs from the previous
			    // letter's weight, so a run of letters with the same weight adds one field. Unused
			    // fields stay 0.
			    out |= (long) (wt << bitPos);
			    outIdx++;
			    bitPos += shift;
                    }
			// lastWt is updated even for a weight of 0, so a zero-weight letter between two equal
			// weights lets the second one be stored.
			lastWt = wt;
		}
	}
		
	integer_left._value = out;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	calculates the difference index of two char strings of
    //					left and center exprs.
    //
    ///////////////////////////////////////////////////////////////////////
    public static void difference(UlValue resultPtr, UlValue v1,
								 UlValue v2) {
	// Soundex codes of both strings, packed exactly as in soundex; the encoding loop below repeats
	// that method's steps for v1 and then v2.
	long cmp1 = 0;
	long cmp2 = 0;

	UlInteger integer = (UlInteger) resultPtr;

	// The first pass encodes v1 into cmp1 and the second encodes v2 into cmp2.
	for(int i=0; i<2; i++) {
	    UlValue swapUlVal;
	    UlChar swapChar;
        
	    if (i == 0) {
            swapUlVal = (UlValue) v1;
	    } else {
            swapUlVal = (UlValue) v2;
            }
	    
	    // calculate soundex string
	    int outIdx = 0;
	    int bitPos = 0;
	    long out = 0;
	    byte lastWt = 0;
	    
	   	swapChar = (UlChar) swapUlVal;
	    int len = swapChar.length();

	    for(int j = 0; outIdx < 4 && j < len; j++) {
		
		char lower = Character.toLowerCase(swapChar.charAt(j));

		if (lower >= 'a' && lower <= 'z') {
			byte wt;
			int shift;

			if (outIdx == 0) { // first char irrespective of wt
			    wt = (byte) lower;
			    shift = 7; // first char takes 7 bits
			} else {
			    wt = _soundex_weights[lower - 'a'];
			    shift = 3;
		    }
			// Drop wts of 0 and successive matching wts
			if (wt != 0 && lastWt != wt) {
			    out |= (long) (wt << bitPos);
			    outIdx++;
			    bitPos += shift;
			}
			lastWt = wt;
		}
	    }

	    if (i == 0) {
		cmp1 = out;
	    }
	    else {
		cmp2 = out;
	    }

	    integer._value = out;
	}

	// we have two soundex strings from left & center char exprs
	long out = 0;
	// The two codes are compared field by field (the 7-bit first letter, then three 3-bit
	// weights), giving a score from 0 to 4. Fields left unused in both codes are 0 and count as
	// matches, so two strings whose codes are equal in every field score 4.
	if ((cmp1 & 0x7f) == (cmp2 & 0x7f))
	    out++;
	if ((cmp1 & (0x7 << 7)) == (cmp2 & (0x7 << 7)))
	    out++;
	if ((cmp1 & (0x7 << 10)) == (cmp2 & (0x7 << 10)))
	    out++;
	if ((cmp1 & (0x7 << 13)) == (cmp2 & (0x7 << 13)))
	    out++;

	integer._value = out;
    }

    /**
     * Only the low 8 bits of the first character are kept, so the result is always in the range 0
     * to 255.
     */
    public static void									// right_expr ascii
    ascii(UlValue v1, UlValue v2)
    {
	// turn the right char into a numeric value using an unsigned byte
	((UlInteger) v1)._value = ((UlChar) v2).charAt(0) & 0xFF;
    }

    /**
     * The result is the character count of v2.
     */
    public static void									// LENGTH / internal charLength
    charLength(UlValue v1, UlValue v2) 
    {
      UlInteger result = (UlInteger) v1;
      UlChar n = (UlChar) v2;
      result._value = n.length();
	}

    /**
     * v1 is reset, and the integer's code is cast to char and stored as its first character before
     * the range check. The method returns true when the code is below 0 or above 255, and false
     * otherwise.
     */
    public static boolean									// CHAR function
    charMethod(UlValue v1, UlValue v2)
    {
	((UlChar) v1).initVarying();
	
	// convert the integer to a char by its code; returns true on error

	long value = ((UlInteger) v2)._value;
	
	// the char is stored even when the code is out of range
	((UlChar) v1).setCharAt(0, (char)value);


	//check for errors
	if ((value < 0) || (value > 255)) {
	  return true;
	}
	else {
	  return false;
	}
    }
    
    ///////////////////////////////////////////////////////////////////////
    //
    // description: 	make a char array into an LNS
    //
    ///////////////////////////////////////////////////////////////////////
    public static final void	initialize(UlValue lns_v)
    {
	    // Resets the value through initVarying; charMethod makes the same call before writing its
	    // character.
	    UlChar lns_v_char =  (UlChar) lns_v;
	    lns_v_char.initVarying();
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		SPACE function
    //
	///////////////////////////////////////////////////////////////////////
    public static void space(UlValue resultPtr, UlValue v1) { 
		// SPACE(n): the result is filled with n blanks.
		UlChar resultChar = (UlChar) resultPtr;
        UlInteger integer = (UlInteger) v1;
    	
        int n = (int) integer._value;
        // n is clamped to the range 0 to capacity: -3 gives an empty result, and 50 with a
        // capacity of 20 gives 20 blanks.
        n = Math.min(Math.max(n, 0), resultChar.capacity());
        resultChar.setLength(n);

		if (n > 0) {
	        resultChar.extend(n);
    		
	        char[] iter = resultChar.getChars();
            for (int i = n; i > 0;) {
                iter[--i] = ' ';
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		REPEAT function
    //
	///////////////////////////////////////////////////////////////////////
    public static void repeat(UlValue resultPtr, UlValue stmtPtr, UlValue v1) { 
        // idx ends up as the number of characters written, and it becomes the result length. When
        // n is not positive or the pattern is empty, no copying happens and the result is empty.
        int idx = 0;
		UlChar resultChar = (UlChar) resultPtr;
        UlChar stmtChar = (UlChar) stmtPtr;
        UlInteger integer = (UlInteger) v1;

    	
        int n = (int) integer._value;

        int stmtLen = stmtChar.length();
        if (n > 0 && stmtLen > 0) {
            int resultLen = resultChar.capacity();
            // Wanted length before truncation: a 3-character pattern repeated 5 times wants 15.
            long len = stmtLen * n;
            if (len > resultLen) {
                // When too long, the length is rounded down to whole copies that fit: with a
                // capacity of 10 and a 3-character pattern that is 9, so only complete repetitions
                // appear.
                len = (resultLen / stmtLen) * stmtLen;
                }
            
            resultChar.extend((int) len);
                
            char[] outIter = resultChar.getChars();
            char[] stmtIter = stmtChar.getChars();

            // Each pass copies one full pattern until the next copy would run past len.
            for (long p = len; idx + stmtLen <= p; idx += stmtLen) {
                System.arraycopy(stmtIter, 0, outIter, idx, stmtLen);
                }
            }
        
        // The result length is set even on the paths that copy nothing, which leaves the result
        // empty there.
        resultChar.setLength((int) idx);
        }

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		INSERTSTR function
    //
	///////////////////////////////////////////////////////////////////////
    public static void insertStr(UlValue resultPtr, UlValue v1, UlValue v2, UlValue v3) { 
	    // INSERTSTR(n, s, t) puts t into s after the first n characters of s; the result length is
	    // the combined length, capped at capacity.
	    UlChar	resultChar = (UlChar) resultPtr;
	    UlInteger integer_v1 = (UlInteger) v1;
	    
	    UlChar	v2_char = (UlChar) v2;
	    UlChar	v3_char = (UlChar) v3;

		int n = (int) integer_v1._value;
		int resultCharLen = resultChar.capacity();
		int stmtLen = v2_char.length();
		int fromLen = v3_char.length();

		// For example, s = "hello", t = "XY", n = 2 and capacity 10 give resultLen 7 and the text
		// "heXYllo".
		int resultLen = Math.min(resultCharLen, stmtLen+fromLen);
		resultChar.extend(resultLen);
    
		char[] outIter = resultChar.getChars();
		char[] stmtIter = v2_char.getChars();
		char[] fromIter = v3_char.getChars();

		// The split point is n clamped to 0 through the length of s and never beyond capacity, so
		// a negative n inserts at the front and a large n appends at the end.
		int index = Math.min( Math.max(n,0), Math.min(stmtLen, resultCharLen) );
		// split point in the original string
		int verify = index;
		if (index > 0) {
            System.arraycopy(stmtIter, 0, outIter, 0, index);
        }

		// The inserted text is cut to the room left after the prefix. With a capacity of 5 in the
		// example above it still fits: "he" plus "XY".
		int len = Math.min( resultCharLen-index, fromLen );
		if (len > 0) {
	        System.arraycopy( fromIter, 0, outIter, index, len);
			index += len;
		}

		// The tail of s after the split point fills what remains, so with a capacity of 5 only "l"
		// follows, giving "heXYl".
		len = Math.min( resultCharLen-index, stmtLen - verify );
		if (len > 0) {
	        System.arraycopy(stmtIter, verify, outIter, index, len);
		}

        resultChar.setLength(resultLen);
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		LEFT function
    //
	///////////////////////////////////////////////////////////////////////
    public static void left(UlValue resultPtr, UlValue theString, UlValue count) {
        // A negative count gives an empty result; a count of 0 also ends up empty because limit
        // becomes 0. For example, "hello" with 3 gives "hel".
        int n = (int) ((UlInteger) count)._value;
        if (n < 0) {
            ((UlChar) resultPtr).setLength(0);
            return;
        }

	    UlChar str = (UlChar) theString;
	    char[] iter = str.getChars();
	    int appendLen = Math.min(n, str.length());

	    UlChar resultChar = (UlChar) resultPtr;
	    int limit = Math.min(resultChar.capacity(), appendLen);
	    resultChar.extend( limit );
	    resultChar.setLength( limit );

    	    if (limit > 0) {
		System.arraycopy( iter, 0, resultChar.getChars(), 0, limit );
	    }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		RIGHT function
    //
	///////////////////////////////////////////////////////////////////////
    public static void right(UlValue resultPtr, UlValue theString, UlValue count) {
        // A count of 0 or less gives an empty result.
        int n = (int) ((UlInteger) count)._value;
        if (n <= 0) {
            ((UlChar) resultPtr).setLength(0);
            return;
        }

	    UlChar str = (UlChar) theString;
	    int stringLen = str.length();
	    int appendLen = Math.min(stringLen, n);
	    char[] iter = str.getChars();
	    // The copy starts this many characters before the end: "hello" with a count of 3 starts at
	    // offset 2 and gives "llo". A count larger than the string gives the whole string.
	    int start = stringLen - appendLen;

	    UlChar resultChar = (UlChar) resultPtr;
	    int limit = Math.min(resultChar.capacity(), appendLen);
	    resultChar.extend( limit );
	    resultChar.setLength( limit );

    	    if (limit > 0) {
		System.arraycopy( iter, start, resultChar.getChars(), 0, limit );
	    }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		REPLACE function; returns true if any argument is null
    //
	///////////////////////////////////////////////////////////////////////
    public static boolean replace(UlValue result, UlValue theString, boolean theString_null,
			     UlValue pattern, boolean pattern_null,
			     UlValue replacement, boolean replacement_null)
    {
	// Returns true (NULL result) when any argument is null, and leaves the result untouched.
	if( theString_null || pattern_null || replacement_null ) {
	    return true;
	}

	UlChar result_str = (UlChar) result;
	UlChar theString_str = (UlChar) theString;
	int theString_len = theString_str.length();
	UlChar pattern_str = (UlChar) pattern;
	int pattern_len = pattern_str.length();
	UlChar replacement_str = (UlChar) replacement;
	int replacement_len = replacement_str.length();

	// A non-empty pattern is found by plain String.indexOf, so matching is exact and does not use
	// the collation.
	if( pattern_len > 0 ) {
	    String s = new String( theString_str.getChars(), 0, theString_len );
	    String p = new String( pattern_str.getChars(), 0, pattern_len );
	    StringBuffer buffer = new StringBuffer();

	    // Each pass either copies the text before the next match and jumps i to that match, or
	    // copies the rest and stops. After a match, the replacement is appended and i moves past
	    // the pattern, so matches never overlap. For example, "abcab" with pattern "ab" and
	    // replacement "X" gives "XcX".
	    for( int i = 0; i < theString_len; i += pattern_len ) {
		int found = s.indexOf( p, i );
		// copy the text before the next match
		if( found > i ) {
		    buffer.append( new String( theString_str.getChars(), i, found - i ) );
		    i = found;
		}
		// no further match: copy the rest
		if( found != i ) {
		    // Reached only when no match remains from i on, since indexOf returns -1 in that case.
		    buffer.append( new String( theString_str.getChars(), i, theString_len - i ) );
		    break;
		}
		// An empty replacement simply deletes each match.
		if( replacement_len > 0 ) {
		    buffer.append( new String( replacement_str.getChars(), 0, replacement_len ) );
		}
	    }

	    int result_len = buffer.length();
	    result_str.extend( result_len );
	    if( result_len > 0 ) {
		buffer.getChars( 0, result_len, result_str.getChars(), 0 );
	    }
	    result_str.setLength( result_len );
	    return false;
	}

	// empty pattern: copy the string unchanged
	result_str.extend( theString_len );
	// The string is copied into the result as is, with no capacity check.
	System.arraycopy( theString_str.getChars(), 0, result_str.getChars(), 0, theString_len );
	result_str.setLength( theString_len );
	return false;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		LOCATE function
    //
	///////////////////////////////////////////////////////////////////////
    public static void locate(UlSqlStmt stmt, UlValue resultPtr, UlValue stmtPtr, UlValue stringToFind, UlValue startFrom) {
        // LOCATE returns the 1-based position of the first match at or after startFrom, or 0 when
        // there is none. Matching uses the collation's compare on char ranges.
        Collation collation = stmt._connection.getCollation();
        
	    UlInteger integer =  (UlInteger) resultPtr;
	    int start = (int) ((UlInteger) startFrom)._value;
	    int out = -1;

		// startFrom is 1-based and becomes 0-based here; a value of 0 is left as 0 and so also
		// starts at the first character.
		if (start > 0) --start;

    
	    UlChar s = (UlChar) stmtPtr;
	    char[] stmtChars = s.getChars();
	    int stmtLen = s.length();

	    UlChar sf = (UlChar) stringToFind;
	    char[] sfChars = sf.getChars();
	    int findLen = sf.length();

	    boolean foundSpot = false;
	    // initial search condition for the loop below
	    int ssStart = start;
	    // set an end position not incremented to next start below
	    int ssEnd = stmtLen - findLen + 1;
    
	    // Candidate offsets run up to stmtLen - findLen, the last offset where the whole search
	    // string still fits. For example, in "banana" searching for "an" from 3, offset 2 fails,
	    // offset 3 matches, and the result is 4.
	    while(!foundSpot && ssStart < ssEnd) {
    
		if (collation.compare(stmtChars, ssStart++, sfChars, 0, findLen) == 0) {
		    foundSpot = true;
		    out =  ssStart;
		}
	    }
    
	    //to account for increment inside loop
	    if (foundSpot) --out;
    
	    // Converts back to 1-based; a failed search keeps out at -1, so the result is 0.
	    integer._value = out+1;
    }
    
    ///////////////////////////////////////////////////////////////////////
    //
    // description:		CHARINDEX function
    //
	///////////////////////////////////////////////////////////////////////
    public static void charIndex(UlSqlStmt stmt, UlDomain domain, UlValue resultPtr, UlValue subStringToFind, UlValue theString) {
        // CHARINDEX: the same collation-based scan as locate, with the start offset fixed at 0, so
        // it always searches from the first character and returns a 1-based position or 0.
        Collation collation = stmt._connection.getCollation();

	MemMgr theSupport = Support._memmgr;  
        // The integer borrowed from the memory manager is set to 0 and only supplies the start
        // offset; it is handed back to freeUlInteger at the end.
        UlInteger resultInt = theSupport.allocUlInteger(domain);
        resultInt._value = 0L;
        int start = (int) resultInt._value;
        
		if (start > 0) --start;
    
	    // all copied directly from locate
	    UlChar ts = (UlChar) theString;
	    char[] stmtChars = ts.getChars();
	    int stmtLen = ts.length();

	    UlChar sf = (UlChar) subStringToFind;
	    char[] sfChars = sf.getChars();
	    int findLen = sf.length();

	    boolean foundSpot = false;
	    // initial search condition for the loop below
	    int ssStart = start;
	    // set an end position not incremented to next start below
	    int ssEnd = stmtLen - findLen + 1;
		int out = -1;
    
	    while(!foundSpot && ssStart < ssEnd) {
    
		if (collation.compare(stmtChars, ssStart++, sfChars, 0, findLen) == 0) {
		    foundSpot = true;
		    out =  ssStart;
		}
	    }
    
	    //to account for increment inside loop
	    if (foundSpot) --out;

        UlInteger result = (UlInteger) resultPtr;
        result._value = out+1;

        // Frees the integer allocated at the start; any new early return would have to free it
        // too.
        theSupport.freeUlInteger(resultInt);  
    }



    ///////////////////////////////////////////////////////////////////////
    //
    // description:		STUFF function
    //
	///////////////////////////////////////////////////////////////////////
    public static boolean stuff(UlValue result, UlValue theString, boolean theString_null,
			     UlValue where, boolean where_null, 
			     UlValue len, boolean len_null, 
			     UlValue from, 
			     boolean from_null) 
    {
	// STUFF(s, where, len, from) deletes len characters of s starting at the 1-based position
	// where and inserts from there.
	UlInteger where_integer = (UlInteger)where;
	UlInteger len_integer = (UlInteger)len;
	// Stays true unless all checks pass; in that case true is returned and the result is left
	// empty.
	boolean bad_call = true;
	int where_int = (int)where_integer._value;
	int len_int = (int)len_integer._value;
	UlChar result_str = (UlChar) result;
	int result_str_len = 0;
			   
	if( !theString_null &&
	    !where_null &&
	    !len_null ) {
	    
	    if( where_int >= 0 &&
		len_int >= 0 ) {
		
		UlChar theString_str = (UlChar) theString;
		int theString_str_len = theString_str.length();
		
		if( where_int <= theString_str_len ) {
		    bad_call = false;

		    int result_str_size = result_str.capacity();
		    UlChar from_str = null;
		    int from_str_len = 0;

		    if( !from_null ) {
			from_str = (UlChar)from;
			from_str_len = from_str.length();
		    } 

		    // convert the 1-based position to a 0-based offset
		    if( where_int == 0 ) {
			where_int = 0;
		    } else {
			where_int -= 1;
		    }

		    // End of the deleted span, clamped to the end of s, so a len that runs past the end
		    // deletes only the rest of the string.
		    int where_plus_len_int = Math.min( where_int + len_int, theString_str_len );

		    int from_replace_length = theString_str_len - where_plus_len_int;

		    // The result is built in three pieces, each cut to the capacity still left: the prefix
		    // before where, the inserted text, and the tail after the deleted span.
		    int max_length_before_insertion = Math.min( where_int, Math.min( result_str_size, theString_str_len ) );
		    int truncated_part = result_str_size - max_length_before_insertion;
		    int max_inserted_length = Math.min( truncated_part, from_str_len );
		    int truncated_more = truncated_part - max_inserted_length;
		    int max_replaced_length = Math.min( truncated_more, from_replace_length );

		    // For example, s = "abcdef", where = 2, len = 3 and from = "XY" with ample capacity
		    // give 1 + 2 + 2 = 5 characters: "aXYef". A null from counts as empty and simply
		    // deletes.
		    result_str_len = max_length_before_insertion + max_inserted_length + max_replaced_length;
		    
		    result_str.extend( result_str_len );

		    char[] result_chars = result_str.getChars();
		    char[] theString_chars = theString_str.getChars();

		    System.arraycopy( theString_chars, 0, result_chars, 0, max_length_before_insertion);
		    if( max_inserted_length > 0 ) {
			System.arraycopy( from_str.getChars(), 0, result_chars, max_length_before_insertion, max_inserted_length);
		    }
		    System.arraycopy( theString_chars, where_plus_len_int, result_chars, max_length_before_insertion + max_inserted_length, max_replaced_length);
		}
	    }
	}

	// Runs on every path, so a rejected call leaves an empty result.
	result_str.setLength( result_str_len );
	return bad_call;
    }
    

    ///////////////////////////////////////////////////////////////////////
    //
    // description:		SUBSTR function
    //
	///////////////////////////////////////////////////////////////////////
    public static void substr(UlValue resultPtr, UlValue subStringToFind, UlValue startInd, UlValue len) { 
        // SUBSTR(s, n, l): n is 1-based from the start when positive and counts from the end when
        // negative; a length of 0 gives an empty result.
        int n = (int) ((UlInteger) startInd)._value;
        int l = (int) ((UlInteger) len)._value;

	UlChar str = (UlChar) subStringToFind;
    
	if( l != 0 ) {
       	    int stringLen = str.length();
	    
	    // A negative length selects the -l characters ending at position n. For example, "hello"
	    // with n = 3 and l = -2 becomes n = 2, l = 2, giving "el".
	    if( l < 0 ) {
		n += l + 1;
		l = -l;
	    }


	    // One-based index
	    if (n > 0) {
		// Converts the start to 0-based; a start past the end gives an empty result.
		if (--n >= stringLen) {
		    ((UlChar) resultPtr).setLength(0);
		    return;
		}
	    } else if( n < 0) {
		// A negative start counts back from the end: "hello" with n = -2 and l = 2 starts at
		// offset 3 and gives "lo". A start of 0 is used as offset 0.
		n += stringLen;
		
		// check partial length for negatives
		if (n < 0) {
		    l += n;
		    if (l <= 0) {
			((UlChar) resultPtr).setLength(0);
			return;
		    }
		    n = 0;
		}
	    }
	    
	    // make sure we stop at common string end
	    l = Math.min(l, stringLen - n);
	    
	    UlChar resultChar = (UlChar) resultPtr;
	    char[] iter = str.getChars();
	    
	    // The length was already clipped to the characters left after n; here it is also clipped
	    // to capacity.
	    int limit = Math.min(resultChar.capacity(), l);
	    resultChar.extend( limit );
	    resultChar.setLength( limit );
    	    
    	    if (limit > 0) {
		System.arraycopy( iter, n, resultChar.getChars(), 0, limit );
	    }
    	}
	else {
	    ((UlChar) resultPtr).setLength(0);
	}
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // description:		lower-case conversion through the collation
    //
	///////////////////////////////////////////////////////////////////////
    public static void toLower(UlSqlStmt stmt, UlValue v1, UlValue v2) {
	    // Lowercasing is done by the collation, so its case rules apply.
	    Collation collation = stmt._connection.getCollation();
	    collation.lower((UlChar) v1,(UlChar) v2);
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // description:		upper-case conversion through the collation
    //
	///////////////////////////////////////////////////////////////////////
    public static void toUpper(UlSqlStmt stmt, UlValue v1, UlValue v2) {
        // Uppercasing is done by the collation, so its case rules apply.
        Collation collation = stmt._connection.getCollation();
	    collation.upper((UlChar) v1,(UlChar) v2);
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // description:		TRIM function
    //
	///////////////////////////////////////////////////////////////////////
    public static void trim(UlSqlStmt stmt, UlValue result, UlValue theString)   {
        // Characters are treated as blanks by collation.isSpace, not by a fixed set. A string that
        // is all blanks leaves start equal to end and so gives an empty result.
        Collation collation = stmt._connection.getCollation();
        
	    UlChar resultChar = (UlChar) result;

	    UlChar stringChar = (UlChar) theString;
	    // used multi times
	    char[] iter = stringChar.getChars();

	    int start = 0, appendLen = 0;
	    int end = stringChar.length();
    	    
	    // check start for blanks
	    for( int i = start; end > i; ++i ) {

			if (!collation.isSpace(iter[i])) break;
			start++;
		}
    
	    // check linear back for end of blanks
	    if (end > start) {
		// Scans back from the last character. For "  ab " the scan stops at 'b', end is 4 after
		// the adjustment below, and the result is "ab".
		for( int i = --end; i >= start; --i ) {
                    if (!collation.isSpace(iter[i])) break;
                    --end;
		}
		// one extra past non-match
		++end;
	    }
    
	    // end is exclusive here, so this is the count of kept characters.
	    appendLen = end - start;

	    int limit = (int) Math.min(resultChar.capacity(), appendLen);
	    resultChar.extend( limit );
	    resultChar.setLength( limit );
    	    
    	    if (limit > 0) {
		System.arraycopy( iter, start, resultChar.getChars(), 0, limit );
	    }
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // description:		LTRIM function
    //
	///////////////////////////////////////////////////////////////////////
    public static void lTrim(UlSqlStmt stmt, UlValue result, UlValue theString) { 
        // Only leading characters the collation calls blanks are dropped; for example, "  ab "
        // gives "ab ".
        Collation collation = stmt._connection.getCollation();
        
	    UlChar resultChar = (UlChar) result;

	    UlChar stmtChar = (UlChar) theString;
	    // used multi times
	    char[] iter = stmtChar.getChars();

	    int start = 0, appendLen = 0;
	    int end = stmtChar.length();
    	    
	    // check start for blanks
	    for( int i = start; end > i; ++i ) {
                if (!collation.isSpace(iter[i])) break;
                start++;
                }
    
	    // end is still the full length, so everything after the leading blanks is kept, cut to
	    // capacity.
	    appendLen = end - start; // ie, end

	    int limit = (int) Math.min(resultChar.capacity(), appendLen);
	    resultChar.extend( limit );
	    resultChar.setLength( limit );
    	    
    	    if (limit > 0) {
		System.arraycopy( iter, start, resultChar.getChars(), 0, limit );
	    }
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // description:		RTRIM function
    //
	///////////////////////////////////////////////////////////////////////
    public static void rTrim(UlSqlStmt stmt, UlValue result, UlValue theString) {
        // Only trailing characters the collation calls blanks are dropped; for example, "  ab "
        // gives "  ab".
        Collation collation = stmt._connection.getCollation();
        
    	UlChar resultChar = (UlChar) result;

	    UlChar stmtChar = (UlChar) theString;
	    // used multi times
	    char[] iter = stmtChar.getChars();

	    int start = 0, appendLen = 0;
	    int end = stmtChar.length();
    	    
	    // The guard skips the scan for an empty string, where end - 1 would be -1.
	    if (end > start) {
            for( int i = --end; i >= start; --i ) {
				if (!collation.isSpace(iter[i])) break;
				--end;
			}
			// one extra past non-match
			++end;
		}
    
	    appendLen = end - start;

	    int limit = (int) Math.min(resultChar.capacity(), appendLen);
	    resultChar.extend( limit );
	    resultChar.setLength( limit );
    	    
    	    if (limit > 0) {
            System.arraycopy( iter, start, resultChar.getChars(), 0, limit );
            }
        }

}
