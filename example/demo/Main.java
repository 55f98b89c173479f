package demo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.JdbcDatabase;

/**
 * The example: plain JDBC over the DemoDb database.
 * Usage: Main [file]   (default demo.udb; the file is created anew)
 */
public class Main
{
    public static void main(String[] args) throws Exception {
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	String file = args.length > 0 ? args[0] : "demo.udb";
	new File(file).delete();
	String url = "jdbc:ultralite:demo.DemoDb:file:" + file;

	Connection conn = DriverManager.getConnection(url);
	System.out.println("created " + file);
	addCustomer(conn, 1, "Ann", "Paris");
	addCustomer(conn, 2, "Bob", "Lyon");
	addCustomer(conn, 3, "Cid", "Paris");
	addCustomer(conn, 4, "Dee", null);
	addCustomer(conn, 5, "Abe", "Paris");
	addOrder(conn, 1, "tea");
	addOrder(conn, 1, "cake");
	addOrder(conn, 3, "jam");
	addOrder(conn, 2, "bread");
	System.out.println("last identity: " + ((JdbcConnection) conn).getLastIdentity());

	refused(conn, c -> addCustomer(c, 6, null, "Nice"));
	refused(conn, c -> addCustomer(c, 1, "Ann again", "Nice"));
	refused(conn, c -> addOrder(c, 99, "ghost"));
	refused(conn, c -> update(c, DemoDb.SQL[5], 1));
	refused(conn, c -> c.prepareStatement("SELECT * FROM nowhere"));

	showCity(conn, "Paris");
	showGroups(conn);
	System.out.println("UPDATE count: " + update(conn, DemoDb.SQL[4], "Nice", 4));
	System.out.println("DELETE count: " + update(conn, DemoDb.SQL[5], 5));
	System.out.println("DELETE count of a missing row: " + update(conn, DemoDb.SQL[5], 5));

	conn.setAutoCommit(false);
	addCustomer(conn, 7, "Eve", "Paris");
	conn.rollback();
	addCustomer(conn, 8, "Fay", "Paris");
	conn.commit();
	System.out.println("after rollback of Eve and commit of Fay:");
	showCity(conn, "Paris");

	((JdbcDatabase) ((JdbcConnection) conn)._database).close();
	System.out.println("closed; reopened " + file + ":");
	conn = DriverManager.getConnection(url);
	showCity(conn, "Paris");
	showGroups(conn);
	refused(conn, c -> addCustomer(c, 3, "Cid again", "Lyon"));
	((JdbcDatabase) ((JdbcConnection) conn)._database).close();

	Connection mem = DriverManager.getConnection("jdbc:ultralite:demo.DemoDb:none");
	addCustomer(mem, 1, "Mem", "Paris");
	System.out.println("persist none, nothing written to disk:");
	showCity(mem, "Paris");
	((JdbcDatabase) ((JdbcConnection) mem)._database).close();
    }

    interface Step {
	void run(Connection conn) throws SQLException;
    }

    static void refused(Connection conn, Step step) {
	try {
	    step.run(conn);
	    System.out.println("not refused!");
	} catch (SQLException e) {
	    System.out.println("refused: " + e.getErrorCode() + " " + e.getSQLState() + " " + e.getMessage());
	}
    }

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
		System.out.println("  " + rs.getInt(1) + " " + rs.getString(2) + ": " + rs.getInt("count"));
	    }
	    rs.close();
	}
    }
}
