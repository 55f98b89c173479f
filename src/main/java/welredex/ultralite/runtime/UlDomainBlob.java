package welredex.ultralite.runtime;

public class UlDomainBlob {
    // Create the conversion for this family of domains
    static {
	new UlBlobConversion();
    }

    /**
     * Calling this initialises the class, so the blob conversion exists before a domain is
     * returned.
     */
    static public UlDomain alloc(int d, int size)
    {
	return UlDomain.alloc(d, size);
    }
}
