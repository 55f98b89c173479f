/*
 * Converts values between the date, time and timestamp domains and the integer and character
 * domains. Creating an instance registers it in the shared DomainConversion._table for both
 * directions of each type pair it handles. convert then dispatches on the source type and then the
 * target type. Dates become text through the format-driven timetostring, and text becomes a date
 * through the free-form strtotime_with_century or the format-driven strtotimefmt_with_century.
 * Every parser first seeds its target with today's date at midnight, overwrites the fields it
 * finds, validates them and then encodes the result into _mins and _msecs through
 * UlDate.timetojdate.
 */
package welredex.ultralite.runtime;

import java.util.Calendar;

/**
 * Handles the pairs registered by the constructor; any pair it is handed but does not recognise
 * yields status 103 from convert.
 */
class UlDateTimeConversion implements DomainConverter {

	/**
	 * Indexed by the 0-based month field, as timetostring reads it. The trailing null ends the
	 * table for lookup loops that stop at the first null entry.
	 */
	private static final String[] JDT_french_months = { "janvier",
			"f\u201avrier", "mars", "avril", "mai", "juin", "juillet", "ao\u2013t",
			"septembre", "octobre", "novembre", "d\u201acembre", null };
	/**
	 * Days per 0-based month. February is given 29 here, so every caller must add its own leapyear
	 * check for day 29.
	 */
	static final byte[] numdays = { 31, 29, 31, 30, 31, 30, 31, 31, 30,
			31, 30, 31 };

	/**
	 * Each loop stores this instance in both [row][target] and [target][row], so a pair converts
	 * in either direction. The table entries exist only after an instance has been constructed.
	 */
	UlDateTimeConversion() {
		int[] targets = { 21, 2, 7, 8, 9, 13 };
		for (int target : targets) {
			if (6 != target) {
				DomainConversion._table[6][target] = this;
				DomainConversion._table[target][6] = this;
			}
		}

		int[] targets14 = { 21, 2, 7, 8, 9, 13 };
		for (int target : targets14) {
			if (14 != target) {
				DomainConversion._table[14][target] = this;
				DomainConversion._table[target][14] = this;
			}
		}

		// This list leaves out 6 and 14 because the two earlier loops already registered those
		// pairs with 13.
		int[] targets13 = { 21, 2, 7, 8, 9 };
		for (int target : targets13) {
			if (13 != target) {
				DomainConversion._table[13][target] = this;
				DomainConversion._table[target][13] = this;
			}
		}
	}

	// maximum number of numeric fields held while parsing a date string
	static final int MAX_STACK = 6;

	/**
	 * Fixed-capacity LIFO of parsed numbers, each paired with its digit count. It checks no
	 * bounds, so callers must test stacked() against MAX_STACK before pushing and test empty()
	 * before unstack, pop or topLength.
	 */
	static final class UlStack {
		int pos;
		int value[];
		int length[];

		/**
		 * The digit count stored with each value lets the parser tell a four-digit year from a
		 * short number.
		 */
		final void stack(int v, int l) {
			value[pos] = v;
			length[pos] = l;
			pos++;
		}

		final int unstack() {
			return value[--pos];
		}

		/**
		 * Drops the top entry without reading it, for callers that already hold the value from
		 * elsewhere.
		 */
		final void pop() {
			pos--;
		}

		final int topLength() {
			return length[pos - 1];
		}

		UlStack() {
			value = new int[MAX_STACK];
			length = new int[MAX_STACK];
		}

		final boolean empty() {
			return pos <= 0;
		}

		final int stacked() {
			return pos;
		}
	};

	/**
	 * Returns 0 on success, -157 when text or an integer fails to parse, and 103 when the type
	 * pair matches no branch. The value objects are cast to the classes that match tod and fromd,
	 * so each must already be of that class.
	 */
	public int convert(UlSyncStmt stmt, UlDomain tod,
			UlDomain fromd, UlValue to, UlValue from) {
		byte to_type = tod._domain_type;
		byte from_type = fromd._domain_type;
		int status = 103;
		switch (from_type) {
		case 2:
		case 21:
			// integer to date, timestamp or time
			if (to_type == 6 || to_type == 14 || to_type == 13) {
				UlDateTime udate = (UlDate) to;
				long val = ((UlInteger) from).getValue();
				// The integer is parsed through its decimal text, so it goes through the same
				// compact-number rules as a string. For example, 1207 is four digits and gives
				// year 12 and month index 6 under year-first order, and the year is then windowed
				// by the century boundary.
				status = ULCastDateLong(udate, val, stmt) ? 0 : -157;
			}
			break;
		case 6:
			// from date
			if (to_type == 21 || to_type == 2) {
				UlInteger ui = (UlInteger) to;
				UlDateTime dt = (UlDateTime) from;
				// expand() is called before year is read because the broken-down fields are used
				// here rather than _mins. Only the year reaches the integer.
				dt.expand();
				ui.setValue(dt.year);
				status = 0;
			} else if (to_type == 8 || to_type == 9 || to_type == 7) {
				// Dates use ULGetDateFormat, timestamps use option 6 and times use option 5. The
				// capacity of the target text is passed in as the output limit.
				timetostring((UlDateTime) from, (UlChar) to,
						((UlChar) to).capacity(),
						stmt.getDatabaseSchema().ULGetDateFormat());
				status = 0;
			} else if (to_type == 13) {
				dateToTimestamp((UlDate) from, (UlTimestamp) to);
				status = 0;
			}
			break;
		case 7:
		case 8:
		case 9:
			// do a String conversion
			if (to_type == 6 || to_type == 14 || to_type == 13) {
				status = strtotime(((UlChar) from).getValue(),
						(UlDateTime) to, stmt) ? 0 : -157;
			}
			break;
		case 13:
			// from timestamp
			if (to_type == 21 || to_type == 2) {
				UlInteger ui = (UlInteger) to;
				UlDateTime dt = (UlDateTime) from;
				dt.expand();
				ui.setValue(dt.year);
				status = 0;
			} else if (to_type == 8 || to_type == 9 || to_type == 7) {
				timetostring((UlDateTime) from, (UlChar) to,
						((UlChar) to).capacity(),
						stmt.getDatabaseSchema().getOption(6));
				status = 0;
			} else if (to_type == 14) {
				timestampToTime((UlTimestamp) from, (UlTime) to);
				status = 0;
			} else if (to_type == 6) {
				timestampToDate((UlTimestamp) from, (UlDate) to);
				status = 0;
			}
			break;
		case 14:
			// from time
			if (to_type == 21 || to_type == 2) {
				UlInteger ui = (UlInteger) to;
				UlDateTime dt = (UlDateTime) from;
				dt.expand();
				ui.setValue(dt.year);
				status = 0;
			} else if (to_type == 8 || to_type == 9 || to_type == 7) {
				timetostring((UlDateTime) from, (UlChar) to,
						((UlChar) to).capacity(),
						stmt.getDatabaseSchema().getOption(5));
				status = 0;
			} else if (to_type == 13) {
				UlDateTime t = (UlTime) from;
				UlDateTime ts = (UlTimestamp) to;
				// the time is placed on today's date
				UlDateTime today = new UlDateTime();
				today.notExpanded();
				Calendar calendar = Calendar.getInstance();
				today.year = (char) calendar.get(Calendar.YEAR);
				today.month = (byte) calendar.get(Calendar.MONTH);
				today.day = (byte) calendar.get(Calendar.DATE);
				today.hour = 0;
				today.minute = 0;
				today.second = 0;
				today.microsecond = 0;
				today._mins = UlDate.timetojdate(today);
				today._msecs = (today.second * 1000000 + today.microsecond);
				today.notExpanded();
				long day = 0xffffffffL & UlDate.timetojdate(today);
				// When the unsigned value is above 0xf7ffffff, the day count is what is left after
				// clearing the top five bits; otherwise the value counts minutes and is divided by
				// 1440. For day count d, the result starts at d * 1440.
				int day_mins = (day > 0xf7ffffffL ? (int) (day & ~0xf8000000L)
						: (int) (day / 1440)) * 1440;
				long mins = 0xffffffffL & t._mins;
				// Only the minutes within the day are kept from the time, so 13:30 adds 810 to the
				// day's starting minute. The time's sub-minute part is carried over unchanged.
				ts.setValue(day_mins
						+ (mins > 0xf7ffffffL ? 0 : (int) (mins % 1440)),
						t._msecs);
				status = 0;
			}
			break;
		default:
			break;
		}
		return status;
	}

	/**
	 * Keeps the minutes within the day and the sub-minute part. For example, 1440 * k + 75 minutes
	 * gives 75, which is 01:15.
	 */
	static void timestampToTime(UlTimestamp ts, UlTime dt) {
		long mins = 0xffffffffL & ts._mins;
		int min = mins > 0xf7ffffffL ? 0 : (int) (mins % 1440);
		dt.setValue(min, ts._msecs);
	}

	/**
	 * Passes the whole minute count through unchanged and zeroes the sub-minute part.
	 */
	static void timestampToDate(UlTimestamp ts, UlDate dt) {
		dt.setValue(ts._mins, 0);
	}

	/**
	 * Same day-plus-minute arithmetic as the time-to-timestamp branch of convert, but the day
	 * comes from UlDate.jtoday instead of Calendar.
	 */
	static void timeToTimestamp(UlTime ts, UlTimestamp dt) {
		long today = 0xffffffffL & UlDate.jtoday();
		int day = (today > 0xf7ffffffL ? (int) (today & ~0xf8000000L)
				: (int) (today / 1440)) * 1440;
		long mins = 0xffffffffL & ts._mins;
		int min = mins > 0xf7ffffffL ? 0 : (int) (mins % 1440);
		dt.setValue(day + min, ts._msecs);
	}

	static void dateToTimestamp(UlDate ts, UlTimestamp dt) {
		dt.setValue(ts._mins, ts._msecs);
	}

	static void timestamptodatetime(UlTimestamp us, UlDateTime dt) {
		dt.setValue(us._mins, us._msecs);
	}

	/**
	 * Parses using the order from option 1 and the century boundary from option 2, then copies the
	 * result into up and clears _msecs. The value is written whether or not parsing succeeds, so
	 * callers must check the returned flag.
	 */
	static boolean ULCastDateLong(UlDateTime up, long i_value,
			UlSyncStmt stmt) {

		String si = String.valueOf(i_value);
		UlDateTime ts = (UlTimestamp) Support._memmgr.allocUlTimestamp();
		String date_order = stmt.getDatabaseSchema().getOption(1);
		int have_order = date_order == null ? 0 : 1;
		int int_order;
		// Only the first letter of the order option is read: D gives 3 (day first), M gives 2
		// (month first), and anything else gives 1 (year first).
		switch (date_order.charAt(0)) {
		case 'D':
			int_order = 3;
			break;
		case 'M':
			int_order = 2;
			break;
		default:
			int_order = 1;
			break;
		}
		int century_boundary = (int) stmt.getDatabaseSchema()
				.getOptionInteger(2);
		UlDateTime tmp = new UlDateTime();
		boolean ok = strtotime_with_century(si, tmp, int_order, null,
				century_boundary);
		ts._mins = UlDate.timetojdate(tmp);
		ts._msecs = tmp.second * 1000000 + tmp.microsecond;
		ts.notExpanded();
		up.setValue(ts._mins, ts._msecs);
		up._msecs = 0;
		return ok;
	}

	/**
	 * Copies len characters of s. Each ASCII character takes the case of the format character at
	 * the same position, so format "Mmm" capitalises only the first letter, while non-ASCII
	 * characters are copied as they are. A character is dropped once i + max reaches the capacity,
	 * where max is the count the caller has already written.
	 */
	static void fmtcpy(UlChar string, String format, String s, int len,
			int max) {
		int i = 0;
		int cap = string.capacity();
		for (; len > 0; --len) {
			if (i + max < cap) {
				char value = s.charAt(i);
				if (value <= 127) {
					if (Character.isUpperCase(format.charAt(i))) {
						string.append(Character
								.toUpperCase(value));
					} else {
						string.append(Character
								.toLowerCase(value));
					}
				} else {
					string.append(value);
				}
			}
			++i;
		}
	}

	/**
	 * Walks the format from its front. Literal characters are emitted, and each run of one field
	 * letter becomes one field whose width is the run length. A max_length of -1 makes a measuring
	 * pass that sets the capacity to the counted length and restarts. Returns the count of
	 * characters written, which also counts overflow asterisks and characters not appended because
	 * of the limit.
	 */
	static int timetostring(UlDateTime dt, UlChar c,
			int max_length, String def_format) {
		back: // restarted once the needed length is known
		while (true) {
			int written = 0;
			boolean french = false;
			boolean seen_seconds = false;
			boolean have_meridian = false;
			String f = def_format;

			dt.expand();
			c.initVarying();
			int length = f.length();

			// Make a run through the format string looking for a meridian
			for (int j = 0; j < length; j++) {
				char checking = f.charAt(j);
				if ((checking == 'A') || (checking == 'a')
						|| (checking == 'P') || (checking == 'p')) {
					have_meridian = true;
					break;
				}
			}
			// Remembers the last literal so that an M run after ':' is read as minutes, not as a
			// month.
			char last_separator = ' ';
			while (true) {
				int index = 0;
				char c2;
				// Loop now about the chars until a field specifier is found
				while (true) {
					// index reaches length once the remaining format has been used up; this is the
					// only exit from the formatting loops.
					if (index == length) {
						if (max_length == -1) {
							// first pass only measured the result
							max_length = written;
							c.setCapacity(max_length);
							continue back;
						}
						return written;
					}
					c2 = Character.toUpperCase(f.charAt(index));

					// Punctuation is stripped from the front of f, so later field lengths are
					// always measured from the start of the remaining format.
					if (!Character.isLetterOrDigit(c2)) {
						c.append(c2);
						written++;
						last_separator = c2;
						f = f.substring(1);
						length--;
						continue;
					}
					// F switches month names to the French table and E switches back. These
					// letters produce no output.
					if (c2 == 'F') {
						french = true;
						index++;
						continue;
					}
					if (c2 == 'E') {
						french = false;
						index++;
						continue;
					}
					if (c2 == 'M' || c2 == 'D' || c2 == 'Y' || c2 == 'J'
							|| c2 == 'A' || c2 == 'H' || c2 == 'N'
							|| c2 == 'S') {
						break;
					}
					// Any other letter or digit is copied as a literal in its own case.
					if (c2 != 'P') {
						last_separator = c2;
						if (c.length() <= max_length)
							c.append(f.charAt(index));
						written++;
						index++;
						continue;
					}
					// A P on its own starts a field only when the hour is 12 or later; otherwise
					// it is skipped and prints nothing.
					if (dt.hour >= 12) {
						break;
					}
					index++;
				}

				// get the length of the token
				int len;
				// Counts how often the field letter repeats, ignoring case. For "YYYY-MM" the Y
				// field has length 4.
				for (len = 1; len < length
						&& Character.toUpperCase(f.charAt(len)) == c2; len++)
					;
				int outlen = len;

				String putstring = null;
				char fillchar;
				// When the first two letters differ in case, as in "Dd", the number is printed
				// without zero padding; "DD" pads to two digits.
				if (len > 1 && (f.charAt(0) != f.charAt(1)))
					fillchar = 0; // mixed field so no filling.
				else
					fillchar = '0';
				int numout = 0;
				int fraction = 0;
				switch (c2) {
				case 'A':
					if (dt.hour < 12)
						putstring = "AM";
					else
						putstring = "PM";
					break;
				case 'D':
					// Run length picks the form: 1 is day of week plus one, 2 is day of month, 3
					// is the short day name and 4 or more is the full name.
					if (len == 1) {
						numout = dt.day_of_week + 1;
					} else if (len == 2) {
						numout = dt.day;
					} else if (dt.day_of_week < 7) {
						if (len == 3)
							putstring = UlDate.JDT_short_days[dt.day_of_week];
						else
							putstring = UlDate.JDT_days[dt.day_of_week];
					} else {
						putstring = "ERR"; // this should never happen
					}
					break;
				case 'H':
					numout = dt.hour;
					// In 12-hour mode, hours 13 to 23 become 1 to 11, 0 becomes 12 and 12 stays
					// 12.
					if (have_meridian) {
						if (numout > 12) {
							numout -= 12;
						} else if (numout == 0)
							numout = 12;
					}
					break;
				case 'J':
					numout = dt.day_of_year + 1;
					break;
				case 'M': // month, or minutes after a ':'
					if (last_separator == ':') {
						numout = dt.minute;
					} else if (len > 2) {
						if (dt.month < 12) {
							if (french) {
								putstring = JDT_french_months[dt.month];
								// In a four-letter French field, names longer than four characters
								// are cut to three without padding, except at month indexes 6 and
								// 8.
								if (len == 4 && dt.month != 6
										&& dt.month != 8
										&& putstring.length() > 4) {
									outlen = 3;
									fillchar = 0;
								}
							} else if (len == 3) {
								putstring = UlDate.JDT_short_months[dt.month];
							} else {
								putstring = UlDate.JDT_months[dt.month];
							}
						} else {
							putstring = "ERR";
						}
					} else {
						numout = dt.month + 1;
					}
					break;
				case 'N':
					numout = dt.minute;
					break;
				case 'P':
					if (dt.hour >= 12)
						putstring = "PM";
					break;
				case 'S':
					// The first S run gives seconds and any later S run, as in "SS.SSS", gives
					// fractions. Microseconds lose one digit for each place below six, so 123456
					// in a three-letter run prints 123; runs longer than six are limited to six.
					if (!seen_seconds) {
						seen_seconds = true;
						numout = dt.second;
					} else {
						// this is a fractional field
						fraction = dt.microsecond;
						if (len <= 6) {
							for (int k = outlen; k < 6; k++) {
								fraction /= 10;
							}
						} else
							outlen = 6;
						// A mixed-case fraction run drops trailing zeros. For 120 in width 3 this
						// gives 12 in width 2, and the result is then zero-padded to that width.
						if (fillchar == 0 && fraction > 0) {
							// remove trailing zeroes
							while (fraction % 10 == 0) {
								fraction /= 10;
								outlen--;
							}
							fillchar = '0';
						}
					}
					break;
				case 'Y':
					// Three or more Y letters give the full year; one or two give the year modulo
					// 100.
					if (len > 2)
						numout = dt.year;
					else
						numout = dt.year % 100;
					break;
				default:
					break;
				}

				// generate some numeric or symbolic data for the current
				// field
				boolean numeric;
				// A nonzero fraction takes priority over numout. Names never get fill characters.
				if (putstring == null) {
					if (fraction != 0)
						putstring = String.valueOf(fraction);
					else
						putstring = String.valueOf(numout);
					numeric = true;
				} else {
					numeric = false;
					fillchar = 0;
				}

				int slen = putstring.length();
				// A number wider than its field is replaced by one asterisk per field letter. For
				// example, hour 13 in a single-letter H field on a 24-hour clock prints "*".
				if (slen > len && numeric) {
					// the whole string will overflow.
					int k = len;
					while (--k >= 0) {
						if (written < max_length) {
							c.append('*');
							written++;
						}
						written++;
					}
				} else {
					// Names longer than the output width are truncated. Shorter numbers get
					// leading fill, so day 7 in "DD" prints "07".
					if (slen > outlen) {
						slen = outlen;
					} else if (fillchar != 0) {
						// pad out at front
						int k = outlen - slen;
						while (--k >= 0) {
							if (written < max_length)
								c.append(fillchar);
							written++;
						}
					}
					fmtcpy(c, f, putstring, slen, written);
					written += slen;
				}
				// Drops the field from the front of f, and index restarts at 0 for the next field.
				f = f.substring(len);
				length = f.length();
			}
		}
	}

	/**
	 * Expands a day value into a broken-down date and formats it, using the format's length as the
	 * output limit. The returned count is capped at that length.
	 */
	static int jdatetostrfmt(int i_value, UlChar c, String format) {
		int len = format.length();
		UlDateTime up = (UlDateTime) Support._memmgr
				.allocUlDateTime();
		UlDate.jdatetotime(i_value, up);
		int off = timetostring(up, c, len, format);
		return off < len ? off : len;
	}

	/**
	 * Gregorian rule applied to the unsigned value: 1900 is not a leap year, 2000 is.
	 */
	static boolean leapyear(int i) {
		long year = i & 0xffffffffL;
		if (year % 4 != 0)
			return false;
		if (year % 100 == 0) {
			return (year % 400) == 0;
		}
		return true;
	}

	static String skip_white_space(String string) {
		return string.trim();
	}

	/**
	 * After trimming, returns a leading non-alphanumeric character and leaves the trimmed
	 * remainder in sref[0]. A leading letter or digit returns ' ' and nothing is consumed. Empty
	 * input returns ' ' and leaves sref[0] unchanged.
	 */
	static char separator(String[] sref, String string) {
		if (string.length() == 0)
			return ' ';
		string = string.trim();
		char c = string.charAt(0);
		if (c != '\0' && !Character.isLetterOrDigit(c)) {
			sref[0] = string.substring(1);
			sref[0] = sref[0].trim();
			return c;
		} else {
			sref[0] = string;
			return ' ';
		}
	}

	/**
	 * Reads the leading digits, pushes the value with its digit count and also returns the value
	 * through ip[0]. For "12:30" it pushes 12 with 2 digits, returns ':' and leaves "30" in
	 * sref[0].
	 */
	static char getnum(String[] sref, UlStack s, int[] ip) {
		long a = 0;

		int length = sref[0].length();
		int i = 0;
		for (i = 0; i < length; i++) {
			if (!Character.isDigit(sref[0].charAt(i)))
				break;
			a = a * 10 + Character.digit(sref[0].charAt(i), 10);
		}
		if (i < length)
			sref[0] = sref[0].substring(i);
		else
			sref[0] = "";
		s.stack((int) a, i);
		ip[0] = (int) a;
		return separator(sref, sref[0]);
	}

	/**
	 * Reads at most length digits starting at pos[0] and advances pos[0]. When no digit is found
	 * it returns 0 and leaves pos[0] unchanged, and callers detect the failure by that.
	 */
	static int getSimpNum(String string, int[] pos, int length) {
		int index = pos[0];
		int max = Math.min(string.length(), index + length);
		int a = 0;
		for (; index < max; index++) {
			char c = string.charAt(index);
			if (!Character.isDigit(c))
				break;
			a = a * 10 + Character.digit(c, 10);
		}
		pos[0] = index;
		return a;
	}

	/**
	 * Takes at most 15 leading letters, lowercased, into wref[0] and leaves the remainder in
	 * sref[0].
	 */
	static void getstr(String[] sref, String[] wref) {
		String the_string = sref[0];
		int length = 0;
		StringBuffer ws = new StringBuffer();
		for (; length < the_string.length() && length < 15; length++) {
			char c2 = the_string.charAt(length);
			if (!Character.isLetter(c2))
				break;
			ws.append(Character.toLowerCase(c2));
		}
		wref[0] = ws.toString();
		if (length < the_string.length())
			sref[0] = the_string.substring(length);
		else
			sref[0] = "";
	}

	// NOTE THAT THIS MODIFIES ITS ARGUMENT BY PUTTING IN IT THE
	// INTEGER VALUE OF THE CONSTANT
	static boolean contains(String[] cons_table, String[] value,
			int[] found, Collation collation) {

		// The match is exact apart from case and stops at the first null entry; found[0] is left
		// unchanged when nothing matches.
		for (int i = 0; i < cons_table.length && cons_table[i] != null; i++) {
			if (value[0].toLowerCase()
					.equals(cons_table[i].toLowerCase())) {
				found[0] = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches only when minlen is above 1, and then only the whole value, ignoring case.
	 */
	static boolean nicontains(String[] cons_table, String value,
			int minlen, int[] found, Collation collation) {
		// Return value is true if a match happened. The position of
		// the matched pattern is put in found.
		if (minlen > 1) {
			for (int i = 0; i < cons_table.length && cons_table[i] != null; i++) {
				if (value.equalsIgnoreCase(cons_table[i])) {
					found[0] = i;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Parses the data by walking runs of the format. Supported runs are DD, HH, NN, MM or MMM, SS,
	 * SSS, YY or YYYY and AA. Any of - . / in the format accepts any of the three in the data, and
	 * other characters must match themselves. Each field may appear once, all data must be used,
	 * and the fields found are then range-checked.
	 */
	static boolean strtotimefmt_with_century(UlChar string,
			UlDateTime up, UlChar fmt, Collation collation,
			int century_boundary) {

		String the_string = string.getValue();
		String the_fmt = fmt.getValue();
		int[] int_tmp = new int[1];
		int seen_year = 0;
		int seen_month = 0;
		int seen_day = 0;
		int seen_hour = 0;
		int seen_minute = 0;
		int seen_second = 0;
		int seen_fraction = 0;
		int seen_am = 0;
		int seen_pm = 0;
		up.notExpanded();
		Calendar calendar = Calendar.getInstance();
		up.year = (char) calendar.get(Calendar.YEAR);
		up.month = (byte) calendar.get(Calendar.MONTH);
		up.day = (byte) calendar.get(Calendar.DATE);
		up.hour = 0;
		up.minute = 0;
		up.second = 0;
		up.microsecond = 0;
		up._mins = UlDate.timetojdate(up);
		up._msecs = (up.second * 1000000 + up.microsecond);
		up.notExpanded();

		int flength = the_fmt.length(); // length of control string
		int slength = the_string.length(); // length of data string
		char ch = '\0';
		int i = 0;
		int j = 0;

		// We walk through the format string and match it with the data
		// string
		while (true) {
			// skip white-space
			for (; j < slength
					&& Character.isWhitespace(the_string.charAt(j)); j++)
				;
			// Parsing stops when either the data or the format is used up; the check after the
			// loop rejects leftover data.
			if (j >= slength || i >= flength)
				break;

			int mc = 1;
			ch = Character.toUpperCase(the_fmt.charAt(i++));
			while (i < flength
					&& Character.toUpperCase(the_fmt.charAt(i)) == ch) {
				mc++;
				i++;
			}

			int start;
			// j points to next char to compare
			switch (ch) {
			case ' ':
				break;
			case '-':
			case '.':
			case '/':
				// Each separator letter in the run consumes one data character that must be '-',
				// '.' or '/'.
				for (int ik = 0; ik < mc; ik++) {
					char tmp = the_string.charAt(j++);
					if (tmp != '-' && tmp != '.' && tmp != '/')
						return false;
				}
				break;
			case 'A':
				// meridian
				if (mc != 2) {
					return false;
				}
				// The remainder of the data is compared as a whole, so the meridian must be the
				// last thing in the data.
				if (the_string.substring(j)
						.equalsIgnoreCase("am")) {
					seen_am = 1;
				} else if (the_string.substring(j)
						.equalsIgnoreCase("pm")) {
					seen_pm = 1;
				} else {
					return false;
				}
				j += 2;
				break; // AM or PM
			case 'D':
				if (seen_day != 0) {
					return false;
				}
				if (mc != 2) {
					return false;
				}
				int_tmp[0] = j;
				start = j;
				// Reads up to mc digits, so "DD" also accepts a single digit.
				up.day = (byte) getSimpNum(the_string, int_tmp, mc);
				j = int_tmp[0];
				if (j == start) {
					return false;
				}
				seen_day = 1;
				break;
			case 'H':
				if (seen_hour != 0) {
					return false;
				}
				if (mc != 2) {
					return false;
				}
				int_tmp[0] = j;
				start = j;
				up.hour = (byte) getSimpNum(the_string, int_tmp, mc);
				j = int_tmp[0];
				if (j == start) {
					return false;
				}
				seen_hour = 1;
				break;
			case 'M':
				if (seen_month != 0) {
					return false;
				}
				switch (mc) {
				case 2:
					int_tmp[0] = j;
					start = j;
					up.month = (byte) (getSimpNum(the_string, int_tmp, mc) - 1);
					j = int_tmp[0];
					if (j == start) {
						return false;
					}
					break;
				case 3: {
					// Three letters are compared with the short month names; the run length is
					// passed as minlen so that nicontains will match.
					int_tmp[0] = up.month;
					boolean found = nicontains(UlDate.JDT_short_months,
							the_string.substring(j, Math.min(slength, j + 3)), mc, int_tmp,
							collation);
					up.month = (byte) int_tmp[0];
					if (!found) {
						return false;
					}
					j += 3;
					break;
				}
				default:
					return false;
				}

				seen_month = 1;
				break;
			case 'N':
				if (seen_minute != 0) {
					return false;
				}
				if (mc != 2) {
					return false;
				}
				int_tmp[0] = j;
				start = j;
				up.minute = (byte) getSimpNum(the_string, int_tmp, mc);
				j = int_tmp[0];
				if (j == start) {
					return false;
				}
				seen_minute = 1;
				break;
			case 'S':
				switch (mc) {
				case 2:
					if (seen_second != 0) {
						return false;
					}
					int_tmp[0] = j;
					start = j;
					up.second = (byte) getSimpNum(the_string,
							int_tmp, mc);
					j = int_tmp[0];
					if (j == start) {
						return false;
					}
					seen_second = 1;
					break;
				case 3: {
					// fractions of a second
					if (seen_fraction != 0) {
						return false;
					}
					int limit_index = j;
					int_tmp[0] = j;
					// Reads up to three digits as milliseconds and scales them to microseconds.
					// Short inputs are scaled up, so "5" gives 500000 and "12" gives 120000.
					up.microsecond = getSimpNum(the_string, int_tmp, mc) * 1000;
					j = int_tmp[0];
					if (j == limit_index)
						return false;
					int fl = j - limit_index;
					if (up.microsecond > 0) {
						for (int ic = 3; ic > fl; ic--)
							up.microsecond *= 10;
					}
					seen_fraction = 1;
					break;
				}
				default:
					return false;
				}
				break;
			case 'Y':
				if (seen_year != 0) {
					return false;
				}
				switch (mc) {
				case 2:
					int_tmp[0] = j;
					start = j;
					up.year = (char) getSimpNum(the_string, int_tmp, mc);
					j = int_tmp[0];
					if (j == start) {
						return false;
					}

					// Two-digit years are windowed: with boundary 50, 49 becomes 2049 and 50
					// becomes 1950.
					if (up.year < century_boundary) {
						up.year += 2000;
					} else {
						up.year += 1900;
					}
					break;
				case 4:
					int_tmp[0] = j;
					start = j;
					up.year = (char) getSimpNum(the_string, int_tmp, mc);
					j = int_tmp[0];
					if (j == start) {
						return false;
					}
					break;
				default:
					return false;
				}
				seen_year = 1;
				break;

			default:
				for (int ik = 0; ik < mc; ik++) {
					char tmp = the_string.charAt(j++);
					if (tmp != ch) {
						return false;
					}
				}
				break;
			}

			// Both indexes step past one extra character, so the format character after each run
			// and the data character after each field are passed over without being compared.
			i++; // go to next format character
			j++; // go to next character
		}

		if (j < slength) {
			return false;
		}

		// perform validity checks and adjustments.
		if (seen_month != 0 && (up.month >= 12 || up.month < 0)) {
			return false;
		}
		// The day is checked against the month length, and February 29 also needs a leap year when
		// a year was given.
		if (seen_day != 0 && seen_month != 0) {
			if (up.day < 1) {
				return false;
			}
			if (up.day > numdays[up.month])
				return false;
			else if (seen_year != 0 && !leapyear(up.year & 0xffffffff)
					&& up.month == 1 && up.day == 29)
				return false;
		}
		// With AM, 12 becomes 0 and hours above 12 are rejected; with PM, hours below 12 get 12
		// added.
		if (seen_hour != 0) {
			if (seen_am != 0) {
				if (up.hour == 12) {
					// 12 AM is midnight
					up.hour = 0;
				} else if (up.hour > 12) {
					return false;
				}
			} else if (seen_pm != 0 && up.hour < 12) {
				// 12 PM means noon and is already handled
				up.hour += 12;
			}
			if (up.hour >= 24)
				// this catches the case when AM is written after
				// 24 hours
				return false;
		}
		if (seen_minute != 0) {
			if (up.minute >= 60)
				return false;
		}
		if (seen_second != 0) {
			if (up.second >= 60)
				return false;
		}

		return true;
	}

	/**
	 * Uses a fixed century boundary of 50.
	 */
	static boolean strtotime_with_order(String string, UlDateTime up,
			int order, Collation collation) {
		return strtotime_with_century(string, up, order, collation, 50);
	}

	/**
	 * The order comes from option 1 and the schema collation is passed on, but the century
	 * boundary is fixed at 50, whereas the ULCast methods read it from option 2.
	 */
	static boolean strtotime(String string, UlDateTime up,
			UlSyncStmt stmt) {
		String date_order = stmt.getDatabaseSchema().getOption(1);
		int have_order = date_order == null ? 0 : 1;
		int int_order;
		switch (date_order.charAt(0)) {
		case 'D':
			int_order = 3;
			break;
		case 'M':
			int_order = 2;
			break;
		default:
			int_order = 1;
			break;
		}
		return strtotime_with_century(string, up, int_order,
				stmt.getDatabaseSchema()._collation, 50);
	}

	/**
	 * Returns 1 on success and -157 on failure. The timestamp is written in both cases.
	 */
	static int ULCastTimestampString(UlTimestamp us, String is,
			UlSyncStmt usp) {

		String date_order = usp.getDatabaseSchema().getOption(1);
		int have_order = date_order == null ? 0 : 1;
		int int_order;
		switch (date_order.charAt(0)) {
		case 'D':
			int_order = 3;
			break;
		case 'M':
			int_order = 2;
			break;
		default:
			int_order = 1;
			break;
		}
		int century_boundary = (int) usp
				.getDatabaseSchema().getOptionInteger(2);
		UlDateTime tmp = new UlDateTime();
		boolean ok = strtotime_with_century(is, tmp, int_order, null,
				century_boundary);
		us._mins = UlDate.timetojdate(tmp);
		us._msecs = (tmp.second * 1000000 + tmp.microsecond);
		us.notExpanded();
		if (!ok) {
			return -157;
		}
		return 1;
	}

	/**
	 * The parse result is not reported, and up receives the value with _msecs cleared.
	 */
	static void ULCastDateString(UlDateTime up, String is,
			UlSyncStmt usp) {
		UlDateTime tmp = (UlTimestamp) Support._memmgr
				.allocUlTimestamp();

		String date_order = usp.getDatabaseSchema().getOption(1);
		int have_order = date_order == null ? 0 : 1;
		int int_order;
		switch (date_order.charAt(0)) {
		case 'D':
			int_order = 3;
			break;
		case 'M':
			int_order = 2;
			break;
		default:
			int_order = 1;
			break;
		}
		int century_boundary = (int) usp
				.getDatabaseSchema().getOptionInteger(2);
		UlDateTime tmp2 = new UlDateTime();
		strtotime_with_century(is, tmp2, int_order, null,
				century_boundary);
		tmp._mins = UlDate.timetojdate(tmp2);
		tmp._msecs = tmp2.second * 1000000 + tmp2.microsecond;
		tmp.notExpanded();
		up.setValue(tmp._mins, tmp._msecs);
		up._msecs = 0;
	}

	// order: 1 = year first, 2 = month first, 3 = day first
	static boolean strtotime_with_century(String string,
			UlDateTime up, int order, Collation collation,
			int century_boundary) {
		boolean seen_hour = false;
		boolean seen_day = false;
		boolean seen_month = false;
		boolean seen_token = false;
		long now = 0;

		String[] sref = new String[1];
		String[] wref = new String[1];
		int[] cp = new int[1];
		int[] dayp = new int[1];
		UlStack s = new UlStack(); // used to deal with numbers
		up.notExpanded();

		Calendar calendar = Calendar.getInstance();
		up.year = (char) calendar.get(Calendar.YEAR);
		up.month = (byte) calendar.get(Calendar.MONTH);
		up.day = (byte) calendar.get(Calendar.DATE);
		up.hour = 0;
		up.minute = 0;
		up.second = 0;
		up.microsecond = 0;
		up._mins = UlDate.timetojdate(up);
		up._msecs = (up.second * 1000000 + up.microsecond);
		up.notExpanded();

		long interims = 0; // how many digits the year had
		String rest;
		for (String token = string.trim(); token.length() > 0; token = rest
				.trim()) {
			if (!Character.isDigit(token.charAt(0))) {
				if (!Character.isLetter(token.charAt(0)))
					return false;
				// found string. store it in wref
				sref[0] = token;
				getstr(sref, wref);
				rest = sref[0];
				cp[0] = up.month;
				dayp[0] = up.day_of_week;
				// When no colon time has set the hour, the number just stacked becomes the hour,
				// so "3 pm" gives 15.
				if (wref[0].equals("pm") || wref[0].equals("p")) {
					if (!seen_hour) {
						// the hour was given before the meridian
						if (s.empty())
							return false;
						up.hour = (byte) s.unstack();
						seen_hour = true;
					}
					if (up.hour < 12) {
						// 12 PM means noon and is already handled
						up.hour += 12;
					}
				} else if (wref[0].equals("a") || wref[0].equals("am")) {
					if (!seen_hour) {
						// the hour was given before the meridian
						if (s.empty())
							return false;
						up.hour = (byte) s.unstack();
						seen_hour = true;
					}
					if (up.hour == 12) {
						// 12 AM is midnight
						up.hour = 0;
					} else if (up.hour > 12) {
						return false;
					}
				} else if (contains(UlDate.JDT_months, wref, cp, collation)) {
					up.month = (byte) cp[0];
					if (seen_month) {
						return false;
					}
					seen_month = true;
					up.day = 1;
					if (order == 3) {
						seen_day = true;
						if (!s.empty())
							up.day = (byte) s.unstack(); // first day
					}
				} else {
					// Any other word must be a day name, and it sets only day_of_week.
					if (!contains(UlDate.JDT_days, wref, dayp, collation))
						return false;
					up.day_of_week = (byte) dayp[0];
				}
			} else {
				// grab the number and stack it for later
				// processing.
				if (s.stacked() >= MAX_STACK) {
					return false;
				}
				sref[0] = token;
				char separator = getnum(sref, s, cp);
				rest = sref[0];
				now = cp[0] & 0xffffffffL;
				// A ':' always starts a time, while a '.' starts one only right after the fourth
				// number. For example, in "2001.02.03 10.20", only the '.' after 10 begins the
				// time.
				if (separator != ':'
						&& (separator != '.' || s.stacked() != 4)) {
					if (!seen_day)
						up.day = 1;
					// A first number of four or more digits, before any month name, forces
					// year-first order.
					if (!seen_month && s.stacked() == 1
							&& s.topLength() >= 4) {
						// a long leading number starts with the year
						order = 1;
					} else if (seen_month && !seen_day) {
						up.day = (byte) s.unstack();
						seen_day = true;
					}
				} else {
					// time found
					if (seen_hour)
						return false;
					up.hour = (byte) s.unstack();
					seen_hour = true;
					if (rest.length() == 0)
						return false;
					// Minutes are read only when a digit follows the separator. For "10:30:15.25"
					// this gives hour 10, minute 30, second 15 and, since the fraction has two
					// digits, 250000 microseconds.
					if (Character.isDigit(rest.charAt(0))) {
						separator = getnum(sref, s, cp);
						rest = sref[0];
						now = cp[0] & 0xffffffffL;
						up.minute = (byte) s.unstack();
						if (separator == ':' || separator == '.') {
							separator = getnum(sref, s, cp);
							rest = sref[0];
							now = cp[0] & 0xffffffffL;
							up.second = (byte) s.unstack();
							if (separator == '.' || separator == ':') {
								// fractions of a second, scaled to
								// microseconds
								getnum(sref, s, cp);
								rest = sref[0];
								now = cp[0] & 0xffffffffL;
								long digits;
								// Scales the fraction to exactly six digits: "1234567" gives
								// 123456 and "5" gives 500000.
								for (digits = s.topLength(); digits > 6; digits--)
									now /= 10;
								for (; digits < 6; digits++)
									now *= 10;
								up.microsecond = (int) now;
								// The fraction's own stack entry is discarded because its value
								// has already been taken through cp.
								s.pop();
							}
						}
					}
				}
			}
			seen_token = true;
		}

		// An empty stack is accepted only if some word token was seen.
		if (s.empty()) {
			if (!seen_token) {
				return false;
			}
		} else if (s.stacked() == 1) {
			// With a month name, the single number is the year. Without one, it is a compact date:
			// four digits are month then year (or year then month under year-first order), and six
			// or eight digits are always year, month, day in that order. For digits yyyymmdd, low
			// is dd, high is yyyymm and years is yyyy.
			if (seen_month) {
				interims = s.topLength();
				up.year = (char) s.unstack();
				if (!seen_day)
					up.day = 1;
			} else {
				// a single number holding the whole date
				long digits = s.topLength();
				long value = s.unstack();
				// unsigned division by 100
				long high;
				if (value >= 0) {
					high = value / 100;
				} else {
					long half = (value >>> 1) / 100 * 2;
					high = half + (value - half * 100) / 100;
				}
				long low = value - high * 100;
				if (digits != 6 && digits != 8) {
					if (digits != 4) {
						return false;
					}
					up.day = 1;
					if (order == 1) {
						up.month = (byte) (int) (low - 1);
						up.year = (char) (int) high;
					} else {
						up.month = (byte) (int) (high - 1);
						up.year = (char) (int) low;
					}
				} else {
					up.day = (byte) (int) low;
					// unsigned division by 100
					long years;
					if (high >= 0) {
						years = high / 100;
					} else {
						long half = (high >>> 1) / 100 * 2;
						years = half + (high - half * 100) / 100;
					}
					up.month = (byte) (int) (high - years * 100 - 1);
					up.year = (char) (int) years;
				}
			}
		} else {
			// Assignment of three numbers: year-first pops day, month, year; month-first pops
			// year, day, month; day-first pops year, month, day. With two numbers and no month
			// name, the last is the month and the first is the day or the year depending on order;
			// under month-first order the first number stays stacked and the parse fails.
			if (s.stacked() == 3) {
				if (order != 1) // get year
				{
					interims = s.topLength();
					up.year = (char) s.unstack();
				}
				if (order != 3) // move to day
				{
					up.day = (byte) s.unstack();
				}
			}
			if (!seen_month) {
				up.month = (byte) s.unstack();
				up.month--; // make 0..11
			}
			if (order == 3 && !seen_day && s.stacked() > 0) {
				up.day = (byte) s.unstack();
			}
			if (s.stacked() > 0 && order == 1) {
				interims = s.topLength();
				up.year = (char) s.unstack();
			}
		}
		if (!s.empty())
			return false;

		// The window applies only to years written with at most two digits. interims stays 0 for
		// compact numbers, so their small years are windowed too.
		if (up.year < 100 && interims <= 2) {
			if (up.year < century_boundary)
				up.year += 2000;
			else
				up.year += 1900;
		}

		// Now do some bounds checking.
		if (up.year < 1 || up.year > 9999) {
			return false;
		}

		if (up.month >= 12 || up.month < 0) {
			return false;
		}
		if (up.day == 0 || up.day > numdays[up.month]) {
			return false;
		}
		// The hour, minute and second checks are in the else branch, so they run only when the
		// date is not February 29.
		if (up.month == 1 && up.day == 29) {
			if (!leapyear(up.year))
				return false;
		} else {
			if (up.hour >= 24)
				return false;
			if (up.minute >= 60)
				return false;
			if (up.second >= 60)
				return false;
		}
		// The validated fields are encoded into _mins and _msecs, which is the form the conversion
		// methods copy between values.
		up._mins = UlDate.timetojdate(up);
		up._msecs = (up.second * 1000000 + up.microsecond);
		up.notExpanded();
		return true;
	}
}
