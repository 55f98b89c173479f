/*
 * Adapts the runtime's SQL statement base to the JDBC Statement interface. SQL strings are looked
 * up through the connection's database to get a statement object, which is validated, has its open
 * cursor closed, and then runs. Execution is bracketed by executeBegin and executeEnd: the first
 * opens a JdbcCursor, and the second commits under auto-commit and records code 100 when nothing
 * was updated or selected. Failures are held as an integer code on the object, and throwOnError
 * turns a negative code into a SQLException and a positive one into a chained SQLWarning. Most
 * optional JDBC calls check the connection and then throw the exception built for code -749.
 */
package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.Dfo;
import welredex.ultralite.runtime.UlConnection;
import welredex.ultralite.runtime.UlCursor;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlDomain;
import welredex.ultralite.runtime.UlSqlStmt;
import welredex.ultralite.runtime.UlSqlda;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class UlStatement extends UlSqlStmt implements Statement {

    /**
     * Holds the name passed to setCursorName.
     */
    protected String _cursor_name = null;
    /**
     * Head of the warning chain built by throwOnError; clearWarnings empties it and getWarnings
     * returns it as is.
     */
    private SQLWarning _warnings = null;

    /**
     * Runs the no-argument constructor first, then attaches the connection.
     */
    public UlStatement(UlConnection conn) {
        this();
        setConnection(conn);
    }

    public UlStatement() {}

    /**
     * Checks a one-based JDBC column index against the descriptor area and returns the zero-based
     * position, so column 3 yields 2. A null sqlda or a rejected index looks up code -159 and
     * throws. If that code is not found, or is only at entry 0, no exception is built and the
     * decremented index is still returned.
     */
    static int checkColumnNumber(UlSqlda sqlda, int index) throws SQLException {
        if(sqlda == null || !sqlda.checkColumnNumber(index)) {
            SQLException e = null;
            int error = -159;
            int count = AsaError._codes.length;
            for(int i = 0; i < count; i++) {
                if(error == AsaError._codes[i]) {
                    if(i > 0) {
                        e = new SQLException(UlDefn.getAsaMsg(i), AsaError._states[i], error);
                    }
                    break;
                }
            }
            if(e != null) {
                throw e;
            }
        }
        return --index;
    }

    // Builds the exception for an ASA error code; null unless the code is found past the first table entry.
    private static SQLException asaException(int error) {
        int index = -1;
        int count = AsaError._codes.length;
        for(int i = 0; i < count; i++) {
            if(error == AsaError._codes[i]) {
                index = i;
                break;
            }
        }
        return index > 0 ? new SQLException(UlDefn.getAsaMsg(index), AsaError._states[index], error) : null;
    }
    
    /**
     * Closes the current result set's cursor so a new execution does not leave it open; this
     * method does not itself clear _result_set.
     */
    protected void closeOpenedCursor() {
        if(_result_set != null) {
            _result_set.closeCursor();
            int closed = _result_set != null ? 0 : 1;
        }
    }
    
// ==================== Statement execution ==================== 
    
    public static UlCursor syncPredicateBegin(UlSqlStmt stmt, UlDomain[] ds, UlDomain[] rs, int sync_id, int table_id, 
                                              String[] pd_tables, String[] script_keys) {
        // Only the statement and the result domains reach the cursor; the parameter domains, sync,
        // table and script arguments are not passed on.
        return new JdbcCursor(stmt, rs);
    }
    
    /**
     * Closes the cursor returned by syncPredicateBegin.
     */
    public static void syncPredicateEnd(UlCursor rset) {
        rset.closeCursor();
    }

    public UlCursor executeBegin(UlDomain[] ds, UlDomain[] rs, int sync_id, int table_id, 
                                 String[] script_names, String[] script_keys) throws SQLException {
        // A read-only connection is rejected with code -633 before the error is reset or
        // operationBegin runs.
        if(_connection.isReadOnly()) {
            throwException(-633);
        }
        resetError();
        operationBegin();
        return new JdbcCursor(this, _sqlda_in, ds, rs, sync_id, table_id, script_names, script_keys);
    }
    
    /**
     * Same as the six-argument form with no script names or keys.
     */
    public UlCursor executeBegin(UlDomain[] ds, UlDomain[] rs, int sync_id, int table_id) 
                                 throws SQLException {
        return executeBegin(ds, rs, sync_id, table_id, null, null);
    }

    /**
     * Ends an execution started by executeBegin. An update count of zero or less (for example the
     * -1 left by getUpdateCount) records code 100 without throwing, because this form never calls
     * throwOnError.
     */
    public void executeEnd(UlCursor rset) throws SQLException {
        operationEnd();
        JdbcConnection conn = (JdbcConnection)_connection;
        if(conn.getAutoCommit()) {
            conn.commit();
        }
        if (_update_count <= 0) {
            setError(100);
        }
    }

    /**
     * Code 100 is recorded for every non-select, whatever the update count.
     */
    public void executeEnd(UlCursor rset, boolean select) throws SQLException {
        operationEnd();
        JdbcConnection conn = (JdbcConnection)_connection;
        if(conn.getAutoCommit()) {
            conn.commit();
        }
        if(!select) {
            setError(100);
        }
    }

    /**
     * The stored error is raised before the result is used; when executeStatement reports a result
     * set, the update count becomes -1, as JDBC expects when the result is a ResultSet.
     */
    protected boolean executeStandAlone() throws SQLException {
        boolean result = executeStatement();
        throwOnError();
        if(result) {
            _update_count = -1;
        }
        return result;
    }
    
    /**
     * This base form does no work and reports no result set, so executeStandAlone on a plain
     * UlStatement only raises a pending error.
     */
    protected boolean executeStatement() throws SQLException {return false;}

// ==================== JDBC methods ==================== 
    public void throwException(int error) throws SQLException {
        setError(error);
        throwOnError();
    }
    
    /**
     * Throws the exception built for code 111; if the table yields none, this returns normally.
     */
    protected final void throwBadStatement() throws SQLException {
        SQLException e = asaException(111);
        if(e != null) {
            throw e;
        }
    }
    
    /* Asa-specific error handling */
    public void throwOnError() throws SQLException {
        int error = _asa_error;
        // Zero means no error; negative codes are errors and positive codes are warnings.
        if(error != 0) {
            if(error < 0) {
                int count = AsaError._codes.length;
                SQLException e = null;
                // The message and SQL-state arrays share their indexes with the codes table.
                for(int i = 0; i < count; i++) {
                    if(error == AsaError._codes[i]) {
                        if(i > 0) {
                            e = new SQLException(UlDefn.getAsaMsg(i), AsaError._states[i], error);
                        }
                        break;
                    }
                }
                if(e != null) {
                    throw e;
                }
                // A negative code with no exception built from the table falls back to
                // JdbcSupport.
                JdbcSupport.throwSqlException(error);
            } else {
                int count = AsaError._codes.length;
                int index = -1;
                for(int i = 0; i < count; i++) {
                    if(error == AsaError._codes[i]) {
                        index = i;
                        break;
                    }
                }
                SQLWarning w = new SQLWarning(UlDefn.getAsaMsg(index), AsaError._states[index], error);
                // Later warnings are appended to the chain, so getWarnings returns the oldest
                // first.
                if(_warnings == null) {
                    _warnings = w;
                } else {
                    _warnings.setNextWarning(w);
                }
            }
        }
    }

    /**
     * A plain statement does not run an update itself: this throws the code-111 exception and
     * returns false only when none is built.
     */
    public boolean update() throws SQLException {
        throwBadStatement();
        return false;
    }

    public void cancel() throws SQLException {
        SQLException e = asaException(-749);
        if(e != null) {
            throw e;
        }
    }

    public void clearWarnings() throws SQLException {
        _warnings = null;
    }

    /**
     * The connection check comes first, so closing a statement whose connection is gone throws.
     */
    public void close() throws SQLException {
        validate();
        closeStatement();
    }

    public boolean execute(String sql) throws SQLException {
        // The work runs on a statement object fetched from the database for this SQL; the cursor
        // closed is this statement's, not the fetched one's.
        UlStatement stmt = (UlStatement)((JdbcDatabase)_connection._database).getUpdate(sql, _connection);
        validateStatement(stmt);
        closeOpenedCursor();
        return stmt.executeStandAlone();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        JdbcConnection conn = (JdbcConnection)_connection;
        UlPreparedStatement stmt = (UlPreparedStatement)((JdbcDatabase)conn._database).getQuery(sql, conn);
        validateStatement(stmt);
        // The fetched query statement closes its own earlier cursor. Any pending error is raised
        // before the result set reaches the caller.
        stmt.closeOpenedCursor();
        ResultSet rs = stmt.executeQuery();
        stmt.throwOnError();
        return rs;
    }

    public int executeUpdate(String sql) throws SQLException {
        UlStatement stmt = (UlStatement)((JdbcConnection)_connection).getUpdate(sql);
        validateStatement(stmt);
        stmt.closeOpenedCursor();
        // throwOnError follows update so an error recorded during it is raised before the count is
        // read; getUpdateCount then resets the stored count to -1.
        stmt.update();
        stmt.throwOnError();
        return stmt.getUpdateCount();
    }

    /**
     * The option getters and setters here throw the -749 exception and return 0 only when the
     * table yields none.
     */
    public int getMaxFieldSize() throws SQLException {
        SQLException e = asaException(-749);
        if(e != null) {
            throw e;
        }
        return 0;
    }

    public int getMaxRows() throws SQLException {
        SQLException e = asaException(-749);
        if(e != null) {
            throw e;
        }
        return 0;
    }

    public ResultSet getResultSet() throws SQLException {
        UlCursor rs = _result_set;
        if(rs != null) {
            // A cursor with flag 0x40 set is dropped and the field cleared, so this call and later
            // ones return null.
            if((rs._flags & 0x40) != 0) {
                rs = null;
                _result_set = null;
            }
        }
        return (JdbcCursor)rs;
    }

    /**
     * The count can be read once: it is returned and reset to -1, so a second call gives -1.
     */
    public int getUpdateCount() throws SQLException {
        int result = _update_count;
        _update_count = -1;
        return result;
    }

    public void setCursorName(String name) throws SQLException {
        _cursor_name = name;
    }

    /**
     * Accepted and ignored.
     */
    public void setEscapeProcessing(boolean enable) throws SQLException {}

    public void setMaxFieldSize(int max) throws SQLException {
        SQLException e = asaException(-749);
        if(e != null) {
            throw e;
        }
    }

    public void setMaxRows(int max) throws SQLException {
        SQLException e = asaException(-749);
        if(e != null) {
            throw e;
        }
    }

    /**
     * Accepted and ignored; getQueryTimeout always reports 0.
     */
    public void setQueryTimeout(int seconds) throws SQLException {}

    protected void validate() throws SQLException {
        // Under the shared statement lock, a null connection throws the -696 exception; otherwise
        // the connection validates itself.
        synchronized(UlSqlStmt.getSynchLock()) {
            if(_connection == null) {
                SQLException e = asaException(-696);
                if(e != null) {
                    throw e;
                }
            }
            ((JdbcConnection)_connection).validate();
        }
    }

    protected void validateStatement(UlStatement stmt) throws SQLException {
        // A null statement throws the code-111 exception where the table provides one.
        if(stmt == null) {
            throwBadStatement();
        }
        stmt.validate();
    }

// ==================== Methods replacing native function ==================== 

	public UlCursor executeBegin(UlDomain[] params, UlDomain[] results, Dfo dfo, String[] tableNames, String[] tableKeys) 
	{
		// Unlike the other executeBegin forms, this one reports failure by recording the code and
		// returning null rather than throwing; a read-only connection records -633 and skips
		// operationBegin.
		JdbcCursor rset = null;
		
		try {
			if( _connection.isReadOnly() ) {
				setError( -633 );
			}
			else {
				resetError();
				operationBegin();
				rset = new JdbcCursor( this, _sqlda_in, params, results, tableNames, tableKeys );
				// The Dfo prepares the new cursor. An SQLException from this call or from building
				// the cursor becomes the stored code.
				dfo.prepare( rset, (byte) 1 );
			}
		} catch( SQLException e ) {
			setError( e.getErrorCode() );
		}
		return rset;
	}

	public void executeEnd(UlCursor rset, Dfo dfo) throws SQLException {
        operationEnd();
        JdbcConnection conn = (JdbcConnection)_connection;
        if(conn.getAutoCommit()) {
            conn.commit();
        }
		
        // A count of zero or less records code 100; the throwOnError that follows turns it into a
        // warning after the Dfo has completed the cursor.
        if (_update_count <= 0) {
            setError(100);
        }
		
		dfo.complete( rset );
		throwOnError();
    }

	public void executeEnd(UlCursor rset, boolean select, Dfo dfo) throws SQLException {
        operationEnd();
        JdbcConnection conn = (JdbcConnection)_connection;
        if(conn.getAutoCommit()) {
            conn.commit();
        }
		
        // Code 100 is recorded for every non-select, then raised as a warning by the final
        // throwOnError after the Dfo completes.
        if(!select) {
            setError(100);
        }
		
		dfo.complete( rset );
		throwOnError();
    }

	// Drops the current result set; a holdable cursor is left open.
	public boolean getMoreResults() throws SQLException
	{
		UlCursor rs = _result_set;
        if(rs != null) {
            if((rs._flags & 0x40) == 0) {
				rs.closeCursor();
            }
			_result_set = null;
        }
		
		// Always false: this statement exposes at most one result.
		return( false );		
	}

	public int getQueryTimeout() throws SQLException
	{
		return( 0 );
	}

	// Retrieves the first warning reported by calls on this Statement object. 
	public SQLWarning getWarnings() throws SQLException
	{
        return( _warnings );
	}

	/**
	 * Each remaining JDBC option validates the connection before raising the -749 exception, so a
	 * statement without a connection reports -696 instead.
	 */
	public void setFetchDirection(int direction) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
	}

	public int getFetchDirection() throws SQLException
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return 0;
	}
	
	public void setFetchSize(int rows) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
	}

	public int getFetchSize() throws SQLException
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return 0;
	}

	public int getResultSetConcurrency() throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return 0;
	}

	public int getResultSetType() throws SQLException
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return 0;
	}

	public void addBatch(String sql) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
	}

	public void clearBatch() throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
	}

	public int[] executeBatch() throws SQLException
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		// Reached only when -749 yields no exception; callers then get null instead of update
		// counts.
		return null;
	}

	public Connection getConnection() throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return null;
	}

	public boolean getMoreResults(int current) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return false;
	}

	public ResultSet getGeneratedKeys() throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return null;
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return 0;
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return 0;
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return 0;
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return false;
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return false;
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return false;
	}

	public int getResultSetHoldability() throws SQLException 
	{
		validate();
		SQLException e = asaException(-749);
		if(e != null) {
			throw e;
		}
		return 0;
	}

	// JDBC 4.x methods
	public boolean isClosed() throws SQLException { return _connection == null; }
	/**
	 * The pooling hint is dropped after the connection check, and isPoolable always reports false.
	 */
	public void setPoolable(boolean poolable) throws SQLException { validate(); }
	public boolean isPoolable() throws SQLException { return false; }
	public void closeOnCompletion() throws SQLException { validate(); SQLException e = asaException(-749); if(e != null) { throw e; } }
	public boolean isCloseOnCompletion() throws SQLException { return false; }
	/**
	 * Returns this statement when it is an instance of iface; otherwise throws the -749 exception,
	 * or returns null if none is built.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { if(iface.isInstance(this)) { return iface.cast(this); } SQLException e = asaException(-749); if(e != null) { throw e; } return null; }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
