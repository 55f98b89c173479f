/*
 * Declares one contract for storing a database's objects: stored rows, blob chunks, page-map roots
 * and pages, GPD values and table-definition data, each reached through an int handle. Each object
 * kind follows the same cycle: a *New call returns a handle, paired ReadLock/ReadUnlock or
 * WriteLock/WriteUnlock calls bracket access to the object behind it, and a free call releases the
 * handle. Defrag, checkpoint, state and encryption-key members let an implementation that keeps a
 * file manage it; PermMemNot shows that an implementation may turn them into fixed returns.
 */
package welredex.ultralite.runtime;

import java.util.Properties;

/**
 * Interface to the persistent memory and storage manager.
 *
 */
public interface PermMemMgr {

	//-----------------------------------------
	// Persistent Memory and File handling.

	public void PS_LOG(String msg) ;

	/**
	 * complete is also called by PermMemNot.close after it frees the connection-state row, so an
	 * implementation's complete should be safe to run as the last step of close.
	 */
	public void complete() ;

	public void close(UlSqlStmt ustmt, UlDatabase uldb) ;

	/**
	 * Returns an int status; PermMemNot returns 0 after building its stores and lists.
	 */
	public int initialize(Properties props, UlDatabase uldb) ;
	public boolean initializeSchema(UlSqlStmt ustmt,  UlDatabase uldb) ;

	/**
	 * Utilization is a byte percentage; PermMemNot always reports 100.
	 */
	public byte ulStorageGetUtilization(UlSqlStmt ustmt);
	public void ulStorageCheckpoint(UlSqlStmt ustmt, boolean truncrllog); 
	public void ulStorageSetState(UlSqlStmt ustmt, byte state);
	public void ulStorageSetStateWithConnection(UlSqlStmt ustmt, byte state, byte conn);
	public boolean loadTableDefnValues(UlSqlStmt ustmt, UlDatabase uldb, Table table, int startIndex);
    public MemMgrIndex getMemMgrIndex();
	public boolean isDefragmentable(); 

	//-----------------------------------------
	// Page Map. 

	public int mapRootNew(UlSqlStmt ustmt, Table table);
	/**
	 * Each unlock receives both the object returned by the matching lock call and the same handle,
	 * so callers must keep the two together until they unlock.
	 */
	public MapRoot mapRootReadLock(UlSqlStmt ustmt, int map_root_handle);
	public void mapRootReadUnlock(UlSqlStmt ustmt, MapRoot map_root, int map_root_handle);
	public MapRoot mapRootWriteLock(UlSqlStmt ustmt, int map_root_handle);
	public void mapRootWriteUnlock(UlSqlStmt ustmt, MapRoot map_root, int map_root_handle);
	public boolean mapRootDefrag(UlSqlStmt ustmt, UlDefragIterator iterator);
	public void freeMapRoot(UlSqlStmt ustmt, Table table, int map_root_handle);

	/**
	 * Table-store members move the handle of a table's definition data in and out of storage.
	 */
	public void tableStoreAllocate(UlSqlStmt ustmt, int database_handle);
	public int tableStoreRead(UlSqlStmt ustmt, Table table);
	public void tableStoreWrite(UlSqlStmt ustmt, Table table, int table_store_handle);

	/**
	 * As with every *New method here, PermMemNot also leaves the new object write-locked in
	 * ustmt._object.
	 */
	public int mapPageNew(UlSqlStmt ustmt);
	public MapPage mapPageReadLock(UlSqlStmt ustmt, int map_page_handle);
	public void mapPageReadUnlock(UlSqlStmt ustmt, MapPage map_page, int map_page_handle);
	public MapPage mapPageWriteLock(UlSqlStmt ustmt, int map_page_handle);
	public void mapPageWriteUnlock(UlSqlStmt ustmt, MapPage map_page, int map_page_handle);
	public int mapPageDefrag(UlSqlStmt ustmt, UlDefragIterator iterator, int map_page_handle);
	public void freeMapPage(UlSqlStmt ustmt, int map_page_handle);

	/**
	 * size fixes the capacity of the new row; storedRowGetMaxSize reports a limit, which is 0 in
	 * PermMemNot.
	 */
	public int storedRowNew(UlSqlStmt ustmt, int size) ;
	public StoredRow storedRowReadLock(UlSqlStmt ustmt, int rowhandle) ;
	public void storedRowReadUnlock(UlSqlStmt ustmt, StoredRow srow, int rowhandle) ;
	public StoredRow storedRowWriteLock(UlSqlStmt ustmt, int rowhandle) ;
	public void storedRowWriteUnlock(UlSqlStmt ustmt, StoredRow srow, int rowhandle) ;
	public int storedRowDefrag(UlSqlStmt ustmt, UlDefragIterator iterator, int rowhandle);
	public void storedRowFree(UlSqlStmt ustmt, int rowhandle) ;
	public int storedRowGetMaxSize(UlSqlStmt ustmt) ;

	/**
	 * Key-change methods return true on success for each handle they process.
	 */
	public void changeEncryptionKey(String new_user, UlDatabase uldb);
	public boolean storedRowChangeKey(UlSqlStmt ustmt, Object old_key, int rowhandle);
	public boolean blobChangeKey(UlSqlStmt ustmt, Object old_key, int blobhandle);

	/**
	 * GPD handles index a table of int values, and iterateGpd runs the callback registered for
	 * that handle.
	 */
	public boolean setTPD(UlSqlStmt ustmt, Table table, int table_defn_handle, int col_index);
	public int getGPD(UlSqlStmt ustmt, int handle);
	public boolean setGPD(UlSqlStmt ustmt, int handle, int value);
	public void registerGpdCallback(UlSqlStmt ustmt, int handle, GpdIterCallback callback);
	public void unregisterGpdCallback(UlSqlStmt ustmt, int handle);
	public void iterateGpd(UlSqlStmt ustmt, int handle, Object state);

	/**
	 * Blob chunks are created with a size and follow the same handle and lock cycle as stored
	 * rows.
	 */
	public int blobChunkNew(UlSqlStmt ustmt, int size) ;
	public UlBlob.Chunk blobChunkReadLock(UlSqlStmt ustmt, int chunk_handle);
	public void blobChunkReadUnlock(UlSqlStmt ustmt, UlBlob.Chunk bc, int chunk_handle);
	public UlBlob.Chunk blobChunkWriteLock(UlSqlStmt ustmt, int chunk_handle);
	public void blobChunkWriteUnlock(UlSqlStmt ustmt, UlBlob.Chunk bc, int chunk_handle);
	public int blobChunkDefrag(UlSqlStmt ustmt, UlDefragIterator iterator, int chunk_handle);
	public void blobChunkFree(UlSqlStmt ustmt, int handle);
}
