/*
 * Converts one value between two domains, answering an int result.
 */
package welredex.ultralite.runtime;

public interface DomainConverter
{
    public int convert(UlSyncStmt stmt, UlDomain from_domain, UlDomain
		       to_domain, UlValue from, UlValue to);
}
