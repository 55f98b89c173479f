/*
 * Runs one database instance on top of a persistent memory manager. The constructors load storage
 * from Properties. initialize() builds the permanent and temporary tables and then either formats
 * new storage or recovers existing storage. close() marks storage with state 1, shuts it and
 * closes every connection. The class keeps singly linked lists of registered statements,
 * connections and pending blob handles, hands out connection numbers from a 14-bit mask, and keeps
 * last-download times as 64-bit values split into two 32-bit ints in a stored row held in GPD slot
 * 0.
 */
package welredex.ultralite.runtime;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public abstract class UlDatabase extends UlDatabaseSchema {

    /**
     * Callback for GPD slot 0, registered in initialize(). Operation 0 reports success with no
     * work, operation 1 lets the memory manager re-key the stored row, and any other operation
     * reports failure.
     */
    static GpdIterCallback _gpdLastDownloadCallback =
        new GpdIterCallback() {
            final boolean func(UlSqlStmt stmt, int gpd, int delOp, Object val) {
                if (delOp == 0) {
                    return true;
                }
                boolean doco = false;
                switch (delOp) {
                case 1:  
                    doco = stmt.persistentMemMgr().storedRowChangeKey(stmt, val, gpd); 
                break;
                default:
                    doco = false;
                }
                return doco;
            }
        };

    protected int _timestamp_increment = 1;
    protected byte _state;
    protected int _state_error;
    protected byte _connection;   // connection mask
    protected boolean _big_endian;
    protected PermMemMgr _pmemmgr;
    protected int _signature1;
    protected int _signature2;
    protected boolean _delay_remove;
    protected static boolean _default_delay_remove = false;
    /**
     * Bit i set means connection number i (0..13) is taken; see connectionNumberGet.
     */
    private short _connected;
    /**
     * Head of the pending blob handles pushed by hvBlobInserted and drained per statement by
     * hvBlobCompleteStatement.
     */
    private HvBlob _hv_blobs;

    public UlConnection _connections;
    /**
     * Head of the statement list linked through UlSqlStmt._next; new statements are pushed at the
     * front by stmtRegister.
     */
    private UlSqlStmt _stmts;
    public Table[] _table;
    protected Table[] _temp_table;

    public UlDatabase(String dbname, int sig1, int sig2) {
        synchronized(UlSqlStmt.getSynchLock()) {
        this._name=dbname;
        this._signature1=sig1;
        this._signature2=sig2;
        this._collation = CollationDefault.getCollation();
        this._obfuscates = _default_obfuscates;

        // Stored multi-byte values are read and written big-endian unless this is changed later.
        this._big_endian = true;
        this._delay_remove = _default_delay_remove;

        this._connection = 15; // no connection
        this._state_error = 0;
        }
    }
    /**
     * A null persist or filename simply leaves that key out of the Properties passed to
     * initPersistence.
     */
    public UlDatabase(String dbname, int sig1, int sig2, String persist, String filename) {
        this(dbname, sig1, sig2);
        Properties props = new Properties();
        if (persist != null) {
            props.put("persist", persist);
        }
        if (filename != null) {
            props.put("persistfile", filename);
        }
        initPersistence(props);
    }

    public UlDatabase(String dbname, int sig1, int sig2, Properties props) {
        this(dbname, sig1, sig2);
        initPersistence(props);
    }

    public abstract int instantiateTables();

    public Table instantiateTempTable(int table_id) {
        return null;
    }

    /**
     * The argument becomes the database name, not the persist file: persistence is "none" and no
     * file is given.
     */
    public UlDatabase(String filename) {
        this(filename, 0, 0, "none", null);
    }

    public void finalize() throws Throwable {
        synchronized(UlSqlStmt.getSynchLock()) {
            completed();
            super.finalize();
        }
    }

    /**
     * Does nothing unless the database is active.
     */
    public void completed() {
        if (!isActive()) {
            return;
        }
        // The body never advances _stmts itself, so the loop ends only if closing the head
        // statement removes it from the list.
        while (_stmts != null) {
            UlSqlStmt stmt = _stmts;
            stmt.closeStatement();
        }
        // A fresh statement carries any errors from close, because the registered ones have all
        // been closed by now.
        UlSqlStmt stmt = new UlSqlStmt();
        close(stmt, this);
    }

    public static void close(UlSqlStmt stmt, UlDatabase db) { 
        synchronized(UlSqlStmt.getSynchLock()) {
            if (db._pmemmgr != null) {
                // State 1 is written before storage closes; on the next open, initialize() skips
                // row recovery when it finds this state.
                db._pmemmgr.ulStorageSetState(stmt, (byte) 1); 
                db._pmemmgr.close(stmt, db); 
                db._pmemmgr = null;
            }
            // Same pattern as in completed(): each closeConnection call must unlink the head
            // connection for this loop to end.
            while (db._connections != null) {
                db._connections.closeConnection();
            }
            Support.DatabaseInfo.remove(db);
        }
    }

    public static void drop(UlSqlStmt stmt, UlDatabase db) {
        synchronized(UlSqlStmt.getSynchLock()) {
            // A database with no file has nothing to delete and reports no error.
            if (db._filename == null) {
                return;
            }
            // The file is not deleted while storage or any connection is still open.
            if (db._pmemmgr != null || db._connections != null) {
                stmt.setErrorWithoutConnection(-651); // db open
                return;
            }

            File f = new File(db._filename);
            if (!f.delete()) {
                stmt.setErrorWithoutConnection(-651);
                return;
            }
        }
    }

    public static void drop(UlSqlStmt stmt, String filename) {
        synchronized(UlSqlStmt.getSynchLock()) {
            File f = new File(filename);
            boolean exists = true;
            // A missing file is reported as -83. A failed delete, or an exception from
            // exists/delete such as a SecurityException, is reported as -651.
            try {
                exists = f.exists();
                if (!exists) {
                    stmt.setErrorWithoutConnection(-83);
                    return;
                }
                else if (!f.delete()) {
                    stmt.setErrorWithoutConnection(-651);
                    return;
                }
            } catch (Exception e) {
                stmt.setErrorWithoutConnection(-651); // db open
                return;
            }
        }
    }

    /**
     * Claims the lowest free number from 0 to 13. Example: with _connected = 0b0101, bit 1 is
     * clear, so the mask becomes 0b0111 and 1 is returned.
     */
    public byte connectionNumberGet() {
        short mask = 1;
        for (int i = 0; i <= 13; i++, mask <<= 1) {
            if ((mask & _connected) == 0) {
                _connected |= mask;
                return (byte)i;
            }
        }
        // 15 means no number is free and is the same value the constructor stores as "no
        // connection".
        return 15; 
    }

    public void connectionNumberRelease(byte conn) {
        // Values outside 0..13, such as 15 from a failed connectionNumberGet, are ignored.
        if (conn < 0 || conn > 13) {
            return;
        }
        _connected &= (short) ~(1 << conn);
    }

    /**
     * Walks every registered statement's result set and returns the first cursor whose _use array
     * holds this exact TableUse object, compared by identity; returns null if none does.
     */
    UlCursor cursorForTableUse(TableUse tu) {
        UlSqlStmt stmt = _stmts;

        for (; stmt != null; stmt = stmt._next) {
            UlCursor cursor = stmt._result_set;
            if (cursor == null || cursor._use == null) {
                continue;
            }
            for (TableUse t : cursor._use) {
                if (t == tu) {
                    return cursor;
                }
            }
        } 
        return null;
    }

    public static int getMaximumPrecision() {
        return 30;
    }

    public static int getMinimumScale() {
        return 4;
    }

    byte getStorageState() {
        return (_state);
    }

    public String getStoreName() {
        return (_filename);
    }

    /**
     * Falls back to the superclass's fixed constant when GPD slot 0 is unset (0) or the row cannot
     * be locked.
     */
    long getLastDownload(UlErrorCtl ctl, int master_id) {
        long date = super.getLastDownload(ctl, master_id);
        UlSqlStmt stmt = (UlSqlStmt) ctl;
        int gpd = _pmemmgr.getGPD(stmt, 0);
        if (gpd == 0) {
            return date;
        }
        StoredRow sRow = _pmemmgr.storedRowReadLock(stmt, gpd);
        if (sRow == null) {
            return date;
        }
        // Rebuilds the long from its high and low ints. The low int is masked so that a negative
        // half does not sign-extend; for example, high 1 and low -1 give 0x1FFFFFFFF.
        date = ((long)sRow.readInt(master_id * 8, _big_endian) << 32) + 
           (sRow.readInt(4 + master_id * 8, _big_endian) & 0xFFFFFFFFL);
        _pmemmgr.storedRowReadUnlock(stmt, sRow, gpd);
        return (date);
    }

    public void resetLastDownloadTime(UlSqlStmt stmt, int publicationBitMap) {
        synchronized(UlSqlStmt.getSynchLock()) {
            initLastDownloadTime(stmt, publicationBitMap);
        }
    }

    // gpd contents: array of dates
    void initLastDownloadTime(UlSqlStmt stmt, int publicationBitMap) { 
        // Layout: 8 bytes per entry, with entry 0 for "no publication" and entry i+1 for
        // publication i. Bitmap bit i selects entry i+1, and 0 selects only entry 0; the method
        // fills the selected entries with the same constant that the superclass getLastDownload
        // returns.
        long date = 4291612411145748480L;
        int masters = getPublicationCount();
        StoredRow sRow;
        int gpd = _pmemmgr.getGPD(stmt, 0);
        if (gpd == 0) {
            gpd = _pmemmgr.storedRowNew(stmt, (masters + 1) * 8); // one long per date + 1 (index starts with 1)
            // storedRowNew passes the new row back through stmt._object; with 3 publications it is
            // 32 bytes long.
            if (gpd == 0 || stmt._object == null) {
                return;
            }
            sRow = (StoredRow) stmt._object;
            // If the slot cannot be recorded, the new row is freed, because no GPD entry would
            // point to it.
            if (!_pmemmgr.setGPD(stmt, 0, gpd)) {
                _pmemmgr.storedRowFree(stmt, gpd);
                return;
            }
        }
        else {
            sRow = _pmemmgr.storedRowWriteLock(stmt, gpd);
            if (sRow == null) {
                return;
            }
        }
        if (publicationBitMap == 0) {
            // Setting all publications (no publications) 
            sRow.write(0, (int)(date >> 32), _big_endian);
            sRow.write(4, (int)date, _big_endian);
        }
        // With bitmap -1 every bit is set, so every publication entry is written.
        for (int i = 0; i < masters; i++) {
            if ((publicationBitMap & (1 << i)) != 0) {
                sRow.write((i + 1) * 8, (int)(date >> 32), _big_endian);
                sRow.write((i + 1) * 8 + 4, (int)date, _big_endian);
            }
        }
        _pmemmgr.storedRowWriteUnlock(stmt, sRow, gpd);
            if (stmt._asa_error < 0) {
            return;
        }
    }

    /**
     * Must run after persistence has loaded _pmemmgr. The whole build happens under the shared
     * statement lock.
     */
    public void initialize(int table_no, UlSqlStmt stmt) {
        synchronized(UlSqlStmt.getSynchLock()) {
            // instantiateTables fills _table and returns the widest column count, which sizes the
            // shared memory manager's rows.
            _table = new Table[table_no];
            int max_col_count = instantiateTables();
            Support._memmgr.setMaxColCount(max_col_count);

            int temp_table_cnt = _table.length;
            
            // Temporary table ids follow the permanent ones; probing stops at the first id for
            // which no table is returned.
            while (instantiateTempTable(temp_table_cnt) != null) {
                ++temp_table_cnt;
            }
            // Each temporary id is instantiated again to fill the array. Example: with 5 permanent
            // tables and ids 5 and 6 returning tables, the array holds 2 entries.
            _temp_table = new Table[temp_table_cnt - table_no];
            for (int i = table_no, j = 0; i < _temp_table.length + table_no; i++, j++) {
                Table t = instantiateTempTable(i);
                _temp_table[j] = t;
            }

            _pmemmgr.initializeSchema(stmt, this);
            temp_table_cnt = _temp_table.length;

            // State 0 means fresh storage. Any other state means existing storage is reopened and
            // may need recovery.
            if (_state == 0) {
                    _pmemmgr.tableStoreAllocate(stmt, table_no);
                    for (int i = 0; i < table_no; i++) {
                        _table[i].initializeNew(this, i, stmt); 
                    }
                    for (int i = 0; i < temp_table_cnt; i++) {
                        _temp_table[i].initializeNew(this, table_no + i, stmt);
                    }
                // The first call fills the "no publication" entry and the second fills every
                // publication entry.
                initLastDownloadTime(stmt, 0);
                initLastDownloadTime(stmt, -1);
                // GPD slot 3 starts at Integer.MAX_VALUE; this slot later gets the autoincrement
                // callback.
                if (_pmemmgr.setGPD(stmt, 3, Integer.MAX_VALUE)
                    && UlUser.isEnable()) {
                    UlUser.init(stmt);
                        if (stmt._asa_error < 0) {
                    }
                }
            }
            else {
                for (int i = 0; i < table_no; i++) {
                    _table[i].initializeOld(this, i, stmt); 
                }
                for (int i = 0; i < temp_table_cnt; i++) {
                    _temp_table[i].initializeOld(this, table_no + i, stmt);
                }
                if (stmt._asa_error >= 0) {
                    stmt.loadUploadUnknownFlag();
                    // State 4 recovers only the publications whose bitmap is stored in GPD slot 2,
                    // and marks the upload as unknown. State 1, left by close(), needs no
                    // recovery. Any other state recovers rows across all tables.
                    if (getStorageState() == 4) {
                        mapIteratePublication(stmt, 
                                            _pmemmgr.getGPD(stmt, 2), 
                                            UlSqlStmt._recover_rows, true, null);
                        stmt._connection._database._upload_unknown = true;
                        stmt.storeUploadUnknownFlag();
                    }
                    else if (getStorageState() != 1) {
                        mapIteratePublication(stmt, 0, UlSqlStmt._recover_rows, true, null);
                    }
                }
            }
        
            // Temporary tables are only needed during initialization; they have already received
            // their ids by now.
            _temp_table = null; 
            if (stmt._asa_error >= 0) {
                setStorageState(stmt, 2);
            }

            // Callbacks are registered even when initialization reported an error.
            _pmemmgr.registerGpdCallback(stmt, 0, _gpdLastDownloadCallback);
            stmt.persistentMemMgr().registerGpdCallback(stmt, 3, UlAutoinc._gpdDatabaseIdCallback); 
        }
    }

    /**
     * Preallocates an expanded row for every table so that mapIteratePublication reuses them
     * instead of allocating its own, then frees them all afterwards.
     */
    void mapIterate(UlSqlStmt stmt, MapRowProcessor iter_func, boolean write, Object data) {
        for (int i = 0; i < _table.length; i++) {
            Table t =  _table[i];
            t._expanded_row = t.allocExpandedRow(stmt);
        }
        if (stmt._fatal_error) {
            return;
        }
        mapIteratePublication(stmt, 0, iter_func, write, data);
        for (int i = 0; i < _table.length; i++) {
            Table t =  _table[i];
            t.freeExpandedRow(t._expanded_row);
        }
    }

    /**
     * Bitmap 0 visits every table; otherwise only tables whose _publications overlap the bitmap
     * are visited.
     */
    void mapIteratePublication(UlSqlStmt stmt, int pub_bitmap, 
                    MapRowProcessor iter_func, boolean write, Object data) {
        // Records whether a row allocated by this method still needs to be freed when a restart
        // happens.
        boolean free_row = true;
        int i;
        for (i = 0; i < _table.length; i++) {
            Table tbl =  _table[i];
            if (pub_bitmap == 0 || (tbl._publications & pub_bitmap) != 0) {
                if (tbl._expanded_row == null) {
                    tbl._expanded_row = tbl.allocExpandedRow(stmt);
                    if (stmt._fatal_error) {
                        return;
                    }
                    free_row = false;
                }
                Table t = iter_func.iterate(stmt, tbl, tbl._expanded_row, write, pub_bitmap, data);
                // A returned table restarts the scan at that table if it sits at or before the
                // current index. Example: at i = 3, returning _table[1] sets i = 0, and the loop
                // increment resumes at 1.
                if (t != null) {
                    for (int j=0; j <= i; j++) {
                        if (t == _table[j]) {
                            i = j - 1;
                        }
                    }
                    if (!free_row) {
                        tbl.freeExpandedRow(tbl._expanded_row);
                        free_row = true;
                    }
                } 
            }
        }
    }

    /**
     * True as soon as any predicate whose mask overlaps pub_mask evaluates true; false when no
     * predicate matches or the table has none.
     */
    boolean checkPredicate(UlSqlStmt stmt, int table_num, ExpandedRow row, int pub_mask) {
        Table tbl =  _table[table_num];
        int i;
        for (i = 0; i < tbl._pub_predicates.length; i++) {
            if ((tbl._pub_predicates[i]._pub_mask & pub_mask) != 0) {
                if (tbl._pub_predicates[i].evaluate(stmt, row)) {
                    return true;
                }
            }
        }
        return false;
   }

    /**
     * Counting pass that allocates and frees its own expanded row for each table, and restarts the
     * same way as mapIteratePublication.
     */
    void tableIterFuncCountSync(UlSqlStmt stmt, int pub_bitmap, 
                        MapRowProcessor iter_func, boolean write, Object c_sync) {
    /* this func is used with count_sync functions */
        Table tbl;
        IterDataCountSync cs = (IterDataCountSync) c_sync;
        int i;
              
        for (i = 0; i < _table.length; i++) {
            tbl =  _table[i];
            cs.table_no = i;
            // A threshold of 0 means no limit; otherwise the scan stops once the count reaches it.
            if (cs.threshold != 0) {
                if (cs.count >= cs.threshold) {
                    return;
                }
            }
            if (tbl._do_not_synch) {
                continue;
            }
            if (pub_bitmap == 0 || ((tbl._publications & pub_bitmap) != 0)) {

                // Predicates are checked only if the union of the masks that overlap the request
                // equals exactly the table's requested publications. Example: request 0b11, table
                // 0b11, predicate masks {0b01} gives a union of 0b01, so the check is turned off.
                if (pub_bitmap != 0) {
                    int pub_masks = 0;

                    for (int j = 0; j < tbl._pub_predicates.length; j++) {
                        if ((tbl._pub_predicates[j]._pub_mask & pub_bitmap) != 0) {
                            pub_masks |= tbl._pub_predicates[j]._pub_mask;
                        }
                    }
                    if (pub_masks == 0 || pub_masks != (pub_bitmap & tbl._publications)) {            
                        cs.check_predicates = false;
                    }
                }
                else {
                    cs.check_predicates = false;
                }
                ExpandedRow expanded_row = tbl.allocExpandedRow(stmt);
                Table t = iter_func.iterate(stmt, tbl, expanded_row, write, pub_bitmap, c_sync);
                tbl.freeExpandedRow(expanded_row);
                if (t != null) {
                    for (int j=0; j <= i; j++) {
                        if (t == _table[j]) {
                            i = j - 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns whichever of the two tables comes first in _table order. A null argument yields the
     * other one, and null is returned if neither is found.
     */
    Table minTable(Table t1, Table t2) {
        Table t = null;
        if  (t1 == null) {
            return t2;
        } else if (t2 == null) {
            return t1;
        } 
        int length = _table.length;
        for (int i = 0; i < length; i++) {
            t =  _table[i];
            if (t == t1 || t == t2) {
                return t;
            }
        } 
        return null;
    }

    boolean delay_remove() {
        return _delay_remove;
    }

    /**
     * Unlinks conn from the connection list and clears its _next. A connection that is not in the
     * list is left alone.
     */
    void removeConnection(UlConnection conn) {
        UlConnection p1 = null;
        UlConnection p2;
        for (p2 = _connections; p2 != null; p2 = p2._next) {
            if (p2 == conn) {
                UlConnection nxt = p2._next;
                if (p1 == null) {
                    _connections = nxt;
                }  
                else {
                    p1._next = nxt;
                }
                p2._next = null;
                return;
            }
            p1 = p2;
        }
    }

    public static void setDefaultObfuscation(boolean on_off) {
        _default_obfuscates = true;
    }

    /**
     * Uses connection 15, the "no connection" value.
     */
    public void setStorageState(UlSqlStmt stmt, int state) {
        setStorageState(stmt, state, 15);
    }

    /**
     * The cached state is updated first, then written to storage through the memory manager.
     */
    void setStorageState(UlSqlStmt stmt, int state, int conn) {
        _state = (byte) state;
        _connection = (byte)conn;
        _pmemmgr.ulStorageSetStateWithConnection(stmt, (byte)state, (byte) conn); 
    }

    /**
     * Does nothing if the dates row was never created. Uses the same entry layout as
     * initLastDownloadTime.
     */
    void setLastDownload(UlSqlStmt stmt, long date, int pub_bitmap) {
        int masters = getPublicationCount();
        int gpd = _pmemmgr.getGPD(stmt, 0);
        if (gpd == 0) {
            return;
        }
        StoredRow sRow = _pmemmgr.storedRowWriteLock(stmt, gpd);
        if (sRow == null) {
            return;
        }

        if (pub_bitmap == 0) {
            // Setting all publications (no publications) 
            sRow.write(0, (int)(date >> 32), _big_endian);
            sRow.write(4, (int)date, _big_endian);
        }
        // The bitmap shifts right one bit per entry. Example: 0b101 with 3 publications writes
        // entries 1 and 3.
        for (int i = 1; i <= masters && pub_bitmap != 0; i++, pub_bitmap = pub_bitmap >> 1) {
            if ((pub_bitmap & 1) != 0) {
                sRow.write(i * 8, (int)(date >> 32), _big_endian);
                sRow.write(i * 8 + 4, (int)date, _big_endian);
            }
        }
        _pmemmgr.storedRowWriteUnlock(stmt, sRow, gpd);
    }

    /**
     * Exactly one bit selects a 1-based publication entry, and 0 selects entry 0. Example: 0b100
     * gives entry 3. Several bits, such as 0b110, or an entry beyond the publication count return
     * 0.
     */
    public long getLastDownloadTimeLong(UlSqlStmt stmt, int pub_bitmap) {
        synchronized(UlSqlStmt.getSynchLock()) {
            long date = 0;
            int masters = getPublicationCount();
            int pub_num = 0;
            if (pub_bitmap != 0) {
                while (true) {
                    if ((pub_bitmap & 1) != 0) {
                        break;
                    }
                    pub_bitmap = pub_bitmap >> 1;
                    ++pub_num;
                }
                pub_bitmap = pub_bitmap >> 1;
                pub_num++;
                if (pub_bitmap != 0) {
                    return date;    // more than one bit
                }
            }
            if (pub_num > masters) {
                return date;    // requested publication does not exist
            }
            return getLastDownload(stmt, pub_num);
        }
    }

    public java.util.Date getLastDownloadTimeDate(UlSqlStmt stmt, int pub_bitmap) {
        Calendar c = getLastDownloadTimeCalendar(stmt, pub_bitmap);
        return c.getTime();
    }

    public Calendar getLastDownloadTimeCalendar(UlSqlStmt stmt, int pub_bitmap) {
        long ulDate = getLastDownloadTimeLong(stmt, pub_bitmap);
        // The long is split back into the same high and low ints that are stored in the dates row.
        UlDateTime d = new UlDateTime((int)(ulDate>>32), (int)ulDate);
        d.expand();
        return (d.dateTimeToJavaCalendar());
    }

    public void changeEncryptionKey(String new_key) {
        _pmemmgr.changeEncryptionKey(new_key, this);
    }

    /**
     * Pushes the statement at the front of the list under the shared lock.
     */
    void stmtRegister(UlSqlStmt stmt) {
        synchronized(UlSqlStmt.getSynchLock()) {
            stmt._next = _stmts;
            _stmts = stmt;
        }
    }

    /**
     * The statement must be in the list: the walk stops only when it finds the statement.
     */
    void stmtUnRegister(UlSqlStmt stmt) {
        UlSqlStmt prev = null;
        UlSqlStmt cur = _stmts;
        while (true) {
            UlSqlStmt nxt = cur._next;
            if (cur == stmt) {
                if (prev == null) {
                    _stmts = nxt;
                } else {
                    prev._next = nxt;
                }
                cur._next = null;
                return;
            }
            prev = cur;
            cur = nxt;
        } 
    }

    void stmtUnRegister(UlConnection conn) {
        UlSqlStmt cur = _stmts;
        while (cur != null) {
            // The successor is read first, because unregistering clears cur._next.
            UlSqlStmt nxt = cur._next;
            if (cur._connection == conn) {
                cur.cleanup();
                stmtUnRegister(cur);
            }
            cur = nxt;
        } 
    }

    /**
     * Example: (short)-1 becomes 65535.
     */
    public static final int unsignedShortToInt(short s) {
        return(s & 0xffff);
    }

    /**
     * Big-endian returns the upper 16 bits; otherwise it returns the low 16 bits with their bytes
     * swapped. Example: 0x11223344 gives 0x1122 or 0x4433.
     */
    public short readIntAsShort1(int n) {
        if (_big_endian) {
            return((short)((n >> (int)16) & 0xffff ));
        } else {
            return((short)( (int)(((n & 0xff)<<8)   | ((n >> 8) & 0xff) ) & 0xffff));
        }
    }

    /**
     * Big-endian returns the lower 16 bits; otherwise it returns the upper 16 bits with their
     * bytes swapped. Example: 0x11223344 gives 0x3344 or 0x2211.
     */
    public short readIntAsShort2(int n) {
        if (_big_endian) {
            return((short)( (int)((((n >> 8) & 0xff)<<8) | (n & 0xff)) & 0xffff));
        } else {
            return((short)( (int)((((n >> 16) & 0xff)<<8)   | ((n >> 24) & 0xff)) & 0xffff));
        }
    }

    /**
     * Counts the rows to upload for the given publications through the counting pass and stops
     * early once a non-zero threshold is reached.
     */
    public long countUploadRows(UlSqlStmt stmt, int publication, long threshold) {
        synchronized(UlSqlStmt.getSynchLock()) {
            IterDataCountSync cp = new IterDataCountSync(threshold, publication);
            tableIterFuncCountSync(stmt, publication, 
                        UlSqlStmt._count_upload_rows, true, cp);
            return (cp.count);
        }
    }

    /**
     * One pending blob handle, tied to the sync statement that inserted it.
     */
    private static class HvBlob {
        int _handle;
        UlSyncStmt _stmt;
        HvBlob _next;

        HvBlob(UlSyncStmt stmt, int handle) {
            _handle = handle;
            _stmt = stmt;
            _next = null;
        }
    }

    void hvBlobInserted(UlSyncStmt stmt, int blob_handle) {
        HvBlob l = new HvBlob(stmt, blob_handle);
        l._next = _hv_blobs;
        _hv_blobs = l;
    }

    /**
     * Removes every entry belonging to stmt. stmt must be a UlSqlStmt, because it is cast to one
     * to reach the memory manager.
     */
    void hvBlobCompleteStatement(UlSyncStmt stmt) {
        HvBlob prev = null;
        HvBlob next = null;
        for (HvBlob l = _hv_blobs; l != null; l = next) {
            next = l._next;
            if (stmt != l._stmt) {
                prev = l;
                continue;
            }
            if (prev == null) {
                _hv_blobs = l._next;
            } else {
                prev._next = l._next;
            }
            int handle = l._handle;
            if (handle != 0) {
                UlSqlStmt st = (UlSqlStmt) stmt;
                PermMemMgr pmem = st.persistentMemMgr();
                UlBlob.Chunk chunk = pmem.blobChunkWriteLock(st, handle);
                // One reference to the head chunk is dropped. The link to the next chunk is read
                // while the chunk is still locked.
                chunk._ref_count--;
                int next_handle2 = chunk._link_next;
                pmem.blobChunkWriteUnlock(st, chunk, handle);
                if (chunk._ref_count == 0) {
                    // Once the count reaches zero, the chain is freed by following _link_next
                    // until it is 0, reading each link before freeing its chunk.
                    while (true) {
                        pmem.blobChunkFree(st, handle);
                        if (next_handle2 == 0) {
                            break;
                        }
                        handle = next_handle2;
                        chunk = pmem.blobChunkReadLock(st, handle);
                        next_handle2 = chunk._link_next;
                        pmem.blobChunkReadUnlock(st, chunk, handle);
                    }
                }
            }
        }
    }

    /**
     * Unlinks the first entry with this handle without freeing any chunks, and reports whether one
     * was found.
     */
    boolean hvBlobRemove(int handle) {
        HvBlob prev = null;
        for (HvBlob l = _hv_blobs; l != null; prev = l, l = l._next) {
            if (handle == l._handle) {
                if (prev == null) {
                    _hv_blobs = l._next;
                } else {
                    prev._next = l._next;
                }
                return true;
            }
        }
        return false;
    }

    private void initPersistence(Properties props) {
        synchronized(UlSqlStmt.getSynchLock()) {
            // A one-element array serves as the error out-parameter of loadMemMgr.
            int[] err = new int[1]; // err[0] == 0 means ok
            err[0] = 0;
            _pmemmgr = Support._seg.loadMemMgr(props, this, err);
            // On error the state becomes -1 and the code is kept in _state_error. A null manager
            // without an error falls back to loadMemNot.
            if (err[0] != 0) {
                _state_error = err [0];
                _state = -1; // error state
            } else if (_pmemmgr == null) {
                _pmemmgr = Support._seg.loadMemNot(); 
                _pmemmgr.initialize(props, this); 
            }
        }
    }
}
