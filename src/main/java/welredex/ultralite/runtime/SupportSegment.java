/*
 * Picks and initializes the persistence manager for a database from its "persist" and
 * "persistfile" properties. Loading the class also installs the shared in-memory manager and a
 * segment instance into Support.
 */
package welredex.ultralite.runtime;

import java.util.Properties;

public class SupportSegment implements SupportSeg {
    static {
	Support._memmgr = new InMemMgr();
	Support._seg    = new SupportSegment();
    }

    public PermMemMgr loadMemMgr( Properties properties
				  , UlDatabase ulDb
				  , int[] engine_error
				  )
    {
	PermMemMgr    memory_mgr = null;
	String        persist_type = properties.getProperty("persist");
	String        persist_path = properties.getProperty("persistfile");

	if( persist_type == null ) memory_mgr = new UlStorage();
	else if( persist_type.equals( "file" ) || persist_type.equals( "cfile" ) )
	{
	    // The default name is the last dotted part of the database name plus .udb, so "demo.Sales"
	    // gives "Sales.udb".
	    if ( persist_path == null  ) // Set the file name if it was not given (dbClassname.udb)
	    {
		String pathName = ulDb._name;
		
		int loc = pathName.lastIndexOf( '.' );
		if ( loc >= 0 ) pathName = pathName.substring( loc + 1 );
		persist_path = pathName + ".udb";      // Set the file name
	    }
	    
	    ulDb._filename = persist_path;

	    // For cfile, the file manager's second argument is true only when no "memoryfile" property
	    // is set.
	    if( persist_type.equals( "file" ) ) memory_mgr = new UlStorage();
	    else memory_mgr = new PermMemFile( persist_path,
						   properties.getProperty( "memoryfile" ) == null );
	} else {
	    if( persist_path != null)
	    {
		if( persist_type.equals( "file" )  ) memory_mgr = new UlStorage();
		else                                 memory_mgr = new PermMemFile( persist_path, false );
		ulDb._filename = persist_path;
	    } else {
		memory_mgr = new UlStorage();
	    }
	}
	
	// engine_error needs at least one slot, and a non-zero result from initialize makes the method
	// return null.
	engine_error[ 0 ] = memory_mgr.initialize( properties, ulDb );
  	if( engine_error[ 0 ] != 0 )  memory_mgr = null;
	return  memory_mgr;
    }

    public PermMemMgr loadMemNot()
    {
	return new UlStorage();
    }
    
}
