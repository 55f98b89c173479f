package welredex.ultralite.runtime;

/**
 * A table in the database
 */
public abstract class Table extends TableSchema {

    /**
     * List of all statements that access this table.  Each statement is
     * represented by an element in the list
     */
    protected TableUse _uses;
    /**
     * List of all indexes in the table that constitute foreign keys
     */
    protected UlIndexForeign _foreign_keys;
    /**
     * Owning database
     */

    protected UlDatabase _db;
    /**
     * Handle of the table definition
     */

    protected int _defn_handle;
    /**
     * Table number
     */
    protected int _tno;
    /**
     * handle to root of map for this table
     */
    protected int _handle_map;

    public static final int AUTOINC_COUNT = 0;
    public static final int AUTOINC_COUNT2 = 1;

    public static final int TPD_COUNT = 4;            // # of table per-database slots

    /**
     * Table per-database values, optionally stored in the database
     */
    private int[] _tpd_handle;

    /**
     * Number of columns in the table
     */
    protected int _max_how_many;

    /**
     * publication predicates for this table
     */
    public UlPubPredicate[] _pub_predicates;

    public long _gautoinc_multiplier;

    public ExpandedRow _expanded_row;


    /**
     * Insert a row into the table
     *
     * @param stmt owning statement
     * @param row
     * @param prefix_size
     */
    public abstract void insertEpilogue(UlSqlStmt stmt, int node_handle,
                                        ExpandedRow row,
                                        int prefix_size);


    /**
     * Update a row in the table
     */
    public abstract int updateEpilogue(TableUse use);

    /**
     * Constructor
     */
    public Table(UlDatabase db, String name, UlDomain[] dom) {
        // _nullable, _prime_key and _indexed start as null here; the column tests in TableSchema
        // index into them, so they must be assigned before any of those tests run.
        _db = db;
        _name = name;
        _domains = dom;
        _uses = null;
        _handle_map = 0;
        _foreign_keys = null;
        _nullable = _prime_key = _indexed = null;
        _max_how_many = dom.length;
        // One slot for each table per-database value; getTPD and setTPD accept indexes 0 to
        // TPD_COUNT - 1 only.
        _tpd_handle = new int[Table.TPD_COUNT];
    }

    /**
     * Allocate an expanded row
     */
    public ExpandedRow allocExpandedRow(UlSqlStmt stmt) {
        // Returns null when the allocation itself throws, and a partly set up row when initialize
        // throws; either way the statement carries error -309 and fatal error -78, so callers must
        // check it.
        ExpandedRow row = null;
        try {
            row = Support._memmgr.allocExpandedRow();
            row._table = this;
            row._column.initialize(_domains);
        } catch (VirtualMachineError e) {
            stmt.setError(-309);
            stmt.setFatalError(-78);
        }
        return row;
    }

    /**
     * Delete a row from the table
     */
    void deleteRow(UlSqlStmt stmt, int node_handle, ExpandedRow row) {
        // Index entries are removed first and the map entry second, using the same node handle for
        // both.
        deleteRowFromIndexes(stmt, node_handle, row);
        deleteRowFromMap(stmt, node_handle);
    }

    /**
     * Delete all index entries for a row
     */
    void deleteRowFromIndexes(UlSqlStmt stmt,
                              int node_handle,
                              ExpandedRow row) {
        int i;
        int n = _index.length;
        for (i = 0; i < n; i++)
            _index[i].delete(stmt, node_handle, row);
    }

    /**
     * Delete map entry of a row
     * @param stmt owning statement
     * @param node_handle map entry of the deleted row
     */
    void deleteRowFromMap(UlSqlStmt stmt, int node_handle) {
        deleteRowFromMap(stmt, node_handle, true);
    }

    /**
     * The map root is write-locked for the whole page delete and unlocked with the same handle it
     * was locked with.
     */
    void deleteRowFromMap(UlSqlStmt stmt, int node_handle, boolean synchronize_version) {
        PermMemMgr pmem = stmt.persistentMemMgr();
        int handle_map_root = _handle_map;
        MapRoot root = pmem.mapRootWriteLock(stmt, handle_map_root);
        root.deleteRowFromPage(stmt, this, node_handle, synchronize_version);
        pmem.mapRootWriteUnlock(stmt, root, handle_map_root);
    }

    /**
     * Free a table
     * @param stmt owning statement
     */
    void free(UlSqlStmt stmt) {
        int i;
        // Index teardown stops at the first error, but the map below is still freed.
        for (i = 0; i < _index.length; i++) {
            _index[i].fini(stmt);
            if (stmt._asa_error < 0) break;
        }
        int map_handle = _handle_map;
        Table table = this;
        {
            PermMemMgr pmem = stmt.persistentMemMgr();
            MapRoot root = pmem.mapRootWriteLock(stmt, map_handle);
            int page_node;
            // _last is inclusive, and empty page slots (0) are skipped.
            for (i = 0; i <= root._last; i++) {
                page_node = root._page[i];
                if (page_node == 0) continue;
                {
                    PermMemMgr pmem1 = stmt.persistentMemMgr();
                    MapPage page = pmem1.mapPageWriteLock(stmt, page_node);
                    int j;
                    // each map page holds 256 row entries
                    for (j = 0; j < 256; j++) {
                        // Only non-empty entries are deleted; each page is unlocked before it is
                        // freed, and its root slot is cleared so the root never points at a freed
                        // page.
                        if (page._row_handle[j] != 0) page.deleteRow(j, stmt, table);
                    }
                    pmem1.mapPageWriteUnlock(stmt, page, page_node);
                    pmem1.freeMapPage(stmt, page_node);
                    root._page[i] = 0;
                }
            }
            // The root is unlocked before it is freed, and _handle_map is zeroed so no later call
            // reuses the freed handle.
            pmem.mapRootWriteUnlock(stmt, root, map_handle);
            pmem.freeMapRoot(stmt, table, map_handle);
            table._handle_map = 0;
        }
    }

    /**
     * Free an expanded row
     */
    public void freeExpandedRow(ExpandedRow row) {
        Support._memmgr.freeExpandedRow(row);
    }


    /**
     * Insert an index entry for a row
     * @param stmt owning statement
     * @param handle_map_entry
     * @param prefix_size
     * @param row the inserted row
     */
    void indexRow(UlSqlStmt stmt,
                  int handle_map_entry,
                  int prefix_size,
                  ExpandedRow row) {
        int i;
        int n = _index.length;
        // If insertion into index i fails, only indexes 0 to i-1 are undone, in reverse order;
        // index i is not touched. The error stays set, so callers such as TableTemp.insertEpilogue
        // can see it.
        for (i = 0; i < n; i++) {
            _index[i].insert(stmt, row, handle_map_entry);
            if (stmt._asa_error < 0) {
                stmt.errorRecoveryStart();
                while (i > 0) {
                    i--;
                    _index[i].delete(stmt, handle_map_entry, row);
                    stmt.errorRecoveryReset();
                }
                stmt.errorRecoveryEnd();
                break;
            }
        }
    }

    /**
     * Initialize a table (either new or old)
     */
    public void initializeAny(UlSqlStmt stmt) {
        // The prefix size must be computed before adjustMaxStoredRowSize, which adds it to the row
        // size.
        computeStoredPrefixSize();
        adjustMaxStoredRowSize(stmt._connection._database);
    }

    /**
     * Initialize a new table
     * @param db owning database
     * @param index
     * @param stmt owning statement
     */
    void initializeNew(UlDatabase db, int index, UlSqlStmt stmt) {
        _tno = index;
        Table table = this;
        PermMemMgr pmem = stmt.persistentMemMgr();
        int map_handle = MapRoot.create(stmt, table);
        _handle_map = map_handle;
        for (int i = 0; i < _index.length; i++)
            _index[i].initializeIndexNew(stmt, stmt._connection._database);
        initializeAny(stmt);
    }

    /**
     * Initialize existing table
     *
     * @param db owning database
     * @param index
     * @param stmt owning statement
     */
    void initializeOld(UlDatabase db, int index, UlSqlStmt stmt) {
        // If the indexes were not saved with the database, they are rebuilt empty and refilled by
        // walking every stored row.
        _tno = index;
        PermMemMgr pmem = db._pmemmgr;
        _handle_map = pmem.tableStoreRead(stmt, this);
        if (pmem.getMemMgrIndex().indexSaved()) {
            for (int i = 0; i < _index.length; i++)
                _index[i].initialize(db);
        } else {
            for (int i = 0; i < _index.length; i++)
                _index[i].initializeIndexNew(stmt, stmt._connection._database);
            // Computed here so it is set before any stored row is read back during the rebuild.
            computeStoredPrefixSize();
            ExpandedRow row = allocExpandedRow(stmt);
            _index_rows.iterate(stmt, this, row, false, null);
            freeExpandedRow(row);
        }
        initializeAny(stmt);
    }

    /** Row processor putting a stored row back into the indexes. */
    private static MapRowProcessor _index_rows = new MapRowProcessor() {
        // Rows that fetchRow rejects are skipped; true is returned for every row.
        final boolean process(MapIterator ai) {
            if (ai.fetchRow())
                ai._table.indexRow(ai._stmt, ai._row_id, 0, ai._row);
            return true;
        }
    };

    /**
     * Insert row into map, return handle to map entry
     */
    int insertIntoMap(int row_handle, UlSqlStmt stmt) {
        return MapRoot.insert(_handle_map, row_handle, stmt);
    }

    /**
     * Check to see if a row can be deleted
     * @param stmt owning statement
     * @param row_id
     * @return true if row can be deleted
     */
    boolean rowCanBeDeleted(UlSqlStmt stmt, int row_id) {
        // Returns false if any statement's use of the table is positioned on row_id. Each such
        // use's result set, if it has one, gets flags 0x10 and 0x02.
        TableUse tu;
        boolean no_updates = true;

        tu = _uses;
        while (tu != null) {
            if (tu._rowid == row_id) {
                // 0x10 marks the cursor modified, 0x02 asks it to check for deletes
                byte new_flags = 16;
                no_updates = false;
                if (tu._stmt._result_set != null) {
                    new_flags |= 2;

                    tu._stmt._result_set._flags |= new_flags;
                }
            }
            tu = tu._next;
        }
        return no_updates;
    }

    /**
     * Check to see if a node handle (row) is referenced
     * @param stmt owning statement
     * @param row
     * @param iter
     * @param row_id
     * @return true if row is referenced
     */
    boolean rowIsReferenced(UlSqlStmt stmt, ExpandedRow row, RowIterator iter, int row_id) {
        // The call comes before || so that every foreign key is still checked after one has
        // reported a reference.
        boolean is_referenced = false;
        UlIndexForeign fx;

        fx = _foreign_keys;
        while (fx != null) {
            is_referenced = fx.rowIsReferenced(stmt, row, iter, row_id) || is_referenced;
            fx = fx._next;
        }
        return is_referenced;
    }

    /**
     * Check to see if a node handle (row) has references
     * @param stmt owning statement
     * @param row row to check
	 * @param row_id
     * @return true if row has references
     */
    boolean rowHasReferences(UlSqlStmt stmt, ExpandedRow row, int row_id) {
        // Starts true, so a table with no indexes, or with no foreign key indexes that get
        // checked, reports true. It becomes false at the first checked foreign key index that
        // reports no reference.
        boolean has_references = true;
        UlIndex ix;
        UlIndexForeign fx;
        int cnt = _index.length;

        for (int i = 0; i < cnt; i++) {
            ix = _index[i];
            // 0x04: foreign key index, 0x10: index with changes
            if (0 != (ix._flags & 4)) {
                // For an odd row_id, a foreign key index is checked only if it carries flag 0x10.
                if ((row_id & 1) == 0 ||
                        0 != (ix._flags & 0x10)) {
                    fx = (UlIndexForeign) ix;
                    if (!fx.rowIsReferencing(stmt, row, row_id)) {
                        has_references = false;
                        break;
                    }
                }
            }
        }
        return has_references;
    }

    /**
     * Retrieve a row
     * @param stmt owning statement
     * @param node_handle
     * @param row
     * @param how_many_columns
     * @return row handle
     */
    int rowRetrieve(UlSqlStmt stmt, int node_handle, ExpandedRow row, int how_many_columns) {
        // node_handle is 1-based, and 0 means no row. For example, node_handle 300 gives entry
        // 299, which is page 1, slot 43.
        int map_handle = _handle_map;
        int row_handle = 0;

        if (node_handle != 0) {
            PermMemMgr pmem = stmt.persistentMemMgr();
            MapRoot root = pmem.mapRootReadLock(stmt, map_handle);
            // each map page holds 256 row entries
            int page_map_index = (node_handle - 1);
            int page_index = page_map_index / 256;
            int row_index = page_map_index - page_index * 256;

            int page_node;
            if ((page_node = root._page[page_index]) != 0) {
                MapPage page;
                byte info;

                {
                    int cpy = root._dirty_count[page_index];
                    // A dirty count of -1 skips the page read: state becomes 0, connection id 15,
                    // and row_handle stays 0, so no row data is fetched.
                    if (-1 == cpy) {
                        row._state = 0;
                        row._connection_id = 15;
                    } else {
                        {
                            page = pmem.mapPageReadLock(stmt, page_node);
                            info = page._info[row_index];
                            if (row != null) {
                                // Each info byte holds the row state in its low four bits and the
                                // connection id in its high four bits.
                                row._state = (byte) (info & 0xf);
                                row._connection_id = (byte) ((info >> 4) & 0xf);
                            }
                            row_handle = page._row_handle[row_index];
                            pmem.mapPageReadUnlock(stmt, page, page_node);
                        }
                    }
                }
            }
            // The map root lock is released before the stored row is read, and the row data is
            // read only when a non-zero row handle was found.
            pmem.mapRootReadUnlock(stmt, root, map_handle);
        }
        if (row != null && row_handle != 0) {
            PermMemMgr pmem = stmt.persistentMemMgr();
            {
                StoredRow rec = pmem.storedRowReadLock(stmt, row_handle);
                row.retrieve(rec, how_many_columns, stmt);
                pmem.storedRowReadUnlock(stmt, rec, row_handle);
            }
        }
        return row_handle;
    }

    /**
     * Retrieve a row
     * @param stmt owning statement
     * @param node_handle
     * @param row
     * @return row handle
     */
    int rowRetrieve(UlSqlStmt stmt, int node_handle, ExpandedRow row) {
        return rowRetrieve(stmt, node_handle, row, _domains.length);
    }

    /**
     * retrieve node handle
     * @param stmt owning statement
     * @param node_handle
     * @param row
     * @return row_handle
     */
    int rowRetrieveHandleDirty(UlSqlStmt stmt, int node_handle, ExpandedRow row) {
        // Same lookup as rowRetrieve without reading row data, except that a dirty count of 0,
        // rather than -1, is what skips the page read.
        if (node_handle == 0) return 0;
        int map_handle = _handle_map;
        int row_handle = 0;

        if (node_handle != 0) {
            PermMemMgr pmem = stmt.persistentMemMgr();

            {
                MapRoot root = pmem.mapRootReadLock(stmt, map_handle);
                int page_map_index = (node_handle - 1);
                int page_index = page_map_index / 256;
                int row_index = page_map_index - page_index * 256;
                int page_node;
                if ((page_node = root._page[page_index]) != 0) {
                    MapPage page;
                    byte info;
                    {
                        int cpy = root._dirty_count[page_index];
                        if (0 == cpy) {
                            row._state = 0;
                            row._connection_id = 15;
                        } else {
                            {
                                page = pmem.mapPageReadLock(stmt, page_node);
                                info = page._info[row_index];
                                if (row != null) {
                                    row._state = (byte) (info & 0xf);
                                    row._connection_id = (byte) ((info >> 4) & 0xf);
                                }
                                row_handle = page._row_handle[row_index];
                                pmem.mapPageReadUnlock(stmt, page, page_node);
                            }
                        }
                    }
                }
                pmem.mapRootReadUnlock(stmt, root, map_handle);
            }
        }
        return row_handle;
    }

    /**
     * Retrieve a node handle
     * @param stmt owning statement
     * @param node_handle
     * @param row
     * @return row handle
     */
    int rowRetrieveHandle(UlSqlStmt stmt, int node_handle, ExpandedRow row) {
        // Same lookup as rowRetrieve without reading row data. node_handle is reused as the page
        // index, so the slot is computed from the saved map_node_handle.
        if (node_handle == 0) return 0;
        int map_node_handle = node_handle;
        int map_handle = _handle_map;
        int row_handle = 0;

        if (node_handle != 0) {
            PermMemMgr pmem = stmt.persistentMemMgr();

            {
                MapRoot root = pmem.mapRootReadLock(stmt, map_handle);
                node_handle = (node_handle - 1);
                node_handle /= 256;
                int row_index = (map_node_handle - 1) - node_handle * 256;
                int page_node;
                if ((page_node = root._page[node_handle]) != 0) {
                    MapPage page;
                    byte info;
                    {
                        int cpy = root._dirty_count[node_handle];
                        if (-1 == cpy) {
                            row._state = 0;
                            row._connection_id = 15;
                        } else {
                            {
                                page = pmem.mapPageReadLock(stmt, page_node);
                                info = page._info[row_index];
                                if (row != null) {
                                    row._state = (byte) (info & 0xf);
                                    row._connection_id = (byte) ((info >> 4) & 0xf);
                                }
                                row_handle = page._row_handle[row_index];
                                pmem.mapPageReadUnlock(stmt, page, page_node);
                            }
                        }
                    }
                }
                pmem.mapRootReadUnlock(stmt, root, map_handle);
            }
        }
        return row_handle;
    }

    /**
     * set row modified
     * @param stmt owning statement
     * @param node_handle
     */
    void setModified(UlSqlStmt stmt, int node_handle) {
        // Marks every cursor that uses the table, whichever row changed.
        TableUse tu = _uses;
        while (tu != null) {
            UlCursor cursor = tu._stmt._result_set;
            if (cursor != null)
                cursor._flags |= 0x10;
            tu = tu._next;
        }
    }

    /**
     * Set row state
     * @param stmt owning statement
     * @param node_handle
     * @param state
     * @param connection_id
     */
    void setRowState(UlSqlStmt stmt, int node_handle, int state, int connection_id) {
        PermMemMgr pmem = stmt.persistentMemMgr();
        MapRoot root = pmem.mapRootWriteLock(stmt, _handle_map);
        root.setRowState(stmt, node_handle, state, connection_id);
        pmem.mapRootWriteUnlock(stmt, root, _handle_map);
    }

    /**
     * store the row
     * @param rec
     * @param row
     * @param stmt owning statement
     * @return the row stored
     */
    public int store(StoredRow rec, ExpandedRow row, UlSqlStmt stmt) {
        return row.store(rec, stmt);
    }

    /**
     * truncate the table
     * @param stmt owning statement
	 * @param synchronize_version
     */
    abstract void truncate(UlSqlStmt stmt, int synchronize_version);

    /**
     * truncate a normal table
     * @param stmt owning statement
	 * @param table_version
     */
    void truncateTable(UlSqlStmt stmt, int table_version) {
        // All rows, pages and the old map root are released first; then a new empty map root and
        // fresh indexes are created.
        free(stmt);
        Table table = this;
        PermMemMgr pmem = stmt.persistentMemMgr();
        int map_handle = MapRoot.create(stmt, table);
        _handle_map = map_handle;
        for (int i = 0; i < _index.length; i++)
            _index[i].initializeIndexNew(stmt, stmt._connection._database);
    }

    /**
     * Add a statement's use of this table
     * @param tu
     */
    void useAdd(TableUse tu) {
        // Uses are reference counted. Adding the same TableUse again only raises its count, so the
        // list never holds it twice, and new uses go at the head.
        boolean added = false;
        TableUse use_iter = _uses;

        while (use_iter != null) {
            if (use_iter == tu) {
                use_iter._ref_count++;
                added = true;
                break;
            }
            use_iter = use_iter._next;
        }
        if (added) return;
        tu._next = _uses;
        tu._ref_count = 1;
        _uses = tu;
    }

    /**
     * Remove a statement's use of this table
     * @param tu
     */
    void useRemove(TableUse tu) {
        // The use is unlinked only when its count drops to 0. A TableUse that is not in the list
        // is ignored.
        TableUse use_iter = _uses;
        TableUse prev = null;

        while (use_iter != null) {
            TableUse next = use_iter._next;

            if (tu == use_iter) {
                if (0 == --tu._ref_count) {
                    if (prev == null) _uses = next;
                    else prev._next = next;
                }
                break;
            }
            prev = use_iter;
            use_iter = next;
        }
    }

    /**
     * Return a table per-database value
     * @param i
     * @return _tpd_handle[i]
     */
    int getTPD(int i) {
        return _tpd_handle[i];
    }

    /**
     * Set and store a table per-database value
     * @param stmt owning statement
     * @param i
     * @param value
     * @return true if successful
     */
    boolean setTPD(UlSqlStmt stmt, int i, int value) {
        return setTPD(stmt, i, value, true);
    }

    /**
     * Set and store a table per-database value
     * @param stmt owning statement
     * @param i
     * @param value
     * @param save_in_db
     * @return true if successful
     */
    boolean setTPD(UlSqlStmt stmt, int i,
                   int value,
                   boolean save_in_db) {
        // The in-memory value is set even when storing it fails; the return value reports only the
        // store.
        boolean saved = true;
        _tpd_handle[i] = value;
        if (save_in_db)
            saved = stmt.persistentMemMgr().setTPD(stmt, this, i, value);
        return saved;
    }
}
