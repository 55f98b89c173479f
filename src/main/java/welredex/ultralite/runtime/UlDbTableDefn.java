/*
 * Reads and writes a table definition record: an 8-byte header with the record's own handle and
 * its index count, then a handle array. Slot 0 holds the map handle, slots 1..4 hold the TPD
 * handles, and one slot per index follows from slot 5. Length and index count convert both ways as
 * 8 + 4*(5 + n), and persistentRead and persistentWrite share the chunked skip protocol of the
 * store root.
 */
package welredex.ultralite.runtime;

public class UlDbTableDefn implements Persistent, PermMemFileLayout.TableDefn {

    /**
     * The array needs 5 fixed slots plus one per index; it is reallocated only when absent or too
     * short.
     */
    public UlDbTableDefn(int index_count) {
        _this_handle = 0;

        _index_count = index_count;
        int arrayCount = HD_INDEX_HANDLE_0+index_count;
        if(_handle_data == null || _handle_data.length < arrayCount) {
            _handle_data = new int[arrayCount];
        }
    }

    public static final int HD_MAP_HANDLE = 0;
    public static final int HD_TPD_0 = 1;
    public static final int HD_TPD_LAST = 4;
    public static final int HD_INDEX_HANDLE_0 = 5;

    /**
     * Two indexes give 8+4*(5+2)=36 bytes, and tableDefnIndexCount(36) gives 28/4-5=2 back.
     */
    public static final int tableDefnLength(int index_count) {
        final int xx_handle_data = 8;
        return xx_handle_data + 4*(HD_INDEX_HANDLE_0+index_count);
    }

    public static final int tableDefnIndexCount(int tableDefn_len) {
        final int xx_handle_data = 8;
        return (tableDefn_len - xx_handle_data)/ 4 - HD_INDEX_HANDLE_0;
    }

    public int persistentLength() {
        final int xx_handle_data = 8;
        return xx_handle_data + 4 * (HD_INDEX_HANDLE_0+_index_count);
    }

    /**
     * The index count comes from the stored length, which fixes the array size that persistentRead
     * relies on.
     */
    public void persistentInitialize(int len) {
        final int xx_handle_data = 8;

        final int index_count = (len - xx_handle_data)/4 - HD_INDEX_HANDLE_0;

        _this_handle = 0;

        _index_count = index_count;
        int arrayCount = HD_INDEX_HANDLE_0+index_count;
        if(_handle_data == null || _handle_data.length < arrayCount) {
            _handle_data = new int[arrayCount];
        }
    }

    /**
     * Chunked read: skip is the record byte offset where this chunk starts, and a header field is
     * taken only when skip matches its start. The handle array begins at byte 8 and covers (5 +
     * _index_count)*4 bytes.
     */
    public void persistentRead(StoredPage page, int offset, int len, int skip) {
        final int xx_handle_data = 8;
        int end = offset + len;

        // _this_handle
        if (skip == 0) {
            _this_handle = page.readInt(offset);
            offset += 4;
            if (offset >= end)
                return;
            skip += 4;
            len -= 4;
        }

        // _index_count
        if (skip == 4) {
            _index_count = page.readInt(offset);

            // These checks run only with assertions on.
            assert(_index_count >= 0);

            assert(_handle_data.length >= _index_count);

            offset += 4;
            if (offset >= end)
                return;
            skip += 4;
            len -= 4;
        }

        // ARRAY: _handle_data
        page.read( offset, len, skip, _handle_data, xx_handle_data, (HD_INDEX_HANDLE_0 + _index_count)*4);
    }

    /**
     * Same order and skip handling as persistentRead, byte for byte.
     */
    public void persistentWrite(StoredPage page, int offset, int len, int skip) {
        final int xx_handle_data = 8;
        int end = offset + len;

        // _this_handle
        if (skip == 0) {
            page.write(offset, _this_handle);
            offset += 4;
            if (offset >= end)
                return;
            skip += 4;
            len -= 4;
        }

        // _index_count
        if (skip == 4) {
            page.write(offset, _index_count);
            offset += 4;
            if (offset >= end)
                return;
            skip += 4;
            len -= 4;
        }

        // ARRAY: _handle_data
        page.write(offset, len, skip, _handle_data, xx_handle_data, (HD_INDEX_HANDLE_0 + _index_count)*4);
    }

    // Persistent fields, in stored page order.
    public int _this_handle;
    public int _index_count;
    /**
     * Indexed with the HD_ constants; index i's handle is at HD_INDEX_HANDLE_0 + i.
     */
    public int[] _handle_data;
}
