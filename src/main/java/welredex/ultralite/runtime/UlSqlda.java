/*
 * Holds one row of column values, each with a null flag, in objects that come from and go back to
 * a shared pool in Support._memmgr. create takes a row from the pool and builds an empty value for
 * each column domain. deepCopy makes a separate row with copies of the non-null values. completed
 * and free both run under UlSqlStmt's shared lock. completed releases the values only while the
 * row is still active, so the row is not handed back twice. Column numbers are 1-based in
 * checkColumnNumber and setNull, but getValue and isNull take 0-based indexes.
 */
package welredex.ultralite.runtime;

public class UlSqlda extends Base implements Reusable
{
    public boolean[] _null;
    public int _count;
    /**
     * Parallel arrays: _value[i] and _null[i] describe column i, and _count says how many entries
     * are in use.
     */
    public UlValue[] _value;

    public UlSqlda( int size )
    {
        _value = new UlValue[ size ];
        _null = new boolean[ size ];
        _count = size;
    }

    /**
     * Checks a 1-based column number. With _count 3, only 1, 2 and 3 pass.
     */
    public boolean checkColumnNumber( int column_number )
    {
        if (column_number < 1 || column_number > _count) {
            return false;
        }
        return true;
    }

    /**
     * Must be called under the statement lock, because the pool and the active state are shared
     * between statements.
     */
    public void completed()
    {
        Object __synch_lock = UlSqlStmt.getSynchLock();
        synchronized( __synch_lock)
        {
            // We explicitly check if 'this' has already been returned to
            // avoid a double return of this object to the freelist.
            if( isActive() ) {
                // The values are destroyed before the base class handles completion, so a pooled
                // row never keeps live column values.
                releaseValues();
                super.completed();
            }
        }
   }

    /**
     * A null domain array gives null instead of an empty row.
     */
    public static UlSqlda create(UlDomain[] domains)
    {
        UlSqlda sqlda = null;

        if(domains!=null)
        {
            sqlda = Support._memmgr.allocUlSqlda(domains.length);
            sqlda.initialize(domains);
        }
        return sqlda;
    }


    /**
     * row_domain must have at least _count entries. Null columns get a fresh empty value of their
     * domain and keep their null flag, and only non-null columns are copied with assign.
     */
    public UlSqlda deepCopy(UlDomain[] row_domain )
    {
        int col_index = 0;    // starting from first column
        int col_num = _count;	// number of columns to copy

        UlSqlda new_row = Support._memmgr.allocUlSqlda(col_num);

        for (int index = 0; index < col_num; ++index ) {
            new_row._null[ index ] = _null[ index ];
            new_row._value[ index ] = row_domain[col_index+index].create( );
            if ( _null[ index ] == false )
                new_row._value[ index ].assign( _value[ index ], row_domain[ col_index+index ] );
        }

        return new_row;
    }


    /**
     * Always returns null, so a caller can write x = free(x) to drop its reference in the same
     * step.
     */
    public static UlSqlda free(final UlSqlda sqlda)
    {
        Object __synch_lock = UlSqlStmt.getSynchLock( );
        synchronized( __synch_lock ) {
            if( sqlda != null ) {
                Support._memmgr.freeUlSqlda(sqlda);
            }
            return null;
        }
    }

    public UlValue getValue(int index){
        return _value[index];
    }

    public boolean isNull(int index ){
        return _null[index];
    }

    /**
     * Resets every column to a new value that is not null. _count takes the domain count, so the
     * arrays must be at least that long.
     */
    public void initialize(UlDomain[] row_domain){
        int domsiz = row_domain.length;
        _count = domsiz;
        for( int dom = 0; dom < domsiz; ++dom ) {
            _value[ dom ] = row_domain[ dom ].create( );
            _null[ dom ] = false;
        }
    }

    /**
     * Sets _count to 0 afterwards, so running this again destroys nothing.
     */
    void releaseValues() {
        int count = _count;
        for (int ii = 0; ii<count; ii++){
            _value[ii].destroy();
            _value[ii] = null;
        }
        _count = 0;
    }

    public void reuse() {
        super.reuse();
    }

    /**
     * Takes a 1-based column number, so setNull(1) marks the entry at index 0.
     */
    public void setNull( int index ){
        _null[index - 1] = true;
    }
}
