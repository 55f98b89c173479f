/*
 * Implements a JDBC PreparedStatement over the UltraLite runtime. Each parameter setter builds a
 * temporary typed value (a UlDomain plus a UlValue) and passes it to setValue. setValue copies or
 * converts it into that parameter's slot of the inherited input SQLDA and marks the slot defined
 * and non-null. execute, executeQuery and executeUpdate first require every slot to be defined,
 * then hand off to inherited statement logic. executeBegin/executeEnd record the output domains
 * and move the cursor's output SQLDA into this statement, where getString and getValue read it.
 * Indexes are 1-based at the JDBC surface and decremented before the SQLDA arrays are touched.
 */
package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.Dfo;
import welredex.ultralite.runtime.DomainConversion;
import welredex.ultralite.runtime.ReaderToUtf8;
import welredex.ultralite.runtime.Support;
import welredex.ultralite.runtime.UlBlob;
import welredex.ultralite.runtime.UlChar;
import welredex.ultralite.runtime.UlConnection;
import welredex.ultralite.runtime.UlCursor;
import welredex.ultralite.runtime.UlDateTime;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlDomain;
import welredex.ultralite.runtime.UlInteger;
import welredex.ultralite.runtime.UlSqlStmt;
import welredex.ultralite.runtime.UlSqlda;
import welredex.ultralite.runtime.UlTime;
import welredex.ultralite.runtime.UlTimestamp;
import welredex.ultralite.runtime.UlValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Keeps one defined flag per parameter beside the inherited input SQLDA and domains; the flags
 * gate every execute method and are reset by clearParameters.
 */
public class UlPreparedStatement extends UlStatement implements PreparedStatement {
    /**
     * Builds the input SQLDA from the domains first, then attaches the connection through the
     * inherited setter.
     */
    public UlPreparedStatement(UlConnection connection, UlDomain[] domains) {
        this(domains);
        setConnection(connection);
    }

    /**
     * Creates the input SQLDA for the given parameter domains and allocates one defined flag per
     * domain, all false. With null or zero domains the flag array stays null, so the execute
     * methods skip their parameter check entirely.
     */
    public UlPreparedStatement(UlDomain[] domains) {
        super();
        createInputSqlda(domains);
        if (domains != null) {
            final int count = domains.length;
            if (count > 0) {
                _in_defed = new boolean[count];
                if (_in_defed != null) {
                    for (int i = _in_defed.length; --i >= 0; ) {
                        _in_defed[i] = false;
                    }
                }
            }
        }
    }

    /**
     * Frees the output SQLDA through UlSqlda.free, whose return value replaces the field, and
     * drops the output domains and parameter flags.
     */
    public void nyi_completed() {
        _sqlda_out = UlSqlda.free(_sqlda_out);
        _domains_out = null;
        _in_defed = null;
    }

    /**
     * Releases this class's output state before the inherited close runs.
     */
    public void close() throws SQLException {
        nyi_completed();
        super.close();
    }

    /**
     * Raises error 111 from the error table; if createUlException finds no entry for that code,
     * nothing is thrown and null is returned.
     */
    public ResultSet open() throws SQLException {
        final SQLException e = createUlException(111);
        if (e != null) {
            throw e;
        }
        return null;
    }

    public boolean returnsResultSet() {
        return false;
    }

    /**
     * Resets the output SQLDA and domains, then gives the new cursor the result of deepCopy on the
     * input SQLDA (made with the input domains) rather than the statement's own SQLDA. A null
     * input SQLDA is passed on as null.
     */
    public UlCursor openBegin(UlDomain[] domain_out, UlDomain[] domain_in, int max_instances, int ircf_flags, String[] in_names, String[] out_names) {
        _sqlda_out = null;
        _domains_out = null;
        UlSqlda in_sqlda = _sqlda_in;
        if (in_sqlda != null) {
            in_sqlda = in_sqlda.deepCopy(_domains_in);
        }
        return new JdbcCursor(this, in_sqlda, domain_out, domain_in, max_instances, ircf_flags, in_names, out_names);
    }

    public UlCursor openBegin(UlDomain[] domain_out, UlDomain[] domain_in, int max_instances, int ircf_flags) {
        return openBegin(domain_out, domain_in, max_instances, ircf_flags, null, null);
    }

    /**
     * Intentionally empty; openBegin has already done all the setup this class needs.
     */
    public void openEnd(UlCursor cursor) {
    }

    /**
     * Stores one parameter. The 1-based index is decremented. The value is assigned directly only
     * when the caller's domain is the very same object as the parameter's domain; otherwise
     * DomainConversion converts it. A nonzero result goes to throwException, and only after that
     * are the defined flag set and the null flag cleared. Example: setInt(3, 7) writes slot 2.
     */
    void setValue(int column_number, UlValue value, UlDomain domain) throws SQLException {
        --column_number;
        final UlDomain param_domain = _domains_in[column_number];
        final UlValue param_value = _sqlda_in._value[column_number];
        final int retval = (domain == param_domain)
            ? param_value.assign(value, param_domain)
            : DomainConversion.convert(this, param_domain, domain, param_value, value);
        if (retval != 0) {
            throwException(retval);
        }
        _in_defed[column_number] = true;
        _sqlda_in._null[column_number] = false;
    }

    /**
     * Converts the stored output value from the column's output domain into the caller's value and
     * domain, and passes the result code to throwException. It then records the column's null flag
     * for wasNull. The index is decremented inside the third argument, and arguments evaluate left
     * to right, so the fifth argument and the later _null lookup both use the 0-based column.
     */
    void getValue(int column_number, UlValue value, UlDomain domain) throws SQLException {
        throwException(DomainConversion.convert(this, domain, _domains_out[--column_number], value, _sqlda_out._value[column_number]));
        _wasNull = _sqlda_out._null[column_number];
    }

    /**
     * Reports the null flag of the last column read through getValue, for example by getString.
     */
    public boolean wasNull() throws SQLException {
        return _wasNull;
    }

    /**
     * Remembers the output domains and clears any earlier output SQLDA before the inherited begin
     * runs, so getValue can later map each column to its domain.
     */
    public UlCursor executeBegin(UlDomain[] out_domains, UlDomain[] in_domains, int max_instances, int ircf_flags, String[] in_names, String[] out_names) throws SQLException {
        _sqlda_out = null;
        _domains_out = out_domains;
        return super.executeBegin(out_domains, in_domains, max_instances, ircf_flags, in_names, out_names);
    }

    /**
     * Moves the cursor's output SQLDA into this statement and nulls the cursor's field before the
     * inherited end receives the cursor. Columns are then read from _sqlda_out through
     * getString/getValue.
     */
    public void executeEnd(UlCursor cursor) throws SQLException {
        _sqlda_out = cursor._sqlda_out;
        cursor._sqlda_out = null;
        super.executeEnd(cursor);
    }

    /**
     * Same bookkeeping as the other executeBegin overload, for the Dfo-driven path.
     */
    public UlCursor executeBegin(UlDomain[] out_domains, UlDomain[] in_domains, Dfo dfo, String[] in_names, String[] out_names) {
        _sqlda_out = null;
        _domains_out = out_domains;
        return super.executeBegin(out_domains, in_domains, dfo, in_names, out_names);
    }

    /**
     * Same hand-over of the output SQLDA as the two-argument executeEnd, before the inherited Dfo
     * variant runs.
     */
    public void executeEnd(UlCursor cursor, Dfo dfo) throws SQLException {
        _sqlda_out = cursor._sqlda_out;
        cursor._sqlda_out = null;
        super.executeEnd(cursor, dfo);
    }

    /**
     * Unlike the other executeEnd overloads, this one leaves the output SQLDA on the cursor and
     * goes straight to the inherited code.
     */
    public void executeEnd(UlCursor cursor, boolean check_exists, Dfo _dfos) throws SQLException {
        super.executeEnd(cursor, check_exists, _dfos);
    }

    /**
     * Returns the byte that dfo.exists produces for this cursor.
     */
    public static byte exists(Dfo dfo, UlCursor cursor) {
        return dfo.exists(cursor);
    }

    /**
     * Marks every parameter undefined again. Values and null flags stored in the SQLDA are not
     * cleared, but each parameter must still be set before the next execute.
     */
    public void clearParameters() throws SQLException {
        validate();
        if (_in_defed != null) {
            for (int i = _in_defed.length; --i >= 0; ) {
                _in_defed[i] = false;
            }
        }
    }

    /**
     * Scans the flags from the last index down and passes -188 to throwException at the first
     * parameter that was never set. When all are set, executeStandAlone runs.
     */
    public boolean execute() throws SQLException {
        if (_in_defed != null) {
            for (int i = _in_defed.length; --i >= 0;) {
                if (!_in_defed[i]) {
                    throwException(-188);
                }
            }
        }
        return executeStandAlone();
    }

    /**
     * Runs the same parameter check as execute and then calls open, which raises error 111 if the
     * table has it.
     */
    public ResultSet executeQuery() throws SQLException {
        if (_in_defed != null) {
            for (int i = _in_defed.length; --i >= 0;) {
                if (!_in_defed[i]) {
                    throwException(-188);
                }
            }
        }
        return open();
    }

    /**
     * After the parameter check, zeroes _update_count, calls update and returns whatever count
     * update left in that field.
     */
    public int executeUpdate() throws SQLException {
        if (_in_defed != null) {
            for (int i = _in_defed.length; --i >= 0;) {
                if (!_in_defed[i]) {
                    throwException(-188);
                }
            }
        }
        _update_count = 0;
        update();
        return _update_count;
    }

    /**
     * For parameters of domain 12 or 10, the stream and its length go to the UlBlob already held
     * in the slot. Any other domain gets a character value of the given length, filled from the
     * stream as ASCII and stored through setValue, which may convert it.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        validate();
        // Index check used by the setters: error -159 when there is no input SQLDA or
        // checkColumnNumber rejects the 1-based index.
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = parameterIndex - 1;
        UlBlob blob = null;
        int typ = _domains_in[parameterIndex - 1].domain();
        if ((typ == 12) || (typ == 10)) {
            blob = (UlBlob) _sqlda_in._value[parameterIndex - 1];
        }
        if (blob == null) {
            UlDomain domain = UlDomain.alloc(8, length, 0);
            UlChar value = (UlChar) domain.create();
            value.setCharsAscii(x);
            setValue(parameterIndex, value, domain);
            domain.destroy(value);
        }
        else {
            // The blob path bypasses setValue, so the flags below are set by hand.
            blob.setInputStream(x, length);
            _in_defed[parameterIndex - 1] = true;
            _sqlda_in._null[parameterIndex - 1] = false;
        }
    }

    /**
     * Builds a decimal domain whose precision is the digit count and whose scale is x.scale(), so
     * the temporary value can hold x exactly before setValue converts it. A null x fails at
     * toString with NullPointerException.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = parameterIndex - 1;
        final String newstr = x.toString();
        final int len = newstr.length();
        final int dec = x.scale();
        // Drops a leading sign from the length, then one more character if there is a decimal
        // point. Example: -123.45 gives "-123.45", length 7, size 6, xxx 5, scale 2, so alloc(3,
        // 5, 2).
        final int size = (newstr.charAt(0) == '-' || newstr.charAt(0) == '+')
            ? len - 1
            : len;
        final int xxx = (newstr.indexOf('.', 0) > -1)
            ? size - 1
            : size;

        final UlDomain domain = UlDomain.alloc(3, xxx, dec);
        final UlValue value = domain.create();
        try {
            // A false result from setValue raises -157; the finally block destroys the temporary
            // value on both paths.
            if (value.setValue(x)) {
                setValue(parameterIndex, value, domain);
            }
            else {
                throwException(-157);
            }
        }
        finally {
            domain.destroy(value);
        }
    }

    /**
     * Takes the same blob-or-value split as setAsciiStream, but the non-blob path uses a value of
     * domain 11 filled with setInputStream. Unlike the ASCII and Unicode variants, the defined and
     * non-null flags are set after both branches.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = parameterIndex - 1;
        UlBlob blob = null;
        int typ = _domains_in[parameterIndex - 1].domain();
        if ((typ == 12) || (typ == 10)) {
            blob = (UlBlob) _sqlda_in._value[parameterIndex - 1];
        }
        if (blob == null) {
            UlDomain domain = UlDomain.alloc(11, length, 0);
            UlValue value = domain.create();
            final int retval = value.setInputStream(x, length);
            // The stream result is recorded with setError before its sign is checked; a negative
            // result raises -157 instead of storing the value.
            setError(retval);
            if (retval >= 0) {
                setValue(parameterIndex, value, domain);
            }
            else {
                throwException(-157);
            }
            domain.destroy(value);
        }
        else {
            blob.setInputStream(x, length);
        }
        _in_defed[parameterIndex - 1] = true;
        _sqlda_in._null[parameterIndex - 1] = false;
    }

    /**
     * Stores true as 1 and false as 0 in an integer value of domain code 24.
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        setInteger(parameterIndex, x ? 1 : 0, 24);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        setInteger(parameterIndex, x, 19);
    }

    /**
     * Wraps the array in a stream of its full length, so blob slots receive the bytes as a stream
     * and other slots receive a value of domain 11. A null array fails at x.length.
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        setBinaryStream(parameterIndex, new ByteArrayInputStream(x), x.length);
    }

    /**
     * Runs under the runtime's shared lock. A date value is borrowed from Support._memmgr, filled
     * from x, and returned in the finally block even if setValue throws.
     */
    public void setDate(int parameterIndex, Date x) throws SQLException {
        synchronized (UlSqlStmt.getSynchLock()) {
            validate();
            if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
                final SQLException e = createUlException(-159);
                if (e != null) {
                    throw e;
                }
            }
            final int column = parameterIndex - 1;
            final UlDomain domain = UlDomain.alloc(6, 0 , 0);
            final UlValue value = Support._memmgr.allocUlDate();
            value.javaDateToDateTime(x);
            try {
                setValue(parameterIndex, value, domain);
            }
            finally {
                Support._memmgr.freeUlDate(value);
            }
        }
    }

    /**
     * Same lock-and-borrow pattern as setDate, using a pooled double value and domain code 5.
     */
    public void setDouble(int parameterIndex, double x) throws SQLException {
        synchronized (UlSqlStmt.getSynchLock()) {
            validate();
            if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
                final SQLException e = createUlException(-159);
                if (e != null) {
                    throw e;
                }
            }
            final int column = parameterIndex - 1;
            final UlDomain domain = UlDomain.alloc(5, 0 , 0);
            final UlValue adouble = Support._memmgr.allocUlDouble();
            adouble.setValue(x);
            try {
                setValue(parameterIndex, adouble, domain);
            }
            finally {
                Support._memmgr.freeUlDouble(adouble);
            }
        }
    }

    /**
     * Same pattern with a pooled real value and domain code 4; the float is stored without
     * widening in this method.
     */
    public void setFloat(int parameterIndex, float x) throws SQLException {
        synchronized (UlSqlStmt.getSynchLock()) {
            validate();
            if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
                final SQLException e = createUlException(-159);
                if (e != null) {
                    throw e;
                }
            }
            final int column = parameterIndex - 1;
            final UlDomain domain = UlDomain.alloc(4, 0 , 0);
            final UlValue afloat = Support._memmgr.allocUlReal();
            afloat.setValue(x);
            try {
                setValue(parameterIndex, afloat, domain);
            }
            finally {
                Support._memmgr.freeUlReal(afloat);
            }
        }
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        setInteger(parameterIndex, x, 2);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        setInteger(parameterIndex, x, 20);
    }

    /**
     * Marks the slot null and defined without touching its stored value; sqlType is ignored.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int num = parameterIndex - 1;
        _sqlda_in._null[num] = true;
        _in_defed[num] = true;
    }

    /**
     * After the index check, ends in error -749 whenever the error table has that code.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = parameterIndex - 1;
        final SQLException e1 = createUlException(-749);
        if (e1 != null) {
            throw e1;
        }
    }

    /**
     * Checks the index, then defers to the four-argument form with scale 0, which checks the index
     * again and raises -749.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = parameterIndex - 1;
        setObject(parameterIndex, x, targetSqlType, 0);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = parameterIndex - 1;
        final SQLException e1 = createUlException(-749);
        if (e1 != null) {
            throw e1;
        }
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        setInteger(parameterIndex, x, 1);
    }

    /**
     * Blob slots (domain 12 or 10) receive the string as UTF-8 through ReaderToUtf8, with the char
     * count as the length. An IOException there is recorded with setError(-157) rather than
     * thrown, and the flags are still set. Other slots get a pooled character value sized to the
     * string length. A null x fails at x.length().
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        synchronized (UlSqlStmt.getSynchLock()) {
            validate();
            if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
                final SQLException e = createUlException(-159);
                if (e != null) {
                    throw e;
                }
            }
            final int column = parameterIndex - 1;
            final int len = x.length();
            UlBlob blob = null;
            int typ = _domains_in[parameterIndex - 1].domain();
            if ((typ == 12) || (typ == 10)) {
                blob = (UlBlob) _sqlda_in._value[parameterIndex - 1];
            }
            if (blob == null) {
                final UlDomain domain = UlDomain.alloc(8, len, 0);
                final UlChar value = Support._memmgr.allocUlChar(len);
                value.setChars(x);
                try {
                    setValue(parameterIndex, value, domain);
                }
                finally {
                    Support._memmgr.freeUlChar(value);
                }
            }
            else {
                final StringReader reader = new StringReader(x);
                try {
                    blob.setInputStream(new ReaderToUtf8(reader, (long) len), (long) len);
                } catch (IOException ioe) {
                    setError(-157);
                }
                _in_defed[parameterIndex - 1] = true;
                _sqlda_in._null[parameterIndex - 1] = false;
            }
        }
    }

    /**
     * Reads an output column as text under the shared lock. Before executeEnd has supplied an
     * output SQLDA, the index check raises -159.
     */
    public String getString(int columnindex) throws SQLException {
        synchronized (UlSqlStmt.getSynchLock()) {
            validate();
            if ((_sqlda_out == null) || !_sqlda_out.checkColumnNumber(columnindex)) {
                final SQLException e = createUlException(-159);
                if (e != null) {
                    throw e;
                }
            }
            final int column = columnindex - 1;
            String ret = null;
            // Output domain 10 is read from the blob's character stream one char at a time. The
            // reader is closed in finally, and read failures raise -157.
            if (_domains_out[columnindex - 1].domain() == 10) {
                UlBlob blob = (UlBlob.VarChar) _sqlda_out._value[columnindex - 1];
                StringBuffer b = new StringBuffer();
                try {
                    Reader reader = blob.getCharacterStream(this);
                    try {
                        for (int i = reader.read(); i != -1; i = reader.read())
                            b.append((char) i);
                    }
                    finally {
                        reader.close();
                    }
                } catch (IOException ioe) {
                    throwException(-157);
                }
                ret = b.toString();
            }
            else {
                // Any other domain is converted into a character value of domain 7 sized by the
                // column's charCount. A negative charCount falls back to 2048, so a column
                // reporting -1 gets a 2048-char buffer.
                int size = _domains_out[columnindex - 1].charCount();
                if (size < 0) {
                    size = 2048;
                }
                final UlDomain domain = UlDomain.alloc(7, size, 0);
                final UlChar value = Support._memmgr.allocUlChar(domain.size());
                try {
                    getValue(columnindex, value, domain);
                    ret = value.getValue();
                }
                finally {
                    Support._memmgr.freeUlChar(value);
                }
            }
            return ret;
        }
    }

    /**
     * Same lock-and-borrow pattern as setDate, using a pooled time value and domain code 14.
     */
    public void setTime(int parameterIndex, Time x) throws SQLException {
        synchronized (UlSqlStmt.getSynchLock()) {
            validate();
            if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
                final SQLException e = createUlException(-159);
                if (e != null) {
                    throw e;
                }
            }
            final int column = parameterIndex - 1;
            final UlDomain domain = UlDomain.alloc(14, 0 , 0);
            final UlDateTime value = (UlTime) Support._memmgr.allocUlTime();
            value.javaTimeToDateTime(x);
            try {
                setValue(parameterIndex, value, domain);
            }
            finally {
                Support._memmgr.freeUlTime(value);
            }
        }
    }

    /**
     * Same pattern with a pooled timestamp value and domain code 13.
     */
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        synchronized (UlSqlStmt.getSynchLock()) {
            validate();
            if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
                final SQLException e = createUlException(-159);
                if (e != null) {
                    throw e;
                }
            }
            final int column = parameterIndex - 1;
            final UlDomain domain = UlDomain.alloc(13, 0 , 0);
            final UlDateTime value = (UlTimestamp) Support._memmgr.allocUlTimestamp();
            value.javaTimestampToDateTime(x);
            try {
                setValue(parameterIndex, value, domain);
            }
            finally {
                Support._memmgr.freeUlTimestamp(value);
            }
        }
    }

    /**
     * Mirrors setAsciiStream, except that non-blob slots are filled with setCharsUnicode.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = parameterIndex - 1;
        UlBlob blob = null;
        int typ = _domains_in[parameterIndex - 1].domain();
        if ((typ == 12) || (typ == 10)) {
            blob = (UlBlob) _sqlda_in._value[parameterIndex - 1];
        }
        if (blob == null) {
            UlDomain domain = UlDomain.alloc(8, length, 0);
            UlChar value = (UlChar) domain.create();
            value.setCharsUnicode(x);
            setValue(parameterIndex, value, domain);
            domain.destroy(value);
        }
        else {
            blob.setInputStream(x, length);
            _in_defed[parameterIndex - 1] = true;
            _sqlda_in._null[parameterIndex - 1] = false;
        }
    }

    /**
     * Like the other setters that follow this pattern, raises error -749 after validate whenever
     * the error table has that code.
     */
    public void addBatch() throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

    public void setRef(int i, Ref x) throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

    /**
     * Only slots of domain 12 or 10 accept a Blob; any other domain raises -157. The stream and
     * length both come from the Blob argument.
     */
    public void setBlob(int i, Blob x) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(i)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = i - 1;
        UlBlob blob = null;
        final int typ = _domains_in[i - 1].domain();
        if ((typ == 12) || (typ == 10)) {
            blob = (UlBlob) _sqlda_in._value[i - 1];
        }
        if (blob == null) {
            throwException(-157);
        }
        else {
            blob.setInputStream(x.getBinaryStream(), x.length());
            _in_defed[i - 1] = true;
            _sqlda_in._null[i - 1] = false;
        }

    }

    /**
     * Same slot rule as setBlob. The Clob's characters are streamed as UTF-8 with the Clob length,
     * and an IOException is recorded with setError(-157) while the flags are still set.
     */
    public void setClob(int i, Clob x) throws SQLException {
        validate();
        if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(i)) {
            final SQLException e = createUlException(-159);
            if (e != null) {
                throw e;
            }
        }
        final int column = i - 1;
        UlBlob blob = null;
        final int typ = _domains_in[i - 1].domain();
        if ((typ == 12) || (typ == 10)) {
            blob = (UlBlob) _sqlda_in._value[i - 1];
        }
        if (blob == null) {
            throwException(-157);
        }
        else {
            Reader reader = x.getCharacterStream();
            long length = x.length();
            try {
                blob.setInputStream(new ReaderToUtf8(reader, length), length);
            } catch (IOException ioe) {
                setError(-157);
            }
            _in_defed[i - 1] = true;
            _sqlda_in._null[i - 1] = false;
        }

    }

    public void setArray(int i, Array x) throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

    /**
     * Raises -749 when the table has it; otherwise returns null.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
        return null;
    }

    public void setDate(int parameterIndex, Date x, Calendar cal)  throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

  public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

  public void setURL(int parameterIndex, URL x) throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        validate();
        final SQLException e = createUlException(-749);
        if (e != null) {
            throw e;
        }
        return null;
    }

    /**
     * Shared by setBoolean, setByte, setShort, setInt and setLong. The Java value is widened to
     * long and placed in a pooled integer value of the requested domain code. setValue then
     * assigns or converts it to the parameter's domain, and the finally block returns the value to
     * the pool.
     */
    private void setInteger(int parameterIndex, long x, int dtype) throws SQLException {
        synchronized (UlSqlStmt.getSynchLock()) {
            validate();
            if ((_sqlda_in == null) || !_sqlda_in.checkColumnNumber(parameterIndex)) {
                final SQLException e = createUlException(-159);
                if (e != null) {
                    throw e;
                }
            }
            final int column = parameterIndex - 1;
            final UlDomain domain = UlDomain.alloc(dtype, 0 , 0);
            final UlInteger value = Support._memmgr.allocUlInteger(domain);
            value.setValue(x);
            try {
                setValue(parameterIndex, value, domain);
            }
            finally {
                Support._memmgr.freeUlInteger(value);
            }
        }
    }

    // Builds the exception for an ASA error code from the error table; null when the code
    // is not found past the first table entry
    private static SQLException createUlException(int code) {
        int index = -1;
        // Linear search for the first table position holding the code. The message from
        // UlDefn.getAsaMsg and the SQLState from AsaError._states use that same position, and the
        // code becomes the vendor code.
        for (int i = 0; i < AsaError._codes.length; i++) {
            if (code == AsaError._codes[i]) {
                index = i;
                break;
            }
        }
        return index > 0 ? new SQLException(UlDefn.getAsaMsg(index), AsaError._states[index], code) : null;
    }

    /**
     * Output values of the last execution, moved here from the cursor in executeEnd and read by
     * getValue and getString.
     */
    public UlSqlda _sqlda_out;
    /**
     * Output domains recorded by executeBegin, indexed like _sqlda_out.
     */
    public UlDomain[] _domains_out;
    /**
     * Null flag of the most recent getValue call.
     */
    public boolean _wasNull;
    /**
     * True once a setter or setNull has filled the parameter. Null when the statement has no
     * parameters or after nyi_completed.
     */
    private boolean[] _in_defed;

    // JDBC 4.x methods
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    /**
     * Delegates to setString, so national strings follow the same blob-or-character storage.
     */
    public void setNString(int parameterIndex, String value) throws SQLException { setString(parameterIndex, value); }
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setClob(int parameterIndex, Reader reader) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    /**
     * Lengths above Integer.MAX_VALUE raise -749; smaller lengths are narrowed to int and passed
     * to the int-length overload.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
        setAsciiStream(parameterIndex, x, (int) length);
    }
    /**
     * Same length rule as the long-length setAsciiStream, forwarding to the int-length
     * setBinaryStream.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
        setBinaryStream(parameterIndex, x, (int) length);
    }
    /**
     * Same length rule; the int-length overload it reaches raises -749 itself.
     */
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
        setCharacterStream(parameterIndex, reader, (int) length);
    }
    /**
     * These stream setters without a length raise -749 whenever the table has that code.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { validate(); final SQLException e = createUlException(-749); if (e != null) { throw e; } }
}
