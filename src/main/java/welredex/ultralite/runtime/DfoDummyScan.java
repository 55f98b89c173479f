/*
 * Yields exactly one empty row. Its position is kept in a DfxDummyScan stored in the cursor's slot
 * _dfx_index, which dfxBegin creates as DFO_UNPREPARED. prepare and restart place it at one end
 * according to direction, and fetch moves onto the row or past it.
 */
package welredex.ultralite.runtime;

public class DfoDummyScan extends Dfo
{
    public DfoDummyScan(int dfx_index)
    {
	_dfx_index = (short)dfx_index;

    } // DfoDummyScan(int)


    public void dfxBegin(UlCursor cursor)
    {
	DfxDummyScan dfx = new DfxDummyScan();
	cursor.setDfx(_dfx_index, dfx);

	dfx._state = DFO_UNPREPARED;

    } // dfxBegin(UlCursor)


    public void dfxEnd(UlCursor cursor)
    {
	// NO-OP

    } // dfxEnd(UlCursor)


    public byte complete(UlCursor cursor)
    {
	DfxDummyScan dfx = getDfxDummyScan(cursor);

	dfx._state = DFO_COMPLETED;

	return DFO_COMPLETED;

    } // complete(UlCursor)


    public byte prepare(UlCursor cursor, byte direction)
    {
	DfxDummyScan dfx = getDfxDummyScan(cursor);

	// Any direction other than 1 is treated as backward.
	return dfx._state = (direction == 1) // forward
	  ? DFO_BEFORE_FIRST
	  : DFO_AFTER_LAST;

    } // prepare(UlCursor)


    public byte fetch(UlCursor cursor, byte direction)
    {
	byte new_state = DFO_ERROR; // until proven otherwise
	DfxDummyScan dfx = getDfxDummyScan(cursor);

	// Forward from a prepared scan: BEFORE_FIRST, then ON_ROW, then AFTER_LAST, which stays put.
	// Fetching away from the row holds the same end. UNPREPARED or COMPLETED gives DFO_ERROR.
	switch (dfx._state)
	{
	case DFO_ON_ROW:
	    // From the row, any direction other than 1 goes to before the first row.
	    new_state = (direction == 1)
	      ? DFO_AFTER_LAST
	      : DFO_BEFORE_FIRST;
	    break;
	case DFO_BEFORE_FIRST:
	    if (direction == 1)
		new_state = DFO_ON_ROW;
	    else
		new_state = DFO_BEFORE_FIRST;
	    break;
	case DFO_AFTER_LAST:
	    if (direction == -1)
		new_state = DFO_ON_ROW;
	    else
		new_state = DFO_AFTER_LAST;
	    break;
	default:
	    break;
	}

	return dfx._state = new_state;

    } // fetch(UlCursor)


    public byte getState(UlCursor cursor)
    {
	return getDfxDummyScan(cursor)._state;

    } // getState(UlCursor)


    public byte restart(UlCursor cursor, byte direction)
    {
	return prepare(cursor, direction);

    } // restart(UlCursor, byte)


    protected DfxDummyScan getDfxDummyScan(UlCursor cursor)
    {
	return (DfxDummyScan)cursor.getDfx(_dfx_index);

    } // getDfxDummyScan(UlCursor)


    protected short _dfx_index;

    static class DfxDummyScan extends Dfx
    {
	byte _state;

    } // class DfxDummyScan

} // class DfoDummyScan
