/*
 * Operator that opens a table use for a table and index and reports begin states, but never
 * produces rows: fetch always answers -1. Per-cursor state lives in a DfxRootInsertValues in the
 * cursor's slot _dfx_index, so dfxBegin must run first, since every other method casts that slot.
 * prepare and restart store the state they return so getState can repeat it, and complete always
 * answers 4.
 */
package welredex.ultralite.runtime;

public class DfoRootInsertValues extends Dfo
{

    public DfoRootInsertValues(int dfx_index, int table_no, int index_no)
    {
        _dfx_index = (short) dfx_index;
        _table_no = (short) table_no;
        _index_no = (short) index_no;
    }

    // Only holds the table use; the row state always stays at the value
    // returned by prepare() or restart().
    protected static class DfxRootInsertValues extends DfxTableUse
    {
        byte _state;    // row state returned by prepare() and restart()
    };

    public byte complete(UlCursor _c)
    {
        DfxRootInsertValues dfx = (DfxRootInsertValues)_c.getDfx(_dfx_index);
        dfx.completeTableUse(_c);
        return 4;
    }

    public void dfxBegin(UlCursor _c)
    {
        // The slot is filled before the table use is opened, so later calls on this cursor find
        // this object.
        DfxRootInsertValues dfx = new DfxRootInsertValues();
        _c.setDfx(_dfx_index, dfx);
        dfx.dfxBegin(_c, _table_no, _index_no);
    }
    public void dfxEnd(UlCursor _c)
    {
        DfxRootInsertValues dfx = (DfxRootInsertValues)_c.getDfx(_dfx_index);
        dfx.dfxEnd();
    }
    public byte fetch(UlCursor c, byte direction)
    {
        // Rows are never fetched from this operator.
        return -1;
    }
    public byte getState(UlCursor _c)
    {
        DfxRootInsertValues dfx = (DfxRootInsertValues)_c.getDfx(_dfx_index);
        return dfx._state;
    }
    public byte prepare(UlCursor _c, byte direction)
    {
        DfxRootInsertValues dfx = (DfxRootInsertValues)_c.getDfx(_dfx_index);
        // Forward gives 2, backward 3.
        byte st = (byte)dfx.dfxPrepare(direction);
        dfx._state = st;
        return st;
    }

    public byte restart(UlCursor _c, byte direction)
    {
        DfxRootInsertValues dfx = (DfxRootInsertValues)_c.getDfx(_dfx_index);
        byte st = (byte)dfx.restartTableUse(_c, direction);
        dfx._state = st;
        return st;
    }

    protected short _dfx_index;
    private short _table_no;
    private short _index_no;
}
