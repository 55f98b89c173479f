package welredex.ultralite.runtime;

public class UlDomainString {
    // Create the conversion for this family of domains
    static {
	new UlCharConversion();
    }

    /**
     * Calling this initialises the class, so the character conversion exists before a domain is
     * returned.
     */
    static public UlDomain alloc(int d, int size)
    {
	return UlDomain.alloc(d, size);
    }
}
