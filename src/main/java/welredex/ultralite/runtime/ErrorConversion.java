package welredex.ultralite.runtime;

public class ErrorConversion implements DomainConverter
{
  public int convert(UlSyncStmt stmt, UlDomain from_domain, UlDomain
		     to_domain, UlValue from, UlValue to)
  {
    // Same code for every pair and input; neither value is touched.
    return -157;	// There is no such conversion
  }

}
