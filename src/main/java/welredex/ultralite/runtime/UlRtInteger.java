package welredex.ultralite.runtime;

/**
 *
 * Integer universe runtime
 *
 */

public class UlRtInteger {
    // Public runtime routines
    public static void abs(UlValue dest, UlValue src /*BigInt*/ )
    {
        long lo =   ((UlInteger) src)._value;
        if (lo < 0)
            lo = -lo;
        ((UlInteger) dest)._value = lo;
    }

    /**
     * dest = x + y
     *
     * @param dest  destination domain
     * @param x     left argument
     * @param y     right argument
     *
     */
    public static void add(UlValue dest, UlValue x, UlValue y)
    {
        // The same two's-complement addition serves signed and unsigned domains. Overflow wraps
        // and sets no error.
        UlInteger xval = (UlInteger)x;
        UlInteger yval = (UlInteger)y;

        ((UlInteger)dest)._value = xval._value + yval._value;
    }

    /** Update agg_max value.
     *
     * if (dest < val) dest = val
     */
    public static void aggMax(UlValue dest, UlValue val)
    {
        // Equal values leave dest as it is; only a strictly greater val replaces it.
        if (((UlComparable)dest).compare(val) < 0)
            ((UlInteger)dest)._value = ((UlInteger)val)._value;
    }

    /** Update agg_min value.
     *
     * if (dest > val) dest = val;
     */
    public static void aggMin(UlValue dest, UlValue val)
    {
        // Equal values leave dest as it is; only a strictly smaller val replaces it.
        if (((UlComparable)dest).compare(val) > 0)
            ((UlInteger)dest)._value = ((UlInteger)val)._value;
    }

    /** Update agg_sum value.
     *
     * dest += val;
     */
    public static void aggSum(UlValue dest, UlValue val)
    {
        ((UlInteger)dest)._value += ((UlInteger)val)._value;
    }

    /** Type cast(bigint, big, int, smallint, tinyint, unsigned bigint,
     * unsigned int, unsigned smallint).
     */
    public static void assign(UlSqlStmt stmt, UlValue dst, UlValue src)
    {
        // Every call overwrites the statement's error with the status from UlInteger.assign,
        // including on success.
        stmt.setError(((UlInteger)dst).assign(src));
    }

    /** Type cast(bigint, big, int, smallint, tinyint, unsigned bigint
     *  unsigned int, unsigned smallint).
     */
    public static void assign(UlSqlStmt stmt, UlValue dst, long src)
    {
        stmt.setError(((UlInteger)dst).assign(src));
    }

    /** Type cast(long, int short, byte, ulong, uint, ushort, ubyte).
     *  The result of the assignment is passed to the statement as its
     *  error code.
     *
     *  Result: the null-ness of the source operand
     */
    public static boolean assign(UlSqlStmt stmt, UlValue dst, UlValue src, boolean srcIsNull)
    {
        // A null source sets neither dst nor the statement error, so the caller must rely on the
        // returned flag.
        if (!srcIsNull)
            stmt.setError(((UlInteger)dst).assign(src));
        return srcIsNull;
    }

    /** Type cast(long, int short, byte, ulong, uint, ushort, ubyte).
     *  The result of the assignment is passed to the statement as its
     *  error code.
     *
     *  Result: the null-ness of the source operand
     */
    public static boolean assign(UlSqlStmt stmt, UlValue dst, long src, boolean srcIsNull)
    {
        // A null source sets neither dst nor the statement error, so the caller must rely on the
        // returned flag.
        if (!srcIsNull)
            stmt.setError(((UlInteger)dst).assign(src));
        return srcIsNull;
    }
    /** Type cast(long, int short, byte).  Assuming no overflow
     * check is necessary.
     */
    public static void assign(UlValue dst, UlValue src)
    {
        ((UlInteger)dst)._value = ((UlInteger)src)._value;
    }

    /** Type cast(long, int, short, byte).  Assuming no overflow
     * check is necessary.
     */
    public static boolean assign(UlValue dst, UlValue src, boolean srcIsNull)
    {
        // The raw long is copied without a range check, so the caller must already know the value
        // fits dst's domain.
        if (!srcIsNull)
            ((UlInteger)dst)._value = ((UlInteger)src)._value;
        return srcIsNull;
    }

    /** Convert a long into the destination.
     * This is intended to convert a constant long into the destination.
     */
    public static boolean assign(UlValue dst, long src, boolean srcIsNull)
    {
        // Unlike the forms that take a statement, any status from UlInteger.assign is dropped
        // here.
        if (!srcIsNull)
            ((UlInteger)dst).assign(src);
        return srcIsNull;
    }

    /** Convert a long into the destination.
     */
    public static void assign(UlValue dst, long src)
    {
        ((UlInteger)dst).assign(src);
    }

    /** Compare the values of two numbers.
     *  If they are not the same type, the result is undefined.
     *
     *  <P>
     *  @param left the value to the left of the operator
     *  @param right the value to the right of the operator
     *
     *  @return the value of
     *  <TABLE>
     *  <TR><TD><UL>CompareResult.EQ</UL><TD> left and right are equivalent</TR>
     *  <TR><TD><UL>CompareResult.LT</UL><TD> left is less than right</TR>
     *  <TR><TD><UL>CompareResult.GT</UL><TD> left is greater than right</TR>
     *  </TABLE>
     */
    public static byte compare(UlValue left, UlValue right)
    {
        return (byte)((UlInteger)left).compare((UlInteger)right);
    }

    /**
     *
     * @param stmt the current statement
     * @param leftSrc the value to the left of the operator
     * @param rightSrc the value to the right of the operator
     * @return the value of
     *  <TABLE>
     *  <TR><TD><UL>CompareResult.EQ</UL><TD> left and right are equivalent</TR>
     *  <TR><TD><UL>CompareResult.LT</UL><TD> left is less than right</TR>
     *  <TR><TD><UL>CompareResult.GT</UL><TD> left is greater than right</TR>
     *  </TABLE>
     */
    public static byte compare(UlSqlStmt stmt, UlValue leftSrc, UlValue rightSrc)
    {
        return (byte)((UlInteger)leftSrc).compare((UlInteger)rightSrc);
    }

    /**
     * A null operand sorts below a non-null one; two nulls compare equal.
     *
     * @param leftSrc the value to the left of the operator
     * @param leftIsNull left operand is null
     * @param rightSrc the value to the right of the operator
     * @param rightIsNull right operand is null
     * @return the value of
     *  <TABLE>
     *  <TR><TD><UL>CompareResult.EQ</UL><TD> left and right are equivalent</TR>
     *  <TR><TD><UL>CompareResult.LT</UL><TD> left is less than right</TR>
     *  <TR><TD><UL>CompareResult.GT</UL><TD> left is greater than right</TR>
     *  </TABLE>
     */
    public static byte compare(UlValue leftSrc, boolean leftIsNull, UlValue rightSrc, boolean rightIsNull)
    {
        byte result;
        // Both null flags are tested before any comparison, so the stored value of a null operand
        // is never read.
        if (leftIsNull || rightIsNull)
            result = leftIsNull
                     ? (rightIsNull
                        ? (byte)0
                        : (byte)-1)
                     : (byte)1;
        else
            result = (byte)((UlInteger)leftSrc).compare((UlInteger)rightSrc);
        return result;
    }

    /**
     * Retrieve an approximate value for data_length().
     * This is an økUlLength operation.
     *
     * @param dst the destination value
     * @param src the source value
     * @return the value of null-ness of the result (always false)
     */
    public static boolean dataLength(UlValue dst, UlValue src)
    {
        // The source is treated as never null, so the result is always non-null.
        boolean srcIsNull = false;
        {
            UlInteger _srcIsNull = (UlInteger) src;
            int _src_len;
            // byte size of the source domain type
            switch (_srcIsNull._domain.domain())
            {
              // Domain codes are grouped by storage size in bytes, and any code not listed yields
              // 0. Only the source's domain is consulted, never its value.
              case 19:
              case 24:
              {
                _src_len = 1;
                break;
              }
              case 1:
              case 22:
              {
                _src_len = 2;
                break;
              }
              case 2:
              case 21:
              case 30:
              {
                _src_len = 4;
                break;
              }
              case 20:
              case 23:
              {
                _src_len = 8;
                break;
              }
              default:
              {
                _src_len = 0;
                break;
              }
            }
            ((UlInteger)dst)._value = _src_len;
        }
        return srcIsNull;
    }

    /**
     * Retrieve an approximate value for data_length().
     * This is an økUlLength operation.
     *
     * @param dst the destination value
     * @param src the source value
     * @param srcIsNull the null-ness of the source operand
     * @return dst is null
     */
    public static boolean dataLength(UlValue dst, UlValue src, boolean srcIsNull)
    {
        // A null source leaves dst unchanged and the null flag is passed straight through.
        if (!srcIsNull)
        {
            UlInteger _srcIsNull = (UlInteger) src;
            int _src_len;
            // byte size of the source domain type
            switch (_srcIsNull._domain.domain())
            {
              // This is the same size table as in the two-argument form, so the two switches must
              // be kept in step.
              case 19:
              case 24:
              {
                _src_len = 1;
                break;
              }
              case 1:
              case 22:
              {
                _src_len = 2;
                break;
              }
              case 2:
              case 21:
              case 30:
              {
                _src_len = 4;
                break;
              }
              case 20:
              case 23:
              {
                _src_len = 8;
                break;
              }
              default:
              {
                _src_len = 0;
                break;
              }
            }
            ((UlInteger)dst)._value = _src_len;
        }
        return srcIsNull;
    }

    /** dest = x / y
     *
     * @param stmt  the current statement
     * @param domain the destination domain
     * @param dest  destination value
     * @param x     left argument
     * @param y     right argument
     */
    public static void divide(UlSqlStmt stmt, UlDomain domain,
                              UlValue dest, UlValue x, UlValue y)
    {
        long xval = ((UlInteger)x)._value;
        long yval = ((UlInteger)y)._value;
        long res;
        // On a zero divisor only the statement error is set. dest keeps its previous content, so
        // the caller must check the error before reading it.
        if (yval == 0)
        {
            stmt.setError(-628);
            return; // Error return when divide by 0
        }
        // Signed division truncates toward zero, e.g. -7 / 2 = -3. Unsigned domains need the
        // separate path below because their values above Long.MAX_VALUE are held as negative
        // longs.
        if (domain.signed())
            res = xval / yval;
        else
        {
            long q1;
            if (yval == 0)
                q1 = 0;
            else if (yval>0)
            {
                if (xval>=0) // Both positive
                    q1 = xval / yval;
                else         // x is unsigned, y is positive
                {
                    // x has its top bit set, so read as unsigned it is above Long.MAX_VALUE and
                    // signed division would give the wrong sign. The unsigned shift halves it into
                    // the positive range.
                    long s = xval >>> 1;
                    // Here y is below 2^63 and x is at least 2^63. So when x / 2 is still under y,
                    // the unsigned quotient is exactly 1.
                    if (s < yval)
                        q1 = 1;
                    else
                    {
                        // Divide the halved value and double that quotient. Then add the quotient
                        // of what is left of x after subtracting q2 * y, to recover what the
                        // halving dropped.
                        long q2 = s / yval * 2 ;
                        long r2 = xval - (q2 * yval);
                        q2 += r2/yval;
                        q1 = q2;
                    }
                }
            }
            else // yval < 0
            {
                // A negative y read as unsigned is at least 2^63, so the quotient can only be 0 or
                // 1. It is 0 when x is below 2^63. Otherwise it is 1 exactly when x >= y, and a
                // signed comparison orders two values from that upper half the same way an
                // unsigned one would.
                if (xval >= 0) // x is positive
                    q1 = 0;
                else if (xval >= yval) // x is unsigned, y is negative
                    q1 = 1;
                else                   // x is unsigned, y is unsigned
                    q1 = 0;
            }
            res = q1;
        }
        ((UlInteger)dest)._value = res;
    }

    /**
     * dest = x * y
     *
     * @param dest  destination domain
     * @param x     left argument
     * @param y     right argument
     */
    public static void multiply(UlValue dest, UlValue x, UlValue y)
    {
        // Like add, this ignores signedness. Overflow wraps and sets no error.
        UlInteger xval = (UlInteger)x;
        UlInteger yval = (UlInteger)y;
        ((UlInteger)dest)._value = xval._value * yval._value;
    }

    /** dest = x % y
     *
     * @param dest destination domain
     * @param x     left argument
     * @param y     right argument
     * @returns true if y is zero and no result was stored
     */
    public static boolean remainder(UlValue dest, UlValue x, UlValue y)
    {
        boolean zeroDiv = true;
        long leftSrc = ((UlInteger)x)._value;
        long rightSrc = ((UlInteger)y)._value;
        // On a zero divisor dest is left unchanged and true is returned. Reporting the condition
        // is up to the caller.
        if ( rightSrc != 0 )
        {
            // This matches Java's % operator: the sign follows the dividend. For example, -7 rem 2
            // = -7 - (-3 * 2) = -1, and 7 rem -2 = 1.
            long res = leftSrc - (leftSrc / rightSrc) * rightSrc;
            zeroDiv = false;
            ((UlInteger)dest)._value = res;
        }
        return zeroDiv;
    }

    /**
     *  Calculates the sign function.
     *
     *  <P>
     *  @param dst The result
     *  @param src The value to determine the sign for
     */

    public static void sign(UlValue dst, UlValue src /*BigInt*/)
    {
        long sign = ((UlInteger)src)._value;
        long res = 0;
        if ( sign > 0 )
            res = 1;
        else if ( sign < 0 )
            res = -1;
        ((UlInteger)dst)._value = res;
    }

    /**
     * dest = x - y
     *
     * @param dest destination domain
     * @param x     left argument
     * @param y     right argument
     *
     */
    public static void subtract(UlValue dest, UlValue x, UlValue y)
    {
        // Like add, this ignores signedness. Overflow wraps and sets no error.
        UlInteger xval = (UlInteger)x;
        UlInteger yval = (UlInteger)y;
        ((UlInteger)dest)._value = xval._value - yval._value;
    }

    /**
     *  Bitwise OR
     *
     *  <P>
     *  @param dst the result
     *  @param leftSrc the value to the left of the operator
     *  @param rightSrc the value to the right of the operator
     */
    public static void bitOR(UlValue dst, UlValue leftSrc, UlValue rightSrc)
    {
        ((UlInteger)dst)._value = ((UlInteger)leftSrc)._value |
                                  ((UlInteger)rightSrc)._value;
    }

    /**
     *  Bitwise AND
     *
     *  <P>
     *  @param dst the result
     *  @param leftSrc the value to the left of the operator
     *  @param rightSrc the value to the right of the operator
     */
    public static void bitAND(UlValue dst, UlValue leftSrc, UlValue rightSrc)
    {
        ((UlInteger)dst)._value = ((UlInteger)leftSrc)._value &
                                  ((UlInteger)rightSrc)._value;
    }

    /**
     *  Bitwise XOR
     *
     *  <P>
     *  @param dst the result
     *  @param leftSrc the value to the left of the operator
     *  @param rightSrc the value to the right of the operator
     */
    public static void bitXOR(UlValue dst, UlValue leftSrc, UlValue rightSrc)
    {
        ((UlInteger)dst)._value = ((UlInteger)leftSrc)._value ^
                                  ((UlInteger)rightSrc)._value;
    }

    /** Bitwise NOT
     *
     *  <P>
     *  @param dst the result
     *  @param src the source value to bitwise not
     */
    public static void bitNOT(UlValue dst, UlValue src)
    {
        ((UlInteger)dst)._value = ~((UlInteger)src)._value;
    }

    /** increments the value by 1.
     *
     *  <P>
     *  @param srcanddst the value to increment and destination for the result
     */
    public static void increment(UlValue srcanddst)
    {
        ((UlInteger)srcanddst)._value += 1;
    }

    /**
     * Logical and
     * @param dst the destination value
     * @param left the value to the left of the operator
     * @param right the value to the right of the operator
     * @return the value of isNull
     */
    public static boolean logAND(UlValue dst, UlValue left, UlValue right)
    {
        UlInteger dst_value = (UlInteger) dst;
        boolean isNull = false;
        boolean left_bool = ((UlInteger)left).isTrue();
        boolean right_bool = ((UlInteger)right).isTrue();

        // This form takes both operands as non-null. Both isTrue() results are taken before
        // combining, and the result is never null.
        dst_value.setBooleanValue( left_bool & right_bool );

        return isNull;
    }

    /**
     *  Logical and, with the null-ness of each operand held in a value.
     *
     *  @param dst the result
     *  @param left the value to the left of the operator
     *  @param leftSrcIsNull null-ness of the left operand
     *  @param right the value to the right of the operator
     *  @param rightSrcIsNull null-ness of the right operand
     *  @return the value of null-ness of the result
     */
    public static boolean logAND(UlValue dst, UlValue left, UlValue leftSrcIsNull,
        UlValue right, UlValue rightSrcIsNull)
    {
        // Here the null flags arrive as values. They are read through isTrue() before delegating
        // to the three-valued form.
        return logAND(dst, left, ((UlInteger) leftSrcIsNull).isTrue(),
                      right, ((UlInteger) rightSrcIsNull).isTrue());
    }

    /**
     *  Logical and
     *
     *  Three value logic: if an operand is null, the result is null
     *  unless the other operand is false.
     *
     *  @param dst the result
     *  @param left the value to the left of the operator
     *  @param leftSrcIsNull null-ness of the left operand
     *  @param right the value to the right of the operator
     *  @param rightSrcIsNull null-ness of the right operand
     *  @return the value of null-ness of the result
     */

    public static boolean logAND(UlValue dst, UlValue left, boolean leftSrcIsNull,
        UlValue right, boolean rightSrcIsNull)
    {
        UlInteger left_inet = (UlInteger) left;
        UlInteger right_inet = (UlInteger) right;
        UlInteger res_dst = (UlInteger) dst;

        // When true is returned, dst has not been written and holds stale content. Callers read
        // dst only after a false return.
        if (leftSrcIsNull)
        {
            if (rightSrcIsNull)
                return true;
            else
            {
                // Null AND true is unknown, but null AND false is false no matter what the null
                // side holds.
                if (right_inet.isTrue())
                    return true;
                else
                   {
                       res_dst.setBooleanValue(false);
                       return false;
                   }
            }
        }
        else    // left is non-null.
        {
            // This mirrors the left-null case with the operands swapped.
            if (rightSrcIsNull)
            {
                if (left_inet.isTrue())
                    return true;
                else
                   {
                       res_dst.setBooleanValue(false);
                       return false;
                   }
            }
            else    // Both non null
            {
                res_dst.setBooleanValue(left_inet.isTrue() && right_inet.isTrue());
                return false;
            }
        }
    }

    /**
     *  Logical or, with the null-ness of each operand held in a value.
     *
     *  @param dst the result
     *  @param left the value to the left of the operator
     *  @param leftSrcIsNull null-ness of the left operand
     *  @param right the value to the right of the operator
     *  @param rightSrcIsNull null-ness of the right operand
     *  @return the value of null-ness of the result
     */
    public static boolean logOR(UlValue dst, UlValue left, UlValue leftSrcIsNull,
        UlValue right, UlValue rightSrcIsNull)
    {
        // Here the null flags arrive as values. They are read through isTrue() before delegating
        // to the three-valued form.
        return logOR(dst, left, ((UlInteger) leftSrcIsNull).isTrue(),
                     right, ((UlInteger) rightSrcIsNull).isTrue());
    }

    /**
     *  logical OR.
     *
     *  Three value logic: if an operand is null, the result is null
     *  unless the other operand is true.
     *
     *  @param dst the result
     *  @param left the value to the left of the operator
     *  @param leftSrcIsNull null-ness of the left operand
     *  @param right the value to the right of the operator
     *  @param rightSrcIsNull null-ness of the right operand
     *  @return the value of null-ness of the result
     */
    public static boolean logOR(UlValue dst, UlValue left,
                                boolean leftSrcIsNull,
                                UlValue right,
                                boolean rightSrcIsNull)
    {
        UlInteger left_inet = (UlInteger) left;
        UlInteger right_inet = (UlInteger) right;
        UlInteger res_dst = (UlInteger) dst;

        // Null OR true is true no matter what the null side holds, while null OR false stays
        // unknown.
        if (leftSrcIsNull)
        {
            if (rightSrcIsNull)
                return true;
            else
                if (right_inet.isTrue())
                {
                    res_dst.setBooleanValue(true);
                    return false;
                }
                else
                    return true;
        }
        else
        {
            if (rightSrcIsNull)
            {
                if (left_inet.isTrue())
                   {
                       res_dst.setBooleanValue(true);
                       return false;
                   }
                else
                    return true;
            }
            else
            {
                res_dst.setBooleanValue(left_inet.isTrue() || right_inet.isTrue());
                return false;
            }
        }
    }

    /**
     * Logical or
     * @param dst the destination value
     * @param left the value to the left of the operator
     * @param right the value to the right of the operator
     * @return the value of isNull
     */
    public static boolean logOR(UlValue dst, UlValue left, UlValue right)
    {
        UlInteger dst_value = (UlInteger) dst;
        boolean isNull = false;
        boolean left_bool = ((UlInteger)left).isTrue();
        boolean right_bool = ((UlInteger)right).isTrue();

        // This form takes both operands as non-null. Both isTrue() results are taken before
        // combining, and the result is never null.
        dst_value.setBooleanValue( left_bool | right_bool );

        return isNull;
    }

    /**
     * Logical not of a value
     * @param dst the destination value
     * @param src the source value
     * @return the value of isNull
     */
    public static boolean logNOT(UlValue dst, UlValue src)
    {
        UlInteger dst_value = (UlInteger) dst;
        dst_value.setBooleanValue( !((UlInteger)src).isTrue() );

        return false;
    }
    public static boolean logNOT(UlValue dst, UlValue src, UlValue srcIsNull)
    {
        // Assumes dst is a UlInteger type!
        boolean isNull = ((UlInteger) srcIsNull).isTrue();
        // A null source leaves dst untouched and returns the null flag as it was read.
        if (! isNull)
        {
            UlInteger dst_value = (UlInteger) dst;
            dst_value.setBooleanValue( ! ((UlInteger)src).isTrue() );
        }
        return isNull;
    }

    /**
     * Logical not of a value
     * @param stmt the current statement
     * @param domain the destination domain
     * @param dst the destination value
     * @param src the source value
     * @return the value of isNull
     */
    public static boolean logNOT(UlSqlStmt stmt, UlDomain domain, UlValue dst, UlValue src)
    {
        // This form always writes dst and never reports null.
        boolean isNull = false;
        if (! isNull)
        {
            UlInteger dst_value = (UlInteger) dst;
            dst_value.setBooleanValue( ! ((UlInteger)src).isTrue() );
        }
        return isNull;
    }
    /**
     * This is the same as the form above, but with the null flag passed as a boolean.
     */
    public static boolean logNOT(UlValue dst, UlValue src, boolean srcIsNull)
    {
        // Assumes dst is a UlInteger type!
        if (! srcIsNull)
        {
            UlInteger dst_value = (UlInteger) dst;
            dst_value.setBooleanValue( ! ((UlInteger)src).isTrue() );
        }
        return srcIsNull;
    }

    public static void getIdentity(UlSqlStmt stmt, UlValue res)
    {
        UlAutoinc.AutoincCounter count = new UlAutoinc.AutoincCounter();
        Object synch = UlSqlStmt.getSynchLock();
        // The last identity table index and the table's counter words are read together under the
        // lock returned by getSynchLock().
        synchronized(synch)
        {
            UlDatabase _db = stmt.getDatabase();
            int _last_identity_table = stmt._connection._last_identity_table;
            // 65535 marks that there is no last identity table
            if (65535 != _last_identity_table)
            {
                // An index past the end of the table array leaves res unchanged and sets no error.
                if (_db._table.length > _last_identity_table)
                {
                    Table tbl = _db._table[_last_identity_table];
                    // check if integer is global autoincrement
                    if (tbl._gautoinc_multiplier == 0)
                    {
                        // The low word is masked to 32 bits so that sign extension of getTPD(0)
                        // cannot spill into the high half of the counter.
                        count.counter = ((long) tbl.getTPD(0)) & 0xFFFFFFFFL;
                        // The second word supplies bits 32 to 63 of the counter.
                        count.counter = count.counter | (((long) tbl.getTPD(1)) << 32);

                        boolean isNull = false;
                        if (! isNull)
                        {
                            UlInteger res_value = (UlInteger) res;
                            // A counter that does not fit the result's domain is not stored, and
                            // res keeps its previous content.
                            if (res_value.inRange(count.counter))
                            {
                                res_value.setValue(count.counter);
                                isNull = false;
                            }
                            else
                                isNull = true; // set NULL if value is out of range
                        }
                    }
                    else // here counter is calculated for global autoincrement
                    {
                        // With a nonzero multiplier the value comes from the global autoincrement
                        // routine instead of the stored counter words.
                        UlAutoinc.getGlobalAutoincInteger(stmt, res, tbl, 0);
                    }
                }
            }
            else // no last identity table: return 0 (zero)
                ((UlInteger) res).setValue(0);
        }
    }
}
