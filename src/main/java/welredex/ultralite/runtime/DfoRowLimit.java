package welredex.ultralite.runtime;

/**
 * Passes through at most _row_limit rows of its child. The position is kept in _offset so the
 * window can be walked in either direction.
 */
public class DfoRowLimit extends DfoUnary
{
    public DfoRowLimit(int dfx_index, Dfo child, int row_limit)
    {
        super(child);
        _dfx_index = (short) dfx_index;
        // Narrowed to short, so a limit above 32767 wraps.
        _row_limit = (short) row_limit;
    }

    protected static class DfxRowLimit extends Dfx
    {
        byte _state;
        short _offset;
    }

    public byte fetch(UlCursor _c, byte direction)
    {
        DfxRowLimit dfx = (DfxRowLimit)_c.getDfx(_dfx_index);

        // Advance the offset up or down.
        short offset = (direction == 1 ? (short)1 : (short)-1);
        // With limit 3, forward fetches move the offset to 1, 2 and 3 for rows. The next fetch
        // gives 4, which is over the limit, so 3 is returned without asking the child.
        offset += dfx._offset;

        byte st = 0;

        // If we've already returned the max. number of rows (going
        // forward) or a negative number of rows (going backward),
        // the appropriate past-the-end/before-first state to return.
        if (offset > _row_limit)
            st = 3;
        else if (offset < 0)
            st = 2;
        else if (offset == _row_limit && direction == -1)
            st = super.getState(_c);
        else if (offset == 0 && direction == 1)
            st = super.getState(_c);
        else
        {
            // We're going to return a row, so go ahead and fetch (from the
            // child) in the appropriate direction.
            st = _child.fetch(_c, direction);
        }
        // The offset is saved even when no row is returned, so a fetch in the other direction
        // steps back onto the boundary.
        dfx._offset = offset;
        dfx._state = st;
        return st;
    }
    public byte complete(UlCursor _c)
    {
        DfxRowLimit dfx =
            (DfxRowLimit) _c.getDfx(_dfx_index);
        byte st = _child.complete(_c);
        dfx._state = st;
        return st;
    }
    public void dfxBegin(UlCursor _c)
    {
        DfxRowLimit dfx = new DfxRowLimit();
        _c.setDfx(_dfx_index, dfx);
        _child.dfxBegin(_c);
    }
    public byte getState(UlCursor _c)
    {
        DfxRowLimit dfx =
            (DfxRowLimit) _c.getDfx(_dfx_index);
        return dfx._state;
    }

    public byte prepare(UlCursor _c, byte direction)
    {
        // The child is always prepared forward, since backward positioning is done here by
        // fetching forward.
        byte st = super.prepare(_c, (byte) 1);
        DfxRowLimit dfx = (DfxRowLimit)_c.getDfx(_dfx_index);
        // Only when the child reports before-first (2) is the window set up; any other state is
        // stored and returned as is.
        if (st == 2)
        {
            // Going backward we need to prepare the query by positioning
            // on the last row, which is the (row_limit)th row from here.
            // Since we don't know if it exists without fetching it, we
            // have to fetch through it.
            dfx._offset = 0;
            if (direction == -1)
            {
                short i = (short) dfx._offset;
                while (i < _row_limit)
                {
                    st = _child.fetch(_c, (byte) 1);
                    if (st != 1)
                        break;
                    ++i;
                }
                // The offset ends one past the last row fetched. With limit 3 and 5 child rows, i
                // stops at 3 and the offset is 4, so the first backward fetch lands on offset 3.
                dfx._offset = (short)(i + 1);
            }

            // Whether the query starts with an active row or not is the
            // cursor's responsibility, so return the appropriate state.
            st = (direction == 1 ? (byte) 2 : (byte) 3);
        }
        dfx._state = st;
        return st;
    }
    public byte restart(UlCursor _c, byte direction)
    {
        // Same forward-only scheme as prepare.
        byte st = super.restart(_c, (byte) 1);
        DfxRowLimit dfx = (DfxRowLimit)_c.getDfx(_dfx_index);
        if (st == 2)
        {
            // Going backward we need to prepare the query by positioning
            // on the last row, which is the (row_limit)th row from here.
            // Since we don't know if it exists without fetching it, we
            // have to fetch through it.
            dfx._offset = 0;
            if (direction == -1)
            {
                short i = (short) dfx._offset;
                while (i < _row_limit)
                {
                    st = _child.fetch(_c, (byte) 1);
                    if (st != 1)
                        break;
                    ++i;
                }
                dfx._offset = (short)(i + 1);
            }

            // Whether the query starts with an active row or not is the
            // cursor's responsibility, so return the appropriate state.
            st = (direction == 1 ? (byte) 2 : (byte) 3);
        }
        dfx._state = st;
        return st;
    }

    protected short _dfx_index;   // index to _tu level array
    private short _row_limit;   // max number of rows in cursor

}
