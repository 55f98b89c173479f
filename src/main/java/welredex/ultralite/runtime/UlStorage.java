/*
 * Keeps the database's persistent objects as typed blocks in the page store inherited from PsBlk,
 * each reached by an int handle. initialize opens the file and loads the state byte, connection
 * number and GPD list handle from the store root, or creates a new store. tableStoreAllocate
 * builds a new store root and GPD list, and a table's definition block is created when its map
 * root handle is first written. Every access goes through the private alloc, lock, unlock and free
 * helpers, which borrow a block descriptor from the shared memory manager for one call; block
 * failures reach the statement mostly as -309.
 */
package welredex.ultralite.runtime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Properties;

/**
 * The default persistent store (persist "file", and "none" in memory).
 *
 * Every object lives in a block of the page store; a handle is the block
 * address and 0 means none.  The store root holds the database state, the
 * GPD list and one table definition per table, and each definition holds
 * the map root, the table per-database values and the index roots.
 */
public class UlStorage extends PsBlk implements PermMemMgr, MemMgrIndex
{
	/**
	 * Byte sizes passed to alloc for the fixed-size block kinds; the GPD list takes four bytes per
	 * entry.
	 */
	private static final int MAP_ROOT_SIZE = 1540;
	private static final int MAP_PAGE_SIZE = 1284;
	private static final int INDEX_ROOT_SIZE = 1060;
	private static final int INDEX_PAGE_SIZE = 1028;
	private static final int GPD_LIST_SIZE = 4 * GpdList.COUNT;

	private PsInit _init;
	private boolean _open;
	/**
	 * Stays 0 until a store root is read or allocated, and getGPD and setGPD return 0 or false
	 * while it is 0.
	 */
	private int _gpd_list_handle;
	/**
	 * Copies of the state and connection bytes kept in the store root; 15 is also the connection
	 * written by ulStorageSetState.
	 */
	private byte _state;
	private byte _conn = 15;

	/** GPD callbacks live here: GpdList drops its own on every reload. */
	private GpdIterCallback[] _gpd_callbacks = new GpdIterCallback[GpdList.ASSIGNED_COUNT];

	public UlStorage() {
	}

	//==========================================================================
	//## Setup
	//==========================================================================

	public int initialize(Properties props, UlDatabase db) {
		_db = db;
		_init = new PsInit(props);
		_init._db = db;

		// An explicit database file name wins; otherwise a local store with no configured name
		// uses the part of db._name after its last dot plus ".udb" ("demo.DemoDb" gives
		// "DemoDb.udb") and writes it back to db._filename.
		if (db._filename != null) {
			_init._filename = db._filename;
		} else if (_init._localfile) {
			if (_init._filename == null) {
				String name = db._name;
				_init._filename = name.substring(name.lastIndexOf('.') + 1) + ".udb";
			}
			db._filename = _init._filename;
		}

		File file = _init._localfile ? new File(_init._filename) : null;
		// The length is taken before any open attempt, -1 for a missing or non-local file, and
		// decides below whether creating a new store is allowed.
		long length = (file != null && file.exists()) ? file.length() : -1;

		// psBlkOpen reports a wrong key through setError, which needs no connection here
		UlSqlStmt stmt = new UlSqlStmt() {
			// The code lands in the statement's own error field, which is read after a failed
			// open.
			public boolean setError(int asa_error) {
				return setErrorWithoutConnection(asa_error);
			}
		};

		try {
			// A runtime exception while opening or reading the root closes whatever was opened and
			// returns -84.
			if (psBlkOpen(_init, stmt)) {
				_open = true;
				return readState(db);
			}
		} catch (RuntimeException e) {
			return failed(-84);
		}
		// An error that the open reported, such as a wrong key, is returned unchanged.
		if (stmt._asa_error < 0) {
			return stmt._asa_error;
		}

		// Never overwrite an existing store that failed to open
		if (length >= 512 || (length > 0 && _init._no_clobber)) {
			// An existing file of 512 bytes or more, or any non-empty file when no-clobber is set,
			// is never recreated; a 100-byte file without no-clobber falls through and is
			// overwritten. When a key was given and the file's validator bytes match the unkeyed
			// pattern, the result is -840 instead of -84.
			return (_init._key != null && isPlainStore(file)) ? -840 : -84;
		}

		try {
			// A new store gets state 0 and connection 15 in both the database and this object,
			// then a first checkpoint; a failure closes the store and returns -82.
			if (!psBlkCreate(_init)) {
				return -82;
			}
			_open = true;
			db._state = 0;
			db._connection = 15;
			_state = 0;
			if (!psBlkCheckpoint(false, false)) {
				return failed(-82);
			}
		} catch (RuntimeException e) {
			return failed(-82);
		}
		return 0;
	}

	/**
	 * Closing on failure leaves _open false, so every later helper refuses to touch the store.
	 */
	private int failed(int code) {
		if (_open) {
			psBlkClose();
			_open = false;
		}
		return code;
	}

	/** Load the database state from the store root of an opened store. */
	private int readState(UlDatabase db) {
		int root = psBlkGetRootHandle();

		if (root == 0) {
			// created but never given tables
			db._state = 0;
			db._connection = 15;
			_state = 0;
			return 0;
		}

		// Values are copied out before readUnlock, and each readLock must be paired with
		// readUnlock.
		UlDbStoreRoot sr = (UlDbStoreRoot)readLock(root, PS_BT_STORE_ROOT);
		if (sr == null) {
			return failed(-84);
		}
		db._state = sr._state;
		db._connection = sr._conn;
		_state = sr._state;
		_conn = sr._conn;
		_gpd_list_handle = sr._gpd_list_handle;
		readUnlock(root, PS_BT_STORE_ROOT);
		return 0;
	}

	/** True if the file holds a store written without a key. */
	private boolean isPlainStore(File file) {
		byte[] plain = {
			0x00,0x11,0x22,0x33,0x44,0x55,0x66,0x77,
			(byte)0x88,(byte)0x99,(byte)0xAA,(byte)0xBB,
			(byte)0xCC,(byte)0xDD,(byte)0xEE,(byte)0xFF
		};
		byte[] validator = new byte[16];

		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			// Compares the 16 bytes at offset 96; any read error, including a file shorter than
			// 112 bytes, counts as not plain.
			f.seek(96);
			f.readFully(validator);
		} catch (IOException e) {
			return false;
		}
		return Arrays.equals(plain, validator);
	}

	/**
	 * Checks the slot count only on a store with a root and a nonzero state: fewer slots than
	 * persistent tables is a schema mismatch (-84), and fewer than persistent plus temporary
	 * tables grows the root, so 5 slots for 5 tables and 2 temporary ones become 7.
	 */
	public boolean initializeSchema(UlSqlStmt stmt, UlDatabase db) {
		int needed = db._table.length + tempCount(db);
		int root = psBlkGetRootHandle();
		boolean ok = true;

		if (db._state != 0 && root != 0) {
			UlDbStoreRoot sr = (UlDbStoreRoot)readLock(root, PS_BT_STORE_ROOT);
			if (sr == null) {
				error(stmt, -309);
				return false;
			}
			int count = sr._table_count;
			readUnlock(root, PS_BT_STORE_ROOT);

			if (count < db._table.length) {
				// the schema does not match the store
				error(stmt, -84);
				ok = false;
			} else if (count < needed) {
				ok = growStoreRoot(stmt, needed);
			}
		}

		// The row lock requirement is set even when the check failed, with at least 8 bytes.
		psBlkSetLockRequirements(PS_BT_ROW, Math.max(db._max_stored_row_size, 8), (short)3);
		return ok;
	}

	private static int tempCount(UlDatabase db) {
		return db._temp_table == null ? 0 : db._temp_table.length;
	}

	/** Replace the store root by a larger one (there is a single store root buffer). */
	private boolean growStoreRoot(UlSqlStmt stmt, int count) {
		int old = psBlkGetRootHandle();
		int[] root = {0};

		UlDbStoreRoot or = (UlDbStoreRoot)readLock(old, PS_BT_STORE_ROOT);
		if (or == null) {
			error(stmt, -309);
			return false;
		}
		byte state = or._state;
		byte conn = or._conn;
		int gpd = or._gpd_list_handle;
		// The handles are copied because the old root is unlocked before the new one is written.
		int[] defn = Arrays.copyOf(or._table_defn_handle, or._table_count);
		readUnlock(old, PS_BT_STORE_ROOT);

		// If this allocation fails, the old root stays in place and in use.
		UlDbStoreRoot sr = (UlDbStoreRoot)alloc(UlDbStoreRoot.storeRootLength(count), PS_BT_STORE_ROOT, root);
		if (sr == null) {
			error(stmt, -309);
			return false;
		}
		sr._state = state;
		sr._conn = conn;
		sr._reserved_1 = 0;
		sr._gpd_list_handle = gpd;
		sr._table_count = count;
		// New slots start at 0, so tables beyond the old count get their definitions on their
		// first write.
		Arrays.fill(sr._table_defn_handle, 0);
		System.arraycopy(defn, 0, sr._table_defn_handle, 0, defn.length);
		writeUnlock(root[0], PS_BT_STORE_ROOT, sr);

		// The old root is freed only after the new one is written, and then becomes unreachable
		// once the root handle is switched.
		free(old, PS_BT_STORE_ROOT);
		psBlkSetRootHandle(root[0]);
		return true;
	}

	/**
	 * Rebuilds the root from scratch: any existing root and GPD list are freed first, then a
	 * zeroed GPD list and a root with one empty definition slot per persistent and temporary table
	 * are allocated and checkpointed. If the root allocation fails, the new GPD list is freed
	 * again.
	 */
	public void tableStoreAllocate(UlSqlStmt stmt, int table_count) {
		int count = table_count + tempCount(_db);
		int old = psBlkGetRootHandle();
		int[] gpd = {0};
		int[] root = {0};

		if (old != 0) {
			// a store whose tables were never completed
			if (_gpd_list_handle != 0) {
				free(_gpd_list_handle, PS_BT_GPD_LIST);
			}
			free(old, PS_BT_STORE_ROOT);
			psBlkSetRootHandle(0);
			_gpd_list_handle = 0;
		}

		GpdList list = (GpdList)alloc(GPD_LIST_SIZE, PS_BT_GPD_LIST, gpd);
		if (list == null) {
			error(stmt, -309);
			return;
		}
		Arrays.fill(list._data, 0);
		writeUnlock(gpd[0], PS_BT_GPD_LIST, list);

		UlDbStoreRoot sr = (UlDbStoreRoot)alloc(UlDbStoreRoot.storeRootLength(count), PS_BT_STORE_ROOT, root);
		if (sr == null) {
			free(gpd[0], PS_BT_GPD_LIST);
			error(stmt, -309);
			return;
		}
		// The new root inherits the current state and connection bytes.
		sr._state = _state;
		sr._conn = _conn;
		sr._reserved_1 = 0;
		sr._gpd_list_handle = gpd[0];
		sr._table_count = count;
		Arrays.fill(sr._table_defn_handle, 0);
		writeUnlock(root[0], PS_BT_STORE_ROOT, sr);

		psBlkSetRootHandle(root[0]);
		_gpd_list_handle = gpd[0];
		ulStorageCheckpoint(stmt, false);
	}

	public MemMgrIndex getMemMgrIndex() {
		return this;
	}

	public boolean isDefragmentable() {
		return true;
	}

	public boolean indexSaved() {
		return true;
	}

	public void complete() {
	}

	//==========================================================================
	//## State, checkpoint and close
	//==========================================================================

	public byte ulStorageGetUtilization(UlSqlStmt stmt) {
		// A closed store or a non-positive page usage query reports 0.
		if (!_open || psPageQueryUsage(null, null) <= 0) {
			return 0;
		}
		return psBlkGetUtilization();
	}

	public void ulStorageCheckpoint(UlSqlStmt stmt, boolean release) {
		if (!_open) {
			return;
		}
		if (!psBlkCheckpoint(false, release)) {
			error(stmt, -309);
		}
	}

	public void ulStorageSetState(UlSqlStmt stmt, byte state) {
		// Always records connection 15.
		ulStorageSetStateWithConnection(stmt, state, (byte)15);
	}

	public void ulStorageSetStateWithConnection(UlSqlStmt stmt, byte state, byte conn) {
		if (!_open) {
			return;
		}
		// The fields change even when the write below fails.
		_state = state;
		_conn = conn;
		if (!writeState(state, conn)) {
			error(stmt, -309);
			return;
		}
		// a commit (2) and a synchronization (4) must be durable
		if (state == 2 || state == 4) {
			ulStorageCheckpoint(stmt, false);
		}
	}

	private boolean writeState(byte state, byte conn) {
		int root = psBlkGetRootHandle();

		// With no root there is nothing to write, which counts as success; the state then lives
		// only in the fields.
		if (root == 0) {
			return true;
		}
		UlDbStoreRoot sr = (UlDbStoreRoot)writeLock(root, PS_BT_STORE_ROOT);
		if (sr == null) {
			return false;
		}
		sr._state = state;
		sr._conn = conn;
		return writeUnlock(root, PS_BT_STORE_ROOT, sr);
	}

	public void close(UlSqlStmt stmt, UlDatabase db) {
		if (!_open) {
			return;
		}
		byte state = _state;
		byte conn = _conn;

		// work still uncommitted is rolled back by the recovery of the next open
		if (state == 1 && transactionOpen(db)) {
			state = 2;
		}
		// The final checkpoint sits first in the expression, so it always runs even after a failed
		// state write; the store is closed either way and any failure is reported afterwards as
		// -309.
		boolean ok = writeState(state, conn);
		ok = psBlkCheckpoint(true, false) && ok;
		psBlkClose();
		_open = false;
		if (!ok) {
			error(stmt, -309);
		}
	}

	private static boolean transactionOpen(UlDatabase db) {
		// A single connection holding a transaction page is enough.
		for (UlConnection c = db._connections; c != null; c = c._next) {
			if (c._transaction_handle != 0) {
				return true;
			}
		}
		return false;
	}

	//==========================================================================
	//## Table definitions
	//==========================================================================

	/** Handle of the definition of table tno, from the store root. */
	private int definitionHandle(int tno) {
		// Returns 0 for a missing root, an unreadable root or a table number outside the root's
		// slots.
		int root = psBlkGetRootHandle();
		int defn = 0;

		if (root == 0) {
			return 0;
		}
		UlDbStoreRoot sr = (UlDbStoreRoot)readLock(root, PS_BT_STORE_ROOT);
		if (sr == null) {
			return 0;
		}
		if (tno >= 0 && tno < sr._table_count) {
			defn = sr._table_defn_handle[tno];
		}
		readUnlock(root, PS_BT_STORE_ROOT);
		return defn;
	}

	private int tableDefinition(Table table) {
		// A result of 0 is not remembered, so the lookup repeats until a definition exists.
		if (table._defn_handle == 0) {
			table._defn_handle = definitionHandle(table._tno);
		}
		return table._defn_handle;
	}

	/** Create the definition of a table and enter it in the store root. */
	private int newDefinition(UlSqlStmt stmt, Table table) {
		// Allocates the definition with zeroed handles and its own handle, then links it into the
		// root's slot under a separate lock; when that slot is out of range the new block is freed
		// again and 0 is returned.
		int root = psBlkGetRootHandle();
		int index_count = table._index == null ? 0 : table._index.length;
		int[] handle = {0};

		if (root == 0) {
			error(stmt, -309);
			return 0;
		}
		UlDbTableDefn td = (UlDbTableDefn)alloc(UlDbTableDefn.tableDefnLength(index_count), PS_BT_TABLE_DEFN, handle);
		if (td == null) {
			error(stmt, -309);
			return 0;
		}
		td._this_handle = handle[0];
		td._index_count = index_count;
		Arrays.fill(td._handle_data, 0);
		writeUnlock(handle[0], PS_BT_TABLE_DEFN, td);

		UlDbStoreRoot sr = (UlDbStoreRoot)writeLock(root, PS_BT_STORE_ROOT);
		if (sr == null || table._tno < 0 || table._tno >= sr._table_count) {
			if (sr != null) {
				writeUnlock(root, PS_BT_STORE_ROOT, sr);
			}
			free(handle[0], PS_BT_TABLE_DEFN);
			error(stmt, -309);
			return 0;
		}
		sr._table_defn_handle[table._tno] = handle[0];
		writeUnlock(root, PS_BT_STORE_ROOT, sr);
		return handle[0];
	}

	/** Set slot i of a table definition; false if there is none. */
	private boolean setDefinitionSlot(Table table, int i, int value) {
		int defn = tableDefinition(table);

		if (defn == 0) {
			return false;
		}
		UlDbTableDefn td = (UlDbTableDefn)writeLock(defn, PS_BT_TABLE_DEFN);
		if (td == null) {
			return false;
		}
		// Only the fixed slots and one slot per index the definition was sized for can be written;
		// anything beyond returns false without a write.
		boolean ok = i < UlDbTableDefn.HD_INDEX_HANDLE_0 + td._index_count;
		if (ok) {
			td._handle_data[i] = value;
		}
		writeUnlock(defn, PS_BT_TABLE_DEFN, td);
		return ok;
	}

	/** Clear slot i of a table definition if it still holds handle. */
	private void clearDefinitionSlot(Table table, int i, int handle) {
		int defn = tableDefinition(table);

		if (defn == 0 || handle == 0) {
			return;
		}
		UlDbTableDefn td = (UlDbTableDefn)writeLock(defn, PS_BT_TABLE_DEFN);
		if (td == null) {
			return;
		}
		// Cleared only if the slot still holds this handle, so a slot that already names a newer
		// block is kept.
		if (i < UlDbTableDefn.HD_INDEX_HANDLE_0 + td._index_count && td._handle_data[i] == handle) {
			td._handle_data[i] = 0;
		}
		writeUnlock(defn, PS_BT_TABLE_DEFN, td);
	}

	/** Load a table's TPDs and index roots; returns its map root handle. */
	private int loadDefinition(UlSqlStmt stmt, Table table) {
		// Always refreshes the cached handle; every TPD slot goes to table.setTPD, and indexes
		// beyond the definition's index count start with root 0.
		table._defn_handle = definitionHandle(table._tno);
		int defn = table._defn_handle;

		if (defn == 0) {
			return 0;
		}
		UlDbTableDefn td = (UlDbTableDefn)readLock(defn, PS_BT_TABLE_DEFN);
		if (td == null) {
			error(stmt, -309);
			return 0;
		}
		int map = td._handle_data[UlDbTableDefn.HD_MAP_HANDLE];
		for (int i = 0; i < Table.TPD_COUNT; i++) {
			table.setTPD(stmt, i, td._handle_data[UlDbTableDefn.HD_TPD_0 + i], false);
		}
		if (table._index != null) {
			for (int j = 0; j < table._index.length; j++) {
				table._index[j]._root = j < td._index_count
					? td._handle_data[UlDbTableDefn.HD_INDEX_HANDLE_0 + j] : 0;
			}
		}
		readUnlock(defn, PS_BT_TABLE_DEFN);
		return map;
	}

	public int tableStoreRead(UlSqlStmt stmt, Table table) {
		return loadDefinition(stmt, table);
	}

	public void tableStoreWrite(UlSqlStmt stmt, Table table, int map_handle) {
		int defn = tableDefinition(table);

		if (defn == 0) {
			// The first map write for a table creates its definition block.
			defn = newDefinition(stmt, table);
			if (defn == 0) {
				return;
			}
			table._defn_handle = defn;
		}
		if (!setDefinitionSlot(table, UlDbTableDefn.HD_MAP_HANDLE, map_handle)) {
			error(stmt, -309);
		}
	}

	public boolean loadTableDefnValues(UlSqlStmt stmt, UlDatabase db, Table table, int tno) {
		// The table number is set first because the definition lookup uses it; errors go to stmt,
		// so the result is always true.
		table._tno = tno;
		table._handle_map = loadDefinition(stmt, table);
		return true;
	}

	public boolean setTPD(UlSqlStmt stmt, Table table, int i, int value) {
		// TPD i lives in slot HD_TPD_0 + i; indexes outside the TPD range return false without
		// touching the store.
		if (i < 0 || i >= Table.TPD_COUNT) {
			return false;
		}
		return setDefinitionSlot(table, UlDbTableDefn.HD_TPD_0 + i, value);
	}

	private static int indexNumber(UlIndex index) {
		// Matches by identity; an index missing from its table's list gives -1, and the root is
		// then not recorded.
		UlIndex[] indexes = index._table._index;

		for (int j = 0; indexes != null && j < indexes.length; j++) {
			if (indexes[j] == index) {
				return j;
			}
		}
		return -1;
	}

	private void setIndexRoot(UlIndex index, int handle) {
		int j = indexNumber(index);

		if (j >= 0) {
			setDefinitionSlot(index._table, UlDbTableDefn.HD_INDEX_HANDLE_0 + j, handle);
		}
	}

	//==========================================================================
	//## Map roots and map pages
	//==========================================================================

	public int mapRootNew(UlSqlStmt stmt, Table table) {
		int[] handle = {0};
		MapRoot root = (MapRoot)alloc(MAP_ROOT_SIZE, PS_BT_TABLE_MAP, handle);

		// stmt._object receives the new block, or null, and the block is left write locked for the
		// caller to fill and unlock.
		stmt._object = root;
		if (root == null) {
			error(stmt, -309);
			return 0;
		}
		root._last = 0;
		// A new map has no pages, a rover of 1 and zero dirty counts.
		root._rover = 1;
		Arrays.fill(root._page, 0);
		Arrays.fill(root._dirty_count, (short)0);
		return handle[0];
	}

	public MapRoot mapRootReadLock(UlSqlStmt stmt, int handle) {
		return (MapRoot)readLock(handle, PS_BT_TABLE_MAP);
	}

	public void mapRootReadUnlock(UlSqlStmt stmt, MapRoot root, int handle) {
		if (root != null) {
			readUnlock(handle, PS_BT_TABLE_MAP);
		}
	}

	public MapRoot mapRootWriteLock(UlSqlStmt stmt, int handle) {
		return (MapRoot)writeLock(handle, PS_BT_TABLE_MAP);
	}

	public void mapRootWriteUnlock(UlSqlStmt stmt, MapRoot root, int handle) {
		if (root != null) {
			writeUnlock(handle, PS_BT_TABLE_MAP, root);
		}
	}

	public boolean mapRootDefrag(UlSqlStmt stmt, UlDefragIterator iter) {
		Table table = iter._db._table[iter._table_id];
		// A result of 0 means the block did not move, and nothing is updated.
		int moved = defragBlock(iter, PS_BT_TABLE_MAP, table._handle_map);

		if (moved == 0) {
			return false;
		}
		table._handle_map = moved;
		setDefinitionSlot(table, UlDbTableDefn.HD_MAP_HANDLE, moved);
		return true;
	}

	public void freeMapRoot(UlSqlStmt stmt, Table table, int handle) {
		free(handle, PS_BT_TABLE_MAP);
		if (table != null) {
			// Clears the definition's map slot only when it still names the freed handle.
			clearDefinitionSlot(table, UlDbTableDefn.HD_MAP_HANDLE, handle);
		}
	}

	public int mapPageNew(UlSqlStmt stmt) {
		int[] handle = {0};
		MapPage page = (MapPage)alloc(MAP_PAGE_SIZE, PS_BT_TABLE_MAP_PAGE, handle);

		stmt._object = page;
		if (page == null) {
			error(stmt, -309);
			return 0;
		}
		page._row_count = 0;
		Arrays.fill(page._row_handle, 0);
		Arrays.fill(page._info, (byte)0);
		return handle[0];
	}

	public MapPage mapPageReadLock(UlSqlStmt stmt, int handle) {
		return (MapPage)readLock(handle, PS_BT_TABLE_MAP_PAGE);
	}

	public void mapPageReadUnlock(UlSqlStmt stmt, MapPage page, int handle) {
		if (page != null) {
			readUnlock(handle, PS_BT_TABLE_MAP_PAGE);
		}
	}

	public MapPage mapPageWriteLock(UlSqlStmt stmt, int handle) {
		return (MapPage)writeLock(handle, PS_BT_TABLE_MAP_PAGE);
	}

	public void mapPageWriteUnlock(UlSqlStmt stmt, MapPage page, int handle) {
		if (page != null) {
			writeUnlock(handle, PS_BT_TABLE_MAP_PAGE, page);
		}
	}

	public int mapPageDefrag(UlSqlStmt stmt, UlDefragIterator iter, int handle) {
		return defragBlock(iter, PS_BT_TABLE_MAP_PAGE, handle);
	}

	public void freeMapPage(UlSqlStmt stmt, int handle) {
		free(handle, PS_BT_TABLE_MAP_PAGE);
	}

	//==========================================================================
	//## Rows
	//==========================================================================

	public int storedRowNew(UlSqlStmt stmt, int size) {
		int[] handle = {0};
		// Rows larger than the store's allocation limit fail here with -309.
		StoredRow row = (StoredRow)alloc(size, PS_BT_ROW, handle);

		stmt._object = row;
		if (row == null) {
			error(stmt, -309);
			return 0;
		}
		Arrays.fill(row._bytes, (byte)0);
		return handle[0];
	}

	public StoredRow storedRowReadLock(UlSqlStmt stmt, int handle) {
		return (StoredRow)readLock(handle, PS_BT_ROW);
	}

	public void storedRowReadUnlock(UlSqlStmt stmt, StoredRow row, int handle) {
		if (row != null) {
			readUnlock(handle, PS_BT_ROW);
		}
	}

	public StoredRow storedRowWriteLock(UlSqlStmt stmt, int handle) {
		return (StoredRow)writeLock(handle, PS_BT_ROW);
	}

	public void storedRowWriteUnlock(UlSqlStmt stmt, StoredRow row, int handle) {
		if (row != null) {
			writeUnlock(handle, PS_BT_ROW, row);
		}
	}

	public int storedRowDefrag(UlSqlStmt stmt, UlDefragIterator iter, int handle) {
		Table table = iter._db._table[iter._table_id];

		// The row's blob chunks are defragmented before the row block itself.
		if (table._blob_count > 0) {
			UlBlob.ulBlobDefragAllInRow(stmt, iter, handle);
		}
		return defragBlock(iter, PS_BT_ROW, handle);
	}

	public void storedRowFree(UlSqlStmt stmt, int handle) {
		free(handle, PS_BT_ROW);
	}

	public int storedRowGetMaxSize(UlSqlStmt stmt) {
		return psBlkGetAllocSizeLimit();
	}

	//==========================================================================
	//## Blobs
	//==========================================================================

	public int blobChunkNew(UlSqlStmt stmt, int size) {
		int[] handle = {0};
		// Adds 12 bytes to the requested size.
		UlBlob.Chunk chunk = (UlBlob.Chunk)alloc(size + 12, PS_BT_BLOB, handle);

		stmt._object = chunk;
		if (chunk == null) {
			error(stmt, -309);
			return 0;
		}
		Arrays.fill(chunk._data, (byte)0);
		return handle[0];
	}

	public UlBlob.Chunk blobChunkReadLock(UlSqlStmt stmt, int handle) {
		return (UlBlob.Chunk)readLock(handle, PS_BT_BLOB);
	}

	public void blobChunkReadUnlock(UlSqlStmt stmt, UlBlob.Chunk chunk, int handle) {
		if (chunk != null) {
			readUnlock(handle, PS_BT_BLOB);
		}
	}

	public UlBlob.Chunk blobChunkWriteLock(UlSqlStmt stmt, int handle) {
		return (UlBlob.Chunk)writeLock(handle, PS_BT_BLOB);
	}

	public void blobChunkWriteUnlock(UlSqlStmt stmt, UlBlob.Chunk chunk, int handle) {
		if (chunk != null) {
			writeUnlock(handle, PS_BT_BLOB, chunk);
		}
	}

	public int blobChunkDefrag(UlSqlStmt stmt, UlDefragIterator iter, int handle) {
		return defragBlock(iter, PS_BT_BLOB, handle);
	}

	public void blobChunkFree(UlSqlStmt stmt, int handle) {
		free(handle, PS_BT_BLOB);
	}

	//==========================================================================
	//## Indexes
	//==========================================================================

	public int indexRootNew(UlSqlStmt stmt, UlIndex index) {
		int[] handle = {0};
		UlIndex.IndexRoot root = (UlIndex.IndexRoot)alloc(INDEX_ROOT_SIZE, PS_BT_INDEX_ROOT, handle);

		stmt._object = root;
		if (root == null) {
			error(stmt, -309);
			return 0;
		}
		root.last = 0;
		Arrays.fill(root.page, 0);
		Arrays.fill(root.full, (byte)0);
		// The new root is recorded in the table definition right away.
		setIndexRoot(index, handle[0]);
		return handle[0];
	}

	public void indexRootFree(UlSqlStmt stmt, UlIndex index) {
		int j = indexNumber(index);

		// The same index._root is passed to the clear after the free, so the slot is cleared only
		// if it still holds that handle; index._root itself keeps the old value.
		free(index._root, PS_BT_INDEX_ROOT);
		if (j >= 0) {
			clearDefinitionSlot(index._table, UlDbTableDefn.HD_INDEX_HANDLE_0 + j, index._root);
		}
	}

	public UlIndex.IndexRoot indexRootReadLock(UlSqlStmt stmt, UlIndex index) {
		return (UlIndex.IndexRoot)readLock(index._root, PS_BT_INDEX_ROOT);
	}

	public void indexRootReadUnlock(UlSqlStmt stmt, UlIndex.IndexRoot root, UlIndex index) {
		if (root != null) {
			readUnlock(index._root, PS_BT_INDEX_ROOT);
		}
	}

	public UlIndex.IndexRoot indexRootWriteLock(UlSqlStmt stmt, UlIndex index) {
		return (UlIndex.IndexRoot)writeLock(index._root, PS_BT_INDEX_ROOT);
	}

	public void indexRootWriteUnlock(UlSqlStmt stmt, UlIndex.IndexRoot root, UlIndex index) {
		if (root != null) {
			writeUnlock(index._root, PS_BT_INDEX_ROOT, root);
		}
	}

	public boolean indexRootDefrag(UlSqlStmt stmt, UlDefragIterator iter) {
		UlIndex index = iter._index;
		// When the root moves, both the in-memory index and its definition slot follow it.
		int moved = defragBlock(iter, PS_BT_INDEX_ROOT, index._root);

		if (moved == 0) {
			return false;
		}
		index._root = moved;
		setIndexRoot(index, moved);
		return true;
	}

	public int indexPageNew(UlSqlStmt stmt) {
		int[] handle = {0};
		UlIndex.IndexPage page = (UlIndex.IndexPage)alloc(INDEX_PAGE_SIZE, PS_BT_INDEX_PAGE, handle);

		stmt._object = page;
		if (page == null) {
			error(stmt, -309);
			return 0;
		}
		page.last = 0;
		Arrays.fill(page.rowid, 0);
		return handle[0];
	}

	public void indexPageFree(UlSqlStmt stmt, int handle) {
		free(handle, PS_BT_INDEX_PAGE);
	}

	public UlIndex.IndexPage indexPageReadLock(UlSqlStmt stmt, int handle) {
		return (UlIndex.IndexPage)readLock(handle, PS_BT_INDEX_PAGE);
	}

	public void indexPageReadUnlock(UlSqlStmt stmt, UlIndex.IndexPage page, int handle) {
		if (page != null) {
			readUnlock(handle, PS_BT_INDEX_PAGE);
		}
	}

	public UlIndex.IndexPage indexPageWriteLock(UlSqlStmt stmt, int handle) {
		return (UlIndex.IndexPage)writeLock(handle, PS_BT_INDEX_PAGE);
	}

	public void indexPageWriteUnlock(UlSqlStmt stmt, UlIndex.IndexPage page, int handle) {
		if (page != null) {
			writeUnlock(handle, PS_BT_INDEX_PAGE, page);
		}
	}

	public int indexPageDefrag(UlSqlStmt stmt, UlDefragIterator iter, int handle) {
		return defragBlock(iter, PS_BT_INDEX_PAGE, handle);
	}

	//==========================================================================
	//## Global persistent data
	//==========================================================================

	public int getGPD(UlSqlStmt stmt, int i) {
		int value = 0;

		// Out-of-range slots and a missing list give 0 with no error; only a failed lock reports
		// -309.
		if (_gpd_list_handle == 0 || i < 0 || i >= GpdList.COUNT) {
			return 0;
		}
		GpdList list = (GpdList)readLock(_gpd_list_handle, PS_BT_GPD_LIST);
		if (list == null) {
			error(stmt, -309);
			return 0;
		}
		value = list._data[i];
		readUnlock(_gpd_list_handle, PS_BT_GPD_LIST);
		return value;
	}

	public boolean setGPD(UlSqlStmt stmt, int i, int value) {
		if (_gpd_list_handle == 0 || i < 0 || i >= GpdList.COUNT) {
			return false;
		}
		GpdList list = (GpdList)writeLock(_gpd_list_handle, PS_BT_GPD_LIST);
		if (list == null) {
			error(stmt, -309);
			return false;
		}
		list._data[i] = value;
		// The result is whether the write-back succeeded.
		return writeUnlock(_gpd_list_handle, PS_BT_GPD_LIST, list);
	}

	public void registerGpdCallback(UlSqlStmt stmt, int i, GpdIterCallback callback) {
		if (i >= 0 && i < GpdList.ASSIGNED_COUNT) {
			_gpd_callbacks[i] = callback;
		}
	}

	public void unregisterGpdCallback(UlSqlStmt stmt, int i) {
		if (i >= 0 && i < GpdList.ASSIGNED_COUNT) {
			_gpd_callbacks[i] = null;
		}
	}

	public void iterateGpd(UlSqlStmt stmt, int flag, Object data) {
		// All values are read before any callback runs, so a callback that changes GPD entries
		// does not change the values passed in this pass; only the first ASSIGNED_COUNT entries
		// are visited.
		int[] values = new int[GpdList.ASSIGNED_COUNT];

		for (int i = 0; i < values.length; i++) {
			values[i] = getGPD(stmt, i);
		}
		for (int i = 0; i < values.length; i++) {
			if (_gpd_callbacks[i] != null) {
				_gpd_callbacks[i].func(stmt, values[i], flag, data);
			}
		}
	}

	//==========================================================================
	//## Encryption keys
	//==========================================================================

	public void changeEncryptionKey(String new_key, UlDatabase db) {
		synchronized (UlSqlStmt.getSynchLock()) {
			// Does nothing on a closed, unencrypted store or with a null key.
			if (!_open || _cipher == null || new_key == null) {
				return;
			}
			UlConnection conn = db._connections;
			boolean temp_conn = conn == null;
			if (temp_conn) {
				// Without any open connection, a temporary one is made and closed again in the
				// finally block.
				conn = new UlConnection(db, db.connectionNumberGet());
			}
			UlSqlStmt stmt = UlSqlStmt.dummyStmtAlloc(conn);

			// the users row has no callback of its own
			GpdIterCallback users = _gpd_callbacks[GpdList.USERPERM_TABLE];
			// A callback for the users slot is installed only for this key change; the finally
			// block restores whatever was there before.
			if (users == null) {
				_gpd_callbacks[GpdList.USERPERM_TABLE] = new GpdIterCallback() {
					boolean func(UlSqlStmt s, int handle, int flag, Object key) {
						// Acts only for the key-change flag and a nonzero handle; everything else
						// counts as success.
						if (flag != GpdList.GPD_CHANGE_KEY || handle == 0) {
							return true;
						}
						return storedRowChangeKey(s, key, handle);
					}
				};
			}
			try {
				_cipher.changeEncryptionKey(stmt, new_key);
			} finally {
				_gpd_callbacks[GpdList.USERPERM_TABLE] = users;
				stmt.dummyStmtFree();
				if (temp_conn) {
					conn.closeConnection();
				}
			}
		}
	}

	public boolean storedRowChangeKey(UlSqlStmt stmt, Object key, int handle) {
		return changeKey(key, handle, PS_BT_ROW);
	}

	public boolean blobChangeKey(UlSqlStmt stmt, Object key, int handle) {
		return changeKey(key, handle, PS_BT_BLOB);
	}

	private boolean changeKey(Object key, int handle, short type) {
		// Unencrypted stores and handle 0 need no work and count as success.
		if (_cipher == null || handle == 0) {
			return true;
		}
		PsBase.Ul_Ps_Blk_Desc d = desc(handle, type);
		boolean ok = psBlkChangeKey(key, d);
		release(d);
		return ok;
	}

	//==========================================================================
	//## Defragmentation
	//==========================================================================

	/**
	 * Defragment one block.  Returns its new handle if it moved, else 0.
	 * Rows and blobs of an encrypted store are keyed by their handle, so a
	 * moved one is written again from its plain data.
	 */
	private int defragBlock(UlDefragIterator iter, short type, int handle) {
		boolean crypt = _cipher != null && (type == PS_BT_ROW || type == PS_BT_BLOB);
		byte[] plain = null;
		int moved = 0;

		if (handle == 0 || !_open) {
			return 0;
		}
		// The plain bytes are copied under a read lock before the block moves.
		if (crypt) {
			Object data = readLock(handle, type);
			if (data == null) {
				return 0;
			}
			plain = plainBytes(data);
			readUnlock(handle, type);
		}

		PsBase.Ul_Ps_Blk_Desc d = desc(handle, type);
		// Counts as moved only when the defragmentation succeeds and the handle changed.
		if (psBlkDefrag(d) && d._handle != handle) {
			moved = d._handle;
		}
		release(d);

		if (moved != 0) {
			if (crypt) {
				Object data = writeLock(moved, type);
				if (data != null) {
					setPlainBytes(data, plain);
					writeUnlock(moved, type, data);
				}
			}
			iter._blocks_moved++;
		}
		return moved;
	}

	private static byte[] plainBytes(Object data) {
		return data instanceof StoredRow ? ((StoredRow)data).getBytes() : ((UlBlob.Chunk)data).getBytes();
	}

	private static void setPlainBytes(Object data, byte[] plain) {
		byte[] bytes = plainBytes(data);

		// Copies only the shorter length, so a larger new block keeps its remaining bytes as
		// getBytes returned them.
		System.arraycopy(plain, 0, bytes, 0, Math.min(plain.length, bytes.length));
		if (data instanceof StoredRow) {
			((StoredRow)data).putBytes(bytes);
		} else {
			((UlBlob.Chunk)data).setBytes(bytes);
		}
	}

	//==========================================================================
	//## Block access
	//==========================================================================

	private PsBase.Ul_Ps_Blk_Desc desc(int handle, short type) {
		// Each descriptor comes from the shared memory manager and is released right after its one
		// call.
		return Support._memmgr.allocUlPsBlkDesc(handle, (short)0, type);
	}

	private void release(PsBase.Ul_Ps_Blk_Desc d) {
		Support._memmgr.freeUlPsBlkDesc(d);
	}

	/** Allocate a block, returned write locked; its handle goes to handle[0]. */
	private Object alloc(int size, short type, int[] handle) {
		// Fails with null and handle 0 when the store is closed or the size exceeds the allocation
		// limit.
		if (!_open || size > psBlkGetAllocSizeLimit()) {
			return null;
		}
		PsBase.Ul_Ps_Blk_Desc d = desc(0, type);
		Object data = psBlkAlloc(size, d);
		handle[0] = data == null ? 0 : d._handle;
		release(d);
		return data;
	}

	private Object readLock(int handle, short type) {
		// Handle 0 or a closed store yields null; the unlock helpers do not check either.
		if (handle == 0 || !_open) {
			return null;
		}
		PsBase.Ul_Ps_Blk_Desc d = desc(handle, type);
		Object data = psBlkReadLock(d);
		release(d);
		return data;
	}

	private void readUnlock(int handle, short type) {
		PsBase.Ul_Ps_Blk_Desc d = desc(handle, type);
		psBlkReadUnlock(d);
		release(d);
	}

	private Object writeLock(int handle, short type) {
		if (handle == 0 || !_open) {
			return null;
		}
		PsBase.Ul_Ps_Blk_Desc d = desc(handle, type);
		Object data = psBlkWriteLock(d);
		release(d);
		return data;
	}

	private boolean writeUnlock(int handle, short type, Object data) {
		PsBase.Ul_Ps_Blk_Desc d = desc(handle, type);
		boolean ok = psBlkWriteUnlock(d, data);
		release(d);
		return ok;
	}

	private void free(int handle, short type) {
		if (handle == 0 || !_open) {
			return;
		}
		PsBase.Ul_Ps_Blk_Desc d = desc(handle, type);
		psBlkFree(d);
		release(d);
	}

	private static void error(UlSqlStmt stmt, int code) {
		// A null statement is ignored; a statement without a live connection and database takes
		// the connection-free error path.
		if (stmt == null) {
			return;
		}
		if (stmt._connection != null && stmt._connection._database != null) {
			stmt.setError(code);
		} else {
			stmt.setErrorWithoutConnection(code);
		}
	}
}
