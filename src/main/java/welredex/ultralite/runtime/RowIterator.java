/*
 * Holds cursor state for one row, shared by subclasses that walk rows, and loads a row's column
 * data on demand. set binds a statement and copies its database's state. rowRemove either deletes
 * the row from its indexes and map, returning false, or hands it to the subclass's setRowState and
 * returns true.
 */
package welredex.ultralite.runtime;

abstract class RowIterator {
    UlSqlStmt _stmt;
    int _database_state;
    int _operation;
    Table _table;
    int _row_id;
    int _row_handle;
    ExpandedRow _row;
    boolean _check_min;
    Table _min_modified_table;
    Object _data;
    protected boolean _have_row;

    RowIterator()
    {
	_data = null;
    }

    RowIterator(UlSqlStmt stmt,
		Object data) 
    {
	set(stmt);
	_data = data;
    }

    public void set(UlSqlStmt stmt)
    {
	_stmt = stmt;
	_database_state = _stmt._connection._database._state;
	_check_min = false;
	_min_modified_table = null;
    }

    boolean rowDeleted()
    {
	return _table.rowCanBeDeleted(null, _row_id);
    }

    boolean rowRemove()
    {
	if (rowDeleted()) {
	    if (fetchRow()) {
		_table.deleteRowFromIndexes(_stmt, _row_id, _row);
		_table.deleteRowFromMap(_stmt, _row_id, false);
	    }	
	} else {
	    setRowState(15, 9);
	    return true;
	}
	return false;
    }

    boolean fetchRow()
    {
	boolean found = true;
	// _have_row is set before the fetch, so a failed fetch is not retried until _have_row is
	// cleared.
	if (!_have_row) {
	    _have_row = true;
	    found = fetchRowFromSource();
	}
	return found;
    }

    abstract void setRowState(int end_state, int operation);

    abstract void setRowStateRowid(int end_state, int operation, int row_id);

    boolean fetchRowFromSource() 
    {
	boolean retr_stat;
	UlSqlStmt stmt = _stmt;
	PermMemMgr perm_mem_mgr = stmt.persistentMemMgr();
	StoredRow stored_row = perm_mem_mgr.storedRowReadLock(stmt, _row_handle);
	_row.retrieve(stored_row, _table._max_how_many, stmt);
	// The read lock is released before the error check, so it is dropped whether or not retrieve
	// succeeded. A fetch counts as successful when _asa_error is not negative.
	perm_mem_mgr.storedRowReadUnlock(stmt, stored_row, _row_handle);
	retr_stat = (stmt._asa_error >= 0);
	return retr_stat;
    }
}
