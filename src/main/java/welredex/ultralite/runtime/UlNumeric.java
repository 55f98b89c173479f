package welredex.ultralite.runtime;

import java.math.BigDecimal;

/**
 * Value class for numeric types (NUMERIC, DECIMAL).
 *
 * <p>The scale is not stored, since it can be inferred from the exponent.
 *
 * <p>Values are manipulated as base-100 digits, least significant first, and
 *    the exponent is stored in excess-64 notation in the low seven bits of
 *    _expSign. The top bit of _expSign is set for positive values.
 */
public class UlNumeric extends UlValue implements Reusable {
    
    /** Class used to control allocation of UlNumeric instances. */
    static class Controller implements MemMgr.CacheController {

        public Object allocNew(int size) {
            return new UlNumeric(size);
        }

        public Object maybeAlloc(int size) {
            // Sizes up to 8 get no new object here (null); larger sizes get one at the requested
            // capacity.
            if (size <= 8)
                return null;
            return new UlNumeric(size);
        }

        public Object maybeReset(Object alloc, int size) {
            UlNumeric p = (UlNumeric) alloc;
            // Reuse resets the value to zero at the new capacity, keeping the digit array when it
            // is large enough.
            p.initialize(size);
            return p;
        }
        
        public boolean maybeFree(Object alloc) {
            UlNumeric p = (UlNumeric) alloc;
    	    // Reports false for capacities up to 8 (capacity * 2 <= UL_NUMERIC_DEF_CAP) and true
    	    // above.
    	    if (p.getCapacity() * 2 <= UlNumeric.UL_NUMERIC_DEF_CAP)
    	    	return false;
    	    else
    	    	return true;
        }
    }
    
    /**
     * Set the value of the UlNumeric.
     * @param bDec the new value; null makes this an error value
     * @return true if the value could be stored
     */
    public boolean setValue(BigDecimal bDec) {
    	String tmpStr = null;
    	int i, j, k, l, mult, enlen, s;
    	boolean ok = true;
    	
    	if (bDec == null)
    	    ok = false;
    	else {
    		boolean neg = false;
    		if (bDec.signum() == -1) {
    			neg = true;
    			bDec = bDec.abs();
    		}
    			
    		// k is the byte capacity, read unsigned.
    		k = (short)(_capacity & 0xFF);
    		enlen = bDec.scale() + 1;//add 1 for hedge when scale is odd
    		enlen &= ~1; // make enlen even:
    		// enlen is the number of decimal fraction places rounded up to even, so the digit
    		// string splits into whole base-100 pairs; e.g. 12.345 (scale 3) gives enlen 4 and
    		// "123450".
    		tmpStr = bDec.movePointRight(enlen).toString();
    		l = tmpStr.length();
    		j = l - enlen; // j is now the length of the integer part. l = j + enlen
    		i = (l + 1) / 2; // i is now the number of bytes needed
    		// From here enlen counts base-100 fraction bytes; the stored exponent is -enlen.
    		enlen /= 2;
    		mult = 0;
    		// When the string needs more bytes than the capacity, only k bytes counted from the
    		// top of the integer part are kept. The rounding carry is set when the first dropped
    		// character is 5 or more.
    		if (i > k) {
    			//need to truncate at k bytes, round if needed
    			enlen = k - ((j+1)/2);
    			// l marks the first dropped character; the loop below reads only the characters
    			// before it.
    			l = j + (enlen * 2);
    		    if (tmpStr.charAt(l) >= '5')
    			    mult = 1;
    		}
    		j = 0;
    		s = 1;
    		// Pairs are read from the right end, each forming one base-100 byte, least significant
    		// first; "123450" gives 50, 34, 12. mult carries 1 from rounding or from 99 + 1.
    		while (l > 0) {
    			l--;
    			i = mult + (tmpStr.charAt(l) - '0');
    			if (l > 0) {
    				l--;
    				i += 10 * (tmpStr.charAt(l) - '0');
    			}
    			mult = i / 100;
    			i -= mult * 100;
    			// skip low order zero digits, raising the exponent instead
    			if (i == 0 && s != 0) {
    				--enlen;
    				continue;
    			}
    			s = 0;
    			_digits[j++] = (byte)i;
    		}
    		// A carry beyond the top byte adds a byte holding 1. If every byte is already in use,
    		// the lowest byte is dropped and the exponent rises by one.
    		if (mult != 0) /* carry out */ {
    			if (j >= k) {
    				l = 1;
    				k = (short)(_capacity & 0xFF);
    				while (l < k) {
    					_digits[l - 1] = _digits[l];
    					l++;
    				}
    				--enlen;
    				j--;
    			}
    			_digits[j++] = (byte) (mult);
    		}
    		// More than 63 fraction bytes do not fit the seven-bit exponent, so the lowest bytes
    		// are dropped until the exponent is -63. An exponent of 64 or more makes the value an
    		// error.
    		if (enlen >= UL_NUMERIC_EXCESS) {
    			i = enlen - UL_NUMERIC_EXCESS + 1;
    			j -= i;
    			l = i;
    			k = (short)(_capacity & 0xFF);
    			while (l < k) {
    				_digits[l - i] = _digits[l];
    				++l;
    			}
    			enlen = UL_NUMERIC_EXCESS - 1;
    		} else if (enlen <= -UL_NUMERIC_EXCESS)
    			ok = false;
    		if (ok) {
    			_digitCount = (byte) j;
    			// The stored exponent byte is UL_NUMERIC_EXCESS minus the fraction byte count;
    			// e.g. 12.345 stores bytes [50, 34, 12] with byte 62 and the top bit set.
    			i = UL_NUMERIC_EXCESS - enlen;
    			if (neg) {
    				_expSign = (byte) (i & 0x7F);
    			} else {
    				_expSign = (byte) (i | 0xFFFFFF80);
    			}
    		}
    	}
    	if (!ok)
    		setError();
    	return ok;
    }

    /**
     * Return this UlNumeric as a BigDecimal.
     * 
     * @param scale - the scale for the return value (_not_ the value stored in the UlNumeric)
     * @return BigDecimal - this UlNumeric as a BigDecimal.
     */
    public final BigDecimal getBigDecimalValue(int scale) {
    	return getValue(scale);
    }
    
    /**
     * Return this UlNumeric as a BigDecimal.
     * 
     * @param scale - the scale for the return value
     * @return BigDecimal - this UlNumeric as a BigDecimal
     */
    public BigDecimal getValue(int scale) {
    	int i, j;
    	BigDecimal accum = new BigDecimal("0");
    	j = (short)(_digitCount & 0xFF);
    	for (i = j - 1; i >= 0; i--) {
    		// Bytes are taken from the top down, each shifting the total two decimal places.
    		accum = accum.movePointRight(2).add(new BigDecimal(String.valueOf(_digits[i])));
    	}
    	// The unbiased exponent counts powers of 100, hence 2 * i decimal places.
    	i = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
    	if ((_expSign & 0xFFFFFF80) != 0)
    		j = 1;
    	else
    		j = 0;
    	// Rounding applies to the magnitude before negation, so halves round away from zero: -2.5
    	// at scale 0 gives -3.
    	if (j != 0) {
    		return accum.movePointRight(2 * i).setScale(scale, BigDecimal.ROUND_HALF_UP);
    	} else {
    		return accum.movePointRight(2 * i).setScale(scale,BigDecimal.ROUND_HALF_UP).negate();
    	}
    }

    public void retrieve(RowRetrieve ret) {
	_digitCount = ret.getNextByte();
	_expSign = ret.getNextByte();
	for (int i = 0 ;i < (short)(_digitCount & 0xFF); i++) {
		_digits[i] = ret.getNextByte();
	}
    }

    /**
     * Round the given value to the given scale and store the result in this
     * UlNumeric.
     *
     * @param domain UlDomain: Domain used when the value is assigned unchanged.
     * @param value UlNumeric: Numeric value to round.
     * @param scale int: Desired scale for the rounded number.
     * @return int zero on success or an error code.
     */
    int round(UlDomain domain, UlNumeric value, int scale) {
        int ret = 0;
        if (value.isError()) {
            setError();
        } else {
            short count = (short) (value._digitCount & 0xFF);
            if (count == 0) {
                ret = assign(value, domain);
            } else {
                int digits = count * 2;
                // places counts decimal fraction places, two per byte below units. A zero units
                // digit in the lowest byte is padding and is not counted.
                int places = (UL_NUMERIC_EXCESS - (value._expSign & 0x7F)) * 2;
                int hedge = 0;
                if (value._digits[0] % 10 == 0) {
                    digits--;
                    places--;
                    hedge = 1;
                }
                // excess is the number of fraction places to drop; zero or less means the value
                // already fits the scale.
                int excess = places - scale;
                if (excess <= 0) {
                    ret = assign(value, domain);
                } else {
                    // roundPos counts decimal positions from the lowest stored one, padding
                    // included, up to the first dropped place. E.g. 1.2345 (bytes [45, 23, 1]) to
                    // scale 2 gives roundPos 2, so the addend is 50 at the lowest byte, i.e.
                    // 0.005.
                    int roundPos = excess + (hedge != 0 ? 1 : 0);
                    if (value._digits[count - 1] < 10) {
                        digits--;
                    }
                    // Build a 5 in the first dropped decimal place, with the sign of value
                    _digits[0] = 1 == (roundPos & 1) ? (byte) 5 : (byte) 50;
                    _digitCount = 1;
                    // The addend takes its sign bit from value's exponent byte, with the byte
                    // offset added.
                    _expSign = (byte) (value._expSign + ((roundPos + 1) / 2 - 1));
                    // A carry out of the seven exponent bits would change the sign bit; in that
                    // case value is assigned unrounded.
                    if ((~0x7F & _expSign) != (~0x7F & value._expSign)) {
                        ret = assign(value, domain);
                    } else {
                        // this holds the addend, so add(value) stores addend + value here.
                        ret = add(value);
                    }
                    if (!isError()) {
                        // The addend may have raised the digit just before the scale; truncation
                        // then drops everything beyond it.
                        ret = truncate(scale);
                    }
                }
            }
        }
        return ret;
    }

    public void store(RowStore store) {
    	// Layout is digit count, then the exponent/sign byte, then _digitCount digit bytes least
    	// significant first; retrieve reads the same order.
    	store.storeByte(_digitCount);
    	store.storeByte(_expSign);
    	for (int i = 0; i < (short)(_digitCount & 0xFF); i++)
    		store.storeByte(_digits[i]);
	}
	
    /** Actual initialisation takes place here. This object may be cached, and may
     *  grow since the input capacity is only a minimum.
     *  The effect is a zero-valued number of the capacity requested.
     *  @param capacity - the requested initial set of digits allocated.
     */
    public void initialize(int capacity) {
    	_expSign = (byte) 0x80; // positive, exponent zero
    	// Capacity is kept in a byte and read elsewhere through & 0xFF, giving 0 to 255.
    	_capacity = (byte)capacity;
    	int theDefaultCap = Math.max(capacity, UL_NUMERIC_DEF_CAP);
    	// An existing array is reused when it is large enough, so bytes past _digitCount may hold
    	// old digits; only the first _digitCount bytes are part of the value.
    	if (_digits == null || theDefaultCap > _digits.length) {
    		_digits = new byte[theDefaultCap];
    	}
    }

    /**
     * Constructor using the default capacity.
     */
    public UlNumeric() {
	this(8);
    }

    /**
     * Constructor, primarily used by the NUMERIC domain. The digit storage is
     * never smaller than UL_NUMERIC_DEF_CAP bytes.
     */
    public UlNumeric(int capacity) {
	initialize(capacity);
    }

    /* This constructor builds a UlNumeric from the contents of a literal
       value segment: digit count, exponent/sign, then the digits.
    */
    public UlNumeric(int[] literalValue) {
	// Fewer than three entries cannot hold a count, an exponent and a digit, so a zero value of
	// default capacity is built instead.
	if ((literalValue==null)||(literalValue.length<3))
	    initialize(8); // we possibly have an invalid literal segment, init to default.
	else
	    {
		// we need to allocate the numeric first, then populate it:
		initialize(literalValue.length - 2);
		_digitCount = (byte)literalValue[0];
	        _expSign = (byte)literalValue[1];
		for (int i=2; i<literalValue.length; i++)
		    {
			_digits[i-2] = (byte)literalValue[i];
		    }
	    }
    }	

    /**
     * Return a new UlDomain for this value.
     * @return UlDomain: The new domain. Always non-null.
     */
    public UlDomain getDomain() {
        short size;
        short scale;

        // Zero and error values report size 0 and scale 0.
        if (isError() || (_digitCount == 0)) {
            scale = 0;
            size = 0;
        } else {
            // Compute size based on the number of actual digits (rather than
            // capacity).
            size = (short) (_digitCount * 2);
            // The exponent is normalized to its minimal value and represents
            // 100s (not 10s)
            scale = (short) ((UL_NUMERIC_EXCESS - (_expSign & 0x7F)) * 2);
            if (scale > 0) {
                // A trailing zero in the lowest digit is not counted
                if (_digits[0] % 10 == 0) {
                    size--;
                    scale--;
                }
            } else
                scale = 0;
            
            if (_digits[(short)(_digitCount & 0xFF) - 1] < 10) {
                // A hedge. Only use half a byte. 
                size--;
            }
        }  
    // Size and scale are packed into one int, then split again for UlDomain.alloc. E.g. 12.345
    // (bytes [50, 34, 12], exponent -2) gives size 5, scale 3.
    int sc = ((int)size << 16) | scale;
    return UlDomain.alloc(3, sc >> 16, sc & 0xFFFF);
    }

    /* low-level UlNumeric addition method */
    public int add(UlValue opValue) {
        return this.add(this, (UlNumeric) opValue);
    }
	
    /**
     * Add argument 2 to argument 1, store the result in this UlNumeric.
     * @param arg1 The UlValue to add to arg2.
     * @param arg2 The UlValue to be added to arg1. 
     * @return    zero on success or an error code; if either argument is an
     *            error value this UlNumeric is set to an error value.
     */
    int add(UlValue arg1, UlValue arg2) {
        int ret = 0;
        UlNumeric newArg1 = (UlNumeric) arg1;
        UlNumeric newArg2 = (UlNumeric) arg2;
        if (newArg1.isError() || newArg2.isError()) {
            setError();
        } else {
            // Two zeros give positive zero; a zero on one side still goes through addUlNumeric.
            if (((newArg1._digitCount == 0) && (newArg2._digitCount == 0))) {
                _digitCount = 0;
                _expSign = (byte) 0x81; // zero value
            } else if ((newArg1._expSign & ~0x7F) != 0) {
                ret = addUlNumeric(newArg1, newArg2);
            } else {
                newArg1.negate();
                newArg2.negate();
                ret = addUlNumeric(newArg1, newArg2);
                if (ret == 0) {
                    // Restore the arguments and negate the result
                    this.negate();
                    // When arg1 is this, its old value was overwritten by the result, so it is not
                    // flipped back.
                    if (newArg1 != this) {
                        newArg1.negate();
                    }
                    newArg2.negate();
                }
            }
        }
        return ret;		
    }

    public int assign(UlValue opValue, UlDomain domain) {
        int ret = 0;
        // Assigning a value to itself leaves it untouched, with no rounding to the domain.
        if (opValue != this) {
            UlNumeric tmpRet, p1 = (UlNumeric) opValue;
            short count = (short)(p1._digitCount & 0xFF);
            if (((short)(_capacity & 0xFF)) < count) {
                /* allocate a temporary obj big enough to hold the source
                   digits before rounding */
                tmpRet = (UlNumeric) Support._memmgr.allocUlNumeric(count);
            } else {
                tmpRet = this;
            }
            tmpRet._digitCount = p1._digitCount;
            tmpRet._expSign = p1._expSign;
            
            System.arraycopy(p1._digits, 0, tmpRet._digits, 0, count);

            // Rounding to the domain happens at the full source length; only the rounded result is
            // copied back.
            ret = tmpRet.round(domain);
            /* if a temporary was allocated,
                   copy data back to destination numeric obj */
            if (this != tmpRet) {
                if (ret == 0) {
                    _digitCount = tmpRet._digitCount;
                    _expSign = tmpRet._expSign;

                    System.arraycopy(tmpRet._digits, 0, _digits, 0, (short)((tmpRet._digitCount & 0xFF)));
                } else {
                    setError();
                }
                // The temporary is released whether or not rounding succeeded.
                Support._memmgr.freeUlNumeric(tmpRet);
            }
        }
        return ret;		
    }
    
    /**
     * Compare this UlNumeric with the UlValue passed in. The result of the comparison is an
     * integer where -1 is returned if this UlNumeric < UlValue; 0 if they are equal; and
     * 1 if this UlNumeric > UlValue.
     *
     * @param opValue - The UlValue to compare against.
     * @return signed byte - -1 = less than, 0 = equal, 1 = greater than.
     */
    public byte compare(UlValue opValue) {
        UlNumeric tmpOp = (UlNumeric)opValue;
        int compare = 0;
        short opCount = (short) (tmpOp._digitCount & 0xFF);
        short myCount = (short) (_digitCount & 0xFF);
        if (myCount == 0) {
            if (opCount == 0) {
                // Both zero, equal
                compare = 0;
            } else {
                // Positive op is greater
                compare = ((tmpOp._expSign & ~0x7F) != 0) ? -1 : 1;
            }
        } else {
            if (opCount == 0) {
                // this is greater than zero if positive
                compare = ((_expSign & ~0x7F) != 0) ? 1 : -1;
            } else if (getSign() != tmpOp.getSign()) {
                // Simple sign comparison reveals result
                compare = getSign() == 1 ? 1 : -1;
            } else {
                // Signs are the same, so compare magnitudes
                int myCheck = myCount + ((_expSign  & 0x7F) - UL_NUMERIC_EXCESS);
                int tmpCheck = opCount + ((tmpOp._expSign  & 0x7F) - UL_NUMERIC_EXCESS);
                // Digit count plus unbiased exponent is the number of bytes above the point. With
                // no zero top byte, the larger count means the larger magnitude; e.g. 123 ([23,
                // 1], exponent 0) gives 2 and 12.345 gives 1.
                int lim = myCheck - tmpCheck;
                if (lim > 0) {
                    // this is greater
                    compare = 1;
                } else if (lim < 0) {
                    // opValue is greater
                    compare = -1;
                } else {
                    // Check each digit (most significant is at the highest index)
                    int x = myCount - 1;
                    int y = opCount - 1;
                    while ((x >= 0) && (y >= 0)) {
                        lim = _digits[x--] - tmpOp._digits[y--];
                        if (lim > 0) {
                            compare = 1;
                            break;
                        } else if (lim < 0) {
                            compare = -1;
                            break;
                        }
                    }
                    // This rests on stored values carrying no zero lowest byte.
                    if ((compare == 0) && (x != y)) {
                        // The value with more digits left is greater
                        compare = (x > y) ? 1 : -1;
                    }
                }
                if ((_expSign & ~0x7F) == 0) {
                    // Negative means the result is reversed
                    compare = -compare;
                }
            }
        }
        return (byte)compare;
    }

    public int convertFrom(UlDomain fromDomain, UlDomain toDomain, UlValue fromValue) {
        int ret = 0;
        switch(fromDomain._domain_type) {
            case 7:
            case 8:
            case 9: // character types
                ret = convertFromUlChar((UlChar) fromValue, toDomain);
                break;
	    
            case 20: // signed 64-bit
                ret = convertFromUlInteger((UlInteger) fromValue,toDomain, UL_NUMERIC_MAX_BIG_DIG, fromDomain.signed());
                break;
            case 2: // signed 32-bit
                ret = convertFromUlInteger((UlInteger)fromValue, toDomain, UL_NUMERIC_MAX_LONG_DIG, fromDomain.signed());
                break;
            case 1: // signed 16-bit
                ret = convertFromUlInteger((UlInteger) fromValue, toDomain, UL_NUMERIC_MAX_SHORT_DIG, fromDomain.signed());
                break;

            case 19: // unsigned 8-bit
                ret = convertFromUlInteger((UlInteger) fromValue, toDomain,
                                                                          UL_NUMERIC_MAX_TINY_DIG, fromDomain.signed());
                break;

            case 23: // unsigned 64-bit
                ret = convertFromUlInteger((UlInteger) fromValue, toDomain,
                                                                          UL_NUMERIC_MAX_BIG_DIG, fromDomain.signed());
                break;
            case 21:
            case 30: // unsigned 32-bit
                ret = convertFromUlInteger((UlInteger)fromValue, toDomain, UL_NUMERIC_MAX_LONG_DIG, fromDomain.signed());
                break;

            case 22: // unsigned 16-bit
                ret = convertFromUlInteger((UlInteger) fromValue, toDomain, UL_NUMERIC_MAX_SHORT_DIG, fromDomain.signed());
                break;
            default:
                break;
            }
        return ret;
    }

    int convertFromUlChar(UlChar fromValue, UlDomain toDomain) {
        int ret = 0, index, endIndex, startIndex, pointIndex, exp, normExp = 0,
            digits, sign = 1, last, testLen;
        String myChar;
        
        myChar = fromValue.getValue(); // get a string
        
        // Only an empty string is an error here; a string of blanks or a lone sign parses as zero.
        if (myChar.length() == 0) {
            setError();
            return -157;
        }

        startIndex = 0;
        last = myChar.length() - 1;
        
        // First eat leading spaces. Stop if we find the end of the string
        while ((startIndex <= last) && (myChar.charAt(startIndex) == ' ')) {
            startIndex++;
        }
        // A sign is looked for only when a non-blank character remains.
        if (startIndex != last + 1) {
            // Test for sign
            if (myChar.charAt(startIndex) == '-') {
                sign = 0;
                startIndex++;
            } else if (myChar.charAt(startIndex) == '+') {
                startIndex++;
            }
        }

        // Eat the integer digits
        index = startIndex;
        while ((index <= last) && (myChar.charAt(index) >= '0' && myChar.charAt(index) <= '9')) {
            index++;
        }
        pointIndex = index;
        endIndex = index - 1;
        digits = index - startIndex;
        exp = 0;
        
        if (index != last + 1) {
            if (myChar.charAt(index) == '.') {
                // Numeric conversion requires the decimal digits to be recorded
                index++;
                while ((index <= last) && (myChar.charAt(index) >= '0' && myChar.charAt(index) <= '9')) {
                    index++;
                }
                // Now include the decimal digits and adjust the exponent
                digits = digits + index - 1 - pointIndex;
                // exp is the power of ten of the last digit read; e.g. "1.25" gives digits 3 and
                // exp -2.
                exp = -(index - 1 - pointIndex);
            }
            // An exponent needs at least two characters after the mantissa: 'e' or 'E' and one
            // more. If no digit follows, index returns to the 'e', which then fails the
            // trailing-blank check with -157.
            endIndex = index - 1;
            // If there is any room left see if there is an exponent
            if (((last - index) >= 1)&&((myChar.charAt(index) == 'e')||(myChar.charAt(index) == 'E'))) {
                index++;
                if ((myChar.charAt(index) == '-')||(myChar.charAt(index) == '+')) {
                    index++;
                }
                if (index != last + 1) {
                    if (myChar.charAt(index) >= '0' && myChar.charAt(index) <= '9') {
                        normExp = 0;
                        do {
                            normExp = normExp * 10 + (myChar.charAt(index) - '0');
                        } while ((++index <= last) && (myChar.charAt(index) >= '0' && myChar.charAt(index) <= '9'));
                        // endIndex + 1 is the 'e', so endIndex + 2 holds the exponent sign, if
                        // there is one.
                        if (myChar.charAt(endIndex + 2) == '-') {
                            normExp = -normExp;
                        }
                        exp += normExp;
                    } else {
                        // No numerics in exponent, so it is not an exponent
                        index = endIndex + 1;
                    }
                } else {
                    // No numerics in exponent, so it is not an exponent
                    index = endIndex + 1;
                }
            }
        }
        
        // The only characters allowed now are trailing blanks
        while (index <= last) {
            if (myChar.charAt(index)!= ' ') {
                setError();
                return -157;
            }
            index++;
        }
        
        /* All needed numerics have been picked up from the string.
           The following will adjust the scale and precision to
           fit the capacity. */
        while (startIndex <= endIndex) {
            if (myChar.charAt(startIndex) == '0') {
                // Skip leading zeros
                startIndex++;
                digits--;
            } else if (myChar.charAt(startIndex) == '.') {
                // The decimal point is irrelevant
                startIndex++;
            } else if (myChar.charAt(endIndex) == '.') {
                // Trailing decimal point is ignored
                endIndex--;
            } else if (myChar.charAt(endIndex) == '0') {
                // Trailing zeros are ignored, but count as an increase in the exponent
                exp++;
                endIndex--;
                digits--;
            } else {
                // Does the value fit?
                testLen = digits + ((digits + exp) & 1);
                // testLen adds one half-byte when digits + exp is odd; against the even 2 *
                // capacity, this covers an unused half at either end. E.g. "1.5" gives digits 2,
                // exp -1, testLen 3 and bytes [50, 1].
                if (testLen <= 2 * ((short)(_capacity & 0xFF))) {
                    // exp >> 1 floors, so an odd exp puts the lowest digit in the tens half of its
                    // byte; exp -1 gives byte 63.
                    normExp = UL_NUMERIC_EXCESS + (exp >> 1);
                    if (normExp >= 1) {
                        break; // all done
                    }
                }
                // Drop the least significant digit
                exp++;
                endIndex--;
                digits--;
            }
        }

        // Odd positions add a tens digit into an existing byte, so the bytes must start cleared.
        for (index = 0; index < _capacity; index++) {
            _digits[index] = 0;
        }

        // Populate the UlNumeric from endIndex back to startIndex
        // so that the least significant digit will be first
        int currentPos = 0;
        for (; startIndex <= endIndex; endIndex--) {
                if (myChar.charAt(endIndex) != '.') {
                    // exp & 1 is 1 for any odd exp, negative ones included; that digit fills the
                    // tens half and completes the byte.
                    if ((exp & 1) == 1) {
                        _digits[currentPos] = (byte) (_digits[currentPos] + (myChar.charAt(endIndex) - '0') * 10);
                        currentPos++;
                    } else {
                        _digits[currentPos] = (byte) (myChar.charAt(endIndex) - '0');
                    }
                    exp++;
                }
            }

        // A final units digit with no tens digit still takes a byte.
        if ((exp & 1) == 1) {
            currentPos++;
        }
            _digitCount = (byte) currentPos;
            // normExp is the biased exponent of the lowest byte, as normalize expects.
            normalize(sign, normExp, this);
            short lastPrecBytes, myScale;

            // Determine the precision and scale of the converted value
            if (isError() || (_digitCount == 0)) {
                lastPrecBytes = 0;
                myScale = 0;
            } else {
                lastPrecBytes = (short) (_digitCount * 2);
                myScale = (short) ((UL_NUMERIC_EXCESS - (_expSign & 0x7F)) * 2);
                if (myScale > 0) {
                    if (_digits[0] % 10 == 0) {
                        lastPrecBytes--;
                        myScale--;
                    }
                } else
                    myScale = 0;
                if (_digits[(short)(_digitCount & 0xFF) - 1] < 10) {
                    lastPrecBytes--;
                }
            }
            int tempDomain = (lastPrecBytes << 16) | myScale;

            // A scale beyond the target's is rounded to it, and that result is returned. Otherwise
            // a precision beyond the target size is an error.
            if ((tempDomain & 0xFFFF) > toDomain.scale()) {
                return round(toDomain);
            }
            if ((tempDomain >> 16) > toDomain.size()) {
                setError();
                ret = -157;
            }
   return ret;
    }
	
    /**
     * Copies destVal's digits into this without zero bytes at either end; exp is the biased
     * exponent of destVal's lowest byte, and destVal may be this. A result with no nonzero byte,
     * or with an exponent byte below 1, becomes zero; one above 127 becomes an error (-157). Low
     * bytes beyond this capacity are dropped without rounding.
     */
    private int normalize(int sign, int exp, UlNumeric destVal) {
        int ret = 0, tmp, shift = 0, i, firstDigit, lastDigit;
        
        // Strip leading zeros
        tmp = (short)(destVal._digitCount & 0xFF) - 1;
        for(; (tmp >= 0) && (destVal._digits[tmp] == 0); tmp--);// nothing
        lastDigit = tmp;
        
        // Strip trailing zeros
        tmp = 0;
        // The scan stops at the last byte, so an all-zero array leaves firstDigit above lastDigit
        // and gives a zero result.
        while((tmp < (short)(destVal._digitCount & 0xFF) - 1) && (destVal._digits[tmp] == 0)) {
            tmp++;
        }
        firstDigit = tmp;

        // i is the exponent byte of the first kept byte; e.g. [0, 5] at byte 63 keeps [5] at byte
        // 64.
        i = exp + firstDigit;
        
        tmp = lastDigit - firstDigit + 1;
        if ((i < 1) || (tmp <= 0)) {
            _digitCount = 0;
            _expSign = (byte) 0x81; // zero value
        } else if (i > 127) {
            ret = -157;
            setError();
        } else {
            if (tmp > (short)(_capacity & 0xFF)) {
                // Drop the least significant digits that do not fit
                shift = tmp - (short)(_capacity & 0xFF);
                i += shift;
                tmp -= shift;
            }
            System.arraycopy(destVal._digits, firstDigit + shift, _digits, 0, tmp);
            _digitCount = (byte) tmp;
            _expSign = 0;
            if (sign == 1) {
                _expSign |= 0xFFFFFF80;
            }
            _expSign |= i;
        }

        return ret;
    }

    public int convertTo(UlDomain fDomain, UlDomain tDomain, UlValue tValue) {
    int retVal = 0;
        switch(tDomain._domain_type) {
                case 3:
                case 27: // numeric types
                    retVal = ((UlNumeric)tValue).assign(this, tDomain);
    		break;
    		
                case 7:
                case 8:
                case 9: // character types
    		retVal = convertToUlChar((UlChar)tValue, fDomain);
    		break;
    		
                case 21:
                case 30: // unsigned 32-bit
    		// isValidInteger has already rejected fractions and errors, so the exponent here is
    		// never negative and the first loop takes every byte.
    		if(isValidInteger(tDomain)) {
                    int len = 5;
                    UlInteger theLong = (UlInteger)tValue;
                    long retnum = 0;
                    if(_digitCount != 0) {
                        // Bytes are taken from the top down, then each remaining exponent step
                        // multiplies by 100; e.g. [5] at exponent 2 gives 50000.
                        int tempExp = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
                        int tempIndx = _digitCount - 1;
                        while((tempIndx >=(-tempExp)) && (tempIndx >= 0)) {
                            retnum *= 100;
                            retnum += _digits[tempIndx];
                            --tempIndx;
                        }
                        // scale up by the remaining exponent
                        while((-tempExp) < 0) {
                            retnum *= 100;
                            --tempExp;
                        }
                    } /* digitCount == 0 returns 0 */
                    if((_expSign & ~0x7F) == 0) /* Number was negative */
                        retnum *= -1;
                    theLong.setValue(retnum);
                    
                } else {
                    retVal = -157;
                }
                break;

		case 20: // signed 64-bit
		    if (isValidInteger(tDomain)) {
			int len = 10;
			UlInteger theLong = (UlInteger)tValue;
			long retnum = 0;
			if(_digitCount != 0) {
			    int tempExp = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
			    int tempIndx = _digitCount - 1;
			    while((tempIndx >=(-tempExp)) && (tempIndx >= 0)) {
				retnum *= 100;
				retnum += _digits[tempIndx];
				--tempIndx;
			    }
			    while((-tempExp) < 0) {
				retnum *= 100;
				--tempExp;
			    }
			} /* digitCount == 0 returns 0 */
			if((_expSign & ~0x7F) == 0) /* Number was negative */
			    retnum *= -1;
			theLong.setValue(retnum);

		    } else {
			retVal = -157;
		    }
		    break;

                case 2: // signed 32-bit
                    if(isValidInteger(tDomain)) {
                        int len = 5;
                        UlInteger theLong = (UlInteger)tValue;
                        long retnum = 0;
                        if(_digitCount != 0) {
                            int tempExp = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
                            int tempIndx = _digitCount - 1;
                            while((tempIndx >=(-tempExp)) && (tempIndx >= 0)) {
                                retnum *= 100;
                                retnum += _digits[tempIndx];
                                --tempIndx;
                            }
                            while((-tempExp) < 0) {
                                retnum *= 100;
                                --tempExp;
                            }
                        } /* digitCount == 0 returns 0 */
                        if((_expSign & ~0x7F) == 0) /* Number was negative */
                            retnum *= -1;
                        theLong.setValue(retnum);
                        
                    } else {
                        retVal = -157;
                    }
                    break;
                    
                    case 23: // unsigned 64-bit
                        if(isValidInteger(tDomain)) {
                            int len = 10;
                            UlInteger theLong = (UlInteger)tValue;
                            long retnum = 0;
                            if(_digitCount != 0) {
                                int tempExp = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
                                int tempIndx = _digitCount - 1;
                                while((tempIndx >=(-tempExp)) && (tempIndx >= 0)) {
                                    retnum *= 100;
                                    retnum += _digits[tempIndx];
                                    --tempIndx;
                                }
                                while((-tempExp) < 0) {
                                    retnum *= 100;
                                    --tempExp;
                                }
                            } /* digitCount == 0 returns 0 */
                            if((_expSign & ~0x7F) == 0) /* Number was negative */
                                retnum *= -1;
                            theLong.setValue(retnum);
                            
                        } else {
                            retVal = -157;
                        }
                        break;

                        case 1: // signed 16-bit
                            if(isValidInteger(tDomain)) {
                                int len = 3;
                                UlInteger theLong = (UlInteger)tValue;
                                long retnum = 0;
                                if(_digitCount != 0) {
                                    int tempExp = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
                                    int tempIndx = _digitCount - 1;
                                    while((tempIndx >=(-tempExp)) && (tempIndx >= 0)) {
                                        retnum *= 100;
                                        retnum += _digits[tempIndx];
                                        --tempIndx;
                                    }
                                    while((-tempExp) < 0) {
                                        retnum *= 100;
                                        --tempExp;
                                    }
                                } /* digitCount == 0 returns 0 */
                                if((_expSign & ~0x7F) == 0) {
                                    retnum *= -1;
                                }
                                theLong.setValue(retnum);
                                
                            } else {
                                retVal = -157;
                            }
                            break;

                            case 22: // unsigned 16-bit
                                if(isValidInteger(tDomain)) {
                                    int len = 3;
                                    UlInteger theShort = (UlInteger)tValue;
                                    long retnum = 0;
                                    if(_digitCount != 0) {
                                        int tempExp = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
                                        int tempIndx = _digitCount - 1;
                                        while((tempIndx >=(-tempExp)) && (tempIndx >= 0)) {
                                            retnum *= 100;
                                            retnum += _digits[tempIndx];
                                            --tempIndx;
                                        }
                                        while((-tempExp) < 0) {
                                            retnum *= 100;
                                            --tempExp;
                                        }
                                    } /* digitCount == 0 returns 0 */
                                    if((_expSign & ~0x7F) == 0) {
                                        retnum *= -1;
                                    }
                                    theShort.setValue(retnum);
                                    
                                } else {
                                    retVal = -157;
                                }
                                break;

                                case 19: // unsigned 8-bit
                                    if(isValidInteger(tDomain)) {
                                        int len = 2;
                                        UlInteger theShort = (UlInteger)tValue;
                                        long retnum = 0;
                                        if(_digitCount != 0) {
                                            int tempExp = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
                                            int tempIndx = _digitCount - 1;
                                            while((tempIndx >=(-tempExp)) && (tempIndx >= 0)) {
                                                retnum *= 100;
                                                retnum += _digits[tempIndx];
                                                --tempIndx;
                                            }
                                            while((-tempExp) < 0) {
                                                retnum *= 100;
                                                --tempExp;
                                            }
                                        } /* digitCount == 0 returns 0 */
                                        if((_expSign & ~0x7F) == 0) {
                                            retnum *= -1;
                                        }
                                        theShort.setValue(retnum);
                                        
                                    } else {
                                        retVal = -157;
                                    }
                                    break;

                                // Target types with no conversion report 103.
                                default:
                                    retVal = 103;
                                    break;
                        }
			
                        return retVal;
    }

    int convertToUlChar(UlChar toChar, UlDomain toDomain) {
        int ret, i, lastDigit, sigDigits, exp, precision, scale, digLen;
        StringBuffer outString = new StringBuffer();
        precision = toChar.capacity();
        scale = toDomain.scale();
        // The value is rounded to the target scale in place first, so this value changes.
        ret = round(toDomain);
        if (isError()) {
            // An error value prints as "?" and reports -157.
            ret = -157;
            outString.append("?");
        } else if (ret == 0) {
            sigDigits = _digitCount * 2;
            lastDigit = sigDigits;
            if (sigDigits == 0) {
                digLen = 1;
                exp = 0;
                // Zero prints as "0", with as many zero fraction places as fit after "0.".
                if (scale > 0) {
                    if (precision > 1) {
                        if (precision < 2 + scale) {
                            scale = precision - 2;
                        }
                    } else {
                        scale = 0;
                    }
                }
            } else {
                // Counts are in decimal places: a top byte below 10 has one digit, and a zero
                // units digit in the lowest byte is padding.
                exp = 2 * ((_expSign & 0x7F) - UL_NUMERIC_EXCESS);
                if (_digits[_digitCount - 1] < 10) {
                    sigDigits--;
                    lastDigit--;
                }
                if (_digits[0] % 10 == 0) {
                    exp++;
                    sigDigits--;
                }
                // digLen is the number of integer digits; e.g. 12.345 (bytes [50, 34, 12]) gives
                // sigDigits 5, exp -3 and digLen 2.
                digLen = sigDigits + exp;
                if (exp >= 0) {
                    // No decimal places needed
                } else {
                    // Values below 1 have no integer digits; lastDigit moves up so the leading
                    // fraction zeros print.
                    if (digLen < 0) {
                        lastDigit -= digLen;
                        digLen = 0;
                    }
                    if (scale == 0) {
                        scale = -exp;
                    }
                }
                // A minus sign takes one place of the width.
                int width = digLen;
                if ((_expSign & ~0x7F) == 0) {
                    width++;
                }
                if (width > precision) {
                    // At precision 8 or less there is no scientific form and the result is -157.
                    // Above 8, one integer digit prints, with up to precision - 8 fraction digits
                    // and an E exponent.
                    if (precision <= 8) {
                        // Too small for scientific notation
                        ret = -157;
                    } else {
                        // Do short form with scientific notation
                        i = sigDigits + exp;
                        if (i < 0) {
                            lastDigit += i;
                        }
                        // E.g. 12.345 becomes 1.2345E1, since exp is -3 + 5 - 1.
                        exp = exp + sigDigits - 1;
                        scale = sigDigits - 1;
                        if (scale > (precision - 8)) {
                            scale = (precision - 8);
                        }
                        digLen = 1;
                    }
                } else {
                    exp = 0;
                    if (scale > 0) {
                        // Fraction places are cut to what fits after the integer digits and the
                        // point; if nothing fits, none print.
                        if (width < precision) {
                            if (width + 1 + scale > precision) {
                                scale = precision - width - 1;
                            }
                        } else {
                            scale = 0;
                        }
                    }
                }
            }
            if (ret == 0) {
                boolean decDone = false;
                if ((_expSign & ~0x7F) == 0) {
                        outString.append('-');
                }
                // Each pass prints one digit: integer places first, then the point and the
                // fraction places. lastDigit walks the decimal positions from the top, and
                // positions outside the stored digits print '0'.
                while ((digLen > 0) || (scale > 0)) {
                    if (digLen > 0) {
                            digLen--;
                    } else if ((digLen == 0) && (scale > 0)) {
                            if (!decDone) {
                                    outString.append('.');
                                    decDone = true;
                            }
                            scale--;
                    }
 
                    if (lastDigit == 0) {
                            outString.append('0');
                            continue;
                    }
                    lastDigit--;
                    i = lastDigit / 2;
                    if (i >= _digitCount) {
                            outString.append('0');
                            continue;
                    }
                    // Odd positions are the tens half of a byte, even ones the units half.
                    if ((lastDigit & 1) == 1) {
                        outString.append(_digits[i] / 10);
                    } else {
                        outString.append(_digits[i] % 10);
                    }
                }
                if (exp != 0) {
                    outString.append('E');
                    outString.append(exp);
                }
            }	
        }
        toChar.setChars(outString.toString());
        return ret;		
    }

    public UlValue destroy() {
        Support._memmgr.freeUlNumeric(this);
        return null;
    }

    int divide(UlValue arg1, UlValue arg2) {
        int ret = 0;
        UlNumeric newArg1 = (UlNumeric) arg1;
        UlNumeric newArg2 = (UlNumeric) arg2;
        if (newArg1.isError() || newArg2.isError()) {
            setError();
        } else if (newArg2._digitCount == 0) {
            /* Divide by zero */
            setError();
            // Division by zero gives an error value and -628; error operands give an error value
            // with code 0.
            ret = -628;
        } else if (newArg1._digitCount != 0) {
            divideUlNumeric(newArg1, newArg2);
        } else {
            _digitCount = 0;
            _expSign = (byte) 0x81; // zero value
        }
        return ret;
    }

    int getCapacity() {
        return _capacity;
    }
	
    public byte getSign() {
    	// Returns 1 when the top bit is set (positive) and 0 otherwise, matching UL_NUMERIC_POS
    	// and UL_NUMERIC_NEG.
    	if ((_expSign & 0xFFFFFF80) != 0)
    		return 1;
    	else 
    		return 0;
    }
	
    public final boolean isError() {
    	// Error is no digits with _expSign 0. Zero is no digits with any other _expSign (0x81, or
    	// 0x80 after initialize), so the two must be kept apart.
    	return ((_expSign == 0) && (_digitCount == 0));
    }
	
    final boolean isZero() {
        // no need to check the exponent, since a sign on a zero value is irrelevant.
        return (_digitCount == 0);
    }
	
    int multiply(UlValue arg1, UlValue arg2) {
        int ret = 0;
        UlNumeric newArg1 = (UlNumeric) arg1;
        UlNumeric newArg2 = (UlNumeric) arg2;
        if (newArg1.isError() || newArg2.isError()) {
            setError();
        } else if ((newArg1._digitCount == 0) || (newArg2._digitCount == 0)) {
            _digitCount = 0;
            _expSign = (byte) 0x81; // zero value
        } else {
            ret = multiplyUlNumeric(newArg1, newArg2);
        }
        return ret;
    }

    public void negate() {
        // Zero is skipped because flipping the top bit of a fresh zero (0x80) would give 0, which
        // reads as an error.
        if (!isError() && (_digitCount != 0)) {
            _expSign ^= 0xFFFFFF80;
        }
    }

    /** Make this UlNumeric an error value. */
    void setError() {
        _digitCount = 0;
        _expSign = 0;
        _expSign &= ~0x7F;
    }

    /**
     * Set the desired capacity of this UlNumeric. The new capacity will appear
     * as the capacity of this obj. No permanent changes to the value of this UlNumeric
     * are made.
     */
    public void setCapacity(int newCap) {
	_capacity = (byte)newCap;
	// The array only grows, and a new one has at least UL_NUMERIC_DEF_CAP bytes.
	if (_capacity > _digits.length)
	    _digits = new byte[Math.max(_capacity, UL_NUMERIC_DEF_CAP)];
    }
	
    int subtract(UlValue arg1, UlValue arg2) {
        int ret = 0;
        UlNumeric newArg2 = (UlNumeric) arg2;
        // arg2 is negated for the addition and flipped back afterwards; zero and error operands
        // ignore negate.
        newArg2.negate();
        ret = this.add(arg1, newArg2);
        newArg2.negate();
        return ret;
    }

    /**
     * Truncate this value to the given scale.
     *
     * @param scale int: Desired scale for the truncated number. If this is
     *      negative the truncation will take place in the integer part.
     * @return int always zero.
     */
    int truncate(int scale) {
        // Decide where truncation is happening
        int endIndex = UL_NUMERIC_EXCESS // exponent bias
            - (_expSign & 0x7F) // normalised exponent byte value
             // scale in digits from least significant
            - ((scale + (scale >= 0 ? 1 : 0)) / 2);
        // endIndex is the first byte kept; its exponent is minus the fraction bytes the scale
        // needs. E.g. 1.2345 (bytes [45, 23, 1], byte 62): scale 3 gives 0 and turns 45 into 40,
        // scale 2 gives 1. -1 / 2 is 0 in Java, so scale -1 keeps the units byte and clears its
        // units digit. A negative endIndex leaves the value as is.
        if (endIndex >= 0) {
            if (endIndex < (short) (_digitCount & 0xFF)) {
                // Clear the odd decimal place beyond the scale
                if ((scale & 1) != 0) {
                    _digits[endIndex] -= _digits[endIndex] % 10;
                }
                while ((endIndex < (short) (_digitCount & 0xFF)) && _digits[endIndex] == 0) {
                    // skip all the trailing zeros
                    endIndex++;
                }
                if (endIndex >= (short) (_digitCount & 0xFF)) {
                    // The remaining digits are zero
                    _digitCount = 0;
                    _expSign = (byte) 0x81; // zero value
                    return 0;
                }
                // Shift the digits down
                int from = endIndex;
                int to = 0;
                // Bytes are moved down up to the capacity; the exponent then rises by the number
                // of bytes dropped.
                while (from < (short) (_capacity & 0xFF)) {
                    _digits[to] = _digits[from];
                    from++;
                    to++;
                }
                _expSign += endIndex; // Raise exponent by number of digits dropped
                _digitCount -= (byte) endIndex;
                return 0;
            }
            // Every digit lies beyond the scale
            _digitCount = 0;
            _expSign = (byte) 0x81; // zero value
        }
        return 0;
    }

    /**
     * Truncate the given value to the given scale and store the result in
     * this UlNumeric.
     *
     * @param domain UlDomain: Correctly sized to hold the truncated number
     * @param value UlNumeric: Numeric value to truncate.
     * @param scale int: Desired scale for the truncated number.
     * @return int zero on success or an error code from assign.
     */
    int truncate(UlDomain domain, UlNumeric value, int scale) {
        // Note that VALUE may be THIS, so we read value and assign to myself
        
        int ret = 0;
        // Decide where truncation is happening
        int endIndex = UL_NUMERIC_EXCESS // exponent bias
            - (value._expSign & 0x7F) // normalised exponent byte value
             // scale in digits from least significant
            - ((scale + (scale >= 0 ? 1 : 0)) / 2);
        boolean needsTruncating = false;
        if (endIndex >= 0) { // Don't bother for increases in the scale
            short digCount = (short) (value._digitCount & 0xFF);
            if (endIndex < digCount) {
                // Clear the odd decimal place beyond the scale
                byte tDig = value._digits[endIndex];
                if ((scale & 1) != 0) {
                    tDig -= (tDig % 10);
                    needsTruncating = true;
                }
                // If clearing the odd place empties the byte, the whole byte is dropped and the
                // next one is kept whole, so the pending clear is cancelled.
                while ((endIndex < digCount) && tDig == 0) {
                    // skip all the trailing zeros
                    needsTruncating = false;
                    tDig = value._digits[++endIndex];
                }
            }
            if (endIndex >= digCount) {
                // The remaining digits are zero
                _digitCount = 0;
                _expSign = (byte) 0x81; // zero value
            } else {
                // Copy the remaining digits into a temporary
                UlNumeric tmpNum = (UlNumeric) Support._memmgr.allocUlNumeric(digCount - endIndex);
                // The kept bytes go to a temporary because value may be this; assign then rounds
                // them into this value's domain.
                tmpNum._digitCount = (byte) (digCount - endIndex);
                System.arraycopy(value._digits, endIndex, tmpNum._digits, 0, digCount - endIndex);
                if (needsTruncating) {
                    tmpNum._digits[0] -= (tmpNum._digits[0] % 10);
                }
                // Dropping endIndex low bytes raises the exponent by endIndex.
                tmpNum._expSign = (byte) (value._expSign + endIndex);
                // copy the temporary to the return argument as a normalised value
                ret = assign(tmpNum, domain);
                Support._memmgr.freeUlNumeric(tmpNum);
            }
        } else {
            ret = assign(value, domain);
        }
        return ret;
    }

    /********************************* LOCALS ********************************/

    private int addUlNumeric(UlNumeric arg1, UlNumeric arg2) {
        int ret = 0, arg1Exp, arg2Exp, expDiff;
        UlNumeric aSuperDuperTmp;
        
        arg1Exp = arg1._expSign & 0x7F;
        arg2Exp = arg2._expSign & 0x7F;

        UlNumeric bigNum, smallNum;
        
        if (arg1Exp > arg2Exp) {
            bigNum = arg1; smallNum = arg2;
        } else {
            bigNum = arg2; smallNum = arg1;
        }
        
        // copy the argument with the bigger exponent, shifted to the smaller exponent
        expDiff = arg1Exp - arg2Exp;

        if (expDiff < 0) {
            expDiff = -expDiff;
        }
        
        // The copy of bigNum gets expDiff zero bytes below its digits so both operands share the
        // smaller exponent. E.g. 5 (exponent 0) plus 0.07 (exponent -1) copies 5 as [0, 5] at
        // exponent -1, to add to [7] and give [7, 5], i.e. 5.07.
        int tmpCapacity = ((short)(bigNum._digitCount & 0xFF)) + (expDiff);

        aSuperDuperTmp = (UlNumeric) Support._memmgr.allocUlNumeric(tmpCapacity);

	// The copy's exponent drops by expDiff to match smallNum, which is why smallNum's exponent is
	// what normalize receives below.
	aSuperDuperTmp._digitCount = (byte) tmpCapacity;
	aSuperDuperTmp._expSign = (byte) (bigNum._expSign - expDiff);
        
	int tmp;
        for (tmp = 0; tmp < expDiff; tmp++) {
            aSuperDuperTmp._digits[tmp] = 0;
        }
        for (; tmp < tmpCapacity; tmp++)  {
            aSuperDuperTmp._digits[tmp] = bigNum._digits[tmp - expDiff];
        }
        
        bigNum = aSuperDuperTmp;
        
        // Now accumulate
        UlNumeric tmpNum1, tmpNum2;
        // tmpNum1 is the shorter number and tmpNum2 the longer one
        if ((((short)(bigNum._digitCount & 0xFF)) > ((short)(smallNum._digitCount & 0xFF)))) {
            tmpNum1 = smallNum;
            tmpNum2 = bigNum;
        } else {
            tmpNum1 = bigNum;
            tmpNum2 = smallNum;
        }
        
        short tmpNum2Count = ((short)(tmpNum2._digitCount & 0xFF)), tmpNum1Count =
            ((short)(tmpNum1._digitCount & 0xFF));
        
        // One byte more than the longer operand leaves room for a carry out of the top byte.
        UlNumeric dummy = (UlNumeric) Support._memmgr.allocUlNumeric(tmpNum2Count + 1);
        
        int sign = tmpNum2.getSign();
        if (tmpNum1.getSign() == tmpNum2.getSign()) {
            // Same sign
            int myTmp = 0;
            for (tmp = 0; tmp < tmpNum1Count; tmp++) {
                tmpCapacity = tmpNum2._digits[tmp] + tmpNum1._digits[tmp] + myTmp;
                myTmp = 0;
                if (tmpCapacity > 99) {
                    myTmp = 1;
                    tmpCapacity -= 100;
                }
                dummy._digits[tmp] = (byte)tmpCapacity;
            }
            // Add carry to whatever has not been reached by the shorter number
            for (; tmp < tmpNum2Count; tmp++) {
                tmpCapacity = tmpNum2._digits[tmp] + myTmp;
                myTmp = 0;
                if (tmpCapacity > 99) {
                    myTmp = 1;
                    tmpCapacity -= 100;
                }
                dummy._digits[tmp] = (byte)tmpCapacity;
            }
            // The carry byte is written even when it is zero, but it is counted only when it is 1.
            dummy._digits[tmp] = (byte) myTmp;
            dummy._digitCount = (byte) (tmp + myTmp);
        } else {
            // Sign mismatch
            // Subtract, adding 100 against any underflow
            int lt = 0;
            int myTmp = 0;
            // Both operands now share one exponent and have no zero top byte, so the longer one
            // has the larger magnitude. Equal lengths are settled from the top byte down.
            if (tmpNum1Count == tmpNum2Count) {
                // If the lengths are the same find which magnitude is larger
                int ht = tmpNum2Count - 1;
                while ((lt == 0) && (ht >= 0)) {
                    lt = tmpNum2._digits[ht] - tmpNum1._digits[ht];
                    ht--;
                }
            }
            UlNumeric hiNum = tmpNum2;
            UlNumeric loNum = tmpNum1;
            
            if ((tmpNum1Count == tmpNum2Count) && (lt == 0)) {
                // The numbers are the same return zero
                _digitCount = 0;
                _expSign = (byte) 0x81; // zero value
                return ret;
            }
            if (lt < 0) {
                // Swap, the result takes the other sign
                hiNum = tmpNum1;
                loNum = tmpNum2;
                // The result takes the sign of the larger magnitude; getSign gives 0 or 1, so XOR
                // with 1 flips it.
                sign ^= 1;
            }
            int pos;
            for (pos = 0; pos < tmpNum1Count; pos++)  {
                tmpCapacity = hiNum._digits[pos] - loNum._digits[pos] - myTmp;
                myTmp = 0;
                if (tmpCapacity < 0) {
                    myTmp = 1;
                    tmpCapacity += 100;
                }
                dummy._digits[pos] = (byte)tmpCapacity;
            }
            // Subtract borrow from whatever has not yet been processed
            for (; pos < tmpNum2Count; pos++) {
                tmpCapacity = hiNum._digits[pos] - myTmp;
                myTmp = 0;
                if (tmpCapacity < 0) {
                    myTmp = 1;
                    tmpCapacity += 100;
                }
                dummy._digits[pos] = (byte)tmpCapacity;
            }
            dummy._digitCount = (byte) pos;
        }

        // The sum's lowest byte sits at smallNum's exponent. normalize strips the zero bytes that
        // a subtraction or an unused carry slot leaves.
        ret = normalize(sign, smallNum._expSign & 0x7F, dummy);

        Support._memmgr.freeUlNumeric(bigNum);
        Support._memmgr.freeUlNumeric(dummy);
        
        return ret;
    }


    private int convertFromUlInteger(UlInteger fromValue, UlDomain toDomain, int intSize, boolean isSigned) {
        int ret = 0, i = 0, sign = 1, destExp = UL_NUMERIC_EXCESS, decDigits;
        long hiVal = 0, mediValue, tmpValue = fromValue.getValue();
        
        UlNumeric tmpNum = (UlNumeric) Support._memmgr.allocUlNumeric(intSize);
        
        // A long with its top bit set cannot be negated or split with signed % and /, so it is
        // first cut into 32-bit words.
        if (!isSigned && ((tmpValue & 0x8000000000000000L) != 0)) {
            // Large unsigned value: split into high and low 32-bit words
            mediValue = tmpValue;
            tmpValue &= 0xFFFFFFFFL;
            hiVal = mediValue >>> 32;
        } else if (isSigned && (tmpValue == Long.MIN_VALUE)) {
            // Cannot be negated, so split it like a large unsigned value
            mediValue = tmpValue;
            tmpValue &= 0xFFFFFFFFL;
            hiVal = mediValue >>> 32;
            sign = 0;
        } else if (isSigned && tmpValue < 0)  {
            sign = 0; // Negative
            tmpValue = -tmpValue;
        }
        
        if (0 != hiVal) {
            // Take the lowest base-100 digit across both words, which leaves
            // a value that fits in a positive long
            mediValue = (long) (int) (hiVal % 100) << 32 | tmpValue;
            tmpNum._digits[0] = (byte) (int) (mediValue % 100);
            tmpValue = hiVal / 100 << 32 | mediValue / 100;
            i++;
        }
        while(tmpValue != 0) {
            tmpNum._digits[i] = (byte) (int) (tmpValue % 100);
            tmpValue /= 100;
            i++;
        }

        // Precision in decimal digits is two per byte, one less when the top byte is below 10;
        // e.g. 12345 gives bytes [45, 23, 1] and 5 digits.
        decDigits = 2 * i;
        // The last byte is < 10 if it is single
        if ((i > 0) && (tmpNum._digits[i - 1] < 10)) {
            decDigits--;
        }
        // Only the integer places of the target domain, size minus scale, are available.
        if (decDigits > toDomain.size() - toDomain.scale()) {
            ret = -157;
            setError();
        } else {
            tmpNum._digitCount = (byte) i;
            // Exponent byte UL_NUMERIC_EXCESS puts the lowest byte at units; normalize writes the
            // result into this, not into tmpNum.
            normalize(sign, destExp, tmpNum);
        }

        Support._memmgr.freeUlNumeric(tmpNum);
        return ret;
        
    }

    private int divideUlNumeric(UlNumeric arg1, UlNumeric arg2) {
        UlNumeric quot;
        int arg1Exp, arg2Exp, sign, shift, tmp, carry;
        
        arg1Exp = arg1._expSign & 0x7F;
        arg2Exp = arg2._expSign & 0x7F;
        
        // The result is positive when the signs match, e.g. -6 / -3 gives +2.
        sign = ((arg1.getSign() == arg2.getSign()) ? 1 : 0);
        
        short arg1Count = (short)(arg1._digitCount & 0xFF);
        short arg2Count = (short)(arg2._digitCount & 0xFF);
        // number of zero digits appended below the dividend
        shift = ((short)(_capacity & 0xFF)) + arg2Count - arg1Count;
        // The dividend is padded with shift zero bytes below its lowest byte so the quotient has
        // about _capacity base-100 digits. E.g. capacity 8, a 3-byte dividend and a 2-byte divisor
        // give shift 7, a 10-byte dividend and an 8-byte quotient.
        if ((arg1Count + shift) < arg2Count) {
            /* if the numbers are so different in size that the result
               cannot be represented, the answer is zero. */
            _digitCount = 0;
            _expSign = (byte) 0x81; // zero value
            return 0;
        }
        
        // A one-byte divisor uses short division from the top byte, carrying the remainder times
        // 100 into the next byte down.
        if (arg2Count == 1) {
            // Special case with a single divisor byte
            int size = arg1Count + shift;
            UlNumeric ue = (UlNumeric) Support._memmgr.allocUlNumeric(size);
            ue._digitCount = (byte)size;
            ue._expSign = (byte) (arg1._expSign - shift);
            for (tmp = 0; tmp < shift; tmp++) {
                ue._digits[tmp] = 0;
            }
            for (; tmp < size; tmp++) {
                ue._digits[tmp] = arg1._digits[tmp - shift];
            }
            quot = ue;
            // The padded dividend keeps its value by lowering its exponent by shift, so the
            // quotient exponent is this lowered exponent minus the divisor's.
            arg1Exp -= shift;
            
            int remainder = 0;
            byte divisor = arg2._digits[0];
            for (tmp = ((short)(quot._capacity & 0xFF)) - 1; tmp >= 0; tmp--) {
                int part = (remainder * 100) + quot._digits[tmp];
                int digit = part / divisor;
                remainder = part % divisor;
                quot._digits[tmp] = (byte) digit;
            }
            quot._digitCount = quot._capacity;
        } else if (arg1Count + shift != 2) {
            // Scale both operands so that the leading divisor digit is large
            int scaleBy = 100 / (arg2._digits[arg2Count - 1] + 1);
            
            // Multiplying both operands by scaleBy = 100 / (top divisor byte + 1) leaves the
            // quotient unchanged but lifts the top divisor byte to at least 50; e.g. a top byte of
            // 12 gives scaleBy 7 and 84. That bound keeps each trial quotient digit close to the
            // true one.
            carry = 0;
            int size = arg1Count + shift + 1;
            UlNumeric ue = (UlNumeric) Support._memmgr.allocUlNumeric(size);
            for (tmp = 0; tmp < shift; tmp++) {
                ue._digits[tmp] = 0;
            }
            for (; tmp < size - 1; tmp++) {
                int prod = (arg1._digits[tmp - shift] * scaleBy) + carry;
                ue._digits[tmp] = (byte)(prod % 100);
                carry = prod / 100;
            }
            if (carry == 0) {
                ue._digitCount = (byte)(size - 1);
                ue._digits[size - 1] = 0;
            } else if (carry > 0) {
                ue._digitCount = (byte) size;
                ue._digits[size - 1] = (byte)carry;
            }
            
            carry = 0;
            size = arg2Count + 1;
            UlNumeric uf = (UlNumeric) Support._memmgr.allocUlNumeric(size);
            for (tmp = 0; tmp < size - 1; tmp++) {
                int prod = (arg2._digits[tmp] * scaleBy) + carry;
                uf._digits[tmp] = (byte)(prod % 100);
                carry = prod / 100;
            }
            if (carry == 0) {
                uf._digitCount = (byte)(size - 1);
                uf._digits[size - 1] = 0;
            } else if (carry > 0) {
                uf._digitCount = (byte) size;
                uf._digits[size - 1] = (byte)carry;
            }
            
            short ueCount = (short)(ue._digitCount & 0xFF);
            short ufCount = (short)(uf._digitCount & 0xFF);
            int quotLen = ueCount - ufCount;
            quot = (UlNumeric) Support._memmgr.allocUlNumeric(quotLen + 1);
            arg1Exp -= shift;
            
            /* the two most significant divisor digits */
            byte fTmpMax = uf._digits[ufCount - 1];
            byte fTmpBig = uf._digits[ufCount - 2];
            
            // Each pass looks at the top three remaining dividend bytes. It guesses a quotient
            // byte from the top two over the top divisor byte, then lowers the guess while the
            // second divisor byte shows it is too large.
            for (int l = ueCount - 1; l >= ufCount; l--) {
                byte uhBig = ue._digits[l];
                byte uhAlphaNew = ue._digits[l - 1];
                byte uhLittle = ue._digits[l - 2];
                int norm;
                
                // Estimate the next quotient digit
                if (uhBig == fTmpMax) {
                    // The guess is capped at 99, the largest base-100 digit, when the top bytes
                    // match.
                    norm = 99;
                } else {
                    norm = (uhBig * 100 + uhAlphaNew) / fTmpMax;
                }
                while ((norm * fTmpBig) > (((uhBig * 100 + uhAlphaNew)
                        - norm * fTmpMax) * 100) + uhLittle) {
                    norm--;
                }
                
                // Subtract norm times the divisor from the dividend
                int offset = l - ufCount;
                byte mulCarry = 0;
                int borrow = 0;
                for (int j = 0; j <= ufCount; j++) {
                    int prod = uf._digits[j] * norm + mulCarry;
                    byte prodDigit = (byte) (prod % 100);
                    mulCarry = (byte) (prod / 100);
                    int diff = ue._digits[j + offset] - prodDigit - borrow;
                    borrow = 0;
                    if (diff < 0) {
                        diff += 100;
                        borrow = 1;
                    }
                    ue._digits[j + offset] = (byte) diff;
                }
                // A borrow out of the top byte means the guess was one too many; adding the
                // divisor back once restores the partial remainder.
                if (borrow == 1) {
                    // The estimate was too high: add the divisor back
                    norm--;
                    int addCarry = 0;
                    for (int j = 0; j <= ufCount; j++) {
                        byte ueDigit = ue._digits[offset + j];
                        int sum = ueDigit + uf._digits[j] + addCarry;
                        addCarry = 0;
                        if (sum > 99) {
                            sum -= 100;
                            addCarry = 1;
                        }
                        ue._digits[j + offset] = (byte) sum;
                    }
                }
                quot._digits[l - ufCount] = (byte) norm;
            }
            
            // Propagate any overflowing quotient digits
            carry = 0;
            // Quotient bytes at or above 100 carry into the next byte up; a final carry lengthens
            // the quotient by one byte.
            for (tmp = 0; tmp < quotLen; tmp++) {
                quot._digits[tmp] = (byte) (quot._digits[tmp] + carry);
                if ((short) (quot._digits[tmp] & 0xFF) > 99) {
                    quot._digits[tmp] = (byte) (quot._digits[tmp] - 100);
                    carry = 1;
                } else {
                    carry = 0;
                }
            }
            if (carry > 0) {
                quot._digits[quotLen] = (byte) carry;
                quotLen++;
            }
            quot._digitCount = (byte) quotLen;
            
            Support._memmgr.freeUlNumeric(ue);
            Support._memmgr.freeUlNumeric(uf);
        } else {
            quot = (UlNumeric) Support._memmgr.allocUlNumeric(1);
            quot._digits[0] = (byte) (_digits[0] / arg2._digits[0]);
            quot._digitCount = 1;
        }
        
        // The quotient exponent is the dividend exponent minus the divisor exponent, biased again
        // by UL_NUMERIC_EXCESS; arg1Exp is first held at -64 or above.
        int norm = normalize(sign, (arg1Exp < -64 ? -64 : arg1Exp) - arg2Exp + UL_NUMERIC_EXCESS, quot);
        
        Support._memmgr.freeUlNumeric(quot);
        
        return norm;
    }

    private boolean isValidInteger(UlDomain toDomain) {
        boolean ret = true;
        UlNumeric maxVal = null, minVal = null;
        int maxExp = 0;
            
            int myExp = (_expSign & 0x7F) - UL_NUMERIC_EXCESS;
            if (isError()) {
                ret = false;
            } else if (_digitCount == 0) {
                ret = true;
            } else if (myExp < 0) {
                ret =  false; // Fractional part
            } else {
                switch (toDomain._domain_type) {
                    case 2: // signed 32-bit
                    maxVal = MaxSignedLong;
                    minVal = MinSignedLong;
                    maxExp = 5;
                    break;
                    case 1: // signed 16-bit
                    maxVal = MaxSignedShort;
                    minVal = MinSignedShort;
                    maxExp = 3;
                    break;
                    case 23: // unsigned 64-bit
                    maxVal = MaxUnsignedBig;
                    minVal = ZERO;
                    maxExp = 10;
                    break;
                    case 21:
                    case 30: // unsigned 32-bit
                    maxVal = MaxUnsignedLong;
                    minVal = ZERO;
                    maxExp = 5;
                    break;
                    case 22: // unsigned 16-bit
                    maxVal = MaxUnsignedShort;
                    minVal = ZERO;
                    maxExp = 3;
                    break;
                    case 19: // unsigned 8-bit
                    maxVal = MaxUnsignedTiny;
                    minVal = ZERO;
                    maxExp = 2;
                    break;
                    case 20: // signed 64-bit
                    maxVal = MaxSignedBig; // 9223372036854775807 (2^63-1)
                    minVal = MinSignedBig; // -9223372036854775808
                    maxExp = 10;
                    break;
                    default:
                    break;
                }
                // Digit count plus exponent is the number of integer bytes; more than the type
                // allows rules the value out before any comparison.
                if (((short)(_digitCount & 0xFF) + myExp) > maxExp) {
                    // Number is definitely too big
                    ret = false;
                } else {
                    if (compare(maxVal) >= 1)// above maximum
                    {
                        ret = false;
                    } else {
                        if ((compare(minVal) <= -1)) {
                            ret = false; // below minimum
                        }
                    }
                }
            }
            return ret;
    }

    private int multiplyUlNumeric(UlNumeric arg1, UlNumeric arg2) {
        int sign, size, ret, tmp, arg1Count, arg2Count;
        int arg1Exp, arg2Exp, exp;
        
        arg1Exp = arg1._expSign & 0x7F;
        arg2Exp = arg2._expSign & 0x7F;
        arg1Count = ((short)(arg1._digitCount & 0xFF));
        arg2Count = ((short)(arg2._digitCount & 0xFF));
        size = arg1Count + arg2Count;
        // Biased exponents add, so one UL_NUMERIC_EXCESS is taken off below. E.g. 0.5 ([50], byte
        // 63) * 20 ([20], byte 64) gives [0, 10] at byte 63, which normalizes to 10.
        exp = arg1Exp + arg2Exp;
        sign = (((arg1.getSign() == arg2.getSign()) ? 1 : 0));
        
        int i, j = 0;
        UlNumeric uf = (UlNumeric) Support._memmgr.allocUlNumeric(size);
        
        for (size = 0; size < ((short)(uf._capacity & 0xFF)); size++) {
            uf._digits[size] = 0;
        }
        
        for (i = 0; i < (arg1Count); i++) {
            for (j = 0; j < arg2Count; j++) {
                // Bytes are read unsigned through & 0xFF because carries are added to a byte
                // before it is reduced below 100.
                tmp = (short)(arg1._digits[i] & 0xFF) * (short)(arg2._digits[j] & 0xFF) + (short)(uf._digits[i + j] & 0xFF);
                uf._digits[i + j] = (byte)(tmp % 100);
                uf._digits[i + j + 1] += (byte)(tmp/100);
            }
        }
        // i + j is arg1Count + arg2Count here, the most bytes a product of these lengths can need.
        uf._digitCount = (byte) (i + j);
        
        ret = normalize(sign, exp - UL_NUMERIC_EXCESS, uf);
        
        Support._memmgr.freeUlNumeric(uf);
        
        return ret;
    }

    private int round(UlDomain domain) {
        int ret = 0;
        if (!isError() && (0 != _digitCount)) {
            int precision = domain.scale();
            short len = (short) (_digitCount & 0xFF);
            int rexp, sc;
            UlNumeric uf = (UlNumeric) Support._memmgr.allocUlNumeric(1);
            
            // Compute the exponent of the rounding digit
            uf._expSign = (byte)(UL_NUMERIC_EXCESS - (precision + 2) / 2);
            uf._digitCount = 1;
            // rexp is the addend's byte index within this value's digits.
            rexp = uf._expSign - (_expSign & 0x7F);
            
            // Outside the stored bytes there is nothing to round. Below them no place is dropped;
            // above them the value is under half a unit of the last kept place. Either way
            // truncation alone gives the result.
            if ((rexp < 0) || (rexp >= len)) {
                ret = truncate(domain);
            } else {
                // Give the rounding value the sign of this value
                if (((_expSign & 0xFFFFFF80) != 0)) {
                    uf._expSign |= 0xFFFFFF80;
                } else {
                    uf._expSign &= 0x7F; // Clear out the sign bit
                }
                
                // A 5 in the first decimal place beyond the scale
                uf._digits[0] = ((precision & 1) == 1) ? (byte) 5 : (byte) 50;
                
                // One byte more than this value leaves room for a carry from rounding.
                UlNumeric tmp = (UlNumeric) Support._memmgr.allocUlNumeric(1 + len);
                ret = tmp.add(this, uf);
                if (ret == 0) {
                    ret = tmp.truncate(domain);
                    if (ret == 0) {
                        _digitCount = tmp._digitCount;
                        _expSign = tmp._expSign;
                        sc =(short) (tmp._digitCount & 0xFF);
                        System.arraycopy(tmp._digits, 0, _digits, 0, sc);
                    }
                }
                Support._memmgr.freeUlNumeric(tmp);
            }

            Support._memmgr.freeUlNumeric(uf);
        }
        
        return ret;
    }

    private int truncate(UlDomain domain) {
        int ret = 0;
        if (!isError() && (_digitCount != 0)) {
            int size = domain.size();
            int scale = domain.scale();
            short len = (short) (_digitCount & 0xFF);
            int intDigits = size - scale;
            int exp = _expSign & 0x7F;
            // Spare integer digit bytes left in the domain
            int room = (intDigits + 1) / 2 - (exp - UL_NUMERIC_EXCESS + len);
            // room is the integer bytes the domain allows, (intDigits + 1) / 2, minus those the
            // value uses. With no spare byte and an odd intDigits, the top byte must be a single
            // digit. E.g. size 5, scale 2: 123.45 fits, but 1234.5 fails with -158.
            if (room >= 0 && (room != 0 || (intDigits & 1) != 1 || _digits[len - 1] < 10)) {
                // endIndex is the lowest byte kept at this scale, worked out as in truncate(int);
                // a negative value leaves the digits unchanged.
                int endIndex = -(exp - UL_NUMERIC_EXCESS + (scale + 1) / 2);
                if (endIndex >= len) {
                    _digitCount = 0;
                    _expSign = (byte) 0x81; // zero value
                } else if (endIndex >= 0) {
                    // Clear the odd decimal place and everything below it
                    if ((scale & 1) == 1) {
                        _digits[endIndex] = (byte) (_digits[endIndex] / 10 * 10);
                    }
                    // Dropped bytes are zeroed in place; normalize then strips them and raises the
                    // exponent.
                    for (; endIndex > 0; endIndex--) {
                        _digits[endIndex - 1] = 0;
                    }
                    return normalize(getSign(), exp, this);
                }
            } else {
                // The integer part does not fit in the domain
                setError();
                ret = -158;
            }
        }
        return ret;
    }
    
// ============================ fields, & constants ============================
    /* Default capacity of a UlNumeric if none supplied. */
    public static final int UL_NUMERIC_DEF_CAP = 16;
    /* Excess-n notation: the exponent is stored with this bias. */
    public static final byte UL_NUMERIC_EXCESS = 64, UL_NUMERIC_POS = 1, UL_NUMERIC_NEG = 0;

    /* Base-100 digits needed for the integer types. */
    public static final byte UL_NUMERIC_MAX_BIG_DIG = 10, UL_NUMERIC_MAX_LONG_DIG = 5, UL_NUMERIC_MAX_SHORT_DIG = 3,
            UL_NUMERIC_MAX_TINY_DIG = 2;
    /* The maximum and minimum values of the integer domains. */
    private static final UlNumeric MaxSignedBig, MinSignedBig, MaxSignedLong, MinSignedLong, MaxSignedShort,
            MinSignedShort, MaxUnsignedBig, MaxUnsignedLong, MaxUnsignedShort, MaxUnsignedTiny;
    public static final UlNumeric ZERO;
    
    private byte _digitCount;
    /**
     * Top bit set means positive; the low seven bits are the exponent in powers of 100, biased by
     * UL_NUMERIC_EXCESS. With _digitCount 0, a byte of 0 marks an error and any other byte a zero.
     */
    private byte _expSign;

    /**
     * Base-100 digits 0 to 99, least significant first; normalize leaves no zero byte at either
     * end.
     */
    private byte[] _digits;
    private byte _capacity;

   
    static {
        new Controller();

        // init the signed big num vals
        MaxSignedBig = new UlNumeric(UL_NUMERIC_MAX_BIG_DIG);
        // Bounds are integers: exponent byte UL_NUMERIC_EXCESS puts the lowest byte at units, and
        // each array lists base-100 bytes least significant first. Minimum bounds have the sign
        // bit clear.
        MaxSignedBig._digitCount = 10;
        MaxSignedBig._expSign = (byte) (0x80 | UL_NUMERIC_EXCESS);
		// fill the _digits array with the max signed bigint values
        MaxSignedBig._digits = new byte[] { 7, 58, 77, 54, 68, 3, 72, 33, 22, 9 };
        MinSignedBig = new UlNumeric(UL_NUMERIC_MAX_BIG_DIG);
        MinSignedBig._digitCount = 10;
        MinSignedBig._expSign = (byte) (0 | UL_NUMERIC_EXCESS);
        MinSignedBig._digits = new byte[] { 8, 58, 77, 54, 68, 3, 72, 33, 22, 9 };

        // init the signed long num vals
        MaxSignedLong = new UlNumeric(UL_NUMERIC_MAX_LONG_DIG);
        MaxSignedLong._digitCount = 5;
        MaxSignedLong._expSign = (byte) (0x80 | UL_NUMERIC_EXCESS);
        MaxSignedLong._digits = new byte[] { 47, 36, 48, 47, 21 };
        MinSignedLong = new UlNumeric(UL_NUMERIC_MAX_LONG_DIG);
        MinSignedLong._digitCount = 5;
        MinSignedLong._expSign = (byte) (0 | UL_NUMERIC_EXCESS);
        MinSignedLong._digits = new byte[] { 48, 36, 48, 47, 21 };

        // init the signed short num vals
        MaxSignedShort = new UlNumeric(UL_NUMERIC_MAX_SHORT_DIG);
        MaxSignedShort._digitCount = 3;
        MaxSignedShort._expSign = (byte) (0x80 | UL_NUMERIC_EXCESS);
        MaxSignedShort._digits = new byte[] { 67, 27, 3 };
        MinSignedShort = new UlNumeric(UL_NUMERIC_MAX_SHORT_DIG);
        MinSignedShort._digitCount = 3;
        MinSignedShort._expSign = (byte) (0 | UL_NUMERIC_EXCESS);
        MinSignedShort._digits = new byte[] { 68, 27, 3 };

        // init the unsigned big num vals
        MaxUnsignedBig = new UlNumeric(UL_NUMERIC_MAX_BIG_DIG);
        MaxUnsignedBig._digitCount = 10;
        MaxUnsignedBig._expSign = (byte) (0x80 | UL_NUMERIC_EXCESS);
		// fill the _digits array with the max unsigned bigint values
        MaxUnsignedBig._digits = new byte[] { 15, 16, 55, 9, 37, 7, 44, 67, 44, 18 };

        // init the unsigned long num vals
        MaxUnsignedLong = new UlNumeric(UL_NUMERIC_MAX_LONG_DIG);
        MaxUnsignedLong._digitCount = 5;
        MaxUnsignedLong._expSign = (byte) (0x80 | UL_NUMERIC_EXCESS);
        MaxUnsignedLong._digits = new byte[] { 95, 72, 96, 94, 42 };

        // init the unsigned short num vals
        MaxUnsignedShort = new UlNumeric(UL_NUMERIC_MAX_SHORT_DIG);
        MaxUnsignedShort._digitCount = 3;
        MaxUnsignedShort._expSign = (byte) (0x80 | UL_NUMERIC_EXCESS);
        MaxUnsignedShort._digits = new byte[] { 35, 55, 6 };

        // init the unsigned tinyint num vals
        MaxUnsignedTiny = new UlNumeric(UL_NUMERIC_MAX_TINY_DIG);
        MaxUnsignedTiny._digitCount = 2;
        MaxUnsignedTiny._expSign = (byte) (0x80 | UL_NUMERIC_EXCESS);
        MaxUnsignedTiny._digits = new byte[] { 55, 2 };
        
        ZERO = new UlNumeric(1);
        ZERO._digitCount = 0;
        ZERO._expSign = (byte) 0x81; // zero value
    }
}
