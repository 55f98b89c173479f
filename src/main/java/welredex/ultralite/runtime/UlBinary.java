/*
 * Holds a variable-length binary value in a pooled byte buffer, with _length bytes in use and
 * _capacity as the largest length the value may take. Assignments, stream reads and single-byte
 * stores truncate to the capacity and call extend to grow the buffer, which swaps in a larger
 * array from the memory manager and returns the old one. store and retrieve write and read the
 * value as a length followed by the bytes. Controller lets the memory manager's cache create these
 * objects, set their capacity on reuse and hand their buffers back.
 */
package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.InputStream;

public class UlBinary extends UlValue implements Reusable {
   static class Controller implements MemMgr.CacheController
   {
       public Object allocNew( int num_bytes )
       {
           return( new UlBinary() );
       }

       public Object maybeAlloc( int num_bytes )
       {
           return( null );
       }

       public Object maybeReset( Object element, int num_bytes )
       {
           UlBinary i;

           i = (UlBinary)element;

           // A cached object is handed out again with its capacity set to the requested size.
           i.setCapacity( num_bytes );

           return( i );
       }

       public boolean maybeFree( Object element )
       {
           byte[] data;

           // The buffer goes back to the byte-array pool, and false is returned in every case.
           data = ((UlBinary)element).freeData();
           Support._memmgr.freeByteArray( data );
           return( false );
       }
   }
   static {
      new Controller();
   }
   
    /**
     * May be longer than _length; only the first _length bytes are meaningful.
     */
    private byte []  _data;
    private int      _length;
    /**
     * Zero until setCapacity runs, and the copy methods truncate to it, so a value with capacity 0
     * receives no bytes.
     */
    private int      _capacity = 0;

    public UlBinary() { 
        _length = 0;
        _data = null;
    }
    
    public final static UlBinary constant(byte [] data) {
        final int length = data.length;
        final int capacity = length;
        
        UlBinary rv = new UlBinary();
        // The given array itself becomes the buffer, and the capacity equals its length.
        rv._length = length;
        rv._capacity = capacity;
        rv._data = data;
        
        return rv;
    }

    public UlDomain getDomain() {
       return(UlDomain.alloc(11, _length, 0));
    }

    public int assign( UlValue other, UlDomain domain ) {
       return( assign( other ) );
    }

    int assign( UlValue other ) {
        int asa_error = 0;

        UlBinary v2 = (UlBinary) other;

        // The copy is cut to this value's capacity: with capacity 4 and a 6-byte source, only 4
        // bytes are taken.
        int new_length = _capacity;
        int other_length = v2._length;
        if (other_length > new_length) {
            other_length = new_length;
        }

        extend( other_length );

        _length = other_length;

        for ( int index = 0; index < other_length; index++ ) {
            _data[index] = v2._data[index];
        }

        return( asa_error );
    }

    int assignChar( UlValue other ) {
        int asa_error = 0;

        UlChar v2 = (UlChar) other;

        int new_length = _capacity;
        int other_length = v2.length();
        if (other_length > new_length) {
            other_length = new_length;
        }

        extend( other_length );

        _length = other_length;
        // Each char keeps only its low eight bits.
        char[] other_data = v2.getChars();

        for ( int index = 0; index < other_length; index++ ) {
            _data[index] = (byte) other_data[index];
        }

        return( asa_error );
    }

    int capacity() {
        return( _capacity );
    }

    public byte compare( UlValue other ) {
        UlBinary v2 = (UlBinary) other;
        int len1 = _length;
        int len2 = v2._length;
        // Bytes are compared unsigned and the shorter value is padded with zeros, so 0x01 and 0x01
        // 0x00 compare equal, while 0x80 sorts above 0x7F.
        int longest = len1 > len2 ? len1 : len2;
        int result = 0;

        for ( int i = 0; i < longest; i++ ) {
            int x = i < len1 ? 0xFF & _data[i] : 0;
            int y = i < len2 ? 0xFF & v2._data[i] : 0;

            if ( x != y ) {
                result = x > y ? 1 : -1;
                break;
            }
        }

        return( (byte) result );
    }

    public UlValue destroy() {
        Support._memmgr.freeUlBinary( this );
        return( null );
    }

    // Grow the internal buffer to hold at least length bytes.
    int extend( int length ) {

        // The buffer only grows, and the old contents are copied before the old array is freed;
        // with no buffer yet, even length 0 allocates one.
        if ( _data == null || length > _data.length ) {
            MemMgr mgr = Support._memmgr;
            byte[] new_data = mgr.allocByteArray( length );

            if ( _data != null ) {
                System.arraycopy( _data, 0, new_data, 0, _data.length );
                mgr.freeByteArray( _data );
            }

            _data = new_data;
        }

        return( _data.length );
    }

    byte [] freeData() {
        byte[] result = _data;
        _data = null;
        return( result );
    }

    public byte[] getData() {
        return( _data );
    }

    public int length() {
        return( _length );
    }

    public void retrieve( RowRetrieve retr ) {
        // Reads a length and then that many bytes; the capacity is not applied here.
        int bytes = (int) retr.retrieveInt( false );

        extend( bytes );
        _length = bytes;
        retr.retrieveBytes( _data, bytes );
    }

    public void reuse() {
        _length = 0;

        super.reuse();
    }

    // Set the maximum length of the value.
    void setCapacity( int capacity ) {
        _capacity = capacity;
    }

    // Fill the buffer from an input stream.
    public int setInputStream( InputStream is, long bytes ) {
        int len;
        int retval = 0;

        try {
            // Reads until len bytes arrive or the stream ends, so _length is the count actually
            // read. The stream is always closed, and an IOException in reading or closing gives
            // -157.
            len = Math.min( (int) bytes, _capacity );
            extend( len );
            int total = 0;
            while ( total < len ) {
                int n = is.read( _data, total, len - total );
                if ( n == -1 ) {
                    break;
                }
                total += n;
            }
            len = total;

            _length = len;
        } catch ( IOException e ) {
            retval = -157;
        } finally {
            try {
                is.close();
            } catch ( IOException e ) {
                retval = -157;
            }
        }

        return( retval );
    }

    final void setLength( int length ) {
        _length = length;
    }

    public void store( RowStore store ) {
        store.storeInt( false, _length );
        store.storeBytes( _data, _length );
    }

    // Store a byte at the given index, extending the length to cover it.
    void storeAt( int index, byte value ) {
        // An index at or past the capacity is ignored. Otherwise _length becomes index + 1 even if
        // it was longer, so storing at index 2 of a 5-byte value leaves 3 bytes.
        if ( index < _capacity ) {
            int new_length = index + 1;

            extend( new_length );
            _length = new_length;
            _data[index] = value;
        }
    }

}
