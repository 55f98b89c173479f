/*
 * Holds the cursor state that row transfers share: the target row, the byte and bit offsets, the
 * statement and the running XOR mask. setRow resets all of it, and complete drops the row and
 * statement and hands back the final byte offset.
 */
package welredex.ultralite.runtime;

public class RowXfer extends Base
{
    protected StoredRow    _row;            //  Pointer to row data in page
    protected int          _offset;         //  Offset in row
    protected int          _element_size;
    protected int          _bit_offset;
    protected UlSyncStmt   _stmt;           //  SyncStmt used during this transfer
    protected byte         _obfuscate;
    protected boolean      _obfuscation_active;

    protected RowXfer()                    {  setRow( null, 0, null ); }

    public int complete()
    {
        int row_size = _offset;
        _row = null;
        _stmt = null;
        if ( isActive() ) super.completed();
        return row_size;
    }

    UlSyncStmt getStmt() {  return _stmt; }

    void obfuscateXfer( byte[] bytes, int start_offset, int end_offset )
    {
        if ( bytes != null )
        {
            // The mask byte grows by 59 per byte and is saved, so consecutive calls continue one
            // sequence and the order of stores matters; the first byte after setRow is XORed with
            // 0x97, which is 0x5c plus 59.
            byte current = _obfuscate;
            int increment = 59;
            for ( int i = start_offset; i < end_offset; i++ )
            {
                current += increment;
                bytes[ i ] ^= current;
            }

            _obfuscate = current;
        }
    }

    public int size() { return _offset; }

    void setRow( StoredRow row, int offset, UlSyncStmt stmt )
    {
        _row = row;
        _stmt = stmt;
        _offset = offset;
        _bit_offset = 0;
        _obfuscate = (byte) 0x5c;  //  Starting value of the obfuscation sequence
        _obfuscation_active = ( ( stmt == null ) ? false : stmt.getDatabaseSchema().obfuscates() );
        _element_size = 0;
    }
}
