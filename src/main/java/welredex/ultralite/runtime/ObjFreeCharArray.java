package welredex.ultralite.runtime;

/**
 * Pool supplier of char arrays that all share one fixed length.
 */
final class ObjFreeCharArray extends InMemMgr.ObjFree 
{
    private final int len;

    final Object allocNew(int x) {
	// The array size is the one given at construction.
	return new char[len];
    }

    ObjFreeCharArray(InMemMgr mgr, int size) {
	len = size;
    }
}
