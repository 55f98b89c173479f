/*
 * Exposes the rows of an UltraLite cursor as a java.sql.ResultSet, reading column values that the
 * parent statement has fetched into the output SQLDA. Most typed getters first call validate. It
 * checks the cursor and connection, rejects reads before the first row or after the last, closes
 * the stream kept in _reader, and records the column's null state in _flags for wasNull. The
 * getter then allocates a scratch value of the wanted domain, lets DomainConversion fill it from
 * the stored column value, reads it out and destroys it. Columns of domain 10 or 12 are held as
 * UlBlob objects and are served through their stream, Blob and Clob views instead. Cursor moves go
 * through the parent's executeQueryFetch or the mother DFO's restart, and the DFO's state answers
 * the before-first and after-last questions.
 */
package welredex.ultralite.jdbc;

import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.DomainConversion;
import welredex.ultralite.runtime.UlBinary;
import welredex.ultralite.runtime.UlBlob;
import welredex.ultralite.runtime.UlChar;
import welredex.ultralite.runtime.UlCursor;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlDomain;
import welredex.ultralite.runtime.UlInteger;
import welredex.ultralite.runtime.UlSqlStmt;
import welredex.ultralite.runtime.UlSqlda;
import welredex.ultralite.runtime.UlUnicodeReader;
import welredex.ultralite.runtime.UlValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Read-only cursor: column indexes passed to its getters are 1-based and are turned into 0-based
 * slots of _domains_out and _sqlda_out, so column 1 is slot 0.
 */
public class JdbcCursor extends UlCursor implements ResultSet
{
    /**
     * Stored by setName and handed back by getCursorName; it stays null until setName is called.
     */
    private String      _name = null;
    /**
     * Last stream returned by getAsciiStream or getUnicodeStream. The next validate call closes it
     * and clears the field, so reading any column invalidates it. Streams from getBinaryStream and
     * getCharacterStream are not recorded here.
     */
    private InputStream _reader = null;
    
    /**
     * Hands the input and output domains, their explicit counts and the column and table names
     * straight to UlCursor.
     */
    public JdbcCursor(final UlSqlStmt stmt, final UlSqlda sqlda, final UlDomain[] domains_in,
                      final UlDomain[] domains_out, final int count_in, final int count_out,
                      final String[] column_names_in, final String[] table_names_in)
    {
        super(stmt, sqlda, domains_in, domains_out, count_in, count_out, column_names_in, table_names_in);
    }
    
    /**
     * Builds the cursor from a statement and its output domains only.
     */
    public JdbcCursor(final UlSqlStmt stmt, final UlDomain[] domains_out)
    {
        super(stmt, domains_out);
    }

    /**
     * Converts the stored value of a 1-based column into val, whose domain is dom. The decrement
     * makes the index 0-based for _domains_out and _sqlda_out, so column 3 reads slot 2.
     */
    void getValue(int col_ind, UlValue val, UlDomain dom) throws SQLException 
	{
        col_ind--;
        try 
		{
            // The code returned by DomainConversion.convert goes straight to throwException, so
            // the parent statement decides how a conversion result is raised.
            this.throwException(DomainConversion.convert(this._parent, dom, this._domains_out[col_ind], val, this._sqlda_out._value[col_ind]));
        }
        catch (SQLException ex) 
		{
            // SQLExceptions pass through unchanged so their own code survives; any other exception
            // thrown during conversion is mapped to code -157.
            throw ex;
        }
        catch (Exception x) 
		{
            throwException(-157);
        }
    }
    
    public void setName(final String name)
    {
    	this._name = name;
    }
    
    /**
     * Delegates to the parent statement, which must be a UlStatement or the cast throws
     * ClassCastException.
     */
    public void throwException(final int error_code) throws SQLException
    {
    	((UlStatement)this._parent).throwException(error_code);
    }
    
    /**
     * Same as the first constructor but without explicit input and output counts.
     */
    public JdbcCursor(final UlSqlStmt stmt, final UlSqlda sqlda, final UlDomain[] domains_in, 
    		          final UlDomain[] domains_out, final String[] column_names_in, 
    		          final String[] table_names_in)
    {
    	super(stmt, sqlda, domains_in, domains_out, column_names_in, table_names_in);
    }
    
    //java.sql.ResultSet implementation >>
	
	public void clearWarnings() throws SQLException 
	{
    	// The guard shared by most entry points: an inactive cursor, a missing parent or a missing
    	// connection maps to code -180, then the connection validates itself. No warning state is
    	// cleared here.
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
	}
    
	public void close() throws SQLException 
	{
		if(!this.isActive() || this._parent == null || this._parent._connection == null)
			throwAsaError(-180);
		((JdbcConnection)this._parent._connection).validate();
		// closeCursor is reached only after the connection has validated.
		this.closeCursor();
	}
	
	public int findColumn(final String column_name) throws SQLException 
	{
		// The parent resolves the name. Its index must use the same 1-based numbering as the
		// getters, because every name overload passes the result on unchanged.
		int ret = _parent.findColumnIndex(column_name);
		// The parent answers -1 for an unknown name, which is mapped to code -143.
		if(ret == -1)
		    throwAsaError(-143);
		return ret;
	}
	
	public InputStream getAsciiStream(final int column_idx) throws SQLException
	{
		// A null column yields null and also clears _reader, which validate has just closed.
		if(this.validate(column_idx))
        	return _reader = null;
        
		// long values (domains 10 and 12) are held as blobs
		final byte domain_id = this._domains_out[column_idx - 1].domain();
		UlBlob long_val = null;
		// For long columns the stored SQLDA value is the UlBlob itself, so no conversion is
		// needed.
		if(domain_id == 12 || domain_id == 10)
			long_val = (UlBlob)this._sqlda_out._value[column_idx - 1];
		
		// Other domains are converted to a domain-8 character value sized by the column's char
		// count and wrapped in an ASCII stream. val is destroyed only on failure, because on
		// success the stream goes on reading it.
		if(long_val == null)
		{
			UlDomain dom = UlDomain.alloc(8, this._domains_out[column_idx - 1].charCount(), 0);
			UlChar val = (UlChar)dom.create();
			try
			{
				this.getValue(column_idx, val, dom);
				_reader = new JdbcAsciiStreamInput(val);
			}
			catch(SQLException e)
			{
				dom.destroy(val);
				throw e;
			}
		}
		else try
			 {
			 	 // The blob builds its ASCII stream through the parent statement; an IOException
			 	 // becomes code -157.
			 	 this._reader = long_val.getAsciiStream(this._parent);
			 }
			 catch(IOException e)
			 {
				 this.throwException(-157);
			 }

		// Keeping the stream in _reader lets the next getter's validate close it.
		return _reader;
	}
	
	public InputStream getAsciiStream(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getAsciiStream(column_index);
	}
	
	public BigDecimal getBigDecimal(final int column_index, final int num_of_decimals) throws SQLException 
	{
		if(this.validate(column_index))
			return null;
		
		// Converts to domain 3, using the column's char count as length and num_of_decimals as
		// scale, then reads a BigDecimal at that scale. The finally block destroys val on every
		// path.
		UlDomain dom = UlDomain.alloc(3, this._domains_out[column_index - 1].charCount(), num_of_decimals);
    	final UlValue val = dom.create();
    	try 
    	{
    		getValue(column_index, val, dom);
    		return val.getBigDecimalValue(num_of_decimals);
        }
    	catch (SQLException ex) 
    	{
    		throw ex;
    	}
    	finally
    	{
    		dom.destroy(val);
        }
	}
	
	public BigDecimal getBigDecimal(final int column_index) throws SQLException 
	{
		// The one-argument forms are not supported and throw the exception built for code -749.
		throw asaError(-749);
	}
	
	public BigDecimal getBigDecimal(final String column_name, final int num_of_decimals) throws SQLException 
	{
		return this.getBigDecimal(this.findColumn(column_name), num_of_decimals);
	}
	
	public BigDecimal getBigDecimal(final String column_name) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public InputStream getBinaryStream(final int column_index) throws SQLException
	{
		if(this.validate(column_index))
        	return null;
			
		final byte domain_id = this._domains_out[column_index - 1].domain();
		UlBlob long_val = null;
		if(domain_id == 12 || domain_id == 10)
			long_val = (UlBlob)this._sqlda_out._value[column_index - 1];
		
		InputStream ret = null;
		if(long_val == null)
		{
			// Non-long columns are not converted. Only domains 11 and 28, read as UlBinary, are
			// accepted; any other domain gives code -157.
			final byte t =  _domains_out[(column_index - 1)].domain();
			if(t == 11 || t == 28)
			{
			    UlBinary binary = (UlBinary)_sqlda_out._value[(column_index - 1)];
			    // The stream covers only the first length() bytes of the array from getData.
			    ret = new ByteArrayInputStream(binary.getData(), 0, binary.length());
			}
			else
				throwException(-157);
		}
		else try
			 {
			 	// The blob's binary stream is returned directly and is not kept in _reader, so
			 	// validate never closes it.
			 	ret = long_val.getBinaryStream(this._parent);
			 }
			 catch(IOException e)
			 {
				 this.throwException(-157);
			 }

		return ret;
	}

	public InputStream getBinaryStream(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getBinaryStream(column_index);
	}
	
	public boolean getBoolean(final int column_index) throws SQLException 
	{
		// Converts through domain 24. Any non-zero integer is true, so a stored 2 reads as true.
		boolean ret = this.getInteger(column_index, 24) != 0;
        // validate sets the high bits of _flags for a null column, and getInteger returns 0 for
        // it, so a null reads as false.
        if((_flags & ~0x7F) != 0) 
        	ret = false;
        return ret;
    }
	
	public boolean getBoolean(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getBoolean(column_index);
	}
	
	public byte getByte(final int column_index) throws SQLException 
	{
		// The int-to-byte cast keeps only the low 8 bits: a converted 300 (0x12C) comes back as 44
		// (0x2C).
		return (byte)this.getInteger(column_index, 19);
    }

	public byte getByte(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getByte(column_index);
	}

    public byte[] getBytes(final int column_idx) throws SQLException
    {
    	if(this.validate(column_idx))
    		return null;
		
		final byte domain_id = this._domains_out[column_idx - 1].domain();
		UlBlob long_val = null;
		if(domain_id == 12 || domain_id == 10)
			long_val = (UlBlob)this._sqlda_out._value[column_idx - 1];
		
		byte[] buff = null;
		long buff_len;
		if(long_val != null)
		{
			// For long values the total length comes from the blob, and the array is sized by
			// casting that length to int. It is then filled one byte per read call from the blob's
			// binary stream.
			buff_len  = long_val.getBinaryLength(_parent);
			buff = new byte[(int)buff_len];
			try
			{
				InputStream in = long_val.getBinaryStream(_parent);
				for(int i = 0; i < buff_len; ++i)
					buff[i] =(byte)in.read();
			}
			catch(IOException e)
			{
				throwAsaError(-157);
			}
		}
		else
		{
			// Other columns are converted to domain 11, sized by the column's size(). Only the
			// first length() bytes of the result are copied, so the returned array has exactly the
			// value's length, and val is destroyed in the finally block.
			UlDomain dom = UlDomain.alloc(11, this._domains_out[column_idx - 1].size(), 0);
			UlBinary val = (UlBinary)dom.create();
			try
			{
				getValue(column_idx, val, dom);
				buff = new byte[val.length()];
				System.arraycopy(val.getData(), 0, buff, 0, buff.length);
			}
			finally
			{
				dom.destroy(val);
			}
		}
		return buff;
    }
    
    public byte[] getBytes(final String column_name) throws SQLException
	{
    	final int column_index = this.findColumn(column_name);
		return this.getBytes(column_index);
	}
    
    public Reader getCharacterStream(final int column_index) throws SQLException
	{
    	if(this.validate(column_index))
    		return null;
		
		final byte domain_id = this._domains_out[column_index - 1].domain();
		UlBlob long_val = null;
		
		// Only long columns, domain 10 or 12, have a character stream; any other domain gets code
		// -749.
		if(domain_id == 12 || domain_id == 10)
			long_val = (UlBlob)this._sqlda_out._value[column_index - 1];
		
		if(long_val == null)
		{
			throwAsaError(-749);
			return null;
		}
		
		Reader ret = null;
		try
		{
			// The reader is not kept in _reader, so later getters do not close it.
			ret = long_val.getCharacterStream(this._parent);
		}
		catch(IOException e)
		{
		    this.throwException(-157);
		}
		return ret;
	}
	
	public Reader getCharacterStream(final String column_name) throws SQLException
	{
		// Only the index form works; the name form throws the -749 exception, and so does
		// getNCharacterStream when called with a name.
		throw asaError(-749);
	}
	
	public int getConcurrency() throws SQLException
	{
		throw asaError(-749);
	}
	
	public String getCursorName() throws SQLException
	{
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
		// Returns whatever setName stored, after the shared cursor and connection guard.
		return _name;
	}
	
	public Date getDate(final int column_index) throws SQLException 
	{
		if(this.validate(column_index))
			return null;
		
        // Converts to domain 6 and keeps only the millisecond value of the resulting Java date.
        final UlDomain dom = UlDomain.alloc(6, 0, 0);
        final UlValue val = dom.create();
        try 
        {
            getValue(column_index, val, dom);
            return new Date(val.dateTimeToJavaDate().getTime());
        }
        finally 
        {
            dom.destroy(val);
        }
	}
	
	public Date getDate(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getDate(column_index);
	}
	
	public double getDouble(final int column_index) throws SQLException
	{
		// A null column reads as 0; wasNull tells it apart from a stored 0.
		if(this.validate(column_index))
			return 0;
		
		double ret = 0;
		// Converts to domain 5 and reads it with getDoubleValue; val is destroyed in the finally
		// block.
		final UlDomain dom = UlDomain.alloc(5, 0, 0);
        final UlValue val = dom.create();
        try 
        {
            getValue(column_index, val, dom);
            ret = val.getDoubleValue();
        }
        finally 
        {
            dom.destroy(val);
        }
		return ret;
	}
	
	public double getDouble(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getDouble(column_index);
	}
	
	public float getFloat(final int column_index) throws SQLException
	{
		if(this.validate(column_index))
			return 0;
		
		float ret;
		// Converts to domain 4 and reads it with getRealValue.
		final UlDomain dom = UlDomain.alloc(4, 0, 0);
        final UlValue val = dom.create();
        try 
        {
            getValue(column_index, val, dom);
            ret = val.getRealValue();
        }
        finally 
        {
            dom.destroy(val);
        }
		return ret;
	}
	
	public float getFloat(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getFloat(column_index);
	}

	public int getInt(final int column_index) throws SQLException
	{
		// Converts through domain 2; the cast to int keeps the low 32 bits of the long that
		// getInteger returns.
		return (int)this.getInteger(column_index, 2);
	}
	
	public int getInt(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getInt(column_index);
	}
	
	public long getLong(final int column_index) throws SQLException
	{
		// Converts through domain 20 and returns the long without narrowing.
		return this.getInteger(column_index, 20);
	}
	
	public long getLong(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getLong(column_index);
	}
	
	public ResultSetMetaData getMetaData() throws SQLException
	{
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
		// Each call builds a new metadata object over this cursor's output domains, column names
		// and table names.
		return new JdbcResultSetMetaData(this, this._domains_out, this._column_names_out, this._table_names_out);
	}
	
	public Object getObject(final int column_index) throws SQLException
	{
		if(this.validate(column_index))
			return null;
		return null;
	}
	
	public Object getObject(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getObject(column_index);
	}
	
	public short getShort(final int column_index) throws SQLException
	{
		// Converts through domain 1; the cast to short keeps the low 16 bits, so 70000 becomes
		// 4464.
		return (short)this.getInteger(column_index, 1);
	}
	
	public short getShort(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getShort(column_index);
	}
	
	public String getString(final int column_index) throws SQLException
	{
		if(this.validate(column_index))
			return null;
		
		String s = null;
		// Every domain except 10 goes through conversion to a domain-8 character value sized by
		// the column's char count, including the long domain 12.
		if(_domains_out[column_index - 1].domain() != 10)
		{
			UlDomain dom = UlDomain.alloc(8, this._domains_out[column_index - 1].charCount(), 0);
			UlChar val = (UlChar)dom.create();
			try
			{
			    getValue(column_index, val, dom);
			    s = val.getValue();
			}
			finally
			{
			    dom.destroy(val);
			}
		}
		else
		{
			// Domain 10 is stored as UlBlob.VarChar. Its character stream is read one char at a
			// time until -1 and is closed in the finally block even when a read fails; an
			// IOException becomes code -157.
			UlBlob.VarChar long_val = (UlBlob.VarChar)this._sqlda_out._value[column_index - 1];
			StringBuffer buff = new StringBuffer();
			try
			{
				Reader rdr = long_val.getCharacterStream(_parent);
				try
				{
					int ch = rdr.read();
					while(ch != -1)
					{
						buff.append((char)ch);
						ch = rdr.read();
					}
				}
				finally
				{
					rdr.close();
				}
			}
			catch(IOException e)
			{
				throwException(-157);
			}
			s = buff.toString();
		}
		return s;
	}

	public String getString(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getString(column_index);
	}
	
	public Time getTime(final int column_index) throws SQLException
	{
		if(this.validate(column_index))
			return null;
		
        // Converts to domain 14 and wraps the millisecond value in a Time.
        final UlDomain dom = UlDomain.alloc(14, 0, 0);
        final UlValue val = dom.create();
        try 
        {
            getValue(column_index, val, dom);
            return new Time(val.dateTimeToJavaDate().getTime());
        }
        finally 
        {
            dom.destroy(val);
        }
	}

	public Time getTime(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getTime(column_index);
	}
	
	public Timestamp getTimestamp(final int column_index) throws SQLException
	{
		if(this.validate(column_index))
			return null;
		
        // Converts to domain 13 and wraps the millisecond value in a Timestamp.
        final UlDomain dom = UlDomain.alloc(13, 0, 0);
        final UlValue val = dom.create();
        try 
        {
            getValue(column_index, val, dom);
            return new Timestamp(val.dateTimeToJavaDate().getTime());
        }
        finally 
        {
            dom.destroy(val);
        }
	}
	
	public Timestamp getTimestamp(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getTimestamp(column_index);
	}
	
	public InputStream getUnicodeStream(final int column_index) throws SQLException
	{
		if(this.validate(column_index))
        	return null;
		
		// Unlike getAsciiStream there is no long-value branch: every column, including domains 10
		// and 12, is converted to a domain-8 character value. On success val stays alive for the
		// UlUnicodeReader and is destroyed only on failure.
		UlDomain dom = UlDomain.alloc(8, this._domains_out[column_index - 1].charCount(), 0);
		UlChar val = (UlChar)dom.create();
		try
		{
			this.getValue(column_index, val, dom);
			_reader = new UlUnicodeReader(val);
		}
		catch(SQLException e)
		{
			dom.destroy(val);
			throw e;
		}
		// Kept in _reader so the next validate closes it.
		return _reader;
	}
	
	public InputStream getUnicodeStream(final String column_name) throws SQLException
	{
		final int column_index = this.findColumn(column_name);
		return this.getUnicodeStream(column_index);
	}
	
	public SQLWarning getWarnings() throws SQLException
	{
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
		// Returns null after the shared guard.
		return null;
	}
	
	public boolean next() throws SQLException
	{
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
    	// Moves one row forward through the parent. relative and previous also pass false and
    	// absolute passes true, so the 1 here counts as an offset from the current row.
    	return this._parent.executeQueryFetch(this, false, 1);
	}
	
	public boolean wasNull() throws SQLException
	{
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
		// validate sets every bit above 0x7F for a null column and clears them for a non-null one,
		// so this reports the null state of the last column a getter checked.
		return (_flags & ~0x7F) != 0;
	}
	
	
	public boolean absolute(final int row_index) throws SQLException
	{
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
		// Passing true selects absolute positioning, with row_index as given; first passes 1 and
		// last passes -1.
		return this._parent.executeQueryFetch(this, true, row_index);
	}
	
	public boolean relative(final int offset) throws SQLException
	{
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
		// The offset is taken from the current row, the same path next uses with 1 and previous
		// uses with -1.
		return this._parent.executeQueryFetch(this, false, offset);
	}

	public boolean isBeforeFirst() throws SQLException 
    {
		// state 2: positioned before the first row
		if(this.getMotherDfo().getState(this) != 2) 
			return false;
		return true;
    }
	
	public boolean isAfterLast() throws SQLException 
	{
		// state 3: positioned after the last row
		if(this.getMotherDfo().getState(this) != 3) 
			return false;
		return true;
    }

    public boolean previous() throws SQLException
    {
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
		return this._parent.executeQueryFetch(this, false, -1);
    }

    public boolean isFirst() throws SQLException 
    {
    	boolean ret = false;
    	
    	// Before the first row there is no current row, so the answer is false without moving.
    	if(isBeforeFirst())
    		return false;
    	
    	// The answer comes from moving the cursor one step back, checking for the before-first
    	// state, then stepping forward again. On row 1 the step lands before the first row and
    	// gives true; on row 3 it lands on row 2 and gives false.
    	relative(-1);
    	
    	if(isBeforeFirst())
    		ret = true;
    	
    	relative(1);
    	return ret;
    }
	
	public boolean isLast() throws SQLException 
	{
    	boolean ret = false;
    	
    	// After the last row there is no current row, so the answer is false without moving.
    	if(isAfterLast())
    		return false;
    	
    	// Mirror of isFirst: one step forward, check for the after-last state, one step back. On
    	// the last row the forward step lands after it and gives true.
    	relative(1);
    	    	
    	if(isAfterLast())
    		ret = true;
    	
    	relative(-1);
    	return ret;
    }

    public void beforeFirst() throws SQLException 
    {
    	// Restarting with direction 1 must leave the DFO in state 2, before the first row; any
    	// other state throws a plain SQLException before the cursor's own restart runs.
    	if(this.getMotherDfo().restart(this, (byte)1) != 2)
    		throw new SQLException("failed to move the cursor before the first row");
    	this.restart();
    }
    
    public void afterLast() throws SQLException 
    {
    	// Direction -1 must leave the DFO in state 3, after the last row.
    	if(this.getMotherDfo().restart(this, (byte)-1) != 3)
    		throw new SQLException("failed to move the cursor after the last row");
    	this.restart();
    }

    public boolean first() throws SQLException 
    {
        return this.absolute(1);
    }
    
    public boolean last() throws SQLException 
    {
        // -1 is handed to the parent as the absolute row index for the last row.
        return this.absolute(-1);
    }
    
    public boolean rowUpdated() throws SQLException 
    {
    	// Row-change detection is not supported and throws the -749 exception.
    	throw asaError(-749);
    }
    
    public boolean rowInserted() throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public boolean rowDeleted() throws SQLException 
    {
    	throw asaError(-749);
    }
    
    /**
     * Every update method in this class, by index or by name, throws the exception built for code
     * -749, so rows cannot be changed through this cursor.
     */
    public void updateNull(final int column_index) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateBoolean(final int column_index, final boolean x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateByte(final int column_index, final byte x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateShort(final int column_index, final short x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateInt(final int column_index, final int x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateLong(final int column_index, final long x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateFloat(final int column_index, final float x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
	public void updateDouble(final int column_index, final double x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateBigDecimal(final int column_index, final BigDecimal x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateString(final int column_index, final String x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateBytes(final int columnIndex, final byte[] x) throws SQLException
	{
		throw asaError(-749);
	}
	
	public void updateDate(final int column_index, final Date x) throws SQLException
	{
		throw asaError(-749);
	}
	
	public void updateTime(int column_index, final Time x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateTimestamp(final int column_index, final Timestamp x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateAsciiStream(final int column_index, final InputStream x, final int length) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateBinaryStream(final int column_index, final InputStream x, final int length) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateCharacterStream(final int columnIndex, final Reader x, final int length) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateObject(final int column_index, final Object x, final int sc) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateObject(final int column_index, final Object x) throws SQLException 
	{
		throw asaError(-749);
	}
   
	public void updateNull(final String column_name) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateBoolean(final String column_name, final boolean x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateByte(final String column_name, final byte x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateShort(final String column_name, final short x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateInt(final String column_name, final int x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateLong(final String column_name, final long x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
    public void updateFloat(final String column_name, final float x) throws SQLException 
    {
    	throw asaError(-749);
    }
    
	public void updateDouble(final String column_name, final double x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateBigDecimal(final String column_name, final BigDecimal x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateString(final String column_name, final String x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateBytes(final String column_name, final byte[] x) throws SQLException
	{
		throw asaError(-749);
	}
	
	public void updateDate(final String column_name, final Date x) throws SQLException
	{
		throw asaError(-749);
	}
	
	public void updateTime(final String column_name, final Time x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateTimestamp(final String column_name, final Timestamp x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateAsciiStream(final String column_name, final InputStream x, final int length) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateBinaryStream(final String column_name, final InputStream x, final int length) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateCharacterStream(final String column_name, final Reader x, final int length) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateObject(final String column_name, final Object x, final int sc) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateObject(final String column_name, final Object x) throws SQLException 
	{
		throw asaError(-749);
	}
    
	/**
	 * Inserting, updating, deleting and refreshing rows, and moving to the insert row, all throw
	 * the -749 exception.
	 */
	public void insertRow() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateRow() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void deleteRow() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void refreshRow() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void cancelRowUpdates() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void moveToInsertRow() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void moveToCurrentRow() throws SQLException 
	{
		throw asaError(-749);
	}
	
	/**
	 * Throws the -749 exception rather than returning the parent statement.
	 */
	public Statement getStatement() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Object getObject(final int column_index, final Map map) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Ref getRef(final int column_index) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Blob getBlob(final int column_index) throws SQLException 
	{
		if(this.validate(column_index))
           	return null;
		
		// A Blob view exists only for long domains 10 and 12; JdbcBlob wraps the stored UlBlob
		// together with this cursor.
		final byte domain_id = this._domains_out[column_index - 1].domain();
		UlBlob long_val = null;
		if(domain_id == 12 || domain_id == 10)
			long_val = (UlBlob)this._sqlda_out._value[column_index - 1];
		
		if(long_val != null)
			return new JdbcBlob(this, long_val);

		// Any other domain gets code -157.
		this.throwException(-157);
		return null;
	}
	
	public Clob getClob(final int column_index) throws SQLException 
	{
		if(this.validate(column_index))
           	return null;
		
		// Same domain rule as getBlob, so a column of domain 10 or 12 can be read either as a Blob
		// or as a Clob.
		final byte domain_id = this._domains_out[column_index - 1].domain();
		UlBlob long_val = null;
		if(domain_id == 12 || domain_id == 10)
			long_val = (UlBlob)this._sqlda_out._value[column_index - 1];
		
		if(long_val != null)
			return new JdbcClob(this, long_val);
		
		this.throwException(-157);
		return null;
	}
	
	public Array getArray(final int column_index) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Object getObject(final String column_name, final Map map) throws SQLException 
	{
		final int column_index = this.findColumn(column_name);
		// Forwards to the index form, which throws the -749 exception.
		return this.getObject(column_index, map);
	}
	
	public Ref getRef(final String column_name) throws SQLException 
	{
		final int column_index = this.findColumn(column_name);
		return this.getRef(column_index);
	}
	
	public Blob getBlob(final String column_name) throws SQLException 
	{
		final int column_index = this.findColumn(column_name);
		return this.getBlob(column_index);
	}
	
	public Clob getClob(final String column_name) throws SQLException 
	{
		final int column_index = this.findColumn(column_name);
		return this.getClob(column_index);
	}
	
	public Array getArray(final String column_name) throws SQLException 
	{
		final int column_index = findColumn(column_name);
        return this.getArray(column_index);
	}
	
	/**
	 * The Calendar variants of the date and time getters are not supported.
	 */
	public Date getDate(final int column_index, final Calendar cal) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Date getDate(final String column_name, final Calendar cal) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Time getTime(final int column_index, final Calendar cal) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Time getTime(final String column_name, final Calendar cal) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Timestamp getTimestamp(final int column_index, final Calendar cal) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public Timestamp getTimestamp(final String column_name, final Calendar cal) throws SQLException 
	{
		throw asaError(-749);
	}
	
	/**
	 * Fetch direction, fetch size, getRow and getType all throw the -749 exception.
	 */
	public void setFetchDirection(final int direction) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public int getFetchDirection() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void setFetchSize(final  int rows) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public int getFetchSize() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public int getRow() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public int getType() throws SQLException 
	{
		throw asaError(-749);
	}
	
	public URL getURL(final int column_index) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public URL getURL(final String column_name) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateBlob(final int column_index, final Blob x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateBlob(final String column_name, final Blob x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateRef(final int column_index, final Ref x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateRef(final String column_name, final Ref x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateClob(final int column_index, final Clob x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateClob(final String column_name, final Clob x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateArray(final int column_index, final Array x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	public void updateArray(final String column_name, final Array x) throws SQLException 
	{
		throw asaError(-749);
	}
	
	//<< java.sql.ResultSet implementation

    private boolean validate(final int column_index) throws SQLException
    {
    	// The checks run in a fixed order: cursor and connection guard, position, stream cleanup,
    	// then column range. So a bad column on an inactive cursor meets the -180 check before the
    	// -159 one.
    	if(!this.isActive() || this._parent == null || this._parent._connection == null)
    		throwAsaError(-180);
    	((JdbcConnection)this._parent._connection).validate();
        // Reading while positioned before the first row or after the last maps to code -197; both
        // tests ask the mother DFO for its state.
        if(this.isBeforeFirst() || this.isAfterLast())
        	throwAsaError(-197);
        
		if(this._reader != null)
		{
			 try 
			 {
				 // Errors from close are ignored, and the field is cleared in any case, so the
				 // same stream is never closed twice through it.
				 this._reader.close();
			 }
			 catch(IOException e)
			 {		 
			 }
		     this._reader = null;
		}
        final UlStatement stmt = (UlStatement)this._parent;
        final UlSqlda sqlda_out = this._sqlda_out;
        // A missing output SQLDA, or a 1-based index that checkColumnNumber rejects, maps to code
        // -159.
        if(sqlda_out == null || !sqlda_out.checkColumnNumber(column_index)) 
        	throwAsaError(-159);
        
        
        // The result is the column's null indicator; callers return null, 0 or false on true
        // without converting anything.
        final boolean is_null = this._sqlda_out._null[column_index - 1];
        if(is_null) 
            this._flags |= 0xFFFFFF80;
        else 
            this._flags &= 0x7F;
        
        return is_null;
	}
    
    private long getInteger(final int column_index, final int domain) throws SQLException
	{
    	// getBoolean, getByte, getShort, getInt and getLong all come here, each naming its integer
    	// domain: 24, 19, 1, 2 and 20. A null column returns 0 without conversion.
    	long ret = 0;
		if(validate(column_index)) 
			return ret;
		final UlDomain dom = UlDomain.alloc(domain, 0, 0);
        final UlInteger val = (UlInteger)dom.create();
        try {
            this.getValue(column_index, val, dom);
            // The value is read as a long; callers narrow it to their own type.
            ret = val.getValue();
        }
        finally {
            dom.destroy(val);
        }
		return ret;
	}

    // Builds the exception for an ASA error code; null when the code has no entry past index 0.
    private static SQLException asaError(final int error_code)
    {
    	int idx = -1;
    	// Linear search of AsaError._codes. The matching index also picks the message from
    	// UlDefn.getAsaMsg and the SQL state from AsaError._states, so those tables must stay
    	// parallel.
    	for(int i = 0; i < AsaError._codes.length; ++i)
    	{
    		if(error_code == AsaError._codes[i])
    		{
    			idx = i;
    			break;
    		}
    	}
    	return idx > 0 ? new SQLException(UlDefn.getAsaMsg(idx), AsaError._states[idx], error_code) : null;
    }

    private static void throwAsaError(final int error_code) throws SQLException
    {
    	// Throws the exception that asaError builds for the code; when asaError returns null, this
    	// method returns normally.
    	final SQLException e = asaError(error_code);
    	if(e != null)
    		throw e;
    }

	// JDBC 4.x methods
	public boolean isClosed() throws SQLException { return !this.isActive() || this._parent == null; }
	/**
	 * Holdability and the typed getObject forms throw the -749 exception.
	 */
	public int getHoldability() throws SQLException { throw asaError(-749); }
	public <T> T getObject(final int column_index, final Class<T> type) throws SQLException { throw asaError(-749); }
	public <T> T getObject(final String column_name, final Class<T> type) throws SQLException { throw asaError(-749); }
	/**
	 * RowId, NClob and SQLXML reads throw the -749 exception.
	 */
	public java.sql.RowId getRowId(final int column_index) throws SQLException { throw asaError(-749); }
	public java.sql.RowId getRowId(final String column_name) throws SQLException { throw asaError(-749); }
	public java.sql.NClob getNClob(final int column_index) throws SQLException { throw asaError(-749); }
	public java.sql.NClob getNClob(final String column_name) throws SQLException { throw asaError(-749); }
	public java.sql.SQLXML getSQLXML(final int column_index) throws SQLException { throw asaError(-749); }
	public java.sql.SQLXML getSQLXML(final String column_name) throws SQLException { throw asaError(-749); }
	/**
	 * N-string reads reuse getString, so they follow its domain-10 stream path and its character
	 * conversion.
	 */
	public String getNString(final int column_index) throws SQLException { return this.getString(column_index); }
	public String getNString(final String column_name) throws SQLException { return this.getString(column_name); }
	/**
	 * By index this reuses getCharacterStream, which serves long columns only.
	 */
	public Reader getNCharacterStream(final int column_index) throws SQLException { return this.getCharacterStream(column_index); }
	public Reader getNCharacterStream(final String column_name) throws SQLException { return this.getCharacterStream(column_name); }
	/**
	 * Returns this cursor cast to iface when it is an instance of it, for example ResultSet or
	 * UlCursor; anything else throws the -749 exception. isWrapperFor makes the same test without
	 * throwing.
	 */
	public <T> T unwrap(final Class<T> iface) throws SQLException { if(iface.isInstance(this)) return iface.cast(this); throw asaError(-749); }
	public boolean isWrapperFor(final Class<?> iface) throws SQLException { return iface.isInstance(this); }
	/**
	 * The JDBC 4 update overloads, by index and by name, throw the -749 exception like the older
	 * ones.
	 */
	public void updateRowId(final int column_index, final java.sql.RowId x) throws SQLException { throw asaError(-749); }
	public void updateNString(final int column_index, final String x) throws SQLException { throw asaError(-749); }
	public void updateNClob(final int column_index, final java.sql.NClob x) throws SQLException { throw asaError(-749); }
	public void updateNClob(final int column_index, final Reader x, final long length) throws SQLException { throw asaError(-749); }
	public void updateNClob(final int column_index, final Reader x) throws SQLException { throw asaError(-749); }
	public void updateSQLXML(final int column_index, final java.sql.SQLXML x) throws SQLException { throw asaError(-749); }
	public void updateNCharacterStream(final int column_index, final Reader x, final long length) throws SQLException { throw asaError(-749); }
	public void updateNCharacterStream(final int column_index, final Reader x) throws SQLException { throw asaError(-749); }
	public void updateAsciiStream(final int column_index, final InputStream x, final long length) throws SQLException { throw asaError(-749); }
	public void updateAsciiStream(final int column_index, final InputStream x) throws SQLException { throw asaError(-749); }
	public void updateBinaryStream(final int column_index, final InputStream x, final long length) throws SQLException { throw asaError(-749); }
	public void updateBinaryStream(final int column_index, final InputStream x) throws SQLException { throw asaError(-749); }
	public void updateCharacterStream(final int column_index, final Reader x, final long length) throws SQLException { throw asaError(-749); }
	public void updateCharacterStream(final int column_index, final Reader x) throws SQLException { throw asaError(-749); }
	public void updateBlob(final int column_index, final InputStream x, final long length) throws SQLException { throw asaError(-749); }
	public void updateBlob(final int column_index, final InputStream x) throws SQLException { throw asaError(-749); }
	public void updateClob(final int column_index, final Reader x, final long length) throws SQLException { throw asaError(-749); }
	public void updateClob(final int column_index, final Reader x) throws SQLException { throw asaError(-749); }
	public void updateRowId(final String column_name, final java.sql.RowId x) throws SQLException { throw asaError(-749); }
	public void updateNString(final String column_name, final String x) throws SQLException { throw asaError(-749); }
	public void updateNClob(final String column_name, final java.sql.NClob x) throws SQLException { throw asaError(-749); }
	public void updateNClob(final String column_name, final Reader x, final long length) throws SQLException { throw asaError(-749); }
	public void updateNClob(final String column_name, final Reader x) throws SQLException { throw asaError(-749); }
	public void updateSQLXML(final String column_name, final java.sql.SQLXML x) throws SQLException { throw asaError(-749); }
	public void updateNCharacterStream(final String column_name, final Reader x, final long length) throws SQLException { throw asaError(-749); }
	public void updateNCharacterStream(final String column_name, final Reader x) throws SQLException { throw asaError(-749); }
	public void updateAsciiStream(final String column_name, final InputStream x, final long length) throws SQLException { throw asaError(-749); }
	public void updateAsciiStream(final String column_name, final InputStream x) throws SQLException { throw asaError(-749); }
	public void updateBinaryStream(final String column_name, final InputStream x, final long length) throws SQLException { throw asaError(-749); }
	public void updateBinaryStream(final String column_name, final InputStream x) throws SQLException { throw asaError(-749); }
	public void updateCharacterStream(final String column_name, final Reader x, final long length) throws SQLException { throw asaError(-749); }
	public void updateCharacterStream(final String column_name, final Reader x) throws SQLException { throw asaError(-749); }
	public void updateBlob(final String column_name, final InputStream x, final long length) throws SQLException { throw asaError(-749); }
	public void updateBlob(final String column_name, final InputStream x) throws SQLException { throw asaError(-749); }
	public void updateClob(final String column_name, final Reader x, final long length) throws SQLException { throw asaError(-749); }
	public void updateClob(final String column_name, final Reader x) throws SQLException { throw asaError(-749); }
}
