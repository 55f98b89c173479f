package welredex.ultralite.runtime;

/**
 * Owns the lifecycle of the cursor's Dfx array. prepare creates it and begins every node; complete
 * ends them all.
 */
public class DfoMother extends DfoUnary {

    private short _dfx_count; // count of Dfx's

    // dfx sub-query 
    private Dfo[] _sub_queries;

    public DfoMother(Dfo child, int dfxCount,
                     Dfo[] subQueries) {

	super(child);

	_dfx_count = (short) dfxCount;

        _sub_queries = subQueries;
    }

    public void update(UlCursor cursor) {
	// do nothing
    }

    public byte fetch(UlCursor cursor, byte direction) {
	return _child.fetch(cursor, direction);
    }

    // For Mother, we create the array of Dfx's on the cursor and then
    // begin the sub-queries and the child.
    public void dfxBegin(UlCursor cursor) {

        Dfx [] dfx_array = null;

        // A count of 0 stores null rather than an empty array.
        if (_dfx_count != 0) {
            dfx_array = new Dfx[_dfx_count];
        }
        // The array must be installed before the sub-queries and the child begin, because their
        // dfxBegin stores entries into it.
        cursor.setDfx(dfx_array);
        if (_sub_queries != null)
            for (int i=0; i<_sub_queries.length; i++) {
                _sub_queries[i].dfxBegin(cursor);
            }

	_child.dfxBegin(cursor);
    }

    public void dfxEnd(UlCursor cursor) {
	_child.dfxEnd(cursor);

        if (_sub_queries != null)
            for (int i=0; i<_sub_queries.length; i++) {
                _sub_queries[i].dfxEnd(cursor);
            }

        cursor.setMotherDfo(null);
    }

    // The prepare and complete methods of Mother manage the creation and
    // destruction of Dfx's:
    // prepare (cursor) registers this Mother on the cursor and calls all
    //                  the dfxBegin() code.
    // complete(cursor) completes the child and then calls all of the
    //                  dfxEnd() code.
    public byte complete(UlCursor cursor) {
	byte returnVal = _child.complete(cursor);

        // Runs after the child's complete, since complete methods such as DfoJoin's still write
        // into their Dfx.
        dfxEnd(cursor);

        cursor._current_posn = 0;

	return returnVal;
    }

    public byte prepare(UlCursor cursor, byte directionHint) {
	// A repeated prepare registers again and replaces the whole Dfx array through dfxBegin.
	cursor.setMotherDfo(this);
        cursor._current_posn = 0;

        // This is where we create a block of Dfx's.
        dfxBegin(cursor);
	return super.prepare(cursor, directionHint);
    }
}
