package welredex.ultralite.runtime;

/**
 * A value that compares with another value of its kind or with a long.
 */
public interface UlComparable
{
    byte compare(UlValue v);

    byte compare(long v);

    int assign(boolean b);
}
