/*
 * Builds a collation for the 128 ASCII characters in which each character weighs as its lower-case
 * form, so 'A' and 'a' both weigh 97 and compare equal, and flags mark whitespace, digits and
 * letters.
 */
package welredex.ultralite.runtime;

/**
 * The default collation: ASCII, case insensitive.
 */
class CollationDefault
{
    static Collation getCollation() {
	byte[] weight = new byte[128];
	byte[] to_lower = new byte[128];
	byte[] to_upper = new byte[128];
	byte[] flags = new byte[128];

	for (int i = 0; i < 128; i++) {
	    char c = (char) i;
	    to_lower[i] = (byte) Character.toLowerCase(c);
	    to_upper[i] = (byte) Character.toUpperCase(c);
	    weight[i] = to_lower[i];
	    if (Character.isWhitespace(c)) {
		flags[i] = Collation.ACOF_IS_SPACE;
	    } else if (Character.isDigit(c)) {
		flags[i] = Collation.ACOF_IS_DIGIT;
	    } else if (Character.isLetter(c)) {
		flags[i] = Collation.ACOF_IS_ALPHA;
	    }
	}
	// The one weight array fills both weight arguments, and the trailing tables are empty.
	return new Collation(0, weight, weight, to_lower, to_upper, flags, new char[0], new byte[0], new byte[0]);
    }
}
