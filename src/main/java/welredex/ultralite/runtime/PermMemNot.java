/*
 * Keeps every database object on the Java heap instead of in a file: rows, blob chunks, map roots
 * and map pages each live in their own InMemMgr.ObjStore, which maps an int handle to the object.
 * Map pages and map roots are also recycled through InMemMgr.ObjFree lists, so freeing one puts it
 * back for the next mapPageNew or mapRootNew, while rows and blob chunks are always built fresh.
 * GPD values sit in a GpdList array read and written by handle. Every checkpoint, state, schema,
 * defrag, encryption and table-store call does nothing and returns a fixed value. initialize must
 * run before any other call except getMemMgrIndex and PS_LOG, because it creates all the stores
 * and lists.
 */
package welredex.ultralite.runtime;

import java.util.Properties;

/**
 * Interface to the in-memory memory and storage manager.
 *
 */
public class PermMemNot implements PermMemMgr {

	//-----------------------------------------

	public PermMemNot() {
	}

	/**
	 * These fields stay null until initialize runs; any store call made earlier throws
	 * NullPointerException.
	 */
	private GpdList _gpd_list;
	private InMemMgr.ObjStore _stored_row;
	private InMemMgr.ObjStore _blob_chunks;
	private InMemMgr.ObjFree _free_MapRoot;
	private InMemMgr.ObjFree _free_MapPage;
	private InMemMgr.ObjStore _map_root;
	private InMemMgr.ObjStore _map_page;

	/**
	 * Unlike the other fields, the index manager exists from construction, so getMemMgrIndex works
	 * even before initialize.
	 */
	private MemMgrIndex _mem_mgr_index = new InMemIndex();

	public void PS_LOG(String msg) {
		System.out.println(msg);		
	}
	
	public byte ulStorageGetUtilization(UlSqlStmt ustmt) {
		return 100;
	}
	
	/**
	 * The GPD lookup and the free both go through ustmt.persistentMemMgr() rather than this, so
	 * they act on whichever manager the statement carries.
	 */
	public void close(UlSqlStmt ustmt, UlDatabase uldb) {

		// GPD slot 1 holds the connection state row.
		int handle = ustmt.persistentMemMgr().getGPD(ustmt, 1);
		ustmt.persistentMemMgr().storedRowFree(ustmt, handle);

		complete();
	}

	/**
	 * Initialize the class and all the ObjStores we require.
	 */
	public int initialize(Properties props, UlDatabase uldb) {

		// Each call builds new, empty stores, so calling initialize a second time drops every
		// handle handed out before.
		_blob_chunks = new InMemMgr.ObjStore();
		_map_root = new InMemMgr.ObjStore();
		_map_page = new InMemMgr.ObjStore();
		_stored_row = new InMemMgr.ObjStore();

		// allocNew builds a fresh MapPage when one is needed; its num argument is not used.
		_free_MapPage = new InMemMgr.ObjFree() {
				final Object allocNew(int num) { return new MapPage(); }
			};

		_free_MapRoot = new InMemMgr.ObjFree() {
				final Object allocNew(int num) { return new MapRoot(); }
			};
		// getGPD and setGPD index this list's data array directly, so a handle outside that array
		// throws ArrayIndexOutOfBoundsException.
		_gpd_list = new GpdList(32);

		return 0;
	}

	/**
	 * No schema, checkpoint or state is kept here, so these calls return true or do nothing.
	 */
	public boolean initializeSchema(UlSqlStmt ustmt,  UlDatabase uldb) {
		return true;
	}

	public void ulStorageCheckpoint(UlSqlStmt ustmt, boolean truncrllog) { 
	}
	
	public void ulStorageSetState(UlSqlStmt ustmt, byte state) {
	}
	
	public void ulStorageSetStateWithConnection(UlSqlStmt ustmt, byte state, byte conn) {
	}
	
	/**
	 * Clean up the free lists.
	 */
	public void complete() {
		// Only the two recycling lists are emptied; objects still held in the ObjStores and the
		// GPD values stay as they are.
		_free_MapPage._free = null;
		_free_MapPage._available = 0;

		_free_MapRoot._free = null;
		_free_MapRoot._available = 0;
	}

	public boolean loadTableDefnValues(UlSqlStmt ustmt, UlDatabase uldb, Table table, int startIndex) {
		return true;  
	}

	/**
	 * Returning false matches the Defrag methods below, which return 0 or false without using the
	 * iterator.
	 */
	public boolean isDefragmentable() {
		return false; 
	}

	public MemMgrIndex getMemMgrIndex() {
		return _mem_mgr_index;
	}
	
	//-----------------------------------------
	//  BlobChunks
	
	public void blobChunkFree(UlSqlStmt ustmt, int handle) {
		_blob_chunks.freeHandle(handle);
	}

	/**
	 * The chunk is registered under a new handle and then write-locked at once, so the returned
	 * handle and ustmt._object refer to the same chunk.
	 */
	public int blobChunkNew(UlSqlStmt ustmt, int size) {
		UlBlob.Chunk adr = new UlBlob.Chunk(size);
		int handle = _blob_chunks.allocHandle(adr);
		ustmt._object = _blob_chunks.writeLock(handle);
		return handle;
	}

	/**
	 * Lock and unlock calls pass straight to the blob store; the same pattern repeats for map
	 * pages, map roots and stored rows.
	 */
	public UlBlob.Chunk blobChunkReadLock(UlSqlStmt ustmt, int handle) {
		return (UlBlob.Chunk) _blob_chunks.readLock(handle);
	}

	public void blobChunkReadUnlock(UlSqlStmt ustmt, UlBlob.Chunk obj, int handle) {
		_blob_chunks.readUnlock(obj, handle);
	}

	public UlBlob.Chunk blobChunkWriteLock(UlSqlStmt ustmt, int handle) {
		return (UlBlob.Chunk) _blob_chunks.writeLock(handle);
	}

	public void blobChunkWriteUnlock(UlSqlStmt ustmt, UlBlob.Chunk obj, int handle) {
		_blob_chunks.writeUnlock(obj, handle);
	}

	public int blobChunkDefrag(UlSqlStmt ustmt, UlDefragIterator iterator, int handle) { 
		return 0;
	}

	//-----------------------------------------
	// Page Map. 
	//-----------------------------------------

	public int mapPageNew(UlSqlStmt ustmt) {
		// Unlike blob chunks, a map page comes from the free list, so it may be an object released
		// by an earlier freeMapPage.
		MapPage adr = (MapPage) _free_MapPage.alloc(0);
		int handle = _map_page.allocHandle(adr);
		ustmt._object = _map_page.writeLock(handle);
		return handle;
	}

	public MapPage mapPageReadLock(UlSqlStmt ustmt, int handle) {
		return (MapPage) _map_page.readLock(handle);
	}

	public void mapPageReadUnlock(UlSqlStmt ustmt, MapPage obj, int handle) {
		_map_page.readUnlock(obj, handle);
	}

	public MapPage mapPageWriteLock(UlSqlStmt ustmt, int handle) {
		return (MapPage) _map_page.writeLock(handle);
	}

	public void mapPageWriteUnlock(UlSqlStmt ustmt, MapPage obj, int handle) {
		_map_page.writeUnlock(obj, handle);
	}

	public void freeMapPage(UlSqlStmt ustmt, int handle) {
		// freeHandle returns the object behind the handle, which is pushed onto the free list for
		// reuse by mapPageNew.
		MapPage obj = (MapPage) _map_page.freeHandle(handle);
		_free_MapPage.free(obj);
	}

	public int mapPageDefrag(UlSqlStmt ustmt, UlDefragIterator iterator, int handle) { 
		return 0;
	}

	/** 
	 * Map root functions.
	 */
	public int mapRootNew(UlSqlStmt ustmt, Table table) {
		// The table argument is not used; map roots are taken from their free list just as map
		// pages are.
		MapRoot adr = (MapRoot) _free_MapRoot.alloc(0);
		int handle = _map_root.allocHandle(adr);
		ustmt._object = _map_root.writeLock(handle);
		return handle;
	}

	public MapRoot mapRootReadLock(UlSqlStmt ustmt, int handle) {
		return (MapRoot) _map_root.readLock(handle);
	}

	public void mapRootReadUnlock(UlSqlStmt ustmt, MapRoot obj, int handle) {
		_map_root.readUnlock(obj, handle);
	}

	public MapRoot mapRootWriteLock(UlSqlStmt ustmt, int handle) {
		return (MapRoot) _map_root.writeLock(handle);
	}

	public void mapRootWriteUnlock(UlSqlStmt ustmt, MapRoot obj, int handle) {
		_map_root.writeUnlock(obj, handle);
	}

	public void freeMapRoot(UlSqlStmt ustmt, Table table, int handle) {
		// The table argument is not used; the released root goes back onto its free list.
		MapRoot obj = (MapRoot) _map_root.freeHandle(handle);
		_free_MapRoot.free(obj);
	}

	public boolean mapRootDefrag(UlSqlStmt ustmt, UlDefragIterator iterator) { 
		return false;
	}

	//-----------------------------------------------------------
	//
	//  StoredRow functions.
	//
	//-----------------------------------------------------------

	public void storedRowFree(UlSqlStmt ustmt, int handle) {
		// Rows have no free list, so the object returned by freeHandle is simply dropped.
		StoredRow obj = (StoredRow) _stored_row.freeHandle(handle);
	}

	public int storedRowNew(UlSqlStmt ustmt, int size) {
		StoredRow adr = new StoredRow(size);
		int handle = _stored_row.allocHandle(adr);
		ustmt._object = _stored_row.writeLock(handle);
		return handle;
	}

	public StoredRow storedRowReadLock(UlSqlStmt ustmt, int handle) {
		return (StoredRow) _stored_row.readLock(handle);
	}

	public void storedRowReadUnlock(UlSqlStmt ustmt, StoredRow obj, int handle) {
		_stored_row.readUnlock(obj, handle);
	}

	public StoredRow storedRowWriteLock(UlSqlStmt ustmt, int handle) {
		return (StoredRow) _stored_row.writeLock(handle);
	}

	public void storedRowWriteUnlock(UlSqlStmt ustmt, StoredRow obj, int handle) {
		_stored_row.writeUnlock(obj, handle);
	}

	/**
	 * Row defragmentation returns 0 and the maximum row size is reported as 0.
	 */
	public int storedRowDefrag(UlSqlStmt ustmt, UlDefragIterator iterator, int handle) {
		return 0;
	}

	public int storedRowGetMaxSize(UlSqlStmt ustmt) {
		return 0;
	}

	/**
	 * No data is encrypted here, so changing the key does nothing and both per-handle key changes
	 * report success.
	 */
	public void changeEncryptionKey(String new_user, UlDatabase uldb) {
	}

	public boolean storedRowChangeKey(UlSqlStmt ustmt, Object old_key, int handle) {
		return true;
	}

	public boolean blobChangeKey(UlSqlStmt ustmt, Object old_key, int handle) {
		return true;
	}

	//-----------------------------------------------------------
	//
	//  GPD functions.
	//
	//-----------------------------------------------------------

	public boolean setTPD(UlSqlStmt ustmt, Table table, int table_defn_handle, int col_index){
		// Table definitions are not stored, so setTPD reports success without recording anything.
		return true;
	}

	public int getGPD(UlSqlStmt ustmt, int handle) {
		return _gpd_list._data[handle];
	}
	
	/**
	 * The value replaces the slot's contents and true is always returned.
	 */
	public boolean setGPD(UlSqlStmt ustmt, int handle, int value) {
		_gpd_list._data[handle] = value;
		return true;
	}
	
	/**
	 * Callbacks are kept by GpdList under the handle; iterateGpd passes the statement, index and
	 * caller's state object to it.
	 */
	public void registerGpdCallback(UlSqlStmt ustmt, int handle, GpdIterCallback cb) {
		_gpd_list.registerIterCallback(handle, cb);
	}

	public void unregisterGpdCallback(UlSqlStmt ustmt, int handle) {
		_gpd_list.unregisterIterCallback(handle);
	}

	public void iterateGpd(UlSqlStmt ustmt, int index, Object obj) {
		_gpd_list.iterate(ustmt, index, obj);
	}

	/**
	 * Table-store data is not kept, so allocate and write do nothing and tableStoreRead always
	 * returns handle 0.
	 */
	public void tableStoreAllocate(UlSqlStmt ustmt, int table_defn_ptr) {
		return;
	}

	public int tableStoreRead(UlSqlStmt ustmt, Table table) {
		return 0;
	}

	public void tableStoreWrite(UlSqlStmt ustmt, Table table, int new_defn_ptr) {
		return;
	}	
	
}
