package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.UlChar;
import welredex.ultralite.runtime.UlCharReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream over a UlChar value, read through a UlCharReader.
 */
class JdbcAsciiStreamInput extends InputStream {

    private boolean _is_open = true;
    private UlCharReader _rdr;

    JdbcAsciiStreamInput(UlChar s) {
        _rdr = new UlCharReader(s);
    }

    /**
     * Returns the number of bytes that can be read from this stream,
     * as reported by the underlying reader.
     *
     * @return     the number of bytes available from the underlying reader.
     */
    public int available() throws IOException {
        if (!_is_open) {
            throw new IOException("stream not open");
        }
        return _rdr.available();
    }

    public void close() throws IOException {
        if (!_is_open) {
            throw new IOException("stream not open");
        }

        // The flag is cleared before the reader is closed, so even if that close throws, the
        // stream counts as closed and any later close throws "stream not open".
        _is_open = false;
        _rdr.close();
        _rdr = null;
    }

    public synchronized void mark(int readAheadLimit) {
        try {
            _rdr.mark(readAheadLimit);
        } catch (IOException e) {
            // ignore -- setting the mark is best effort
        }
    }

    public final boolean markSupported() {
        return true;
    }

    public int read() throws IOException {
        if (!_is_open) {
            throw new IOException("stream not open");
        }

        // keep only the low byte of each character
        int b = _rdr.read();
        // End of stream (-1) is passed through unmasked; masking it would turn it into 255 and
        // look like a data byte. A char such as 0x1234 comes back as 0x34.
        if (b != -1) {
            b &= 0xff;
        }
        return b;
    }

    public long skip(long n) throws IOException {
        if (!_is_open) {
            throw new IOException("stream not open");
        }

        return _rdr.skip(n);
    }

    public synchronized void reset() throws IOException {
        if (!_is_open) {
            throw new IOException("stream not open");
        }

        _rdr.reset();
    }

}
