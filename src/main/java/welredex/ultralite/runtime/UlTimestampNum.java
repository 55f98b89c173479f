package welredex.ultralite.runtime;

/**
 * This class handles the maths done on timestamps when adding a number
 * to a timestamp.
 *
 */
public class UlTimestampNum extends UlTimestamp {

    static void addTimestampNumeric(UlSqlStmt src, UlTimestamp dst, UlTimestamp src2, UlNumeric time) {
        long[] bits_of_time = new long[1];
        long num_mins = ULExpandTime(src._connection, time,bits_of_time);
        
        long days;
        long msecs;
        long offset;
        long subPart; 

        dst.notExpanded();

        dst._mins = src2._mins;
        dst._msecs = src2._msecs;
        // add the whole minutes first
        days = ((long)dst._mins & 0xFFFFFFFFL);
        // if the value is a compressed (day count only) date
        if (days > 4160749567L) {
            // For a compressed date, whole minutes are cut to whole days.
            days = days + ((long)(int)num_mins / 1440L);
        } else {
            days = days + (int)num_mins;
        }
        dst._mins = (int)days;
    
        msecs = (int)(bits_of_time[0]);
     
        // Same borrow and carry as the microsecond add. It keeps _msecs inside one minute and
        // moves the overflow into _mins.
        offset = msecs / 60000000L;
        subPart = msecs % 60000000L;
        if (subPart < 0) {
            subPart += 60000000L;
            offset--;
        }

        dst._msecs = (int)(dst._msecs + subPart);

        if (dst._msecs >= 60000000L) {
            dst._msecs = (int)(dst._msecs - 60000000L);
            offset++;
        }


        dst._mins = (int)(dst._mins + offset);
        dst.notExpanded();
    }

    /**
     * Splits a number of days into whole minutes, which are returned, and
     * the remaining fraction of a minute, which is stored rounded to
     * microseconds in bits_of_time[0].
     */
    static long ULExpandTime (UlConnection src, UlNumeric src2, long bits_of_time[]) {
    	
        UlDomain noFractDom = null;
        UlNumeric fact1 = null;
        UlInteger res_int = null;
        UlNumeric fact2 = null;
        
        long timeValue;

        // At least 9 digits of capacity, so that 120000000 fits when it is converted.
        int capacity = (src2.getCapacity() >= 9) ? (src2.getCapacity()) : (9);
        UlDomain fractDom = UlDomain.alloc(3, capacity, 0);
        noFractDom = UlDomain.alloc(2,capacity, 0);

        int precision = (int)src._database.getOptionInteger(3);

        fact1 = (UlNumeric) Support._memmgr.allocUlNumeric(precision); 
        fact2 = (UlNumeric) Support._memmgr.allocUlNumeric(precision); 
        res_int = Support._memmgr.allocUlInteger(noFractDom); 
        
        res_int.setValue(1440);
        fact1.convertFrom(noFractDom, fractDom, res_int);

        /* fact1 now holds the value in minutes */
        fact1.multiply (fact1,src2);

        /* Truncate the result to get just the number of whole minutes */
        timeValue = fact1.getValue(3).longValue();
        
        /* Now put the whole minutes in fact2, so they can be
         * subtracted from the original time.
         */
        res_int.setValue(timeValue);
        
        fact2.convertFrom (noFractDom, fractDom, res_int);

        /* And subtract the whole minutes from the original time,
         * to get the fraction of a minute.
         */
        fact1.subtract (fact1, fact2);

        // scale the fraction of a minute to half microseconds
        res_int.setValue(120000000L);
        fact2.convertFrom (noFractDom, fractDom, res_int);
        fact1.multiply (fact1, fact2);

        fact1.convertTo (fractDom, noFractDom, res_int);

        // pull the value out of the UlInteger
        long fractional = res_int.getValue();
        
        // round the half microseconds to microseconds
        if ( fractional < 0l ) {
            // Rounds half-microseconds to the nearest microsecond, with halves going away from
            // zero on both signs. For example, 1.0001 days is 1440.144 minutes, which gives 1440
            // returned and 17280000 half-microseconds. That becomes 8640000 microseconds, or 8.64
            // seconds.
            bits_of_time[0] = -( ( -fractional +1l ) / 2l );
        } else {
            bits_of_time[0] = ( fractional +1l ) / 2l;
        }

        // Every temporary and domain allocated above is released before returning.
        Support._memmgr.freeUlInteger(res_int);

        Support._memmgr.freeUlNumeric(fact2);

        Support._memmgr.freeUlNumeric(fact1);

        noFractDom.complete();

        fractDom.complete();

        return timeValue;
    }


}
