package welredex.ultralite.runtime;

/**
 * Index-range scan. With _no_columns > 0, only rows equal on that many leading key columns are
 * returned. A row failing check ends the scan in that direction instead of being skipped.
 */
public abstract class DfoIndexScan extends DfoTableScan {

    private int _no_columns;
    private boolean _is_reversed;

    public DfoIndexScan(int numDfxs,
                          int tableNumber,
                          int indexNumber,
                          int noColumns,
                          boolean isReversed) {

        super(numDfxs, tableNumber, indexNumber);
        _no_columns = noColumns;
        _is_reversed = isReversed;
    }

    // This check method is implemented by the inheriting class to test the
    // current row.
    //
    // The return value is a boolean:
    // true   Row matches.
    // false  Row does not match; the scan ends in this direction.
    protected abstract boolean check(UlCursor cursor, byte direction);

    // This start method is defined by inheriting classes to position the
    // scan for the given direction before the first fetch.
    // The function returns whether evaluation can continue.
    // true   Operation has succeeded.
    // false  Operation failed; the scan ends in this direction.
    protected abstract boolean start(UlCursor cursor, byte direction);

    public byte fetch(UlCursor cursor,
                        byte direction) {

        DfxTableScan dfx =
            (DfxTableScan) cursor.getDfx(_dfx_index);

        byte state;
        boolean opSuccessful = true;

        // start positions the scan once, on the first fetch. If it fails, no row is read and the
        // end state for the direction is returned.
        if (dfx._first_time) {
            dfx._first_time = false;
            opSuccessful = start(cursor, direction);
        }

        if (opSuccessful) {
            TableUse tableUse = dfx.getTableUse();

            if (_no_columns > 0) {
                // Only accept rows equal on the leading key columns.
                opSuccessful = tableUse.equalNext(direction, _no_columns);
            } else {
                // There were no search columns.
                opSuccessful = tableUse.next(direction);
            }
            if (opSuccessful) {
                // check row against program boolean
                opSuccessful = check(cursor, direction);
            }
        }

        if (opSuccessful) {
            state = Dfo.FETCH_SUCCESS;
        } else {
            // We want to return BOF or EOF depending on the direction.
            state = (direction == Dfo.DIR_FORWARD) ?
                Dfo.FETCH_EOF : Dfo.FETCH_BOF;
        }

        dfx._state = state;

        return state;
    }

    public byte prepare(UlCursor cursor, byte direction) {
        // A reversed index is scanned in the opposite direction.
        byte ourDirection;
        // A reversed index is positioned in the opposite physical direction. setPrepared still
        // receives the logical direction, so the returned BOF/EOF matches what the caller asked
        // for.
        if (!_is_reversed) {
            ourDirection = direction;
        } else {
            if (direction == Dfo.DIR_FORWARD) {
                ourDirection = Dfo.DIR_BACKWARD;
            } else {
                ourDirection = Dfo.DIR_FORWARD;
            }
        }
        DfxTableScan dfx = this.getDfxTableScan(cursor);
        dfx.dfxPrepare(ourDirection);
        return dfx.setPrepared(direction);
    }
}
