package welredex.ultralite.runtime;

public class UlDomainFloating {
    // Create the conversion for this family of domains
    static {
	new UlDoubleRealConversion();
    }

    /**
     * Calling this initialises the class, so the floating conversion exists before a domain is
     * returned.
     */
    static public UlDomain alloc(int d)
    {
	return UlDomain.alloc(d);
    }
}
