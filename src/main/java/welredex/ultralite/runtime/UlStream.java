package welredex.ultralite.runtime;

/**
 * The stream driver contract, plus the sync protocol constants both ends must agree on. Changing
 * any value changes what goes on the wire.
 */
public interface UlStream
{
// Synchronization stream protocol constants
    public static final short MIN_SYNCH_PACKED_ROW = 32;

    public static final int SS_OPCODE_DONE           = 0;
    public static final int SS_OPCODE_INSERT         = 1;
    public static final int SS_OPCODE_DELETE         = 2;
    public static final int SS_OPCODE_UPDATE         = 3;
    public static final int SS_OPCODE_NEWMAXROW      = 4;
    public static final int SS_OPCODE_ERROR          = 5;
    public static final int SS_OPCODE_LOST_INSERT    = 6;
    public static final int SS_OPCODE_WARNING        = 7;
    public static final int SS_OPCODE_LAST_DOWNLOAD_TS        = 8;
    public static final int SS_OPCODE_ERROR_LOG       = 9;
    public static final int SS_OPCODE_TRUNCATE       = 10;

// Highest & lowest allowed values:
    public static final int SS_OPCODE_MAX            = SS_OPCODE_TRUNCATE + 1;
    public static final int SS_OPCODE_MIN            = SS_OPCODE_DONE;

    public static final short SS_SYNC_STATUS_OK                             = 0;

// Sync error codes

    public static final short SS_ERRCODE_GENERAL_FAILURE                    = (short)0;
    public static final short SS_ERRCODE_INVALID_USERID_OR_PASSWORD         = (short)2;
    public static final short SS_ERRCODE_VALID_USERID_PASSWORD_EXPIRED      = (short)3;
    public static final short SS_ERRCODE_USERID_ALREADY_IN_USE              = (short)4;
    public static final short SS_ERRCODE_SQLCODE                            = (short)6;

// Highest & lowest allowed values
    public static final short SS_ERRCODE_MAX           = SS_ERRCODE_SQLCODE + 1;
    public static final short SS_ERRCODE_MIN                = SS_ERRCODE_GENERAL_FAILURE;

// Sync warning codes

    public static final short SS_WARNING_VALID_PASSWORD_EXPIRES_SOON       = (short)0;
    public static final short SS_WARNING_UPLOADED_ROWS_IGNORED             = (short)1;

// Highest & lowest allowed values:
    public static final short SS_WARNING_MAX           = SS_WARNING_UPLOADED_ROWS_IGNORED + 1;
    /**
     * SS_WARNING_MAX is exclusive, so the valid warnings are 0 and 1.
     */
    public static final short SS_WARNING_MIN           = SS_WARNING_VALID_PASSWORD_EXPIRES_SOON;

// Other return codes for sync API functions:
    public static final short SS_SYNC_STATUS_SESSION_STARTED       = 1;
    public static final short SS_SYNC_STATUS_UPLOAD_COMMIT         = 2;

    /**
     * Negative, so checks written as status >= SS_SYNC_STATUS_OK treat it as failure.
     */
    public static final short SS_SYNC_STATUS_UNKNOWN = -1;

// Synchronization stream versions
    public static final short SS_STREAM_FIRST_VERSION           = 0;
    public static final short SS_STREAM_CURRENT_VERSION     = 0x0201;

// Synchronization protocol flags
    public static final short SS_STREAM_SHUTDOWN            = (short)-1;
    public static final short SS_SERVER_UPCMD_NORMAL           = 0;
    /**
     * Zero, so little-endian is shown by the absence of a flag bit rather than by a bit of its
     * own.
     */
    public static final short SS_STREAM_LITTLE_ENDIAN          = 0;
    /**
     * Single-bit flags OR-ed into one short. 0x8000 is the sign bit, so a flag word that includes
     * it is negative as a short.
     */
    public static final short SS_STREAM_PACK_ORDER_OPT     = (short)0x0002;
    public static final short SS_STREAM_SWAP_DOUBLE_DWORDS  = (short)0x0004;
    public static final short SS_STREAM_ROWLEN_LARGE_LENGTH = (short)0x0008;
    public static final short SS_STREAM_BLOB_CHUNK_SIZE     = (short)0x0010;
    public static final short SS_STREAM_TXN_LOG_START_COOKIES   = (short)0x0020;
    public static final short SS_STREAM_UNICODE_BASED           = (short)0x0040;  // client wants to run with Unicode protocol byte stream
    public static final short SS_STREAM_TXN_LOG_END_COOKIES     = (short)0x0080;
    public static final short SS_STREAM_NEW_PASSWORD        = (short)0x0100;
        // denotes whether a new password is being sent
    public static final short SS_STREAM_UPLOAD_ONLY               = (short)0x0200;
        // this flag is used by the client to track upload only apps
    public static final short SS_STREAM_HAS_PASSWORD        = (short)0x0400;
        // the client sends the password as part of the handshake
    public static final short SS_STREAM_OBFUSCATE         = (short)0x0800;
        // the password is obfuscated in the handshake stream
    public static final short SS_STREAM_BLOB_OBFUSCATE    = (short)0x2000;
    public static final short SS_STREAM_MULTIPLE_PUBS       = (short)0x4000;
        // the client synchronizes multiple publications in the same session
    public static final short SS_STREAM_NO_DOWNLOAD_ACK     = (short)0x8000;
    /**
     * Flags for a second flag word. Their bit values repeat bits used above, so the two words must
     * never be OR-ed together.
     */
    public static final short SS_STREAM2_MAX_ROW_IN_UPLOAD  = (short)0x0001;
    public static final short SS_STREAM2_32_PUBS_MAX        = (short)0x0002;
    public static final short SS_STREAM2_PING               = (short)0x0008;
    public static final short SS_STREAM2_SEND_ERROR_MSG     = (short)0x0020;
    // Server update flags:
    public static final short SS_SERVER_UPCMD_STATUS_LAST      = 1;
    public static final short SS_SERVER_UPLOAD_FAILED          = 0;
    public static final short SS_SERVER_UPLOAD_WORKED         = SS_SERVER_UPCMD_STATUS_LAST;

    /**
     * (byte)0xffffffff keeps only the low byte 0xff, which is -1 as a byte.
     */
    public static final byte SS_STREAM_RW_ERROR            = (byte)0xffffffff;

// Device status within sync op stream
    public static final short SS_DEVICE_DOWNLOAD_FAILED        = 0;
    public static final short SS_DEVICE_DOWNLOAD_WORKED        = 1;

    public UlStreamData create( String config, Object param );
    public boolean destroy( UlStreamData stream );
    public boolean isMultiOpenFunc( );
}
