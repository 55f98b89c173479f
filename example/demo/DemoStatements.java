/*
 * Turns each SQL text of DemoDb.SQL into a prepared statement that walks a small tree of Dfo nodes
 * over the table rows. alloc picks the class by statement number. Insert and ByKey change rows
 * between executeBegin and executeEnd. The three SELECT classes put their tree under a DfoMother,
 * which open() prepares for a new cursor and fetch() then drives row by row. Values move between
 * the cursor's parameter and output areas and a table row through setColumn and getColumn,
 * converted by the column domains.
 */
package demo;

import java.sql.ResultSet;
import java.sql.SQLException;

import welredex.ultralite.jdbc.UlPreparedStatement;
import welredex.ultralite.runtime.Dfo;
import welredex.ultralite.runtime.DfoCopy;
import welredex.ultralite.runtime.DfoFilter;
import welredex.ultralite.runtime.DfoGroupBy;
import welredex.ultralite.runtime.DfoIndexScan;
import welredex.ultralite.runtime.DfoJoin;
import welredex.ultralite.runtime.DfoMother;
import welredex.ultralite.runtime.DfoRootInsertValues;
import welredex.ultralite.runtime.DfoTableScan;
import welredex.ultralite.runtime.ExpandedRow;
import welredex.ultralite.runtime.Table;
import welredex.ultralite.runtime.TableUse;
import welredex.ultralite.runtime.UlAutoinc;
import welredex.ultralite.runtime.UlConnection;
import welredex.ultralite.runtime.UlCursor;
import welredex.ultralite.runtime.UlDomain;
import welredex.ultralite.runtime.UlDomainBlob;
import welredex.ultralite.runtime.UlDomainDateTime;
import welredex.ultralite.runtime.UlDomainInteger;
import welredex.ultralite.runtime.UlDomainNumeric;
import welredex.ultralite.runtime.UlDomainString;
import welredex.ultralite.runtime.UlInteger;
import welredex.ultralite.runtime.UlRtChar;
import welredex.ultralite.runtime.UlRtDateTime;
import welredex.ultralite.runtime.UlRtGeneric;
import welredex.ultralite.runtime.UlSqlda;
import welredex.ultralite.runtime.UlValue;

/**
 * The example's compiled statements, one class per SQL text of DemoDb.SQL,
 * written by hand as ulgen would generate them: each builds a Dfo tree.
 */
final class DemoStatements
{
    /**
     * Shared domains, built with the same alloc arguments as the matching columns in
     * DemoDb.instantiateTables, so parameter and result descriptions agree with the table columns
     * they feed or read.
     */
    static final UlDomain INT = UlDomainInteger.alloc(2);
    static final UlDomain NAME = UlDomainString.alloc(9, 40);
    static final UlDomain CITY = UlDomainString.alloc(9, 20);
    static final UlDomain ITEM = UlDomainString.alloc(9, 30);
    static final UlDomain TEXT = UlDomainBlob.alloc(10, 0);
    static final UlDomain BYTES = UlDomainBlob.alloc(12, 0);
    static final UlDomain STAMP = UlDomainDateTime.alloc(13);
    static final UlDomain AMOUNT = UlDomainNumeric.alloc(3, 10, 2);

    /**
     * Numbers start at 1, so stmt_no n serves DemoDb.SQL[n-1]. Case 1 takes all three customer
     * columns from parameters, cases 3 and 7 leave column 0 to autoincrement, and case 5 is the
     * UPDATE whose second parameter is the key and whose first is the new city. Any other number
     * gets null.
     */
    static UlPreparedStatement alloc(int stmt_no, UlConnection conn) {
	switch (stmt_no) {
	case 1: return new Insert(conn, new UlDomain[] { INT, NAME, CITY }, DemoDb.CUSTOMER, new int[] { 0, 1, 2 }, -1);
	case 2: return new CustomersInCity(conn);
	case 3: return new Insert(conn, new UlDomain[] { INT, ITEM }, DemoDb.ORDERS, new int[] { 1, 2 }, 0);
	case 4: return new OrderCounts(conn);
	case 5: return new ByKey(conn, new UlDomain[] { CITY, INT }, DemoDb.CUSTOMER, 1, 2, 0);
	case 6: return new ByKey(conn, new UlDomain[] { INT }, DemoDb.CUSTOMER, 0, -1, -1);
	case 7: return new Insert(conn, new UlDomain[] { TEXT, BYTES, STAMP, AMOUNT }, DemoDb.DOC, new int[] { 1, 2, 3, 4 }, 0);
	case 8: return new DocById(conn);
	case 9: return new ByKey(conn, new UlDomain[] { INT }, DemoDb.DOC, 0, -1, -1);
	}
	return null;
    }

    /** Base of the statements: the Dfo tree and the copying of values. */
    abstract static class Statement extends UlPreparedStatement
    {
	/**
	 * Root of the statement's Dfo tree; each subclass sets it in its constructor, and fetch, open
	 * and the update loops all run through it.
	 */
	protected DfoMother _mother;

	Statement(UlConnection conn, UlDomain[] in) {
	    super(conn, in);
	}

	/** Copies parameter p of the cursor into column col of the row. */
	void setColumn(UlCursor c, ExpandedRow row, int col, int p) {
	    // The NULL flag is copied first and the value converted only for a non-NULL parameter, so
	    // a NULL parameter leaves the old value in place but flagged as NULL.
	    row._column._null[col] = c._sqlda_in._null[p];
	    if (!row._column._null[col]) {
		UlRtGeneric.convert(this, row._table._domains[col], _domains_in[p], row._column._value[col], c._sqlda_in._value[p]);
	    }
	}

	/** Copies column col of the row into value i of the cursor's current row. */
	static void getColumn(UlCursor c, int i, ExpandedRow row, int col) {
	    UlSqlda out = c._sqlda_out;
	    // As in setColumn, the value is assigned only when the column is not NULL; for a NULL
	    // column the flag alone marks the output empty.
	    out._null[i] = row._column._null[col];
	    if (!out._null[i]) {
		out._value[i].assign(row._column._value[col], row._table._domains[col]);
	    }
	}

	/** Runs a SELECT: a new cursor over the Dfo tree. */
	ResultSet open(UlDomain[] out, String[] names) throws SQLException {
	    // Clears any recorded error and closes a cursor this statement still holds, so each open
	    // starts one new cursor. The tree is prepared for forward fetching between openBegin and
	    // openEnd, and throwOnError turns an error recorded on the way into an SQLException.
	    resetError();
	    closeOpenedCursor();
	    _result_names = names;
	    UlCursor c = openBegin(out, _domains_in, 1, 0, names, null);
	    _mother.prepare(c, Dfo.DIR_FORWARD);
	    openEnd(c);
	    throwOnError();
	    return (ResultSet) c;
	}

	public void fetch(UlCursor c, boolean first, int which) {
	    fetch(_mother, c, first, which);
	}

	public boolean returnsResultSet() {
	    // Of the classes here, only the SELECT classes set _result_names, in their constructors.
	    // executeStatement therefore sends them to open() and sends Insert and ByKey to update().
	    return _result_names != null;
	}

	protected boolean executeStatement() throws SQLException {
	    if (returnsResultSet()) {
		open();
		return true;
	    }
	    update();
	    return false;
	}
    }

    /** A scan of a table in the order of one of its indexes. */
    static class Scan extends DfoTableScan
    {
	Scan(int slot, int table, int index) {
	    super(slot, table, index);
	}

	TableUse use(UlCursor c) {
	    return getTableUse(c);
	}
    }

    /** A scan of the rows whose first index column equals a value put in place by key(). */
    abstract static class KeyScan extends DfoIndexScan
    {
	KeyScan(int slot, int table, int index) {
	    super(slot, table, index, 1, false);
	}

	abstract void key(UlCursor c, ExpandedRow row);

	TableUse use(UlCursor c) {
	    return getTableUse(c);
	}

	/**
	 * Before each lookup, key() fills the key column of the table use's row; lookupStart then
	 * searches the index on its first column in the given direction.
	 */
	protected boolean start(UlCursor c, byte direction) {
	    TableUse tu = getTableUse(c);
	    key(c, tu._row);
	    tu.lookupStart(direction, 1);
	    return true;
	}

	protected boolean check(UlCursor c, byte direction) {
	    return true;
	}
    }

    /** INSERT INTO t (...) VALUES (?, ...): parameter p goes to column cols[p];
     *  column autoinc (if not -1) takes the table's next (global) autoincrement value. */
    static final class Insert extends Statement
    {
	/**
	 * _cols[p] is the table column that parameter p fills; _autoinc is the column given an
	 * autoincrement value, or -1 for none.
	 */
	private final int[] _cols;
	private final int _autoinc;
	private final Root _root;

	static final class Root extends DfoRootInsertValues
	{
	    Root(int table) {
		super(0, table, 0);
	    }

	    TableUse use(UlCursor c) {
		// The table use lives in the cursor's execution state under this node's index, so it can
		// be read only after executeBegin has built that state.
		return ((DfxRootInsertValues) c.getDfx(_dfx_index)).getTableUse();
	    }
	}

	Insert(UlConnection conn, UlDomain[] in, int table, int[] cols, int autoinc) {
	    super(conn, in);
	    _cols = cols;
	    _autoinc = autoinc;
	    _root = new Root(table);
	    _mother = new DfoMother(_root, 1, null);
	}

	public boolean update() throws SQLException {
	    UlCursor c = executeBegin(null, _domains_in, _mother, null, null);
	    // A null cursor means executeBegin failed: its recorded error is thrown, and false is
	    // returned only if none was recorded.
	    if (c == null) {
		throwOnError();
		return false;
	    }
	    TableUse tu = _root.use(c);
	    ExpandedRow row = tu._row;
	    Table table = tu._table;
	    // Every column starts NULL, so one that gets no parameter and no autoincrement value stays
	    // NULL and is caught by the nullable check below.
	    for (int col = 0; col < row._column._count; col++) {
		row._column._null[col] = true;
	    }
	    for (int p = 0; p < _cols.length; p++) {
		setColumn(c, row, _cols[p], p);
	    }
	    if (_autoinc >= 0) {
		// The helper's boolean result becomes the column's NULL flag. The global helper is chosen
		// when the table has a multiplier, which DemoDb sets (1000) only for doc, so doc keys take
		// the global path and order keys the plain one.
		UlValue v = row._column._value[_autoinc];
		row._column._null[_autoinc] = table._gautoinc_multiplier != 0
		    ? UlAutoinc.getGlobalAutoincInteger(this, v, table) : UlAutoinc.getAutoincInteger(this, v, table);
	    }
	    for (int col = 0; col < row._column._count; col++) {
		// Bit col%8 of byte col/8 of the nullable bitmap marks a nullable column. For customer,
		// 0x04 sets only bit 2 (city), so a NULL name in column 1 is refused; for doc, 0x1E allows
		// NULL in columns 1 to 4 but not in the key.
		if (row._column._null[col] && (table._nullable[col / 8] & (1 << (col % 8))) == 0) {
		    UlRtGeneric.columnCannotBeNull(this);
		}
	    }
	    // The row is inserted only if the NULL check and the conversions recorded no error;
	    // executeEnd runs either way.
	    if (_asa_error >= 0) {
		tu.insert();
	    }
	    executeEnd(c, _mother);
	    return false;
	}
    }

    /** UPDATE t SET column set_col = ? (parameter set_param) WHERE key = ?, or,
     *  with set_col -1, DELETE FROM t WHERE key = ?. */
    static final class ByKey extends Statement
    {
	private final int _set_col;
	private final int _set_param;
	private final KeyScan _scan;

	/**
	 * A _set_col of -1 means delete; key_param is the parameter that holds the key. For case 5,
	 * key_param 1, set_col 2 and set_param 0 mean the second ? is the id and the first is the city
	 * written into column 2.
	 */
	ByKey(UlConnection conn, UlDomain[] in, int table, final int key_param, int set_col, int set_param) {
	    super(conn, in);
	    _set_col = set_col;
	    _set_param = set_param;
	    // The scan uses index 0, the primary key, and copies the key parameter into row column 0
	    // before each lookup.
	    _scan = new KeyScan(0, table, 0) {
		void key(UlCursor c, ExpandedRow row) {
		    setColumn(c, row, 0, key_param);
		}
	    };
	    _mother = new DfoMother(_scan, 1, null);
	}

	public boolean update() throws SQLException {
	    UlCursor c = executeBegin(null, _domains_in, _mother, null, null);
	    if (c == null) {
		throwOnError();
		return false;
	    }
	    TableUse tu = _scan.use(c);
	    // Fetching stops at the first recorded error or when the tree is no longer on a row. Each
	    // fetched row is either deleted, or has its column set from the parameter and is then
	    // updated.
	    while (_asa_error >= 0 && _mother.fetch(c, Dfo.DIR_FORWARD) == Dfo.DFO_ON_ROW) {
		if (_set_col < 0) {
		    tu.delete();
		} else {
		    setColumn(c, tu._row, _set_col, _set_param);
		    tu.update();
		}
	    }
	    executeEnd(c, _mother);
	    return false;
	}
    }

    /** SELECT id, name, city FROM customer WHERE city = ? ORDER BY name */
    static final class CustomersInCity extends Statement
    {
	private static final UlDomain[] OUT = { INT, NAME, CITY };
	private static final String[] NAMES = { "id", "name", "city" };

	CustomersInCity(UlConnection conn) {
	    super(conn, new UlDomain[] { CITY });
	    // Index 1 is the name index, so scanning by it yields the ORDER BY name without a sort.
	    final Scan scan = new Scan(0, DemoDb.CUSTOMER, 1);
	    Dfo filter = new DfoFilter(scan) {
		protected byte testPredicate(UlCursor c) {
		    ExpandedRow row = scan.use(c)._row;
		    // A row passes only when both its city and the parameter are non-NULL and compare
		    // equal. A NULL city, such as Dee's in Main, never matches, and a NULL parameter
		    // matches nothing.
		    boolean equal = !row._column._null[2] && !c._sqlda_in._null[0]
			&& UlRtChar.compare(CustomersInCity.this, row._column._value[2], c._sqlda_in._value[0]) == 0;
		    return equal ? Dfo.FETCH_SUCCESS : Dfo.FETCH_EOF;
		}
	    };
	    _mother = new DfoMother(new DfoCopy(filter) {
		public byte fetch(UlCursor c, byte direction) {
		    // Output values are copied only after the child reports success, from the row the scan
		    // is on; output positions 0 to 2 match row columns 0 to 2.
		    byte state = _child.fetch(c, direction);
		    if (state == Dfo.FETCH_SUCCESS) {
			ExpandedRow row = scan.use(c)._row;
			for (int i = 0; i < 3; i++) {
			    getColumn(c, i, row, i);
			}
		    }
		    return state;
		}
	    }, 1, null);
	    _result_names = NAMES;
	}

	public ResultSet open() throws SQLException {
	    return open(OUT, NAMES);
	}
    }

    /** SELECT c.id, c.name, COUNT(*) FROM customer c JOIN orders o ON o.cust_id = c.id GROUP BY c.id, c.name */
    static final class OrderCounts extends Statement
    {
	private static final UlDomain[] OUT = { INT, NAME, INT };
	private static final String[] NAMES = { "id", "name", "count" };

	OrderCounts(UlConnection conn) {
	    super(conn, null);
	    // Customers are read in primary-key order, so all join rows of one customer arrive
	    // together. For each customer, the orders scan uses index 1, the foreign key on cust_id,
	    // and key() asks for orders whose column 1 equals that customer's id.
	    final Scan customers = new Scan(2, DemoDb.CUSTOMER, 0);
	    KeyScan orders = new KeyScan(3, DemoDb.ORDERS, 1) {
		void key(UlCursor c, ExpandedRow row) {
		    ExpandedRow customer = customers.use(c)._row;
		    row._column._null[1] = false;
		    row._column._value[1].assign(customer._column._value[0], INT);
		}
	    };
	    _mother = new DfoMother(new DfoGroupBy(0, new DfoJoin(1, customers, orders, false)) {
		protected void aggrInit(UlCursor c) {
		    // A NULL in output 0 marks a group that has no row yet.
		    c._sqlda_out._null[0] = true;
		}

		protected boolean aggrEval(UlCursor c) {
		    ExpandedRow customer = customers.use(c)._row;
		    UlSqlda out = c._sqlda_out;
		    // The first row of a group copies id and name and sets the count to 0, and a row of
		    // another customer returns false to end the group. Each accepted row then adds 1:
		    // customer 1 with tea and cake gives 0+1, then 2.
		    if (out._null[0]) {
			getColumn(c, 0, customer, 0);
			getColumn(c, 1, customer, 1);
			out._null[2] = false;
			((UlInteger) out._value[2]).setValue(0);
		    } else if (out._value[0].compare(customer._column._value[0]) != 0) {
			return false;
		    }
		    ((UlInteger) out._value[2]).add(1L);
		    return true;
		}
	    }, 4, null);
	    _result_names = NAMES;
	}

	public ResultSet open() throws SQLException {
	    return open(OUT, NAMES);
	}
    }

    /** SELECT id, body, data, stamp, amount, DATEADD(DAY, 30, stamp) FROM doc WHERE id = ? */
    static final class DocById extends Statement
    {
	private static final UlDomain[] OUT = { INT, TEXT, BYTES, STAMP, AMOUNT, STAMP };
	private static final String[] NAMES = { "id", "body", "data", "stamp", "amount", "due" };
	private static final UlInteger DAYS = UlInteger.constant(2, 30);

	DocById(UlConnection conn) {
	    super(conn, new UlDomain[] { INT });
	    final KeyScan scan = new KeyScan(0, DemoDb.DOC, 0) {
		void key(UlCursor c, ExpandedRow row) {
		    setColumn(c, row, 0, 0);
		}
	    };
	    _mother = new DfoMother(new DfoCopy(scan) {
		public byte fetch(UlCursor c, byte direction) {
		    byte state = _child.fetch(c, direction);
		    if (state == Dfo.FETCH_SUCCESS) {
			ExpandedRow row = scan.use(c)._row;
			for (int i = 0; i < 5; i++) {
			    getColumn(c, i, row, i);
			}
			// DATEADD is computed here: output 5 takes the NULL flag of stamp and, when stamp is
			// set, gets stamp plus DAYS, that is 30 days.
			c._sqlda_out._null[5] = row._column._null[3];
			if (!row._column._null[3]) {
			    UlRtDateTime.daysAdd(c._sqlda_out._value[5], row._column._value[3], DAYS);
			}
		    }
		    return state;
		}
	    }, 1, null);
	    _result_names = NAMES;
	}

	public ResultSet open() throws SQLException {
	    return open(OUT, NAMES);
	}
    }
}
