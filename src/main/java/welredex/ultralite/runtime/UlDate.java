/*
 * Stores dates as one int of minutes and converts between that int and UlDateTime's fields: year,
 * month (0..11), day, hour and minute. jday, jymd, timetojdate and jtoday build the int with a
 * March-based day-count formula and multiply the day count by 1440. jdatetotime reverses this, and
 * the add, difference and component helpers first split an int into a day count and a minute of
 * the day. For years above 7910 the day count is not scaled but ORed with 0xF8000000, and most
 * helpers compare against 4160749567, one below that flag, to choose which of the two encodings to
 * decode.
 */
package welredex.ultralite.runtime;

import java.util.Calendar;

/**
 * This class represents a date object.
 */
public class UlDate extends UlDateTime {

    /**
     * Sunday is at index 0, the same numbering as day_of_week from jdatetotime: 1 March 2000 gives
     * 3, Wednesday.
     */
    public static final String JDT_days[] =
            {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",  "Saturday"};
    public static final String JDT_short_days[] =
            {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * January is at index 0, the same 0..11 numbering as the month field that jdatetotime sets and
     * timetojdate reads.
     */
    public static final String JDT_months[] =
            {"January", "February", "March", "April", "May", "June", "July",  "August", "September", "October", "November", "December"};
    public static final String JDT_short_months[] =
            {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public UlDate() {};
    public UlDate(int minutesSinceMar1601, int msecs) {
        super(minutesSinceMar1601, msecs);
    }

    public UlDomain getDomain() {
        // 6 is the date domain
        return UlDomain.alloc(6, 0, 0);
    }

    public UlValue destroy() {
        // The object goes back to the shared memory manager, so it must not be used after this
        // call; the return is always null.
        Support._memmgr.freeUlDate(this);

        return null;
    }

    public void retrieve(RowRetrieve rs) {
        // The date hands itself to the row reader, so the reader runs its date-specific path
        // instead of testing the value's type.
        rs.retrieveDate(this);
    }

    public void store(RowStore ri) {
        ri.storeDate(this);
}

    /**
     * Maps the first character of option 1 to D gives 3, M gives 2, and Y or anything else gives
     * 1. With assertions off, a missing option makes charAt throw NullPointerException, and an
     * empty string throws StringIndexOutOfBoundsException.
     */
    static byte ULGetDateOrder(UlDatabaseSchema database) {
        // option 1 holds the date order
        String dateOrder = database.getOption(1);
        boolean headerExists = (dateOrder != null);

        assert(headerExists);

        byte order;
        switch(dateOrder.charAt(0)) {
        case 'D':
            order = 3;      // DMY
            break;
        case 'M':
            order = 2;      // MDY
            break;
        case 'Y':
        default:
            // YMD is the default!
            order = 1;
            break;
        }

        return order;
    }

    static int ULGetNearestCentury(UlDatabaseSchema database) {
        // option 2 holds the nearest century
        int NearestCentury = (int)database.getOptionInteger(2);
        return NearestCentury;
    }

    /**
     * Gregorian rule: 1996 and 2000 are leap years, 1900 is not.
     */
    static public boolean leapyear(int year)
    {
        LongInt lYear = new LongInt(year);

        if (lYear.mod(4).eq(0)) {
            if (!lYear.mod(100).eq(0) || lYear.mod(400).eq(0))
                return(true);
        }

        return(false);
    }

    /**
     * Takes month 1..12. Worked example: 1 March 2000 gives t2=20, t3=0 and
     * jd=20*146097/4+0+(0*153+2)/5+1=730486 days, which becomes 1051899840 minutes.
     */
    static int jday(int month,int day,int year) {

        LongInt lMonth = new LongInt(month);

        LongInt lDay = new LongInt(day);

        LongInt lYear = new LongInt(year);
        LongInt lOrigYear = new LongInt(lYear);

        LongInt jd, t1, t2, t3;

        // Year 0 stands for no date and returns 0 before any flag or scaling is applied.
        if (lYear.eq(0))
            return(0);

        // Counting months from March puts February, and so any leap day, at the end of the
        // counting year. January and February become months 10 and 11 of the year before.
        if (lMonth.gt(2))
            lMonth = lMonth.minus(3);
        else {
            lMonth = lMonth.plus(9);
            lYear = lYear.minus(1);
        }
        t1 = lYear;
        t2 = t1.divideBy(100);         /* century */
        t3 = t1.minus(t2.times(100)); /* year in century */
        // 146097 is the number of days in 400 years, quartered here per century; 1461 is days per
        // 4 years; (153*m+2)/5 is the days before month m counted from March.
        jd = (t2.times(146097)).divideBy(4);
        jd = jd.plus(((t3.times(1461)).divideBy(4)));
        jd = jd.plus(lMonth.times(153).plus(2).divideBy(5));
        jd = jd.plus(lDay);

        // Years above 7910 keep a plain day count tagged with the flag bits, so those values hold
        // no time of day.
        if (lOrigYear.gt(7910))
        {
            jd = jd.orBits(0xF8000000);    // add in our invalid date flag.
        }
        else
        {
            jd = jd.times(1440);
        }

        return(jd.intValue());
    }

    /**
     * Brings an out-of-range month back into 1..12 by moving whole years. Month 14 of 2000 becomes
     * month 2 of 2001; month 12 gives mod 0, which becomes 12 with the year stepped back to 2000.
     */
    static int jymd(short year, short month, short day) {

        LongInt lYear = new LongInt(year);

        LongInt lMonth = new LongInt(month);

        LongInt lDay = new LongInt(day);

        LongInt t1;
        t1 = lYear;
        t1 = t1.plus(lMonth.divideBy(12));
        lMonth = lMonth.mod(12);
        if (lMonth.leq(0)) {
            lMonth = lMonth.plus(12);
            t1 = t1.minus(1);
        }
        int Year = t1.intValue();
        int Day = lDay.intValue();
        int Month = lMonth.intValue();

        return(jday(Month, Day, Year));
    }

    /**
     * Repeats jday inline on t0's fields, then adds hour*60+minute. Seconds and microseconds are
     * dropped, so the result has minute precision.
     */
    static int timetojdate(UlDateTime t0) {
        LongInt lYear = new LongInt(t0.year);
        LongInt lHour = new LongInt(t0.hour);
        LongInt lMin = new LongInt(t0.minute);
        LongInt jd;
        jd = new LongInt(0);

        {
            // month is stored 0..11, the formula needs 1..12
            LongInt lMonth = new LongInt(t0.month + 1);
            LongInt lDay = new LongInt(t0.day);
            LongInt lOrigYear = new LongInt(t0.year);

            LongInt t1, t2, t3;
            LongInt lyear = new LongInt(lOrigYear);

            if (lyear.eq(0))
                jd = new LongInt (0);
            else {
                if (lMonth.gt(2)) {
                    lMonth = lMonth.minus(3);
                }
                else {
                    lyear = lyear.minus(1);
                    lMonth = lMonth.plus(9);
                }

                t1 = lyear;
                t2 = t1.divideBy(100);         /* century */
                t3 = t1.minus(t2.times(100)); /* year in century */
                jd = (t2.times(146097)).divideBy(4);
                jd = jd.plus(((t3.times(1461)).divideBy(4)));
                jd = jd.plus((lMonth.times(153).plus(2).divideBy(5)));
                jd = jd.plus(lDay);
            }

            if (lOrigYear.gt(7910))
            {
                jd = jd.orBits(0xF8000000);
            }
            else
            {
                jd = jd.times(1440);
             }
        }

        /* add the time portion of this date/time. */
        if (lYear.gt(7910))

            /* jd already includes the flag indicating that this date/time is
               invalid (position < -1). */
            return jd.intValue();
        else {
            // For 13:45 this adds 13*60+45=825 minutes to the midnight value.
            LongInt d2h = jd.plus((lHour.times(60)));
            LongInt d2min = d2h.plus(lMin);
            return d2min.intValue();
        }
    }

    /**
     * Fills a UlDateTime with today's local date at midnight, passes it through
     * UlTimestamp.timetotimestamp, then runs timetojdate's arithmetic inline. Calendar.MONTH is
     * already 0-based, the form the +1 below expects.
     */
    static int jtoday()
    {
        UlDateTime t;

        t = new UlDateTime ();  // today

        t.notExpanded();

        // Get today's date.
        Calendar cal = Calendar.getInstance();
        t.year = (char)cal.get(Calendar.YEAR);
        t.month = (byte)cal.get(Calendar.MONTH);
        t.day = (byte)cal.get(Calendar.DAY_OF_MONTH);
        t.hour = 0;
        t.minute = 0;
        t.second = 0;
        t.microsecond = 0;

        UlTimestamp.timetotimestamp(t, t);

        LongInt lYear = new LongInt(t.year);
        LongInt lHour = new LongInt(t.hour);
        LongInt lMin = new LongInt(t.minute);
        LongInt jd;
        jd = new LongInt(0);

        {
            // month is stored 0..11, the formula needs 1..12
            LongInt lMonth = new LongInt(t.month + 1);
            LongInt lDay = new LongInt(t.day);
            LongInt lOrigYear = new LongInt(t.year);

            LongInt t1, t2, t3;
            LongInt lyear = new LongInt(lOrigYear);

            if (lyear.eq(0))
                jd = new LongInt (0);
            else {
                if (lMonth.gt(2)) {
                    lMonth = lMonth.minus(3);
                }
                else {
                    lyear = lyear.minus(1);
                    lMonth = lMonth.plus(9);
                }

                t1 = lyear;
                t2 = t1.divideBy(100);         /* century */
                t3 = t1.minus(t2.times(100)); /* year in century */
                jd = (t2.times(146097)).divideBy(4);
                jd = jd.plus(((t3.times(1461)).divideBy(4)));
                jd = jd.plus(lMonth.times(153).plus(2).divideBy(5));
                jd = jd.plus(lDay);
            }

            if (lOrigYear.gt(7910))
            {
                jd = jd.orBits(0xF8000000);
            }
            else
            {
                jd = jd.times(1440);
            }
        }

        /* add the time portion of this date/time. */
        int res;

        if (lYear.gt(7910))
        {

            /* jd already includes the flag indicating that this date/time is
               invalid (position < -1). */
            res = jd.intValue();
        }
        else
        {
            LongInt d2h = jd.plus((lHour.times(60)));
            LongInt d2min = d2h.plus(lMin);
            res = d2min.intValue();
        }
        return res;
    }

    /**
     * A flagged value keeps its low 27 bits as the day count; a plain value is minutes, so
     * dividing by 1440 gives days.
     */
    static int jdate_date_component(int Jdate) {
        LongInt lJdate = new LongInt(Jdate);
        LongInt res;
        if(lJdate.gt(new LongInt(4160749567L))) {
            res = lJdate.andBits(0x07FFFFFF);
        }
        else {
            res = lJdate.divideBy(1440);
        }
        return(res.intValue());
    }

    /**
     * Gives the minute of the day (0..1439); flagged values carry no time and give 0.
     */
    static int jdate_time_component(int Jdate) {
        LongInt lJdate = new LongInt(Jdate);
        LongInt res;
        if(lJdate.gt(new LongInt(4160749567L)))
            res = new LongInt(0);
        else
            res = lJdate.mod(1440);
        return(res.intValue());
    }

    /**
     * Inverse of timetojdate: writes the year, 0-based month, day, hour, minute, day_of_week and
     * 0-based day_of_year into t0, and zeroes seconds and microseconds.
     */
    static void jdatetotime(int jdate_date, UlDateTime t0)
    {
        LongInt lJdate_date = new LongInt(jdate_date);
        LongInt lJdate_time;
        LongInt lMinutes;
        LongInt lHours;

        if (lJdate_date.gt(new LongInt(4160749567L))) {
            lJdate_date = lJdate_date.andBits(0x07FFFFFF);
        }
        else {
            lJdate_date = lJdate_date.divideBy(1440);
        }

        // The time part is taken from the original packed argument again, because lJdate_date now
        // holds the day count.
        lJdate_time = new LongInt(jdate_date);

        if(lJdate_time.gt(new LongInt(4160749567L))) {
            lJdate_time = new LongInt(0);
        }
        else {
            lJdate_time = lJdate_time.mod(1440);
        }

        lMinutes = lJdate_time;
        lMinutes = lMinutes.mod(60);
        lHours = lJdate_time.divideBy(60);       /* left over hours     */

        t0.microsecond = 0;
        t0.second = 0;
        t0.minute = (byte)lMinutes.intValue();
        t0.hour = (byte)lHours.intValue();

        // The +2 aligns day 0 with the weekday numbering. Day 730486 gives (730488 mod 7)=3, which
        // is Wednesday.
        t0.day_of_week = (lJdate_date.plus(2)).mod(7).byteValue();

        // calculate the year
        LongInt t1, t2, t4, t5, t6, t7;

        // Runs the 146097 and 1461 steps of jday in reverse. For 730486: temp1=2921943, century
        // 20, remainder 3, year in century 0, so year 2000.
        LongInt temp1 = (lJdate_date.times(4)).minus(1);
        LongInt tempRem;

        t1 = (temp1.divideBy(146097));  // century
        tempRem = temp1.mod(146097).orBits(3);
        t0.year = (char)(100 * t1.intValue());

        t2 = tempRem.divideBy(1461);    // year in century
        t6 = tempRem.mod(1461);
        t0.year += (char)t2.intValue();

        // Calculate the month and day.
        // The month is first counted from March, then shifted so that January is 0.
        t0.day_of_year = (char)(t6.intValue() / 4);  // day of year 0..365
        // (5*d+2)/153 gives the month counted from March, and the remainder divided by 5, plus 1,
        // gives the day of the month. d=0 gives month 0 and day 1.
        t4 = new LongInt((t0.day_of_year*5)+2).divideBy(153);  // month, 0..11
        t7 = new LongInt((t0.day_of_year*5)+2).mod(153);
        t0.month = (byte)t4.intValue();
        t5 = t7;
        t0.day = (byte)(t5.divideBy(5).plus(1)).intValue();

        // normalize year, month, and day_of_year
        if (t0.month < 10) {
            // March-based months 0..9 (March to December) move up by 2 and gain 59 days for
            // January and February, plus 1 in a leap year. 1 March 2000 ends with month 2 and
            // day_of_year 60. Months 10 and 11 are January and February of the next year, so 306
            // days are removed.
            t0.month += (byte)2;
            t0.day_of_year += 59;
            /* Add one to the day for leap years */
            LongInt lYear = new LongInt(t0.year);
            if (leapyear(lYear.intValue()) != false)
                t0.day_of_year++;
        }
        else {
            t0.year++;
            t0.month -= (byte)10;
            t0.day_of_year -= 306;
        }
    }

    /**
     * Adds n to the year of the expanded date and rebuilds it. 29 February 2000 plus 1 rebuilds as
     * 1 March 2001; the day check sees 1 against 29 and steps back one day to 28 February.
     */
    static int jdate_ADDYEARS(int jdate, int n) {
        UlDateTime dt0 = new UlDateTime();
        UlDateTime dt4 = new UlDateTime();

        jdatetotime(jdate, dt0);
        dt0.year += n;
        jdate = timetojdate(dt0);

        /* check for Feb. 29 non-leapyear edge condition. */
        jdatetotime(jdate, dt4);
        if (dt0.day != dt4.day)
            jdate -= 1440L;     /* force to Feb 28. */

        return jdate;
    }  /* jdate_addyears */

    /**
     * Works on the 0-based month: the sum is split into whole years and a remainder with Java's
     * truncating / and %.
     */
    static int jdate_ADDMONTHS(int jdate, int n) {
        UlDateTime dt0 = new UlDateTime();
        UlDateTime dt4 = new UlDateTime();

        LongInt nFullYears;
        LongInt nRemMonths;

        jdatetotime(jdate, dt0);

        /* add the months, using full years and remainder months */
        nFullYears = new LongInt((dt0.month + n) / 12);
        // A negative total borrows a year: February (1) minus 3 gives -2, so the year part is 0
        // and the remainder is -2; the remainder becomes 10 (November) and the year goes back by
        // one.
        nRemMonths = new LongInt((dt0.month + n) % 12);
        LongInt t1;
        t1 = new LongInt(nFullYears);
        t1 = t1.plus(dt0.year);

        /* adjust month position for negative values. */
        if (nRemMonths.leq(0))
            {
            nRemMonths = nRemMonths.plus(12);
            t1 = t1.minus(1);
            }

        dt0.year = (char)t1.intValue();
        dt0.month = (byte)nRemMonths.intValue();

        jdate = timetojdate(dt0);

        /* check for invalid day number (e.g. 31-Feb)
            and adjust to last day of the month. */
        jdatetotime(jdate, dt4);
        // A day beyond the month's end rolls into the next month. 31 January 2001 plus 1 rebuilds
        // as 31 February, which becomes 3 March, so subtracting dt4.day (3) days lands on 28
        // February.
        if (dt4.day != dt0.day)
            {
            LongInt d4jdate = new LongInt(jdate);
            LongInt d4day = new LongInt(dt4.day);
            LongInt d4min = d4day.times(1440);
            jdate = (d4jdate.minus(d4min)).intValue();
            }

        return jdate;
    }  /* jdate_addmonths */

    /**
     * Flagged values are day counts and take n*7 days directly; plain values take n*7*1440
     * minutes. n*7 is computed in int before widening.
     */
    static int jdate_ADDWEEKS(int jdate, int n)
    {
        LongInt lJdate = new LongInt(jdate);
        if(lJdate.gt(new LongInt(4160749567L))) {
            LongInt result = lJdate.plus(n * 7);
            return (result.intValue());
        }
        else {
            LongInt t2 = new LongInt(n * 7);
            LongInt t3 = t2.times(1440);
            LongInt result = lJdate.plus(t3);
            return (result.intValue());
        }

    } /* jdate_addweeks */

    static int jdate_ADDDAYS(int jdate, int n)
    {
        LongInt lJdate = new LongInt(jdate);

        if(lJdate.gt(new LongInt(4160749567L))) {
            LongInt result = lJdate.plus(n);
            return(result.intValue());
        }
        else {
            LongInt t2 = new LongInt(n);
            LongInt t3 = t2.times(1440);
            LongInt result = lJdate.plus(t3);
            return(result.intValue());
        }
    } /* jdate_adddays */

    /**
     * A flagged value has no time of day, so only the n*60/1440 quotient in days is added to it.
     */
    static int jdate_ADDHOURS(int jdate, int n)
    {
        LongInt lJdate = new LongInt(jdate);

        if(lJdate.gt(new LongInt(4160749567L))) {
            LongInt t2 = new LongInt((n * 60));
            LongInt t3 = t2.divideBy(1440);
            LongInt result = lJdate.plus(t3);
            return(result.intValue());
        }
        else {
            LongInt t2 = new LongInt(n * 60);
            LongInt result = lJdate.plus(t2);
            return(result.intValue());
        }
    } /* jdate_addhours */

    static int jdate_ADDMINUTES(int jdate, int n)
    {
        LongInt lJdate = new LongInt(jdate);
        if(lJdate.gt(new LongInt(4160749567L))) {
            LongInt t2 = new LongInt(n);
            LongInt t3 = t2.divideBy(1440);
            LongInt result = lJdate.plus(t3);
            return(result.intValue());
        }
        else {
            LongInt t2 = new LongInt(n);
            LongInt result = lJdate.plus(t2);
            return(result.intValue());
        }

    } /* jdate_addminutes */

    /**
     * Clears the time of day: a value 825 minutes past midnight goes down by 825. Flagged values
     * hold no time and are returned unchanged.
     */
    static int jdate_DATE(int jdate)
    {
        LongInt lJdate = new LongInt(jdate);
        if(lJdate.gt(new LongInt(4160749567L))) {
            // Keep invalid date bits, and zero time
            return (jdate);
        }
        else {
            LongInt t1 = lJdate.mod(1440);
            return((lJdate.minus(t1)).intValue());
        }
    } /* jdate_date */

    /**
     * Orders the pair so dt1 is the earlier date, expands both into fields, and returns -1 if they
     * were swapped, else 1. The callers multiply their field difference by this sign.
     */
    static int setup_for_diff(int jdate1, int jdate2, UlDateTime dt1, UlDateTime dt2) {
        int nSign;

        LongInt lJdate1 = new LongInt(jdate1);
        LongInt lJdate2 = new LongInt(jdate2);

        /* make sure that jdate1 <= jdate2. */
        if (lJdate2.lt(lJdate1))
        {
            nSign = -1;

            LongInt tempJdate1 = lJdate1;
            LongInt tempJdate2 = lJdate2;

            lJdate1 = tempJdate2;
            lJdate2 = tempJdate1;
        }
        else
        {
            nSign = 1;
        }

        /* expand the 2 date/times. */

        // convert back to integer, to call method.
        jdate1 = lJdate1.intValue();
        jdate2 = lJdate2.intValue();
        jdatetotime(jdate1, dt1);
        jdatetotime(jdate2, dt2);

        return nSign;
    }

    /**
     * Compares only the year fields, so 31 December to 1 January of the next year counts as 1.
     */
    static int jdate_YEARS(int jdate1, int jdate2) {
        UlDateTime dt1 = new UlDateTime();
        UlDateTime dt2 = new UlDateTime();
        int nSign = setup_for_diff(jdate1, jdate2, dt1, dt2);

        /* get difference between the years in the 2 dates */
        return ((dt2.year - dt1.year)*nSign);
    } /* jdate_years */

    /**
     * Compares only year and month, so 31 January to 1 February counts as 1 month.
     */
    static int jdate_MONTHS(int jdate1, int jdate2) {
        UlDateTime dt1 = new UlDateTime();
        UlDateTime dt2 = new UlDateTime();
        int nSign = setup_for_diff(jdate1, jdate2, dt1, dt2);

        /* get difference between the years and months in the 2 dates */
        return ( ((dt2. year-dt1.year)*12 + (dt2.month-dt1.month)) * nSign);
    }   /* jdate_months */

    /**
     * Uses the same +2 offset as day_of_week, so the week number goes up on each Sunday.
     */
    static int jdate_WEEK(int jdate) {
        LongInt ljdate = new LongInt(jdate);
        LongInt t0;
        if (ljdate.gt(new LongInt(4160749567L))) {
            t0 = new LongInt(ljdate.andBits(0x07FFFFFF));
        }
        else {
            t0 = ljdate.divideBy(1440);
        }
        t0 = t0.plus(2).divideBy(7);

        return(t0.intValue());
    }

    /**
     * Difference of whole day counts, ignoring the time of day: 23:59 to 00:00 the next day gives
     * 1.
     */
    static int jdate_DAYS(int jdate1, int jdate2) {
        LongInt lJdate1 = new LongInt(jdate1);
        LongInt lJdate2 = new LongInt(jdate2);
        LongInt jd1;
        LongInt jd2;
        if (lJdate2.gt(new LongInt(4160749567L))) {
            jd2 = lJdate2.andBits(0x07FFFFFF);
        }
        else {
            jd2 = lJdate2.divideBy(1440);
        }

        if (lJdate1.gt(new LongInt(4160749567L))) {
            jd1 = lJdate1.andBits(0x07FFFFFF);
        }
        else {
            jd1 = lJdate1.divideBy(1440);
        }

        LongInt result = jd2.minus(jd1);
        return(result.intValue());
    }

    static int jdate_duration_DAYS(int jdate_duration) {
        LongInt lJdate_duration = new LongInt(jdate_duration);
        LongInt res;
        if(lJdate_duration.gt(new LongInt(4160749567L))) {
            res = lJdate_duration.andBits(0x07FFFFFF);
        }
        else {
            res = lJdate_duration.divideBy(1440);
        }
        return(res.intValue());
    }

    /**
     * Whole days times 24, plus the whole hours of the leftover minutes: 1590 minutes (1 day and
     * 150 minutes) gives 24+2=26.
     */
    static int jdate_duration_HOURS(int jdate_duration) {
        LongInt lJdate_duration = new LongInt(jdate_duration);
        LongInt jd_d;
        LongInt jd_t;
        LongInt t0;

        if (lJdate_duration.gt(new LongInt(4160749567L))) {
            jd_d = lJdate_duration.andBits(0x07FFFFFF);
        }
        else {
            jd_d = lJdate_duration.divideBy(1440);
        }

        if (lJdate_duration.gt(new LongInt(4160749567L))) {
            jd_t = new LongInt(0);
        }
        else {
            jd_t = lJdate_duration.mod(1440);
        }

        t0 = jd_d.times(24).plus((jd_t.divideBy(60)));

        return(t0.intValue());
    }

    /**
     * A plain packed value is already in minutes, so it is returned unchanged.
     */
    static int jdate_duration_MINUTES(int jdate_duration) {
        return(jdate_duration);
    }

    static int jdate_WEEKS(int jdate1, int jdate2) {
        LongInt lJdate1 = new LongInt(jdate1);
        LongInt lJdate2 = new LongInt(jdate2);

        if (lJdate2.gt(new LongInt(4160749567L))) {
            lJdate2 = lJdate2.andBits(0x07FFFFFF);
        }
        else {
            lJdate2 = lJdate2.divideBy(1440);
        }

        if (lJdate1.gt(new LongInt(4160749567L))) {
            lJdate1 = lJdate1.andBits(0x07FFFFFF);
        }
        else {
            lJdate1 = lJdate1.divideBy(1440);
        }

        LongInt result = lJdate2.minus(lJdate1).divideBy(7);
        return(result.intValue());
    }

    /**
     * When both values are plain, the minute difference is divided by 60 in int. Otherwise each
     * value is turned into hours on its own: flagged day counts are multiplied by 24, and minute
     * values are divided by 60.
     */
    static int jdate_HOURS(int jdate1, int jdate2) {
        LongInt lJdate1 = new LongInt(jdate1);
        LongInt lJdate2 = new LongInt(jdate2);

        if (lJdate1.lt(new LongInt(4160749567L)) && lJdate2.lt(new LongInt(4160749567L))) {
            return((jdate2-jdate1)/60);
        }

        if (lJdate2.gt(new LongInt(4160749567L))) {
            lJdate2 = lJdate2.times(24);
        }
        else {
            lJdate2 = lJdate2.divideBy(60);
        }

        if (lJdate1.gt(new LongInt(4160749567L))) {
            lJdate1 = lJdate1.times(24);
        }
        else {
            lJdate1 = lJdate1.divideBy(60);
        }

        LongInt result = lJdate2.minus(lJdate1);
        return(result.intValue());
    }

    static int jdate_MINUTES(int jdate1, int jdate2) {
        return(jdate2 - jdate1);
    }

    /**
     * Seconds from days*86400 plus minute-of-day*60 plus _msecs/1000000. One day, 90 minutes and
     * _msecs 2500000 give 86400+5400+2=91802.
     */
    static long calc_seconds(UlDateTime p_dt1) {

        LongInt ljdate1 = new LongInt(p_dt1._mins);
        LongInt ldays;

        if(ljdate1.gt(new LongInt(4160749567L))) {
            ldays = ljdate1.andBits(0x07FFFFFF);
        }
        else {
            ldays = ljdate1.divideBy(1440);
        }
        LongInt lSecs = ldays.times(60).times(1440);

        ljdate1 = new LongInt(p_dt1._mins);
        LongInt lMins;

        if(ljdate1.gt(new LongInt(4160749567L))) {
            lMins = new LongInt(0);
        }
        else {
            lMins = ljdate1.mod(1440);
        }
        lMins = lMins.times(60);
        lSecs = lSecs.plus(lMins);
        //Microseconds to seconds
        LongInt lMsecs = new LongInt(p_dt1._msecs);
        lMsecs = lMsecs.divideBy(1000000);
        lSecs = lSecs.plus(lMsecs);
        return(lSecs.longValue());
    }
}
