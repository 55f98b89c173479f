/*
 * Abstract scan over a fixed count of rows numbered 1 to _row_count, whose contents a subclass
 * copies into the cursor through copyRow. prepare parks the position just outside the range, at 0
 * going forward or _row_count + 1 going backward. Each fetch then steps one row and either copies
 * it or reports the boundary state. State and position live in a per-cursor object at slot
 * _dfx_index, created by dfxBegin.
 */
package welredex.ultralite.runtime;

public abstract class DfoScanInMemoryTable extends Dfo
{

    public DfoScanInMemoryTable(int dfx_index, int row_count)
    {
        _dfx_index = (short) dfx_index;
        _row_count = (short) row_count;
    }

    protected static class DfxScanInMemoryTable extends Dfx
    {
        byte _state;
        short _current;

    };

    public byte complete(UlCursor _c)
    {
        DfxScanInMemoryTable dfx = (DfxScanInMemoryTable)_c.getDfx(_dfx_index);
        dfx._state = 4;
        return 4;
    }

    public void dfxBegin(UlCursor _c)
    {
        DfxScanInMemoryTable dfx = new DfxScanInMemoryTable();
        _c.setDfx(_dfx_index, dfx);
        dfx._current = 0;
    }
    public void dfxEnd(UlCursor c)
    {
    }
    public byte fetch(UlCursor _c, byte direction)
    {
        DfxScanInMemoryTable dfx = (DfxScanInMemoryTable)_c.getDfx(_dfx_index);
        byte st = dfx._state;
        short current = (short) dfx._current;

        // Move to next row.
        if (direction == 1)
            ++current;
        else
            --current;

        // Check if outside range.
        if (current < 1 || current > _row_count)
            st = (byte)(direction == 1 ? 3 : 2);
        else
        {
            // Only reached with a row number between 1 and _row_count.
            copyRow(_c, current);
            st = 1;
        }

        dfx._current = current;
        dfx._state = st;
        return st;
    }
    public byte getState(UlCursor _c)
    {
        DfxScanInMemoryTable dfx = (DfxScanInMemoryTable)_c.getDfx(_dfx_index);
        return dfx._state;
    }
    public byte prepare(UlCursor _c, byte direction)
    {
        DfxScanInMemoryTable dfx = (DfxScanInMemoryTable)_c.getDfx(_dfx_index);
        int state;
        int current = 0;
        if (direction == -1)
        {
            state = 3;
            // With _row_count 3, current starts at 4, so the first backward fetch lands on row 3.
            current = _row_count + 1;
        }
        else
            state = 2;
        dfx._state = (byte) state;
        dfx._current = (short) current;
        return (byte) state;
    }
    public byte restart(UlCursor _c, byte direction)
    {
        // Restarting resets to the same position prepare would set.
        return prepare(_c, direction);
    }

    protected abstract void copyRow(UlCursor _c, short rownum);

    private short _dfx_index;
    protected short _row_count;
}
