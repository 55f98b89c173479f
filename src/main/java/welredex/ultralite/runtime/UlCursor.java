package welredex.ultralite.runtime;

/**
 * The result set of a statement: the current row, the per-cursor state (Dfx)
 * of the statement's Dfo tree and the cursor's position.
 * _flags: 0x01 last fetch found no row, 0x02 no current row, 0x10 position
 * unknown, 0x80 last value read was NULL.
 */
public class UlCursor extends Base
{
    public UlSqlStmt		_parent;
    public UlSqlda		_sqlda_out;
    /** The parameters of the query. */
    public UlSqlda		_sqlda_in;
    protected UlDomain[]	_domains_out;
    protected String[]		_column_names_out;
    protected String[]		_table_names_out;
    public byte			_flags;
    public int			_current_posn;
    public byte			_current_dir;
    public boolean		_found;
    TableUse[]			_use;

    private Dfx[]		_dfx;
    private DfoMother		_mother;

    public UlCursor(UlSqlStmt s, UlSqlda params, UlDomain[] d1, UlDomain[] d2, int i1, int i2, String[] n1, String[] n2) {
	this(s, params, d1, d2, n1, n2);
    }

    public UlCursor(UlSqlStmt s, UlDomain[] result) {
	this(s, null, result, null, null, null);
    }

    public UlCursor(UlSqlStmt s, UlSqlda params, UlDomain[] d1, UlDomain[] d2, String[] n1, String[] n2) {
	synchronized (UlSqlStmt.getSynchLock()) {
	    if (s._result_set != null && s._result_set != this) {
		s._result_set.closeCursor();
	    }
	    s.cursorRegister(this);
	    _sqlda_out = UlSqlda.create(d1);
	    _domains_out = d1;
	    _sqlda_in = params;
	    _column_names_out = n1;
	    _table_names_out = n2;
	    _flags = 0x02;
	    _current_dir = 1;
	}
    }

    public Dfx getDfx(int i) {
	return _dfx == null ? null : _dfx[i];
    }

    void setDfx(int i, Dfx dfx) {
	_dfx[i] = dfx;
    }

    void setDfx(Dfx[] dfx) {
	_dfx = dfx;
    }

    public DfoMother getMotherDfo() {
	return _mother;
    }

    void setMotherDfo(DfoMother mother) {
	_mother = mother;
    }

    public void restart() {
	_current_posn = 0;
	_flags &= ~0x01;
    }

    /** COUNT(*) of a table: its rows not deleted. */
    long countAll(int table_no) {
	Table table = _parent.getDatabase()._table[table_no];
	UlInteger count = new UlInteger();
	ExpandedRow row = table.allocExpandedRow(_parent);
	UlSqlStmt._count_rows.iterate(_parent, table, row, false, count);
	table.freeExpandedRow(row);
	return count.getValue();
    }

    /** Completes the Dfo tree, frees the rows and detaches the cursor from its statement. */
    public void closeCursor() {
	synchronized (UlSqlStmt.getSynchLock()) {
	    if (!isActive()) {
		return;
	    }
	    if (_mother != null) {
		_mother.complete(this);
	    }
	    _sqlda_out = UlSqlda.free(_sqlda_out);
	    if (_parent != null && _sqlda_in != _parent._sqlda_in) {
		UlSqlda.free(_sqlda_in);
	    }
	    _sqlda_in = null;
	    if (_parent != null && _parent._result_set == this) {
		_parent.cursorUnRegister();
	    }
	    completed();
	}
    }
}
