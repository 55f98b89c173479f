package welredex.ultralite.runtime;

/**
 * Index over the foreign key columns of a table. Column foreign_cols[k] of
 * this table references column primary_cols[k] of the primary table, whose
 * primary key is its index 0.
 */
public abstract class UlIndexForeign extends UlIndex
{
    /** Next foreign key referencing the same primary table. */
    UlIndexForeign	_next;

    private int		_primary_no;
    private int[]	_foreign_cols;
    private int[]	_primary_cols;
    private Table	_primary;

    protected UlIndexForeign(Table table, int flags, short how_many, int primary_table_no,
			     int[] foreign_cols, int[] primary_cols)
    {
	// Flag 4 is always added to the caller's flags for a foreign key index.
	super(table, flags | 4, how_many);
	_primary_no = primary_table_no;
	_foreign_cols = foreign_cols;
	_primary_cols = primary_cols;
    }

    /** Links this key into the primary table's list of foreign keys. */
    protected void initialize(UlDatabase db) {
	// Runs once only; a second link would set _next to this and make the list a cycle.
	if (_primary == null) {
	    _primary = db._table[_primary_no];
	    _next = _primary._foreign_keys;
	    _primary._foreign_keys = this;
	}
    }

    /** Tells whether the primary row that the foreign row refers to exists, or the key is NULL. */
    boolean rowIsReferencing(UlSqlStmt stmt, ExpandedRow foreign_row, int mode) {
	ExpandedRow primary_row = _primary.allocExpandedRow(stmt);
	// A positive rc, which a NULL key column gives, counts as found without a search; any other
	// non-zero rc counts as not found.
	int rc = copyToPrimary(primary_row, foreign_row);
	boolean found = rc > 0;
	if (rc == 0) {
	    UlIndex.CompareCtl pc = Support._memmgr.allocCompareCtl(stmt, primary_row);
	    _primary._index[0].search(pc, stmt);
	    found = (pc._flags & 0x40) != 0;
	    Support._memmgr.freeCompareCtl(pc);
	}
	_primary.freeExpandedRow(primary_row);
	return found;
    }

    /** Tells whether rows of this table refer to the primary row; modes 2 and 10
     *  also mark those rows deleted by the download. */
    boolean rowIsReferenced(UlSqlStmt stmt, ExpandedRow primary_row, RowIterator iter, int mode) {
	ExpandedRow foreign_row = _table.allocExpandedRow(stmt);
	copyToForeign(foreign_row, primary_row);
	UlIndex.CompareCtl pc = Support._memmgr.allocCompareCtl(stmt, foreign_row);
	search(pc, stmt);
	boolean referenced = (pc._flags & 0x40) != 0;
	if (referenced && (mode == 2 || mode == 10)) {
	    // Every row with an equal key is marked, not only the first one the search found.
	    for (int rowid; (rowid = nextEqual(pc, stmt)) != 0; ) {
		_table.setRowState(stmt, rowid, 14, 3);
	    }
	    // Only an iterator that checks for it gets its earliest modified table updated with this
	    // one.
	    if (iter != null && iter._check_min) {
		iter._min_modified_table = stmt.getDatabase().minTable(iter._min_modified_table, _table);
	    }
	}
	Support._memmgr.freeCompareCtl(pc);
	_table.freeExpandedRow(foreign_row);
	return referenced;
    }

    /**
     * Key values go from the primary row into the foreign columns, converted using the primary
     * table's domains.
     */
    void copyToForeign(ExpandedRow f, ExpandedRow p) {
	copy(f, _foreign_cols, p, _primary_cols, _primary._domains);
    }

    /** Returns non-zero when a key column is NULL or cannot be converted. */
    int copyToPrimary(ExpandedRow p, ExpandedRow f) {
	return copy(p, _primary_cols, f, _foreign_cols, _table._domains);
    }

    /**
     * to_cols[k] pairs with from_cols[k]; from_domains is indexed by the source column number.
     */
    private static int copy(ExpandedRow to, int[] to_cols, ExpandedRow from, int[] from_cols, UlDomain[] from_domains) {
	int result = 0;
	for (int k = 0; k < to_cols.length; k++) {
	    int c = from_cols[k];
	    // A NULL still has its flag copied and sets result 1; later columns get their NULL flags,
	    // but values are assigned only while result is 0, so the first failure's code is kept.
	    boolean is_null = from._column._null[c];
	    to._column._null[to_cols[k]] = is_null;
	    if (is_null) {
		result = 1;
	    } else if (result == 0) {
		result = to._column._value[to_cols[k]].assign(from._column._value[c], from_domains[c]);
	    }
	}
	return result;
    }
}
