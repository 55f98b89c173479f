/*
 * Converts integer values between domain types and installs itself, or the shared identity
 * converter, in the domain conversion table. The constructor fills the table; convert then reads
 * the source's 64-bit _value, writes a converted value into the target and returns 0 if the value
 * fit the target type, else -158.
 */
package welredex.ultralite.runtime;

public
class UlIntegerConversion implements DomainConverter
{
    /**
     * Registers the conversions between the integer and bit domains.
     */
    UlIntegerConversion()
    {
        // Each cell below gets either this object or the shared identity converter; cells not
        // assigned here, including every diagonal cell, keep whatever they held before.
        DomainConverter cd = DomainConversion._identity_conversion;
        DomainConverter self = this;
        DomainConverter[][] table = DomainConversion._table;

        table[23][20] = self;
        table[23][21] = cd;
        table[23][30] = cd;
        table[23][2] = self;
        table[23][22] = cd;
        table[23][1] = self;
        table[23][19] = cd;
        table[23][24] = cd;

        table[20][23] = self;
        table[20][21] = self;
        table[20][2] = cd;
        table[20][22] = cd;
        table[20][1] = cd;
        table[20][19] = cd;
        table[20][24] = cd;

        table[21][23] = self;
        table[21][20] = self;
        table[21][30] = self;
        table[21][2] = self;
        table[21][22] = cd;
        table[21][1] = self;
        table[21][19] = cd;
        table[21][24] = cd;

        table[2][23] = self;
        table[2][20] = self;
        table[2][21] = self;
        table[2][22] = cd;
        table[2][1] = cd;
        table[2][19] = cd;
        table[2][24] = cd;

        table[22][23] = self;
        table[22][20] = self;
        table[22][21] = self;
        table[22][2] = self;
        table[22][1] = self;
        table[22][19] = cd;
        table[22][24] = cd;

        table[1][23] = self;
        table[1][20] = self;
        table[1][21] = self;
        table[1][2] = self;
        table[1][22] = self;
        table[1][19] = cd;
        table[1][24] = cd;

        table[19][23] = self;
        table[19][20] = self;
        table[19][21] = self;
        table[19][2] = self;
        table[19][22] = self;
        table[19][1] = self;
        table[19][24] = cd;

        table[24][23] = self;
        table[24][20] = self;
        table[24][21] = self;
        table[24][2] = self;
        table[24][22] = self;
        table[24][1] = self;
        table[24][19] = self;
    }

    public    int   convert( UlSyncStmt            sync_stmt,
                             UlDomain              target_domain,
                             UlDomain              source_domain,
                             UlValue               target_value,
                             UlValue               source_value
                           )
    {
        int  status = -157;

        {
            byte  domain_type = target_domain._domain_type;
            long  value = ((UlInteger)source_value)._value;
            UlInteger  target = (UlInteger) target_value;
            status = -158;

            // Each case writes target._value before the status is decided, so an out-of-range
            // source still leaves a truncated or masked value in target alongside status -158.
            switch( domain_type ) {
            case 1:
                // Example: 40000 becomes (short)40000 = -25536 with status -158.
                target._value = (short)value;

                if( value <= Short.MAX_VALUE && value >= Short.MIN_VALUE )
                    status = 0;
                break;
            case 2:
                target._value = (int)value;

                if( value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE )
                    status = 0;
                break;
            case 19:
                // Example: -1 becomes 255 and 300 becomes 44, both with -158; only 0..255 passes.
                target._value = (value & 0xFF);

                if( value <= 0xFF && value >= 0 )
                    status = 0;
                break;
            case 20:
                target._value = value;

                // A negative value from source type 23 fails here; from any other source type it
                // passes unchanged.
                if( source_domain._domain_type == 23
                              && value < 0 )
                    break;

                status = 0;
                break;
            case 21:
                target._value = (value & 0xFFFFFFFFL);

                if( value <= 0xFFFFFFFFL && value >= 0 )
                    status = 0;
                break;
            case 22:
                target._value = (value & 0xFFFFL);

                if( value <= 0xFFFFL && value >= 0 )
                    status = 0;
                break;
            case 23:
                target._value = value;

                // Mirror of case 20: a negative value fails unless it already came from type 23.
                if( value < 0
                              && source_domain._domain_type != 23 )
                    break;

                status = 0;
                break;
            case 24:
                // Any nonzero value, positive or negative, becomes 1; this case never fails.
                target._value = (value == 0 ? 0 : 1);
                status = 0;
                break;
            default:
                // Other target types leave target untouched and report 0.
                status = 0;
                break;
            }
        }
        return status;
    }
}
