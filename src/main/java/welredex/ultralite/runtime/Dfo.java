package welredex.ultralite.runtime;

/**
 * Abstract base class for dataflow operator classes.
 *
 */

public abstract class Dfo
{
    /**
     * Scan states. A node moves among before-first, on-row and after-last until complete() or an
     * error.
     */
    public static final byte DFO_UNPREPARED = 0;
    public static final byte DFO_ON_ROW = 1;
    public static final byte DFO_BEFORE_FIRST = 2;
    public static final byte DFO_AFTER_LAST = 3;
    public static final byte DFO_COMPLETED = 4;
    public static final byte DFO_ERROR = -1;

    /**
     * Three-valued predicate result, as returned by exists().
     */
    public static final byte DFP_FALSE = -1;
    public static final byte DFP_UNKNOWN = 0;
    public static final byte DFP_TRUE = 1;

    /**
     * A direction of 1 means forward and -1 means backward. The nodes test the literal values 1
     * and -1.
     */
    public static final byte FETCH_SUCCESS = 1, FETCH_BOF = 2, FETCH_EOF = 3, DIR_FORWARD = 1, DIR_BACKWARD = -1;


    // Each node must implement this method for the initializing dfx
    public abstract void dfxBegin(UlCursor c);

    // Each node must implement this method to cleanup its dfx
    public abstract void dfxEnd(UlCursor c);

    // Each node must implement this method to indicate that it is finished and is shutting down
    public abstract byte complete(UlCursor c);

    // Each node must implement this method to prepare
    public abstract byte prepare(UlCursor c, byte direction);

    // Each node must implement this method to fetch
    public abstract byte fetch(UlCursor c, byte direction);

    // Each node must implement this method to check the state
    public abstract byte getState(UlCursor c);

    // Each node must implement this method to restart itself
    public abstract byte restart(UlCursor c, byte direction);

    /**
     * A null opcode list is allowed and does nothing.
     */
    public static void dfxBegin(UlCursor c, Dfo[] opcodes) {
	if (opcodes != null) {
	    for (int i = 0; i < opcodes.length; ++i) {
		opcodes[i].dfxBegin(c);
	    }
	}
    }

    public static void dfxEnd(UlCursor c, Dfo[] opcodes) {
	if (opcodes != null) {
	    for (int i = 0; i < opcodes.length; ++i) {
		opcodes[i].dfxEnd(c);
	    }
	}
    }

    /**
     * The result is true only when prepare lands before the first row and one forward fetch
     * reaches a row. complete() runs only on that path.
     */
    public boolean evaluateSubquery(UlCursor cursor) {
	// direction 1 is forward
	byte prepValue = prepare(cursor, (byte) 1);
	boolean result = false;

	if (prepValue == DFO_BEFORE_FIRST) {
	    byte fetchValue = fetch(cursor, (byte) 1);
	    complete(cursor);

	    result = (fetchValue == DFO_ON_ROW);
	}
	return result;
    }

    protected static byte exists(Dfo node, UlCursor cursor) {
	return node.exists(cursor);
    }

    public byte exists(UlCursor cursor) {
	byte ret;

	// If prepare does not land before the first row, the result is DFP_UNKNOWN, and there is no
	// fetch and no complete().
	if (prepare(cursor, (byte) 1) == DFO_BEFORE_FIRST) {
	    if ((fetch(cursor, (byte) 1) == DFO_ON_ROW)) {
		ret = DFP_TRUE;
	    } else {
		ret = DFP_FALSE;
	    }
	    complete(cursor);
	} else {
	    ret = DFP_UNKNOWN;
	}

	return ret;
    }
}
