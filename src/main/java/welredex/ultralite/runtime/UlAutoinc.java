/*
 * Keeps per-table autoincrement counters and turns them into values for integer columns. Each
 * counter is a 64-bit number kept in two 32-bit table slots, read back through getTableCounter.
 * The get methods advance it by a delta, persist it, record the table's index on the connection as
 * the last identity table, and write the result into a UlInteger if it fits, returning true on
 * failure. The check methods only raise the counter when an explicitly supplied value is larger.
 * Global variants prefix the counter with a database ID (global slot 3) times a per-table
 * multiplier, and setDatabaseId, getDatabaseId and getGlobalAutoincUsage work with that ID under a
 * shared lock.
 */
package welredex.ultralite.runtime;

import java.sql.SQLException;

/**
 * Class that contains autoincrement static implementation of the
 * SQL AUTOINCREMENT column constraint.<br>
 */
@SuppressWarnings("all")
public class UlAutoinc {

    /**
     * Upper bounds applied only after inRange has succeeded, compared with a plain signed long
     * greater-than: 0x00FF is 255, 0x7FFF is 32767 and 0xFFFF is 65535.
     */
    static long TINY_MAX            = 0x00FF; 
    static long SSHORT_MAX          = 0x7FFF; 
    static long USHORT_MAX          = 0xFFFF; 
    static long SLONG_MAX           = 0x7FFFFFFF; 
    /**
     * The L suffix keeps this the positive 4294967295; as an int literal 0xFFFFFFFF would be -1
     * and every positive value would exceed it.
     */
    static long ULONG_MAX           = 0xFFFFFFFFL; 
    /**
     * Long.MAX_VALUE; it is only ever compared through Utils.compareLong.
     */
    static long SBIG_MAX            = 0x7FFFFFFFFFFFFFFFL;

    /**
     * Registers the database ID callback with the persistent memory manager.
     * @param stmt The statement whose persistent memory manager is used.
     */    
    public static void initialize(UlSqlStmt stmt) {

        // Hooks _gpdDatabaseIdCallback to global slot 3, the slot that getGPD and setGPD use for
        // the database ID throughout this class.
        stmt.persistentMemMgr().registerGpdCallback(stmt, 3, _gpdDatabaseIdCallback);
    }

    /**
     * Raises the table counter to an explicitly supplied value when compareLong ranks it above the
     * stored counter, so the next generated value follows it; an equal or smaller value leaves the
     * counter alone. Example: counter 10 and value 15 store 15, and the next increment by 1 yields
     * 16.
     */
    static void checkAutoincCounter(UlSqlStmt stmt, long value, Table table) {

        long      current;

        current = getTableCounter(table);

        // Check whether new value is larger
        if ( Utils.compareLong( value, current ) == 1 ) {

            // Reset the current
            table.setTPD(stmt, 1, (int) (value >>> 32) );
            // The 64-bit value is split across two 32-bit slots, high bits in slot 1 and low bits
            // in slot 0; value 0x100000005 stores 1 and 5, which getTableCounter reassembles.
            table.setTPD(stmt, 0, (int) value);
        }
    }
 
    /**
     * Advances the table counter by delta and reports it through counter.counter. It returns true
     * only when the sum wraps to exactly zero; in that case nothing is stored and counter is
     * untouched. A delta of 0 just reads the counter and leaves the connection's last identity
     * table as it was.
     */
    static boolean getAutoincCounter(UlSqlStmt stmt, AutoincCounter counter, Table table, int delta) {

        boolean error = false;
        long    current;

        current = getTableCounter(table);
        
        // Add delta to current value
        if (delta != 0) {

            // Plain long addition wraps silently; only a result of exactly zero is caught below.
            current += (long)delta;
            // Zero is never handed out. A stored counter of -1 (all bits set) plus 1 wraps to 0
            // and is reported as failure rather than persisted.
            if ( current == 0 ) return true;
            table.setTPD(stmt, 0, (int)current);
            table.setTPD(stmt, 1, (int)(current >>> 32));
            UlDatabase db = stmt.getDatabase();
            int i;
            // Finds the table's position in the database table array by reference identity; that
            // index is what the connection remembers as the last identity table.
            for ( i = 0; i < db._table.length; i++) {
                if ( db._table[i] == table ) {
                    break;
                }
            }
            // If the table is not in the array, the loop ends with i equal to the length and index
            // 0 is recorded instead.
            stmt._connection._temp_last_identity_table = ( i < db._table.length ) ? i : 0;
        }

        // With delta 0 this is simply the stored counter.
        counter.counter = current;

        return error;
    }

    /**
     * Global form of checkAutoincCounter. v is the counter part already split from a stored value
     * and db_id is its database part; the counter is raised only when db_id matches this
     * database's ID.
     */
    static void checkGlobalAutoincCounter(UlSqlStmt stmt, long v, long db_id, Table table) {

        long    current;

        // Get the current database ID (as unsigned) and check it against the passed one
        long current_db_id = stmt.getDatabase()._pmemmgr.getGPD(stmt, 3);
        // getGPD returns an int, so IDs with the top bit set come back negative. Adding 2^32 reads
        // them as unsigned (for example -1 becomes 4294967295), so the comparison with the long
        // db_id matches.
        if ( current_db_id < 0 ) {
            current_db_id = 4294967296L + current_db_id;
        }
        if ( db_id != current_db_id ) {
            return;
        }

        // Get the current table counter
        current = getTableCounter(table);

        // Check whether new value is larger
        if ( Utils.compareLong( v, current ) == 1 ) {

            // Reset the current
            table.setTPD(stmt, 1, (int) (v >>> 32) );
            table.setTPD(stmt, 0, (int) v);
        }
    }

    /**
     * Produces the counter part of a global autoincrement value and fills counter.db_id and
     * counter.col_mult for getGlobalAutoincInteger, returning true on failure. Failure covers the
     * reserved ID 2147483647 and a counter ranked above the table's multiplier.
     */
    static boolean getGlobalAutoincCounter(UlSqlStmt stmt, AutoincCounter counter, Table table, int delta) {

        long   current;

        // Get the current database ID (as unsigned)
        long current_db_id = stmt._connection._database._pmemmgr.getGPD(stmt, 3);
        if ( current_db_id < 0 ) {
            current_db_id = 4294967296L + current_db_id;
        }
        // The per-table multiplier gives each database ID its own block of values starting at
        // db_id*col_mult, and it caps how far the counter may grow inside that block.
        long col_mult = table._gautoinc_multiplier;

        // If current database ID equals the maximum the check fails
        if ( current_db_id == 2147483647L ) {
            return true;
        }

        // Read only after the reserved-ID check, so a rejected ID never touches the counter.
        current = getTableCounter(table);

        // Add delta to current value
        if (delta != 0) {

            current += (long)delta;
            // A zero sum is skipped: nothing is stored and counter.counter keeps whatever value it
            // already held in the caller's object.
            if ( current != 0 ) {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
            counter.counter = current;
        }

        // Fail if the counter exceeds the column multiplier
        if ( Utils.compareLong( counter.counter, col_mult ) == 1 ) {

            // A counter equal to the multiplier still passes; only one ranked above it fails. For
            // example, multiplier 1000 allows counters up to 1000.
            return true;
        }

        // db_id and col_mult are filled only on success, so callers must not read them after a
        // true return.
        counter.db_id = current_db_id;
        counter.col_mult = col_mult;

        return false;
    }

    /**
     * Checks autoincrement column for an integer value passed in.
     * 
     * This method checks whether the value passed in is larger than
     * what is stored as the column counter, and if so, it sets
     * the counter to that value.
     * 
     * @param stmt The statement executing the request.
     * @param data_value The data value to compute.
     * @param table The table that the autoincremented column resides on.
     */
    public static void checkAutoincInteger(UlSqlStmt stmt, UlValue data_value, Table table) {

        // The cast requires data_value to be a UlInteger; any other UlValue throws
        // ClassCastException here.
        long value = ((UlInteger)data_value).getValue();
        long current;

        // Nothing to do if the column is signed and the value is negative
        if ( data_value.getDomain().signed() && value < 0 ) return;

        // Get the current max value
        current = getTableCounter(table);

        // Check whether our value is larger
        if ( Utils.compareLong( value, current ) == 1 ) {

            // Reset the current
            table.setTPD(stmt, 1, (int) (value >>> 32) );
            // Same two-slot split as in checkAutoincCounter, so the check and get paths share one
            // stored representation.
            table.setTPD(stmt, 0, (int) value);
        }
    }

    /**
     * Computes an autoincremented integer.
     * 
     * The counter of the table is increased by 1 and, if the new counter
     * value fits into the column's range, it is put as the value on the column.
     * 
     * @param stmt The statement executing the request.
     * @param data_value The data value to compute.
     * @param table The table that the autoincremented column resides on.
     * 
     * @return True if there was an problem with computing the value (and as the result,
     * the value should be treated as null).
     */
    public static boolean getAutoincInteger(UlSqlStmt stmt, UlValue data_value, Table table) {

        // Starts as failure so that any path not reaching setValue, such as a wrapped counter or
        // an out-of-range result, reports true.
        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (1 != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)1;
            // A wrap to zero marks failure but leaves the stored counter unchanged, so a later
            // call sees the same value and fails again.
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                // The counter is persisted before the range check below, so a value that then
                // fails inRange still consumes a counter step.
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                // Records which table produced the latest identity; a table not found in the array
                // falls back to index 0.
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
        
            counter.counter = getTableCounter(table);
        }
        // inRange is the column value's own check; only when it passes is the generated value
        // written into data_value and the call treated as successful.
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }

        return error;
    }

    /**
     * Same as the one-argument form but advances by delta. With delta 0 the current counter is
     * reused unchanged and the last identity table is not updated.
     */
    public static boolean getAutoincInteger(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (delta != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)delta;
            // delta may be negative: counter 5 with delta -5 sums to zero and fails, while delta
            // -2 gives 3, which is stored.
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {

            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        return error;
    }

    /**
     * Generates the next value for a column bounded by TINY_MAX. The shared increment and inRange
     * check run first, and then any value above 255 is rejected.
     */
    public static boolean getAutoincTiny(UlSqlStmt stmt, UlValue data_value, Table table) {

        AutoincCounter counter = new AutoincCounter();
        boolean error = true;
        boolean generate_exception = false;

        // Get the new value of the counter
        if (1 != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)1;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
        
            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        // After an earlier failure the bound check is skipped, since data_value may not hold a
        // generated value.
        if ( error ) return true;

        // After a successful setValue the value is already in data_value and the counter is
        // persisted; true here only reports that it exceeds 255. For example, counter 255 plus 1
        // gives 256, which fails.
        if ( ((UlInteger)data_value).getValue() > TINY_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant of getAutoincTiny that takes its increment from delta, with the same 255 bound.
     */
    public static boolean getAutoincTiny(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (delta != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)delta;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {

            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        if ( ((UlInteger)data_value).getValue() > TINY_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant bounded by USHORT_MAX: after the shared steps, any value above 65535 is reported as
     * failure.
     */
    public static boolean getAutoincUShort(UlSqlStmt stmt, UlValue data_value, Table table) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (1 != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)1;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
        
            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        // Signed long comparison, so 65535 passes and 65536 fails.
        if ( ((UlInteger)data_value).getValue() > USHORT_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant of getAutoincUShort that takes its increment from delta.
     */
    public static boolean getAutoincUShort(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (delta != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)delta;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {

            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        if ( ((UlInteger)data_value).getValue() > USHORT_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant bounded by SSHORT_MAX, 32767.
     */
    public static boolean getAutoincSShort(UlSqlStmt stmt, UlValue data_value, Table table) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (1 != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)1;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
        
            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        // Example: counter 32766 plus 1 gives 32767, which passes. The next call gives 32768 and
        // fails, even though the counter has already advanced to it.
        if ( ((UlInteger)data_value).getValue() > SSHORT_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant of getAutoincSShort that takes its increment from delta.
     */
    public static boolean getAutoincSShort(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (delta != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)delta;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {

            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        if ( ((UlInteger)data_value).getValue() > SSHORT_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant bounded by ULONG_MAX, 4294967295.
     */
    public static boolean getAutoincULong(UlSqlStmt stmt, UlValue data_value, Table table) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (1 != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)1;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
        
            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        // ULONG_MAX is a positive long, so no unsigned handling is needed: 4294967295 passes and
        // 4294967296 fails.
        if ( ((UlInteger)data_value).getValue() > ULONG_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant of getAutoincULong that takes its increment from delta.
     */
    public static boolean getAutoincULong(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (delta != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)delta;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {

            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        if ( ((UlInteger)data_value).getValue() > ULONG_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant bounded by SLONG_MAX, 2147483647.
     */
    public static boolean getAutoincSLong(UlSqlStmt stmt, UlValue data_value, Table table) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (1 != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)1;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
        
            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        // Counter 2147483647 passes; one more step gives 2147483648, which fails.
        if ( ((UlInteger)data_value).getValue() > SLONG_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant of getAutoincSLong that takes its increment from delta.
     */
    public static boolean getAutoincSLong(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (delta != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)delta;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
        
            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        if ( ((UlInteger)data_value).getValue() > SLONG_MAX ) {

            return true;
        }
        return false;
    }

    /**
     * Variant with no extra maximum: after the shared increment, only inRange decides.
     */
    public static boolean getAutoincUBig(UlSqlStmt stmt, UlValue data_value, Table table) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (1 != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)1;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {
        
            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        // error is returned directly because there is no further bound to apply.
        return error;
    }

    /**
     * Variant of getAutoincUBig that takes its increment from delta.
     */
    public static boolean getAutoincUBig(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (delta != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)delta;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {

            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        return error;
    }

    /**
     * Unlike the other one-argument forms, this one delegates to the delta overload with delta 1
     * instead of repeating the steps.
     */
    public static boolean getAutoincSBig(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getAutoincSBig(stmt, data_value, table, 1); 
    }

    public static boolean getAutoincSBig(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        boolean error = true;
        boolean generate_exception = false;
        AutoincCounter counter = new AutoincCounter();

        // Get the new value of the counter
        if (delta != 0) {

            long current;

            // Get the current counter value
            current = getTableCounter(table);

            // Add delta to current value
            current += (long)delta;
            if ( current == 0 ) {
                generate_exception = true;
            } else {
                table.setTPD(stmt, 0, (int)current);
                table.setTPD(stmt, 1, (int)(current >>> 32));
                UlDatabase db = stmt.getDatabase();
                int j;
                for ( j = 0; j < db._table.length; j++) {
                    if ( db._table[j] == table ) {
                        break;
                    }
                }
                stmt._connection._temp_last_identity_table = ( j < db._table.length ) ? j : 0;
                counter.counter = current;
            }
        } else {

            counter.counter = getTableCounter(table);
        }
        if ( !generate_exception && ((UlInteger)data_value).inRange(counter.counter) ) {

            ((UlInteger)data_value).setValue(counter.counter);
            error = false;
        }
        if ( error ) return true;

        // Rejects a value that compareLong ranks above SBIG_MAX, 0x7FFFFFFFFFFFFFFF.
        if ( Utils.compareLong(((UlInteger)data_value).getValue(), SBIG_MAX) == 1 ) {

            return true;
        }
        return false;
    }

    /**
     * Global form of checkAutoincInteger. It splits the explicit value into a database ID and a
     * counter part using the table's multiplier, and raises the counter only when the ID part
     * belongs to this database.
     */
    public static void checkGlobalAutoincInteger(UlSqlStmt stmt, UlValue data_value, Table table) {

        // Get the column multiplier
        long col_mult = table._gautoinc_multiplier;
        long value = ((UlInteger)data_value).getValue();
        long current;

        // Nothing to do if the column is signed and the value is negative
        if ( data_value.getDomain().signed() && value < 0 ) return;

        // Compute database ID and database column value
        long db_id = ( col_mult == 0 ) ? 0 : Utils.divideLong(value, col_mult);
        // Example: multiplier 1000 and value 5042 give db_id 5 and counter part 42. A multiplier
        // of 0 gives db_id 0 and keeps the whole value as the counter part.
        long real_col_value = value - db_id * col_mult;

        // Get the current database ID (as unsigned)
        long current_db_id = stmt.getDatabase()._pmemmgr.getGPD(stmt, 3);
        if ( current_db_id < 0 ) {
            current_db_id = 4294967296L + current_db_id;
        }

        // Nothing to do if the db_id of the value being set doesn't match
        // the current db_id of the database
        if ( db_id != current_db_id ) {
            // A value carrying another database's ID, such as 7042 while this database is at ID 5,
            // leaves this table's counter alone.
            return;
        }

        // Get the current counter value
        current = getTableCounter(table);

        // Check whether our value is larger
        if ( Utils.compareLong( real_col_value, current ) == 1 ) {

            // Reset the current
            table.setTPD(stmt, 1, (int) (real_col_value >>> 32) );
            // With this database at ID 5 and counter 30, value 5042 raises the counter to 42, so
            // the next generated value is 5043.
            table.setTPD(stmt, 0, (int) real_col_value);
        }
    }

    /**
     * Uses a delta of 1.
     */
    public static boolean getGlobalAutoincInteger(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getGlobalAutoincInteger( stmt, data_value, table, 1 );
    }

    /**
     * Builds db_id*col_mult + counter from the results of getGlobalAutoincCounter and writes it
     * into data_value. It returns true, with data_value unset, if the counter step fails, if the
     * product or sum overflows, or if a signed column would get a negative value. For example,
     * db_id 2^33 and col_mult 2^31 multiply to 2^64, which wraps to 0; dividing back gives 0, not
     * col_mult.
     */
    public static boolean getGlobalAutoincInteger(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        AutoincCounter counter = new AutoincCounter();
        boolean error = true;
        // ival is the same object as data_value, so setValue below updates the caller's value.
        UlInteger ival = (UlInteger) data_value;

        // This return must come first because db_id and col_mult are not filled on failure.
        if ( getGlobalAutoincCounter( stmt, counter, table, delta) ) { 

            return true;
        }

        // Compute the new value
        long new_val = counter.db_id * counter.col_mult;

        // Did the multiplication overflow?
        if ( counter.db_id != 0 &&
             Utils.divideLong(new_val, counter.db_id) != counter.col_mult ) {

            // Overflow
            return true;
        }

        // Does the new value overflow?
        if ( Utils.compareLong( new_val + counter.counter, new_val ) == -1 ) {

            return true;
        }

        // Check the domain ranges
        if ( ival.getDomain().signed() && ((new_val+counter.counter) < 0) ) {

            // With db_id 5, multiplier 1000 and counter 43, the value set is 5043. A sum that
            // reads negative, such as one past 0x7FFFFFFFFFFFFFFF, fails for signed columns.
            return true;
        }

        // Set the value
        ival.setValue( new_val + counter.counter );

        error = false;

        return error;
    }

    /**
     * Because || short-circuits, the bound check runs only if generation succeeded. It reads the
     * value getGlobalAutoincInteger just stored, so a too-large value is still written before true
     * is returned.
     */
    public static boolean getGlobalAutoincTiny(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getGlobalAutoincInteger( stmt, data_value, table, 1 ) ||
               ((UlInteger)data_value).getValue() > TINY_MAX;
    }

    /**
     * Same as above with the increment taken from delta and the same 255 bound.
     */
    public static boolean getGlobalAutoincTiny(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        return getGlobalAutoincInteger( stmt, data_value, table, delta ) ||
               ((UlInteger)data_value).getValue() > TINY_MAX;
    }

    /**
     * Global variant bounded by 65535.
     */
    public static boolean getGlobalAutoincUShort(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getGlobalAutoincInteger( stmt, data_value, table, 1 ) ||
               ((UlInteger)data_value).getValue() > USHORT_MAX;
    }

    public static boolean getGlobalAutoincUShort(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        return getGlobalAutoincInteger( stmt, data_value, table, delta ) ||
               ((UlInteger)data_value).getValue() > USHORT_MAX;
    }

    /**
     * Global variant bounded by 32767.
     */
    public static boolean getGlobalAutoincSShort(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getGlobalAutoincInteger( stmt, data_value, table, 1 ) ||
               ((UlInteger)data_value).getValue() > SSHORT_MAX;
    }   

    public static boolean getGlobalAutoincSShort(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        return getGlobalAutoincInteger( stmt, data_value, table, delta ) ||
               ((UlInteger)data_value).getValue() > SSHORT_MAX;
    }

    /**
     * Global variant bounded by 4294967295.
     */
    public static boolean getGlobalAutoincULong(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getGlobalAutoincInteger( stmt, data_value, table, 1 ) ||
               ((UlInteger)data_value).getValue() > ULONG_MAX;
    }

    public static boolean getGlobalAutoincULong(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        return getGlobalAutoincInteger( stmt, data_value, table, delta ) ||
               ((UlInteger)data_value).getValue() > ULONG_MAX;
    }

    /**
     * Global variant bounded by 2147483647.
     */
    public static boolean getGlobalAutoincSLong(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getGlobalAutoincInteger( stmt, data_value, table, 1 ) ||
               ((UlInteger)data_value).getValue() > SLONG_MAX;
    }

    public static boolean getGlobalAutoincSLong(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        return getGlobalAutoincInteger( stmt, data_value, table, delta ) ||
               ((UlInteger)data_value).getValue() > SLONG_MAX;
    }

    /**
     * No bound beyond the checks in getGlobalAutoincInteger.
     */
    public static boolean getGlobalAutoincUBig(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getGlobalAutoincInteger( stmt, data_value, table, 1 );
    }

    public static boolean getGlobalAutoincUBig(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        return getGlobalAutoincInteger( stmt, data_value, table, delta );
    }

    /**
     * Global variant that also rejects a value compareLong ranks above SBIG_MAX.
     */
    public static boolean getGlobalAutoincSBig(UlSqlStmt stmt, UlValue data_value, Table table) {

        return getGlobalAutoincInteger( stmt, data_value, table, 1 ) ||
               Utils.compareLong(((UlInteger)data_value).getValue(), SBIG_MAX) == 1;
    }

    public static boolean getGlobalAutoincSBig(UlSqlStmt stmt, UlValue data_value, Table table, int delta) {

        return getGlobalAutoincInteger( stmt, data_value, table, delta ) ||
               Utils.compareLong(((UlInteger)data_value).getValue(), SBIG_MAX) == 1;
    }

    /**
     * Changes the database ID in global slot 3 and zeroes the counters of every table with a
     * nonzero global multiplier, so generation for the new ID starts again at the bottom of its
     * block. It runs under the shared statement lock after validating the connection.
     */
    public static void setDatabaseId(UlSqlStmt stmt, int db_id) throws SQLException {

        synchronized ( UlSqlStmt.getSynchLock() ) {

            stmt._connection.validate();

            UlDatabase     db = stmt.getDatabase();
            PermMemMgr  pmemmgr = db._pmemmgr;

            // Check whether that database ID is the same as the current db ID
            if ( db_id == pmemmgr.getGPD(stmt, 3) ) {
                return;
            }

            // Set the new database ID
            if ( !pmemmgr.setGPD(stmt, 3, db_id) ) {
                // A failed write returns without throwing, and no counters are reset.
                return;
            }

            // Now reset the counters of all global autoincrement tables to 0

            for ( int i = 0; i < db._table.length; i++ ) {

                // A nonzero multiplier is what marks a table as global autoincrement;
                // getGlobalAutoincUsage uses the same test.
                if ( db._table[i]._gautoinc_multiplier != 0 ) {

                    // Each failed slot write ends the method at once, so tables after that one
                    // keep their old counters.
                    if ( !db._table[i].setTPD(stmt, 1, 0) ) {
                        return;
                    }
                    if ( !db._table[i].setTPD(stmt, 0, 0) ) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the stored ID as a raw int; callers in this class add 2^32 to negative results to
     * read them as unsigned.
     */
    public static int getDatabaseId(UlSqlStmt stmt) throws SQLException {

        synchronized ( UlSqlStmt.getSynchLock() ) {

            stmt._connection.validate();
            return stmt.getDatabase()._pmemmgr.getGPD(stmt, 3);
        }
    }

    /**
     * Reports the fullest global autoincrement table as a percentage of its multiplier, or 0 when
     * there is none. For example, counters 250/1000 and 900/1000 give 90.
     */
    public static short getGlobalAutoincUsage(UlSqlStmt stmt) throws SQLException {

        synchronized ( UlSqlStmt.getSynchLock() ) {

            short max = 0;
            short cur;

            stmt._connection.validate();

            UlDatabase db = stmt.getDatabase();
    
            // The loop stops once a table reaches 100, the highest value getPercentage can return.
            for ( int i = 0; i < db._table.length && max != 100; i++ ) {

                if ( db._table[i]._gautoinc_multiplier != 0 ) {
                    
                    // Get the current counter value
                    long current = getTableCounter(db._table[i]);

                    // Compute percentage
                    cur = getPercentage( current, db._table[i]._gautoinc_multiplier );

                    // Compare
                    if ( cur > max ) max = cur;
                }
            }

            return max;
        }
    }

    /**
     * Result holder filled by getAutoincCounter and getGlobalAutoincCounter; only the global path
     * sets db_id and col_mult.
     */
    static class AutoincCounter {

        public long counter;
        public long db_id;
        public long col_mult;
    }

    /**
     * Accepts gpdType 0 outright; for any other type it returns true only for action 1.
     */
    static GpdIterCallback _gpdDatabaseIdCallback = new GpdIterCallback() {

        final boolean func(UlSqlStmt stmt, int gpdType, int action, Object param) {

            if ( gpdType == 0 ) return true;

            switch (action) {

                case 1: return true;
                default: return false;
            }
        }
    };

    /**
     * Same rules as _gpdDatabaseIdCallback.
     */
    static GpdIterCallback _gpdLastIdentityTableCallback = new GpdIterCallback() {

        final boolean func(UlSqlStmt stmt, int gpdType, int action, Object param) {

            if ( gpdType == 0 ) return true;

            switch (action) {

                case 1: return true;
                default: return false;
            }
        }
    };

    // Returns the current value of autoincrement counter for table
    private static long getTableCounter(Table table) {
        // The counter is stored as two 32-bit halves; the low half is unsigned
        long high = ((long)table.getTPD(1)) << 32;
        int low = table.getTPD(0);
        // Example: slot 1 holding 1 and slot 0 holding -1 give 2^32 + 4294967295 = 8589934591.
        // Without adding 2^32, the negative low half would subtract from the high part.
        long current = high + ((low < 0) ? (4294967296L + low) : (long)low);
        return current;
    }

    /**
     * Returns current as a percentage of max, capped at 100 when current reaches or passes max;
     * for example, 250 of 1000 gives 25.
     */
    private static short getPercentage( long current, long max ) {

        // Check whether current is greater than or equal to max
        if ( Utils.compareLong( current, max) == 1 ||
             Utils.compareLong( current, max) == 0 ) return 100;

        // Scale down to avoid overflow when multiplying by 100
        if ( Utils.compareLong( current, 184467440737095516L ) == 1) {
            // Both values are shifted by 7 bits, dividing them by 128, so their ratio and the
            // percentage stay about the same while current*100 no longer overflows.
            current = Utils.unsignedRightShift(current, 7);
            max = Utils.unsignedRightShift(max, 7);
        }

        // current is no greater than max here, so the quotient is at most 100 and fits in a short.
        current *= 100;

        // Then just divide
        return (short)Utils.divideLong(current, max);
    }
}
