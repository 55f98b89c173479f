package welredex.ultralite.runtime;

/**
 * Typed, per-column form of one table row. Rows are converted to and from the compact stored form
 * by retrieve and store, and the pair must agree on the order of null bits and values.
 */
public class ExpandedRow extends Base implements Reusable {
    public byte         _state;
    public byte         _connection_id;
    public UlSqlda	_column;
    public TableSchema  _table;

    /**
     * Returns the number of stored bytes consumed. Columns at or beyond table_level_id are not
     * read, and their values and null flags keep whatever they held before.
     */
    public int retrieve(StoredRow row, int table_level_id, UlSyncStmt stmt) {

	/* Takes a stored row and expands the contents into this expanded row.
	 */
	int expanded_columns;

	expanded_columns = _column._count;

	RowRetrieve help = Support._memmgr.allocRowRetrieveInfo(row, 
                             _table._store_prefix_size, stmt);

	// With 5 expanded columns and table_level_id 3, only columns 0 to 2 are filled.
	int ncol = Math.min(expanded_columns, table_level_id);
	
	for (int i = 0; i < ncol; i++) {
	    boolean column_is_null = false;

	    // Non-nullable columns have no null bit in storage, so reading one here would shift every
	    // later field.
	    if (_table.columnIsNullable(i)) {
		column_is_null = help.retrieveBit();
	    }
	    if (!column_is_null) {
		_column._value[i].retrieve(help);
	    }
	    _column._null[i] = column_is_null;
	}
	int len = help.size();
	Support._memmgr.freeRowRetrieveInfo(help);
	return len;
    }


    /**
     * Returns the stored length. Every column in the schema is written, in the same order retrieve
     * reads them.
     */
    public int store(StoredRow row, UlSqlStmt stmt) {
	/* This function inputs an expanded row and a prefix and
         * produces a Stored_Row. That means it converts the representation
         * from the typed form suitable for a WHERE-clause evaluate
         * to the more compact form suitable for storage.
	 */
	int len = 0;
	int column_count;
	UlValue[] vect;
	TableSchema table;

	table = _table;
	vect = _column._value;
	column_count = table._domains.length;
	RowStore help = Support._memmgr.allocRowStoreInfo(row, 
                            _table._store_prefix_size, stmt);


	for (int col_num = 0; col_num < column_count; col_num++) {
	    // Nullable columns get a bit first. A null column writes only that bit and no value.
	    if (table.columnIsNullable(col_num)) {
		/* store null value bit with row */
		boolean column_is_null = _column._null[col_num];
		help.storeBit(column_is_null);
		if (column_is_null) {
		    continue;
		}	
	    }
	    // Non-nullable columns always write their value, whatever _null says.
	    vect[col_num].store(help);
	}
	help.clearBits();
	len = help.size();
	Support._memmgr.freeRowStoreInfo(help);
	return len;
    }

    public ExpandedRow (int size) {
	_column = Support._memmgr.allocUlSqlda(size);

    }
    
    public void completed() {
	// The active check makes a second call a no-op, so _column is not completed twice.
	if (isActive()) {
	    _column.completed();
	    super.completed();
	}
    }

    public void reuse()
    {
	super.reuse();
	_state = 0;
	_connection_id = 0;
	_column.reuse();
    }

    void zeroOut() {
	UlValue[] vect;
	boolean[] is_null;
	// Walks from the last column down to 0. Each null flag becomes whatever the value's zeroOut
	// returns.
	for (int i = _column._count; i > 0; ) {
	    --i;
	    vect = _column._value;
	    is_null = _column._null;
	    is_null[i] = vect[i].zeroOut();
	}
    }
    final boolean isMaybeState() {
	// states 2, 5, 8 and 12
	final int MASK = 0x1124;
	return (1 << _state & MASK) != 0;

    }
	
    /**
     * Every state from 3 upward counts, so maybe states 5, 8 and 12 are also delete states.
     */
    final boolean hasDeleteState() {
	return _state >= 3;
    }


    void incrementBlobCounts(UlSqlStmt stmt) {
        // The reference count for all in the row blobs are updated
        // so that the blob is not deleted when the blob column
        // is overwritten

        for (int i = 0; i< _column._count; i++) {
            // Only non-null blob columns are touched. A zero handle or one hvBlobRemove reports is
            // skipped.
            if (!_column._null[i] && _column._value[i].getDomain().isBlob()) {
                int new_blob_handle = ((UlBlob)_column._value[i])._handle;

                if(!stmt.getDatabase().hvBlobRemove(new_blob_handle)) {
                    if (new_blob_handle != 0) {
                        // increments reference count for the blob
                        PermMemMgr persistent = stmt.persistentMemMgr();
                        int next_blob_handle = 0;
                        // The count is raised under the chunk's write lock and released right
                        // after.
                        UlBlob.Chunk blob_chunk =
                        persistent.blobChunkWriteLock(stmt, new_blob_handle);
                        blob_chunk._ref_count++;
                        persistent.blobChunkWriteUnlock(stmt, blob_chunk, new_blob_handle);
                        if (blob_chunk._ref_count == 0) {
                            // last reference to blob is being released
                            // free all chunks in the chain
                            for(;;) {
                                // blob handle becomes STALE
                                persistent.blobChunkFree(stmt, new_blob_handle);
                                if(next_blob_handle == 0) {
                                    break;
                                }
                                // select the next blob in the chain
                                new_blob_handle = next_blob_handle;
                                blob_chunk = persistent.blobChunkReadLock(stmt, new_blob_handle);
                                next_blob_handle = blob_chunk._link_next;
                                persistent.blobChunkReadUnlock(stmt,blob_chunk, new_blob_handle);
                            }
                        }
                    }
                }
            }
        }
    }
}
