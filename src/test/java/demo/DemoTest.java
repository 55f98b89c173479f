/*
 * Runs the demo database jobs end to end through the ultralite JDBC driver, against a fresh store
 * file for each test. The setup creates the file and seeds four customers and three orders. Each
 * test then checks refused inserts, ordered and scrollable queries, a join, row counts,
 * transactions, or that rows, unique ids and the identity counter survive a close and reopen.
 * Closing goes through the connection's underlying database, so a test can reopen the same URL
 * within its own run, and the teardown deletes the file.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.JdbcDatabase;
import welredex.ultralite.jdbc.JdbcSupport;
import welredex.ultralite.jdbc.UlStatement;

/** The example's database jobs, through DemoDb and its statements. */
public class DemoTest
{
    /**
     * Path of the temporary store file, which teardown deletes.
     */
    private File _file;
    /**
     * Connection URL of the form jdbc:ultralite:demo.DemoDb:file:<path>; reopening tests connect
     * to it again.
     */
    private String _url;
    /**
     * Open connection, set back to null once its database is closed so teardown does not close it
     * twice.
     */
    private Connection _conn;

    @Before
    public void create() throws Exception {
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	// The temp file is only used to reserve a unique path; it is deleted straight away so the
	// driver creates the store itself, which connectCreatesTheFile then checks by its non-zero
	// length.
	_file = File.createTempFile("demo", ".udb");
	_file.delete();
	_url = "jdbc:ultralite:demo.DemoDb:file:" + _file.getPath();
	_conn = DriverManager.getConnection(_url);
	// Seed data every test expects: Ann, Cid and Abe live in Paris and Bob in Lyon; customer 1
	// gets two orders, customer 3 one, and customers 2 and 4 none.
	Main.addCustomer(_conn, 1, "Ann", "Paris");
	Main.addCustomer(_conn, 2, "Bob", "Lyon");
	Main.addCustomer(_conn, 3, "Cid", "Paris");
	Main.addCustomer(_conn, 4, "Abe", "Paris");
	Main.addOrder(_conn, 1, "tea");
	Main.addOrder(_conn, 1, "cake");
	Main.addOrder(_conn, 3, "jam");
    }

    @After
    public void close() throws Exception {
	closeDatabase();
	_file.delete();
    }

    /**
     * Closes the store through the connection's internal database rather than Connection.close, so
     * the file is released and can be reopened.
     */
    private void closeDatabase() throws SQLException {
	if (_conn != null) {
	    ((JdbcDatabase) ((JdbcConnection) _conn)._database).close();
	    _conn = null;
	}
    }

    /**
     * Passes only if the step throws an SQLException carrying exactly the given error code; the
     * AssertionError from fail is not an SQLException, so it escapes the catch and the test fails.
     */
    private static void assertRefused(int code, Main.Step step, Connection conn) {
	try {
	    step.run(conn);
	    fail("not refused: " + code);
	} catch (SQLException e) {
	    assertEquals(code, e.getErrorCode());
	}
    }

    /**
     * Runs query 1 for a city and returns each row as "id name", in the order the query yields
     * them.
     */
    private List<String> namesIn(String city) throws SQLException {
	List<String> names = new ArrayList<>();
	try (PreparedStatement ps = _conn.prepareStatement(DemoDb.SQL[1])) {
	    ps.setString(1, city);
	    ResultSet rs = ps.executeQuery();
	    while (rs.next()) {
		names.add(rs.getInt("id") + " " + rs.getString(2));
	    }
	}
	return names;
    }

    @Test
    public void connectCreatesTheFile() throws Exception {
	assertTrue(_file.length() > 0);
	// The count was reached by three orders inserted one after another.
	assertEquals(3, ((JdbcConnection) _conn).getLastIdentity());	// three orders, autoincrement from 1
	// An unknown table is refused as soon as the statement is prepared, before any execution.
	assertRefused(111, c -> c.prepareStatement("SELECT * FROM nowhere"), _conn);
    }

    @Test
    public void insertsAreCheckedAgainstTheConstraints() throws Exception {
	assertRefused(-195, c -> Main.addCustomer(c, 9, null, "Nice"), _conn);
	assertRefused(-193, c -> Main.addCustomer(c, 1, "Ann again", "Nice"), _conn);
	assertRefused(-194, c -> Main.addOrder(c, 99, "ghost"), _conn);
	// Customer 1 owns two orders; the same statement succeeds for customer 4, who owns none.
	assertRefused(-198, c -> Main.update(c, DemoDb.SQL[5], 1), _conn);
	assertRefused(-12345, c -> ((UlStatement) c.prepareStatement(DemoDb.SQL[1])).throwException(-12345), _conn);	// not in the error table
	assertRefused(-12345, c -> JdbcSupport.throwSqlException(-12345), _conn);
	// The refused inserts left no rows behind, and the Paris customers still come back sorted by
	// name (Abe, Ann, Cid), not by id.
	assertEquals(List.of("4 Abe", "1 Ann", "3 Cid"), namesIn("Paris"));
    }

    @Test
    public void queryNavigatesInIndexOrder() throws Exception {
	try (PreparedStatement ps = _conn.prepareStatement(DemoDb.SQL[1])) {
	    ps.setString(1, "Paris");
	    ResultSet rs = ps.executeQuery();
	    assertEquals("name", rs.getMetaData().getColumnName(2));
	    assertTrue(rs.next());
	    assertEquals("4", rs.getString("id"));
	    assertTrue(rs.next());
	    assertEquals("Ann", rs.getString("name"));
	    assertTrue(rs.next());
	    // Three Paris rows, so the fourth next() runs past the end; previous() then steps back
	    // onto the last row, Cid with id 3.
	    assertFalse(rs.next());
	    assertTrue(rs.previous());
	    assertEquals(3, rs.getInt(1));
	    assertTrue(rs.absolute(1));
	    assertEquals("Abe", rs.getString(2));
	    // A negative position counts from the end, so -1 is again Cid, and position 4 lies beyond
	    // the three rows.
	    assertTrue(rs.absolute(-1));
	    assertEquals("Cid", rs.getString(2));
	    assertFalse(rs.absolute(4));
	}
	assertEquals(List.of("4 Abe", "1 Ann", "3 Cid"), namesIn("PARIS"));	// the default collation ignores case
    }

    @Test
    public void joinCountsOrdersPerCustomer() throws Exception {
	List<String> groups = new ArrayList<>();
	try (PreparedStatement ps = _conn.prepareStatement(DemoDb.SQL[3])) {
	    ResultSet rs = ps.executeQuery();
	    while (rs.next()) {
		groups.add(rs.getString("name") + "=" + rs.getInt(3));
	    }
	}
	// Only customers that own orders appear: Ann with tea and cake, Cid with jam; Bob and Abe have
	// none and are left out.
	assertEquals(List.of("Ann=2", "Cid=1"), groups);
    }

    @Test
    public void updateAndDeleteCountRows() throws Exception {
	// Moves Bob (id 2) to Paris, one row; id 42 matches nothing, so the count is 0 rather than an
	// error.
	assertEquals(1, Main.update(_conn, DemoDb.SQL[4], "Paris", 2));
	assertEquals(0, Main.update(_conn, DemoDb.SQL[4], "Paris", 42));
	assertEquals(1, Main.update(_conn, DemoDb.SQL[5], 4));
	// Abe is already gone, so deleting him again changes no rows.
	assertEquals(0, Main.update(_conn, DemoDb.SQL[5], 4));
	assertEquals(List.of("1 Ann", "2 Bob", "3 Cid"), namesIn("Paris"));
    }

    @Test
    public void rollbackUndoesAndCommitKeeps() throws Exception {
	// With autocommit off, the Eve insert and the Abe delete stay pending until the rollback
	// discards both.
	_conn.setAutoCommit(false);
	Main.addCustomer(_conn, 7, "Eve", "Paris");
	Main.update(_conn, DemoDb.SQL[5], 4);
	_conn.rollback();
	Main.addCustomer(_conn, 8, "Fay", "Paris");
	_conn.commit();
	// Closing and reopening proves that only the committed Fay row reached the file.
	closeDatabase();
	_conn = DriverManager.getConnection(_url);
	assertEquals(List.of("4 Abe", "1 Ann", "3 Cid", "8 Fay"), namesIn("Paris"));
    }

    @Test
    public void reopenKeepsRowsAndIndexes() throws Exception {
	closeDatabase();
	_conn = DriverManager.getConnection(_url);
	assertEquals(List.of("4 Abe", "1 Ann", "3 Cid"), namesIn("Paris"));
	// The unique id on customers is still enforced after the reopen.
	assertRefused(-193, c -> Main.addCustomer(c, 3, "Cid again", "Lyon"), _conn);
	Main.addOrder(_conn, 2, "bread");
	// The identity counter carries on from the three seeded orders instead of starting over.
	assertEquals(4, ((JdbcConnection) _conn).getLastIdentity());
    }

    @Test
    public void cfileReopenKeepsRowsIndexesAndCounters() throws Exception {
	closeDatabase();
	// The file is deleted so the cfile store starts empty instead of opening the file written in
	// setup.
	_file.delete();
	_url = "jdbc:ultralite:demo.DemoDb:cfile:" + _file.getPath();
	_conn = DriverManager.getConnection(_url);
	Main.addCustomer(_conn, 1, "Cy", "Kyiv");
	Main.addCustomer(_conn, 2, "Ab", "Kyiv");
	Main.addOrder(_conn, 2, "tea");
	closeDatabase();
	_conn = DriverManager.getConnection(_url);
	assertEquals(List.of("2 Ab", "1 Cy"), namesIn("Kyiv"));
	assertRefused(-193, c -> Main.addCustomer(c, 2, "Ab again", "Oslo"), _conn);
	Main.addOrder(_conn, 1, "jam");
	// One order was added before the reopen and one after, so the counter reads 2.
	assertEquals(2, ((JdbcConnection) _conn).getLastIdentity());
    }
}
