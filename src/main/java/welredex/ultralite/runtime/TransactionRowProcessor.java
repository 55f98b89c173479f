/*
 * Replays a connection's transaction log by walking its chain of pages from
 * conn._transaction_handle. Each logged operation is handed to the subclass's process, newest
 * first within a page. For each entry the iterator gets the operation, table and rowid, a freshly
 * allocated expanded row, and the row's handle and state read from the table's map; the row is
 * freed again after process. TI_PARTIAL limits the walk to the uncommitted operations, and TI_FREE
 * releases each page once it has been read.
 */
package welredex.ultralite.runtime;

public abstract class TransactionRowProcessor 
{
   static final int TI_NULL        = 0;
   static final int TI_PARTIAL     = 0x0001;
   static final int TI_FREE        = 0x0002;

   abstract boolean process( TransactionPageIterator i );

   void iterate( UlSqlStmt stmt, int  tiFlags )
   {
       UlConnection        conn;
       int                 transaction_handle;
       TransactionPageIterator i;
       int                     uncommitted_ops;
       int                     total_ops;
	   int transactionPageHandle;

       conn   = stmt._connection;

       transaction_handle = conn._transaction_handle;

       // No transaction page means there is nothing to do.
       if( transaction_handle == 0 ) return;

       MemMgr mgr = Support._memmgr;
       i = Support._memmgr.allocTransactionPageIterator
         ( stmt );
       uncommitted_ops = conn._operations;
       // The first page holds _transaction_last entries; every later page is treated as full.
       total_ops       = conn._transaction_last;
       for( ;; ) {
           TransactionPage page = 
             mgr.transactionPageReadLock( transaction_handle );
           boolean stopped = false;

           while( total_ops > 0 ) {
               --total_ops;
               // With TI_PARTIAL only conn._operations entries are processed, counting down from
               // the newest.
               if ( (tiFlags & TransactionRowProcessor.TI_PARTIAL) != 0 ) {
                   if (uncommitted_ops == 0) {
                       // When we run out of uncommitted operations
                       // and we've been asked for recent operations,
                       // then we're done.
                       mgr.transactionPageReadUnlock( page,
                         transaction_handle );
                       stopped = true;
                       break;
                   }
                   --uncommitted_ops;
               }

               i._operation        = page._operation[total_ops];
               i._table            = page._table[total_ops];
               i._row_id           = page.getRowid( total_ops );
               i._row              = i._table.allocExpandedRow( stmt );

               // Look up the row handle and state in the table's mapping.
               int i_row_id           = i._row_id;
               int i_row_handle       = 0;
               int i_common_handle    = i._table._handle_map;
               boolean  i_have_row = false;
               byte             info_flags = 0;

               if( i_row_id != 0 ) {
                   PermMemMgr  pmemmgr  = stmt.persistentMemMgr();
                   MapRoot       root = pmemmgr.mapRootReadLock( stmt, i_common_handle );

                   // 256 map entries per page.
                   int index = (i_row_id - 1) / 256;

                   // Rowids start at 1, so rowid 300 lands on map page index 1 at offset 43.
                   int offset = (i_row_id - 1) -
                     (index * 256);
                   int maps_index = root._page[index];

                   if ( maps_index != 0 ) { //present in map.
                       // A dirty count of -1 gives state 0 and connection id 0xF without reading
                       // the map page; otherwise the info byte's low four bits are the state and
                       // its high four the connection id.
                       if (-1 == root._dirty_count[index]) {
                           i._row._state = 0;
                           i._row._connection_id = (byte)0xF;
                       }
                       else {
                           MapPage page1 = 
                             pmemmgr.mapPageReadLock( stmt,
                               maps_index );

                           i_row_handle =
                             page1._row_handle[offset];

                           info_flags   = page1._info[offset];
                           if ( i._row != null ) {
                               i._row._state = (byte)(info_flags & 0xF);
                               i._row._connection_id = 
                               (byte)((info_flags >> 4) & 0xF);
                           }

                           pmemmgr.mapPageReadUnlock( stmt,
                             page1, maps_index );
                       }
                   }
                   pmemmgr.mapRootReadUnlock( stmt, root,
                     i_common_handle );
               }
               // The row handle stays 0 when the rowid is 0 or the map has no page for it.
               i._row_handle = i_row_handle;
               i._have_row = i_have_row;
               this.process(i);

               i._table.freeExpandedRow( i._row );
               i._row = null;

               // A negative statement error after process ends the walk at once, with the page
               // unlocked.
               if( ( stmt._asa_error < 0 ) ) {
                   mgr.transactionPageReadUnlock( page,
                     transaction_handle );
                   stopped = true;
                   break;
               }
           }
           if( stopped )
               break;

           // This page is exhausted; move on to the next one.
           transactionPageHandle = page._next;
           // The next handle is read before the page is unlocked and, with TI_FREE, freed.
           mgr.transactionPageReadUnlock( page,
              transaction_handle );
           if ((tiFlags & TI_FREE) != 0) {
              mgr.transactionPageFree( transaction_handle );
           }
           transaction_handle = transactionPageHandle;
           if( transaction_handle == 0 )
               break;
           total_ops = TransactionPage.MAX_SIZE;
       }

       if(( tiFlags & TI_FREE ) != 0 ) {
             // With TI_FREE the connection is left pointing at the page where the walk stopped,
             // with _transaction_last set to one more than the entries still counted on it.
             conn._transaction_handle  = transaction_handle;
             conn._transaction_last    = total_ops + 1;
       }

       mgr.freeTransactionPageIterator( i );
   }
}
