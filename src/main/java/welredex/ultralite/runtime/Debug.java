package welredex.ultralite.runtime;

public class Debug
{
    /**
     * These overloads have empty bodies. They accept the configuration and the domains and return
     * without checking anything.
     */
    static void validate(byte[] random_config, UlDomain base, UlDomain opr0, UlDomain opr1, UlDomain opr2)
    {
    } /* validate(byte[], UlDomain, UlDomain, UlDomain, UlDomain) */


    static void validate(byte[] random_config, UlDomain base, UlDomain opr0, UlDomain opr1)
    {
    } /* validate(byte[], UlDomain, UlDomain, UlDomain) */


    static void validate(byte[] random_config, UlDomain base, UlDomain opr0)
    {
    } /* validate(byte[], UlDomain, UlDomain) */

    static final byte[] domains_integer_agg = null;
    static final byte[] domains_integer_bin_arith = null;

} // class Debug
