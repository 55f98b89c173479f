/*
 * Holds one TableUse allocated from Support._memmgr for a cursor's operator, bound to the cursor's
 * parent statement. Prepare and both restarts answer the begin state, 2 forward and 3 backward;
 * restartTableUse resets the table use while restartTempTableUse truncates it.
 */
package welredex.ultralite.runtime;

class DfxTableUse extends Dfx
    implements Dfx.TableUser
{

    void dfxBegin(UlCursor _c, int table_no, int index_no)
    {
        _tu = Support._memmgr.allocTableUse();
        _tu._stmt = _c._parent;
        _tu.dfxBegin(table_no, index_no);

    }

    void dfxEnd()
    {
        _tu.fini();
    }

    byte dfxPrepare(byte direction)
    {
        _tu.dfxPrepare(direction);

    byte st = getDirBegState(direction);
        return st;

    }

    public byte completeTableUse(UlCursor _c)
    {
        return 4;
    }

    public byte restartTableUse(UlCursor _c, byte direction)
    {
        _tu.reset();

    return getDirBegState(direction);
    }

    public byte restartTempTableUse(UlCursor _c, byte direction)
    {
        // Empty the temporary table.
        _tu.truncate();

        return getDirBegState(direction);
    }

    public TableUse getTableUse()
    {
        return _tu;
    }

    private TableUse _tu;
}
