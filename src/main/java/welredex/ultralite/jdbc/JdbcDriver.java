package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.Support;
import welredex.ultralite.runtime.UlDatabase;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlSqlStmt;
import welredex.ultralite.runtime.UlUser;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/** 
 * UltraLite JDBC driver.
 */
public class JdbcDriver implements Driver
{
    /**
     * Registration runs once, when the class loads. A failure is only printed, so the class still
     * loads and connect() can still be called directly on an instance.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new JdbcDriver());
        }
        catch (Exception e)
        {
            System.out.println("Failed to register UltraLite JDBC driver with DriverManager: " + e.getMessage());
        }
    }

    private static String _url_prefix = "jdbc:ultralite:";
    private static String _none = "none";
    private static String _file = "file";
    private static String _old_file = "cfile";

    /*
     * _default_connection is the first connection established
     */
    private Connection _default_connection = null;

    /*
     * Constants for passing user ID/password on connect options
     */
    private static String _uid = "UID=";
    private static String _pwd = "PWD=";

    /** 
     * Get the old-style URL from the URL passed to connect()
     */
    static String getOldUrl(String url)
    {
        // Everything before the first ';' is the old-style URL, so "jdbc:ultralite:mydb;UID=dba"
        // gives "jdbc:ultralite:mydb".
        int option_offset = url.indexOf(";", 0);

        if (option_offset != -1)
        {
            return url.substring(0, option_offset);
        }
        return url;
    }

    /** 
     * Get the options from the URL passed to connect()
     */
    static String getOptions(String url)
    {
        // The options are the text after the first ';', for example "UID=dba;PWD=sql". They are
        // null when the URL has no ';' and "" when the URL ends with one.
        int option_offset = url.indexOf(";", 0);

        if (option_offset != -1)
        {
            return url.substring(option_offset + 1);
        }
        return null;
    }

    /** 
     * This method checks that the URL is correct:
     *	protocol: jdbc
     *	subprotocol: ultralite
     *  subname: db-name
     *
     * @param url the url that was specified to connect
     * @exception SQLexception thrown if there is an error
     * @return boolean true if the URL is valid
     */
    public boolean acceptsURL(String url) throws SQLException
    {
        // At most 10 parts are collected; anything after the tenth is not examined.
        int max_parts = 10;
        int ndx = 0;
        int len = url.length();
        int pos = 0;
        String parts[] = new String[max_parts];

        // we separate the URL by ':'s
        // there is a max number of parts (currently max_parts)
        // leading and trailing spaces for each part are stripped
        while (true)
        {
            // skip leading blanks
            while (pos < len && Character.isSpaceChar(url.charAt(pos)))
            {
                pos++;
            }

            // if we reach the end of the URL then break out
            if (pos >= len)
            {
                break;
            }

            int part_start = pos;

            // find the end of the value
            while (pos < len)
            {
                char c = url.charAt(pos);

                if (c == ':' || Character.isSpaceChar(c))
                {
                    break;
                }
                pos++;
            }

            // set the part
            parts[ndx++] = url.substring(part_start, pos);

            if (ndx >= max_parts)
            {
                break;
            }

            // skip trailing spaces
            while (pos < len && Character.isSpaceChar(url.charAt(pos)))
            {
                pos++;
            }

            // expect a colon
            if (pos >= len || url.charAt(pos) != ':')
            {
                break;
            }
            // skip past the colon
            pos++;
        }
        // The URL is accepted when at least three parts were found and the first two are exactly
        // "jdbc" and "ultralite". " jdbc : ultralite : mydb " is accepted and "jdbc:ultralite" is
        // not. Options after ';' are not split off here, so they stay inside the third part.
        if (ndx < 3
                || !(parts[0].equals("jdbc") && parts[1].equals("ultralite")))
        {
            return false;
        }
        return true;
    }

    /** 
     * The connect() methods validate the database, memory model,
     * user name and password.
     *
     * @see Driver
     */
    public Connection connect(UlDatabase database) throws SQLException
    {
        return connect(database, null, null, null);
    }

    /** 
     * @see Driver
     */
    public Connection connect(UlDatabase database, Properties info)
            throws SQLException
    {
        return connect(database, null, null, info);
    }

    /** 
     * @see Driver
     */
    public Connection connect(UlDatabase database, String user, String password)
            throws SQLException
    {
        return connect(database, user, password, null);
    }

    /** 
     * @see Driver
     */
    public Connection connect(UlDatabase database, String user,
            String password, Properties info) throws SQLException
    {
        synchronized(UlSqlStmt.getSynchLock())
        {
            JdbcConnection conn = null;
            String persist = _file;
            String persistfile = null;
    
            // The default database name is the simple class name of the passed database, so
            // "app.MyDb" gives "MyDb" and a default persist file "MyDb.udb".
            String database_name = database.getClass().getName();
            int dot = database_name.lastIndexOf('.');
    
            if (dot >= 0)
            {
                database_name = database_name.substring(dot + 1);
            }
    
            // Info properties replace the database name and persist settings. They also replace
            // the user and password arguments, which become null if the properties are absent.
            if (info != null)
            {
                database_name = info.getProperty("database", database_name);
                persist = info.getProperty("persist", persist);
                persistfile = info.getProperty("persistfile");
                user = info.getProperty("user");
                password = info.getProperty("password");
            }
    
            String mem_model = _file;
    
            // Any persist value other than "file", "cfile" or "none" leaves the model at "file".
            if (persist != null)
            {
                if (persist.equals(_file))
                {
                    mem_model = _file;
                }
                else if (persist.equals(_old_file))
                {
                    mem_model = _old_file;
                }
                else if (persist.equals(_none))
                {
                    mem_model = _none;
                }
            }
    
            if (mem_model == null)
            {
                throw new SQLException("invalid Ultralite memory model");
            }
    
            if (mem_model.equals(_file) || mem_model.equals(_old_file))
            {
                if (persistfile == null)
                {
                    persistfile = database_name + ".udb";
                }
            }
    
            // get the database associated with the project
            database = Support.getDatabaseForProject(database, mem_model, persistfile);
    
            // now get the connection into to the database
            if (database != null)
            {
                conn = (JdbcConnection)JdbcSupport.getConnection(database);
  
                // Enforce the user, if users are enabled.
                if (UlUser.isEnable())
                {
                    // This statement exists only for the user check and is closed on every path,
                    // including before an error is thrown.
                    UlStatement stmt = conn.dummyStmtAlloc();
                    SQLException exception = null;
    
                    // If the user name or password are unspecified throw an error
                    if (user == null || password == null)
                    {
                        // A missing user or password is refused like a wrong one: the connection
                        // is closed and a -103 SQLException is thrown.
                        try
                        {
                            stmt.close();
                        }
                        catch (Exception e)
                        {
                            // ignore errors closing the statement
                        }
                        conn.close();

                        exception = null;
                        int ndx = -1;

                        // find the error index for the SQL code
                        for (int i = 0; i < AsaError._codes.length; i++)
                        {
                            if (AsaError._codes[i] == -103)
                            {
                                ndx = i;
                                break;
                            }
                        }
    
                        if (ndx > 0)
                        {
                            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                                AsaError._states[ndx],
                                -103);
                        }
                        if (exception != null)
                        {
                            throw exception;
                        }
                    }
    
                    char[] user_chars = null;
                    char[] password_chars = null;
    
                    if (user != null)
                    {
                        int len = user.length();
    
                        user_chars = new char[len];
                        user.getChars(0, len, user_chars, 0);
                    }
                    if (password != null)
                    {
                        int len =password.length();
    
                        password_chars = new char[len];
                        password.getChars(0, len, password_chars, 0);
                    }
                    if (!UlUser.check(stmt, user_chars, password_chars))
                    {
                        // Failed check
                        try
                        {
                            stmt.close();
                        }
                        catch (Exception e)
                        {
                            // ignore errors closing the statement
                        }
                        conn.close();

                        exception = null;
                        int ndx = -1;

                        // find the error index for the SQL code
                        for (int i = 0; i < AsaError._codes.length; i++)
                        {
                            if (AsaError._codes[i] == -103)
                            {
                                ndx = i;
                                break;
                            }
                        }
    
                        if (ndx > 0)
                        {
                            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                                AsaError._states[ndx],
                                -103);
                        }
                        if (exception != null)
                        {
                            throw exception;
                        }
                    }
                    else
                    {
                        try
                        {
                            stmt.close();
                        }
                        catch (Exception e)
                        {
                            // ignore errors closing the statement
                        }
                    }
                }
    
                // set the default connection if it isn't already set
                if (conn != null && _default_connection == null)
                {
                    // Only the first connection made through this driver instance becomes the
                    // default.
                    _default_connection = conn;
                }
            }
            // Null when the project lookup returned no database.
            return conn;
        }
    }

    /** 
     * @see Driver
     */
    public Connection connect(String url, Properties info) throws SQLException
    {
        return connect(url, null, null, info);
    }

    /** 
     * @see Driver
     */
    public Connection connect(String url, String user, String password)
            throws SQLException
    {
        return connect(url, user, password, null);
    }

    /** 
     * @see Driver
     */
    public Connection connect(String url) throws SQLException
    {
        return connect(url, null, null, null);
    }

    /** 
     * @see Driver
     */
    public Connection connect(String url, String user, String password,
            Properties info) throws SQLException
    {
        // All connects hold the runtime statement lock, so parsing, opening and the user check run
        // one at a time with every other holder of that lock.
        synchronized(UlSqlStmt.getSynchLock())
        {
            int max_parts = 10;
            int ndx = 0;
            int pos = 0;
            // Slots 2 to 4 are prefilled from info, but the URL split below writes from slot 0. A
            // database name, memory model or persist file given in the URL therefore replaces the
            // info value, and slots the URL does not reach keep the info values.
            String parts[] = new String[max_parts];
            JdbcConnection conn = null;
    
            // When info is given, user and password are taken from its properties and replace the
            // arguments, becoming null for an absent property.
            if (info != null)
            {
                parts[2] = info.getProperty("database");
                parts[3] = info.getProperty("persist", _file);
                parts[4] = info.getProperty("persistfile");
                user = info.getProperty("user");
                password = info.getProperty("password");
            }
            else
            {
                // Without info the memory model defaults to "none", while with info it defaults to
                // "file". So "jdbc:ultralite:mydb" alone opens mydb with no persist file unless a
                // fourth URL part names a model.
                parts[3] = _none;
            }

            // extract the uid and pwd from the options
            String options = getOptions(url);
            String olddb_url = getOldUrl(url);

            // UID= and PWD= are read from the options only when no user or password came from the
            // arguments or from info. The keyword match is case sensitive and the value runs to
            // the next ';' or to the end. For example, "UID=dba;PWD=sql" gives user "dba" and
            // password "sql".
            if (options != null && user == null)
            {
                int uid_offset = options.indexOf(_uid, 0);

                if (uid_offset != -1)
                {
                    // skip past the UID keyword
                    int value_offset = uid_offset + _uid.length();

                    // get the value
                    String value = options.substring(value_offset);

                    // check for a semi-colon and use up to that if there is one
                    int option_offset = value.indexOf(";", 0);

                    if (option_offset == -1)
                    {
                        user = value;
                    }
                    else
                    {
                        user = value.substring(0, option_offset);
                    }
                }
            }
            if (options != null && password == null)
            {
                int pwd_offset = options.indexOf(_pwd, 0);

                if (pwd_offset != -1)
                {
                    // skip past the PWD keyword
                    int value_offset = pwd_offset + _pwd.length();
    
                    // get the value
                    String value = options.substring(value_offset);
    
                    // check for a semi-colon and use up to that if there is one
                    int option_offset = value.indexOf(";", 0);
    
                    if (option_offset == -1)
                    {
                        password = value;
                    }
                    else
                    {
                        password = value.substring(0, option_offset);
                    }
                }
            }

            //-----------------------------------------------------------------
            // Split the old-style URL (jdbc:ultralite:...)
            // First we separate the URL by ':'s
            // There is a max number of parts (currently max_parts)
            // Leading and trailing spaces for each part are stripped
            //-----------------------------------------------------------------
            int len = olddb_url.length();
            int max = parts.length;

            while (true)
            {
                // Skip leading blanks
                while (pos < len && Character.isSpaceChar(olddb_url.charAt(pos)))
                {
                    pos++;
                }

                // If we reach the end of the olddb_url break out
                if (pos >= len)
                {
                    break;
                }

                int part_start = pos;

                // Find the end of the value
                while (pos < len)
                {
                    char c = olddb_url.charAt(pos);

                    // A space ends a part, and because the next character is then not ':', the
                    // split stops there. A persist path containing a space keeps only the text
                    // before the space.
                    if (c == ':' || Character.isSpaceChar(c))
                    {
                        break;
                    }
                    pos++;
                }

                // Set the part
                parts[ndx++] = olddb_url.substring(part_start, pos);

                if (ndx >= max)
                {
                    break;
                }

                // Skip trailing spaces
                while (pos < len && Character.isSpaceChar(olddb_url.charAt(pos)))
                {
                    pos++;
                }

                // Expect a colon
                if (pos >= len || olddb_url.charAt(pos) != ':')
                {
                    break;
                }
                // Skip past the colon
                pos++;
            }

            //-----------------------------------------------------------------
            // The old-style URL parts are:
            //	1)	jdbc
            //	2)	ultralite
            //	3)	databasename
            //	4)	memorymodel
            //	5)	persistfilespec
            //-----------------------------------------------------------------
            if (ndx >= 2 && parts[2] != null && (parts[0].equals("jdbc") && parts[1].equals("ultralite")))
            {
                // Do we have a memory model specified
                String mem_model = _file;
                String persistfile = null;

                if (parts[3] != null)
                {
                    if (parts[3].equals(_file))
                    {
                        mem_model = _file;
                    }
                    else if (parts[3].equals(_old_file))
                    {
                        mem_model = _old_file;
                    }
                    else if (parts[3].equals(_none))
                    {
                        mem_model = _none;
                    }
                }

                // Unsupported memory model
                if (mem_model == null)
                {
                    throw new SQLException("invalid Ultralite memory model");
                }

                // A persist file spec containing a ":" (such as a drive letter)
                // is split across parts[4] and parts[5], so join them again.
                if (mem_model.equals(_file)
                        || mem_model.equals(_none)
                        || mem_model.equals(_old_file))
                {
                    // Example: "jdbc:ultralite:mydb:file:C:\data\my.udb" splits into parts[4]="C"
                    // and parts[5]="\data\my.udb", which are joined back into "C:\data\my.udb". A
                    // sixth or later part is ignored.
                    if (parts[5] != null)
                    {
                        persistfile = parts[4] + ":" + parts[5];
                    }
                    else
                    {
                        persistfile = parts[4];
                    }

                    if (mem_model.equals(_file) || mem_model.equals(_old_file))
                    {
                        if (persistfile == null)
                        {
                            // The default file name is the database name plus ".udb", so "mydb"
                            // gives "mydb.udb". The "none" model keeps a null file unless one was
                            // given.
                            persistfile = parts[2] + ".udb";
                        }
                    }
                }
    
                // get the database associated with the project
                UlDatabase database = Support.getDatabaseForProject(parts[2], mem_model, persistfile);

                // now get the connection into to the database
                if (database != null)
                {
                    conn = (JdbcConnection)JdbcSupport.getConnection(database);
    
                    // Enforce the user, if users are enabled.
                    if (UlUser.isEnable())
                    {
                        // This statement exists only for the user check and is closed on every
                        // path, including before an error is thrown.
                        UlStatement stmt = conn.dummyStmtAlloc();
                        SQLException exception = null;
    
                        // If the user name or password are unspecified throw an error
                        if (user == null || password == null)
                        {
                            // A missing user or password is refused the same way as a wrong one.
                            // The connection is closed and a SQLException with code -103 is
                            // thrown, using the message and state found for that code.
                            try
                            {
                                stmt.close();
                            }
                            catch (Exception e)
                            {
                                // ignore errors closing the statement
                            }
                            conn.close();

                            exception = null;
                            ndx = -1;

                            // find the error index for the SQL code
                            for (int i = 0; i < AsaError._codes.length; i++)
                            {
                                if (AsaError._codes[i] == -103)
                                {
                                    ndx = i;
                                    break;
                                }
                            }
        
                            if (ndx > 0)
                            {
                                exception = new SQLException(UlDefn.getAsaMsg(ndx),
                                    AsaError._states[ndx],
                                    -103);
                            }
                            if (exception != null)
                            {
                                throw exception;
                            }
                        }
    
                        // The name and password are copied into char arrays because UlUser.check
                        // takes char[]. A null value stays null.
                        char[] user_chars = null;
                        char[] password_chars = null;
    
                        if (user != null)
                        {
                            len = user.length();
    
                            user_chars = new char[len];
                            user.getChars(0, len, user_chars, 0);
                        }
                        if (password != null)
                        {
                            len = password.length();
    
                            password_chars = new char[len];
                            password.getChars(0, len, password_chars, 0);
                        }
                        if (!UlUser.check(stmt, user_chars, password_chars))
                        {
                            // Failed check - report the error and exit
                            try
                            {
                                stmt.close();
                            }
                            catch (Exception e)
                            {
                                // ignore errors closing the statement
                            }
                            conn.close();

                            exception = null;
                            ndx = -1;

                            // find the error index for the SQL code
                            for (int i = 0; i < AsaError._codes.length; i++)
                            {
                                if (AsaError._codes[i] == -103)
                                {
                                    ndx = i;
                                    break;
                                }
                            }
        
                            if (ndx > 0)
                            {
                                exception = new SQLException(UlDefn.getAsaMsg(ndx),
                                    AsaError._states[ndx],
                                    -103);
                            }
                            if (exception != null)
                            {
                                throw exception;
                            }
                        }
                    }
    
                    // set the default connection if it isn't already set
                    if (conn != null && _default_connection == null)
                    {
                        // Only the first connection made through this driver instance becomes the
                        // default; later connections never replace it.
                        _default_connection = conn;
                    }
                }
            }
            // Null when the URL names no database or the project lookup finds none.
            return conn;
        }
    }

    /** 
     * @see Driver
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        // UltraLite JDBC driver currently does not use this
        return new DriverPropertyInfo[]{};
    }

    /** 
     * Returns the major version of the UltraLite driver. The driver
     * version currently is 9. 
     */
    public int getMajorVersion()
    {
        return 9;
    }

    /** 
     * Returns the minor version of the UltraLite driver. The driver
     * version currently is 9.0. 
     */
    public int getMinorVersion()
    {
        return 0;
    }

    /** 
     * Returns true if the driver is JDBC compliant. It always
     * returns false.
     */
    public boolean jdbcCompliant()
    {
        return false;
    }

    /**
     * The driver is always alive
     */
    public static boolean isAlive()
    {
        return true;
    }

    // JDBC 4.x: logging is not supported (SQLCODE -749)
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        SQLException e = JdbcSupport.unsupported();
        // Falls back to an exception without message or state when JdbcSupport.unsupported()
        // returns null.
        throw e != null ? new java.sql.SQLFeatureNotSupportedException(e.getMessage(), e.getSQLState(), -749)
                        : new java.sql.SQLFeatureNotSupportedException();
    }
}
