/*
 * Builds two demo database files and moves rows between them by synchronization: rows go into the
 * first file, which syncs over a socket stream, then a new second file syncs over HTTP. The second
 * file is then changed and synced twice more, once with a wrong password and once through the
 * publication-level call, before the first file syncs again and its last download time is
 * compared. open gives each run a new file, options builds a new option object for each sync, and
 * sync commits and prints the outcome. show prints rows through DemoDb's prepared statements, and
 * Progress turns observer callbacks into one line per sync by indexing STATES with the state
 * number.
 */
package demo;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.JdbcDatabase;
import welredex.ultralite.runtime.UlHttpStream;
import welredex.ultralite.runtime.UlSocketStream;
import welredex.ultralite.runtime.UlStream;
import welredex.ultralite.runtime.UlSynchObserver;
import welredex.ultralite.runtime.UlSynchOptions;
import welredex.ultralite.runtime.UlSynchStatus;

/**
 * The example's synchronization: two DemoDb files exchange rows through the
 * stand-in server (stubs/StandInSyncServer, started first with the users
 * ann:secret and bob:secret), once over TCP and once over HTTP.
 * Usage: SyncDemo [tcpPort [httpPort]]   (default 2439 and 8080, as the server's)
 */
public class SyncDemo
{
    /**
     * Indexed directly by UlSynchStatus.getState(), so the order must match the state numbers;
     * index 0 must stay the starting state, because Progress prints its line prefix for state 0.
     */
    static final String[] STATES = { "starting", "connecting", "sending header", "sending table", "sending data",
	"finishing upload", "receiving upload ack", "receiving table", "receiving data", "committing download",
	"sending download ack", "disconnecting", "done", "error" };

    public static void main(String[] args) throws Exception {
	// Loading the driver class lets DriverManager resolve the jdbc:ultralite URLs built in open.
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	// The ports are optional and positional; a non-numeric argument makes parseInt throw
	// NumberFormatException before any file is touched.
	int tcp = args.length > 0 ? Integer.parseInt(args[0]) : 2439;
	int http = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
	// These host;port strings are handed unchanged to setStreamParms for every sync.
	String tcp_parms = "host=127.0.0.1;port=" + tcp, http_parms = "host=127.0.0.1;port=" + http;

	JdbcConnection first = open("sync1.udb");
	Main.addCustomer(first, 1, "Ann", "Paris");
	Main.addCustomer(first, 2, "Bob", "Lyon");
	Main.addCustomer(first, 3, "Cid", "Paris");
	Main.addOrder(first, 1, "tea");
	Main.addOrder(first, 1, "cake");
	Main.addOrder(first, 3, "jam");
	// open turns auto-commit off, so the inserts above stay in an open transaction until this
	// commit.
	first.commit();
	System.out.println("sync1.udb: rows to upload " + first.countUploadRows(0, 0) + ", last download " + first.getLastDownloadTimeDate(0));
	// The first sync doubles as a reachability check: any failure or a false upload flag prints
	// how to start the server, closes this file and ends main before the second file is opened.
	if (!sync(first, options("ann", "secret", new UlSocketStream(), tcp_parms))) {
	    System.out.println("is the server running? java -cp target/classes StandInSyncServer " + tcp + " " + http + " ann:secret bob:secret");
	    ((JdbcDatabase) first._database).close();
	    return;
	}
	// Kept so the final line can show whether the last download time moved after the second sync
	// of this file.
	long before = first.getLastDownloadTimeLong(0);
	System.out.println("sync1.udb: rows to upload " + first.countUploadRows(0, 0) + ", last download " + first.getLastDownloadTimeDate(0));

	JdbcConnection second = open("sync2.udb");
	// The result is ignored here; show prints whatever the file holds afterwards.
	sync(second, options("bob", "secret", new UlHttpStream(), http_parms));
	show(second, "sync2.udb after its first download");

	// Runs DemoDb.SQL[4] with "Paris" and 2; the message printed below describes this as moving
	// customer 2.
	Main.update(second, DemoDb.SQL[4], "Paris", 2);
	Main.addCustomer(second, 4, "Dee", "Lyon");
	second.commit();
	System.out.println("sync2.udb: moved Bob to Paris, added Dee; rows to upload " + second.countUploadRows(0, 0));
	// Uses a deliberately wrong password; sync catches the SQLException and prints it, and the
	// count printed next shows what the attempt left pending.
	sync(second, options("bob", "wrong", new UlHttpStream(), http_parms));
	System.out.println("sync2.udb: rows to upload " + second.countUploadRows(0, 0));
	System.out.println("synchronize(\"pub_customer\", \"bob\", ...) over HTTP");
	// Called directly rather than through sync, so there is no observer and no catch: an
	// SQLException here ends main.
	second.synchronize("pub_customer", "bob", "secret", new UlHttpStream(), http_parms);
	System.out.println("sync2.udb: rows to upload " + second.countUploadRows(0, 0) + ", last download of pub_customer " + second.getLastDownloadTimeDate(1));

	sync(first, options("ann", "secret", new UlSocketStream(), tcp_parms));
	show(first, "sync1.udb after its second sync");
	System.out.println("sync1.udb: last download " + first.getLastDownloadTimeDate(0) + ", moved forward: " + (first.getLastDownloadTimeLong(0) > before));
	((JdbcDatabase) first._database).close();
	((JdbcDatabase) second._database).close();
    }

    static JdbcConnection open(String file) throws SQLException {
	// The delete result is ignored, so a missing file is fine and every run starts with a new
	// store.
	new File(file).delete();
	// The URL names the schema class demo.DemoDb and the file; the cast assumes this driver
	// answers the URL.
	JdbcConnection conn = (JdbcConnection) DriverManager.getConnection("jdbc:ultralite:demo.DemoDb:file:" + file);
	conn.setAutoCommit(false);
	return conn;
    }

    /** Options for one sync: a fresh object each time, since synchronize appends to the stream parameters. */
    static UlSynchOptions options(String user, String password, UlStream stream, String parms) {
	UlSynchOptions o = new UlSynchOptions();
	o.setUserName(user);
	o.setPassword(password);
	o.setStream(stream);
	o.setStreamParms(parms);
	// A new Progress per sync resets its last state to -1, so each sync prints its own progress
	// line.
	o.setObserver(new Progress());
	return o;
    }

    /** Performs one synchronization of conn's committed rows; prints the outcome, or the refusal. */
    static boolean sync(JdbcConnection conn, UlSynchOptions o) throws SQLException {
	// The label only distinguishes UlHttpStream from every other stream, which is reported as TCP.
	String how = (o.getStream() instanceof UlHttpStream ? "HTTP" : "TCP") + " as " + o.getUserName();
	// Any open transaction is committed first, so the sync starts with no uncommitted work on this
	// connection.
	conn.commit();
	try {
	    conn.synchronize(o);
	} catch (SQLException e) {
	    // An auth status of 3000 or more is printed as refused and anything lower as failed; both
	    // return false.
	    System.out.println("sync over " + how + (o.getAuthStatus() >= 3000 ? " refused: " : " failed: ") + e.getErrorCode() + " " + e.getMessage() + ", auth status " + o.getAuthStatus());
	    return false;
	}
	System.out.println("sync over " + how + ": upload ok " + o.getUploadOK() + ", auth status " + o.getAuthStatus());
	// A completed call still returns false when the upload was not acknowledged, and main treats
	// that like a failure for the first sync.
	return o.getUploadOK();
    }

    /** Prints the customers of the example's cities and their orders. */
    static void show(JdbcConnection conn, String label) throws SQLException {
	StringBuilder s = new StringBuilder(label + ":");
	// SQL[1] takes a city parameter; one prepared statement is reused for both cities, and each
	// result set is closed before the next execution.
	try (PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[1])) {
	    for (String city : new String[] { "Paris", "Lyon" }) {
		ps.setString(1, city);
		try (ResultSet rs = ps.executeQuery()) {
		    while (rs.next()) {
			// Columns 1 to 3 are read as int, string and string, and each row ends with a comma.
			s.append(" ").append(rs.getInt(1)).append(" ").append(rs.getString(2)).append(" ").append(rs.getString(3)).append(",");
		    }
		}
	    }
	}
	s.append(" orders:");
	// SQL[3] takes no parameters; only its columns 2 and 3 are printed.
	try (PreparedStatement ps = conn.prepareStatement(DemoDb.SQL[3]); ResultSet rs = ps.executeQuery()) {
	    while (rs.next()) {
		s.append(" ").append(rs.getString(2)).append(" ").append(rs.getInt(3));
	    }
	}
	System.out.println(s);
    }

    /** Prints the progress states of a sync on one line. */
    static final class Progress implements UlSynchObserver
    {
	/**
	 * Starts at -1, which no state number equals, so the first callback always prints.
	 */
	private int _last = -1;

	public void updateSynchronizationStatus(UlSynchStatus s) {
	    int state = s.getState();
	    if (state != _last) {
		// Prints only when the state changes, so repeated callbacks for one state add nothing;
		// states 0, 1, 1, 2 print "  progress: starting, connecting, sending header".
		System.out.print((state == 0 ? "  progress: " : ", ") + STATES[state]);
	    }
	    _last = state;
	    // DONE ends the line with the six row counts and ERROR ends it with the error code; other
	    // states leave the line open.
	    if (state == UlSynchStatus.DONE) {
		System.out.printf(" (sent %d inserts, %d updates, %d deletes; received %d, %d, %d)%n", s.getSentInserts(), s.getSentUpdates(),
		    s.getSentDeletes(), s.getReceivedInserts(), s.getReceivedUpdates(), s.getReceivedDeletes());
	    } else if (state == UlSynchStatus.ERROR) {
		System.out.println(" " + s.getErrorCode());
	    }
	}
    }
}
