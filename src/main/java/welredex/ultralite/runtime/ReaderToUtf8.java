package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Encodes chars from a Reader as UTF-8 bytes. length is the expected char count. U+0000 is written
 * as the two bytes C0 80, not as one zero byte.
 */
public class ReaderToUtf8 extends InputStream {

    private Reader _reader;
    private byte[] _encoding;

    private char[] _buffer;
    private int _char_index;
    private int _chars_in_buffer;
    
    private long _length_left;
    private int _exact_length;
    private int _length;
    private int _index;


    public ReaderToUtf8(Reader reader, long length) throws IOException {
        _reader = reader;
        _encoding = new byte[3]; // UTF-8 encoding is 1 to 3 bytes

        /* Used to determine length needed. */
        _length_left = length;
        
        // Buffering the tail at construction lets a short value report its exact byte length up
        // front.
        fillBufferForEndOfStream();
        // _index 1 against _length 0 forces a char fetch on the first read.
        _index = 1; // Forces fetching a new char on the first read
        _length = 0;
    }

    void fillBufferForEndOfStream() throws IOException {
        // Once 32 or fewer chars remain, the rest is read into _buffer once so that the exact
        // remaining byte count is known.
        if((_length_left <= 32) && (_buffer == null)) {
            _buffer = new char[(int) _length_left];
            /* If the data is too short, the read() may return only a portion
             * of it.  This should not occur. */
            _chars_in_buffer = 0;
            // The loop stops on a read of 0 or -1, so _chars_in_buffer may be below _length_left.
            for (int n; _chars_in_buffer < _length_left
                    && (n = _reader.read(_buffer, _chars_in_buffer, (int) _length_left - _chars_in_buffer)) > 0; ) {
                _chars_in_buffer += n;
            }
            _char_index = 0;

            int exact_length = 0;
            int i = _chars_in_buffer;

            // Determine exact length
            
            while(i-- > 0) {
                char c_char = _buffer[i];

                /* Determine the encoding length. */
                int encoding_length = 3;
                // For example, "aé€" gives 1 + 2 + 3 = 6 bytes.
                if(((c_char >= 0x0001) && (c_char <= 0x007F))) { // 0x0001 to 0x007F
                    encoding_length = 1;
                } else if(c_char <= 0x07FF) { // 0x0080 to 0x07FF + 0x0000
                    encoding_length = 2;
                }

                exact_length += encoding_length;
            }

            _exact_length = exact_length;
        }
    }

    /**
     * Zero until the tail is buffered, then counts down by one per byte returned.
     */
    int getExactLength() {
        return(_exact_length);
    }
    
    int lengthLeft() {
        return((int) _length_left);
    }

    public int read() throws IOException {
        char c_char;
        int result = -1;

        if(_index >= _length) { // out of data so get more

            fillBufferForEndOfStream();
            // Counts one char per fetch, including the fetch that hits end of data, which then
            // sets it to 0.
            _length_left -= 1;

            if(_buffer != null) {
                // Data isn't a stream
                if(_char_index >= _chars_in_buffer) {
                    _buffer = null;
                    result = -1;
                } else {
                    result = _buffer[_char_index++];
                    // Counts the first byte of the char here; later bytes are counted at the else
                    // branch.
                    _exact_length--;
                }
            } else {
                /* Data from stream, so just read it. */
                result = (int)_reader.read();
            }

            if(result == -1) {
                _length_left = 0;
                return(-1);
            }

            /* Determine next block of data */
            c_char = (char) result;

            // Encode the next char to its UTF-8 representation
            
            byte[] buffer = _encoding;
            int index = 0;

            int encoding_length;
            
            if(((c_char >= 0x0001) && (c_char <= 0x007F))) { // 0x0001 to 0x007F
                if(buffer != null) {
                    buffer[index++] = (byte) c_char;
                }
                encoding_length = 1;
            } else if(c_char <= 0x07FF) { // 0x0080 to 0x07FF + 0x0000
                if(buffer != null) {
                    buffer[index++] = (byte) (0xC0 | ((c_char >> 6) & 0x1F));
                    buffer[index++] = (byte) (0x80 | (c_char & 0x3F));
                }
                encoding_length = 2;
            } else {
                if(buffer != null) {
                    buffer[index++] = (byte) (0xE0 | ((c_char >> 12) & 0x0F));
                    buffer[index++] = (byte) (0x80 | ((c_char >> 6) & 0x3F));
                    buffer[index++] = (byte) (0x80 | (c_char & 0x3F));
                }
                encoding_length = 3;
            }
            
            _length = encoding_length;
            // Returns the first byte now; the next reads return the rest from _encoding.
            result = _encoding[0] & 0xFF;
            _index = 1;

        } else { // _index < _length
            result = _encoding[_index++] & 0xFF;

            if(_buffer != null) {
                _exact_length--;
            }
        }

        return(result);
    }
}
