/*
 * Maps an integer domain code to an object that reports the storage and display size of a value
 * type, and that hands out and returns values of that type through Support._memmgr. alloc is the
 * entry point. For fixed-size integer, date, time and floating codes it returns one of the shared
 * static instances. Numeric, string and binary codes get a fresh instance carrying the requested
 * size and scale. Every alloc, create and destroy runs under the lock from
 * UlSqlStmt.getSynchLock(), and date and time instances read dom_long while they are being
 * constructed.
 */
package welredex.ultralite.runtime;

/**
 * Describes the type of a column or value and creates/destroys values
 * of that type.  Fixed-size types share a single static instance.
 */
public abstract class UlDomain {
    /**
     * Holds the domain code passed to the constructor. Numeric domains keep the code given to
     * alloc, but the other subclasses fix their own, so alloc(28, n) yields a domain whose
     * domain() reports 11.
     */
    protected byte _domain_type;

    /**
     * Each subclass pairs create with a matching release in destroy, which casts or passes the
     * value to the free call for that same kind of value.
     */
    abstract public UlValue create();
    abstract public void destroy(UlValue v);
    /**
     * Upper bound in bytes on a stored value; the two blob domains report 4 rather than the length
     * of their contents.
     */
    abstract public int maxStoredSize();

    public void complete() { }
   
    /**
     * Shared instances returned by alloc for fixed-size codes, so two calls to alloc(1) give back
     * the very same object.
     */
    static protected Domain_S_SHORT dom_s_short = new Domain_S_SHORT();
    static protected Domain_S_LONG dom_s_long = new Domain_S_LONG();
    static protected Domain_S_BIG dom_s_big = new Domain_S_BIG();
    static protected Domain_BIG dom_big = new Domain_BIG();
    static protected Domain_SHORT dom_short = new Domain_SHORT();
    /**
     * dom_long must stay declared above dom_date, dom_time and dom_timestamp. Their constructors
     * call dom_long.size(), and static fields are set in declaration order, so a later declaration
     * would leave it null at that point and class initialisation would fail.
     */
    static protected Domain_LONG dom_long = new Domain_LONG();
    static protected Domain_RECORD_ID dom_record_id =
				new Domain_RECORD_ID();
    static protected Domain_TINY dom_tiny = new Domain_TINY();
    static protected Domain_BIT dom_bit = new Domain_BIT();

    static protected Domain_NUMERIC dom_numeric =
			new Domain_NUMERIC(3, 30, 6);

    static protected Domain_DATE dom_date = new Domain_DATE();
    static protected Domain_TIME dom_time = new Domain_TIME();
    static protected Domain_TIMESTAMP dom_timestamp = new Domain_TIMESTAMP();
    static protected Domain_DOUBLE dom_double = new Domain_DOUBLE();
    static protected Domain_REAL dom_real = new Domain_REAL();

    /**
     * This is a byte, so only small fixed widths fit here. The numeric and string subclasses keep
     * their own int size and override size().
     */
    private byte _size;

    public UlDomain(byte d, byte s)
    {
	_domain_type = d;
	_size = s;
    }

    public UlDomain(byte d)
    {
	this(d, (byte) 0);
    }

    public byte domain() { return _domain_type; }

    /**
     * Fixed-size codes come back as the same shared instance. Numeric, string and binary domains
     * get a new instance with an equal size and scale, found again through alloc.
     */
    public UlDomain deepCopy()
    {
	return alloc(_domain_type, size(), scale());
    }

    public static UlDomain alloc(int d)
    {
	return alloc(d, 0, 0);
    }

    public static UlDomain alloc(int d, int size)
    {
	return alloc(d, size, 0);
    }

    /**
     * Returns null for any code not listed in the switch. Codes 3 and 27 share Domain_NUMERIC, and
     * codes 11 and 28 share Domain_BINARY. The shared fixed-size cases ignore size and scale, and
     * only the numeric case uses scale.
     */
    static public UlDomain alloc(int d, int size, int scale)
    {
	UlDomain a;
	// The same lock guards create and destroy in every subclass.
	synchronized (UlSqlStmt.getSynchLock()) {
	    boolean found = true;
	    a = null;

	    switch(d) {
		case 1:
		    a = dom_s_short;
		    break;
		case 2:
		    a = dom_s_long;
		    break;
		case 20:
		    a = dom_s_big;
		    break;
		case 23:
		    a = dom_big;
		    break;
		case 22:
		    a = dom_short;
		    break;
		case 21:
		    a = dom_long;
		    break;
		case 19:
		    a = dom_tiny;
		    break;
		case 24:
		    a = dom_bit;
		    break;
		case 30:
		    a = dom_record_id;
		    break;
		case 3:
		case 27:
		    a = new Domain_NUMERIC(d, size, scale);
		    break;
		case 6:
		    a = dom_date;
		    break;
		case 14:
		    a = dom_time;
		    break;
		case 13:
		    a = dom_timestamp;
		    break;
		case 5:
		    a = dom_double;
		    break;
		case 4:
		    a = dom_real;
		    break;
		case 7:
		    a = new Domain_STRING(size);
		    break;
		case 8:
		    a = new Domain_FIXCHAR(size);
		    break;
		case 9:
		    a = new Domain_VARCHAR(size);
		    break;
		case 10:
		    a = new Domain_LONGVARCHAR(size);
		    break;
		case 11:
		case 28:
		    a = new Domain_BINARY(size);
		    break;
		case 12:
		    a = new Domain_LONGBINARY(size);
		    break;
		default:
		    found = false;
		    break;
	    }

	    if (!found) a = null;
	}

	return a;
    }

    public int size() { return _size; }

    // For use in sync'ing
    public short getSynchInfo() { return (short) size(); }

    boolean isBlob() { return false; }
    public boolean isVariableLength() { return false; }

    public int scale() { return 0; }

    /**
     * Returns -1 when no character width is defined; each integer, numeric and string subclass
     * overrides it.
     */
    public int charCount()
    { return -1; }

    public boolean signed()
    { return false; }

    /**
     * Only Domain_BIT returns true here.
     */
    public boolean storeValueInPrefix() { return false; }

    /**
     * Base for all integer domains: size() is the width in bytes, and values come from
     * allocUlInteger, which receives this domain.
     */
    static private class DomainInteger extends UlDomain {
	public DomainInteger(byte d, byte size)
	{
	    super(d, size);
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		UlInteger v = Support._memmgr.allocUlInteger(this);
		return v;
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlInteger((UlInteger) v);
	    }
	}

	/**
	 * Rounds size*8/7 up so every value bit has room: 1 byte gives 2, 2 give 3, 4 give 5 and 8
	 * give 10.
	 */
	public int maxStoredSize()
	{
	    // 7 value bits are stored per byte
	    return (size() * 8 + 6) / 7;
	}
    }

    static private class DomainSignedInteger extends DomainInteger {
	public DomainSignedInteger(byte d, byte size)
	{
	    super(d, size);
	}

	public boolean signed()
	{
	    return true;
	}
    }

    static private class DomainUnsignedInteger extends DomainInteger {
	public DomainUnsignedInteger(byte d, byte size)
	{
	    super(d, size);
	}

	public boolean signed()
	{
	    return false;
	}
    }

    /**
     * The signed domains add one character for the sign to their digit count, while the unsigned
     * ones below report the digit count alone.
     */
    static private class Domain_S_SHORT extends DomainSignedInteger
    {
	public Domain_S_SHORT()
	{
	    super((byte)1, (byte)2);
	}

	public int charCount()
	{
	    return 5 + 1;	    // Plus - sign
	}
    }

    static private class Domain_S_LONG extends DomainSignedInteger
    {
	public Domain_S_LONG()
	{
	    super((byte)2, (byte)4);
	}

	public int charCount()
	{
	    return 10 + 1;
	}
    }

    static private class Domain_S_BIG extends DomainSignedInteger
    {
	public Domain_S_BIG()
	{
	    super((byte)20, (byte)8);
	}

	public int charCount()
	{
	    return 19 + 1;
	}
    }

    static private class Domain_BIG extends DomainUnsignedInteger
    {
	public Domain_BIG()
	{
	    super((byte)23, (byte)8);
	}

	public int charCount()
	{
	    return 19 + 1;
	}
    }

    static private class Domain_SHORT extends DomainUnsignedInteger
    {
	public Domain_SHORT()
	{
	    super((byte)22, (byte)2);
	}

	public int charCount()
	{
	    return 5;
	}
    }

    static private class Domain_LONG extends DomainUnsignedInteger
    {
	public Domain_LONG()
	{
	    super((byte)21, (byte)4);
	}

	public int charCount()
	{
	    return 10;
	}

    }

    static private class Domain_RECORD_ID extends DomainUnsignedInteger
    {
	public Domain_RECORD_ID()
	{
	    super((byte)30, (byte)4);
	}

	public int charCount()
	{
	    return 10;
	}
    }

    static private class Domain_TINY extends DomainUnsignedInteger
    {
	public Domain_TINY()
	{
	    super((byte)19, (byte)1);
	}

	public int charCount()
	{
	    return 3;
	}
    }


    static private class Domain_BIT extends DomainUnsignedInteger
    {
	public Domain_BIT()
	{
	    super((byte)24, (byte)1);
	}

	public boolean storeValueInPrefix()
	{ return true; }

	public int charCount()
	{
	    return 1;
	}
    }

    /**
     * Keeps size and scale in its own int fields, so size() and scale() here ignore the byte-sized
     * base field, which the one-argument base constructor leaves at 0.
     */
    static private class Domain_NUMERIC extends UlDomain {
	private int _size;
	private int _scale;

	public Domain_NUMERIC(int d, int size, int scale)
	{
	    super((byte) d);


	    _size = size;
	    _scale = scale;
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		// Asks the allocator for size/2 + 1, for example 16 for a size of 30.
		int ushorts = _size / 2 + 1;

		return Support._memmgr.allocUlNumeric(ushorts);
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlNumeric(v);
	    }
	}

	public short getSynchInfo()
	{
	    // Packs scale into the high byte and size into the low byte: scale 6 with size 30 gives
	    // 6*256 + 30 = 1566.
	    return (short) ((_scale << 8) | _size);
	}

	public int size()	{ return _size; }

	public int scale()	{ return _scale; }

	/**
	 * Counts one extra when scale is positive: size 30 with scale 6 gives 32, and with scale 0
	 * gives 31.
	 */
	public int charCount()
	{
	    int digs = _size + 1;	// keep sign in all cases

	    if (_scale > 0) digs++;

	    return digs;
	}

	public int maxStoredSize()
	{
	    // For example, a size of 30 allows 39 bytes.
	    return _size + 9;
	}

	public boolean isVariableLength()
	{ return true; }
    }

    /**
     * Date takes dom_long's width of 4 and its stored size of 5.
     */
    static private class Domain_DATE extends UlDomain {
	public Domain_DATE()
	{
	    super((byte) 6, (byte) dom_long.size());
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
	      UlValue v = Support._memmgr.allocUlDate();
	      return v;
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlDate(v);
	    }
	}

	public int maxStoredSize()
	{
	    return dom_long.maxStoredSize();
	}
    }

    /**
     * Time takes twice dom_long's width (8 bytes) and twice its stored size (10). Domain_TIMESTAMP
     * inherits maxStoredSize and reuses the two-argument constructor below with its own code.
     */
    static private class Domain_TIME extends UlDomain {
	public Domain_TIME()
	{
	    super((byte) 14, (byte) (2 * dom_long.size()));
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		return Support._memmgr.allocUlTime();
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlTime(v);
	    }
	}

	public int maxStoredSize()
	{
	    return 2 * dom_long.maxStoredSize();
	}

    public Domain_TIME(byte d, byte s) { super(d, s); }
    }

    static private class Domain_TIMESTAMP extends Domain_TIME {
	public Domain_TIMESTAMP()
	{
	    super((byte) 13, (byte) (2 * dom_long.size()));
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		return Support._memmgr.allocUlTimestamp();
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlTimestamp(v);
	    }
	}
    }

    /**
     * Base for character and byte-string domains; _strSize takes the place of the base size field
     * for size(), charCount() and the buffer length passed to the allocator.
     */
    static private class DomainString extends UlDomain {
	protected int _strSize;
	public DomainString(byte type, int size)
	{
	    super(type);
	    // A zero size, and any size at all for type 10, becomes 2048.
	    if (size == 0 || type == 10)
		size = 2048;

	    _strSize = size;
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		UlChar ch = Support._memmgr.allocUlChar(_strSize);
		return ch;
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlChar((UlChar) v);
	    }
	}

	public int size() { return _strSize; }

	public int charCount() { return _strSize; }

	/**
	 * For example, a size of 10 allows 31 bytes.
	 */
	public int maxStoredSize()
	{
	    // up to 3 bytes per character, plus one
	    return _strSize * 3 + 1;
	}

	public boolean isVariableLength()
	{ return true; }
    }

    static private class Domain_FIXCHAR extends DomainString {
	public Domain_FIXCHAR(int size)
	{
	    super((byte) 8, size);
	}
    }

    static private class Domain_VARCHAR extends DomainString {
	public Domain_VARCHAR(int size)
	{
	    super((byte) 9, size);
	}
    }

    /**
     * Stored as a blob: isBlob is true, maxStoredSize is 4 whatever the text length, and values
     * come from the blob allocator instead of allocUlChar.
     */
    static private class Domain_LONGVARCHAR extends DomainString {
	public Domain_LONGVARCHAR(int size)
	{
	    super((byte) 10, size);
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		UlBlob.VarChar v = Support._memmgr.allocUlBlobVarChar(_strSize);

		return v;
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlBlobVarChar((UlBlob.VarChar) v);
	    }
	}

	boolean isBlob() { return true; }

	public boolean isVariableLength()
	{ return false; }

	public int maxStoredSize()
	{
	    return 4;
	}
    }

    static private class Domain_STRING extends DomainString {
	public Domain_STRING(int size)
	{
	    super((byte) 7, size);
	}
    }

   /**
    * Follows the string size rules, so a zero size becomes 2048, but stores one byte per unit and
    * reports half its size as characters: a size of 10 gives maxStoredSize 10 and charCount 5.
    */
   static private class Domain_BINARY extends DomainString {
	public Domain_BINARY(int size)
	{
	    super((byte) 11, size);
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		UlValue ch = Support._memmgr.allocUlBinary(_strSize);
		return ch;
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlBinary((UlBinary) v);
	    }
	}

	public int maxStoredSize()
	{
	    return _strSize;
	}

	public int charCount()	{ return _strSize / 2; }
    }

    /**
     * Like Domain_LONGVARCHAR this is a blob with a 4-byte stored size, but because its type is
     * 12, only a zero size is replaced by 2048.
     */
    static private class Domain_LONGBINARY extends DomainString {
	public Domain_LONGBINARY(int size)
	{
	    super((byte) 12, size);
	}

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		UlBlob.Binary v = Support._memmgr.allocUlBlobBinary(_strSize);
		return v;
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlBlobBinary((UlBlob.Binary) v);
	    }
	}

	public int maxStoredSize()
	{
	    return 4;
	}

	boolean isBlob() { return true; }

	public boolean isVariableLength()
	{ return false; }
    }

    static private class Domain_DOUBLE extends UlDomain {
	public Domain_DOUBLE()
	{
	    super((byte) 5, (byte) 8);
	}

	public Domain_DOUBLE(byte t, byte s) { super(t, s); }

	/**
	 * Returns 8 whatever size the two-argument constructor received.
	 */
	public int size() { return 8; }

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		return Support._memmgr.allocUlDouble();
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlDouble(v);
	    }
	}

	public int maxStoredSize()
	{
	    return 8;
	}
    }

    static private class Domain_REAL extends UlDomain {
	public Domain_REAL()
	{
	    super((byte) 4, (byte) 4);
	}

	public Domain_REAL(byte t, byte s) { super(t, s); }

	/**
	 * Returns 4 whatever size the two-argument constructor received.
	 */
	public int size() { return 4; }

	public UlValue create()
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		return Support._memmgr.allocUlReal();
	    }
	}

	public void destroy(UlValue v)
	{
	    synchronized (UlSqlStmt.getSynchLock()) {
		Support._memmgr.freeUlReal(v);
	    }
	}

	public int maxStoredSize()
	{
	    return 4;
	}
    }
}
