/*
 * Holds one row's bytes, with _size marking how many of them belong to the row, and copies them to
 * and from a page. store builds a row by streaming each column's null flag and value through a
 * RowStore from the memory manager and returns the byte count written. The read and write helpers
 * take a flag that chooses big-endian (wide) or little-endian order at any byte offset.
 */
package welredex.ultralite.runtime;

/**
    StoredRow stores data for a row in up to one memory page.
*/
public class StoredRow implements Persistent
{

    public byte[]   _bytes;
    private int     _size;

    public StoredRow( int _size )
    {
        if ( _bytes == null || _bytes.length < _size ) _bytes = new byte[ _size ];
        this._size = _size;
    }

    public void dump()
    {
    }

    public final byte getByte( int offset ) { return _bytes[ offset ]; }
    public final void putByte( int offset, byte value ) { _bytes[ offset ] = value; } 

    public byte[] getBytes()
    {
        // Returns a copy of only the row's _size bytes, even when the buffer is larger.
        byte[] tmp = new byte[ _size ];
        for( int i = 0; i < _size; i++ ) tmp[ i ] = _bytes[ i ];
        return tmp;
    }

    public void putBytes( byte[] from )
    {
        // from must hold at least _size bytes, or this throws ArrayIndexOutOfBoundsException.
        for( int i = 0; i < _size; i++ ) _bytes[ i ] = from[ i ];
    }

    static int store( StoredRow row, UlSyncStmt stmt, TableSchema tableSchema, UlValue[] values, boolean[] valuesIsNull )
    {
        //  Setup to write the row.
        RowStore sr = Support._memmgr.allocRowStoreInfo( row, tableSchema._store_prefix_size, stmt );

        //  Write out data
        int domains_length = tableSchema._domains.length;
        for ( int i = 0; i < domains_length; i++ )
        {
            boolean streamUpdate = false;

            // Only nullable columns use a bit, and a null one stores no value; a non-nullable
            // column always stores its value and never reads valuesIsNull.
            if ( tableSchema.columnIsNullable( i ) )
            {
                streamUpdate = valuesIsNull[ i ];
                sr.storeBit( streamUpdate );
            }

            if ( !streamUpdate ) values[ i ].store( sr );
        }
        // Pads the null-flag bits to a whole byte before the size is read.
        sr.clearBits();

        //  Get row size
        int row_size = sr.size();

        /*  Commit the row storage (must be after fetching varlen col size! ) */
        Support._memmgr.freeRowStoreInfo( sr );

        return row_size;
    }

    public int readInt( int offset, boolean wide )
    {
        // Big-endian when wide, little-endian otherwise
        if ( wide )
        {
            // Example: bytes 01 02 03 04 read as 0x01020304 when wide and 0x04030201 otherwise.
            return ( ( 0xFF & _bytes[ offset ] ) << 24 )
                 + ( ( 0xFF & _bytes[ offset + 1 ] ) << 16 )
                 + ( ( 0xFF & _bytes[ offset + 2 ] ) << 8 )
                 + (   0xFF & _bytes[ offset + 3 ] );
        }
        return ( ( 0xFF & _bytes[ offset + 3 ] ) << 24 )
             + ( ( 0xFF & _bytes[ offset + 2 ] ) << 16 )
             + ( ( 0xFF & _bytes[ offset + 1 ] ) << 8 )
             + (   0xFF & _bytes[ offset ] );
    }
    
    public short readShort( int offset, boolean wide )
    {
        int result = 0;
        if ( wide )
        {
            result = ( ( 0xFF & _bytes[ offset ] ) << 8 )
                     + ( 0xFF & _bytes[ offset + 1 ]);
        }
        else
        {
            result = ( ( 0xFF & _bytes[ offset + 1 ] ) << 8 )
                     + ( 0xFF & _bytes[ offset ]);
            
        }
        // The cast keeps the low 16 bits, so FF FF reads as -1.
        return( (short) result );
    }
    
    public void write( int offset, int value, boolean wide )
    {
        if ( wide )
        {
            _bytes[ offset ]     = (byte) ( value >> 24 );
            _bytes[ offset + 1 ] = (byte) ( value >> 16 );
            _bytes[ offset + 2 ] = (byte) ( value >> 8 );
            _bytes[ offset + 3 ] = (byte) value;
        } 
        else
        {
            // Mirrors readInt, so the same wide flag must be used to read back what is written
            // here.
            _bytes[ offset + 3 ] = (byte) ( value >> 24 );
            _bytes[ offset + 2 ] = (byte) ( value >> 16 );
            _bytes[ offset + 1 ] = (byte) ( value >> 8 );
            _bytes[ offset ]     = (byte) value;
        }
    }

    public void writeShort( int offset, int value, boolean wide )
    {
        if ( wide )
        {
            _bytes[ offset ]     = (byte) ( value >> 8 );
            _bytes[ offset + 1 ] = (byte) value;
        }
        else
        {
            _bytes[ offset + 1 ] = (byte) ( value >> 8 );
            _bytes[ offset ] = (byte) value;
        }
    }

    public int persistentLength()
    {
        return _size;
    }

    public void persistentInitialize( int length )
    {
        // Reuses a buffer that is already big enough, so _bytes may be longer than _size; only
        // _size bytes count.
        if ( _bytes == null || _bytes.length < length ) _bytes = new byte[ length ];
        _size = length;
    }

    public void persistentRead( StoredPage page, int page_type, int page_id, int page_slot )
    {
        // Fills _size bytes of the buffer, starting at element 0.
        page.read( page_type, page_id, page_slot, _bytes, 0, _size );
    }

    public void persistentWrite( StoredPage page, int page_type, int page_id, int page_slot )
    {
        page.write( page_type, page_id, page_slot, _bytes, 0, _size );
    }

}

//  StoredRow
