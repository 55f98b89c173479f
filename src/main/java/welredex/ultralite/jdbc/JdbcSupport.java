package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.UlDatabase;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlSqlStmt;
import welredex.ultralite.runtime.UlUser;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * This class contains internal helper methods used by various objects in the JDBC
 * package hierarchy.
*/
public class JdbcSupport {

    /**
     * Returns the position of the error code in the ASA error table, or -1 if it is absent.
    */
    private static int findCodeIndex( int errorCode ) {
        int length = AsaError._codes.length;
        for (int i = 0; i < length; i++) {
            if (errorCode == AsaError._codes[i])
                return i;
        }
        return -1;
    }

    /**
     * @exclude
    */
    public static JdbcConnection getConnection( UlDatabase adbc ) throws SQLException {
        synchronized( UlSqlStmt.getSynchLock() ) {
            SQLException ex;
            JdbcConnection ret = null;
            byte ult = adbc.connectionNumberGet();
            // 0x0F means no free connection slot is left
            if (0x0F == ult) {
                ex = createSqlException(-102);
            } else {
                ret = new JdbcConnection((JdbcDatabase)adbc, ult);
                return ret;
            }

            if (null != ex)
                throw ex;

            return null;
        }
    }

    /**
     * @exclude
    */
    public static SQLWarning createSqlWarning( int errorCode ) {
        int index = findCodeIndex( errorCode );
        return new SQLWarning(UlDefn.getAsaMsg(index), AsaError._states[index], errorCode);
    }

    /**
     * @exclude
    */
    public static SQLException createSqlException( int errorCode ) {
        int index = findCodeIndex( errorCode );
        if (index > 0)
            return new SQLException(UlDefn.getAsaMsg(index), AsaError._states[index], errorCode);

        return null;
    }

    static void throwIfSqlError(UlStatement stmt) throws SQLException {
        int errorCode = stmt.getErrorCode();
        if (errorCode < 0)
            throwSqlException(errorCode);
    }

    /**
     * @exclude
    */
    public static void throwSqlException( int errorCode ) throws SQLException {
        SQLException ex = createSqlException( errorCode );
        if (null != ex)
            throw ex;
        if (errorCode < 0)
            throw new SQLException("", "", errorCode);
    }


    /**
     * @exclude
    */
    public static void throwUnsupported() throws SQLException {
        SQLException ex = createSqlException( -749 );
        if (null != ex)
            throw ex;
    }

    /**
     * @exclude
    */
    public static SQLException unsupported() {
        return createSqlException( -749 );
    }

    /**
     * This method enables user authentication that was previously disabled.
     *
     * @see welredex.ultralite.jdbc.JdbcSupport#disableUserAuthentication()
     */
    public static void enableUserAuthentication() {
        UlUser.enable();
    }

    /**
     * This static method disables the user authentication process. User authentication can
     * later be enabled by calling the static method enableUserAuthentication().
     *
     * @see welredex.ultralite.jdbc.JdbcSupport#enableUserAuthentication()
     */
    public static void disableUserAuthentication() {
        UlUser.disable();
    }
}
