/*
 * Runs the client side of a sync session over a UlStream. synchronize opens a connection,
 * synchSendHeader writes the header and the table layout, synchSend writes changed rows and blobs,
 * and synchReceive reads the server's reply and applies downloaded rows. A final opcode then
 * acknowledges the outcome before the connection is closed and the stream data destroyed. All
 * steps share the inherited error code _asa_error: a negative value marks an error, most steps
 * test it before doing more work, and a cancellation (-299) is recorded only when no error exists
 * yet. The UlSyncCtl in _ctl owns table schemas, sync state, the upload-unknown flag and every
 * change to local rows, while subclasses persist that flag through storeUploadUnknownFlag.
 * SynchRead parses big-endian values from the incoming stream through a small buffer that grows to
 * the packet size the server announces.
 */
package welredex.ultralite.runtime;

/**
 * Super class of the SQL statements used for synchronization. The
 * synchronization functionality offered to the user is encapsulated
 * in this class.
 */

public abstract class UlSyncStmt extends UlErrorCtl {

    /**
     * syncronization control object
     */

    protected UlSyncCtl _ctl;

    /**
     * Method to be implemented in the subclasses;
     * gets a reference to the subclass' {@link UlDatabaseSchema UlDatabaseSchema} object
     * 
     * @return object of the subclass of {@link UlDatabaseSchema UlDatabaseSchema}.
     */
    abstract UlDatabaseSchema getDatabaseSchema();

    /**
     * Does nothing, so _ctl is still null right after construction.
     */
    protected UlSyncStmt() {
    }

    /**
     * get trusted root array.
     *
     * @return trusted root array or null
     */
    byte[][] getTrustedRoots() {
        // Delegates twice, through _ctl and then its schema, so a null _ctl throws
        // NullPointerException here rather than returning null.
        return _ctl.getDatabaseSchema().getTrustedRoots();
    }

    /**
     * Save pending update flags to persistent sync state.
     */
    public abstract void storeUploadUnknownFlag();

    /**
     * ensure that synch stream is complete
     *
     * @param[in] read the synch stream
     * @return false if the stream is not cleanly at its end
     */
    protected boolean synchEnsureCleanDone(UlSyncStmt.SynchRead read) {
        // isCleanDone may itself read once more from the connection when the buffer is empty but
        // end of stream has not yet been seen.
        boolean clean = read.isCleanDone();
        // Records -85 only when no earlier error exists, so an error already set by the reader
        // (which also makes isCleanDone false) is not replaced here.
        if (!clean && _asa_error >= 0) {
            setError(-85);
        }
        // synchReceive ignores this result at two call sites and uses it at the end of the
        // download to decide whether to drain leftover bytes; synchCheckCompletedUpload returns
        // false when it is false.
        return clean;
    }

    /**
     * obtain minilink error code and message string (information objects)
     *
     * @param[out] options  the sync parameters
     * @param[in]  read     the synch stream
     */
    protected boolean synchGetMLErrorCodeAndMsg(UlSynchOptions options, UlSyncStmt.SynchRead read) {
        // fill the stream with 4 bytes
        // throw away the first 2 bytes and read 2 bytes for size
        byte[] msg = new byte[256];
        // Rebuffers so the two shorts start at the front of the buffer; a failure here leaves
        // _asa_error negative and nothing more is read.
        read.fillReadStream();
        if (_asa_error >= 0) {
            // The first short is read and discarded; only the second, the message length, decides
            // how many bytes follow.
            read.readShort();
            short msgSize = read.readShort();
            // A length of zero or less reads nothing. A larger length is capped at the 256-byte
            // local array, e.g. a length of 300 copies 256 bytes and leaves the other 44 in the
            // stream. fillBuffer takes bytes from the buffer first and then from the connection.
            if (msgSize > 0) {
                read.fillBuffer(msg, Math.min(msgSize, 256));
            }
        }
        // Always returns true and leaves options unchanged; both callers ignore the result and
        // record -857 themselves.
        return true;
    }

    /**
     * get runtime error and store ML error code and mesg
     *
     * @param[out] options  the sync parameters
     * @param[in]  read     the synch stream
     * @return true if the error type could be read
     */
    protected boolean synchGetError(UlSynchOptions options, UlSyncStmt.SynchRead read) {
        // rc reports only whether the error type could be read. It stays false when filling or
        // reading fails, and synchReceive later uses it to tell a server-reported error from a
        // local one.
        boolean rc = false;
        // fill the stream with 2 bytes
        read.fillReadStream();
        if (_asa_error >= 0) {
            // Two-byte big-endian error type. readShort returns 0 on failure, which is why
            // _asa_error is tested again before the value is trusted.
            short errorType = read.readShort();
            if (_asa_error >= 0) {
                rc = true;
                // Types 2, 3 and 4 each store a different auth status (4000, 3000, 5000) and all
                // record -103. Type 0 records -857, and type 6 first consumes the extra code and
                // message, then records -857. Any other type leaves the error and auth status
                // unchanged but still returns true.
                if (2 == errorType) {
                    options.setAuthStatus((short) 4000);
                    setError(-103);
                } else if (3 == errorType) {
                    options.setAuthStatus((short) 3000);
                    setError(-103);
                } else if (4 == errorType) {
                    options.setAuthStatus((short) 5000);
                    setError(-103);
                } else if (0 == errorType) {
                    setError(-857);
                } else if (6 == errorType) {
                    synchGetMLErrorCodeAndMsg(options, read);
                    setError(-857);
                }
            }
        }
        return rc;
    }

    /**
     * get warning and store in options
     *
     * @param[out] options  the sync parameters
     * @param[in]  read     the synch stream
     */
    protected void synchGetWarning(UlSynchOptions options, UlSyncStmt.SynchRead read) {
        // fill the stream with 2 bytes
        read.fillReadStream();
        if (_asa_error >= 0) {
            short warnCode = read.readShort();
            if (_asa_error >= 0) {
                // Warning 0 stores auth status 2000 and warning 1 marks that rows were ignored.
                // Any other code is read and dropped, so parsing continues after its two bytes.
                switch (warnCode) {
                    case 0: options.setAuthStatus((short) 2000); break;
                    case 1: options.setIgnoredRows(true); break;
                    default: break;
                }
            }
        }
    }

    /**
     * read synch stream and put row data into the local db
     *
     * @param[in] conn    input stream connection
     * @param[out] options the synch options
     * @param[out] status the synch status
     */
    protected void synchReceive(UlStreamConnection conn, UlSynchOptions options, UlSynchStatus status) {
 
        // Every observer block in this class follows one pattern. When an observer is set, status
        // gets a phase, a table count and a table index before the observer is called, and a count
        // of 0 falls back to _ctl.getNoTables(). Here the count starts at 0, so it always falls
        // back.
        short oldObserverNoTables;
        UlSynchObserver oldObserver;
        oldObserver = status.getSynchOptions().getObserver();
        if (oldObserver != null) {
            oldObserverNoTables = 0;
            if (oldObserverNoTables == 0) {
                oldObserverNoTables = _ctl.getNoTables();
            }
            status.setState(UlSynchStatus.RECEIVING_UPLOAD_ACK);
            status.setTableCount(oldObserverNoTables);
            status.setTableIndex(0);
            oldObserver.updateSynchronizationStatus(status);
        }
        // A status that is no longer OK to continue becomes error -299, but only when no error is
        // set yet, so an earlier cause is kept.
        if (_asa_error >= 0 && !status.isOKToContinue()) {
            setError(-299);
        }

        // packet holds the next buffer size announced by the server, and isFirstPacket turns true
        // once the buffer has been resized to it. Both carry over from table to table and into the
        // timestamp loop.
        byte opcode;
        short packet;
        boolean rc = false;
        boolean isFirstPacket;
        SynchRead read;
        packet = 0;
        isFirstPacket = false;
        read = null;

        try {
            // The reader starts with a 6-byte buffer, exactly large enough for the 2-byte packet
            // value and the 4-byte auth value read first.
            read = new SynchRead(conn, this, status);

            // Note: The first communication was done prior to this being called

            // fill the stream and read the packet number
            read.fillReadStream();

            if (_asa_error >= 0) {
                // A packet value of 0 means the server answered with an error instead of an
                // acknowledgment.
                packet = read.readShort();
                if (_asa_error >= 0) {
                    // The 4-byte auth value is stored before the packet value is checked, so the
                    // caller sees it on both paths.
                    long authValue = read.readLong();
                    options.setAuthValue(authValue);

                    if (0 == packet) {
                        // Get the error
                        rc = synchGetError(options, read);
                        // there could be more information in the stream
                        do {
                            // Drains the rest of the reply: each pass reads what fits in the
                            // buffer and skips it, until a short read sets _at_eof.
                            read.fillReadStream();
                            read.consumeReadStream(read.sizeRemaining());
                        } while (!read._at_eof);
                        // we should discover that we're at end of stream here.
                        synchEnsureCleanDone(read);
                        // Records -794 whether or not synchGetError recognised the type, so the
                        // error branch below is taken with rc telling whether the type was read.
                        setError(-794);

                    } else {
                        // Response OK
                        options.setAuthStatus((short) 1000);
                    }

                    // The incremented value is what later sizes the buffer, e.g. a packet value of
                    // 511 leads to resizeReadStream(512).
                    ++packet;

                }
            }

            // For a ping only one opcode of the reply is examined, and nothing is applied to the
            // local database.
            if (_asa_error >= 0 && options.getPing()) {
                // Check for a warning, if the caller was a ping.
                if (_asa_error >= 0) {
                    // start is the index of the first unread byte after rebuffering, which is
                    // where the opcode sits.
                    short start = read.fillReadStream ();
                    if (read.sizeRemaining() > 0) {
                        // A failed consume has already recorded -85 inside the reader, so nothing
                        // more is done here.
                        if (!read.consumeReadStream((short)1)) {
                            // The process of filling the stream and consuming bytes caused
                            // an error.
                        } else {
                            opcode = read._buff[start];
                            // Opcodes of 11 or more are rejected with -85 and 7 carries a warning;
                            // any other value simply ends the ping reply.
                            if (opcode >= 11) {
                                setError(-85);
                            } else if (opcode == 7) {
                                synchGetWarning(options, read);
                            } // else, we have a CLOSE_UPLOAD or a PING message,
                            // which we will just close and return
                        }
                    }
                }
                // closeReadStream has an empty body, so the reader holds nothing that needs
                // releasing.
                read.closeReadStream();
            } else if (_asa_error < 0) {
                // Failure path: the buffer is abandoned, the upload's fate is recorded, and the
                // sync state goes back to 2.
                read.closeReadStream();
                // When rows could have been uploaded, the failure bookkeeping runs between
                // errorRecoveryStart and errorRecoveryEnd.
                if (!options.getDownloadOnly()) {
                    errorRecoveryStart();
                    // rc true means the server's error type was read, so the upload is known to
                    // have failed: the upload-unknown flag is cleared and stored before
                    // uploadFailedExplicit. Otherwise uploadFailedImplicit is used, and the flag
                    // set by synchSend is left as it was.
                    if (rc) {
                        // the server reported the error
                        _ctl.setUpdateUnknown(false);
                        this.storeUploadUnknownFlag();
                        _ctl.uploadFailedExplicit();
                    } else {
                        _ctl.uploadFailedImplicit();
                    }
                    errorRecoveryEnd();
                } else if (rc) {
                    _ctl.setUpdateUnknown(false);
                    this.storeUploadUnknownFlag();
                }
                // State 2 is set on every path through this failure branch.
                _ctl.setSyncState(2);
            } else {
                // Reaching here means the server acknowledged the upload without error.
                options.setUploadOK(true);
                // DOWNLOAD or UPLOADDOWNLOAD
                if (options.getDownloadOnly()) {
                    // Download-only advances the upload sequence number directly; the other path
                    // advances it inside synchResetUpload.
                    _ctl.uploadSequenceNumberStoreNext();
                    // reset the pending flag
                    _ctl.setUpdateUnknown(false);
                    this.storeUploadUnknownFlag();
                } else {
                    // There are no IO or SQL errors at this point so we can write changes
                    // to persistent storage without fear of data loss.
                    synchResetUpload();
                    // reset the pending flag
                    _ctl.setUpdateUnknown(false);
                    // The flag is cleared only after the upload state is reset, so an exception
                    // thrown before this point leaves it set for the next header.
                    this.storeUploadUnknownFlag();
                }

                // An error from the reset steps above skips the upload-only return and the whole
                // download; only downloadComplete in the finally block still runs.
                if (_asa_error >= 0) {

                    // If uploadOnly, then close the stream now and return
                    if (options.getUploadOnly()) {
                        // Upload-only: the reply is expected to end here, but the result is not
                        // checked. The early return still runs downloadComplete in the finally
                        // block.
                        synchEnsureCleanDone(read);
                        read.closeReadStream();
                        _ctl.setSyncState(2);
                        return;

                    } else {

                        // DOWNLOAD or UPLOADDOWNLOAD

                        MemMgr memmgr = Support._memmgr;
                        short col;
                        // The row buffer size, which is also the cap on how many buffered bytes
                        // are copied for one row.
                        int maxStoredRowSize = this._ctl.getMaxStoredRowSize();
                        
                        // With a fatal error no table is read, but the timestamp loop, the
                        // clean-end check and the commit notice below still run.
                        if (!_fatal_error) {
                            
                            //expanded row needed in all cases
                            StoredRow dbrow = new StoredRow(maxStoredRowSize);

                            // downloadStart is paired with downloadTablesComplete after the loop
                            // and with downloadComplete in the finally block.
                            _ctl.downloadStart();

                            short no_sync_tables = _ctl.getNoTables();

                            // Rows are read for tables in schema index order, and each table's run
                            // ends at its own opcode 0.
                            for (int j = 0; j < no_sync_tables; j++) {
                                RowRetrieve bi; // just for blob work aux

                                // get details
                                ExpandedRow erow = this._ctl.downloadTableStart((UlSqlStmt) this, j);
                                // A null expanded row skips the table without reading anything
                                // from the stream for it.
                                if (erow != null) {
                                    TableSchema tschema = _ctl.getTableSchema(j);
                                    short oldObserverNoTables2;
                                    UlSynchObserver oldObserver2;
                                    oldObserverNoTables2 = no_sync_tables;
                                    oldObserver2 = status.getSynchOptions().getObserver();
                                    if (oldObserver2 != null) {
                                        if (oldObserverNoTables2 == 0) {
                                            oldObserverNoTables2 = _ctl.getNoTables();
                                        }
                                        // RECEIVING_TABLE is reported with the index j of the
                                        // table about to be read.
                                        status.setState(UlSynchStatus.RECEIVING_TABLE);
                                        status.setTableCount(oldObserverNoTables2);
                                        status.setTableIndex(j);
                                        oldObserver2.updateSynchronizationStatus(status);
                                    }
                                    if (_asa_error >= 0 && !status.isOKToContinue()) {
                                        setError(-299);
                                    }
                                     
                                    // Number of blob columns; an inserted row only has trailing
                                    // blob data to read when this is positive.
                                    int numBlobs = tschema._blob_count;
                                     
                                    // Reads one opcode per pass until the end of the table, an
                                    // error or a cancellation.
                                    while (true) {
                                        // After rebuffering, start is the position of the opcode
                                        // byte, and the row data follows directly after it.
                                        short start = read.fillReadStream();
                                        // consumeReadStream fails, recording -85, when no byte is
                                        // buffered, and that also ends the table.
                                        if (_asa_error < 0 || !read.consumeReadStream((short)1)) {
                                            break;
                                        }
                                        // position of the data following the opcode
                                        short pos = (short)(start + 1);
                                    
                                        opcode = read._buff[start];
                                        // Opcodes 11 and above are invalid. 0 ends the table's
                                        // rows, 7 reads a warning and goes on, and 5 reads the
                                        // server's error code and message, then stops with -857.
                                        if (opcode >= 11) {
                                            setError(-85);
                                            break;
                                        } else if (opcode == 0) {
                                            // end of the table
                                            break;
                                        } else if (opcode == 7) {
                                            synchGetWarning(options, read);
                                            if (_asa_error >= 0) {
                                                continue;
                                            } else {
                                                break;
                                            }
                                        } else if (opcode == 5) {
                                            // We will set a generic error and get the minilink err code and msg if possible
                                            synchGetMLErrorCodeAndMsg(options, read);
                                            setError(-857);
                                            break;
                                        }

                                        // the table has rows
                                        tschema._no_dirty_rows = false;

                                        // truncate the table
                                        if (opcode == 10) {
                                            _ctl.downloadTruncate(status);
                                            continue;
                                        }

                                        // Opcode 4 announces a new packet size. isFirstPacket is
                                        // reset, so the buffer is resized below before the next
                                        // opcode is read.
                                        if (opcode == 4) {
                                            // a new packet size follows
                                            pos = read.fillReadStream();
                                            if (_asa_error >= 0) {
                                                // The two-byte size is incremented like the first
                                                // one, e.g. 1023 becomes a 1024-byte buffer.
                                                packet = read.readShort();
                                                if (_asa_error >= 0) {
                                                    ++packet;
                                                    isFirstPacket = false;
                                                } else {
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        }

                                        // Before the first row after a packet size, the buffer
                                        // grows to the packet size so that a whole row can be
                                        // buffered at once; a resize never shrinks it.
                                        if (!isFirstPacket) {
                                            read.resizeReadStream(packet);
                                            if (_asa_error < 0) {
                                                break;
                                            }
                                            isFirstPacket = true;
                                            // For opcode 4 nothing else follows, so the loop reads
                                            // the next opcode. For a row opcode the buffer is
                                            // refilled, which moves the unread row bytes to the
                                            // front and sets pos to 0.
                                            if (opcode == 4) {
                                                continue;
                                            } else {
                                                pos = read.fillReadStream();
                                                if (_asa_error < 0) {
                                                    break;
                                                }
                                            }
                                        }
                                         
                                        short oldObserverNoTables3;
                                        UlSynchObserver oldObserver3;
                                        oldObserverNoTables3 = no_sync_tables;
                                        oldObserver3 = status.getSynchOptions().getObserver();
                                        if (oldObserver3 != null) {
                                            if (oldObserverNoTables3 == 0) {
                                                oldObserverNoTables3 = _ctl.getNoTables();
                                            }
                                            status.setState(UlSynchStatus.RECEIVING_DATA);
                                            status.setTableCount(oldObserverNoTables3);
                                            status.setTableIndex(j);
                                            oldObserver3.updateSynchronizationStatus(status);
                                        }
                                        if (_asa_error >= 0 && !status.isOKToContinue()) {
                                            setError(-299);
                                        }
            
                                        // Rows are only applied while status allows continuing;
                                        // otherwise the table loop ends.
                                        if (status.isOKToContinue()) {
                                            // Copies the buffered bytes from the start of the row
                                            // data into dbrow. For example, with a row size of 64,
                                            // 40 bytes remaining copies 40, while 100 remaining
                                            // copies only 64.
                                            int length = read.sizeRemaining();
                                             
                                            if (length > maxStoredRowSize) {
                                                length = maxStoredRowSize;
                                            }
                                             
                                            for (int k = 0; k < length; k++) {
                                                dbrow._bytes[k] = read._buff[pos + k];
                                            }
                                             
                                            // retrieve decodes the copied bytes with the column
                                            // count expected for this opcode and returns how many
                                            // bytes the row used. Consuming them fails with -85 if
                                            // the row ran past the buffered data.
                                            int stored_row_size = erow.retrieve(dbrow, tschema.noColsInReceiveStream(opcode), this);
                                             
                                            if (read.consumeReadStream((short)stored_row_size)) {
                                                 
                                                // downloadRowStart prepares the row and reports
                                                // whether a control delete already happened for it;
                                                // that makes an insert or delete of the row error
                                                // -839.
                                                boolean isControlDeleteAlreadyDone = _ctl.downloadRowStart(erow);
                                                if (_asa_error < 0) {
                                                    break;
                                                }
                                                // Inside the switch, continue moves on to the next
                                                // opcode, while break falls through to the break
                                                // after the switch, which ends the table.
                                                switch(opcode) {
                                                    //
                                                    // --- DOWNLOAD-INSERT
                                                    //
                                                    case 1: {
                                                        if (isControlDeleteAlreadyDone)
                                                        {
                                                            setError(-839);
                                                            break;
                                                        }
                                                    
                                                        // A null result without error goes straight to the
                                                        // next opcode, skipping blob reading and the
                                                        // counters for this row.
                                                        StoredRow inserted = _ctl.downloadInsert(dbrow, stored_row_size);
                                                        if (_asa_error < 0) {
                                                            break;
                                                        }

                                                        if (inserted == null) {
                                                            continue;
                                                        }
                                                         
                                                        //
                                                        // if there are blobs, read them from the stream
                                                        //
                                                        if (numBlobs > 0) {
                                                            // Blob data follows the row in the stream, so it is
                                                            // read here, before the next opcode.
                                                            _ctl.downloadBlobsStart(erow);
                                                             
                                                            UlDomain[] domains = tschema._domains;
                                                            int blobsLeft = numBlobs;
                                                             
                                                            // Walks the inserted row column by column from 0
                                                            // with a retrieve cursor built from the row and its
                                                            // stored prefix size. The loop only ends through the
                                                            // breaks below, once the last blob column has been
                                                            // handled or an error occurs.
                                                            for (col = 0, bi = memmgr.allocRowRetrieveInfo(inserted, tschema._store_prefix_size, this); ; col++) {
                                                                 
                                                                // blobsLeft counts blob columns not yet reached,
                                                                // e.g. with two blobs it is 1 at the first and 0 at
                                                                // the second.
                                                                boolean chunked = domains[col].isBlob();
                                                                if (chunked) {
                                                                    --blobsLeft;
                                                                }
                                                                // Only nullable columns carry a null bit, which is
                                                                // read from the cursor in column order.
                                                                boolean null_it = tschema.columnIsNullable(col) && bi.retrieveBit();
                                                                short chunk_len = 0;
                                                                 
                                                                // A non-null blob is read chunk by chunk: each chunk
                                                                // is a two-byte length followed by that many bytes.
                                                                if (!(null_it)) {
                                                                    if (chunked) {
                                                                        _ctl.downloadBlobStart(col);
                                                                        boolean moreBlobs = false;
                                                                        for (;;) {
                                                                             
                                                                            // fill the stream with 2 bytes
                                                                            // read 2 bytes for chunk size
                                                                            read.fillReadStream();
                                                                            chunk_len = read.readShort();
                                                                            if (_asa_error < 0) {
                                                                                break;
                                                                            }
                                                                             
                                                                            // The returned array receives the chunk. A null
                                                                            // array without error marks the end of this blob,
                                                                            // after which the walk goes on only if blob columns
                                                                            // remain.
                                                                            byte[] chunk = _ctl.downloadBlobChunkStart(bi, chunk_len);
                                                                            if (_asa_error < 0) {
                                                                                break;
                                                                            } else if (chunk == null) {
                                                                                // end of this blob
                                                                                moreBlobs = blobsLeft > 0;
                                                                                break;
                                                                            }

                                                                            // fillBuffer records -85 when chunk_len exceeds the
                                                                            // array or the connection delivers fewer bytes than
                                                                            // asked.
                                                                            read.fillBuffer(chunk, chunk_len);
                                                                            _ctl.downloadBlobChunkComplete();
                                                                            if (_asa_error < 0) {
                                                                                break;
                                                                            }
                                                                        }
                                                                        // With more blob columns left, the outer loop
                                                                        // advances to the next column. Otherwise, and after
                                                                        // an error, the cursor is freed and the walk stops.
                                                                        if (moreBlobs) {
                                                                            continue;
                                                                        }
                                                                        memmgr.freeRowRetrieveInfo(bi);
                                                                        break;
                                                                    } else {
                                                                        // Non-blob columns are stepped over through
                                                                        // blobRetrieve, so the cursor stays aligned with the
                                                                        // next column.
                                                                        erow._column._value[col].blobRetrieve(bi);
                                                                    }
                                                                } else if (blobsLeft <= 0) {
                                                                    memmgr.freeRowRetrieveInfo(bi);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                         
                                                        // An error while inserting or reading blobs undoes
                                                        // the insert through downloadInsertFailure and ends
                                                        // the table.
                                                        if (_asa_error < 0) {
                                                            _ctl.downloadInsertFailure();
                                                            break;
                                                        }
                                                         
                                                        // Counts come from flags on UlSyncCtlDb only, so
                                                        // other control types count nothing here. A row
                                                        // counts as both an update and an insert when both
                                                        // flags are set.
                                                        if (_ctl instanceof UlSyncCtlDb) {
                                                            if (((UlSyncCtlDb)_ctl)._valid_update) {
                                                                status.received.updates++;
                                                            }
                                                            if (((UlSyncCtlDb)_ctl)._valid_insert) {
                                                                status.received.inserts++;
                                                            }
                                                        }
                                                        // Completing the insert is the last step for the
                                                        // row; an error here also ends the table.
                                                        _ctl.downloadInsertComplete(erow);
                                                        if (_asa_error < 0) {
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    //
                                                    // --- DOWNLOAD-DELETE
                                                    //
                                                    case 2:
                                                        // Deletes are counted as soon as the opcode is seen.
                                                        status.received.deletes++;
                                                    
                                                        // As with inserts, a delete for a row whose control
                                                        // delete already happened is error -839.
                                                        if (isControlDeleteAlreadyDone) {
                                                            setError(-839);
                                                            break;
                                                        }
                                                    
                                                        _ctl.downloadDelete();
                                                        continue;
                                                    //
                                                    // --- unknown code
                                                    //
                                                    default:
                                                        // An unknown opcode records -300. The continue then
                                                        // ends the table on the next pass, because the loop
                                                        // stops once _asa_error is negative.
                                                        setError(-300);
                                                        continue;
                                                }            // switch opcode
                                                // Reached only when a case broke out of the switch,
                                                // which always follows an error being set or found;
                                                // it ends the table.
                                                break;

                                            }  // row within the stream is complete
                                            else {

                                                // The row could not be consumed, and -85 is already
                                                // recorded.
                                                break;
                                            }
                            
                                        } else {
                                            // Cancelled: no more rows are applied for this table.
                                            break;
                                        }    
                                    } // while
                                    // Runs for every table that was opened, even after an error,
                                    // before that error stops the loop over tables.
                                    _ctl.downloadTableComplete(erow);
                                    if (_asa_error < 0) {
                                        break;
                                    }
                                }        // erow != null
                            }        // for
                            // Called after the table loop even when the loop stopped early on an
                            // error.
                            _ctl.downloadTablesComplete();
                        }
                        
                        // Holds the server's sync instant when opcode 8 supplies one.
                        long download_time = 0;
                        boolean is_download_time_available = false;

                        
                        //
                        // get the timestamp of the sync instant
                        //
                        if (_asa_error >= 0) {
                            // After the last table, the stream carries optional trailing items up
                            // to opcode 0. Only opcode 8, an 8-byte timestamp, is accepted;
                            // anything else records -85.
                            while (true) {
                                // fill the stream and read 1 byte for the opcode
                                short start = read.fillReadStream();
                                if (_asa_error < 0 || !read.consumeReadStream((short)1)) {
                                    break;
                                }
                                opcode = read._buff[start];
                                
                                if (_asa_error < 0 || opcode == 0) {
                                    break;
                                }
                                // If the buffer was never resized during the table loop, it is
                                // grown to 32 bytes here, enough for the 8-byte timestamp.
                                if (!isFirstPacket) {
                                    read.resizeReadStream((short)32);
                                    if (_asa_error < 0) {
                                        break;
                                    }
                                    isFirstPacket = true;
                                }
                                if (opcode == 8) {
                                    // fill the stream with 8 bytes
                                    // read 8 bytes for download time
                                    read.fillReadStream();
                                    if (_asa_error < 0) {
                                        break;
                                    }
                                    // readTimestamp returns 0 on failure, so the value is only
                                    // kept when no error followed.
                                    long value = read.readTimestamp();
                                    if (_asa_error < 0) {
                                        break;
                                    }
                                    download_time = value;
                                    is_download_time_available = true;
                                } else {
                                    // The loop does not break here; it stops at the next pass
                                    // because the error is then set.
                                    setError(-85);
                                }
                            }
                            
                        }

                        // When the stream is not cleanly at its end, the remaining bytes are read
                        // and discarded in 16-byte blocks.
                        if (!synchEnsureCleanDone(read)) {
                            read.consumeUnusedBytes();
                        }
                        read.closeReadStream();
                         
                        //
                        //  Save the timestamp for the sync instant.
                        //  Preserve the prior value of the download time if none
                        //  was supplied or if there was an error.
                        //
                        if (_asa_error >= 0) {
                            // checkDownLoadOnly runs only for download-only syncs that have
                            // succeeded so far.
                            if (options.getDownloadOnly()) {
                                _ctl.checkDownLoadOnly();
                            }
                        }

                        if (_asa_error >= 0) {
                            // Without opcode 8, or after an error, the last download time stays as
                            // it was.
                            if (is_download_time_available) {
                                _ctl.setLastDownloadTime(download_time);
                            }
                        }
                    }    // download only ...

                   // noTables is always 0 here, so the table count reported for
                   // COMMITTING_DOWNLOAD always comes from _ctl.getNoTables().
                   short noTables = 0;
                   short oldObserverNoTables1;
                   UlSynchObserver oldObserver1;
                   oldObserverNoTables1 = noTables;
                   oldObserver1 = status.getSynchOptions().getObserver();
                   if (oldObserver1 != null) {
                     if (oldObserverNoTables1 == 0) {
                         oldObserverNoTables1 = _ctl.getNoTables();
                     }
                     status.setState(UlSynchStatus.COMMITTING_DOWNLOAD);
                     status.setTableCount(oldObserverNoTables1);
                     status.setTableIndex(0);
                     oldObserver1.updateSynchronizationStatus(status);
                    }
                    if (_asa_error >= 0 && !status.isOKToContinue()) {
                        setError(-299);
                    }
                            
                    // On error the download is undone as a whole. Otherwise it is committed
                    // through synchResetDownload, which also returns the sync state to 2 unless a
                    // fatal error is set.
                    if (_asa_error < 0) {
                        _ctl.undoDownloadedRows();
                    } else {
                        synchResetDownload();
                    }
                                    
                }         // good packet ...
            }        // else
        } catch (Exception e) {
            // Any exception is printed to standard error and becomes -85 unless an error is
            // already set; it is not rethrown.
            e.printStackTrace();
            if (_asa_error >= 0) {
                setError(-85);
            }
            
        } finally {
            // Runs on every exit from the try block, including the upload-only return and caught
            // exceptions.
            _ctl.downloadComplete();
        } // try catch finally

    }

    /**
     * reset all information relating to download-side of synchronization
     */
    protected void synchResetDownload() {
        // With a fatal error the download state is left untouched and the sync state is not
        // changed.
        if (!_fatal_error) {
            _ctl.resetDownload();
            _ctl.setSyncState(2);
        }
    }

    /**
     * reset all information relating to upload-side of synchronization
     */
    protected void synchResetUpload() {
        // Resetting the upload state and storing the next upload sequence number happen together,
        // and neither happens with a fatal error.
        if (!_fatal_error) {
            _ctl.resetUpload();
            _ctl.uploadSequenceNumberStoreNext();
        }
    }

    /**
     * do synchronization over a stream connection.
     *
     * @param[in] userName     user name (may be null)
     * @param[in] password     password (may be null)
     * @param[in] scriptversion version of the upload scripts
     * @param[in] stream MobiLink stream providing transport.
     * @param[in] stream_parms stream parameters in format stream_parm=value with ; as delimiter
     */
    public void synchronize(String userName, 
                            String password, 
                            String scriptversion,
                            UlStream stream, 
                            String stream_parms) {
        // Holds the shared lock from UlSqlStmt for the whole sync. The overload taking
        // UlSynchOptions does not lock on its own, so direct callers of it run without this lock.
        synchronized (UlSqlStmt.getSynchLock()) {
            // A new options object is built per call, so every setting other than these five keeps
            // whatever the UlSynchOptions constructor gives it.
            UlSynchOptions options = new UlSynchOptions();
            options.setUserName     (userName);
            options.setPassword     (password);
            options.setScriptVersion(scriptversion);
            options.setStream       (stream);
            options.setStreamParms  (stream_parms);
            synchronize (options);
        }
    }
   
    /**
     * do synchronization over a stream connection.
     *
     * @param[in] options the synch parameters
     */
    public void synchronize(UlSynchOptions options) {
        // Clears any previous error and the upload result, so uploadOK only becomes true again
        // when synchReceive sees a good acknowledgment.
        resetError();
        options.setUploadOK(false);
        if (_asa_error < 0) {
            return;
        }

        // Returns quietly when getNoTables() minus getNoSyncTables() is 0 or less, e.g. 5 and 5
        // give 0. In that case no observer is called and uploadOK stays false.
        int noSyncTables = _ctl.getNoTables() - _ctl.getNoSyncTables();
        if (noSyncTables <= 0) {
            return;
        }
        int nextErrorState;

        // One status object carries counts and the phase through header, upload and download; it
        // is also attached to the connection before sending.
        UlSynchStatus status;
        short oldObserverNoTables;
        UlSynchObserver oldObserver;
        {

            // This object is used to pass information to the observer
            status = new UlSynchStatus(this, options);
            oldObserverNoTables = 0;
            oldObserver = status.getSynchOptions().getObserver();
            if (oldObserver != null) {
                if (oldObserverNoTables == 0) {
                    oldObserverNoTables = _ctl.getNoTables();
                }
                status.setState(UlSynchStatus.STARTING);
                status.setTableCount(oldObserverNoTables);
                status.setTableIndex(0);
                oldObserver.updateSynchronizationStatus(status);
            }
            if (_asa_error >= 0 && !status.isOKToContinue()) {
                setError(-299);
            }
            UlStream stream;
            stream = options.getStream();
            // don't allow the use of a stream that is null
            if (stream == null) {
                // A missing stream records -85, skips all network work, and still reports the
                // final state to the observer.
                setError(-85);
            } else {
                if (_asa_error >= 0) {
                    UlStreamData sd;
                    {
                        // Appends the client id to the stored stream parameters, so options itself
                        // is changed. Parameters "a=b" with user "u" become "a=b;_client_id_=u", a
                        // null user is appended as "null", and reusing the same options object
                        // appends the id again.
                        options.setStreamParms(options.getStreamParms() 
                                               + ";_client_id_=" 
                                               + options.getUserName() 
                                               + "");
                        // stream.create receives this statement; a null result records -85 and
                        // nothing is opened.
                        sd = stream.create(options.getStreamParms(), this);
                    }
                    if (sd == null) {
                        setError(-85);
                    } else {
                        short oldObserverNoTables2;
                        UlSynchObserver oldObserver2;
                        oldObserverNoTables2 = 0;
                        oldObserver2 = status.getSynchOptions().getObserver();
                        if (oldObserver2 != null) {
                            if (oldObserverNoTables2 == 0) {
                                oldObserverNoTables2 = _ctl.getNoTables();
                            }
                            status.setState(UlSynchStatus.CONNECTING);
                            status.setTableCount(oldObserverNoTables2);
                            status.setTableIndex(0);
                            oldObserver2.updateSynchronizationStatus(status);
                        }
                        if (_asa_error >= 0 && !status.isOKToContinue()) {
                            setError(-299);
                        }
                        UlStreamConnection conn ;
                        // A null connection records -85; the stream data is still destroyed below.
                        conn = sd.open();
                        if (conn == null) {
                            setError(-85);
                        } 
                        else {

                            // The connection is only used and closed when no error is set so far,
                            // including a cancellation at CONNECTING.
                            if (_asa_error >= 0) {

                                //
                                // Send the header and the upload data
                                // into the synch stream connection
                                //
                                conn.setSynchStatus(status);
                                // The upload runs only after the header was written, and the reply
                                // is read only after the upload was sent. A false from either
                                // skips straight to disconnecting.
                                if (synchSendHeader(conn, options, status)) {
                                    if (synchSend(conn, options, status)) {
                                        // ----------------------------------------------------------
                                        // Get all of the data from the synch stream into the local
                                        // database
                                        // ----------------------------------------------------------
                                        synchReceive(conn, options, status);

                                        // ----------------------------------------------------------
                                        // Tell MobiLink whether everything went as expected
                                        // ----------------------------------------------------------
                                        if (!options.getPing()) {
                                            // A ping gets no acknowledgment; a sync sends one
                                            // whether or not synchReceive succeeded.
                                            short oldObserverNoTables3;
                                            UlSynchObserver oldObserver3;
                                            oldObserverNoTables3 = 0;
                                            oldObserver3 = status.getSynchOptions().getObserver();
                                            if (oldObserver3 != null) {
                                                if (oldObserverNoTables3 == 0) {
                                                    oldObserverNoTables3 = _ctl.getNoTables();
                                                }
                                                status.setState(UlSynchStatus.SENDING_DOWNLOAD_ACK);
                                                status.setTableCount(oldObserverNoTables3);
                                                status.setTableIndex(0);
                                                oldObserver3.updateSynchronizationStatus(status);
                                            }
                                            if (_asa_error >= 0 && !status.isOKToContinue()) {
                                                setError(-299);
                                            }
                                                        
                                            // On error, opcode 0 is followed by the error code as
                                            // a long; on success, opcode 1 is sent alone.
                                            short opcode;
                                            if (_asa_error < 0) {
                                                opcode = 0;
                                                int sqlcode = _asa_error;
                                                // The error code is captured before
                                                // errorRecoveryStart, so the value written is the
                                                // one that ended the sync.
                                                errorRecoveryStart();
                                                conn.writeShort(opcode);
                                                conn.writeLong(sqlcode);
                                            } else {
                                                opcode = 1;
                                                conn.writeShort(opcode);
                                            }
                                            // conn.end() is skipped when the error is -85, the
                                            // code set by the reader and by the null stream,
                                            // stream data and connection checks.
                                            if (-85 != _asa_error) {
                                                conn.end();
                                            }
                                            if (opcode == 0) {
                                                errorRecoveryEnd();
                                            }
                                        }
                                    }
                                }
                                  
                                //
                                // Done, close the stream connection
                                //
                                short oldObserverNoTables4;
                                UlSynchObserver oldObserver4;
                                oldObserverNoTables4 = 0;
                                oldObserver4 = status.getSynchOptions().getObserver();
                                if (oldObserver4 != null) {
                                    if (oldObserverNoTables4 == 0) {
                                        oldObserverNoTables4 = _ctl.getNoTables();
                                    }
                                    status.setState(UlSynchStatus.DISCONNECTING);
                                    status.setTableCount(oldObserverNoTables4);
                                    status.setTableIndex(0);
                                    oldObserver4.updateSynchronizationStatus(status);
                                }
                                if (_asa_error >= 0 && !status.isOKToContinue()) {
                                    setError(-299);
                                }
                                    
                                // Mark completed
                                conn.close();
                            }
                        }
                          
                        // Destroys the stream data for every non-null result of stream.create,
                        // whether or not the connection opened.
                        stream.destroy (sd);
                    }
                }
            }

            // The last observer notice uses state 13 when an error is set and 12 otherwise.
            if (_asa_error < 0) {
                nextErrorState = 13;
            } else {
                nextErrorState = 12;
            }
            short oldObserverNoTables5;
            UlSynchObserver oldObserver5;
            oldObserverNoTables5 = 0;
            oldObserver5 = status.getSynchOptions().getObserver();
            if (oldObserver5 != null) {
                if (oldObserverNoTables5 == 0) {
                    oldObserverNoTables5 = _ctl.getNoTables();
                }
                status.setState(nextErrorState);
                status.setTableCount(oldObserverNoTables5);
                status.setTableIndex(0);
                oldObserver5.updateSynchronizationStatus(status);
            }
            if (_asa_error >= 0 && !status.isOKToContinue()) {
                setError(-299);
            }
        }
        
    }
   
    /**
     * sends the upload (or the end of a ping) to the mobilink stream.
     *
     * @param[in] conn     network connection (never null)
     * @param[in] options  the synch options
     * @param[in] status   the synch status
     * @return false if the upload could not be completed
     */
    protected boolean synchSend(UlStreamConnection conn, UlSynchOptions options, UlSynchStatus status) {

        // rc stays true for a ping. For a sync it becomes the result of writing the final error
        // code, and may then be lowered.
        boolean rc;
        rc = true;

        // Every table index is visited, and the tables to skip are filtered inside the loop.
        short no_sync_tables = _ctl.getNoTables();

        boolean doClose = false;


        //
        // handle ping and a sync operation differently here
        //
        if (options.getPing()) {
            // A ping sends no rows; it only ends the outgoing message.
            doClose = true;
            rc = true;
        } // if - end of ping handler

        //
        // Handle synchronization
        //
        else {
            //
            // Send all actions in correct order
            //
            _ctl.uploadStart();

            // Download-only still walks every table and writes each table's terminator byte, but
            // no rows.
            boolean download_only = options.getDownloadOnly();

            // For each table in the file
            for (int table = 0; table < no_sync_tables; ++table) {
                // Set by opcode 3, the old image of an updated row, so that the next opcode 1 or 6
                // counts as one update instead of an insert.
                boolean in_update = false;                 // pre-update image was sent

                TableSchema tableSchema = this._ctl.getTableSchema(table);
                boolean synchAll = false;

                // Tables marked not to sync are skipped entirely, without even a terminator byte.
                if (tableSchema._do_not_synch) {
                    continue;
                }

                // if publications do not match skip this table
                int selected_publications = options.getSynchPublication();
                // A publication mask of 0 sends every table. Otherwise a table is sent only when
                // it shares a bit with the mask, e.g. with mask 6, table bits 1 are skipped and
                // table bits 3 are kept.
                if (selected_publications != 0 &&
                    (tableSchema._publications & selected_publications) == 0) {
                    continue;
                }
                short oldObserverNoTables;
                UlSynchObserver oldObserver;
                oldObserverNoTables = no_sync_tables;
                oldObserver = status.getSynchOptions().getObserver();
                if (oldObserver != null) {
                    if (oldObserverNoTables == 0) {
                        oldObserverNoTables = _ctl.getNoTables();
                    }
                    status.setState(UlSynchStatus.SENDING_TABLE);
                    status.setTableCount(oldObserverNoTables);
                    status.setTableIndex(table);
                    oldObserver.updateSynchronizationStatus(status);
                }
                if (_asa_error >= 0 && !status.isOKToContinue()) {
                    setError(-299);
                }
                // uploadTableStart is paired with uploadTableComplete below for every table that
                // is not skipped.
                _ctl.uploadTableStart();

                synchAll = tableSchema._synch_all;
                // Rows are only sent when the table has dirty rows or syncs all rows, and never
                // for download-only. A false test here still writes the table's terminator.
                if (_asa_error >= 0 && (_ctl.hasAnyDirty(tableSchema) || synchAll) && !download_only) {
                    while (this._asa_error >= 0) {
                        StoredRow stored_row;
                        {
                            // uploadRow returns the next row to send, or null when the table is
                            // done.
                            stored_row = _ctl.uploadRow();
                        }
                        if (_asa_error < 0 || stored_row == null) {
                            break;
                        }

                        // Update informational object
                        {
                            short oldObserverNoTables2;
                            UlSynchObserver oldObserver2;
                            oldObserverNoTables2 = no_sync_tables;
                            oldObserver2 = status.getSynchOptions().getObserver();
                            if (oldObserver2 != null) {
                                if (oldObserverNoTables2 == 0) {
                                    oldObserverNoTables2 = _ctl.getNoTables();
                                }
                                status.setState(UlSynchStatus.SENDING_DATA);
                                status.setTableCount(oldObserverNoTables2);
                                status.setTableIndex(table);
                                oldObserver2.updateSynchronizationStatus(status);
                            }
                            if (_asa_error >= 0 && !status.isOKToContinue()) {
                                setError(-299);
                            }
                        }
                        // Cancellation ends this table's rows, but the terminator byte and
                        // uploadTableComplete still run.
                        if (!status.isOKToContinue()) {
                            // Exit loop when cancelled.
                            break;
                        }

                        byte opcode;
 
                        opcode = _ctl.uploadOpcode();
                        // Counting example: opcodes 3 then 1 count one update, 1 alone counts one
                        // insert, and 2 counts one delete; opcode 3 itself counts nothing.
                        switch(opcode) {
                            // if part of an update, new row so count an update,
                            // else count an insert
                            case 1:
                            case 6:
                                if (in_update) {
                                    status.sent.updates++;
                                    in_update = false;
                                    break;
                                }
                                status.sent.inserts++;
                                break;
                            case 2:
                                status.sent.deletes++;
                                break;
                            // old row of an update
                            case 3:
                                in_update = true;
                                break;
                            default:
                                break;
                        }

                        // Each row is sent as its opcode byte followed by uploadRowSize() bytes of
                        // the stored row; a failed write ends the table's rows.
                        if (!conn.writeByte(opcode) ||
                            !conn.write(stored_row._bytes, _ctl.uploadRowSize())) {
                            break;
                        }

                        //
                        // Upload the BLOB data
                        //
                        if ( opcode != 2 && tableSchema._blob_count > 0 ) {
                            // Deletes carry no blob data. For other rows, each blob is sent as
                            // chunks of a two-byte length plus the data, closed by a zero length.
                            _ctl.uploadBlobsStart();
                             
                            while( _ctl.uploadBlobNext() )
                            {
                                while( _ctl.uploadBlobChunkNext () )
                                {
                                     
                                    int chunk_len     = _ctl.uploadBlobChunkSize();
                                    byte[] chunk_data = _ctl.uploadBlobData();
                                     
                                    // A failed write leaves the chunk loop, yet the zero length
                                    // and uploadBlobCompleted still follow.
                                    if ( ! conn.writeShort((short)chunk_len) ||
                                         ! conn.write(chunk_data, chunk_len) )
                                    {
                                        break;
                                    }
                                    else
                                    {
                                        _ctl.uploadBlobChunkComplete();
                                    }
                                }
                                 
                                // The zero-length chunk marks the end of this blob in the stream.
                                conn.writeShort((short)0);
                                 
                                _ctl.uploadBlobCompleted();
                                 
                                if ( _asa_error < 0 )
                                {
                                    break;
                                }
                            }
                             
                            _ctl.uploadBlobsComplete();
                            if ( _asa_error < 0 )
                            {
                                break;
                            }
                        }
                    } // while
                }

                // A zero byte closes the table. It is written for every table not skipped,
                // including tables that sent no rows.
                conn.writeByte((byte) 0);

                _ctl.uploadTableComplete();
                // An error ends the table loop after the current table has been completed.
                if (_asa_error < 0) {
                    break;
                }
                
                }
            // for each table in the file
            rc = conn.writeLong(this._asa_error);

            // A failed final write leaves rc false, does not touch the flag and does not end the
            // connection.
            if (rc) {
                // mark the upload as unknown until the server confirms it
                _ctl.setUpdateUnknown(true);
                // The flag stays set until synchReceive, synchUploadFailed or synchUploadSucceeded
                // clears it.
                this.storeUploadUnknownFlag();

                short oldObserverNoTables3;
                UlSynchObserver oldObserver3;
                oldObserverNoTables3 = 0;
                oldObserver3 = status.getSynchOptions().getObserver();
                if (oldObserver3 != null) {
                    if (oldObserverNoTables3 == 0) {
                        oldObserverNoTables3 = _ctl.getNoTables();
                    }
                    status.setState(UlSynchStatus.FINISHING_UPLOAD);
                    status.setTableCount(oldObserverNoTables3);
                    status.setTableIndex(0);
                    oldObserver3.updateSynchronizationStatus(status);
                }
                if (_asa_error >= 0 && !status.isOKToContinue()) {
                    setError(-299);
                }

                if (_asa_error < 0) {
                    // For -85, the upload is marked failed at once and the flag cleared, and the
                    // connection is not ended. Other errors end the connection but leave the flag
                    // set.
                    if (-85 == this._asa_error) {
                        // Ensures that we use the UPLOAD_FAILED semantics
                        this._ctl.setUpdateUnknown(false);
                        this.storeUploadUnknownFlag();
                        _ctl.uploadFailedExplicit();
                        rc = false;
                    } else {
                        doClose = true;
                        rc = false;
                    }
                } else {
                    // State 4 is set only when the whole upload was written without error.
                    _ctl.setSyncState(4);
                    doClose = true;
                    rc = true;
                }
            }
        }
        // doClose is true for a ping, for a successful upload, and for an error other than -85.
        if (doClose) {
            conn.end();
        }
        
        return rc;
    }

    /**
       inform the synchronization control that upload failed.

       @param[in] options synchronization parameters.
    */  
    public void synchUploadFailed(UlSynchOptions options) {
        // Marks the upload failed before clearing and storing the flag, then returns the sync
        // state to 2; options is not used.
        _ctl.uploadFailedExplicit();
        _ctl.setUpdateUnknown(false);
        this.storeUploadUnknownFlag();
        _ctl.setSyncState(2);
    }

    /**
       inform the synchronization control that upload succeeded.

       @param[in] options synchronization parameters.
    */  
    public void synchUploadSucceeded(UlSynchOptions options) {
        // Same order as the failure case, plus advancing the stored upload sequence number before
        // the state returns to 2.
        _ctl.uploadSucceeded();
        _ctl.setUpdateUnknown(false);
        this.storeUploadUnknownFlag();
        _ctl.uploadSequenceNumberStoreNext();
        _ctl.setSyncState(2);
    }   


   /**
     * this routine is responsible for sending and header information
     * to the mobilink stream for an ping/synch/pubsynch
     *
     * @param[in] conn     network connection (never null)
     * @param[in] options  the synch options
     * @param[in] status   the synch status
     */
    private boolean synchSendHeader(UlStreamConnection conn, UlSynchOptions options, UlSynchStatus status) {
        // Publications are saved before anything is written; a false result returns without
        // sending a byte.
        if(!_ctl.savePublications (options.getSynchPublication()))
            return false;

        UlDatabaseSchema dbschema = _ctl.getDatabaseSchema();

        String userName = options.getUserName();
        String scriptVersion = options.getScriptVersion();
        short col;
        boolean multi_publications = false;
        byte publication_count = 0;
        short oldObserverNoTables;
        UlSynchObserver oldObserver;

        oldObserverNoTables = 0;
        oldObserver = status.getSynchOptions().getObserver();
        if (oldObserver != null) {
            if (oldObserverNoTables == 0) {
                oldObserverNoTables = _ctl.getNoTables();
            }
            status.setState(UlSynchStatus.SENDING_HEADER);
            status.setTableCount(oldObserverNoTables);
            status.setTableIndex(0);
            oldObserver.updateSynchronizationStatus(status);
        }
        if (_asa_error >= 0 && !status.isOKToContinue()) {
            setError(-299);
        }
            

        //
        // Open a conversation with the mobilink by sending workstation
        // information, option settings and information about the tables
        // that will be synched.
        //
        short cnd;
        // The header begins with the fixed value 513.
        short type = 513;
        if (_asa_error >= 0) {
            if (!conn.writeShort(type)) {
            } else {
                // nsf1 starts from 82 and gains bits: 0x200 for upload only, 0x400 for a password,
                // 0x100 for a new password, 0x2800 from the schema test below, and 0x4000 for a
                // publication mask. Example: upload only with a password and nothing else gives 82
                // | 0x200 | 0x400 = 0x652.
                cnd = 82;
                if (options.getUploadOnly()) {
                    cnd |= 0x200;
                }
                short nsf1 = cnd;
                short options2 = 0;
                short max_row_size = (short) dbschema._max_stored_row_size;
                String password = options.getPassword();
                String newPassword = options.getNewPassword();

                if (password != null) {
                    nsf1 |= 0x400;
                }

                if (newPassword != null) {
                    nsf1 |= 0x100;
                }

                if (dbschema.obfuscates()) {
                    nsf1 |= 0x2800;
                }
                // options2 always has 0x0001 and 0x0020, plus 2 for a publication mask and 8 for a
                // ping, so a plain sync sends 0x21.
                options2 |= 0x0001;
                options2 |= 0x0020;

                // Multiple publication download extension
                if (options.getSynchPublication() != 0) {
                    nsf1 |= 0x4000;
                    options2 |= 2;
                    multi_publications = true;
                }

                // do ping if requested
                if (options.getPing()) {
                    options2 |= 8;
                }

                // Field order after the type: nsf1, options2, the fixed value 2000, the maximum
                // stored row size, the upload-unknown flag as 0 or 1, then the collation id as a
                // long. Any failed write here falls through to the final return false.
                if (conn.writeShort(nsf1)) {
                    if (conn.writeShort(options2)) {
                        if (conn.writeShort((short) 2000)) {
                            if (conn.writeShort(max_row_size)) {
                                short _upload_unknown;
                                _upload_unknown = 0;
                                // The flag is taken from the schema's _upload_unknown field and
                                // sent as 1 when set.
                                if (_ctl.getDatabaseSchema()._upload_unknown) {
                                    _upload_unknown = 1;
                                }
                                if (conn.writeShort(_upload_unknown)) {
                                    // Relay the string collation id
                                    if (conn.writeLong(dbschema._collation._unilib_cid)) {
                                        // Names and passwords follow in this order: user name,
                                        // password and new password (each only when non-null),
                                        // script version, next upload sequence number, the value
                                        // -1 and the auth parameter count.
                                        boolean err = !conn.writeName(userName);

                                        if (!err) {
                                            if (password == null) {
                                            } else {
                                                err = !conn.writePassword(options.getPassword());
                                            }
                                        }

                                        if (!err) {
                                            if (newPassword == null ) {
                                            } else {
                                                err = !conn.writePassword(newPassword);
                                            }
                                        }

                                        if (!err) {
                                            err = !conn.writeName(scriptVersion);
                                        }

                                        if (!err) {
                                            // send the upload sequence number
                                            int upload_sequence_number = _ctl.uploadSequenceNumberGetNext();
                                            if (_asa_error < 0) {
                                                err = true;
                                            } else {
                                                err = !conn.writeLong(upload_sequence_number);
                                            }
                                        }

                                        if (!err) {
                                            err = !conn.writeShort((short)-1);
                                        }

                                        if (!err) {
                                            err = !conn.writeByte(options.getAuthParmsNumber());
                                        }


                                        if (!err) {
                                            String[] ptr = options.getAuthParms();
                                            // Each auth parameter is written with writePassword.
                                            // The loop reads getAuthParmsNumber() entries from the
                                            // array, so the array has to hold at least that many.
                                            for (byte i = 0; i < options.getAuthParmsNumber(); i++) {
                                                if (!conn.writePassword(ptr[i])) {
                                                    err = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (err) {
                                            return false;
                                        } else {
                                            // A ping header ends after the auth parameters, with
                                            // no upload check, publications or table layout.
                                            if (options.getPing()) {
                                                return true;
                                            }

                                            boolean rcsub = true ;
                                             
                                            // When the previous upload is still unknown, the
                                            // server is asked for its outcome before the header
                                            // goes on.
                                            switch (_upload_unknown) {
                                                case 0:
                                                    break;
                                                case 1: {
                                                    rcsub = this.synchCheckCompletedUpload(conn, options, status);
                                                }
                                                    break;
                                                default:
                                                    rcsub = false;
                                                    break;
                                            }

                                            if (!rcsub) {
                                                return false;
                                            }

                                            // Multiple publications extension
                                            if (multi_publications) {
                                                // Counts mask bits among the first pub_total
                                                // publications, e.g. mask 5 with three publications
                                                // gives a count of 2.
                                                int pub_mask = options.getSynchPublication();
                                                int pub_total = dbschema.getPublicationCount();
                                                for (byte k = 0; pub_mask != 0 && k < pub_total; pub_mask >>= 1, ++k) {
                                                    if ((pub_mask & 1) != 0) {
                                                        publication_count++;
                                                    }
                                                }
                                                conn.writeByte(publication_count);
                                                pub_mask = options.getSynchPublication();
                                                // For each selected publication, writes its name,
                                                // its index byte and its last download time.
                                                // getLastDownload looks up that time with index k +
                                                // 1, and it goes out as two writeLong calls,
                                                // last_download >> 32 first.
                                                for (byte k = 0; pub_mask != 0 && k < pub_total; pub_mask >>>= 1, ++k) {
                                                    if ((pub_mask & 1) != 0) {
                                                        conn.writeName(dbschema.getPublicationName(k));
                                                        conn.writeByte(k);
                                                        long last_download = dbschema.getLastDownload(this, k + 1);
                                                        if (! (conn.writeLong(last_download >> 32) && conn.writeLong(last_download)) )
                                                            return false;
                                                    }
                                                }
                                            } else {
                                                // Without a mask, one last download time is sent,
                                                // looked up with index 0.
                                                long last_download = dbschema.getLastDownload(this, 0);
                                                if (! (conn.writeLong(last_download >> 32) && conn.writeLong(last_download)) )
                                                    return false;
                                            }

                                            short noTables = _ctl.getNoTables();
                                            // Without a mask, the table count subtracts the
                                            // schema's no-sync table count. With one, the count
                                            // uses the same test as the table loop below.
                                            short no_sync_tables = (short)(noTables - dbschema._num_no_synch_tables);
                                            if (multi_publications) {
                                                int pub_mask = options.getSynchPublication();
                                                no_sync_tables = 0;
                                                for (short k = 0; k < noTables; ++k) {
                                                    TableSchema tschema = _ctl.getTableSchema(k);
                                                    if (!tschema._do_not_synch && (tschema._publications & pub_mask) != 0) {
                                                        no_sync_tables++;
                                                    }
                                                }
                                            }
                                            if (!conn.writeShort(no_sync_tables)) {
                                                return false;
                                            }
                                            // For each table to upload, send name, number of columns
                                            // and a packed array of wire types
                                            for (short table = 0; table < noTables; ++table) {
                                                TableSchema tschema = _ctl.getTableSchema(table);

                                                // if publications do not match skip this table
                                                int pub_mask = options.getSynchPublication();
                                                if (tschema._do_not_synch ||
                                                    (multi_publications && (tschema._publications & pub_mask) == 0)) {
                                                    continue;
                                                }

                                                short oldObserverNoTables3;
                                                UlSynchObserver oldObserver3;
                                                oldObserverNoTables3 = noTables;
                                                oldObserver3 = status.getSynchOptions().getObserver();
                                                if (oldObserver3 != null) {
                                                    if (oldObserverNoTables3 == 0) {
                                                        oldObserverNoTables3 = _ctl.getNoTables();
                                                    }
                                                    status.setState(UlSynchStatus.SENDING_DATA);
                                                    status.setTableCount(oldObserverNoTables3);
                                                    status.setTableIndex(table);
                                                    oldObserver3.updateSynchronizationStatus(status);
                                                }
                                                if (_asa_error >= 0 && !status.isOKToContinue()) {
                                                    setError(-299);
                                                }
                                                

                                                // Each table sends its name. When the mask covers
                                                // more than one publication, the table's matching
                                                // publication bits follow as a long.
                                                if (!conn.writeName(tschema._name)) {
                                                    return false;
                                                } else if (multi_publications && publication_count != 1) {
                                                    conn.writeLong(tschema._publications & pub_mask);
                                                }

                                                // write number of columns
                                                short no_of_columns = (short)tschema._domains.length;
                                                // Columns are described in _row_order, each by a
                                                // type byte and, for variable-length types, a short
                                                // from getSynchInfo().
                                                if (conn.writeShort(no_of_columns)) {

                                                    // write construction line
                                                    UlDomain domain;
                                                    byte nsf1a;
                                                    for (short icol = 0; icol < no_of_columns; ++icol) {
                                                        col = tschema._row_order[icol];
                                                        domain = tschema._domains[col];
                                                        
                                                        // Flag bits added to the domain type: 0x80 nullable,
                                                        // 0x40 primary key, 0x20 other index key. For
                                                        // example, type 5 nullable in the primary key gives
                                                        // 0xC5.
                                                        nsf1a = domain._domain_type;
                                                        if (tschema.columnIsNullable(col)) {
                                                            nsf1a = (byte)(nsf1a | 0x80);
                                                        }
                                                        if (tschema.columnInPrimaryKey(col)) {
                                                            nsf1a = (byte)(nsf1a | 0x40);
                                                        } else if (tschema.columnInIndexKey(col)) {
                                                            nsf1a = (byte)(nsf1a | 0x20);
                                                        }
                                                        // send the type
                                                        if (!conn.writeByte(nsf1a)) {
                                                            return false;
                                                        } 
                                                        // if string send max_len
                                                        else if (domain.isVariableLength() && ! conn.writeShort(domain.getSynchInfo())) {
                                                            return false;
                                                        }
                                                    }
                                                } else {
                                                    return false;
                                                }
                                            }
                                            // The whole header and table layout have been written.
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
       
        // Reached when the type or any of the fixed fields fails to write, or when an error was
        // already set on entry.
        return false;
    }

    /**
     * asks the server how the previous, unconfirmed upload ended and
     * records the result.
     *
     * @param[in] conn     network connection (never null)
     * @param[in] options  the synch options
     * @param[in] status   the synch status
     * @return false on error
     */
    private boolean synchCheckCompletedUpload(UlStreamConnection conn, UlSynchOptions options, UlSynchStatus status) {
        boolean rc = true;

        // Ends what has been written so far, then reads the server's answer on the same
        // connection.
        conn.end();
        if (_asa_error < 0) {
            return false;
        }

        // CONSTRUCT SYNCH STREAM READER OBJECT
        SynchRead read = new SynchRead(conn, this, status);

        // The reader starts with its 6-byte buffer, enough for the two-byte result and the
        // four-byte auth value.
        read.fillReadStream();
        if (_asa_error < 0) {
            return false;
        }
        // read 2 bytes for packet
        short end_upload;
        end_upload = read.readShort();
        if (_asa_error < 0) {
            return false;
        }
        long authValue = read.readLong (); 
        options.setAuthValue(authValue);
        if (_asa_error < 0) {
            return false;
        }

        // A result of 0 is an error reply: its type is read, the stream is checked for a clean
        // end, and the method fails with -794.
        if (0 == end_upload) {
            synchGetError(options, read);
            read.fillReadStream();
            rc = synchEnsureCleanDone(read);
            if (!rc) {
                return false;
            }
            setError(-794);
            return false;
        } else {
            read.fillReadStream();
        }

        if (_asa_error < 0) {
            return false;
        }

        //
        // ensure that everything has been consumed
        //
        rc = synchEnsureCleanDone(read);
        if (!rc) {
            return false;
        }

        read.closeReadStream();
        if (_asa_error < 0) {
            return false;
        }

        boolean status_ok = true;

        // Results 0 and 1 mark the earlier upload failed, 2 marks it succeeded, and any other
        // value fails without writing anything.
        switch (end_upload) {
            case 0 :
                synchUploadFailed(options);
                break;
            case 1 :
                synchUploadFailed(options);
                break;
            case 2 :
                synchUploadSucceeded(options);
                break;
            default:
                status_ok = false;
                break;
        }

        // The reply echoes the result XOR 0x201, e.g. 2 becomes 0x203 and 1 becomes 0x200.
        short in_buf = (short)(end_upload ^ 0x201);
        if (status_ok) {
            conn.writeShort(in_buf);
            if (_asa_error < 0) {
                return false;
            }
        } else {
            return false;
        }

        return true;
            
    }

    /**
     * pull parser reading the synch stream coming from the server
     */
    protected static class SynchRead {

        /**
         * Initial capacity: the 2-byte packet or result value plus the 4-byte auth value that are
         * read first.
         */
        static final int START_BUFF_SIZE = 6;
        UlStreamConnection _conn;
        UlSyncStmt _stmt;
        /**
         * Bytes from _curr up to _stop are buffered and unread. _end is the usable capacity, which
         * equals the array length after any resize.
         */
        short _curr;        // next byte to be read
        short _stop;        // one after last byte read
        short _end;         // one after end of buffer
        /**
         * Set once a read returns -1 or fewer bytes than asked; after that, fillReadStream never
         * reads from the connection again.
         */
        boolean _at_eof;      // eof ??
        public byte[] _buff; // data buffer
        public UlSynchStatus _status; // synch stat

        /**
         *this routine creates synch stream object to reading data from stream
         *
         * @param[in] conn  server connection
         * @param[in] stmt  parent SQL statement
         * @param[in] status synch status
         */
        public SynchRead(UlStreamConnection conn, UlSyncStmt stmt, UlSynchStatus status) {
            // Starts empty with a 6-byte buffer, and every error found while parsing is recorded
            // on stmt.
            this._conn = conn;
            this._stmt = stmt;
            this._curr = 0;
            this._stop = 0;
            this._end = START_BUFF_SIZE;
            this._at_eof = false;
            this._buff = new byte[START_BUFF_SIZE];
            this._status = status;

        }

        /**
         * called after consuming everything that is required from the
         * current buffer.
         */
        public void closeReadStream() {
        }

        /**
         * this routine consumes/discards the specified number of bytes from
         * the stream.
         *
         * @param[in] len number of bytes to skip
         * @return false on protocol error
         */
        public boolean consumeReadStream(short len) {
            // _curr advances even when the check fails, e.g. _curr 4, _stop 5 and len 2 leave
            // _curr at 6 and return false with -85.
            boolean rc = true; 

            _curr += len;

            // data access error, programming error in writer of stream
            if (_curr > _stop) {
                setError(-85);
                rc = false;
            }
            return rc;
        }

        /**
         * read buff_len bytes, first from the buffer, then from the
         * stream connection
         *
         * @param[out] buff buffer to fill
         * @param[in] buff_len buffer length
         */
        void fillBuffer(byte[] buff, int buff_len) {

            int nread = 0;

            // A null target, or a length beyond its size, records -85 without reading.
            if (buff == null || buff_len > buff.length) {
                setError(-85);
                return;
            }

            int to_read = buff_len;
            if (to_read > 0) {
                // Example: with 3 bytes buffered and buff_len 10, those 3 are copied, then 7 more
                // are requested from the connection at offset 3. Getting fewer than 7, or -1,
                // records -85.
                int fill = _stop - _curr;

                if (fill > 0) {

                    if (fill > to_read) {
                        fill = to_read;
                    }

                    System.arraycopy(_buff, _curr, buff, 0, fill);
                    _curr += fill;
                    to_read -= fill;
                    nread += fill;
                }

                if (to_read > 0) {
                    int rc = _conn.read(buff, nread, to_read);

                    if (rc > 0) {
                        // Bytes taken from the connection are added to the received byte count.
                        _status.received.bytes += rc;
                    }
                    
                    /* now some more error handling */

                    if ( (rc == -1) || (rc < to_read) ) {
                        setError(-85);
                    }
                }
            }
        }

        /**
         * this routine is responsible for filling the synch stream. Unread
         * data (including anything that was skipped) will be rebuffered. This
         * is done by shifting unread data to the beginning of the buffer and
         * then filling the buffer from that point.
         */
        public short fillReadStream() {
            short nread = 0;
            short nfill = 0;

            // Unread bytes are moved to the front before reading, e.g. with capacity 6, _curr 4
            // and _stop 6, 2 bytes move and at most 4 more are read.
            if (_curr < _stop) { // shift-left to rebuffer unread data
                // At end of stream, unread data is left in place without shifting, and _curr keeps
                // its value.
                if (_at_eof) {
                    return _curr;
                }
                if (_curr != 0) {
                    nfill = (short)(_stop - _curr);
                    // could be overlaps, so
                    // do it on our own
                    for (int k = 0, idx = _curr; k < nfill; ++k, ++idx) {
                        // Copying forward one byte at a time is correct for overlapping ranges
                        // because each source index is at least its target index.
                        _buff[k] = _buff[idx];
                    }
                    _stop = nfill;
                }
            } else {
                // Everything buffered was consumed, so the buffer is treated as empty.
                _stop = 0;
            }
            _curr = 0;

            // NOTE: We've consumed everything up to stop

            if (_at_eof) {
                // After end of stream with nothing left, asking for more records -85.
                if (_curr >= _stop) {
                    setError(-85);
                }
            } else {
                nfill = (short)(_end - _stop); // size of free-space at end of buffer

                // Reads only into the free space at the end of the buffer.
                int bytesRead = _conn.read(_buff, _stop, nfill);
                if ( bytesRead > 0 )
                {
                    _status.received.bytes += bytesRead;
                }
                nread = (short)bytesRead;
                if ( nread == -1 )
                {
                    setError(-85);
                    _at_eof = true;
                }
                else
                {
                    _stop += nread; 
                    // A short read is taken as end of stream, e.g. asking for 4 bytes and getting
                    // 3 sets _at_eof.
                    if (nread < nfill) {
                        _at_eof = true;
                    }
                }
            }

            if (_stop < _end) {
                for (int k = _stop, idx = _end - _stop; k < idx; ++k) {
                    
                    _buff[k] = 0;
                }
            }
            // Returns 0, except on the end-of-stream path with unread data, where the old _curr is
            // returned. Callers use it as the index of the next unread byte.
            return _curr;
        }

        /**
         *this routine checks to ensure that the stream is "cleanly" at the
         *end.
         *
         * @return true if the stream has been completely read or if false if
         * there is data left to be read.
         */
        boolean isCleanDone() {

            // Not clean on error or with unread bytes, and clean at end of stream. Otherwise one
            // more fill decides: a read returning no bytes marks end of stream and counts as
            // clean.
            if (isSqlError()) {
                return false;
            }
            if (_curr < _stop) {
                return false;
            }
            if (_at_eof) {
                return true;
            }
            // Try to read data since our buffer is depleted
            fillReadStream();
            if (isSqlError()) {
                return false;
            }
            if (_curr < _stop) {
                return false;
            }
            if (_at_eof) {
                return true;
            }
            return false;

        }

        /**
         * this routine is responsible for quietly consuming data from the
         * stream connection when it becomes necessary to close the connection
         * uncleanly (i.e.  in the middle of a stream).
         */
        public void consumeUnusedBytes() {

            // Read and discard data until the pipe looks empty.

            if (_at_eof) {
                // Nothing is drained once end of stream has been seen.
                return;
            }

            final int uselessSize = 16;
            byte[] eofChar = null;
            int rc;

            do {
                if (eofChar == null) {
                    eofChar = new byte [uselessSize];
                }

                // Reads 16-byte blocks and stops at the first read returning anything other than
                // 16, including 0 or -1. The bytes are counted but not kept.
                rc = _conn.read(eofChar, 0, uselessSize);
                
                if ( rc > 0 )
                {
                    _status.received.bytes += rc;
                }
            } while (rc == uselessSize);  // or, just until pipe looks empty
        }

        /**
         *this routine is responsible for solving the detection of errors
         *
         * @return true if an error is associated with the statement.
         */
        boolean isSqlError() {
            // Errors live on the owning statement, so a reader error is also seen by every
            // _asa_error test in the statement's methods.
            return _stmt._asa_error < 0;
        }

        /**
         *this routine is responsible for reading an int16_t from the stream.
         * This is done in big-endian ordering from the bytes currently
         * buffered.
         *
         * @return the next int16_t or 0 on error
         */
        public short readShort() {
            // Example: bytes 0x01 0x02 give 258. A failed consume returns 0 with -85 recorded.
            short c = _curr;
            short rc = 0;
            if (consumeReadStream((short)2)) {
                rc = (short)(((0xff & _buff[c]) << 8) 
                             + (0xff & _buff[c + 1]));
            }
            return rc;
        }

        /**
         * this routine is responsible for reading an int32_t from the stream.
         * This is done in big-endian ordering from the bytes currently
         * buffered.
         *
         * @return the next int32_t or 0 on error
         */
        public long readLong() {
            
            short c = _curr;
            
            long rc = 0;
            // Reads four bytes as an unsigned value, e.g. 0xFF 0xFF 0xFF 0xFF gives 4294967295,
            // not -1.
            if (consumeReadStream((short)4)) {
                for (short i = c ; i < _curr ; i++) {
                    rc = ((long)rc << 8) + (0xff & _buff[i]);
                }
            }
            return rc;
            
        }

        /**
         *this routine is responsible for reading a UlTimestamp from the
         *stream. This is done in big-endian ordering from the bytes
         *currently buffered.
         *
         * @return the next UlTimestamp or 0 on error
         */
        public long readTimestamp() {
            long rc = 0;
            short c = _curr;
            // Eight bytes fill all 64 bits, so a first byte of 0x80 or more yields a negative
            // value.
            if (consumeReadStream((short)8)) {
                for (short i = c ; i < _curr ; i++) {
                    rc = ((long)rc << 8) + (0xff & _buff[i]);
                }
            }
            return rc;

        }

        // grows the buffer to at least minSize bytes, keeping its content
        public void resizeReadStream(short minSize) {
            // Sizes below 6 are raised to 6. The buffer only grows, keeping all old bytes at the
            // same positions, and nothing changes when an error is already set.
            if (minSize < START_BUFF_SIZE) {
                minSize = START_BUFF_SIZE;
            }

            if (minSize > _buff.length) {
                
                byte [] buf = new byte [minSize];
                if (_stmt._asa_error >= 0) {
                    // copy existing content
                    System.arraycopy(_buff, 0, buf, 0, _buff.length);
                    // _end follows the new length, so the next fill reads into the added space.
                    _end = minSize;
                    _buff = buf;
                }
            }
        }

        /**
         *this routine is responsible for truly registering an error.
         *
         * @param[in] code
         */
        void setError(int code) {
            _stmt.setError(code);
        }

        // number of bytes still buffered and unread
        public short sizeRemaining() {
            // Can be negative after a failed consumeReadStream has moved _curr past _stop.
            return (short)(_stop - _curr);
        }
    }
}
