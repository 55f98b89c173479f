package welredex.ultralite.runtime;

import java.util.Locale;

/** Assorted static definitions for use throughout the
  * UltraLite Java files.
  */
public class UlDefn implements AsaError
{

    /** Direction constants:
     * These aren't really defined anywhere in ASA, but are often used.
     */
    public static final byte	UL_FORWARD		= 1;
    public static final byte	UL_BACKWARD		= -1;

    /** Impossibly small cardinality:
     * Used in query size estimates with known-impossible qualification
     * constraints, e.g.
     *    SELECT * FROM t WHERE NULL = NULL...
     */
    public static final int	UL_QS_IMPOSSIBLE		= -2;

    /** Preference Types:
     */
    public static final byte	UL_NO_CONNECTION	= 15;
    public static final byte	UL_SYNC_CONNECTION	= 14;
    public static final byte	UL_MAX_USER_CONNECTION	= 13;

    /** ul_def_get_on_del_table values.
     * These tell us what to do with the download data for a
     * table that is sync'd but missing in the catalog database.
     */
    public static final int UL_SYNC_ALL			= 0;
    public static final int UL_SYNC_ALL_PUBS		= -1;

    /** UlColDefn HasNulls values:
     * These tell us whether the column can have nulls, might or known not.
     */
    public static final int	UL_NO_NULLS	= 0;
    public static final int	UL_SOME_NULLS	= 1;
    public static final int	UL_ALL_NULLS	= 2;

    /** UlIndexDefn flags:
     * Used in the index definitions themselves.
     */
    public static final int ULI_NO_FLAG			= 0;
    /**
     * The flags are powers of two so they combine with OR. For example, a unique, nullable index
     * is 1|32 = 33. ULI_NO_FLAG means none are set.
     */
    public static final int ULI_UNIQUE_INDEX		= 1;
    public static final int ULI_UNIQUE_KEY		= 2;
    public static final int ULI_FOREIGN			= 4;
    public static final int ULI_CHECK_ON_COMMIT		= 16;
    public static final int ULI_NULLABLE		= 32;

    /** Connection commit options:
     */
    public static final int DB_COMMIT_NORELEASE 	= 0;
    public static final int DB_COMMIT_RELEASE 		= 1;
    public static final int DB_COMMIT_CHECK 		= 2;

    public static final long UL_DEFAULT_LAST_DOWNLOAD = 4291612411145748480L;

/** Database States: 
    * The database state can be inspected through the property
    * query interface (ul_compute_property).
    */
    public static final byte UL_DB_BEING_CREATED	= 0; 
    public static final byte UL_DB_SHUT_DOWN		= 1;
    public static final byte UL_DB_RUNNING		= 2;
    public static final byte UL_DB_COMMITTING		= 3;
    public static final byte UL_DB_UPLOADING		= 4;

    /**
     * (byte)0xFF is -1 as a signed byte, so the error state sorts below every other state.
     */
    public static final byte UL_DB_ERROR		= (byte)0xFF; 
    /**
     * This is one past UL_DB_UPLOADING, so 5. States 0 to 4 fall below it, and UL_DB_ERROR falls
     * outside that range.
     */
    public static final byte UL_DB_MAXIMUM_STATE	= UL_DB_UPLOADING + 1; 


    /** Stmt option defines:
     */
    public static final int		OPT_DATE_FORMAT			= 0;
    public static final int		OPT_DATE_ORDER			= 1;
    public static final int		OPT_NEAREST_CENTURY		= 2;
    public static final int		OPT_PRECISION			= 3;
    public static final int		OPT_SCALE			= 4;
    public static final int		OPT_TIME_FORMAT			= 5;
    public static final int		OPT_TIMESTAMP_FORMAT		= 6;

    /** Read/Write defines and flags
     * Used to read and write objects into the database.
     */
    static final byte		RW_NULL		= (byte)0x80;
    static final byte		RW_LONG		= (byte)0x40;
    static final byte		RW_SIGNED	= (byte)0x40;
    static final byte		RW_SZ_4		= (byte)0x20;
    /**
     * Keeps the low six bits, 0 to 63, clear of the 0x40 and 0x80 flag bits. As a signed byte,
     * RW_NULL is -128.
     */
    static final byte		RW_SMASK_1	= (byte)0x3F;

    /** Defines used throughout the code:
     */
    static final int			UL_NO_MEM_HANDLE	= 0;
    static final int			UL_NULL_ROW		= 0;
    /**
     * Equals Short.MAX_VALUE, the largest column count a short can hold.
     */
    static final short			MAX_NCOLS		= (short)32767;
    static final int			UL_NO_ROW		= 0;
    /**
     * 0xFFFF is 65535, the largest 16-bit value, and the same value as UL_MAX_ROW.
     */
    static final int			UL_NO_TABLE		= 0xFFFF;

    static final int UL_MIN_ROW			= 0x00;
    static final int UL_MAX_ROW			= 0xFFFF;

    // These #defines are for map pages
    static final int MAP_PAGE_SIZE = 256;	// number of page offsets per map page
    static final int MAX_MAP_PAGE  = 256;

    // This #define is for index nodes and pages
    static final int INDEX_PAGE_SIZE = 256;	// page size for indices, in bytes.

    // This #define is for the indirect indexing scheme.
    static final int INDEX_SEARCH_THRESHOLD = 3; // use indirect indexing
			// if a table has less than three rows, don't use
			// fancy binary search algorithms.
    static final int USE_POSN_SHIFT  = 8;	// number of bits to shift for packed position
    static final int USE_POSN_MASK   = 255;

    /** Defines for the high level operations:
     * These are different operations on MapRow's, more or less,
     * although they do seem to affect the LogRow structure as
     * well.
     */
    //	Normal row - not changed since last download.
    static final int UL_ROW_NORMAL			= 0; 
    // Row was uploaded as an insert, so upload it as an insert again.
    static final int UL_ROW_INSERT			= 1; 
    //	Row was previously uploaded, but have now changed it.
    //	Upload as either an insert or an update depending on last LogStmt that
    //	was done.
    static final int UL_ROW_MAYBE_INSERT		= 2; 
    //	The row was not inserted in this uploading group
    // 	(it was downloaded, not created), so it needs to be deleted.
    static final int UL_ROW_DELETE			= 3; 
    // 	The row was downloaded, and then deleted, now we need to upload the delete.
    static final int UL_ROW_DOWNLOAD_DELETE		= 4; 
    // 	The row was either newly created, or downloaded and then modified before
    //	the delete was performed on it.
    static final int UL_ROW_MAYBE_DELETE		= 5; 
    // 	The row was deleted, and we know that it was originally downloaded.
    static final int UL_ROW_DELETE_COMMITTED_INSERT 	= 6; 
    // 	The row was deleted, and we know that it was not committed at the 
    // 	last download.
    static final int UL_ROW_DELETE_UNCOMMITTED_INSERT 	= 7; 
    // 	The row was deleted, but we do not know if it was originally
    //	inserted, or just not created yet in this group.
    static final int UL_ROW_DELETE_MAYBE_INSERT 	= 8; 
    // 	The row was removed from the database, and we need to absolutely
    //	remove it with no trace (even the delete).
    static final int UL_ROW_REMOVE			= 9; 
    // 	The row was removed from the database, but we need to leave the delete.
    static final int UL_ROW_REMOVE_COMMITTED_INSERT 	= 10; 
    //	The row was removed from the database, but we need to leave the delete.
    static final int UL_ROW_REMOVE_UNCOMMITTED_INSERT	= 11; 
    //	The row was removed from the database, but we need to leave the delete
    //	if it was committed.
    static final int UL_ROW_REMOVE_MAYBE_INSERT 	= 12; 

    /** Index searching flags:
     * Used in getRightRow.
     */
    // These flags are used by the simpleDBIterator to tell if
    // a row was ever found or not, so that it knows whether to look
    // for predecessors or successors.
    static final int UL_SEARCH_NO_FLAG			= 0;
    /**
     * 240 is 16|32|64|128, the union of the FOUND_ROW, FOUND_SAME, FOUND_VISIBLE and
     * FOUND_UNCOMMITTED bits. One test against it tells whether any row was found.
     */
    static final int UL_SEARCH_FOUND			= 240; 

    // To search for the last matching row we use the following:
    static final int UL_SEARCH_MATCHING_VISIBLE		= 1;	// matching visible row
    static final int UL_SEARCH_MATCHING_UNCOMMITTED	= 1;	// matching uncommitted row
    static final int UL_SEARCH_FOUND_ROW		= 16;
    static final int UL_SEARCH_FOUND_SAME		= 32;

    // To search for a matching row which is visible we use the following:
    static final int UL_SEARCH_FOUND_VISIBLE		= 64;	// found a visible row
    static final int UL_SEARCH_FOUND_UNCOMMITTED	= 128;	// found an uncommitted row

    /* Various operations required for operating on the row */
    static final int UL_OPERATION_INVALID		= 0; 
    static final int UL_OPERATION_NEW_ROW		= 1; 
    static final int UL_OPERATION_OLD_ROW		= 2; 
    static final int UL_OPERATION_DELETED_ROW		= 3; 

    static final int UL_OPERATION_NULL_MASK		= 0;
    static final int UL_OPERATION_INSERT_MASK		= 2; 

    /** Authentication defines for use with MobiLink:
     * Used in returning the status of the user ID to the calling method.
     */
    static final short	UL_AUTH_STATUS_UNKNOWN			= 0;
    static final short	UL_AUTH_STATUS_VALID			= 1000;
    static final short	UL_AUTH_STATUS_VALID_BUT_EXPIRES_SOON 	= 2000;
    static final short	UL_AUTH_STATUS_EXPIRED	 		= 3000;
    static final short	UL_AUTH_STATUS_INVALID 			= 4000;
    static final short	UL_AUTH_STATUS_IN_USE			= 5000;

    /** rirRowIsReferenced Flags
     */
    static final int RIR_SKIP_CHECK_ON_COMMIT_FKEYS 	= 0x01;
    static final int RIR_DELETE_REFD_ROWS		= 0x02;
    static final int RIR_ROW_IS_INDEXED		= 0x04;
    static final int RIR_CHECK_DOWNLOAD_ONLY	= 0x08;
    static final int RIR_NULL 			= 0x00;

    /** Source code obfuscation values:
     * These are added and subtracted from all values stored by
     * putValueInRow and getValueFromRow and are used
     * to hide data from simple-minded data viewers.
    */
    static final byte OBFUSCATE_INIT			= 0x5C;
    static final byte OBFUSCATE_INCR			= 0x3B;

    /** Non-conformance between Java numeric types and SQL numeric types:
     * These tell us what kinds of (perhaps non-conformant) integer values
     * we are allowed to assign to numeric variables of given SQL types.
     */
    static final boolean HARNESS_CONVERSIONS = true;

	private static String[] _asa_msgs = null;

	/**
	 * Loads the message table once, on the first call, from the class named after the default
	 * locale's language (e.g. "AsaError_de"), then falls back to AsaError_en. The result is
	 * cached, so a later locale change has no effect.
	 */
	static public String getAsaMsg(int msg_code) {
		String[] msgs = _asa_msgs;
		if( msgs == null ) {
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();

			Class clazz;
			String class_name = "welredex.ultralite.runtime.AsaError_" + lang;

			try {
				clazz = Class.forName( class_name );
			} catch( Exception ex ) {
				try {
					clazz = Class.forName( "welredex.ultralite.runtime.AsaError_en" );
				} catch( Exception ex2 ) {
					// With no message class at all, every slot gets the same placeholder text.
					// Later calls then index a table as long as AsaError._codes and still return a
					// string.
					int n = AsaError._codes.length;
					msgs = new String[n];
					String not_found = "Message could not be loaded";
					while( n > 0 ) {
						msgs[--n] = not_found;
					}
					_asa_msgs = msgs;
					return not_found;
				}
			}
			try {
				java.lang.reflect.Field f;
				f = clazz.getDeclaredField("_msgs");
				// get(null) reads _msgs as a static field. Any failure here lands in the
				// placeholder branch below.
				msgs = (String[])f.get(null);
				_asa_msgs = msgs;
			} catch( Exception ex ) {
				int n = AsaError._codes.length;
				msgs = new String[n];
				String not_found = "Message could not be loaded";
				while( n > 0 ) {
					msgs[--n] = not_found;
				}
				_asa_msgs = msgs;
				return not_found;
			}
		}
		// msg_code is used directly as an array index, so it must lie between 0 and the table
		// length minus one.
		return msgs[msg_code];
	}
}
