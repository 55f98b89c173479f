/*
 * Declares the storage calls for index pages and index roots. Pages are created, freed and locked
 * by int page number, while roots are keyed by their UlIndex. Read and write locks come in pairs
 * whose unlock calls take back the locked object. Defragmentation steps are driven by a
 * UlDefragIterator. Every call except indexSaved takes the running statement.
 */
package welredex.ultralite.runtime;

//******************************************************************************
//                                 MemMgrIndex
//******************************************************************************

/*
 | This interface is specifically for index pages and index roots.
 */

interface MemMgrIndex {

  public boolean indexSaved();

  int indexPageNew( UlSqlStmt stmt );

  void indexPageFree( UlSqlStmt stmt, int page_no );

  UlIndex.IndexPage indexPageReadLock( UlSqlStmt stmt, int page_no );

  void indexPageReadUnlock( UlSqlStmt stmt, UlIndex.IndexPage pPage, int nPageNo );

  UlIndex.IndexPage indexPageWriteLock( UlSqlStmt stmt, int page_no );

  void indexPageWriteUnlock( UlSqlStmt stmt, UlIndex.IndexPage pPage, int nPageNo );

  int indexRootNew( UlSqlStmt stmt, UlIndex index );

  void indexRootFree( UlSqlStmt stmt, UlIndex index );

  UlIndex.IndexRoot indexRootReadLock( UlSqlStmt stmt, UlIndex index );

  void indexRootReadUnlock( UlSqlStmt stmt, UlIndex.IndexRoot pIndexRoot, UlIndex index );

  UlIndex.IndexRoot indexRootWriteLock( UlSqlStmt stmt, UlIndex index );

  void indexRootWriteUnlock( UlSqlStmt stmt, UlIndex.IndexRoot pIndexRoot, UlIndex index );

  boolean indexRootDefrag( UlSqlStmt stmt, UlDefragIterator iter );

  /**
   * Unlike indexRootDefrag, which returns a boolean, this step receives the last page and returns
   * an int page number.
   */
  int indexPageDefrag( UlSqlStmt stmt, UlDefragIterator iter, int last_page );
}
