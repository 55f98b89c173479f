/*
 * Holds a long so that 32-bit values can be treated as unsigned: the int constructor and the int
 * operands of plus, minus, andBits, orBits, gt, leq and eq are zero-extended, while times,
 * divideBy and mod take their int as signed. Every operation returns a new LongInt.
 */
package welredex.ultralite.runtime;

/**
 * Immutable 64-bit integer used for date arithmetic on unsigned 32-bit values;
 * every operation returns a new object. An int is taken as unsigned.
 */
public final class LongInt
{
    private final long _value;

    public LongInt(int value) {
	// Masking zero-extends, so new LongInt(-1) holds 4294967295, not -1.
	_value = value & 0xFFFFFFFFL;
    }

    public LongInt(long value) {
	_value = value;
    }

    public LongInt(LongInt value) {
	_value = value._value;
    }

    public LongInt plus(int v)		{ return new LongInt(_value + (v & 0xFFFFFFFFL)); }
    public LongInt plus(LongInt v)	{ return new LongInt(_value + v._value); }
    public LongInt minus(int v)		{ return new LongInt(_value - (v & 0xFFFFFFFFL)); }
    public LongInt minus(LongInt v)	{ return new LongInt(_value - v._value); }
    /**
     * v is sign-extended here, so times(-1) negates the value, and divideBy(0) or mod(0) throws
     * ArithmeticException.
     */
    public LongInt times(int v)		{ return new LongInt(_value * v); }
    public LongInt divideBy(int v)	{ return new LongInt(_value / v); }
    public LongInt mod(int v)		{ return new LongInt(_value % v); }
    public LongInt andBits(int v)	{ return new LongInt(_value & (v & 0xFFFFFFFFL)); }
    public LongInt orBits(int v)	{ return new LongInt(_value | (v & 0xFFFFFFFFL)); }

    public boolean gt(int v)		{ return _value > (v & 0xFFFFFFFFL); }
    public boolean gt(LongInt v)	{ return _value > v._value; }
    public boolean lt(LongInt v)	{ return _value < v._value; }
    public boolean leq(int v)		{ return _value <= (v & 0xFFFFFFFFL); }
    public boolean eq(int v)		{ return _value == (v & 0xFFFFFFFFL); }

    /**
     * Keeps only the low 32 bits, so a value of 4294967295 comes back as -1.
     */
    public int intValue()		{ return (int) _value; }
    public long longValue()		{ return _value; }
    public byte byteValue()		{ return (byte) _value; }
}
