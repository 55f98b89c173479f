/*
 * Abstract operator that owns a table use in a per-cursor DfxWarp at slot _dfx_index, opened by
 * dfxBegin and closed by dfxEnd. prepare and restart store the begin state they return, 2 forward
 * or 3 backward, so getState can answer it later; complete answers 4 without changing that stored
 * state.
 */
package welredex.ultralite.runtime;

public abstract class DfoWarp extends Dfo
{

    public DfoWarp(int dfx_index, int table_no, int index_no)
    {
        _dfx_index = (short) dfx_index;
        _table_no = (short) table_no;
        _index_no = (short) index_no;
    }


    private static class DfxWarp extends DfxTableUse
    {
        byte _state;
    }

    public byte complete(UlCursor _c)
    {
        DfxWarp dfx = (DfxWarp)_c.getDfx(_dfx_index);
        return dfx.completeTableUse(_c);
    }
    public void dfxBegin(UlCursor _c)
    {
        DfxWarp dfx = new DfxWarp();
        _c.setDfx(_dfx_index, dfx);
        dfx.dfxBegin(_c, _table_no, _index_no);
    }
    public void dfxEnd(UlCursor _c)
    {
        DfxWarp dfx = (DfxWarp)_c.getDfx(_dfx_index);
        dfx.dfxEnd();
    }
    public byte getState(UlCursor _c)
    {
        DfxWarp dfx = (DfxWarp)_c.getDfx(_dfx_index);
        // Only getState handles an empty slot, answering 0; the other methods dereference the slot
        // directly.
        if (dfx == null)
            return 0;
        return dfx._state;
    }
    public byte prepare(UlCursor _c, byte direction)
    {
        DfxWarp dfx = (DfxWarp)_c.getDfx(_dfx_index);
        int st = dfx.dfxPrepare(direction);
        dfx._state = (byte) st;
        return (byte) st;
    }

    public byte restart(UlCursor _c, byte direction)
    {
        DfxWarp dfx = (DfxWarp)_c.getDfx(_dfx_index);
        byte st = (byte)dfx.restartTableUse(_c, direction);
        dfx._state = st;
        return st;
    }

    private short _dfx_index;   // index to _tu level array
    private short _table_no;
    private short _index_no;
}
