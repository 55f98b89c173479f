package welredex.ultralite.runtime;

/**
 * Fixed block of COUNT ints, stored as 4 * COUNT = 32 bytes. Only slots below ASSIGNED_COUNT can
 * have callbacks, so slots 6 and 7 are persisted but never iterated.
 */
public class GpdList implements Persistent {

    // Last download timestamp
    public static final int LAST_DOWNLOAD_TS = 0;
    // Unique ID of the data of table permissions
    public static final int USERPERM_TABLE = 1;
    // The version of the publication the client is currently subscribed to
    public static final int CURRENT_PUBLICATION = 2;
    // Identifier for the database.
    public static final int DATABASE_ID = 3;
    // Sequence number of the upload.
    public static final int UPLOAD_SEQUENCE_NUM = 4;
    // The boolean controls whether the following synchronization should
    // reflect an upload.
    public static final int UPLOAD_UNKNOWN = 5;
    // Number of entries that may have an iteration callback
    public static final int ASSIGNED_COUNT = 6;

    // Number of int entries that are persisted
    public static final int COUNT = 8;

    // The following are key values used in gpd change actions
    public static final int GPD_CHANGE_KEY = 1;
    public int[] _data;
    private GpdIterCallback _callbacks[];


    public void registerIterCallback(int id, GpdIterCallback cbk) {
	// Ids from ASSIGNED_COUNT up are ignored silently. A negative id throws.
	if (id < ASSIGNED_COUNT) {
	    _callbacks[id] = cbk;
	}
    }

    public void unregisterIterCallback(int id) {
	if (id < ASSIGNED_COUNT) {
	    _callbacks[id] = null;
	}
    }


    public void iterate(UlSqlStmt stmt, int flag, Object data) {
	// Callbacks run in slot order and receive that slot's current value.
	for (int ix = 0; ix < ASSIGNED_COUNT; ix++){
	    if (_callbacks[ix] != null) {
		_callbacks[ix].func(stmt, _data[ix], flag, data);
	    }
	}
    }

    public GpdList(int length) /* persistentLength() */ {
	// length is in bytes, so persistentLength() gives 8 ints.
	_data = new int[ length / 4];
	_callbacks = new GpdIterCallback[ASSIGNED_COUNT];
	for (int ix = 0; ix < ASSIGNED_COUNT; ix++){
	    _callbacks[ix] = null;
	}
    }


    /* implements Persistant */
    /* SIZE */
    public int persistentLength() { return 4 * COUNT; }

    /* INIT */
    public void persistentInitialize(int length) /* persistentLength() */ {
	// Re-initializing also drops any registered callbacks.
	_data = new int[ length / 4];
	_callbacks = new GpdIterCallback[ASSIGNED_COUNT];
	for (int ix = 0; ix < ASSIGNED_COUNT; ix++){
	    _callbacks[ix] = null;
	}
    }

    /* READ */
    public void persistentRead(StoredPage sp, int offset,
			       int from_index, int to_index) {
	// Always moves 4 * COUNT bytes, so _data must hold at least COUNT ints.
	sp.read(offset, from_index, to_index, _data, 0, 4*COUNT);
    }

    /* WRITE */
    public void persistentWrite(StoredPage sp, int offset,
				int from_index, int to_index) {
	sp.write(offset, from_index, to_index, _data, 0, 4*COUNT);
    }

}
