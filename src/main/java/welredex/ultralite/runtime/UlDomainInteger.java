package welredex.ultralite.runtime;

public class UlDomainInteger {
    // Create the conversion for this family of domains
    static {
	new UlIntegerConversion();
    }

    /**
     * Calling this initialises the class, so the integer conversion exists before a domain is
     * returned.
     */
    static public UlDomain alloc(int d)
    {
	return UlDomain.alloc(d);
    }
}
