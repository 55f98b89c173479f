package welredex.ultralite.runtime;

final class InMemMgrClosure extends InMemMgr.ObjFree 
{
    private final int len;

    final Object allocNew(int x) {
	// The array size is the one given at construction.
	return new char[len];
    }

    InMemMgrClosure(InMemMgr mgr, int size) {
	len = size;
    }
}
