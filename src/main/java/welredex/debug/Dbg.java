package welredex.debug;

/**
 *  General purpose debugging class; assertions, log output, etc.
 *
 */
public class Dbg
{
    /**
     * A compile-time constant, so code guarded by if (Dbg.on) is compiled out while it stays
     * false.
     */
    public static final boolean on = false;

    public static void assert_(boolean truth) {}

    public static void assert__2(boolean truth, String str) {}

    // for debugging; dumps string "break count reaches [n]" on the console
    // when the call count reaches n.
    public static void brkOn(int n)
    {
        // The count rises on every call, whatever n is, and is shared by all callers and never
        // reset. The message prints only on the call that makes it equal n.
        _brkCount++;
        if( n == _brkCount )
        {
            System.out.println("break count reaches " + n );
        }
    }

    // For use with assert_() and println().
    public static final boolean enabled(String tag)
    {
        // Always false, so every tag check reports its tag as disabled.
        return false;
    }

    public static void println(String str) {}

    public static void println(String tag, String str) {}

    public static void println(String tag, String str, String file) {}

    public static void setKinds(String[] kinds) {}

    public static void printEol() {}
    public static void printString(String str) {}

    public static String[] setEnables(String[] desiredTags) { return desiredTags; }

    public static void throwExc() {}

    public static void throwExc(String str) {}

    // For use with breakpoints.
    static final void trap() {}

    static class AssertionException
        extends RuntimeException // so it is unchecked
    {
        AssertionException()
        {
            this( "Dbg assertion failure" );
        }
        AssertionException(String str)
        {
            super( str );
        }
    } // class AssertionException

    public static void diagnose(java.lang.Throwable e) {}

    public static void printStackTrace() {}

    protected Dbg() {}

    public static void setHandleValidator( HandleValidator hv )
    {
        _handle_validator = hv;
    }

    public static void validateHandle(int h) {}

    static HandleValidator _handle_validator = null;

    // Number of brkOn() calls so far.
    static int _brkCount = 0;

} // class Dbg
