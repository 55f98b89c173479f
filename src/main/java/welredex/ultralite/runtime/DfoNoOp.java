package welredex.ultralite.runtime;

/**
 * A source with no rows. Every operation reports FETCH_BOF in either direction, even a forward
 * fetch, which elsewhere would report EOF.
 */
public class DfoNoOp extends Dfo {

    public byte complete(UlCursor cursor) {
	return 4;
    }

    public void dfxBegin(UlCursor cursor) {
        // do nothing.
    }

    public void dfxEnd(UlCursor cursor) {

        // do nothing.
    }

    public byte fetch(UlCursor cursor, byte direction) {

	// There are never any rows.
	return Dfo.FETCH_BOF;
    }


    public byte getState(UlCursor cursor) {

	return Dfo.FETCH_BOF;
    }

    public byte prepare(UlCursor cursor, byte direction) {
	// put the cursor in the FETCH_BOF position
        return Dfo.FETCH_BOF;
    }

    public byte restart(UlCursor cursor,		   byte direction) {
	// The cursor always stays in the FETCH_BOF position.
	return Dfo.FETCH_BOF;
    }
}
