/*
 * Keeps the root of a table's row map: up to 256 map-page handles, the highest page in use, a
 * per-page count of rows with nonzero state, and the row id of the last insert. Row ids are
 * 1-based and encode page * 256 + slot + 1; methods lock the root, then the affected page, through
 * the persistent memory manager. Inserts search onward from the rover and add pages as needed, and
 * deletes lower _last when the top page empties. The defrag steps move one page or row per call,
 * using a cursor kept in the defrag iterator.
 */
package welredex.ultralite.runtime;

public class MapRoot implements Persistent, PermMemFileLayout.MapRoot {
    //---------------------------- MapRoot:: data members ----------------------------
    protected int _last;
    /**
     * Row id of the most recent insert, where the next insert search starts.
     */
    protected int _rover;
    protected int[] _page;
    /**
     * Per-page count of slots with nonzero state; fast iterators skip pages where it is not
     * positive, and insert treats a page as full when it reaches the slot limit.
     */
    protected short[] _dirty_count;

    //---------------------------- MapRoot:: initialize -------------------------------

    MapRoot() {
        _last = 0;
        _rover = 1;
        _page = new int[256];
        _dirty_count = new short[256];
    }

    //---------------------------- MapRoot:: routines --------------------------------

    void initialize(UlSqlStmt stmt) {
        // initial state
        _last = 0;
        // Row id 1 is page 0, slot 0, so the first insert searches from the start.
        _rover = 1;

        // mapPageNew leaves the new map page locked in stmt._object
        _page[0] = stmt.persistentMemMgr().mapPageNew(stmt);
        _dirty_count[0] = 0;
        stmt.persistentMemMgr().mapPageWriteUnlock(stmt, (MapPage) stmt._object, _page[0]);
    }

    static int create(UlSqlStmt stmt, Table table) {

        PermMemMgr pm = stmt.persistentMemMgr();
        // mapRootNew leaves the new root in stmt._object, which is initialized here, given page 0,
        // and then unlocked.
        int root_handle = pm.mapRootNew(stmt, table);
        pm.tableStoreWrite(stmt, table, root_handle);
        MapRoot root = (MapRoot) stmt._object;
        root.initialize(stmt);
        pm.mapRootWriteUnlock(stmt, root, root_handle);
        return root_handle;
    }

    int deleteRowFromPage(UlSqlStmt stmt, Table table, int row_id, boolean all_rows) {
        int row_handle;

        PermMemMgr pm = stmt.persistentMemMgr();
        int page_no = pageNo(row_id);
        int page_handle = _page[page_no];
        MapPage map_page = pm.mapPageWriteLock(stmt, page_handle);
        int row_slot = slotNo(page_no, row_id);
        row_handle = map_page.deleteRow(row_slot, stmt, table);

        // the row state is still kept in _info after the delete
        if ((map_page.getRowState(row_slot) != 0)) {
            _dirty_count[page_no]--;
        }

        int row_count = map_page._row_count;
        pm.mapPageWriteUnlock(stmt, map_page, page_handle);

        // Page 0 keeps its handle here, which also bounds the loop that lowers _last.
        if ((row_count == 0) && (page_no != 0)) {
            if (_last == page_no) {
                // lower _last to the highest page still in use
                int last_page_no = page_no;
                // Deleting the last row of page 3 with _last 3, page 2 unused and page 1 in use
                // lowers _last to 2, then to 1.
                do {
                    _last--;
                } while (_page[--last_page_no] == 0);
                // A rover above _last is reset to row id 2, page 0 slot 1.
                if (pageNo(_rover) > _last) {
                    _rover = rowId(0, 0) + 1;
                }
            }
            // Only with all_rows is the empty page freed and its entry cleared; otherwise it stays
            // allocated.
            if (all_rows) {
                pm.freeMapPage(stmt, page_handle);
                _page[page_no] = 0;
            }
        }
        return row_handle;
    }

    static void free(UlSqlStmt stmt, Table table, int stored_table_handle) {

        int page_handle;
        PermMemMgr pm = stmt.persistentMemMgr();

        MapRoot map_root = pm.mapRootWriteLock(stmt, stored_table_handle);

        // iterate over all map pages and destroy
        for (int i = 0; i <= map_root._last; i++) {
            page_handle = map_root._page[i];
            if (page_handle != 0) {
                MapPage.fini(page_handle, stmt, table);
                map_root._page[i] = 0;
            }
        }
        pm.mapRootWriteUnlock(stmt, map_root, stored_table_handle);
        pm.freeMapRoot(stmt, table, stored_table_handle);
        table._handle_map = 0;
    }

    /**
     * Returns the row's handle and fills exp_row with its state and connection id under read locks
     * on the root and page. Row id 0 or an unused page gives handle 0 and leaves exp_row
     * unchanged. A dirty count of -1 gives state 0, connection 15 and handle 0 without reading the
     * page.
     */
    static int getRow(int map_root_handle, int row_id, ExpandedRow exp_row, UlSqlStmt stmt) {

        int page_handle;
        int row_handle = 0;

        if (row_id == 0)
            return row_handle;
        PermMemMgr pm = stmt.persistentMemMgr();
        MapRoot map_root = pm.mapRootReadLock(stmt, map_root_handle);
        int page_no = pageNo(row_id);
        int row_slot = slotNo(page_no, row_id);

        page_handle = map_root._page[page_no];
        if (page_handle != 0) {
            if (-1 == map_root._dirty_count[page_no]) {
                exp_row._state = 0;
                exp_row._connection_id = 15;
            }
            else {
                MapPage map_page = pm.mapPageReadLock(stmt, page_handle);
                row_handle = map_page.getInfo(exp_row, row_slot);
                pm.mapPageReadUnlock(stmt, map_page, page_handle);
            }
        }
        pm.mapRootReadUnlock(stmt, map_root, map_root_handle);
        return row_handle;
    }

    /**
     * Same lookup, but a page with a zero dirty count answers state 0, connection 15 and handle 0
     * without reading the page.
     */
    static int getRowDirty(int map_root_handle, int row_id, ExpandedRow exp_row, UlSqlStmt stmt) {
        int page_handle;
        int row_handle = 0;

        if (row_id == 0)
            return row_handle;
        PermMemMgr pm = stmt.persistentMemMgr();
        MapRoot map_root = pm.mapRootReadLock(stmt, map_root_handle);
        int page_no = pageNo(row_id);
        MapPage map_page;
        int row_slot = slotNo(page_no, row_id);

        page_handle = map_root._page[page_no];
        if (page_handle != 0) {
            if (0 == map_root._dirty_count[page_no]) {
                // no dirty rows on this page
                exp_row._state = 0;
                exp_row._connection_id = 15;
            }
            else {
                map_page = pm.mapPageReadLock(stmt, page_handle);
                row_handle = map_page.getInfo(exp_row, row_slot);
                pm.mapPageReadUnlock(stmt, map_page, page_handle);
            }
        }
        pm.mapRootReadUnlock(stmt, map_root, map_root_handle);
        return row_handle;
    }

    boolean hasAnyDirty() {
        boolean stop = false;
        for (int i = 0; i <= _last; i++) {
            if (_dirty_count[i] != 0)
            {
                stop = true;
                break;
            }
        }
        return stop;
    }

    /**
     * Stores row_handle in a free slot and returns its row id, or 0 with error -604 when no slot
     * or page can be found. The search starts at the rover's page and slot, visits later pages
     * from slot 0, and wraps to page 0. Back at the rover's page, it takes the lowest unused page
     * entry seen, or appends a page, and fills it on the next pass.
     */
    static int insert(int map_root_handle, int row_handle, UlSqlStmt stmt) {

        MapPage map_page;
        int page_handle, last_page_no, free_page_no;
        int row_slot, last_dirty_page;
        int last;
        boolean first_time;
        int row_id = 0;

        PermMemMgr pm = stmt.persistentMemMgr();
        MapRoot map_root = pm.mapRootWriteLock(stmt, map_root_handle);
        last_dirty_page = pageNo(map_root._rover);
        last_page_no = map_root._last;
        free_page_no = 0;
        first_time = true;
        UlConnection conn = stmt._connection;
        // start the search at the slot of the last insert
        row_slot = slotNo(last_dirty_page, map_root._rover);
        for (;;) {
            if (map_root._page[last_dirty_page] == 0) {
                // remember the lowest unused page
                if ((free_page_no == 0) || (last_dirty_page < free_page_no))
                    free_page_no = last_dirty_page;
            }
            else {
                // Try to insert on dirty page
                last = 256;
                // Page 255 offers 255 slots: rowId(255, 254) is 65535, the largest rover that the
                // 2-byte stored field holds.
                if (last_dirty_page == 255)
                    last--;

                // The page is skipped unlocked when every usable slot holds a row with nonzero
                // state.
                if (map_root._dirty_count[last_dirty_page] == last)
                    // Page is full 
                    row_id = 0;
                else {
                    page_handle = map_root._page[last_dirty_page];
                    // read lock to do a check
                    map_page = pm.mapPageReadLock(stmt, page_handle);
                    // row_id holds a slot number until rowId converts it; a result at or above the
                    // limit means no usable slot.
                    if (map_page._row_count != last)
                        row_id = map_page.insertSearch(row_slot);
                    else
                        // Page was full
                        row_id = last;
                    pm.mapPageReadUnlock(stmt, map_page, page_handle);

                    if (row_id < last) {
                        map_page = pm.mapPageWriteLock(stmt, page_handle);
                        map_page.insertRow(row_id, row_handle, conn);
                        pm.mapPageWriteUnlock(stmt, map_page, page_handle);
                        row_id = rowId(last_dirty_page, row_id);
                        map_root._dirty_count[last_dirty_page]++;
                    }
                    else {
                        // Page must be full
                        row_id = 0;
                    }
                }
                if (row_id != 0) {
                    // Insert succeeded
                    map_root._rover = row_id;
                    break;
                }
            }
            // Insert failed; after a full round use an unused or a new page
            if (!first_time && last_dirty_page == pageNo(map_root._rover)) {
                // Page 0 always has a handle, so 0 can mean that no unused entry was seen.
                if (free_page_no != 0) {
                    last_dirty_page = free_page_no;
                }
                else {
                    if (last_page_no >= 255) {
                        // Won't be able to get a new page
                        stmt.setError(-604);
                        break;
                    }
                    last_dirty_page = map_root._last + 1;
                    map_root._page[last_dirty_page] = 0;
                    map_root._last = last_dirty_page;
                }

                /*
                * Define a new page
                */
                page_handle = pm.mapPageNew(stmt);
                pm.mapPageWriteUnlock(stmt, (MapPage) stmt._object, page_handle);
                map_root._page[last_dirty_page] = page_handle;
                row_slot = 0;
                map_root._dirty_count[last_dirty_page] = 0;
            }
            else {
                if (++last_dirty_page > last_page_no) {
                    last_dirty_page = 0;
                }
                row_slot = 0;
            }
            first_time = false;
        } // end while loop for searching
        pm.mapRootWriteUnlock(stmt, map_root, map_root_handle);

        return row_id;
    }

    /**
     * Row id 1 is page 0, slot 0; 256 is page 0, slot 255; 257 is page 1, slot 0.
     */
    static final int pageNo(int row_id) {
        return (row_id - 1) / 256;
    }

    static final int rowId(int page_no, int slot_no) {
        return (page_no * 256 + slot_no + 1);
    }

    /**
     * The dirty count rises whenever the old state was 0 and falls when a nonzero state becomes 0.
     */
    void setRowState(UlSqlStmt stmt, int row_id, int connection_id, int row_state) {

        int page_no, row_slot;
        PermMemMgr pm = stmt.persistentMemMgr();

        page_no = pageNo(row_id);
        row_slot = slotNo(page_no, row_id);
        int page_handle = _page[page_no];
        MapPage map_page = pm.mapPageWriteLock(stmt, page_handle);

        int old_row_state = map_page.getRowState(row_slot);
        map_page.setInfo(slotNo(page_no, row_id), row_state, connection_id);

        pm.mapPageWriteUnlock(stmt, map_page, page_handle);

        if (old_row_state == 0) {
            _dirty_count[page_no]++;
        }
        else {
            if (row_state == 0) {
                _dirty_count[page_no]--;
            }
        }
    }

    /**
     * Row id 0 maps to page 0, slot -1, the iterator start before slot 0.
     */
    static final int slotNo(int page_no, int row_id) {
        return row_id - 1 - page_no * 256;
    }

    //----------------------------------------------------------------------
    // defragPage
    //      Defragment the next map page
    //----------------------------------------------------------------------
    static void defragPage(UlSqlStmt stmt, UlDefragIterator iter) {

        int new_handle;
        MapRoot map_root;
        int page_no = iter._iter;

        int page_handle = 0;
        PermMemMgr pm = stmt.persistentMemMgr();
        int root_handle = stmt._connection._database._table[iter._table_id]._handle_map;

        // read lock the map root to get the next page handle
        map_root = pm.mapRootReadLock(stmt, root_handle);

        if (map_root != null) {

            if (page_no < map_root._last) {
                iter._iter++; // increment the page
            }
            else {
                iter._iter = 0; // have scanned all pages
            }
            if (page_no <= map_root._last) {
                page_handle = map_root._page[page_no];
            }
            pm.mapRootReadUnlock(stmt, map_root, root_handle);
            if (page_handle != 0) {
                new_handle = pm.mapPageDefrag(stmt, iter, page_handle);
                if (new_handle != 0) {
                    // write lock the map root to modify the page handle
                    map_root = pm.mapRootWriteLock(stmt, root_handle);

                    if (map_root != null) {
                        map_root._page[page_no] = new_handle;
                        pm.mapRootWriteUnlock(stmt, map_root, root_handle);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------
    // defragRow
    //      Defragment the next row in the map page
    //----------------------------------------------------------------------
    static void defragRow(UlSqlStmt stmt, UlDefragIterator iter) {

        int new_handle;
        MapRoot map_root;
        MapPage map_page;
        int page_handle = 0;
        int row_handle = 0;
        int slot_no;

        int row_num = iter._iter;

        int page_no = pageNo(row_num);
        slot_no = slotNo(page_no, row_num);

        PermMemMgr pm = stmt.persistentMemMgr();
        int root_handle = stmt._connection._database._table[iter._table_id]._handle_map;

        // read lock the map root to get the next page handle
        map_root = pm.mapRootReadLock(stmt, root_handle);

        if (map_root != null) {

            if ((page_no > map_root._last) || ((page_no == map_root._last) && (slot_no == 255))) {
                iter._iter = 0; // have scanned all rows
            }
            else {
                iter._iter++; // increment the row
            }
            if (page_no <= map_root._last) {
                page_handle = map_root._page[page_no];
            }
            pm.mapRootReadUnlock(stmt, map_root, root_handle);
            if (page_handle != 0) {
                map_page = pm.mapPageReadLock(stmt, page_handle);
                if (map_page != null && slot_no != -1) {
                    row_handle = map_page._row_handle[slot_no];
                }
                pm.mapPageReadUnlock(stmt, map_page, page_handle);
                if (row_handle != 0) {
                    new_handle = pm.storedRowDefrag(stmt, iter, row_handle);
                    if (new_handle != 0) {
                        map_page = pm.mapPageWriteLock(stmt, page_handle);

                        if (map_page != null) {
                            map_page._row_handle[slot_no] = new_handle;
                            pm.mapPageWriteUnlock(stmt, map_page, page_handle);
                        }
                    }
                }
            }
        }
    }

    // Persistent:: virtuals 
    static int fixedLength() {
        return 1540;
    }

    public int persistentLength() {
        return 1540;
    }

    public void persistentInitialize(int arg) {
        _last = 0;
        _rover = 1;
    }

    /**
     * The layout is _last and _rover in 2 bytes each, page handles at offset 4 and dirty counts at
     * offset 1028. dest_pos lets a split read resume at the right field.
     */
    public void persistentRead(StoredPage sp, int page_pos, int bytes_to_read, int dest_pos) {
        int amount_read;
        int end_pos = page_pos + bytes_to_read;

        if (dest_pos == 0) {
            _last = sp.readUnsignedShortAsInt(page_pos);
            if ((page_pos += 2) >= end_pos)
                return;
            dest_pos += 2;
            bytes_to_read -= 2;
        }
        if (dest_pos == 2) {
            _rover = sp.readUnsignedShortAsInt(page_pos);
            if ((page_pos += 2) >= end_pos)
                return;
            dest_pos += 2;
            bytes_to_read -= 2;
        }
        amount_read = sp.read(page_pos, bytes_to_read, dest_pos, _page, 4, 1024);
        if ((page_pos += amount_read) >= end_pos)
            return;
        dest_pos += amount_read;
        bytes_to_read -= amount_read;
        sp.read(page_pos, bytes_to_read, dest_pos, _dirty_count, 1028, 512);
    }

    public void persistentWrite(StoredPage sp, int page_pos, int bytes_to_write, int source_pos) {
        int amount_written;
        int end_pos = page_pos + bytes_to_write;

        if (source_pos == 0) {
            // _last and _rover are narrowed to 16 bits and read back unsigned.
            page_pos = sp.write(page_pos, (short) _last);
            if (page_pos >= end_pos)
                return;
            source_pos += 2;
            bytes_to_write -= 2;
        }
        if (source_pos == 2) {
            page_pos = sp.write(page_pos, (short) _rover);
            if (page_pos >= end_pos)
                return;
            source_pos += 2;
            bytes_to_write -= 2;
        }
        amount_written = sp.write(page_pos, bytes_to_write, source_pos, _page, 4, 1024);
        if ((page_pos += amount_written) >= end_pos)
            return;
        source_pos += amount_written;
        bytes_to_write -= amount_written;
        sp.write(page_pos, bytes_to_write, source_pos, _dirty_count, 1028, 512);
    }
}
