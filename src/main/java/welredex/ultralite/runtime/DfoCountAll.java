/*
 * Yields one row that carries the row count of table _table_no. Per-cursor state lives in a
 * DfxCountAll stored in the cursor's slot _dfx_index, so dfxBegin must run before the other
 * methods cast that slot. The first fetch after prepare or restart counts the table and calls the
 * subclass's copy; later fetches only move between the row and the two ends.
 */
package welredex.ultralite.runtime;

public abstract class DfoCountAll extends Dfo {
    public DfoCountAll(int dfx_index, int table_no) {
	_dfx_index = (short)dfx_index;
	_table_no = (short)table_no;
    }

    public void dfxBegin(UlCursor cursor) {
	DfxCountAll dfx = new DfxCountAll();
	cursor.setDfx(_dfx_index, dfx);
    }

    public void dfxEnd(UlCursor cursor) {
	// NO-OP
    }

    public byte complete(UlCursor cursor) {
	DfxCountAll dfx = (DfxCountAll)cursor.getDfx(_dfx_index);

	dfx._state = DFO_COMPLETED;
	return DFO_COMPLETED;
    }

    protected abstract void copy(UlCursor cursor);

    public byte prepare(UlCursor cursor, byte direction) {
	DfxCountAll dfx = (DfxCountAll)cursor.getDfx(_dfx_index);

	cursor.setDfx(_dfx_index, dfx);
	// The count stays zero until the first fetch.
	dfx._count = 0;
	return dfx.setPrepared(direction);
    }

    public byte fetch(UlCursor cursor, byte direction) {
	byte state = -1;
	DfxCountAll dfx = (DfxCountAll)cursor.getDfx(_dfx_index);

	state = dfx._state;
	// The first fetch always lands on the row, whatever the direction.
	if (dfx._first_time) {
	    dfx._first_time = false;
	    dfx._count = cursor.countAll(_table_no);
	    copy(cursor);
	    state = DFO_ON_ROW;
	} else {
	    // Going forward from the row passes the end, while going forward from before the first row
	    // comes back onto the single row; states other than these give DFO_ERROR.
	    if (direction == 1) { // forward
		switch(dfx._state) {
		case DFO_ON_ROW:
		case DFO_AFTER_LAST:
		    state = DFO_AFTER_LAST;
		    break;
		case DFO_BEFORE_FIRST:
		    state = DFO_ON_ROW;
		    break;
		default:
		    state = DFO_ERROR;
		}
	    } else {
		switch(dfx._state) {
		case DFO_ON_ROW:
		case DFO_BEFORE_FIRST:
		    state = DFO_BEFORE_FIRST;
		    break;
		case DFO_AFTER_LAST:
		    state = DFO_ON_ROW;
		    break;
		default:
		    state = DFO_ERROR;
		}
	    }
	}

	dfx._state = state;
	return state;
    }

    public byte getState(UlCursor cursor) {
	return ((DfxCountAll)cursor.getDfx(_dfx_index))._state;
    }

    public byte restart(UlCursor cursor, byte direction) {
	return ((DfxCountAll)cursor.getDfx(_dfx_index)).setPrepared(direction);
    }

    public long getCount(UlCursor cursor) {
	return ((DfxCountAll)cursor.getDfx(_dfx_index))._count;
    }


    private short _table_no;
    private short _dfx_index;

    private static class DfxCountAll extends Dfx {
	byte _state;
	boolean _first_time;
	long _count;

	/**
	 * Re-arms _first_time so the next fetch counts again; direction 1 starts before the first row,
	 * and any other value starts after the last.
	 */
	byte setPrepared(byte direction) {
	    _first_time = true;
	    return _state = (direction == 1) ?
		DFO_BEFORE_FIRST : DFO_AFTER_LAST;
	}
    }
}
