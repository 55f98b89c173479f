package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.UlConnection;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlInteger;
import welredex.ultralite.runtime.UlSqlStmt;
import welredex.ultralite.runtime.UlStream;
import welredex.ultralite.runtime.UlSynchOptions;
import welredex.ultralite.runtime.UlUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

/** A JDBC connection to an UltraLite database.
  */
public class JdbcConnection extends UlConnection implements Connection {

    /**
     * The autocommit flag is passed straight to the base connection; this class adds no state of
     * its own.
     */
    public JdbcConnection( JdbcDatabase db, byte autocommit ) {
	super( db, autocommit );
    }
    
    
    

  /** Allocate a temporary statement, and bind it to this connection.
    * @return the allocated statement object
    */
  public UlStatement dummyStmtAlloc() {
    // Every runtime call below needs a statement to report errors through, so each wrapper
    // allocates one of these, calls throwOnError, and frees it in a finally block.
    UlStatement stmt = null;

    stmt = new UlStatement (this);
    return stmt;
  }
  
  /** Deallocate the given statement.
    * @param stmt the statement being deallocated
    */
  public static void dummyStmtFree( UlStatement stmt ) {
    // Exceptions from close are swallowed so that freeing in a finally block never hides the
    // SQLException already being thrown. A null stmt is tolerated the same way, since the
    // NullPointerException is caught.
    try {
      stmt.close();
    } catch( Exception e ) {
    }
  }
  
  /** Build the exception for the given SQL Anywhere error code.
    * @param code the error code.
    * @return the exception, or null if the code is not found.
    */
  private static SQLException asaError( int code ) {
    // The search is linear and the first matching code wins. The result is null when nothing is
    // found. Every caller throws only on a non-null result, so a null here makes an unsupported
    // method fall through and return its default value.
    int index = -1;
    for( int i = 0; i < AsaError._codes.length; i++ ) {
      if( code == AsaError._codes[i] ) {
        index = i;
        break;
      }
    }
    // The matching index is used for both the message and the SQL state, so the message table and
    // AsaError._states must stay parallel to AsaError._codes.
    return index > 0 ? new SQLException( UlDefn.getAsaMsg( index ), AsaError._states[index], code ) : null;
  }
  
  /** Get the global autoincrement usage flag.
    * @return the flag's value.
    */
  public short getGlobalAutoIncUsage() throws SQLException {
    short _sqlretval = 0;

    UlStatement stmt = dummyStmtAlloc();
    try {
      // The runtime call records any failure on stmt rather than throwing, which is why
      // throwOnError must follow before the value is trusted.
      _sqlretval = welredex.ultralite.runtime.UlAutoinc.getGlobalAutoincUsage( stmt );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

    return _sqlretval;
  }
  
  /** Count how many rows are pending upload.
    * @param pubId Filter the count based on this publication.
    * @param minupdats the minimum <CODE>timestamp_increment</CODE> to filter on.
    */
  public long countUploadRows( int pubId, long minupdats ) throws SQLException {
    long _sqlretval = 0;

    UlStatement stmt = dummyStmtAlloc();
    try {
      // The publication and timestamp filters are applied by the database; this method only adds
      // the statement handling.
      _sqlretval = _database.countUploadRows( stmt, pubId, minupdats );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

    return _sqlretval;
  }
  
  /** Get the last download time of the given publication.
    */
  public long getLastDownloadTimeLong(int pubId) throws SQLException {
    long _sqlretval = 0;

    UlStatement stmt = dummyStmtAlloc();
    try {
      _sqlretval = _database.getLastDownloadTimeLong( stmt, pubId );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

    return _sqlretval;
  }
  
  /** Get the last download time of the given publication.
    */
  public Date getLastDownloadTimeDate(int pubId) throws SQLException {
    Date _sqlretval = null;

    UlStatement stmt = dummyStmtAlloc();
    try {
      // If the runtime reports an error, throwOnError discards this value by throwing. Otherwise
      // it may still be null if the database returns none.
      _sqlretval = _database.getLastDownloadTimeDate( stmt, pubId );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

    return _sqlretval;
  }
  
  /** Reset a client's last-download timestamp.
    * @param pub the publication whose last-download timestamp is being reset.
    */
  public void resetLastDownloadTime( int pub ) throws SQLException {

    UlStatement stmt = dummyStmtAlloc();
    try {
      _database.resetLastDownloadTime( stmt, pub );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

  }
  
  /**
    * Mobile Link Administration.
    * <p>
    * Grant <b>CONNECT</b> privileges to MobiLink user or group.
    * <p>
    *
    * @param mlUser MobiLink username
    * @param mlUserGroup group name.
    *
    **/
  public void grant(String mlUser, String mlUserGroup) throws SQLException {
    // A null name stays null and is passed on as null rather than as an empty array.
    char[]	userName    = null;
    char[]	userGrpName = null;

    if (mlUser != null) {
      int len = mlUser.length();
      // The runtime takes char arrays, so each string is copied in full.
      userName = new char[len];
      mlUser.getChars(0, len, userName, 0);
    }

    if (mlUserGroup != null) {
      int len = mlUserGroup.length();
      userGrpName = new char[len];
      mlUserGroup.getChars(0, len, userGrpName, 0);
    }

    UlStatement	stmt = dummyStmtAlloc();    
    try {
      UlUser.grantConnectTo( stmt, userName, userGrpName );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

  }
  
  /**
    * Mobile Link Administration.
    * <p>
    * Revoke <b>CONNECT</b> privileges of a MobiLink user.
    * <p>
    *
    * @param user MobiLink username
    *
    **/
  public void revoke( String user ) throws SQLException {
    char[]	userName = null;

    if (user != null) {
      int len = user.length();
      userName = new char[len];
      user.getChars(0, len, userName, 0);
    }

    UlStatement	stmt = dummyStmtAlloc();    
    try {
      UlUser.revokeConnectFrom( stmt, userName );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

  }
  
  /** Get a prepared SQL statement.
    * @param stmt the SQL code of the statement.
    * @return the prepared statement.
    */
  public UlSqlStmt getQuery(String stmt) throws SQLException {
    return ((JdbcDatabase)this._database).getQuery( stmt, this );
  }

  /** Get the last identity value generated.
    */
  public long getLastIdentity() throws SQLException {
    long _sqlretval = 0;

    // This integer holds the identity value. It is separate from the statement, so the finally
    // block must release both.
    UlInteger ident = (UlInteger)welredex.ultralite.runtime.UlDomain.alloc( 21, 8, 0 ).create();
    UlStatement stmt = dummyStmtAlloc();
    try {
      welredex.ultralite.runtime.UlRtInteger.getIdentity( stmt, ident );
      // The value is read before throwOnError. On error it is discarded, because the exception
      // leaves the method before the return.
      _sqlretval = ident.getValue();
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
      // This is destroyed after the statement is freed. Both run on every path, including when
      // getIdentity or throwOnError throws.
      ident.destroy();
    }

    return _sqlretval;
  }
  
  /** Set this connection's global autoincrement database ID.
    * @param id the database ID.
    */
  public void setDatabaseID( int id ) throws SQLException {

    UlStatement stmt = dummyStmtAlloc();
    try {
      welredex.ultralite.runtime.UlAutoinc.setDatabaseId( stmt, id );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

  }
  
  /** Get this connection's global autoincrement database ID.
    * @return the database ID.
    */
  public int getDatabaseID() throws SQLException {
    int _sqlretval = 0;

    UlStatement stmt = dummyStmtAlloc();
    try {
      _sqlretval = welredex.ultralite.runtime.UlAutoinc.getDatabaseId( stmt );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

    return _sqlretval;
  }
  
  /** Get a prepared UPDATE statement.
    * @param stmt the SQL code of the statement.
    * @return the prepared statement.
    */
  public UlSqlStmt getUpdate(String stmt) throws SQLException {
    return ((JdbcDatabase)this._database).getUpdate( stmt, this );
  }

  /** Perform MobiLink synchronization.
    * @param options the synchronization options.
    */
  public void synchronize( UlSynchOptions options ) throws SQLException {

  UlStatement stmt = dummyStmtAlloc();
    try {
      stmt.synchronize( options );
      stmt.throwOnError();
    } finally {
      dummyStmtFree( stmt );
    }

  }
  
  /** Perform MobiLink synchronization.
    * @param pubNames a list of the names of the publications being synchronized.
    * @param syncUser the MobiLink synchronization user.
    * @param syncPass the password of the MobiLink synchronization user.
    * @param progressCallback function called periodically to indicate the synchronization's progress
    * @param parms extended parameters to the synchronization algorithm.
    */
  public void synchronize(String pubNames, String syncUser, String syncPass, UlStream progressCallback, String parms) throws SQLException {

    // Validation comes before any options are built, so a closed connection fails without touching
    // the database.
    validate();
    UlSynchOptions options = new UlSynchOptions();
    options.setUserName( syncUser );
    options.setPassword( syncPass );
    options.setStream( progressCallback );
    options.setStreamParms( parms );
    int mask = 0;
    // A null list selects no publications, giving mask 0. Names are trimmed but compared
    // case-sensitively, and names matching no publication are silently ignored.
    for( String name : pubNames == null ? new String[0] : pubNames.split( "," ) ) {
      for( int i = 0; i < _database.getPublicationCount(); i++ ) {
        // Bit i stands for the publication at index i. For example, with publications [A, B, C],
        // "A, C" sets bits 0 and 2, so mask = 5. Repeating a name sets the same bit again, so it
        // has no further effect.
        if( name.trim().equals( _database.getPublicationName( i ) ) ) mask |= 1 << i;
      }
    }
    options.setSynchPublication( mask );
    // The overload then allocates its own statement and checks for errors, so no statement is held
    // here.
    synchronize( options );

  }
  
  /** Get a DefragIterator object for defragmenting this Connection's database.
    */
  public JdbcDefragIterator getDefragIterator() throws SQLException {
    validate();
    return ( new JdbcDefragIterator( this ) );
  }
  
  /** Allow the connection to do synchronization deletes.
    */
  public void startSynchronizationDelete(){ setStopSynchronization( false ); }

  /** Prevent the connection from doing synchronization deletes.
    */
  public void stopSynchronizationDelete(){ setStopSynchronization( true ); }

  /**
    * This method has no effect other than to validate the Connection.
    * 
    */
    public void clearWarnings() throws java.sql.SQLException{ validate(); };
  
  /**
    * This method closes the database connection.
    * 
    */
	public void close() throws java.sql.SQLException { validate(); closeConnection(); }
  
  /**
    * Commits all changes made in the current transaction.
    * 
    */
	public void commit() throws java.sql.SQLException
  { validate(); UlStatement stmt = dummyStmtAlloc(); try{  stmt.commit( 0 ); stmt.throwOnError(); }finally{ dummyStmtFree( stmt );}; };
  
  /**
    * Creates a Statement object for sending SQL statements to the database.
    * 
    */
	public java.sql.Statement createStatement() throws java.sql.SQLException
  { validate(); return ((JdbcDatabase)this._database).createStatement( this ); };
  
  /**
    * This method is not currently supported.
    * 
    */
	public String getCatalog() throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  // This is the shared pattern for unsupported operations. If error -749 is found in the table,
  // its exception is thrown; otherwise the method returns null.
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; }  
  /**
    * This method is not currently supported.
    * 
    */
	public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; }
  
  /**
    * This method has no effect other than to validate the Connection.
    * 
    */
	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
  { validate(); return null; };
  
    /**
    * This method is not currently supported.
    * 
    */
	public int getTransactionIsolation() throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return 0; }  /**
    * Retrieves whether this Connection object has been closed.
    * 
    */
	public boolean isClosed() throws java.sql.SQLException { 
    // The closed test is taken under the runtime's global lock, so it sees the _database field
    // consistently with code that clears it under the same lock.
    synchronized( welredex.ultralite.runtime.UlSqlStmt.getSynchLock() ){ return _database == null;} };
  
    /**
    * This method does nothing, other than to validate the Connection.
    * 
    */
	public String nativeSQL( String s ) throws java.sql.SQLException { validate(); return s; };
	
    /**
    * This method is not currently supported.
    * 
    */
	public java.sql.CallableStatement prepareCall( String s ) throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; }  /**
    * Creates a PreparedStatement object for sending parameterized SQL
    * statements to the database.
    * 
    */
	public java.sql.PreparedStatement prepareStatement( String s ) throws java.sql.SQLException { 
  // A null from getPrepStmt is turned into error 111. If that code is not in the table, null is
  // returned to the caller.
  validate(); PreparedStatement _pstmt = (PreparedStatement)((JdbcDatabase)this._database).getPrepStmt( s, this );
  if( null == _pstmt ) {  SQLException _sqlexc = asaError( 111 ); if ( null != _sqlexc )throw _sqlexc; };
  return _pstmt;
  }
  
    /**
    * This method rolls back any changes made in the current transaction.
    * 
    */
	public void rollback() throws java.sql.SQLException
  { validate(); UlStatement stmt = dummyStmtAlloc(); try{  stmt.rollback(); stmt.throwOnError(); }finally{ dummyStmtFree( stmt );}; }
  
    /**
    * This method is not currently supported.
    * 
    */
	public void setCatalog( String s ) throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
   }
  
    /**
    * This method is not currently supported.
    * 
    */
	public void setTransactionIsolation( int i ) throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
   }
  
	public java.sql.Statement createStatement( int i, int l ) throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; }  
	public java.sql.PreparedStatement prepareStatement( String s, int i, int l ) throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; }  
	public java.sql.CallableStatement prepareCall( String s, int i, int l ) throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; }
  
	public java.util.Map getTypeMap() throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; }  
	public void setTypeMap( java.util.Map m ) throws java.sql.SQLException
  {
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
   }
  public java.sql.Statement          createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability  ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; };
  public java.sql.PreparedStatement  prepareStatement( String s, int autoGeneratedKeys ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; };
  public java.sql.PreparedStatement  prepareStatement( String s, int[] columnIndexes  ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; };
  public java.sql.PreparedStatement  prepareStatement( String s, String[] columnNames ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; };
  public java.sql.PreparedStatement  prepareStatement( String s, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; };
  public java.sql.CallableStatement  prepareCall( String s, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; };
  public void                        setHoldability( int holdability ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
   };
  public int                         getHoldability() throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return 0; };
  public java.sql.Savepoint          setSavepoint() throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; };
  public java.sql.Savepoint          setSavepoint( String name ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
  return null; };
  public void                        releaseSavepoint( java.sql.Savepoint savepoint ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
   };
  public void                        rollback( java.sql.Savepoint savepoint ) throws SQLException{ 
  SQLException _sqlexc = null;
  validate(); _sqlexc = asaError( -749 );  if ( null != _sqlexc )throw _sqlexc;
   };
  
  // JDBC 4.x methods
  public java.sql.Clob createClob() throws SQLException { validate(); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; return null; }
  public java.sql.Blob createBlob() throws SQLException { validate(); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; return null; }
  public java.sql.NClob createNClob() throws SQLException { validate(); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; return null; }
  public java.sql.SQLXML createSQLXML() throws SQLException { validate(); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; return null; }
  public java.sql.Array createArrayOf( String typeName, Object[] elements ) throws SQLException { validate(); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; return null; }
  public java.sql.Struct createStruct( String typeName, Object[] attributes ) throws SQLException { validate(); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; return null; }
  /**
   * The timeout is ignored and no round trip is made; validity means only that the connection is
   * not closed.
   */
  public boolean isValid( int timeout ) throws SQLException { return !isClosed(); }
  /**
   * This method does not validate. The interface requires SQLClientInfoException here, so the -749
   * error is rewrapped with its message, state and code.
   */
  public void setClientInfo( String name, String value ) throws java.sql.SQLClientInfoException {
  SQLException _sqlexc = asaError( -749 );
  // The single property name is reported as unknown, as the failed-properties map of
  // SQLClientInfoException expects.
  if ( null != _sqlexc )throw new java.sql.SQLClientInfoException( _sqlexc.getMessage(), _sqlexc.getSQLState(), _sqlexc.getErrorCode(), java.util.Collections.singletonMap( name, java.sql.ClientInfoStatus.REASON_UNKNOWN_PROPERTY ) ); }
  public void setClientInfo( java.util.Properties properties ) throws java.sql.SQLClientInfoException {
  // Every property is reported as unknown. A null properties argument gives an empty map, and the
  // exception is still thrown.
  java.util.Map<String, java.sql.ClientInfoStatus> _failed = new java.util.HashMap<String, java.sql.ClientInfoStatus>();
  if ( null != properties ) for ( String _name : properties.stringPropertyNames() ) _failed.put( _name, java.sql.ClientInfoStatus.REASON_UNKNOWN_PROPERTY );
  SQLException _sqlexc = asaError( -749 );
  if ( null != _sqlexc )throw new java.sql.SQLClientInfoException( _sqlexc.getMessage(), _sqlexc.getSQLState(), _sqlexc.getErrorCode(), _failed ); }
  /**
   * Client info is never stored, so lookups always return null and the full set is always an empty
   * Properties object.
   */
  public String getClientInfo( String name ) throws SQLException { validate(); return null; }
  public java.util.Properties getClientInfo() throws SQLException { validate(); return new java.util.Properties(); }
  /**
   * The schema is accepted and discarded; getSchema always returns null.
   */
  public void setSchema( String schema ) throws SQLException { validate(); }
  public String getSchema() throws SQLException { validate(); return null; }
  public void abort( java.util.concurrent.Executor executor ) throws SQLException { validate(); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; }
  public void setNetworkTimeout( java.util.concurrent.Executor executor, int milliseconds ) throws SQLException { validate(); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; }
  public int getNetworkTimeout() throws SQLException { validate(); return 0; }
  /**
   * This does not validate. It succeeds only when this object already implements iface; there is
   * no wrapped delegate to unwrap to.
   */
  public <T> T unwrap( Class<T> iface ) throws SQLException { if ( iface.isInstance( this ) ) return iface.cast( this ); SQLException _sqlexc = asaError( -749 ); if ( null != _sqlexc )throw _sqlexc; return null; }
  /**
   * The result matches unwrap: true exactly when unwrap would return this.
   */
  public boolean isWrapperFor( Class<?> iface ) throws SQLException { return iface.isInstance( this ); }
}
