package welredex.debug;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Vector;

/**
 *  General purpose reporting class for gathering statistical information
 *  for a source file.
 *
 */
public class Rpt
{
    /**
     * Compile-time constant; code guarded by Rpt.on is compiled out while it stays false.
     */
    public static final boolean on = false;

    /**
     * This base class is the framework for reported objects.
     * Objects of subclasses of this type cause something to be printed as
     * requested.
     */
    public abstract static class RptObj
    {
        /**
         * This is the constructor which MUST be called by subclasses.
         * It sets the level to the Rpt.Manager default level.
         */
        protected RptObj()
        {
            // The level is copied once here, so later setDefaultLevel calls do not change objects
            // already built.
            this._level = Manager._default_level;
        }
        protected RptObj(String name)
        {
            // Delegates to the no-argument constructor so named objects get their level the same
            // way.
            this();
            this._name = name;
        }


        // the class will be used to decide which object to perform the
        // action on. We could get the same effect with mandatory methods in
        // the base class, but the implementations would always be empty.
        public static void print(RptObj robj) {}

        public static void setPrintable(RptObj robj, boolean print) {}

        abstract void print();
        /**
         *  This must be called by the subclass to output text on our
         *  stream.
         */
        static boolean write(String s)
        {
            // Returns false only when the configured stream throws an IOException.
            return Manager.write( s );
        }

        /**
         *  This must be called by the subclass to output text on our
         *  stream with a newline.
         */
        static boolean writeln(String s)
        {
            // Appends a single '\n', not the platform line separator.
            return Manager.write( s + '\n' );
        }

        protected String _name = null;

        // Field managed by Manager that forms the list of objects we
        // manage.
        RptObj _next = null;

        // Field managed that is adjusted to indicate this type of
        // object should be printed with the rest.
        boolean _printWithAll = true;

        // Field which indicates the level at which this Object was
        // created.
        int _level;
    } // abstract class RptObj


    /**
     * This class is the manager for all of the RptObjs. It forms a list
     * of all defined RptObjs and handles the printing of information
     * about the managed object types.
     */
    public static class Manager
    {
        // The stream on which we write; null means System.out.
        private static OutputStream _ostream = null;

        // Reference to the first objects in the list of objects we manage.
        private static RptObj _objsHead = null;
        private static RptObj _objsTail = null;

        // The default level used when new RptObj are created.
        static int _default_level = 0;

        // Internal routine to add a single RptObj onto the list of
        // Objects which we manage.
        static void addRptObj(RptObj new_obj) {}

        // write the string onto the stream we output
        // return true if write was ok, false if not.
        static boolean write(String s)
        {
            // With no stream set, output goes to System.out and is always reported as written.
            if (_ostream == null)
            {
                System.out.print(s);
                return true;
            }
            else
            {
                try
                {
                    // getBytes uses the platform default charset, so non-ASCII text encodes
                    // differently across platforms.
                    byte[] out_buf = s.getBytes();
                    _ostream.write (out_buf);
            } catch (IOException ioerr) {
                // The failure is reported on System.out, not on the configured stream, and the
                // text is dropped.
                System.out.println("Error writing to stream");
                return false;
            }
            }

            return true;
        }

        /**
         *  This method sets the output stream to which all future output
         *  will be sent
         */
        public static void setOutputStream(OutputStream str)
        {
            // Shared by every RptObj; passing null restores System.out output.
            _ostream = str;
        }

        /**
         *  This method resets the output stream to default (null)
         */
        public static void setDefaultOutputStream()
        {
            _ostream = null;
        }

        public static void printAll() {}

        // print a selected type of objects.
        public static void printAllOfType(RptObj only_type) {}

        // print objects between two levels (inclusive).
        public static void printBetweenLevels(int lower_level, int upper_level) {}

        // print objects with levels below given level.
        public static void printBelowLevel(int level) {}

        // print objects with levels above given level.
        public static void printAboveLevel(int level) {}

        // set default level for objects when created.
        public static void setDefaultLevel(int level)
        {
            _default_level = level;
        }
    } // class Manager



    // We never want an object instantiated (there's no sense in doing so).
    protected Rpt() {}


    /**
     * This subclass of RptObj is one that is used to name a section of
     * the reported output. It accepts a string which is simply printed
     * whenever its object is requested to print.
     */
    public static class Title extends RptObj
    {
        public static Title create(String text) { return null; }

        void print()
        {
            // A null text prints nothing, not even a blank line.
            if (_text != null)
            {
                String val = _text;
                write( val + '\n' );
            }
        }
        public static void setTitle(Title t, String text) {}

        String _text;
    } // class Title



    /**
     * This subclass of RptObj allows someone to define a counter which can
     * be incremented.
     */
    public static class Counter extends RptObj
    {
        public static Counter create() { return null; }
        public static Counter create(String name) { return null; }

        void print()
        {
            // E.g. count 5, name "hits" prints " 5\t= hits".
            String val = " " + _count + "\t= " + _name;
            write( val + '\n' );
        }

        public static void increment(Counter counter) {}

        public static void decrement(Counter counter) {}

        public static void increment(Counter counter_in, int amount) {}

        public static void decrement(Counter counter_in, int amount) {}

        public static void setCount(Counter counter, int count) {}

        int _count;
    } // class Counter



    /**
     * This subclass of RptObj allows someone to gather integer values and have
     * the rpt class keep track of their total and number of entries.
     * The items the user is concerned about are the average. The total
     * and counts are maintained to get the proper weighting between particular
     * instances of this object.
     */
    public static class Avg extends RptObj
    {
        public static Avg create() { return null; }
        public static Avg create(String name) { return null; }

        void print()
        {
            // Guards the division below; a zero count would print NaN or Infinity.
            if (_count == 0)
            {
                String val = _name + ": No integers in set";
                write( val + '\n' );
            }
            else
            {
                // Float division with no newline, so the totals follow on the same line: total 7,
                // count 2 prints "x: 3.5 (7/2)".
                write( _name  + ": " +  ((float) _total / _count) );
                {
                    String val = " (" + _total + "/" + _count + ")";
                    write( val + '\n' );
                }
            }
        }

        public static void addToSet(Avg __this, int i) {}

        int _total;
        int _count;
    } // Average



    /**
     *  This subclass will report the time that it takes to perform a
     *  numbers of particular operations. The operations are defined by sections
     *  of code which are bounded by startOperation() and stopOperation(). Upon
     *  stopOperation() the time is calcuated for the operation.
     */
    public static class AvgTime extends RptObj
    {
        public static AvgTime create(String name) { return null; }
        void print()
        {
            // Long division truncates: _time 10 over 3 runs prints 3. A zero count would throw
            // ArithmeticException, hence the check.
            String val = _name + (_count == 0 ? ": not executed"
                                              : ": " + (_time/_count));
            write( val  + '\n' );
        }

        public static void startOperation(AvgTime t) {}

        public static void stopOperation(AvgTime t) {}

        private int _count;
        private long _time;
    } // class AvgTime



    /**
     * This subclass of RptObj is used to keep track of the maximum value
     * among a given set of values. Values are fed to this object type
     * in the form of integers.
     */
    public static class Max extends RptObj
    {
        public static Max create() { return null; }
        public static Max create(String name) { return null; }

        void print()
        {
            // _valid separates an empty set from a real value, since the default _max of 0 could
            // be a genuine maximum.
            if (!_valid)
            {
                String val =_name  + ": No integers in set";
                write( val  + '\n' );
            }
            else
            {
                String val = _name  + ": " + _max;
                write( val + '\n' );
            }
        }

        public static void addToSet(Max max, int i) {}

        int _max;
        boolean _valid;
    } // class Max



    /**
     *  This subclass of RptObj is used to keep track of the high water mark in
     *  a given set of values.
     */
    public static class HiWater extends RptObj
    {
        public static HiWater create() { return null; }
        public static HiWater create(String name) { return null; }

        void print()
        {
        }

        public static void increment(HiWater hiwater) { }

        public static void decrement(HiWater hiwater) { }

        public static void add(HiWater hiwater, int amount) { }

        public static void subtract(HiWater hiwater, int amount) { }
    } // class HiWater



    /**
     * This subclass of RptObj is used to keep track of the minimum value
     * among a given set of values.
     */
    public static class Min extends RptObj
    {
        public static Min create() { return null; }
        public static Min create(String name) { return null; }

        void print()
        {
            // As in Max, _valid distinguishes an empty set from a minimum of 0.
            if (!_valid)
            {
                String val = _name + ": No integers in set";
                write( val + '\n' );
            }
            else
            {
                String val =  _name  + ": " + _min;
                write( val + '\n' );
            }
        }

        public static void addToSet(Min min, int i) {}

        int _min;
        boolean _valid;
    } // class Min



    /**
     * This subclass of RptObj takes a sequence of bytes and will print them
     * out in a hex dump format
     */
    public static class HexDump extends RptObj
    {
        public static HexDump create() { return null; }

        void print() 
        {
            String line ="";
            String next_ascii = "";
            int last_line_addr = 0;
            // _bytes must be non-null and hold only Byte elements, or this throws; an empty vector
            // prints nothing.
            int num_entries = _bytes.size();

            for (int i=0; i<num_entries; i++)
            {
                byte byt = ((Byte) _bytes.elementAt(i)).byteValue();

                // convert to hex
                {
                    // toHexString sign-extends negative bytes: -1 gives "ffffffff", 5 gives "5".
                    // Padding and keeping the last two digits turns these into "ff" and "05".
                    String val = Integer.toHexString( byt);
                    // correctly handle signs
                    {
                        String pad = "";
                        for(int j = 0; j < BYTE_LENGTH; j++)
                            pad += "0";
                        val = pad + val;
                    }
                    line += val.substring( val.length() - BYTE_LENGTH ) + " ";
                }

                // Adds an extra space after the eighth byte of each line, splitting the hex into
                // two groups of eight.
                if ((i%BYTES_PER_LINE + 1) == (BYTES_PER_LINE/2))
                    line += " ";

                // print printable characters (space through tilde), "." if not printable
                // also deal with signed/unsigned
                if ((byt >= MIN_PRINTABLE_BYTE) && (byt <= '~'))
                {
                    next_ascii += (char)byt;

                }
                else
                {
                    next_ascii += ".";
                }

                // Prints at the end of every 16 bytes and also after the last byte, so a partial
                // final line is not lost.
                if ( (i%BYTES_PER_LINE == BYTES_PER_LINE - 1) || (i == num_entries - 1) )
                {
                    // Address of the line's first byte: i = 20 gives 16, printed as "0010".
                    last_line_addr = i - (i % BYTES_PER_LINE);
                    String last_line_str = "";
                    // add the prefix of 0's to the string
                    {
                        String pad = "";
                        for(int j = 0; j < LINE_NO_LENGTH; j++)
                            pad += "0";
                        last_line_str = pad + Integer.toHexString( last_line_addr );
                    }
                    // Keeps only the last four hex digits, so offsets of 0x10000 and up wrap in
                    // the label.
                    last_line_str = last_line_str.substring( last_line_str.length() - LINE_NO_LENGTH );
                    {
                        // 16 bytes * 3 spaces/pair + 2 extra spaces = 50
                        final int HEX_LINE_LEN = 50;
                        // Pads every line, including a short final one, to a fixed width so the
                        // ASCII column lines up; a full line is 49 characters.
                        int num_spaces_to_add = HEX_LINE_LEN - line.length();
                        int j;
                        {
                            String str = line;
                            for(j = 0; j < num_spaces_to_add; j++)
                                str += " ";
                            line = str;
                        }
                    }
                    {
                        String str = last_line_str + ": " + line + next_ascii;
                        write( str + '\n' );
                        
                    }
                    
                    // Both buffers restart empty for the next line.
                    line = "";
                    next_ascii = "";
                }
            }
        }

        static final int LINE_NO_LENGTH = 4;
        static final int BYTE_LENGTH = 2; // 2 hex digits per byte
        static final int BYTES_PER_LINE = 16; // must also change HEX_LINE_LEN
        static final byte MIN_PRINTABLE_BYTE = (byte)' '; //  32, space (' ')
        static final byte MAX_PRINTABLE_BYTE = (byte)' '; //  32, space (' ')
        Vector _bytes;

        public static void add(HexDump dump, byte __byte) {}

        public static void add(HexDump dump, byte[] bytes) {}

    } // class HexDump



    /**
     * This subclass creates a timer object to measure time intervals
     */
    public static class Timer extends RptObj
    {

        public static Timer create() { return null; }

        void print()
        {
        }

        /**
         * Prints all of the start/stop intervals of the Timer
         */
        public static void printIntervals(Timer t) {}

        /**
         * Prints only the start and stop times of the Timer 
         */
        public static void printBounds(Timer t) {}

        /**
         * Prints the total elapsed time of the Timer (add up all
         * start/stop times of Timer intervals) 
         */
        public static void printTotalElapsed(Timer t) {}

        /**
         * Prints the average interval that the Timer has been running
         */
        public static void printAverage(Timer t) {}

        /**
         * Sets the start of an interval of the Timer
         */
        public static void start(Timer t) {}

        /**
         * Sets the stop of an interval of the Timer
         */
        public static void stop(Timer t) {}

        /**
         * Sets the format to be used when printing dates
         */
        public static void setDateFormat(Timer t, DateFormat df) {}


        private static class TimeInterval
        {
            TimeInterval(long start, long stop)
            {
                _start = start;
                _stop = stop;
                _next = null;
            }

            long _start, _stop;
            TimeInterval _next;
        }


    }


} // class Rpt
