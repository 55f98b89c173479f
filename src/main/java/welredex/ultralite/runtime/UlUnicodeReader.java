/*
 * Turns a UlChar's text into an in-memory byte stream of big-endian UTF-16 code units, converting
 * once at construction and freeing the UlChar through the memory manager.
 */
package welredex.ultralite.runtime;

import java.io.ByteArrayInputStream;

public class UlUnicodeReader extends ByteArrayInputStream {

    public UlUnicodeReader(final UlChar unicodevalue) {
        super( toBytes( unicodevalue ) );
    }
    
    /* Big-endian UTF-16 bytes of the value; the value is freed afterwards */
    private static byte[] toBytes( final UlChar uchar ) {
        int len = uchar.length();
        byte[] result = new byte[ len * 2 ];
        char[] chars = uchar.getChars();
        while( len > 0 ) {
            // Each char goes high byte first, so 'A' (0x0041) becomes 0x00 then 0x41.
            short unichar = (short) chars[ --len ];
            result[ len * 2    ] = (byte)( unichar >> 8 );
            result[ len * 2 + 1] = (byte) unichar;
        }
        Support._memmgr.freeUlChar( uchar );
        return result;
    }

}
