/*
 * Keeps table rowids in key order in two levels: a root holding up to 256 page numbers with a
 * one-bit-per-page fullness map, and pages holding up to 256 rowids each, where a new index starts
 * with a 0 entry first and a 65535 entry last. search does a binary search over the pages by their
 * first entry and then inside one page, loading each row from the table and comparing it through a
 * CompareCtl whose _flags collect how equal keys matched. next, nextEqual and start move from a
 * found position. insert and delete work through an InsDelCtl, which repeats the search,
 * write-locks the root and target page, and moves entries between neighbouring pages, splits in a
 * new page or frees one when a page is too full or too empty. Read locks taken by search, next and
 * start are released before they return, while the write locks taken by InsDelCtl.init are held
 * until its fini.
 */
package welredex.ultralite.runtime;

/**
 * Subclasses supply the key comparison over a number of leading columns and may override the
 * initialize(db) hook, which both index initialisers call; all page handling, locking and
 * rebalancing is done here.
 */
public abstract
class UlIndex
{
    /*
     * Index validation switch; validation is disabled.
     */
    static final public boolean VALIDATE_INDEX = false;

    /*
     * Counter for how many times validation has been run.
     */
    static protected long validation_count;

    /*
     * Validation count at which validation would start.
     */
    static protected long validation_start = 1000000;


    /*
     *  Debug information for keeping track of recently used tables.
     */
    final protected static int DBG_USE_CHK_SIZE = 32;
    static protected int     dbg_use_count = 0;
    static protected TableUse dbg_uses[] = null;
    static protected int     dbg_use_rows[] = null;

    /*
     * Index root page number; zero when the index has no root.
     */
    protected int       _root;

    /*
     * Index flags; the low bits select unique lookup behaviour.
     */
    protected int       _flags;

    /*
     * The internal identification number for this index.
     */
    protected int       _num;

    /*
     * The number of columns used in this index.  By default it's the
     * number of domains in the associated table.
     */
    short noColumns() { return _how_many; }
    /**
     * Passed to rowRetrieve during search so only the columns the index needs are loaded, and used
     * by compare(col, l, r) as the default width.
     */
    private short _how_many;

    /*
     * The table associated with this index.
     */
    protected Table     _table;

    /**
     * _root keeps its default 0 until initializeIndexNew allocates a root.
     */
    protected UlIndex( Table table, int flags, short how_many )
    {
        _table = table;
        _flags = flags;
        _how_many = how_many;
    }

    protected UlIndex( Table table, int flags )
    {
        // The default count is the table's number of domains, narrowed by a cast to short.
        this( table, flags, (short)table._domains.length );
    }

    /*
     * Search state used to position within an index.
     */
    static class CompareCtl
    {
        /*
         * The key values being searched for.
         */
        ExpandedRow    _row;

        /*
         * The current statement we're processing
         */
        UlSqlStmt       _stmt;
    
        /*
         * The rowid found by the last next operation.
         */
        int            _rowid;

        /*
         * Rowid used to order rows whose keys compare equal.
         */
        int            _tie_breaker;

        /*
         * When comparing index values for two rows, compare only this many
         * columns.
         */
        int            _ncols;

        /*
         * The page and element within the page in the index that we
         * searched out.
         */
        IndexPos _pos;

        /*
         * This tells how this ctl matched something in the index.
         */
        int            _flags;

        /*
         * Scan direction for next(): 1 moves forward, otherwise backward.
         */
        byte           _direction;

        /*
         * When true, next() also returns deleted rows.
         */
        boolean       _include_deleted;

        /**
         * Binds the statement and key row, then resets every other field through the no-argument
         * form.
         */
        void initialize( final UlSqlStmt stmt, final ExpandedRow row )
        {
            _stmt = stmt;
            _row = row;
            initialize();
        }

        void initialize()
        {
            // A new IndexPos each time, so a position handed out earlier is not changed by later
            // searches with this control.
            _pos = new IndexPos();
            _pos.page = 0;
            _pos.element = 0;
            _tie_breaker = 0;
            _flags = 0;
            _direction = 1;
            // 0x7FFF is the largest value a short holds, so it is never below a column count that
            // noColumns can report.
            _ncols = 0x7FFF;
            _include_deleted = false;
        }

        /**
         * Returns compare's result with the search key _row on the left, so negative means the key
         * sorts before row. On equal keys it ORs match bits into _flags from row's state and
         * owning connection, and, when rowid is non-zero, breaks the tie with _tie_breaker,
         * setting 0x10 on an exact rowid match. Passing rowid 0 compares keys alone.
         */
        int compareRows( final ExpandedRow row, int rowid, UlIndex ndx )
        {
            int result = ndx.compare( _stmt._connection.getCollation(), _row, row, _ncols );
            if( result == 0 )
            {
                // Narrowed to an int so it can be compared with connectionNumber() below.
                final int connection_id = (int)row._connection_id;

                // State 0 always sets 0x60; states 1 and 2 set 0x60 for the own connection and
                // 0xA0 otherwise, or 0x21 either way when the key row itself has state 3 or more;
                // any other state sets 0x20 for the own connection and 0xA0 otherwise.
                // allocInsertCtl tests the 0xC0 part of these bits.
                switch( row._state )
                {
                    case 0:
                        _flags |= 0x60;
                        break;

                    case 1:
                    case 2:
                    {
                        int currentRowFlagState;
                        int otherRowFlagState;
                        final boolean currentRowIsDeleted = _row._state >= 3;

                        if( currentRowIsDeleted )
                        {
                            currentRowFlagState = 0x21;
                            otherRowFlagState   = 0x21;
                        }
                        else 
                        {
                            currentRowFlagState = 0x60;
                            otherRowFlagState   = 0xA0;
                        }

                        // Connection id 15 is treated like the own connection.
                        if( connection_id == 15 )
                        {
                            _flags |= currentRowFlagState;
                        }
                        else if( connection_id == (int)_stmt._connection.connectionNumber() )
                        {
                            _flags |= currentRowFlagState;
                        }
                        else
                        {
                            _flags |= otherRowFlagState;
                        }
                        
                        break;
                    }

                    default:
                        if( connection_id == 15 )
                        {
                            _flags |= 0x20;
                        }
                        else if( connection_id == (int)_stmt._connection.connectionNumber() )
                        {
                            _flags |= 0x20;
                        }
                        else
                        {
                            _flags |= 0xA0;
                        }
                        break;
                }

                // search and nextEqual pass rowid 0 when they want key equality alone. Example:
                // _tie_breaker 40 against rowid 55 gives -1, so the key is placed before that
                // entry.
                if( rowid != 0 )
                {
                    if( _tie_breaker < rowid )
                    {
                        result = -1;
                    }
                    else if( _tie_breaker > rowid )
                    {
                        result = 1;
                    }
                    else
                    {
                        // result == 0
                        _flags |= 0x10;
                    }
                }
            }

            return result;
        }
    }

    /**
     * One page of the index: rowids in key order in rowid[0..last]. last 255 means no free slot
     * and is mirrored in the root's fullness map; a page just created by a split holds last -1
     * until entries are moved into it.
     */
    static class IndexPage
        implements Persistent, PermMemFileLayout.IndexPage
    {
        /*
         * The last valid entry in the page, ie 0..255 have possible values
         * but only 0..last have actually been used.  For most sizing we
         * consider last+1 to be the number of valid entries.
         */
        protected short last;
        protected int[] rowid;

        IndexPage()
        {
            rowid = new int[ 256 ];
        }

        /*
        * Persistent interface.
        */
        static int fixedLength()
        {
            // Four header bytes for last and 256 four-byte rowids, 1028 bytes in all.
            return 4 + //last
                   256 * 4; //rowid

        }
        public int persistentLength() {return fixedLength();}
        /**
         * Only last is reset; the rowid array keeps what it already held.
         */
        public void persistentInitialize( final int length ){last = 0;}
        /**
         * offset is the position in the record where this chunk starts and available the bytes
         * present from base; the header is read only for a chunk starting at offset 0, after which
         * base, offset and available step past its four bytes.
         */
        public void persistentRead( final StoredPage sp, int base, int available, int offset ){
            int limit = base + available;
            // last
            if( offset == 0 ){
                last = sp.readShort( base );
                base += 4;
                // A chunk that ends inside the header holds no rowids, so reading stops.
                if( base >= limit ) return;
                offset += 4;
                available -= 4;
            }
            // rowid
            int len = 256 * 4;
            // The 4 passed here is the record offset at which rowid begins, equal to the header
            // size in fixedLength.
            sp.read( base, available, offset, rowid, 4, len );
        }
        /**
         * Mirrors persistentRead: header only when offset is 0, then the rowid array at record
         * offset 4.
         */
        public void persistentWrite( final StoredPage sp, int base, int available, int offset ){
            int limit = base + available;
            // last
            if( offset == 0 ){
                base = sp.write( base, last );
                base += 2;
                if( base >= limit ) return;
                offset += 4;
                available -= 4;
            }
            // rowid
            int len = 256 * 4;
            sp.write( base, available, offset, rowid, 4, len );
        }
    }

    /**
     * The single root of an index: page numbers for up to 256 pages in key order in page[0..last],
     * plus one fullness bit per page. Bits run from the most significant end: entry e lives in
     * full[e / 8] under mask 0x80 >>> (e & 7).
     */
    static class IndexRoot
        implements Persistent, PermMemFileLayout.IndexRoot
    {
        /*
         * The last valid page number in the root page, ie 0..255 have
         * possible values but only 0..last have actually been used.
         * For most sizing we consider last+1 to be the number of valid
         * entries.
         */
        protected short     last;

        /*
         * An array of page numbers
         */
        protected int       page[  ];

         /*
           * For each entry in the array page, a bit
           * indicating whether the page pointed to by
           * page[ x ] is full.
           */
        protected byte      full[  ]; // 8 bits per byte.

        IndexRoot()
        {
            page = new int[ 256 ];
            /*
             * One bit per page.
             */
            full = new byte[ 32 ];
        }

        /*
        * Persistent interface.
        */
        static int fixedLength()
        {
            // 4 header bytes, 1024 bytes of page numbers and 32 bitmap bytes: 1060 bytes in all.
            return 4 + //last
                   256 * 4 + //page
                   32; //full

        }
        public int persistentLength() {return fixedLength();}
        public void persistentInitialize( final int length ){last = 0;}
        public void persistentRead( final StoredPage sp, int base, int available, int offset ){
            int limit = base + available;
            // last
            if( offset == 0 ){
                last = sp.readShort( base );
                base += 4;
                if( base >= limit ) return;
                offset += 4;
                available -= 4;
            }
            // page
            int len = 256 * 4;
            sp.read( base, available, offset, page, 4, len );
            base += len;
            if( base >= limit ) return;
            offset += len;
            available -= len;
            // full
            len = 32;
            // 1028 is 4 + 256 * 4, the record offset at which the bitmap begins in the layout of
            // fixedLength.
            sp.read( base, available, offset, full, 1028, len );
        }
        public void persistentWrite( final StoredPage sp, int base, int available, int offset ){
            int limit = base + available;
            // last
            if( offset == 0 ){
                base = sp.write( base, last );
                base += 2;
                if( base >= limit ) return;
                offset += 4;
                available -= 4;
            }
            // page
            int len = 256 * 4;
            int write = sp.write( base, available, offset, page, 4, len );
            base += write;
            if( base >= limit ) return;
            offset += len;
            available -= len;
            // full
            len = 32;
            // Same record offset 1028 as used by persistentRead.
            sp.write( base, available, offset, full, 1028, len );
        }

        /*
         * Open a cleared fullness bit at entry, moving the bits of the
         * following pages down by one.
         */
        void insertFullness(int entry)
        {
            int index = entry / 8;
            int pos_bit = entry & 7; /* entry % 8 */
            byte cur = full[ index ];
            // low bit carried into the top bit of the next byte
            int carry = ( cur & 1 ) == 1 ? -128 : 0;
            // Keeps the bits before pos_bit, moves the rest right by one and leaves pos_bit clear.
            // Example: full[0] 1011 0001 and entry 2 give kept 1000 0000 and shifted 0001 1000, so
            // 1001 1000, and the dropped low 1 is carried into the top of full[1].
            byte shifted = (byte)( cur & (byte)( 0xFF << ( 8 - pos_bit ) )
                                 | ( cur & 0xFF ) >>> 1 & (byte)( 0x7F >>> pos_bit ) );
            // Bytes up to the one holding entry last are rewritten, so last must already count the
            // added page; insertionSplit raises it before calling.
            int last_byte = last / 8;
            while( true )
            {
                full[ index++ ] = shifted;
                if( index > last_byte )
                {
                    return;
                }
                byte next = full[ index ];
                // Each later byte moves right by one, taking the previous byte's low bit as its
                // top bit and passing its own low bit on.
                int next_carry = ( next & 1 ) == 1 ? -128 : 0;
                shifted = (byte)( carry | ( next & 0xFF ) >>> 1 );
                carry = next_carry;
            }
        }

        /*
         * Remove the fullness bit at entry, moving the bits of the
         * following pages up by one.
         */
        void deleteFullness(int entry)
        {
            // (last + 8) / 8 is the number of bytes covering entries 0..last; with last 9 that is
            // 2.
            int numbytes = ( last + 8 ) / 8;
            int index = entry / 8;
            int pos_bit = entry & 7; /* entry % 8 */
            byte cur = full[ index ];
            // Keeps bits before pos_bit and moves the later bits of this byte up over the removed
            // one. Example: 1001 1000 and entry 2 give kept 1000 0000 and moved 0011 0000, so 1011
            // 0000 before the next byte's top bit fills the low bit.
            byte merged = (byte)( cur & (byte)( 0xFF << ( 8 - pos_bit ) )
                                | (byte)( cur << 1 ) & (byte)( 0xFE >>> pos_bit ) );
            while( true )
            {
                // Past the last used byte a zero is shifted in, so the bit freed at the end reads
                // as not full.
                byte next = 0;
                if( numbytes > index + 1 )
                {
                    next = full[ index + 1 ];
                }
                full[ index++ ] = (byte)( merged | ( ( next & 0x80 ) != 0 ? 1 : 0 ) );
                if( index >= numbytes )
                {
                    return;
                }
                merged = (byte)( next << 1 );
            }
        }

        /**
         * The bit follows the page itself: set when page.last is 255 and cleared otherwise, so it
         * is called after the page's size has changed.
         */
        void setFullness( final IndexPage page, int entry )
        {
            int pos = ( entry / 8 );
            int bit = ( entry & 7 );// % 8
            int bits = full[ pos ] & 0xFF;

            // mask has every bit but this entry's; entry 10 gives byte 1 and mask 0xDF.
            int mask = 0xFF - ( 0x80 >>> bit );
            if( page.last == 255 )
            {
                bits |= 0xFF & (~mask);
            }
            else
            {
                bits &= mask;
            }
            full[ pos ] = (byte)bits;
        }

        /**
         * True when the page's last was 255 at its most recent setFullness.
         */
        boolean pageFull( int entry )
        {
            int pos = ( entry / 8 );
            int bit = ( entry & 7 );// % 8
            int bits = full[ pos ] & 0xFF;
            bits &= ( 0x80 >>> bit );
            return bits != 0;
        }
    }

    /**
     * page is a root entry number, an index into IndexRoot.page rather than a stored page number,
     * and element is the slot within that page.
     */
    static class IndexPos
    {
        int page;
        int element;
    }

    /**
     * Carries one insert or delete: init searches for the key and write-locks the root and the
     * page at _pos; the flow helpers lock neighbouring pages as they go and release all but the
     * page at _pos, which stays in _idx_page; fini releases that page and the root. Subclasses
     * decide through checkLookup whether what search found allows the operation.
     */
    private abstract class InsDelCtl
    {
        /*
         * The statement currently being processed.
         */
        UlSqlStmt  _stmt;


        /*
         * The memory manager for index entries.
         */
        MemMgrIndex _mmi;

        /*
         * The root of the index, write locked while this context is active.
         */
        IndexRoot  _insDelRoot;

        /*
         * Free space found on the pages examined while deleting.
         */
        int         _free_space;

        /*
         * The position within the index of the element to be inserted
         * or deleted.
         */
        IndexPos    _pos;

        /*
         * The page that is already locked as _idx_page when flowing
         * entries on insert.
         */
        int         _pre_locked;

        /*
         * The write locked page at _pos.page.
         */
        IndexPage  _idx_page;

        /*
         * The page at _pos.page after entries have been flowed for an insert.
         */
         IndexPage  _ins_page;

        /*
         * Pages locked while flowing entries between pages.
         */
        IndexPage[  ] _locked;

        /*
         * The target size for each page in _locked.
         */
        int[  ]       _psize;

        /*
         * The first and last pages in _locked,
         * and the count of the number of pages.
         */
        int         _page_beg;
        int         _page_end;
        int         _page_count;

        /*
         * Set when hasExcess examined another page.
         */
        boolean     _more = true;

        /*
         * Whether pages besides _idx_page are held in _locked.
         */
        boolean     _unlock_array = true;

        /*
         * Whether the insert goes at _pos.element rather than after it.
         */
        boolean     _pos_is_after = true;

        /*
         * When set, the copy and shift helpers use fixed slots in _locked.
         */
        boolean     _lockanother = true;

        InsDelCtl()
        {
            // _locked and _psize have four slots, which bounds how many pages one delete may
            // rebalance across.
            _locked = new IndexPage[ 4 ];
            _psize = new int[ 4 ];
            _pos = new IndexPos();
        }

        /**
         * Collapses the locked range to the page at _pos alone.
         */
        void resetPageCount()
        {
            _page_beg = _page_end = _pos.page;
            _page_count = 1;
        }

        /**
         * Receives the match bits search left in CompareCtl._flags; returning false makes init
         * take no locks and return false.
         */
        abstract boolean checkLookup(  final int flags );

        /*
         * Find the position of the key and lock the root and its page.
         * Returns false if checkLookup rejects the lookup.
         */
        boolean init( final UlSqlStmt stmt, int rowid, final ExpandedRow row )
        {
            boolean success = false;

            _stmt = stmt;
            _mmi = stmt.memMgrIndex();

            // With _lockanother false the copy and shift helpers index _locked by page number
            // minus _page_beg.
            _unlock_array = false;
            _more = false;
            _pos_is_after = false;
            _lockanother = false;

            final CompareCtl ctl = Support._memmgr.allocCompareCtl( stmt, row );
            // The rowid becomes the tie breaker so the entry for this exact row can be told apart
            // among equal keys; search clears it for indexes with either low flag bit set.
            ctl._tie_breaker = rowid;
            ctl._rowid = rowid;
            ctl._row = row;
            // The control shares this context's IndexPos, so search writes the found page and
            // element straight into _pos.
            ctl._pos = _pos;
            ctl._ncols = 0x7FFF;

            search( ctl, stmt );

            _pos = ctl._pos;
            if( checkLookup( ctl._flags ) )
            {
                // Write locks are taken only after search has finished and released its read
                // locks.
                _insDelRoot = _mmi.indexRootWriteLock( stmt, UlIndex.this );
                // root.page maps the root entry number in _pos.page to the stored page that is
                // locked.
                _idx_page = _mmi.indexPageWriteLock( stmt, _insDelRoot.page[ ctl._pos.page ] );
                resetPageCount();
                success = true;
            }

            Support._memmgr.freeCompareCtl( ctl );

            return success;
        }

        /**
         * Slides a two-page window by one page, keeping the page both ranges share locked. When
         * the new range ends where the old began, the window moves left and the old upper page is
         * released; otherwise it moves right. The page at _pos is never released here but kept in
         * _idx_page. Example: window 4..5 with new range 3..4 releases page 5, moves page 4 to
         * slot 1 and locks page 3 into slot 0.
         */
        void SwapLockedPages( final int _new_beg, final int _new_end )
        {
            int lock_slot = 0;
            int size_slot = 0;
            int lock_page;

            if( _page_beg == _new_end )
            {
                if( _page_end == _pos.page )
                {
                    // The page at _pos stays locked as _idx_page.
                    _idx_page = _locked[ 1 ];
                }
                else
                {
                    _mmi.indexPageWriteUnlock( _stmt, _locked[ 1 ], _insDelRoot.page[ _page_end ] );
                }

                _locked[ 1 ] = _locked[ 0 ];
                _psize[ 1 ] = _psize[ 0 ];

                lock_page = _new_beg;
            }
            else
            {
                if( _page_beg == _pos.page )
                {
                    // The page at _pos stays locked as _idx_page.
                    _idx_page = _locked[ 0 ];
                }
                else
                {
                    _mmi.indexPageWriteUnlock( _stmt, _locked[ 0 ], _insDelRoot.page[ _page_beg ] );
                }

                _locked[ 0 ] = _locked[ 1 ];
                _psize[ 0 ] = _psize[ 1 ];

                ++lock_slot;
                ++size_slot;
                lock_page = _new_end;
            }

            _page_beg = _new_beg;
            _page_end = _new_end;

            if( lock_page == _pos.page )
            {
                _locked[ lock_slot ] = _idx_page;
            }
            else
            {
                _locked[ lock_slot ] = _mmi.indexPageWriteLock( _stmt, _insDelRoot.page[ lock_page ] );
            }

            // The new slot's size entry starts as that page's current last, as writeLockPages
            // does.
            _psize[ size_slot ] = _locked[ lock_slot ].last;
        }

        /*
         * Write lock the pages new_beg..new_end (inclusive) into _locked.
         */
        void writeLockPages( final int new_beg, final int new_end )
        {
            // With pages besides _idx_page still held, the window is slid by SwapLockedPages;
            // otherwise each page in the range is locked afresh.
            if( _unlock_array )
            {
                SwapLockedPages( new_beg, new_end );
            }
            else
            {
                int pindex = 0;
                int psize = 0;

                // The range may span at most four pages, the length of _locked.
                _page_count = 0;
                _page_beg = new_beg;
                _page_end = new_end;

                IndexPage tmp_ndx = null;

                for( int page = new_beg; page <= new_end; ++page )
                {
                    // The page at _pos is already write-locked as _idx_page and is reused rather
                    // than locked again.
                    if( page == _pos.page )
                    {
                        tmp_ndx = _idx_page;
                    }
                    else
                    {
                        tmp_ndx = _mmi.indexPageWriteLock( _stmt, _insDelRoot.page[ page ] );
                        // Only once another page is locked does writeUnlockPages need to walk the
                        // array.
                        _unlock_array = true;
                    }

                    _locked[ pindex++ ] = tmp_ndx;
                    // _psize starts as each page's current last; callers then turn it into the
                    // target last for that page.
                    _psize[ psize++ ] = tmp_ndx.last;
                    ++_page_count;
                }
            }
        }

        /*
         * Update fullness and unlock the pages in _locked, keeping the
         * page at _pos locked as _idx_page.
         */
        void writeUnlockPages()
        {
            if( _unlock_array )
            {
                int count = _page_count;
                int ndx_cnt = 0;
                int pos = _page_beg;
                IndexPage ndx;
                while( count > 0 )
                {
                    ndx = _locked[ ndx_cnt ];
                    // Fullness is refreshed from each page's final size before it is released.
                    _insDelRoot.setFullness( ndx, pos );

                    if( pos == _pos.page )
                    {
                        _idx_page = ndx;
                    }
                    else
                    {
                        _mmi.indexPageWriteUnlock( _stmt, ndx, _insDelRoot.page[ pos ] );
                    }

                    --count;
                    ++pos;
                    ++ndx_cnt;
                }
            }

            // The range again covers only _pos.page, and the helpers go back to fixed slots 0 and
            // 1.
            resetPageCount();
            _unlock_array = false;
            _lockanother = true;
        }

        /*
         * Move positions in src_lower..src_upper on src_page to dst_page,
         * offset by dst_offset.
         */
        void relocateUses( final int src_page, final int src_lower, final int src_upper, final int dst_page, final int dst_offset )
        {
            {
                // Example: copyPageEnd moving elements 0..6 of page 4 to the end of page 3 at beg
                // 200 passes 4, 0, 6, 3, 200, so a position 4:5 becomes 3:205.
                int src_element = _pos.element;
                /*
                 * First fix up our own position, if necessary.
                 */
                if( _pos.page == src_page && src_lower <= src_element && src_element <= src_upper )
                {
                    _pos.page = dst_page;
                    _pos.element = src_element + dst_offset;
                }
            }
                
            /*
             * Then the positions of the table's uses of this index.
             */
            TableUse use = _table._uses;
            while( use != null )
            {
                // Only uses of this index move; uses of other indexes on the same table keep their
                // positions.
                if( use._index == UlIndex.this
                    && use._posn.page == src_page )
                {
                    int src_element = use._posn.element;
                    if( src_lower <= src_element && src_element <= src_upper )
                    {
                        use._posn.page = dst_page;
                        use._posn.element = src_element + dst_offset;
                    }
                }

                use = use._next;
            }
        }

        /*
         * Unlock all pages and the root.
         */
        void fini()
        {
            final UlSqlStmt stmt = _stmt;

            // Neighbour pages are released first, which also settles which page object ends in
            // _idx_page.
            if( _unlock_array )
            {
                writeUnlockPages();
            }

            // The page at _pos and the root have been held since init.
            _mmi.indexPageWriteUnlock( stmt, _idx_page, _insDelRoot.page[ _pos.page ] );
            _mmi.indexRootWriteUnlock( stmt, _insDelRoot, UlIndex.this );
        }
        
        /*
         * Spread flow_space free slots over page_beg..page_end, moving
         * entries from each page to the start of the page after it.
         */
        void flowRangeSpaceLeft( int page_beg
                                  , int page_end
                                  , IndexPage ndx_upper
                                  , int flow_space )
        {
            final int page_cnt = ( page_end - page_beg ) + 1;
            int num_per_page = flow_space / page_cnt;
            // num_per_page is the even share over page_cnt pages; adjust_pos is page_beg +
            // remainder - 1, and from that page downward the share is one larger, while page_beg
            // keeps whatever is left.
            final int adjust_pos = ( page_beg + flow_space ) - ( num_per_page * page_cnt ) - 1;

            // Example: pages 5..7 with 10 free slots on page 7: share 3, remainder 1, adjust_pos
            // 5. Page 7 keeps 3 free slots and takes 7 entries from the end of page 6; page 6
            // keeps 3 and takes 4 from page 5; page 5 is left with 4 free slots.
            do
            {
                if( adjust_pos == page_end )
                {
                    ++num_per_page;
                }
                // flow_space becomes the count still to pass down, which is also how many entries
                // this page takes from its lower neighbour.
                flow_space -= num_per_page;

                // Opens flow_space slots at the front of the upper page, so that only this page's
                // share of free slots remains at its end.
                shiftPageUp( page_end, ndx_upper, flow_space );
                --page_end;

                // writeLockPage returns the page already held instead of locking it again when
                // this is the _pre_locked page.
                final IndexPage ndx_lower = writeLockPage( page_end );
                
                copyPageStart( page_end, ndx_lower, ndx_upper, flow_space );
                
                // The upper page is finished: its fullness bit is updated and it is released, or
                // kept as _ins_page when it holds _pos.
                shiftUnlockPage( ndx_upper, page_end + 1 );

                ndx_upper = ndx_lower;
            } while( page_end != page_beg );
            
            // The lowest page only gives entries, so it just needs its bit and lock settled.
            shiftUnlockPage( ndx_upper, page_end );

            // _ins_page was set by the shiftUnlockPage call that met the page holding _pos, so
            // _pos must lie in page_beg..page_end.
            _idx_page = _ins_page;
        }

        /**
         * Appends the first entry_cnt entries of the next slot to this one and moves their
         * positions; the source keeps them until shiftDown removes them.
         */
        void copyEnd(int page_dst,  int entry_cnt, int page_src )
        {
            IndexPage ndx_dst;
            int beg;
            IndexPage ndx_src;

            // With _lockanother the pair is slots 0 and 1; otherwise the destination slot is
            // page_dst - _page_beg and the source the slot after it.
            int page = _lockanother ? 0 : ( page_dst - _page_beg );

            ndx_dst = _locked[ page++ ];
            ndx_src = _locked[ page ];

            beg = ndx_dst.last + 1;

            java.lang.System.arraycopy( ndx_src.rowid
                                        , 0
                                        , ndx_dst.rowid
                                        , beg
                                        , entry_cnt );

            relocateUses(  page_src, 0, entry_cnt - 1, page_dst, beg );

            ndx_dst.last += entry_cnt;
        }

        /**
         * Explicit-page form of copyEnd, with the source at root entry page_num and the
         * destination at page_num - 1.
         */
        void copyPageEnd( int page_num, IndexPage ndx_dst, IndexPage ndx_src, int entry_cnt )
        {
            int beg = ndx_dst.last + 1;
            java.lang.System.arraycopy( ndx_src.rowid
                                        , 0
                                        , ndx_dst.rowid
                                        , beg
                                        , entry_cnt );

            relocateUses( page_num, 0, entry_cnt - 1, page_num - 1, beg );
            ndx_dst.last += entry_cnt;
        }
        
        /**
         * Copies the last entry_cnt entries of the previous slot into the front of this one, which
         * shiftUp must already have cleared; the caller shortens the source.
         */
        void copyStart( int page_dst, int entry_cnt, int page_src )
        {
            IndexPage ndx_dst;
            IndexPage ndx_src;
            int beg;

            int page = _lockanother ? 1 : ( page_dst - _page_beg );

            ndx_dst = _locked[ page ];
            ndx_src = _locked[ page - 1 ];

            // Example: source last 200 and entry_cnt 10 move entries 191..200 to 0..9, an offset
            // of -191.
            beg = ( ndx_src.last - entry_cnt ) + 1;
            java.lang.System.arraycopy( ndx_src.rowid
                                        , beg
                                        , ndx_dst.rowid
                                        , 0
                                        , entry_cnt );

            relocateUses( page_src, beg, beg + ( entry_cnt - 1 ), page_dst, -beg );
        }
        /**
         * Explicit-page form of copyStart that also shortens the source; the entries land on
         * page_src + 1.
         */
        void copyPageStart( int page_src, IndexPage ndx_src, IndexPage ndx_dst, int entry_cnt )
        {
            int beg = ( ndx_src.last - entry_cnt ) + 1;
            java.lang.System.arraycopy( ndx_src.rowid
                                        , beg
                                        , ndx_dst.rowid
                                        , 0
                                        , entry_cnt );

            relocateUses( page_src, beg, beg + ( entry_cnt - 1 ), page_src + 1, -beg );

            ndx_src.last -= entry_cnt;
        }

        /**
         * Drops the first entry_cnt entries by moving the rest to the front; removing every entry
         * leaves last at -1, and a larger count changes nothing.
         */
        void shiftDown( int page_shift, int entry_cnt )
        {
            IndexPage ndx_shft;

            int page = _lockanother ? 1 : ( page_shift - _page_beg );
            ndx_shft = _locked[ page ];

            if( entry_cnt < ndx_shft.last + 1 )
            {
                ndx_shft.last -= entry_cnt;
                java.lang.System.arraycopy( ndx_shft.rowid, entry_cnt, ndx_shft.rowid, 0, ndx_shft.last + 1 );

                relocateUses( page_shift, entry_cnt, entry_cnt + ndx_shft.last, page_shift, -entry_cnt );
            }
            else if( entry_cnt == ndx_shft.last + 1 )
            {
                ndx_shft.last -= entry_cnt;
            }
        }

        /**
         * Explicit-page form of shiftDown.
         */
        void shiftPageDown( IndexPage ndx_shft, int page_shift, int entry_cnt )
        {
            if( entry_cnt < ndx_shft.last + 1 )
            {
                ndx_shft.last -= entry_cnt;
                java.lang.System.arraycopy( ndx_shft.rowid, entry_cnt, ndx_shft.rowid, 0, ndx_shft.last + 1 );

                relocateUses( page_shift, entry_cnt, entry_cnt + ndx_shft.last, page_shift, -entry_cnt );
            }
            else if( entry_cnt == ndx_shft.last + 1 )
            {
                ndx_shft.last -= entry_cnt;
            }
        }

        /**
         * Updates fullness and releases a page, except the page at _pos, which is kept as
         * _ins_page for the insert that follows.
         */
        void shiftUnlockPage( IndexPage ndx, int pos )
        {
            _insDelRoot.setFullness( ndx, pos );

            if( _pos.page == pos )
            {
                /*
                 * The page we insert into stays locked.
                 */
                _ins_page = ndx;
            }
            else
            {
                _mmi.indexPageWriteUnlock( _stmt, ndx, _insDelRoot.page[ pos ] );
            }
        }

        /**
         * Moves all entries up by entry_cnt and raises last by the same amount, leaving slots
         * 0..entry_cnt-1 for the caller to fill; an empty page with last -1 only has last raised.
         */
        void shiftPageUp( int page, IndexPage ndx, int entry_cnt )
        {
            if( ndx.last != -1 )
            {
                java.lang.System.arraycopy( ndx.rowid
                                            , 0
                                            , ndx.rowid
                                            , entry_cnt
                                            , ndx.last + 1 );

                relocateUses( page, 0, ndx.last, page, entry_cnt );
            }

            ndx.last += entry_cnt;
        }

        /**
         * Slot-indexed form of shiftPageUp, choosing the slot as the copy helpers do.
         */
        void shiftUp( int page, int entry_cnt )
        {
            IndexPage ndx;
            int page_ndx = _lockanother ? 1 : ( page - _page_beg );
            ndx = _locked[ page_ndx ];

            if( ndx.last != -1 )
            {
                java.lang.System.arraycopy( ndx.rowid
                                            , 0
                                            , ndx.rowid
                                            , entry_cnt
                                            , ndx.last + 1 );

                relocateUses( page, 0, ndx.last, page, entry_cnt );
            }

            ndx.last += entry_cnt;
        }

        /**
         * Brings each locked page to its target in _psize by pulling entries from the tail of the
         * page before it, working from the last page down so that a page has already given its
         * entries before its own gain is worked out.
         */
        void shuffleFromEnd()
        {
            IndexPage ndx;
            int cnt = _page_count;

            /*
             * Move entries from each page into the start of the page after it.
             */
            while( cnt > 1 )
            {
                --cnt;

                ndx = _locked[ cnt ];
                // Target minus current last is the number of entries this page must gain.
                int flowed = _psize[ cnt ] - ndx.last;

                int page = _page_beg + cnt;
                shiftUp( page, flowed );

                copyStart( page, flowed, page - 1 );
                // copyStart leaves the source length alone, so it is shortened here.
                _locked[ cnt - 1 ].last -= flowed;
            }
        }

        /**
         * Mirror of shuffleFromEnd: each page but the last pulls entries from the front of the
         * page after it, working upward so each page's loss is already counted when its
         * neighbour's gain is worked out.
         */
        void shuffleFromStart()
        {
            IndexPage ndx;
            int cnt = _page_count - 1;

            for( int pos = 0; pos < cnt; ++pos )
            {
                ndx = _locked[ pos ];
                int flowed = _psize[ pos ] - ndx.last;
                int page = _page_beg + pos;

                copyEnd( page, flowed, page + 1 );
                shiftDown( page + 1, flowed );
            }
        }

        /**
         * Used when the page at _pos is full and free_pos, to its right, is not: its free slots
         * are spread over the pages from _pos.page to free_pos by moving entries rightward.
         */
        void insertionFlowSpaceLeft( int free_pos )
        {
            int page_end = _pos.page;

            // Inserting after the last slot of a full page means inserting at the start of the
            // next page, so the position moves there and the insert goes at element 0 itself.
            if( _pos.element == 255 )
            {
                /*
                 * Insert at the start of the next page instead.
                 */
                _pos_is_after = true;

                // The full page is released before the next is locked, and _pre_locked records
                // which page is now held.
                _mmi.indexPageWriteUnlock( _stmt, _idx_page, _insDelRoot.page[ _pos.page ] );

                ++_pos.page;
                _idx_page = _mmi.indexPageWriteLock( _stmt, _insDelRoot.page[ _pos.page ] );
                _pre_locked = _pos.page;
                _pos.element = 0;

                ++page_end;
                // When the next page is the free one, it already has room and nothing moves.
                if( free_pos == page_end )
                {
                    return;
                }
            }

            IndexPage this_one = writeLockPage( free_pos );
            // 255 - last is the free page's number of free slots, all of which are spread down to
            // page_end.
            flowRangeSpaceLeft( page_end
                                , free_pos
                                , this_one
                                , 255 - this_one.last );
        }

        /**
         * Used when the page at _pos is full and free_pos, to its left, is not: each page passes
         * entries from its front to the end of the page before it, sharing the free slots from
         * free_pos up to _pos.page.
         */
        void insertionFlowSpaceRight( int free_pos )
        {
            if( _pos.element == 0 )
            {
                /*
                 * Insert after the first entry of the page.
                 */
                _pos_is_after = true;

                // Element 0 becomes 1 with the after flag set, so the new entry still goes at slot
                // 1.
                ++_pos.element;
            }
            
            IndexPage ndx_prev = writeLockPage( free_pos );

            int free = 255 - ndx_prev.last;
            int page_beg = _pos.page;
            int page_cnt = page_beg - free_pos + 1;
            int num_per_page = free / page_cnt;
            // num_per_page is the even share; adjust_pos is page_beg - remainder + 1, and from
            // that page on the share is one larger, while page_beg keeps what is left.
            int adjust_pos = ( page_beg - free ) + ( num_per_page * page_cnt ) + 1;
            
            // Example: free page 3 with last 245 (10 free) and _pos.page 5: share 3, remainder 1,
            // adjust_pos 5. Page 3 takes 7 entries from the front of page 4, page 4 takes 4 from
            // page 5, leaving 3, 3 and 4 free slots.
            do
            {
                if( adjust_pos == free_pos )
                {
                    ++num_per_page;
                }
                free -= num_per_page;

                ++free_pos;
                IndexPage ndx_next = writeLockPage( free_pos );
                
                // free now counts what is still to pass, which is also what this page takes from
                // the next one.
                copyPageEnd( free_pos, ndx_prev, ndx_next, free );
                
                shiftUnlockPage( ndx_prev, free_pos - 1 );
                shiftPageDown( ndx_next, free_pos, free );

                ndx_prev = ndx_next;
            } while( page_beg != free_pos );

            shiftUnlockPage( ndx_prev, free_pos );

            // relocateUses may have moved _pos to a neighbouring page; _ins_page is whichever page
            // held _pos when it was released.
            _idx_page = _ins_page;
        }

        /**
         * Puts a new empty page after last_full and spreads its 256 free slots over
         * first_full..last_full + 1. Returns false with nothing changed when the root already
         * lists 256 pages or no page can be allocated.
         */
        boolean insertionSplit( int first_full, int last_full )
        {
            IndexRoot ins_del_root = _insDelRoot;
            boolean result = false;

            if( ins_del_root.last != 255 )
            {
                int ndx = _mmi.indexPageNew( _stmt );
                if( ndx != 0 )
                {
                    // indexPageNew returns the page number and leaves the page object in the
                    // statement's _object.
                    IndexPage new_page = (IndexPage)_stmt._object;
                    // -1 marks the page empty, which shiftPageUp handles without moving entries.
                    new_page.last = -1;

                    ++last_full;
                    ++ins_del_root.last;

                    // Example: last_full 8 and root.last 9 become 9 and 10; entry 9 moves to 10
                    // and the new page takes entry 9. Range 0..255 with offset 0 keeps every
                    // position on a moved entry with its page.
                    int i = ins_del_root.last;
                    while( i > last_full )
                    {
                        ins_del_root.page[ i ] = ins_del_root.page[ i - 1 ];
                        relocateUses( i - 1, 0, 255, i, 0 );
                        --i;
                    }
                    ins_del_root.page[ last_full ] = ndx;
                    // The new slot's bit starts cleared, since the page is empty.
                    ins_del_root.insertFullness( last_full );
    
                    ++_page_end;
                    ++_page_count;
    
                    flowRangeSpaceLeft( first_full, last_full, new_page, 256 );

                    result = true;
                }
            }

            return result;
        }

        /**
         * Examines the page pgoff root entries from _pos (negative is left) under a brief read
         * lock, adds its free slots to _free_space, widens the range to include it and sets _more.
         * Returns true when that page's last is above flow_amount; a page outside the root returns
         * false and changes nothing.
         */
        boolean hasExcess( final int pgoff, final int flow_amount )
        {
            final int page_num = pgoff + _pos.page;
            boolean result = false;

            if( page_num >= 0 && page_num <= _insDelRoot.last )
            {
                final int page = _insDelRoot.page[ page_num ];
                final MemMgrIndex mi = _mmi;
                final IndexPage ndx = mi.indexPageReadLock( _stmt, page );

                result = flow_amount < ndx.last;
                _free_space += 255 - ndx.last;
                mi.indexPageReadUnlock( _stmt, ndx, page );

                ++_page_count;
                _more = true;

                if( page_num < _page_beg )
                {
                    _page_beg = page_num;
                }
                else if( page_num > _page_end )
                {
                    _page_end = page_num;
                }
            }

            return result;
        }

        void flowEntriesFromRight( int expected_max )
        {
            int beg = _pos.page;
            int end = _page_end;

            writeLockPages( beg, end );

            int cnt = _page_count;
            // amount is how far the rightmost page is above the target, split evenly over the
            // pages with the remainder one each to the leftmost. Example: _pos page last 100,
            // right neighbour 250, target 170: amount 80, flow 40, so the _pos page's target is
            // 140 and shuffleFromStart leaves 140 and 210.
            int amount = _psize[ cnt - 1 ] - expected_max;
            int flow = amount / cnt;
            int adjust = amount - ( flow * cnt );

            for( int i = 0; i < cnt; ++i )
            {
                int ps = _psize[ i ] + flow;
                if( adjust > 0 )
                {
                    --adjust;
                    ++ps;
                }
                _psize[ i ] = ps;
            }

            shuffleFromStart();
        }

        void flowEntriesFromLeft( int expected_max )
        {
            int beg = _page_beg;
            int end = _pos.page;

            writeLockPages( beg, end );

            // Donor is the leftmost page; remainders go to the pages nearest _pos first. Example:
            // left neighbour last 250, _pos page 100, target 170: the _pos page's target becomes
            // 140 and it takes 40 entries from its neighbour's end.
            int amount = _psize[ 0 ] - expected_max;
            int cnt = _page_count;
            int flow = amount / cnt;
            int adjust = amount - ( flow * cnt );

            while( cnt > 0 )
            {
                --cnt;
                int ps = _psize[ cnt ] + flow;
                if( adjust > 0 )
                {
                    --adjust;
                    ++ps;
                }
                _psize[ cnt ] = ps;
            }
            shuffleFromEnd();
        }

        /*
         * Move all entries of the last locked page into the others and free it.
         */
        void coalescePages()
        {
            int beg = _page_beg;
            int end = _page_end;

            writeLockPages( beg, end );
            int cnt = _page_count;

            --cnt;

            // free_per_page starts as the last page's entry count, last + 1, which must be spread
            // over the cnt pages before it.
            int free_per_page = _psize[ cnt ] + 1;
            int flow = free_per_page / cnt;

            for( int i = 0; i < cnt; ++i )
            {
                int psize = _psize[ i ];

                int ps = psize + flow;
                // Targets are capped at 255 and only what was granted is taken off the count.
                // Example: lasts 200, 200 and 100: 101 entries, flow 50, targets 250 and 250, one
                // entry left over.
                if( ps >= 255 )
                {
                    ps = 255;
                }
                _psize[ i ] = ps;
                free_per_page -= ps - psize;
            }

            // The rest goes one entry at a time to pages below 255, so in the example the first
            // target becomes 251; the loop ends only when the other pages have room for all of it.
            while( free_per_page != 0 )
            {
                for( int i = 0; i < cnt; ++i )
                {
                    int psize = _psize[ i ];
                    if( psize < 255 )
                    {
                        ++psize;
                        _psize[ i ] = psize;
                        --free_per_page;
                        if( free_per_page == 0 ) break;
                    }
                }
            }

            // Empties the last page of the range into the others.
            shuffleFromStart();

            IndexRoot root = _insDelRoot;
            beg = _page_end;
            // The bit is removed while root.last still counts the page being freed.
            root.deleteFullness( beg );

            final MemMgrIndex mi = _mmi;
            mi.indexPageWriteUnlock( _stmt, _locked[ cnt ], root.page[ beg ] );
            --_page_count;
            // Freed by its stored number, read before the root entries shift down.
            mi.indexPageFree( _stmt, root.page[ beg ] );

            for( int i = beg + 1; i <= root.last; ++i )
            {
                root.page[ i - 1 ] = root.page[ i ];
            }
            --root.last;

            // The freed page's entries were all moved by shuffleFromStart, so only positions on
            // later pages shift down one root entry.
            for( ; beg <= root.last; ++beg )
            {
                relocateUses( beg + 1, 0, 255, beg, 0 );
            }
        }

        /**
         * Removes the entry at _pos from _idx_page, closing the gap and moving later positions
         * down by one; the freed last slot is zeroed.
         */
        void deleteKeyFromPage()
        {
            IndexPage ndx = _idx_page;
            int element = _pos.element;

            for( int i = element + 1; i <= ndx.last; ++i )
            {
                ndx.rowid[ i - 1 ] = ndx.rowid[ i ];
            }
            ndx.rowid[ ndx.last ] = 0;

            int page = _pos.page;
            relocateUses( page, element + 1, ndx.last, page, -1 );
            --ndx.last;

            /*
             * If the page was full it no longer is.
             */
            if( ndx.last == 254 )
            {
                _insDelRoot.setFullness( ndx, page );
            }
        }

        /**
         * When free_pos is _pre_locked the page already held is returned and _idx_page cleared,
         * passing it to the caller; any other page is write-locked. The flow helpers later restore
         * _idx_page from _ins_page.
         */
        IndexPage writeLockPage( int free_pos ) {
            IndexPage this_one;
            if( _pre_locked == free_pos ){
                this_one = _idx_page;
                _idx_page = null;
            }else{
                this_one = _mmi.indexPageWriteLock( _stmt, _insDelRoot.page[ free_pos ] );
            }
            return this_one;
        }
    }

    /*
     * Compare two keys for this index over the first how_many columns.
     */
    abstract protected byte compare(  Collation col
                                        , ExpandedRow    l
                                        , ExpandedRow    r
                                        , int            how_many );
    /**
     * Compares over all of the index's columns.
     */
    byte compare(  Collation col
                    , ExpandedRow    l
                    , ExpandedRow    r )
    {
        return compare(col, l, r, noColumns() );
    }

    /*
     * Find the position of a key for a given compare control.
     * Uniqueness is left to the caller, which examines ctl._flags.
     */
    void search( CompareCtl ctl, UlSqlStmt stmt ) {
        int search_page_num;
        IndexPage search_page = null;
        int search_cmp = 0;
        int search_low;
        int search_high;
        int search_mid;

        /*
         * Remember our tie breaker because it is cleared for unique lookups.
         */
        int orig_tie_breaker = ctl._tie_breaker;

        // Indexes with either low flag bit set search by key alone; the saved tie breaker is still
        // used in the scan further down.
        if( ( _flags & 3 ) != 0 ){
            ctl._tie_breaker = 0;
        }

        // Flags then accumulate over every compareRows call of this search.
        ctl._flags = 0;

        final MemMgrIndex mi = stmt.memMgrIndex();
        final IndexRoot root = mi.indexRootReadLock( stmt, this );

        search_low = 0;
        // low rises to pages whose first entry the key sorts after, high falls otherwise, and the
        // loop stops when low and mid meet or on an equal first entry. Example with 4 pages: mid
        // 2, then 3 or 1.
        search_high = root.last + 1;
        
        final ExpandedRow row = _table.allocExpandedRow( stmt );
        // page currently locked; 512 means none
        int page = 512;

        /*
         * Binary search over the pages by their first entry.
         */
        while(true) {
            search_mid = ( search_low + search_high ) / 2;
            if( search_low == search_mid )
            {
                break;
            }
            
            // A page is locked and compared only when mid changes; otherwise the last comparison
            // is reused.
            if( search_mid != page ) {
                if( search_page != null ) {
                    mi.indexPageReadUnlock( stmt, search_page, root.page[ page ] );
                }
            
                page = search_mid;
                search_page = mi.indexPageReadLock( stmt, root.page[ search_mid ] );

                // Each page is judged by its first entry; rowid 0 counts as below every key and
                // 65535 as above it, with no row read for either.
                final int first_rowid = search_page.rowid[ 0 ];
                if( first_rowid == 0 ) {
                    search_cmp = 1;
                } else if( first_rowid == 65535 ) {
                    search_cmp = -1;
                } else {
                    _table.rowRetrieve( ctl._stmt, first_rowid, row, _how_many );
                    search_cmp = ctl.compareRows( row, first_rowid, this );
                }
            }
            
            if( search_cmp > 0 )
            {
                search_low = search_mid;
            }
            else if( search_cmp < 0 )
            {
                search_high = search_mid;
            }
            else
            {
                break;
            }
        }

        // With one page, root.last 0 gives high 1 and mid 0 at once, so page 0 is chosen without
        // reading it.
        search_page_num = search_mid;

        ctl._pos.page = search_page_num;

        // A negative _asa_error skips the in-page search and scan; any held page is released in
        // the else branch.
        if( stmt._asa_error >= 0 ) {
            // The page left locked may not be the chosen one, since the last comparison can have
            // lowered high below it.
            if( search_mid != page && search_page != null ) {
                mi.indexPageReadUnlock( stmt, search_page, root.page[ page ] );
                search_page = null;
            }
            
            if( search_page == null ) {
                search_page = mi.indexPageReadLock( stmt, root.page[ ctl._pos.page ] );
            }

            /*
             * Binary search within the page.
             */
            search_low = 0;
            search_high = search_page.last + 1;
            // 512 lies outside any element range and forces the first comparison.
            int compared = 512;

            while(true) {
                search_mid = ( search_low + search_high ) / 2;

                // Unlike the page loop, comparison comes before the low == mid test, so search_cmp
                // belongs to the element at search_mid when the loop ends.
                if( search_mid != compared ) {
                    compared = search_mid;

                    final int rowid = search_page.rowid[ search_mid ];
                    if( rowid == 0 ) {
                        search_cmp = 1;
                    } else if( rowid == 65535 ) {
                        search_cmp = -1;
                    } else {
                        _table.rowRetrieve(  stmt, rowid, row, _how_many );
                        search_cmp = ctl.compareRows( row
                                                      , rowid
                                                      , this );
                    }
                }

                if( search_low == search_mid ) {
                    break;
                }
                
                if( search_cmp > 0 )
                {
                    search_low = search_mid;
                }
                else if( search_cmp < 0 )
                {
                    search_high = search_mid;
                }
                else
                {
                    break;
                }
            }

            // The element is the equal entry found or the last entry the key sorts after; insert
            // puts a new entry just after it.
            ctl._pos.element = search_mid;
            int scan_page = ctl._pos.page;

            /*
             * Scan forward over equal keys, remembering the last one whose
             * rowid does not exceed the original tie breaker.
             */
            if( ( _flags & 7 ) != 0 ) {
                // Indexes with any of the low three flag bits go on past equal keys.
                int scan_element = ctl._pos.element;

                // Runs while the index lacks bit 4 or no compared row has set 0x40 in ctl._flags,
                // and also stops at the 65535 entry or the first differing key.
                while( ( _flags & 4 ) == 0 || ( ctl._flags & 0x40 ) == 0 ){
                    if( scan_element < search_page.last ) {
                        ++scan_element;
                    } else {
                        // At a page end the scan moves to the next root entry's page at element 0.
                        mi.indexPageReadUnlock( stmt, search_page, root.page[ scan_page ] );
                        search_page = mi.indexPageReadLock( stmt, root.page[ ++scan_page ] );
                        scan_element = 0;
                    }

                    final int try_tie = search_page.rowid[ scan_element ];
                    if( try_tie == 65535 ) {
                        break;
                    }

                    _table.rowRetrieve( stmt, try_tie, row, _how_many );
                    // Rowid 0 compares keys only, though the match bits still accumulate.
                    if( ctl.compareRows( row, 0, this ) != 0 ) {
                        break;
                    }

                    // The position follows each equal entry whose rowid does not exceed the
                    // original tie breaker, ending on the last such one; 0x10 marks that the row's
                    // own entry was met.
                    if( orig_tie_breaker >= try_tie ) {
                        if( orig_tie_breaker == try_tie ) {
                            ctl._flags |= 0x10;
                        }

                        ctl._pos.page = scan_page;
                        ctl._pos.element = scan_element;
                    }
                }
            }

            // scan_page is the page last locked, whether or not the scan ran.
            mi.indexPageReadUnlock( stmt, search_page, root.page[ scan_page ] );
        } else if( search_page != null ) {
            mi.indexPageReadUnlock( stmt, search_page, root.page[ page ] );
        }

        _table.freeExpandedRow( row );
        mi.indexRootReadUnlock( stmt, root, this );
    }

    /*
     * Move to the next key in an index.
     */
    int next( final CompareCtl ctl, final UlSqlStmt stmt ) {
        IndexPage ndx;
        int page;
        int element;
        int last;
        int rowid;

        page = ctl._pos.page;
        element = ctl._pos.element;

        final MemMgrIndex mi = stmt.memMgrIndex();
        final IndexRoot root = mi.indexRootReadLock( stmt, this );
        ndx = mi.indexPageReadLock( stmt, root.page[ page ] );
        last = ndx.last;

        while( true ) {
            // At the last element of the last page going forward, or the first of the first page
            // going back, the position stays put and the same entry is read again, which ends the
            // scan when it is 65535 or 0.
            if( ctl._direction == 1 ) {
                if( element < last ) {
                    ++element;
                } else if( page < root.last ) {
                    mi.indexPageReadUnlock( stmt, ndx, root.page[ page ] );
                    ndx = mi.indexPageReadLock( stmt, root.page[ ++page ] );
                    last = ndx.last;
                    element = 0;
                }
            } else {
                if( element > 0 ) {
                    --element;
                } else if( page > 0 ) {
                    mi.indexPageReadUnlock( stmt, ndx, root.page[ page ] );
                    ndx = mi.indexPageReadLock( stmt, root.page[ --page ] );
                    element = ndx.last;
                }
            }
            
            rowid = ndx.rowid[ element ];
            // Both end entries stop the scan with a result of 0.
            if( rowid == 0 || rowid == 65535 ) {
                /*
                 * Zero designates an entry that isn't a row.
                 */
                rowid = 0;
                break;
            }

            if( ctl._row == null ) {
                /*
                 * Only the rowid is needed.
                 */
                break;
            } else {
                // Rows with state 3 or more are passed over unless _include_deleted is set.
                _table.rowRetrieve( stmt, rowid, ctl._row );
            }

            if( ctl._include_deleted || ctl._row._state < 3 ) {
                break;
            }
        }

        // The position is left on the entry returned, or on the end entry when 0 is returned.
        ctl._pos.element = element;
        ctl._pos.page = page;

        if( ndx != null ) {
            mi.indexPageReadUnlock( stmt, ndx, root.page[ page ] );
        }
        mi.indexRootReadUnlock( stmt, root, this );

        // Also kept in ctl._rowid for callers that read the control later.
        ctl._rowid = rowid;
        return rowid;
    }

    /**
     * Steps once through next, reading into a temporary row so the search key in ctl._row is kept,
     * and returns that rowid only when its key equals the search key, otherwise 0; the position
     * advances either way.
     */
    int nextEqual( final CompareCtl ctl, final UlSqlStmt stmt ) {
        final ExpandedRow current_ex_row = ctl._row;

        ctl._row = _table.allocExpandedRow( stmt );
        final int rowid = next( ctl, stmt );
        final ExpandedRow next_ex_row = ctl._row;

        ctl._row = current_ex_row;

        if( rowid != 0 ){
            // Flags and tie breaker are cleared so this comparison reports only the key match and
            // its own bits.
            ctl._flags = 0;
            ctl._tie_breaker = 0;
            ctl._rowid = 0;

            if( ctl.compareRows( next_ex_row, 0, this ) != 0 ) {
                ctl._rowid = 0;
            }else{
                ctl._rowid = rowid;
            }
        }else{
            ctl._rowid = rowid;
        }

        // The temporary row is released whatever the outcome.
        _table.freeExpandedRow( next_ex_row );
        return ctl._rowid;
    }

    /*
     * Like nextEqual, but deleted rows are included.
     */
    int nextEqualOrDeleted( final CompareCtl ctl, final UlSqlStmt stmt ) {
        // Restored afterwards so later calls on the same control skip deleted rows again.
        ctl._include_deleted = true;
        final int result = nextEqual( ctl, stmt );
        ctl._include_deleted = false;
        return result;
    }

    /*
     * Create the root and first page of a new index.
     */
    void initializeIndexNew( final UlSqlStmt stmt, final UlDatabase db ) {
         initialize( db );

        final MemMgrIndex mi = db._pmemmgr.getMemMgrIndex();
        // On failure _root stays 0 and nothing else happens; each allocation hands back its object
        // in stmt._object.
        _root = mi.indexRootNew( stmt, this );
        if( _root != 0 ) {
            final IndexRoot r = (IndexRoot)stmt._object;
            final int p = mi.indexPageNew( stmt );
            // Without a page the root is freed again, so no root without pages is left behind.
            if( p == 0 ) {
                mi.indexRootFree( stmt, this );
                _root = 0;
            } else {
                final IndexPage q = (IndexPage)stmt._object;
                if( p != 0 ) {
                    initialize( db );
                    r.page[ 0 ] = p;
                    r.last = 0;
                    // Page 0 gets the two end entries search and next depend on: 0 first and 65535
                    // last, so last 1 describes an empty index.
                    q.rowid[ 0 ] = 0;
                    q.rowid[ 1 ] = 65535;
                    q.last = 1;
                    mi.indexPageWriteUnlock( stmt, q, p );
                }
                mi.indexRootWriteUnlock( stmt, r, this );
            }
        }
    }

    /*
     * Re-initialize the index to a single empty page.
     */
    void initializeIndexOld( final UlSqlStmt stmt, final UlDatabase db ) {
        // Resets an existing index in place: root entry 0 keeps its page, rewritten with the two
        // end entries, and root.last 0 drops the other entries. Their pages are not freed here;
        // truncate frees them first.
        initialize( db );

        if( _root != 0 ) {
            final MemMgrIndex mi = db._pmemmgr.getMemMgrIndex();
            final IndexRoot r = mi.indexRootWriteLock( stmt, this );
            if( r != null )  {
                final int p = r.page[ 0 ];
                if( p != 0 ) {
                    final IndexPage q = mi.indexPageWriteLock( stmt, p );
                    if( p != 0 ) {
                        initialize( db );
                        r.page[ 0 ] = p;
                        r.last = 0;
                        q.rowid[ 0 ] = 0;
                        q.rowid[ 1 ] = 65535;
                        q.last = 1;
                        mi.indexPageWriteUnlock( stmt, q, p );
                    }
                    mi.indexRootWriteUnlock( stmt, r, this );
                }
            }
        }
    }

    /**
     * Hook called by both initialisers; its body is empty here.
     */
    protected void initialize( final UlDatabase db ){
    }

    /*
     * Truncate the index.
     */
    void truncate( final UlSqlStmt stmt ) {
        if( _root != 0 ) {
            final MemMgrIndex mi = stmt.memMgrIndex();
            final IndexRoot r = mi.indexRootReadLock( stmt, this );
            // Starts at 1 because page 0 is reused by initializeIndexOld.
            int i = 1;

            while( i <= r.last ) {
                mi.indexPageFree( stmt, r.page[ i ] );
                if( i++ == r.last ) {
                    break;
                }
            }

            mi.indexRootReadUnlock( stmt, r, this );
        }
        initializeIndexOld( stmt, stmt.getDatabase() );
    }

    /*
     * Free all pages and the root of the index.
     */
    void fini( final UlSqlStmt stmt ) {
        if( _root != 0 ) {
            final MemMgrIndex mi = stmt.memMgrIndex();

            final IndexRoot r = mi.indexRootReadLock( stmt, this );
            // Frees every page from 0 to root.last, then the root, leaving _root 0.
            int i = 0;

            while( i <= r.last ) {
                mi.indexPageFree( stmt, r.page[ i ] );
                if( i++ == r.last ) {
                    break;
                }
            }

            mi.indexRootReadUnlock( stmt, r, this );

            final boolean on_recover = false;
            if( !on_recover ) {
                mi.indexRootFree( stmt, this );
                _root = 0;
            }

        }
    }

    /*-----------------------------------------------------------------------
    *
    * Index defragmentation iterator.
    *
    * ----------------------------------------------------------------------- */
    static void defragPage( final UlSqlStmt stmt, final UlDefragIterator iterator ){

        // Advances the iterator one root entry per call, wrapping to 0 after the last page, and
        // has that page defragmented; a non-zero result is the page's new number, written back
        // into the root entry under a write lock. Example: with root.last 2, _iter goes 0, 1, 2,
        // then 0.
        final UlIndex ndx = iterator._index;
        final int ndx_node = iterator._iter;
        int iter;

        final MemMgrIndex mi = stmt.memMgrIndex();

        /*
        * Read the page for this step and advance the iterator.
        */
        final IndexRoot index_root = mi.indexRootReadLock( stmt, ndx );
        if( index_root != null ) {
            if( ndx_node >= index_root.last ) {
                iterator._iter = 0;
            } else {
                iterator._iter += 1;
            }

            // An iterator value past root.last selects no page for this call.
            if( ndx_node <= index_root.last ) {
                iter = index_root.page[ ndx_node ];
            } else {
                iter = 0;
            }

            mi.indexRootReadUnlock( stmt, index_root, ndx );

            if( iter != 0 ) {

                /*
                * Defragment page.
                */

                iter = mi.indexPageDefrag( stmt, iterator, iter );
                if( iter != 0 ) {

                    /*
                    * Page was moved, adjust entry.
                    */

                    final IndexRoot iroot = mi.indexRootWriteLock( stmt, ndx );
                    if( iroot != null ) {
                        iroot.page[ ndx_node ] = iter;
                        mi.indexRootWriteUnlock( stmt, iroot, ndx );
                    }
                }
            }
        }
    }

    /*
     * Position at the first entry (first == 1) or at the last entry
     * of the last page.
     */
    void start( final UlSqlStmt stmt, int first, final IndexPos pos ) {
        IndexPage page;

        // First 1 positions on page 0 element 0, the leading 0 entry, so a forward next lands on
        // the first real entry; any other value positions on the final entry for backward scans.
        if( first == 1 ) {
            pos.page = 0;
            pos.element = 0;
        } else {
            final MemMgrIndex mi = stmt.memMgrIndex();

            final IndexRoot root = mi.indexRootReadLock( stmt, this );

            pos.page = root.last;
            page = mi.indexPageReadLock( stmt, root.page[ pos.page ] );

            pos.element = page.last;
            mi.indexPageReadUnlock( stmt, page, root.page[ pos.page ] );
            mi.indexRootReadUnlock( stmt, root, this );
        }
    }

    public InsDelCtl allocInsertCtl()
    {
        return new InsDelCtl() {
            final boolean checkLookup( final int flags )
            {
                boolean result = true;
                // Rejects an insert into an index with either low flag bit set when search met an
                // equal key that set 0x40 or 0x80; bit 2 chooses error -193, otherwise -196.
                if( ( flags & 0xC0 ) != 0 &&
                    ( UlIndex.this._flags & 3 ) != 0
                  )
                {
                    if( ( UlIndex.this._flags & 2 ) != 0 )
                    {
                        _stmt.setError( -193 );
                    }
                    else
                    {
                        _stmt.setError( -196 );
                    }
                    result = false;
                }
                return result;
            }
        };
    }

    public InsDelCtl allocDeleteCtl()
    {
        return new InsDelCtl() {
            final boolean checkLookup( final int flags )
            {
                boolean result = true;
                // A delete goes ahead only when search met the entry for this very rowid, bit
                // 0x10.
                if( ( flags & 0x10 ) == 0 )
                {
                    result = false;
                }
                return result;
            }
        };
    }

    /*
     * Insert an entry into the index.  If the target page is full, entries
     * are flowed towards a nearby page with free space, or a new page is
     * split in.
     */
    void insert( final UlSqlStmt stmt, ExpandedRow row, int rowid )
    {
        final InsDelCtl ctl = allocInsertCtl();

        // A failed lookup or a rejected duplicate leaves the index unchanged.
        if( ctl.init( stmt, rowid, row ) )
        {
            IndexPage tmp_ndx;

            tmp_ndx = ctl._idx_page;
            insertion:
            {
                // A page with last 255 holds 256 entries and has no free slot, so room is made
                // first.
                if( 255 <= tmp_ndx.last )
                {
                    /*
                     * The range of pages around _pos.page that may be split.
                     */
                    int page_base = ctl._pos.page - 3;
                    // The window is _pos.page - 3 to _pos.page + 3, pushed right when it would
                    // start below 0 and cut at root.last. Example: _pos.page 1 gives -2..4, then
                    // 0..6.
                    int pre_beg = page_base + 6;

                    if( page_base < 0 )
                    {
                        pre_beg -= page_base;
                        page_base = 0;
                    }

                    if( pre_beg > ctl._insDelRoot.last )
                    {
                        pre_beg = ctl._insDelRoot.last;
                    }

                    /*
                     * Search backwards (pre_status) and forwards (pre_dir)
                     * for a page that isn't full.
                     */
                    int pre_status = ctl._pos.page - 1;
                    int pre_dir = pre_status + 2;

                    // The page at _pos is already write-locked, so writeLockPage reuses it when a
                    // flow reaches it.
                    ctl._pre_locked = pre_dir - 1;
                    ctl._ins_page = null;

                    final IndexRoot ins_del_root = ctl._insDelRoot;
                    // Each pass looks one page further left and right; a non-full page on the left
                    // pulls entries leftward, one on the right takes them rightward.
                    while( true )
                    {
                        if( pre_status >= 0 )
                        {
                            if( !ins_del_root.pageFull( pre_status ) )
                            {
                                ctl.insertionFlowSpaceRight( pre_status );
                                break;
                            }

                            --pre_status;
                        }
                        else if( pre_dir >= 256 )
                        {
                            // With no page left on the left and the right search past the largest
                            // root size, the insert fails with -604.
                            stmt.setError( -604 );
                            break insertion;
                        }

                        if( pre_dir <= ins_del_root.last )
                        {
                            if( !ins_del_root.pageFull( pre_dir ) )
                            {
                                ctl.insertionFlowSpaceLeft( pre_dir );
                                break;
                            }

                            ++pre_dir;
                        }

                        /*
                         * Once both searches have left the range, split a new
                         * page into it.
                         */
                        if( pre_status < page_base && pre_dir > pre_beg )
                        {
                            // When both searches have left the window without finding room, a new
                            // page is split in after its last page.
                            if( ctl.insertionSplit( page_base, pre_beg ) )
                            {
                                break;
                            }
                            // After a failed split, page_base is set so low that the split test
                            // cannot pass again, and the searches keep widening.
                            page_base = -1024;
                        }
                    }

                    // The flow helpers may have moved _pos and replaced _idx_page, so the page to
                    // write is read again.
                    tmp_ndx = ctl._idx_page;
                }

                // pos is the new entry's slot: just after the searched entry, or at it when
                // _pos_is_after is set. Example: element 10 on a page with last 20 gives pos 11
                // and 10 entries to move.
                int pos = ctl._pos.element;
                int to_move = tmp_ndx.last - ctl._pos.element + 1;

                if( !ctl._pos_is_after )
                {
                    ++pos;
                    --to_move;
                }

                /*
                 * Shift the entries from pos onwards up by one.
                 */
                if( to_move != 0 )
                {
                    for( int i = to_move - 1; i >= 0; --i )
                    {
                        tmp_ndx.rowid[ pos + 1 + i ] = tmp_ndx.rowid[ pos + i ];
                    }
                }

                ++tmp_ndx.last;
                tmp_ndx.rowid[ pos ] = rowid;

                TableUse tmp_usage;

                /*
                 * Uses positioned at or after the new entry on this page move
                 * up by one.
                 */
                tmp_usage = _table._uses;

                while( tmp_usage != null )
                {
                    if( tmp_usage._index == UlIndex.this
                        && tmp_usage._posn.page == ctl._pos.page )
                    {
                        int use_element = tmp_usage._posn.element;
                        // Positions at or after the new slot move up one so they stay on the same
                        // rowid.
                        if( use_element >= pos )
                        {
                            ++use_element;

                            tmp_usage._posn.page = ctl._pos.page;
                            tmp_usage._posn.element = use_element;
                        }
                    }

                    tmp_usage = tmp_usage._next;
                }

                // A page that has just become full gets its bit set for later searches for room.
                if( tmp_ndx.last == 255 )
                {
                    ctl._insDelRoot.setFullness( tmp_ndx, ctl._pos.page );
                }
            }

            // Reached whether or not the entry was added, so the page and root are always
            // released.
            ctl.fini();
        }
    }

    /*
     * Delete an entry.
     */
    void delete( final UlSqlStmt stmt, int rowid, final ExpandedRow row )
    {
        final InsDelCtl ctl = allocDeleteCtl();
        if( ctl.init(stmt, rowid, row) ) {
            // The entry is removed before deciding whether to rebalance, so the fill test sees the
            // shorter page.
            ctl.deleteKeyFromPage();
            
            /*
             * Do we need to rebalance any pages?
             */
            final int rootElements = ctl._insDelRoot.last + 1;
            // A single-page index is never rebalanced.
            if( 1 < rootElements )
            {
                int target;
                /*
                 * Minimum fill of a page, depending on the number of pages.
                 */
                if( rootElements < 3 )
                {
                    // With two pages the target is 255 - 128 = 127; with three or more it is 170.
                    target = 255 - ( 256 / rootElements );
                }
                else
                {
                    target = 255 - 85;
                }
                
                IndexPage tmp_ndx;
                tmp_ndx = ctl._idx_page;
                if( tmp_ndx.last < target )
                {
                    int pgoff = 1;

                    // Starts with this page's free slots and grows with those of each page
                    // hasExcess examines.
                    ctl._free_space = 255 - tmp_ndx.last;

                    /*
                     * Examine pages further and further away; flow entries
                     * in from a neighbour with excess, or coalesce pages once
                     * enough free space has been seen.
                     */
                    while( true )
                    {
                        // Records whether either side still had a page to examine at this
                        // distance.
                        ctl._more = false;
                        // At each distance the right neighbour is tried before the left; the first
                        // above the target gives entries to this page.
                        if( ctl.hasExcess( pgoff, target ) )
                        {
                            ctl.flowEntriesFromRight( target );
                            ctl.writeUnlockPages();
                            break;
                        }
                        
                        if( ctl.hasExcess( -pgoff, target ) )
                        {
                            ctl.flowEntriesFromLeft( target );
                            ctl.writeUnlockPages();
                            break;
                        }

                        // Stops when no page remained at this distance or more pages have been
                        // counted than _locked holds, leaving the page below target.
                        if( !ctl._more || ctl._page_count > ctl._locked.length )
                        {
                            break;
                        }

                        // Once the examined pages total at least 256 free slots, the last page of
                        // the range is emptied into the others and freed.
                        if( ctl._free_space >= 256 )
                        {
                            ctl.coalescePages();
                            ctl.writeUnlockPages();
                            break;
                        }
                        
                        ++pgoff;
                    }
                }
            }

            // Like insert, releases the page at _pos and the root on every path.
            ctl.fini();
        }
    }

    public final void DbgDumpIndex( final UlSqlStmt stmt )
    {
    }
}
