/*
 * Installs one converter for every pair between type 3 or 27 and the other listed domain types,
 * then hands each conversion to the UlNumeric side of the pair.
 */
package welredex.ultralite.runtime;

public
class UlNumericConversion implements DomainConverter
{
    UlNumericConversion()
    {
        DomainConverter cn = this;
        final int[] ijk = new int[] {
            23,
            20,
            21,
            30,
            2,
            22,
            1,
            19,
            24,
            7,
            8,
            9,
            3,
            27,
        };

        // Both directions of each pair are set; the pair of 3 and 27 is written by both loops, to
        // the same object.
        for( int i : ijk ) if( 27 != i ) {
            DomainConversion._table[27][i] = cn;
            DomainConversion._table[i][27] = cn;
        }
        DomainConverter dec = this;

        for( int i : ijk ) if( 3 != i ) {
            DomainConversion._table[3][i] = dec;
            DomainConversion._table[i][3] = dec;
        }
    }

    public    int   convert( UlSyncStmt            sync_stmt,
                             UlDomain              target_domain,
                             UlDomain              source_domain,
                             UlValue               target,
                             UlValue               source
                           )
    {
        int status = -157;

        // The target is checked first, so a conversion between 3 and 27 always uses the target's
        // convertFrom; -157 remains when neither side is 3 or 27.
        if( target_domain._domain_type == 3
            || target_domain._domain_type == 27 )
        {
            status = ((UlNumeric) target).convertFrom( source_domain, target_domain, source );
        }
        else if( source_domain._domain_type == 3
            || source_domain._domain_type == 27 )
        {
            status = ((UlNumeric) source).convertTo( source_domain, target_domain, target );
        }
        return status;
    }
}
