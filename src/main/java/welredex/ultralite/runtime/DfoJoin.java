package welredex.ultralite.runtime;

/**
 * Nested-loop join. For each lhs row the rhs is restarted and scanned, and each pair accepted by
 * testPredicate is returned.
 */
public class DfoJoin extends Dfo {

    static class DfxJoin extends Dfx {

        byte _state;

    }

    private Dfo _lhs;
    private Dfo _rhs;
    private boolean _isExistsJoin;

    protected short _dfx_index;

    public DfoJoin(int numDfxs, Dfo lhs, Dfo rhs, boolean isExistsJoin) {
        _dfx_index = (short)numDfxs;
        _lhs = lhs;
        _rhs = rhs;
        _isExistsJoin = isExistsJoin;
    }

    //***************************************************************************
    // dataObjOp methods (foremost of which are complete, fetch,
    // getState, prepare, restart)
    public  byte complete(UlCursor cursor) {

        byte returnVal = _lhs.complete(cursor);
        // The rhs is completed only when lhs.complete returns 4. Otherwise the lhs code is
        // returned and the rhs is left as it is.
        if (returnVal == 4) {
            returnVal = _rhs.complete(cursor);
        }
        DfxJoin dfx = (DfxJoin) cursor.getDfx(_dfx_index);
        dfx._state = returnVal;
        return returnVal;
    }
        
    public  void dfxBegin(UlCursor cursor) {
        DfxJoin dfx =   new DfxJoin();
        cursor.setDfx(_dfx_index, dfx);
        // The children begin after this join's Dfx is stored, lhs before rhs.
        _lhs.dfxBegin(cursor);
        _rhs.dfxBegin(cursor);
    }

    public  void dfxEnd(UlCursor cursor) {
        _lhs.dfxEnd(cursor);
        _rhs.dfxEnd(cursor);
    }

    // This testPredicate method may be redefined by the program-specific
    // join class to return the state of the cursor after the predicate has
    // been evaluated.  The codes returned are defined in class Dfo:
    // Dfo.FETCH_EOF, Dfo.FETCH_BOF, Dfo.FETCH_SUCCESS, and Dfo.FETCH_NULL.
    // By default every row pair is accepted.
    protected byte testPredicate(UlCursor cursor) {
        return FETCH_SUCCESS;
    }

    public byte fetch(UlCursor cursor, byte direction) {
        // Fetch from our sources until the left source reports anything
        // other than FETCH_SUCCESS or until a row is found for which the
        // predicate is satisfied.
        DfxJoin dfx = (DfxJoin) cursor.getDfx(_dfx_index);
        Dfo lhs = _lhs;
        Dfo rhs = _rhs;
        byte state = 0;
        boolean runLeft = false;
        byte lhsState;

        // An exists join advances the lhs on every call and restarts the rhs. Each lhs row
        // therefore yields at most one result: its first rhs match.
        if (_isExistsJoin) {
            lhsState = lhs.fetch(cursor, direction);
            if (lhsState != Dfo.FETCH_SUCCESS) {
                // If lhs did not generate a row, the join did not generate
                // a row.
                dfx._state = lhsState;
                return lhsState;
            }

            lhsState = rhs.restart(cursor, direction);
            // The restart must leave the rhs at its start for this direction (BOF going forward,
            // EOF going backward). Any other code ends the fetch with that code.
            if (lhsState != (direction == Dfo.DIR_FORWARD ?
                Dfo.FETCH_BOF : Dfo.FETCH_EOF)) {
                // If rhs did not return the expected state we are finished
                // with this row.
                dfx._state = lhsState;
                return lhsState;
            }
        }
        else {
           // A plain join resumes the rhs scan for the current lhs row while the lhs is still on a
           // row. Otherwise, as on the first fetch after prepare, a new lhs row is read first.
           lhsState = lhs.getState(cursor);
           if (lhsState != Dfo.FETCH_SUCCESS)
	      runLeft = true;
        }

        // The loop ends only when the lhs runs out, an rhs restart fails, or a pair matches. An
        // lhs with no matching pairs is read to its end within a single call.
        while (true) {
            if (runLeft) {
                runLeft = false;
                lhsState = lhs.fetch(cursor, direction);
                if (lhsState != Dfo.FETCH_SUCCESS ) {
                    // We need to break out of the loop with a FETCH_EOF or
                    // FETCH_BOF returned to the surface.
                    state = lhsState;
                    break;
                }
                lhsState = rhs.restart(cursor, direction);
                if (lhsState != (direction == Dfo.DIR_FORWARD ?
                    Dfo.FETCH_BOF : Dfo.FETCH_EOF)) {
                    state = lhsState;
                    break;
                }
            }
            // Get a new row on the right side.
            byte rhsState = rhs.fetch(cursor, direction);
            // Any non-success rhs code counts as the rhs being exhausted for this lhs row.
            if (rhsState != Dfo.FETCH_SUCCESS) {
                // Need to run left next time.
                runLeft = true;
                continue;
            }
            // We now have a row in from the right side.
            byte predicateState = testPredicate(cursor);
            if (predicateState == Dfo.FETCH_SUCCESS) {
                state = Dfo.FETCH_SUCCESS;
                break;
            }
           // Otherwise we just loop up again to run rhs more (and perhaps lhs).
        }
        // Tell everyone what we get back.
        dfx._state = state;
        return state;
    } // fetch

    public byte getState(UlCursor cursor) {
        DfxJoin dfx = (DfxJoin) cursor.getDfx(_dfx_index);
        return dfx._state;
    }

    public byte prepare(UlCursor cursor, byte direction) {
        DfxJoin dfx = (DfxJoin) cursor.getDfx(_dfx_index);
        Dfo lhs = _lhs;
        Dfo rhs = _rhs;
        byte state;

        byte correctVal = (direction == Dfo.DIR_FORWARD) ?
              Dfo.FETCH_BOF : Dfo.FETCH_EOF;
        // The rhs is prepared only if the lhs reached its start position. The join's state then
        // comes from the rhs.
        byte leftVal = lhs.prepare(cursor, direction);
        if (leftVal == correctVal) {
            byte rightVal = rhs.prepare(cursor, direction);
            // The left was successfully prepared.
            state = rightVal;
        }
        else {
            // The left prepare (in the given direction) returned
            // something other than FETCH_BOF/EOF.  Return this code.
            state = leftVal;
        }
        dfx._state = state;
        return state;
    }

    public byte restart(UlCursor cursor, byte direction) {
        byte state;
        Dfo lhs = _lhs;
        Dfo rhs = _rhs;

        byte correctVal = (direction == Dfo.DIR_FORWARD) ?
                Dfo.FETCH_BOF : Dfo.FETCH_EOF;

        // Same order as prepare: the rhs is restarted only after the lhs restart reaches the start
        // position.
        byte leftVal = lhs.restart(cursor, direction);
        if (leftVal == correctVal) {
            byte rightVal = rhs.restart(cursor, direction);
            state = rightVal;
         }
         else {
            // The left restart (in the given direction) returned
            // something other than FETCH_BOF/EOF.  Return this code.
            state = leftVal;
        }
        DfxJoin dfx = (DfxJoin) cursor.getDfx(_dfx_index);

        dfx._state = state;
        return state;
    }
}
