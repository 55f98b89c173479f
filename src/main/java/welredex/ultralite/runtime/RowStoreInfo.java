/*
 * Serializes column values into a row's byte buffer, or, when no row is attached, only advances
 * the offsets so the same calls measure the row's size. Null flags and sign bits go to a separate
 * bit cursor, while values advance the byte cursor. Strings and byte runs are then masked in place
 * with the inherited XOR pass when the statement's schema asks for it. Callers pad the bit stream
 * with clearBits once all bits are written.
 */
package welredex.ultralite.runtime;

public class RowStoreInfo extends RowXfer implements Reusable, RowStore
{
    /**
     * Bit n lands in byte n/8 under mask n&7, so bits fill each byte from its low end; bit 10 sets
     * mask 4 in byte 1. The cursor moves even when only sizing.
     */
    public void storeBit( boolean value_stored )
    {
        if ( _row != null )
        {
            if ( value_stored )	_row._bytes[ _bit_offset / 8 ] |= Support.bit_mask[ _bit_offset & 7 ];
            else                _row._bytes[ _bit_offset / 8 ] &= Support.bit_clear[ _bit_offset & 7 ];
        }
        _bit_offset++;
    }

    public void clearBits()
    {
        if ( _row != null )
        {
            // Zeroes the unused high bits of the current byte and leaves the cursor on a byte
            // boundary: after 3 bits it clears bits 3 to 7 and stops at 8. When sizing, the cursor
            // is left where it is.
            for( ; (_bit_offset % 8) != 0; _bit_offset++ ) _row._bytes[ _bit_offset / 8 ] &= Support.bit_clear[ _bit_offset & 7 ];
        }
    }

    public void storeBytes( byte[] bytes, int xfer_size )
    {
        if ( _row == null )
        {
            _offset += xfer_size;
            return;
        }
        int start_offset = _offset;
        for( int i = 0; i < xfer_size; i++ ) storeByte( bytes[ i ] );
        // Masking covers exactly the bytes just written, from the saved start offset to the new
        // offset.
        if ( _obfuscation_active ) obfuscateXfer( _row._bytes, start_offset, _offset );
    }

    public void storeBlob( UlBlob value )
    {
        if ( _row != null )
        {
            // Only a blob with no handle yet and an open input stream is written out in chunks
            // first; in sizing mode this is skipped, but the 4-byte handle is still counted.
            if ( ( value._handle == 0 ) && ( value._input_stream != null ) ) value.storeBlobChunks( _stmt );
        }
        storeHandle( value._handle );
    }

    public void storeByte( byte value )
    {
        if ( _row != null ) _row._bytes[ _offset ] = value;
        _offset++;
    }

    public void storeChars( char[] value, int length )
    {
        int off = _offset;
        if ( _row == null )
        {
            //  Determine how big the encoding will be
            for( int i = 0; i < length; i++ )
            {
                int cur_byte_count;
                char char_value = value[ i ];
                // Character 0 fails the first test and takes the two-byte form, so the only zero
                // byte in the output is the terminator.
                if      ( ( char_value >= (char) 0x1 ) && (char_value <= (char) 0x7f ) )  cur_byte_count = 1;
                else if ( char_value <= (char) 0x7ff )                                    cur_byte_count = 2;
                else                                                                      cur_byte_count = 3;
                off += cur_byte_count;
            }
            //  Account for null terminator
            off++;
        }
        else
        {
            byte[] bytes = _row._bytes;
            int start_offset = off;

            for( int i = 0; i < length; i++ )
            {
                char char_value = value[ i ];
                int cur_byte_count;

                //  One byte encoding?
                if ( ( char_value >= (char) 0x1 ) && (char_value <= (char) 0x7f ) )
                {
                    if ( bytes != null ) bytes[ off ] = (byte) char_value;
                    cur_byte_count = 1;
                }
                //  Two-byte encoding?
                else if ( char_value <= (char) 0x7ff )
                {
                    if ( bytes != null )
                    {
                        // Example: 0xE9 becomes 0xC3 0xA9, since 0xE9>>6 is 3 and 0xE9&0x3f is
                        // 0x29.
                        bytes[ off ] = (byte) ( 0xc0 | ( ( char_value >> 6 ) & 0x1f ) );
                        bytes[ off + 1 ] = (byte) ( 0x80 | ( char_value & 0x3f ) );
                    }
                    cur_byte_count = 2;
                }
                //  Three-byte encoding.
                else
                {
                    if ( bytes != null )
                    {
                        bytes[ off ] = (byte) ( 0xe0 | ( ( char_value >> 12 ) & 0xf ) );
                        bytes[ off + 1 ] = (byte) ( 0x80 | ( ( char_value >> 6 ) & 0x3f ) );
                        bytes[ off + 2 ] = (byte) ( 0x80 | ( char_value & 0x3f ) );
                    }
                    cur_byte_count = 3;
                }

                off += cur_byte_count;
            }

            //  Store null character at end
            bytes[ off++ ] = 0;
            
            if ( _obfuscation_active ) obfuscateXfer( bytes, start_offset, off );
        }
        _offset = off;
    }

    public void storeHandle( int value )
    {
        // Writes the handle as 4 bytes, least significant first; 0x01020304 goes out as 04 03 02
        // 01.
        int remaining = 4;
        do
        {
            storeByte( (byte)value );
            value >>>= 8;
        } while ( --remaining > 0 );
    }

    public int storeInt( boolean signed, long value )
    {
        int byte_count = 0;
        
        if ( signed )
        {
            boolean negative = false;
            // For signed values the sign goes to the bit stream and only the magnitude goes to the
            // bytes.
            if ( value < 0 )
            {
                negative = true;
                value = -value;
            }
            storeBit( negative );
        }

        do
        {
            // Seven bits per byte, low group first, with the high bit set while more follow: 300
            // gives 0xAC 0x02 and returns 2, and 0 still writes one byte.
            byte cur_byte = (byte) (value & 0x7F);
            
            value >>>= 7;
            
            // if there are more bytes - bit 7 is set.
            if ( value != 0 ) cur_byte |= 0x80;

            storeByte( cur_byte );
                                                    
            byte_count++;
        } while ( value != 0 );

        return byte_count;
    }

    public int storeDouble( double value )
    {
        // Writes eight bytes, most significant first, the reverse of the handle's order.
        long raw_bits = Double.doubleToLongBits( value );
        int total_bits = 8 * 8;
        do
        {
            total_bits -= 8;
            storeByte( (byte) ( raw_bits >> total_bits ) );
        } while ( total_bits > 0 );
        return 8;
    }

    public int storeReal( float value )
    {
        long raw_bits = Float.floatToIntBits( value );
        int total_bits = 4 * 8;
        do
        {
            total_bits -= 8;
            storeByte( (byte) ( raw_bits >> total_bits ) );
        } while ( total_bits > 0 );
        return 4;
    }

    public int storeDateTime( Object value )
    {
        // Stores milliseconds and then minutes, each taken as an unsigned 32-bit number, so each
        // part uses 1 to 5 bytes; the return is their sum.
        int size = storeInt( false, ( (UlDateTime) value )._msecs & 0xffffffffL );
        size += storeInt( false, ( (UlDateTime) value )._mins & 0xffffffffL );
        return size;
    }

    public int storeDate( Object value )
    {
        return storeInt( false, ( (UlDateTime) value )._mins & 0xffffffffL );
    }

}


// RowStoreInfo
