/*
 * Holds one fixed page of up to MAX_SIZE (32) logged operations in three parallel arrays: an
 * operation code, a table and a rowid per entry. _next holds the handle of the following page.
 */
package welredex.ultralite.runtime;

public class TransactionPage extends Base implements Reusable {
   /**
    * (-1) >>> 16 is 0xFFFF, used to read the stored short rowids back as unsigned values.
    */
   protected static final int SHORT_TO_INT_MASK = (int) -1 >>> 16;
   protected static final int MAX_SIZE = 1 << 5;
   protected int _next;
   protected byte  []  _operation;
   protected Table []  _table;
   protected short []  _rowid ;

   TransactionPage( int next ) { 
      _next  = next; 
      _operation = new byte[MAX_SIZE];
      _table     = new Table[MAX_SIZE];
      _rowid     = new short[MAX_SIZE];
   }
   public void completed() {
      if(isActive()) {
         _operation = null;
         _table     = null;
         _rowid     = null;
         super.completed();
      }
   }

   static final boolean isFull( int size ) {
      if( size < MAX_SIZE ) {
         return( false );
      }
      return( true );
   }

   int insert( int size,         // size
               int   op,         // operation
               Table table,      // table
               int   rowid ) {    // row id
      

      // The caller passes the current fill count and gets back the next one; isFull says when all
      // 32 entries are used.
      _operation [size] = (byte)op;
      _table     [size] = table;
      _rowid     [size] = (short)rowid;

      return( size + 1 );
   }

   final int getRowid( int size ) {
      // Rowid 40000 is stored as the short -25536 and comes back as 40000.
      return( (int)_rowid[size] & SHORT_TO_INT_MASK);
   }

   public void reuse() {
      // A reused page gets fresh arrays, since completed dropped the old ones.
      _operation = new byte[MAX_SIZE];
      _table     = new Table[MAX_SIZE];
      _rowid     = new short[MAX_SIZE];

      super.reuse();
   }
}
