/*
 * Wraps a byte stream of UTF-8 data as a Reader, decoding one to three bytes into each char
 * returned. read() does the decoding, and the array read calls it once per char. mark, reset and
 * close go to the wrapped stream. After close the stream reference is null, and the methods that
 * need it throw IOException.
 */
package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class ReaderFromUtf8 extends Reader {

    private InputStream _stream;
    /**
     * Holds the bytes of the char currently being decoded.
     */
    private byte[] _encoding;


    public ReaderFromUtf8(InputStream in) throws IOException {
        _stream = in;
        _encoding = new byte[3]; // UTF-8 encoding is 1 to 3 bytes
    }

    int available() throws IOException {
        return _stream.available();
    }

    /**
     * A second close throws, because _stream is already null.
     */
    public void close() throws IOException {
        if(_stream == null) {
            throw new IOException("attempting to read from a closed stream");
        }

        _stream.close();
        _stream = null;
    }

    public void mark(int readAheadLimit) throws IOException {
        if(_stream == null) {
            throw new IOException("attempting to read from a closed stream");
        }

        // The limit is tripled because each char can take up to three bytes in the stream.
        _stream.mark(readAheadLimit * 3);
    }

    public boolean markSupported() {
        boolean result = false;

        if(_stream != null) {
            result = _stream.markSupported();
        }

        return(result);
    }

    public int read() throws IOException {
        if(_stream == null) {
            throw new IOException("attempting to read from a closed stream");
        }

        int cur_char;
        int result = -1;
        
        if((cur_char = _stream.read()) != -1) {
            _encoding[0] = (byte) cur_char;

            /* Get the rest of the data for this character. */
            if((cur_char & 0x80) != 0) { /* 2 or 3-byte */
                // A lead byte with its top bit set needs a second byte, and a lead byte with bit
                // 0x20 also set needs a third. If the stream ends in the middle of a char, -1 is
                // returned and the partial bytes are dropped.
                if((cur_char = _stream.read()) != -1) {
                    _encoding[1] = (byte) cur_char;
                } else {
                    return(result);
                }

                if((_encoding[0] & 0x20) != 0) { /* 3-byte */
                    if((cur_char = _stream.read()) != -1) {
                        _encoding[2] = (byte) cur_char;
                    } else {
                        return(result);
                    }
                }
            }

            /* Convert UTF-8 data back into a single char */
            int index = 0;
            if((_encoding[index] & 0xff) <= 0x7f) { /* 1-byte */
                result = (char) (_encoding[index] & 0x7f);
            } else {
                if((_encoding[index] & 0xe0) != 0xe0) { /* 2-byte */
                    // Two-byte example: C3 A9 gives (3 << 6) | 0x29 = 0xE9. Three-byte example: E2
                    // 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                    result = (char) (((_encoding[index] & 0x1f) << 6) |
                        (_encoding[index + 1] & 0x3f));
                } else { /* 3-byte */
                    result = (char) (((_encoding[index] & 0x0f) << 12) |
                        ((_encoding[index + 1] & 0x3f) << 6) |
                        ((_encoding[index + 2] & 0x3f) << 0));
                }
            }
        }

        return(result);
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        int count = 0;
        int result;

        /* Massage params to verify */
        int end = off + len;
        // The end is clipped to the array length instead of throwing. -1 is returned only when the
        // stream ends before any char is read; otherwise the count read so far is returned.
        if(end > cbuf.length) {
            end = cbuf.length;
        }

        while(end > off) {
            if((result = read()) != -1) {
                cbuf[off++] = (char) result;
                count++;
            } else {
                /* End of stream found. */
                if(count == 0) {
                    count = -1;
                }
                
                break;
            }
        }

        return(count);
    }

    public boolean ready() throws IOException {
        if(_stream == null) {
            throw new IOException("attempting to read from a closed stream");
        }
        
        // Reports ready only when at least three bytes are available, enough for the longest
        // sequence, so a lone one-byte char still gives false.
        if(_stream.available() < 3) {
            return(false);
        } else {
            return(true);
        }
    }

    public void reset() throws IOException {
        if(_stream == null) {
            throw new IOException("attempting to read from a closed stream");
        }
        
        _stream.reset();
    }
}
