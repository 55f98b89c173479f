/*
 * Extends the temp-table operator with an optional array of warp operators that are begun,
 * prepared, fetched and completed alongside the key set. Their returned states are ignored, and a
 * null array skips them.
 */
package welredex.ultralite.runtime;

public abstract class DfoKeySet extends DfoTempTable {

    private DfoWarp[] _warp_table; 


    public DfoKeySet(int numDfxs, Dfo source, int tableNumber,
                       int indexNumber, DfoWarp[] warpTable) {

        super(numDfxs, source, tableNumber, indexNumber);

        _warp_table = warpTable;

    }

    /**
     * Warps are completed before the temp table, and only the temp table's result is returned.
     */
    public byte complete(UlCursor cursor) {
        if (_warp_table != null) {
            for (int i=0; i<_warp_table.length; i++) {
                DfoWarp warp = _warp_table[i];
                warp.complete(cursor);
            }
        }
        return super.complete(cursor);
    }


    public void dfxBegin(UlCursor cursor) {
        super.dfxBegin(cursor);

        if (_warp_table != null) {
            for (int i=0; i<_warp_table.length; i++) {
                _warp_table[i].dfxBegin(cursor);
            }
        }
    }

    /**
     * Warps end before the temp table, the reverse of the order used in dfxBegin.
     */
    public void dfxEnd(UlCursor cursor) {

        if (_warp_table != null) {
            for (int i=0; i<_warp_table.length; i++) {
                _warp_table[i].dfxEnd(cursor);
            }
        }

        super.dfxEnd(cursor);
    }

    public byte fetch(UlCursor cursor, byte direction) {
        byte state = super.fetch(cursor, direction);

        // Warps move only when the key set yielded a row; on EOF or BOF they stay put.
        if (state == Dfo.FETCH_SUCCESS && _warp_table != null) {
            for (int i=0; i<_warp_table.length; i++) {
                // Fetch forward on each warp table for the current row.
                _warp_table[i].fetch(cursor, Dfo.DIR_FORWARD);
            }
        }
        return state;
    }

    public byte prepare(UlCursor cursor, byte direction) {

        byte state = super.prepare(cursor, direction);
        byte correctState = (direction == Dfo.DIR_FORWARD) ?
              Dfo.FETCH_BOF : Dfo.FETCH_EOF;
        // Warps are always prepared forward, and only when the key set reached its start state:
        // BOF going forward, EOF going backward.
        if (state == correctState &&
            _warp_table != null) {
            for (int i=0; i<_warp_table.length; i++) {
                _warp_table[i].prepare(cursor, Dfo.DIR_FORWARD);
            }
        }
        return state;
    }

}
