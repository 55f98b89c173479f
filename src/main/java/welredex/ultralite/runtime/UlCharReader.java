package welredex.ultralite.runtime;

import java.io.CharArrayReader;

/**
 * Reader over the characters of a UlChar value; takes a copy and releases the value.
 */
public class UlCharReader extends CharArrayReader
{
    public UlCharReader(UlChar s) {
	super(take(s));
    }

    private static char[] take(UlChar s) {
	char[] chars = s.getValue().toCharArray();
	Support._memmgr.freeUlChar(s);
	return chars;
    }

    public int available() {
	return count - pos;
    }
}
