/*
 * Holds schema-level data for a database (name, file, collation, option strings, publication
 * names, trusted roots) and default hooks: a fixed last-download value and no-op blob tracking,
 * which UlDatabase overrides.
 */
package welredex.ultralite.runtime;

public class UlDatabaseSchema extends Base {

    protected static boolean _default_obfuscates = false;
    protected String _name;
    protected String _filename;
    protected Collation     _collation;
    public    String[]      _options;
    protected boolean       _obfuscates;
    public    int           _max_stored_row_size;
    protected String[]  _publicationNames;
    protected byte[][] _trustedRoots;
    protected int _num_no_synch_tables;
    protected boolean _upload_unknown;

    Collation getCollation() {
        return(_collation);
    }

    String ULGetDateFormat() {
        return getOption(0);
    }

    String getOption(int option_id) {
        return(_options[option_id]);
    }

    /**
     * Non-numeric text yields 0; null does too, since Long.parseLong throws NumberFormatException
     * for it. Example: "42" gives 42 and "abc" gives 0.
     */
    long getOptionInteger(int option_id) {
        long val;
        try {
            val = Long.parseLong(getOption(option_id));
        } catch(NumberFormatException e) {
            val = 0;
        }
        return(val);
    }

    /**
     * Counts the names before the first entry equal to the empty string. The array must contain
     * such an entry, or the loop indexes past the end.
     */
    public int getPublicationCount() {
        int i = 0;
        while (!(_publicationNames[i]).equals("")) {
            i++;
        }
        return(i);
    }

    public String getPublicationName(int index){
        return(_publicationNames[index]);
    }

    public byte[][] getTrustedRoots(){
        return(_trustedRoots);
    }

    boolean obfuscates() {
        return _obfuscates;
    }

    /**
     * The same constant that initLastDownloadTime writes into fresh date entries.
     */
    long getLastDownload(UlErrorCtl ctl, int master_id) {
        return(4291612411145748480L);
    }

    void hvBlobInserted(UlSyncStmt stmt, int blob_handle) {}

    void hvBlobCompleteStatement(UlSyncStmt stmt) {}

    boolean hvBlobRemove(int handle) {
        return false;
    }
}
