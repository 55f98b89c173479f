/*
 * Base for tables whose insert and update epilogues report changes to the owning connection
 * instead of maintaining indexes here. An insert is recorded, then every cursor over the table is
 * flagged modified. Truncation does nothing.
 */
package welredex.ultralite.runtime;

public abstract class TablePrimary extends Table {
    public TablePrimary(UlDatabase db, String name, UlDomain[] dom) {
        super(db, name, dom);
    }

    public void insertEpilogue(UlSqlStmt stmt,
                               int node_handle,
                               ExpandedRow row,
                               int prefix_size) {

        // Record the insert (operation 1) with the connection
        stmt._connection.recordOperation(1, this, node_handle);
        setModified(stmt, node_handle);
    }

    /**
     * Leaves the map, indexes and rows untouched.
     */
    void truncate(UlSqlStmt stmt, int synchronize_version) {
    }

    /**
     * Returns whatever handle tu.insert yields; nothing is recorded when it matches the old row
     * id.
     */
    public int updateEpilogue(TableUse tu) {
        int old_handle = tu._rowid;
        int row_handle;

        row_handle = tu.insert(old_handle);
        // Record the update (operation 2) when the row moved
        if (row_handle != old_handle)
            tu._stmt._connection.recordOperation(2, this, old_handle);
        return row_handle;
    }
}
