/*
 * Stores fixed-size pages in one file after a 512-byte prologue, with page n at byte 512 + n ×
 * page size, and caches them in four-slot groups. psSysOpen or psSysCreate must run first:
 * setupParms normalises the settings, initFileControl allocates the cache and psSysReserve grows
 * the file. psSysLockPage loads a page into its group, and the psSysWritePage overloads change its
 * cached bytes and set per-quarter dirty bits in the slot's tag. Eviction or psSysCheckpoint
 * writes the dirty quarters back, and the checkpoint also rewrites the prologue. FilePage reads
 * and writes multi-byte values in the byte order of the shared _db.
 */
package welredex.ultralite.runtime;

import java.io.IOException;

public class PsFile
    extends PsBase implements PermMemFileLayout.FileHeader
{
    public static final int PS_ADDRESS_BITS  = 31;
    /**
     * Offsets in the store are bounded by 2^31 bytes, held as a long (2147483648) because that
     * value doesn't fit in an int.
     */
    public static final long PS_MAX_STORE_SIZE    = (1L << PS_ADDRESS_BITS);
    public static final int PS_MIN_PAGE_SIZE_BITS     = 11;                      // 2K minimum page size.
    public static final int PS_MAX_PAGE_SIZE_BITS     = 15;                      // 32K maximum page size.
    public static final int PS_MIN_PAGE_NBR_BITS   = 16;
    public static final int PS_MAX_PAGE_NBR_BITS   = 20;

    public static final int PS_SYS_LF_READ = 1;
    public static final int PS_SYS_LF_WRITE = 2;

    public static final boolean PS_TESTING = true;
    public static final int PS_CACHE_ASSOC = 4;

    /**
     * Set by psSignalCriticalError whenever page, copy or checkpoint work hits an I/O or reserve
     * failure; nothing here clears it, so once set it stays set for the life of the object.
     */
    private boolean _critical_error;

    public void psSignalCriticalError() { _critical_error = true; System.out.println("ERROR"); }
    public boolean psGetCriticalError() { return _critical_error; }
    public void PS_LOG(String s) { }
    /**
     * Result codes follow a sign convention: any non-negative value counts as OK and any negative
     * value as an error.
     */
    public final boolean PSR_IS_OK(int zzz) { if (zzz < 0) return false; else return true; }
    public final boolean PSR_IS_ERROR(int zzz) { if (zzz >= 0) return false; else return true; }
    public final boolean PS_SINGLE_PAGE_LOCK() { return true; }


    public static long _cache_hits = 0;

    public final static int PSR_OK              =   0;      // OK.
    public final static int PSR_OK_FOUND        =   1;      // OK (key was matched).
    public final static int PSR_OK_NOT_FOUND    =   2;      // OK (key was not matched).
    public final static int PSR_OK_CONTINUE     =   256;    // OK (continue).
    public final static int PSR_FAIL            =   0x8001; // Hard failure.

    /**
     * RW_UNIT_SIZE is both the prologue length and the base offset of page 0; every page address
     * is RW_UNIT_SIZE + page number × _page_size, e.g. page 3 with 4096-byte pages starts at 512 +
     * 12288 = 12800.
     */
    private final int RW_UNIT_SIZE = 512;
    /**
     * Only psSysOpen uses this, as the least length a file needs before its prologue can be read.
     */
    private final int PAGE0_OFFSET = 512;
    private final int MAX_FILENAME_LEN = 256;
    /**
     * Scratch copy of the 512-byte prologue: psSysOpen parses it, psSysCreate fills it, and
     * psSysCheckpoint rereads, patches and rewrites it. Its multi-byte fields follow _db's byte
     * order like any FilePage.
     */
    private FilePage _buffer = new FilePage(new byte[RW_UNIT_SIZE]);

    // Various option flags and values for options flags
    private final int OPT_OBFUSCATED   = 0x00000001; // The string data in the database is obfuscated
    private final int OPT_DELAY_REMOVE = 0x00000004; // Deletes are done lazily in the table

    /**
     * Each cached page is split into CACHE_PAGE_SEGS equal quarters with one dirty bit each, so a
     * write-back sends only the quarters that changed. A tag packs the page number in bits 0–22,
     * the valid flag in bit 23 and the four dirty bits in bits 28–31, with the first quarter in
     * bit 31 and the last in bit 28.
     */
    private final short CACHE_PAGE_SEGS = 4; // Break up pages into 1/Nth parts for determining which page has been dirtied.
    private final int CT_VALID_BIT = 0x00800000;
    private final int CT_DIRTY_BITS_MASK = 0xF0000000;
    private final short CT_DIRTY_BITS_SHIFT = 28;


    /**
     * The open backing store, a LocalFile on disk or a MemoryFile, chosen by psSysOpen or
     * psSysCreate from pInit._localfile and the file name.
     */
    private SeekableBuffer _file;
    /**
     * Byte length the store is counted as having; psSysReserve pads the file with zeros to grow it
     * and psSysCheckpoint records it at prologue offset 72.
     */
    private int        _file_extent;

    /**
     * Bytes per page, set by initFileControl: 2048 or 4096 after setupParms on create, or the size
     * read from prologue offset 44 on open.
     */
    int _page_size;
    /**
     * Log2 of a quarter page, e.g. 10 for 4096-byte pages with 1024-byte quarters, so a right
     * shift maps a byte offset to its quarter number.
     */
    private byte _page_seg_size_bits; // Number of bits for one fourth of a page.
    /**
     * Cache slots in runs of PS_CACHE_ASSOC: page n lives in group n % _cache_group_count, whose
     * slots start at group × 4, and slot 0 of a group is its most recently used entry.
     */
    private Ul_Cache_Entry _cache_entry[];
    /**
     * Number of four-slot groups, i.e. the slot count divided by PS_CACHE_ASSOC; it is the modulus
     * that picks a page's group.
     */
    private int _cache_group_count;  // Number of groups in cache.
    /**
     * Shared with FilePage: its _big_endian flag sets the byte order of every multi-byte read and
     * write on any page or on the prologue buffer.
     */
    UlDatabase _db;

    private final short KNOWN_STRING_SIZE = 16;
    /**
     * Created by setupParms when a key is supplied; when present, the 16-byte validator at
     * prologue offset 96 is written and checked in encrypted form.
     */
    protected PsEncrypt _cipher = null;

    /**
     * Rises on each successful psSysLockPage and falls on each psSysUnlockPage. _TopPage advances
     * by one whenever the page being locked or copied into equals it, so in-order access to 0, 1,
     * 2 leaves it at 3, while then locking page 5 leaves it unchanged.
     */
    private int _LockCount;
    private int _TopPage;

    /**
     * Extracts the page number from a tag (low 23 bits), dropping the valid flag and dirty bits,
     * so tags can address pages 0 to 8388607.
     */
    private final int CT_PAGE_NBR( int zzz ) { return zzz & 0x7FFFFF; }


    public PsFile() {
        _LockCount = 0;
        _TopPage = 0;
    }



// For DEBUGGING purposes only.
    public void psSysTest() {
        // TEST_PAGE_CNT is 512 × 4 / 4 = 512 pages. The 2048-byte pattern goes into page x at
        // offset (x × 13) % 2048, so offset + 2048 always stays within a 4096-byte page.
        final int TEST_PAGE_SIZE = 1024;
        final int TEST_PAGE_LEN  = 2*TEST_PAGE_SIZE;
        final int TEST_PAGE_CNT  = (RW_UNIT_SIZE * 4) / CACHE_PAGE_SEGS;

        // Each case gives a starting tag, a byte offset within the page (_locked), a length and
        // the dirty bits expected with 1024-byte quarters. Case 0 covers bytes 1054..2107,
        // quarters 1 and 2, giving 0x6. Case 5 covers 1023..1024, straddling quarters 0 and 1,
        // giving 0xC. Cases 1–4 stay within quarter 0, giving 0x8.
        final class TestCase {
            int   _tag;
            int   _locked;
            short _size;
            byte  _expected_dirty_bits;
            public  TestCase(int tag, int locked, short size, byte bits)
            {
                _tag = tag;
                _locked = locked;
                _size = size;
                _expected_dirty_bits = bits;
            }

        }

        // Test cases for the dirty segment mask
        TestCase testCase[] = {
            new TestCase(CT_VALID_BIT, 30+TEST_PAGE_SIZE, (short)(TEST_PAGE_SIZE+30), (byte)(0x6)), // test case 0
            new TestCase(CT_VALID_BIT, 0,                 (short)2,                   (byte)(0x8)), // test case 1
            new TestCase(CT_VALID_BIT, TEST_PAGE_SIZE/2+15, (short)10,                (byte)(0x8)), // test case 2
            new TestCase(CT_VALID_BIT, TEST_PAGE_SIZE-1,  (short)1,                   (byte)(0x8)), // test case 3
            new TestCase(CT_VALID_BIT, 0,                 (short)TEST_PAGE_SIZE, (byte)(0x8)), // test case 4
            new TestCase(CT_VALID_BIT, TEST_PAGE_SIZE-1,    (short)2,                   (byte)(0xC)), // test case 5
            new TestCase(0,0,(short)0,(byte)0) // test case 6
        };

        // Receives the checkpoint words psSysOpen reads back and supplies those psSysCheckpoint
        // writes.
        Ul_Ps_Essential psEssential = new Ul_Ps_Essential(0,0,0,0);

        // Fill a page used for file testing.
        FilePage testPage = new FilePage(new byte[TEST_PAGE_LEN]);
        int x;

        // Fills all but the last byte with the letters A–Z repeating, then sets the last byte to
        // 0.
        for (x = 0; x < TEST_PAGE_LEN-1; x++) {
            testPage._page[x] = (byte)(('A') + (x % 26));
        }
        testPage._page[x] = 0;

        // key[0] serves as the user byte: psSysOpen copies prologue offset 68 into it and
        // psSysCheckpoint writes it back there.
        byte[] key = new byte[1];
        key[0] = 0;


        // Test of PsOpen and PsCreate
        PsFile psFile = new PsFile();
        // With page size 0, setupParms chooses 4096. A 128000-byte cache then gives 31 slots,
        // rounded down to 28, i.e. 7 groups.
        PsInit psInit = new PsInit();
        psInit._filename = "ulstor2.udb";
        psInit._cachesize = 128000;
        psInit._reservesize = 0;
        psInit._pagesize = 0;
        psInit._localfile = true;
        DataBase db = new DataBase();
        db._obfuscates = true;
        db._big_endian = true;
        psInit._db = db;
        boolean b2;

        // Test of initFileControl
        b2 = psFile.initFileControl(RW_UNIT_SIZE, 4096, 64*1024);
        psFile._cache_entry = null;

        b2 = psFile.initFileControl(RW_UNIT_SIZE, 4096, 64*1024);
        psFile._cache_entry = null;

        b2 = psFile.initFileControl(RW_UNIT_SIZE, 4096, 64*1024);
        psFile._cache_entry = null;

        // Opens the store if it exists and passes every check, otherwise creates it, then closes
        // it either way.
        b2 = psFile.psSysOpen(psInit, key, psEssential, null);
        if (b2!=true) {
            b2 = psFile.psSysCreate(psInit);
        }
        psFile.psSysClose();

        // On a freshly created file this open fails because offset 72 still holds 0. The file is
        // then recreated and checkpointed with user byte 1 and the sample block and page words,
        // which the reopen below must read back.
        b2 = psFile.psSysOpen(psInit, key, psEssential, null);
        if (b2!=true) {
            b2 = psFile.psSysCreate(psInit);

            key[0] = 1;
            psEssential._blk_info[0] = 521;
            psEssential._blk_info[1] = 0;
            psEssential._page_info[0] = 125;
            b2 = psFile.psSysCheckpoint(key[0], psEssential);
        }
        // Closing and reopening a local file makes the checks below see values parsed from disk
        // rather than values left in memory.
        if (psInit._localfile) {
            psFile.psSysClose();
            psFile.psSysOpen(psInit, key, psEssential, null);
        }

        boolean b3;

        // Check the result of the create and all of the various checkpoint information set above.
        b3 = (key[0] != 1); if (b3) {;}
        b3 = (psEssential._page_info[0]  != 125); if (b3) {;}
        b3 = (psEssential._blk_info[0] != 521); if (b3) {;}

        // Test of psSysPageSize
        byte[] pageSize10 = new byte[1];
        // For 4096-byte pages psSysGetPageSize returns 4096 and sets the shift to 12.
        int i = psFile.psSysGetPageSize(pageSize10);
        b3 = (i != 4096); if (b3) {;}

        b3 = ((1L << pageSize10[0])!=4096); if (b3) {;}

        // Test of the dirty segment mask
        Ul_Cache_Entry cacheEntry = new Ul_Cache_Entry();
        cacheEntry._page = new FilePage(new byte[4096]);

        // Applies the same quarter-mask formula as psSysWritePage to each case. For case 6, length
        // 0 gives last = -1. Java uses only the low five bits of a shift count, so 0x08 >> -1 is
        // 0x08 >> 31 = 0 and the second term is -1. Then 15 ^ -1 = -16, whose low four bits are
        // zero, so no dirty bits are set.
        for (x = 0; x<testCase.length; x++) {
            cacheEntry._tag = testCase[x]._tag;
            short ofs = (short)testCase[x]._locked;
            short len = testCase[x]._size;

            short last = (short)((ofs+len-1));

            int seg_mask = (0x10 >> (short)(ofs >> psFile._page_seg_size_bits)) - 1 ^
                           (0x08 >> (short)(last >> psFile._page_seg_size_bits)) - 1;

            cacheEntry._tag |= seg_mask << CT_DIRTY_BITS_SHIFT;

            b3 = (testCase[x]._expected_dirty_bits != (cacheEntry._tag &
                                                       CT_DIRTY_BITS_MASK)>>>CT_DIRTY_BITS_SHIFT); if (b3) {;}

        }

        // Test of PsSysCopyPage and PsSysCheckpoint
        for (x = 0; x < TEST_PAGE_CNT; x++)
        {
            // Only 28 slots exist, so most of these locks evict a page whose quarters were dirtied
            // earlier, exercising the write-back path. Each locked page then receives the pattern
            // and has the touched quarters marked dirty.
            FilePage pageOfData = (FilePage)psFile.psSysLockPage(x, 0x2);
            b3 = (pageOfData == null); if (b3) {;}
            psFile.psSysWritePage(x, (x * 13) % (4*RW_UNIT_SIZE), testPage);
            psFile.psSysUnlockPage(x);
        }

        b2 = psFile.psSysCheckpoint(key[0], psEssential);
        b3 = (!b2); if (b3) {;}

        // Rereads every page and compares the pattern at the offset it was written to, so pages
        // evicted earlier must come back intact from the file.
        for (x = 0; x < TEST_PAGE_CNT; x++)
        {
            FilePage pageOfData = (FilePage)psFile.psSysLockPage(x, 0x1);
            b3 = (pageOfData == null); if (b3) {;}
            for (int y = 0; y < testPage._page.length; y++) {
                b3 = (testPage._page[y] != pageOfData._page[((x * 13) % (4*RW_UNIT_SIZE)) +y]);
                if (b3) {;}
            }
            psFile.psSysUnlockPage(x);
        }



        // copy page 1
        b2 = psFile.psSysCopyPage(x, 1);
        b2 = true;

        // x is 512 here, one past the last written page, so the copy creates page 512, which must
        // show page 1's pattern at offset 13.
        FilePage pageOfData = (FilePage)psFile.psSysLockPage(x, 0x1);
        b3 = (pageOfData == null); if (b3) {;}
        for (int y = 0; y < testPage._page.length; y++) {
            b3 = (testPage._page[y] != pageOfData._page[((1 * 13) % (4*RW_UNIT_SIZE)) + y]);
            if (b3) {;}
        }
        psFile.psSysUnlockPage(x);

        // copy page 2
        b2 = psFile.psSysCopyPage(x, 2);
        b2 = true;

        // Page 512 now holds page 2's content, so the pattern is expected at offset 26.
        pageOfData = (FilePage)psFile.psSysLockPage(x, 0x1);
        b3 = (pageOfData == null); if (b3) {;}
        for (int y = 0; y < testPage._page.length; y++) {
            b3 = (testPage._page[y] != pageOfData._page[((2 * 13) % (4*RW_UNIT_SIZE)) + y]);
            if (b3) {;}
        }
        psFile.psSysUnlockPage(x);

        // copy a page into a new one.
        b2 = psFile.psSysCopyPage(x+1, TEST_PAGE_CNT);
        b2 = true;

        // Copies page 512 into the new page 513, so page 2's offset-26 pattern must survive a
        // second copy.
        pageOfData = (FilePage)psFile.psSysLockPage(x+1, 0x1);
        b3 = (pageOfData == null); if (b3) {;}
        for (int y = 0; y < testPage._page.length; y++) {
            b3 = (testPage._page[y] != pageOfData._page[((2 * 13) % (4*RW_UNIT_SIZE)) + y]);
            if (b3) {;}
        }
        psFile.psSysUnlockPage(x+1);

        // copy the same source page again.
        b2 = psFile.psSysCopyPage(x+1, x);
        b2 = true;

        // Copying 513 back onto 512 rewrites page 512 with identical content.
        pageOfData = (FilePage)psFile.psSysLockPage(x+1, 0x1);
        b3 = (pageOfData == null); if (b3) {;}
        for (int y = 0; y < testPage._page.length; y++) {
            b3 = (testPage._page[y] != pageOfData._page[((2 * 13) % (4*RW_UNIT_SIZE)) + y]);
            if (b3) {;}
        }
        psFile.psSysUnlockPage(x+1);

        // copying an already copied page (in cache)
        b2 = psFile.psSysCopyPage(x+2, 2);
        b2 = true;

        // Page 514 receives page 2 again, with page 2 possibly served from its cache slot rather
        // than the file.
        pageOfData = (FilePage)psFile.psSysLockPage(x+2, 0x1);
        b3 = (pageOfData == null); if (b3) {;}
        for (int y = 0; y < testPage._page.length; y++) {
            b3 = (testPage._page[y] != pageOfData._page[((2 * 13) % (4*RW_UNIT_SIZE)) + y]);
            if (b3) {;}
        }
        psFile.psSysUnlockPage(x+2);

        // copying an already copied page to the same place
        b2 = psFile.psSysCopyPage(x+2, 2);
        b2 = true;

        pageOfData = (FilePage)psFile.psSysLockPage(x+2, 0x1);
        b3 = (pageOfData == null); if (b3) {;}
        for (int y = 0; y < testPage._page.length; y++) {
            b3 = (testPage._page[y] != pageOfData._page[((2 * 13) % (4*RW_UNIT_SIZE)) + y]);
            if (b3) {;}
        }
        psFile.psSysUnlockPage(x+2);

        // copying a copied page over the first page
        b2 = psFile.psSysCopyPage(1, x+1);
        b2 = true;
        // Page 1 is overwritten with page 513, so page 1 now carries the offset-26 pattern, and
        // the self-copy after it must leave that unchanged.
        pageOfData = (FilePage)psFile.psSysLockPage(1, 0x1);
        b3 = (pageOfData == null); if (b3) {;}
        for (int y = 0; y < testPage._page.length; y++) {
            b3 = (testPage._page[y] != pageOfData._page[((2 * 13) % (4*RW_UNIT_SIZE)) + y]);
            if (b3) {;}
        }
        psFile.psSysUnlockPage(1);

        // copying page 1 to itself
        b2 = psFile.psSysCopyPage(1, 1);
        b2 = true;
        pageOfData = (FilePage)psFile.psSysLockPage(1, 0x1);
        b3 = (pageOfData == null); if (b3) {;}
        for (int y = 0; y < testPage._page.length; y++) {
            b3 = (testPage._page[y] != pageOfData._page[((2 * 13) % (4*RW_UNIT_SIZE)) + y]);
            if (b3) {;}
        }
        psFile.psSysUnlockPage(1);

        // Pushes to the file every page the copies marked wholly dirty.
        b2 = psFile.psSysCheckpoint(key[0], psEssential);
        b3 = (!b2); if (b3) {;}


        psFile.psSysClose();

        // A fresh object recreates the store, zero-filling its first 8704 bytes and writing a new
        // prologue. Offset 72 is 0 again, so a later open fails until a checkpoint.
        psFile = new PsFile();
        psInit._filename = "ulstor2.udb";
        psInit._cachesize = 128000;
        psInit._reservesize = 0;
        psInit._pagesize = 0;
        psInit._localfile = true;
        db = new DataBase();
        db._obfuscates = true;
        db._big_endian = true;
        psInit._db = db;

        psFile.psSysCreate(psInit);
        psFile.psSysClose();

        b3 = (psGetCriticalError());
        if (b3) {;}

        return;
    }



    /**
     * Opens an existing store and checks its prologue, returning false on any mismatch or I/O
     * error. On success the cache is allocated, the file is grown to pInit._reservesize, and
     * aoFlags[0] and psEssential are filled. _db's byte order and option flags are replaced by
     * those stored in the file. On failure those flags are restored and the file is closed; the
     * do/while(false) lets each check break to that shared cleanup.
     */
    public boolean psSysOpen(PsInit pInit, byte[] aoFlags, Ul_Ps_Essential psEssential, UlSqlStmt pStmt)
    {
        int nError = 1; // Assume error before success
        int permfile_prologue_len;
        int permfile_options_mask;
        int i;
        byte permfile_signature[] = new byte[KNOWN_STRING_SIZE];
        int permfile_table_pagesize;

        // The fixed 16-byte validator. psSysCheckpoint stores it as-is without a key, or encrypted
        // with the key, and it is compared below with prologue bytes 96–111.
        final byte _permfile_encryption_validator_odd[] = {
                        0x00,0x11,0x22,0x33,0x44,0x55,0x66,0x77,
                        (byte)0x88,(byte)0x99,(byte)0xAA,(byte)0xBB,
                        (byte)0xCC,(byte)0xDD,(byte)0xEE,(byte)0xFF
                        };

        // Saved so a failed open can restore the caller's settings, because parsing overwrites
        // them with values from the prologue.
        boolean local_big_endian = pInit._db._big_endian;
        boolean local_obfuscated = pInit._db._obfuscates;
        boolean local_delayed_remove = pInit._db._delay_remove;

        _file = null;

        try
        {
            do
            {
                if (!setupParms(pInit))
                {
                    return false;
                }

                // Open and parse existing file
                if (pInit._localfile)
                {
                    _file = new LocalFile(pInit._filename, "rw");
                } else if (pInit._filename != null) {
                    _file = new MemoryFile(pInit._filename);
                } else {
                    _file = new MemoryFile();
                }

                // If the first part of the file isn't big enough to hold the prologue, die.
                int file_extent = (int)_file.length();
                if (file_extent < PAGE0_OFFSET )
                {
                    break;
                }

                // Read first 512 bytes - prologue.
                _file.seek(0);
                _file.read(_buffer._page);

                // The byte-order flag must be read before any readShort or readInt. FilePage takes
                // its byte order from _db, which is this same pInit._db object, so reading offset
                // 30 first would use the caller's order instead of the file's.
                pInit._db._big_endian = _buffer.readByte(34) != 0x00;

                // Bytes 0–29 must equal PermMemFileLayout.FileHeader.TEXTHEADER; on the first
                // mismatch i stays below 30 and the open fails.
                for (i = 0; i < 30; i++) {
                    if ((char)_buffer._page[i] != PermMemFileLayout.FileHeader.TEXTHEADER[i])
                        break;
                }
                if (i < 30)
                {
                    break;
                }

                // See if file looks like ULPS.
                if (_buffer.readShort(30) != 4)
                {
                    break;
                }
                if (_buffer.readShort(32) != 0)
                {
                    break;
                }
                // After the shorts at 30 and 32 have matched 4 and 0, the words at 36 and 40 must
                // match the two signatures of the database passed in.
                if (_buffer.readInt(36) != pInit._db._signature1) {
                    break;
                }
                if (_buffer.readInt(40) != pInit._db._signature2) {
                    break;
                }
                // Read unsigned, so a stored 0x8000 comes back as 32768 rather than -32768.
                permfile_table_pagesize = _buffer.readUnsignedShortAsInt(44);

                // Offset 68 is the user byte written by psSysCheckpoint, returned through
                // aoFlags[0].
                aoFlags[0] = _buffer.readByte(68);

                // Offset 72 holds the _file_extent that psSysCheckpoint last wrote, and it becomes
                // this object's starting extent via initFileControl. psSysCreate leaves 0 there,
                // so a store that was never checkpointed fails the 512 minimum below.
                permfile_prologue_len = _buffer.readInt(72);

                // Various sanity checks.
                // - Prologue length must be a multiple of 512 and at least 512.
                // - Filesize must be at least as large as prologue.
                if ((0 != (permfile_prologue_len % RW_UNIT_SIZE)) || (permfile_prologue_len < RW_UNIT_SIZE))
                {
                    break;
                }
                if (file_extent < permfile_prologue_len)
                {
                    break;
                }

                // "obfuscated" is the first bit and "delayed removal" is the third
                permfile_options_mask = _buffer.readInt(48);
                pInit._db._obfuscates = (OPT_OBFUSCATED & permfile_options_mask) !=0;
                pInit._db._delay_remove = (OPT_DELAY_REMOVE & permfile_options_mask) != 0;

                // The page size comes from the file, while the cache size was normalised in
                // setupParms against pInit._pagesize; the slot count is the cache size divided by
                // the file's page size.
                if (!initFileControl(permfile_prologue_len, permfile_table_pagesize, pInit._cachesize))
                {
                    break;
                }

                // if the file has some min required reserved area, extend it
                if (!psSysReserve(pInit._reservesize))
                {
                    _cache_entry = null;
                    break;
                }

                // Prologue words 76–88 are the block and page values psSysCheckpoint stored; they
                // are copied out, not interpreted.
                psEssential._blk_info[0] = _buffer.readInt(76);
                psEssential._blk_info[1] = _buffer.readInt(80);
                psEssential._page_info[0] = _buffer.readInt(84);
                psEssential._page_info[1] = _buffer.readInt(88);

                for (i = 0; i < KNOWN_STRING_SIZE; i++)
                {
                    permfile_signature[i] = _buffer.readByte(96 + i);
                }

                // With a key, a plain validator fails the open, and an encrypted one must equal
                // the validator encrypted with this key or the statement gets error -840. Without
                // a key, anything other than the plain validator fails with -840.
                if (_cipher != null)
                {
                    // A plain validator means the file is not encrypted.
                    boolean bMatches = true;
                    if(permfile_signature.length == _permfile_encryption_validator_odd.length)
                    {
                        for(int ii = 0; ii < permfile_signature.length; ++ii)
                        {
                            if(permfile_signature[ii] != _permfile_encryption_validator_odd[ii])
                            {
                                bMatches = false;
                                break;
                            }
                        }
                    }else
                    {
                        bMatches  = false;
                    }
                    if(bMatches)
                    {
                        break;
                    }

                    // psSysCheckpoint runs the same encrypt call on the same 16 bytes before
                    // storing them, so a store checkpointed with this key matches here.
                    _cipher.encrypt(_permfile_encryption_validator_odd,0);
                    bMatches = true;
                    if(permfile_signature.length == _permfile_encryption_validator_odd.length)
                    {
                        for(int ii = 0; ii < permfile_signature.length; ++ii)
                        {
                            if(permfile_signature[ii] != _permfile_encryption_validator_odd[ii])
                            {
                                bMatches = false;
                                break;
                            }
                        }
                    }else
                    {
                        bMatches = false;
                    }
                    if(!bMatches)
                    {   // wrong key
                        pStmt.setError(-840);
                        break;
                    }
                } else
                {
                    boolean bMatches = true;
                    if(permfile_signature.length == _permfile_encryption_validator_odd.length)
                    {
                        for(int ii = 0; ii < permfile_signature.length; ++ii)
                        {
                            if(permfile_signature[ii] != _permfile_encryption_validator_odd[ii])
                            {
                                bMatches = false;
                                break;
                            }
                        }
                    }else
                    {
                        bMatches  = false;
                    }
                    if(!bMatches)
                    {
                        pStmt.setError(-840);
                        break;
                    }
                }
                // Reached only after every check passes. Any break above, or an IOException caught
                // below, leaves nError at 1 and the open fails.
                nError = 0;
            } while (false);
        } catch (IOException e) {
        }
        // Restore the database flags and close the file on failure.
        if (nError != 0 && null != _file) {
            // Only a failure after the file was opened gets here; a setupParms failure returns
            // earlier, before any flags change.
            pInit._db._big_endian = local_big_endian;
            pInit._db._obfuscates = local_obfuscated;
            pInit._db._delay_remove = local_delayed_remove;
            try {
                _file.close();
            } catch (IOException e) {
            }
        }

        if (nError != 0) {
            return false;
        }
        return true;
    }

    /**
     * Creates a store: setupParms picks the page and cache sizes, the extent starts at 0 so
     * psSysReserve zero-fills from the first byte, and a new prologue is built in _buffer and
     * written at offset 0. On failure the cache is dropped and the file closed.
     */
    public boolean psSysCreate(PsInit pInit)
    {
        int nError = 1; // Assume error before success
        int i;

        try
        {
            do
            {
                if (!setupParms(pInit))
                {
                   break;
                }

                // Open the file
                if (pInit._localfile)
                {
                    _file = new LocalFile(pInit._filename, "rw");
                } else if (pInit._filename != null) {
                    _file = new MemoryFile(pInit._filename);
                } else {
                    _file = new MemoryFile();
                }

                // An extent of 0 makes psSysReserve write zeros over the whole reserved range,
                // prologue included, before the prologue is filled in.
                int fd = 0;
                _file.seek(0);

                if (!initFileControl(fd, pInit._pagesize, pInit._cachesize))
                {
                    break;
                }

                // Try to reserve space for new file
                if (pInit._reservesize < RW_UNIT_SIZE)
                {
                    // Default to the prologue plus two pages.
                    pInit._reservesize = RW_UNIT_SIZE + (2 * pInit._pagesize);
                }

                // After setupParms' rounding, a reserve below 512 can only be 0, so a caller
                // asking for nothing gets the default: 512 + 2 × 4096 = 8704 bytes for 4096-byte
                // pages.
                if (!psSysReserve(pInit._reservesize))
                {
                    break;
                }
                // Construct Prologue for new file.
                for (i = 0; i < 30; i++)
                    _buffer.write(i, (byte)PermMemFileLayout.FileHeader.TEXTHEADER[i]);

                // Mirrors what psSysOpen checks: shorts 4 and 0 at 30 and 32, the byte-order flag
                // at 34, signatures at 36 and 40, page size at 44 and options at 48, all in _db's
                // byte order. The 0 at 72 is the recorded extent, which psSysOpen rejects until
                // psSysCheckpoint replaces it.
                _buffer.write(30, (short)4);
                _buffer.write(32, (short)0);
                _buffer.write(34, pInit._db._big_endian ? (byte) 0x01: (byte)0x00);
                _buffer.write(36, pInit._db._signature1);
                _buffer.write(40, pInit._db._signature2);
                _buffer.write(44, (short)pInit._pagesize);
                _buffer.write(68, (byte)0x0);
                _buffer.write(72, (int)0x0);
                _buffer.write(84, (int)0x0);
                _buffer.write(76, (int)0x0);

                int options_mask = 0;
                if (pInit._db._obfuscates)
                    options_mask |= OPT_OBFUSCATED;
                if (pInit._db._delay_remove)
                    options_mask |= OPT_DELAY_REMOVE;

                _buffer.write(48, options_mask);

                _file.seek(0);
                _file.write(_buffer._page);

                nError = 0;
            } while (false);
        } catch (IOException e) {
        }

        // Cleanup since the file can't be used.
        if (nError != 0 && null != _file) {
            _cache_entry = null;
            try {
                _file.close();
            } catch (IOException e) {
            }
        }

        if (nError != 0) {
            return false;
        }
        return true;
    }

    /**
     * Closes the file and drops the cache without writing dirty quarters, so changes not yet saved
     * by psSysCheckpoint are lost. Returns false only if close throws.
     */
    public boolean psSysClose()
    {
        boolean ok = true;
        try {
                _file.close();
            } catch (IOException e) {
                ok = false;
        }
        _cache_entry = null;
        return ok;
    }

    /**
     * Writes every dirty quarter of every valid cached page and flushes. It then rereads the
     * prologue, patches the user byte, extent, checkpoint words and validator, and writes and
     * flushes it again. Pages reach the file before the prologue that records the extent covering
     * them. Any I/O error sets the critical-error flag and returns false.
     */
    public boolean psSysCheckpoint( byte userBits, Ul_Ps_Essential psEssential )
    {
        boolean ok = false;

        byte permfile_encryption_validator_odd[] = new byte [] {
                        0x00,0x11,0x22,0x33,0x44,0x55,0x66,0x77,
                        (byte)0x88,(byte)0x99,(byte)0xAA,(byte)0xBB,
                        (byte)0xCC,(byte)0xDD,(byte)0xEE,(byte)0xFF
                        };


        try
        {
            // Make sure all dirty pages have been written out.
            for (short i = 0; i < _cache_entry.length; i++)
            {
                short dirty_mask;

                Ul_Cache_Entry cent = _cache_entry[i];
                if ((cent._tag & CT_VALID_BIT)==0) continue;

                dirty_mask = (short)((cent._tag & CT_DIRTY_BITS_MASK) >> CT_DIRTY_BITS_SHIFT);

                // Example with 4096-byte pages and dirty bits 0x6: bit 0x8 is clear, so the offset
                // moves to 1024. Bits 0x4 and 0x2 form one run of two quarters, written as 2048
                // bytes at file offset 512 + page × 4096 + 1024. Bit 0x1 is clear and the walk
                // ends.
                if (dirty_mask != 0)
                {
                    short current_unit_mask = 1 << (CACHE_PAGE_SEGS - 1);
                    short page_seg_size = (short)(_page_size / CACHE_PAGE_SEGS);

                    int dirty_start = RW_UNIT_SIZE + CT_PAGE_NBR(cent._tag) * _page_size;
                    int dirty_ofs = 0;
                    FilePage pg_pg = cent._page;
                    while (current_unit_mask != 0)
                    {
                        // If current dirty bit is set,
                        // find how many dirty bits are set following w/out any leading holes
                        // Then, write out the block.
                        if ((dirty_mask & current_unit_mask) != 0)
                        {
                            short wlen = 0;
                            short bitcount = 0;

                            // Loop to determine how many consecutive bits are dirty
                            while ((dirty_mask & current_unit_mask) != 0)
                            {
                                bitcount++;
                                current_unit_mask >>= 1;
                            }
                            wlen = (short)(bitcount * page_seg_size);

                            // seek to proper location and write dirty region
                            _file.seek(dirty_start + dirty_ofs);

                            _file.write(pg_pg._page, dirty_ofs, wlen);

                            dirty_ofs += wlen;
                        }
                        else
                        {
                            // Step over dirty bits not set to find next dirty bit
                            current_unit_mask >>= 1;
                            dirty_ofs += page_seg_size;
                        }
                    }

                    // Clearing the dirty bits keeps the page cached and valid, so it isn't
                    // rewritten again unless it changes.
                    cent._tag &= ~CT_DIRTY_BITS_MASK;
                }
            }

            // The prologue is reread from disk after the flush, so every field not patched below
            // keeps the value the file holds.
            _file.flush();
            _file.seek(0);
            _file.read(_buffer._page);

            // Fields written here are exactly what psSysOpen reads back: user byte at 68, extent
            // at 72, block words at 76 and 80, page words at 84 and 88.
            _buffer.write(68, userBits);

            _buffer.write(72,_file_extent);
            _buffer.write(76,psEssential._blk_info[0]);
            _buffer.write(80,psEssential._blk_info[1]);
            _buffer.write(84,psEssential._page_info[0]);
            _buffer.write(88,psEssential._page_info[1]);

            // The validator array is created fresh on each call, so each checkpoint encrypts the
            // plain bytes exactly once.
            if (_cipher != null)
            {
                _cipher.encrypt(permfile_encryption_validator_odd, 0);
            }

            for(int ii=0;ii<16; ++ii) {
                _buffer.write(96 + ii, permfile_encryption_validator_odd[ii]);
            }

            _file.seek(0);
            _file.write(_buffer._page);

            _file.flush();
            ok = true;
        } catch (IOException e) {
            psSignalCriticalError();
        }
        return ok;
    }

    /**
     * Returns _page_size and stores its log2 in pageSizeBits[0], counting halvings of _page_size
     * >> 11 on top of PS_MIN_PAGE_SIZE_BITS. For 4096, 4096 >> 11 = 2, one halving reaches 1,
     * giving 12. For 2048 or anything smaller the result is 11.
     */
    public int psSysGetPageSize( byte[] pageSizeBits)
    {
        int page_size0 = _page_size >> PS_MIN_PAGE_SIZE_BITS;
        String msg = new StringBuffer("page_size = ").append(page_size0).append(" ").toString();
        PS_LOG(msg);
        byte shift_bits = PS_MIN_PAGE_SIZE_BITS;

        while(page_size0 > 1) {
            shift_bits++;
            page_size0 >>= 1;
        }

        pageSizeBits[0] = shift_bits;
        return _page_size;
    }

    // Page-level access routines.
    public StoredPage psSysLockPage( int pg_nbr, int flags )
    {
        // Returns the cached page, loading it if needed, and makes its slot the most recent in its
        // group. On a miss, the slot's previous page has its dirty quarters written, the file is
        // grown to cover the requested page, and the page is read with no dirty bits. Returns null
        // if growing the file or any I/O fails, which also sets the critical-error flag.
        StoredPage pg_pg = null;

        if (pg_nbr == _TopPage)
        {
            ++_TopPage;
        }

        // MRU lookup: the returned slot is the page's own slot or, on a miss, the group's old slot
        // 3 moved to the front, which is the one reused below.
        Ul_Cache_Entry pc = getCacheEntryForPage(pg_nbr, true);
        try
        {
            if (((pc._tag & CT_VALID_BIT) !=0) && (CT_PAGE_NBR(pc._tag) == pg_nbr))
            {
                // The page is already cached.
                ++_LockCount;
                pg_pg = pc._page;
            }
            else
            {
                boolean flushed = false;
                // If old page is dirty, write out the segments marked as dirty.
                try {
                    if ((pc._tag & CT_VALID_BIT)==0)
                    {
                        flushed = true;
                    }
                    else
                    {
                        short dirty_mask = (short)((pc._tag & CT_DIRTY_BITS_MASK) >> CT_DIRTY_BITS_SHIFT);

                        if (dirty_mask != 0)
                        {
                            short current_unit_mask = 1 << (CACHE_PAGE_SEGS - 1);
                            short page_seg_size = (short)(_page_size / CACHE_PAGE_SEGS);

                            int dirty_start = RW_UNIT_SIZE + CT_PAGE_NBR(pc._tag) * _page_size;
                            int dirty_ofs = 0;
                            FilePage pg_page = pc._page;
                            while (current_unit_mask != 0)
                            {
                                if ((dirty_mask & current_unit_mask) != 0)
                                {
                                    short wlen = 0;
                                    short bitcount = 0;

                                    // Loop to determine how many consecutive bits are dirty
                                    while ((dirty_mask & current_unit_mask) != 0)
                                    {
                                        bitcount++;
                                        current_unit_mask >>= 1;
                                    }
                                    wlen = (short)(bitcount * page_seg_size);

                                    // seek to proper location and write dirty region
                                    _file.seek(dirty_start + dirty_ofs);
                                    _file.write(pg_page._page, dirty_ofs, wlen);

                                    dirty_ofs += wlen;
                                }
                                else
                                {
                                    // Step over dirty bits not set to find next dirty bit
                                    current_unit_mask >>= 1;
                                    dirty_ofs += page_seg_size;
                                }
                            }

                            pc._tag &= ~CT_DIRTY_BITS_MASK;
                        }
                        flushed = true;
                    }
                } catch (IOException ex) {
                    psSignalCriticalError();
                }

                // flushed stays false only if writing back the old page threw; null is then
                // returned and the slot keeps its old tag and buffer.
                if (flushed)
                {
                    // Extend file if requested page resides beyond end of file
                    int new_ext = RW_UNIT_SIZE + pg_nbr * _page_size + _page_size;
                    if (!psSysReserve(new_ext))
                    {
                        psSignalCriticalError();
                    }
                    else
                    {
                        // Read in page to cache.
                        _file.seek(RW_UNIT_SIZE + pg_nbr * _page_size);
                        // The reserve above guarantees the page's byte range exists, zero-filled
                        // if it is new, so the read fills the whole slot buffer.
                        _file.read(pc._page._page);

                        // The tag is rebuilt from just the page number and the valid bit, so the
                        // loaded page starts with no dirty quarters.
                        pc._tag = 0;
                        pc._tag = pg_nbr | CT_VALID_BIT;
                        ++_LockCount;
                        pg_pg = pc._page;
                    }
                }
            }
        }
        catch (IOException ex)
        {
            psSignalCriticalError();
        }

        return (pg_pg);
    }

    /**
     * Decrements the lock count and returns true. The page stays in its slot with its dirty bits,
     * and this lookup passes MRU false, so the group order is unchanged.
     */
    public boolean psSysUnlockPage( int pg_nbr)
    {
        boolean cleared;
        --_LockCount;

        {
            Ul_Cache_Entry cEntry = getCacheEntryForPage( pg_nbr, false);
            boolean pageCacheEntryMatches =
                ((cEntry._tag & 0x7FFFFF) !=pg_nbr) ? false : true;
        }

        cleared = true;
        return cleared;
    }

    // Copies bytes src..src_last (inclusive) of pg_src to offset dest of the page.
    public void psSysWritePage( int pg_nbr, int dest,  StoredPage pg_src, int src, int src_last)
    {
        // Every write overload needs pg_nbr locked and still cached. The lookup passes MRU false
        // and, if slots 0–2 miss, gets slot 3 whether or not it holds pg_nbr, so the bytes go into
        // whatever page that slot holds.
        int len = src_last - src + 1;
        Ul_Cache_Entry pc = getCacheEntryForPage( pg_nbr, false);

        // Flag safely parceled chunks as dirty
        short pos =       (short)dest;
        short last_pos =  (short)(dest+(len-1));

        // (0x10 >> first quarter) − 1 sets bits for the first quarter and every later one, (0x08
        // >> last quarter) − 1 sets bits for the quarters after the last, and XOR keeps
        // first..last. Example with 1024-byte quarters, dest 100 and 1000 bytes: last is 1099,
        // covering quarters 0 and 1, so 15 ^ 3 = 0xC.
        byte dirty_mask = (byte)((0x10 >> (pos>>_page_seg_size_bits)) - 1 ^
                                ((0x08 >> (last_pos >> _page_seg_size_bits)) - 1));

        // Dirty bits are only ORed in; they are cleared only when the page is written back.
        pc._tag |= ((int)dirty_mask << CT_DIRTY_BITS_SHIFT);

        // The copy uses System.arraycopy on the backing arrays, so pg_src must be a FilePage.
        pc._page.write(dest, pg_src, src, len);
    }

    /**
     * Writes ints src[srcOfs..srcLast] at byte offset dest, four bytes each in _db's byte order.
     * Example: srcOfs 2 and srcLast 4 give 12 bytes, so src[2], src[3] and src[4] land at dest,
     * dest + 4 and dest + 8.
     */
    public void psSysWritePage(
            final int pg_nbr,
            final int dest,
            final int[] src,
            final int srcOfs, final int srcLast)
    {
        int byte_len = (srcLast - srcOfs + 1) * 4;

        Ul_Cache_Entry pc = getCacheEntryForPage( pg_nbr, false);

        // Flag safely parceled chunks as dirty
        short pos =       (short)dest;
        short last_pos =  (short)(dest+(byte_len-1));

        byte dirty_mask = (byte)((0x10 >> (pos>>_page_seg_size_bits)) - 1 ^
                                                ((0x08 >> (last_pos >> _page_seg_size_bits)) - 1));

        pc._tag |= ((int)dirty_mask << CT_DIRTY_BITS_SHIFT);

        // The room left in the page is passed as the cap, with a source window of
        // 0..srcOfs×4+byte_len starting at srcOfs×4, so FilePage writes min(room, byte_len) bytes
        // beginning with src[srcOfs].
        pc._page.write(dest, pc._page.length() - dest, srcOfs * 4, src, 0, srcOfs * 4 + byte_len);
    }

    public void psSysWritePage(final int pg_nbr, final int offset, final StoredPage src)
    {
        psSysWritePage(pg_nbr, offset, src, 0, src.length()-1);
        return;
    }

    /**
     * Writes one int at offset in _db's byte order and marks the quarters its four bytes touch.
     * Offset 1022 with 1024-byte quarters spans bytes 1022..1025, marking quarters 0 and 1.
     */
    public void psSysWritePage(final int pg_nbr, final int offset, final int data_val) {
        final int len = 4;

        int pos =0;

        final Ul_Cache_Entry pc = getCacheEntryForPage( pg_nbr, false);

        // Flag safely parceled chunks as dirty
        pos =       (short)offset;
        final short last_pos =  (short)(offset+(len-1));

        final byte dirty_mask = (byte) ((0x10 >> (short)(pos >> _page_seg_size_bits)) - 1 ^
                                        ((0x08 >> (short)(last_pos >> _page_seg_size_bits)) - 1));
        pc._tag |= (int)dirty_mask << CT_DIRTY_BITS_SHIFT;

        pc._page.write(offset, data_val);
    }




    /**
     * The two-byte form marks two quarters only when offset is a quarter's last byte, e.g. 1023
     * with 1024-byte quarters.
     */
    public void psSysWritePage(final int pg_nbr, final int offset, final short data_val) {
        final int len = 2;

        short pos =0;

        final Ul_Cache_Entry pc = getCacheEntryForPage( pg_nbr, false);

        // Flag safely parceled chunks as dirty
        pos =       (short)offset;
        final short last_pos =  (short)(offset+(len-1));

        final byte dirty_mask = (byte) ((0x10 >> (short)(pos >> _page_seg_size_bits)) - 1 ^
                                        ((0x08 >> (short)(last_pos >> _page_seg_size_bits)) - 1));
        pc._tag |= (int)dirty_mask << CT_DIRTY_BITS_SHIFT;

        pc._page.write(offset, data_val);
    }


    /**
     * Marks the quarters covered by val.persistentLength() bytes from offset, then hands the
     * cached page buffer to val.persistentWrite with that length.
     */
    public void psSysWritePage(final int pg_nbr, final int offset,  final Persistent val)
    {
        final int extra_len = 0;
        final int len = extra_len + val.persistentLength();
        int pos =0;
        int xtra0len = extra_len;

        final Ul_Cache_Entry pc = getCacheEntryForPage( pg_nbr, false);

        // Flag safely parceled chunks as dirty
        pos =       (short)offset;
        final short last_pos =  (short)(offset+(len+xtra0len-1));

        final byte dirty_mask = (byte) ((0x10 >> (short)(pos >> _page_seg_size_bits)) - 1 ^
                                        ((0x08 >> (short)(last_pos >> _page_seg_size_bits)) - 1));
        pc._tag |= (int)dirty_mask << CT_DIRTY_BITS_SHIFT;

        val.persistentWrite(pc._page, offset, len+xtra0len, 0);
    }




    // Copies the contents of page src into page dest and marks all of dest dirty.
    public boolean psSysCopyPage(int dest, int src)
    {
        boolean ok = false;

        Ul_Cache_Entry srcCacheEntry = null;
        Ul_Cache_Entry destCacheEntry = null;

        // Applies the same _TopPage rule as psSysLockPage.
        if (dest == _TopPage)
        {
            _TopPage++;
        }

        // Check cache for source and dest page.
        srcCacheEntry = getCacheEntryForPage( src, false);
        // The source is looked up without reordering and the destination with MRU, so on a
        // destination miss its slot is the group's old slot 3 moved to the front. srcCacheEntry
        // still refers to the same object even if this reordering moves it.
        destCacheEntry = getCacheEntryForPage( dest, true);

        try
        {
            // If the destination cache entry holds another page, write out its dirty segments first.
            if (CT_PAGE_NBR(destCacheEntry._tag) != dest)
            {
                // Runs the same write-back as psSysLockPage on whatever page the destination slot
                // held; if it throws, the copy is abandoned and false returned.
                boolean flushed = false;

                try
                {
                    Ul_Cache_Entry pc = destCacheEntry;

                    if ((pc._tag & CT_VALID_BIT)==0)
                    {
                        flushed = true;
                    }
                    else
                    {
                        short dirty_mask = (short)((pc._tag & CT_DIRTY_BITS_MASK) >> CT_DIRTY_BITS_SHIFT);

                        if (dirty_mask != 0)
                        {
                            short current_unit_mask = 1 << (CACHE_PAGE_SEGS - 1);
                            short page_seg_size = (short)(_page_size / CACHE_PAGE_SEGS);

                            int dirty_start = RW_UNIT_SIZE + CT_PAGE_NBR(pc._tag) * _page_size;
                            int dirty_ofs = 0;
                            FilePage pg_page = pc._page;
                            while (current_unit_mask != 0)
                            {
                                if ((dirty_mask & current_unit_mask) != 0)
                                {
                                    short wlen = 0;
                                    short bitcount = 0;

                                    // Loop to determine how many consecutive bits are dirty
                                    while ((dirty_mask & current_unit_mask) != 0)
                                    {
                                        bitcount++;
                                        current_unit_mask >>= 1;
                                    }
                                    wlen = (short)(bitcount * page_seg_size);

                                    // seek to proper location and write dirty region
                                    _file.seek(dirty_start + dirty_ofs);
                                    _file.write(pg_page._page, dirty_ofs, wlen);

                                    dirty_ofs += wlen;
                                }
                                else
                                {
                                    // Step over dirty bits not set to find next dirty bit
                                    current_unit_mask >>= 1;
                                    dirty_ofs += page_seg_size;
                                }
                            }

                            pc._tag &= ~CT_DIRTY_BITS_MASK;
                        }
                        flushed = true;
                    }
                }
                catch (IOException ex)
                {
                    psSignalCriticalError();
                }
                if (!flushed)
                {
                    return ok;
                }
            }

            // The source counts as cached when its slot's page number matches src. If both lookups
            // returned the same slot, that slot already holds the source bytes, with its dirty
            // quarters written just above, so retagging it below completes the copy.
            boolean bSourceIsInCache = CT_PAGE_NBR(srcCacheEntry._tag) == src;
            if (bSourceIsInCache)
            {
                if (srcCacheEntry != destCacheEntry)
                {
                    // Copies the full _page_size bytes from the source buffer into the destination
                    // buffer.
                    destCacheEntry._page.write(0, _page_size, 0, srcCacheEntry._page._page, 0, _page_size);
                }
            } else {
                // Read the source page from the file.
                int src_ofs = RW_UNIT_SIZE + src * _page_size;
                _file.seek(src_ofs);
                // Reached when none of the group's four slots holds src, and evictions write dirty
                // quarters back, so the file holds src's latest bytes.
                _file.read(destCacheEntry._page._page);
            }

            // Extend file if the destination page resides beyond end of file
            if (!psSysReserve(RW_UNIT_SIZE + dest * _page_size + _page_size))
            {
                // If the file can't be grown to cover dest, the slot is emptied (tag 0) instead of
                // claiming dest with bytes that have no place in the file.
                psSignalCriticalError();
                destCacheEntry._tag = 0;
            }
            else
            {
                // Mark the whole destination page dirty.
                destCacheEntry._tag = dest | CT_VALID_BIT;
                destCacheEntry._tag |= CT_DIRTY_BITS_MASK;
                ok = true;
            }
        }
        catch (IOException ex)
        {
            psSignalCriticalError();
            // An I/O error here comes from reading the source after the slot's previous page was
            // written back, so emptying the slot discards no dirty data.
            destCacheEntry._tag = 0;
        }
        return ok;
    }


    public static UlDatabase getUlDatabase() {
        DataBase db = new DataBase();
        db._obfuscates = true;
        db._big_endian = true;
        return db;
    }

    /**
     * Wraps the given array without copying it, so writes through the returned page change the
     * caller's array.
     */
    public StoredPage dbgCreateStoredPage(byte[] page) {
        return new FilePage(page);
    }

    //-----
    // REGION: Cache entry data structure
    private final class Ul_Cache_Entry {
        int _tag;  // Consists of {dirty bits, valid bit, page_nbr}
        FilePage _page;

        Ul_Cache_Entry()
        {
            // The buffer is sized from _page_size at construction, which is why initFileControl
            // sets _page_size before allocating the cache.
            _page = new FilePage(new byte[_page_size]);
        }
    };

    //-----
    // REGION: Fundamental page manipulation routines.
    private boolean setupParms(PsInit pInit) {
        // Normalises pInit in place and records pInit._db in _db; returns false only when pInit or
        // its database is null.
        if (pInit == null || pInit._db == null)
            return false;

        // Fall back to a default file name.
        if (pInit._localfile)
            if (pInit._filename == null || pInit._filename.length() > MAX_FILENAME_LEN) {
                // A local store with no name, or with a name over 256 characters, is named after
                // the database: its _name followed by ".udb".
                pInit._filename = new StringBuffer(String.valueOf(pInit._db._name)).append(".udb").toString();
            }

        _db = pInit._db;

        // Determine which page size to use
        if (pInit._pagesize > 0) {
            // Any positive page size other than 2048 becomes 4096: the loop tries 2048, then stops
            // at 4096 whether or not it matched, so 1024 and 8192 both give 4096. Zero or a
            // negative size also gives 4096.
            int db_page_size = 2048;

            for(;;) {
                if (pInit._pagesize == db_page_size) {
                    pInit._pagesize = db_page_size;
                    break;
                }
                if (db_page_size == 4096) {
                    pInit._pagesize = 4096;
                    break;
                }

                db_page_size = (int)db_page_size * 2;
            }
        } else {
            pInit._pagesize = 4096;
        }

        if (pInit._cachesize <= 0) {
            pInit._cachesize = 64*1024;
        }
        // Example: a 128000-byte cache with 4096-byte pages gives 31 slots, rounded down to 28, so
        // the cache size becomes 28 × 4096 = 114688. Fewer than 4 slots is raised to 4 so at least
        // one full group exists.
        int cache_entry_count = pInit._cachesize / pInit._pagesize;

        if (cache_entry_count < 4) {
            cache_entry_count = 4;
        }
        // Round the entry count down to a multiple of the associativity.
        cache_entry_count = cache_entry_count / 4 * 4;
        pInit._cachesize = cache_entry_count * pInit._pagesize;

        // Round reserve size up to a multiple of RW_UNIT_SIZE.
        if (pInit._reservesize > 0) {
            // Rounds up to the next multiple of 512: 1000 + 511 = 1511 masks to 1024, and 1024
            // stays 1024.
            pInit._reservesize += RW_UNIT_SIZE - 1;
            pInit._reservesize &= ~(RW_UNIT_SIZE - 1);
        } else {
            pInit._reservesize = 0;
        }

        // Setup cipher if key present.
        if (pInit._key != null && _cipher == null)
        {
            // The cipher is made at most once per object; a key passed later to the same object
            // doesn't replace it.
            _cipher = new PsEncrypt(pInit._key);
        }

        return true;
    }

    /**
     * Sets the extent and page size, derives the quarter shift and allocates one buffer per cache
     * slot. The slot count is cachesize / pagesize, capped at 4096, with 0 replaced by 4, and the
     * group count is that divided by 4. Returns false on OutOfMemoryError, by which point the
     * extent and page size have already been changed.
     */
    private boolean initFileControl(int file_extent, int pagesize, int cachesize) {
        int num_cache_groups;

        // Determine number of cache entries
        num_cache_groups = cachesize / pagesize;
        if (num_cache_groups == 0) {
            num_cache_groups = 4; // PS_CACHE_ASSOC
        } else if (num_cache_groups > 4096) {
            num_cache_groups = 4096;
        }

        _cache_group_count = num_cache_groups / PS_CACHE_ASSOC;

        _file_extent = file_extent;
        _page_size = pagesize;

        // Counts halvings of a quarter page to get its log2: 4096 / 4 = 1024 takes 10 halvings to
        // reach 1, and 2048 gives 9.
        short base = (short)(pagesize / CACHE_PAGE_SEGS);
        byte page_seg_size_bits = 0;
        while( base > 1)
        {
            base >>= 1;
            page_seg_size_bits++;
        }

        _page_seg_size_bits = page_seg_size_bits;

        // Allocate Cache.
        boolean ok = true;
        try
        {
            _cache_entry = new Ul_Cache_Entry[num_cache_groups];
            for (short ii = 0; ii < num_cache_groups; ii++)
                _cache_entry[ii] = new Ul_Cache_Entry();
        }
        catch (OutOfMemoryError ex)
        {
            ok = false;
        }

        return ok;
    }

    // Extends the file with zero bytes so that it is at least size bytes long.
    private boolean psSysReserve(int size)
    {
        // Nothing is written when the file already covers size.
        if (_file_extent >= size)
        {
            return true;
        }
        if (size >= PS_MAX_STORE_SIZE)
        {
            return false;
        }
        try
        {
            // Zeros are written from the old extent up to size rounded up to a multiple of 16
            // (1000 becomes 1008, 12800 stays 12800); the extent recorded afterwards is size
            // itself.
            int end = size + 15 & ~0xF;
            _file.seek(_file_extent);
            for (int pos = _file_extent; pos < end; pos++)
            {
                _file.write(0);
            }
        }
        catch (IOException e)
        {
            // A write error leaves _file_extent unchanged, so a later call pads from the same
            // starting point.
            return false;
        }
        _file_extent = size;
        return true;
    }

    // Returns the cache entry holding pg_nbr, or the least recently used entry of its group.
    // If MRU_page is true, the returned entry is moved to the front of its group.
    private Ul_Cache_Entry getCacheEntryForPage( int pg_nbr, boolean MRU_page)
    {
        short i;
        // base is the group's first slot: page 10 with 7 groups goes to group 3, slots 12–15.
        short base = (short)((pg_nbr % _cache_group_count) * PS_CACHE_ASSOC);

        // First check to see whether the active page is already in the cache.
        if ((_cache_entry[base]._tag & CT_VALID_BIT )!=0 &&
            CT_PAGE_NBR(_cache_entry[base]._tag) == pg_nbr)
            return _cache_entry[base];

        // Slots 1 and 2 are searched. If neither matches, i ends at 3 and slot 3 is returned
        // whether or not it holds the page, so callers test the tag to tell a hit from the group's
        // least recently used entry.
        for (i = 1; i < PS_CACHE_ASSOC - 1; i++)
        {
            if ((_cache_entry[base + i]._tag & CT_VALID_BIT )!=0 &&
                CT_PAGE_NBR(_cache_entry[base + i]._tag) == pg_nbr)
            {
                break;
            }
        }

        // Make the selected entry the MRU entry.
        if (MRU_page)
        {
            Ul_Cache_Entry cent = _cache_entry[base + i];
            // The cases fall through, shifting slots 0..i−1 down one place before the chosen entry
            // goes to slot 0; for i = 0 nothing moves.
            switch (i)
            {
                case 3:
                        _cache_entry[base + 3] = _cache_entry[base + 2];

                case 2: _cache_entry[base + 2] = _cache_entry[base + 1];
                case 1: _cache_entry[base + 1] = _cache_entry[base];
                        break;
                default: break;
            }
            _cache_entry[base] = cent;
            i = 0;
        }

        return _cache_entry[base + i];
    }

    /**
     * A page buffer with positional accessors. Every multi-byte read and write uses the enclosing
     * PsFile's _db._big_endian, so all pages of one store share the order recorded at prologue
     * offset 34.
     */
    public class FilePage implements StoredPage{
        byte[] _page = null;

        public FilePage(byte[] b) {
            _page = b;
        }

        public int length() {
            return _page.length;
        }

        public byte readByte(int offs)
        {
            return _page[offs];
        }

        /**
         * Example: bytes 00 00 10 00 read as 4096 in big-endian order and as 0x00100000 = 1048576
         * in little-endian order.
         */
        public int readInt(int offs)
        {
            if (_db._big_endian)
                return ((0xFF & _page[offs  ]) << 24)+
                       ((0xFF & _page[offs+1]) << 16)+
                       ((0xFF & _page[offs+2]) <<  8)+
                       (0xFF & _page[offs+3]);
            else
                return ((0xFF & _page[offs+3]) << 24)+
                       ((0xFF & _page[offs+2]) << 16)+
                       ((0xFF & _page[offs+1]) <<  8)+
                       (0xFF & _page[offs]);
        }

        public short readShort(int offs)
        {
            if (_db._big_endian)
                return (short)(((0xFF & _page[offs])<< 8)+(0xFF & _page[offs+1]));
            else
                return (short)(((0xFF & _page[offs+1])<<8)+(0xFF & _page[offs]));
        }

        public int readUnsignedShortAsInt(int offs) {
            return readShort(offs) & 0xFFFF;
        }

        /**
         * Copies from this page at offset into buff, where buff spans caller positions
         * start..start+buffLen−1, offset_2 is the position of the first byte to fill, and
         * nodeOffset caps the count. Returns the byte count, or 0 without copying when offset_2
         * falls outside buff. Example: start 100, buffLen 50, offset_2 120 and cap 40 copy min(40,
         * 30) = 30 bytes into buff[20..49].
         */
        public int read(
            final int offset,
            final int nodeOffset,
            final int offset_2,
            final byte[] buff,
            final int start,
            final int buffLen)
        {
            int len = 0;
            if (offset_2 >= start && offset_2 < start + buffLen)
            {
                int offs = offset_2 - start;
                int ofs = offset;
                len = Math.min(nodeOffset, buffLen - offs);
                int end = ofs + len;
                do buff[offs++] = readByte(ofs++);
                while (ofs < end);
            }
            return len;
        }

        /**
         * The int form uses the same window: positions and counts stay in bytes, the buff index is
         * the byte position / 4, and each int takes four page bytes in _db's byte order.
         */
        public int read(
            final int offset,
            final int nodeOffset,
            final int offset_2,
            final int[] buff,
            final int start,
            final int buffLen)
        {
            int len = 0;

            if (offset_2 >= start && offset_2 < start + buffLen)
            {
                int offs = offset_2 - start;
                int ofs = offset;
                len = Math.min(nodeOffset, buffLen - offs);
                int end = ofs + len;
                int b = (offs / 4);
                do 
                {
                    buff[b++] = readInt(ofs);
                    ofs += 4;
                }
                while (ofs < end);
            }
            return len;
        }

        /**
         * The short form indexes buff by byte position / 2 and takes two page bytes per element.
         */
        public int read(
            final int offset,
            final int nodeOffset,
            final int offset_2,
            final short[] buff,
            final int start,
            final int buffLen)
        {
            int len = 0;

            if (offset_2 >= start && offset_2 < start + buffLen)
            {
                int offs = offset_2 - start;
                int ofs = offset;
                len = Math.min(nodeOffset, buffLen - offs);
                int end = ofs + len;
                int b = (offs / 2);
                do 
                {
                    buff[b++] = readShort(ofs);
                    ofs += 2;
                }
                while (ofs < end);
            }
            return len;
        }

        public int write(int offset, byte val) {
            _page[offset] = val;
            return offset+1;
        }

        /**
         * Stores val in _db's byte order and returns the offset after it. For example, 4096 at
         * offset 44 becomes 00 00 10 00 when big-endian and 00 10 00 00 when little-endian, and
         * the call returns 48.
         */
        public int write(int offset, int val) {
            if (_db._big_endian) {
                _page[offset]   = (byte)(val >> 24);
                _page[offset+1] = (byte)(val >> 16);
                _page[offset+2] = (byte)(val >> 8);
                _page[offset+3] = (byte)val;
            }
            else
            {
                _page[offset+3] = (byte)(val >> 24);
                _page[offset+2] = (byte)(val >> 16);
                _page[offset+1] = (byte)(val >> 8);
                _page[offset]   = (byte)val;
            }
            return offset+4;
        }

        public int write(int offset, short val) {
            if (_db._big_endian) {
                _page[offset]   = (byte)(val >> 8);
                _page[offset+1] = (byte)val;
            }
            else
            {
                _page[offset+1]   = (byte)(val >> 8);
                _page[offset] = (byte)val;
            }
            return offset+2;
        }

        /**
         * Mirrors the byte read: copies from buff into this page under the same window rules and
         * returns the number of bytes written.
         */
        public int write(
            final int offset,
            final int nodeOffset,
            final int offset_2,
            final byte[] buff,
            final int start,
            final int buffLen)
        {
            int len = 0;
            if (offset_2 >= start && offset_2 < start + buffLen)
            {
                int offs = offset_2 - start;
                int ofs = offset;
                len = Math.min(nodeOffset, buffLen - offs);
                int end = ofs + len;
                do write(ofs++, buff[offs++]);
                while (ofs < end);
            }
            return len;
        }

        public int write(
            final int offset,
            final int nodeOffset,
            final int offset_2,
            final int[] buff,
            final int start,
            final int buffLen)
        {
            int len = 0;

            if (offset_2 >= start && offset_2 < start + buffLen)
            {
                int offs = offset_2 - start;
                int ofs = offset;
                len = Math.min(nodeOffset, buffLen - offs);
                int end = ofs + len;
                int b = (offs / 4);
                do 
                {
                    write(ofs, buff[b++]);
                    ofs += 4;
                }
                while (ofs < end);
            }
            return len;
        }

        public int write(
            final int offset,
            final int nodeOffset,
            final int offset_2,
            final short[] buff,
            final int start,
            final int buffLen)
        {
            int len = 0;

            if (offset_2 >= start && offset_2 < start + buffLen)
            {
                int offs = offset_2 - start;
                int ofs = offset;
                len = Math.min(nodeOffset, buffLen - offs);
                int end = ofs + len;
                int b = (offs / 2);
                do 
                {
                    write(ofs, buff[b++]);
                    ofs += 2;
                }
                while (ofs < end);
            }
            return len;
        }

        /**
         * Raw byte copy with no byte-order handling; buff must be a FilePage.
         */
        public int write(int offset, StoredPage buff, int start, int len) {
            System.arraycopy(((FilePage)buff)._page, start, _page, offset, len);
            return len;
        }
    }

    /**
     * UlDatabase subclass used by psSysTest and getUlDatabase; instantiateTables always returns 0.
     */
    private static class DataBase extends UlDatabase {
        DataBase() {
            super("newULPS", 0, 0);
        }

        public int instantiateTables() {
            return 0;
        }
    }
}
