/*
 * Scans a table through a per-cursor DfxTableScan stored at slot _dfx_index. prepare and restart
 * arm _first_time, so the next fetch calls TableUse.start once before its first TableUse.next, and
 * later fetches only call next. Each fetch maps next's result to state 1 for a row, or to 3
 * forward and 2 backward at the end, and caches it for getState.
 */
package welredex.ultralite.runtime;

public class DfoTableScan extends Dfo
{
    public DfoTableScan(int dfx_index, int table_no, int index_no)
    {
        _dfx_index = (short) dfx_index;
        _table_no = (short) table_no;
        _index_no = (short) index_no;
    }

    static class DfxTableScan extends DfxTableUse
    {
        byte _state;
        /**
         * Resets the scan for a new pass; direction -1 stores and returns 3.
         */
        byte setPrepared(byte direction)
        {
            _first_time = true;
            byte st =
                (byte)(direction == 1 ? 2 : 3);
            _state = st;
            return st;
        }
        boolean _first_time;
    }

    public byte complete(UlCursor _c)
    {
        DfxTableScan dfx = (DfxTableScan)_c.getDfx(_dfx_index);
        return dfx.completeTableUse(_c);
    }
    public void dfxBegin(UlCursor _c)
    {
        DfxTableScan dfx = new DfxTableScan();
        _c.setDfx(_dfx_index, dfx);
        dfx.dfxBegin(_c, _table_no, _index_no);
    }
    public void dfxEnd(UlCursor _c)
    {
        DfxTableScan dfx = (DfxTableScan)_c.getDfx(_dfx_index);
        dfx.dfxEnd();
    }
    public byte fetch(UlCursor _c, byte direction)
    {
        DfxTableScan dfx = (DfxTableScan)_c.getDfx(_dfx_index);

        byte st = dfx._state;

        // Make sure tu is started by calling start() on the first call
        // to fetch().
        TableUse tu = dfx.getTableUse();
        // Without this, next would run on a table use that was never started in the requested
        // direction after prepare or restart.
        if (dfx._first_time)
        {
            dfx._first_time = false;
            tu.start(direction);
        }

        // This is what we really came to do.  If next() returns false,
        // we've moved past the first or last row of the table, depending
        // on the direction we were trying to go.
        boolean have_row = tu.next(direction);
        st = Dfx.getRowState(have_row, direction);
        dfx._state = st;
        return st;
    }

    protected DfxTableScan getDfxTableScan(UlCursor _c)
    {
        return (DfxTableScan)_c.getDfx(_dfx_index);
    }

    protected TableUse getTableUse(UlCursor _c)
    {
        return getDfxTableScan(_c).getTableUse();
    }

    public byte getState(UlCursor _c)
    {
        return getDfxTableScan(_c)._state;
    }
    public byte prepare(UlCursor _c, byte direction)
    {
        DfxTableScan dfx_table_scan = getDfxTableScan(_c);
        dfx_table_scan.setPrepared(direction);
        return (byte)dfx_table_scan.dfxPrepare(direction);
    }
    public byte restart(UlCursor _c, byte direction)
    {
        DfxTableScan dfx_table_scan = getDfxTableScan(_c);
        // This call and setPrepared give the same begin state; the value from setPrepared is
        // returned.
        dfx_table_scan.restartTableUse(_c, direction);
        return dfx_table_scan.setPrepared(direction);
    }

    protected short _dfx_index;
    protected short _table_no;
    protected short _index_no;
}
