import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.JdbcDatabase;
import welredex.ultralite.runtime.UlHttpStream;
import welredex.ultralite.runtime.UlSocketStream;
import welredex.ultralite.runtime.UlSynchOptions;

/** Synchronization of the example's database through the stand-in server, started on free loopback ports. */
public class SyncTest
{
    private static final long NEVER = 0x3B8EDEC0_00000000L;	// 1900-01-01, before any download

    private StandInSyncServer _server;
    private final List<JdbcConnection> _conns = new ArrayList<>();

    @Before
    public void start() throws Exception {
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	// Ports of zero let the server pick free ports, which options() reads back through tcpPort()
	// and httpPort().
	_server = new StandInSyncServer(0, 0, Map.of("ann", "secret", "bob", "pw"));
    }

    @After
    public void stop() throws Exception {
	for (JdbcConnection c : _conns) {
	    ((JdbcDatabase) c._database).close();
	}
	_server.close();
    }

    private JdbcConnection open() throws Exception {
	// A unique name is reserved and the file deleted at once, so only the path is used;
	// deleteOnExit removes whatever exists there when the JVM exits.
	File f = File.createTempFile("sync", ".udb");
	f.delete();
	f.deleteOnExit();
	JdbcConnection c = (JdbcConnection) DriverManager.getConnection("jdbc:ultralite:demo.DemoDb:file:" + f.getPath());
	// Changes stay in an open transaction until commit(), which sync() and the tests call before
	// any upload count is checked.
	c.setAutoCommit(false);
	_conns.add(c);
	return c;
    }

    private UlSynchOptions options(String user, String password, boolean http) {
	UlSynchOptions o = new UlSynchOptions();
	o.setUserName(user);
	o.setPassword(password);
	o.setStream(http ? new UlHttpStream() : new UlSocketStream());
	o.setStreamParms("host=127.0.0.1;port=" + (http ? _server.httpPort() : _server.tcpPort()));
	return o;
    }

    private void sync(JdbcConnection c, String user, String password, boolean http) throws SQLException {
	UlSynchOptions o = options(user, password, http);
	c.commit();
	c.synchronize(o);
	assertTrue(o.getUploadOK());
	assertEquals(1000, o.getAuthStatus());
    }

    private static void execute(JdbcConnection c, String sql, Object... values) throws SQLException {
	try (PreparedStatement ps = c.prepareStatement(sql)) {
	    for (int i = 0; i < values.length; i++) {
		// Integer values bind with setInt and everything else is cast to String, so a null binds
		// as a null string and any other type throws ClassCastException.
		if (values[i] instanceof Integer) {
		    ps.setInt(i + 1, (Integer) values[i]);
		} else {
		    ps.setString(i + 1, (String) values[i]);
		}
	    }
	    ps.executeUpdate();
	}
    }

    private static void add(JdbcConnection c, int id, String name, String city) throws SQLException {
	execute(c, "INSERT INTO customer (id, name, city) VALUES (?, ?, ?)", id, name, city);
    }

    /** The customers of a city, as "id name" in name order. */
    private static List<String> city(JdbcConnection c, String city) throws SQLException {
	List<String> names = new ArrayList<>();
	try (PreparedStatement ps = c.prepareStatement("SELECT id, name, city FROM customer WHERE city = ? ORDER BY name")) {
	    ps.setString(1, city);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) {
		    names.add(rs.getInt(1) + " " + rs.getString(2));
		}
	    }
	}
	return names;
    }

    @Test
    public void uploadReachesServerAndDownloadReachesSecondDatabase() throws Exception {
	JdbcConnection first = open(), second = open(), third = open();
	add(first, 1, "Ann", "Paris");
	add(first, 2, "Bob", "Lyon");
	add(first, 3, "Cid", "Lyon");
	// The first database uploads three rows as one user, then a second, empty database downloads
	// all of them as the other user.
	sync(first, "ann", "secret", false);
	sync(second, "bob", "pw", false);
	assertEquals(List.of("1 Ann"), city(second, "Paris"));
	assertEquals(List.of("2 Bob", "3 Cid"), city(second, "Lyon"));

	// Update, delete and insert on the second database must reach the first: Bob moves to Paris,
	// Lyon empties after Cid is deleted, and Dee appears in Nice.
	execute(second, "UPDATE customer SET city = ? WHERE id = ?", "Paris", 2);
	execute(second, "DELETE FROM customer WHERE id = ?", 3);
	add(second, 4, "Dee", "Nice");
	sync(second, "bob", "pw", false);
	sync(first, "ann", "secret", false);
	assertEquals(List.of("1 Ann", "2 Bob"), city(first, "Paris"));
	assertEquals(List.of(), city(first, "Lyon"));
	assertEquals(List.of("4 Dee"), city(first, "Nice"));
	// A third, new database downloads the merged state without having uploaded anything.
	sync(third, "ann", "secret", false);
	assertEquals(List.of("1 Ann", "2 Bob"), city(third, "Paris"));
	assertEquals(List.of(), city(third, "Lyon"));
	UlSynchOptions o = options("ann", "secret", false);
	o.setStreamParms("{host=127.0.0.1;port=" + _server.tcpPort() + "}");	// the braced form
	third.synchronize(o);
	assertTrue(o.getUploadOK());
    }

    @Test
    public void httpStream() throws Exception {
	JdbcConnection first = open(), second = open();
	for (int i = 1; i <= 300; i++) {	// several 512-byte requests up, several packets down
	    add(first, i, "Customer number " + i, i % 2 == 0 ? "Paris" : "Lyon");
	}
	sync(first, "ann", "secret", true);
	sync(second, "bob", "pw", true);
	// Even ids go to Paris and odd ids to Lyon, so 300 customers split 150 and 150.
	assertEquals(150, city(second, "Paris").size());
	assertEquals(150, city(second, "Lyon").size());

	execute(second, "UPDATE customer SET city = ? WHERE id = ?", "Nice", 7);
	second.commit();
	// This overload names the publication directly; afterwards nothing is left to upload, and the
	// first database then sees the changed city.
	second.synchronize("pub_customer", "bob", "pw", new UlHttpStream(), "host=127.0.0.1;port=" + _server.httpPort());
	assertEquals(0, second.countUploadRows(0, 0));
	sync(first, "ann", "secret", true);
	assertEquals(List.of("7 Customer number 7"), city(first, "Nice"));
    }

    @Test
    public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
	JdbcConnection c = open();
	add(c, 1, "Ann", "Paris");
	c.commit();
	// Refusals are a wrong password over TCP, no password over HTTP and an unknown user; each must
	// throw -103, report status 4000, keep the single row pending and leave the download time at
	// NEVER.
	for (UlSynchOptions o : List.of(options("ann", "wrong", false), options("ann", null, true), options("zed", "secret", false))) {
	    try {
		c.synchronize(o);
		fail("not refused");
	    } catch (SQLException e) {
		assertEquals(-103, e.getErrorCode());
	    }
	    assertFalse(o.getUploadOK());
	    assertEquals(4000, o.getAuthStatus());
	    assertEquals(1, c.countUploadRows(0, 0));
	    assertEquals(NEVER, c.getLastDownloadTimeLong(0));
	}
	// After three refusals, the right password still uploads the pending row.
	sync(c, "ann", "secret", false);
	assertEquals(0, c.countUploadRows(0, 0));
    }

    @Test
    public void lastDownloadTimeAndUploadRowCount() throws Exception {
	JdbcConnection c = open();
	assertEquals(NEVER, c.getLastDownloadTimeLong(0));
	add(c, 1, "Ann", "Paris");
	add(c, 2, "Bob", "Lyon");
	c.commit();
	assertEquals(2, c.countUploadRows(0, 0));
	// A minute of slack on each side keeps the check from depending on exact timing.
	long before = System.currentTimeMillis() - 60000;
	sync(c, "ann", "secret", false);
	assertEquals(0, c.countUploadRows(0, 0));
	long first = c.getLastDownloadTimeLong(0);
	long millis = c.getLastDownloadTimeDate(0).getTime();
	assertTrue(millis > before && millis < System.currentTimeMillis() + 60000);

	execute(c, "UPDATE customer SET city = ? WHERE id = ?", "Nice", 1);
	c.commit();
	assertEquals(2, c.countUploadRows(0, 0));	// the old and the new row
	sync(c, "ann", "secret", true);
	assertEquals(0, c.countUploadRows(0, 0));
	assertTrue(c.getLastDownloadTimeLong(0) > first);
	c.synchronize("pub_customer", "ann", "secret", new UlSocketStream(), "host=127.0.0.1;port=" + _server.tcpPort());
	// The publication-named sync must move the time read at index 1 past the first sync's time as
	// well.
	assertTrue(c.getLastDownloadTimeLong(1) > first);
    }
}
