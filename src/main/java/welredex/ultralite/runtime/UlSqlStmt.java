package welredex.ultralite.runtime;

import java.sql.SQLException;

public class UlSqlStmt extends UlSyncStmt {
    public UlConnection			_connection;
    public UlSqlda			_sqlda_in = null;
    public UlDomain[]			_domains_in;
    protected int			_update_count;
    public UlCursor			_result_set;
    protected UlSqlStmt			_next;

    protected Object			_object;


    protected String[]			_result_names;


    private boolean			_memory_error = false;

    /***************************************************************************************/
    /*                                   Synchronization                                   */
    /***************************************************************************************/

    /** However many database threads there are, there is only one synchronization
     * lock for the whole JVM instance.
     */
    private static Object		_thread_lock = new Object();

    /** Return the object to be used for synchronization.
     */
    public static Object getSynchLock() {return _thread_lock;}

    public UlSqlStmt(UlConnection connection) {
	this();
	setConnection(connection);
    }

    public UlSqlStmt() {
	_result_set = null;
	_update_count = 0;
    }

    public void finalize() throws Throwable {
	synchronized(_thread_lock) {
	    UlSqlStmt	stmt = this;
	    stmt._connection._database.stmtUnRegister(stmt);
	    stmt._sqlda_in = UlSqlda.free(stmt._sqlda_in);
	    stmt._connection = null;
	    stmt._domains_in = null;

	    super.finalize();
	}
    }

    /***************************************************************************************/
    /*                              Utilities/Support Functions                            */
    /***************************************************************************************/

    /** Determine whether the parameter row is in conflict with the download-only table.
     *  @param table Which table the row is in.
     *  @param row_id Index into the table for the row. */
    public boolean checkDownloadOnlyConflict(Table table, int row_id) {
	ExpandedRow	row;
	boolean		result;

	row = table.allocExpandedRow(this);
	table.rowRetrieve(this, row_id, row);

	// Connection 14 never conflicts. Connection 15 conflicts unless the state is 0, 9, 10 or 11,
	// and any other connection always conflicts.
	if (row._connection_id == 14) {
	    result = false;
	} else if (row._connection_id == 15) {
	    if (row._state == 0 ||
		row._state == 9 ||
		row._state == 10  ||
		row._state == 11    )
	    {
		result = false;
	    } else {
		result = true;
	    }
	} else {
	    result = true;
	}
	return result;
    }

    /** Checks a row of the transaction before commit; sets an error and stops the
     * iteration when the row is in conflict.
     */
    final boolean checkRow(TransactionPageIterator ai) {
	Table			table = ai._table;
	ExpandedRow		row = ai._row;
	boolean			connection_space = (row._connection_id == _connection.connectionNumber());
		
	switch (row._state) { 
	    
	case 0:
	case 2:
	    break;
	    
	case 1:
	    if (!ai.fetchRow()) { return false; } 
		// A state-1 row without references fails the check with -194 and stops the iteration.
		if (!table.rowHasReferences(this, row, 4)) {
		    setError(-194); 
		    return false;
		}
	    break;

	default:  // check for referenced rows
	    if (ai._operation == 3) {
		if (!ai.fetchRow()) { return false; } 
		    // check if the row is referenced by a foreign key
		if (table.rowIsReferenced(this, row, ai, 0)) {
		    UlIndex 			index;
		    UlIndex.CompareCtl 		pc;
		    boolean 			found = false;
		    MemMgr      		pmem;

		    index = table._index[0];
		    pmem = Support._memmgr;
		    pc = pmem.allocCompareCtl(this, row);
		    index.search(pc, this); 
		    found = ((pc._flags & 1) != 0);
		    pmem.freeCompareCtl(pc);
		    if (!found) {
			setError(-198);
			return false;
		    }
		}
	    }
	    break;
	}
	return true;
    }

    /**
     * This method closes the statement. The related cursor is closed and the
     * statement is unregistered from its database.
     */ 
    public void closeStatement() {
	synchronized(_thread_lock) {
	    // This call needs _connection, so it must run before the connection is cleared below.
	    getDatabase().hvBlobCompleteStatement(this);
		
	    /*
	     * Clean up related cursor.
	     */
	    if (_result_set != null) {
		_result_set.closeCursor();
	    }

	    /*
	     * Unregister from the database.
	     */
	    UlSqlStmt	stmt = this;
	    stmt._connection._database.stmtUnRegister(stmt);

	    stmt._sqlda_in = UlSqlda.free(stmt._sqlda_in);
	    stmt._connection = null;
	    stmt._domains_in = null;
	}
    }

    /**
     * This function releases all the resources allocated by the Statement.
     */ 
    public void cleanup() {	
	if (_result_set != null) {
	    _result_set.closeCursor();
	}
	if (_sqlda_in != null) {
	    _sqlda_in = UlSqlda.free(_sqlda_in);
	}
	_domains_in = null;
	_connection = null;
    }

    protected void commit() {
	commit(0); 
    }

    public void commit(int type) { 	 
	synchronized(_thread_lock) {
	    switch (type) {
		case 0: 
		    // fall through
		case 1: 
		    UlSqlStmt 			stmt = this;
		    {
			_check_rows.iterate(stmt, 0);
			
			// Rows are applied only if checkRow set no error. While the storage state is 3,
			// setError turns any negative error into fatal error -301.
			if (stmt._asa_error >= 0) {
			    UlDatabase		database = stmt._connection._database;

			    database.setStorageState(stmt, 3, stmt._connection.connectionNumber());

			    // The storage state returns to 2 only when commitRow ran with no fatal error.
			    if (!stmt._fatal_error) {
				_commit_rows.iterate(stmt, 2);
				database.setStorageState(stmt, 2);
			    }
			}
		    }
		    break;

		default: 
		    break;
	    }
	}
    }

    /** Moves a committed row to its final state or removes it.
     */
    final boolean commitRow(RowIterator ai) {
	boolean 	free_blob = false;
	int		newstate;

	// Rows without a row handle are skipped and report no blob to free.
	if (ai._row_handle != 0) {
	    newstate = ai._row._state;
	    switch (newstate) {

	    case 1:
		// fall through
	    case 3:
		// fall through
	    case 8:
		// fall through
	    case 10:
		// fall through
	    case 12:
		ai.setRowState(15, newstate); 
		free_blob = true;
		break;

	    case 6:
		// fall through
	    case 7:
		// fall through
	    case 9:
		// With delayed removal the row is parked as state 9 under connection 15. delayedRemoveRow
		// removes exactly that combination later.
		if (!_connection._database._delay_remove) {
		    free_blob = ai.rowRemove(); 
		} else {
		    ai.setRowState(15, 9); 
		}
		break;
		 
	    case 11:
		ai.setRowState(15, 10); 
		free_blob = true;
		break;
	    } // switch
	} // if handle 
	return free_blob;
    }

    /** Row processor for counting the rows to be uploaded, optionally filtered by a predicate
     *  and stopped at a threshold. */
    final boolean countUploadRow(MapIterator ai) {
	UlSqlStmt		stmt = this;
	UlDatabase		database = stmt._connection._database;
	IterDataCountSync	data = (IterDataCountSync) ai._data;
	int			state = ai._row._state;

	if (data.stop_iter) {
	    return false;
	}
	if (data.check_predicates) {
	    ai.fetchRow();
	    // A row that fails the predicate ends the whole pass rather than being skipped.
	    if (!database.checkPredicate(stmt, data.table_no, ai._row, data.mask)) {
		data.stop_iter = true;
		return false;
	    }
	}
	switch(state) {
	case 0:
	case 1:
	case 2:
	case 3:
	case 5:
	case 8:
	case 10:
	case 11:
	case 12:
	    data.count++;
	    break;
	case 6:
	case 7:
	case 9:
	    // silently continue
	    break;
	// An unexpected state ends the pass without counting.
	default:
	    data.stop_iter = true;
	    return false;
	}
	// A threshold of 0 means no limit. For example, with threshold 10 the pass stops once the
	// count reaches 10.
	if (data.threshold != 0L   &&   data.count >= data.threshold) {
	    data.stop_iter = true;
	    return false;
	}
	return true;
    }

      /** Row processor for counting rows whose state is below 3. */
    final boolean countRow(MapIterator ai) {
	boolean		result = false;
	int		state = ai._row._state;

	if (state < 3) {		
	    ((UlInteger) ai._data).add(1L);
	    result = true;
	}
	return result;
    }
      
    /** Removes a row whose removal was delayed, if no connection owns it.
     */
    final boolean delayedRemoveRow(RowIterator ai) {
    	boolean 	result = true;
    	ExpandedRow	row = ai._row;

        switch (row._state) {

        case 9:
            if (row._connection_id == 15) {  
                result = ai.rowRemove();
            }
            break;
        }
    	return result;
    }

    /**
     * This method creates SQLDA with the specified number of elements, the referenced array must be the same length.
     */ 
    public void createInputSqlda(UlDomain[] d) {
	synchronized(_thread_lock) {
	    _domains_in = d;
	    UlSqlda sqlda = null;

	    if(d != null) {
		// The sqlda is sized to the domain array; a null array leaves no input sqlda.
		sqlda = Support._memmgr.allocUlSqlda(d.length);
		sqlda.initialize(d);
	    }

	    _sqlda_in = sqlda;
	}
    }

    /**
     * Assigns a cursor to this statement. Any previous cursor is not closed.
     */ 
    void cursorRegister(UlCursor curs) {
	// The previous cursor stays open; setCursor closes it instead.
	_result_set = curs;
	curs._parent = this;
    }

    /**
     * Detaches the current cursor from this statement.
     */
    void cursorUnRegister() {
	UlCursor curs = _result_set;

	if (curs != null) {
	    curs._parent = null;
	    _result_set = null;
	}
    }

    /** SQL Execution: DELETE statement. */
    boolean deleteRow(RowIterator ai) {
	int		operation = ai._operation;

	// Rows of operation 1 are left for insertRow, which handles only that operation.
	if (operation == 1)
	    return true;
	
	ExpandedRow	row = ai._row;
	byte 		connection_id = _connection.connectionNumber();
	int		new_state = row._state;
	boolean		online = _connection.getStopSynchronization();

	// The new state depends on stop-synchronization: states 0, 1 and 2 become 9, 10/11 and 12 when
	// it is on, and 3, 6/7 and 8 when it is off. Any other state is written back unchanged under
	// this connection's id.
	switch (new_state) {
   
	case 0:
	    new_state = online ? 9 : 3;
	    break;
   
	case 1:
		if (row._connection_id == 15) {	    
		    new_state = online ? 10 : 6;
		} else if (row._connection_id == connection_id) {	    
		    new_state = online ? 11 : 7;		    
		} else {
		    // row belongs to another connection
		    setError(-210);
		    // A row of another connection sets error -210 but returns true, so the pass goes on.
		    return true;	    
		}
	    break;
	    
	case 2:
	    new_state = online ? 12 : 8;
	    break;

	}
	
	ai.setRowState(connection_id, new_state);

	return true;
    }

    /** SQL Execution: DELETE statement. Special mode for deleting referenced foreign table rows. */
    boolean deleteForeignRow(RowIterator ai) {
	ExpandedRow	row = ai._row;
	byte 		connection_id = _connection.connectionNumber();
  
	switch (row._state) {
	    
	case 0:
	    ai.fetchRow();
	    tableUseDelete(ai._table, ai._row_id, row);
	    break;
	    
	case 1:
	    if (row._connection_id == 15) {
		ai.fetchRow();
		tableUseDelete(ai._table, ai._row_id, row);
	    } else if (row._connection_id == connection_id) {
		ai.fetchRow();
		tableUseDelete(ai._table, ai._row_id, row);
	    } else {
		// row belongs to another connection
		setError(-210);
		return true;
	    }
	    break;
	    
	case 2:
	    ai.fetchRow();
	    tableUseDelete(ai._table, ai._row_id, row);
	    break;

	default:
	    break;
	}
	return true;
    }

    /**
     * SQL Execution: DELETE statement. Special processing, no checks for referenced rows.
     */
    boolean deleteQuickRow(RowIterator ai) {
	((UlInteger) ai._data).add(1L);
	_connection.recordOperation(3,  ai._table,  ai._row_id); 
	_update_count++;
	return true;
    }

    public static UlSqlStmt dummyStmtAlloc(UlConnection connection) {
	return new UlSqlStmt(connection);
    }

    public void dummyStmtFree() {
	synchronized(_thread_lock) {
	    _connection._database.stmtUnRegister(this);
	}
    }
    
    /** Performs the fetch and returns the found status of the cursor.
     */
    public boolean executeQueryFetch(UlCursor cursor, boolean first_time, int which_one) {
	synchronized(_thread_lock) {
	    fetch(cursor, first_time, which_one);
	    return cursor._found;
	}
    }

    public void fetch(UlCursor cursor, boolean first_time, int which_one) {}

    /** Moves the cursor by which_one rows (negative values move backwards).
     *  Sets error 100 and returns false when no row is found.
     */
    protected boolean fetch(Dfo dfo, UlCursor cursor, boolean first, int which_one) {
	int	current_posn = cursor._current_posn;
	byte	current_dir = cursor._current_dir;
	int	direction = 1;
	boolean	unknown_posn = (cursor._flags & 0x10) != 0;
	boolean	found;

	// A zero request becomes a single step only when flag 2 is set on a continuing fetch; flag 2
	// is cleared at the end of every fetch, so this happens once.
	if (which_one == 0) {
	    if ((cursor._flags & 2) != 0 && !first) {
		which_one = 1;
	    }
	} else if (which_one < 0) {
	    direction = -1;
	    which_one = -which_one;
	}

	if (first) {
	    boolean same_direction = (current_dir == direction);

	    // When continuing in the same direction from a known position, pick the shortest move.
	    // With current_posn 5: which_one 7 moves 2 further on; which_one 4 reverses and steps back
	    // 1, since 4 > 5 - 4; which_one 2 restarts from the edge, since 2 is not > 3.
	    if (current_posn > 0 && same_direction && !unknown_posn) {
		// continue relative to the known position where possible
		if (which_one >= current_posn) {
		    first = false;
		    which_one -= current_posn;
		} else if (which_one > current_posn - which_one) {
		    // Reversing here changes only the local direction; current_dir keeps its earlier
		    // value.
		    direction = (direction == 1) ? -1 : 1;
		    which_one = current_posn - which_one;
		    first = false;
		} else {
		    current_posn = 0;
		}
	    } else {
		current_posn = 0;
		if (unknown_posn) {
		    cursor._flags &= ~0x10;
		}
		if (!same_direction) {
		    current_dir = (byte) direction;
		}
	    }
	}

	if (first) {
	    found = (which_one != 0);
	} else {
	    // A zero-step continuing fetch reports the current row, which counts as found only if the
	    // previous fetch did not set flag 1.
	    found = (which_one == 0) ? (cursor._flags & 1) == 0 : true;
	}

	if (found) {
	    byte state = dfo.getState(cursor);

	    if (first) {
		state = dfo.restart(cursor, (byte) direction);
	    }
	    // Dfo state 2 allows no move backward and state 3 no move forward; in those cases the
	    // fetch fails without calling dfo.fetch.
	    if ((state != 2 || direction != -1) && (state != 3 || direction != 1)) {
		for(;;) { 
		    if (which_one == 0) {
			found = true;
			break;
		    }
		    byte result = dfo.fetch(cursor, (byte) direction); 
		    // The position also advances on the failing step, so after a miss it points one step
		    // past the last row found.
		    current_posn += direction;
		    if (result != 1) {
			found = false;
			break;
		    }
		    which_one--;
		}
	    } else {
		// already at the edge in the requested direction
		found = false;
	    }
	}
    
	if (found) {
	    cursor._flags &= ~1;
	}
 	else {
	    // Error 100 plus flag 1 record the miss, and a later zero-step fetch reads flag 1 to
	    // decide whether it is found.
	    setError(100);
	    cursor._flags |= 1;
	}
	cursor._current_posn = current_posn;
	cursor._current_dir = current_dir;

	cursor._flags &= ~2;
	cursor._found = found;

	return found;
    }

    /** Returns the slot number of the column corresponding
	to 'name', -1 if none  */
    public int findColumnIndex(String name) {
	synchronized(_thread_lock) {
	    for (int i=0; i<_result_names.length; i++) {
		if (name.compareTo(_result_names[i])==0) {
		    // Column indexes are 1-based. A null name, or _result_names being null, throws instead
		    // of returning -1.
		    return i+1;
		}
	    }
	}
	return -1;
    }

    /**
     * This method is used to retrieve the trusted roots. 
     * @return  A byte array of the trusted roots.
     */ 
    byte[][] getTrustedRoots() {
	return _connection._database.getTrustedRoots();
    }

    /**
     * This method gets the last update count of the query that this
     * Statement executed.
     */ 
    public int getUpdateCount() throws SQLException {
	return _update_count;
    }

    /** Indexes a row inserted in the current operation.
     */
    final boolean insertRow(RowIterator ai) {
	ExpandedRow	row;

	if (ai._operation != 1) {
	    return true;
	}
	
	row = ai._row;
	int rowid = ai._row_id;
	Table table = ai._table;
	boolean	fatal = (row._connection_id == _connection.connectionNumber());
	boolean	undelete = (row._state == 1);
	
	if (ai.fetchRow() == false) {
	    return false;
	}
	table.indexRow(this, rowid, ai._row_handle, row);
	updateIndex(table, row, rowid);
	return true;
    }
    
    MemMgrIndex memMgrIndex() {
        return _connection._database._pmemmgr.getMemMgrIndex();
    }

    /** Applies the deletes and inserts of the current operation,
     * unless an error has occurred.
     */
    void miniCommit() {
	boolean	problem;
	
	// On error the update count is zeroed. Deletes are applied before inserts, and the error is
	// checked again in between so that inserts are skipped once a delete fails.
	problem = (_asa_error < 0);
	if (problem) {
	    _update_count = 0;
	    return;
	}
	
	UlConnection connection = _connection;
	UlSqlStmt stmt = this;

	if (connection.anyDeletesInOperation()) {
	    _delete_rows.iterate(stmt, 1);
	}

	problem = (_asa_error < 0);
	if (problem) {
	    _update_count = 0;
	    return;
	}

	if (connection.anyInsertsInOperation()) {
	    _insert_rows.iterate(stmt, 1);
	}
    }
    
    /** Undoes the changes of the current operation for one row.
     */
    final boolean miniRollbackRow(RowIterator ai) {
	boolean	result = true;

	switch(ai._operation) {

	case 2:
	    // fall through 
	case 3:
	    // For operations 2 and 3, rows in states below 3 are left alone; all other rows are rolled
	    // back.
	    if (ai._row._state < 3) {
		break;
	    }
	    // fall through
	default:
	    result = rollbackRow(ai);
	    break;
	} // switch operation
	return result;
    }
    
    public void operationBegin() {
	_connection.operationBegin();
    }

    public void operationEnd() {
	miniCommit();

	boolean problem = (_asa_error < 0);
	if (problem) {
	    // The undo pass runs between errorRecoveryStart and errorRecoveryEnd, and only when
	    // miniCommit or the operation left a negative error.
	    errorRecoveryStart();
	    _mini_rollback_rows.iterate(this, 3);
	    errorRecoveryEnd();
	}
    }

    public void insertBegin() {
	operationBegin();
    }

    public void insertEnd() {
	operationEnd();
    }


    public void updateBegin() {	
	// With flag 2 set on the cursor, error 100 is set and operationBegin is skipped. updateEnd
	// then returns early on 100, so the begin and end stay paired.
	if (_result_set != null && ((_result_set._flags & 2) != 0)) {
	   setError(100);
	} else  {
	    operationBegin();
	}
    }

    public void updateEnd() {
	if (_asa_error == 100) {
	    return;
	}
	operationEnd();
    }

    public void deleteBegin() {	
	// Same pairing as updateBegin: error 100 here makes deleteEnd skip operationEnd.
	if (_result_set != null && ((_result_set._flags & 2) != 0)) {
	    setError(100);
	} else  {
	    operationBegin();
	}
    }

    public void deleteEnd() {
	if (_asa_error == 100) {
	    return;
	}
	operationEnd();
    }

    public PermMemMgr persistentMemMgr() {
	return _connection._database._pmemmgr;
    }

    public UlDatabase getDatabase() {
	return _connection._database;
    }

    /** Rolls back rows owned by a connection while the database is in recovery state. 
     */
    final boolean recoverRow(MapIterator ai) {
	boolean	result = true;
	ExpandedRow row;

	row = ai._row;
	switch(ai._database_state) {
        
	case 2:

	    // In database state 2, rows of every connection except 15 are rolled back.
	    if (row._connection_id == 15) {
		break;
	    }
	    result = rollbackRow(ai);
	    break;
	default:
	    break;
	}
	return result;
    }
    
    /** Resets a row left by a download: keeps inserted rows that are still referenced,
     * otherwise removes the row.
     */
    boolean resetDownloadRow(MapIterator ai) {
	boolean	result = true;

	if (ai._row._connection_id != 14) {
	    return result; // not affected 
	}
	switch (ai._row._state) {
	case 1:
	    if (!ai.fetchRow()) {
		result = false;
		break;
	    }
	    // A state-1 row that still has references is kept as state 0 under connection 15.
	    // Otherwise it falls through, is fetched again, has its references checked in mode 2, and
	    // is removed.
	    if (ai._table.rowHasReferences(this, ai._row, 4)) {
		ai.setRowState(15, 0);
		break;
	    }
	    // fall thru
	case 3:
	    if (!ai.fetchRow()) {
		result = false;
		break;
	    }
	    ai._check_min = true;
	    ai._table.rowIsReferenced(this, ai._row, ai, 2);
	    // fall thru
	case 4:
	case 9:
	    result = ai.rowRemove();
	    break;
	default: 
	    break;
	}
	return result;
    }

    /** Checks references of a downloaded row in state 3.
     */
    boolean checkDownloadOnlyRow(MapIterator ai) {
	boolean	result = true;

	if (ai._row._connection_id != 14) {
	    return result; // not affected 
	}
	if (ai._row._state == 3) {
	    if (!ai.fetchRow()) {
		return false;
	    }
	    ai._check_min = true;
	    ai._table.rowIsReferenced(this, ai._row, ai, 10);
	}
	
	return result; 
    }


    /** Resets a row after an upload: state 2 becomes 0, states 5, 9 and 12 are removed.
     */
    boolean resetUploadRow(MapIterator ai) {
	int 		new_state = ai._row._state;

	switch  (new_state) {

	default:
	    break;

	case 2:
	    ai.setRowState(15, 0);
	    break;

	case 5:
	    // fall thru
	case 9:
	    // fall thru
	case 12:
	    // States 5, 9 and 12 are removed, and state 2 becomes 0 under connection 15.
	    return ai.rowRemove();
	} // switch
		    
	return true;	
    }
    
    /**
     * This method can be called on a statement to cancel an in progress transaction. Rollback
     * will undo all the previous changes to the database the client made on this transaction.
     */ 
    public void rollback() { 
	synchronized(_thread_lock) {
	    _rollback_rows.iterate(this, 2);
	}
    }

    /** Rolls back a row left by a download.
     */
    boolean rollbackDownloadRow(MapIterator ai) {
	boolean	result = true;
	
	if (ai._row._connection_id != 14) {
	    return result; // not affected 
	}
	switch  (ai._row._state) {	    
	default:
	    result = false;
	    break;
	    
	case 1:
	    // fall thru
	case 3:
        case 4:
	    result = rollbackRow(ai);
	    break;
	// States 0 and 9 are kept, and states outside 0, 1, 3, 4 and 9 return false.
	case 0:
	case 9:
	    break;
	} // switch	 
	return result;
    }
    
    /**
     * Restores the row's state from before the transaction, or removes the row.
     */
    final boolean rollbackRow(RowIterator ai) {
	boolean	result  = true;

	int		new_connection_id = 15;
	int		new_state = ai._row._state;

	switch (new_state) {

	case 1:
 	    result = false;
	    break;
	case 3:
	case 4:
	case 9:
		new_state = 0;
		break;
	case 6:
	case 10:
		new_state = 1;
		break;
	case 7:
	case 11:
	    new_connection_id = _connection.connectionNumber();
	    // A row in state 7 or 11 is restored to state 1 only if this connection's number is not
	    // 15; otherwise it is removed, as is a row in state 1.
	    if (new_connection_id == 15) {
		result = false;
	    } else {
		new_state = 1;
	    }
	    break;
	case 8:
	case 12:
	    new_state = 2;
	    break;
	default:
	    break;
	}		
	if (result) {
	    ai.setRowState(new_connection_id, new_state);
	} else {
	    result = ai.rowRemove();
	}
		
	return result;
    }

    /** Tells whether we can apply a change, or skip it, since it is already applied. */
    boolean rowAlreadyPresent(Table table, StoredRow stored_row, int length, int map_id, ExpandedRow expanded_row) {
	int		map = table._handle_map;
	int		map_handle = map;
	int 		disk_handle = 0;
	UlSqlStmt	stmt = this;

	if (map_id != 0) { 
	    PermMemMgr pmem = stmt.persistentMemMgr();
	    MapRoot map_root = pmem.mapRootReadLock(stmt, map_handle);
	    // Each map page holds 256 entries and map_id is 1-based. For example, map_id 600 gives
	    // offset 599, which is page 2, offset 87.
	    int page_div_rec = 256;       
	    int offset = map_id - 1;
	    int a_page_num = offset / page_div_rec;

	    offset -= a_page_num * page_div_rec; 

	    int a_page_handle = map_root._page[a_page_num];
     
	    if (a_page_handle != 0) {  
		// A dirty count of -1 sets the row to state 0 under connection 15 without reading the
		// page, so disk_handle stays 0.
		if (-1 == map_root._dirty_count[a_page_num]) { 
		    expanded_row._state = 0;
		    expanded_row._connection_id = 15;
		} else {
		    MapPage map_page = pmem.mapPageReadLock(stmt, a_page_handle);
		    byte info = map_page._info[offset];
		    
		    // low nibble is the state, high nibble the connection id
		    if (expanded_row != null) {
			expanded_row._state = (byte) (info & 0x0F);
			// The byte is signed, so the shift sign-extends; the mask keeps only the four
			// connection-id bits.
			expanded_row._connection_id =  (byte) ((info >> 4) & 0x0F);
		    }
		    disk_handle = map_page._row_handle[offset];
		    pmem.mapPageReadUnlock(stmt, map_page, a_page_handle);
		}
	    }
	    pmem.mapRootReadUnlock(stmt, map_root, map_handle);
	}


	// compare the stored row with the given bytes
	PermMemMgr	pmem = persistentMemMgr();
	StoredRow	stored_raw =  pmem.storedRowReadLock(this, disk_handle);
	boolean		result = false;

	// Rows of different lengths never match; equal lengths are compared byte by byte from the end,
	// which uses up length.
	if (length == stored_raw.persistentLength()) {
	    boolean	matched = true;
	    byte 	bytes[] = stored_row._bytes;
	    byte 	bytes_raw[] = stored_raw._bytes;

	    while (--length >= 0) {
		if (bytes[length] != bytes_raw[length]) {
		    matched = false;
		    break;
		}
	    }
	    result = matched;
	}

	pmem.storedRowReadUnlock(this, stored_raw, disk_handle);

	return result;
    }
    
    /** Sets the error; an error during commit becomes fatal (-301), and -78 marks a memory error.
     */
    public boolean setError(int asa_error)  {
	boolean		result;

	result = super.setError(asa_error);

	if (asa_error < 0) {
	    switch (_connection._database.getStorageState()) {

	    // An error raised while the storage state is 3, as during commit, is escalated to fatal.
	    case 3:
		setFatalError(-301);
		break;

	    default:
		break;
	    }

	    if (asa_error == -78) {
		_memory_error = true;
	    }
	}
	return result;
    }

    /** Sets the error without consulting the connection. */
    public boolean setErrorWithoutConnection(int asa_error)  {
	boolean		result;

	result = super.setError(asa_error);
	
	if (asa_error < 0) {
	    if (asa_error == -78) {
		_memory_error = true;
	    }
	}
	return result;
    }
    
    /** Turns off the connection's stop-synchronization mode.
     */
    public void startSynchronizationDelete() {
	resetError();
	// The error is reset first, so only a missing connection stops the change.
	if (_asa_error < 0 || _connection == null) {		
	    return; 
	}
	_connection.setStopSynchronization(false);
    }
        
    /** Turns on the connection's stop-synchronization mode.
     */
    public void stopSynchronizationDelete() {
	resetError();
	if (_asa_error < 0 || _connection == null) {		
	    return; 
	}
	_connection.setStopSynchronization(true);
    }

    /** Stores the upload-unknown flag of the database in the persistent memory manager.
     */
    public void storeUploadUnknownFlag() {
	boolean			state;
	int			value;

	state = _connection._database._upload_unknown;
	value = state ? 1 : 0;
	persistentMemMgr().setGPD(this, 5, value);
    }
        
    /** Loads the upload-unknown flag of the database from the persistent memory manager.
     */
    public void loadUploadUnknownFlag() {

	int stored = persistentMemMgr().getGPD(this, 5);
	// Only a stored 1 means true; any other value, including one never stored, gives false.
	if (1 == stored) {
	    _connection._database._upload_unknown = true;
	} else {
	    _connection._database._upload_unknown = false;
	}
    }
        
    /** Synchronizes the database; fails with -755 while any connection has an open transaction. */
    public void synchronize(UlSynchOptions options) {
	synchronized(_thread_lock) {
	    // Every connection of the database is checked, this one included, so an open transaction
	    // here also blocks the sync.
	    for (UlConnection conn = _connection._database._connections; conn != null; conn = conn._next) {
		if (conn._transaction_handle != 0) {
		    setError(-755);
		    return;
		}
	    }
    		
	    _ctl = new UlSyncCtlDb(this, options); 

	    super.synchronize(options);
	}
    }

    /** Deletes a row of the table unless it is referenced; returns 1 on success, 0 on error.
     */
    public int tableUseDelete(Table table, int rowid, ExpandedRow row) {
	if (table.rowIsReferenced(this, row, null, 1)) {
	    setError(-198);
	}

	// This check also catches errors set before the call, so no delete is recorded while any
	// negative error is pending.
	if (_asa_error < 0) {
	    return 0;
	}
	_connection.recordOperation(3, table, rowid); 
	++_update_count;
	table.rowCanBeDeleted(this, rowid);	
	return 1;
    }

    /** Truncate a table. */
    public void truncateTable(int table_no) {
	resetError();
	if (_asa_error < 0 || _connection == null) {		
	    return; 
	}
	UlDatabase	database;
	database = _connection._database;
	if (table_no < 0 || table_no >= database._table.length) {
	    return;
	}
	Table		table;
	table = database._table[table_no];
	
	UlIndex		index;
	index = table._index[0];// PrimaryIndex
	ExpandedRow 	row;
	row = table.allocExpandedRow(this);
	
	boolean 		restore_sync = false;
	UlIndex.IndexPos	pos = new UlIndex.IndexPos();
	UlIndex.CompareCtl	pc;
	int			phase = 1;
	int			rowid;
	MemMgr			mem_mgr = Support._memmgr;

	pc = mem_mgr.allocCompareCtl(this, row);

	// The flag is forced on so that deleteRow, run from miniCommit below, picks states 9 to 12.
	// miniCommit must therefore run before the saved value is restored.
	restore_sync = _connection.getStopSynchronization();
	
	_connection.setStopSynchronization(true); 	
	pc._pos = pos;
	index.start(this, phase, pos);
	
	for(;;) {
	    // A row id of 0 ends the scan. The scan also stops at the first error, and rows already
	    // recorded are still passed to miniCommit.
	    rowid = index.next(pc, this);
	    if (rowid == 0) { 
		break;
	    }	    
	    tableUseDelete(table, rowid, row);
	    if (_asa_error < 0) {
		break;
	    }
	}
	
	table.freeExpandedRow(row);
	miniCommit(); 
	
	_connection.setStopSynchronization(restore_sync);
    }

    /** Iterates all rows of all tables and removes those whose removal was delayed. */
    public void delayedRemove() {	
	if (_asa_error < 0 || _connection == null) {		
	    return; 
	}
	UlDatabase	database;
	database = _connection._database;

	database.mapIterate(this, _remove_delayed_rows, true, null);
    }


    /**
     * Update the positions of the table uses on a given Row's Table.
     */ 
    void updateIndex(Table table, ExpandedRow row, int row_rowid) {
	UlIndex.CompareCtl	pc = null;
	MemMgr 			pmem = Support._memmgr;
    
	pc = pmem.allocCompareCtl(this, row);

	for (TableUse table_use = table._uses; table_use != null; table_use = table_use._next) {
	    if (table_use._rowid ==  row_rowid) {
		pc.initialize();
		// The row id acts as tie breaker so that the search lands on this row's own entry among
		// equal keys.
		pc._tie_breaker = row_rowid;
		table_use._index.search(pc, this);
		table_use._posn =  pc._pos;
	    }
	}	
	pmem.freeCompareCtl(pc);
	pc = null;
    }

    /** Updates the row state after a successful upload.
     */
    boolean uploadSucceededRow(RowIterator ai) {
	boolean		result = true;
	int		new_state;

	switch (ai._row._state) {
	
	default:
	    return result; // do not update

	case 5:
	    // State 5 is removed; states 2, 8 and 12 become 0, 3 and 9 under connection 15; other
	    // states are unchanged.
	    return ai.rowRemove();
	    
	case 2:
	    new_state = 0;
	    break;
	    
	case 8:
	    new_state = 3;
	    break;
	    
	case 12:
	    new_state = 9;
	    break;
	}
	
	ai.setRowState(15, new_state);
	return result;
    }
    
    /** Updates the row state after a failed upload.
     */
    boolean uploadFailedRow(RowIterator ai) {
	boolean		result = true;
	int		new_state;

	switch (ai._row._state) {
	
	default:
	    return result; // do not update

	case 2:
	    new_state = 1;
	    break;
	    
	case 5:
	    new_state = 3;
	    break;
	    
	case 12:
	    new_state = 10;
	    break;

        case 8:
            // State 8 is removed; states 2, 5 and 12 become 1, 3 and 10 under connection 15.
            return ai.rowRemove(); 
	}
	
	ai.setRowState(15, new_state);
	return result;
    }

    /*  Clears a fatal out-of-memory error; returns true if it did.
     */
    boolean memoryOverflowRecovery() {
	boolean		result = false;

	// The error is cleared only when it is both fatal and -78.
	if (_fatal_error && (_asa_error == -78)) {
	    resetError();

	    result = true;
	}
	return result;
    }


    public void resetErrorMemory() {
	_memory_error = false;
    }
    
    public void setConnection(UlConnection connection) {
	_connection = connection;
	connection._database.stmtRegister(this);
    }

    /** Closes the current cursor, if any, and assigns the new one.
     */
    void setCursor(UlCursor cursor) {
	// Unlike cursorRegister, this closes the old cursor and does not set its parent.
	if (_result_set != null) {
	    _result_set.closeCursor();
	}
	_result_set = cursor;
    }

    /** Conversion failed. */
    final void setErrorConversion()  {setError(-157);}
    /** Overflow happened. */
    final void setErrorOverflow()    {setError(-158);}
    /** Truncation is not reported. */
    final void setErrorTruncation()  {
    }

    public void insert(UlCursor cursor) {
    }

    public void update(UlCursor cursor) {
    }

    public void delete(UlCursor cursor) {
    }

    /** Row processor running checkRow. */
    private static TransactionRowProcessor _check_rows = new TransactionRowProcessor() {
	final boolean process(TransactionPageIterator ai) {
	    return ai._stmt.checkRow(ai);
	}
    };

    /** Row processor running commitRow. */
    private static TransactionRowProcessor _commit_rows = new TransactionRowProcessor() {
	final boolean process(TransactionPageIterator ai) {
	    return ai._stmt.commitRow(ai);
	}
    };

    /** Row processor for counting rows to upload. */
    static MapRowProcessor _count_upload_rows = new MapRowProcessor() {
	final boolean process(MapIterator ai) {
	    return ai._stmt.countUploadRow(ai);
	}
    };

    /** Row processor for counting rows. */
    static MapRowProcessor _count_rows = new MapRowProcessor() {
	final boolean process(MapIterator ai) {
	    return ai._stmt.countRow(ai);
	}
    }; 

    /** Row processor running deleteRow. */
    private static TransactionRowProcessor _delete_rows = new TransactionRowProcessor() {
	final boolean process(TransactionPageIterator ai) {
	    return ai._stmt.deleteRow(ai);
	}
    };

    /** Row processor for deleting rows from foreign tables. */
    static MapRowProcessor _delete_foreign_rows = new MapRowProcessor() {
	final boolean process(MapIterator ai) {
	    return ai._stmt.deleteForeignRow(ai);
	}
    };

    /** Row processor for deleting rows from a table without FK check. */
    static MapRowProcessor _delete_quick_rows = new MapRowProcessor() {
	final boolean process(MapIterator ai) {
	    return ai._stmt.deleteQuickRow(ai);
	}
    };

    /** Row processor for handling inserted rows. */
    private static TransactionRowProcessor _insert_rows = new TransactionRowProcessor() {
	final boolean process(TransactionPageIterator ai) {
	    return ai._stmt.insertRow(ai);
	}
    };

    /** Row processor for undoing the current operation. */
    private static TransactionRowProcessor _mini_rollback_rows = new TransactionRowProcessor() {
	final boolean process(TransactionPageIterator ai) {
	    return ai._stmt.miniRollbackRow(ai);
	}
    };

    /** Row processor for recovery. */
    static MapRowProcessor _recover_rows = new MapRowProcessor() {
	final boolean process(MapIterator ai) {
	    return ai._stmt.recoverRow(ai);
	}
    };

    /** Row processor for rolling back all rows. */
    private static TransactionRowProcessor _rollback_rows = new TransactionRowProcessor() {
	final boolean process(TransactionPageIterator ai) {
	    return ai._stmt.rollbackRow(ai);
	}
    };

    /** Row processor for removing rows whose removal was delayed. */
    private static MapRowProcessor _remove_delayed_rows = new MapRowProcessor() {
	final boolean process(MapIterator ai) {
	    return ai._stmt.delayedRemoveRow(ai);
	}
    };
    
    /** Returns the database as its schema.
     */
    UlDatabaseSchema getDatabaseSchema() {
	return _connection._database;
    }
} // end UlSqlStmt
