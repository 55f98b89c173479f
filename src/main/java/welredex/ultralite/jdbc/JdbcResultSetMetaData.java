/*
 * Answers JDBC metadata queries for one cursor's result columns from three arrays the cursor hands
 * over: per-column domains, column names and table names. The domain array alone sets the column
 * count and the valid range, so every per-column method first calls checkColumn with a 1-based
 * index. Only isSigned, getColumnDisplaySize and getColumnType read a domain, and getColumnName
 * and getTableName read the name arrays. Every other query validates the column and then throws a
 * SQLException whose message and SQL state are looked up for code -749, returning a fixed default
 * only when that lookup yields nothing.
 */
package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlDomain;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** 
 * ResultSetMetaData implementation for the UltraLite JDBC driver
 */
class JdbcResultSetMetaData implements ResultSetMetaData
{
    /**
     * Used only by checkColumn, to report an invalid column number through the cursor's own error
     * path.
     */
    private JdbcCursor _parent;
    /**
     * One entry per result column, in select order; may be null, in which case the count is zero
     * and every column number is rejected.
     */
    private UlDomain[] _domains;
    /**
     * Indexed from zero, parallel to _domains; may be null or shorter than _domains, and missing
     * entries read back as an empty string.
     */
    private String[] _columnNames;
    /**
     * Same layout and fallback as _columnNames, giving each column's table name.
     */
    private String[] _tableNames;

    public JdbcResultSetMetaData(JdbcCursor parent,
                                 UlDomain[]  domains,
                                 String[]    columnNames,
                                 String[]    tableNames)
    {
        // The arrays are kept as references, not copied, so later changes by the caller show
        // through this object.
        this._domains = domains;
        this._parent = parent;
        this._columnNames = columnNames;
        this._tableNames = tableNames;
    }

    /** 
     * @see ResultSetMetaData
     */
    public int getColumnCount() throws SQLException
    {
        // A null domain array reports zero columns, which agrees with checkColumn rejecting every
        // column number in that state.
        if (_domains != null)
        {
            return _domains.length;
        }
        return 0;
    }

    /** 
     * @see ResultSetMetaData
     */
    public boolean isAutoIncrement(int column) throws SQLException
    {
        // Validating first means a bad column number reports -159 instead of the -749 error below.
        checkColumn(column);
        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            // AsaError._codes, _states and the message table behind UlDefn.getAsaMsg are read with
            // the same index, so the position of -749 in _codes selects its SQL state and message
            // text.
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        // A SQLException is built only when -749 was found at an index above zero; otherwise
        // exception stays null and the method falls through to its default.
        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // Default answer, reached only when no -749 exception could be built.
        return false;
    }

    /** 
     * @see ResultSetMetaData
     */
    public boolean isCaseSensitive(int column) throws SQLException
    {
        // Same order as the other unsupported queries: column check, then the -749 lookup.
        checkColumn(column);
        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        // With no exception built, the method does not throw and answers false below.
        if (exception != null)
        {
            throw exception;
        }
        return false;
    }

    /** 
     * @see ResultSetMetaData
     */
    public boolean isSearchable(int column) throws SQLException
    {
        checkColumn(column);
        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // Unlike most defaults here, the fallback claims the column can be searched.
        return true;
    }

    /** 
     * @see ResultSetMetaData
     */
    public boolean isCurrency(int column) throws SQLException
    {
        checkColumn(column);
        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        return false;
    }

    /** 
     * @see ResultSetMetaData
     */
    public int isNullable(int column) throws SQLException
    {
        checkColumn(column);
        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // The fallback uses the JDBC constant for unknown nullability rather than guessing either
        // way.
        return ResultSetMetaData.columnNullableUnknown;
    }

    /** 
     * @see ResultSetMetaData
     */
    public boolean isSigned(int column) throws SQLException
    {
        checkColumn(column);

        // JDBC columns count from 1 and the array from 0, so column 1 reads _domains[0].
        UlDomain domain = _domains[column - 1];

        // Signedness comes straight from the column's domain object.
        return domain.signed();
    }

    /** 
     * @see ResultSetMetaData
     */
    public int getColumnDisplaySize(int column) throws SQLException
    {
        checkColumn(column);

        UlDomain domain = _domains[column - 1];

        // The display size is the domain's character count, with no extra room added for a sign or
        // separators.
        return domain.charCount();
    }

    /** 
     * @see ResultSetMetaData
     */
    public String getColumnLabel(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // Fallback label is empty rather than the column name.
        return "";
    }

    /** 
     * @see ResultSetMetaData
     */
    public String getColumnName(int column) throws SQLException
    {
        checkColumn(column);

        if (_columnNames != null)
        {
            // Converts to a zero-based index before the bounds check, because the names array may
            // hold fewer entries than _domains.
            column--;
            // Example: three domains and two names; column 3 becomes index 2, which is not below
            // length 2, so an empty string is returned.
            if (column < _columnNames.length)
            {
                return _columnNames[column];
            }
        }
        // Reached when _columnNames is null or too short for this column.
        return "";
    }

    /** 
     * @see ResultSetMetaData
     */
    public String getSchemaName(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // An empty string stands for no schema when the -749 error cannot be built.
        return "";
    }

    /** 
     * @see ResultSetMetaData
     */
    public int getPrecision(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // Precision and scale both fall back to zero.
        return 0;
    }

    /** 
     * @see ResultSetMetaData
     */
    public int getScale(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        return 0;
    }

    /** 
     * @see ResultSetMetaData
     */
    public String getTableName(int column) throws SQLException
    {
        checkColumn(column);

        if (_tableNames != null)
        {
            // Same zero-based conversion and length check as getColumnName, applied to the table
            // names.
            column--;
            if (column < _tableNames.length)
            {
                return _tableNames[column];
            }
        }
        // An empty string stands for no known table.
        return "";
    }

    /** 
     * @see ResultSetMetaData
     */
    public String getCatalogName(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        return "";
    }

    /** 
     * @see ResultSetMetaData
     */
    public int getColumnType(int column) throws SQLException
    {
        checkColumn(column);

        // column was range-checked above, so the index is within _domains.
        UlDomain domain = _domains[column - 1];

        // map the UltraLite domain code to a java.sql.Types value
        switch (domain.domain())
        {
            // Several domain codes share one JDBC type: 1 and 22 give SMALLINT, 2 and 21 give
            // INTEGER, 20 and 23 give BIGINT, and 7 and 9 give VARCHAR.
            case 1:
                return Types.SMALLINT;

            case 2:
                return Types.INTEGER;

            case 3:
                return Types.NUMERIC;

            case 4:
                return Types.REAL;

            case 5:
                return Types.DOUBLE;

            case 6:
                return Types.DATE;

            case 7:
            case 9:
                return Types.VARCHAR;

            case 8:
                return Types.CHAR;

            case 10:
                return Types.LONGVARCHAR;

            case 11:
                return Types.BINARY;

            case 12:
                return Types.LONGVARBINARY;

            case 13:
                return Types.TIMESTAMP;

            case 14:
                return Types.TIME;

            case 19:
                return Types.TINYINT;

            case 20:
                return Types.BIGINT;

            case 21:
                return Types.INTEGER;

            case 22:
                return Types.SMALLINT;

            case 23:
                return Types.BIGINT;

            case 24:
                return Types.BIT;

            case 27:
                return Types.DECIMAL;

            case 28:
                return Types.VARBINARY;

            // Any code not listed, such as 15 through 18, 25, 26 or anything above 28, yields
            // Types.NULL instead of an error.
            default:
                return Types.NULL;
        }
    }

    /** 
     * @see ResultSetMetaData
     */
    public String getColumnTypeName(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // Fallback type name is empty even though getColumnType can still report a type code.
        return "";
    }

    /** 
     * @see ResultSetMetaData
     */
    public boolean isReadOnly(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // Fallback treats the column as updatable: not read-only here, and writable in both
        // methods below.
        return false;
    }

    /** 
     * @see ResultSetMetaData
     */
    public boolean isWritable(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        return true;
    }

    /** 
     * @see ResultSetMetaData
     */
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        return true;
    }

    /** 
     * @see ResultSetMetaData
     */
    public String getColumnClassName(int column) throws SQLException
    {
        checkColumn(column);

        SQLException exception = null;
        int ndx = -1;

        // find the error index for the SQL code
        for (int i = 0; i < AsaError._codes.length; i++)
        {
            if (AsaError._codes[i] == -749)
            {
                ndx = i;
                break;
            }
        }

        if (ndx > 0)
        {
            exception = new SQLException(UlDefn.getAsaMsg(ndx),
                AsaError._states[ndx],
                -749);
        }
        if (exception != null)
        {
            throw exception;
        }
        // Unlike the string fallbacks above, the class name falls back to null rather than an
        // empty string.
        return null;
    }

    /**
     * Column rule shared by every per-column method: the number must lie in 1 through
     * _domains.length, and a null _domains fails for every value.
     */
    protected void checkColumn(int column) throws SQLException
    {
        // If we have no domains or an illegal column then throw exception
        if (_domains == null || column < 1 || column > _domains.length)
        {
            // The error is routed through the parent cursor with code -159 rather than built here,
            // so it is reported the same way as the cursor's other errors.
            _parent.throwException(-159);
        }
    }

    // JDBC 4.x methods
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True only when this object itself implements iface; no inner object is consulted.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwrapping succeeds only for interfaces this class implements, such as
        // ResultSetMetaData, and returns this same object.
        if (iface.isInstance(this))
        {
            return iface.cast(this);
        }
        // Any other interface goes to JdbcSupport.throwUnsupported; the null below is what a
        // caller gets if that call returns.
        JdbcSupport.throwUnsupported();
        return null;
    }
}
