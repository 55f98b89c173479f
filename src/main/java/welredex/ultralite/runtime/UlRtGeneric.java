package welredex.ultralite.runtime;

public class UlRtGeneric
{
    /**
     * report an error state when a non-null column is null.  
     */
    public static void 
    columnCannotBeNull( UlSyncStmt stmt )
    {
        stmt.setError( -195 );
    }
    
                                               
    /**
     * Compares two NULL indicators.
     * <param name="a_isNull">TRUE if the first value is NULL.</param>
     * <param name="b_isNull">TRUE if the second value is NULL.</param>
     *
     * @return A byte for Java comparison.
     */
    static byte
    compareNullIndicators( boolean a_isNull, boolean b_isNull )
    {
        // Callers must pass at least one NULL, because a non-NULL a returns 1 even when b is also
        // non-NULL. NULL sorts before any value, and two NULLs compare equal.
        if(a_isNull)
            return (byte)(b_isNull ? 0 : -1);   // a is null
        else
            return (byte)1;                     // only b is null
    }


    /**
     * Converts one storage medium to another.  This method has one for each
     * possible conversion.  This method exists because it provides the
     * width of values.
     *
     * @param stmt The statement the conversion is executing on.
     * @param to The domain for the destination <b>out</b>
     * @param from The domain for the input value <b>in</b>
     * @param out The place to store the results of converstion
     * @param in The location of the input data for converstion
     */
    static public void
    convert(
        UlSyncStmt stmt,            // statement for handing errors
        UlDomain to,                // destination domain for converting
        UlDomain from,              // input domain for converting
        UlValue out,
        UlValue in
    )
    {
        // The table is indexed destination first, then source; swapping the indices selects a
        // different converter. setError is called only for a non-zero code, so a successful
        // conversion does not touch stmt.
        int result = DomainConversion._table[to._domain_type][from._domain_type].convert( stmt, to, from, out, in );
        if( result != 0)
            stmt.setError( result );
    }
    
    
    /**
     * Converts one storage medium to another.  This method has one for each
     * possible conversion.  This method exists because it provides the
     * width of values.
     *
     * @param stmt The statement the conversion is executing on.
     * @param to The domain for the destination<b>out</b>
     * @param from The domain for the input value  <b>in</b>
     * @param out The place to store the results of converstion
     * @param in The location of the input data for converstion
     * @param nullIn TRUE if the input is NULL.
     */
    static public boolean
    convert(
        UlSyncStmt stmt,            // statement for handing errors
        UlDomain to,                // destination domain for converting
        UlDomain from,              // input domain for converting
        UlValue out,                // result of converstion
        UlValue in,                 // input data for converting
        boolean nullIn         // true if input is NULL
    )
    {          
        // A NULL input skips the conversion and leaves out unchanged. The flag is returned so the
        // caller can propagate the NULL.
        if( nullIn == false){
            int result = DomainConversion._table[to._domain_type][from._domain_type].convert( stmt, to, from, out, in );
            if( result != 0)
                stmt.setError( result );
        }
        return nullIn;
    }


    /**
     * Converts one storage medium to another, taking the input domain
     * from the input value.
     *
     * @param stmt The statement the conversion is executing on.
     * @param to The domain for the destination <b>out</b>
     * @param out The place to store the results of converstion
     * @param in The location of the input data for converstion
     */
    static public void
    convert(
        UlSyncStmt stmt,            // statement for handing errors
        UlDomain to,                // destination domain for converting
        UlValue out,
        UlValue in
    )
    {
        // The source domain comes from the input value itself rather than from a parameter.
        UlDomain from = in.getDomain();
        int result = DomainConversion._table[to._domain_type][from._domain_type].convert( stmt, to, from, out, in );
        if( result != 0)
            stmt.setError( result );
    }


    /**
     * Converts one storage medium to another, taking the input domain
     * from the input value.
     *
     * @param stmt The statement the conversion is executing on.
     * @param to The domain for the destination <b>out</b>
     * @param out The place to store the results of converstion
     * @param in The location of the input data for converstion
     * @param nullIn TRUE if the input is NULL.
     */
    static public boolean
    convert(
        UlSyncStmt stmt,            // statement for handing errors
        UlDomain to,                // destination domain for converting
        UlValue out,                // result of converstion
        UlValue in,                 // input data for converting
        boolean nullIn         // true if input is NULL
    )
    {
        if( nullIn == false){
            // getDomain is called only on a non-NULL input.
            UlDomain from = in.getDomain();
            int result = DomainConversion._table[to._domain_type][from._domain_type].convert( stmt, to, from, out, in );
            if( result != 0)
                stmt.setError( result );
        }
        return nullIn;
    }


    /**
     * Converts the right operand of an evaluation into <b>out</b>.
     *
     * @param stmt The statement the conversion is executing on.
     * @param to The domain for the destination <b>out</b>
     * @param from The domain for the input value <b>rhs</b>
     * @param out The place to store the results of converstion
     * @param lhs The left operand (unused)
     * @param nullInLeft TRUE if the left operand is NULL (unused)
     * @param rhs The right operand
     * @param nullInRight TRUE if the right operand is NULL
     *
     * @return nullInRight
     */
    static public boolean
    evaluate(
        UlSyncStmt stmt,
        UlDomain to,
        UlDomain from,
        UlValue out,
        UlValue lhs,
        boolean nullInLeft,
        UlValue rhs,
        boolean nullInRight )
    {
        // lhs and nullInLeft are never read. Only the right operand is converted, and a NULL right
        // operand leaves out untouched.
        if( nullInRight == false)
        {
            int result = DomainConversion._table[to._domain_type][from._domain_type].convert( stmt, to, from, out, rhs );
            if( result != 0)
                stmt.setError( result );
        }
        return nullInRight;
    }


    /**
     * Converts the right operand of an evaluation into <b>out</b>.
     *
     * @param stmt The statement the conversion is executing on.
     * @param to The domain for the destination <b>out</b>
     * @param from The domain for the input value <b>rhs</b>
     * @param out The place to store the results of converstion
     * @param lhs The left operand (unused)
     * @param nullInLeft TRUE if the left operand is NULL (unused)
     * @param rhs The right operand
     *
     * @return always false
     */
    static public boolean
    evaluate(
        UlSyncStmt stmt,
        UlDomain to,
        UlDomain from,
        UlValue out,
        UlValue lhs,
        boolean nullInLeft,
        UlValue rhs )
    {
        // With no NULL flag the conversion always runs, and false is returned.
        int result = DomainConversion._table[to._domain_type][from._domain_type].convert( stmt, to, from, out, rhs );
        if( result != 0)
            stmt.setError( result );
        return false;
    }


    /**
     * Converts the right operand of an evaluation into <b>out</b>.
     *
     * @param stmt The statement the conversion is executing on.
     * @param to The domain for the destination <b>out</b>
     * @param from The domain for the input value <b>rhs</b>
     * @param out The place to store the results of converstion
     * @param lhs The left operand (unused)
     * @param rhs The right operand
     * @param nullInRight TRUE if the right operand is NULL
     *
     * @return nullInRight
     */
    static public boolean
    evaluate(
        UlSyncStmt stmt,
        UlDomain to,
        UlDomain from,
        UlValue out,
        UlValue lhs,
        UlValue rhs,
        boolean nullInRight )
    {
        // Same as the variant taking both flags: only the right operand's NULL flag matters.
        if( nullInRight == false)
        {
            int result = DomainConversion._table[to._domain_type][from._domain_type].convert( stmt, to, from, out, rhs );
            if( result != 0)
                stmt.setError( result );
        }
        return nullInRight;
    }


    /**
     * Converts the right operand of an evaluation into <b>out</b>.
     *
     * @param stmt The statement the conversion is executing on.
     * @param to The domain for the destination <b>out</b>
     * @param from The domain for the input value <b>rhs</b>
     * @param out The place to store the results of converstion
     * @param lhs The left operand (unused)
     * @param rhs The right operand
     *
     * @return always false
     */
    static public boolean
    evaluate(
        UlSyncStmt stmt,
        UlDomain to,
        UlDomain from,
        UlValue out,
        UlValue lhs,
        UlValue rhs )
    {
        // The conversion always runs and false is returned.
        int result = DomainConversion._table[to._domain_type][from._domain_type].convert( stmt, to, from, out, rhs );
        if( result != 0)
            stmt.setError( result );
        return false;
    }


    /**
     * Finds the greater of two data items
     * <param name="domain">The final domain when copying into <b>out</b></param>
     * <param name="out">The place to store the results</param>
     * <param name="left">The left operand</param>
     * <param name="right">The right operand</param>
     */
    static public void
    greater( UlDomain domain, UlValue out, UlValue left, UlValue right )
    {
        // A tie (compare returns 0) picks right. The chosen operand is copied into out under
        // domain.
        out.assign( (left.compare( right ) > 0) ? left : right, domain );
    }


    /**
     * Finds the lesser of two data items
     * <param name="domain">The final domain when copying into <b>out</b></param>
     * <param name="out">The place to store the results</param>
     * <param name="left">The left operand</param>
     * <param name="right">The right operand</param>
     */
    static public void
    lesser( UlDomain domain, UlValue out, UlValue left, UlValue right )
    {
        // The same tie rule applies: equal operands yield right.
        out.assign( (left.compare( right ) < 0) ? left : right, domain );
    }

}
