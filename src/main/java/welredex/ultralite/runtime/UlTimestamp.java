package welredex.ultralite.runtime;

/**
 * A <i>Timestamp</i> is a packed way of storing date and time information. 
 * The implementation of the timestamp class is hidden inside the concept
 * of a timestamp value.
 *
 */
public class UlTimestamp extends UlDateTime {
    
    public UlTimestamp() {
        // do nothing
    }
    
    public UlTimestamp(int mins, int msecs) {
        super(mins, msecs);
    }
    
    public UlDomain getDomain(){
        return UlDomain.alloc(13, 0, 0);
    }
    
    /* Destroy this object */
    public UlValue destroy(){
        Support._memmgr.freeUlTimestamp(this);
        return null;
    }
    
    /**
     * Implements the ADDYEARS scalar function.
     */
    static void timestamp_ADDYEARS(UlTimestamp src, int yearsToAdd) {
        int srcmins = src._mins;
        UlDateTime time = new UlDateTime();
        UlDateTime time2 = new UlDateTime();
        UlDate.jdatetotime(srcmins, time);
        // this might be right most of the time, but difficult cases arise in
        // February, where you first have to go to the 1st of the month so as to 
        // allow for any years because Feb 29th may not exist
        time.year += (char)yearsToAdd;
        int results = UlDate.timetojdate(time);
        // Now we make sure we didn't get rolled forward because the day of the month was wrong
        // that is, Feb didn't have a 29th
        UlDate.jdatetotime(results, time2);
        // Adding years to Feb 29 can land on a year without one, which rolls the date to Mar 1.
        // The day then differs, so one day (1440 minutes) is taken off to give Feb 28.
        if (time.day != time2.day) {
            results -= 1440;
        }
        src._mins = results;
    }

    /**
     * Implements the ADDMONTHS scalar function.
     */
    static void timestamp_ADDMONTHS(UlTimestamp src, int monthsToAdd) {
        int srcmins = src._mins;
        UlDateTime time = new UlDateTime();
        UlDateTime time2 = new UlDateTime();
        UlDate.jdatetotime(srcmins, time);

        // Java's % keeps the sign of the dividend, so a negative total gives a remainder of zero
        // or below. Adding 12 and borrowing a year keeps the month in 1..12. For example, month 2
        // plus -3 gives 0 and -1, which becomes month 11 of the previous year. Month 5 plus 7
        // gives 1 and 0, which becomes month 12 of the same year.
        long additionalYears = (time.month + monthsToAdd) / 12;
        long months = (time.month + monthsToAdd) % 12;
        long years = additionalYears + time.year;

        // handle wrapping months
        if (months <= 0) {
            months += 12L;
            years--;
        }
        time.year = (char)years;
        time.month = (byte)months;

        int results = UlDate.timetojdate(time);

        // check that its valid, ie its the right day in the month, a day 30,31 won't be in all months
        UlDate.jdatetotime(results, time2);
        // A day missing from the target month rolls into the next month, for example Jan 31 to Mar
        // 3. Subtracting that many days (3 here) lands on the last day of the target month, Feb
        // 28.
        if (time2.day != time.day) {
            results -= time2.day * 1440;
        }
        src._mins = results;
    }
    
    /**
     * Implements the ADDWEEKS scalar function.
     */
    static void timestamp_ADDWEEKS(UlTimestamp src, int weekstoadd) {
        long srcmins = ((long)src._mins & 0xFFFFFFFFL);
        // if the value is a compressed (day count only) date
        if (srcmins > 4160749567L) {
            srcmins = srcmins + (weekstoadd * 7);
        } else {
            srcmins = srcmins + ((long)(weekstoadd * 7) * 1440);
        }
        src._mins = (int)(srcmins);
    }

    /**
     * Implements the ADDDAYS scalar function.
     */
    static void timestamp_ADDDAYS(UlTimestamp src, int daystoadd) {
        long srcmins = ((long)src._mins & 0xFFFFFFFFL);
        // if the value is a compressed (day count only) date
        if (srcmins > 4160749567L) {
            srcmins = srcmins + daystoadd;
        } else {
            srcmins = srcmins + ((long)daystoadd * 1440);
        }
        src._mins = (int)srcmins;
    }

    /** 
     * Implements the ADDHOURS scalar function.
     */
    static void timestamp_ADDHOURS(UlTimestamp src, int hourstoadd) {
        int srcmins = src._mins;
        // if the value is a compressed (day count only) date
        if (((long)srcmins & 0xFFFFFFFFL) > 4160749567L) {
            // A compressed date keeps only whole days, so the added hours are cut to whole days.
            // Under 24 hours adds nothing.
            srcmins = (int)(srcmins + ((long)(hourstoadd * 60) / 1440));
        } else {
            srcmins = srcmins + hourstoadd * 60;
        }
        src._mins = srcmins;
    }

    /** 
     * Implements the ADDMINUTES scalar function.
     */
    static void timestamp_ADDMINUTES(UlTimestamp src, int minutestoadd) {
        long srcmins = ((long)src._mins & 0xFFFFFFFFL);
        // if the value is a compressed (day count only) date
        if (srcmins > 4160749567L) {
            // Minutes are cut to whole days for a compressed date, so under 1440 minutes leaves it
            // unchanged.
            srcmins = srcmins + ((long)minutestoadd / 1440);
        } else {
            srcmins = srcmins + minutestoadd;
        }
        src._mins = (int)(srcmins);
    }

    /** 
     * Implements the DATE timestamp function.
     */
    static void timestamp_DATE(UlTimestamp src) {
        int srcmins = src._mins;
        // if the value is a compressed (day count only) date
        if (((long)srcmins & 0xFFFFFFFFL) > 4160749567L) {
            src._mins = srcmins;
        } else {
            // Drops the minutes into the day. For example, 1051900500 becomes 1051900000, the
            // midnight of that day.
            long datednum = srcmins & 0xFFFFFFFFL;
            src._mins = (int)(datednum - (datednum % 1440));
        }
        src._msecs = 0;
    }

    /** 
     * Implements the YEARS scalar function.
     */
    static long timestamp_YEARS(UlTimestamp from, UlTimestamp to) {
        long retval;
        int frommins = from._mins;
        int tomins = to._mins;
        UlDateTime dtFrom = new UlDateTime();
        UlDateTime dtTo = new UlDateTime();
        boolean diff;

        /* if from is later than to, swap them over and we will negate the result */
        diff = false;
        // The comparison is unsigned, so compressed dates order above all minute values.
        if ((tomins & 0xFFFFFFFFL) < (frommins & 0xFFFFFFFFL)) {
            int tmp = frommins;
            frommins = tomins;
            tomins = tmp;
            diff = true;
        }

        UlDate.jdatetotime(frommins, dtFrom);
        UlDate.jdatetotime(tomins, dtTo);

        // Only calendar years are compared, so Dec 31 to Jan 1 of the next year gives 1.
        retval = (dtTo.year - dtFrom.year);
        if (diff) {
            retval = -retval;
        }
        return retval;
    }
    
    /** 
     * Implements the MONTHS scalar function.
     */
    static long timestamp_MONTHS(UlTimestamp from, UlTimestamp to) {
        long retval;
        int frommins = from._mins;
        int tomins = to._mins;
        UlDateTime dtFrom = new UlDateTime();
        UlDateTime dtTo = new UlDateTime();
        boolean diff;

        /* if from is later than to, swap them over and we will negate the result */
        diff = false;
        if ((tomins & 0xFFFFFFFFL) < (frommins & 0xFFFFFFFFL)) {
            int tmp = frommins;
            frommins = tomins;
            tomins = tmp;
            diff = true;
        }

        UlDate.jdatetotime(frommins, dtFrom);
        UlDate.jdatetotime(tomins, dtTo);
        retval = ((dtTo.year - dtFrom.year) * 12) + dtTo.month - dtFrom.month;
        if (diff) {
            retval = -(retval);
        }
        return retval;
    }
    
    /** 
     * Implements the WEEKS scalar function.
     */
    static long timestamp_WEEKS(UlTimestamp from, UlTimestamp to) {
        long femins = ((long)to._mins & 0xFFFFFFFFL);
        // if the value is a compressed (day count only) date
        if (femins > 4160749567L) {
            // Clearing the five flag bits leaves the plain day count, comparable with minute
            // values divided by 1440.
            femins = femins & ~0xf8000000L;
        } else {
            femins = femins / 1440L;
        }
        long mmins = ((long)from._mins & 0xFFFFFFFFL);
        if (mmins > 4160749567L) {
            mmins = mmins & ~0xf8000000L;
        } else {
            mmins = mmins / 1440L;
        }
        // Division truncates toward zero, so 13 days gives 1 and -13 gives -1.
        long diff = ((long)((int)femins-(int)mmins)/ (long)7);
        return diff;
    }

    /** 
     * Implements the DAYS scalar function.
     */
    static long timestamp_DAYS(UlTimestamp from, UlTimestamp to) {
        long femins = ((long)to._mins & 0xFFFFFFFFL);
        // if the value is a compressed (day count only) date
        if (femins > 4160749567L) {
            femins = femins & ~0xf8000000L;
        } else {
            femins = femins / 1440L;
        }
        long mmins = ((long)from._mins & 0xFFFFFFFFL);
        if (mmins > 4160749567L) {
            mmins = mmins & ~0xf8000000L;
        } else {
            mmins = mmins / 1440L;
        }
        long diff = (int)femins-(int)mmins;
        return diff;
    }

    /** 
     * Implements the HOURS scalar function.
     */
    static long timestamp_HOURS(UlTimestamp from, UlTimestamp to) {
        long femins = ((long)to._mins & 0xFFFFFFFFL);
        long mmins = ((long)from._mins & 0xFFFFFFFFL);
        long diff;
        
        if (femins >= 4160749567L || mmins >= 4160749567L) {
            if (mmins > 4160749567L) {
                mmins = mmins * 24;
            } else {
                mmins = mmins / 60;
            }
            if (femins > 4160749567L) {
                femins = femins * 24;
            } else {
                femins = femins / 60;
            }
            diff = (int)femins - (int)mmins;
        } else {
            diff = (to._mins - from._mins) / 60;
        }
        return diff;
    }
    
    /** 
     * Implements the MINUTES scalar function.
     */
    static long timestamp_MINUTES(UlTimestamp from, UlTimestamp to) {
        long diff;
        diff = to._mins - from._mins;
        return diff;
    }
    
    /** 
     * Implements the WEEK scalar function.
     */
    static long timestamp_WEEK(UlTimestamp from) {
        long frommins;
        long days;

        frommins = ((long)from._mins & 0xFFFFFFFFL);
        // if the value is a compressed (day count only) date
        if (frommins > 4160749567L) {
            days = (int)(frommins & ~0xf8000000L);
        } else {
            days = (int)(frommins / 1440);
        }

        // Shifts the day count by 2 before dividing, which moves the week boundaries. For example,
        // day 5 falls in week 1.
        days += 2;
        return (int)(days) / 7;
    }
    
    /** 
     * Converts the given date and time parts into a timestamp.
     * Years above 7910 are stored as a compressed day count.
     */
    public static void timetotimestamp(UlDateTime src, UlDateTime dst) {
        long hour = ((long)src.hour & 0xFFFFFFFFL);
        long minute = ((long)src.minute & 0xFFFFFFFFL);
        // Source months are counted from zero, so one is added to get 1..12.
        long month = ((long)(src.month + 1) & 0xFFFFFFFFL);
        long day = ((long)src.day & 0xFFFFFFFFL);
        long year = ((long)src.year & 0xFFFFFFFFL) ;
        long date;

        if (year ==0) {
            date = 0L;
        } else {
            // count months from March so the leap day falls at the end of the year
            long marchMonth;
            if (month > 2) {
                marchMonth = month - 3;
            } else {
                marchMonth = month + 9;
                year--;
            }
            long century = year / 100;
            // For 2000-03-01 the terms are 730485 + 0 + 0 + 1 = 730486 days, which as minutes is
            // 1051899840.
            date = (146097L * century / 4) + (1461 * (year - 100 * century) / 4) + ((153 * marchMonth + 2) / 5) + day;
            // Years up to 7910 keep minute counts below 0xF8000000. For example, 7910-12-31 23:59
            // is 4160698559. Later years keep days only, flagged in the top five bits, so hours
            // and minutes are dropped.
            if( ((long)src.year & 0xFFFFFFFFL) > 7910) {
                date = date | 0xf8000000L;
                
            } else {
                date = date * 1440;
            }
        }
        int jdate = (int)date;
        long timestamp = ((long)jdate & 0xFFFFFFFFL);
        if( ((src.year) & 0xFFFFFFFFL) <= 7910) {
            timestamp = timestamp + (hour * 60) + minute;
        }
        dst._mins = (int)timestamp;
        dst._msecs = src.second*1000000+src.microsecond;
        dst.notExpanded();
    }
    
    /** 
     * Converts the given timestamp to a time.
     */
    static void timestamptotime(UlDateTime src, UlDateTime dst) {
        UlDate.jdatetotime(src._mins, dst);
        // split into seconds and microseconds
        long seconds = src._msecs / 1000000;
        long micro = src._msecs % 1000000;

        dst.second = (byte)seconds;
        dst.microsecond = (int)micro;
    }
    
    /** 
     * Converts a string into a timestamp.
     */
    static boolean strtotimestamp_with_century(String src, UlTimestamp dst, byte basedate, Collation coll, int century) {
        UlDateTime dt = new UlDateTime();

        boolean conversionOK = (UlDateTimeConversion.strtotime_with_century(src, dt, basedate, coll, century));

        dst._mins = UlDate.timetojdate(dt);
        dst._msecs = dt.second * 1000000 + dt.microsecond;
        dst.notExpanded();

        return conversionOK;
    }
    
    /** 
     * Implements the microseconds add function 
     */
    static void timestamp_ADDMICROSECONDS(UlTimestamp src, int usectoadd) {
        long offset = 0L;
        
        offset = usectoadd / 60000000L;
        long subPart = usectoadd % 60000000L;
        // A negative remainder borrows one minute so that subPart stays in 0..59999999.
        if (subPart < 0) {
            subPart += 60000000L;
            offset--;
        }

        src._msecs = (int)(src._msecs + subPart);

        // Carries into the minutes whenever the sum reaches a full minute (60000000 microseconds).
        if (src._msecs >= 60000000L) {
            src._msecs = (int)(src._msecs - 60000000L);
            offset++;
        }

        src._mins = (int)(src._mins + offset);
        src.notExpanded();
    }
    
    /** 
     * Implements the seconds add function
     */
    static void timestamp_ADDSECONDS(UlTimestamp src, int SecToAdd) {
        long offset = 0;

        offset = ((long)SecToAdd) /60;
        long subPart = ((long)SecToAdd) % 60;
        if (subPart < 0) {
            subPart += 60;
            offset--;
        }

        src._msecs = (int)(src._msecs + (subPart * 1000000L));
        if (src._msecs >= 60000000L) {
            src._msecs = (int)(src._msecs - 60000000L);
            offset++;
        }

        src._mins = (int)(src._mins + offset);
        src.notExpanded();
    }

    /** 
     * Implements the SECONDS scalar function.
     */
    static int timestamp_SECONDS(UlDateTime from, UlDateTime to) {
        long offset = 0;
        long msecdif;

        msecdif = (long)((long)to._msecs & 0xFFFFFFFFL) - (long)((long)from._msecs & 0xFFFFFFFFL);
        // The microsecond part went negative, so 60 seconds are borrowed. For example, 10:00:59.5
        // to 10:01:00.2 gives -59300000 + 60000000 = 700000, and then -60 + 0 + 60 = 0 seconds.
        if (msecdif < 0) {
            msecdif += 60000000L;
            offset = -60;
        }
        int secdif = (int)(offset + (msecdif / 1000000L) + (60*((((long)to._mins) & 0xFFFFFFFFL) - (((long)from._mins) & 0xFFFFFFFFL))));
        return secdif;
    }
}
