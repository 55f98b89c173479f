/*
 * Temporary table that maintains its own indexes. An insert is indexed, and an index failure also
 * drops the new map entry. Truncation frees and rebuilds an empty map and indexes. An update
 * deletes the old row, then reinserts it.
 */
package welredex.ultralite.runtime;

public abstract class TableTemp extends Table {
    public TableTemp(UlDatabase db, String name, UlDomain[] dom) {
        super(db, name, dom);
    }

    public void insertEpilogue(UlSqlStmt stmt,
                               int node_handle,
                               ExpandedRow row,
                               int prefix_size) {
        indexRow(stmt, node_handle, prefix_size, row);
        // indexRow has already removed any partial index entries, so only the map entry is left to
        // undo.
        if (stmt._asa_error < 0) {
            stmt.errorRecoveryStart();
            deleteRowFromMap(stmt, node_handle);
            stmt.errorRecoveryEnd();
        }
    }

    void truncate(UlSqlStmt stmt, int synchronize_version) {
        truncateTable(stmt, synchronize_version);
    }

    public int updateEpilogue(TableUse tu) {
        deleteRow(tu._stmt, tu._rowid, tu._row);
        tu._stmt._update_count--;
        return tu.insert();
    }
}
