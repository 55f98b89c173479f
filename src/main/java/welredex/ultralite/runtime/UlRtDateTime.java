/*
 * Implements the runtime date and time operations on packed date-time values: assignment,
 * comparison, parsing from strings, extracting parts, differences, additions, and the current date
 * and time. Each value keeps a 32-bit minute field, read as unsigned, and a sub-minute field in
 * microseconds. Minute fields above MAX_EXT_LIMIT_VALUE carry a day count in their low 27 bits
 * instead of minutes, and most of the arithmetic branches on that test. Methods that read calendar
 * fields call expand() first, and methods that write the packed fields call notExpanded()
 * afterwards. The parsing methods take the date order and a compatibility setting from the
 * statement's schema, and they report a failed parse through stmt.setError(-157).
 */
package welredex.ultralite.runtime;

import java.util.Calendar;

public class UlRtDateTime
{
    /**
     * Copies both packed fields from src to dst, then calls notExpanded() on dst, as the other
     * writers in this class do after they change the packed fields.
     */
    public static void assign(UlValue dstValue, UlValue srcValue)
    {
        UlDateTime dst = (UlDateTime)dstValue;
        UlDateTime src = (UlDateTime)srcValue;
        dst._mins = src._mins;
        dst._msecs = src._msecs;
        dst.notExpanded();
    }

    /**
     * Null-aware variant that copies only when isNull is false and returns the flag unchanged so
     * the caller can pass the null state on. When the source is null, dst keeps its old contents.
     */
    public static boolean assign(UlValue dstValue, UlValue srcValue, boolean isNull)
    {
        if (!isNull)
        {
            assign(dstValue, srcValue);
        }
        return isNull;
    }

    /**
     * Orders two values first by the minute field and then by the sub-minute field, reading both
     * as unsigned 32-bit numbers. Returns 1, -1 or 0 as a byte.
     */
    public static byte compare(UlValue dstValue, UlValue srcValue)
    {
        UlDateTime dst = (UlDateTime)dstValue;
        UlDateTime src = (UlDateTime)srcValue;
        // Masking widens the field without its sign. A stored -1 becomes 4294967295 and so
        // compares greater than 5, where a signed compare would put it first.
        long dst_mins = ((long) dst._mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        long src_mins = ((long) src._mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        int ret = dst_mins > src_mins ? 1 : dst_mins < src_mins ? -1 : 0;
        if (ret != 0)
        {
            return (byte) ret;
        }
        long dst_msecs = ((long) dst._msecs) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        long src_msecs = ((long) src._msecs) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        return (byte) (dst_msecs > src_msecs ? 1 : dst_msecs < src_msecs ? -1 : 0);
    }


    /**
     * Gives the same ordering as the two-argument compare for the same pair of values, by the same
     * unsigned minute-then-fraction test.
     */
    public static byte compare(UlSqlStmt stmt, UlValue dstValue, UlValue srcValue)
    {
        UlDateTime dst = (UlDateTime)dstValue;
        UlDateTime src = (UlDateTime)srcValue;
        int src_mins = src._mins;
        int dst_mins = dst._mins;
        long dst_mins_unsigned = ((long) dst_mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        long src_mins_unsigned = ((long) src_mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        int ret = dst_mins_unsigned > src_mins_unsigned ? 1 : dst_mins_unsigned < src_mins_unsigned ? -1 : 0;
        if (ret != 0)
        {
            return (byte) ret;
        }
        int dst_msecs = dst._msecs;
        int src_msecs = src._msecs;
        long dst_msecs_unsigned = ((long) dst_msecs) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        long src_msecs_unsigned = ((long) src_msecs) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        return (byte) (dst_msecs_unsigned > src_msecs_unsigned ? 1 : dst_msecs_unsigned < src_msecs_unsigned ? -1 : 0);
    }


    /**
     * A null value sorts before any non-null value. Both null gives 0, only dst null gives -1, and
     * only src null gives 1. The values themselves are compared only when neither is null.
     */
    public static byte compare(UlValue dstValue, boolean dstIsNull, UlValue srcValue, boolean srcIsNull)
    {
        boolean unknownOp = dstIsNull | srcIsNull;

        if (unknownOp == true)
        {
            // Starts at 1 for the case where only src is null. The branch below overrides it
            // whenever dst is null.
            int retValue = 1;
            if (dstIsNull == true)
            {
                int tmpValue = srcIsNull == true ? 0 : -1;
                retValue = tmpValue;
            }

            return (byte)retValue;
        }

        byte retCode = compare(dstValue, srcValue);
        return retCode;
    }

    /**
     * The body is empty, so a call leaves theVal unchanged.
     */
    public static void convertStr(UlSqlStmt stmt,  UlValue theVal, UlValue length, UlValue theStyle ) { }

    /**
     * Parses a character value into theVal as a timestamp. Style -1 uses the free-form parser with
     * the schema's date order. Any other style picks a fixed pattern through STYLES and FORMATS,
     * or uses the schema's option 6 pattern when the style is not listed. A failed parse sets
     * error -157 on the statement.
     */
    public static void convert(UlSqlStmt stmt,  UlValue theVal, UlValue sourceValue, UlValue theStyle )
    {
        UlTimestamp dest = (UlTimestamp)theVal;
        UlChar  source           = (UlChar)sourceValue;
        String  sourceString     = source.getValue();
        long    styleOption      = ((UlInteger)theStyle).getValue();
        Collation collation      = null;
        UlDatabaseSchema schema  = stmt.getDatabaseSchema();
        collation                = schema.getCollation();
        String  authorizedFormat = null;
        // The compatibility value read from option 2 is passed unchanged to whichever parser runs.
        int     compatibility    = (int)schema.getOptionInteger(2);

        // style -1 parses the string using the date order option
        if ( styleOption == -1 )
        {
            // Maps the first character of option 1 to a date order: 'D' gives 3, 'M' gives 2, and
            // any other character gives 1. Option 1 must be non-empty because charAt(0) is read.
            int dateOrder       = 1;
            String dateOrderStr = schema.getOption(1);

            dateOrder = 1;
            switch (dateOrderStr.charAt(0))
            {
            case 'D': dateOrder = 3; break;
            case 'M': dateOrder = 2; break;
            }

            UlDateTime tmpTimeStruct = new UlDateTime();
            boolean parsingOk = UlDateTimeConversion.strtotime_with_century( sourceString, tmpTimeStruct, dateOrder, collation, compatibility );

            // Packs the parse result. For example, second 12 and microsecond 500000 give _msecs
            // 12500000, which is microseconds within the minute. dest is written before parsingOk
            // is checked.
            dest._mins = UlDate.timetojdate(tmpTimeStruct);
            dest._msecs =  tmpTimeStruct.second*1000000 + tmpTimeStruct.microsecond;
            dest.notExpanded();

            if ( parsingOk == true)
                return;
            else
            {
                stmt.setError( -157 );
                return;
            }
        }

        // we get here only if styleOption isn't the automatic style (-1)
        int quickStyle = -1;

        // The cast round-trip only admits style values that fit in an int. Without it, a long such
        // as 2^32 + 103 would truncate to 103 and match a table entry.
        if ( (int)styleOption == styleOption )
        {
            int styleOptionInt = (int)styleOption;

            // Linear search in which STYLES index i pairs with FORMATS[i], and the first match
            // wins. For example, style 103 sits at index 7 and gives "dd/mm/yyyy", while style 3
            // sits at index 6 and gives "dd/mm/yy".
            for ( int i = 0, n = STYLES.length; i < n; i++ )
            {
                if (STYLES[i] == styleOptionInt)
                {
                    quickStyle = i;
                    break;
                }
            }
        }

        // quickStyle is still -1 when the style is not in the table or did not fit in an int. In
        // that case schema option 6 supplies the pattern.
        if (quickStyle != -1)
            authorizedFormat = FORMATS[quickStyle];
        else
            authorizedFormat = schema.getOption(6);

        // The pattern is wrapped in a UlChar sized to its length because the pattern-driven parser
        // takes UlChar values for both the source and the pattern.
        UlChar    theFormat = new UlChar();
        int formatLength = authorizedFormat.length();
        theFormat = new UlChar();
        theFormat.setCapacity(formatLength);
        theFormat.setChars(authorizedFormat);

        UlDateTime tmpTimeStruct = new UlDateTime();
        boolean parsingOk = UlDateTimeConversion.strtotimefmt_with_century(source, tmpTimeStruct, theFormat, collation, compatibility);

        // Unlike the style -1 path, dest is only written when this parse succeeds, so on failure
        // it keeps its previous contents.
        if( parsingOk == true )
        {
            dest._mins = UlDate.timetojdate(tmpTimeStruct);
            dest._msecs =  tmpTimeStruct.second*1000000 + tmpTimeStruct.microsecond;
            dest.notExpanded();
            return;
        }
        else
            stmt.setError( -157 );
    }

    /**
     * Null-aware ISDATE. When retIsNull is false, it stores 1 in retValue if the free-form parse
     * with the schema date order succeeds and 0 if it fails. It returns retIsNull unchanged, so a
     * null result skips parsing altogether.
     */
    public static boolean isdate(UlSqlStmt stmt, UlValue retValue, UlValue argValue, boolean retIsNull)
    {
        if (retIsNull == false)
        {
            UlTimestamp dest                      = new UlTimestamp(); // Will not be used
            String  sourceString     = ((UlChar)argValue).getValue();


            Collation collation      = null;
            UlDatabaseSchema schema  = stmt.getDatabaseSchema();
            collation                = schema.getCollation();
            int compatibility        = (int)schema.getOptionInteger(2);

            // Same date-order mapping as convert: 'D' gives 3, 'M' gives 2, and anything else
            // gives 1.
            int dateOrder       = 1;
            String dateOrderStr = schema.getOption(1);

            dateOrder = 1;
            switch (dateOrderStr.charAt(0))
            {
            case 'D': dateOrder = 3; break;
            case 'M': dateOrder = 2; break;
            }

            UlDateTime tmpTimeStruct = new UlDateTime();
            boolean parsingOk = UlDateTimeConversion.strtotime_with_century( sourceString, tmpTimeStruct, dateOrder, collation, compatibility );

            // The parsed value is packed into the local timestamp, but only the parse outcome
            // reaches retValue.
            dest._mins = UlDate.timetojdate(tmpTimeStruct);
            dest._msecs =  tmpTimeStruct.second*1000000 + tmpTimeStruct.microsecond;
            dest.notExpanded();
            ((UlInteger)retValue).setValue(parsingOk ? 1L: 0L);

        }

        return retIsNull;
    }

    /**
     * Non-null form of isdate. It performs the same free-form parse and sets retValue to 1 or 0
     * with no null check.
     */
    public static void isdate(UlSqlStmt stmt, UlValue retValue, UlValue argValue )
    {
        UlTimestamp dest         = new UlTimestamp(); // Will not be used
        String  sourceString     = ((UlChar)argValue).getValue();

        Collation collation      = null;
        UlDatabaseSchema schema  = stmt.getDatabaseSchema();
        collation                = schema.getCollation();
        int compatibility        = (int)schema.getOptionInteger(2);

        int dateOrder       = 1;
        String dateOrderStr = schema.getOption(1);

        dateOrder = 1;
        switch (dateOrderStr.charAt(0))
        {
        case 'D': dateOrder = 3; break;
        case 'M': dateOrder = 2; break;
        }

        UlDateTime tmpTimeStruct = new UlDateTime();
        boolean parsingOk = UlDateTimeConversion.strtotime_with_century( sourceString, tmpTimeStruct, dateOrder, collation, compatibility );

        dest._mins = UlDate.timetojdate(tmpTimeStruct);
        dest._msecs =  tmpTimeStruct.second*1000000 + tmpTimeStruct.microsecond;
        dest.notExpanded();

        ((UlInteger)retValue).setValue(parsingOk ? 1L: 0L);
    }

    /**
     * Has the same effect as the two-argument assign: both packed fields are copied and the target
     * is marked not expanded.
     */
    public static void copy(UlValue theVal, UlValue val) {
        UlDateTime v = (UlDateTime) val;
        UlDateTime t = (UlDateTime) theVal;
        t._mins = v._mins;
        t._msecs = v._msecs;
        t.notExpanded();
    }

    /**
     * Parses a string into a date with the free-form parser and the schema date order, passing no
     * collation. On failure it sets error -157 and returns with theVal untouched. On success it
     * stores the parsed minute field and clears the sub-minute part.
     */
    public static void date(UlSqlStmt stmt, UlValue theVal, UlValue value) 
    {
        UlDate t = (UlDate) theVal;
        String  v          = ((UlChar)value).getValue();
        
        // The intermediate timestamp comes from the shared memory manager, and only its two packed
        // fields are read afterwards.
        UlTimestamp tempTs  = (UlTimestamp)(Support._memmgr.allocUlTimestamp());
        
        String         dateOrderStr  = stmt.getDatabaseSchema().getOption(1);
        boolean        dateOrderIsSet = (dateOrderStr != null) ? true : false;        
        // The default arm gives order 1 for any first character other than 'D' or 'M'.
        int            forceDateOrder= 1;
        switch (dateOrderStr.charAt(0))
        {
        case 'D': forceDateOrder= 3; break;
        case 'M': forceDateOrder= 2; break;
        default: forceDateOrder= 1; break;
        }        
        int                comp = (int)(stmt.getDatabaseSchema().getOptionInteger(2));
        
        UlDateTime tmpTimeStruct = new UlDateTime();
        boolean parsingOk = UlDateTimeConversion.strtotime_with_century(v, tmpTimeStruct, forceDateOrder, null, comp);
        if ( parsingOk == false )
        {
            stmt.setError( -157 );
            return;
        }
        
        tempTs._mins = UlDate.timetojdate(tmpTimeStruct);
        tempTs._msecs =  tmpTimeStruct.second*1000000 + tmpTimeStruct.microsecond;
        tempTs.notExpanded();

        // setValue receives the parsed seconds as well. The next assignment zeroes _msecs so the
        // stored date carries no seconds.
        t.setValue(tempTs._mins, tempTs._msecs);
        t._msecs = 0;
    }

    /**
     * Keeps the source minute field exactly as stored and drops only the sub-minute part.
     */
    public static void dateTimestamp(UlValue theVal, UlValue val) {
        UlDate t = (UlDate) theVal;
        UlDateTime v = (UlDateTime) val;
        t._mins = v._mins;
        t._msecs = 0;
        t.notExpanded();
    }

    /**
     * Rebuilds the value from the expanded year, month and day with every time field zeroed, so
     * the minute field is derived again from midnight of that day. _msecs comes out as 0 * 1000000
     * + 0 = 0.
     */
    public static void dateDate(UlValue theVal, UlValue val) {
        UlDate t = (UlDate) theVal;
        UlDateTime v = (UlDateTime) val;
        // The source is expanded because its calendar fields are read on the next lines.
        v.expand();
        t.year = v.year;
        t.month = v.month;
        t.day = v.day;
        t.hour = 0;
        t.minute = 0;
        t.second = 0;
        t.microsecond = 0;
        t._mins = UlDate.timetojdate(t);
        t._msecs = t.second * 1000000 + t.microsecond;
        t.notExpanded();
    }

    /**
     * Formats val as text into theVal using the pattern held in val1. timetostring receives both
     * the pattern's length and its string.
     */
    public static void dateFormat(UlValue theVal, UlValue val, UlValue val1) 
    {
        UlChar rr = (UlChar) theVal;
        UlDateTime v     = (UlDateTime) val;
        UlChar     fmt     = (UlChar)val1;
        int    fmtLen  = fmt.length();
        
        UlDateTimeConversion.timetostring(v, rr, fmtLen, fmt.getValue());
    }

    /**
     * Same parse as date, but it keeps the whole timestamp, seconds and fraction included. When
     * the parse fails, the error is set and theVal is left unchanged.
     */
    public static void dateTime(UlSqlStmt stmt, UlValue theVal, UlValue value) {
        UlTimestamp t = (UlTimestamp) theVal;
        String  v          = ((UlChar)value).getValue();
        
        String         dateOrderStr  = stmt.getDatabaseSchema().getOption(1);
        boolean        dateOrderIsSet = (dateOrderStr != null) ? true : false;        
        int            forceDateOrder= 1;
        switch (dateOrderStr.charAt(0))
        {
        case 'D': forceDateOrder= 3; break;
        case 'M': forceDateOrder= 2; break;
        default: forceDateOrder= 1; break;
        }        
        int                comp = (int)(stmt.getDatabaseSchema().getOptionInteger(2));
        
        UlDateTime tmpTimeStruct = new UlDateTime();
        boolean parsingOk = UlDateTimeConversion.strtotime_with_century(v, tmpTimeStruct, forceDateOrder, null, comp);
        if ( parsingOk == false )
        {
            stmt.setError( -157 );
            return;
        }
        
        t._mins = UlDate.timetojdate(tmpTimeStruct);
        t._msecs =  tmpTimeStruct.second*1000000 + tmpTimeStruct.microsecond;
        t.notExpanded();
    }

    /**
     * Expands only when isExpanded() reports false, then returns the calendar day field.
     */
    public static void day(UlValue theVal, UlValue val) {
        UlInteger t = (UlInteger) theVal;
        UlDateTime v = (UlDateTime) val;
        if (!v.isExpanded())
            v.expand();
        t.setValue(v.day);
    }
    
    /**
     * Fixed part selector 7 used by dayName. It is marked constant and given its domain and value
     * once, in the static initializer.
     */
    private static UlInteger _week_day = new UlInteger();
    static
    {
       _week_day.markAsConstant(); 
       _week_day._domain = UlDomain.alloc(1, 0, 0);
       _week_day._value = 7;
    }
    
    /**
     * Returns a weekday name. datePart with selector 7 yields v, which is used as a 1-based index,
     * so v = 1 picks JDT_days[0].
     */
    public static void dayName(UlValue theVal, UlValue val) {
        
        UlInteger partValue = _week_day;
        
        int what = (int)partValue._value;
        UlChar r = (UlChar)theVal;
        UlDateTime t = (UlDateTime) val;
        int v    = UlDateTime.datePart(what, t);
        
        switch (what)
        {
        case 7:
            r.setChars(UlDate.JDT_days[v-1]);
            break;
        case 2:
            r.setChars(UlDate.JDT_months[v-1]);
            break;
        default:
            r.setChars(String.valueOf(v));
        }        
    }

    // returns the number of days of the value
    public static void days(UlValue theVal, UlValue val) {
        // Day count. For unsigned minute values up to MAX_EXT_LIMIT_VALUE, whole days are minutes
        // / 1440, so 2880 gives 2 and 4319 also gives 2. Above the limit, the mask ~0xF8000000 =
        // 0x07FFFFFF keeps the low 27 bits as the count.
        UlInteger r = (UlInteger) theVal;
        UlDateTime t = (UlDateTime) val;
        long v = ((long) (t._mins)) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        if ( v > MAX_EXT_LIMIT_VALUE )
        {
            // then it was expanded. The days are encoded in the last
            // 27 bits.
            r.setValue((int) (v & (~0xF8000000)));
        }
        else
        {
            // Integer division drops any partial day.
            r.setValue((int) (v / MINUTES_PER_DAY));
        }

    }

    /**
     * Returns the day count of val1 minus that of val, each found by the same rule as the
     * one-argument days, so a later val1 gives a positive result. For example, minute fields 1440
     * and 5000 give 1 and 3, and the result is 2.
     */
    public static void days(UlValue theVal, UlValue val, UlValue val1) {
        UlInteger r = (UlInteger) theVal;
        UlDateTime v1 = (UlDateTime) val;
        UlDateTime v2 = (UlDateTime) val1;

        int minutes1 = v1._mins;
        int minutes2 = v2._mins;

        //
        // We first extract the days from both values, then return the difference.

        long v2_ = ((long) minutes2) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        if ( v2_ > MAX_EXT_LIMIT_VALUE )
        {
            // then it was expanded. The days are encoded in the last
            // 27 bits.
            v2_ =  (int) (v2_ & (~0xF8000000));
        }
        else
        {
            v2_ = (int) (v2_ / MINUTES_PER_DAY);
        }

        // first number
        long v1_ = ((long)minutes1) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        if ( v1_ > MAX_EXT_LIMIT_VALUE )
        {
            // then it was expanded. The days are encoded in the last
            // 27 bits.
            v1_ =  (int) (v1_ & (~0xF8000000));
        }
        else
        {
            v1_ = (int) (v1_ / MINUTES_PER_DAY);
        }


        r.setValue((int) (v2_ - v1_));

    }

    /**
     * Copies the timestamp into theVal and adds a number of days. An encoded day count gets the
     * number added directly. A minute value gets the number times 1440, so 3 days add 4320
     * minutes.
     */
    public static void daysAdd(UlValue theVal, UlValue timestamp, UlValue value) {

        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        UlInteger   v     = (UlInteger)value;

        int mins = t._mins;
        // The integer operand is narrowed to int before it is scaled and added.
        int addValue = (int)v.getValue();

        long mins_ = ((long)mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers

        // overflow is not checked here
        if ( mins_ > MAX_EXT_LIMIT_VALUE )
        {
            t._mins = (int)(mins_ + addValue);
        }
        else
        {
            t._mins = (int)(mins_ + addValue * MINUTES_PER_DAY);
        }
        t.notExpanded();
    }

    /**
     * Returns the expanded day_of_week plus one, so a stored day_of_week of 0 yields 1.
     */
    public static void dow(UlValue theVal, UlValue val) {
        UlInteger t = (UlInteger) theVal;
        UlDateTime v = (UlDateTime) val;
        if (!v.isExpanded())
            v.expand();

        t.setValue(v.day_of_week + 1);
    }

    /**
     * Expands on demand and returns the calendar hour field.
     */
    public static void hour(UlValue theVal, UlValue val) {
        UlInteger t = (UlInteger) theVal;
        UlDateTime v = (UlDateTime) val;
        if (!v.isExpanded())
            v.expand();
        t.setValue(v.hour);
    }

    /**
     * Total hours: 24 for each whole day plus the remaining minutes / 60. For example, _mins 3000
     * gives 2 days and a remainder of 120, so the result is 48 + 2 = 50. For an encoded day count
     * the remainder is 0, so the result is 24 * days.
     */
    public static void hours(UlValue theVal, UlValue val) {
        UlInteger t = (UlInteger) theVal;
        UlDateTime v = (UlDateTime) val;
        int mins = v._mins;
        long mins_ = ((long)mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        int days = (mins_ > MAX_EXT_LIMIT_VALUE) ? (int) (mins_ & (~0xF8000000)) : (int) (mins_ / MINUTES_PER_DAY);
        int days_ = (mins_ > MAX_EXT_LIMIT_VALUE) ? 0 : (int)(mins_ % MINUTES_PER_DAY);
        t.setValue(24 * days + days_ / MINUTES_PER_HOUR);
    }

    /**
     * Hours from start to end. When both minute fields are below the limit, the signed minute
     * difference is divided by 60, truncating toward zero: 130 gives 2 and -130 gives -2.
     * Otherwise each side becomes hours on its own terms (day counts times 24, minute values / 60)
     * and the two are subtracted.
     */
    public static void hoursDiff(UlValue theVal, UlValue start, UlValue end) {
        UlInteger t = (UlInteger) theVal;
        UlDateTime startT = (UlDateTime) start;
        UlDateTime endT = (UlDateTime) end;
        int start_ = startT._mins;
        int end_ = endT._mins;

        int start_hours = 0;
        int end_hours = 0;

        long start_l = ((long)start_) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        long end_l   = ((long)end_)   & 0xFFFFFFFFL; // need to take care here of unsigned integers

        if (start_l < MAX_EXT_LIMIT_VALUE
            && end_l < MAX_EXT_LIMIT_VALUE )
        {
            t.setValue((end_ - start_) / MINUTES_PER_HOUR);
        }
        else
        {
            start_hours = (start_l > MAX_EXT_LIMIT_VALUE) ? (int)((start_l & (~0xF8000000)) * HOURS_PER_DAY) : (int)(start_l / MINUTES_PER_HOUR);
            end_hours   = (end_l > MAX_EXT_LIMIT_VALUE) ? (int)((end_l & (~0xF8000000)) * HOURS_PER_DAY) : (int)(end_l / MINUTES_PER_HOUR);
            t.setValue(end_hours - start_hours);
        }
    }

    /**
     * Adds hours to a copy of the timestamp. For minute values it adds hours * 60, so 5 hours add
     * 300. For encoded day counts only whole days are added: 30 hours become 1800 / 1440 = 1 day
     * and the remainder is dropped.
     */
    public static void hoursAdd(UlValue theVal, UlValue timestamp, UlValue value) {

        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        UlInteger   v     = (UlInteger)value;

        t.expand();

        int mins = t._mins;
        int addValue = (int)v.getValue();

        long mins_ = ((long)mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        if ( mins_ > MAX_EXT_LIMIT_VALUE )
        {
            // then it's expanded, only whole days can be added.
            long secondPart = addValue * MINUTES_PER_HOUR;
            long part1 = mins + (int)(secondPart / MINUTES_PER_DAY );
            // Let's encode it.
            t._mins = (int)part1;
        }
        else
        {
            t._mins = (int)(mins + addValue * MINUTES_PER_HOUR);
        }
        t.notExpanded();
    }

    /**
     * val is cast to UlTimestamp, so it must be a timestamp. The minute comes from the expanded
     * fields.
     */
    public static void minute(UlValue theVal, UlValue val) {
        // TODO: support for UlTime binary type
        UlInteger t = (UlInteger) theVal;
        UlTimestamp v = (UlTimestamp)val;

        if (!v.isExpanded())
            v.expand();
        t.setValue(v.minute);
    }

    /**
     * Returns the raw minute field as stored, without the unsigned widening or the day-count test
     * used by the other methods.
     */
    public static void minutes(UlValue theVal, UlValue val) {
        UlInteger t = (UlInteger) theVal;
        UlDateTime v = (UlDateTime) val;
        t.setValue(v._mins);
    }

    /**
     * Signed int subtraction of the raw minute fields. The sub-minute parts are ignored, so
     * 10:00:59 to 10:01:00 gives 1.
     */
    public static void minutesDiff(UlValue theVal, UlValue start, UlValue end) {
        UlInteger      t = (UlInteger) theVal;
        UlTimestamp startT = (UlTimestamp) start;
        UlTimestamp endT  = (UlTimestamp) end;

        int start_ = startT._mins;
        int end_  = endT._mins;

        t.setValue(end_ - start_);
    }

    /**
     * Adds minutes to a copy of the timestamp. Minute values take the amount directly. Encoded day
     * counts take only minutes / 1440 whole days, so 3000 minutes add 2 days.
     */
    public static void minutesAdd(UlValue theVal, UlValue timestamp, UlValue value) {

        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        UlInteger   v     = (UlInteger)value;

        t.expand();

        int mins = t._mins;
        int addValue = (int)v.getValue();

        long mins_ = ((long)mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        if ( mins_ > MAX_EXT_LIMIT_VALUE )
        {
            // then it's expanded, only whole days can be added.
            long secondPart = addValue;
            long part1 = mins + (int)(secondPart / MINUTES_PER_DAY );
            // Let's encode it.
            t._mins = (int)part1;
        }
        else
        {
            t._mins = (int)(mins + addValue);
        }
        t.notExpanded();
    }

    /**
     * Returns the expanded month field plus one.
     */
    public static void month(UlValue theVal, UlValue val) {

        UlInteger      t = (UlInteger) theVal;
        UlDateTime v = (UlDateTime) val;
        if (!v.isExpanded())
            v.expand();
        t.setValue(v.month + 1);
    }
    
    /**
     * Fixed part selector 2 used by monthName, set once in the static initializer.
     */
    private static UlInteger _month = new UlInteger();
    static
    {
       _month.markAsConstant(); 
       _month._domain = UlDomain.alloc(1, 0, 0);
       _month._value = 2;
    }

    /**
     * Returns a month name. datePart with selector 2 yields v, and the name is JDT_months[v-1], so
     * v = 1 picks JDT_months[0].
     */
    public static void monthName(UlValue theVal, UlValue val) {
        
        UlInteger      v = _month;
        int            v1= (int)(v._value);
        
        UlChar r = (UlChar) theVal;
        UlDateTime t = (UlDateTime) val;

        int v2   = UlDateTime.datePart(v1, t);
        switch (v1)
        {
        case 7:
            r.setChars(UlDate.JDT_days[v2-1]);
            break;
        case 2:
            r.setChars(UlDate.JDT_months[v2-1]);
            break;
        default:
            r.setChars(String.valueOf(v2));
        }
    }

    /**
     * Month count from year zero: year * 12 plus the expanded month. For example, year 2020 with
     * month 5 gives 24245.
     */
    public static void months(UlValue theVal, UlValue val) {
        UlInteger r = (UlInteger) theVal;
        UlDateTime t = (UlDateTime) val;
        if (!t.isExpanded())
            t.expand();
        r.setValue(t.year * 12 + t.month);
    }

    /**
     * Months between val and val1. The minute fields are ordered so that jdt1 is the smaller
     * unsigned value, both are decoded with jdatetotime, and the result is the year difference
     * times 12 plus the month difference, with the sign restoring the original order. Days are
     * ignored, so Jan 31 to Feb 1 gives 1.
     */
    public static void months(UlValue theVal, UlValue val, UlValue val1) {

        UlInteger r = (UlInteger) theVal;
        UlDateTime v1 = (UlDateTime) val;
        UlDateTime v2 = (UlDateTime) val1;

        int jdt1 = v1._mins;
        int jdt2 = v2._mins;

        // sign of the result
        int diff = 1;

        long v2_; // first number
        long v1_; // second number

        long v1_l = ((long)jdt1) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        long v2_l = ((long)jdt2) & 0xFFFFFFFFL; // need to take care here of unsigned integers

        // Swaps only when val1 is earlier. Equal values keep the sign at +1 and give 0. For
        // example, val in 2021 month 11 and val1 in 2020 month 2 swap to give 12 + 9 = 21, then
        // -21.
        if (v2_l < v1_l)
        {
            v2_ = v1_l;
            v1_ = v2_l;
            jdt1 = (int)v2_;
            jdt2 = (int)v1_;
            diff = -1;
        }

        // compute the difference in months from the older date
        UlDateTime tmpTime1 = new UlDateTime();
        UlDate.jdatetotime(jdt1, tmpTime1);

        UlDateTime tmpTime2 = new UlDateTime();
        UlDate.jdatetotime(jdt2, tmpTime2);

        int difference = tmpTime2.year - tmpTime1.year;
        difference *= 12;
        difference += tmpTime2.month - tmpTime1.month;

        r.setValue(difference * diff);
    }

    /**
     * Adds months by decoding the minute field with jdatetotime, carrying the month into the year,
     * and encoding again with timetojdate. If the day of month shifted, it moves the result back.
     */
    public static void monthsAdd(UlValue theVal, UlValue timestamp, UlValue value) {

        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        UlInteger   r     = (UlInteger)value;

        t.expand();

        int mins      = t._mins;
        int addValue  = (int)r.getValue();

        {
            UlDateTime dateTime     = new UlDateTime();
            UlDateTime dateTimeTest = new UlDateTime();

            long  tmpMonth;
            UlDate.jdatetotime(mins, dateTime);

            // Worked examples: month 11 plus 1 gives 12 / 12 = 1 (year + 1) and 12 % 12 = 0, which
            // the fold below turns into month 12 of the original year. Month 3 plus -5 gives -2 /
            // 12 = 0 and -2 % 12 = -2, which becomes month 10 of the previous year.
            tmpMonth = (dateTime.month + addValue) / 12;
            tmpMonth += dateTime.year;
            addValue = (int)((dateTime.month + addValue) % 12);

            // Java / and % truncate toward zero, so a result of 0 or below is folded back into
            // 1..12 by borrowing one year.
            if ( addValue <= 0 ) {
              addValue += 12;
              tmpMonth--;
            }
            // The year is narrowed to char and the month to byte to fit the fields of the
            // structure.
            dateTime.year  = (char)tmpMonth;
            dateTime.month = (byte)addValue;

            mins      = UlDate.timetojdate(dateTime);
            UlDate.jdatetotime(mins, dateTimeTest);
            // When decoding again gives a day other than the one stored, the date is moved back by
            // the decoded day of month. A decoded day of 3 removes 3 * 1440 minutes.
            if ( dateTime.day != dateTimeTest.day )
                mins -= ((long)dateTimeTest.day) * MINUTES_PER_DAY;
        }
        t._mins = mins;
        t.notExpanded();

    }

    /**
     * Fills the timestamp from the default Calendar in local time. The month is copied as
     * Calendar.MONTH supplies it, which is zero-based. Milliseconds are scaled by 1000 to
     * microseconds, so 250 ms becomes 250000. The packed fields are then recomputed from these
     * calendar fields.
     */
    public static void now(UlValue theVal) {
        UlTimestamp v  = (UlTimestamp) theVal;
        v.notExpanded();
        Calendar c  = Calendar.getInstance();
        
        v.year         = (char) c.get(Calendar.YEAR);
        v.month        = (byte) c.get(Calendar.MONTH);
        v.day          = (byte) c.get(Calendar.DATE);
        v.hour         = (byte) c.get(Calendar.HOUR_OF_DAY);
        v.minute       = (byte) c.get(Calendar.MINUTE);
        v.second       = (byte) c.get(Calendar.SECOND);
        
        v.microsecond  = c.get(Calendar.MILLISECOND) * 1000;
        
        v._mins = UlDate.timetojdate(v);
        v._msecs =  v.second*1000000 + v.microsecond;
        v.notExpanded();
    }

    /**
     * Quarter from the expanded month: (month / 3) + 1 maps 0–2 to 1, 3–5 to 2 and 9–11 to 4.
     */
    public static void quarter(UlValue theVal, UlValue val) {
        UlInteger t = (UlInteger) theVal;
        UlDateTime v = (UlDateTime) val;
        if (!v.isExpanded())
            v.expand();
        t.setValue((v.month / 3) + 1);
    }

    /**
     * val is cast to UlTimestamp, so it must be a timestamp. The second comes from the expanded
     * fields.
     */
    public static void second(UlValue theVal, UlValue val) {
        UlInteger t = (UlInteger) theVal;
        UlTimestamp v = (UlTimestamp)val;
        if (!v.isExpanded())
            v.expand();

        t.setValue(v.second);
    }

    /**
     * Total seconds: whole days times 86400, plus the remaining minutes times 60 for minute
     * values, plus the whole seconds in _msecs / 1000000. For example, _mins 1500 and _msecs
     * 30500000 give 86400 + 3600 + 30 = 90030. For encoded day counts the minute term is 0.
     */
    public static void seconds(UlValue theVal, UlValue val) {
        UlInteger r = (UlInteger) theVal;
        UlDateTime t = (UlDateTime) val;
        long v = ((long)t._mins) & 0xFFFFFFFFL; // left need to take care here of unsigned integers
        long v2 = 0;

        if ( v > MAX_EXT_LIMIT_VALUE )
        {
            // Here the mask is applied to the int field itself, which keeps its low 27 bits as the
            // day count.
            v = t._mins & (~0xF8000000);
        }
        else
        {
            v = v / MINUTES_PER_DAY;
        }

        // days -> minutes -> seconds and finally we add also the seconds in msecs field
        v2 =   v * MINUTES_PER_DAY * SECONDS_PER_MINUTE ;

        // The field is read again so the remainder below uses the full minute value instead of the
        // day count computed above.
        v = ((long)t._mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        if ( v > MAX_EXT_LIMIT_VALUE )
        {
            long mins = 0;
            v2 += (mins * SECONDS_PER_MINUTE) ;
        }
        else
        {
            v2 += (v % MINUTES_PER_DAY) * SECONDS_PER_MINUTE;
        }


        v2 += t._msecs / 1000000;

        r.setValue(v2);
    }

    /**
     * Whole seconds from start to end, combining the unsigned minute difference with the
     * difference of the sub-minute microseconds. For example, start at 50.0 s and end at 10.0 s of
     * the next minute: the fraction difference is -40000000, which becomes 20000000 with -60 s
     * borrowed, then 20 s are added and 1 minute times 60, giving 20.
     */
    public static void secondsDiff(UlValue theVal, UlValue start, UlValue end) {
        UlInteger r = (UlInteger) theVal;
        UlTimestamp startT = (UlTimestamp)start;
        UlTimestamp endT = (UlTimestamp)end;

        long startFraction = ((long)(startT._msecs)) & 0xFFFFFFFFL; // left need to take care here of unsigned integers
        long endFraction   = ((long)(endT._msecs))   & 0xFFFFFFFFL; // left need to take care here of unsigned integers
  
        long diffMsecs   = endFraction - startFraction;

        long diffSeconds =0;
        long diffMins = (((long)(endT._mins)) & 0xFFFFFFFFL) - (((long)(startT._mins)) & 0xFFFFFFFFL);
        
        // compare with 0
        if ( diffMsecs < 0 )
        {
          diffMsecs += (SECONDS_PER_MINUTE * MICROSECONDS_PER_SECOND);
          diffSeconds  = (-SECONDS_PER_MINUTE);
        }

        diffSeconds +=  diffMsecs / MICROSECONDS_PER_SECOND;

        diffSeconds += diffMins * SECONDS_PER_MINUTE;

        // The long result is narrowed to int when it is stored.
        r.setValue((int)diffSeconds);
    }

    /**
     * Adds seconds by splitting them into whole minutes and extra seconds in 0..59, then carrying
     * into the minute field when the sub-minute part reaches 60000000. For example, _msecs
     * 30000000 plus -70 s gives minutes -1 and extra -10, which becomes 50 with minutes -2. _msecs
     * then goes to 80000000, which becomes 20000000 with minutes -1, for a net of 40 s earlier.
     */
    public static void secondsSum(UlValue theVal, UlValue value, UlValue seconds) {

        UlTimestamp t = (UlTimestamp) theVal;
        t.assign((UlTimestamp)value);

        UlInteger r     = (UlInteger)seconds;
        long secondsToAdd  = (int)r.getValue();

        long minutesToAdd  = secondsToAdd / SECONDS_PER_MINUTE;
        long extraSeconds  = secondsToAdd % SECONDS_PER_MINUTE;


        //  at this point we have to update the mins and msecs

        if ( extraSeconds < 0 )
        {
            extraSeconds += SECONDS_PER_MINUTE;
            minutesToAdd--;
        }


        t._msecs += extraSeconds * MICROSECONDS_PER_SECOND;

        // Adding fewer than 60 seconds to a sub-minute value below one minute can pass one minute
        // at most once, so a single carry is enough.
        if ( t._msecs >= ((SECONDS_PER_MINUTE) * MICROSECONDS_PER_SECOND) )
        {
            t._msecs -= (SECONDS_PER_MINUTE * MICROSECONDS_PER_SECOND);  //  one minute less
            minutesToAdd++;
        }

        // The minute delta is added straight to the field, without the day-count test used by the
        // day-based adders.
        t._mins += minutesToAdd ;

        t.notExpanded();
        t.notExpanded();
    }

    /**
     * Sets today's date from the default Calendar with all time fields zeroed, then
     * timetotimestamp packs v into itself.
     */
    public static void today(UlValue theVal) {

        UlDateTime v  = (UlDateTime) theVal;
        v.notExpanded();
        Calendar c  = Calendar.getInstance();
        v.year         = (char) c.get(Calendar.YEAR);
        v.month        = (byte) c.get(Calendar.MONTH);
        v.day          = (byte) c.get(Calendar.DATE);
        v.hour         = 0;
        v.minute       = 0;
        v.second       = 0;
        
        v.microsecond  = 0;
        UlTimestamp.timetotimestamp(v, v);
    }

    /**
     * Week number: the day count by the same rule as days, shifted and divided by 7. A day count
     * of 5 gives 1 and a day count of 4 gives 0.
     */
    public static void weeks(UlValue theVal, UlValue val) {

        UlInteger      r = (UlInteger) theVal;
        UlDateTime t = (UlDateTime) val;
        long days_now = ((long)(t._mins)) & 0xFFFFFFFFL; // left need to take care here of unsigned integers

        long weeks_now = 0;

        if ( days_now > MAX_EXT_LIMIT_VALUE )
        {
           days_now =  t._mins & (~0xF8000000);
        }
        else
        {
           days_now = days_now / MINUTES_PER_DAY;
        }

        // the day count is shifted by 2 before it is divided into weeks
        weeks_now = (days_now + 2) / 7;
        r.setValue((int)weeks_now);
    }

    /**
     * Weeks between two values: the day count of each, by the days rule, is subtracted and divided
     * by 7, truncating toward zero, so 13 days give 1 and -13 days give -1.
     */
    public static void weeks(UlValue theVal, UlValue val, UlValue val1) {

        UlInteger r = (UlInteger) theVal;
        UlDateTime v1 = (UlDateTime) val;
        UlDateTime v2 = (UlDateTime) val1;

        long days_begin = ((long)(v1._mins)) & 0xFFFFFFFFL; // left need to take care here of unsigned integers
        long days_end   = ((long)(v2._mins)) & 0xFFFFFFFFL; // left need to take care here of unsigned integers

        long diffDays = 0;

        if ( days_end > MAX_EXT_LIMIT_VALUE )
        {
             days_end = v2._mins & (~0xF8000000);
        }
        else
        {
             days_end = days_end / MINUTES_PER_DAY;
        }

        if ( days_begin > MAX_EXT_LIMIT_VALUE )
        {
            days_begin = v1._mins & (~0xF8000000);
        }
        else
        {
            days_begin = days_begin / MINUTES_PER_DAY;
        }
        diffDays = (days_end - days_begin) / 7;

        r.setValue((int)diffDays);
    }

    /**
     * Adds weeks. Encoded day counts gain 7 per week. Minute values gain 7 * 1440 = 10080 minutes
     * per week.
     */
    public static void weeksAdd(UlValue theVal, UlValue timestamp, UlValue value) {

        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        UlInteger   v     = (UlInteger)value;

        t.expand();

        int mins = t._mins;
        int addValue = (int)v.getValue();

        long mins_ = ((long)mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        if ( mins_ > MAX_EXT_LIMIT_VALUE )
        {
            t._mins = (int)(mins + addValue * 7);
        }
        else
        {
            t._mins = (int)(mins + (addValue * 7) * MINUTES_PER_DAY);
        }
        t.notExpanded();
    }

    /**
     * Expands on demand and returns the calendar year field.
     */
    public static void year(UlValue theVal, UlValue val) {

        UlInteger      r = (UlInteger) theVal;
        UlDateTime t = (UlDateTime) val;
        if (!t.isExpanded())
            t.expand();
        r.setValue(t.year);
    }

    /**
     * Years between two values, with the same ordering and sign handling as the three-argument
     * months. Only the year fields are compared, so Dec 31 to Jan 1 of the next year gives 1.
     */
    public static void years(UlValue theVal, UlValue val, UlValue val1) {
        UlInteger r = (UlInteger) theVal;
        UlDateTime v1 = (UlDateTime) val;
        UlDateTime v2 = (UlDateTime) val1;
        int jdt1 = v1._mins;
        int jdt2 = v2._mins;

        // sign of the result
        int diff = 1;

        long v2_; // first number
        long v1_; // second number

        long v1_l = ((long)jdt1) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        long v2_l = ((long)jdt2) & 0xFFFFFFFFL; // need to take care here of unsigned integers

        if (v2_l < v1_l)
        {
            v2_ = v1_l;
            v1_ = v2_l;
            jdt1 = (int)v2_;
            jdt2 = (int)v1_;
            diff = -1;
        }

        // compute the difference in years from the older date
        UlDateTime tmpTime1 = new UlDateTime();
        UlDate.jdatetotime(jdt1, tmpTime1);

        UlDateTime tmpTime2 = new UlDateTime();
        UlDate.jdatetotime(jdt2, tmpTime2);

        r.setValue((tmpTime2.year - tmpTime1.year) * diff);

    }

    /**
     * Adds years by decoding the minute field, raising the year, and encoding again. When the
     * decoded day no longer matches the requested day, the result moves back one day.
     */
    public static void yearsFromIntegral(UlValue theVal, UlValue timestamp, UlValue value) {

        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        t.expand();

        UlInteger v = (UlInteger)value;

        int mins  = t._mins;
        int years = (int)v.getValue();
        {
            UlDateTime dateTime     = new UlDateTime();;
            UlDateTime dateTimeTest = new UlDateTime();;

            UlDate.jdatetotime(mins, dateTime);
            dateTime.year += (char)years;
            mins = UlDate.timetojdate(dateTime);
            UlDate.jdatetotime(mins, dateTimeTest);
            if ( dateTime.day != dateTimeTest.day )
                mins -= MINUTES_PER_DAY;
        }
        t._mins = mins;

        t.notExpanded();

    }

   /**
    * jymd builds an encoded value from year, month and day. jdatetotime decodes it into t's
    * calendar fields, and encoding again recomputes _mins and _msecs from them. The arguments are
    * narrowed to short first.
    */
   public static void ymd(UlValue theVal, UlValue yearValue, UlValue monthValue, UlValue dayValue) {
        UlDate t = (UlDate) theVal;
        UlInteger yearInt = (UlInteger) yearValue;
        UlInteger monthInt = (UlInteger) monthValue;
        UlInteger dayInt = (UlInteger) dayValue;

        short year = (short)yearInt.getValue();
        short month = (short)monthInt.getValue();
        short day = (short)dayInt.getValue();

        UlDate.jdatetotime(UlDate.jymd(year, month, day), t);
        t._mins = UlDate.timetojdate(t);
        t._msecs = t.second * 1000000 + t.microsecond;
        t.notExpanded();
    }

    /**
     * Copies the date into theVal, then hands the part selector and amount, both read from raw
     * _value and narrowed to int, to UlDateTime.dateAdd to change the copy.
     */
    public static void dateAdd(UlValue theVal, UlValue what, UlValue amount, UlValue date) {

        UlDateTime v = (UlDateTime) date;
        UlDateTime t = (UlDateTime) theVal;

        t.assign(v);

        int what_ = (int)((UlInteger)what)._value;
        int amount_ = (int)((UlInteger)amount)._value;

        UlDateTime.dateAdd(what_, amount_, t);

        t.notExpanded();
    }

    /**
     * Reads the part selector from raw _value and stores UlDateTime.dateDiff's result for that
     * part between begin and end.
     */
    public static void dateDiff(UlValue theVal, UlValue what, UlValue begin, UlValue end) {

        UlDateTime startH = ((UlDateTime) begin);
        UlDateTime endH = ((UlDateTime) end);
        UlInteger t = (UlInteger) theVal;
        int what_ = (int)((UlInteger)what)._value;

        int ret = UlDateTime.dateDiff(what_, startH, endH);
        
        t.setValue(ret);
    }

   /**
    * Part as text: selector 7 gives a day name and selector 2 a month name, each indexed by the
    * part value minus one. Any other selector gives decimal digits, so 15 becomes "15". Returns
    * false in every case.
    */
   public static boolean dateName(UlValue retValue, UlValue whatValue, UlValue timestampValue)
   {
      int what = (int)((UlInteger)whatValue)._value;

      // get the actual part.
      UlDateTime tmpTime = (UlDateTime)timestampValue;
      int v    = UlDateTime.datePart(what, tmpTime);

      UlChar r = (UlChar)retValue;
      switch (what)
      {
      case 7:
         r.setChars(UlDate.JDT_days[v-1]);
         break;
      case 2:
         r.setChars(UlDate.JDT_months[v-1]);
         break;
      default:
         r.setChars(String.valueOf(v));
      }

      return false;
   }

    /**
     * Stores the numeric part chosen by the selector, as computed by UlDateTime.datePart.
     */
    public static void datePart(UlValue retValue, UlValue whatValue, UlValue timestampValue)
    {
        int what = (int)((UlInteger)whatValue)._value;
        int ret = UlDateTime.datePart(what, ((UlDateTime)timestampValue));
        ((UlInteger)retValue).setValue(ret);
    }

    // internal imlementations
    // date | time
    public static void addDT(UlValue theVal, UlValue dateValue, UlValue timeValue) {

        // Combines a date and a time by adding their minute fields. The sub-minute part comes from
        // the time alone. The casts require a UlDate, a UlTime and a UlTimestamp result.
        UlDateTime d = (UlTimestamp) theVal;
        UlDateTime v = (UlDate)      dateValue;
        UlDateTime t = (UlTime)      timeValue;

        d._mins     = v._mins + t._mins;
        d._msecs  = t._msecs;
    }

    // time | date
    public static void addTD(UlValue theVal, UlValue timeValue, UlValue dateValue) {

        // Same combination as addDT with the operands in time-then-date order.
        UlDateTime d = (UlTimestamp) theVal;
        UlDateTime v = (UlDate)      dateValue;
        UlDateTime t = (UlTime)      timeValue;

        d._mins    = v._mins + t._mins;
        d._msecs = t._msecs;
    }

    // this will add a number of days
    public static void addLT(UlValue theVal, UlValue value, UlValue timestamp) {

        // Same day addition as daysAdd, with the integer operand given first.
        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        UlInteger   v     = (UlInteger)value;

        int mins = t._mins;
        int addValue = (int)v.getValue();

        long mins_ = ((long)mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers

        // overflow is not checked here
        if ( mins_ > MAX_EXT_LIMIT_VALUE )
        {
            t._mins = (int)(mins_ + addValue);
        }
        else
        {
            t._mins = (int)(mins_ + addValue * MINUTES_PER_DAY);
        }
        t.notExpanded();
    }

    // this will add a number of days
    public static void addTL(UlValue theVal, UlValue timestamp, UlValue value) {


        // Same day addition as daysAdd, with the timestamp operand given first.
        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        UlInteger   v     = (UlInteger)value;

        int mins = t._mins;
        int addValue = (int)v.getValue();

        long mins_ = ((long)mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers

        // overflow is not checked here
        if ( mins_ > MAX_EXT_LIMIT_VALUE )
        {
            t._mins = (int)(mins_ + addValue);
        }
        else
        {
            t._mins = (int)(mins_ + addValue * MINUTES_PER_DAY);
        }
        t.notExpanded();
    }

    // this will subtract a number of days
    public static void subTL(UlValue theVal, UlValue timestamp, UlValue value) {

        // negate the number of days
        MemMgr _memmgr = Support._memmgr;

        // Subtracting n days becomes adding -n. The negated count is held in a temporary integer
        // of the same domain, taken from the shared memory manager and released at the end.
        UlInteger tmpDays = (UlInteger)(_memmgr.allocUlInteger(((UlInteger)value)._domain));
        tmpDays.setValue(-((UlInteger)value).getValue());

        // continue as an addition

        UlTimestamp v1 = ((UlTimestamp) timestamp);
        UlTimestamp t = (UlTimestamp) theVal;

        t.assign(v1);

        UlInteger   v     = (UlInteger)tmpDays;

        int mins = t._mins;
        int addValue = (int)v.getValue();

        long mins_ = ((long)mins) & 0xFFFFFFFFL; // need to take care here of unsigned integers

        // overflow is not checked here
        if ( mins_ > MAX_EXT_LIMIT_VALUE )
        {
            t._mins = (int)(mins_ + addValue);
        }
        else
        {
            t._mins = (int)(mins_ + addValue * MINUTES_PER_DAY);
        }
        t.notExpanded();

        // free
        _memmgr.freeUlInteger(tmpDays);

    }

    // auxiliary methods to avoid too many jdt_days(jdt_days)
    public static void subDays(UlValue theVal, UlValue date1Value, UlValue date2Value) {

        // Day count of date2 minus day count of date1; days1 holds date2's count. For example,
        // date1 1440 and date2 4320 give 3 - 1 = 2, written straight into _value.
        UlDateTime v1 = (UlDateTime) date1Value;
        UlDateTime v2 = (UlDateTime) date2Value;
        UlInteger t = (UlInteger) theVal;

        int jdt1 = v1._mins;
        int jdt2 = v2._mins;

        long days1_ = ((long)jdt1) & 0xFFFFFFFFL; // need to take care here of unsigned integers
        long days2_ = ((long)jdt2) & 0xFFFFFFFFL; // need to take care here of unsigned integers

        long days1 = 0;
        long days2 = 0;
        long diff = 0;

        days1 = (days2_ > MAX_EXT_LIMIT_VALUE) ? jdt2 & (~0xF8000000) : days2_ / MINUTES_PER_DAY;

        days2 = (days1_ > MAX_EXT_LIMIT_VALUE) ? jdt1 & (~0xF8000000) : days1_ / MINUTES_PER_DAY;

        diff  = days1 - days2;

        t._value = (int)diff;
    }

    /**
     * Leaves the smaller value in operand1. When the unsigned compare finds operand1 greater, its
     * packed fields are overwritten with operand2's. Ties leave it unchanged.
     */
    public static void min(UlValue operand1Value, UlValue operand2Value)
    {
        int compare_status = 0;
        UlValue theValue1Value = operand1Value;
        UlValue theValue2Value = operand2Value;
        
        compare_status =  UlRtDateTime.compare((UlDateTime)theValue1Value,(UlDateTime)theValue2Value);

        if ( compare_status > 0 )
        {
            UlDateTime op1Value = (UlDateTime)operand1Value;
            UlDateTime tmpVal   = (UlDateTime)operand2Value;
            op1Value._mins = tmpVal._mins;
            op1Value._msecs = tmpVal._msecs;
        }

    }

    /**
     * Mirror of min: operand1 takes operand2's packed fields only when it compares smaller, so
     * operand1 ends up holding the larger value.
     */
    public static void max(UlValue operand1Value, UlValue operand2Value)
    {
        int compare_status = 0;
        UlValue theValue1Value = operand1Value;
        UlValue theValue2Value = operand2Value;

        compare_status =  UlRtDateTime.compare((UlDateTime)theValue1Value,(UlDateTime)theValue2Value);
        if ( compare_status < 0 )
        {
            UlDateTime op1Value = (UlDateTime)operand1Value;
            UlDateTime tmpVal   = (UlDateTime)operand2Value;
            op1Value._mins = tmpVal._mins;
            op1Value._msecs = tmpVal._msecs;
        }
    }

    /*
     *  Convert date to timestamp.
     */
    public static void cnvDateToTimestamp(UlValue op1Value, UlValue op2Value)
    {
        /* initialize */
        UlDateTime src = (UlDate)op2Value;
        // The casts require a UlDate source and a UlTimestamp target. setValue receives both
        // packed fields, so the minute and sub-minute values carry over unchanged.
        UlDateTime dst = (UlTimestamp)op1Value;
        ((UlTimestamp)dst).setValue(src._mins, src._msecs);
    }


    // -- WORKING DATA -----------------------------------

    private static int[] STYLES =
        new int[] { 0, 100, // mon dd yyyy hh:mi SS | oooooo
                   1, 101, // mm/dd/yy             | LL/DD/YY
                   2, 102, // yy.mm.dd             | LL.DD.YY
                   3, 103, // dd/mm/yy             | DD/MM/YY
                   4, 104, // dd.mm.yy             | DD.MM.YY
                   5, 105, // dd-mm-yy             | DD-MM-YY
                   6, 106, // dd mon yy            | DD+OO+YY
                   7, 107, // mon dd, yy           | ooooo+DD+YY
                   8, 108, // hh:mi:ss             | hh:mi:ss
                   9, 109, // mon dd yyyy hh:mi:ssm| oooooo  hh:mi:ssm
                  10, 110, // mm-dd-yy             | LL-DD-YY
                  11, 111, // yy/mm/dd             | LL/DD/YY
                  12, 112, // yymmdd               | LLLLLL
                };
    /**
     * Holds one pattern for each STYLES entry at the same index, so the two arrays must keep the
     * same length (26) and order. For most pairs the short style maps to a two-digit year and its
     * 100-offset partner to a four-digit year, so 1 gives "mm/dd/yy" and 101 gives "mm/dd/yyyy".
     */
    private static String[] FORMATS =
        new String[] { "mmm dd yyyy hh:nnAA",
                   "mmm dd yyyy hh:nnAA",
                   "mm/dd/yy",
                   "mm/dd/yyyy",
                   "yy.mm.dd",
                   "yyyy.mm.dd",
                   "dd/mm/yy",
                   "dd/mm/yyyy",
                   "dd.mm.yy",
                   "dd.mm.yyyy",
                   "dd-mm-yy",
                   "dd-mm-yyyy",
                   "dd mmm yy",
                   "dd mmm yyyy",
                   "mmm dd, yy",
                   "mmm dd, yyyy",
                   "hh:nn:ss",
                   "hh:nn:ss",
                   "mmm dd yyyy  hh:nn:ss:sssAA",
                   "mmm dd yyyy  hh:nn:ss:sssAA",
                   "mm-dd-yy",
                   "mm-dd-yyyy",
                   "yy/mm/dd",
                   "yyyy/mm/dd",
                   "yymmdd",
                   "yyyymmdd"
                };


    /**
     * Unit constants. One minute of the sub-minute field is SECONDS_PER_MINUTE *
     * MICROSECONDS_PER_SECOND = 60000000.
     */
    private static final int MINUTES_PER_DAY   = 1440;
    private static final int MINUTES_PER_HOUR  = 60;
    private static final int HOURS_PER_DAY     = 24;
    private static final int MICROSECONDS_PER_SECOND  = 1000000;
    private static final int SECONDS_PER_MINUTE = 60;


    // unsigned minute values above this limit hold an expanded day count
    private static final long  MAX_EXT_LIMIT_VALUE = 0xF7FFFFFFL;

}
