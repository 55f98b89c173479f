/*
 * Supplies fresh ExpandedRow objects sized by the manager's current _max_no_cols, ignoring
 * allocNew's argument.
 */
package welredex.ultralite.runtime;

final class ObjFreeExpandedRow extends InMemMgr.ObjFree {
    private final InMemMgr mgr;

    final Object allocNew(int i) {
	return new ExpandedRow(mgr._max_no_cols);
    }

    ObjFreeExpandedRow(InMemMgr loc_mgr) {
	mgr = loc_mgr;
    }
}
