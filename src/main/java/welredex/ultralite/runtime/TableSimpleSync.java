package welredex.ultralite.runtime;

public abstract class TableSimpleSync extends TableSchema {
    private RowStateStorage _row_store;  /// synchronization data for rows

    /**
     * Constructor
     */
    public TableSimpleSync() {
        _blob_count = 0;
        _do_not_synch = false;
        _indexed = new byte[1];
        _indexed[0] = 0;
        _synch_all = false;
        _publications = 0;
    }

    /*
     * Row states: -1 invalid, 0 no upload, 1 upload insert, 2 upload update,
     * 3 upload delete, 4 download insert, 5 download delete
     */
    protected boolean rowDeleted(int rid) {
        // A row inserted but not yet uploaded (state 1) is removed at once. Rows in state 0 or 2
        // become upload deletes (state 3), and other states are left as they are. Returns true
        // only for a physical removal.
        boolean physical = false;
        switch (_row_store.getRowState(rid)) {

            case 1: {
                physicalDelete(rid);
                physical = true;
                break;
            }
            case 2: {
                _row_store.setRowState(rid, (byte) 3); // Send server delete.
                break;
            }
            case 0: { // The row has no changes.
                _row_store.setRowState(rid, (byte) 3); // Send server delete.
                break;
            }
            default: {
                break;
            }
        }
        return physical;
    }

    /**
     * delete row during download
     */
    protected void downloadDeleted(int rid) {
        // Only unchanged rows (state 0) are marked as download deletes, so local changes are kept.
        if (_row_store.getRowState(rid) == 0)
            _row_store.setRowState(rid, (byte) 5);
    }

    /**
     * Get the next upload position
     */
    public int getNextUploadPosition(int rid) {
        int no_rows;

        // -1 passes straight through. Otherwise this returns the first row at or after rid that
        // needs uploading (state 1, 2 or 3), or -1 when it reaches an invalid row or the end.
        if (rid == -1) return -1;
        no_rows = getNoRows();
        while (rid < no_rows) {
            byte state = _row_store.getRowState(rid);
            switch (state) {
                case 1:
                    return rid;
                case 2:
                    return rid;
                case 3:
                    return rid;
                case -1:
                    return -1;
                default:
                    rid++;
                    break;
            }
        }
        return -1;
    }

    /**
     * Get the row state for a download insert.
     */
    public static byte getRowStateDownloadInsert() {
        return 4;
    }

    /**
     * Get internal invalid row state.
     */
    public static byte getRowStateInvalid() {
        return -1;
    }

    /**
     * Get the row state for a user deleted row.
     */
    public static byte getRowStateUserDelete() {
        return 3;
    }

    /**
     * Get the row state for a user inserted row.
     */
    public static byte getRowStateUserInsert() {
        return 1;
    }

    /**
     * Get the row state for a user updated row.
     */
    public static byte getRowStateUserUpdate() {
        return 2;
    }

    /**
     * Get the upload opcode.
     */
    public byte getUploadOpcode(int rid) {
        byte upload_opcode;

        // Upload delete (state 3) gives opcode 2, the opcode that noColsInReceiveStream trims to
        // key columns. Update (state 2) gives 3, and every other state gives 1.
        switch (_row_store.getRowState(rid)) {
            case 3:
                upload_opcode = 2;
                break;
            case 2:
                upload_opcode = 3;
                break;
            default:
                upload_opcode = 1;
                break;
        }
        return upload_opcode;
    }

    /**
     * Reset the table download synchronization information
     */
    public void resetDownload() {
        int no_rows, rid;
        byte state;

        // Download inserts (state 4) become unchanged rows, and download deletes (state 5) are
        // removed. no_rows shrinks with each removal so the loop stops at the new end.
        no_rows = _row_store.getNoRows();
        for (rid = 0; rid < no_rows; rid++) {
            state = _row_store.getRowState(rid);
            switch (state) {
                case 4:         // Reset insert
                    _row_store.setRowState(rid, (byte) 0);
                    break;
                case 5: {       // Reset the delete
                    physicalDelete(rid);
                    rid--;        // Physical delete shifts the rows back one
                    no_rows--;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reset the table upload synchronization information
     */
    public void resetUpload() {
        int no_rows, rid;
        byte state;

        // Inserts and updates that have been uploaded become unchanged rows, and upload deletes
        // are removed.
        no_rows = _row_store.getNoRows();
        for (rid = 0; rid < no_rows; rid++) {
            state = _row_store.getRowState(rid);
            switch (state) {
                case 1:                    // Reset insert
                case 2:                    // and update
                    _row_store.setRowState(rid, (byte) 0);
                    break;
                case 3: {                   // Reset the delete
                    physicalDelete(rid);
                    rid--;          // Physical delete shifts the rows back one
                    no_rows--;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Undo the download
     */
    public void undoDownload() {
        int no_rows, rid;
        byte state;

        // The reverse of resetDownload: rows inserted by the download are removed, and rows the
        // download marked for deletion become unchanged again.
        no_rows = _row_store.getNoRows();
        for (rid = 0; rid < no_rows; rid++) {
            state = _row_store.getRowState(rid);
            switch (state) {
                case 4: {
                    physicalDelete(rid);
                    rid--;        // Physical delete shifts these back one
                    no_rows--;
                    break;
                }
                case 5: // Undo download delete
                    _row_store.setRowState(rid, (byte) 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Assign the storage for the row state of a table.
     */
    protected void setRowStorage(RowStateStorage row_store) {
        _row_store = row_store;
    }

    /**
     * Get the number of rows in the table.
     * This method must be implemented by a derived class.
     */
    public abstract int getNoRows();

    /**
     * Delete a row from the table.
     * This method must be implemented by a derived class.
     */
    public abstract void physicalDelete(int rid);
}
