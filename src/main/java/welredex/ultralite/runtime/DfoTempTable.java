package welredex.ultralite.runtime;

/**
 * Copies all child rows into a temporary table on the first fetch, then scans that table in either
 * direction. Subclasses supply insert for the child's current row.
 */
public abstract class DfoTempTable extends DfoUnary
{

    protected abstract void insert(UlCursor _c);

    public DfoTempTable(int dfx_index, Dfo child, int table_no, int index_no)
    {
        super(child);
        _dfx_index = (short) dfx_index;
        _table_no = (short) table_no;
        _index_no = (short) index_no;

    }

    static class DfxTempTable extends DfxTableUse
    {
        byte _state;
        boolean _first_time;
    }

  public byte complete(UlCursor _c)
    {
    // The child is completed first, then the table is emptied so its rows do not outlast the
    // cursor.
    super.complete(_c);
    DfxTempTable dfx = (DfxTempTable)_c.getDfx(_dfx_index);
        // See if tu was allocated.
        if (dfx != null)
        {
            dfx.getTableUse().truncate();
            dfx.completeTableUse(_c);
        }
        return 4;
    }

    public void dfxBegin(UlCursor _c)
    {
        DfxTempTable dfx = new DfxTempTable();
        _c.setDfx(_dfx_index, dfx);
        dfx.dfxBegin(_c, _table_no, _index_no);
        // The table use is set up before the child; dfxEnd tears them down in the reverse order.
        _child.dfxBegin(_c);
    }

    public void dfxEnd(UlCursor _c)
    {
        _child.dfxEnd(_c);
        DfxTempTable dfx = (DfxTempTable)_c.getDfx(_dfx_index);
        dfx.dfxEnd();
    }

    public byte fetch(UlCursor _c, byte direction)
    {
        DfxTempTable dfx = (DfxTempTable)_c.getDfx(_dfx_index);
        byte st = dfx._state;
        TableUse tu = dfx.getTableUse();
        // If this is the first fetch, then populate the table.
        if (dfx._first_time)
        {
            dfx._first_time = false;
      // The child is always read forward to its end, whatever the fetch direction. Each row
      // answered with state 1 is inserted.
      while (_child.fetch(_c, (byte) 1) == 1)
            {
          insert(_c);
        }
            // Started only once the table is full, so the scan sees every inserted row.
            tu.start(direction);
        }
        if (tu.next(direction) == true)
            st = 1;
        else
            st = (byte)(direction == 1 ? 3 : 2);
        dfx._state = st;
        return st;
    }

    public byte getState(UlCursor _c)
    {
    DfxTempTable dfx = (DfxTempTable)_c.getDfx(_dfx_index);
        return dfx._state;
    }

    public byte prepare(UlCursor _c, byte direction)
    {
        // Table will get populated the first time we're asked to
        // get a row.  First time tells us to populate it, and every
        // other time then just tells to move to next/previous row.
        super.prepare(_c, (byte) 1);
        DfxTempTable dfx = (DfxTempTable)_c.getDfx(_dfx_index);
        int state = dfx.dfxPrepare(direction);
        dfx._state = (byte) state;
        dfx._first_time = true;
        return (byte) state;
    }

    public byte restart(UlCursor _c, byte direction)
    {
        // Child gets restarted and the table is emptied; the first call
        // to fetch(), if there is one, will repopulate the table or
        // return the corresponding boundary state.
        super.restart(_c, (byte) 1);
        DfxTempTable dfx = (DfxTempTable)_c.getDfx(_dfx_index);
        // Truncated rather than reset, so rows from the previous pass are not returned again after
        // repopulating.
        int state = dfx.restartTempTableUse(_c, direction);
        dfx._state = (byte) state;
        dfx._first_time = true;
        return (byte ) state;

    }

    protected short _dfx_index;   // index to _tu level array
    private short _table_no;
    private short _index_no;
}
