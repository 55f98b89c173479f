package welredex.ultralite.runtime;

import static welredex.ultralite.runtime.Persistent.*;

/**
 * Layout definitions for the persistent memory file.
 *
 */
public interface PermMemFileLayout {
	/**
	 *  Layout to the persistent storage file header 
	 *  PsFileHeader
	 */ 
	interface FileHeader {
		/**
		 * Thirty characters: the text banner, a newline and Control-Z. Each is stored as one byte,
		 * since offsets advance by SIZEOF_TEXTHEADER rather than twice it.
		 */
		static final char TEXTHEADER[] = { 'U', 'l', 't', 'r', 'a',
											'L', 'i', 't', 'e', ' ',
											'P', 'e', 'r', 's', 'i',
											's', 't', 'e', 'n', 't',
											' ', 'S', 't', 'o', 'r',
											'a', 'g', 'e', '\n',
		(char)(0x1a) }; // Control-Z.
		/**
		 * Must equal TEXTHEADER.length, because every offset below is built on it.
		 */
		static final int SIZEOF_TEXTHEADER = 30;
		static final short MAJOR_VERSION = 4;
		static final short MINOR_VERSION = 0;
		/**
		 * PS_MAX_ACTIVE_PAGE_SIZE is defined from this, so changing it changes the physical page
		 * size too.
		 */
		static final int PAGE_SIZE = 4096;
		// Physical "storage" page size onto which a logical page
		//  is mapped.
		static final int PS_MAX_ACTIVE_PAGE_SIZE = PAGE_SIZE;
		
		//  Start of file header.
		static final short OFFSET_HEADER            = 0;
		/**
		 * Worked offsets: major 30, minor 32, big-endian 34, signatures 36 and 40, page size 44,
		 * option flags 48, future fields 52 to 64, select bit 68.
		 */
		static final short OFFSET_TEXTHEADER        = OFFSET_HEADER;               // char[30]
		//  Position of version numbers in the header.
		static final short OFFSET_MAJOR             = OFFSET_TEXTHEADER   + SIZEOF_TEXTHEADER;  // short
		/**
		 * These are short constants, so each sum must stay within 32767 or the declaration no
		 * longer compiles.
		 */
		static final short OFFSET_MINOR             = OFFSET_MAJOR        + SIZEOF_SHORT;       // short
		//  Position of flag indicating big-endian or little-endian format.
		static final short OFFSET_BIG_ENDIAN        = OFFSET_MINOR        + SIZEOF_SHORT;       // short
		//  Position of header signature, set to constants.
		static final short OFFSET_SIGNATURE1        = OFFSET_BIG_ENDIAN   + SIZEOF_SHORT ;       // int
		static final short OFFSET_SIGNATURE2        = OFFSET_SIGNATURE1   + SIZEOF_INT   ;       // int
		//  For PERSISTENT_STORAGE -- add page size.
		static final short OFFSET_PAGE_SIZE         = OFFSET_SIGNATURE2   + SIZEOF_INT   ;       // int
		//  For future use -- add option flags.
		static final short OFFSET_OPTION_FLAGS      = OFFSET_PAGE_SIZE    + SIZEOF_INT   ;       // int
		//  Future extensions to header -- currently unused.
		static final short OFFSET_FUTURE_1          = OFFSET_OPTION_FLAGS + SIZEOF_INT   ;       // PsFreePtr
		static final short OFFSET_FUTURE_2          = OFFSET_FUTURE_1     + SIZEOF_INT   ;       // int
		static final short OFFSET_FUTURE_3          = OFFSET_FUTURE_2     + SIZEOF_INT   ;       // int
		static final short OFFSET_FUTURE_4          = OFFSET_FUTURE_3     + SIZEOF_INT   ;       // int
		//  Used to select which half of the future fields is correct. 
		static final short OFFSET_SELECT_BIT        = OFFSET_FUTURE_4     + SIZEOF_INT   ;       // int
		// Add offsets for shadow copies of modified fields so we can revert to default values in case of error.
		static final short OFFSET_HEADER_EXT        = OFFSET_SELECT_BIT + SIZEOF_INT;            // int
		/**
		 * Header ext sits at 72. From there: block ctrl 76, block flags 80, page ctrl 84, APC 88,
		 * next essential 92, known string 96.
		 */
		static final short OFFSET_BLOCK_CTRL        = OFFSET_HEADER_EXT + SIZEOF_INT;            // int
		static final short OFFSET_BLOCK_FLAGS       = OFFSET_BLOCK_CTRL + SIZEOF_INT;            // int
		static final short OFFSET_PAGE_CTRL         = OFFSET_BLOCK_FLAGS+ SIZEOF_INT;            // int
		static final short OFFSET_APC               = OFFSET_PAGE_CTRL  + SIZEOF_INT;            // int
		
		// The next free offset after taking into account the new things added. 
		static final short OFFSET_NEXT_ESSENTIAL    = OFFSET_APC        + SIZEOF_INT;            // int
		
		// These are the next available offset for anything else that needs to be added.
		static final short OFFSET_KNOWN_STRING      = OFFSET_NEXT_ESSENTIAL + SIZEOF_INT; 
	}

	/**
	 *  Layout of the persistent storage record header.
	 *  PsRecordHeader
	 */ 
	interface RecordHeader {

		/**
		 * The same 30 characters as FileHeader.TEXTHEADER, kept as a separate copy.
		 */
		static final char TEXTHEADER[] = { 'U', 'l', 't', 'r', 'a',
											'L', 'i', 't', 'e', ' ',
											'P', 'e', 'r', 's', 'i',
											's', 't', 'e', 'n', 't',
											' ', 'S', 't', 'o', 'r',
											'a', 'g', 'e', '\n',
		(char)(0x1a) }; // Control-Z.

		static final int SIZEOF_TEXTHEADER = 30;
		static final short MAJOR_VERSION = 2;
		static final short MINOR_VERSION = 0;
		
		static final int PAGE_SIZE = 4096; 
		
		/**
		 * Eight 4096-byte pages. As a uint_2 field, 32768 must be read unsigned; read as a Java
		 * short, the same bits give -32768.
		 */
		static final int RECORD_SIZE             = 32768;  // 32k

		// Physical "storage" page size onto which a logical page
		//  is mapped.
		static final int PS_MAX_ACTIVE_PAGE_SIZE = PAGE_SIZE;


		//  Start of record header.
		static final short OFFSET_HEADER            = 0;
		static final short OFFSET_TEXTHEADER        = OFFSET_HEADER;               // char[30]
		//  Position of version numbers in the header.
		static final short OFFSET_MAJOR             = OFFSET_TEXTHEADER   + SIZEOF_TEXTHEADER;  // short
		static final short OFFSET_MINOR             = OFFSET_MAJOR        + SIZEOF_SHORT;       // short
		//  Position of flag indicating big-endian or little-endian format.
		static final short OFFSET_BIG_ENDIAN        = OFFSET_MINOR        + SIZEOF_SHORT;       // short
		//  Position of signature, set to constants.
		static final short OFFSET_SIGNATURE1        = OFFSET_BIG_ENDIAN   + SIZEOF_SHORT;       // int
		/**
		 * Page size and record size take two bytes each, at 44 and 46. FileHeader uses a four-byte
		 * page size, and both layouts still put option flags at 48.
		 */
		static final short OFFSET_SIGNATURE2        = OFFSET_SIGNATURE1   + SIZEOF_INT;         // int
		//  For PERSISTENT_STORAGE -- add page size.
		static final short OFFSET_PAGE_SIZE         = OFFSET_SIGNATURE2   + SIZEOF_INT;         // uint_2
		//  For PERSISTENT_STORAGE -- add record size.
		static final short OFFSET_RECORD_SIZE       = OFFSET_PAGE_SIZE    + SIZEOF_SHORT;       // uint_2
		//  For future use -- add option flags.
		static final short OFFSET_OPTION_FLAGS      = OFFSET_RECORD_SIZE  + SIZEOF_SHORT;       // int
		//  Future extensions to header -- currently unused.
		static final short OFFSET_FUTURE_1          = OFFSET_OPTION_FLAGS + SIZEOF_INT;         // int
		static final short OFFSET_FUTURE_2          = OFFSET_FUTURE_1     + SIZEOF_INT;         // int
		static final short OFFSET_FUTURE_3          = OFFSET_FUTURE_2     + SIZEOF_INT;         // int
		static final short OFFSET_FUTURE_4          = OFFSET_FUTURE_3     + SIZEOF_INT;         // int
		//  Used to select which half of the future fields is correct. 
		static final short OFFSET_SELECT_BIT        = OFFSET_FUTURE_4     + SIZEOF_INT;         // int

		// Add offsets for shadow copies of modified fields so we can revert to default values in case of error.
		static final short OFFSET_HEADER_EXT        = OFFSET_SELECT_BIT  + SIZEOF_INT;          // int
		/**
		 * From header ext (72) the layout matches FileHeader: block ctrl 76 through known string
		 * 96.
		 */
		static final short OFFSET_BLOCK_CTRL        = OFFSET_HEADER_EXT  + SIZEOF_INT;          // int
		static final short OFFSET_BLOCK_FLAGS       = OFFSET_BLOCK_CTRL  + SIZEOF_INT;          // int
		static final short OFFSET_PAGE_CTRL         = OFFSET_BLOCK_FLAGS + SIZEOF_INT;          // int
		static final short OFFSET_APC               = OFFSET_PAGE_CTRL   + SIZEOF_INT;          // int

		// The next free offset after taking into account the new things added. 
		static final short OFFSET_NEXT_ESSENTIAL    = OFFSET_APC         + SIZEOF_INT;          // int

		// These are the next available offset for anything else that needs to be added.
		static final short OFFSET_KNOWN_STRING = OFFSET_NEXT_ESSENTIAL + SIZEOF_INT;   

		/**
		 * Four more ints after the known-string offset: 16 + 96 = 112 bytes.
		 */
		public static final int SIZEOF_RECORDHEADER = (Persistent.SIZEOF_INT * 4) + OFFSET_KNOWN_STRING;  
	}

	/**
	 *  Layout to the persistent storage file StoreRoot
	 */
	interface StoreRoot {
		/**
		 * Offsets: state 0, conn 1, reserved 2, GPD handle 4, count 8, table definitions from 12.
		 * With the reserved short, both ints start at multiples of four.
		 */
		static final int OFFSET_STATE = 0; // byte
		static final int OFFSET_CONN = OFFSET_STATE + SIZEOF_BYTE; // byte
		static final int OFFSET_RESERVED1 = OFFSET_CONN + SIZEOF_BYTE; // short
		static final int OFFSET_GPD_HANDLE = OFFSET_RESERVED1 + SIZEOF_SHORT; // int
		static final int OFFSET_COUNT = OFFSET_GPD_HANDLE + SIZEOF_INT; // int
		static final int OFFSET_DATA = OFFSET_COUNT + SIZEOF_INT; // TableDefn[]
	}

	/**
	 * TableDefn Layout
	 */
	interface TableDefn {
		/**
		 * Handle 0, count 4, int array from 8.
		 */
		static final int OFFSET_TABLE_HANDLE = 0; // int
		static final int OFFSET_COUNT = OFFSET_TABLE_HANDLE + SIZEOF_INT;
		static final int OFFSET_DATA = OFFSET_COUNT + SIZEOF_INT; // int[]
	}

	/**
	 * BlobChunk
	 */
	interface BlobChunk {
		/**
		 * Twelve-byte header: next link 0, size 4, reference count 8. Data starts right after it,
		 * at 12.
		 */
		static final int OFFSET_LINK_NEXT = 0;
		static final int OFFSET_SIZE = OFFSET_LINK_NEXT + SIZEOF_INT;
		static final int OFFSET_REF_COUNT = OFFSET_SIZE + SIZEOF_INT;
		static final int LENGTH_BLOB_HEADER = OFFSET_REF_COUNT + SIZEOF_INT;
		static final int OFFSET_DATA = LENGTH_BLOB_HEADER;	
	}
	
	/*
	 * Page Map.
	 */
	/**
	 * MapRoot Layout
	 */
	interface MapRoot {
		/**
		 * Last 0, rover 2, page handles from 4 for 1024 bytes (256 ints), dirty area at 1028 for
		 * 512 bytes, total 1540.
		 */
		static final int OFFSET_LAST = 0; // short
		static final int OFFSET_ROVER = OFFSET_LAST + SIZEOF_SHORT; // short
		static final int OFFSET_PAGE = OFFSET_ROVER + SIZEOF_SHORT; // MapPage Handles
		static final int LENGTH_PAGE = SIZEOF_INT * MapPage.LENGTH_ROW_INFO;
		static final int OFFSET_DIRTY = OFFSET_PAGE + LENGTH_PAGE; // dirty pages
		static final int LENGTH_DIRTY = 512;
		static final int LENGTH_MAP_ROOT = OFFSET_DIRTY + LENGTH_DIRTY;
	}

	/**
	 * MapPage Layout
	 */
	interface MapPage {
		/**
		 * Qualified as MapPage.LENGTH_ROW_INFO because a simple-name use before the declaration
		 * will not compile. As a constant it still evaluates to 4 * 256 = 1024, not 0.
		 */
		static final int LENGTH_ROW_HANDLES =  SIZEOF_INT * MapPage.LENGTH_ROW_INFO;
		static final int LENGTH_ROW_INFO = 256;
		/**
		 * Row count 0, 256 bytes of row info from 4, row handles from 260, total 1284.
		 */
		static final int OFFSET_ROW_COUNT = 0;
		static final int OFFSET_ROW_INFO = OFFSET_ROW_COUNT + SIZEOF_INT;
		static final int OFFSET_ROW_HANDLES = OFFSET_ROW_INFO + LENGTH_ROW_INFO;
		static final int LENGTH_MAP_PAGE = OFFSET_ROW_HANDLES + LENGTH_ROW_HANDLES;
	}

	/**
	 * IndexRoot Layout
	 */
	interface IndexRoot {
		/**
		 * Last 0, page handles from 4 for 1024 bytes, full array at 1028 for 32 bytes, total 1060.
		 */
		static final int OFFSET_LAST = 0; // int
		static final int OFFSET_PAGE_HANDLES = OFFSET_LAST + SIZEOF_INT; //
		static final int LENGTH_PAGE = IndexPage.LENGTH_ROWID;
		static final int OFFSET_FULL_ARRAY = OFFSET_PAGE_HANDLES + LENGTH_PAGE;
		static final int LENGTH_FULL =  32;
		static final int LENGTH_INDEX_ROOT = OFFSET_FULL_ARRAY + LENGTH_FULL ; 
	}

	/**
	 * IndexPage Layout
	 */
	interface IndexPage {
		/**
		 * Last 0, 256 row handles from 4, total 1028.
		 */
		static final int OFFSET_LAST = 0;
		static final int OFFSET_ROW_HANDLES = OFFSET_LAST + SIZEOF_INT; // 
		static final int LENGTH_ROWID =  SIZEOF_INT * 256;
		static final int LENGTH_INDEX_PAGE = OFFSET_ROW_HANDLES + LENGTH_ROWID;
	}

		//  Database --------------------------------
		/**
		 * File header.
		 */
	interface Header {
		/**
		 * Must equal TEXT_HEADER.length, 34 including both newlines, since the major version
		 * starts right after it.
		 */
		static final short HEADER_SIZE = 34;

		static final char TEXT_HEADER[] = { 'U', 'l', 't', 'r', 'a', 'l', 'i', 't', 'e', ' ',
											'J', 'a', 'v', 'a', ' ',
											'P', 'e', 'r', 's', 'i', 's', 't', 'e', 'n', 't', ' ',
											'M', 'e', 'm', 'o', 'r', 'y', '\n', '\n' };
		static final short MAJOR_VERSION = 2;
		static final short MINOR_VERSION = 1;
		/**
		 * 32 buffers of 1024 bytes keep 32768 bytes in memory.
		 */
		static final short DEFAULT_FILE_BUFFERS = 32;  //  Number of file buffers to hold in memory.
		static final short BUFFER_SIZE = 1024; //  Size of a buffer.

		//  Start of ASCII header.
		static final int OFFSET_HEADER = 0; // Byte[34] TEXT_HEADER[] 0-33
		// Position of version numbers in the header.
		static final int OFFSET_MAJOR = OFFSET_HEADER + HEADER_SIZE; // short
		/**
		 * Worked offsets: minor 36, signatures 38 and 42, state 46, conn 47, GPD list 48, extent
		 * 52, free roots 56, free pages 60, rover 64, free descrs 68, all blocks 72, block bound
		 * 76, hi water 80, tables 84.
		 */
		static final int OFFSET_MINOR = OFFSET_MAJOR + SIZEOF_SHORT; // short
		//  Startup signature.
		static final int OFFSET_SIGNATURE1 = OFFSET_MINOR + SIZEOF_SHORT; // int
		static final int OFFSET_SIGNATURE2 = OFFSET_SIGNATURE1 + SIZEOF_INT; // int
		static final int OFFSET_STATE = OFFSET_SIGNATURE2 + SIZEOF_INT;      // byte
        static final int OFFSET_CONN = OFFSET_STATE + SIZEOF_BYTE;           // byte
		static final int OFFSET_GPD_LIST = OFFSET_CONN + SIZEOF_BYTE;       // int
		//  Remember how much of the database is in use.
		static final int OFFSET_EXTENT = OFFSET_GPD_LIST + SIZEOF_INT;       // PdFreePtr
		//  Roots of the various free lists.
		static final int OFFSET_FREE_ROOTS = OFFSET_EXTENT + SIZEOF_INT;     // PdFreePtr
		static final int OFFSET_FREE_PAGES = OFFSET_FREE_ROOTS +SIZEOF_INT; // PdFreePtr
		static final int OFFSET_ROVER = OFFSET_FREE_PAGES + SIZEOF_INT;      // PdFreePtr
		static final int OFFSET_FREE_DESCRS = OFFSET_ROVER + SIZEOF_INT;     // PdFreePtr
		static final int OFFSET_ALL_BLOCKS =OFFSET_FREE_DESCRS + SIZEOF_INT;  // PdFreePtr
		static final int OFFSET_BLOCK_BOUND = OFFSET_ALL_BLOCKS + SIZEOF_INT; // PdFreePtr
		static final int OFFSET_BLOCK_HI_WATER = OFFSET_BLOCK_BOUND + SIZEOF_INT; // PdFreePtr
		// In list form.
		static final int OFFSET_TABLES = OFFSET_BLOCK_HI_WATER + SIZEOF_INT;  // TABLE_STORE_t    
	}
	
	/**
	 *  Definitions of block descriptors.  
	 */
	/**
	 * For persistent memory, block headers are fields rather than data structures.
	 */
	interface MemBlk {
		//PdPtr
		static final int MEMBLK_ADDR = 0;
		//PdFreePtr
		static final int MEMBLK_SIZE = MEMBLK_ADDR + SIZEOF_INT;       //FreePtr ut_block_t
		/**
		 * Six ints: addr 0, size 4, pred 8, next 12, free pred 16, free next 20, so SIZEOF_MEMBLK
		 * is 24.
		 */
		static final int MEMBLK_PRED = MEMBLK_SIZE + SIZEOF_INT;       //PdFreePtr
		static final int MEMBLK_NEXT = MEMBLK_PRED + SIZEOF_INT;       //PdFreePtr
		static final int MEMBLK_FR_PRED = MEMBLK_NEXT + SIZEOF_INT;    //PdFreePtr
		static final int MEMBLK_FR_NEXT = MEMBLK_FR_PRED + SIZEOF_INT; //PdFreePtr
		//  Total size of the structure.
		static final int SIZEOF_MEMBLK = MEMBLK_FR_NEXT + SIZEOF_INT;
	}

	/**
	 *  Boundary tag free bits.
	 */
	interface BoundaryTag {
		static final int BT_FREED_BIT = 0x0001;
		static final int BT_MIN_ALLOC = 16;  //  The smallest-possible block.
		static final int BT_MAX_DIFF = 256;  //  Defines the "large free list" size.
	}
}
