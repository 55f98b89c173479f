package welredex.ultralite.runtime;

/**
 * Walks the database one small step per call. For each table it visits the map root, each map
 * page, each index root and its pages, then the rows. A full pass that moves no blocks ends the
 * defrag.
 */
public class UlDefragIterator
{
	/** Current database for defragging */
	public UlSqlStmt	_stmt;
	public UlDatabase	_db;

	private PermMemMgr	_pmemmgr;
	private MemMgrIndex	_mmi;

	public static final short DFS_START			= 0;
	public static final short DFS_TABLE			= 1;
	public static final short DFS_TABLE_MAP		= 2;
	public static final short DFS_TABLE_MAP_PAGE= 3;
	public static final short DFS_INDEX_ROOT	= 4;
	public static final short DFS_INDEX_PAGE	= 5;
	public static final short DFS_ROW			= 6;
	public static final short DFS_END			= 7;

	protected short				_state;
	protected int				_table_id;	// current table
	protected int				_index_id;	// current index_id for table
	protected UlIndex			_index;		// current index
	protected int					_iter;		// current position within the state

	protected int					_blocks_moved;	// moved during the current step
	protected int				_total_blocks_moved;	// total from beginning of defrag
	protected int				_blocks_moved_since_checkpoint;

	/** Constructor
	 *		@param s is the statement whose database is being defragmented
	 */
	public UlDefragIterator(UlSqlStmt s)
	{
	// Takes the same lock as ulStoreDefragStep, so construction and steps never overlap.
	synchronized (UlSqlStmt.getSynchLock()) {
		_stmt = s;

		_db = _stmt._connection._database;
		_pmemmgr = _stmt.persistentMemMgr();
		_state = DFS_START;

		// _mmi is set only when a persistent memory manager exists.
		if( _pmemmgr != null ) {
			_mmi = _pmemmgr.getMemMgrIndex();
			_pmemmgr.isDefragmentable();
		}
	}
	}

	/** Use this method to step through the database and defragment it
	* a bit.  If it considers that it is 100% defragmented then it will return true.
	*/
	public boolean ulStoreDefragStep()
	{
	synchronized (UlSqlStmt.getSynchLock()) {
		boolean complete = false;

		switch( _state ) {
		case DFS_START:
			_pmemmgr.PS_LOG("PsDF: [s=start]");

			// Starting a pass clears the per-pass total, so DFS_END sees only blocks moved during
			// this pass.
			_state = DFS_TABLE;
			_table_id = 0;

			_iter = 0;
			_blocks_moved = 0;
			_total_blocks_moved = 0;
			break;
		case DFS_TABLE:
			_state = DFS_TABLE_MAP;
			break;
		case DFS_TABLE_MAP:
			_pmemmgr.PS_LOG("PSDF: [s=table_map][table_id=" + _table_id + "]");

			// Defragment the map root
			boolean relocated = _pmemmgr.mapRootDefrag( _stmt, this );
			_pmemmgr.PS_LOG("PSDF:   MapRoot relocated: " + relocated );

			_state = DFS_TABLE_MAP_PAGE;
			break;
		case DFS_TABLE_MAP_PAGE: {
			// Defragment the map page at the current position of this table's map root
			int page_index = _iter;
			PermMemMgr mgr = _stmt.persistentMemMgr();
			int handle_map = _stmt._connection._database._table[_table_id]._handle_map;
			MapRoot root = mgr.mapRootReadLock( _stmt, handle_map );
			if( root != null ) {
				if( page_index >= root._last ) {
					_iter = 0;
				} else {
					_iter++;
				}
				// _last is the last valid slot, inclusive. With _last = 2, slots 0, 1 and 2 are
				// visited over three steps, and _iter wraps to 0 after slot 2.
				int page = ( page_index <= root._last ) ? root._page[page_index] : 0;
				// The read lock is dropped before the page is moved. The root is reopened for
				// writing only when the page actually moved.
				mgr.mapRootReadUnlock( _stmt, root, handle_map );
				if( page != 0 ) {
					int new_page = mgr.mapPageDefrag( _stmt, this, page );
					if( new_page != 0 ) {
						MapRoot write_root = mgr.mapRootWriteLock( _stmt, handle_map );
						if( write_root != null ) {
							write_root._page[page_index] = new_page;
							mgr.mapRootWriteUnlock( _stmt, write_root, handle_map );
						}
					}
				}
			}
			// _iter back at 0 means the map is finished, and index work starts from index 0.
			if( _iter == 0 ) {
				_state = DFS_INDEX_ROOT;
				_index_id = 0;
			}
			break;
		}
	

		case DFS_INDEX_ROOT:
			_pmemmgr.PS_LOG("PSDF: [s=index_root][index_id=" + _index_id + "]");

			// Save the current index for use in other states
			_index = _db._table[_table_id]._index[_index_id];

			// Defragment the index root for this index
			relocated = _mmi.indexRootDefrag( _stmt, this );
			_pmemmgr.PS_LOG("PSDF:   IndexRoot relocated: " + relocated );

			_state = DFS_INDEX_PAGE;
			break;
		case DFS_INDEX_PAGE: {
			// Defragment the index page at the current position of the index root
			UlIndex index = _index;
			int page_index = _iter;
			MemMgrIndex mmi = _stmt.memMgrIndex();
			UlIndex.IndexRoot root = mmi.indexRootReadLock( _stmt, index );
			if( root != null ) {
				if( page_index >= root.last ) {
					_iter = 0;
				} else {
					_iter++;
				}
				int page = ( page_index <= root.last ) ? root.page[page_index] : 0;
				mmi.indexRootReadUnlock( _stmt, root, index );
				if( page != 0 ) {
					int new_page = mmi.indexPageDefrag( _stmt, this, page );
					if( new_page != 0 ) {
						UlIndex.IndexRoot write_root = mmi.indexRootWriteLock( _stmt, index );
						if( write_root != null ) {
							write_root.page[page_index] = new_page;
							mmi.indexRootWriteUnlock( _stmt, write_root, index );
						}
					}
				}
			}
			// After the last index, the table's rows come next, with _iter at 0 again.
			if( _iter == 0 ) {
				++_index_id;
				if( _index_id >= _db._table[_table_id]._index.length ) {
					_state = DFS_ROW;
				} else {
					_state = DFS_INDEX_ROOT;
				}
			}
			break;
		}


		case DFS_ROW:
			MapRoot.defragRow(_stmt, this);
			// _iter is 0 on entry, so the table is left after one row step unless defragRow leaves
			// _iter non-zero.
			if( _iter == 0 ) {
				++_table_id;
				if( _table_id >= _db._table.length )
					_state = DFS_END;
				else {
					_state = DFS_TABLE;
				}
			}
			break;
	
		case DFS_END:
			_pmemmgr.PS_LOG("PSDF: [s=end][blocks_moved=" + _total_blocks_moved + "]");

			_state = DFS_START;

			// Only do a checkpoint when we have finished defragmenting
			// the entire database.
			if( _total_blocks_moved == 0 ) {
				// Only a pass with no moves reports completion; otherwise the next call starts a
				// fresh pass.
				complete = true;

				// only do the checkpoint when we absolutely have to.
				if( _blocks_moved_since_checkpoint > 0 ) {
					_pmemmgr.PS_LOG(
						"PSDF: [s=chkpnt]" +
						"[blocks_moved_since_checkpoint=" + _blocks_moved_since_checkpoint + "]" +
						"[utilization=" + _pmemmgr.ulStorageGetUtilization(_stmt) + "%]"
					);
	
					_blocks_moved_since_checkpoint = 0;
					_pmemmgr.ulStorageCheckpoint(_stmt, false);
				}
			}
			break;
	
		}

		// The defrag calls receive this iterator and may add to _blocks_moved. Here it is folded
		// into both totals and cleared for the next step.
		if( _blocks_moved > 0 ) {
			_total_blocks_moved += _blocks_moved;
			_blocks_moved_since_checkpoint += _blocks_moved;
			// A checkpoint happens only after 16 or more moved blocks with utilization above 95%.
			// Otherwise the count carries over to a later step or to DFS_END.
			_blocks_moved = 0;

			// For each block move, check to see if we have moved
			// more than n number of blocks, and if we have then
			// we should consider checkpointing the file.
			if( _blocks_moved_since_checkpoint >= 16 ) {
				// only do the checkpoint if we are more than 95% utilized
				if( _pmemmgr.ulStorageGetUtilization(_stmt) > 95 ) {
					_pmemmgr.PS_LOG(
						"PSDF: [s=chkpnt]" +
						"[blocks_moved=" + _total_blocks_moved + "]" +
						"[utilization=" + _pmemmgr.ulStorageGetUtilization(_stmt) + "%]"
					);
	
					_blocks_moved_since_checkpoint = 0;
					_pmemmgr.ulStorageCheckpoint(_stmt, false);
				}
			}
		}

		return complete;
	}
	}

	public String toString() {
		return	"[blocks_moved=" + _blocks_moved + "]" +
				"[state=" + _state + "]" +
				"[table_id=" + _table_id + "]" +
				"[index_id=" + _index_id + "]" +
				"[iter=" + _iter + "]";
	}
}
