package welredex.ultralite.runtime;

/**
 * Folds every child row into exactly one result row. After that row is computed, fetch only moves
 * between BOF, the row and EOF, without touching the child again.
 */
public abstract class DfoGroupSingle extends DfoUnary {

    private static class DfxGroupSingle extends Dfx {

	byte _state;            // state for this operation
        boolean _first_time;    // first fetch on cursor

	// setPrepared
        // Tells this object that it has been prepared in the given direction.
	// It returns the state as either BOF (for direction == forwards)
	// or EOF (direction == backwards).
	byte setPrepared(byte direction) {
            // Makes the next fetch recompute the aggregate. Both prepare and restart come through
            // here, so each pass aggregates afresh.
            _first_time = true;
	    byte return_value = (direction == Dfo.DIR_FORWARD) ?
                Dfo.FETCH_BOF : Dfo.FETCH_EOF;
	    _state = return_value;
            return return_value;
	}
    }

    private short _dfx_index;

    public DfoGroupSingle(int numDfxs, Dfo dfo) {
        super(dfo);
        _dfx_index = (short)numDfxs;
    }

    // This aggrInit method is defined by inheriting classes to initialise
    // their aggregate values (e.g. count=0).
    protected abstract void aggrInit(UlCursor cursor);

    // This aggrEval method is defined by inheriting classes to add the
    // current row to their aggregate values.
    protected abstract void aggrEval(UlCursor cursor);

    public void dfxBegin(UlCursor cursor) {
	DfxGroupSingle dfx =  new DfxGroupSingle();
	cursor.setDfx(_dfx_index, dfx);
        _child.dfxBegin(cursor);
    }


    public byte fetch(UlCursor cursor, byte direction) {

	DfxGroupSingle dfx = (DfxGroupSingle) cursor.getDfx(_dfx_index);
	byte state = -1;

	if (dfx._first_time) {
            // First fetch on this cursor: aggregate all rows of the child
            // into the single result row.

            dfx._first_time = false;
	    aggrInit(cursor);

            Dfo largeStar = _child;
	    while (true) {
		// The child is always read forward, whatever direction is requested, matching how prepare
		// and restart position it.
		state = largeStar.fetch(cursor, DIR_FORWARD);
		// EOF becomes SUCCESS, so an empty child still yields one row holding the values set by
		// aggrInit. Any other non-success code is returned as is.
		switch (state) {
		    case Dfo.FETCH_SUCCESS:
			aggrEval(cursor);
			continue;
		    case Dfo.FETCH_EOF:
			state = Dfo.FETCH_SUCCESS;
			break;
		}
		break;
	    }
	} else {
            // The single row has already been computed, so just move
            // between it and the ends.
            if (direction == Dfo.DIR_FORWARD) {
                switch (dfx._state) {
                case Dfo.FETCH_SUCCESS:
                    state = Dfo.FETCH_EOF;
                    break;
                case Dfo.FETCH_EOF:
                    state = Dfo.FETCH_EOF;
                    break;
                case Dfo.FETCH_BOF:
                    state = Dfo.FETCH_SUCCESS;
                    break;
                }
            } else {
                switch (dfx._state) {
                case Dfo.FETCH_SUCCESS:
                    state = Dfo.FETCH_BOF;
                    break;
                case Dfo.FETCH_EOF:
                    state = Dfo.FETCH_SUCCESS;
                    break;
                case Dfo.FETCH_BOF:
                    state = Dfo.FETCH_BOF;
                    break;
                }
            }
        }

	// Tell everyone what we get back.
	dfx._state = state;
	return state;
    }

    public byte getState(UlCursor cursor) {
	DfxGroupSingle dfx = (DfxGroupSingle) cursor.getDfx(_dfx_index);
	// Returns 0 when dfxBegin has not yet stored a Dfx for this cursor.
	return dfx == null ? 0 : dfx._state;
    }

    public byte restart(UlCursor cursor, byte direction) {

	DfxGroupSingle dfx = (DfxGroupSingle) cursor.getDfx(_dfx_index);
	// The child is restarted forward. Only a BOF result resets our own state for the requested
	// direction; any other code is returned without touching the Dfx.
	byte childState = super.restart(cursor, DIR_FORWARD);

	if (childState == Dfo.FETCH_BOF) {
            childState = dfx.setPrepared(direction);
        }

	return childState;
    }

    public byte prepare(UlCursor cursor, byte direction) {
        // Our child is always prepared forward; the given direction is only
        // used for our own state.
        byte state = _child.prepare(cursor, Dfo.DIR_FORWARD);

	if (state == Dfo.FETCH_BOF) {
	    DfxGroupSingle dfx = (DfxGroupSingle) cursor.getDfx(_dfx_index);
            state = dfx.setPrepared(direction);
        }
	return state;
    }
}
