package welredex.ultralite.runtime;

import java.sql.SQLException;

import welredex.ultralite.jdbc.JdbcSupport;

/**
 * A connection to a database: its number, its flags and the log of the
 * operations of its open transaction.
 */
public class UlConnection
{
    public UlDatabase	_database;
    UlConnection	_next;

    /** Newest page of the transaction log; 0 when no transaction is open. */
    int			_transaction_handle;
    /** Entries used in that page. */
    int			_transaction_last;
    /** Entries logged since operationBegin(). */
    int			_operations;
    int			_last_identity_table;
    int			_temp_last_identity_table;

    private byte	_number;
    private boolean	_stop_synchronization = false;
    private boolean	_read_only = false;
    private boolean	_auto_commit = true;
    private boolean	_inserts_in_operation;
    private boolean	_deletes_in_operation;

    public UlConnection(UlDatabase db, byte number) {
	synchronized (UlSqlStmt.getSynchLock()) {
	    _database = db;
	    _number = number;
	    _last_identity_table = 0xFFFF;
	    _temp_last_identity_table = 0xFFFF;
	    _next = db._connections;
	    db._connections = this;
	}
    }

    public byte connectionNumber() {
	return _number;
    }

    Collation getCollation() {
	return _database.getCollation();
    }

    public boolean getStopSynchronization() {
	return _stop_synchronization;
    }

    public void setStopSynchronization(boolean stop) {
	_stop_synchronization = stop;
    }

    /** Throws "not connected" once the connection is closed. */
    public void validate() throws SQLException {
	if (_database == null) {
	    JdbcSupport.throwSqlException(-101);
	}
    }

    public boolean isReadOnly() throws SQLException {
	return _read_only;
    }

    public void setReadOnly(boolean read_only) throws SQLException {
	validate();
	_read_only = read_only;
    }

    public boolean getAutoCommit() throws SQLException {
	validate();
	return _auto_commit;
    }

    public void setAutoCommit(boolean auto_commit) throws SQLException {
	validate();
	_auto_commit = auto_commit;
    }

    void operationBegin() {
	_operations = 0;
	_inserts_in_operation = false;
	_deletes_in_operation = false;
    }

    /** Appends an operation (1 insert, 2 update, 3 delete) to the transaction log. */
    void recordOperation(int op, Table table, int rowid) {
	MemMgr mgr = Support._memmgr;
	if (_transaction_handle == 0 || TransactionPage.isFull(_transaction_last)) {
	    _transaction_handle = mgr.transactionPageNew(_transaction_handle);
	    _transaction_last = 0;
	}
	TransactionPage page = mgr.transactionPageWriteLock(_transaction_handle);
	_transaction_last = page.insert(_transaction_last, op, table, rowid);
	mgr.transactionPageWriteUnlock(page, _transaction_handle);
	_operations++;
	if (op == 1) {
	    _inserts_in_operation = true;
	} else {
	    _deletes_in_operation = true;
	}
    }

    boolean anyInsertsInOperation() {
	return _inserts_in_operation;
    }

    boolean anyDeletesInOperation() {
	return _deletes_in_operation;
    }

    /** Rolls back open work, unregisters the connection's statements and releases its number. */
    public void closeConnection() {
	synchronized (UlSqlStmt.getSynchLock()) {
	    UlDatabase db = _database;
	    if (db == null) {
		return;
	    }
	    if (_transaction_handle != 0 && db._pmemmgr != null) {
		UlSqlStmt stmt = UlSqlStmt.dummyStmtAlloc(this);
		stmt.rollback();
		stmt.dummyStmtFree();
	    }
	    db.stmtUnRegister(this);
	    db.removeConnection(this);
	    db.connectionNumberRelease(_number);
	    _database = null;
	}
    }
}
