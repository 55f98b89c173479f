package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.UlSqlStmt;

/**
 * Support class for debugging.
 */
public class JdbcDebug {    
    /**
     * Marks the completion of a SQL statement by briefly acquiring the statement lock.
     * @exclude
     */
    public final static void completed() {
        // The empty block returns only once no other thread holds this lock.
        synchronized(UlSqlStmt.getSynchLock()) {
        }
    }
}
