/*
 * Keeps a small table of user permission entries inside one persistent stored row, whose handle is
 * registered as global persistent data slot 1. init allocates the row and writes a 4-byte header
 * of two shorts: the allocated entry count at offset 0 and the used entry count at offset 2. Four
 * 52-byte entries follow the header. The other methods fetch the handle from slot 1 on every call.
 * Callers lock the row, pass the StoredRow to find, create or delete, then call the matching
 * unlock. Entries stay packed because create appends at the used count and delete moves the last
 * entry into the freed slot, so entry order is not kept.
 */
package welredex.ultralite.runtime;

class UlUserPermTable 
//===============
{
    private static final int fmt_int         = 2;

    // size in bytes of one entry
    private static final int bytes_required     = 52;

    // number of entries allocated by init
    private static final int count              = 4;

    private static final int bytes_number = 1;

    // header: allocated entry count followed by used entry count
    private static final int fixed_elements = 2 * fmt_int;
    
    /**
     * Returns the byte size of a row with r entries: the 4-byte header plus r times 52. For
     * example, r = 4 gives 4 + 208 = 212, the size init allocates.
     */
    public static int getSize( int r )
    {
        return 2 * fmt_int + r * bytes_number * bytes_required;
    }

    public static boolean init( UlSqlStmt stmt ) 
        //--------------------------------------------------------
    {
        boolean big_endian = stmt._connection._database._big_endian;
        // Allocates 4 + 4 * 52 = 212 bytes. A handle of 0 means the allocation failed, and the row
        // object is then read from stmt._object.
        int h = stmt.persistentMemMgr().storedRowNew( stmt, 2 * fmt_int + 1 * count * bytes_required );

        if ( h == 0 ) return false;
	
        if ( stmt._object == null ) {
            return false;
	}
        
        StoredRow root = (StoredRow)stmt._object;

        // The number of permission entries allocated
        root.writeShort(0, count, big_endian);

        // The number of permission elements currently written to the table

        root.writeShort(fmt_int, 0, big_endian);

        // The row is unlocked before the error check, so both outcomes leave it unlocked.
        stmt.persistentMemMgr().storedRowWriteUnlock( stmt, root, h );
	
        // Check to see if this worked.
        boolean failed = ( ((int)stmt._asa_error >= 0) ? false : true );
        if ( failed )
	{
            return false;
	}
        else if ( stmt.persistentMemMgr().setGPD( stmt, 1, h ) == false )
        {
            // If the handle cannot be stored in slot 1, the row is freed so that no allocated row
            // is left without a slot naming it.
            stmt.persistentMemMgr().storedRowFree( stmt, h );

            return false;
        }
        else
	{
            return true;
	}
    }

    public static void fini( UlSqlStmt stmt ) 
        //--------------------------------------------------------
    {
        int h2 = stmt.persistentMemMgr().getGPD( stmt, 1 );
        stmt.persistentMemMgr().storedRowFree( stmt, h2 );
    }
    
    public static StoredRow writeLock( UlSqlStmt stmt )
    //--------------------------------------------------
    {
        // A handle of 0 in slot 1 means no table row exists, and the caller then gets null instead
        // of a locked row.
        int h2 = stmt.persistentMemMgr().getGPD( stmt, 1 );
        if( h2 != 0 )
        {
            return stmt.persistentMemMgr().storedRowWriteLock( stmt, h2 );
        }
        return null;
    }
    
    public static void writeUnlock( UlSqlStmt stmt, StoredRow row )
    //-------------------------------------------------------------
    {
        int h2 = stmt.persistentMemMgr().getGPD( stmt, 1 );
        stmt.persistentMemMgr().storedRowWriteUnlock( stmt, row, h2 );
    }
    
    public static StoredRow lock( UlSqlStmt stmt )
    //---------------------------------------------
    {
        int h2 = stmt.persistentMemMgr().getGPD( stmt, 1 );
        if( h2 != 0 )
        {
            return stmt.persistentMemMgr().storedRowReadLock( stmt, h2 );
        }
        return null;
    }
    
    public static void unlock( UlSqlStmt stmt, StoredRow row )
    //--------------------------------------------------------
    {
        int h2 = stmt.persistentMemMgr().getGPD( stmt, 1 );
        stmt.persistentMemMgr().storedRowReadUnlock( stmt, row, h2 );
    }
    
    /**
     * Scans the used entries in order. Each entry starts with the user id bytes and ends with a
     * zero byte. It returns the first matching index, or -1 if none match.
     */
    public static int find( UlSqlStmt stmt, StoredRow root, byte user_id[] ) 
    //------------------------------------------------------------------------------
    {
        boolean big_endian = stmt._connection._database._big_endian;
        short n = root.readShort( fmt_int, big_endian );

        int pos;

        for( int i = 0; i < n; i++ )
        {
            boolean mismatch = false;
	
            pos = fixed_elements + i * bytes_number * bytes_required;
	
            for( int j = 0; j < user_id.length; j++ )
            {
                if( user_id[j] != root._bytes[pos] )
                {
                    mismatch = true;
                    break;
                }

                pos += bytes_number;
            }

            // After a full match, pos points just past the id, so the zero byte check rejects a
            // stored id that only begins with user_id. For example, with user_id {7,8}, the entry
            // {7,8,0,...} matches but {7,8,9,0,...} does not.
            if( mismatch == false && root._bytes[pos] == 0 )
            {
                // Same user so return the index
                return i;
            }
        }
        return -1;
    }
        
    /**
     * Reserves the next free slot by raising the used count and returns its index; the caller
     * fills in the entry bytes. Once the used count reaches the allocated count (4 after init), it
     * returns -1.
     */
    public static int create( UlSqlStmt stmt, StoredRow root ) 
    //-------------------------------------------------
    {
        boolean big_endian = stmt._connection._database._big_endian;
        short total_allocated = root.readShort( 0, big_endian );
        short next_free = root.readShort( fmt_int, big_endian );
        short index;
	
        if ( next_free < total_allocated )
        {
            index = (short)next_free;

            root.writeShort( fmt_int, (short)(next_free+1), big_endian );
        }
        else index = -1;	// no space left
	
        return (int)index;
    }
    
    /**
     * Expects id to be below the used count, which must be at least 1. When id is the last entry,
     * the copy moves the entry onto itself and only the count shrinks.
     */
    public static void delete( UlSqlStmt stmt, StoredRow root, int id )
    //---------------------------------------------------------
    {
        boolean big_endian = stmt._connection._database._big_endian;
        int n = root.readShort( fmt_int, big_endian );
        --n;
        
        root.writeShort( fmt_int, (short)n, big_endian );
        
        // move the last entry into the freed slot
        int src = fixed_elements + n * bytes_number * bytes_required;
        int dst = fixed_elements + id * bytes_number * bytes_required;
        
        for( int i = 0; i < bytes_required; i++ )
        {
            root._bytes[dst] = root._bytes[src];
            src += bytes_number;
            dst += bytes_number;
        }
    }
}
