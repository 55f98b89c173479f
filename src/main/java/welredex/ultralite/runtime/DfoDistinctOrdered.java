package welredex.ultralite.runtime;

public abstract class DfoDistinctOrdered extends DfoUnary {

    public DfoDistinctOrdered(int dfx_index, Dfo child) {
	super(child);
	_dfx_index = (short)dfx_index;
    }

    public void dfxBegin(UlCursor cursor) {
        DfxDistinctOrdered dfx = new DfxDistinctOrdered();
	cursor.setDfx(_dfx_index, dfx);
	super.dfxBegin(cursor);
    }

    public void dfxEnd(UlCursor cursor) {
	super.dfxEnd(cursor);
    }

    public byte complete(UlCursor cursor) {
	return super.complete(cursor);
    }

    protected abstract void initDistinct(UlCursor cursor);
    protected abstract boolean isSameAsPrevious(UlCursor cursor);

    public byte prepare(UlCursor cursor, byte direction) {
	byte state = super.prepare(cursor, direction);
	DfxDistinctOrdered dfx;

	dfx = (DfxDistinctOrdered)cursor.getDfx(_dfx_index);
	dfx._direction = direction;
	return dfx._state = state;
    }

    public byte restart(UlCursor cursor, byte direction) {
	byte state = super.restart(cursor, direction);
	DfxDistinctOrdered dfx;
	// The child has properly repositioned when it reports before-first going forward or after-last
	// going backward.
	byte correct_state = direction == 1 ?
	    DFO_BEFORE_FIRST : DFO_AFTER_LAST;

	dfx = (DfxDistinctOrdered)cursor.getDfx(_dfx_index);
	dfx._direction = direction;

	// The child is restarted a second time when it reports its starting position.
	if (state == correct_state) {
	    state = super.restart(cursor, direction);
	}

	return dfx._state = state;
    }

    public byte fetch(UlCursor cursor, byte direction) {
	DfxDistinctOrdered dfx = (DfxDistinctOrdered)cursor.getDfx(_dfx_index);
	byte state = dfx._state;

	// At the start of a scan, reset the distinct state
	if (state == DFO_BEFORE_FIRST || state == DFO_AFTER_LAST) {
	    initDistinct(cursor);
	}

	// Skip the rows that equal the previous row
	boolean different = false;

	// Rows equal to the previous one are skipped. Any state other than on-row ends the loop.
	do {
	    state = _child.fetch(cursor, direction);

	    // When we reach the end of the stream, we break
	    if (state != DFO_ON_ROW) {
		break;
	    }

	    // When we find a row that is not like the previous row, we break
	    different = !isSameAsPrevious(cursor);
	} while (!different);

	// Keep the state coherent
	state = _child.getState(cursor);
	dfx._state = state;

	return state;
    }

    public byte getState(UlCursor cursor) {
	return ((DfxDistinctOrdered)cursor.getDfx(_dfx_index))._state;
    }

    protected short _dfx_index;

    static class DfxDistinctOrdered extends Dfx {
	byte _direction;
	byte _state;
    }
}//...DfoDistinctOrdered
