package welredex.ultralite.runtime;

/**
 * Returns one row per run of consecutive child rows that aggrEval accepts into the same group.
 * Per-cursor state lives in a DfxGroupBy stored at _dfx_index.
 */
public abstract class DfoGroupBy extends DfoUnary {

    static class DfxGroupBy extends welredex.ultralite.runtime.Dfx {

	byte _direction;        // last direction given to fetch
	byte _state;           // result of last fetch
    }

    protected short _dfx_index;

    public DfoGroupBy(int numDfxs, Dfo dfo) {
        super(dfo);
        // This is the slot in the cursor's Dfx array. Every read of it casts to DfxGroupBy, so no
        // other node may use this slot.
        _dfx_index = (short)numDfxs;
    }

    // This aggrInit method is defined by inheriting classes to initialise
    // their aggregate values for each new group (e.g. count=0).
    protected abstract void aggrInit(UlCursor cursor);

    // This aggrEval method is defined by the inheritor to add the current
    // row to the aggregate values of the current group.
    //
    // The return value must be one of these boolean values:
    //  true     The row was added to the current group.
    //  false    The row does not belong to the current group.
    protected abstract boolean aggrEval(UlCursor cursor);

    public void dfxBegin(UlCursor cursor) {
	DfxGroupBy dfx =  new DfxGroupBy();
	cursor.setDfx(_dfx_index, dfx);
        super.dfxBegin(cursor);
    }
    public void dfxEnd(UlCursor cursor) {
        super.dfxEnd(cursor);
    }


    public byte complete(UlCursor cursor) {
	return super.complete(cursor);
    }

    public byte fetch(UlCursor cursor, byte direction) {

	byte dfxState;

	DfxGroupBy dfx = (DfxGroupBy) cursor.getDfx(_dfx_index);
	// After a successful fetch the child has already read one row past the current group.
	// Reversing moves the child back, and the recursive call then re-reads the current group. The
	// code below then yields the group beyond it. _direction is set first so that the recursive
	// call skips this branch.
	if (dfx._state == Dfo.FETCH_SUCCESS && dfx._direction != direction) {
            // The direction was switched.  So move to the other end of the
            // current group and then fetch again to get to the next group.
	    _child.fetch(cursor, direction);
	    dfx._direction = direction;
            dfxState = fetch(cursor, direction);
            if (dfxState != Dfo.FETCH_SUCCESS) {
                dfx._direction = direction;
                dfx._state = dfxState;
                return dfxState;
            }
	}

	// Get the child's state now.
	byte childState = _child.getState(cursor);
	// Only BOF and EOF need a move here. FETCH_SUCCESS means the previous group's loop left the
	// child on the first row of the next group, which is used without fetching.
	switch (childState) {
	    case Dfo.FETCH_BOF:
		if (direction == Dfo.DIR_BACKWARD) {
                    // We've gone past the beginning, so we can return now.
                    dfx._direction = direction;
                    dfx._state = childState;
                    return childState;
                }
                // We're at the beginning but we're now going forward, so move
                // forward a row.
		childState = _child.fetch(cursor, direction);
		break;

	    case Dfo.FETCH_EOF:
		if (direction == Dfo.DIR_FORWARD) {
                    // We've gone past the end, so we can return now.
                    dfx._direction = direction;
                    dfx._state = childState;
                    return childState;
                }
                // We're at the end but we're now going backward, so move
                // backward a row.
		childState = _child.fetch(cursor, direction);
		break;
	}

	byte groupState;

	// 1. Initialise our group state information.
	aggrInit(cursor);

	if (childState != Dfo.FETCH_SUCCESS) {
	    // There is no row to start a group with, so we are at the end
	    // in this direction.
	    groupState = (direction == Dfo.DIR_FORWARD) ?
                Dfo.FETCH_EOF : Dfo.FETCH_BOF;
	} else if (!aggrEval(cursor)) {
	    // The first row could not be added to a group.
	    groupState = (byte) -1;
	} else {
	    // 2. Add rows to the group until we run out of rows or a row
	    // does not belong to this group.
	    while (true) {
		childState = _child.fetch(cursor, direction);
		if (childState != Dfo.FETCH_SUCCESS) {
		    // We've run out of rows looking at this group.
		    break;
		}
		if (!aggrEval(cursor)) {
		    // This row starts the next group.
		    break;
		}
	    }
	    // The child is left on the first row of the next group, or past the end. The next call
	    // starts from that row without fetching first.
	    groupState = Dfo.FETCH_SUCCESS;
	}

	dfx._direction = direction;
	dfx._state = groupState;
	return groupState;
    }

    public byte getState(UlCursor cursor) {
        DfxGroupBy dfx = (DfxGroupBy) cursor.getDfx(_dfx_index);
        return dfx._state;
    }

    public byte prepare(UlCursor cursor, byte direction) {
        // The result is stored so that getState is valid before the first fetch.
        byte returnVal = super.prepare(cursor, direction);
        DfxGroupBy dfx = (DfxGroupBy) cursor.getDfx(_dfx_index);
        dfx._direction = direction;
        dfx._state = returnVal;
        return returnVal;
    }

    public byte restart(UlCursor cursor, byte direction) {

	byte retval =  super.restart(cursor, direction);

        byte expectedVal = (direction == Dfo.DIR_FORWARD) ?
            Dfo.FETCH_BOF : Dfo.FETCH_EOF;

        DfxGroupBy dfx = (DfxGroupBy) cursor.getDfx(_dfx_index);
        dfx._direction = direction;

        // When the first restart reaches the start position (BOF going forward, EOF going
        // backward), the child is restarted a second time. Whatever the last restart returns
        // becomes our state.
        if ( retval == expectedVal) {
            retval =  super.restart(cursor, direction);
        }
	return dfx._state = retval;
}
}
