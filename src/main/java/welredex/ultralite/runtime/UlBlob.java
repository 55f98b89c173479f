/*
 * Stores large column values as singly linked chains of chunks in persistent memory and reads them
 * back. A value holds only the handle of its first chunk. storeBlobChunks drains a pending input
 * stream, registered by setInputStream, into new chunks and links each one to the next. The nested
 * InputStream walks the chain back, keeping one chunk read-locked at a time. Sharing between rows
 * is tracked by the reference count of the first chunk: updateRefCount and
 * ChunkIterator.decrementRefCount free the whole chain when that count reaches zero. Static
 * helpers visit every blob column of a row to defragment chains or move them to a new key, and
 * Binary and VarChar differ only in how they turn raw bytes into ASCII and binary streams.
 */
package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.Reader;

/**
 * Base class for BLOB values
 *
 * @see UlBlob.Binary
 * @see UlBlob.VarChar
 */
public abstract class UlBlob extends UlValue {

    /**
     * Upper bound on the remaining length at which storeBlobSize asks a ReaderToUtf8 source for
     * its exact length instead of using a chunk-sized piece.
     */
    static final int VARCHAR_THRESHHOLD = 32;
    static final int INVALID_REF_COUNT = -32767;

    /**
     * Constructor
     */
    protected UlBlob() {
    }

    /**
     * Assign to this value from another value.
     * @see UlValue#assign
     *
     * @param rvalue - the value to copy from
     * @param domain - the domain of this UlValue
     * @return error code
     */
    public int assign( UlValue rvalue, UlDomain domain ) {
        // Copies the pending stream, the remaining length and the chunk handle, but not the
        // domain. Both values then share one chain without any change to its reference count, and
        // share one stream object.
        UlBlob r = (UlBlob)rvalue;
        _input_stream = r._input_stream;
        _len_left = r._len_left;
        _handle = r._handle;
        return 0;
    }

    /**
     * Compare to another UlValue. We do not do comparisons on values of this type.
     * @see UlValue#compare
     *
     * @param rvalue value to compare to
     * @param coerce
     * @param strip_end_blanks
     * @return 0
     */
    public byte compare( UlValue rvalue, boolean coerce,
                              boolean strip_end_blanks ) {
        // Always 0, so any two values of this type compare as equal.
        return 0;
    }

    /**
     * Not implemented
     * @see UlValue#compare(UlValue) compare(UlValue)
     *
     * @param rvalue value to compare to
     * @return 0
     */
    public byte compare( UlValue rvalue ) {
        return 0;
    }

    /**
     * A placeholder for the following implementation of destroy()
     * @see UlValue#destroy destroy() documented in UlValue interface.
     */
    public UlValue destroy() {
        // Hands this value back to its domain and returns null, so the caller can clear its own
        // reference in one statement.
        _domain.destroy( this );
        return null;
    }

    public void initialize(final UlDomain domain) {
        // A handle of 0 means no chain. The getBinaryLength and InputStream walks stop on it at
        // once, and storeBlob returns it as is.
        _handle = 0;
        _domain = domain;
        _input_stream = null;
        _len_left = 0;
    }

    /**
     * Retrieve a UlBlob value from the indicated row.
     * @see Column#retrieve retrieve in Column
     * @see UlBlob.Binary Partial Implementation
     * @see UlBlob.VarChar Partial Implementation
     * @see UlValue#retrieve retrieve documented in UlValue interface.
     */
    public void retrieve( RowRetrieve info ) {
        // Takes the chain handle stored in the row and drops any pending stream, so a later
        // storeBlobChunks will not append data that is left over from an earlier assignment.
        _handle = info.retrieveHandle();
        _input_stream = null;
    }

    /**
     * Reads the handle from the row cursor and returns it without changing this value.
     * ChunkIteratorStored uses it to collect handles from a scratch row.
     */
    int blobRetrieve(final RowRetrieve info) {
        return info.retrieveHandle();
    }

    /**
     * Store a blob to its current position within a row.  The
     * state of the UlBlob value controls whether it must be stored locally
     * or will be indirectly supplied when the row is added to a table.
     * @see UlValue#store store documented in UlValue interface.
     * @see UlBlob#storeBlobChunks(UlSyncStmt) storeBlobChunks in UlBlob
     * @see UlBlob#storeBlob(UlSyncStmt) storeBlob in UlBlob
     * @see UlBlob.Binary Partial Implementation
     * @see UlBlob.VarChar Partial Implementation
     */
    public void store( RowStore info ) {
        // Delegates to the row store. storeBlob only returns the existing handle, while
        // storeBlobChunks is the path that actually writes chunks.
        info.storeBlob(this);
    }

    int storeBlob(final UlSyncStmt stmt) {
        return _handle;
    }

    /**
     * Store a blob to its current position within a row.
     * @see UlBlob#storeBlob(UlSyncStmt) storeBlob in UlBlob
     *
     * @param stmt
     * @return the handle for this UlBlob
     */
    int storeBlobChunks(final UlSyncStmt stmt) {

        // Nothing is written unless setInputStream left a positive length. In that case the
        // current handle is returned unchanged and the stream field is still cleared below.
        if(_len_left > 0) {
            /* hold the input stream as a ReaderToUtf8 when it is one,
             * so the remaining length can be taken from it.
             */
            ReaderToUtf8  utf_writer = (this._input_stream instanceof ReaderToUtf8)
                ? (ReaderToUtf8)this._input_stream
                : null;
            UlSqlStmt sql_stmt          = (UlSqlStmt)stmt;
            UlDatabase database  = sql_stmt.getDatabase();
            // Starting key for the XOR masking of chunk bytes. It carries over from one chunk to
            // the next, so the whole chain is masked as one sequence, matching how InputStream
            // unmasks it.
            int     csum_seed  = 0x5c;
            boolean obfuscate = database.obfuscates();
            Chunk   chunk      = null;
            int     error      = 0;
            PermMemMgr memmgr     = sql_stmt.persistentMemMgr();
            // chunk_handle is the chunk just allocated. prev_chunk is the handle of the chunk
            // still write-locked from the previous pass, which is needed to unlock it after
            // linking.
            int chunk_handle = 0;
            int prev_chunk = 0;

            // an empty read size leaves the chain as it is and only closes the stream
            store_chunks: {
                do {
                    try {
                        //we want the exact length in case we need to
                        //store it internally...
                        int otta_read =  storeBlobSize(_len_left);

                        if(otta_read == 0) {
                            break store_chunks;
                        }

                        // The code reads the newly allocated chunk from sql_stmt._object further
                        // down.
                        chunk_handle = memmgr.blobChunkNew(sql_stmt, otta_read);

                        // If this is the first chunk, the handle becomes the value of this UlBlob otherwise
                        // we assign the handle to be the link to next chunk in the previous chunk.
                        //
                        if( chunk == null ) {
                            // The first chunk becomes the value's handle and is reported to the
                            // schema. Every later chunk is instead linked from its predecessor,
                            // which can only be unlocked after its link is set.
                            _handle = chunk_handle;
                            stmt.getDatabaseSchema().hvBlobInserted(stmt, chunk_handle);
                        }
                        else {
                            chunk._link_next = chunk_handle;
                            memmgr.blobChunkWriteUnlock(sql_stmt, chunk, prev_chunk);
                        }

                        prev_chunk = chunk_handle;
                        chunk = (Chunk) sql_stmt._object;

                        // Set to 1 because this is the first reference to this chunk.
                        //
                        chunk._ref_count = 1;

                        // One read may return fewer bytes than requested. chunk._size records the
                        // actual count, and the loop continues for the rest.
                        int read = this._input_stream.read(chunk._data, 0, otta_read);

                        if(read == -1) {
                            // An early end of stream is reported as error -157. setError in the
                            // loop condition then ends the loop.
                            error = -157;
                        }
                        else {
                            if(obfuscate) {
                                final byte[] bytes = chunk._data;
                                byte csum = (byte)csum_seed;
                                for(int i=0; i<read; i++) {
                                    // Byte i of the whole value is XORed with (0x5c + 59*i) mod
                                    // 256. For example, the first four keys are 92, 151, 210 and
                                    // 13.
                                    bytes[i] ^= csum;
                                    csum += 59;
                                }
                                csum_seed = csum;
                            }

                            chunk._size = read;

                            if(utf_writer == null) {
                                // For a plain stream the remaining length drops by the bytes read.
                                // A ReaderToUtf8 reports its own remaining length, because
                                // characters and bytes need not match one for one.
                                _len_left -= read;
                            }
                            else {
                                _len_left = utf_writer.lengthLeft();
                            }
                        }
                    }
                    catch(IOException e) {
                        error = -157;
                    }
                } while(!sql_stmt.setError(error) && _len_left > 0);

                if(chunk != null) {
                    // The last chunk ends the chain with link 0 and still holds its write lock,
                    // which is released here.
                    chunk._link_next = 0;
                    memmgr.blobChunkWriteUnlock(sql_stmt, chunk, chunk_handle);
                }
            }

            try {
                // The source stream is closed whether the loop ended normally, on an error, or on
                // a zero read size. A failure to close is reported as error -157.
                this._input_stream.close();
            }
            catch(IOException e) {
                sql_stmt.setError(-157);
            }
        }

        this._input_stream = null;

        return this._handle;
    }

    /**
     * storeBlobSize
     *
     * @param remaining The size of the T-LINK we need to store...
     * @return The size of the T-LINK we can store...
     * @see UlBlob#storeBlobChunks(UlSyncStmt) storeBlobChunks in UlBlob
     */
    int storeBlobSize(long remaining) throws IOException {
        // Returns 0 only when nothing remains and the chunk-size branch is taken, because
        // min(chunkSize, 0) is 0. That ends storeBlobChunks.
        final int has_data = remaining == 0 ? 0 : 1;
        long read = has_data;

        if(remaining <= VARCHAR_THRESHHOLD && this._input_stream instanceof ReaderToUtf8) {
            ReaderToUtf8 utf_writer = (ReaderToUtf8)this._input_stream;

            //we want the exact length in case we need to
            //store it internally...
            utf_writer.fillBufferForEndOfStream();
            read = utf_writer.getExactLength();
        }
        else {
            //otherwise read in chunk-sized pieces
            read = chunkSize() > remaining ? remaining : chunkSize();
        }

        return (int)read;
    }

    /**
     * Find the size of the LOB.
     *
     * @return Size of LOB, in bytes.
     */
    public long getBinaryLength(final UlSqlStmt stmt) {
        long len = 0;
        int handle = _handle;
        PermMemMgr memmgr = stmt.persistentMemMgr();
        
        // Sums the stored sizes along the chain, read-locking one chunk at a time. The link is
        // copied before unlocking. For example, chunks of 2000, 2000 and 500 give 4500, and handle
        // 0 gives 0.
        while(handle != 0) {
            Chunk chunk = memmgr.blobChunkReadLock(stmt, handle);
            len += chunk._size;
            int link_next = chunk._link_next;
            memmgr.blobChunkReadUnlock(stmt, chunk, handle);
            handle = link_next;
        }
        return len;
    }

    /**
     * Find the number of Characters in this LOB
     *
     * @return number of characters in LOB
     */
    public long getCharacterLength(final UlSqlStmt stmt) {
        long    len = 0;
        try {
            Reader reader = getCharacterStream(stmt);

            try {
                // Counts characters by decoding the whole chain through getCharacterStream. This
                // costs one full read, and any IOException makes the result -1.
                while(reader.read() != -1) {
                    len++;
                }
            }
            finally {
                reader.close();
            }
        }
        catch(IOException e) {
            len = -1;
        }
        return len;
    }

    /**
     * Get a UTF8 representation of the LOB.
     *
     * @param stmt - the current statement
     * 
     * @return The LOB as a string of UTF8 encoded binary data
     */
    public abstract java.io.InputStream getAsciiStream(final UlSqlStmt stmt) throws IOException;

    /**
     * This method returns a stream that is reading from the database
     * the current stored link list in blobs.  As the stream is read
     * from, the current offset and chunk location are kept.
     *
     * @param stmt - the current UlSqlStmt
     * @return An InputStream to read the BLOB data from
     */
    public abstract java.io.InputStream getBinaryStream(final UlSqlStmt stmt) throws IOException;
    
    /**
     * This method returns a stream that is reading from the database,
     * the current stored link list in blobs. As the stream is read
     * from, the current offset and chunk location are kept.
     * 
     * @param stmt - the current UlSqlStmt
     * @return a Reader that has UTF8 encoded characters
     */
    public Reader getCharacterStream(final UlSqlStmt stmt) throws IOException {
        // Both subclasses decode the raw chain bytes through ReaderFromUtf8, so a Binary value is
        // also read as UTF-8 here.
        return new ReaderFromUtf8(new InputStream(stmt, _handle));
    }

    /**
     * getDomain
     * @see Column#getDomain
     * @return Domain associate with this value.
     */
    public UlDomain getDomain () {
    return(_domain);
    }

    /*-------------------------------------------------------*\
     * File Layout
    \*-------------------------------------------------------*/
    
    /**
     * Defragment all of the BLOBs in a row.
     */
    public static void ulBlobDefragAllInRow(final UlSqlStmt stmt, UlDefragIterator defrag, final int row_handle)
    {
        // Defragments each chain in the row. A moved first chunk is fixed by rewriting the column
        // handle in an expanded copy of the row, and a moved later chunk by relinking its
        // predecessor.
        Table table = stmt._connection._database._table[defrag._table_id];
        
        boolean dirty = false;
        ExpandedRow expanded_row = null;
        PermMemMgr  memmgr_r     = stmt.persistentMemMgr();
        StoredRow   row          = memmgr_r.storedRowReadLock(stmt, row_handle);
        ChunkIterator chunks;

        if(row == null) {
            return;
        }

        chunks = new ChunkIteratorStored( table, row, stmt );
        // The row read lock is released straight away. A write lock is taken later only if a first
        // chunk actually moves.
        memmgr_r.storedRowReadUnlock(stmt, row, row_handle);

        while(chunks.nextBlob() && chunks._chunk_handle != 0) {

            // A nonzero result is the new handle of a chunk that moved. 0 means it stayed in
            // place.
            int new_chunk = memmgr_r.blobChunkDefrag(stmt, defrag, chunks._chunk_handle);

            if(new_chunk != 0) {

                //first moved chunk in this row: lock the row for writing and expand it
                if(!dirty) {
                    dirty = true;
                    row = memmgr_r.storedRowWriteLock(stmt, row_handle);
                    expanded_row = table.allocExpandedRow(stmt);
                    expanded_row.retrieve(row, table._max_how_many, stmt);
                }

                //point the column at the moved first chunk
                ((UlBlob)expanded_row._column._value[chunks._col_no])._handle = new_chunk;
                chunks._chunk_handle = new_chunk;
            }

            // walk the rest of the chain, relinking each chunk that was moved
            while(stmt._asa_error >= 0) {

                Chunk currentChunk = chunks.nextChunk();
                int next_chunk_handle = chunks._chunk_handle;
                int linked_chunk_handle = currentChunk._link_next;
                // chunkDone unlocks the chunk and moves _chunk_handle to its link.
                // next_chunk_handle, which was saved before, is still the chunk whose link may
                // need rewriting.
                chunks.chunkDone();
        
                if (linked_chunk_handle == 0) { //last chunk
                    break;
                }

                new_chunk = memmgr_r.blobChunkDefrag(stmt, defrag, linked_chunk_handle);

                if(new_chunk != 0) {
                    Chunk lockedChunk = null;
                    // The predecessor is write-locked again to point it at the moved chunk. The
                    // iterator is then redirected so the walk continues from the chunk's new
                    // location.
                    lockedChunk = memmgr_r.blobChunkWriteLock(stmt, next_chunk_handle);
                    if(lockedChunk != null) {
                        lockedChunk._link_next = new_chunk;
                        memmgr_r.blobChunkWriteUnlock(stmt, lockedChunk, next_chunk_handle);
                    }
                    chunks._chunk_handle = new_chunk;
                }
            }
        }

        // finish releases the scratch row and the retrieve info that the iterator allocated.
        chunks.finish();

        if(dirty) {
            // Writes the updated chain handles back into the stored row and then releases the
            // write lock taken on the first move.
            expanded_row.store(row, stmt);
            memmgr_r.storedRowWriteUnlock(stmt, row, row_handle);
        }
    }

    /**
     * Change the key associated with the index the blobs of a row are
     * stored in, because the row moved.
     */
    public static void ulBlobChangeKey(final UlSqlStmt stmt, final Table table, final int row_handle, final Object key) {
        // Gives every chunk of every non-null blob in the row the new key, visiting each chain
        // through the iterator's lock, unlock and advance steps.
        PermMemMgr memmgr_r = stmt.persistentMemMgr();
        StoredRow  row      = memmgr_r.storedRowReadLock(stmt, row_handle);
        ChunkIterator chunks;

        if (row == null) {
            return;
        }

        chunks = new ChunkIteratorStored( table, row, stmt );
        memmgr_r.storedRowReadUnlock(stmt, row, row_handle);

        while(chunks.nextBlob()) {
            int chunk_handle = chunks._chunk_handle;

            // A zero handle ends the walk over the row's blob columns.
            if(chunk_handle == 0) {
                break;
            }
            do {
                // The handle is saved before chunkDone moves the iterator to the next link, so
                // blobChangeKey is applied after the chunk's read lock is released.
                chunk_handle = chunks._chunk_handle;
                chunks.nextChunk();
                chunks.chunkDone();

                memmgr_r.blobChangeKey(stmt, key, chunk_handle);
            } while (chunks._chunk_handle != 0);
        }

        chunks.finish();
    }

    /**
     * Add a reference to every blob that both rows share.
     *
     * @return false if an error occurred
     */
    static boolean copyBlobsInRow(final UlSqlStmt stmt, ExpandedRow row, ExpandedRow other_row) {
        // Compares the two rows column by column. When a non-null blob column holds the same
        // handle in both rows, the shared chain gains one reference.
        UlDomain[] domains      = row._table._domains;
        UlValue[]  values       = row._column._value;
        UlValue[]  other_values = other_row._column._value;
        boolean[]  nulls        = row._column._null;
        boolean[]  other_nulls  = other_row._column._null;
        int        num_cols     = domains.length;
        boolean    retval       = true;

        for(int col = 0; col < num_cols; col++) {
            if(domains[col].isBlob() && !nulls[col] && !other_nulls[col]) {
                int handle = ((UlBlob)values[col])._handle;

                if(handle == ((UlBlob)other_values[col])._handle) {
                    updateRefCount(stmt, handle, true);

                    // Stops at the first recorded error and returns false. Otherwise the result is
                    // true.
                    if(stmt._asa_error < 0) {
                        return false;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Drops one reference from each non-null blob chain in the row, which frees any chain whose
     * first-chunk count reaches zero. finish then releases the iterator's resources.
     */
    static void deleteAllChunks(ChunkIterator chunks) {
        while(chunks.nextBlob()) {
            if(chunks._chunk_handle != 0) {
                chunks.decrementRefCount();
            }
        }
        chunks.finish();
    }

    /**
     * Increment or decrement the reference count of a chunk chain; the
     * whole chain is freed when the count reaches zero.
     */
    static void updateRefCount(final UlSqlStmt stmt, int handle, final boolean increment) {
        // Handle 0 means no chain, so nothing is done. The count of the first chunk stands for the
        // whole chain.
        if(handle != 0) {
            PermMemMgr memmgr_r = stmt.persistentMemMgr();

            Chunk chunk      = memmgr_r.blobChunkWriteLock(stmt, handle);
            int   link_next  = 0;
            final boolean had_refs = chunk._ref_count > 0;

            if(increment) {
                chunk._ref_count++;
            }
            else {
                chunk._ref_count--;
                // The link is read only when decrementing, while the chunk is still locked. After
                // an increment link_next stays 0, so at most the first chunk could be freed.
                link_next = chunk._link_next;
            }

            memmgr_r.blobChunkWriteUnlock(stmt, chunk, handle);

            // For example, a count of 2 that is decremented becomes 1 and nothing is freed. A
            // count of 1 becomes 0, and each chunk is then freed in order, reading the next link
            // from each one as the walk reaches it.
            if(chunk._ref_count == 0) {
                while(true) {
                    memmgr_r.blobChunkFree(stmt, handle);

                    if(link_next == 0) {
                        return;
                    }

                    handle    = link_next;
                    chunk     = memmgr_r.blobChunkReadLock(stmt, handle);
                    link_next = chunk._link_next;
                    memmgr_r.blobChunkReadUnlock(stmt, chunk, handle);
                }
            }
        }
    }

    /**
     * Registers the source and its length for a later storeBlobChunks. Nothing is read here, and
     * the result is always 0.
     */
    public int setInputStream(java.io.InputStream blob_input, long length) {
        _input_stream = blob_input;
        _len_left = length;
        return 0;
    }

    /**
     * writeChunk
     *
     *
     * @param b The buffer to read the chunk into
     * @param off The offset in the buffer
     * @param len The length to read
     *
     * @return Zero, or -641 on a read error.
     */
    public int writeChunk(byte[] b, int off, int len) {
        int  err  = 0;
        try {
            // One read may return fewer than len bytes. _len_left drops by the count actually
            // read, and end of stream counts as 0.
            int otta = this._input_stream.read( b, off, len );

            if(otta == -1) {
                otta = 0;
            }

            this._len_left -= otta;
        }
        catch(IOException e) {
            // Any read failure is reported as error code -641, and the remaining length is left
            // unchanged.
            err = -641;
        }

        return err;
    }

    /**
     * A chain node. Its persistent form is a 12-byte header of three ints (next link, data size
     * and reference count, at offsets 0, 4 and 8), followed by _size data bytes.
     */
    static class Chunk implements Persistent, PermMemFileLayout.BlobChunk {

        /**
         * May be longer than _size. Only the first _size bytes are the chunk's data.
         */
        protected byte [] _data;

        protected int _size;
        protected int _ref_count;
        protected int _link_next;

        public byte[] getBytes() {
            // Returns a copy trimmed to _size, since _data may hold extra capacity.
            byte[] bytes = new byte[this._size];

            for(int i = 0; i < this._size; i++) {
                bytes[i] = this._data[i];
            }

            return bytes;
        }
        
        public void setBytes(byte[] bytes) {
            // Copies exactly _size bytes, so the argument must be at least that long.
            for(int i = 0; i < this._size; i++) {
                this._data[i] = bytes[i];
            }
        }

        public static final int blobChunkLength(int data_length) {
            // Integer.SIZE is 32 bits, so the three header ints add 96/8 = 12 bytes. For example,
            // 2000 data bytes give a 2012-byte chunk.
            return data_length + (Integer.SIZE + Integer.SIZE + Integer.SIZE) / 8;
        }
        public static final int blobChunkDataSize(int chunk_length) {
            return chunk_length - ((Integer.SIZE + Integer.SIZE + Integer.SIZE) / 8);
        }

        protected Chunk(int _size) {
            super();

            this._link_next = 0;
            this._size      = _size;
            this._ref_count = 0;
            // A fresh object has a null _data at this point, so a buffer of exactly _size is
            // allocated.
            if(this._data == null || this._data.length < _size) {
                this._data = new byte[_size];
            }
        }

        public int persistentLength() {
            return this._size + 12;
        }
        public void persistentInitialize(int size) {
            // The persistent size includes the 12-byte header. For example, 2012 gives 2000 data
            // bytes.
            int data_size = size - 12;

            this._link_next = 0;
            this._size      = data_size;
            this._ref_count = 0;
            if(this._data == null || this._data.length < data_size) {
                this._data = new byte[data_size];
            }
        }
        public void persistentRead(StoredPage page, int offset, int len, int offset_in_self) {
            // Resumes at whichever header field offset_in_self points to and falls through the
            // cases, so a read that starts midway through the header still fills the later fields.
            // Once len runs out, it returns.
            switch(offset_in_self)
            {
                case 0:
                this._link_next = page.readInt(offset);
                len -= 4;
                if(len <= 0) {
                    return;
                }
                offset_in_self += 4;
                offset      += 4;

                case 4:
                this._size = page.readInt(offset);
                // A stored size outside 0 to 65536 is treated as 0 before any buffer is sized from
                // it.
                boolean size_in_range = this._size >= 0 && this._size <= 65536;
                if(!size_in_range) {
                    this._size = 0;
                }
                boolean data_fits = this._data.length >= this._size;
                if(!data_fits) {
                    this._data = new byte[this._size];
                }

                len -= 4;
                if(len <= 0) {
                    return;
                }
                offset_in_self += 4;
                offset      += 4;

                case 8:
                this._ref_count = page.readInt(offset);
                len -= 4;
                if(len <= 0) {
                    return;
                }
                offset_in_self += 4;
                offset      += 4;
            }
            // Clamps len to the buffer. offset_in_self - 12 then gives the position within the
            // data part. For example, a read starting at offset 4 with len 20 takes the size and
            // the count, and then 12 data bytes.
            boolean len_fits = this._data.length >= len;
            if(!len_fits) {
                len = this._data.length;
            }
            if(this._size < 0 || this._size > this._data.length) {
                this._size = 0;
            }
            page.read(offset, len, offset_in_self - 12, this._data, 0, this._size);
        }
        public void persistentWrite(StoredPage page, int offset, int len, int offset_in_self) {
            // Mirrors persistentRead: it writes the header fields from offset_in_self onward, then
            // writes the data part at data position offset_in_self - 12.
            switch(offset_in_self)
            {
                case 0:
                int link_next = this._link_next;
                page.write(offset, this._link_next);
                len -= 4;
                if(len <= 0) {
                    return;
                }
                offset_in_self += 4;
                offset      += 4;

                case 4:
                page.write(offset, this._size);
                len -= 4;
                if(len <= 0) {
                    return;
                }
                offset_in_self += 4;
                offset      += 4;

                case 8:
                page.write(offset, this._ref_count);
                len -= 4;
                if(len <= 0) {
                    return;
                }
                offset_in_self += 4;
                offset      += 4;
            }
            page.write(offset, len, offset_in_self - 12, this._data, 0, this._size);
        }
    }

    /**
     * Visits the non-null blob columns of one row in column order. Callers use nextBlob to move to
     * a blob, then pairs of nextChunk and chunkDone to walk its chain, and finally finish, or
     * abort on failure, to release resources.
     */
    static abstract class ChunkIterator {
        protected UlSqlStmt _stmt;
        protected Table        _table;

        /**
         * The chunk currently read-locked by nextChunk, or null. At most one is held at a time.
         */
        private Chunk          _chunk;
        /**
         * Blob columns not yet passed, so nextBlob stops after the last blob column instead of
         * scanning every column.
         */
        private int            _num_blobs;

        /**
         * Column of the current blob. It is -1 before the first call to nextBlob.
         */
        int                    _col_no;
        int                    _chunk_handle;

        ChunkIterator(Table table, UlSqlStmt stmt) {
            this._table         = table;
            this._stmt          = stmt;
            this._num_blobs      = table._blob_count;
            this._col_no         = -1;
        }

        /**
         * Releases a chunk still locked mid-walk before finish, so an early exit does not leave a
         * read lock behind.
         */
        void abort() {
            if(this._chunk != null) {
                PermMemMgr memmgr_r = this._stmt.persistentMemMgr();
                memmgr_r.blobChunkReadUnlock(this._stmt, this._chunk, this._chunk_handle);
                this._chunk = null;
            }
            this.finish();
        }

        abstract int getChunkHandle(int col_itor, boolean isBlob);

        void chunkDone() {
            final boolean haveChunk = this._chunk != null;
            int            nextChunk = this._chunk._link_next;

            if(this._chunk != null) {
                PermMemMgr memmgr_r = this._stmt.persistentMemMgr();
                memmgr_r.blobChunkReadUnlock(this._stmt, this._chunk, this._chunk_handle);
                this._chunk = null;
            }

            // Moves to the link read from the chunk before it was unlocked. A value of 0 marks the
            // end of the chain.
            this._chunk_handle = nextChunk;
        }

        void chunkFree() {
            // The handle is saved first, because chunkDone advances _chunk_handle to the next
            // link. The chunk is freed only after its link has been read and its lock released.
            int chunk = this._chunk_handle;

            chunkDone();

            PermMemMgr memmgr_r = this._stmt.persistentMemMgr();
            memmgr_r.blobChunkFree(this._stmt, chunk);
        }

        void decrementRefCount() {
            final UlSqlStmt stmt         = this._stmt;
            int       handle       = this._chunk_handle;

            if(handle != 0) {
                PermMemMgr memmgr_r = stmt.persistentMemMgr();

                Chunk chunk      = memmgr_r.blobChunkWriteLock(stmt, handle);
                final boolean had_refs = chunk._ref_count > 0;
                // Only the first chunk's count is decremented. When it reaches 0, the chain is
                // freed link by link, in the same way as updateRefCount.
                chunk._ref_count--;
                int link_next = chunk._link_next;
                memmgr_r.blobChunkWriteUnlock(stmt, chunk, handle);

                if(chunk._ref_count == 0) {
                    while(true) {
                        memmgr_r.blobChunkFree(stmt, handle);

                        if(link_next == 0) {
                            break;
                        }

                        handle    = link_next;
                        chunk     = memmgr_r.blobChunkReadLock(stmt, handle);
                        link_next = chunk._link_next;
                        memmgr_r.blobChunkReadUnlock(stmt, chunk, handle);
                    }
                }
            }
        }

        /**
         * nextBlob
         *
         * @return true if there's another blob
         */
        boolean nextBlob() {
            int  col_itor = this._col_no + 1;
            boolean retval   = false;

            // Columns are visited in order so that a stored row's cursor stays aligned. isNull
            // runs before getChunkHandle, and non-null non-blob columns still call getChunkHandle,
            // with the result discarded. A null blob column still counts toward _num_blobs but is
            // skipped.
            while(this._num_blobs > 0) {
                boolean isBlob = this._table._domains[col_itor].isBlob();
                boolean isNull = this.isNull(col_itor);

                if(!isBlob) {
                    if(!isNull) {
                        getChunkHandle(col_itor, isBlob);
                    }
                }
                else {
                    this._num_blobs--;
                    if(!isNull) {
                        this._chunk_handle = getChunkHandle(col_itor, isBlob);
                        retval = true;
                        break;
                    }
                }
                col_itor++;
            }
            // The next call starts from the column after this one.
            this._col_no = col_itor;

            return retval;
        }

        void finish() {

        }

        abstract boolean isNull(int col_itor);

        Chunk nextChunk() {
            Chunk chunk = null;

            // A handle of 0 returns null. Otherwise the chunk stays read-locked until chunkDone or
            // abort.
            if(this._chunk_handle != 0) {
                PermMemMgr memmgr_r = this._stmt.persistentMemMgr();
                chunk = memmgr_r.blobChunkReadLock(this._stmt, this._chunk_handle);
                this._chunk = chunk;
            }

            return chunk;
        }
    }

    static class ChunkIteratorExpanded extends ChunkIterator {
        private ExpandedRow _row;

        ChunkIteratorExpanded(Table table, ExpandedRow row, UlSqlStmt stmt) {
            super(table, stmt);
            this._row = row;
        }

        /**
         * Reads handles straight from the in-memory column values, so no row cursor or lock is
         * involved.
         */
        int getChunkHandle(int col_itor, boolean isBlob) {
            int chunk_handle = 0;
            if(isBlob) {
                UlBlob blob = (UlBlob)this._row._column._value[col_itor];
                chunk_handle = blob._handle;
            }
            return chunk_handle;
        }

        boolean isNull(int col_itor) {
            return this._row._column._null[col_itor];
        }
    }

    static class ChunkIteratorHandle extends ChunkIteratorStored {
        private int                         _handle_row;

        ChunkIteratorHandle(Table table, int row_handle, UlSqlStmt stmt) {
            // Locks the stored row itself, so finish must be called to release that lock.
            super(table, stmt.persistentMemMgr().storedRowReadLock(stmt, row_handle), stmt);
            this._handle_row = row_handle;
        }

        void finish() {
            super.finish();

            if(this._row != null) {
                PermMemMgr memmgr_r = this._stmt.persistentMemMgr();
                memmgr_r.storedRowReadUnlock(this._stmt, this._row, this._handle_row);
                this._row = null;
            }
        }
    }

    static class ChunkIteratorStored extends ChunkIterator {
        protected StoredRow _row;

        private RowRetrieve info;
        private ExpandedRow        _exp_row;

        /**
         * Allocates a scratch expanded row and a retrieve cursor over the stored row. Both stay
         * held until finish, so finish must always follow.
         */
        ChunkIteratorStored(Table table, StoredRow row, UlSqlStmt stmt) {
            super(table, stmt);
            this._row      = row;
            this._exp_row  = table.allocExpandedRow(stmt);
            this.info = Support._memmgr.allocRowRetrieveInfo(row, table._store_prefix_size, stmt);
        }

        void abort() {
            super.abort();
        }

        int  getChunkHandle(int col_itor, boolean isBlob) {
            int retval = 0;

            if(this.info != null) {
                // Decodes the column through the scratch row's value using the shared cursor. For
                // blob columns this reads the chain handle, as in UlBlob.blobRetrieve.
                retval = this._exp_row._column._value[col_itor].blobRetrieve( this.info);
            }

            return retval;
        }

        boolean isNull(int col_itor) {
            boolean null_value = false;

            // A null bit is read from the cursor only for nullable columns. Columns that are not
            // nullable are never null.
            if(this._table.columnIsNullable(col_itor)) {
                null_value = this.info.retrieveBit();
            }

            return null_value;
        }

        void finish() {
            super.finish();

            if(this.info != null) {
                Support._memmgr.freeRowRetrieveInfo(this.info);
                this.info = null;
            }

            if(this._exp_row != null) {
                this._table.freeExpandedRow(this._exp_row);
                this._exp_row = null;
            }
        }

    }

    /**
     * Streams a chain's bytes one at a time. It holds at most one chunk read-locked, follows links
     * as each chunk is used up, and reverses the XOR masking when the schema reports it.
     */
    private static class InputStream extends java.io.InputStream {

        private int        _handle;
        private UlSqlStmt _stmt;
        private Chunk      _chunk;

        private long       _curr_posn;
        private int        _curr_chunk_handle;
        private int        _curr_offset;
        private long       _mark_posn;
        private int        _mark_chunk_handle;
        private int        _mark_offset;
        private boolean    _obfuscate;
        /**
         * Current XOR key. It starts at 0x5c and steps by 59 for every byte read, matching the
         * write-side sequence from the head of the chain.
         */
        private byte _curr_obf;

        InputStream(final UlSqlStmt stmt, final int handle) {
            this._handle       = handle;
            this._chunk        = null;
            this._stmt         = stmt;
            this._curr_posn    = 0;
            this._curr_chunk_handle = handle;
            this._curr_offset  = 0;
            this._mark_posn    = 0;
            this._mark_chunk_handle = handle;
            this._mark_offset  = 0;
            this._curr_obf = 0x5c;
            this._obfuscate = stmt.getDatabaseSchema().obfuscates();
        }

        public int available() throws IOException {
            UlSqlStmt root_stmt = this._stmt;
            int       avail     = 0;

            // After close, _stmt is null, so every later call, including a second close, throws.
            if(root_stmt == null) {
                throw new IOException("InputStream was closed");
            }

            UlConnection conn = root_stmt._connection;

            if(conn == null || conn._database == null) {
                throw new IOException("Connection was closed");
            }
            else {
                boolean   have_chunk = true;
                PermMemMgr memmgr_r = null;

                // Once the current chunk is used up, it is unlocked and the stream moves to its
                // link before the size is checked.
                if(this._chunk != null && this._curr_offset >= this._chunk._size && this._curr_chunk_handle != 0) {
                    int next_handle = this._chunk._link_next;

                    memmgr_r = this._stmt.persistentMemMgr();
                    memmgr_r.blobChunkReadUnlock(this._stmt, this._chunk, this._curr_chunk_handle);
                    this._curr_chunk_handle = next_handle;
                    this._chunk        = null;
                    this._curr_offset  = 0;
                }

                if(this._chunk == null) {
                    if(this._curr_chunk_handle == 0) {
                        have_chunk = false;
                    }
                    else {
                        if(memmgr_r == null) {
                            memmgr_r = this._stmt.persistentMemMgr();
                        }

                        this._chunk = memmgr_r.blobChunkReadLock(this._stmt, this._curr_chunk_handle);
                    }
                }
                if(have_chunk) {
                    // Counts only the bytes left in the current chunk, not in the whole chain. For
                    // example, a 2000-byte chunk read up to offset 1500 gives 500.
                    avail = this._chunk._size - this._curr_offset;
                }
            }

            return avail;
        }

        public void close() throws IOException {
            UlSqlStmt root_stmt = this._stmt;

            if(root_stmt == null) {
                throw new IOException("InputStream was closed");
            }

            UlConnection conn = root_stmt._connection;

            if(conn == null || conn._database == null) {
                throw new IOException("Connection was closed");
            }
            else {
                if(this._chunk != null && this._curr_chunk_handle != 0) {
                    PermMemMgr memmgr_r = this._stmt.persistentMemMgr();

                    memmgr_r.blobChunkReadUnlock(this._stmt, this._chunk, this._curr_chunk_handle);
                    this._chunk = null;
                    this._curr_chunk_handle = 0;
                }
                // Clearing the statement marks the stream as closed for the checks at the start of
                // each method.
                this._stmt = null;
            }
        }

        public void mark(int readlimit) {
            // readlimit is ignored. The mark records a chain position that reset can return to.
            this._mark_posn         = this._curr_posn;
            this._mark_chunk_handle = this._curr_chunk_handle;
            this._mark_offset       = this._curr_offset;
        }

        public boolean markSupported() {
            return true;
        }

        public int read() throws IOException {
            UlSqlStmt root_stmt = this._stmt;
            int       ch = -1;

            if(root_stmt == null) {
                throw new IOException("InputStream was closed");
            }

            UlConnection conn = root_stmt._connection;

            if(conn == null || conn._database == null) {
                throw new IOException("Connection was closed");
            }
            else {
                boolean       have_chunk = true;
                PermMemMgr memmgr_r   = null;

                // Moves past a used-up chunk before reading, so a chunk is unlocked only when the
                // next byte is actually wanted.
                if(this._chunk != null && this._curr_offset >= this._chunk._size && this._curr_chunk_handle != 0) {
                    int next_handle = this._chunk._link_next;

                    memmgr_r = this._stmt.persistentMemMgr();
                    memmgr_r.blobChunkReadUnlock(this._stmt, this._chunk, this._curr_chunk_handle);
                    this._curr_chunk_handle = next_handle;
                    this._chunk        = null;
                    this._curr_offset  = 0;
                }

                if(this._chunk == null) {
                    if(this._curr_chunk_handle == 0) {
                        have_chunk = false;
                    }
                    else {
                        if(memmgr_r == null) {
                            memmgr_r = this._stmt.persistentMemMgr();
                        }

                        this._chunk = memmgr_r.blobChunkReadLock(this._stmt, this._curr_chunk_handle);
                    }
                }

                if(have_chunk) {
                    ch = this._chunk._data[this._curr_offset++];

                    if(this._obfuscate) {
                        ch ^= this._curr_obf;
                        this._curr_obf += 59;
                    }

                    // The byte is sign-extended to an int, and this mask keeps it in 0 to 255 so
                    // that -1 is returned only at the end of the chain.
                    ch &= 0xFF;

                    this._curr_posn++;
                }
            }

            return ch;

        }

        public void reset() throws IOException {
            UlSqlStmt root_stmt = this._stmt;

            if(root_stmt == null) {
                throw new IOException("InputStream was closed");
            }

            UlConnection conn = root_stmt._connection;

            if(conn == null || conn._database == null) {
                throw new IOException("Connection was closed");
            }
            else {
                // If the mark lies in another chunk, the current lock is released and _chunk is
                // cleared so the next read locks the marked chunk. Within the same chunk the lock
                // is kept and only the offset is moved back.
                if(this._curr_chunk_handle != this._mark_chunk_handle) {
                    PermMemMgr memmgr_r = this._stmt.persistentMemMgr();
                    memmgr_r.blobChunkReadUnlock(this._stmt, this._chunk, this._curr_chunk_handle);
                    this._chunk = null;
                }

                this._curr_posn         = this._mark_posn;
                this._curr_chunk_handle = this._mark_chunk_handle;
                this._curr_offset       = this._mark_offset;
            }
        }
    }

    /**
     * Presents a Reader over UTF-8 chain bytes as an InputStream whose read returns whole
     * character values rather than bytes.
     */
    private static class CharsFromUtf8 extends java.io.InputStream {
        private ReaderFromUtf8 _rdr;

        protected CharsFromUtf8(java.io.InputStream reader) throws IOException {
            this._rdr = new ReaderFromUtf8(reader);
        }

        public int available() throws IOException {
            return this._rdr.available();
        }

        public void close() throws IOException {
            this._rdr.close();
        }

        public void mark(int readlimit) {
            try {
                this._rdr.mark(readlimit);
            }
            catch(IOException e) {
                //mark failures are ignored
            }
        }

        public boolean markSupported() {
            return this._rdr.markSupported();
        }

        public int read() throws IOException {
            return this._rdr.read();
        }

        public void reset() throws IOException {
            this._rdr.reset();
        }
    }
    protected static class AsciiFromUtf8 extends CharsFromUtf8 {
        AsciiFromUtf8(java.io.InputStream reader) throws IOException {
            super(reader);
        }

        public int read() throws IOException {

            int c = super.read();

            if(c != -1) {
                // Keeps only the low 7 bits of each character. For example, 0xE9 becomes 0x69.
                c &= 0x7F;
            }

            return c;
        }
    }

    protected static class BinaryFromUtf8 extends CharsFromUtf8 {
        BinaryFromUtf8(java.io.InputStream reader) throws IOException {
            super(reader);
        }

        private byte _state = 0;
        private int  _chr;

        /**
         * Gives each character as two bytes, low byte first. For example, 0x20AC is returned as
         * 0xAC and then 0x20. _state is 1 while the high byte is still pending.
         */
        public int read() throws IOException {

            int c = 0;

            if(this._state == 0) {
                c = super.read();

                if(c != -1) {
                    this._state = 1;
                    this._chr   = c;
                    c &= 0xFF;
                }

            }
            else {
                this._state = 0;
                c = (this._chr >> 8) & 0xFF;
            }

            return c;
        }
    }
    /**
     * A concrete class implementation of Binary that delegates
     * most of the hard work to the parent class UlBlob.
     *
     * @see UlBlob Parent class for this Blob hierarchy.
     */
    public static class Binary extends UlBlob {

        /**
         * A constructor for this class.
         * @see UlBlob
         */
        public Binary() {
        super();
        }

        public java.io.InputStream getAsciiStream(final UlSqlStmt stmt) throws IOException {
            // Both streams return the raw chain bytes unchanged.
            return new InputStream(stmt, this._handle);
        }

        public java.io.InputStream getBinaryStream(final UlSqlStmt stmt) throws IOException {
            return new InputStream(stmt, this._handle);
        }
    }
    /**
     * A non-abstract class implementation of VarChar that delegates
     * most of the hard work to the parent class UlBlob.
     *
     * @see UlBlob Parent class for this Blob hierarchy.
     */
    public static class VarChar extends UlBlob {

        /**
         * A constructor for this class.
         * @see UlBlob
         */
        public VarChar () {
            super();
        }

        public java.io.InputStream getAsciiStream(final UlSqlStmt stmt) throws IOException {
            // Reads the chain as UTF-8 characters and reduces them to 7-bit values.
            return new AsciiFromUtf8(new InputStream(stmt, this._handle));
        }

        public java.io.InputStream getBinaryStream(final UlSqlStmt stmt) throws IOException {
            // Reads the chain as UTF-8 characters and splits each into two bytes.
            return new BinaryFromUtf8(new InputStream(stmt, this._handle));
        }
    }

    static short chunkSize() {
        // Largest data size storeBlobSize requests per chunk, in bytes.
        return 2000;
    }

    protected UlDomain      _domain;
    /**
     * Pending source for storeBlobChunks, or null when nothing is waiting to be stored.
     */
    public java.io.InputStream  _input_stream;
    /**
     * Amount still to be written from the source. Once it reaches 0, storeBlobChunks writes
     * nothing more.
     */
    public long	  _len_left;
    /**
     * Handle of the first chunk in the chain, or 0 for no chain.
     */
    protected int _handle;
}
