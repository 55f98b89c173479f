/*
 * Callback that reports whether an integer handle is valid; Dbg.setHandleValidator stores one.
 */
package welredex.debug;

public interface HandleValidator
{
    public boolean isValidHandle( int handle );
} // interface HandleValidator
