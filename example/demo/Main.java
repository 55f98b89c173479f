/*
 * Runs the DemoDb example through plain JDBC. main creates a file database, fills customers and
 * orders, and tries inserts and deletes that should be refused. It then updates and deletes, rolls
 * back and commits, reopens the file to show what persisted, and uses an in-memory database.
 * cfile, documents, users and encryption each then work on their own sibling file, created anew.
 * The helpers prepare texts of DemoDb.SQL by index, and refused runs a step and prints the
 * SQLException it throws, or that none came.
 */
package demo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Properties;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.JdbcDatabase;
import welredex.ultralite.jdbc.JdbcDefragIterator;
import welredex.ultralite.jdbc.JdbcSupport;

/**
 * The example: plain JDBC over the DemoDb database.
 * Usage: Main [file]   (default demo.udb; the file, and its siblings
 * cfile-, users-, secret- and docs-<file> are created anew)
 */
public class Main
{
    public static void main(String[] args) throws Exception {
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	String file = args.length > 0 ? args[0] : "demo.udb";
	// The file is deleted first so that the connection creates a new database; otherwise earlier
	// rows would make the inserts below duplicates.
	new File(file).delete();
	// The URL names the database class, a persistence mode and the file; the same URL reopens the
	// database later.
	String url = "jdbc:ultralite:demo.DemoDb:file:" + file;

	Connection conn = DriverManager.getConnection(url);
	System.out.println("created " + file);
	addCustomer(conn, 1, "Ann", "Paris");
	addCustomer(conn, 2, "Bob", "Lyon");
	addCustomer(conn, 3, "Cid", "Paris");
	// City is the only nullable customer column, so Dee goes in with no city and appears in no
	// city listing.
	addCustomer(conn, 4, "Dee", null);
	addCustomer(conn, 5, "Abe", "Paris");
	addOrder(conn, 1, "tea");
	addOrder(conn, 1, "cake");
	addOrder(conn, 3, "jam");
	addOrder(conn, 2, "bread");
	// Only orders take autoincrement keys here, so this prints the key given to the last order,
	// bread.
	System.out.println("last identity: " + ((JdbcConnection) conn).getLastIdentity());

	// Each step is expected to throw. A NULL name breaks the nullable bitmap, id 1 exists,
	// customer 99 does not exist for the foreign key, customer 1 still has orders, and the last
	// text is not among DemoDb.SQL.
	refused("a NULL name", conn, c -> addCustomer(c, 6, null, "Nice"));
	refused("a duplicate key", conn, c -> addCustomer(c, 1, "Ann again", "Nice"));
	refused("an order of no customer", conn, c -> addOrder(c, 99, "ghost"));
	refused("deleting a customer with orders", conn, c -> update(c, DemoDb.SQL[5], 1));
	refused("SQL the database does not hold", conn, c -> c.prepareStatement("SELECT * FROM nowhere"));

	showCity(conn, "Paris");
	showGroups(conn);
	// SQL[4] binds the city first and the id second, so this moves Dee (id 4) to Nice.
	System.out.println("UPDATE count: " + update(conn, DemoDb.SQL[4], "Nice", 4));
	System.out.println("DELETE count: " + update(conn, DemoDb.SQL[5], 5));
	// Abe (id 5) has no orders, so the first delete can remove him; the second finds no row with
	// key 5.
	System.out.println("DELETE count of a missing row: " + update(conn, DemoDb.SQL[5], 5));

	// With autocommit off, rollback undoes Eve's insert and commit keeps Fay's, so the listing
	// shows Fay but not Eve.
	conn.setAutoCommit(false);
	addCustomer(conn, 7, "Eve", "Paris");
	conn.rollback();
	addCustomer(conn, 8, "Fay", "Paris");
	conn.commit();
	System.out.println("after rollback of Eve and commit of Fay:");
	showCity(conn, "Paris");

	((JdbcDatabase) ((JdbcConnection) conn)._database).close();
	System.out.println("closed; reopened " + file + ":");
	// Reopening with the same URL reads the file back; the later duplicate refusal shows that the
	// primary key index came back too.
	conn = DriverManager.getConnection(url);
	showCity(conn, "Paris");
	showGroups(conn);
	refused("a duplicate key after the reopen", conn, c -> addCustomer(c, 3, "Cid again", "Lyon"));
	((JdbcDatabase) ((JdbcConnection) conn)._database).close();

	// Persist none keeps the database in memory only, so it starts empty and id 1 is free again.
	Connection mem = DriverManager.getConnection("jdbc:ultralite:demo.DemoDb:none");
	addCustomer(mem, 1, "Mem", "Paris");
	System.out.println("persist none, nothing written to disk:");
	showCity(mem, "Paris");
	((JdbcDatabase) ((JdbcConnection) mem)._database).close();

	// Each sibling file sits beside the main file with a prefix on its name, e.g. demo.udb gives
	// cfile-demo.udb.
	File dir = new File(file).getAbsoluteFile().getParentFile();
	String name = new File(file).getName();
	cfile(new File(dir, "cfile-" + name));
	documents(new File(dir, "docs-" + name));
	users(new File(dir, "users-" + name));
	encryption(new File(dir, "secret-" + name));
    }

    /** Persist cfile: a reopen keeps the rows, indexes and autoincrement counter; persist none reads the file. */
    static void cfile(File file) throws Exception {
	file.delete();
	String url = "jdbc:ultralite:demo.DemoDb:cfile:" + file;
	Connection conn = DriverManager.getConnection(url);
	addCustomer(conn, 1, "Cy", "Kyiv");
	addCustomer(conn, 2, "Ab", "Kyiv");
	addCustomer(conn, 3, "Ed", "Oslo");
	addOrder(conn, 2, "tea");
	addOrder(conn, 1, "jam");
	addOrder(conn, 2, "cake");
	database(conn).close();
	System.out.println("persist cfile, closed; reopened " + file.getName() + ":");
	conn = DriverManager.getConnection(url);
	showCity(conn, "Kyiv");
	showGroups(conn);
	refused("a duplicate key after the cfile reopen", conn, c -> addCustomer(c, 2, "Ab again", "Kyiv"));
	addOrder(conn, 3, "bread");
	// Bread is the fourth order, so the printed key shows whether the counter went on after the
	// reopen.
	System.out.println("next order key: " + ((JdbcConnection) conn).getLastIdentity());
	database(conn).close();
	// Persist none given a file reads the cfile into memory; Oslo holds only Ed.
	conn = DriverManager.getConnection("jdbc:ultralite:demo.DemoDb:none:" + file);
	System.out.println("the cfile read into memory (persist none):");
	showCity(conn, "Oslo");
	showGroups(conn);
	database(conn).close();
    }

    static JdbcDatabase database(Connection conn) {
	return (JdbcDatabase) ((JdbcConnection) conn)._database;
    }

    /** Long values, dates and numbers, global autoincrement and defragmenting, in the doc table. */
    static void documents(File file) throws Exception {
	file.delete();
	String url = "jdbc:ultralite:demo.DemoDb:file:" + file;
	Connection conn = DriverManager.getConnection(url);
	((JdbcConnection) conn).setDatabaseID(7);
	// 22 characters repeated 500 times give 11000; the bytes run 0, 7, 14 and so on, wrapping
	// modulo 256.
	String text = "All work and no play. ".repeat(500);
	byte[] bytes = new byte[20000];
	for (int i = 0; i < bytes.length; i++) {
	    bytes[i] = (byte) (i * 7);
	}
	long id = insertDoc(conn, text, bytes, Timestamp.valueOf("2026-12-10 09:30:15"), new BigDecimal("1234.56"));
	System.out.println("doc " + id + " inserted with database ID " + ((JdbcConnection) conn).getDatabaseID());
	try (PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[7])) {
	    ps.setInt(1, (int) id);
	    ResultSet rs = ps.executeQuery();
	    rs.next();
	    // JDBC large-object positions start at 1, so getSubString(1, n) reads the whole text.
	    System.out.println("  clob " + rs.getClob(2).length() + " chars, equal: " + text.equals(rs.getClob(2).getSubString(1, text.length())));
	    System.out.println("  character stream equal: " + text.equals(readAll(rs.getCharacterStream(2))));
	    System.out.println("  ascii stream equal: " + text.equals(new String(rs.getAsciiStream(2).readAllBytes(), "US-ASCII")));
	    System.out.println("  blob " + rs.getBlob(3).length() + " bytes, equal: " + Arrays.equals(bytes, rs.getBlob(3).getBytes(1, bytes.length)));
	    System.out.println("  binary stream equal: " + Arrays.equals(bytes, rs.getBinaryStream("data").readAllBytes()));
	    System.out.println("  stamp " + rs.getString(4) + " / " + rs.getTimestamp(4) + "; amount " + rs.getString(5) + " / " + rs.getBigDecimal(5, 2));
	    System.out.println("  DATEADD(DAY, 30, stamp): " + rs.getString("due"));
	}

	// These docs have a NULL stamp and an empty byte array; BigDecimal.valueOf(i, 2) gives i
	// hundredths, e.g. 150 gives 1.50.
	for (int i = 0; i < 300; i++) {
	    insertDoc(conn, "note " + i, new byte[0], null, BigDecimal.valueOf(i, 2));
	}
	// If the 300 new keys follow id one after another, exactly 75 of them are multiples of 4, so
	// 225 are deleted.
	for (long d = id + 1; d <= id + 300; d++) {
	    if (d % 4 != 0) {
		update(conn, DemoDb.SQL[8], (int) d);
	    }
	}
	System.out.println("300 more docs: global autoincrement usage " + ((JdbcConnection) conn).getGlobalAutoIncUsage() + "%");
	JdbcDefragIterator defrag = ((JdbcConnection) conn).getDefragIterator();
	// steps starts at 1 so that the last call, which returns false, is counted along with each
	// call that returned true.
	int steps = 1;
	while (defrag.ulStoreDefragStep((JdbcConnection) conn)) {
	    steps++;
	}
	database(conn).close();
	conn = DriverManager.getConnection(url);
	int rows = 0;
	try (PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[7])) {
	    // Probes every key from id to id + 300; on the same assumption, 76 docs should remain: the
	    // first doc and the 75 kept notes.
	    for (long d = id; d <= id + 300; d++) {
		ps.setInt(1, (int) d);
		ResultSet rs = ps.executeQuery();
		rows += rs.next() ? 1 : 0;
	    }
	}
	System.out.println("after 225 deletes, " + steps + " defragmenting steps and a reopen: " + rows + " docs");
	database(conn).close();
    }

    /** Inserts a doc; returns its key. */
    static long insertDoc(Connection conn, String text, byte[] bytes, Timestamp stamp, BigDecimal amount) throws SQLException {
	// The bytes are bound as a stream of known length; a NULL stamp or amount goes through setNull
	// with the column's SQL type. The returned key is the one autoincrement gave this insert.
	try (PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[6])) {
	    ps.setString(1, text);
	    ps.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
	    if (stamp == null) {
		ps.setNull(3, java.sql.Types.TIMESTAMP);
	    } else {
		ps.setTimestamp(3, stamp);
	    }
	    if (amount == null) {
		ps.setNull(4, java.sql.Types.NUMERIC);
	    } else {
		ps.setBigDecimal(4, amount);
	    }
	    ps.executeUpdate();
	}
	return ((JdbcConnection) conn).getLastIdentity();
    }

    static String readAll(Reader r) throws Exception {
	StringBuilder sb = new StringBuilder();
	// Reads one char at a time until read returns -1 at the end of the stream.
	for (int c; (c = r.read()) != -1; ) {
	    sb.append((char) c);
	}
	return sb.toString();
    }

    /** Users and passwords. */
    static void users(File file) throws Exception {
	file.delete();
	String url = "jdbc:ultralite:demo.DemoDb:file:" + file;
	// Authentication is on only inside this method; finally turns it off even when a step throws,
	// so the other sections connect without a user.
	JdbcSupport.enableUserAuthentication();
	try {
	    // Connects as DBA with password sql, then grants alice her password before she connects.
	    Connection dba = DriverManager.getConnection(url + ";UID=DBA;PWD=sql");
	    database(dba).grant("alice", "secret");
	    DriverManager.getConnection(url + ";UID=alice;PWD=secret").close();
	    System.out.println("alice connected with her password");
	    // A wrong password, a URL with no UID, and alice after the revoke are each expected to be
	    // refused.
	    refused("a wrong password", dba, c -> DriverManager.getConnection(url + ";UID=alice;PWD=guess"));
	    refused("no user", dba, c -> DriverManager.getConnection(url));
	    database(dba).revoke("alice");
	    refused("alice after the revoke", dba, c -> DriverManager.getConnection(url + ";UID=alice;PWD=secret"));
	    database(dba).close();
	} finally {
	    JdbcSupport.disableUserAuthentication();
	}
    }

    /** An encrypted database file. */
    static void encryption(File file) throws Exception {
	file.delete();
	Properties p = new Properties();
	p.put("persistfile", file.getPath());
	p.put("key", "first key");
	// DemoDb's constructor throws when the database does not reach the running state, and that is
	// how the wrong key below is refused.
	DemoDb db = new DemoDb(p);
	addCustomer(db.connect(), 1, "Secret Sam", "Oslo");
	db.close();
	// Reading the bytes as ISO-8859-1 maps each byte to one char, so contains finds the name only
	// if it is stored unencrypted.
	System.out.println("encrypted file holds the text in the clear: "
			   + new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Secret Sam"));
	p.put("key", "wrong key");
	refused("a wrong key", null, c -> new DemoDb(p));
	p.put("key", "first key");
	db = new DemoDb(p);
	showCity(db.connect(), "Oslo");
	// After changeEncryptionKey and close, the reopen below uses only the second key.
	db.changeEncryptionKey("second key");
	db.close();
	p.put("key", "second key");
	db = new DemoDb(p);
	System.out.println("reopened with the new key:");
	showCity(db.connect(), "Oslo");
	db.close();
    }

    interface Step {
	void run(Connection conn) throws SQLException;
    }

    /**
     * Some steps ignore conn, and it may be null, as in encryption. Only SQLException is caught,
     * so any other exception ends the program.
     */
    static void refused(String what, Connection conn, Step step) {
	try {
	    step.run(conn);
	    System.out.println(what + ": not refused!");
	} catch (SQLException e) {
	    System.out.println(what + " refused: " + e.getErrorCode() + " " + e.getSQLState() + " " + e.getMessage());
	}
    }

    /**
     * Integer values bind with setInt and every other value is cast to String, so a value of
     * another type throws ClassCastException; positions start at 1.
     */
    static int update(Connection conn, String sql, Object... values) throws SQLException {
	try (PreparedStatement ps = conn.prepareStatement(sql)) {
	    for (int i = 0; i < values.length; i++) {
		if (values[i] instanceof Integer) {
		    ps.setInt(i + 1, (Integer) values[i]);
		} else {
		    ps.setString(i + 1, (String) values[i]);
		}
	    }
	    return ps.executeUpdate();
	}
    }

    static void addCustomer(Connection conn, int id, String name, String city) throws SQLException {
	try (PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[0])) {
	    ps.setInt(1, id);
	    if (name == null) {
		ps.setNull(2, java.sql.Types.VARCHAR);
	    } else {
		ps.setString(2, name);
	    }
	    if (city == null) {
		ps.setNull(3, java.sql.Types.VARCHAR);
	    } else {
		ps.setString(3, city);
	    }
	    ps.executeUpdate();
	}
    }

    /**
     * SQL[2] leaves the order key to autoincrement, so only the customer and the item are bound.
     */
    static void addOrder(Connection conn, int cust_id, String item) throws SQLException {
	update(conn, DemoDb.SQL[2], cust_id, item);
    }

    static void showCity(Connection conn, String city) throws SQLException {
	try (PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[1])) {
	    ps.setString(1, city);
	    ResultSet rs = ps.executeQuery();
	    ResultSetMetaData md = rs.getMetaData();
	    System.out.println("customers in " + city + " by name (" + md.getColumnName(1) + ", " + md.getColumnName(2) + ", " + md.getColumnName(3) + "):");
	    while (rs.next()) {
		System.out.println("  " + rs.getInt(1) + " " + rs.getString("name") + " " + rs.getString(3) + " (id as text: " + rs.getString("id") + ")");
	    }
	    // After next returns false, the cursor is past the last row, so previous lands on that
	    // row; absolute(1) then returns to the first.
	    if (rs.previous()) {
		System.out.println("  previous from the end: " + rs.getString(2));
	    }
	    if (rs.absolute(1)) {
		System.out.println("  absolute(1): " + rs.getString(2));
	    }
	    rs.close();
	}
    }

    static void showGroups(Connection conn) throws SQLException {
	try (PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[3])) {
	    ResultSet rs = ps.executeQuery();
	    System.out.println("orders per customer:");
	    while (rs.next()) {
		// "count" is the label OrderCounts gives its third output.
		System.out.println("  " + rs.getInt(1) + " " + rs.getString(2) + ": " + rs.getInt("count"));
	    }
	    rs.close();
	}
    }
}
