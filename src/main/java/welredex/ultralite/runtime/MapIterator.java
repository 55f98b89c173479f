/*
 * Walks the slots of one table's row map in row id order. The map root stays write-locked from
 * construction until close(), and one map page at a time is write-locked as next() moves across
 * pages. Each step copies the slot's 4-bit state and connection id into the shared expanded row
 * and records the row id and stored row handle. In fast mode, pages whose dirty count is not
 * positive and rows with state 0 are skipped. The setRowState methods rewrite a slot's info byte
 * and keep the root's per-page dirty counts in step. Callers construct the iterator, call next()
 * until it returns false, then call close().
 */
package welredex.ultralite.runtime;

public class MapIterator extends RowIterator {
    //------------------------------ MapIterator:: data members ------------------
    MapRoot _root;
    /**
     * The locked map page for the page of _row_id, or null when none is held.
     */
    MapPage _page;
    private boolean _fast; // only visit pages and rows that are dirty

    MapIterator(UlSqlStmt stmt, Table table, ExpandedRow exp_row, boolean fast, Object ref_table) {
        super(stmt, ref_table);
        _fast = fast;
        _table = table;

        PermMemMgr pm = stmt.persistentMemMgr();
        _root = pm.mapRootWriteLock(_stmt, table._handle_map);
        // state is filled for each row
        _row = exp_row;
        _page = null;
        // find the first page in use (in fast mode the first page with dirty rows)
        int page_no = 0;
        int rowhandle = 0;
        for (page_no = 0; page_no <= _root._last; page_no++) {
            rowhandle = _root._page[page_no];
            if (rowhandle != 0) {
                if (_fast && (_root._dirty_count[page_no] <= 0)) {
                    rowhandle = 0;
                    continue;
                }
                break;
            }
        }
        // _row_id starts one below the first slot so that next() pre-increments onto it. For page
        // 0 that is row id 0, which maps to page 0, slot -1. For page 3 it is 768, which is page
        // 2, slot 255, so next() rolls over to page 3 and locks it there. When no page qualifies,
        // page_no ends at _last + 1 and next() returns false.
        _row_id = MapRoot.rowId(page_no, 0);
        if (rowhandle != 0) {
            if (rowhandle == _root._page[0]) {
                // page 0 is locked here, later pages are locked by next()
                _page = pm.mapPageWriteLock(_stmt, rowhandle);
            }
            _row_id--;
        }
    }

    void close() {
        PermMemMgr pm = _stmt.persistentMemMgr();

        // The page is still held only while _row_id lies within _last. Once next() has run off the
        // end, _row_id is on page _last + 1 and the page lock was already released.
        int page_no = MapRoot.pageNo(_row_id);
        if (page_no <= _root._last) {
            pm.mapPageWriteUnlock(_stmt, _page, _root._page[page_no]);
        }
        pm.mapRootWriteUnlock(_stmt, _root, _table._handle_map);
    }
    //
    // next
    //
    boolean next() {

        int slot, row_handle, rowhandle;
        int page_no;
        int row_id;
        MapPage map_page;
        boolean have_next;

        // The slot is pre-incremented. Reaching 256 releases the current page and moves to the
        // next page in use, chosen as in the constructor.
        page_no = MapRoot.pageNo(row_id = _row_id);
        slot = MapRoot.slotNo(page_no, row_id);
        have_next = false;
        row_handle = 0;
        PermMemMgr pm = _stmt.persistentMemMgr();

        if (page_no <= _root._last) {
            for (;;) {
                row_id++;
                if (++slot >= 256) {
                    slot = 0;
                    if (_page != null) {
                        pm.mapPageWriteUnlock(_stmt, _page, _root._page[page_no]);
                        _page = null;
                    }
                    // find the next page in use
                    rowhandle = 0;
                    for (page_no = page_no + 1; page_no <= _root._last; page_no++) {
                        rowhandle = _root._page[page_no];
                        if (rowhandle != 0) {
                            if (_fast && (_root._dirty_count[page_no] <= 0)) {
                                rowhandle = 0;
                                continue;
                            }
                            break;
                        }
                    }
                    // With no later page, row_id becomes the first id past the map; it is stored
                    // in _row_id, so later next() and close() calls see the end.
                    row_id = MapRoot.rowId(page_no, 0);
                    if (rowhandle == 0) { // end of map
                        row_handle = 0;
                        break;
                    }
                    page_no = MapRoot.pageNo(row_id);
                    _page = pm.mapPageWriteLock(_stmt, rowhandle);
                }
                map_page = _page;
                if (_row != null) {
                    // can be null for exists
                    int info = map_page._info[slot];
                    _row._state = (byte) (info & 0xF); // state
                    _row._connection_id = (byte) ((info >> 4) & 0xF); // connection_id
                }
                rowhandle = row_handle = map_page._row_handle[slot];
                if (rowhandle == 0) {
                    // empty slot
                    continue;
                }
                // In fast mode only nonzero states are returned, so occupied clean rows are
                // skipped as well as empty slots; this reads _row, so fast mode needs an expanded
                // row.
                if (!_fast || _row._state != 0) {
                    have_next = true;
                    break;
                }
            }
            _row_id = row_id;
            _row_handle = row_handle;
        }
        else {
            // Already past the end: release any page still held and report no row.
            if (_page != null) {
                pm.mapPageWriteUnlock(_stmt, _page, _root._page[page_no]);
            }
        }
        _have_row = false; // we haven't gotten the first row yet
        return have_next;
    }

    int rowHandle() {
        return _row_handle;
    }

    /**
     * Rewrites the info byte of the row next() last returned, on the page this iterator holds. The
     * dirty count rises when the state goes from 0 to nonzero and falls when it goes from nonzero
     * to 0; for example, 2 to 3 leaves it unchanged.
     */
    void setRowState(int connectionId, int row_state) {

        int page_no, slot, row_id;
        int old_row_state;

        row_id = _row_id;
        page_no = MapRoot.pageNo(row_id);
        slot = MapRoot.slotNo(page_no, row_id);

        MapPage map_page = _page;
        // save old state
        old_row_state = map_page._info[slot] & 0x0F;
        map_page.setInfo(slot, row_state, connectionId);

        if (old_row_state == 0) {
            if (row_state != 0) {
                _root._dirty_count[page_no]++;
            }
        }
        else if (row_state == 0) {
            _root._dirty_count[page_no]--;
        }
    }

    /**
     * Same update for any row id. A row on the iterator's current page reuses the held lock, while
     * a row on another page is write-locked just around the change.
     */
    void setRowStateRowid(int row_id, int connectionId, int row_state) {
        int page_no, slot, last_page_no;
        int old_row_state;
        int row_handle;
        MapPage map_page;
        PermMemMgr pm;

        last_page_no = MapRoot.pageNo(_row_id);
        page_no = MapRoot.pageNo(row_id);
        if (page_no == last_page_no) {
            // the row is on the page currently locked by the iterator
            page_no = MapRoot.pageNo(row_id);
            slot = MapRoot.slotNo(page_no, row_id);
            map_page = _page;
            old_row_state = map_page._info[slot] & 0x0F;
            map_page.setInfo(slot, row_state, connectionId);

            if (old_row_state == 0) {
                if (row_state != 0) {
                    _root._dirty_count[page_no]++;
                }
            }
            else if (row_state == 0) {
                _root._dirty_count[page_no]--;
            }
        }
        else {
            pm = _stmt.persistentMemMgr();
            row_handle = _root._page[page_no];
            map_page = pm.mapPageWriteLock(_stmt, row_handle);
            slot = MapRoot.slotNo(page_no, row_id);
            old_row_state = map_page.getRowState(slot);
            map_page.setInfo(slot, row_state, connectionId);

            if (old_row_state == 0) {
                if (row_state != 0) {
                    _root._dirty_count[page_no]++;
                }
            }
            else if (row_state == 0) {
                _root._dirty_count[page_no]--;
            }
            pm.mapPageWriteUnlock(_stmt, map_page, row_handle);
        }
        return;
    }
}
