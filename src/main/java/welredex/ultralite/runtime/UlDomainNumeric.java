package welredex.ultralite.runtime;

public class UlDomainNumeric {
    // Create the conversion for this family of domains
    static {
	new UlNumericConversion();
    }

    /**
     * Calling this initialises the class, so the numeric conversion exists before a domain is
     * returned.
     */
    static public UlDomain alloc(int d, int size, int scale)
    {
	return UlDomain.alloc(d, size, scale);
    }
}
