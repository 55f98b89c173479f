package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.UlBlob;
import welredex.ultralite.runtime.UlCursor;
import welredex.ultralite.runtime.UlDefn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

class JdbcBlob implements Blob {

    private UlBlob _blob;
    private JdbcCursor _cursor;

    JdbcBlob(UlCursor cursor, UlBlob blob) {
        _cursor = (JdbcCursor)cursor;
        _blob = blob;
    }

    // builds the SQLException for the given ASA error code; null if the
    // code is not found in the error table (or sits at its first entry)
    private static SQLException makeException(int code) {
        int idx = -1;
        for (int i = 0; i < AsaError._codes.length; i++) {
            if (code == AsaError._codes[i]) {
                idx = i;
                break;
            }
        }
        if (idx > 0) {
            return new SQLException(UlDefn.getAsaMsg(idx), AsaError._states[idx], code);
        }
        return null;
    }

    // returns a stream over the whole BLOB value; no starting position
    // is supported
    public InputStream getBinaryStream() throws SQLException {
        InputStream is = null;
        try {
            // the ascii stream is fetched first, but the binary stream
            // is what gets returned
            is = _blob.getAsciiStream(_cursor._parent);

            return _blob.getBinaryStream(_cursor._parent);
        }
        catch (IOException ioe) {
            // translate IOException to SQLException
            SQLException sql_e = makeException(-157);
            // If -157 has no entry in the error table, nothing is thrown and the IOException is
            // dropped.
            if (sql_e != null) {
                throw sql_e;
            }
        }
        return is;
    }


    // returns the subset of the blob at the length specified starting
    // from the specified pos
    // Note that the pos "begins at 1", so we will start by checking
    // to seek the appropriate amount but start at pos==0
    public byte[] getBytes(long pos, int length) throws SQLException {
        // pos is 1-based. A pos of 0 or less, or one past the end, gives an empty array. Otherwise
        // the count is clipped to what remains: total_len 10, pos 8, length 5 gives min(5, 10-7) =
        // 3 bytes.
        long total_len = _blob.getBinaryLength( _cursor._parent );
        int num_bytes = 0;

        if (pos <= 0 || 
            (pos-1) >= total_len) {
            num_bytes = 0;
        }
        else {
            // the number of bytes we want to return is the lesser of
            // the requested length or the maximum we can return given
            // the pos we start reading from
            num_bytes = (int)Math.min((long)length, (total_len - (pos-1)));
        }

        byte buf[] = new byte[num_bytes];
        InputStream is = null;

        try {
            is = _blob.getBinaryStream(_cursor._parent);

            // seek to (pos-1) in the stream
            int lcv = 0;
            // Skips the first pos-1 bytes one read at a time; the values read are discarded.
            while (lcv < (pos-1)) {
                boolean b = (is.read() != -1);
                lcv++;
            }

            // now, "lcv" equals pos-1, so read num_bytes
            lcv = (int)(pos-1);
            int eos_lcv = (int)(pos-1+num_bytes);
            while (eos_lcv > lcv) {
                int b = is.read();
                // The buffer index is lcv minus (pos-1), so it runs from 0 to num_bytes-1. With
                // pos 8 and 3 bytes, lcv goes 7..9 and the index goes 0..2.
                buf[lcv-(int)(pos-1)] = (byte) b;
                lcv++;
            }
            is.close();
        }
        catch (IOException ioe) {
            // translate IOException to SQLException
            SQLException sql_e = makeException(-157);
            if (sql_e != null) {
                throw sql_e;
            }
        }

        return buf;
    }

    // returns the binary length of the blob
    public long length() throws SQLException {
        // This is a byte count, unlike JdbcClob.length, which counts characters.
        long len = _blob.getBinaryLength(_cursor._parent);
        return len;
    }

    // searching for a pattern is not supported; always returns -1
    public long position(Blob pattern, long start) throws SQLException {
        // not implemented
        return (long)-1;
    }

    // same as the preceding method, but taking a byte[] as the pattern
    public long position(byte[] pattern, long start) throws SQLException {
        // not implemented
        return (long)-1;
    }


    // you are not allowed to put values into a blob. The welredex.ultralite.runtime.UlBlob
    // class does not allow you to set values into the blob, so we do not
    // allow you to set values into blobs either; a read-only error is raised
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        // translate "operation not supported" to SQLException
        SQLException sql_e = makeException(-749);
        // If -749 has no table entry, nothing is thrown and 0 bytes are reported as written; the
        // other write methods below likewise return 0 or null.
        if (sql_e != null) {
            throw sql_e;
        }
        return (int)0;
    }
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        // translate "operation not supported" to SQLException
        SQLException sql_e = makeException(-749);
        if (sql_e != null) {
            throw sql_e;
        }
        return (int)0;
    }

    // the OutputStream class is used to place blob values into a blob
    // This class does not allow placing data into a blob, so we do not
    // allow creating an OutputStream to perform this function
    public OutputStream setBinaryStream(long pos) throws SQLException {
        // translate "operation not supported" to SQLException
        SQLException sql_e = makeException(-749);
        if (sql_e != null) {
            throw sql_e;
        }
        return null;
    }

    // truncating is not allowed either
    public void truncate(long len) throws SQLException {
        // translate "operation not supported" to SQLException
        SQLException sql_e = makeException(-749);
        if (sql_e != null) {
            throw sql_e;
        }
    }

    // JDBC 4.x methods
    public void free() throws SQLException {}
    /**
     * Follows the same 1-based and clipping rules as getBytes. length is narrowed to int, so only
     * values up to Integer.MAX_VALUE keep their meaning.
     */
    public InputStream getBinaryStream(long pos, long length) throws SQLException { return new java.io.ByteArrayInputStream(getBytes(pos, (int) length)); }

}
