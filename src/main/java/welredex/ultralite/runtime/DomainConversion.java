/*
 * Dispatches conversions through a 33 by 33 table indexed by source and target domain type; the
 * diagonal holds the identity converter and other cells the error converter until setConversions
 * installs one. For example, setConversions(c, 5, {5, 7}) sets [5][7] and [7][5] and skips 5.
 */
package welredex.ultralite.runtime;

public class DomainConversion
{

  static DomainConverter [][] _table = new DomainConverter[33][33];
  static DomainConverter _identity_conversion = new IdentityConversion();
  private static DomainConverter _error_conversion = new ErrorConversion();

  static
  {
    for(int i = 0; i < 33; i++)
      for(int j = 0; j < 33; j++)
        _table[i][j] = (i == j) ? _identity_conversion : _error_conversion;
  }

    public static int convert(UlSyncStmt stmt, UlDomain from_domain, UlDomain to_domain, UlValue from, UlValue to)
    {
        return _table[from_domain._domain_type][to_domain._domain_type].convert(stmt,
				from_domain, to_domain, from, to);
    }

    static void setConversions(DomainConverter converter, int type_of_interest, int[] others)
    {
  for(int other : others){
            if(type_of_interest != other)
              _table[type_of_interest][other] = _table[other][type_of_interest] = converter;
  }
    }
}
