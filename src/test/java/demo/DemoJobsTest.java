/*
 * Runs DemoDb databases on a temporary file through the UltraLite JDBC driver, covering user
 * authentication, file encryption and rekeying, long text and binary values, timestamp and numeric
 * round trips, global autoincrement and store defragmenting. setUp registers the driver and builds
 * a URL for a file that does not exist yet, so each test's first connection creates a new
 * database, and tearDown deletes the file. Tests close the database through
 * Main.database(conn).close(). The two helpers, assertRefused for expected SQL errors and doc for
 * fetching one inserted row, are shared by the tests.
 */
package demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.JdbcDefragIterator;
import welredex.ultralite.jdbc.JdbcSupport;

/** The example's users, encryption, long values, dates and numbers, global autoincrement and defragmenting. */
public class DemoJobsTest
{
    /**
     * Only the path is kept: setUp deletes the file right after creating it, and tearDown deletes
     * whatever the driver wrote there.
     */
    private File _file;
    private String _url;

    @Before
    public void setUp() throws Exception {
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	// createTempFile reserves a unique name, and the delete that follows removes the empty file so
	// that the driver creates the database itself on first connect.
	_file = File.createTempFile("jobs", ".udb");
	_file.delete();
	// Tests that reconnect reuse this same URL, so they reopen the file written earlier instead of
	// creating a new one.
	_url = "jdbc:ultralite:demo.DemoDb:file:" + _file.getPath();
    }

    @After
    public void tearDown() {
	_file.delete();
    }

    /**
     * The step gets a null connection, so it must open or build whatever it needs itself. The
     * check passes only on an SQLException with exactly this error code, a step that succeeds
     * fails the test, and other exception types are not caught here.
     */
    private static void assertRefused(int code, Main.Step step) {
	try {
	    step.run(null);
	    fail("not refused: " + code);
	} catch (SQLException e) {
	    assertEquals(code, e.getErrorCode());
	}
    }

    /**
     * Binds the id as the only parameter of SQL[7] and returns the result before its first row, so
     * callers must call next. The id is narrowed to int.
     */
    private static ResultSet doc(Connection conn, long id) throws SQLException {
	PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[7]);
	ps.setInt(1, (int) id);
	return ps.executeQuery();
    }

    @Test
    public void usersNeedTheirPassword() throws Exception {
	// Authentication is switched on for the whole JdbcSupport, which is why the finally switches
	// it off again for the other tests.
	JdbcSupport.enableUserAuthentication();
	try {
	    Connection dba = DriverManager.getConnection(_url + ";UID=DBA;PWD=sql");
	    Main.database(dba).grant("alice", "secret");
	    DriverManager.getConnection(_url + ";UID=alice;PWD=secret").close();
	    // A wrong password and a URL with no credentials at all are both refused with -103.
	    assertRefused(-103, c -> DriverManager.getConnection(_url + ";UID=alice;PWD=guess"));
	    assertRefused(-103, c -> DriverManager.getConnection(_url));
	    for (int i = 0; i < 15; i++) {	// a refused connection gives its slot back
		assertRefused(-103, c -> DriverManager.getConnection(_url));
	    }
	    // After revoke, even the password that worked before is refused.
	    Main.database(dba).revoke("alice");
	    assertRefused(-103, c -> DriverManager.getConnection(_url + ";UID=alice;PWD=secret"));
	    Main.database(dba).close();
	} finally {
	    JdbcSupport.disableUserAuthentication();
	}
    }

    @Test
    public void encryptedFileOpensOnlyWithItsKey() throws Exception {
	// The database is opened from properties given to the DemoDb constructor, with the file path
	// and the encryption key, rather than from the URL.
	Properties p = new Properties();
	p.put("persistfile", _file.getPath());
	p.put("key", "first key");
	DemoDb db = new DemoDb(p);
	Main.addCustomer(db.connect(), 1, "Secret Sam", "Oslo");
	db.close();
	// The bytes are read as ISO-8859-1 so that each byte becomes one character, and the plain
	// customer name must not appear among them.
	assertFalse(new String(Files.readAllBytes(_file.toPath()), "ISO-8859-1").contains("Secret Sam"));
	p.put("key", "wrong key");
	// A wrong key is refused as soon as the database is constructed, before any connect.
	assertRefused(-840, c -> new DemoDb(p));
	p.put("key", "first key");
	db = new DemoDb(p);
	db.connect();
	// The rekey runs on an opened connection. Afterwards the old key is refused and only the new
	// key opens the file.
	db.changeEncryptionKey("second key");
	db.close();
	assertRefused(-840, c -> new DemoDb(p));
	p.put("key", "second key");
	db = new DemoDb(p);
	// The query by city must still find the row written under the first key, so rekeying kept the
	// data.
	PreparedStatement ps = db.connect().prepareStatement(DemoDb.SQL[1]);
	ps.setString(1, "Oslo");
	ResultSet rs = ps.executeQuery();
	assertTrue(rs.next());
	assertEquals("Secret Sam", rs.getString("name"));
	db.close();
    }

    @Test
    public void longValuesComeBackWhole() throws Exception {
	// A database ID is set before inserting, because insertDoc is refused without one, as the
	// autoincrement test shows.
	Connection conn = DriverManager.getConnection(_url);
	((JdbcConnection) conn).setDatabaseID(1);
	// Gives 20000 characters of text and 30000 bytes. Since 31 is odd, i * 31 narrowed to a byte
	// runs through all 256 byte values in each block of 256.
	String text = "0123456789".repeat(2000);
	byte[] bytes = new byte[30000];
	for (int i = 0; i < bytes.length; i++) {
	    bytes[i] = (byte) (i * 31);
	}
	ResultSet rs = doc(conn, Main.insertDoc(conn, text, bytes, null, null));
	assertTrue(rs.next());
	// The same text must come back whole through each accessor: the Clob (1-based getSubString),
	// the character stream and the ASCII stream.
	assertEquals(text, rs.getClob(2).getSubString(1, text.length()));
	assertEquals(text, Main.readAll(rs.getCharacterStream(2)));
	assertEquals(text, new String(rs.getAsciiStream(2).readAllBytes(), "US-ASCII"));
	assertArrayEquals(bytes, rs.getBlob(3).getBytes(1, bytes.length));
	InputStream in = rs.getBinaryStream(3);
	assertArrayEquals(bytes, in.readAllBytes());
	// Once the stream is fully read, nothing is left available.
	assertEquals(0, in.available());
	for (int i = 0; i < 3; i++) {	// part reads give their blob buffers back
	    rs = doc(conn, Main.insertDoc(conn, text, bytes, null, null));
	    assertTrue(rs.next());
	    // Positions are 1-based, so getBytes(2, 1) returns bytes[1].
	    assertEquals("0123", rs.getClob(2).getSubString(1, 4));
	    assertEquals(bytes[1], rs.getBlob(3).getBytes(2, 1)[0]);
	}
	Main.database(conn).close();
    }

    @Test
    public void datesAndNumbersKeepTheirValues() throws Exception {
	Connection conn = DriverManager.getConnection(_url);
	((JdbcConnection) conn).setDatabaseID(1);
	Timestamp stamp = Timestamp.valueOf("2024-02-20 23:59:58.5");
	// The text and blob are empty, the timestamp has half a second and the numeric is negative
	// with two decimals.
	ResultSet rs = doc(conn, Main.insertDoc(conn, "", new byte[0], stamp, new BigDecimal("-98765.43")));
	assertTrue(rs.next());
	// Half a second is rendered as three millisecond digits, .500.
	assertEquals("2024-02-20 23:59:58.500", rs.getString(4));
	assertEquals(stamp, rs.getTimestamp(4));
	assertEquals(new BigDecimal("-98765.43"), rs.getBigDecimal(5, 2));
	assertEquals("-98765.43", rs.getString(5));
	assertEquals("2024-03-21 23:59:58.500", rs.getString("due"));		// 30 days on, across 29 February
	PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[6]);
	// The malformed time is refused while it is being bound, before the statement runs.
	assertRefused(-157, c -> ps.setString(3, "2026-12-10 10:"));		// an hour with no minutes
	Main.database(conn).close();
    }

    @Test
    public void globalAutoincrementUsesTheDatabasePartition() throws Exception {
	Connection conn = DriverManager.getConnection(_url);
	assertRefused(-195, c -> Main.insertDoc(conn, "", new byte[0], null, null));	// no database ID yet
	((JdbcConnection) conn).setDatabaseID(5);
	// With database ID 5 the first id is 5001, and each insert adds one, up to 5250.
	for (int i = 1; i <= 250; i++) {
	    assertEquals(5000 + i, Main.insertDoc(conn, "", new byte[0], null, null));
	}
	// After 250 inserts in this partition, the reported usage is 25.
	assertEquals(25, ((JdbcConnection) conn).getGlobalAutoIncUsage());
	Main.database(conn).close();
    }

    @Test
    public void defragmentingKeepsTheRows() throws Exception {
	Connection conn = DriverManager.getConnection(_url);
	((JdbcConnection) conn).setDatabaseID(0);
	for (int i = 1; i <= 200; i++) {
	    Main.insertDoc(conn, "text " + i, new byte[i], null, BigDecimal.valueOf(i));
	}
	// Applies SQL[8] to ids 1, 4, 7 and so on up to 199, which is 67 rows. The later check expects
	// exactly those rows (i % 3 == 1) to be gone, leaving gaps for the defragmenter.
	for (int i = 1; i <= 200; i += 3) {
	    Main.update(conn, DemoDb.SQL[8], i);
	}
	JdbcDefragIterator defrag = ((JdbcConnection) conn).getDefragIterator();
	// steps counts the final call that returns false, so a value above 1 means at least one step
	// reported more work to do.
	int steps = 1;
	while (defrag.ulStoreDefragStep((JdbcConnection) conn)) {
	    steps++;
	}
	assertTrue(steps > 1);
	Main.database(conn).close();
	// Reopening checks what the defragmented file holds, not what is left in memory.
	conn = DriverManager.getConnection(_url);
	for (int i = 1; i <= 200; i++) {
	    ResultSet rs = doc(conn, i);
	    assertEquals(i % 3 != 1, rs.next());
	    if (i % 3 != 1) {
		// trim covers texts shorter than ten characters, such as "text 7".
		assertEquals("text " + i, rs.getClob(2).getSubString(1, 10).trim());
		// Each blob was inserted as new byte[i], so its length must equal its id.
		assertEquals(i, rs.getBlob(3).length());
	    }
	}
	Main.database(conn).close();
    }
}
