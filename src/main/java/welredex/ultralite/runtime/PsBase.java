/*
 * Holds the plain data types the persistent-storage block managers share; the block manager reads
 * the page through the context, writes through its PsPage target, and keeps the page ticket there
 * between calls.
 */
package welredex.ultralite.runtime;

/** Base structures of the persistent storage block managers. */

public class PsBase
{
    public static class Ul_Ps_BlkMgr_Context
    {
        protected StoredPage    _page       = null;
        protected Object   _write_fn;    // the PsPage that writes go through
        /**
         * Packs the largest free chunk size in the upper 16 bits and the free-chunk search start
         * offset in the lower 16; for example, size 1000 and offset 14 give 0x03E8000E.
         */
        protected int           _page_ticket;
    }

    public static class Ul_Ps_Blk_Desc
    {
        protected int _handle;
        protected short _id;
        protected short _type;

        public Ul_Ps_Blk_Desc() { }

        public Ul_Ps_Blk_Desc(int handle, short id, short type)
        {
            set(handle,id,type);
        }

        public void set(int handle, short id, short type)
        {
            _handle = handle;
            _id = id;
            _type = type;
        }

        /**
         * Goes through set, so all three fields are overwritten at once.
         */
        public void copy(Ul_Ps_Blk_Desc from)
        {
            set(from._handle,from._id,from._type);
        }
    };

    public static class Ul_Ps_Essential
    {
        public static final int PS_BLK_ESSENTIAL_COUNT  = 2;
        public static final int PS_PAGE_ESSENTIAL_COUNT = 2;

        protected int[] _blk_info;
        protected int[] _page_info;

        /**
         * Both arrays start zero-filled, with two slots each.
         */
        public Ul_Ps_Essential()
        {
            _blk_info = new int[PS_BLK_ESSENTIAL_COUNT];
            _page_info = new int[PS_PAGE_ESSENTIAL_COUNT];
        }

        public Ul_Ps_Essential(int b1, int b2, int p1, int p2)
        {
            _blk_info = new int[PS_BLK_ESSENTIAL_COUNT];
            _page_info = new int[PS_PAGE_ESSENTIAL_COUNT];
            _blk_info[0]  = b1; _blk_info[1]  = b2;
            _page_info[0] = p1; _page_info[1] = p2;
        }
    };
}
