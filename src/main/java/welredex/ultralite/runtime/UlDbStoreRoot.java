/*
 * Reads and writes the store's root record: a 12-byte header with a state byte, a conn byte, a
 * reserved short, a handle int and a table count, then one 4-byte table definition handle per
 * table. Record length and table count convert both ways as 12 + 4*n. persistentInitialize (or the
 * constructor) must size the handle array before persistentRead fills it. Read and write walk the
 * fields in the same byte order, so either can resume partway through a record split across pages.
 */
package welredex.ultralite.runtime;

public class UlDbStoreRoot implements Persistent, PermMemFileLayout.StoreRoot {

    /**
     * The array is allocated when it is absent or too short; a longer array is kept, and only its
     * first _table_count entries are stored.
     */
    public UlDbStoreRoot(int table_count) {
        _table_count = table_count;
        if(_table_defn_handle == null || _table_defn_handle.length < table_count)
            _table_defn_handle = new int[table_count];
    }

    /**
     * Three tables give 12+4*3=24 bytes, and storeRootTableCount(24) gives 3 back.
     */
    public static final int storeRootLength(int table_count) {
        final int xx_table_defn_handle = 12;
        return xx_table_defn_handle + 4*table_count;
    }

    public static final int storeRootTableCount(int storeRoot_len) {
        final int xx_table_defn_handle = 12;
        return (storeRoot_len - xx_table_defn_handle)/ 4;
    }

    public int persistentLength() {
        final int xx_table_defn_handle = 12;
        return xx_table_defn_handle + 4 * _table_count;
    }

    /**
     * Derives the table count from the stored length and clears _state, _conn and
     * _gpd_list_handle. A reused handle array keeps its old entries until persistentRead
     * overwrites them.
     */
    public void persistentInitialize(int len) {
        final int xx_table_defn_handle = 12;
        final int table_count = (len - xx_table_defn_handle) / 4;

        _state = 0;
        _conn = 0;
        _gpd_list_handle = 0;
        _table_count = table_count;
        if(_table_defn_handle == null || _table_defn_handle.length < table_count)
            _table_defn_handle = new int[table_count];
    }

    /**
     * offset is the page position, len the number of bytes available there, and skip the byte
     * offset within the record where this chunk starts. A header field is read only when skip
     * equals its start offset, and after each field the method returns if the chunk is used up.
     * Whatever is left goes to page.read for the handle array, which starts at byte 12.
     */
    public void persistentRead(StoredPage page, int offset, int len, int skip) {
        final int xx_table_defn_handle = 12;
        int end = offset + len;

        // _state
        if (skip == 0) {
            _state = page.readByte(offset);
            if (++offset >= end)
                return;
            skip += 1;
            len -= 1;
        }

        // _conn
        if (skip == 1) {
            _conn = page.readByte(offset);
            if (++offset >= end)
                return;
            skip += 1;
            len -= 1;
        }

        // _reserved_1
        if (skip == 2) {
            _reserved_1 = page.readShort(offset);
            offset += 2;
            if (offset >= end)
                return;
            skip += 2;
            len -= 2;
        }

        // _gpd_list_handle
        if (skip == 4) {
            _gpd_list_handle = page.readInt(offset);
            offset += 4;
            if (offset >= end)
                return;
            skip += 4;
            len -= 4;
        }

        // _table_count
        if (skip == 8) {
            _table_count = page.readInt(offset);

            // These checks run only with assertions on; the array must already be sized for the
            // stored count.
            assert(_table_count >= 0);

            assert(_table_defn_handle.length >= _table_count);

            offset += 4;
            if (offset >= end)
                return;
            skip += 4;
            len -= 4;
        }

        // ARRAY: _table_defn_handle
        page.read( offset, len, skip, _table_defn_handle, xx_table_defn_handle, _table_count*4);
    }

    /**
     * Same field order and skip handling as persistentRead, so a record written in chunks reads
     * back with the same chunk boundaries.
     */
    public void persistentWrite(StoredPage page, int offset, int len, int skip) {
        final int xx_table_defn_handle = 12;
        int end = offset + len;

        // _state
        if (skip == 0) {
            page.write(offset, _state);
            if (++offset >= end)
                return;
            skip += 1;
            len -= 1;
        }

        // _conn
        if (skip == 1) {
            page.write(offset, _conn);
            if (++offset >= end)
                return;
            skip += 1;
            len -= 1;
        }

        // _reserved_1
        if (skip == 2) {
            page.write(offset, _reserved_1);
            offset += 2;
            if (offset >= end)
                return;
            skip += 2;
            len -= 2;
        }

        // _gpd_list_handle
        if (skip == 4) {
            page.write(offset, _gpd_list_handle);
            offset += 4;
            if (offset >= end)
                return;
            skip += 4;
            len -= 4;
        }

        // _table_count
        if (skip == 8) {
            page.write(offset, _table_count);
            offset += 4;
            if (offset >= end)
                return;
            skip += 4;
            len -= 4;
        }

        // ARRAY: _table_defn_handle
        page.write(offset, len, skip, _table_defn_handle, xx_table_defn_handle, _table_count*4);
    }

    // Persistent fields, in stored page order.
    public byte _state;
    public byte _conn;
    public short _reserved_1;
    public int _gpd_list_handle;
    public int _table_count;
    /**
     * Entry i is table i's definition handle, stored from byte 12 at 4 bytes each.
     */
    public int[] _table_defn_handle;
}
