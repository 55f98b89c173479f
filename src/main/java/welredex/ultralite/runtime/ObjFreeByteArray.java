package welredex.ultralite.runtime;

/**
 * Pool supplier of byte arrays that all share one fixed length.
 */
final class ObjFreeByteArray extends InMemMgr.ObjFree {
    private final int len;

    final Object allocNew(int x) {
	// The array size is the one given at construction.
	return new byte[len];
    }

    ObjFreeByteArray(InMemMgr mgr, int size) {
	len = size;
    }
}
