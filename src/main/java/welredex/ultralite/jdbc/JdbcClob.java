package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.UlBlob;
import welredex.ultralite.runtime.UlCursor;
import welredex.ultralite.runtime.UlDefn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

class JdbcClob implements Clob {

    private UlBlob _blob;
    private JdbcCursor _cursor;

    JdbcClob(UlCursor cursor, UlBlob blob) {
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

    // returns the CLOB data as the blob's ascii stream
    public InputStream getAsciiStream() throws SQLException {
        InputStream ret = null;
        try {
            ret = _blob.getAsciiStream(_cursor._parent);
            return ret;
        }
        catch (IOException ioe) {
            // translate IOException to SQLException
            SQLException sql_e = makeException(-157);
            // If -157 has no table entry, the IOException is dropped and null is returned.
            if (sql_e != null) {
                throw sql_e;
            }
        }
        return ret;
    }


    // returns contents of this CLOB as a stream of characters
    public Reader getCharacterStream() throws SQLException {
        Reader ret = null;
        try {
            ret = _blob.getCharacterStream(_cursor._parent);
            return ret;
        }
        catch (IOException ioe) {
            // translate IOException to SQLException
            SQLException sql_e = makeException(-157);
            if (sql_e != null) {
                throw sql_e;
            }
        }
        return ret;
    }

    // returns a contiguous substring of the CLOB
    // "The first character of this Clob object is at position 1."
    // - JavaSoft JavaDoc
    public String getSubString(long pos, int length) throws SQLException {
        String ret = null;
        try {
            // A pos of 0 or less skips the read entirely, and null is returned rather than an
            // empty string.
            if (pos > 0) {
                Reader cs = _blob.getCharacterStream(_cursor._parent);
                int c = -1;

                // seek to the pos
                long lcv = pos;
                // This loop reads pos characters, not pos-1. The last one read is the character at
                // position pos, and it becomes the first one appended. For pos 3, characters 1, 2
                // and 3 are read and c holds the third.
                while (lcv > 0) {
                    c = (int) cs.read();
                    lcv -= 1;
                }
                // grab a chunk
                StringBuffer buf = new StringBuffer(length);
                // Stops at end of stream or once length characters are taken. The next read
                // happens only while more are wanted, so nothing past the last returned character
                // is consumed. A length of 0 gives an empty string.
                while (c != -1 && length > 0) {
                    buf.append((char)c);
                    length--;
                    if (length > 0) {
                        c = cs.read();
                    }
                }
                ret = buf.toString();
                cs.close();
            }
        }
        catch (IOException ioe) {
            // translate IOException to SQLException
            SQLException sql_e = makeException(-157);
            if (sql_e != null) {
                throw sql_e;
            }
        }
        return ret;
    }

    // returns the length of the CLOB value in characters
    public long length() throws SQLException {
        // Counts characters, whereas JdbcBlob.length counts bytes.
        long len = _blob.getCharacterLength(_cursor._parent);
        return len;
    }

    // Determines the character position at which the specified substring
    // searchstr appears in the CLOB object, by delegating to
    // position(String)
    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(0,(int)searchstr.length()),
                        start);
    }

    // same as previous but takes a string as the search pattern
    public long position(String searchstr, long start) throws SQLException {
        // this function is not supported
        return 0;
    }

    // you are not allowed to put values into a clob. The welredex.ultralite.runtime.UlBlob
    // class does not allow you to set values into the blob, so we do not
    // allow you to set values either; a read-only error is raised
    public int setString(long pos, String str) throws SQLException {
        // not implemented
        SQLException sql_e = makeException(-749);
        // When -749 is missing from the error table, nothing is thrown and 0 is returned; the
        // other write methods below likewise return 0 or null.
        if (sql_e != null) {
            throw sql_e;
        }
        return 0;
    }
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        // not implemented
        SQLException sql_e = makeException(-749);
        if (sql_e != null) {
            throw sql_e;
        }
        return 0;
    }

    // the OutputStream class is used to place values into a clob
    // This class does not allow placing data into a clob, so we do not
    // allow creating an OutputStream to perform this function
    public OutputStream setAsciiStream(long pos) throws SQLException {
        // not implemented
        SQLException sql_e = makeException(-749);
        if (sql_e != null) {
            throw sql_e;
        }
        return null;
    }

    // same as the above, but for a character Writer
    public Writer setCharacterStream(long pos) throws SQLException {
        // not implemented
        SQLException sql_e = makeException(-749);
        if (sql_e != null) {
            throw sql_e;
        }
        return null;
    }

    // truncating is not allowed either
    public void truncate(long len) throws SQLException {
        // not implemented
        SQLException sql_e = makeException(-749);
        if (sql_e != null) {
            throw sql_e;
        }
    }

    // JDBC 4.x methods
    public void free() throws SQLException {}
    /**
     * Goes through getSubString, so pos is 1-based and a pos of 0 or less yields null. length is
     * narrowed to int, so only values up to Integer.MAX_VALUE keep their meaning.
     */
    public Reader getCharacterStream(long pos, long length) throws SQLException { return new java.io.StringReader(getSubString(pos, (int) length)); }

}
