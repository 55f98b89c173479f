package demo;

import java.sql.SQLException;
import java.util.Properties;

import welredex.ultralite.jdbc.JdbcDatabase;
import welredex.ultralite.jdbc.UlPreparedStatement;
import welredex.ultralite.runtime.Collation;
import welredex.ultralite.runtime.ExpandedRow;
import welredex.ultralite.runtime.Table;
import welredex.ultralite.runtime.TablePrimary;
import welredex.ultralite.runtime.UlConnection;
import welredex.ultralite.runtime.UlDatabase;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlDomain;
import welredex.ultralite.runtime.UlDomainBlob;
import welredex.ultralite.runtime.UlDomainDateTime;
import welredex.ultralite.runtime.UlDomainInteger;
import welredex.ultralite.runtime.UlDomainNumeric;
import welredex.ultralite.runtime.UlDomainString;
import welredex.ultralite.runtime.UlIndex;
import welredex.ultralite.runtime.UlIndexForeign;
import welredex.ultralite.runtime.UlPubPredicate;
import welredex.ultralite.runtime.UlRtChar;
import welredex.ultralite.runtime.UlRtInteger;

/**
 * The example's database, written by hand as ulgen would generate it:
 *
 * CREATE TABLE customer (id INTEGER NOT NULL PRIMARY KEY, name VARCHAR(40) NOT NULL, city VARCHAR(20));
 * CREATE INDEX customer_name ON customer (name);
 * CREATE TABLE orders (id INTEGER NOT NULL DEFAULT AUTOINCREMENT PRIMARY KEY,
 *                      cust_id INTEGER NOT NULL REFERENCES customer (id), item VARCHAR(30) NOT NULL);
 * CREATE PUBLICATION pub_customer (TABLE customer, TABLE orders);
 * CREATE TABLE doc (id INTEGER NOT NULL DEFAULT GLOBAL AUTOINCREMENT (1000) PRIMARY KEY,
 *                   body LONG VARCHAR, data LONG BINARY, stamp TIMESTAMP, amount NUMERIC(10,2));  -- not synchronized
 */
public class DemoDb extends JdbcDatabase
{
    static final int CUSTOMER = 0, ORDERS = 1, DOC = 2;

    static final String[] SQL = {
	"INSERT INTO customer (id, name, city) VALUES (?, ?, ?)",
	"SELECT id, name, city FROM customer WHERE city = ? ORDER BY name",
	"INSERT INTO orders (cust_id, item) VALUES (?, ?)",
	"SELECT c.id, c.name, COUNT(*) FROM customer c JOIN orders o ON o.cust_id = c.id GROUP BY c.id, c.name",
	"UPDATE customer SET city = ? WHERE id = ?",
	"DELETE FROM customer WHERE id = ?",
	"INSERT INTO doc (body, data, stamp, amount) VALUES (?, ?, ?, ?)",
	"SELECT id, body, data, stamp, amount, DATEADD(DAY, 30, stamp) FROM doc WHERE id = ?",
	"DELETE FROM doc WHERE id = ?",
    };

    public DemoDb(Properties p) throws SQLException {
	super("DemoDb", 0x44454d4f, 2, p);
	_publicationNames = new String[] { "pub_customer", "" };
	_options = new String[] { "YYYY-MM-DD", "YMD", "50", "30", "6", "HH:NN:SS.SSS", "YYYY-MM-DD HH:NN:SS.SSS" };
	_num_no_synch_tables = 1;
	initialize(3);
	if (_state != UlDefn.UL_DB_RUNNING) {
	    throw new SQLException("DemoDb could not be opened (state " + _state + ", error " + _state_error + ")");
	}
    }

    public int instantiateTables() {
	_table[CUSTOMER] = new DemoTable(this, "customer",
	    new UlDomain[] { UlDomainInteger.alloc(2), UlDomainString.alloc(9, 40), UlDomainString.alloc(9, 20) },
	    0x04, 0x01, 0x03, true);
	_table[CUSTOMER]._index = new UlIndex[] {
	    new Key(_table[CUSTOMER], UlDefn.ULI_UNIQUE_KEY, 0), new Key(_table[CUSTOMER], UlDefn.ULI_NO_FLAG, 1) };
	_table[ORDERS] = new DemoTable(this, "orders",
	    new UlDomain[] { UlDomainInteger.alloc(2), UlDomainInteger.alloc(2), UlDomainString.alloc(9, 30) },
	    0x00, 0x01, 0x03, true);
	_table[ORDERS]._index = new UlIndex[] {
	    new Key(_table[ORDERS], UlDefn.ULI_UNIQUE_KEY, 0), new ForeignKey(_table[ORDERS], 1, CUSTOMER, 0) };
	_table[DOC] = new DemoTable(this, "doc",
	    new UlDomain[] { UlDomainInteger.alloc(2), UlDomainBlob.alloc(10, 0), UlDomainBlob.alloc(12, 0),
			     UlDomainDateTime.alloc(13), UlDomainNumeric.alloc(3, 10, 2) },
	    0x1E, 0x01, 0x01, false);
	_table[DOC]._index = new UlIndex[] { new Key(_table[DOC], UlDefn.ULI_UNIQUE_KEY, 0) };
	_table[DOC]._gautoinc_multiplier = 1000;
	return 5;
    }

    public String[] getPrepStmts() {
	return SQL;
    }

    public UlPreparedStatement allocPrepStmt(int stmt_no, UlConnection conn) {
	return DemoStatements.alloc(stmt_no, conn);
    }

    /** A table of the example; bitmaps of its nullable, primary key and indexed columns;
     *  a synchronized table is in the publication. */
    static final class DemoTable extends TablePrimary
    {
	DemoTable(UlDatabase db, String name, UlDomain[] domains, int nullable, int prime_key, int indexed, boolean synch) {
	    super(db, name, domains);
	    _nullable = new byte[] { (byte) nullable };
	    _prime_key = new byte[] { (byte) prime_key };
	    _indexed = new byte[] { (byte) indexed };
	    _row_order = new short[domains.length];
	    for (short i = 0; i < domains.length; i++) {
		_row_order[i] = i;
	    }
	    _publications = synch ? 1 : 0;
	    _do_not_synch = !synch;
	    _pub_predicates = new UlPubPredicate[0];
	    for (UlDomain d : domains) {
		_blob_count += (d.domain() == 10 || d.domain() == 12) ? 1 : 0;
	    }
	}
    }

    /** Compares a key column of two rows; NULL sorts first. */
    static byte compareColumn(Collation c, ExpandedRow l, ExpandedRow r, int col) {
	if (l._table._domains[col].domain() == 9) {
	    return UlRtChar.compare(c, l._column._value[col], l._column._null[col], r._column._value[col], r._column._null[col]);
	}
	return UlRtInteger.compare(l._column._value[col], l._column._null[col], r._column._value[col], r._column._null[col]);
    }

    /** An index on one column. */
    static final class Key extends UlIndex
    {
	private final int _col;

	Key(Table t, int flags, int col) {
	    super(t, flags, (short) (col + 1));
	    _col = col;
	}

	protected byte compare(Collation c, ExpandedRow l, ExpandedRow r, int how_many) {
	    return compareColumn(c, l, r, _col);
	}
    }

    /** A foreign key of one column referencing the primary key of another table;
     *  flag 0x10 has Table.rowHasReferences check it at each insert, not only at commit. */
    static final class ForeignKey extends UlIndexForeign
    {
	private final int _col;

	ForeignKey(Table t, int col, int primary_table, int primary_col) {
	    super(t, 0x10, (short) (col + 1), primary_table, new int[] { col }, new int[] { primary_col });
	    _col = col;
	}

	protected byte compare(Collation c, ExpandedRow l, ExpandedRow r, int how_many) {
	    return compareColumn(c, l, r, _col);
	}
    }
}
