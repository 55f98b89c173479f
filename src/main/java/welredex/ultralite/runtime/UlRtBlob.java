/*
 * Static helpers for blob values: assignment, and reference counting on the chain of chunks a blob
 * owns in persistent memory. A blob holds the handle of its first chunk, 0 meaning none, and each
 * chunk names the next through _link_next, with 0 ending the chain. decrementRefCount uses the
 * first chunk's count to decide when the whole chain is freed.
 */
package welredex.ultralite.runtime;

public class UlRtBlob {

    public    static  boolean        assign(           UlValue dest_value,
                                                       UlValue src_value )
    {
        UlBlob                  target,
                                source;

        target = (UlBlob)dest_value;
        source = (UlBlob)src_value;

        // The target keeps its own domain in the assignment.
        target.assign( source, target._domain );

        return false;
    }

    public    static  boolean        assign(           UlValue dest_value,
                                                       UlValue src_value,
                                                       boolean source_is_null )
    {
        boolean                 target_is_null ;
        UlBlob                  target,
                                source;

        // A null source leaves target untouched and returns true.
        if( !source_is_null )
        {
            target = (UlBlob)dest_value;
            source = (UlBlob)src_value;

            target.assign( source, target._domain );

            target_is_null = false;
        } else
            target_is_null = source_is_null;

        return target_is_null;
    }

    public    static  void            decrementRefCount( UlSqlStmt       sql_stmt,
                                                       UlValue         value    )
    {
        int                chunk_handle,
                                next_handle,
                                saved_handle ;

        saved_handle = chunk_handle = ((UlBlob)value)._handle;

        // A handle of 0 means no chain, so nothing is locked or counted.
        if( 0 == saved_handle ) chunk_handle = 0;

        if( 0 != chunk_handle )
        {
            PermMemMgr      mm = sql_stmt.persistentMemMgr();
            UlBlob.Chunk    chunk;
            boolean         free = false;

            // The count change and the read of the next link both happen under the write lock,
            // before the unlock.
            chunk = mm.blobChunkWriteLock( sql_stmt, chunk_handle );

            chunk._ref_count--;

            next_handle = chunk._link_next ;

            mm.blobChunkWriteUnlock( sql_stmt, chunk, chunk_handle );

            // Only the first chunk's count is tested; once it reaches 0, every chunk in the chain
            // is freed without checking its own count.
            if( chunk._ref_count == 0 )
            {
                free = true;

                // Free the whole chain of chunks
                do {
                    if( free ) mm.blobChunkFree( sql_stmt, chunk_handle );

                    if( next_handle != 0 )
                    {
                        // There was a next, so now we need to read it.
                        //
                        chunk_handle = next_handle;
                        // Each chunk's link is read before the next pass frees that chunk, so the
                        // walk never reads a chunk after freeing it.
                        chunk = mm.blobChunkReadLock( sql_stmt, chunk_handle );
                        next_handle = chunk._link_next;

                        mm.blobChunkReadUnlock( sql_stmt, chunk, chunk_handle );
                        chunk = null;
                    } else break;
                } while( true );
            }
        }
    }

    /**
     * Adds one reference to the first chunk of a non-empty chain under its write lock.
     */
    public    static  void            incrementRefCount( UlSqlStmt       sql_stmt,
                                                       UlValue         value    )
    {
        int                chunk_handle,
                                next_handle,
                                saved_handle ;

        saved_handle = chunk_handle = ((UlBlob)value)._handle;

        if( 0 == saved_handle ) chunk_handle = 0;

        if( 0 != chunk_handle )
        {
            PermMemMgr      mm = sql_stmt.persistentMemMgr();
            UlBlob.Chunk    chunk;
            boolean         free = false;

            chunk = mm.blobChunkWriteLock( sql_stmt, chunk_handle );

            chunk._ref_count++;

            mm.blobChunkWriteUnlock( sql_stmt, chunk, chunk_handle );

            if( chunk._ref_count == 0 )
            {
                free = true; next_handle = 0;

                do {
                    if( free ) mm.blobChunkFree( sql_stmt, chunk_handle );

                    if( next_handle != 0 )
                    {
                        // There was a next, so now we need to read it.
                        //
                        chunk_handle = next_handle;
                        chunk = mm.blobChunkReadLock( sql_stmt, chunk_handle );
                        next_handle = chunk._link_next;

                        mm.blobChunkReadUnlock( sql_stmt, chunk, chunk_handle );
                        chunk = null;
                    } else break;
                } while( true );
            }
        }
    }
}
