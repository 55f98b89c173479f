package welredex.ultralite.runtime;

/**
 * Table schema.
 */
public class TableSchema {
    /**
     * Name of table
     */
    public String _name;
    /**
     * Column domains
     */
    public UlDomain[] _domains;
    /**
     * Null bit map, _domains.length bits
     */
    public byte[] _nullable;
    /**
     * Columns in primary key, _domains.length bits
     */
    public byte[] _prime_key;
    /**
     * Indexes for this table
     */
    public UlIndex[] _index;
    /**
     * Columns that appear in an index, _domains.length bits
     */
    public byte[] _indexed;
    /**
     * Remap between columns as expanded and columns
     * as stored, _domains.length bytes
     */
    public short[] _row_order;
    /**
     * BLOB count in a table
     */
    protected int _blob_count;

    /**
     * Do not synchronize this table
     */
    protected boolean _do_not_synch;
    /**
     * Synchronize an insert of all of a row's non-null columns
     */
    protected boolean _synch_all;
    /**
     * global flag to indicate if there are real dirty rows
     */
    boolean _no_dirty_rows = true;

    /**
     * Publications that include this table
     */
    public int _publications;
    /**
     * Number of bytes of the stored row that is not "stored" but
     * encoded in prefix bytes
     */
    protected int _store_prefix_size;

    TableSchema() {
    }

    /**
     * Determine if a column is nullable
     *
     * @param column_no index of column to check
     * @return true if column is nullable
     */
    boolean columnIsNullable(int column_no) {
        byte mask;

        // Bit column_no % 8 of byte column_no / 8. For example, column 10 is bit 2 of byte 1.
        mask = Support.bit_mask[column_no & 7];
        column_no /= 8;
        return (_nullable[column_no] & mask) != 0;
    }

    /**
     * Adjust the maximum row size of the database
     *
     * @param db database
     */
    public void adjustMaxStoredRowSize(UlDatabaseSchema db) {
        int max_row_size, i, ncols;
        UlDomain dom;

        max_row_size = 0;
        // Adds the largest stored size of each column plus the prefix. For example, columns of 4
        // and 8 bytes with a 1-byte prefix give 13. The database maximum only grows.
        for (i = 0, ncols = _domains.length; i < ncols; i++) {
            dom = _domains[i];
            max_row_size += dom.maxStoredSize();
        }
        max_row_size += _store_prefix_size;
        if (max_row_size > db._max_stored_row_size)
            db._max_stored_row_size = max_row_size;
    }

    /**
     * Compute the size of the prefix data, prefixed to the row data
     */
    protected void computeStoredPrefixSize() {
        int i;
        int len;
        UlDomain dom;
        int size = 0;

        len = _domains.length;
        // One prefix bit for each nullable column, and one for each column that is signed or keeps
        // its value in the prefix; a column can use both.
        for (i = 0; i < len; i++) {
            if (columnIsNullable(i)) {
                size++;
            }
            dom = _domains[i];
            if (dom.signed() || dom.storeValueInPrefix()) {
                size++;
            }
        }
        // size counts prefix bits, rounded up to whole bytes
        _store_prefix_size = (size + 7) / 8;
    }

    /**
     * Determine number of columns in receive stream
     * @param conn_opcode connector operation
     * @return col_count
     */
    int noColsInReceiveStream(byte conn_opcode) {
        int ncols = _domains.length;
        int col_count;
        int i;

        // opcode 2 (delete) only carries the leading primary key columns
        if (conn_opcode == 2) {
            col_count = 0;
            for (i = 0, ncols = _domains.length; i < ncols; i++) {
                // Counting stops at the first column that is not in the primary key. If every
                // column is in the key, the full column count is returned.
                if (columnInPrimaryKey(i))
                    col_count++;
                else return col_count;
            }
        }
        return col_count = ncols;
    }

    /**
     * Determine if a column is part of an index's key
     */
    boolean columnInIndexKey(int column_no) {
        byte mask;

        if (_index == null) return false;
        mask = Support.bit_mask[column_no & 7];
        column_no /= 8;
        return (_indexed[column_no] & mask) != 0;
    }

    /**
     * Determine if a column is part of the primary key
     */
    boolean columnInPrimaryKey(int column_no) {
        byte mask;

        mask = Support.bit_mask[column_no & 7];
        column_no /= 8;
        return (_prime_key[column_no] & mask) != 0;

    }
}
