package welredex.ultralite.runtime;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * The implementation for domain <b>DATETIME</b> is based on a minute part
 * and a microsecond part with each part represented by an <b>int</b>.
 */
public class UlDateTime extends UlValue implements Reusable
{
    // the minutes part of the timestamp (or the day number with
    // LARGE_DATE_MASK set for dates past MAX_YEAR_WITH_TIME)
    protected int _mins;

    // the microseconds within the minute
    protected int _msecs;

    // set when the fields below have been filled in from _mins and _msecs
    private boolean expanded;

    /**
     * Derived fields, valid while expanded is true; the java*ToDateTime and time* methods also
     * fill them as input before encoding.
     */
    char year;
    byte month;  /* 0-11 for Jan-Dec */
    byte day_of_week;  /* 0-6 for Sunday-Saturday */
    char day_of_year;  /* 0-365 */
    byte day;  /* 1-31 */
    byte hour;  /* 0-23 */
    byte minute;
    byte second;
    int microsecond;

    public static final long INT_TO_LONG_MASK      = 0xFFFFFFFFL;
    public static final byte        YMD            = 1;
    public static final byte        MDY            = 2;
    public static final byte        DMY            = 3;
    public static final int  TIMESTAMP_FRACTION = 1000000;
    /**
     * Microseconds in one minute, 60,000,000; a normalised _msecs stays below it.
     */
    public static final long  TIMESTAMP_MAX_SECOND = 60*TIMESTAMP_FRACTION;
    public static final long DATE_SHIFT         = 841518720L;
    public static final long MSECS_IN_MIN          = 60L * 1000;
    public static final int  MAX_YEAR_WITH_TIME    = 7910;
    /**
     * Equals LARGE_DATE_MASK - 1; an unsigned _mins above it is a tagged day number, at or below
     * it a minute count.
     */
    public static final long MAX_DATE_WITH_TIME    = 4160749567L;
    public static final long LARGE_DATE_MASK       = 0xF8000000L;
    /**
     * Equals MAX_DATE_WITH_TIME - DATE_SHIFT; the minimum below is -DATE_SHIFT.
     */
    public static final long MAX_SHIFTED_DATE_WITH_TIME = 3319230847L;
    public static final long MIN_SHIFTED_DATE_WITH_TIME = -841518720L;
    public static final int  INITIAL_DAY_OF_WEEK  = 2;

    public static final long MINS_PER_DAY          = 24L * 60;
    public static final int  INVALID_DATE          = 0;
    public static final int  JDATE_DEFAULT_ROLLOVER_YEAR  = 50;

    public static final int  TDS_SMALL_ENDIAN      = 0;
    public static final int  TDS_BIG_ENDIAN        = 1;

    public static final long FIRST_DAY_AD          = 0x0006BEE0L;

    public static final long JAVA_TO_DB_DATETIME_CONVERSION = 62162286720000L;

    /**
     * Calculates the day number of a date given as century, year within the
     * century, month counted from March (0-11) and day of the month.
     *
     * @param century The century of the date.
     * @param yearOfCentury The year within the century.
     * @param month The month, counted from March.
     * @param day The day of the month.
     * @return The day number of the date.
     */
    static final long dayNo(long century, long yearOfCentury, long month, long day)
    {
	// Counts days with months starting in March, so February and its leap day close the year:
	// 146097 days per 400 years, 1461 per 4 years, and (153 * month + 2) / 5 days before the
	// month, e.g. 0 for March, 31 for April, 337 for February. The truncating divisions apply the
	// leap-year rules.
	return(146097L * century / 4 +
	       1461 * yearOfCentury / 4 +
	       ( 153 * month + 2 ) / 5 +
	       day);
    }

    // converts year, month (1-12) and day into the form kept in _mins;
    // years past MAX_YEAR_WITH_TIME get the day number with LARGE_DATE_MASK
    private static int ymdToJdate( int year, int month, int day )
    {
	// Masking reads a negative argument as a large unsigned value, so a negative year takes the
	// large-date path.
	long m = month & INT_TO_LONG_MASK;
	long d = day & INT_TO_LONG_MASK;
	long y = year & INT_TO_LONG_MASK;
	long origYear = y;
	long jdate;
	// Year 0 yields 0 whatever the month and day.
	if (y == 0L) {
	    jdate = 0L;
	} else {
	    // January and February count as months 10 and 11 of the previous year so the March-based
	    // formula holds; e.g. January 2024 becomes month 10 of 2023.
	    if (m > 2) {
		m -= 3;
	    } else {
		m += 9;
		y--;
	    }
	    long century = y / 100;
	    long days = dayNo(century, y - 100 * century, m, d);
	    // Years past MAX_YEAR_WITH_TIME keep the bare day number tagged with LARGE_DATE_MASK; all
	    // others keep minutes, so the two forms differ by a factor of 1440.
	    if (origYear > MAX_YEAR_WITH_TIME) {
		jdate = days | LARGE_DATE_MASK;
	    } else {
		jdate = days * MINS_PER_DAY;
	    }
	}
	// The value is unsigned in 32 bits, so results from 2^31 up come out negative; comparisons in
	// this class mask with INT_TO_LONG_MASK first.
	return (int)jdate;
    }
    
    // constructor
    public UlDateTime()
    {
	setValue(0,0);
    }
    

    // constructor
    public UlDateTime(int minutes, int milliseconds)
    {
	setValue(minutes, milliseconds);
    }

    /**
     * Get the correct UlDomain instance for this UlValue
     *
     * @return the correct UlDomain instance for this UlValue
     */
    public UlDomain getDomain()
    {
	// DATETIME domain
	return UlDomain.alloc(13, 0, 0);
    }

    
    // creates a long from the data forms
    public long getLong()
    {
	// _mins becomes the high 32 bits and _msecs the low 32; with _msecs non-negative,
	// setValue(long) splits it back unchanged.
	return (((long)(_mins) << 32) + _msecs);
    }
    
    // gets the micro seconds part
    public int getMicSecs()
    {
	return _msecs;
    }

    // gets the minutes part
    public int getMins()
    {
	return _mins;
    }

    // set the value of the object to the two input parameters
    public void setValue(int minutes, int microSeconds)
    {
	// Clearing expanded makes the next expand() recompute the derived fields from the new parts.
	expanded = false;
	_mins = minutes;
	_msecs = microSeconds;
    }
    
    // splits a long into two ints for the data forms
    public void setValue(long longVal)
    {
	setValue((int)(longVal >>> 32), (int)(longVal & INT_TO_LONG_MASK) );
    }
    
    // populate all the data elements from the converted forms
    public void expand()
    {
	// Derived fields are filled once until a setter clears expanded; e.g. _msecs 12,345,678 gives
	// second 12 and microsecond 345,678.
	if(!expanded) {
	    UlDate.jdatetotime( _mins, this );
	    long secs = (_msecs / TIMESTAMP_FRACTION);
	    long micsecs = (_msecs % TIMESTAMP_FRACTION);
    	
	    second = (byte)secs;
	    microsecond = (int)micsecs;
	    expanded = true;
	}
    }

    public final boolean isExpanded()
    {
	return expanded;
    }

    public final void notExpanded()
    {
	expanded = false;
    }

    
    /**
     * Assign an <b>UlDateTime</b> value to this UlValue.
     *
     * @param value The intended <b>UlDateTime</b> value.
     * @param fromDomain The intended <b>UlDateTime</b> domain.
     * @return SQLCODE - 0
     */
    public int assign(UlValue value, UlDomain fromDomain)
    {
	// Only the two stored parts are copied; fromDomain is not read and the derived fields are
	// recomputed on the next expand().
	setValue(((UlDateTime)value)._mins, ((UlDateTime)value)._msecs);
	return 0;
    }
    
	
    /**
     * Assign an <b>UlDateTime</b> value to this UlValue.
     *
     * @param value The intended <b>UlDateTime</b> value.
     */
    public void assign(UlValue value)
    {
	setValue(((UlDateTime)value)._mins, ((UlDateTime)value)._msecs);
    }
    
	
    /**
     * Compare this UlValue to an <b>UlDateTime</b> value, taking both
     * parts as unsigned.
     *
     * @param value The intended <b>UlDateTime</b> value.
     * @return 1, -1 or 0
     */
    public byte compare(UlValue value)
    {
	UlDateTime t1 = this;
	UlDateTime t2 = (UlDateTime)value;

	// Both parts compare unsigned, so tagged large dates, whose high bits are set, order after
	// minute values; microseconds decide only on equal minutes.
	long l1 = t1._mins & INT_TO_LONG_MASK;
	long l2 = t2._mins & INT_TO_LONG_MASK;
	int retval = l1 > l2 ? 1 : l1 < l2 ? -1 : 0;
    	
	if(retval == 0) {
	    l1 = t1._msecs & INT_TO_LONG_MASK;
	    l2 = t2._msecs & INT_TO_LONG_MASK;
	    retval = l1 > l2 ? 1 : l1 < l2 ? -1 : 0;
	}    
	return (byte)retval;
    }
    
	
    /**
     * Destroys this value.
     */
    public UlValue destroy()
    {
	Support._memmgr.freeUlDateTime(this);
	return null;
    }
    
    /**
     * Retrieve data from the database.
     *
     * @param iRetrieve The intended <b>RowRetrieve</b> object.
     */
    public void retrieve(RowRetrieve iRetrieve)
    {
	iRetrieve.retrieveDateTime(this);
    }
    
    /**
     * Store data into the database.
     *
     * @param iStore The intended <b>RowStore</b> object.
     */
    public void store(RowStore iStore)
    {
	iStore.storeDateTime(this);
    }    
	
    /****************************************************************/

    // fill in the datetime structure with the current date from the system
    static void timetoday( UlDateTime sptr )
    {
	sptr.expanded = false;
	Calendar cal = Calendar.getInstance();
	sptr.year = (char)cal.get(Calendar.YEAR);
	sptr.month = (byte)cal.get(Calendar.MONTH);
	sptr.day = (byte)cal.get(Calendar.DAY_OF_MONTH);
	// Time fields are zeroed so the stored value is midnight of today.
	sptr.hour = sptr.minute = sptr.second = 0;
	sptr.microsecond = 0;
	UlTimestamp.timetotimestamp( sptr, sptr );
    }
	
    // fill in the datetime structure with the current date and time from the system
    static void timenow( UlDateTime sptr )
    {
	sptr.expanded = false;
	Calendar cal = Calendar.getInstance();
	sptr.year = (char)cal.get(Calendar.YEAR);
	sptr.month = (byte)cal.get(Calendar.MONTH);
	sptr.day = (byte)cal.get(Calendar.DAY_OF_MONTH);
	sptr.hour = (byte)cal.get(Calendar.HOUR_OF_DAY);
	sptr.minute = (byte)cal.get(Calendar.MINUTE);
	sptr.second = (byte)cal.get(Calendar.SECOND);
	// Calendar resolves only to milliseconds, so microsecond is always a multiple of 1000.
	sptr.microsecond = cal.get(Calendar.MILLISECOND) * 1000;
	UlTimestamp.timetotimestamp( sptr, sptr );
    }

    public void javaDateToDateTime( Date javadate) {
	this.expanded = false;
	Calendar cal = Calendar.getInstance();
	cal.setTime(javadate);
	this.year = (char)cal.get(Calendar.YEAR);
	this.month = (byte)(cal.get(Calendar.MONTH));
	this.day =  (byte)(cal.get(Calendar.DAY_OF_MONTH));
	this.hour =  (byte)(cal.get(Calendar.HOUR_OF_DAY));
	this.minute =  (byte)(cal.get(Calendar.MINUTE));
	this.second =  (byte)(cal.get(Calendar.SECOND));
	this.microsecond = cal.get(Calendar.MILLISECOND)*1000;        
	UlTimestamp.timetotimestamp( this, this );
    }

    public void javaTimeToDateTime( Time time) {
	this.expanded = false;
	Calendar cal = Calendar.getInstance();
	cal.setTime(time);
	this.year = (char)cal.get(Calendar.YEAR);
	this.month = (byte)(cal.get(Calendar.MONTH));
	this.day =  (byte)(cal.get(Calendar.DAY_OF_MONTH));
	this.hour =  (byte)(cal.get(Calendar.HOUR_OF_DAY));
	this.minute =  (byte)(cal.get(Calendar.MINUTE));
	this.second =  (byte)(cal.get(Calendar.SECOND));
	this.microsecond = cal.get(Calendar.MILLISECOND)*1000;        
	// Only the time of day is encoded: 13:45:30.250 gives _mins 825 and _msecs 30,250,000. The
	// date fields set above are not encoded and a later expand() replaces them from _mins.
	this._mins = (this.hour*60) + this.minute;
	this._msecs = (this.second*TIMESTAMP_FRACTION) + this.microsecond;
	this.expanded = false;
    }

    public void javaTimestampToDateTime( Timestamp timestamp) {	
	this.expanded = false;
	Calendar cal = Calendar.getInstance();
	cal.setTime(timestamp);
	this.year = (char)cal.get(Calendar.YEAR);
	this.month = (byte)(cal.get(Calendar.MONTH));
	this.day =  (byte)(cal.get(Calendar.DAY_OF_MONTH));
	this.hour =  (byte)(cal.get(Calendar.HOUR_OF_DAY));
	this.minute =  (byte)(cal.get(Calendar.MINUTE));
	this.second =  (byte)(cal.get(Calendar.SECOND));
	this.microsecond = cal.get(Calendar.MILLISECOND)*1000;
	// getNanos holds the whole fraction of the second; its part below one millisecond is rounded
	// to microseconds: nanos 123,456,789 give 123,000 from the calendar plus (456,789 + 500) /
	// 1000 = 457.
	this.microsecond += (timestamp.getNanos() % TIMESTAMP_FRACTION + 500) / 1000 ;
	UlTimestamp.timetotimestamp( this, this );
    }


    public static void javaDateToDateTime( Date javadate, UlDateTime dateTime) {
	dateTime.expanded = false;
	Calendar cal = Calendar.getInstance();
	cal.setTime(javadate);
	dateTime.year = (char)cal.get(Calendar.YEAR);
	dateTime.month = (byte)(cal.get(Calendar.MONTH));
	dateTime.day =  (byte)(cal.get(Calendar.DAY_OF_MONTH));
	dateTime.hour =  (byte)(cal.get(Calendar.HOUR_OF_DAY));
	dateTime.minute =  (byte)(cal.get(Calendar.MINUTE));
	dateTime.second =  (byte)(cal.get(Calendar.SECOND));
	dateTime.microsecond = cal.get(Calendar.MILLISECOND)*1000;        
	UlTimestamp.timetotimestamp( dateTime, dateTime );
    }

    public static void javaTimeToDateTime( Time time, UlDateTime dateTime) {
	dateTime.expanded = false;
	Calendar cal = Calendar.getInstance();
	cal.setTime(time);
	dateTime.year = (char)cal.get(Calendar.YEAR);
	dateTime.month = (byte)(cal.get(Calendar.MONTH));
	dateTime.day =  (byte)(cal.get(Calendar.DAY_OF_MONTH));
	dateTime.hour =  (byte)(cal.get(Calendar.HOUR_OF_DAY));
	dateTime.minute =  (byte)(cal.get(Calendar.MINUTE));
	dateTime.second =  (byte)(cal.get(Calendar.SECOND));
	dateTime.microsecond = cal.get(Calendar.MILLISECOND)*1000;        
	dateTime._mins = (dateTime.hour*60) + dateTime.minute;
	dateTime._msecs = (dateTime.second*TIMESTAMP_FRACTION) + dateTime.microsecond;
	dateTime.expanded = false;
    }

    public static void javaTimestampToDateTime( Timestamp timestamp, UlDateTime dateTime) {
	dateTime.expanded = false;
	Calendar cal = Calendar.getInstance();
	cal.setTime(timestamp);
	dateTime.year = (char)cal.get(Calendar.YEAR);
	dateTime.month = (byte)(cal.get(Calendar.MONTH));
	dateTime.day =  (byte)(cal.get(Calendar.DAY_OF_MONTH));
	dateTime.hour =  (byte)(cal.get(Calendar.HOUR_OF_DAY));
	dateTime.minute =  (byte)(cal.get(Calendar.MINUTE));
	dateTime.second =  (byte)(cal.get(Calendar.SECOND));
	dateTime.microsecond = cal.get(Calendar.MILLISECOND)*1000;
	dateTime.microsecond += (timestamp.getNanos() % TIMESTAMP_FRACTION + 500) / 1000 ;
	UlTimestamp.timetotimestamp( dateTime, dateTime );
    }
 
    public Date dateTimeToJavaDate( ) {
	this.expand();
	Calendar cal = Calendar.getInstance();

	// clear() drops the current time that getInstance() set; Calendar.MONTH is 0-based like the
	// month field, and microseconds below a millisecond are cut off.
	cal.clear();
	cal.set(Calendar.YEAR, this.year);
	cal.set(Calendar.MONTH, this.month );
	cal.set(Calendar.DAY_OF_MONTH, this.day);
	cal.set(Calendar.HOUR_OF_DAY, this.hour);
	cal.set(Calendar.MINUTE, this.minute);
	cal.set(Calendar.SECOND, this.second);
	cal.set(Calendar.MILLISECOND, this.microsecond/1000);
	return cal.getTime();
    }

    public Calendar dateTimeToJavaCalendar( ) {
	this.expand();
	Calendar cal = Calendar.getInstance();

	cal.clear();
	cal.set(Calendar.YEAR, this.year);
	cal.set(Calendar.MONTH, this.month );
	cal.set(Calendar.DAY_OF_MONTH, this.day);
	cal.set(Calendar.HOUR_OF_DAY, this.hour);
	cal.set(Calendar.MINUTE, this.minute);
	cal.set(Calendar.SECOND, this.second);
	cal.set(Calendar.MILLISECOND, this.microsecond/1000);
	return cal;
    }
    
    public static Date dateTimeToJavaDate( UlDateTime dateTime ) {
	dateTime.expand();
	Calendar cal = Calendar.getInstance();

	cal.clear();
	cal.set(Calendar.YEAR, dateTime.year);
	cal.set(Calendar.MONTH, dateTime.month );
	cal.set(Calendar.DAY_OF_MONTH, dateTime.day);
	cal.set(Calendar.HOUR_OF_DAY, dateTime.hour);
	cal.set(Calendar.MINUTE, dateTime.minute);
	cal.set(Calendar.SECOND, dateTime.second);
	cal.set(Calendar.MILLISECOND, dateTime.microsecond/1000);
	return cal.getTime();
    }

    public static Calendar dateTimeToJavaCalendar( UlDateTime dateTime ) {
	dateTime.expand();
	Calendar cal = Calendar.getInstance();

	cal.clear();
	cal.set(Calendar.YEAR, dateTime.year);
	cal.set(Calendar.MONTH, dateTime.month );
	cal.set(Calendar.DAY_OF_MONTH, dateTime.day);
	cal.set(Calendar.HOUR_OF_DAY, dateTime.hour);
	cal.set(Calendar.MINUTE, dateTime.minute);
	cal.set(Calendar.SECOND, dateTime.second);
	cal.set(Calendar.MILLISECOND, dateTime.microsecond/1000);
	return cal;
    }

    
    /*
     * Fills in dateTime with the date given by year, month (1-12) and day.
     *
     * @param year The input year.
     * @param month The input month, 1 for January.
     * @param day The input day of the month.
     * @param dateTime the datetime structure to fill in.
     */
    static void GetDateInfo( int year, int month, int day, UlDateTime dateTime )
    {
	// month here is 1-12, unlike the 0-11 month field.
	UlDate.jdatetotime( ymdToJdate( year, month, day ), dateTime );
    }

    /*
     * Helper for the ISO 8601 week calculations. Looks at the day of the week
     * of January 1st of the given year (Sunday counted as 7).
     *
     * @param year the year whose January 1st is looked at.
     * @param wkOffSet returns the offset used to number the weeks of that year.
     * @return the number of days of the year before its first ISO week.
     */
    static int FirstWeekDaysInPrevYear( int year, int[] wkOffSet)
    {
	int diff, adjust; 
	UlDateTime udt = (UlDateTime)Support._memmgr.allocUlDateTime();
	
	UlDate.jdatetotime( ymdToJdate( year, 1, 1 ), udt );
	
	diff = (udt.day_of_week == 0) ? 7 : udt.day_of_week; // set Sunday=7 so as to put Sunday in the same week as previous Saturday
	// With Monday as 1 and Sunday as 7, a January 1st from Monday to Thursday lies in week 1; a
	// Wednesday start gives offset 2, so Monday January 6th (day_of_year 5) is (5 + 2) / 7 + 1 =
	// week 2.
	if (diff <= 4) // January 1st is in the first week of the year
        {
            adjust = 0;
            wkOffSet[0] = diff - 1;
        }
	else
        {	
            // The first 8 - diff days belong to the previous year's last week; a Friday start
            // gives adjust 3 and offset -3, so Monday January 4th (day_of_year 3) is (3 - 3) / 7 +
            // 1 = week 1.
            adjust = 8 - diff;
            wkOffSet[0] = diff - 8;
        }
	return adjust;
    }


    
    /**
     * Does an add of <b>DatePart</b> <I>amount</I> to this <b>UlDateTime</b>.
     *
     * @param part The intended <b>DatePart</b> string.
     * @param amount The intended amount to add.
     * @return void
     */
    static void dateAdd(UlChar part, int amount, UlDateTime source)
    {
	int idx;
	int partToAdd = -1;

	String partStr = part.getValue();
	partStr = partStr.toUpperCase();

	// Full names are tried before abbreviations; table index i maps to part number i + 1, and no
	// match leaves -1. The name is upper-cased first.
	for (idx = 0; idx < DatePart.parts.length; idx++) {

	    if (partStr.equals(DatePart.parts[idx])) {

		partToAdd = idx + 1;
		break;
	    }
	}

	if (partToAdd == -1) {

	    for (idx = 0; idx < DatePart.abbrevs.length; idx++) {

		if (partStr.equals(DatePart.abbrevs[idx])) {

		    partToAdd = idx + 1;
		    break;
		}
	    }
	}
	dateAdd(partToAdd, amount, source);
    }
    
    /**
     * Does an add of <b>DatePart</b> <I>amount</I> to this <b>UlDateTime</b>.
     *
     * @param part The intended <b>DatePart</b>.
     * @param amount The intended amount to add.
     * @return void
     */
    static void dateAdd(int part, int amount, UlDateTime source)
    {
	switch (part) {
	case 1: // year
	    {
		int min;
		UlDateTime sp = new UlDateTime();
		UlDateTime pp = new UlDateTime();
			
		UlDate.jdatetotime(source._mins, sp);
			
		sp.year = (char)(sp.year + amount);
		min = UlDate.timetojdate(sp);
		UlDate.jdatetotime(min, pp);
		// A different day after the round trip means the date does not exist in the target year;
		// one day is taken off.
		if(sp.day != pp.day) {
		    min -= MINS_PER_DAY;
		}
		source._mins = min;
		break;
	    }

	case 2: // month
	    {
		int min;
		long years;
		long calYear;
		long calMonth; // target month
			
		UlDateTime temp = new UlDateTime();
		UlDateTime atemp = new UlDateTime();
			
		UlDate.jdatetotime(source._mins, temp);
		years = (temp.month + amount) / 12;
		calMonth = (temp.month + amount) % 12;
		calYear = years + temp.year;
		// Division truncates toward zero, so a negative total leaves calMonth in -11..0; the
		// branch adds 12 and borrows a year, e.g. January (0) minus one month gives -1, then 11 of
		// the previous year. A total of exactly 0 also takes the branch and becomes 12 of the
		// previous year.
		if(calMonth <= 0) {
		    calMonth += 12;
		    calYear--;
		}
		temp.year = (char)calYear;
		temp.month = (byte)calMonth;
			
		min = UlDate.timetojdate(temp);
		UlDate.jdatetotime(min, atemp);
		// A changed day after the round trip means the target month is too short for it; atemp.day
		// days are taken off to step back out of the month it spilled into.
		if(atemp.day != temp.day ) 
		    min = (int)(min - ((long)atemp.day) * MINS_PER_DAY);
		source._mins = min;
		break;
	    }

	case 3: // day
	case 10: // day of year
	    {
		long dayNo;

		dayNo = source._mins & INT_TO_LONG_MASK;
		// Tagged values count days, so the amount adds as is; minute values get amount * 1440.
		source._mins = dayNo>MAX_DATE_WITH_TIME?(int)(dayNo+amount):(int)(dayNo + amount*1440L);
		break;
	    }
		
	case 4: // hour
	    {
		int mins = source._mins;

		// large dates keep days only
		source._mins = (mins & INT_TO_LONG_MASK)>MAX_DATE_WITH_TIME?(int)(mins+(long)(amount*60)/1440L):(mins + amount*60);
		break;
	    }

	case 5: // minute
	    {
		long dayNo;
			
		dayNo = source._mins & INT_TO_LONG_MASK;
		source._mins = dayNo>MAX_DATE_WITH_TIME?(int)(dayNo+(long)amount/1440L):(int)(dayNo + amount);
		break;
	    }
		
	case 6: // second
	    {
		int secs = source._msecs / TIMESTAMP_FRACTION;
		long minutes = ((long)amount + secs) / 60;
		long carry   = ((long)amount + secs) % 60;
		// 50 seconds plus 25 gives one minute and carry 15; 10 seconds minus 25 gives -15,
		// normalised to carry 45 and one minute back.
		if ((amount < 0) && (carry < 0)) {
		    carry += 60;
		    minutes --;
		}
		int addMins = (int)minutes;
		long dayNo = source._mins & INT_TO_LONG_MASK;
		source._mins = dayNo>MAX_DATE_WITH_TIME?(int)(dayNo+(long)addMins/1440L):(int)(dayNo + addMins);
		// The microseconds within the second are kept.
		source._msecs = (int)(carry * TIMESTAMP_FRACTION +
				      source._msecs % TIMESTAMP_FRACTION);
		break;
	    }

	case 8: // quarter
	    {
		int min;
		long years;
		long calYear;
		long calMonth; // target month
		amount *= 3;
			
		UlDateTime temp = new UlDateTime();
		UlDateTime atemp = new UlDateTime();
		UlDate.jdatetotime(source._mins, temp);
		years = (temp.month + amount) / 12;
		calMonth = (temp.month + amount) % 12;
		calYear = years + temp.year;
		if(calMonth <= 0) {
		    calMonth += 12;
		    calYear--;
		}
		temp.year = (char)calYear;
		temp.month = (byte)calMonth;
			
		min = UlDate.timetojdate(temp);
		UlDate.jdatetotime(min, atemp);
		// Same month-end handling as the month case, with the amount counted in months.
		if(atemp.day != temp.day) 
		    min = (int)(min - ((long)atemp.day) * MINS_PER_DAY);
		source._mins = min;
		break;
	    }
		
	case 9: // week
	    {
		long dayNo;
			
		dayNo = source._mins & INT_TO_LONG_MASK;
		source._mins = dayNo>MAX_DATE_WITH_TIME?(int)(dayNo+amount*7):(int)(dayNo + (long)(amount*7)*1440L);
		break;
	    }

	case 11: // millisecond
	    {				
		int millis = source._msecs / 1000;
		long minutes = ((long)amount + millis) / 60000L;
		long carry   = ((long)amount + millis) % 60000L;
		if ((amount < 0) && (carry < 0)) {
		    carry += 60000L;
		    minutes --;
		}
		int addMins = (int)minutes;
		long dayNo = source._mins & INT_TO_LONG_MASK;
		source._mins = dayNo>MAX_DATE_WITH_TIME?(int)(dayNo+(long)addMins/1440L):(int)(dayNo + addMins);
		// _msecs is rebuilt from whole milliseconds, so microseconds below a millisecond are
		// dropped.
		source._msecs = (int)(carry * 1000);
		break;
	    }  

	// These parts have no add; source is left unchanged, as for a name that matched nothing (-1).
	case 7:
	case 12:
	case 13:
	case 14:
	default:
	    {
		break;
	    }
	}
    }
    
    /**
     * Does a diff of <b>DatePart</b> between two <b>UlDateTime</b> values.
     *
     * @param part The intended <b>DatePart</b> string.
     * @param a The first value.
     * @param b The second value.
     * @return the difference b - a in units of the date part
     */
    static int dateDiff( UlChar part, 
			 UlDateTime a, 
			 UlDateTime b)
    {
	int idx;
	int partToAdd = -1;

	String partStr = part.getValue();
	partStr = partStr.toUpperCase();

	for (idx = 0; idx < DatePart.parts.length; idx++) {

	    if (partStr.equals(DatePart.parts[idx])) {

		partToAdd = idx + 1;
		break;
	    }
	}

	if (partToAdd == -1) {

	    for (idx = 0; idx < DatePart.abbrevs.length; idx++) {

		if (partStr.equals(DatePart.abbrevs[idx])) {

		    partToAdd = idx + 1;
		    break;
		}
	    }
	}
	return(dateDiff(partToAdd, a, b));
    }
    
    /**
     * Does a diff of <b>DatePart</b> between two <b>UlDateTime</b> values.
     *
     * @param part The intended <b>DatePart</b>.
     * @param a The first value.
     * @param b The second value.
     * @return the difference b - a in units of the date part
     */
    static int dateDiff(int part, 
			UlDateTime a, 
			UlDateTime b)
    {
	switch (part) {
	case 1: // year
	case 2: // month
	    {
		UlDateTime from = new UlDateTime();
		UlDateTime to = new UlDateTime();
		int fromMins = a._mins;
		int toMins = b._mins;
		int sign = 1;

		// convert in ascending order and negate the result afterwards
		if ((b._mins & INT_TO_LONG_MASK) < (a._mins & INT_TO_LONG_MASK)) {
		    sign = -1;
		    fromMins = b._mins;
		    toMins = a._mins;
		}
		UlDate.jdatetotime(fromMins, from);
		UlDate.jdatetotime(toMins, to);
		// Days are ignored: December 31st to the next January 1st is 1 year, or 1 month.
		if (part == 1) {
		    return (to.year - from.year) * sign;
		}
		return ((to.year - from.year) * 12 + to.month - from.month) * sign;
	    }
	case 3: // day
	    {
		long dayNo1;
		long dayNo2;

		// This is done to avoid calculations that might overflow
		long d1 = a._mins & INT_TO_LONG_MASK;
		long d2 = b._mins & INT_TO_LONG_MASK;

		// Tagged values give their day number by stripping the mask, minute values by dividing by
		// 1440, so both forms compare in days.
		dayNo1 = d1 > MAX_DATE_WITH_TIME
		    ? (int)(d1 & ~LARGE_DATE_MASK)
		    : (int)(d1/1440L);

		dayNo2 = d2 > MAX_DATE_WITH_TIME 
		    ? (int)(d2 & ~LARGE_DATE_MASK)
		    : (int)(d2/1440L);

		return((int)(dayNo2 - dayNo1));
	    }
	case 4: // hour
	    {
		int  result;
		long h1, h2;
		long m1 = a._mins & INT_TO_LONG_MASK;
		long m2 = b._mins & INT_TO_LONG_MASK;

		// With both below the limit the signed int difference is used; otherwise each side becomes
		// hours, 24 per tagged day.
		if (m1 < MAX_DATE_WITH_TIME && m2 < MAX_DATE_WITH_TIME) {
		    result = (b._mins - a._mins)/60;
		} else {
		    h1 = (m1 > MAX_DATE_WITH_TIME) ? ((m1 & ~LARGE_DATE_MASK) * 24) : (m1 / 60);
		    h2 = (m2 > MAX_DATE_WITH_TIME) ? ((m2 & ~LARGE_DATE_MASK) * 24) : (m2 / 60);
		    result = (int)h2 - (int)h1;
		}
		return result;
	    }
	case 5: // minute
	    {
		long d1;
		long d2;

		// This is done to avoid calculations that might overflow

		d1 = a._mins & INT_TO_LONG_MASK;
		d2 = b._mins & INT_TO_LONG_MASK;

		return ((int)(d2 - d1));
	    }
	case 6: // second
	    {
		return seconds(a, b);
	    }
	case 8: // quarter
	    {
		a.expand();
		b.expand();
		// Quarters are counted from year 0 so a year boundary still counts: December 2023 to
		// January 2024 gives 1.
		int q1 = a.year * 4 + a.month / 3 + 1;
		return b.year * 4 + b.month / 3 + 1 - q1;
	    }
	case 9: // week
	    {
		a.expand();
		b.expand();

		// move both dates back to the start of their week
		int shift = (int)((long)-a.day_of_week * MINS_PER_DAY);
		long mins = a._mins & INT_TO_LONG_MASK;
		int aMins = mins > MAX_DATE_WITH_TIME ? (int)(mins + (long)shift/1440L) : (int)(mins + shift);
		shift = (int)((long)-b.day_of_week * MINS_PER_DAY);
		mins = b._mins & INT_TO_LONG_MASK;
		int bMins = mins > MAX_DATE_WITH_TIME ? (int)(mins + (long)shift/1440L) : (int)(mins + shift);

		long d1 = aMins & INT_TO_LONG_MASK;
		long d2 = bMins & INT_TO_LONG_MASK;
		long dayNo1 = d1 > MAX_DATE_WITH_TIME
		    ? (int)(d1 & ~LARGE_DATE_MASK)
		    : (int)(d1/1440L);
		long dayNo2 = d2 > MAX_DATE_WITH_TIME
		    ? (int)(d2 & ~LARGE_DATE_MASK)
		    : (int)(d2/1440L);
		return (int)(dayNo2 - dayNo1) / 7;
	    }
	case 10: // day of year
	    {
		a.expand();
		b.expand();
		int d1 = a.day_of_year + 1;
		return b.day_of_year + 1 - d1;
	    }
	case 11: // millisecond
	    {
		int  result;
		boolean  swapped = false;    
		if (a._mins == b._mins) {
		    if (a._msecs == b._msecs) {
			return 0;
		    } else {
			swapped = (a._msecs > b._msecs);
		    }
		}  else {
		    swapped = (a._mins > b._mins);
		}

		// The earlier value goes into a and the sign is restored at the end. The result is exact
		// only while the span stays under 2^31 milliseconds, about 35,791 minutes.
		if (swapped) {
		    UlDateTime temp = a;
		    a = b;
		    b = temp;
		}

		result = (((b._mins - a._mins) * 60 * 1000) +
			  (b._msecs / 1000 - 
			   a._msecs / 1000));

		return(swapped ? -result : result);
	    }
	
	case 7:
	case 12:
	case 13:
	case 14:
	default:
	    {
		break;
	    }
	}
	return 0;
    }

    /**
     * Do a <b>DatePart</b> from this <b>UlDateTime</b> and 
     * return the result.
     *
     * @param part The intended <b>DatePart</b> string.
     * @param source The value to take the part from.
     * @return the requested part
     */
    static int datePart( UlChar part, UlDateTime source)
    {
	int idx;
	int partToAdd = -1;

	String partStr = part.getValue();
	partStr = partStr.toUpperCase();

	for (idx = 0; idx < DatePart.parts.length; idx++) {

	    if (partStr.equals(DatePart.parts[idx])) {

		partToAdd = idx + 1;
		break;
	    }
	}

	if (partToAdd == -1) {

	    for (idx = 0; idx < DatePart.abbrevs.length; idx++) {

		if (partStr.equals(DatePart.abbrevs[idx])) {

		    partToAdd = idx + 1;
		    break;
		}
	    }
	}
	return(datePart(partToAdd, source));
    }
    
    /**
     * Do a <b>DatePart</b> from this <b>UlDateTime</b> and 
     * return the result.
     *
     * @param part The intended <b>DatePart</b>.
     * @param source The value to take the part from.
     * @return the requested part
     */
    static int datePart(int part, UlDateTime source)
    {
	long result = 0;

	source.expand();
	switch (part) {
	case 1: // year
	    {
		result = source.year;
		break;
	    }

	case 2: // month
	    {
		result = source.month;
		result += 1;
		break;
	    }

	case 3: // day
	    {
		result = source.day;
		break;
	    }

	case 4: // hour
	    {
		result = source.hour;
		break;
	    }

	case 5: // minute
	    {
		result = source.minute;
		break;
	    }

	case 6: // second
	    result = (source._msecs / TIMESTAMP_FRACTION);
	    break;

	case 7: // day of week
	    {
		result = source.day_of_week;
		result += 1; // to allow Sunday to be 1
		break;
	    }

	case 8: // quarter
	    {
		result = (source.month/3);
		result += 1; /* quarter # starts with 1*/
		break;
	    }

	case 9: // week
	    {
		UlDateTime temp = (UlDateTime)Support._memmgr.allocUlDateTime();
		UlDate.jdatetotime( ymdToJdate( source.year, 1, 1 ), temp );

		// Weeks start on Sunday; adding January 1st's day_of_week aligns the count. With January
		// 1st on a Tuesday, Saturday January 5th gives (4 + 2) / 7 + 1 = 1 and Sunday January 6th
		// gives 2.
		result = ((source.day_of_year + temp.day_of_week)/7);
		result += 1; /* Week # starts with 1*/
		break;
	    }

	case 10: // day of year
	    {
		result = source.day_of_year;
		result += 1; /* day of year starts with 1*/
		break;
	    }

	case 11: // millisecond
	    result = (long)(source._msecs % TIMESTAMP_FRACTION)/1000;
	    break;
		
	case 12: // ISO week
	    {				
		UlDateTime temp = (UlDateTime)Support._memmgr.allocUlDateTime();
		int[] first_day_of_week = new int[1];

		int offset = FirstWeekDaysInPrevYear(source.year, first_day_of_week);
		// Days on or after the first ISO week are numbered from this year's offset; earlier days
		// take the last week number of the previous year, computed from its December 31st.
		if (source.day_of_year + 1 > offset) {
		    result = (source.day_of_year + first_day_of_week[0])/7 + 1;
		    break;
		}

		// the date belongs to the last week of the previous year
		FirstWeekDaysInPrevYear(source.year - 1, first_day_of_week);
		UlDate.jdatetotime( ymdToJdate( source.year - 1, 12, 31 ), temp );
		result = (temp.day_of_year + first_day_of_week[0])/7 + 1;
		break;
	    }

	case 13: // ISO year
	    {
		int[] first_day_of_week = new int[1];
		int offset = FirstWeekDaysInPrevYear(source.year, first_day_of_week);
		// Days before the first ISO week count toward the previous year.
		if (source.day_of_year + 1 > offset) {
		    result = source.year;
		    break;
		}
		result = source.year - 1;
		break;
	    }

	case 14: // ISO day of week, Sunday is 7
	    {
		result = (source.day_of_week == 0) ? 7 : source.day_of_week;
		break;
	    }

	default:
	    {
		break;
	    }
	}
	return (int)(result);    
    }

    /**
     * Add micro seconds information to the date time structure.
     *
     * @param msecs The number of microseconds to add.
     * @return void
     */
    static void addMicroseconds(UlDateTime source, int msecs)
    {
	
	long minutes     = msecs / TIMESTAMP_MAX_SECOND;
	long carry       = msecs % TIMESTAMP_MAX_SECOND;

	// carry is brought into 0..59,999,999, so with _msecs already below 60,000,000 one subtraction
	// restores the range: 59,500,000 plus 700,000 gives 200,000 and one more minute.
	if (carry < 0) {
	    carry += TIMESTAMP_MAX_SECOND;
	    minutes --;
	}
	source._msecs += carry;
	if (source._msecs >= TIMESTAMP_MAX_SECOND) {
	    source._msecs -= TIMESTAMP_MAX_SECOND;
	    minutes++;
	}
	source._mins += minutes;
	source.expanded = false;
    }

    /**
     * Add seconds to the date time structure.
     *
     * @param seconds The number of seconds to add.
     * @return void
     */
    static void addSeconds(UlDateTime source, int seconds)
    {
	
	long minutes = seconds / 60;
	long carry   = seconds % 60;

	// Same normalisation in whole seconds: -1 second becomes carry 59 and one minute back, then
	// the overflow check returns that minute.
	if (carry < 0) {
	    carry += 60;
	    minutes --;
	}
	source._msecs += carry * TIMESTAMP_FRACTION;
	if (source._msecs >= TIMESTAMP_MAX_SECOND) {
	    source._msecs -= TIMESTAMP_MAX_SECOND;
	    minutes++;
	}
	source._mins += minutes;
	source.expanded = false;
    }

    /**
     * Get the number of seconds from <I>a</I> to <I>b</I>.
     *
     * @param a The start value.
     * @param b The end value.
     * @return the number of seconds
     */
    static int seconds(UlDateTime a, UlDateTime b)
    {
	long borrow = 0L;
	long left;
	// a._msecs 50,000,000 and b._msecs 10,000,000 one minute apart: left -40,000,000 becomes
	// 20,000,000 with borrow -60, giving -60 + 20 + 60 = 20 seconds.
	if((left = ((b._msecs & INT_TO_LONG_MASK) - (a._msecs &
						     INT_TO_LONG_MASK))) < 0) {
	    left += TIMESTAMP_MAX_SECOND;
	    borrow = -60L;
	}
	return((int)(borrow + left / TIMESTAMP_FRACTION +
		     60 * ((b._mins & INT_TO_LONG_MASK) - (a._mins & INT_TO_LONG_MASK))));
    }
}
