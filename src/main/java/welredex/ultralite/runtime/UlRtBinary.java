/*
 * Static helpers for SQL-style operations on binary values: assignment with error reporting,
 * substring, comparison and length. The assign and dataLength overloads with a source_is_null flag
 * return the target's null flag: true, with target and error control untouched, when the source is
 * null, otherwise false.
 */
package welredex.ultralite.runtime;

public class UlRtBinary {

    public    static  boolean  assign(  UlErrorCtl erctl,
                                        UlValue     target,
                                        UlValue     source
                          )
    {
        // The status from UlBinary.assign is passed to erctl even when it is 0; false means the
        // target is not null.
        int sql_error = ((UlBinary)target).assign( source );
        erctl.setError( sql_error );

        return false;
    }

    public    static  boolean  assign(  UlErrorCtl erctl,
                                        UlValue     target,
                                        UlValue     source,
                                        boolean     source_is_null )
    {
        boolean target_is_null = source_is_null;

        if( !source_is_null )
        {
            int sql_error = ((UlBinary)target).assign( source );

            erctl.setError( sql_error );

            return false;
        }
        return target_is_null;
    }

    public    static  void     assignChar(  UlErrorCtl erctl,
                                            UlValue     target,
                                            UlValue     source
                          )
    {
        int                     sql_error ;
        sql_error = ((UlBinary)target).assignChar( source );

        erctl.setError( sql_error );
        return;
    }

    /**
     * Copies length bytes of source from a 1-based start; a start of 0 acts like 1, a negative
     * start counts back from the end, and a negative length selects bytes ending at the start
     * position.
     */
    public    static  void     substr(  UlValue     target,
                                        UlValue     source,
                                        UlValue     start_val,
                                        UlValue     length_val )
    {
        int                     j, m, n;
        UlInteger               r = ((UlInteger)length_val);
        UlInteger               s = ((UlInteger)start_val);
        UlBinary                d = ((UlBinary)target);
        UlBinary                c = ((UlBinary)source);

        n = (int)r._value;
        m = (int)s._value;

        if( n == 0 ) {
            d.setLength( 0 );
            return;
        }

        int len = c.length();

        if( n < 0 ) {
            // Example: start 5, length -3 becomes start 3, length 3, i.e. 1-based positions 3 to
            // 5.
            m += n + 1;
            n  = -n;
        }

        if( m > 0 ) {

            m--;

            if( m >= len ) {
                d.setLength( 0 );
                return;
            }
        } else if( m < 0 ) {

            // Example: len 10, start -3 gives offset 7, the last three bytes. If the offset is
            // still negative the overshoot is cut from the length: len 4, start -6, length 3 gives
            // offset -2, so 1 byte from offset 0.
            m += len;

            if( m < 0 ) {
                n += m;
                if( n <= 0 ) {
                    d.setLength( 0 );
                    return;
                } else m = 0;
            }
        }

        j = Math.min( n, len - m );   /* number of bytes after "from" to copy */
        // The copy is also cut to the target's capacity, so a longer result is truncated without
        // an error.
        n = Math.min( d.capacity(), j ); /* calculate length */

        d.extend( n );
        d.setLength( n );
        if( n > 0 ) {
            byte[] s_a = c.getData();
            byte[] d_a = d.getData();
            System.arraycopy( s_a, m, d_a, 0, n );
        }
    }

    public    static  byte  compare(    UlValue    left,
                                        UlValue    right
                          )
    {
        return ((UlBinary)left).compare( (UlBinary) right );
    }

    public    static  byte  compare(    UlValue    left,
                                        boolean    left_is_null,
                                        UlValue    right,
                                        boolean    right_is_null
                                   )
    {
        int  result;

        // Both null compare equal; a null right side alone gives +1.
        if( left_is_null || right_is_null ) {

            result = +1;        // a null sorts before any value
            if( left_is_null ) {
                result = right_is_null ? 0 : -1 ;
            }
        } else {

            result = ((UlBinary)left).compare( (UlBinary)right );
        }
        return (byte) result;
    }


    /**
     * Writes the byte length straight into the integer's _value, bypassing its range check, and
     * reports the target as not null.
     */
    public    static  boolean  dataLength(    UlValue   target,
                                              UlValue   source )
    {
        ((UlInteger)target)._value = ((UlBinary) source).length();

        return false;
    }

    public    static  boolean  dataLength(    UlValue   target,
                                              UlValue   source,
                                              boolean   source_is_null )
    {
        boolean target_is_null = source_is_null;

        if( !source_is_null )
        {
            ((UlInteger)target)._value = ((UlBinary) source).length();
        }

        return target_is_null ;
    }
}
