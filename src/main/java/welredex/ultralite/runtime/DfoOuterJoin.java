package welredex.ultralite.runtime;

/**
 * Left outer join. Each lhs row yields its matching rhs rows, or, when none match, one row whose
 * rhs side is set by makeRhsNull.
 */
public abstract class DfoOuterJoin extends Dfo {

    private Dfo _lhs;
    private Dfo _rhs;


    static class DfxOuterJoin extends Dfx {

        byte _state;
        boolean _is_matched;

    }

    protected short _dfx_index;

    public DfoOuterJoin(int numDfxs, Dfo lhs, Dfo rhs) {
        _dfx_index = (short)numDfxs;
        _lhs = lhs;
        _rhs = rhs;
    }

    //***************************************************************************
    // dataObjOp methods (foremost of which are complete, fetch,
    // getState, prepare, restart)
    public  byte complete(UlCursor cursor) {

        byte returnVal = _lhs.complete(cursor);
        if (returnVal == 4) {
            returnVal = _rhs.complete(cursor);
        }
        DfxOuterJoin dfx = (DfxOuterJoin) cursor.getDfx(_dfx_index);
        dfx._state = returnVal;
        return returnVal;
    }
        
    public  void dfxBegin(UlCursor cursor) {

        DfxOuterJoin dfx = new DfxOuterJoin();
        cursor.setDfx(_dfx_index, dfx);
        _lhs.dfxBegin(cursor);
        _rhs.dfxBegin(cursor);
    }

    public  void dfxEnd(UlCursor cursor) {
        _lhs.dfxEnd(cursor);
        _rhs.dfxEnd(cursor);
    }

    protected byte testPredicate(UlCursor cursor) {
        return FETCH_SUCCESS;
    }

    // Sets the right-hand side of the current row to null when the left row
    // has no match.
    protected abstract void makeRhsNull(UlCursor cursor);

    public byte fetch(UlCursor cursor, byte direction) {
        byte state;
        DfxOuterJoin dfx = (DfxOuterJoin) cursor.getDfx(_dfx_index);
        // _is_matched carries over between calls. True means the current lhs row has had a match,
        // so the rhs scan continues from where it stopped.
        boolean isMatched = dfx._is_matched;
        Dfo lhs = _lhs;
        Dfo rhs = _rhs;
        boolean runLeft = false;
        // This nextPositionVal is the value expected when the rhs is
        // restarted.
        byte rhsState;
        byte nextPositionVal = (direction == Dfo.DIR_FORWARD ?
            Dfo.FETCH_BOF : Dfo.FETCH_EOF);
        byte lhsState = lhs.getState(cursor);
        // After a null-extended row _is_matched stays false, so the next call moves to a new lhs
        // row instead of emitting that row again.
        if (lhsState != Dfo.FETCH_SUCCESS ||
            isMatched == false) {
            // Either
            // 1. the lhs is not SUCCESS or
            // 2. the lhs has not matched.
            // So we must get new rows from the lhs.
            lhsState = lhs.fetch(cursor, direction);
            if (lhsState != Dfo.FETCH_SUCCESS) {
                state = lhsState;
                dfx._is_matched = isMatched;
                dfx._state = state;
                return state;
            }
            runLeft = true;
            // Obviously it is not yet matched.
            isMatched = false;
        }
        while (true) {

            if (runLeft) {
                // Need to bring the rhs back to the starting position.
                runLeft = false;
                // The restart runs before the lhs state is checked. When the lhs has just ended,
                // the rhs is still restarted before the loop exits.
                rhsState = rhs.restart(cursor, direction);
                if (rhsState != nextPositionVal ) {
                    state = rhsState;
                    break;
                }
            }
            // This is reached with a non-success lhs only after the lhs fetch below has run past
            // its end.
            if (lhsState != Dfo.FETCH_SUCCESS) {
                // The lhs has run out of rows.
                state = lhsState;
                break;
            }

            // Get a new row on the right side.
            rhsState = rhs.fetch(cursor, direction);
            if (rhsState != Dfo.FETCH_SUCCESS) {
                // Only BOF and EOF count as the rhs being exhausted; any other code ends the fetch
                // with that code.
                if (rhsState == Dfo.FETCH_EOF ||
                    rhsState == Dfo.FETCH_BOF) {
                    if (! isMatched) {
                        // This element had no matches.
                        makeRhsNull(cursor);
                        state = FETCH_SUCCESS;
                        break;
                    }
                    else {
                        // We need more rows from our lhs.
                        lhsState = lhs.fetch(cursor, direction);
                        // Now this lhs value is unmatched.
                        isMatched = false;
                        runLeft = true;
                        continue;
                    }

                } else {
                    state = rhsState;
                    break;
                }
            }
            // We now have a row in from the right side.
            byte predicateState = testPredicate(cursor);
            if (predicateState == Dfo.FETCH_SUCCESS) {
                isMatched = true;
                state = Dfo.FETCH_SUCCESS;
                break;
            }
           // Otherwise we just loop up again to run rhs more (and perhaps lhs).
        }
        // Stored so the next call knows whether the rhs scan belongs to an lhs row that has
        // already matched.
        dfx._is_matched = isMatched;
        dfx._state = state;
        return state;
    } // fetch

    public byte getState(UlCursor cursor) {
        DfxOuterJoin dfx = (DfxOuterJoin) cursor.getDfx(_dfx_index);
        return dfx._state;
    }

    public byte prepare(UlCursor cursor, byte direction) {
        DfxOuterJoin dfx =
          (DfxOuterJoin) cursor.getDfx(_dfx_index);
        Dfo lhs = _lhs;
        Dfo rhs = _rhs;
        byte state;

        byte correctVal = (direction == Dfo.DIR_FORWARD) ? Dfo.FETCH_BOF :
            Dfo.FETCH_EOF;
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
        // Cleared so that the first fetch reads a new lhs row.
        dfx._is_matched = false;
        return state;
    }

    public byte restart(UlCursor cursor, byte direction) {
        byte state;
        Dfo lhs = _lhs;
        Dfo rhs = _rhs;

        byte correctVal = (direction == Dfo.DIR_FORWARD) ? Dfo.FETCH_BOF:
                Dfo.FETCH_EOF;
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
        DfxOuterJoin dfx = (DfxOuterJoin) cursor.getDfx(_dfx_index);

        dfx._state = state;
        return state;
    }
}
