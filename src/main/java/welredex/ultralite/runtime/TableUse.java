/*
 * Keeps a cursor on one table through one of its indexes: the rowid and index position of the
 * current row, a base scan direction, and an expanded row buffer that holds the fetched columns. A
 * use is bound by initialize or dfxBegin, which pick the table (instantiating a temp table when
 * the id is past the database's table array), cache the index, allocate the row and link the use
 * into the table's list of uses; fini unlinks it and completed frees the row. Between those calls,
 * start, lookupStart, equalNext and next move the position. Each of them fills a CompareCtl
 * borrowed from the memory manager and hands it back afterwards. The static helpers walk a table's
 * list of uses to rewrite or restore every cursor's rowid after rows move.
 */
package welredex.ultralite.runtime;

public class TableUse extends Base implements Reusable
{
    // Fields
    public TableUse _next;
    /**
     * Reset to zero whenever the use is bound to a table by initialize or dfxBegin.
     */
    public int _ref_count;

    public UlSqlStmt _stmt;

    // Values cached from the statement's database.
    public Table _table;
    public UlIndex _index;

    // The currently-fetched row.
    public ExpandedRow _row;
    /**
     * Rowid of the current row; zero means there is no current row, and delete and update also
     * treat 0xFFFF as none.
     */
    public int _rowid;
    /**
     * Snapshot of _rowid taken by recordCurrentRowids and copied back by restoreCurrentRowids.
     */
    private int _old_rowid;

    // Position of the most-recent search/next.
    UlIndex.IndexPos _posn;

    /**
     * Base direction of this use; each scan call multiplies it by its own direction argument, so a
     * use set to -1 that is asked to move -1 moves with direction 1.
     */
    byte _direction;
    /**
     * State index passed to initialize; dfxBegin sets it to -1.
     */
    int _state_index;
    /**
     * Value passed to initialize, narrowed to a short; dfxBegin sets it to -2.
     */
    short _reset_on_delete;

    {
        _next = null;
        _ref_count = 0;

        _row = null;
        // Each use owns its own position object, which the scan methods replace with the position
        // the index hands back.
        _posn = new UlIndex.IndexPos();
    }

    public int getRowId()
    {
        return( _rowid );
    }

    public void completed()
    {
        // Work happens only while the use is active; the row goes back to its table before the
        // table reference is dropped, because freeing it needs the table.
        if( isActive() ) {
            if( _row != null ) {
                _table.freeExpandedRow( _row );
                _row = null;
            }
            _next = null;
            _table = null;
            _index = null;
            super.completed();
        }
    }

    // Find the row whose index key matches the current row.  If none is
    // found, insert the current row.  Return true if we found the key and
    // false if we had to insert.
    public boolean cursorRow()
    {
        // Searches for _row's index key and then asks for the next equal entry; a rowid of 0 means
        // no match, in which case _row is inserted as it stands, otherwise _row is overwritten
        // with the stored row's columns.
        UlIndex.CompareCtl ctl = Support._memmgr.allocCompareCtl( _stmt, _row );
        ctl._pos = _posn;

        _index.search( ctl, _stmt );

        int rowid = _index.nextEqual( ctl, _stmt );
        // The updated position lives on the control block and must be copied out before the block
        // is freed.
        _posn = ctl._pos;
        _rowid = rowid;

        Support._memmgr.freeCompareCtl( ctl );

        boolean result = false;

        if( rowid == 0 ) {
            insert();
        }
        else {
            _table.rowRetrieve( _stmt, rowid, _row );
            result = true;
        }

        return( result );
    }

    public int delete()
    {
        UlSqlStmt stmt;
        int rowid;
        Table table;

        stmt = _stmt;
        // A negative error or code 100 leaves the statement's status untouched and returns 0.
        if( stmt._asa_error < 0 || stmt._asa_error == 100 ) {
            // Do nothing.
        }
        else if( ( rowid = _rowid ) == 0 || rowid == 0xFFFF ) {
            // There is no current row to delete.
            stmt.setError( -197 );
        }
        else {
            table = _table;
            // Reloads _row from storage, passing the table's _max_how_many, before handing the
            // rowid and row to the statement's delete, whose result is returned.
            table.rowRetrieve( stmt, rowid, _row, table._max_how_many );

            return( stmt.tableUseDelete( table, rowid, _row ) );
        }

        return( 0 );
    }

    public void dfxBegin( int tableid, int indexid )
    {
        // Does nothing once the statement holds a negative error, which leaves the use unbound.
        if( _stmt._asa_error >= 0 ) {
            UlDatabase db;

            db = _stmt._connection._database;
            // Ids inside the database's table array name existing tables; larger ids get a temp
            // table whose stored prefix size and definition values are set up here.
            if( tableid < db._table.length ) {
                _table = db._table[tableid];
            }
            else {
                _table = db.instantiateTempTable( tableid );
                _table.computeStoredPrefixSize();
                db._pmemmgr.loadTableDefnValues( _stmt,db,_table,tableid );
            }

            _index = _table._index[indexid];
            _row = _table.allocExpandedRow( _stmt );
            // Unlike initialize, the direction is fixed at forward, and the state index and reset
            // value get the markers -1 and -2.
            _direction = 1;
            _posn.page = 0;
            _posn.element = 0;
            _rowid = 0;
            _ref_count = 0;
            _state_index = -1;
            _reset_on_delete = -2;

            // Linking into the table's list is what lets updateRows and the rowid snapshot helpers
            // reach this cursor.
            _table.useAdd( this );
        }
    }

    // Start a new scan in the given direction.
    void dfxPrepare( byte direction )
    {
        // Clears the position and rowid without touching the row buffer, so no current row
        // remains.
        _direction = direction;
        _posn.page = 0;
        _posn.element = 0;
        _rowid = 0;
    }

    // Fetch the next row that has the same index columns as the current row.
    // Returns false when exhausted.
    public boolean equalNext( byte direction,
                              int max_cols )
    {
        // Stop after asynch error.
        boolean asynch_error = _stmt._asa_error < 0;

        // After a negative statement error the cursor stays where it is and false is returned.
        if( asynch_error ) {
            return( false );
        }

        UlIndex.CompareCtl ctl = Support._memmgr.allocCompareCtl( _stmt, _row );
        ctl._pos = _posn;
        // Only the first max_cols index columns take part in the match; foreignStart and
        // primaryStart pass 32767.
        ctl._direction = (byte)( direction * _direction );
        ctl._ncols = max_cols;

        int rowid = _index.nextEqual( ctl, _stmt );
        _rowid = rowid;
        _posn = ctl._pos;

        // The local flag is reused as the result: false when no equal entry remains, true after
        // the matching row has been loaded into _row.
        if( rowid == 0 ) {
            asynch_error = false;
        }
        else {
            _table.rowRetrieve( _stmt, rowid, _row );
            asynch_error = true;
        }

        Support._memmgr.freeCompareCtl( ctl );
        return( asynch_error );
    }

    public boolean equalStart( byte direction,
                               int max_cols )
    {
        // Positions at _row's key and then fetches the first equal entry, so the result says
        // whether any match exists.
        lookupStart( direction, max_cols );
        return( equalNext( direction, max_cols ) );
    }

    // Retrieve the current row, given its rowid.
    public void fill( ExpandedRow row )
    {
        // Does nothing when there is no current row, which leaves the caller's buffer as it was.
        if( _rowid != 0 ) {
            _table.rowRetrieve( _stmt, _rowid, row );
        }
    }

    // Return the row with this row_id.
    public void fillFromRowId( UlValue row_id, ExpandedRow row )
    {
        // Expects row_id to hold a UlInteger; its value is narrowed to int.
        fillFromRowId( (int)( (UlInteger)row_id ).getValue(), row );
    }

    public void fillFromRowId( int row_id, ExpandedRow row )
    {
        // Rowid 0 means no row: every column of this use's own buffer is nulled instead, and the
        // caller's row is not touched.
        if( row_id == 0 ) {
            supplyNulls();
        }
        else {
            _rowid = row_id;
            fill( row );
        }
    }

    // Fetch the maximum value of this index
    public static boolean fillFromMax( UlSqlStmt stmt,
                                       ExpandedRow row,
                                       int table_row_id,
                                       int column_row_id )
    {
        // Borrows a temporary use from the memory manager and points it at the caller's row so the
        // fetch lands there. The use's own row is put back before fini, so that completed frees
        // that row and not the caller's.
        MemMgr memmgr = Support._memmgr;
        TableUse btu;
        ExpandedRow save_row;
        int col;

        btu = memmgr.allocTableUse();
        btu._stmt = stmt;
        btu.initialize( table_row_id, column_row_id, (byte)1, 0, 0 );

        save_row = btu._row;
        btu._row = row;

        // The start state -1 is multiplied by the forward direction passed to initialize, and
        // next(-1) then steps backward.
        btu.start( -1 );
        if( btu.next( (byte)-1 ) ) {
            col = 1;
        }
        else {
            col = 0;
            // With an empty index the caller's row is zeroed and false is returned.
            row.zeroOut();
        }

        btu._row = save_row;

        btu.fini();

        memmgr.freeTableUse( btu );

        return( col != 0 );
    }

    // Fetch the minimum value of this index
    public static boolean fillFromMin( UlSqlStmt stmt,
                                       ExpandedRow row,
                                       int table_row_id,
                                       int column_row_id )
    {
        // Mirrors fillFromMax, but start(1) and next(1) take the first entry in index order.
        MemMgr memmgr = Support._memmgr;
        TableUse btu;
        ExpandedRow save_row;
        int r;

        btu = memmgr.allocTableUse();
        btu._stmt = stmt;
        btu.initialize( table_row_id, column_row_id, (byte)1, 0, 0 );

        save_row = btu._row;
        btu._row = row;

        btu.start( 1 );
        if( btu.next( (byte)1 ) ) {
            r = 1;
        }
        else {
            r = 0;
            row.zeroOut();
        }

        btu._row = save_row;

        btu.fini();

        memmgr.freeTableUse( btu );

        return( r != 0 );
    }

    // Detach from the table and release the cached state.
    public void fini()
    {
        // A use whose initialize or dfxBegin was skipped after an error has no table, so there is
        // nothing to unlink.
        if( _table != null ) {
            _table.useRemove( this );
        }

        completed();
    }

    // Fetch the rows that reference the given primary row.
    public boolean foreignStart( TableUse primary,
                                 byte direction )
    {
        // Valid only when this use's index is a foreign-key index; the key columns of the primary
        // row are copied into _row before the search for matching rows.
        UlIndexForeign key = (UlIndexForeign) _index;
        key.copyToForeign( _row, primary._row );

        return( equalStart( direction, 32767 ) );
    }

    public void initialize( int table_row_id, int column_row_id, byte direction, int state_index, int reset_on_delete )
    {
        // Binds the use as dfxBegin does, except that a new temp table gets its definition values
        // loaded before initializeNew, and direction, state index and reset value come from the
        // caller.
        if( _stmt._asa_error >= 0 ) {
            UlDatabase db;

            db = _stmt._connection._database;
            if( table_row_id < db._table.length ) {
                _table = db._table[table_row_id];
            }
            else {
                _table = db.instantiateTempTable( table_row_id );
                db._pmemmgr.loadTableDefnValues( _stmt, db, _table, table_row_id );
                _table.initializeNew( db, table_row_id, _stmt );
            }

            _index = _table._index[column_row_id];
            _row = _table.allocExpandedRow( _stmt );
            _direction = direction;
            _posn.page = 0;
            _posn.element = 0;
            _rowid = 0;
            _ref_count = 0;
            _state_index = state_index;
            _reset_on_delete = (short) reset_on_delete;

            _table.useAdd( this );
        }
    }

    // Insert the current row into its table.
    int insert( int h )
    {
        Table table;
        UlSqlStmt stmt;
        UlConnection cn;

        // The connection's pending last-identity table becomes the current one, and the pending
        // slot is set to 0xFFFF, before anything else, even when the insert is then skipped.
        cn = _stmt._connection;
        cn._last_identity_table = cn._temp_last_identity_table;
        cn._temp_last_identity_table = 0xFFFF;

        // Nothing to do if stopped asynchronously.
        if( _stmt._asa_error >= 0 ) {
            table = _table;
            stmt = _stmt;

            // Referential integrity check.
            if( !table.rowHasReferences( stmt, _row, 1 ) ) {
                // A row whose references are not satisfied raises -194 and returns 0.
                stmt.setError( -194 );
                h = 0;
            }
            else {
                // How much space does the row require?
                int stored_size = table.store( (StoredRow) null, _row, stmt );

                // Allocate that much.
                PermMemMgr mgr = stmt.persistentMemMgr();
                // The first store call, with a null target, only measures the size; storedRowNew
                // then allocates that size and leaves the new stored row in stmt._object, which
                // the second store fills.
                int new_storedrow_handle = mgr.storedRowNew( stmt, stored_size );

                // Turn the row into this stored format.
                StoredRow stored_row = (StoredRow)stmt._object;
                table.store( stored_row, _row, stmt );

                // Rows of a table with blobs increase their blob reference counts.
                if( table._blob_count > 0 ) {
                    _row.incrementBlobCounts( stmt );
                }

                // Check whether the stored row is the same as an existing row.
                boolean duplicate = false;
                // The duplicate check runs only when the caller passed a nonzero h and the table
                // has no blobs; insert() passes 0, so it never checks.
                if( h != 0 && table._blob_count == 0 ) {
                    ExpandedRow temp_row = table.allocExpandedRow( stmt );

                    duplicate =
                        stmt.rowAlreadyPresent( table, stored_row, stored_size,
                                                h, temp_row );

                    table.freeExpandedRow( temp_row );
                }

                // Release the write lock on the stored row.
                mgr.storedRowWriteUnlock( stmt, stored_row, new_storedrow_handle );

                // Free the stored row if it already is present.
                // Otherwise, update the indexes.
                if( duplicate ) {
                    // A duplicate is dropped, and h is returned just as the caller gave it.
                    mgr.storedRowFree( stmt, new_storedrow_handle );
                }
                else {
                    // Otherwise the handle from insertIntoMap becomes the return value, the
                    // epilogue runs with it, and the statement's update count rises by one.
                    h = table.insertIntoMap( new_storedrow_handle, stmt );

                    table.insertEpilogue( stmt, h, _row, new_storedrow_handle );
                    stmt._update_count++;
                }
            }
        }
        else {
            // 0 is returned when a negative error stopped the insert.
            h = 0;
        }
        return( h );
    }

    public int insert()
    {
        return( this.insert( 0 ) );
    }

    // Fetch rows starting from this value.
    public void lookupStart( byte direction,
                             int max_cols )
    {
        // Searches for _row's key over max_cols columns in the combined direction, with
        // tie-breaker 0 going forward and 0xFFFF going backward. After a backward search, one
        // forward step with no comparison row is taken; only the resulting position is kept, and
        // no row is fetched.
        UlIndex.CompareCtl ctl = Support._memmgr.allocCompareCtl( _stmt, _row );
        ctl._direction = (byte)(_direction * direction);
        ctl._pos = _posn;
        ctl._ncols = max_cols;
        ctl._tie_breaker = ( ctl._direction == 1 ) ? 0 : 0xFFFF;

        _index.search( ctl, _stmt );
        if( ctl._direction == -1 ) {
            ctl._direction = 1;
            ctl._row = null;
            _index.next( ctl, _stmt );
        }

        _posn = ctl._pos;

        Support._memmgr.freeCompareCtl( ctl );
    }

    public void lookupStart( byte direction,
                             boolean exclude_val,
                             int max_cols )
    {
        // Works like the other lookupStart, but exclude_val picks the tie-breaker: forward with
        // exclude gives 0xFFFF, forward without gives 0, backward with exclude gives 0 and
        // backward without gives 0xFFFF.
        UlIndex.CompareCtl ctl = Support._memmgr.allocCompareCtl( _stmt, _row );
        ctl._direction = (byte)(_direction * direction);
        ctl._pos = _posn;
        ctl._ncols = max_cols;
        ctl._tie_breaker = ((ctl._direction == 1) == exclude_val) ? 0xFFFF : 0;

        _index.search( ctl, _stmt );
        if( ctl._direction == -1 ) {
            ctl._direction = 1;
            ctl._row = null;
            _index.next( ctl, _stmt );
        }

        _posn = ctl._pos;

        Support._memmgr.freeCompareCtl( ctl );
    }

    // Fetch the next row.
    public boolean next( byte direction )
    {
        // Stop after asynch error.
        boolean asynch_error = _stmt._asa_error < 0;

        if( asynch_error ) {
            return( false );
        }

        UlIndex.CompareCtl ctl = Support._memmgr.allocCompareCtl( _stmt, _row );
        ctl._pos = _posn;
        ctl._direction = (byte)( direction * _direction );

        // Advances one entry and records its rowid and position; _row is not reloaded here, so the
        // columns must be read separately, for example with fill. Returns false at the end, where
        // the rowid is 0.
        _index.next( ctl, _stmt );
        int rowid = ctl._rowid;
        _rowid = rowid;
        _posn = ctl._pos;

        Support._memmgr.freeCompareCtl( ctl );

        return( rowid != 0 );
    }

    // Fetch the primary key row that the given foreign row refers to.
    public boolean primaryStart( TableUse foreign,
                                 byte direction )
    {
        // Copies the key from the foreign use's row into this use's row through the foreign use's
        // index; a nonzero result from copyToPrimary returns false before any search.
        UlIndexForeign key = (UlIndexForeign) foreign._index;
        ExpandedRow primary_row = _row;
        ExpandedRow foreign_row = foreign._row;

        // Fail if the key could not be copied.
        boolean failed = key.copyToPrimary( primary_row, foreign_row ) != 0;
        if( failed ) {
            return( false );
        }

        return( equalStart( direction, 32767 ) );
    }

    public void reset()
    {
        // Rewinds the position and nulls every column, which also clears the current rowid.
        _posn.page = 0;
        _posn.element = 0;
        supplyNulls();
    }

    public void reuse()
    {
        super.reuse();
    }

    public void start( int start_state )
    {
        // The start state is multiplied by the base direction, so a backward use started with 1
        // starts as -1.
        _index.start( _stmt, start_state * _direction, _posn );
    }

    public void supplyNulls()
    {
        // Marks each of the row's _count columns null; only the null flags are set.
        int nullables = _row._column._count;
        for( int i = 0; i < nullables; i++ ) {
            _row._column._null[i] = true;
        }
        _rowid = 0;
    }

    // Truncate this table.
    public void truncate()
    {
        // The cursor is rewound and nulled first, so it holds no rowid into the emptied table.
        reset();

        _table.truncate( _stmt, _table._tno );
    }

    public void update()
    {
        // Uses the same guards as delete: a negative error or code 100 does nothing, and a rowid
        // of 0 or 0xFFFF sets -197.
        if( _stmt._asa_error < 0 || _stmt._asa_error == 100 ) {
            // Do nothing.
        }
        else if( _rowid == 0 || _rowid == 0xFFFF ) {
            // There is no current row to update.
            _stmt.setError( -197 );
        }
        else {
            int oldRID = _rowid;
            // updateEpilogue may give the row a new rowid; when it does, every use of the table
            // still on the old rowid, this one included, is moved to the new one.
            int newRID = _table.updateEpilogue( this );
            if (newRID != oldRID)
                TableUse.updateRows(_table, oldRID, newRID);
        }
    }

    static void updateRows( Table table, int oldRID, int newRID )
    {
        // Walks the table's linked list of uses; a use on oldRID gets newRID and its row reloaded.
        // With old 12 and new 40, a use at 12 moves to 40 with fresh columns, while a use at 13 is
        // left alone.
        TableUse use = table._uses;

        while( use != null ) {
            if (use._rowid == oldRID) {
                use._rowid = newRID;
                use._table.rowRetrieve(use._stmt, use._rowid, use._row);
            }
            use = use._next;
        }
    }

    static Table recordCurrentRowids( Table table )
    {
        // Copies each use's rowid into _old_rowid and returns the table, so the caller can pass it
        // on as last_table to restoreCurrentRowids.
        TableUse use = table._uses;

        while( use != null ) {
            use._old_rowid = use._rowid;
            use = use._next;
        }

        return( table );
    }

    static void restoreCurrentRowids( UlDatabase db, Table last_table )
    {
        // Null means nothing was recorded. Tables are walked in array order and every use's
        // snapshot is copied back, stopping after last_table; with tables 0, 1 and 2 and
        // last_table at 1, uses of tables 0 and 1 are restored and those of table 2 are not.
        if( last_table == null ) {
            return;
        }

        for( int i = 0; i < db._table.length; i++ ) {
            Table table = db._table[i];

            TableUse use = table._uses;
            while( use != null ) {
                use._rowid = use._old_rowid;
                use = use._next;
            }

            if( table == last_table ) {
                return;
            }
        }
    }

    // Position on the row that has the same index key as the current row.
    public boolean warp()
    {
        // Find a row that is indexed exactly as the current row is.
        short cols = _index.noColumns();

        // Searches forward over all index columns for _row's key and fetches the first equal
        // entry, then reloads it; when nothing matches, -197 is set and false returned.
        lookupStart( (byte)1, cols );
        boolean r = equalNext( (byte)1, cols );

        if( r ) {
            fill( _row );
        }
        else {
            _stmt.setError( -197 );
        }

        return( r );
    }
}
