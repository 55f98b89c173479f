/*
 * Checks UlDate's conversion from a date to its packed value and back, against a day count worked
 * out independently.
 */
package welredex.ultralite.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UlDateTest
{
    /**
     * Counts days with a year that starts in March, so a leap day falls at the end of the year.
     * For example, the first day of the first month of 1900 gives m 10 and y 1899, then 657436 +
     * 36159 + 306 + 1 = 693902, the value the later assertion expects.
     */
    private static long dayNumber(int year, int month, int day) {
	int m = month > 2 ? month - 3 : month + 9;
	int y = month > 2 ? year : year - 1;
	return 146097L * (y / 100) / 4 + 1461L * (y % 100) / 4 + (153 * m + 2) / 5 + day;
    }

    @Test
    public void datesBecomeDayNumbersAndBack() {
	int[][] dates = { { 1, 1, 1 }, { 1900, 1, 1 }, { 2000, 2, 29 }, { 2026, 12, 10 }, { 7910, 12, 31 }, { 7911, 1, 1 }, { 9999, 12, 31 } };
	for (int[] d : dates) {
	    int jdate = UlDate.jday(d[1], d[2], d[0]);
	    long day_no = dayNumber(d[0], d[1], d[2]);
	    // Up to year 7910 the expected value is the day number times 1440. Later years are
	    // expected as the day number with the top five bits set.
	    long expected = d[0] > 7910 ? (day_no | 0xF8000000L) : day_no * 1440;
	    // The int is masked so that it is compared as an unsigned value.
	    assertEquals("jday " + d[0], expected, jdate & 0xFFFFFFFFL);

	    UlDateTime t = new UlDateTime();
	    UlDate.jdatetotime(jdate, t);
	    assertEquals(d[0], (int) t.year);
	    // UlDateTime months are zero-based.
	    assertEquals(d[1] - 1, t.month);
	    assertEquals(d[2], t.day);
	    assertEquals(jdate, UlDate.timetojdate(t));
	}
	assertEquals(693902L * 1440, UlDate.jday(1, 1, 1900) & 0xFFFFFFFFL);

	UlDateTime t = new UlDateTime();
	UlDate.jdatetotime(UlDate.jday(12, 10, 2026), t);
	assertEquals(4, t.day_of_week);			// a Thursday
	assertEquals(343, (int) t.day_of_year);
    }
}
