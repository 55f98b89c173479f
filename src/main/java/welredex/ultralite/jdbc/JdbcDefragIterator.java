package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.UlConnection;
import welredex.ultralite.runtime.UlDefragIterator;

import java.sql.SQLException;

public class JdbcDefragIterator extends UlDefragIterator {

    public JdbcDefragIterator(UlConnection conn) {
        // The connection must be a JdbcConnection; any other type throws ClassCastException.
        super(((JdbcConnection) conn).dummyStmtAlloc());
    }
    
   /** 
    * Performs one defragmentation step of the store; closes the statement
    * once there is nothing left to do.
    */
    public boolean ulStoreDefragStep(UlConnection connection) throws SQLException {
        connection.validate();
        // The base result is inverted, so true means steps remain; the statement closes once it
        // reports true.
        boolean not_done = !ulStoreDefragStep();
        if (!not_done) {            
            UlStatement stmt = (UlStatement) _stmt;
            try {
                stmt.close();
            } catch (Exception ex) {}
        }    
        return not_done;
    }    

    
}
