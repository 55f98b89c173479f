/*
 * Keeps index pages and index roots purely in memory. Each kind has an ObjStore that maps int
 * handles to objects and does the read and write locking, plus an ObjFree that supplies new
 * objects and takes freed ones back. Creating registers an object, write-locks it and returns its
 * handle. Freeing drops the handle and hands the object back to its ObjFree. Nothing is saved and
 * defragmentation does nothing.
 */
package welredex.ultralite.runtime;

class InMemIndex implements MemMgrIndex {

    /**
     * Clears both ObjFree pools by dropping their _free reference and zeroing _available.
     */
    public void complete() {
	_free_IndexPage._free = null;
	_free_IndexPage._available = 0;
	_free_IndexRoot._free = null;
	_free_IndexRoot._available = 0;
    }

    public boolean indexSaved() {
	return false;
    }

    /**
     * The new page is left write-locked, and the locked object is handed back through
     * stmt._object, because only the handle is returned.
     */
    public int indexPageNew(UlSqlStmt stmt) {
	Object page = _free_IndexPage.alloc(0);
	int handle = _index_page.allocHandle(page);
	stmt._object = _index_page.writeLock(handle);
	return handle;
    }

    /**
     * The object released with the handle goes back to the page pool.
     */
    public void indexPageFree(UlSqlStmt stmt, int handle) {
	Object obj = _index_page.freeHandle(handle);
	_free_IndexPage.free((UlIndex.IndexPage)obj);
    }

    public UlIndex.IndexPage indexPageReadLock(UlSqlStmt stmt, int handle) {
	return (UlIndex.IndexPage)_index_page.readLock(handle);
    }
    
    public void indexPageReadUnlock(UlSqlStmt stmt, 
				    UlIndex.IndexPage obj,
				    int handle) {
	_index_page.readUnlock(obj, handle);
    }
    
    public UlIndex.IndexPage indexPageWriteLock(UlSqlStmt stmt, 
						int handle) {
	return (UlIndex.IndexPage)_index_page.writeLock(handle);
    }
	
    public void indexPageWriteUnlock(UlSqlStmt stmt, 
				     UlIndex.IndexPage obj,
				     int handle) {
	_index_page.writeUnlock(obj, handle);
    }

    /**
     * With no saved index, there is nothing to defragment, so both defrag methods report no work.
     */
    public boolean indexRootDefrag(UlSqlStmt stmt,
				   UlDefragIterator iter) {
	return false;
    }

    public int indexPageDefrag(UlSqlStmt stmt,
			       UlDefragIterator iter, 
			       int pageid) {
	return 0;
    }

    public int indexRootNew(UlSqlStmt stmt, UlIndex index) {
	Object root = _free_IndexRoot.alloc(0);
	int handle = _index_root.allocHandle(root);
	stmt._object = _index_root.writeLock(handle);
	return handle;
    }

    public void indexRootFree(UlSqlStmt stmt, UlIndex u) {
	Object obj = _index_root.freeHandle(u._root);
	_free_IndexRoot.free((UlIndex.IndexRoot)obj);
    }
    
    public UlIndex.IndexRoot indexRootReadLock(UlSqlStmt stmt, UlIndex root) {
	return (UlIndex.IndexRoot)_index_root.readLock(root._root);
    }

    public void indexRootReadUnlock(UlSqlStmt stmt, 
				    UlIndex.IndexRoot obj, 
				    UlIndex u) {
	_index_root.readUnlock(obj, u._root);
    }

    public UlIndex.IndexRoot indexRootWriteLock(UlSqlStmt stmt, UlIndex root) {
	return (UlIndex.IndexRoot)_index_root.writeLock(root._root);
    }

    public void indexRootWriteUnlock(UlSqlStmt stmt, 
				     UlIndex.IndexRoot obj,
				     UlIndex u) {
	_index_root.writeUnlock(obj, u._root);
    }

    private InMemMgr.ObjStore _index_root = new InMemMgr.ObjStore();
    private InMemMgr.ObjStore _index_page = new InMemMgr.ObjStore();

    /**
     * allocNew ignores its length, since pages and roots are fixed objects.
     */
    private InMemMgr.ObjFree _free_IndexPage = 
	new InMemMgr.ObjFree() {
	    final Object allocNew(int len) {
		return new UlIndex.IndexPage();
	    }
	};

    private InMemMgr.ObjFree _free_IndexRoot = 
	new InMemMgr.ObjFree() {
	    final Object allocNew(int len) {
		return new UlIndex.IndexRoot();
	    }
	};

}
