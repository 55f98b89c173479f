/*
 * Declares the memory manager contract that the runtime allocates through. It covers byte and char
 * arrays, expanded rows, compare controls, table uses, typed values and blobs, SQLDA objects, row
 * store and retrieve records, block descriptors and block-manager state, and transaction pages.
 * Each alloc method has a free counterpart for the same type. Transaction pages are handled by
 * number and are reached through paired lock and unlock calls. The nested CacheController declares
 * allocate, reuse, reset and release steps over plain Object arrays.
 */
package welredex.ultralite.runtime;

//******************************************************************************
//                                 MemMgr
//******************************************************************************

/*
 | The MemMgr interface provides a clear definition of a memory manager for
 | the Ultralite runtime. It defines a "guide" for use when either
 | (a) implementing a new memory manager, or (b) conforming the Ultralite
 | runtime to a new mgr implementation.
 |
 | It covers the allocation and release of the runtime's arrays, values,
 | rows, block descriptors and transaction pages.
 */

//******************************************************************************
//                             MemMgr
//******************************************************************************

public interface MemMgr {

  void complete();

  /**
   * Together with complete(), this is one of the two members outside the alloc/free and
   * lock/unlock pairs.
   */
  void setMaxColCount( int maxColCount );

  byte[] allocByteArray( int iLen );

  /**
   * The array frees return an array of the same type, byte[] here and char[] for freeCharArray,
   * while the frees for values, rows and records return nothing.
   */
  byte[] freeByteArray( byte[] pArray );

  ExpandedRow allocExpandedRow();

  void freeExpandedRow( ExpandedRow pRow );

  /**
   * The compare control is built from the running statement and the expanded row, both passed as
   * arguments.
   */
  UlIndex.CompareCtl allocCompareCtl( UlSqlStmt stmt, ExpandedRow exprow );

  void freeCompareCtl( UlIndex.CompareCtl pCC );

  TableUse allocTableUse();

  void freeTableUse( TableUse pTblUse );

  UlValue allocUlBinary( int size );

  void freeUlBinary( UlValue value );

  UlBlob.Binary allocUlBlobBinary( int iLen );

  void freeUlBlobBinary( UlBlob.Binary pBlob );

  UlBlob.VarChar allocUlBlobVarChar( int iLen );

  void freeUlBlobVarChar( UlBlob.VarChar pBlob );

  UlChar allocUlChar( int iLen );

  void freeUlChar( UlChar pString );

  char[] allocCharArray( int iLen );

  char[] freeCharArray( char[] pArray );

  /**
   * An integer value takes its domain, a binary, char or blob value takes a length, and numeric
   * takes its value size in bytes, while double, real and the date and time values take nothing.
   */
  UlInteger allocUlInteger( UlDomain pDom );

  void freeUlInteger( UlInteger pInt );

  UlValue allocUlDouble();

  void freeUlDouble( UlValue pDbl );

  UlValue allocUlReal();

  void freeUlReal( UlValue pReal );

  UlValue allocUlNumeric( int val_size_in_bytes );

  void freeUlNumeric( UlValue pNum );

  UlValue allocUlDateTime();

  void freeUlDateTime( UlValue pDT );

  UlValue allocUlDate();

  void freeUlDate( UlValue pDate );

  UlValue allocUlTime();

  void freeUlTime( UlValue pDT );

  UlValue allocUlTimestamp();

  void freeUlTimestamp( UlValue pDT );

  UlSqlda allocUlSqlda( int iLen );

  void freeUlSqlda( UlSqlda pDa );

  /**
   * Row retrieve and store records are both built from the same three inputs: the stored row, the
   * last client number and the sync statement.
   */
  RowRetrieve allocRowRetrieveInfo( StoredRow pRow, int last_client_nbr, UlSyncStmt pSyncStmt );

  void freeRowRetrieveInfo( RowRetrieve pRetrieve );

  RowStore allocRowStoreInfo( StoredRow pRow, int last_client_nbr, UlSyncStmt pSyncStmt );

  void freeRowStoreInfo( RowStore pStore );

  /**
   * The row limit is an int, while the block row count and column count are shorts.
   */
  PsBase.Ul_Ps_Blk_Desc allocUlPsBlkDesc( int max_rows, short blk_rows, short cols );

  void freeUlPsBlkDesc( PsBase.Ul_Ps_Blk_Desc pDesc );

  PsBase.Ul_Ps_BlkMgr_Context allocUlPsBlkMgrCtx();

  void freeUlPsBlkMgrCtx( PsBase.Ul_Ps_BlkMgr_Context ctx );

  /**
   * Every operation is declared over Object, so one controller can serve arrays of any element
   * type; only maybeFree reports a boolean outcome.
   */
  public interface CacheController {

    public abstract Object allocNew( int size );

    public abstract Object maybeAlloc( int size );

    public abstract Object maybeReset( Object array, int size );

    public abstract boolean maybeFree( Object array );
  };

  public abstract TransactionPageIterator allocTransactionPageIterator( UlSqlStmt stmt );

  public abstract void freeTransactionPageIterator( TransactionPageIterator iterator );

  // transaction pages
  public int transactionPageNew( int txn_no );

  /**
   * A transaction page is addressed by the int returned from transactionPageNew.
   */
  public void transactionPageFree( int tranno );

  /**
   * Each lock call returns the page object, and the matching unlock takes that page back together
   * with the same number, for read and write alike.
   */
  public TransactionPage transactionPageReadLock( int tranno );

  public void transactionPageReadUnlock( TransactionPage page, int tranno );

  public TransactionPage transactionPageWriteLock( int tranno );

  public void transactionPageWriteUnlock( TransactionPage page, int tranno );
}
