/*
 * Row iterator for walking transaction pages; both setters forward to the table's setRowState, one
 * with the current row id and one with a given rowid.
 */
package welredex.ultralite.runtime;

public class TransactionPageIterator extends RowIterator 
{
   TransactionPageIterator(){}

   TransactionPageIterator( UlSqlStmt  stmt )
   {
       super( stmt, null );
   }

   void setRowState( int page, int old_state )
   {
       _table.setRowState( _stmt, _row_id, page, old_state );
   }

   void setRowStateRowid( int rowid, int page, int old_state )
   {
       _table.setRowState( _stmt, rowid, page, old_state );
   }
}
