package welredex.ultralite.runtime;

/**
 * The predicate is evaluated once per pass, not once per row. If it does not hold, the child is
 * never read and the pass has no rows.
 */
public abstract class DfoPreFilter extends DfoUnary {

    protected short _dfx_index;

    public DfoPreFilter(int numDfxs, Dfo child) {

        super(child);
        _dfx_index = (short)numDfxs;
    }

    // This testPredicate method must be redefined by the program-specific
    // class to return the state of the cursor.  The codes returned are defined
    // in class Dfo:
    // Dfo.FETCH_EOF, Dfo.FETCH_BOF, Dfo.FETCH_SUCCESS, and Dfo.FETCH_NULL.
    protected abstract byte testPredicate(UlCursor cursor);

    //***************************************************************************
    // dataObjOp methods (foremost of which are complete, fetch,
    // getState, prepare, restart)
    public  byte complete(UlCursor cursor) {

        byte returnVal =  super.complete(cursor);
        DfxPreFilter dfx = (DfxPreFilter) cursor.getDfx(_dfx_index);
        dfx._state = returnVal;
        return returnVal;
    }
        
    /**
     * The DfxPreFilter flags start false. A fetch before prepare or restart therefore never
     * evaluates the predicate and reports the end.
     */
    public  void dfxBegin(UlCursor cursor) {

        DfxPreFilter dfx =  new DfxPreFilter();
        cursor.setDfx(_dfx_index, dfx);
        _child.dfxBegin(cursor);
    }

    public byte fetch(UlCursor cursor, byte direction) {
        DfxPreFilter dfx = (DfxPreFilter) cursor.getDfx(_dfx_index);
        byte state;

        // Evaluated on the first fetch after prepare or restart, then cached in _evals_true for
        // the rest of the pass.
        if (dfx._first_time) {
            dfx._first_time = false;
            byte predicateVal = testPredicate(cursor);
            // Only a result equal to 1 sets _evals_true; every other code leaves the child unread.
            if (1 == predicateVal) {
                dfx._evals_true = true;
            }
        }

        if (dfx._evals_true) {
            state = _child.fetch(cursor, direction);
        }
        else {
            // The filter is false, so there are no rows: report the end
            // in the fetch direction.
            if (direction == Dfo.DIR_FORWARD) {
                state = Dfo.FETCH_EOF;
            }
            else {
                state = Dfo.FETCH_BOF;
            }
        }
        dfx._state = state;
        return state;
    } // fetch

    public byte getState(UlCursor cursor) {
        DfxPreFilter dfx = (DfxPreFilter) cursor.getDfx(_dfx_index);
        return dfx._state;
    }

    public byte prepare(UlCursor cursor, byte direction) {
        // We calculate state in fetch(), but we need a state for
        // getState() to return.
        DfxPreFilter dfx =
          (DfxPreFilter) cursor.getDfx(_dfx_index);
        // Set before the child is prepared. The child's prepare result is returned but not stored
        // here.
        dfx._state = (direction == Dfo.DIR_FORWARD) ? Dfo.FETCH_BOF :
                Dfo.FETCH_EOF;
        dfx._first_time = true;
        dfx._evals_true = false;
        return super.prepare(cursor, direction);
    }

    public byte restart(UlCursor cursor, byte direction) {
        DfxPreFilter dfx =
          (DfxPreFilter) cursor.getDfx(_dfx_index);
        // Clearing both flags makes the next fetch evaluate the predicate again.
        dfx._first_time = true;
        dfx._evals_true = false;
        byte return_value = super.restart(cursor, direction);
        dfx._state = return_value;
        return return_value;
    }

    protected static class DfxPreFilter extends Dfx {

        byte _state;                 // state returned by last fetch
        boolean _first_time;    // first fetch on cursor
        boolean _evals_true; // the predicate evaluated to FETCH_SUCCESS
    }
}
