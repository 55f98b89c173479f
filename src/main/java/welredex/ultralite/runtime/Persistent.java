package welredex.ultralite.runtime;

/**
 * Persistent interface to be implemented by classes
 * that are persistable.
 *
 */
interface Persistent {

	/**
	 * Byte widths that every layout offset is built from. Changing one shifts all offsets that add
	 * it.
	 */
	public final int SIZEOF_BYTE = 1;
	public final int SIZEOF_SHORT = 2;
	public final int SIZEOF_INT = 4;
	public final int SIZEOF_LONG = 8;

	// Read the object's data from the stored page.
	void persistentRead(StoredPage p, int d_offset, int offset, int length) ;

	// Write the object's data to the stored page.
	void persistentWrite(StoredPage p, int d_offset, int offset, int length) ;

	// length of persistent space for object.
	int persistentLength() ;

	void persistentInitialize(int len) ;
}
