package welredex.ultralite.runtime;

/**
 * Character collation used by the Ultralite runtime.
 *
 */

public class Collation {

    /*
     * Unilib identifies collations with CID values.
     */

    long _unilib_cid;


    /*
     * Primary sort value of each character in this collation.  Upper-
     * and lower-case letters are weighted differently in this array.
     */

    byte[] _respect;


    /*
     * Primary sort value of each character in this collation.  Upper-
     * and lower-case letters are weighted the same in this array.
     */

    byte[] _ignore;


    /*
     * For the collation represented by an instance of this class, the
     * lower case version of any character is stored here.
     */

    byte[] _to_lower;


    /*
     * For the collation represented by an instance of this class, the
     * upper case version of any character is stored here.
     */

    byte[] _to_upper;


    /*
     * Maps character values to character attribute flags (see the
     * static var decls below).
     */

    byte[] _flags;


    /* bit values for character attributes */

    static final byte ACOF_IS_SPACE = -128; /* 0x80 */

    /**
     * The ACOF_IS_* values are single bits, so one _flags entry can mark a character as any mix of
     * space, digit and letter. ACOF_IS_SPACE is the sign bit, which is why it is written as -128.
     */
    static final byte ACOF_IS_DIGIT = 64;   /* 0x40 */

    static final byte ACOF_IS_ALPHA = 32;   /* 0x20 */


    /*
     * Sorted list of the non-ASCII Unicode characters known to this
     * collation; _to_ascii gives the table index of each entry and
     * _to_unicode maps table indexes from 128 up back into this list.
     */

    char[] _unicodes;

    /**
     * Parallel to _unicodes: _to_ascii[i] is the table index of _unicodes[i]. It is read as an
     * unsigned byte, so it can name any index from 0 to 255.
     */
    byte[] _to_ascii;

    /**
     * Indexed by table index minus 128. The stored byte is used directly as an index into
     * _unicodes.
     */
    byte[] _to_unicode;


    /**
     * Returns a boolean that indicates whether comparisons using this
     * collation object are case sensitive.
     *
     * @return  <i>true</i> if this collation object will provide case
     *   sensitive semantics for values compared with it; <i>false</i>
     *   otherwise
     */

    public boolean case_sensitive()
    {

	// Case sensitivity is true as soon as any character weighs differently in the two tables. This
	// reads _respect at every index of _ignore, so _respect must be at least as long.
	for (int i = 0; i < _ignore.length; i += 1)
	    if (_respect[i] != _ignore[i])
		return ((true));

	return ((false));

    } /* case_sensitive() */


    /**
     * Compares two specified characters according to this collation.
     *
     * @return  The value <i>0</i> if <i>lhs</i> is equal to <i>rhs</i>,
     *   -1 if lhs is less than rhs, and +1 if lhs is greater than rhs.
     */

    byte compare(char lhs, char rhs)
    {
	// Equal characters return at once, without any table lookup.
	if (lhs == rhs)
	{
	    // identical characters always compare equal

	    return ((byte) 0);
	}

	int lhs_index = lhs;

	// Characters below 128 index the tables directly. Others are binary searched in _unicodes over
	// the half-open range [first, last).
	if (lhs_index >= 128) // not in ASCII ctab
	{
	    int list_size = _unicodes.length;

	    lhs_index = -1;		// not found yet

	    int first = 0;		// search whole dataset
	    int last = list_size;
	    int halfway = list_size / 2;

	    // With an empty _unicodes, halfway starts at 0 and is not below 0, so the loop never runs
	    // and the index stays -1.
	    while (halfway < list_size)
	    {
		char hit = _unicodes[halfway];
		if (hit == lhs)
		{
		    lhs_index = _to_ascii[halfway] & 0xff;
		    break;
		}
		else
		{
		    // first == last means the range has shrunk to nothing, so the character is not in the
		    // list.
		    if (first == last) // empty search range?
			break;
			//...that's all folks
		    else if (hit > lhs)
			last = halfway; // lower half
		    else
			first = 1 + halfway; // upper half
		}
		halfway = (first + last) / 2; // recompute midpoint
	    }
	}

	int lhs_p_wt; // primary weight for lhs

	// A character unknown to the collation weighs 65536 plus its code. Table weights are 0..255,
	// so it sorts after every known character, and unknown characters sort by code: U+4E00 weighs
	// 65536 + 19968 = 85504.
	if (lhs_index != -1)
	    lhs_p_wt = _respect[lhs_index] & 0xff; // ascii
	else
	    lhs_p_wt = 65536 + lhs; // unicode

	int rhs_index = rhs;

	if (rhs_index >= 128) // not in ASCII ctab
	{
	    int list_size = _unicodes.length;

	    rhs_index = -1;		// not found yet

	    int first = 0;		// search whole dataset
	    int last = list_size;
	    int halfway = list_size / 2;

	    while (halfway < list_size)
	    {
		char hit = _unicodes[halfway];
		if (hit == rhs)
		{
		    rhs_index = _to_ascii[halfway] & 0xff;
		    break;
		}
		else
		{
		    if (first == last) // empty search range?
			break;
			//...that's all folks
		    else if (hit > rhs)
			last = halfway; // lower half
		    else
			first = 1 + halfway; // upper half
		}
		halfway = (first + last) / 2; // recompute midpoint
	    }
	}

	int rhs_p_wt; // primary weight for rhs

	if (rhs_index != -1)
	    rhs_p_wt = _respect[rhs_index] & 0xff; // ascii
	else
	    rhs_p_wt = 65536 + rhs; // unicode

	int ret = 0;

	if (lhs_p_wt > rhs_p_wt)
	    ret = 1;
	else if (lhs_p_wt < rhs_p_wt)
	    ret = -1;

	return ((byte) ret);
	//...that's all folks

    } /* compare(CHAR_T, CHAR_T) */


    /**
     * Compares two specified sequences of characters according to this
     * collation.
     *
     * @param lhs     the left-hand characters to compare
     * @param offset  the first position used in <i>lhs</i>
     * @param rhs     the right-hand characters to compare
     * @param mchars  the first position used in <i>rhs</i>
     * @param nchars  the number of characters to compare
     *
     * @return  The value <i>0</i> if <i>lhs</i> is equal to <i>rhs</i>,
     *   -1 if lhs is less than rhs, and +1 if lhs is greater than rhs.
     */

    byte compare(char[] lhs, int offset, char[] rhs, int mchars, int nchars)
    {
	boolean err = false;

	if (offset < 0) err = true;
	if (mchars < 0) err = true;
	if (nchars < 0) err = true;
	if ((lhs != null) && (lhs.length < (offset + nchars))) err = true;
	if ((rhs != null) && (rhs.length < (mchars + nchars))) err = true;

	int ret = 0;

	// Positions are compared in order and the first unequal pair decides. When nchars is 0 the
	// result is 0.
	for (int i = 0; i < nchars; i += 1)
	{
	    ret = compare(lhs[offset+i], rhs[mchars+i]);

	    if (ret != 0)
		break;
		//...that's all folks
	}

	return ((byte) ret);

    } /* compare(CHAR_T[], CHAR_T[]) */


    /**
     * Compares two specified strings according to this collation.
     *
     * @param lhs
     *   The left-hand string to compare.  We assume the characters that
     *   make up the string are arranged in index order (consecutively
     *   starting with index zero and proceeding to <i>length - 1</i>.
     *
     * @param rhs
     *   The right-hand string to compare.  <i>rhs</i> is assumed to be
     *   encoded <i>exactly</i> like <i>lhs</i> (with same kind of char-
     *   acter values, etc.).
     *
     * @return  The value <i>0</i> if <i>lhs</i> is equal to <i>rhs</i>,
     *   -1 if lhs is less than rhs, and +1 if lhs is greater than rhs.
     *
     * @see UlChar
     */

    byte compare(UlChar lhs, UlChar rhs)
    {
	char[] left_chars = lhs.getChars();
	char[] right_chars = rhs.getChars();

	int left_fill = lhs.length();
	int right_fill = rhs.length();

	// Only the common prefix is compared first. Any excess is handled below.
	int least = left_fill > right_fill ? right_fill : left_fill;

	byte diff = compare(left_chars, 0, right_chars, 0, least);

	// On an equal prefix, the tail of the longer string is compared against blanks, so trailing
	// blanks never make strings unequal: "ab" equals "ab  ". sign flips the result when rhs is the
	// longer one, so it still reads as lhs against rhs.
	if (diff == 0)
	{
	    int sign = 1, spoof = left_fill;
	    char[] song = left_chars;

	    // Equal lengths take the else branch with spoof equal to least, so the blank loop does not
	    // run and 0 is returned.
	    if (left_fill > right_fill)
	    {
		sign = 1;
		spoof = left_fill;
		song = left_chars;
	    }
	    else
	    {
		sign = -1;
		spoof = right_fill;
		song = right_chars;
	    }

	    // the excess characters of the longer string compare against blanks
	    for (int l = least; l < spoof; l += 1)
		if ((diff = compare(song[l], ' ')) != 0)
		    return ((byte) (sign * diff));
		    //...that's all folks
	}

	return ((byte) diff);

    } /* compare(UlChar, UlChar) */


    /**
     * Computes the predecessor of a given character encoding according to
     * this collation.
     *
     * @param from
     *   The character for which we must find a predecessor.
     *
     * @return  The character code that has the highest primary weight
     *   lower than that of <i>from</i>, or <i>0xffff</i> if <i>from</i>
     *   is not known to this collation.
     */

    char getPreceedingChar(char from)
    {
	int index = from;

	if (index >= 128) // not in ASCII ctab
	{
	    int list_size = _unicodes.length;

	    index = -1;		// not found yet

	    int first = 0;		// search whole dataset
	    int last = list_size;
	    int halfway = list_size / 2;

	    while (halfway < list_size)
	    {
		char hit = _unicodes[halfway];
		if (hit == from)
		{
		    index = _to_ascii[halfway] & 0xff;
		    break;
		}
		else
		{
		    if (first == last) // empty search range?
			break;
			//...that's all folks
		    else if (hit > from)
			last = halfway; // lower half
		    else
			first = 1 + halfway; // upper half
		}
		halfway = (first + last) / 2; // recompute midpoint
	    }
	}

	// 0xffff is kept when the character is unknown to the collation.
	char pred = 0xffff; // preceeding char

	if (index != -1)
	{
	    byte[] map = _respect;
	    int map_size = map.length;
	    int weight = map[index] & 0xff;
	    int pred_index = 0;
	    int max_pred_wt = -1;
	    // A weight one below the start is the best possible predecessor, so finding it ends the
	    // scan early.
	    int accept_val = weight - 1;

	    // The scan walks down from index and wraps to the top of the table, stopping when it
	    // returns to index. It keeps the highest weight strictly below the start. Among equal
	    // weights the first one met wins, because equal weights are skipped.
	    for (int q = index; ; )
	    {
		if (--q < 0)
		    q = map_size - 1;

		if (q == index)
		    break;
		    //...that's all folks
		else if (((map[q] & 0xff) >= weight)
		  || ((map[q] & 0xff) <= max_pred_wt))	// using unsigned values
		    continue;
		    //...keep looking

		max_pred_wt = map[pred_index = q] & 0xff;

		if (max_pred_wt == accept_val)
		    break;
		    //...that's all folks
	    }

	    // Table indexes 128 and up map back to a Unicode character through _to_unicode.
	    pred = (pred_index >= 128 ? _unicodes[_to_unicode[pred_index - 128]] : (char) pred_index);
	}

	return ((char) pred);
	//...that's all folks

    } /* getPreceedingChar(CHAR_T) */


    /**
     * Computes the successor of a given character encoding according to
     * this collation.
     *
     * @param origin
     *   The character for which we must find a successor.  Typically this
     *   is a character where all possible successors are of interest (i.e.,
     *   there's no valid reason to specify that <i>origin</i> must be case-
     *   insensitive in this collation).
     *
     * @return  The unique character code that has a primary weight high-
     *   er than <i>origin</i>, such that no character that has a primary
     *   weight higher than <i>origin</i> has a primary weight less than
     *   the character code returned.
     */

    char getSucceedingChar(char origin)
    {
	int index, succ = 0;

	boolean found = false; // a character of higher weight was found

	if ((index = origin) >= 128) // not in ASCII ctab
	{
	    int list_size = _unicodes.length;

	    index = -1;		// not found yet

	    int first = 0;		// search whole dataset
	    int last = list_size;
	    int halfway = list_size / 2;

	    while (halfway < list_size)
	    {
		char hit = _unicodes[halfway];
		if (hit == origin)
		{
		    index = _to_ascii[halfway] & 0xff;
		    break;
		}
		else
		{
		    if (first == last) // empty search range?
			break;
			//...that's all folks
		    else if (hit > origin)
			last = halfway; // lower half
		    else
			first = 1 + halfway; // upper half
		}
		halfway = (first + last) / 2; // recompute midpoint
	    }
	}

	char ret = 0xffff; // successor char

	if (index != -1)
	{
	    byte[] map = _respect;
	    // min_succ_wt starts at 0x10000, above any byte weight, so the first higher weight found
	    // is always taken.
	    int map_size = map.length, min_succ_wt = 0x10000;
	    int wt = map[index] & 0xff, q, r, perfect = 1 + wt;

	    succ = 0;

	    // The scan walks up from index and wraps to 0, keeping the lowest weight strictly above
	    // the start. Reaching wt + 1 (perfect) cannot be beaten, so the scan stops there.
	    for (q = index; ; )
	    {
		if ((++q) >= map_size)
		    q = 0;

		if (q == index)
		    break;
		    // that's all, folks

		else if (((r = (map[q] & 0xff)) <= wt)
		  || (r >= min_succ_wt))	// using unsigned values
		    continue;
		    // keep looking

		min_succ_wt = r;
		succ = q;

		found = true; // found one weightwise here

		if (r == perfect)
		    break;
		    //...win big time here; we're outta here
	    }

	    if (found)
	    {
		ret = ((succ >= 128)
		  ? _unicodes[_to_unicode[succ - 128]]
		  : (char) succ
		  );
	    }
	}
	// With no known successor (origin unknown, or nothing weighs more), the result is the next
	// code above origin that is missing from the tables. Unknown characters weigh 65536 plus their
	// code, so this is the next character in sort order.
	if (ret == 0xffff) do
	{
	    if ((index = ++origin) >= 128) // not in ASCII ctab
	    {
		int list_size = _unicodes.length;

		index = -1;		// not found yet

		int first = 0;		// search whole dataset
		int last = list_size;
		int halfway = list_size / 2;

		while (halfway < list_size)
		{
		    char hit = _unicodes[halfway];
		    if (hit == origin)
		    {
			index = _to_ascii[halfway] & 0xff;
			break;
		    }
		    else
		    {
			if (first == last) // empty search range?
			    break;
			    //...that's all folks
			else if (hit > origin)
			    last = halfway; // lower half
			else
			    first = 1 + halfway; // upper half
		    }
		    halfway = (first + last) / 2; // recompute midpoint
		}
	    }

	    // Codes below 128 always have a table index, so only a code of 128 or more that is absent
	    // from _unicodes ends the search.
	    if (index == -1)
	    {
		ret = origin;
		break;
	    }

	} while (origin != 0xffff);
	/*
	 * We terminate this while() loop with at most 64 K iterations.
	 */

	return ((char) ret);
	//...that's all folks

    } /* getSucceedingChar(CHAR_T) */


    /**
     * Determines whether a given character is alphabetic.  This function
     * lets collations support alternate local language interpretations of
     * what character are alphabetic and which are not.
     *
     * @return  <i>true</i> if the character is alphabetic in a textual
     *   context; <i>false</i> otherwise
     */

    boolean isAlpha(char chr)
    {
	boolean ret = false;

	int index = chr;
	if (index >= 128) // not in ASCII ctab
	{
	    int list_size = _unicodes.length;

	    index = -1;		// not found yet

	    int first = 0;		// search whole dataset
	    int last = list_size;
	    int halfway = list_size / 2;

	    while (halfway < list_size)
	    {
		char hit = _unicodes[halfway];
		if (hit == chr)
		{
		    index = _to_ascii[halfway] & 0xff;
		    break;
		}
		else
		{
		    if (first == last) // empty search range?
			break;
			//...that's all folks
		    else if (hit > chr)
			last = halfway; // lower half
		    else
			first = 1 + halfway; // upper half
		}
		halfway = (first + last) / 2; // recompute midpoint
	    }
	}

	// A character unknown to the collation has no flags, so isAlpha, isDigit and isSpace all
	// return false for it.
	if (index != -1)
	    ret = ((_flags[index] & ACOF_IS_ALPHA) != 0);

	return ((ret));
	//...that's all folks

    } /* isAlpha(CHAR_T) */


    /**
     * Determines whether a given character is a digit.  This function
     * lets collations support alternate local language interpretations of
     * what character are considered digits and which are not.
     *
     * @return  <i>true</i> if the character is to be treated as a digit
     *   by this collation; <i>false</i> otherwise
     *
     *  Note that there are non-ASCII characters which are considered
     *  digits.
     */

    boolean isDigit(char chr)
    {
	boolean ret = false;

	int index = chr;
	if (index >= 128) // not in ASCII ctab
	{
	    int list_size = _unicodes.length;

	    index = -1;		// not found yet

	    int first = 0;		// search whole dataset
	    int last = list_size;
	    int halfway = list_size / 2;

	    while (halfway < list_size)
	    {
		char hit = _unicodes[halfway];
		if (hit == chr)
		{
		    index = _to_ascii[halfway] & 0xff;
		    break;
		}
		else
		{
		    if (first == last) // empty search range?
			break;
			//...that's all folks
		    else if (hit > chr)
			last = halfway; // lower half
		    else
			first = 1 + halfway; // upper half
		}
		halfway = (first + last) / 2; // recompute midpoint
	    }
	}

	if (index != -1)
	    ret = ((_flags[index] & ACOF_IS_DIGIT) != 0);

	return ((ret));
	//...that's all folks

    } /* isDigit(CHAR_T) */


    /**
     * Determines whether a given character is whitespace.  This function
     * lets collations support alternate local language interpretations of
     * what character are considered whitespace and which are not.
     *
     * @return  <i>true</i> if the character is to be treated as whitespace
     *   by this collation; <i>false</i> otherwise
     */

    boolean isSpace(char chr)
    {
	boolean ret = false;

	int index = chr;
	if (index >= 128) // not in ASCII ctab
	{
	    int list_size = _unicodes.length;

	    index = -1;		// not found yet

	    int first = 0;		// search whole dataset
	    int last = list_size;
	    int halfway = list_size / 2;

	    while (halfway < list_size)
	    {
		char hit = _unicodes[halfway];
		if (hit == chr)
		{
		    index = _to_ascii[halfway] & 0xff;
		    break;
		}
		else
		{
		    if (first == last) // empty search range?
			break;
			//...that's all folks
		    else if (hit > chr)
			last = halfway; // lower half
		    else
			first = 1 + halfway; // upper half
		}
		halfway = (first + last) / 2; // recompute midpoint
	    }
	}

	if (index != -1)
	    ret = ((_flags[index] & ACOF_IS_SPACE) != 0);

	return ((ret));
	//...that's all folks

    } /* isSpace(CHAR_T) */


    /**
     * Converts a specified string to the equivalent, lowercase character
     * according to this collation.
     *
     * @param result
     *   The UlChar instance to receive the generated string.
     *
     * @param orig
     *   The uppercase string to convert.
     *
     * @see UlChar
     */

    void lower(UlChar result, UlChar orig)
    {
	byte[] map = _to_lower;

	result.initVarying();
	char[] src = orig.getChars();

	int index;

	// The output is cut to the capacity of result. Characters beyond it are dropped.
	int dstlmt = result.capacity();
	int srclmt = orig.length();

	if (srclmt > dstlmt)
	    srclmt = dstlmt;

	// Characters are converted from last to first. Each one keeps its position in result.
	while (srclmt > 0)
	{
	    char chr = src[--srclmt];

	    if ((index = chr) >= 128) // not in ASCII ctab
	    {
		int list_size = _unicodes.length;

		index = -1;		// not found yet

		int first = 0;		// search whole dataset
		int last = list_size;
		int halfway = list_size / 2;

		while (halfway < list_size)
		{
		    char hit = _unicodes[halfway];
		    if (hit == chr)
		    {
			index = _to_ascii[halfway] & 0xff;
			break;
		    }
		    else
		    {
			if (first == last) // empty search range?
			    break;
			    //...that's all folks
			else if (hit > chr)
			    last = halfway; // lower half
			else
			    first = 1 + halfway; // upper half
		    }
		    halfway = (first + last) / 2; // recompute midpoint
		}
	    }

	    // A character unknown to the collation is copied unchanged. A mapped value of 128 or more
	    // is turned back into Unicode through _to_unicode.
	    if (index != -1)
	    {
		int cc = map[index] & 0xff;
		chr = (cc >= 128 ? _unicodes[_to_unicode[cc - 128]] : (char) cc);
	    }

	    result.setCharAt(srclmt, chr);
	}

    } /* lower(UlChar, UlChar) */


    /**
     * Converts a specified string to the equivalent, uppercase character
     * according to this collation.
     *
     * @param result
     *   The UlChar instance to receive the generated string.
     *
     * @param orig
     *   The lowercase string to convert.
     *
     * @see UlChar
     */

    void upper(UlChar result, UlChar orig)
    {
	byte[] map = _to_upper;

	result.initVarying();
	char[] src = orig.getChars();

	int index;

	int dstlmt = result.capacity();
	int srclmt = orig.length();

	if (srclmt > dstlmt)
	    srclmt = dstlmt;

	while (srclmt > 0)
	{
	    char chr = src[--srclmt];

	    if ((index = chr) >= 128) // not in ASCII ctab
	    {
		int list_size = _unicodes.length;

		index = -1;		// not found yet

		int first = 0;		// search whole dataset
		int last = list_size;
		int halfway = list_size / 2;

		while (halfway < list_size)
		{
		    char hit = _unicodes[halfway];
		    if (hit == chr)
		    {
			index = _to_ascii[halfway] & 0xff;
			break;
		    }
		    else
		    {
			if (first == last) // empty search range?
			    break;
			    //...that's all folks
			else if (hit > chr)
			    last = halfway; // lower half
			else
			    first = 1 + halfway; // upper half
		    }
		    halfway = (first + last) / 2; // recompute midpoint
		}
	    }

	    // Same handling as lower(): unknown characters pass through unchanged and high table
	    // indexes map back through _to_unicode.
	    if (index != -1)
	    {
		int cc = map[index] & 0xff;
		chr = (cc >= 128 ? _unicodes[_to_unicode[cc - 128]] : (char) cc);
	    }

	    result.setCharAt(srclmt, chr);
	}

    } /* upper(UlChar, UlChar) */


    /**
     * @param cid: the CID value that identifies the collation.
     *
     * @param respect: the primary weight of each character, with case
     *    respected.
     *
     * @param ignore: the primary weight of each character, with case
     *    ignored.
     *
     * @param to_lower: maps each character to its lowercase equivalent.
     *
     * @param to_upper: maps each character to its uppercase equivalent.
     *
     * @param flags: character attribute flags (ACOF_IS_*) of each
     *    character.
     *
     * @param unicodes: the non-ASCII Unicode characters known to this
     *    collation, sorted in numerical order.
     *
     * @param to_ascii: the table index of each entry of <i>unicodes</i>.
     *
     * @param to_unicode: the <i>unicodes</i> entry of each table index
     *    from 128 up.
     */

    public Collation(long cid, byte[] respect, byte[] ignore, byte[] to_lower, byte[] to_upper, byte[] flags, char[] unicodes, byte[] to_ascii, byte[] to_unicode)
    {
	// The arrays are stored as given, not copied. Later changes by the caller show up in this
	// collation.
	_unilib_cid = cid;
	_respect = respect;
	_ignore = ignore;
	_to_lower = to_lower;
	_to_upper = to_upper;
	_flags = flags;
	_unicodes = unicodes;
	_to_ascii = to_ascii;
	_to_unicode = to_unicode;
    }

} // class Collation
