package welredex.ultralite.runtime;

/**
   SYNCHRONIZATION -- Control
   MobiLink Synchronization Support
 */
class UlSyncCtlDb implements UlSyncCtl {
    /** The searching control. */
    UlIndex.CompareCtl _srch_ctl;
    /** The table handle for this table. */
    Table _table;
    /** The SQL statement. */
    private UlSqlStmt _stmt;
    /** Boolean as to whether the current row has been retrieved yet. */
    boolean _curr_row_retrieved;
    /** The primary index. */
    UlIndex _primary_index;


    /** The stored row. */
    StoredRow _new_stored;
    /** Whether or not we need to check for predicate rows. */
    boolean _check_predicates;
    /** Index position used when scanning the primary index. */
    UlIndex.IndexPos _pos;
    /**
     * Created by uploadBlobsStart over the row last returned by uploadRow; cleared by
     * uploadBlobsComplete.
     */
    UlBlob.ChunkIteratorStored _blob_iter;
    /** Whether or not we need to force the next row to be considered for predicates. */
    boolean _force_next_row_predicate;
    /** Temporary buffers for row and for size. */
    int _curr_handle;
    /**
     * Set true by downloadInsert when an existing row with the same key is being replaced; always
     * false for tables with BLOB columns.
     */
    boolean _valid_update;
    /**
     * Set true by downloadInsert when no matching row was flagged; always false for tables with
     * BLOB columns.
     */
    boolean _valid_insert;
    /**
     * Handle of the row allocated by downloadInsert; reset to zero by downloadInsertFailure once
     * freed.
     */
    int _row_handle;
    /** Temporary buffers for row and for size. */
    int _next_handle;
    UlSynchOptions _sync_opts;
    /**
     * Look-ahead row for uploadRow; swapped with _curr_row as the scan advances.
     */
    ExpandedRow _next_row;
    /**
     * Operation code chosen by uploadRow for the row it returns; read by uploadOpcode.
     */
    byte _synch;
    int _next_rowid;
    /** Temporary buffers for row and for size. */
    int _curr_rowid;
    /**
     * Chunk being filled (download) or sent (upload); null before the first chunk of a BLOB.
     */
    UlBlob.Chunk _chunk;
    int _rowid;
    int _chunk_handle;
    /**
     * Handle of the last completed download chunk, kept so the next chunk start can unlock it.
     */
    int _last_ch_handle;

    int _curr_size;
    /** Temporary buffers for row and for size. */
    int _next_size;
    /** Temporary buffers for row and for size. */
    ExpandedRow _curr_row;
    /**
     * Size recorded at chunk start and written into the chunk only when it completes without
     * error.
     */
    int _chunk_size;
    /**
     * Captured when a table's download starts so undoDownloadedRows can restore the row ids of
     * open cursors.
     */
    Table _last_recorded;
    /**
     * Non-null only between downloadStart and downloadComplete; holds the caller's connection
     * while the download uses its own.
     */
    UlConnection _orig_connection;
 /**
     * Check the download only rows in a database.
     */
    private static MapRowProcessor _check_download_only_rows =
        new  MapRowProcessor() {
            // Each processor forwards one map entry to its iterator's statement; the boolean
            // result is passed back to mapIterate.
            final boolean process(MapIterator itr) {
                return itr._stmt.checkDownloadOnlyRow(itr);
            }
        };
    /**
     * Reset the downloads in a database.
     */
    private static MapRowProcessor _reset_download_rows =
        new MapRowProcessor() {
            final boolean process(MapIterator itr) {
                return itr._stmt.resetDownloadRow(itr);
            }
        };
    /**
     * Reset an upload.
     * @see UlSyncCtlDb#_check_download_only_rows
     */
    private static MapRowProcessor _reset_upload_rows =
        new MapRowProcessor() {
            final boolean process(MapIterator itr) {
                return itr._stmt.resetUploadRow(itr);
            }
        };
    /**
     * Rollback download.
     * @see UlSyncCtlDb#_check_download_only_rows
     */
    private static MapRowProcessor _rollback_download_rows =
        new MapRowProcessor() {
            final boolean process(MapIterator itr) {
                return itr._stmt.rollbackDownloadRow(itr);
            }
        };
    /**
     * Upload has failed.
     * @see UlSyncCtlDb#_check_download_only_rows
     */
    private static MapRowProcessor _upload_failed_rows =
        new MapRowProcessor() {
            final boolean process(MapIterator itr) {
                return itr._stmt.uploadFailedRow(itr);
            }
        };
    /**
     * Upload has succeeded.
     * @see UlSyncCtlDb#_check_download_only_rows
     */
    private static MapRowProcessor _upload_succeeded_rows =
        new MapRowProcessor() {
            final boolean process(MapIterator itr) {
                return itr._stmt.uploadSucceededRow(itr);
            }
        };

    /**
     * Constructor.
     * @param stmt the sql statement
     * @param sync_opts synchronization options
     */
    UlSyncCtlDb(UlSqlStmt stmt, UlSynchOptions sync_opts) {
        _stmt = stmt;
        _sync_opts = sync_opts;
    }
    /**
     * Check that download only rows are in the database.
     */
    public void checkDownLoadOnly() {
        // Walks every table map in the database with the check processor.
        _stmt._connection._database.mapIterate(_stmt,
                _check_download_only_rows, true, null);
    }
    /**
     * Finish downloading a BLOB.
     */
    public void downloadBlobChunkComplete() {
        UlSqlStmt stmt = _stmt;
        UlBlob.Chunk chunk = _chunk;
        // A negative statement error code means the preceding chunk write failed.
        boolean gotError = stmt._asa_error >= 0 ? false : true;
        if (gotError) {
            // On failure the chunk is unlocked here and not linked in as completed.
            _stmt.persistentMemMgr().blobChunkWriteUnlock(stmt,
                    chunk, _chunk_handle);
        } else {
            chunk._size = _chunk_size;
            // On success the chunk stays locked; it is unlocked when the next chunk starts, using
            // _last_ch_handle.
            chunk._ref_count = 1;
            _last_ch_handle = _chunk_handle;
        }
    }
    /**
     * Download a BLOB.
     * @param retrieve_info the information as to retrieve the blob
     * @param max_size the maximum size of the blob
     * @return byte[] the buffer for the chunk data
     */
    public byte[] downloadBlobChunkStart(RowRetrieve retrieve_info,
                              int max_size) {
        UlSqlStmt stmt = _stmt;
        byte[] data = null;
        PermMemMgr mgr = _stmt.persistentMemMgr();
        _chunk_handle = 0;
        // A zero max_size allocates nothing: the handle stays 0, it is still linked, and null is
        // returned.
        if (max_size != 0) {
            _chunk_handle = mgr.blobChunkNew(stmt, max_size);
            if (_chunk_handle == 0) {
                // Allocation failure leaves the handle 0, which is still stored in the link below.
                stmt.setError(-78);
            }
        }
        // The first chunk's handle goes into the row's BLOB reference; later chunks are chained
        // from the previous one.
        if (_chunk == null) {
            retrieve_info.setHandle(_chunk_handle);
        } else {
            _chunk._link_next = _chunk_handle;
            // The previous chunk is unlocked only after its link field is updated.
            mgr.blobChunkWriteUnlock(stmt, _chunk, _last_ch_handle);
        }
        if (!(stmt._asa_error >= 0 ? false : true)) {
      if (_chunk_handle != 0) {
        // The newly allocated chunk is handed back through the statement's _object.
        _chunk = (UlBlob.Chunk) stmt._object;
        if (_chunk == null) {
                    stmt.setError(-300);
        } else {
                     data = (byte[]) _chunk._data;
        }
      }
        }
        // Recorded even on error; it is only applied by downloadBlobChunkComplete when no error is
        // set.
        _chunk_size = max_size;
        return data;
    }
    /**
     * Initialize for downloading a BLOB.
     * @param blob_handle the blob handle
     */
    public void downloadBlobStart(int blob_handle) {
        _chunk = null;
        _last_ch_handle = 0;
    }
    /**
     * Initialize for downloading many BLOB.
     * @param row the stored information
     * @return TableSchema the schema of the current table
     */
    public TableSchema downloadBlobsStart(ExpandedRow row) {
        TableSchema    t = _table;
        MemMgr           mgr;
        RowRetrieve      info;
        int              col;
        boolean          blob;
        int              count;
        UlDomain[]        domains;

        mgr = Support._memmgr;
        info = mgr.allocRowRetrieveInfo(_new_stored,
                                        t._store_prefix_size, _stmt);
        domains = t._domains;
        count = t._blob_count;
        col = 0;
        // Stops once _blob_count BLOB columns have been seen; with a positive count the loop ends
        // at the last BLOB column.
        while (true) {
            blob = domains[col].isBlob();
            // A nullable column consumes one null bit from the retrieve info before its value is
            // read.
            if (!t.columnIsNullable(col) || !info.retrieveBit()) {
                if (!blob) {
                    row._column._value[col].blobRetrieve(info);
                } else {
                    info.zeroHandle();
                    count -= 1;
                    if (count <= 0) {
                        break;
                    }
                }
            } else {
                if (blob) {
                    count -= 1;
                    if (count <= 0) {
                        break;
                    }
                }
            }
            col += 1;
        }
        mgr.freeRowRetrieveInfo(info);
        return t;
    }
    /**
     * Complete the download action.
     */
    public void downloadComplete() {
        // Only undoes the connection swap made by downloadStart; a second call does nothing.
        if (_orig_connection != null) {
            _stmt._connection._database.removeConnection(_stmt._connection);
            _stmt._connection = _orig_connection;
            _orig_connection = null;
        }
    }
    /**
     * Delete a download info.
     */
    public void downloadDelete() {
        // Flag 0x40 on the search control gates the row state change.
        if ((_srch_ctl._flags & 0x40) != 0) {
            _table.setRowState(_stmt, _rowid, 14, 3);
        }
    }
    /**
     * Download a row that has been inserted.
     * @param stored the stored info
     * @param stored_size the size of the stored info
     * @return StoredRow the stored info
     */
    public StoredRow downloadInsert(StoredRow stored, int stored_size) {
        Table            t = _table;
        StoredRow        res;
        UlSqlStmt           stmt;
        UlIndex.CompareCtl ctl;

        res = null;
        _valid_update = false;
        _valid_insert = false;
        stmt = _stmt;
        // The existing-row check and replace only happen for tables without BLOB columns.
        if (t._blob_count == 0) {
            ctl = _srch_ctl;
            if ((ctl._flags & 0x40) != 0) {
                // An identical row already present means nothing is stored; null is returned and
                // no handle is allocated.
                if (stmt.rowAlreadyPresent(t, stored,
                                           stored_size, ctl._rowid,
                                           ctl._row)) {
                    return res; /* row already present */
                }
                // The old row's state is changed before the new row is allocated; a later
                // allocation failure does not undo it.
                t.setRowState(stmt, _rowid, 14, 3);
                _valid_update = true;
            } else {
                _valid_insert = true;
            }
        }
        _row_handle = _stmt.persistentMemMgr().storedRowNew(stmt, stored_size);
        // On failure null is returned and _new_stored keeps its previous value.
        if (stmt._asa_error >= 0 ? false : true) {
            return res; /* unable to create temp row */
        }
        res = (StoredRow) stmt._object;
        _new_stored = res;
        byte[] dest = _new_stored._bytes;
        byte[] src = stored._bytes;
        // Copies exactly stored_size bytes; the new row must be at least that long.
        for (int i = 0; i < stored_size; i++) {
            dest[i] = src[i];
        }
        return res;
    }
    /**
     * Download insert after row.
     * @param erow the expanded row
     */
    public void downloadInsertComplete(ExpandedRow erow) {
        PermMemMgr       mgr;
        Table            t;
        int              new_handle;
        int              del_rowid;
        int              orig_rowid;
        StoredRow        stored;
        TableUse         use;
        UlSqlStmt           stmt;

        mgr = _stmt.persistentMemMgr();
        t = _table;
        new_handle = _row_handle;
        stmt = _stmt;
        // Returns the row id given to the new row in the table map.
        del_rowid = t.insertIntoMap(new_handle, stmt);
        stored = _new_stored;
        // Insert failure: unlock, drop the references the row holds on its BLOB chunks, then free
        // the row, in that order.
        if (stmt._asa_error >= 0 ? false : true) {
            stmt = _stmt;
            mgr.storedRowWriteUnlock(stmt, stored, new_handle);
            if (t._blob_count > 0) {
                UlBlob.ChunkIterator itr =
                    new UlBlob.ChunkIteratorStored(t, stored, stmt);
                while (itr.nextBlob()) {
                    if (itr._chunk_handle != 0) {
                        itr.decrementRefCount();
                    }
                }
                itr.finish();
            }
            mgr.storedRowFree(stmt, new_handle);
            return;
        }
        /* Done after we know the insert worked so that the row state
           is not changed when the insert fails
        */
        if ((_srch_ctl._flags & 0x20) != 0) {
            t.setRowState(stmt, _rowid, 14, 4);
            /*
             * reassign rowid in table uses
             */
            orig_rowid = _rowid;
            // Open cursors positioned on the replaced row are moved to the new row id and their
            // row data reloaded.
            use = t._uses;
            while (use != null) {
                if (use._rowid == orig_rowid) {
                    use._rowid = del_rowid;
                    use._table.rowRetrieve(use._stmt, del_rowid, use._row);
                }
                use = use._next;
            }
        }
        _rowid = del_rowid;
        t.indexRow(stmt, del_rowid, new_handle, erow);
        // The extra index update runs only if indexing the row succeeded.
        if (!(stmt._asa_error >= 0 ? false : true)) {
            stmt.updateIndex(t, erow, del_rowid);
        }
        // Index failure: the map entry is removed first, then the same cleanup as an insert
        // failure.
        if (stmt._asa_error >= 0 ? false : true) {
            t.deleteRowFromMap(stmt, del_rowid);
            stmt = _stmt;
            mgr.storedRowWriteUnlock(stmt, stored, new_handle);
            if (t._blob_count > 0) {
                UlBlob.ChunkIterator itr =
                    new UlBlob.ChunkIteratorStored(t, stored, stmt);
                while (itr.nextBlob()) {
                    if (itr._chunk_handle != 0) {
                        itr.decrementRefCount();
                    }
                }
                itr.finish();
            }
            mgr.storedRowFree(stmt, new_handle);
            return;
        }
        mgr.storedRowWriteUnlock(stmt, stored, new_handle);
    }
    /**
     * Download an insert failure.
     */
    public void downloadInsertFailure() {
        PermMemMgr       mgr;
        UlSqlStmt           stmt;

        stmt = _stmt;
        mgr = stmt.persistentMemMgr();
        // Unlock precedes free; the fields are cleared so the freed handle is not reused.
        mgr.storedRowWriteUnlock(stmt, _new_stored, _row_handle);
        mgr.storedRowFree(stmt, _row_handle);

        _new_stored = null;
        _row_handle = 0;
    }
    /**
     * Prepare for receiving data.
     */
    public void downloadStart() {
        UlConnection new_conn;
        // This compare control serves the whole download and is freed by downloadTablesComplete.
        _srch_ctl = (UlIndex.CompareCtl) Support._memmgr.allocCompareCtl(_stmt, null);

        /*
         *      Setup a new connection for all of download.  What we do with this is that we move our
         *      current connection to _orig_connection and setup a new connection for downloading.
         */
        _orig_connection = _stmt._connection;
        // The download runs on its own connection; downloadComplete removes it and restores the
        // original.
        new_conn = new UlConnection(_stmt._connection._database,
                                   (byte) 14);
        _stmt._connection = new_conn;
    }
    /**
     * Start downloading a row.
     * @param row the expanded row
     * @return boolean always false; a conflict is reported through the statement error
     */
    public boolean downloadRowStart(ExpandedRow row) {
        UlIndex.CompareCtl srch_ctl;
        boolean conflict;

        conflict = false;
        srch_ctl = _srch_ctl;
        srch_ctl.initialize(_stmt, row);
        // In download-only mode every row with the same key, including deleted ones, is checked
        // first; one conflict aborts with -839.
        if (_sync_opts.getDownloadOnly()) {
            _primary_index.search(srch_ctl, _stmt);
            _rowid = _primary_index.nextEqualOrDeleted(srch_ctl, _stmt);
            while (_rowid != 0) {
                if (_stmt.checkDownloadOnlyConflict(_table, _rowid)) {
                    _stmt.setError(-839);
                    return conflict;
                }
                _rowid = _primary_index.nextEqualOrDeleted(srch_ctl, _stmt);
            }
        }
        // The search is repeated because the conflict scan above consumed the index position.
        _primary_index.search(srch_ctl, _stmt);
        srch_ctl._row = null; /* fetch the next row without comparing row data */
        _rowid = _primary_index.next(srch_ctl, _stmt);
        // Row data is restored so later equality checks and flags use the downloaded row.
        srch_ctl._row = row;
        return conflict;
    }
    /**
     * Finish downloading a table.
     * @param erow the expanded row
     */
    public void downloadTableComplete(ExpandedRow erow) {
        if (erow != null) {
            _table.freeExpandedRow(erow);
        }
    }
    /**
     * Finish downloading a group of tables.
     */
    public void downloadTablesComplete() {
        Support._memmgr.freeCompareCtl(_srch_ctl);
        _srch_ctl = null;
    }
    /**
     * Start downloading a table.
     * @param stmt the sql statement
     * @param table_index the table index
     * @return ExpandedRow the expanded row
     */
    public ExpandedRow downloadTableStart(UlSqlStmt stmt, int table_index) {
        ExpandedRow erow;

        erow = null;
        // Sets _table even when the table is skipped; _primary_index is then left from the
        // previous table.
        _table = _stmt._connection._database._table[table_index];
        // Recorded before any change so a rollback can put cursor row ids back.
        _last_recorded = TableUse.recordCurrentRowids(_table);
        if (!_table._do_not_synch) {
            // A publication mask of 0 selects every table; otherwise the table must share at least
            // one publication bit.
            if ((_sync_opts.getSynchPublication() == 0) ||
                    ((_sync_opts.getSynchPublication() &
                    _table._publications) != 0)) {
                _primary_index = _table._index[0];
                erow = _table.allocExpandedRow(stmt);
            }
        }
        // Null means the table is not downloaded; downloadTableComplete accepts null.
        return erow;
    }

    /**
     * Download a truncate.
     * @param status the synchronization status
     */
    public void downloadTruncate(UlSynchStatus status) {

        // Replaces _srch_ctl with a fresh control; _pos is only assigned in uploadStart.
        _srch_ctl = (UlIndex.CompareCtl)
                    Support._memmgr.allocCompareCtl(_stmt, null);

        _primary_index = _table._index[0];
        _primary_index.start(_stmt, 1, _pos);
        while (true) {
            _rowid = _primary_index.next(_srch_ctl, _stmt);
            if (_rowid == 0) {
                break;
            }
            // Every row found in the primary index is counted as a received delete.
            status.received.deletes += 1;
            _table.setRowState(_stmt, _rowid, 14, 3);
        }
    }
    /**
     * Get the database schema.
     * @return UlDatabaseSchema the database schema.
     */
    public UlDatabaseSchema getDatabaseSchema() {
        return _stmt._connection._database;
    }
    /**
     * Get the maximum row size.
     * @return int the maximum row size
     */
    public int getMaxStoredRowSize() {
        return _stmt._connection._database._max_stored_row_size;
    }
    /**
     * Get the number of tables.
     * @return short the number of tables
     */
    public short getNoTables() {
        // The table count is narrowed to short; more than 32767 tables would not fit.
        return (short) _stmt._connection._database._table.length;
    }
    /**
     * Get the number of tables that are not synchronized.
     * @return short the number of tables not synchronized
     */
    public short getNoSyncTables() {
        return (short) _stmt._connection._database._num_no_synch_tables;
    }
    /**
     * Get the table schema set.
     * @param table_index the index of the table
     * @return TableSchema the table schema
     */
    public TableSchema getTableSchema(int table_index) {
        Table t = _stmt._connection._database._table[table_index];
        _table = t;
        return t;
    }
    /**
     * Whether the upload state is unknown.
     * @return boolean
     */
    public boolean getUpdateUnknown() {
        return _stmt._connection._database._upload_unknown;
    }
    /**
     * Does this table have any dirty rows?
     * @param table_schema the table schema
     * @return boolean
     */
    public boolean hasAnyDirty(TableSchema table_schema) {
        UlSqlStmt     stmt;
        PermMemMgr      mgr;
        Table           t;
        MapRoot         handle;
        int             map_root_handle;

        stmt = _stmt;
        mgr = stmt.persistentMemMgr();
        t = (Table)table_schema;
        map_root_handle = t._handle_map;
        // Read lock and unlock are paired around the dirty check.
        handle = mgr.mapRootReadLock(stmt, map_root_handle);
        boolean result = handle.hasAnyDirty();
        mgr.mapRootReadUnlock(stmt, handle, map_root_handle);
        return result;
    }

    /**
     * Reset the download.
     */
    public void resetDownload() {
        _stmt._connection._database.mapIterate(_stmt, _reset_download_rows,
                true, null);
    }
    /**
     * Reset the upload.
     */
    public void resetUpload() {
        _stmt._connection._database.mapIterate(_stmt, _reset_upload_rows, true,
                null);
    }
    /**
     * Set the last download time.
     * @param download_time the time of download
     */
    public void setLastDownloadTime(long download_time) {
        _stmt._connection._database.setLastDownload(_stmt, download_time,
                _sync_opts.getSynchPublication());
    }
    /**
     * Set the synchronization state.
     * @param state the state to set
     */
    public void setSyncState(int state) {
        _stmt._connection._database.setStorageState(_stmt, state);
    }
    /**
     * Set whether the upload state is unknown.
     * @param table_exists the new value
     */
    public void setUpdateUnknown(boolean table_exists) {
        _stmt._connection._database._upload_unknown = table_exists;
    }
    /**
     * Save publications flag.
     * @param publications_flag the publications to save
     * @return boolean
     */
    public boolean savePublications(int publications_flag) {
        return _stmt.persistentMemMgr().setGPD(_stmt,
                                    2, publications_flag);
    }
    /**
     * Undo downloaded rows.
     */
    public void undoDownloadedRows() {
        UlDatabase db = _stmt._connection._database;
        // Cursor row ids are restored before the downloaded rows are rolled back.
        TableUse.restoreCurrentRowids(db, _last_recorded);
        // Rollback runs inside the statement's error-recovery bracket.
        _stmt.errorRecoveryStart();
        db.mapIterate(_stmt, _rollback_download_rows, true, null);
        _stmt.errorRecoveryEnd();
        setSyncState(2);
    }
    /**
     * Upload BLOB.
     */
    public void uploadBlobChunkComplete() {
        _blob_iter.chunkDone();
    }
    /**
     * Upload BLOB.
     */
    public void uploadBlobCompleted() {
    }
    /**
     * Upload BLOB data.
     * @return byte[] blob data
     */
    public byte[] uploadBlobData() {
        // Valid only after uploadBlobChunkNext has returned true.
        return (byte[])_chunk._data;
    }
    /**
     * Next BLOB chunk.
     * @return boolean whether we have another chunk.
     */
    public boolean uploadBlobChunkNext() {
        _chunk = _blob_iter.nextChunk();
        if (_chunk == null) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Size of next blob.
     * @return int size of blob chunk
     */
    public int uploadBlobChunkSize() {
        return _chunk._size;
    }
    /**
     * Get next blob.
     * @return boolean - is there another blob
     */
    public boolean uploadBlobNext() {
        return _blob_iter.nextBlob();
    }
    /**
     * Called when the upload of a number of BLOB's is done.
     */
    public void uploadBlobsComplete() {
        // An error aborts the chunk iteration; otherwise it is finished normally. Either way the
        // iterator is released.
        if (_stmt._asa_error >= 0 ? false : true) {
            _blob_iter.abort();
        } else {
            _blob_iter.finish();
        }
        _blob_iter = null;
    }
    /**
     * Start uploading a set of blobs.
     */
    public void uploadBlobsStart() {
        // Iterates the BLOBs of the row last returned by uploadRow, so it must be called after
        // uploadRow.
        _blob_iter = new UlBlob.ChunkIteratorStored(_table, _new_stored, _stmt);
    }
    /**
     * Upload a set of failed explicit settings.
     */
    public void uploadFailedExplicit() {
        _stmt._connection._database.mapIterate(_stmt,
                _upload_failed_rows, true, null);
    }
    /**
     * Upload a set of failed implicit settings.
     */
    public void uploadFailedImplicit() {
    }
    /**
     * Upload get the current operation code.
     * @return byte the operation to be uploaded
     */
    public byte uploadOpcode() {
        return _synch;
    }
    /**
     * The stored row to be uploaded.
     * @return StoredRow the row to be uploaded
     */
    public StoredRow uploadRow() {
        // Scans rows in primary-key order with one row of look-ahead: _curr_* holds the candidate,
        // _next_* the following row. Returns null when the table is exhausted or an error is set;
        // otherwise the returned row stays read-locked until the next call.
        boolean          predicate_match;
        UlSqlStmt iter_stmt;
        int              table_id;
        StoredRow        result;
        PermMemMgr       mgr;


        result = null;

        predicate_match = true;

        iter_stmt = _stmt;

        mgr = iter_stmt.persistentMemMgr();

        // A row was returned by the previous call: release its lock and advance the pair before
        // scanning on.
        if (_new_stored != null) {
            mgr.storedRowReadUnlock(iter_stmt, _new_stored, _curr_handle);
            if (iter_stmt._asa_error >= 0 ? false : true) {
                return result;
            }
            int h = _curr_handle;
            _curr_handle = _next_handle;
            _next_handle = h;
            int r = _curr_rowid;
            _curr_rowid = _next_rowid;
            _next_rowid = r;
            ExpandedRow temp = _curr_row;
            _curr_row = _next_row;
            _next_row = temp;
            int sz = _curr_size;
            _curr_size = _next_size;
            _next_size = sz;
        }
        while (_curr_rowid != 0) {
            _next_rowid = _primary_index.next(_srch_ctl, _stmt);
            Table t = _table;
            if (t._synch_all) {
                _next_handle = t.rowRetrieveHandle(_stmt,
                        _next_rowid, _next_row);
            } else {
                _next_handle = t.rowRetrieveHandleDirty(_stmt,
                        _next_rowid, _next_row);
            }
            // A current row whose connection id is not 15 stops the upload with -755.
            if (_curr_row._connection_id != 15) {
                iter_stmt.setError(-755);
                break;
            }
            table_id = _table._domains.length;
            boolean skip = false;
            byte s = _curr_row._state;
            boolean sa = t._synch_all;
            // With synch-all, states 9 and 3 are skipped; otherwise states 0 and 9 are skipped.
            if((sa && (s == 9 ||
                s == 3)) || (!sa &&
                (s == 0 ||
                 s == 9))) {
              skip = true;
            }
            if (!skip) {
                if (sa) {
                    // State to opcode with synch-all: 0 or 1 gives 1, 10 gives 6; any other state
                    // is error -300.
                    switch (s) {
                    default:
                        iter_stmt.setError(-300);
                        return result;
                    case 0:
                    case 1:
                        _synch = 1;
                        break;
                    case 10:
                        _synch = 6;
                        break;
                    }
                } else {
                    // State to opcode otherwise: 1 gives 1, 3 gives 2, 10 gives 6; any other state
                    // is error -300.
                    switch (s) {
                    default:
                        iter_stmt.setError(-300);
                        return result;
                    case 1:
                        _synch = 1;
                        break;
                    case 3:
                        _synch = 2;
                        break;
                    case 10:
                        _synch = 6;
                        break;
                    }
                }
                // Skipped when the look-ahead already retrieved this row's data before it became
                // current.
                if (!_curr_row_retrieved) {
                    int h = _curr_handle == 0 ? 0 : 1;
                    StoredRow stored = mgr.storedRowReadLock(iter_stmt, _curr_handle);
                    _curr_size = _curr_row.retrieve(stored, table_id, iter_stmt);
                    mgr.storedRowReadUnlock(iter_stmt, stored, _curr_handle);
                }
                if (_check_predicates) {
                    // A row forced by the previous same-key row is uploaded without checking
                    // predicates.
                    if (!_force_next_row_predicate) {
                        int sp = _sync_opts.getSynchPublication();
                        predicate_match = false;
                        for (int ninx = 0; ninx < _table._pub_predicates.length; ninx += 1) {
                            // A row matches if any predicate of a selected publication accepts it.
                            if ((_table._pub_predicates[ninx]._pub_mask & sp) != 0
                                    && _table._pub_predicates[ninx].evaluate(iter_stmt, _curr_row)) {
                                predicate_match = true;
                                break;
                            }
                        }
                    } else {
                        predicate_match = true;
                        _force_next_row_predicate = false;
                    }
                }
                /*
                 *      If not synchall then we check whether the next row
                 *      in this table has the same primary key as the current one.
                 */
                if ((_next_rowid != 0) && !sa) {
                    if (_next_row._state != 0) {
                        int h = _next_handle == 0 ? 0 : 1;
                        StoredRow stored = mgr.storedRowReadLock(iter_stmt, _next_handle);
                        _next_size = _next_row.retrieve(stored, table_id, iter_stmt);
                        mgr.storedRowReadUnlock(iter_stmt, stored, _next_handle);
                        if (iter_stmt._asa_error >= 0 ? false : true) {
                            return result;
                        }
                        _curr_row_retrieved = true;
                        if (_primary_index.compare(iter_stmt.
                                                   _connection._database.
                                                   getCollation(),
                                                   _curr_row, _next_row) == 0) {
                            boolean next_needs_predicates =
                                    _next_row._state ==
                                    0 ? false : true;
                            if (_check_predicates) {
                                if (!predicate_match) {
                                    int sp = _sync_opts.getSynchPublication();
                                    for (int ninx = 0; ninx < _table._pub_predicates.length; ninx += 1) {
                                        if ((_table._pub_predicates[ninx]._pub_mask & sp) != 0
                                                && _table._pub_predicates[ninx].evaluate(iter_stmt, _curr_row)) {
                                            predicate_match = true;
                                            break;
                                        }
                                    }
                                }
                                if (predicate_match) {
                                    // The same-key row that follows is then accepted without its
                                    // own predicate check.
                                    _force_next_row_predicate = true; /* Make sure we don't check it again */
                                }
                            }
                            switch (_curr_row._state) {
                            case 1:
                            case 10:
                                if (_next_row._state ==
                                    3) {
                                    h = _curr_handle;
                                    _curr_handle = _next_handle;
                                    _next_handle = h;
                                    int r = _curr_rowid;
                                    _curr_rowid = _next_rowid;
                                    _next_rowid = r;
                                    ExpandedRow temp = _curr_row;
                                    _curr_row = _next_row;
                                    _next_row = temp;
                                    int sz = _curr_size;
                                    _curr_size = _next_size;
                                    _next_size = sz;
                                    _synch = 3;
                                } else if ((_next_row._state ==
                                            1) ||
                                           (_next_row._state ==
                                            10)) {
                                }
                                break;
                            case 3:
                                _synch = 3;
                                break;
                            }
                        }
                    }
                }
                if (_curr_handle != 0) {
                }
                // State after upload: 1 becomes 2, 3 becomes 5, 10 becomes 12, anything else 0,
                // all recorded under connection 15.
                if (predicate_match) {
                    int new_state;
                    switch (_curr_row._state) {
                    default:
                        new_state = 0;
                        break;
                    case 1:
                        new_state = 2;
                        break;
                    case 3:
                        new_state = 5;
                        break;
                    case 10:
                        new_state = 12;
                        break;
                    }
                    _table.setRowState(iter_stmt, _curr_rowid,
                                       15,
                                       new_state);
                    StoredRow stored = mgr.
                                                  storedRowReadLock(
                                                          iter_stmt,
                                                          _curr_handle);
                    // Kept locked and remembered so the next call or uploadBlobsStart can use it.
                    _new_stored = stored;
                    result = (StoredRow)stored;
                    // Leaves the loop without advancing, so uploadRowSize reports this row's size.
                    break;
                }
            } else {
                _curr_row_retrieved = false;
            }
            // Advance: the look-ahead row becomes current.
            int h = _curr_handle;
            _curr_handle = _next_handle;
            _next_handle = h;
            int r = _curr_rowid;
            _curr_rowid = _next_rowid;
            _next_rowid = r;
            ExpandedRow temp = _curr_row;
            _curr_row = _next_row;
            _next_row = temp;
            int sz = _curr_size;
            _curr_size = _next_size;
            _next_size = sz;
        }
        return result;
    }
    /**
     * Upload row size.
     * @return int the row size to be uploaded
     */
    public int uploadRowSize() {
        return _curr_size;
    }
    /**
     * Upload sequence number get next.
     * @return int new sequence number
     */
    public int uploadSequenceNumberGetNext() {
        // Stored value 2147483647 plus one wraps to Integer.MIN_VALUE, which becomes -2147483647;
        // from there the next value, -2147483646, becomes 2. Other values just increase by one.
        int n = _stmt.persistentMemMgr().getGPD(_stmt,
                4);
        n += 1;
        if (n == Integer.MIN_VALUE) {
            n = -2147483647;
        } else if (n == -2147483646) {
            n = 2;
        }
        return n;
    }
    /**
     * Upload sequence number store next.
     */
    public void uploadSequenceNumberStoreNext() {
       // Only the incremented value is stored; this method does not return it.
       int next_value = uploadSequenceNumberGetNext();
       _stmt.persistentMemMgr().setGPD(_stmt,
                4, next_value);
    }
    /**
     * Initialize for uploading.
     */
    public void uploadStart() {
        // The same index position is reused for every table scanned in this sync.
        _pos = new UlIndex.IndexPos();
    }
    /**
     * Upload succeeded.
     */
    public void uploadSucceeded() {
        _stmt._connection._database.mapIterate(_stmt, _upload_succeeded_rows,
                true, null);
    }
    /**
     * Upload after a table has been uploaded.
     */
    public void uploadTableComplete() {
        Table t = _table;
        // Both look-ahead rows and the compare control allocated in uploadTableStart are released.
        t.freeExpandedRow(_curr_row);
        _curr_row = null;
        t.freeExpandedRow(_next_row);
        _next_row = null;

        Support._memmgr.freeCompareCtl(_srch_ctl);
        _primary_index = null;
    }
    /**
     * Start uploading a table.
     */
    public void uploadTableStart() {
    /*
     *      Start the upload table process.  Started on a table basis.
     */
        _new_stored = null;
        Table t = _table;
        // Two expanded rows back the current and look-ahead slots used by uploadRow.
        _curr_row = t.allocExpandedRow(_stmt);
        _next_row = t.allocExpandedRow(_stmt);
        _curr_size = 0;
        _next_size = 0;
        _srch_ctl = (UlIndex.CompareCtl) Support._memmgr.allocCompareCtl(_stmt, null);
        _primary_index = t._index[0];
        _primary_index.start(_stmt, 1, _pos);
        // The first row is loaded here, so uploadRow starts from it; a row id of 0 means the table
        // is empty.
        _curr_rowid = _primary_index.next(_srch_ctl, _stmt);
        _curr_row_retrieved = false;
        if (t._synch_all) {
            _curr_handle = t.rowRetrieveHandle(_stmt, _curr_rowid, _curr_row);
        } else {
            _curr_handle = t.rowRetrieveHandleDirty(_stmt, _curr_rowid,
                    _curr_row);
        }
        _check_predicates = false;
        _force_next_row_predicate = false;
        // Predicates are checked only when publications are selected and the predicate masks cover
        // exactly the table's selected publications. Example: table in 0b011, sync 0b011, one
        // predicate with mask 0b001 gives 0b001 ≠ 0b011, so no row is filtered.
        if (_sync_opts.getSynchPublication() != 0) {
            int applies = 0;
            int sp = _sync_opts.getSynchPublication();
            for (int ninx = 0; ninx < t._pub_predicates.length; ninx += 1) {
                if ((t._pub_predicates[ninx]._pub_mask & sp) != 0) {
                    applies |= t._pub_predicates[ninx]._pub_mask;
                }
            }
            if (0 != applies &&
                applies == (t._publications &
                _sync_opts.getSynchPublication())) {
                _check_predicates = true;
            }
        }
    }
}
