/*
 * Holds one page of a table's row map: 256 slots, each with a stored row handle and an info byte
 * packing a 4-bit row state and a 4-bit connection id, plus a count of occupied slots. Callers
 * lock a page through the persistent memory manager and then use these methods to insert, look up,
 * mark or delete rows. The persistent methods copy the page as 4 bytes of row count, 256 info
 * bytes at offset 4 and 1024 handle bytes at offset 260, 1284 bytes in all.
 */
package welredex.ultralite.runtime;

public class MapPage implements Persistent, PermMemFileLayout.MapPage {
    //---------------------------- MapPage:: data members ----------------------------
    int[] _row_handle;
    byte[] _info; // low 4 bits: row state, high 4 bits: connection id
    int _row_count;

    //---------------------------- MapPage:: initialization --------------------------

    MapPage() {
        _row_handle = new int[256];
        _info = new byte[256];
        _row_count = 0;
    }

    //---------------------------- MapPage:: methods ---------------------------------

    int deleteRow(int row_slot, UlSqlStmt stmt, Table table) {

        PermMemMgr pm = stmt.persistentMemMgr();
        int row_handle = _row_handle[row_slot];
        if (table._blob_count > 0) {
            UlBlob.ChunkIterator chunk_iter = new UlBlob.ChunkIteratorHandle(table, row_handle, stmt);
            while (chunk_iter.nextBlob()) {
                if (chunk_iter._chunk_handle == 0)
                    continue;
                // decrement the ref_count
                chunk_iter.decrementRefCount();
            }
            chunk_iter.finish();
        }

        pm.storedRowFree(stmt, row_handle);

        _row_handle[row_slot] = 0;
        _row_count--;
        return row_handle;
    }

    static void fini(int page_handle, UlSqlStmt stmt, Table table) {
        PermMemMgr pm = stmt.persistentMemMgr();
        MapPage map_page = pm.mapPageWriteLock(stmt, page_handle);
        for (int i = 0; i < 256; i++) {
            if (map_page._row_handle[i] != 0) {
                map_page.deleteRow(i, stmt, table);
            }
        }
        pm.mapPageWriteUnlock(stmt, map_page, page_handle);
        pm.freeMapPage(stmt, page_handle);
    }

    final int getInfo(ExpandedRow exp_row, int row_slot) {
        byte info = _info[row_slot];
        if (exp_row != null) {
            // can be null for exists
            exp_row._state = (byte) (info & 0x0F);
            // Shifting then masking recovers the id despite sign extension: connection 15 with
            // state 0 is stored as 0xF0, read as -16, and (-16 >> 4) & 0xF gives 15.
            exp_row._connection_id = (byte) ((info >> 4) & 0x0F);
        }
        return _row_handle[row_slot];
    }

    final byte getRowState(int row_slot) {
        return (byte) (_info[row_slot] & 0x0F);
    }

    /**
     * Returns 256 when no slot from here on is free; with slots 3 and 4 occupied and 5 free,
     * insertSearch(3) returns 5.
     */
    int insertSearch(int slot) {
        // first free slot at or after slot
        for (; slot < 256 && _row_handle[slot] != 0; slot++) {}
        return slot;
    }

    void insertRow(int row_slot, int row_handle, UlConnection conn) {
        _row_handle[row_slot] = row_handle;
        // New rows get state 1, which makes them count as dirty.
        setInfo(row_slot, (byte) 1, conn.connectionNumber());
        _row_count++;
        return;
    }

    void setInfo(int row_slot, int row_state, int connection_id) {
        // The state must fit in 4 bits or it spills into the connection id; connection 3 with
        // state 1 gives 0x31.
        _info[row_slot] = (byte) ((connection_id << 4) + row_state);
    }

    // Persistent:: virtuals 

    static int fixedLength() {
        return 1284;
    }

    public int persistentLength() {
        return 1284;
    }

    public void persistentInitialize(int arg) {
        // Zeroes the row count and every handle; the info bytes are not touched.
        _row_count = 0;
        for (int i = 0; i < 256; i++) {
            _row_handle[i] = 0;
        }
    }

    /**
     * A read may arrive in pieces. dest_pos is where in the 1284-byte layout this piece starts,
     * and end_pos is checked after each section so that a piece ending early returns.
     */
    public void persistentRead(StoredPage sp, int page_pos, int bytes_to_read, int dest_pos) {
        int amount_read;
        int end_pos = page_pos + bytes_to_read;

        if (dest_pos == 0) {
            _row_count = sp.readInt(page_pos);
            if ((page_pos += 4) >= end_pos)
                return;
            dest_pos += 4;
            bytes_to_read -= 4;
        }
        amount_read = sp.read(page_pos, bytes_to_read, dest_pos, _info, 4, 256);
        if ((page_pos += amount_read) >= end_pos)
            return;
        dest_pos += amount_read;
        bytes_to_read -= amount_read;
        sp.read(page_pos, bytes_to_read, dest_pos, _row_handle, 260, 1024);
    }

    public void persistentWrite(StoredPage sp, int page_pos, int bytes_to_write, int source_pos) {
        int amount_written;
        int end_pos = page_pos + bytes_to_write;

        if (source_pos == 0) {
            page_pos = sp.write(page_pos, _row_count);
            if (page_pos >= end_pos)
                return;
            source_pos += 4;
            bytes_to_write -= 4;
        }
        amount_written = sp.write(page_pos, bytes_to_write, source_pos, _info, 4, 256);
        if ((page_pos += amount_written) >= end_pos)
            return;
        source_pos += amount_written;
        bytes_to_write -= amount_written;
        sp.write(page_pos, bytes_to_write, source_pos, _row_handle, 260, 1024);
    }
}
