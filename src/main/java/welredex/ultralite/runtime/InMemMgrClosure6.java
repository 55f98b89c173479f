package welredex.ultralite.runtime;

final class InMemMgrClosure6 extends InMemMgr.ObjFree {
    private final InMemMgr mgr;

    final Object allocNew(int i) {
	return new ExpandedRow(mgr._max_no_cols);
    }

    InMemMgrClosure6(InMemMgr loc_mgr) {
	mgr = loc_mgr;
    }
}
