/*
 * Maps the date-part codes 1 to 14 to their full names and abbreviations, and back again. Each
 * code is one more than the array index of its name, so parts, abbrevs and the constants must stay
 * in the same order.
 */
package welredex.ultralite.runtime;

public abstract class DatePart {

    public static final int YY = 1;
    public static final int MM = 2;
    public static final int DD = 3;
    public static final int HH = 4;
    public static final int MI = 5;
    public static final int SS = 6;
    public static final int DW = 7;
    public static final int QQ = 8;
    public static final int WK = 9;
    public static final int DY = 10;
    public static final int MS = 11;
    public static final int CWK = 12;
    public static final int CYR = 13;
    public static final int CDW = 14;

    public static final String parts[] = {
	"YEAR", "MONTH", "DAY", "HOUR", "MINUTE",
	"SECOND", "WEEKDAY", "QUARTER", "WEEK", "DAYOFYEAR",
	"MILLISECOND", "CALWEEKOFYEAR", "CALYEAROFWEEK", "CALDAYOFWEEK"
    };

    public static final String abbrevs[] = {
	"YY", "MM", "DD", "HH", "MI",
	"SS", "DW", "QQ", "WK", "DY",
	"MS", "CWK","CYR","CDW"
    };

    public static String partToString(int datepart) {
	// Codes outside 1 to 14 give null; for example, 9 gives parts[8], "WEEK".
	return (datepart >= 1 && datepart <= 14) ? parts[datepart - 1] : null;
    }

    /**
     * Matching is exact and case-sensitive, and full names are tried before abbreviations; "MS"
     * returns 11, an unknown string returns -1, and a null s throws NullPointerException.
     */
    public static int stringToPart(String s) {
	// Look in parts
	for (int i=0; i<parts.length; ++i) {
	    if (s.equals(parts[i])) {
		return i+1;
	    }
	}
	// Now look in abbrevs
	for (int i=0; i<abbrevs.length; ++i) {
	    if (s.equals(abbrevs[i])) {
		return i+1;
	    }
	}

	// Didn't find a match
	return -1;
    }
}
