/*
 * Drives an insert whose rows come from a child query. Each lifecycle call goes to the child first
 * and then to the insert-values base. Fetch returns the child's state and records it in the base's
 * per-cursor record.
 */
package welredex.ultralite.runtime;

public class DfoRootInsertSelect extends DfoRootInsertValues {

    private Dfo _child;

    public DfoRootInsertSelect(int numDfxs, Dfo child,
                                 int writeTableNumber,
                                 int rowCount) {

        super(numDfxs, writeTableNumber, rowCount);

        _child = child;
    }

    //***************************************************************************
    // dataObjOp methods (foremost of which are complete, fetch,
    // getState, prepare, restart)

    public byte complete(UlCursor cursor) {
        // The child's completion code is dropped; only the base's result is returned.
        _child.complete(cursor);
        return super.complete(cursor);
    }

    public void dfxBegin(UlCursor cursor) {

        _child.dfxBegin(cursor);
        super.dfxBegin(cursor);
    }


    public void dfxEnd(UlCursor cursor) {
        _child.dfxEnd(cursor);
        super.dfxEnd(cursor);
    }

    public byte fetch(UlCursor cursor, byte direction){

        // The state is that of the child's fetch.
        DfxRootInsertValues dfx =
            ((DfxRootInsertValues)cursor.getDfx(_dfx_index));
        byte state;


        // The base fetch is not called; the child's state is stored in the base's record instead.
        state = _child.fetch(cursor, direction);
        dfx._state = state;


        return state;
    }
    public byte prepare(UlCursor cursor, byte direction) {

        // First tell our child that it is time to prepare.
        _child.prepare(cursor, direction);

        return super.prepare(cursor, direction);
    }

    public byte restart(UlCursor cursor, byte direction) {
        // As in prepare, the child's result is ignored and the base decides the returned state.
        _child.restart(cursor, direction);
        return super.restart(cursor, direction);
    }
}
