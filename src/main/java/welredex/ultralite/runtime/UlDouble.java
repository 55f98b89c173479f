/*
 * Holds one double that can be made as a constant, copied from another UlDouble, compared, and
 * read from or written to a row through RowRetrieve and RowStore.
 */
package welredex.ultralite.runtime;

public class UlDouble extends UlValue implements Reusable {
    public double _value;

    public UlDouble() { }

    public static final UlDouble constant(double v)
    {
      UlDouble c = new UlDouble();
      c.markAsConstant();
      c._value = v;
      return c;
    }

    /**
     * Throws ClassCastException when a is not a UlDouble, and returns 0 in every other case.
     */
    public int assign(UlValue a)
    {
	_value = ((UlDouble) a)._value;

	return 0;
    }

    // Domain ignored for doubles
    public int assign(UlValue a, UlDomain dom)
    {
	_value = ((UlDouble) a)._value;

	return 0;
    }

    /**
     * When either side is NaN, both tests fail and the result is 1.
     */
    public byte compare(double other)
    {
	byte ret = 0;
	if (_value < other) { ret = -1; }
	else { if (_value == other) ret = 0; else ret = 1; }

	return ret;
    }

    public byte compare(UlValue other)
    {
	return compare(((UlDouble) other)._value);
    }

    /**
     * Returns the shared dom_double instance rather than a new domain.
     */
    public UlDomain getDomain()
    {
	return UlDomain.alloc(5, 0, 0);
    }

    public void retrieve(RowRetrieve cur)
    {
	_value = cur.retrieveDouble();
    }

    public void store(RowStore cur)
    {
	cur.storeDouble(_value);
    }

    public UlValue destroy()
    {
	Support._memmgr.freeUlDouble(this);
	return null;
    }

    boolean zeroOut()
    { _value = 0.0; return false; }

    public double getDoubleValue()
    {
	return _value;
    }

    public void setValue(double d)
    {
	_value = d;
    }
}
