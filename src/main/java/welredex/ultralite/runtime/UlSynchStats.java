package welredex.ultralite.runtime;

/**
 * Row and byte counters used by UlSynchStatus for one direction
 * of a synchronization.
 */
class UlSynchStats {
    /** number of bytes */
    int	bytes;
    /** number of rows inserted */
    int	inserts;
    /** number of rows updated */
    int	updates;
    /** number of rows deleted */
    int	deletes;
}
