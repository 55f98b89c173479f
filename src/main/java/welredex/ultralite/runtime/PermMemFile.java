/*
 * Keeps the database in one file, read and written through up to 32 cached 1024-byte page buffers
 * that access fills and evicts least recently used, never evicting the header page at offset 0.
 * Header words at fixed offsets hold magic text, versions, signatures, state, the extent, list
 * heads and per-table pointers. A boundary-tag allocator carves blocks whose 24-byte descriptors
 * sit on an address-ordered list and, while free, on a free list; a descriptor's offset is its
 * handle. Object caches turn handles into map roots, map pages, stored rows, blob chunks and the
 * GPD list. initialize must run first; checkpoint and close flush dirty buffers.
 */
package welredex.ultralite.runtime;

import welredex.debug.HandleValidator;

import java.io.IOException;
import java.util.Properties;

/**
 * Permanent storage which emulates main-memory storage
 * by maintaining a cache of 32 buffers of 1024 bytes.
 */
public class PermMemFile implements PermMemMgr,
                PermMemFileLayout.BoundaryTag,
                PermMemFileLayout.Header,
                PermMemFileLayout.MemBlk,
                PermMemFileLayout.BlobChunk,
                HandleValidator {
    
//----------------------------------------------------------------------
// Constants
//----------------------------------------------------------------------
    
    static private final int EXT_UT = 0;
    /**
     * Only used in initialize, where 64 * 16 gives each buffer 1024 bytes, the same page size that
     * access works in.
     */
    private static final int ALLOC_SIZE_UT = 64;
    /**
     * Number of page buffers; access allocates new ones up to this count and after that evicts the
     * least recently used one.
     */
    private static final int ALLOC_COUNT_UT = 32;

//----------------------------------------------------------------------
// Members
//----------------------------------------------------------------------

    private SeekableBuffer	_file;

    /**
     * Current end of the file in bytes, mirrored in header word 52; the allocator grows the file
     * from here and zero-fills up to the new end.
     */
    private int       _extent;
    /**
     * Page buffers, each a copy of the 1024-byte page that starts at _offset of the same index.
     */
    private byte[][]     _buffer;

    /**
     * File offset of the page held by each buffer, always a multiple of 1024; 0 marks the header
     * page, which the eviction scan skips.
     */
    private int[]     _offset;
    /**
     * Set when a buffer differs from the file; eviction, checkpoint and close write such buffers
     * back and clear the flag.
     */
    private boolean[] _dirty;
    /**
     * Stamp from _tod of each buffer's last use; among non-header buffers the smallest stamp is
     * evicted first.
     */
    private int[]     _lru;
    /**
     * Count of allocated buffers; access searches only indexes below it.
     */
    private int       _buffers_used;
    /**
     * Increasing use counter that feeds _lru.
     */
    private int       _tod;

    /**
     * Handle of the GPD list, read from header word 48 or created in tableStoreAllocate for a new
     * store; every GPD method locks the list through it.
     */
    private int       _gpd_list_handle;
    /**
     * True until initialize finds a valid header; decides whether a fresh header is written and
     * whether tableStoreAllocate creates the GPD list.
     */
    private boolean   _new_store;
    
    /**
     * One object cache per stored type: map roots and map pages have a fixed size and recycle
     * handles through header words, the others take their length from the descriptor.
     */
    private ObjCache  _map_roots;
    private ObjCache  _map_pages;
    private ObjCache  _stored_rows;
    private ObjCache  _blob_chunks;
    private ObjCache  _gpd_list;
    
    /**
     * When no name was given, initialize uses the database name plus ".udb".
     */
    private String        _filename;
    /**
     * Chooses between LocalFile and MemoryFile when initialize opens the store.
     */
    private boolean       _localfile = true;

    /**
     * Database served by this store; set in initialize and read for the temp-table count and the
     * byte order of object data.
     */
    UlDatabase        _db;
    
    /**
     * Shared page view passed to persistentRead and persistentWrite; its _data points at one
     * buffer during each such call and is null otherwise.
     */
    private PermMemFilePage _page;
    private MemMgrIndex _mem_mgr_index;

    private static PermMemFile _lastMemMgr = null;


    public void PS_LOG (String func_name) { }
    
    public MemMgrIndex getMemMgrIndex () { return _mem_mgr_index; }
    
    /**
     * Sets up the per-buffer arrays, the object caches and the shared page; the file is opened
     * only in initialize, so no storage call works before it.
     */
    public PermMemFile () {
        _buffer = new byte[ALLOC_COUNT_UT][];
        _offset = new int[ALLOC_COUNT_UT];
        _dirty = new boolean[ALLOC_COUNT_UT];
        _lru = new int[ALLOC_COUNT_UT];
       
        _map_roots    = new MapRootCache();
        _map_pages    = new MapPageCache();
        _stored_rows  = new StoredRowCache();
        _blob_chunks  = new BlobChunkCache();
        _gpd_list     = new GpdListCache();

        _tod = 0;
        _extent = EXT_UT;
        _mem_mgr_index = new InMemIndex ();
        
        _page = new PermMemFilePage();
    }
    
    /**
     * The name and the local flag are kept for initialize, which opens the file.
     */
    public PermMemFile (String filename, boolean localfile) {
        this();
        _filename = filename;
        _localfile = localfile;
    }
    
//----------------------------------------------------------------------
// Cache management
//----------------------------------------------------------------------
    
    /**
     * Access a byte with offset byte_offset.
     */
    final int access (int byte_offset)
        throws IOException {
        // Rounds the byte offset down to its 1024-byte page; e.g. 2500 gives page 2, starting at
        // offset 2048.
        int   partition = byte_offset / 1024;
        int   offset = partition * 1024;
        // alloc holds the eviction candidate; ALLOC_COUNT_UT means none has been chosen yet.
        int   alloc = ALLOC_COUNT_UT;
        int   idx = 0;
        
        while (true) {
            // The scan went past every buffer in use without a match, so the page must be loaded.
            if (idx >= _buffers_used) {
                // See if we need to allocate.
                if (idx < ALLOC_COUNT_UT) {
                    // Alloc buffer if we haven't maxed out.
                    _buffer[idx] = new byte[1024];
                    // A slot is still free, so the page goes into a new buffer at this index.
                    _buffers_used++;
                    alloc = idx;
                } else {
                    // We have maxed out.  Reuse the
                    // least recently used buffer.
                    if (_dirty[alloc]) {
                        // All 32 slots are taken: alloc is the least recently used non-header
                        // buffer, written back first if dirty so its changes are not lost.
                        _file.seek (_offset[alloc]);
                        _file.write (_buffer[alloc]);
                    }
                }
                
                // Loads the page; the buffer now mirrors the file and is clean.
                _file.seek (offset);
                _file.read (_buffer[alloc]);
                _dirty[alloc] = false;
                _offset[alloc] = offset;
                break;
            } else {
                // See if we found the buffer.
                if (offset == _offset[idx]) {
                    // The page is already cached in this buffer.
                    alloc = idx;
                    break;
                }
                // Update alloc.
                if (_offset[idx] != 0) {
                    // Only buffers holding non-zero pages are candidates, so the header page stays
                    // resident and a buffer index returned for offset 0 stays valid across later
                    // calls; among candidates the lowest stamp wins.
                    if ((alloc == ALLOC_COUNT_UT) ||
                        (_lru[alloc] > _lru[idx])) {
                        alloc = idx;
                    }
                }
            }
            idx++;
        }
        if (alloc != -1) {
            // Stamps the chosen buffer as most recently used; the return value is a buffer index,
            // and positions inside it are found by subtracting _offset of that index.
            _lru[alloc] = _tod++;
        }
        return alloc;
    }
    
    /**
     * Access a byte with offset byte_offset.
     * Mark the byte as dirty (modified)
     */
    final int accessModified (int byte_offset)
        throws IOException {
        // Same lookup as access, then the buffer is flagged for write-back and restamped; callers
        // that will change bytes in the page use this form.
        int  buffer_idx = access (byte_offset);
        if (buffer_idx != -1) {
            _dirty[buffer_idx] = true;
        }
        if (buffer_idx != -1) {
            _lru[buffer_idx] = _tod++;
        }
        return buffer_idx;
    }

//----------------------------------------------------------------------
// Setup
//----------------------------------------------------------------------

    /**
     * Closes file and do any other shutdown code that needs execution.
     */
    public void close (UlSqlStmt stmt, UlDatabase database) {
        // Shuts down in order: object caches, their write-back into page buffers, header state
        // bytes, a flush of every dirty buffer, then the file; the fields are nulled afterwards,
        // so later calls on this store fail.
        try {
            _map_roots.close();
            _map_pages.close();
            _stored_rows.close();
            _blob_chunks.close();
            _gpd_list.close();
            
            try {
                // The object caches write back first, so whatever they put into the page buffers
                // is included in the flush below.
                _map_roots.writeBackNow();
                _map_pages.writeBackNow();
                _stored_rows.writeBackNow();
                _blob_chunks.writeBackNow();
                _gpd_list.writeBackNow();
                
                // Update header.
                final int idx = access (0);
                // Page 0 was just returned by access and is never evicted; marking it dirty makes
                // the flush rewrite the header.
                if (idx != -1) {
                    _dirty [idx] = true;
                    if (idx != -1) {
                      _lru [idx] = _tod++;
                    }
                }
                
                // Write state and nconnections to the regular storage
                _buffer[idx][46 - _offset [idx]] = database._state;
                _buffer[idx][47 - _offset [idx]] = database._connection;
                
                // Writes every dirty buffer back to its page offset and skips the clean ones.
                for (int idx2 = 0; idx2 < _buffers_used; idx2++) {
                    if (_dirty[idx2]) {
                        _file.seek (_offset[idx2]);
                        _file.write (_buffer[idx2]);
                        _dirty[idx2] = false;
                    }
                }
                _file.flush();
            } catch (IOException ioe) { stmt.setError (-309); }
            
            // Reached even when a write above failed, since that failure is only recorded on the
            // statement as -309.
            _file.close();
            
            _map_roots    = null;
            _map_pages    = null;
            _stored_rows  = null;
            _blob_chunks  = null;
            _gpd_list     = null;

            _file         = null;
            _buffer       = null;
            _offset       = null;
            _dirty        = null;
            _lru          = null;
        } catch (IOException ioe) {
            stmt.setError(-309);
        }
    }
    
    /** Initialize the permanent storage: open the file and read or write its header.
     */
    public int initialize (Properties prop, UlDatabase database) {
        String name= database._name;
        
        _db= database;
        
        // Without an explicit file name the store is named after the database, e.g. "sales" gives
        // "sales.udb".
        if (_filename == null) {
            _filename= name + ".udb";
        }
        
        // Rows of 64 * 16 = 1024 bytes, one page each; resetting _buffers_used makes access fill
        // slots from index 0 again.
        _buffer = new byte[ALLOC_COUNT_UT][ALLOC_SIZE_UT * 16];
        
        _buffers_used = 0;
        
        try {
            // Treat the store as new unless every header check below passes.
            _new_store = true;
            
            if (_localfile) {
                _file = new LocalFile (_filename, "rw");
            } else {
                _file = new MemoryFile (_filename);
            }
            // Buffer index of page 0; with the cache just reset it is 0, which the new-store
            // branch relies on when it flags _dirty[0].
            int offset = access (0);
            
            // Extent kept if the header turns out to be invalid; a valid header replaces it with
            // word 52.
            _extent = 88;
            try {
                // Each check leaves this labelled block on a mismatch, keeping _new_store true:
                // magic text in bytes 0..33, shorts 2 and 1 at 34 and 36, both database signatures
                // at 38 and 42, state 1..4 at 46, connection 0..15 at 47, a non-zero GPD handle at
                // 48 and an extent of at least 84 at 52.
                header: {
                    for (int i = 0;  i < 0 + 34; i++) {
                        if ((char )_buffer[offset][i] != TEXT_HEADER[i]) {
                            break header;
                        }
                    }
                    if (2 != (short )readIntegral (offset, 0 + 34, 2)) {
                        break header;
                    }
                    if (1 != (short )readIntegral (offset, 0 + 36, 2)) {
                        break header;
                    }
                    if (database._signature1 != readInt (offset, 0 + 38)) {
                        break header;
                    }
                    if (database._signature2 != readInt (offset, 0 + 42)) {
                        break header;
                    }
                    database._state = (byte )_buffer [offset][0 + 46];
                    // A state of 0, which a fresh header stores, or of 5 and above rejects the
                    // header.
                    if (database._state <= 0) break header;
                    if (database._state >= 5) break header;
                    byte connection = _buffer [offset][0 + 47];
                    if (connection < 0) break header;
                    if (connection > 15) break header;
                    database._connection = connection;
                    _gpd_list_handle = readInt (offset, 48);
                    if (_gpd_list_handle == 0) {
                        break header;
                    }
                    _extent = readInt (offset, 52);
                    if (_extent < 84) {
                        break header;
                    }
                    
                    _new_store = false;
                }
            } catch (Exception newexc) { }
            
            // Any exception thrown during the checks also leaves _new_store true, so an unreadable
            // header is written afresh: page 0 is flagged dirty, then come the magic text,
            // versions, signatures, state 0, connection 15, zeros in word 48 and in words 56 to 80
            // except 64, and an extent of 84.
            if (_new_store) {
                if (0 != -1) {
                    _dirty [0] = true;
                    if (0 != -1) {
                        _lru [0] = _tod++;
                    }
                }
                // write magic number/version number
                for (int i = 0;  i < 0 + 34; i++) {
                    // _offset of the header buffer is 0, so byte i of the text lands at index i.
                    _buffer [offset][i - _offset [offset]] = (byte)TEXT_HEADER[i];
                }
                writeIntegral (offset, 0 + 34, 2, 2);
                
                writeIntegral (offset, 0 + 36, 1, 2);
                
                writeInt (offset, 0 + 38, database._signature1);
                
                writeInt (offset, 0 + 42, database._signature2);
                
                // state and nconnections
                database._state = 0;
                _buffer [offset][0 + 46 - _offset [offset]] = 0;
                _buffer [offset][0 + 47 - _offset [offset]] = 15;
                
                // gpd list handle
                writeInt (offset, 0 + 48, 0);
                // map root and map page free lists
                writeInt (offset, 0 + 56, 0);
                writeInt (offset, 0 + 60, 0);
                writeInt (offset, 0 + 68, 0);
                writeInt (offset, 0 + 72, 0);
                writeInt (offset, 0 + 76, 0);
                writeInt (offset, 0 + 80, 0);
                // extent
                writeInt (offset, 0 + 52, 84);
            }
        }
        catch (Exception ioe) { return -1; }
        
        // Returns 0 on success, -1 if opening the file or writing the header threw.
        return 0;
    }
    
    public boolean initializeSchema(UlSqlStmt stmt, UlDatabase database) {
        return true;
    }
    
    public byte ulStorageGetUtilization(UlSqlStmt stmt) {
        return 100;
    }

    /**
     * Perform a checkpoint. During a checkpoint, all the dirty pages
     * are written to permanent storage.
     */
    public void ulStorageCheckpoint(UlSqlStmt stmt, boolean write) {
        // Same write-back and flush as close, but the file and caches stay open; the write flag is
        // not consulted.
        UlDatabase database = stmt._connection._database;

        try {        
            // Cached objects go first so their bytes are in the page buffers before those are
            // flushed.
            _map_roots.writeBackNow();
            _map_pages.writeBackNow();
            _stored_rows.writeBackNow();
            _blob_chunks.writeBackNow();
            _gpd_list.writeBackNow();
            
            // Update header.
            final int idx = access (0);
            if (idx != -1) {
                _dirty [idx] = true;
                if (idx != -1) {
                    _lru [idx] = _tod++;
                }
            }
            // Write state and nconnections to the regular storage
            _buffer[idx][46 - _offset [idx]] = database._state;
            _buffer[idx][47 - _offset [idx]] = database._connection;
            
            for (int i = 0; i < _buffers_used; i++) {
                if (_dirty[i]) {
                    _file.seek (_offset[i]);
                    _file.write (_buffer[i]);
                    _dirty[i] = false;
                }
            }
            _file.flush();
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    /**
     * Updates the state of the database in the underlying store.
     */
    public void ulStorageSetStateWithConnection(UlSqlStmt stmt, byte state, byte connection) {
        // Only states 2 and 4 trigger a checkpoint; the state and connection arguments are not
        // stored here, since the checkpoint writes the values held by the database.
        switch (state) {
            case 0:
            case 1:
            case 3:
                break;
            case 2:
            case 4:
                ulStorageCheckpoint(stmt, false);
                break;
            default:
        }
    }
    
    /**
     * Writes the state of the database to the underlying store.
     */
    public void ulStorageSetState(UlSqlStmt stmt, byte state) {
        // Passes 15 as the connection count, the same value a fresh header stores.
        ulStorageSetStateWithConnection(stmt, state, (byte)15);
    }

    ///////////////////////////////////////////////////////////
    // Relating to Tables and Schema
    ///////////////////////////////////////////////////////////
    
    public boolean loadTableDefnValues (UlSqlStmt stmt, UlDatabase db, Table table, int tableDefinitionSeg) {
        try {
            // Reads every TPD slot of the table in turn; an IOException records -309 and returns
            // false, leaving the table partly loaded.
            for (int i = 0; i < Table.TPD_COUNT; i++) {
                final int pos = tpdOffset (tableDefinitionSeg, i);
                table.setTPD (stmt, i, readInt (access (pos), pos), false);
            }
        } catch (IOException ioe) { stmt.setError (-309); return false; }
        return true;
    }

    /** The TPDs of each table follow the array of map roots. */
    private int tpdOffset (int tno, int i) throws IOException {
        // Header word 84 holds the table count n, so n map-root pointers fill 88 up to 88 + 4n and
        // the TPD ints follow, TPD_COUNT per table; e.g. if n were 3 and TPD_COUNT 5, table 1 slot
        // 2 would sit at 88 + 12 + 7 * 4 = 128.
        return 88 + readInt (access (84), 84) * 4 + (tno * Table.TPD_COUNT + i) * 4;
    }

//----------------------------------------------------------------------
// StoredPageMgr
//----------------------------------------------------------------------

    /**
     * Create a handle to an uninitialized region of storage of the given size.
     *
     * @param size The size of the region to be allocated from the 
     *    storage.
     */
    int createHandle (final UlSqlStmt stmt, final int size) {
        // Walks the free list from the rover for the first block larger than size, splits it or
        // unlinks it, and grows the file when the walk finds nothing; returns the block's
        // descriptor offset as the handle, or 0 after an IOException.
        try {
            int idx = access (0);
            if (idx != -1) {
                _dirty [idx] = true;
                if (idx != -1) {
                    _lru [idx] = _tod++;
                }
            }
            // pts indexes the header buffer, which is never evicted, so it stays valid for the
            // whole walk.
            final int pts = idx;
            
            // the rover into the free list and the sentinel descriptor
            int ptr_offset = read_rover (pts);
            // Word 72 holds the start sentinel; its free-list successor is the first free block,
            // where the walk wraps to.
            final int frn = readInt (pts, 72);
            final int ext = readInt (access (frn), frn + 20);
            final int start = ptr_offset;
            int sentinel = 0;
            
            while ( true ) {
                final int  ptr_handle = access (ptr_offset);
                final int  del = readInt (ptr_handle, ptr_offset + 4);
                // Sentinels have length 0, so a non-zero length means a real block.
                if (del != 0) {
                    int  spare = del - size;
                    int  next = readInt (ptr_handle, ptr_offset + 20);
                    // A block must be strictly larger than the request; an exact fit is passed
                    // over.
                    if (spare > 0) {
                        markModified (ptr_handle);
                        final int  addr = readInt (ptr_handle, ptr_offset) & ~1;
                        final int  prev = readInt (ptr_handle, ptr_offset + 16);
                        // A remainder over 16 bytes becomes a new free block, with the request
                        // rounded up to 16; e.g. del 1024 and size 100 give aligned 112, a free
                        // block of 912 bytes at addr + 112, and spare 12.
                        if (spare > 16) {
                            // split off the remainder as a new free block
                            final int  aligned = (size + 15) & ~0xf;
                            final int  fdesc = memDescrAlloc ();
                            final int  after = readInt (ptr_handle, ptr_offset + 12);
                            // The new descriptor follows the allocated one in address order and
                            // takes its place on the free list between prev and next.
                            memDescrWrite (fdesc, (addr + aligned) | 1, del - aligned, ptr_offset, after, prev, next);
                            writeInt (ptr_handle, ptr_offset + 12, fdesc);
                            writeInt (ptr_handle, ptr_offset + 4, aligned);
                            // Only the rounding slack remains as spare, at most 15 bytes.
                            spare = aligned - size;
                            int  accessed = accessModified (after);
                            writeInt (accessed, after + 8, fdesc);
                            accessed = accessModified (prev);
                            writeInt (accessed, prev + 20, fdesc);
                            accessed = accessModified (next);
                            writeInt (accessed, next + 16, fdesc);
                            next = fdesc;
                        } else {
                            // unlink the block from the free list
                            int  accessed = accessModified (next);
                            // A remainder of 16 bytes or less stays with the allocation as spare,
                            // and the block is spliced out of the free list.
                            writeInt (accessed, next + 16, prev);
                            accessed = accessModified (prev);
                            writeInt (accessed, prev + 20, next);
                        }
                        // clear the free bit and keep the spare bytes in the top byte
                        writeInt (ptr_handle, ptr_offset, addr);
                        writeInt (ptr_handle, ptr_offset + 4, size + (spare << 24));
                        // The rover moves to the block after this one, so the next search resumes
                        // there.
                        writeInt (pts, 64, next);
                        return ptr_offset;
                    }
                    // Keeps walking until the walk comes back to where it began.
                    if (next != start) {
                        ptr_offset = next;
                        continue;
                    }
                } else if (sentinel == 0) {
                    sentinel = ptr_offset;
                    if (ext != start) {
                        ptr_offset = ext;
                        continue;
                    }
                }
                
                // nothing fits: grow the file and add the new space before the sentinel
                final int  pages = size / 1024 * 1024 + 1024;
                final int  old_extent = _extent;
                final int  new_extent = (_extent + pages + 15) & ~0xf;
                
                _file.seek(_extent);
                for (int i= _extent; i < new_extent; i++) {
                    _file.write(0);
                }
                
                // Header word 52 mirrors the extent so a reopened store finds the new end.
                int idx3 = accessModified (0);
                writeInt (idx3, 52, new_extent);
                _extent = new_extent;
                
                // The new free block at old_extent is linked just before the sentinel on both
                // lists and the walk resumes on it; its length exceeds size, so the next pass
                // allocates from it.
                final int  fdesc_idx = accessModified (sentinel);
                final int  fdesc = memDescrAlloc ();
                final int  before = readInt (fdesc_idx, sentinel + 8);
                final int  prv = readInt (fdesc_idx, sentinel + 16);
                memDescrWrite (fdesc, old_extent | 1, pages, before, sentinel, prv, sentinel);
                writeInt (fdesc_idx, sentinel + 8, fdesc);
                writeInt (fdesc_idx, sentinel + 16, fdesc);
                int  accessed = accessModified (before);
                writeInt (accessed, before + 12, fdesc);
                accessed = accessModified (prv);
                writeInt (accessed, prv + 20, fdesc);
                
                ptr_offset = fdesc;
            }
        } catch (IOException ioe) { stmt.setError (-309); }
        return 0;
    }
    
    private int read_rover (int pts) {
        // Header word 64 is the rover, the free-list position where the next allocation search
        // starts.
        return readInt (pts, 64);
    }
    
    final void freeHandle (final int stored_page_idx)
        throws IOException {
        // Returns a block to free space: restores its full length, sets the free bit, puts it on
        // the free list right after the start sentinel, then merges it with a free neighbour on
        // either side whose range touches it.
        final int  fdesc = stored_page_idx;
        
        final int idx = access (0);
        if (idx != -1) {
            _dirty [idx] = true;
            if (idx != -1) {
                _lru [idx] = _tod++;
            }
        }
        final int pts = idx;
        int idx2 = access (fdesc);
        if (idx2 != -1) {
            _dirty [idx2] = true;
            if (idx2 != -1) {
                _lru [idx2] = _tod++;
            }
        }
        final int fdesc_idx = idx2;
        
        // the spare bytes in the top byte go back to the block size
        final int  len = readInt (fdesc_idx, fdesc + 4);
        // Adds the spare top byte back, e.g. 100 + (12 << 24) gives 112, the 16-aligned size that
        // was carved out.
        int  fsize = (len & 0xffffff) + (len >> 24);
        // Setting bit 0 marks the block free again; both addresses compared below carry this bit,
        // so plain addition still matches, e.g. 0x201 + 0x70 == 0x271.
        final int  address = readInt (fdesc_idx, fdesc) | 1;
        writeInt (fdesc_idx, fdesc + 4, fsize);
        writeInt (fdesc_idx, fdesc, address);
        
        // append to the free list after the sentinel
        linkAfter (fdesc, fdesc_idx, readInt (pts, 72));
        
        // try to merge with next
        {
            // Next neighbour in address order; merged only if it is free, not a sentinel (length
            // 0) and starts exactly where this block ends, after which its descriptor is dropped.
            final int  after = readInt (fdesc_idx, fdesc + 12);
            idx2 = access (after);
            final int  after_address = readInt (idx2, after);
            if ( ( after_address & 0x1 ) != 0 ) {
                final int  merge_size = readInt (idx2, after + 4);
                if ( merge_size != 0 && address + fsize == after_address ) {
                    fsize += merge_size;
                    writeInt (fdesc_idx, fdesc + 4, fsize);
                    freeCoalesced (pts, after, idx2);
                }
            }
        }
        
        // try to merge with prev
        {
            // Previous neighbour: if it is free, non-empty and ends exactly at this block, it
            // absorbs this block's length and this descriptor is dropped instead.
            final int before = readInt (fdesc_idx, fdesc + 8);
            idx2 = access (before);
            final int  before_address = readInt (idx2, before);
            if ( ( before_address & 0x1 ) == 0 ) {
                return;
            }
            final int  mrg_before = readInt (idx2, before + 4);
            if ( mrg_before == 0 ) {
                return;
            }
            if ( before_address + mrg_before != address ) {
                return;
            }
            if (idx2 != -1) {
                _dirty [idx2] = true;
                if (idx2 != -1) {
                    _lru [idx2] = _tod++;
                }
            }
            
            write_size (idx2, before + 4, fsize + mrg_before);
            freeCoalesced (pts, fdesc, fdesc_idx);
        }
    } 
    
    private void write_size (int idx, int pos, int val) {
        writeInt (idx, pos, val);
    }
    
    final int readInt (int idx, int pos) {
        return (int )readIntegral (idx, pos, 4);
    }
    
    final int readLength (int ptr_handle) 
        throws IOException {
        // The low 24 bits of the length word are the requested size; the top byte holds the spare.
        int  offs = access (ptr_handle);
        return readInt (offs, ptr_handle + 4) & 0xffffff;
    }
    
    /**
     * Reads len bytes into obj from the data whose descriptor
     * is at stored_page_idx.
     */
    final Object readObject (Persistent obj, int stored_page_idx, int len)
        throws IOException {
        // The descriptor at stored_page_idx holds the data address; the data is passed to
        // persistentRead page by page, since it may span page boundaries.
        int offs = access (stored_page_idx);
        
        // the descriptor holds the address of the data
        int  buffer_offset = readInt (offs, stored_page_idx);
        int  data_length = 0;
        int  offset_in_buffer = buffer_offset - _offset [access (buffer_offset)];
        int  data_remaining = len;
        
        while (true) {
            int idx1 = access (buffer_offset);
            // Each pass covers the rest of the current page or the rest of the data, e.g. address
            // 1000 and len 100 give 24 bytes from page 0, then 76 bytes from page 1024 at object
            // position 24.
            int sz = Math.min (data_remaining, 1024 - offset_in_buffer);
            _page._data = _buffer[idx1];
            obj.persistentRead (_page, offset_in_buffer, sz, data_length);
            // Cleared after the call, so the shared page holds a buffer only during
            // persistentRead.
            _page._data = null;
            
            data_remaining -= sz;
            // A len of 0 still makes one call with size 0 before stopping.
            if (data_remaining <= 0) {
                break;
            }
            offset_in_buffer = 0;
            buffer_offset += sz;
            data_length += sz;
        }
        
        return obj;
    }
    
    final void writeInt (int idx, int pos, int val) {
        // Masked to an unsigned long so a negative int is stored as its four low bytes.
        writeIntegral (idx, pos, val & 0xffffffffL, 4);
    }
    
    /**
     * Writes obj to the data whose descriptor is at stored_page_idx;
     * a len of 0 takes the length from the descriptor.
     */
    final Object writeObject (Persistent obj, int stored_page_idx, int len)
        throws IOException {
        // Mirrors readObject but goes through accessModified, so every page touched is written at
        // the next flush; len 0 is how the variable-size caches write their full stored length.
        int offs = access (stored_page_idx);
        
        if ( len == 0 ) {
            int idx3 = access (stored_page_idx);
            int fl_size = readInt (idx3, stored_page_idx + 4);
            len = fl_size & 0xffffff; 
        }
        
        // the descriptor holds the address of the data
        int buffer_offset = readInt (offs, stored_page_idx);
        int idx1 = accessModified (buffer_offset);
        int offset_in_buffer = buffer_offset - _offset [idx1];
        
        int data_length = 0;
        int data_remaining = len;
        while (true) {
            int sz = Math.min (data_remaining, 1024 - offset_in_buffer);
            _page._data = _buffer[idx1];
            obj.persistentWrite (_page, offset_in_buffer, sz, data_length);
            _page._data = null;
                
            data_remaining -= sz;
            if (data_remaining <= 0) {
                break;
            }
            offset_in_buffer = 0;
            buffer_offset += sz;
            data_length += sz;
            idx1 = accessModified (buffer_offset);
        }
        
        return obj;
    }
    
    
    public void complete () {
    }
    
    public int mapPageNew (UlSqlStmt stmt) {
        try {
            // Map pages have a fixed size, so FileCacheFixed.createHandle does not use the size
            // argument.
            return _map_pages.createHandle (stmt, 0);
        } catch (IOException ioe) { stmt.setError (-309); }
        // An IOException is reported as error -309 on the statement, and the call returns 0.
        return 0;
    }
    
    public MapPage mapPageReadLock (UlSqlStmt stmt, int ptr) {
        try {
            return (MapPage) _map_pages.readLock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
        return null;
    }
    
    public void mapPageReadUnlock (UlSqlStmt stmt, MapPage page, int ptr) {
        try {
            _map_pages.readUnlock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public MapPage mapPageWriteLock (UlSqlStmt stmt, int ptr) {
        try {
            return (MapPage) _map_pages.writeLock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
        return null;
    }
    
    public void mapPageWriteUnlock (UlSqlStmt stmt, MapPage page, int ptr) {
        try {
            _map_pages.writeUnlock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public void freeMapPage (UlSqlStmt stmt, int ptr) {
        try {
            _map_pages.free (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    /**
     * No defragmentation is done here; isDefragmentable also returns false.
     */
    public int mapPageDefrag (UlSqlStmt stmt, UlDefragIterator iter, int pointer) {
        return 0;
    }
    
    public int mapRootNew (UlSqlStmt stmt, Table table) {
        try {
            return _map_roots.createHandle (stmt, 0);
        } catch (IOException ioe) { stmt.setError (-309); }
        return 0;
    }
    
    public MapRoot mapRootReadLock (UlSqlStmt stmt, int ptr) {
        try {
            return (MapRoot) _map_roots.readLock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
        return null;
    }
    
    public void mapRootReadUnlock (UlSqlStmt stmt, MapRoot root, int ptr) {
        try {
            _map_roots.readUnlock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public MapRoot mapRootWriteLock (UlSqlStmt stmt, int ptr) {
        try {
            return (MapRoot) _map_roots.writeLock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
        return null;
    }
    
    public void mapRootWriteUnlock (UlSqlStmt stmt, MapRoot root, int ptr) {
        try {
            _map_roots.writeUnlock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public void freeMapRoot (UlSqlStmt stmt, Table table, int ptr) {
        try {
            _map_roots.free (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public boolean mapRootDefrag (UlSqlStmt stmt, UlDefragIterator iter) {
        return false;
    }
    
    public void storedRowFree (UlSqlStmt stmt, int ptr) {
        try {
            _stored_rows.free (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public int storedRowNew (UlSqlStmt stmt, int runtime_len) {
        try {
            return _stored_rows.createHandle (stmt, runtime_len);
        } catch (IOException ioe) { stmt.setError (-309); }
        return 0;
    }
    
    public StoredRow storedRowReadLock (UlSqlStmt stmt, int ptr) {
        try {
            return (StoredRow) _stored_rows.readLock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
        return null;
    }
    
    public void storedRowReadUnlock (UlSqlStmt stmt, StoredRow row, int ptr) {
        try {
            _stored_rows.readUnlock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public StoredRow storedRowWriteLock (UlSqlStmt stmt, int ptr) {
        try {
            return (StoredRow) _stored_rows.writeLock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
        return null;
    }
    
    public void storedRowWriteUnlock (UlSqlStmt stmt, StoredRow row, int ptr) {
        try {
            _stored_rows.writeUnlock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public int storedRowDefrag (UlSqlStmt stmt, UlDefragIterator iter, int pointer) {
        return 0;
    }

    public int storedRowGetMaxSize(UlSqlStmt stmt) {
        return stmt._connection._database._max_stored_row_size;
    }

    /**
     * Change the encryption key for this file.
     */
    public void changeEncryptionKey(String newKey, UlDatabase database) {
        // we do not support a password on the backing store file.
    }

    /**
     * Change the encryption key for the stored row
     * @param stmt the statement the change key is run under
     * @param key the key to encrypt this storedrow with
     * @param ptr the offset in the backing file for the rowdata
     */
    public boolean storedRowChangeKey(UlSqlStmt stmt, Object key, int ptr) {
        return true;
    }

    /**
     * Change the encryption key for the blob
     * @param stmt the statement the change key is run under
     * @param key the key to encrypt this blob chunk with
     * @param ptr the offset in the backing file for the blob chunk
     */
    public boolean blobChangeKey(UlSqlStmt stmt, Object key, int ptr) {
        return true;
    }

    public boolean setTPD (UlSqlStmt stmt, Table table, int pointer, int length) {
        try {
            final int pos = tpdOffset (table._tno, pointer);
            // pointer serves as the TPD slot index and length as the stored value; the slot's page
            // is marked modified.
            writeInt (accessModified (pos), pos, length);
        } catch (IOException ioe) { stmt.setError (-309); return false; }
        return true;
    }

    public int getGPD(UlSqlStmt stmt, int gpdNum) {
        int rc = 0;
        try {
            // Returns 0 when no GPD list is found for the handle or the read fails; gpdNum indexes
            // the list's int array directly.
            GpdList list = (GpdList) _gpd_list.readLock(_gpd_list_handle);
            if (list == null) {
                return 0;
            }
            rc = list._data[gpdNum];
            _gpd_list.readUnlock(_gpd_list_handle);

        } catch (IOException ioe) { stmt.setError(-309); }
        return rc;
    }
    
    public boolean setGPD (UlSqlStmt stmt, int gpdNum, int newPointer) {
        boolean rc = false;

        try {
            GpdList list = (GpdList) _gpd_list.writeLock(_gpd_list_handle);
            if (list != null) {
                list._data[gpdNum] = newPointer;
                _gpd_list.writeUnlock(_gpd_list_handle);
                rc = true;
            }
        } catch (IOException ioe) { stmt.setError(-309); }
        return rc;
    }
    
    public void registerGpdCallback(UlSqlStmt stmt, int gpdId, GpdIterCallback callback) {
        try {
            GpdList list = (GpdList) _gpd_list.readLock(_gpd_list_handle);
            if (list != null) {
                list.registerIterCallback(gpdId, callback);
                _gpd_list.readUnlock(_gpd_list_handle);
            }
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public void unregisterGpdCallback(UlSqlStmt stmt, int gpdId) {
        try {
            GpdList list = (GpdList) _gpd_list.readLock(_gpd_list_handle);
            if (list != null) {
                list.unregisterIterCallback(gpdId);
                _gpd_list.readUnlock(_gpd_list_handle);
            }
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public void iterateGpd (UlSqlStmt stmt, int gpdId, Object appObj) {
        try {
            // Unlike the callback registration methods, the iteration runs under a write lock.
            GpdList list = (GpdList) _gpd_list.writeLock(_gpd_list_handle);
            if (list != null) {
                list.iterate (stmt, gpdId, appObj);
                _gpd_list.writeUnlock(_gpd_list_handle);
            }
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public void tableStoreAllocate(UlSqlStmt stmt, int numTables) {
        try {
            {
                // Header word 84 receives the table count including the database's temporary
                // tables, which tpdOffset and tableStoreRead then use.
                int idx = access (84);
                if (idx != -1) {
                    _dirty [idx] = true;
                    if (idx != -1) {
                        _lru [idx] = _tod++;
                    }
                }
                // The reserved area ends after the count word, one pointer per table and TPD_COUNT
                // ints per table, e.g. 2 tables with a TPD_COUNT of 5 need 84 + (2 * 6 + 1) * 4 =
                // 136 bytes; the boundary tags place free space after it.
                numTables += _db._temp_table.length;
                writeInt (idx, 84, numTables);
            }

            // create sentinel boundary tag
            initBoundaryTag (84 + (numTables * (1 + Table.TPD_COUNT) + 1) * 4);
        } catch (IOException ioe) { stmt.setError (-309); }
        
        // Only a new store gets a GPD list: 32 bytes for eight ints, cleared and then stored in
        // header word 48 so the next open passes the non-zero handle check.
        if (_new_store) {
            try {
                int idx = access (0);
                // createHandle leaves the new list write-locked in stmt._object, hence the
                // writeUnlock below.
                _gpd_list_handle = _gpd_list.createHandle (stmt, 32);
                if (_gpd_list_handle != 0) {
                    int      j;
                    GpdList list = (GpdList) stmt._object;
                    for (j = 0; j < 8; j++) {
                        list._data[j] = 0;
                    }    
                }
                _gpd_list.writeUnlock(_gpd_list_handle);

                writeInt (idx, 48, _gpd_list_handle);
            } catch (IOException ioe) { stmt.setError (-309); }
        }
    }
    
    public int tableStoreRead(UlSqlStmt stmt, Table table) {
        loadTableDefnValues (stmt, _db, table, table._tno);
        try {
            // The table's map-root pointer sits at 88 + 4 * tno, e.g. table 2 at 96, just after
            // the count word.
            final int idx = access (84 + (table._tno + 1) * 4);
            return readInt (idx, (84 + (table._tno + 1) * 4));
        } catch (IOException ioe) { stmt.setError (-309); }
        return 0;
    }
    
    public void tableStoreWrite(UlSqlStmt stmt, Table table, int ptr) {
        try {
            final int idx = access (84 + (table._tno + 1) * 4);
            // The page is marked dirty before the pointer is stored, so the next flush writes it.
            if (idx != -1) {
                _dirty [idx] = true;
                if (idx != -1) {
                    _lru [idx] = _tod++;
                }
            }
            writeInt (idx, (84 + (table._tno + 1) * 4), ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    /**
     * True if defragmentation should be performed on this backing 
     * store before checkpointing it
     * @return true if defragmentation should be performed on this backing store
     */
    public boolean isDefragmentable() {
        return false;
    }
    
    ///////////////////////////////////////////////////////////
    // Blob Support
    ///////////////////////////////////////////////////////////
    
    public void blobChunkFree (UlSqlStmt stmt, int ptr) {
        try {
            _blob_chunks.free (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public int blobChunkNew (UlSqlStmt stmt, int runtime_len) {
        try {
            final int len = runtime_len + 12;  
            return _blob_chunks.createHandle (stmt, len);
        } catch (IOException ioe) { stmt.setError (-309); }
        return 0;
    }
    
    public UlBlob.Chunk blobChunkReadLock (UlSqlStmt stmt, int ptr) {
        try {
            return (UlBlob.Chunk) _blob_chunks.readLock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
        return null;
    }
    
    public void blobChunkReadUnlock (UlSqlStmt stmt, UlBlob.Chunk chunk, int ptr) {
        try {
            _blob_chunks.readUnlock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public UlBlob.Chunk blobChunkWriteLock (UlSqlStmt stmt, int ptr) {
        try {
            return (UlBlob.Chunk) _blob_chunks.writeLock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
        return null;
    }
    
    public void blobChunkWriteUnlock (UlSqlStmt stmt, UlBlob.Chunk chunk, int ptr) {
        try {
            _blob_chunks.writeUnlock (ptr);
        } catch (IOException ioe) { stmt.setError (-309); }
    }
    
    public int blobChunkDefrag (UlSqlStmt stmt, UlDefragIterator iter, int pointer) {
        return 0;
    }
    
    //////////////////////////////////////////////////////
    // Debugging
    //////////////////////////////////////////////////////
    
    public static void dump () {
    }

    void dbgGetDescr( int fdesc, int[] vals ) throws IOException {
    }
    
    int dbgGetInt( int fdesc ) throws IOException {
        return 0;
    }

    
    ///////////////////////////////////////////////////////////
    // HandleValidator interface
    ///////////////////////////////////////////////////////////   

    public boolean isValidHandle(int handle) {
        return true;
    }

    ///////////////////////////////////////////////////////////
    // Boundary Tag routines
    ///////////////////////////////////////////////////////////

    private void initBoundaryTag( int resv_array_size )
            throws IOException {
        // its not aligned by default
        int len = (resv_array_size + 16 - 1) & ~(16 - 1);
        
        // Free space runs from the 16-aligned end of the reserved area to a page boundary at least
        // three pages further; e.g. 200 reserved bytes give len 208 and extent (208 + 4096) / 1024
        // * 1024 = 4096, leaving 3888 free bytes.
        int	extent= len;
        extent= ((extent + 4 * 1024) / 1024) * 1024;
        // memBlockAlloc grows the file from this extent, so the descriptor block starts right
        // after the initial free space, and it writes header word 52.
        _extent= extent;
        
        // the block for the memory descriptors follows the free space
        memBlockAlloc();
        
        final int ptis = memDescrAlloc();
        final int pfree = memDescrAlloc();
        final int ptie = memDescrAlloc();
        
        // start sentinel, one free block covering the space, end sentinel
        memDescrWrite (ptis, 1, 0, 0, pfree, 0, pfree);
        // Sentinels have length 0 with bit 0 set, so neighbour checks see them as free but the
        // non-zero length test keeps them from merging; the free block is linked between them on
        // both lists.
        memDescrWrite (pfree, len | 1, extent - len, ptis, ptie, ptis, ptie);
        memDescrWrite (ptie, 1, 0, pfree, 0, pfree, 0);
        
        {
            int idx = access (0);
            if (idx != -1) {
                _dirty [idx] = true;
                if (idx != -1) {
                    _lru [idx] = _tod++;
                }
            }
            // The rover at word 64 starts on the free block; word 72 records the start sentinel,
            // which createHandle and freeHandle use as the free-list head.
            int lastfree = 64;
            int first = 72;
            writeInt (idx, lastfree, pfree);
            writeInt (idx, first, ptis);
        }
    }

    // appends a block for memory descriptors to the end of the file
    private int memBlockAlloc() throws IOException {
        final int	PAGESIZE= 1024;
        
        // Adds 1024 zero-filled bytes at the end of the file, with the new end aligned to 16; e.g.
        // ext 4096 gives end 5120.
        int ext = _extent;
        
        int grow_by = PAGESIZE;
        // the new end needs to be 16 aligned
        final int end = (ext + grow_by + 16 - 1) & ~(16 - 1);
        
        _file.seek(_extent);
        for (int i= _extent; i < end; i++) {
            _file.write(0);
        }
        
        int idx = access (0);
        if (idx != -1) {
            _dirty [idx] = true;
            if (idx != -1) {
                _lru [idx] = _tod++;
            }
        }
        writeInt (idx, 52, end);
        _extent = end;
        
        idx = access (0);
        if (idx != -1) {
            _dirty [idx] = true;
            if (idx != -1) {
                _lru [idx] = _tod++;
            }
        }
        writeInt (idx, 52, _extent);
        
        // next free descriptor slot and the end of the block
        writeInt (idx, 80, ext);
        // A limit of end - 23 lets a slot start only if all 24 bytes fit: a block from 4096 to
        // 5120 holds 42 descriptors, the last at 5080.
        writeInt (idx, 76, _extent - 24 + 1);
        // Returns the block's start, which is also the first free slot.
        return ext;
    }
    
    private int memDescrAlloc() throws IOException {
        // Reuses a descriptor from the freed list at word 68 when there is one; otherwise takes
        // the next 24-byte slot at word 80, adding a new block once the slot reaches the limit at
        // word 76.
        final int  idx = access (0);
        if (idx != -1) {
            _dirty [idx] = true;
            if (idx != -1) {
                _lru [idx] = _tod++;
            }
        }
        int fdesc = readInt (idx, 68);
        
        if (fdesc == 0) {
            // no freed descriptor: take the next one from the block, growing if full
            int next_descr = readInt (idx, 80);
            if (next_descr >= readInt (idx, 76)) {
                memBlockAlloc();
                next_descr = readInt (idx, 80);
            }
            fdesc = next_descr;
            writeInt (idx, 80, next_descr + 24);
            return fdesc;
        }
        
        // reuse a freed descriptor
        final int idx1 = access (fdesc);
        // A freed descriptor keeps the next freed one in its first word, so popping copies that
        // word into word 68.
        writeInt (idx, 68, readInt (idx1, fdesc));
        return fdesc;
    }
    
    private void memDescrWrite( int mem_descr_off, int size,
                         int address, int nxt, int nxt_sfe, int prv, int  prv_sfe )
                throws IOException {
        // Callers pass the address with its free bit first and the length second, so +0 holds the
        // address and +4 the length, followed by the address-order links (+8 previous, +12 next)
        // and the free-list links (+16 previous, +20 next).
        int idx = access (mem_descr_off);
        if (idx != -1) {
            _dirty [idx] = true;
            if (idx != -1) {
                _lru [idx] = _tod++;
            }
        }
                
        writeInt (idx, mem_descr_off + 0, size);
        writeInt (idx, mem_descr_off + 4, address);
        writeInt (idx, mem_descr_off + 8, nxt);
        writeInt (idx, mem_descr_off + 12, nxt_sfe);
        writeInt (idx, mem_descr_off + 16, prv);
        writeInt (idx, mem_descr_off + 20, prv_sfe);
    }

    // removes a descriptor merged into its neighbour
    private void freeCoalesced (int pts, int fdesc, int  idx2)
        throws IOException {
        // move the rover off the descriptor being removed
        if ( readInt (pts, 64) == fdesc ) {
            // If the rover points at the descriptor being removed, it moves to that descriptor's
            // free-list successor, so the next search does not start from a recycled descriptor.
            final int	ll_nxt_fe = readInt (idx2, fdesc + 20);
            if (pts != -1) {
                _dirty [pts] = true;
                if (pts != -1) {
                    _lru [pts] = _tod++;
                }
            }
            writeInt (pts, 64, ll_nxt_fe);
        }
        
        // unlink from the address list and from the free list
        freeBwdFwd (fdesc, idx2, 12, 8);
        // The word pair (12, 8) unlinks it from the address list and (20, 16) from the free list;
        // the descriptor then goes on the freed list for reuse.
        freeBwdFwd (fdesc, idx2, 20, 16);
        memDescrFree (fdesc);
    } 
    
    private void linkAfter (int p, int p_frl, int  pl)
        throws IOException {
        // Inserts descriptor p, whose page is buffer p_frl, after pl on the free list: pl's old
        // successor becomes p's successor and points back at p.
        int idx = access (pl);
        if (idx != -1) {
            _dirty [idx] = true;
            if (idx != -1) {
                _lru [idx] = _tod++;
            }
        }
        final int  idx3 = idx;
        final int  p_frl_p = readInt (idx3, pl + 20);
        
        int idx1 = access (p_frl_p);
        if (idx1 != -1) {
            _dirty [idx1] = true;
            if (idx1 != -1) {
                _lru [idx1] = _tod++;
            }
        }
        
        writeInt (idx3, pl + 20, p);
        writeInt (p_frl, p + 16, pl);
        writeInt (p_frl, p + 20, p_frl_p);
        writeInt (idx1, p_frl_p + 16, p);
    }
    
    private final void markModified(int buffer_idx) {
        // Same marking that the inlined blocks elsewhere repeat: dirty for write-back and
        // restamped for the LRU choice.
        if (buffer_idx != -1) {
            _dirty [buffer_idx] = true;
            if (buffer_idx != -1) {
                _lru [buffer_idx] = _tod++;
            }
        }
    }
    
    /**
     * Read an integral type from the memory block at idx with
     * len bytes. 
     */
    private long readIntegral (int idx, int offset, int len) {
        // Big-endian regardless of the database's byte order, e.g. bytes 00 00 01 02 give 258; the
        // bytes must lie within the buffer's 1024-byte page, as no page crossing is handled.
        long res = 0;
        
        int i = offset;
        int j = i - _offset [idx];
        int l = j + len;
        byte[] b = _buffer[idx];    
        while (j < l) {
            res = (res << 8) + (0xff & b[j]);    
            j++;   
        }
        return res;
    }
    
    private void writeIntegral (int idx, int offset, long val, int len) {
        // Fills from the last byte backward, shifting val right by 8 each step, so the most
        // significant byte lands first.
        int i = offset;
        int j = i - _offset [idx];
        int l = j + len;
        byte[] b = _buffer[idx];
        while (j < l) {
            b[--l] = (byte) val;
            val >>= 8;
        }
    }

    private void memDescrFree(int un_align_ptr) throws IOException {
        final int  ufdesc = un_align_ptr;
        int idx2 = access (ufdesc);
        if (idx2 != -1) {
            _dirty [idx2] = true;
            if (idx2 != -1) {
                _lru [idx2] = _tod++;
            }
        }
        final int  uidx = idx2;
        
        idx2 = access (0);
        if (idx2 != -1) {
            _dirty [idx2] = true;
            if (idx2 != -1) {
                _lru [idx2] = _tod++;
            }
        }
        
        final int  idx11 = idx2;
        
        // push onto the list of freed descriptors
        final int  ll_next = readInt (idx11, 68);
        writeInt (uidx, ufdesc, ll_next);
        writeInt (idx11, 68, ufdesc);
    }

    private void freeBwdFwd (int p, int pl, int
        son_1, int son_2)
            throws IOException {
        // Unlinks p from one doubly linked list, with son_2 naming its back link and son_1 its
        // forward link: the predecessor's forward link skips to p's successor, whose back link
        // returns to the predecessor.
        final int  bt_addr = readInt (pl, p + son_2);
        final int  bt_frl_addr = readInt (pl, p + son_1);
        
        int	idx2= access (bt_addr);
        if (idx2 != -1) {
            _dirty [idx2] = true;
            if (idx2 != -1) {
                _lru [idx2] = _tod++;
            }
        }
        writeInt (idx2, bt_addr + son_1, bt_frl_addr);
        
        idx2 = access (bt_frl_addr);
        if (idx2 != -1) {
            _dirty [idx2] = true;
            if (idx2 != -1) {
                _lru [idx2] = _tod++;
            }
        }
        writeInt (idx2, bt_frl_addr + son_2, bt_addr);
    }

    private abstract class FileCache extends ObjCache {
        /**
         * Object size in bytes; 0 for the variable-size caches, which makes write take the length
         * from the descriptor.
         */
        protected int  _obj_size;
        
        FileCache (int obj_size, int max_capacity) {
            super (max_capacity);
            _obj_size = obj_size;
        }

        abstract int createHandle (UlSqlStmt stmt, int size) throws IOException;
        abstract void free (int handle) throws IOException;
        abstract Object read (int handle) throws IOException;
        
        void write (Object obj, int handle) throws IOException {
            // Serializes a cached object into the page buffers; it reaches the file at the next
            // flush.
            writeObject ((Persistent) obj, handle, _obj_size);
        }
        
        void close() {
        }
    }

    private final class MapRootCache extends FileCacheFixed {

        MapRootCache () {
            // 1540-byte map roots, cache capacity 16, recycled through header word 56.
            super (1540, 16, 56);
        }
            
        public Object createObj (int capacity) {
            return new MapRoot();
        }
        
    }
    
    private final class MapPageCache extends FileCacheFixed {
        
        MapPageCache () {
            // 1284-byte map pages, cache capacity 16, recycled through header word 60.
            super (1284, 16, 60);
        }
            
        public Object createObj (int capacity) {
            return new MapPage();
        }
        
    }
    
    private final class StoredRowCache extends FileCacheVariable {

        StoredRowCache () {
            // Stored rows vary in size, so there is no fixed object size; cache capacity 16.
            super (0, 16);
        }
            
        public Object createObj (int capacity) {
            return new StoredRow (capacity);
        }
    }

    private final class BlobChunkCache extends FileCacheVariable {

        BlobChunkCache () {
            super (0, 2);
        }
            
        public Object createObj (int capacity) {
            return new UlBlob.Chunk (capacity);
        }
    }

    private final class GpdListCache extends FileCacheVariable {

        GpdListCache () {
            super (0, 1);
        }
            
        public Object createObj (int capacity) {
            return new GpdList (capacity);
        }
    }
    
    private abstract class FileCacheVariable extends FileCache {
        
        FileCacheVariable (int obj_size, int max_capacity) {
            super (obj_size, max_capacity);
        }
        
        int createHandle (UlSqlStmt stmt, int size) throws IOException {
            // Each object gets its own block from the allocator and a new object sized to the
            // request; the handle is write-locked and left in stmt._object for the caller to fill.
            final int pointer = PermMemFile.this.createHandle (stmt, size);
            if (pointer != 0) {
                insertNewObject (pointer, createObj (size));
            }
            stmt._object = writeLock (pointer);
            return pointer;
        }
        
        void free (int handle) throws IOException {
            // Returns the block to the allocator, then drops the cached object.
            PermMemFile.this.freeHandle (handle);
            freeObject (handle);
        }
        
        Object read (int handle) throws IOException {
            final int offs = access (handle);
            // The object is sized from the low 24 bits of the length word, which hold the size
            // originally requested.
            final int len = readInt (offs, handle + 4) & 0xffffff;
            Persistent obj = (Persistent) createObj (len);
            return PermMemFile.this.readObject (obj, handle, len);
        }

    }

    private abstract class FileCacheFixed extends FileCache {
        
        /**
         * Header word holding the head of this type's recycled handles; a recycled descriptor
         * keeps the next one in its +20 word, which is unused while the block is allocated.
         */
        private int _free_offset;
        
        FileCacheFixed (int obj_size, int max_capacity, int free_offset) {
            super (obj_size, max_capacity);
            _free_offset = free_offset;
        }
        
        int createHandle (UlSqlStmt stmt, int size) throws IOException {
            int idx;
            int pointer;
            // Find next free (recycled) or get new if none.
            idx = access (_free_offset);
            // Pops a recycled handle if there is one; otherwise allocates _obj_size bytes, e.g.
            // 1540 for a map root. A recycled handle is not inserted into the object cache here.
            pointer = readInt (idx, _free_offset);
            if (pointer == 0) {
                // no free objects of this type, get a new one
                pointer = PermMemFile.this.createHandle (stmt, _obj_size);
                if (pointer != 0) {
                    // pointer was allocated for the new object
                    insertNewObject (pointer, createObj (_obj_size));
                }
            } else {
                // Get the object with the given pointer.
                idx = access (pointer);
                int next = readInt (idx, pointer + 20);   
        
                idx = accessModified (_free_offset);
                writeInt (idx, _free_offset, next);
            }
            stmt._object = writeLock (pointer);
            return pointer;
            
        }
    
        
        void free (int handle) throws IOException {
            int idx;
            
            // Mark free in the file.
            idx = access (_free_offset);
            // Pushes the handle onto this type's recycled list instead of returning it to the
            // allocator, so fixed-size blocks stay with their type.
            int free_ptr = readInt (idx, _free_offset);
            idx = accessModified (handle);
            writeInt (idx, handle + 20, free_ptr);
            idx = accessModified (_free_offset);
            writeInt (idx, _free_offset, handle);
            
            // Mark free in the cache.
            freeObject(handle);
        }    
            
        Object read (int handle) throws IOException {
            Persistent obj = (Persistent) createObj (_obj_size);
            return PermMemFile.this.readObject (obj, handle, _obj_size);
        }
        
    }
    
    private final class PermMemFilePage implements StoredPage {
        /**
         * Buffer being read or written, set by readObject and writeObject for the length of one
         * persistentRead or persistentWrite call.
         */
        byte[] _data;
        
        public PermMemFilePage() {}
        
        public PermMemFilePage(byte[] b) {
            _data = b;
        }
        
        public int length() {
            return _data.length;
        }
        
        //accessors
        public byte readByte(int offset) {
            return _data[offset];
        }
        
        
        public int readInt(int offset) {
            // Object data follows the database's byte order, unlike header and descriptor words,
            // which readIntegral always treats as big-endian.
            if(PermMemFile.this._db._big_endian) {
                return ( ((0xFF & _data[offset]) << 24) + ((0xFF & _data[offset+1]) << 16) +
                             ((0xFF & _data[offset+2]) << 8) + (0xFF & _data[offset+3]) );
            } else {
                return ( ((0xFF & _data[offset+3]) << 24) + ((0xFF & _data[offset+2]) << 16) +
                         ((0xFF & _data[offset+1]) << 8) + (0xFF & _data[offset]) );
            }
        }
        
        public short readShort(int offset) {
            if(PermMemFile.this._db._big_endian) {
                return (short)( ((0xFF & _data[offset]) << 8) + (0xFF & _data[offset+1]) );
            } else {
                return (short)( ((0xFF & _data[offset+1]) << 8) + (0xFF & _data[offset]) );
            }
        }
        
        public int readUnsignedShortAsInt(int offset) {
            return (int)readShort(offset) & 0xFFFF;
        }
        
        /**
         * len is the read position in _data; returns 0 unless fromOffset falls inside [toOffset,
         * toOffset + toLen), otherwise copies min(desired, bytes left in the target) and returns
         * that count.
         */
        public int read(int len, int desired, int fromOffset, byte[] to, int toOffset, int toLen ) {
            if ( fromOffset < toOffset || fromOffset >= (toOffset + toLen) ) {
                return 0;
            }
            int res = 0;
            int to_idx = fromOffset - toOffset;
            res = Math.min(desired, toLen-to_idx);
            int end = len + res;
            do {
                to[to_idx++] = readByte(len++);    
            } while(len < end);
            return res;
        }
        
        public int read(int len, int desired, int fromOffset, int[] to, int toOffset, int toLen) {
            if ( fromOffset < toOffset || fromOffset >= (toOffset + toLen) ) {
                return 0;
            }
            int res = 0;
            int to_idx = fromOffset - toOffset;
            res = Math.min(desired, toLen-to_idx);
            int end = len + res;
            // to_idx is a byte offset turned into an int index; e.g. fromOffset 8, toOffset 0,
            // toLen 40 and desired 100 give 32 bytes, eight ints starting at to[2].
            to_idx /= 4;
            do {
                to[to_idx++] = readInt(len);
                len += 4;
            } while(len < end);
            return res;
        }
        
        public int read(int len, int desired, int fromOffset, short[] to, int toOffset, int toLen) {
            if ( fromOffset < toOffset || fromOffset >= (toOffset + toLen) ) {
                return 0;
            }
            int res = 0;
            int to_idx = fromOffset - toOffset;
            res = Math.min(desired, toLen-to_idx);
            int end = len + res;
            // Turns the byte offset into a short index, two bytes per element.
            to_idx /= 2;
            do {
                to[to_idx++] = readShort(len);
                len += 2;
            } while(len < end);
            return res;
        }
        
        //mutators
        public int write(int position, byte value) {
            _data[position] = value;
            return position + 1;
        }
        
        public int write(int position, int value) {
            // Writes in the database's byte order, the inverse of readInt.
            if(PermMemFile.this._db._big_endian) {
                _data[position] = (byte)(value >> 24);
                _data[position+1] = (byte)(value >> 16);
                _data[position+2] = (byte)(value >> 8);
                _data[position+3] = (byte)(value);
            } else {
                _data[position+3] = (byte)(value >> 24);
                _data[position+2] = (byte)(value >> 16);
                _data[position+1] = (byte)(value >> 8);
                _data[position] = (byte)(value);
            }
            return position + 4;
        }
        
        public int write(int position, short value) {
            if(PermMemFile.this._db._big_endian) {
                _data[position] = (byte)(value >> 8);
                _data[position+1] = (byte)(value);
            } else {
                _data[position+1] = (byte)(value >> 8);
                _data[position] = (byte)(value);
            }
            return position + 2;
        }
        
        /**
         * Same range rules as the reads, with len as the write position in _data.
         */
        public int write(int len, int desired, int fromOffset, byte[] to, int toOffset, int toLen ) {
            if ( fromOffset < toOffset || fromOffset >= (toOffset + toLen) ) {
                return 0;
            }
            int res = 0;
            int to_idx = fromOffset - toOffset;
            res = Math.min(desired, toLen-to_idx);
            int end = len + res;
            do {
                write(len++, to[to_idx++]);    
            } while(len < end);
            return res;
        }
        
        public int write(int len, int desired, int fromOffset, int[] to, int toOffset, int toLen) {
            if ( fromOffset < toOffset || fromOffset >= (toOffset + toLen) ) {
                return 0;
            }
            int res = 0;
            int to_idx = fromOffset - toOffset;
            res = Math.min(desired, toLen-to_idx);
            int end = len + res;
            to_idx /= 4;
            do {
                write(len, to[to_idx++]);
                len += 4;
            } while(len < end);
            return res;
        }
        
        public int write(int len, int desired, int fromOffset, short[] to, int toOffset, int toLen) {
            if ( fromOffset < toOffset || fromOffset >= (toOffset + toLen) ) {
                return 0;
            }
            int res = 0;
            int to_idx = fromOffset - toOffset;
            res = Math.min(desired, toLen-to_idx);
            int end = len + res;
            to_idx /= 2;
            do {
                write(len, to[to_idx++]);
                len += 2;
            } while(len < end);
            return res;
        }
        
        public int write(int pos, StoredPage to, int fromOffset, int toLen) {
            // Copies toLen bytes out of the other page's buffer; the argument must be a
            // PermMemFilePage.
            System.arraycopy(((PermMemFilePage) to)._data, fromOffset, _data, pos, toLen);
            return toLen;
        }
    }
}
