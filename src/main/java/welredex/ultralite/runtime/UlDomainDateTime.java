package welredex.ultralite.runtime;

public class UlDomainDateTime {
    // Create the conversion for this family of domains
    static {
	new UlDateTimeConversion();
    }

    /**
     * Calling this initialises the class, so the date/time conversion exists before a domain is
     * returned.
     */
    static public UlDomain alloc(int d)
    {
	return UlDomain.alloc(d);
    }
}
