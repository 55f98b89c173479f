/*
 * Formats numbers as fixed-width uppercase hex, most significant digit first.
 */
package welredex.ultralite.runtime;

public class HexSupport {
    static final String hex(int value, int len) {
	String buf = "";
	while (len > 0) {
	    --len;
	    int cint = 0xf & value >> 4 * len;
	    char c;
	    if (cint > 9) {
		c = (char)((int)'A' + cint - 10);
	    } else {
		c = (char)((int)'0' + cint);
	    }
	    buf += c;
	}
	return buf;
    }

    /**
     * len is an end index, not a count; each byte becomes a space plus two digits, so -1 gives "
     * FF".
     */
    static final String hex(byte v[], int len, int start) {
	String buf = "";
	for (int i = start; i < len; i++) {
	    int val = v[i];
	    String s = hex(val, 2);
	    buf = buf + " " + s;
	}
	return buf;
    }

    static final String hex(byte v[], int len) {
	return hex(v, len, 0);
    }
}
