package welredex.ultralite.runtime;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Support
{
    public static MemMgr     _memmgr;
    public  static SupportSeg    _seg;

    //  Loading SupportSegment installs the memory manager and the segment
    static {
	// Loading SupportSegment runs its static block, which sets _memmgr and _seg.
	new SupportSegment();
    }

    /**
     * Indexed by bit_offset & 7, where index 0 is the lowest bit of the byte.
     */
    final static byte[] bit_mask = new byte[]
    {
        (byte) 1,
        (byte) 2,
        (byte) 4,
        (byte) 8,
        (byte) 16,
        (byte) 32,
        (byte) 64,
        (byte) 128
    };

    /**
     * Each entry is the complement of the matching bit_mask entry, used with &= to clear one bit.
     */
    final static byte[] bit_clear = new byte[]
    {
        (byte) ~ 1,
        (byte) ~ 2,
        (byte) ~ 4,
        (byte) ~ 8,
        (byte) ~ 16,
        (byte) ~ 32,
        (byte) ~ 64,
        (byte) ~ 128
    };

    /** 
     * Loads and instantiates a database.
     *
     * @param className The name of the database class, which is the same as
     *                      the project name
     * @param persistMethod It is either "memory", "memfile", "cmemfile", "file", or "cfile."
     *                  Refer to the <i>DATABASE_PERSIST</i> connection property.
     * @param filename The name of the file where the database information will be 
     *                  stored. Refer to the <i>DATABASE_PERSIST</i> <i>DATABASE_FILE</i>
     *                   connection property. 
     * @return An instance of the called database if the load was successful,
     *         otherwise null
     */
    public static UlDatabase loadDatabase( String className, String persistMethod, String filename )
    {
        //  Try with a database whose project name is passed
        UlDatabase uldb = null;
        // Any failure (class not found, no Properties constructor, constructor throws, wrong type)
        // yields null and falls through to the second name.
        try
        {
            {
                Class cl = Class.forName( className );
                Class[] parms = new Class[ 1 ];

                parms[ 0 ] = propertiesClass!=null?propertiesClass:(propertiesClass=classLiteral("java.util.Properties"));
                Constructor con = cl.getConstructor( parms );

                Properties properties = new Properties();
                // Properties is a Hashtable, so a null persistMethod throws here and ends up as a
                // null result.
                properties.put( "persist", persistMethod );
                if ( filename != null ) properties.put( "persistfile", filename );

                Object[] initargs = new Object[ 1 ];
                initargs[ 0 ] = properties;

                uldb = (UlDatabase) con.newInstance( initargs );
            }
        }
        catch ( Exception pre ) { uldb = null; }

        //  Try with a database whose name is projectName + _Database  (ie, ul_db_demo_Database)
        if ( uldb == null )
        {
            uldb = null;
            String name = className + "_Database";
            try
            {
                {
                    Class cl = Class.forName( name );
                    Class[] parms = new Class[ 1 ];
                    parms[ 0 ] = propertiesClass!=null?propertiesClass:(propertiesClass=classLiteral("java.util.Properties"));
                    Constructor con = cl.getConstructor( parms );

                    Properties properties = new Properties();
                    properties.put( "persist", persistMethod );
                    if ( filename != null ) properties.put( "persistfile", filename );

                    Object[] initargs = new Object[ 1 ];
                    initargs[ 0 ] = properties;

                    uldb = (UlDatabase) con.newInstance( initargs );
                }
            }
            catch ( Exception e2 ) { uldb = null; }
        }
        return uldb;
    }
    
    /**
     * Returns an instance of the database class associated with database
     * specifications. 
     * 
     * If this method has previously been called for this project and set of
     * persistence method,file information, then the instance will be returned, 
     * otherwise, the database will be created and registered.
     *
     * @param project_name The name of the database class, which is the same as
     *                      the project name
     * @param persist It is either "memory", "memfile", "cmemfile", "file", or "cfile."
     *                  Refer to the <i>DATABASE_PERSIST</i> connection property.
     * @param filename The name of the file where the database information will be 
     *                  stored. Refer to the <i>DATABASE_PERSIST</i> <i>DATABASE_FILE</i>
     *                   connection property. 
     * @return An instance of the called database is returned 
     * If the database could not be loaded a null value is returned.
     */
    public static UlDatabase getDatabaseForProject( String project_name, String persist, String filename )
    {
        // The cache matches on project and persist type; a null filename matches only an entry
        // whose filename is also null.
        DatabaseInfo dbInfo = DatabaseInfo.find( project_name, persist, filename );
        if ( dbInfo != null ) return dbInfo.db;

        //  Try with a database named as class
        UlDatabase uldb = null;
        try
        {
            {
                Class cl = Class.forName( project_name );
                Class[] parms = new Class[ 1 ];
                parms[ 0 ] = propertiesClass!=null?propertiesClass:(propertiesClass=classLiteral("java.util.Properties"));
                Constructor con = cl.getConstructor( parms );

                Properties props = new Properties();
                props.put( "persist", persist );
                if ( filename != null ) props.put( "persistfile", filename );

                Object[] initargs = new Object[ 1 ];
                initargs[ 0 ] = props;

                uldb = (UlDatabase) con.newInstance( initargs );
            }
        }
        catch ( Exception pre ) { uldb = null; }
        
        //  Try with a database named {project name}_Database   (ie., ul_db_demo_Database)
        if ( uldb == null )
        {
            uldb = null;
            String name = project_name + "_Database";
            try
            {
                {
                    Class cl = Class.forName( name );
                    Class[] parms = new Class[ 1 ];
                    parms[ 0 ] = propertiesClass!=null?propertiesClass:(propertiesClass=classLiteral("java.util.Properties"));
                    Constructor con = cl.getConstructor( parms );

                    Properties props = new Properties();
                    props.put( "persist", persist );
                    if ( filename != null ) props.put( "persistfile", filename );

                    Object[] initargs = new Object[ 1 ];
                    initargs[ 0 ] = props;

                    uldb = (UlDatabase) con.newInstance( initargs );
                }
            }
            catch ( Exception e2 ) { uldb = null; }
        }

        //  If a database was found & loaded, then add it to list of databases
        if ( uldb != null ) DatabaseInfo.add( uldb, project_name, persist, filename );
        return uldb;
    }

    /**
     * Derives the project name from the class name, dropping the package and any "_Database"
     * suffix (9 chars), so "a.b.demo_Database" becomes "demo". The instance is registered at most
     * once.
     */
    public static UlDatabase getDatabaseForProject( UlDatabase uldb, String type_name, String filename )
    {
        //  Convert class name into project name
        String name = uldb.getClass().getName();
        int i = name.lastIndexOf( '.' );
        if ( i >= 0 )  name = name.substring( i + 1 );

        //  Remove any trailing "_Database"
        if ( name.endsWith( "_Database" ) ) name = name.substring( 0, name.length() - 9 );
        
        //  If database not previously registered, add it now
        if ( DatabaseInfo.find( uldb ) == null && uldb != null )
        {
            DatabaseInfo.add( uldb, name, type_name, filename );
        }
        return uldb;
    }

    static void removeDatabase( UlDatabase uldb )
    {
        DatabaseInfo.remove( uldb );
    }

    public static void bitClear( byte[] bits, int bit_offset )
    {
        bits[ bit_offset / 8 ] &= bit_clear[ bit_offset & 7 ];
    }

    public static boolean bitIsOn( byte[] bits, int bit_offset )
    {
        return ( ( bits[ bit_offset / 8 ] & bit_mask[ bit_offset & 7 ] ) == 0 ) ? false : true;
    }

    public static void bitSet( byte[] bits, int bit_offset )
    {
        bits[ bit_offset / 8 ] |= bit_mask[ bit_offset & 7 ];
    }
    
    public static void bitSet( byte[] bits, int bit_offset, boolean set )
    {
        if ( set ) bits[ bit_offset / 8 ] |= bit_mask[ bit_offset & 7 ];
        else       bits[ bit_offset / 8 ] &= bit_clear[ bit_offset & 7 ];
    }

    /**
     * Linear search; returns the first matching index, or -1.
     */
    public static int getErrorIndex( int error_code )
    {
        int i = 0;
        int len = AsaError._codes.length;
        for( ; i < len; i++ ) if ( error_code == AsaError._codes[ i ] ) break;

        if ( i >= len ) i = -1;
        return i;
    }

    final static boolean isDigit( char x )
    {
        if ( x >= '0' && x <= '9' ) return true;
        return false;
    }
    
    /**
     *<p> 
     *  This function removes the leading and trailing zeros of a number
     *  and returns the stripped version of the original number. 
     *</p> 
     *
     *<p>
     *ASSUMPTION: The passed string is already a VALID number.
     *</p>
     */
    public static String removeZeros( String s )
    {
        // For example, "-007.500" gives "-7.5", and "0.000" and "-0" both give "0".
        String result = "";
        
        if ( s.compareTo( "0" ) == 0 ) return "0";

        String s_without_suffix = removeTrailingZeros( s );
        
        result = removeLeadingZeros( s_without_suffix );
        
        // An all-zero input strips down to "" or "-", which is normalised to "0".
        if ( ( result.length() == 0 ) ||
             ( result.compareTo( "-" ) == 0 ) ) return "0";
        
        return result;
    }
    
    /** 
     *<p>
     *  This function removes the leading zeros of a number
     *  and returns the stripped version of the original number. 
     *  The function does not check whether the string is a 
     *  number or not.
     *</p><p>
     *  ASSUMPTION: The passed string is already a VALID number.
     *</p>
     */
    public static String removeLeadingZeros( String s )
    {
        // Trims whitespace and treats only '-' as a sign. Zeros before a decimal point are removed
        // too, so "0.5" becomes ".5".
        String result = "";

        if ( s == null ) return null;
        
        s = s.trim();

        String sign = "";
        int startAt = 0;

        // test if the number is signed or not.
        if ( s.startsWith( "-" ) )
        {
            sign = "-";
            startAt = 1;
        }

        /**
         * Find the position from which the leading zeros will 
         * be removed.
         */
        int x;
        for( x = startAt; x < s.length(); x++ )
        {
            if ( s.charAt( x ) != '0' ) break;
        }
        result = sign.concat( s.substring( x ) );
        
        return result;
    }

    /**
     *<p>
     *  This function removes the trailing zeros of a number
     *  and returns the stripped version of the original number. 
     *  The function does not check whether the string is a 
     *  number or not.
     *</p><p>
     *  ASSUMPTION: The passed string is already a VALID number.
     *</p>
     */
    public static String removeTrailingZeros( String s )
    {
        String result = "";

        if ( s == null ) return null;

        s = s.trim();
        
        // Without a decimal point, trailing zeros are significant and kept, so "100" is unchanged.
        if ( s.indexOf( '.' ) < 0 ) return s;

        int unStrippedLen = s.length() - 1;

        int x;
        for( x = unStrippedLen; x >= 0; x-- )
        {
            if ( s.charAt( x ) != '0' ) break;
        }
        
        // A bare trailing point is dropped too, so "5.00" becomes "5".
        if ( x >= 0 && s.charAt( x ) == '.') x--;
        
        result = s.substring( 0, x + 1 );

        return result;
    }

    /**
     * Copies length bytes from from[offset..] to to[0..].
     */
    public static void moveToVector( byte[] to, byte[] from, int length, int offset )
    {
        for( int i = 0; length > 0; length--,i++ ) to[ i ] = from[ offset + i ];
    }

    static void setProperty( Properties properties, String key, String value )
    {
        properties.put( key, value );
    }
    
    public static final void printException( Exception e )
    {
        System.out.println( "Exception: " + e.getMessage() );
        e.printStackTrace();
    }

    public static final UlChar allocUlChar( int size ) { return _memmgr.allocUlChar( size );    }

    public static final void   freeUlChar( UlChar c )  { _memmgr.freeUlChar( c ); }

    public static char[] StringtoCharArray( String value )
    {
        int length = value.length();
        char[] char_value = new char[ length ];
        value.getChars( 0, length, char_value, 0 );
        return char_value;
    }

    /**
     * Returns the index of the first non-whitespace char at or after i, or text.length().
     */
    static int scanOverWhiteSpace( String text, int i )
    {
        int end = text.length();
        while( i < end && Character.isWhitespace( text.charAt( i ) ) ) i++;
        return i;
    }
 
    /**
     * Converts the checked exception into an Error, which the catch (Exception) blocks in the
     * loaders would not absorb.
     */
    private static Class classLiteral( String clName )
    {
        try { return Class.forName( clName ); }
        catch ( java.lang.ClassNotFoundException err )
        {
            throw new java.lang.NoClassDefFoundError( err.getMessage() );
        }
    }
    
    private static Class propertiesClass;
    
    /**
     * Process-wide registry of loaded databases, searched linearly.
     */
    public static class DatabaseInfo
    {
        UlDatabase  db;
        String      project;
        String      mem_type;
        String      filename;
        private static Vector _databases = new Vector();

        /**
         * Filenames are compared by value; a null filename matches only a null one.
         */
        public static DatabaseInfo find( String project_name, String persist_type, String xmlfile )
        {
            for( int i = 0; i < _databases.size(); i++ )
            {
                DatabaseInfo xx = (DatabaseInfo) _databases.elementAt( i );
                if ( xx.project.equals( project_name ) && xx.mem_type.equals( persist_type ) )
                {
                    if ( ( xx.filename == null && xmlfile == null ) || ( xx.filename != null && xx.filename.equals( xmlfile ) ) )
                    {
                        return xx;
                    }
                }
            }
            return null;
        }

        public static DatabaseInfo find( UlDatabase uldb )
        {
            for( int i = 0; i < _databases.size(); i++ )
            {
                DatabaseInfo xx = (DatabaseInfo) _databases.elementAt( i );
                if ( xx.db == uldb ) return xx; 
            }
            return null;
        }

        /**
         * Does not check for duplicates; callers call find first.
         */
        static void add( UlDatabase uldb, String project_name, String persist_type, String xmlfile )
        {
            DatabaseInfo xx = new DatabaseInfo();
            xx.db = uldb;
            xx.project = project_name;
            xx.mem_type = persist_type;
            xx.filename = xmlfile;
            _databases.addElement( xx );
        }

        /**
         * Matches by identity and removes only the first matching entry.
         */
        static void remove( UlDatabase uldb )
        {
            for( int i = 0; i < _databases.size(); i++ )
            {
                DatabaseInfo db_info = (DatabaseInfo) _databases.elementAt( i );
                if ( db_info.db == uldb ) 
                {
                    _databases.removeElementAt( i );
                    return;

                }
            }
        }

        DatabaseInfo()
        {
        }

    }

}
