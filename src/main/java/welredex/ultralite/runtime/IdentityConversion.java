/*
 * Converts by plain assignment, returning whatever dest.assign reports for the source.
 */
package welredex.ultralite.runtime;

public class IdentityConversion implements DomainConverter {

    public int convert(UlSyncStmt stmt, UlDomain src_domain, UlDomain dest_domain,
		       UlValue dest, UlValue src) {
	return dest.assign(src, src_domain);
    }
}
