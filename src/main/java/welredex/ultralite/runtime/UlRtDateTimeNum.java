package welredex.ultralite.runtime;

import java.math.BigDecimal;

/**
 * Each method copies _mins and _msecs from the input timestamp into the result, then adds the
 * interval. The single carry below only works if the incoming _msecs already lies in
 * 0..59,999,999.
 */
public class UlRtDateTimeNum
{
    /**
     * Adds a numeric interval to a timestamp.
     * <param name="stmt"> The statement to update with errors that occur.</param>
     * <param name="out"> The time after applying the interval.</param>
     * <param name="interval"> The interval to apply to the time.</param>
     * <param name="in"> The time before applying the interval.</param>
     */
    static public void
    addNT( UlSqlStmt stmt, UlValue out, UlValue interval, UlValue in )
    {
        UlNumeric lhs = (UlNumeric) interval;
        UlTimestamp rhs = (UlTimestamp) in;
        UlTimestamp result = (UlTimestamp) out;

        long[] microseconds = new long[1];
        // ULExpandTime returns the whole part of the interval and leaves the remaining
        // microseconds in microseconds[0]. The one-element array serves as the out-parameter.
        int days = (int) UlTimestampNum.ULExpandTime(stmt._connection, lhs, microseconds);

        // We can do most of the work in terms of minutes and microseconds
        // since edges are aligned.
        result.notExpanded();
        result._mins  = rhs._mins;
        result._msecs = rhs._msecs;

        // Add the whole part of the interval to the minutes
        {
            // Reads _mins as an unsigned 32-bit value, so a value with the top bit set counts as
            // large rather than negative.
            long l = 0xffffffffL & result._mins;
            long license = 24 * 60; // 1 days worth of minutes
            // Above 0xF7FFFFFF the amount added is days divided by license, not days itself. For
            // example, 2880 becomes 2.
            if (l > 0xF7FFFFFFL)
            {
                // Avoid rolling over
                int a = days / ((int) license);
                long b = l + a;
                result._mins = (int) b;
            }
            else
            {
                result._mins += days;
            }
        }

        {
            // Break the microseconds into minutes and microseconds
            // (only the low 32 bits of the microseconds are used)
            long minutes = (int) microseconds[0] / 60000000;
            // Java's / and % truncate toward zero. For example, -90,000,000 gives minutes -1 and a
            // remainder of -30,000,000.
            long mircos  = (int) microseconds[0] % 60000000;

            // We should roll back minutes and adjust the microseconds if
            // the microseconds is negative (because minutes should be
            // negative in that case anyway).
            if (mircos < 0) {
                // Moves the remainder into 0..59,999,999 without changing the total. The example
                // becomes minutes -2 and 30,000,000, which is still -90 seconds.
                mircos += 60000000;
                minutes -= 1;
            }

            result._msecs += mircos;
            // Both addends are below 60,000,000, so the sum is below 120,000,000 and one carry is
            // enough.
            if (result._msecs >= 60000000) {
                result._msecs -= 60000000;
                minutes += 1;
            }

            result._mins += minutes;
        }
        result.notExpanded();
    }

    /**
     * Adds a numeric interval to a timestamp.
     * <param name="stmt"> The statement to update with errors that occur.</param>
     * <param name="out"> The time after applying the interval.</param>
     * <param name="input"> The time before applying the interval.</param>
     * <param name="interval"> The interval to apply to the time.</param>
     */
    static public void
    addTN( UlSqlStmt stmt, UlValue out, UlValue input, UlValue interval )
    {
        UlTimestamp rhs = (UlTimestamp) input;
        UlNumeric lhs = (UlNumeric) interval;
        UlTimestamp result = (UlTimestamp) out;

        long[] microseconds = new long[1];
        // Same arithmetic as addNT with the parameters in the other order. Keep the two bodies in
        // step.
        int days = (int) UlTimestampNum.ULExpandTime(stmt._connection, lhs, microseconds);

        // We can do most of the work in terms of minutes and microseconds
        // since edges are aligned.
        result.notExpanded();
        result._mins  = rhs._mins;
        result._msecs = rhs._msecs;

        // Add the whole part of the interval to the minutes
        {
            long l = 0xffffffffL & result._mins;
            long license = 24 * 60; // 1 days worth of minutes
            if (l > 0xF7FFFFFFL)
            {
                // Avoid rolling over
                int a = days / ((int) license);
                long b = l + a;
                result._mins = (int) b;
            }
            else
            {
                result._mins += days;
            }
        }

        {
            // Break the microseconds into minutes and microseconds
            // (only the low 32 bits of the microseconds are used)
            long minutes = (int) microseconds[0] / 60000000;
            long mircos  = (int) microseconds[0] % 60000000;

            // We should roll back minutes and adjust the microseconds if
            // the microseconds is negative (because minutes should be
            // negative in that case anyway).
            if (mircos < 0) {
                mircos += 60000000;
                minutes -= 1;
            }

            result._msecs += mircos;
            if (result._msecs >= 60000000) {
                result._msecs -= 60000000;
                minutes += 1;
            }

            result._mins += minutes;
        }
        result.notExpanded();        
    }

    /**
     * Subtracts a numeric interval from a timestamp.
     * <param name="stmt"> The statement to update with errors that occur.</param>
     * <param name="result"> The time after applying the interval.</param>
     * <param name="in"> The time before applying the interval.</param>
     * <param name="altIn"> The interval to apply to the time.</param>
     */
    static public void
    subTN( UlSqlStmt stmt, UlValue result, UlValue in, UlValue altIn )
    {
        MemMgr m = Support._memmgr;

        UlTimestamp out = (UlTimestamp) result;
        UlTimestamp rhs = (UlTimestamp) in;
        UlNumeric lhs = (UlNumeric) altIn;
        
        // negated gets lhs's capacity, because multiplying by -1 changes only the sign, not the
        // number of digits.
        UlNumeric negated = (UlNumeric) m.allocUlNumeric( lhs.getCapacity() );
        UlNumeric minusOne = (UlNumeric) m.allocUlNumeric( 1 );
        minusOne.setValue( new BigDecimal( "-1" ) );
        negated.multiply(lhs, minusOne);

        long[] microseconds = new long[1];
        // From here the body is the addition path applied to the negated interval.
        int days = (int) UlTimestampNum.ULExpandTime(stmt._connection, negated, microseconds);

        // We can do most of the work in terms of minutes and microseconds
        // since edges are aligned.
        out.notExpanded();
        out._mins  = rhs._mins;
        out._msecs = rhs._msecs;

        // Add the whole part of the negated interval to the minutes
        {
            long l = 0xffffffffL & out._mins;
            long license = 24 * 60; // 1 days worth of minutes
            if (l > 0xF7FFFFFFL)
            {
                // Avoid rolling over
                int a = days / ((int) license);
                long b = l + a;
                out._mins = (int) b;
            }
            else
            {
                out._mins += days;
            }
        }

        {
            // Break the microseconds into minutes and microseconds
            // (only the low 32 bits of the microseconds are used)
            long minutes = (int) microseconds[0] / 60000000;
            long mircos  = (int) microseconds[0] % 60000000;

            // We should roll back minutes and adjust the microseconds if
            // the microseconds is negative (because minutes should be
            // negative in that case anyway).
            if (mircos < 0) {
                mircos += 60000000;
                minutes -= 1;
            }

            out._msecs += mircos;
            if (out._msecs >= 60000000) {
                out._msecs -= 60000000;
                minutes += 1;
            }

            out._mins += minutes;
        }
        out.notExpanded();   
        
        // Both work numerics go back to m only after negated has been expanded.
        m.freeUlNumeric( minusOne );
        m.freeUlNumeric( negated );
    }
}
