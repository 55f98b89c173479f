package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Character value with a logical capacity kept apart from its buffer size. Writes are limited by
 * _capacity, while the buffer may be longer and is grown through the memory manager.
 */
public class UlChar extends UlValue implements Reusable
{
    protected static String extra_pad = "xyz";

    /// Digits used when converting an integer to characters.
    protected static char digs[] =
        { '0', '1', '2', '3', '4', '5', '6', '7',
          '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /// A zero-length UlChar.
    public static final UlChar ULZeroLength_CHAR = new UlChar();

    private char[] _text;           ///< character array
    private int _length;            ///< length of character array
    /**
     * Zero until setCapacity is called, so append, assign and setCharAt keep nothing before then.
     */
    private int _capacity = 0;	
    /** Create an empty string. 
     */
    public UlChar()
    {
        _length = 0;
	_text = null;
    }

    /** Return the domain of this UlChar object.
     */
    public UlDomain getDomain()
    {
        return UlDomain.alloc(7, _length, 0);
    }

    public int append(char c)
    {
        int status = 0;

        // Fails with -158 once the length has reached the capacity.
        if (_capacity > _length) {
            int new_length = _length + 1;
            extend(new_length);
            _length = new_length;
            _text[new_length-1] = c;
        } else {
            status = -158;
        }

        return status;
    }

    /* Append another UlChar object's characters to this object.
     * This performs a concatenation for character data.
     * This operation may need to extend the size of this UlChar object.
     * @param source  the object who's characters we wish to append to this.
     * @return        0.
     */
    public int append(UlChar source)
    {
	int status = 0;
        int length_to_copy = source._length;

	if (length_to_copy > 0) {
	    // The source is silently truncated to the room left, and 0 is still returned. For example,
	    // capacity 5, length 3 and a 4-character source copy only 2 characters.
	    int available_space = _capacity - _length;

	    if (available_space < length_to_copy) {
	  	length_to_copy = available_space;
	    }
	    int new_length = _length + length_to_copy;
	    extend(new_length);
	    System.arraycopy(source._text, 0, _text, _length, length_to_copy);
	    _length = new_length;
	}

	return status;
    } // append
        
    int assign(UlValue from) {
	UlChar f = (UlChar)from;
	// Truncates to the capacity; a zero capacity yields an empty value.
	_length = _capacity < f._length ? _capacity : f._length;
	if (_length > 0){
	    this.extend(_length);
	    System.arraycopy(f._text, 0, _text, 0, _length);
	}
	return 0;
    }
    public int assign(UlValue from, UlDomain from_dom)  {
	return assign(from);
    }
    /* Assign and report a non-zero result to the statement.
     */
    void assign(UlSqlStmt stmt, UlValue from)
    {
	int asa_sql_error = assign(from);
	if (asa_sql_error != 0)
	    stmt.setError(asa_sql_error);      
    }

    /* Divide treating the dividend as unsigned; a zero divisor gives 0.
     */
    private static long divideUnsigned(long value, long divisor)
    {
	// Unsigned division of a long. For example, value -1 (2^64-1) and divisor 10: half / 10 * 2 =
	// 1844674407370955160; the leftover 15 / 10 adds 1, giving 1844674407370955161. A negative
	// divisor is 2^63 or more as unsigned, so the quotient can only be 0 or 1.
	if (divisor == 0)
	    return 0;
	if (divisor > 0) {
	    if (value >= 0)
		return value / divisor;
	    long half = value >>> 1;
	    if (half < divisor)
		return 1;
	    long quotient = half / divisor * 2;
	    return quotient + (value - quotient * divisor) / divisor;
	}
	if (value >= 0)
	    return 0;
	if (value >= divisor)
	    return 1;
	return 0;
    }

    int assignFromInteger(UlInteger val, UlDomain d, int base) {

	int return_value = 0;
	
	long val2 = val._value;
	boolean neg = false;
	boolean signed = d.signed();
	
	// Domain 23 is treated as unsigned 64-bit, where a negative long stands for a value of at
	// least 2^63.
	if ((val2 < 0) &&
	    (d._domain_type == 23)) {
	    // A negative value of this unsigned domain cannot just be
	    // negated: split it into its leading digits and its last digit.
	    long div = base;
	    // The leading part is non-negative, so the recursive call takes the signed branch and
	    // recurses only once. The final append fails with -158 if no room is left for the last
	    // digit.
	    long high_digit = divideUnsigned(val2, div);
	    long low_digit = val2 - high_digit * div;

	    UlInteger high_number = Support._memmgr.allocUlInteger(d);

	    high_number.setValue(high_digit);

	    return_value = assignFromInteger(high_number, d, base);

	    Support._memmgr.freeUlInteger(high_number);

	    if (return_value == 0) {
		// Convert low_digit to a char and append it to the string.
		char current_digit = digs[(int)low_digit];
		return_value = append(current_digit); 
	    }

	} else {
	    if ((signed) && (val2 < 0)) {
		neg = true;
		// Negating Long.MIN_VALUE leaves it negative; the rem < 0 correction below still yields
		// the right digits.
		val2 = -val2;            
	    }

	    int digit_count = 1;
	    long value2ref  = val2;

	    // Calculate the number of digits in value2
	    while ((value2ref /= base) != 0) // division by 0 is not legal
		digit_count++;

	    // One more for the sign
	    if (neg)
		digit_count++;
	    // Returns -158 without touching the buffer when the digits (plus sign) exceed the
	    // capacity.
	    if (digit_count > _capacity) {
		return_value = -158;
	    } else {
		int rem;
		this.extend(digit_count);
		_length =digit_count;
		// Digits are filled from the right, leaving index 0 for the sign; 255 in base 16 gives
		// "ff".
		do {
		    long valref2 = val2 / base;
		    rem = (int)(val2 - (valref2 * base));
		    if (rem < 0)
			rem = -rem;
		    digit_count--;
		    _text[digit_count] = (char) digs[rem];
		    val2 = valref2;
		} while (val2 != 0);
		if (neg) {
		    _text[0] = '-';
		}
	    }
	}
	return return_value;
    }

    
    int assignToInteger(UlInteger v, UlDomain d) {

	// Remains -157 unless the scan reaches the end of the text after at least one digit, allowing
	// only spaces after the digits. Empty, all-space, sign-only and trailing-garbage text all
	// fail.
	int return_value = -157;
	boolean pos = true;
	int pos2 = 0;

	// We calculate using two pieces so that those values bigger than
	// INT64_MAX and less than UINT64_MAX can be held. 
	long hi = 0;
	long low = 0;
	// The magnitude is kept as hi * 2^32 + low. Each digit's carry above 32 bits moves into hi,
	// and parsing stops once hi needs more than 32 bits, i.e. the value reaches 2^64.
	int val = 32;

	while ((pos2 < _length)&&
	       (Character.isSpaceChar(_text[pos2])))
	    pos2++;

	if (pos2 < _length) {
	    char c = _text[pos2];
	    boolean has_digits = true;
	    if ((c == '-') ||
		(c == '+')) {
		pos = (c == '+');
		pos2++;
		if (pos2 < _length)
		    c = _text[pos2];
		else
		    has_digits = false;    // a sign alone is not a number
	    }
	    while (has_digits) {
		int digit = Character.digit(c, 10);
		// A space ends the digits; any later non-space, including another digit, leaves the result
		// at -157.
		if (digit == -1) {
		    // We have reached a non-digit, the rest must be spaces
		    while (Character.isSpaceChar(c)) {
			if (++pos2 >= _length) {
			    return_value = 0;
			    break;
			}
			c = _text[pos2];
		    }
		    break;
		}

		long tempint = (low * 10) + digit;
		hi = (hi * 10) + (tempint >> val);
		low = tempint & 0xffffffffL;
		
		if ((hi & 0xffffffff00000000L) != 0) {
		    // too large
		    break;
		}
		pos2++;
		if (pos2 >= _length) {
		    return_value = 0;
		    break;
		}
		c = _text[pos2];
	    }
	}

	// Range checks follow the destination domain. Signed domains allow a negative magnitude one
	// larger than the positive limit.
	if (return_value == 0){
	    // Could be -9223372036854775808.
	    return_value = -157;
	    long result = low;
	    /* Now we have our answer in hi and lo -
	       complete the conversion */
	    switch (d._domain_type) {
	    case 2:
		// signed 32 bit
		if (hi!= 0 || (pos && (low > 2147483647)) ||
		    (!pos && (low > 2147483648L)))
		    return return_value;
		break;
	    case 21:
	    case 30:
		// Unsigned 32 can only be positive numbers
		if (!pos|| hi != 0)
		    return return_value;
		break;
	    case 1:
		// signed 16 bit
		if (hi != 0 || (pos && (low > 32767)) ||
		    (!pos && (low > 32768)))
		    return return_value;
		break;
	    case 22:
		// unsigned 16 bit
		if (!pos|| hi != 0 || low > 65535)
		    return return_value;
		break;
	    case 19:
		// unsigned 8 bit
		if (!pos || hi != 0 || low > 255)
		    return return_value;
		break;
	    case 20:
		// signed 64 bit
		if ((pos && (hi > 2147483647)) ||
		    (!pos && (hi > 2147483648L)))
		    return return_value;
		// "-9223372036854775808" gives hi = 2^31 and low = 0, so this makes Long.MIN_VALUE, and
		// the later negation leaves it unchanged.
		result = result | (hi << 32);
		break;
	    case 23:
		// unsigned 64 bit
		if (!pos|| (hi > 4294967295L)){
		    return return_value;
		}
		// Unsigned 64-bit values are kept as their bit pattern: 18446744073709551615 is stored as
		// -1.
		result = result | (hi << 32);
		break;
	    case 24:
		// Any non-zero value becomes 1.
		result = (result==0)?0:1 ;
		break;
	    default:
		break;
	    }
	    // Now check the sign to see if the number should be
	    // negative.
	    result = pos ? result : -result;
	    v._value = result;   
	    return_value = 0;               
	}
	return return_value;
    }


/**
 * return the capacity
 */
    int capacity() { return _capacity;}


    /** Get the character at the specified position. If the specified position 
     * is beyond the end of the array then return the null character.
     * @param pos the subscript of the character whose value we want to return.
     * @return the character in the specified position.
     */
    char charAt(int pos)
    {
        char c;

        // If the specified position is off the end of the array return a \0.
        if (pos >= _length)
            c = '\0';
        else
            c = _text[pos];

        return c;
    }

     /** Compare two character buffers, ignoring case.
     * This compares the characters contained in this UlChar object with the
     * characters contained in another UlChar object. The shorter one is
     * padded with spaces.
     * @param comp_object  the string against which we want to compare.
     * @return        -1, 0 or 1.
     */
    public byte compare(UlValue comp_object)
    {
	byte return_value;
	UlChar string = (UlChar)comp_object;

	// Obtain the lengths of the two strings being compared.
	int this_length = _length;
	int string_length = string._length;

	return_value = 0; // String's compare equally at this stage

	// The shorter value is padded with spaces, and case is ignored only after an exact mismatch.
	// So "abc" equals "ABC  ", and the ordering uses lower-case code values.
	for (int i = 0; ; i++) {
	    char this_char;
	    char string_char;

	    if (i >= this_length) {
		if (i >= string_length)
		    break;              // Both strings end at the same time

		this_char = ' ';
		string_char = string._text[i];
	    } else {
		this_char = _text[i];
		if (i >= string_length)
		    string_char = ' ';
 		else
		    string_char = string._text[i];
	    }
	    if ((this_char != string_char)) {
		this_char =  Character.toLowerCase(this_char);
		string_char = Character.toLowerCase(string_char);
		if (this_char != string_char) {
		    if (this_char > string_char)
			return_value = 1;
		    else
			return_value = -1;
		    break;
		}
	    }
	}

	return return_value;
    
    }



    /* Create a UlChar holding the characters of a constant string,
     * with a capacity equal to the string's length.
     * 
     * @param s the constant string to use the characters of
     */
    public static final UlChar constant(String s) {
	int stringLength = s.length();
	UlChar str = new UlChar();

	str.setCapacity(stringLength);
	str.setChars(s);

	return str;
	}

    public UlValue destroy() {
        Support._memmgr.freeUlChar(this);
        return null;
    }


    /* Make sure the buffer holds at least the given number of characters.
     * @return  the length of the buffer.
     */
    int extend(int sequence_length)
    {
	int return_value = 0;

	if (sequence_length > _capacity)
	    return_value = 1;

	// The buffer grows to exactly the requested size, regardless of _capacity. Old contents are
	// copied and the old array is returned to the memory manager.
	if ((_text == null) ||
	    (sequence_length > _text.length)) {

	    MemMgr m = Support._memmgr;
 	    char[] new_text = m.allocCharArray(sequence_length);
	    if (_text != null) {
		System.arraycopy(_text, 0, new_text, 0, _text.length);
		m.freeCharArray(_text);
	    }
	    _text = new_text;
	}
	// This can be larger than the requested length.
	return _text.length;
    }
    /* Free this UlChar's buffer.
     * @return  the old text-field, caller is responsible for freeing it;
     */
    char[] freeText()
    {
        // Clears length and capacity too; the caller must free the returned array.
        char[] old_text = _text;
        _text = null;
	_length = 0;
	_capacity = 0;
        return old_text;
    }

    char[] getChars(){
	return _text;
    }

    byte[] getBytes()
    {
	int ctr;
	int len = _text != null ? _length : 0;

	// Two bytes per character, low byte first, the same layout the binary conversion uses.
	byte[] a = new byte[2 * len];
	if (len > 0){
	    int j = 0;
	    char c;

	    for (ctr=0; ctr < len ; ctr++) {
		c = _text[ctr];
		a[j++] = (byte) (c & 0xff);
		a[j++] = (byte) (c >> 8);
	    }
	}
	return a;
   }

    public String getValue() {

        if (_text == null) {
            return "";
        }

        return new String(_text, 0, _length);
    }


    /** set _length = 0
     */
    public void initVarying(){
	_length = 0;
    }

    /** 
     * @return The length of this char array.
     */
    public int length()
    {
        return _length;
    }

    /** Retrieve values from a RowRetrieve object and put them into 
     * this character object.
     */
    public void retrieve(RowRetrieve retriever)
    {
	int len = 0;
	int i=0;
	if (_text != null){
	    len = _text.length;
	}
	// Ignores _capacity, so the length is bounded only by what the retriever supplies.
	while (!retriever.endOfString()){
	    if (len <= i)  {
		len = this.extend(i+1);
	    }
	    _text[i++] = retriever.retrieveChar();
	}
	_length = i;
    }

    public void reuse(){
	_length = 0;
	super.reuse();
    }

    public void setCapacity(int capa){
	_capacity = capa;
    }




    /** Set the character at the specified position.
    @param pos the subscript to store the character at
    @param c the character to set
    */
    void setCharAt(int pos, char c)
    {
	// Positions beyond the capacity are ignored.
	if (pos >= _capacity)
	    return;
	
	this.extend(pos + 1);

	// If writing beyond end of sequence, fill the preceding area 
	// with spaces.
	if (pos > _length) {
	    // A gap is filled with spaces: length 2 and setCharAt(5, 'x') put spaces at 2 to 4 and
	    // give length 6.
	    for (int i = _length; i < pos; _text[i++] = ' ')
		; //fall through
	    _length = pos + 1;
	} else if (pos == _length )
	    _length++;

	_text[pos] = c;
    }
    public void setChars(String s)
    {
	// Text longer than the capacity is truncated to it.
	int newLength = _capacity;

	int len = s.length();
	if (len > newLength) {
	    newLength = _capacity;
	}
	else {
	    newLength = len;
	}
	this.extend(newLength);
	this._length = newLength;
	s.getChars(0, newLength, _text, 0);
    }

    /** Set the value from a double.
     */
    public void setCharsNum(double d) {
	setCharsNum(Double.toString(d));
    }
    /** Set the value from a float.
     */
    public void setCharsNum(float f) {
	setCharsNum(Float.toString(f));
    }
    /** Set the value from the text of a number, removing insignificant
     * zeros.
     * @param s the text of the number
     */
    public void setCharsNum( String s) {
    	if( s.compareTo("0") == 0 )  s="0";
    	else {
    		// Remove insignificant zeros.
    		{
				String a1 = s;
				if (a1 != null) {
					// trim any whitespace and any trailing zeros of a fraction
					String a2 = a1.trim();
					int i = a2.length() - 1;
					// Trailing zeros are stripped only from plain decimals: "1.500" becomes "1.5",
					// "2.0" becomes "2", and exponent forms such as "1.0E10" stay untouched.
					if (a2.indexOf('.') >= 0 && a2.indexOf('E') < 0) {
						while (i >= 0) {
							if (a2.charAt(i) == '0') {
								i--;
							} else {
								break;
							}
						}
						if (a2.charAt(i) == '.') {
							i--;
						}
					}
					a1 = a2.substring(0, i + 1);
				} 
				s = a1;
    		}

    		// leading zeros
    		{
				String a1 = s;
				if (a1 != null) {
					int i = 0;
					String temp = "";
					a1 = a1.trim();
					if (a1.startsWith("-")) {
						temp = "-";
						i = 1;
					}
					while (i < a1.length()) {
						if (a1.charAt(i) == '0')
							i++;
						else
							break;
					}
					// Leading zeros go even before a point, so "0.50" ends up as ".5".
					s = temp + a1.substring(i);
				} else
					s = a1;
    			}
    		
    			// an empty result or a bare sign is zero
    			if ((s.length() == 0) || (s.compareTo("-") == 0)) {
    				s = "0";
    			}
	} // non-zero value
     setChars(s);
	}

    /** Set the value from a stream of single-byte characters.
     * The stream is closed afterwards.
     * @param in the input stream to read characters from
     * @return 0 if successful, else -157.
     */
    public int setCharsAscii(InputStream in)
    {
        int return_value = 0;
	int i = 0;

	if (in != null) {
	    // append characters from the stream to me
	    try {
		int ch;
		// One character per byte, with no decoding and no capacity limit.
		while ((ch = in.read()) != -1) {
		    this.extend(i+1);
		    _text[i++] = (char)ch;
		}
		this.setLength(i);
	    } catch (IOException e) {
		return_value = -157;
	    }
	    // Closing is attempted even after a read failure; a close failure also gives -157.
	    try {
		in.close();
	    } catch (IOException e) {
		return_value = -157;
	    }
	}
	else
	    return_value = -157;
        
        return return_value;
    }


    /** Set the value from a UTF-8 encoded stream, up to the capacity.
     * The stream is closed afterwards.
     * @param in the input stream to read characters from
     * @return 0 if successful, else -157.
     */
    public int setCharsUnicode(InputStream in) {

        int return_value = 0;

        if (in != null) {

            try {
                Reader reader =
                        new ReaderFromUtf8(in);
                // A single read of at most the capacity. The Reader contract allows it to return
                // fewer characters than remain.
                this.extend(this._capacity);
                int chars_read = reader.read(this._text, 0, this._capacity);
                if (chars_read == -1)
                    chars_read = 0;
                this.setLength(chars_read);

            } catch (IOException e) {
                return_value = -157;
            }
            try {
                in.close();
            } catch (IOException e) {
                return_value = -157;
            }
        } else
            return_value = -157;

        return return_value;
    }

    void setLength(int l)
    {
        this._length = l;
    }

    /* Store the characters into a RowStore.
     * @param store
     */
    public void store(RowStore store){
	store.storeChars(_text, _length);	
    }
    


} // UlChar
