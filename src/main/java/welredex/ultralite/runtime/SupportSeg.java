/*
 * Declares how a persistence manager is chosen and set up for a database.
 */
package welredex.ultralite.runtime;

import java.util.Properties;

public interface SupportSeg{
    PermMemMgr loadMemMgr( Properties properties, UlDatabase ulDb, int[] engine_error );
    PermMemMgr loadMemNot();

}
