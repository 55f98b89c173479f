package welredex.ultralite.runtime;

public class UlDomainBinary {
    // Create the conversion for this family of domains
    static {
	// Runs once, when this class is first initialised.
	new UlBinaryConversion();
    }

    /**
     * Calling this initialises the class, so the binary conversion exists before a domain is
     * returned.
     */
    static public UlDomain alloc(int d, int size)
    {
	return UlDomain.alloc(d, size);
    }
}
