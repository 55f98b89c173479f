package welredex.ultralite.runtime;

/**
 * Storage addressed by record number, with page access given out under a lock.
 */
public interface RecordDB {

    void initialize(String fname, boolean temp_file, UlDatabase db) throws Exception;
    void close() throws Exception;

    void createRecord(int recno) throws Exception;
    void deleteRecord(int recno) throws Exception;
    int numRecords() throws Exception;

    // If true, all of a given record is guaranteed to be on a
    // single page, so pos/length never span pages.
    boolean singlePageLock();

    // Lock/Unlock the page holding position POS of a record with the given access.

    StoredPage lockPage(int handle, int pos, int access) throws Exception;
    void unlockPage(int handle, int pos, int access) throws Exception;

    int maxRecordSize();

    void flush() throws Exception;

    /**
     * Copies len bytes from a position in one record to a position in another.
     */
    void copy(int from_recno, 
	      int from_pos,
	      int to_recno,
	      int to_pos,
	      int len) throws Exception;
}
