package welredex.ultralite.runtime;

/**
 * Progress status of a synchronization.
 */
public class UlSynchStatus {
    
    /**
     * Holds one of the state constants below; setState does not check the range.
     */
    private int _state;
    private int _tableCount;
    private int _tableIndex;
    private UlSynchOptions _options;
    private UlSyncStmt _stmt;
    private boolean _stop;
    
    /**
     * Both counters start at zero and are package-private so the runtime can update them in place.
     * The getters read the current values.
     */
    UlSynchStats sent = new UlSynchStats();
    UlSynchStats received = new UlSynchStats();
    
    /**
     * State codes. ERROR is numbered after DONE.
     */
    public static final int STARTING		= 0;
    public static final int CONNECTING		= 1;
    public static final int SENDING_HEADER	= 2;
    public static final int SENDING_TABLE	= 3;
    public static final int SENDING_DATA	= 4;
    public static final int FINISHING_UPLOAD	= 5;
    public static final int RECEIVING_UPLOAD_ACK= 6;
    public static final int RECEIVING_TABLE	= 7;
    public static final int RECEIVING_DATA	= 8;
    public static final int COMMITTING_DOWNLOAD	= 9;
    public static final int SENDING_DOWNLOAD_ACK= 10;
    public static final int DISCONNECTING	= 11;
    public static final int DONE		= 12;
    public static final int ERROR	= 13;
    
    /**
     * Leaves options and statement null. getUserData, isSqlError and getErrorCode allow for that.
     */
    public UlSynchStatus()
    {
        super();
    }
    
    public UlSynchStatus( UlSyncStmt stmt, UlSynchOptions options )
    {
        super();
        this._stmt = stmt;
        this._options = options;
    }

    public UlSynchStatus( UlSyncStmt stmt,
            UlSynchOptions options, int state, int tableCount, int tableIndex ) 
    {
	super();
	this._stmt = stmt;
	this._options = options;
        this._state = state;
        this._tableCount = tableCount;
        this._tableIndex = tableIndex;
    }
    
    public int getState()
    {
        return _state;
    }
    
    /**
     * Setters are package-private, so code outside the package can only read the status.
     */
    void setState( final int state )
    {
        this._state = state;
    }
    
    public int getTableCount()
    {
        return _tableCount;
    }    

    void setTableCount( final int tableCount )
    {
        this._tableCount = tableCount;
    }        
    
    public int getTableIndex()
    {
        return _tableIndex;
    }

    void setTableIndex( final int tableIndex )
    {
        this._tableIndex = tableIndex;
    }    
    
    /**
     * Get the user data past in on the UlSynchOptions object 
     * when the synchronization started
     * 
     * @return Object sent in when the synchronization started
     * @see UlSynchOptions#getUserData
     */
    public Object getUserData()
    {
	UlSynchOptions options = getSynchOptions();
	if( options != null ) {
	    return options.getUserData();
	}
	else {
	    return null;
	}
    }
    
    /**
     * Get the options for the synchronization event which
     * is in progress.
     * 
     * @return UlSynchOptions the options for the synchronization event
     */
    public UlSynchOptions getSynchOptions()
    {
	return _options;
    }

    void setSynchOptions( final UlSynchOptions options ) 
    {
            this._options = options;
    }    
    
    /**
     * Get the statement of the given synchronization operation.
     * 
     * @return UlSyncStmt the statement of the synch.
     * @see UlSynchStatus#getErrorCode
     */
    public UlSyncStmt getStatement()
    {
	return _stmt;
    }

    void setStatement( final UlSyncStmt stmt )
    {
            this._stmt = stmt;
    }    
    
    /**
     * Get whether the given event is an SQL error or
     * not.
     * 
     * @return boolean true if we have an SQL error code, false otherwise
     */
    public boolean isSqlError()
    {
	if( _stmt != null ) {
	    // Only negative codes count as errors. A positive code gives false here but is still
	    // returned by getErrorCode.
	    return ( _stmt._asa_error < 0 );
	}
	else {
	    return false;
	}
    }
 
    
    /**
     * Get the sql error code if we have one
     * 
     * @return int the sql error code, or 0 if there is no statement
     */
    public int getErrorCode()
    {
	if( _stmt != null ) {
	    return _stmt._asa_error;
	}
	else {
	    return 0;
	}
    }   
    
    /**
     * Can the synchronization event continue.  Returns false
     * once the synchronization has been cancelled.
     */
    public boolean isOKToContinue()
    {
	// Cancellation is one-way: nothing here clears the flag.
	if( _stop ) {
	    return false;
	}
	else {
	    return true;
	}
    }
    
    /**
     * Cancel the synchronization.
     */
    public void cancelSynchronization() 
    {
	// Only sets the flag. It takes effect only where isOKToContinue is checked.
	_stop = true;
    }
   
    
    public int getSentBytes()
    {
        return sent.bytes;
    }
    
    public int getSentInserts()
    {
        return sent.inserts;
    }
    
    public int getSentDeletes()
    {
        return sent.deletes;
    }
    
    public int getSentUpdates()
    {
        return sent.updates;
    }    
    
    public int getReceivedBytes()
    {
        return received.bytes;
    }
    
    public int getReceivedInserts()
    {
        return received.inserts;
    }
    
    public int getReceivedDeletes()
    {
        return received.deletes;
    }
    
    public int getReceivedUpdates()
    {
        return received.updates;
    }     
}
