/*
 * A row count, plus getting and setting one byte state per row id.
 */
package welredex.ultralite.runtime;

public interface RowStateStorage {
    public int getNoRows();
    public byte getRowState(int row_id);
    public byte setRowState( int row_id, byte new_row_state );
}
