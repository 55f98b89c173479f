package welredex.ultralite.runtime;

/**
 * Unsigned 64-bit arithmetic.
 */
public final class Utils
{
    private Utils() {
    }

    /** Compares two values as unsigned; returns -1, 0 or 1. */
    public static int compareLong(long a, long b) {
	return Integer.signum(Long.compareUnsigned(a, b));
    }

    public static long divideLong(long a, long b) {
	return Long.divideUnsigned(a, b);
    }

    public static long unsignedRightShift(long v, int n) {
	return v >>> n;
    }
}
