/*
 * Holds one 64-bit integer whose width and signedness come from the attached UlDomain, and does
 * arithmetic, assignment, comparison and row storage on it. Arithmetic writes its result into this
 * object's _value, so one instance can be the destination of an expression. Unsigned values share
 * the same long bit pattern, which is why divide and compare branch on _domain.signed() and read
 * negative longs as large unsigned numbers. Assignments and divide report problems through an int
 * status rather than by throwing.
 */
package welredex.ultralite.runtime;

public class UlInteger extends UlValue implements Reusable, UlComparable {

    /**
     * Raw bit pattern; in an unsigned domain a negative long stands for a value at or above 2^63,
     * so -1 means 2^64-1.
     */
    protected long _value;
    /**
     * The constructor leaves this null, and in this class only constant() sets it; divide,
     * compare, assign, retrieve and store all dereference it, so it must be set before any of them
     * runs.
     */
    protected UlDomain _domain;

    public    UlInteger()
    {
        _value = 0;
    }

    @Override
    public    UlDomain  getDomain()
    {
        return _domain;
    }


    /**
     * The sum wraps like any Java long and is not checked with inRange; the same holds for every
     * add, subtract and multiply overload here.
     */
    public    long  add( UlValue other )
    {
        _value += ((UlInteger) other)._value ;
        return _value;
    }

    public    long  add( long other )
    {
        _value += other ;
        return _value;
    }

    public    long  add( UlValue l, UlValue r )
    {
        _value = ((UlInteger) l)._value + ((UlInteger) r)._value;
        return _value;
    }

    public    long  add( UlValue l, long r )
    {
        _value = ((UlInteger) l)._value + r;
        return _value;
    }

    public    long  add( long l, UlValue r )
    {
        _value = l + ((UlInteger) r)._value;
        return _value;
    }

    public    long  subtract( UlValue l, UlValue r )
    {
        _value = ((UlInteger) l)._value - ((UlInteger) r)._value;
        return _value;
    }

    public    long  subtract( UlValue l, long r )
    {
        _value = ((UlInteger) l)._value - r;
        return _value;
    }

    public    long  subtract( long l, UlValue r )
    {
        _value = l - ((UlInteger) r)._value;
        return _value;
    }

    /**
     * Unlike add and subtract, the multiply overloads return nothing; read the product with
     * getValue().
     */
    public    void  multiply( UlValue l, UlValue r )
    {
        _value = ((UlInteger) l)._value * ((UlInteger) r)._value;
    }

    public    void  multiply( UlValue l, long r )
    {
        _value = ((UlInteger) l)._value * r;
    }

    public    void  multiply( long l, UlValue r )
    {
        _value = l * ((UlInteger) r)._value;
    }

    /**
     * Returns 0 after storing the quotient, or -628 for a zero divisor, in which case _value keeps
     * its old content. Signedness comes from this object's _domain, not from the operands'.
     */
    public    int   divide( UlValue l, UlValue r )
    {
        long n = ((UlInteger) l)._value;
        long d = ((UlInteger) r)._value;
        long m = n;
        int   status = 0;

        if( d == 0 )
        {
            status = -628;
        }
        else
        {
            if( _domain.signed() )
            {
                // Java division truncates toward zero: -7 / 2 gives -3.
                _value = n / d ;
            }
            else
            {
                // Unsigned division: the Java division operator is
                // only usable when both operands are non-negative.
                //
                if( d > 0 )
                {
                    // A non-negative m is below 2^63 in both readings, so plain division is exact.
                    if( m >= 0 )
                    {
                        _value = m / d ;
                    }
                    else
                    {
                        // n is above the signed range.  Divide half
                        // of it, then compensate with the remainder.
                        long r1 = m >>> 1;

                        // r1 is n/2 and non-negative; if it is below d then d <= n < 2d and the
                        // quotient is 1. Example: m = Long.MIN_VALUE (n = 2^63), d = 2^62+1 gives
                        // r1 = 2^62 < d, result 1.
                        if( r1 < d )
                        {
                            _value = 1;
                        }
                        else
                        {
                            // r2 is twice the quotient of the halved dividend, a low estimate of
                            // n/d; r3 is what remains of n after r2*d, and r3 / d adds the missing
                            // part. Example: m = -2 (n = 2^64-2), d = 4: r1 = 2^63-1, r2 = 2^62-2,
                            // r2*d wraps to -8, r3 = 6, result 2^62-1.
                            long r2 = r1 / d * 2;
                            long r3 = m - r2 * d;

                            _value = r2 + ( r3 / d );
                        }
                    }
                }
                else // if( d < 0 )
                {
                    // d is above the signed range, so the quotient
                    // can only be 0 or 1.
                    //
                    if( m >= 0 )
                    {
                        // n is below 2^63 while d is at least 2^63, so the quotient is 0.
                        _value = 0 ;
                    }
                    else
                    {
                        // Both values lie at or above 2^63, where signed order matches unsigned
                        // order; e.g. m = -1, d = -2 gives 1.
                        if( m >= d )
                        {
                            _value = 1;
                        }
                        else
                        {
                            _value = 0 ;
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Same steps as divide(UlValue, UlValue), with the divisor given as a raw long that is read as
     * unsigned when _domain is unsigned.
     */
    public    int   divide( UlValue l, long r )
    {
        long n = ((UlInteger) l)._value;
        long m = n ;
        int  status = 0 ;

        if( r == 0 )
        {
            status = -628;
        }
        else
        {
            if( _domain.signed() )
            {
                _value = n / r ;
            }
            else
            {
                // Unsigned division: the Java division operator is
                // only usable when both operands are non-negative.
                //
                if( r > 0 )
                {
                    if( m >= 0 )
                    {
                        _value = m / r;
                    }
                    else
                    {
                        // n is above the signed range.  Divide half
                        // of it, then compensate with the remainder.

                        long r1 = m >>> 1;

                        if( r1 < r )
                        {
                            _value = 1;
                        }
                        else
                        {
                            long r2 = r1 / r * 2 ;
                            long r3 = m - r2 * r;

                            _value = r2 + ( r3 / r );
                        }
                    }
                }
                else // if( r < 0 )
                {
                    // r is above the signed range, so the quotient
                    // can only be 0 or 1.
                    //
                    if( m >= 0 )
                    {
                        _value = 0 ;
                    }
                    else
                    {
                        if( m >= r )
                        {
                            _value = 1;
                        }
                        else
                        {
                            _value = 0;
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Same steps with a raw long dividend; signedness still comes from this object's _domain, not
     * from r's.
     */
    public    int  divide( long l, UlValue r )
    {
        long d = ((UlInteger) r)._value;
        long n = l;
        int  status = 0;

        if( d == 0 )
        {
            status = -628;
        }
        else
        {
            if( _domain.signed() )
            {
                _value = n / d;
            }
            else
            {
                // Unsigned division: the Java division operator is
                // only usable when both operands are non-negative.
                //
                if( d > 0 )
                {
                    if( n >= 0 )
                    {
                        _value = n / d;
                    }
                    else
                    {
                        // n is above the signed range.  Divide half
                        // of it, then compensate with the remainder.

                        long r1 = n >>> 1;

                        if( r1 < d )
                        {
                            _value = 1;
                        }
                        else
                        {
                            long r2 = r1 / d * 2;
                            long r3 = n - r2 * d;

                            _value = r2 + ( r3 / d );
                        }
                    }
                }
                else // if( d < 0 )
                {
                    // d is above the signed range, so the quotient
                    // can only be 0 or 1.
                    //
                    if( n >= 0 )
                    {
                        _value = 0 ;
                    }
                    else
                    {
                        if( n >= d )
                        {
                            _value = 1;
                        }
                        else
                        {
                            _value = 0;
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Delegates to assign(r), which checks r's value against this object's own domain range.
     */
    public    int   assign( UlValue r, UlDomain domain )
    {
        return assign(r);
    }

    int assign( UlValue r )
    {
        long l = ((UlInteger)r)._value;
        int  sql_error;

        // Out of range stores 0 and returns -158; e.g. 300 into domain type 19, whose range is
        // 0..255, leaves _value = 0.
        if( inRange( l ) ) {
            sql_error = 0;
            _value = l;
        } else {

            sql_error = -158;
            _value = 0;
        }
        return sql_error;
    }

    @Override
    public    int   assign( long l )
    {
        int   sql_error;

        if( inRange( l ) ) {
            sql_error = 0;
            _value = l;
        } else {

            sql_error = -158;
            _value = 0;
        }
        return sql_error;
    }

    @Override
    public    int   assign( boolean b )
    {
        // 0 and 1 lie inside every range inRange tests, so this always returns 0.
        long l = b ? 1 : 0;
        int  sql_error;

        if( inRange( l ) ) {
            sql_error = 0;
            _value = l;
        } else {

            sql_error = -158;
            _value = 0;
        }
        return sql_error;
    }

    public    byte  compare( UlValue r )
    {
        return compare( ((UlInteger)r)._value );
    }

    @Override
    public    byte  compare( long other )
    {
        long val = _value;
        int  result;

        if( _domain.signed() ) {

            long l = val;
            long r = other;

            if( l < r ) result = -1;
            else if( l == r ) result = 0;
            else result = +1;
        } else {
            // Unsigned order: compare the high 32 bits, made non-negative by the unsigned shift,
            // then the low 32 bits masked to non-negative. Example: val = -1, other = 1 gives hi_l
            // = 0xFFFFFFFF > hi_r = 0, so +1 where the signed branch would give -1.
            long hi_l = val >>> 32;
            long hi_r = other >>> 32;

            if( hi_l == hi_r ) {

                long lo_l = val & 0xFFFFFFFFL ;
                long lo_r = other & 0xFFFFFFFFL ;

                if( lo_l > lo_r ) result = +1;
                else if( lo_l < lo_r ) result = -1;
                else result = 0 ;
            } else {

                if( hi_l > hi_r ) result = +1;
                else result = -1;
            }
        }
        return (byte) result;
    }

    public    static  final  UlInteger  constant( Object             oc,
                                                  UlDomain           domain,
                                                  long               value
                                                )
    {
        // Only the type byte of the given domain is kept; c gets whatever UlDomain.alloc returns
        // for that type with zeros for the other two arguments, not the caller's domain object.
        byte                    domain_type = domain.domain();
        UlInteger               c = new UlInteger();

        c.markAsConstant();

        c._domain = UlDomain.alloc( domain_type, 0, 0);
        c._value = value;

        return c;
    }

    public    static  final  UlInteger  constant( int        oc,
                                                  long       value
                                                )
    {
        UlInteger               c = new UlInteger();

        c.markAsConstant();

        // Same as the other overload, except the int argument goes straight to UlDomain.alloc as
        // the type.
        c._domain = UlDomain.alloc( oc, 0, 0);
        c._value = value;

        return c;
    }

    public    UlValue        destroy()
    {
        Support._memmgr.freeUlInteger( this );
        return null;
    }

    public    long           getValue()
    {
        return _value;
    }

    public    void           setValue( long value )
    {
        _value = value;
    }

    public    void           setBooleanValue( boolean value )
    {
        _value = value ? 1 : 0;
    }

    public    void           retrieve( RowRetrieve r )
    {
        // Domain type 24 is kept as a single bit in the row and read back as 1 or 0; every other
        // type is read as an integer, signed or not per the domain.
        if( 24 == _domain.domain() ) {
            _value = r.retrieveBit() ? 1 : 0;
        } else {
            _value = r.retrieveInt( _domain.signed() );
        }
    }

    public    void           store( RowStore r )
    {
        byte    domain = _domain.domain() ;
        long    value = _value ;

        if( domain == 24 )
            r.storeBit( value != 0 );
        else
        {
            // RowStore does not know the domain, so unsigned values
            // are masked here

            boolean is_signed = _domain.signed();
            // mask stays -1, keeping all bits, for signed domains and for unsigned types the
            // switch does not list. Example: an unsigned type-19 value of 300 is stored as 300 &
            // 0xFF = 44.
            long    mask = -1 ;

            if( !is_signed ) switch( _domain.domain() ) {
            case 19:
                mask = 0xFF;
                break;
            case 21:
            case 30:
                mask = -1;
                break;
            case 22:
                mask = 0xFFFF;
                break;
            }
            value = value & mask;
            r.storeInt( is_signed, value );
        }
    }

    /**
     * Bounds: type 19 is 0..255, 22 is 0..65535, 1 is -32768..32767, 21 and 30 are 0..4294967295,
     * 2 is the int range. Any other type returns true, so assign accepts every long for it.
     */
    boolean  inRange( long l )
    {
        boolean is_in_range = true;

        switch( _domain._domain_type ) {
        case 19:
            if( l < 0 || l > 255 ) is_in_range = false;
            break;
        case 22:
            if( l < 0 || l > 65535 ) is_in_range = false;
            break;
        case 1:
            if( l < (short)0x8000 || l > (short)0x7FFF )
                is_in_range = false;
            break;
        case 21:
        case 30:
            if( l < 0 || l > 4294967295L ) is_in_range = false;
            break;
        case 2:
            if( l < (int)0x80000000 || l > (int)0x7FFFFFFF )
                is_in_range = false;
            break;

        default:
            break;
        }
        return is_in_range;
    }

    boolean  zeroOut()
    {
        _value = 0;
        return false;
    }

    public    boolean isTrue()
    {
        return _value != 0;
    }
}
