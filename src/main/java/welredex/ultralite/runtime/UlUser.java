/*
 * Keeps a small table of user IDs and password digests in one persistent stored row registered as
 * GPD 1, and checks logins against it. init creates the row with a header of two shorts (slot
 * capacity, occupied count), then adds the default user; check finds a user and verifies its
 * digest; grantConnectTo adds a user or replaces its password, and revokeConnectFrom removes one.
 * Both run only while the class is enabled, and both commit when no error code is pending. fini
 * frees the row. Each user and password goes through parseIdentifier (lower-casing, UTF-8, at most
 * 15 bytes) before any slot is located through slotOffset.
 */
package welredex.ultralite.runtime;

import welredex.util.UlPwdCrypt;

public class UlUser
{
    
    // enable disable state
    private static boolean _enable = false;

    /**
     * Width of the uid field in a slot; parseIdentifier allows one byte less, so the zero
     * terminator written after a uid always fits.
     */
    public static final int UL_USR_MAX_PIDEN_SIZE = 16;
    /**
     * Slot capacity that init writes into the header; new users are refused once the occupied
     * count reaches it.
     */
    public static final int UL_USR_MAX = 4;

    // GPD layout: two shorts (maximum and occupied slot counts), followed by
    // UL_USR_MAX slots, each holding a null-terminated uid and a password digest.
    static final int SLOT_COUNT_SIZE = 2 * 2;
    /**
     * Width of the digest field, filled by UlPwdCrypt.newPassword and read back for checkPassword.
     */
    static final int PWD_DIGEST_LEN = 36;
    /**
     * 16 + 36 = 52 bytes per slot, so the whole row is 4 + 4 * 52 = 212 bytes.
     */
    static final int REC_LEN = UL_USR_MAX_PIDEN_SIZE + PWD_DIGEST_LEN;

    // byte offset of a slot within the GPD row
    static int slotOffset( int slot )
    {
        // Example: slot 2 starts at 4 + 2 * 52 = 108, its uid uses bytes 108..123 and its digest
        // bytes 124..159.
        return SLOT_COUNT_SIZE + slot * REC_LEN;
    }

    public static void enable()
    {
        // Taking the shared statement lock makes the flag change wait for any grant or revoke in
        // progress, since those read the flag under the same lock.
        synchronized( UlSqlStmt.getSynchLock() ) {
            _enable = true;
        }
    }

    public static void disable()
    {
        synchronized( UlSqlStmt.getSynchLock() ) {
            _enable = false;
        }
    }

    public static boolean isEnable()
    {
        return _enable;
    }
    
    public static void init( UlSqlStmt stmt)
    {
        char[] uid = null;
        char[] pwd = null;

        boolean success = false;

    /* PUIDen pointers */
        byte[] puid = null;
        byte[]  ppwd = null;

        // The built-in credentials "DBA" / "SQL" become the first user stored by init.
        String sysdbaName = "DBA";
        uid = sysdbaName.toCharArray();

        String sysPassword = "SQL";
        pwd = sysPassword.toCharArray();

        // parseIdentifier appends to these shared buffers, so they are replaced first; otherwise a
        // previous call's text would be prefixed to this identifier.
        puid_buf = new StringBuffer();
        ppwd_buf = new StringBuffer();

        // The database's byte order governs both header shorts, and must match on every read and
        // write.
        boolean bigEndian = stmt._connection._database._big_endian;
        
        // create GPD first

        int rec_len = UL_USR_MAX_PIDEN_SIZE + PWD_DIGEST_LEN; 
        // Allocates the header plus UL_USR_MAX slots (212 bytes); a zero handle leaves success
        // false, so no table is registered and no user is stored.
        int gpd_hdl = stmt.persistentMemMgr().storedRowNew(stmt, SLOT_COUNT_SIZE + 1 * rec_len*UL_USR_MAX );

        if (gpd_hdl != 0 && stmt._object != null) {
            // The newly allocated row is handed back through stmt._object.
            StoredRow gpd_series_r = (StoredRow)stmt._object;
            // Capacity at offset 0 and an occupied count of zero at offset 2, so the table starts
            // empty.
            gpd_series_r.writeShort( 0
                                   , (short)UL_USR_MAX
                                   , bigEndian );
            
            gpd_series_r.writeShort( 2
                                   , (short)0
                                   , bigEndian);
     
            // The header is unlocked before registration; an error left on stmt aborts, and if
            // registering as GPD 1 fails the row is freed rather than left allocated.
            stmt.persistentMemMgr().storedRowWriteUnlock( stmt, gpd_series_r, gpd_hdl );
            if (stmt._asa_error < 0) {
                success = false;
            } else if (!stmt.persistentMemMgr().setGPD(stmt, 1, gpd_hdl)) {
                stmt.persistentMemMgr().storedRowFree(stmt, gpd_hdl);
                success = false;
            } else {
                success = true;
            }
        }

        if (success) {
            // Set PUIDen
            char[] l_uid = uid;
            char[] l_pwd = pwd;

            if ( (l_uid == null || l_uid.length == 0)) {
                stmt.setError( -760 );
                success = false;
            } else {
                // On failure parseIdentifier has already set the error code.
                success = parseIdentifier(stmt, l_uid, puid_buf);
            }

            if ( success && l_pwd != null ) {
                success = parseIdentifier( stmt, l_pwd, ppwd_buf);
            }

            if ( success ) {
                // Each char holds one encoded byte; casting it back to byte restores the original
                // value, including bytes above 0x7F.
                puid = conv2ArrayOfBytes(puid_buf);
                ppwd = conv2ArrayOfBytes(ppwd_buf);

                // The row is fetched again through GPD 1 and write-locked for the slot update.
                gpd_hdl = stmt.persistentMemMgr().getGPD(stmt, 1);
                StoredRow gpd_series_r = null;

                if (gpd_hdl != 0 )
                    gpd_series_r = stmt.persistentMemMgr().storedRowWriteLock(stmt, gpd_hdl);

                if ( gpd_series_r!= null) {
                    bigEndian = stmt._connection._database._big_endian;

                    // Obtain maximum number of slots allowed.
                    short maxUsers = gpd_series_r.readShort( 
                                                  0
                                                , bigEndian);

                    // Obtain number of slots occupied.
                    short occupied = gpd_series_r.readShort(
                                                  2
                                                , bigEndian);

                    // Find the next available slot.
                    // if table is full, then set the slot_num to -1.
                    short slot_num = -1;
                    // On a freshly created table the count is 0 < 4, so the user goes into slot 0
                    // and the count becomes 1.
                    if (occupied < maxUsers) {
                        slot_num = occupied;

                        gpd_series_r.writeShort( 2
                                       , (short)(occupied + 1)
                                       , bigEndian );
                    }

                    int fp = slotOffset(slot_num);

                    // Write PUIDen to slot

                    //////////////////////////// uid
                    for ( int i = 0; i < UL_USR_MAX_PIDEN_SIZE; i++) {
                        // Copies the uid bytes, writes one zero right after them and leaves the
                        // rest of the 16-byte field untouched; "dba" in slot 0 fills bytes 4..6
                        // and puts the zero at 7.
                        if ( i < puid.length ) {
                            gpd_series_r._bytes[fp] = puid[i];
                        } else if ( i == puid.length )
                            gpd_series_r._bytes[fp] = 0;
                        fp++;
                    }

                    //////////////////////////// pwd digest
                    byte[] digest = new byte[ PWD_DIGEST_LEN ];    // digest array

                    // Store the password digest.
                    UlPwdCrypt.newPassword( digest,
                                            puid,
                                            ppwd,
                                            false);

                    // The digest goes immediately after the uid field, at slot start + 16.
                    for ( int i = 0; i < PWD_DIGEST_LEN; i++ ) {
                        gpd_series_r._bytes[fp] = digest[i];
                        fp++;
                    }

                    int gpd_hdl2 = stmt.persistentMemMgr().getGPD(stmt, 1);

                    // Releases the write lock taken above, using the handle re-read from GPD 1.
                    stmt.persistentMemMgr().storedRowWriteUnlock(stmt, gpd_series_r, gpd_hdl2);
                } // if gpd_series_r
            }
        }
    }

    public static void fini(UlSqlStmt stmt)
    {
        // Releases the row that init allocated and registered as GPD 1.
        int gpd_hdl = stmt.persistentMemMgr().getGPD(stmt, 1); 
        stmt.persistentMemMgr().storedRowFree(stmt, gpd_hdl);
    }

    // According to the permission of uid/pwd, return a bool value.
    // if pwd is invalid, set the SQLCode to -103 "Permission denied: your user ID and password are not valid in this database".
    public static boolean check( UlSqlStmt stmt, char[] uid, char[] pwd)
    {
        boolean success;

        boolean verified = false;

        // Convert input arguments to names.

        byte[] puid = null;
        byte[] ppwd = null;

        puid_buf = new StringBuffer();
        ppwd_buf = new StringBuffer();

        // An empty or null uid fails with -760; a null pwd leaves the password buffer empty, so
        // the digest is checked against a zero-length password.
        if ( uid == null || uid.length == 0 ) {
            stmt.setError( -760 );
            success = false;
        } else {
            success = parseIdentifier(stmt, uid, puid_buf);
        }

        if ( success && pwd != null ) {
            success = parseIdentifier(stmt, pwd, ppwd_buf);
        }

        // The error code is already set, either -760 or by parseIdentifier.
        if (!success) {
            return false;
        }

        // convert StringBuffer puid_buf, ppwd_buf to byte array puid and ppwd.
        puid = conv2ArrayOfBytes(puid_buf);
        ppwd = conv2ArrayOfBytes(ppwd_buf);

        int gpd_hdl = stmt.persistentMemMgr().getGPD(stmt, 1);
 
        // With no table registered, the method returns false without setting an error.
        if (gpd_hdl == 0) {
            return false;
        }
 
        StoredRow gpd_series_r = stmt.persistentMemMgr().storedRowWriteLock(stmt, gpd_hdl);
        
        if ( gpd_series_r == null ) {
            return false;
        }

        // Obtain number of slots occupied.
        short slot_cnt = gpd_series_r.readShort( 2
                                               , stmt._connection._database._big_endian );
        // Declared outside the loop so that, after all uid bytes match, indx equals puid.length
        // and the terminator test reads the byte just past the name.
        int indx = 0;

        int slot;
        // Only occupied slots are searched; bytes beyond the count are ignored.
        for (slot = 0; slot < slot_cnt; slot++) {

            boolean inWildCard = false;
            for (indx = 0; indx < puid.length; indx++) {
                int fp = slotOffset(slot);

                if (puid[indx] != gpd_series_r._bytes[fp + indx]) {
                    inWildCard = true;
                    break;
                }
            }

            // ... and test if it is NULL terminated.
            if (!inWildCard && gpd_series_r._bytes[slotOffset(slot) + indx] != 0) {
                // Rejects prefix matches: a stored "dbax" against "dba" matches three bytes, but
                // the fourth is 'x', not zero.
                inWildCard = true;
            }

            if (!inWildCard) { // found out !
                break;
            }
        }

        // slot is below slot_cnt only when the search broke on a match.
        if (slot < slot_cnt) {

            int fp = slotOffset(slot); // rec_start_offset
           
            // Skips the uid field to reach the stored digest.
            fp += UL_USR_MAX_PIDEN_SIZE;

            byte[] digest = new byte[ PWD_DIGEST_LEN ];

            for (indx = 0; indx < PWD_DIGEST_LEN; indx++) {
                digest[indx] = gpd_series_r._bytes[fp];
                fp++;
            }

            // Check password digest.
            verified = UlPwdCrypt.checkPassword(digest, puid, ppwd, 
                                         false);
            // The same -103 is set for a wrong password and for an unknown name, so callers can't
            // tell the two apart.
            if (!verified) {
                stmt.setError( -103 );
            }

        } else {
            // Name not found.
            stmt.setError( -103 );
        }

        // Release GPD
        int gpd_hdl2 = stmt.persistentMemMgr().getGPD(stmt, 1);

        // The lock is released on both the found and not-found paths before returning.
        stmt.persistentMemMgr().storedRowWriteUnlock(stmt, gpd_series_r, gpd_hdl2);

        return verified;
    }

    // add one more user, with password for authentication purpose.
    // An existing user gets its password replaced.
    public static void grantConnectTo( UlSqlStmt stmt, char[] uid, char[] pwd)
    {
        // The whole grant holds the statement lock, so it is serialised with revoke, enable and
        // disable, and the static buffers are not reused under it.
        synchronized ( UlSqlStmt.getSynchLock() ) {

            // Convert input arguments to names.

            byte[] puid = null;
            byte[] ppwd = null;

            puid_buf = new StringBuffer();
            ppwd_buf = new StringBuffer();

            // grant support
            if (stmt._connection==null) {
                // Without a connection the method stops with -108 and nothing is committed.
                stmt.setError(-108);
                return;
            }

            // While disabled, grants fail with -669.
            if (!_enable) {
                stmt.setError(-669);
                return;
            }

            boolean success;

            if ( uid == null || uid.length == 0 ) {
                stmt.setError( -760 );
                success = false;
            } else {
                success = parseIdentifier( stmt, uid, puid_buf);
            }

            // A null pwd stores the digest of an empty password.
            if ( success && pwd != null ) {
                success = parseIdentifier( stmt, pwd, ppwd_buf);
            }

            short indx;
            short slot_cnt;
            boolean found  = false;

            boolean bigEndian;

            if ( success ) {

                puid = conv2ArrayOfBytes(puid_buf);
                ppwd = conv2ArrayOfBytes(ppwd_buf);

                // Connection info, GPD slot access guard.

                int gpd_hdl = stmt.persistentMemMgr().getGPD(stmt,1);

                StoredRow gpd_series_r = null;
                if(gpd_hdl != 0) {
                    gpd_series_r = stmt.persistentMemMgr().storedRowWriteLock( stmt, gpd_hdl);
                }

                if ( gpd_series_r != null) {

                    bigEndian = stmt._connection._database._big_endian;

                    // Obtain maximum number of slots allowed.
                    short maxUsers = gpd_series_r.readShort( 
                                              0
                                            , bigEndian);

                    // Obtain number of slots occupied.
                    short occupied = gpd_series_r.readShort(
                                              2
                                            , bigEndian);

                    // Search the table for a slot that contains the correct user name.
                    slot_cnt = occupied;
                    short slot;
                    // Same exact-match search as check: all uid bytes equal, followed by a zero.
                    for (slot = 0; slot < slot_cnt; slot++)
                    {
                        boolean inWildCard = false;
                        {
                            for (indx = 0; indx < puid.length; ++indx) {
                                int fp = slotOffset(slot); // rec_start_offset

                                if (puid[indx] != gpd_series_r._bytes[fp + indx]) {
                                    inWildCard = true;
                                    break;
                                }
                            }
                        }

                        // ... and test if it is NULL terminated.
                        if (!inWildCard && gpd_series_r._bytes[slotOffset(slot) + indx] != 0) {
                            inWildCard = true;
                        }

                        if (!inWildCard) { // found out !
                            found = true;
                            break;
                        }

                    } // for all slots
                    
                    // If the name was not found, find an empty slot.
                    if (!found) {
                        // A new name is appended at index occupied and the count grows by one; an
                        // existing name keeps its slot and only has its record rewritten.
                        if (occupied < maxUsers) {
                            slot = occupied;
                            gpd_series_r.writeShort( 2
                                                   , (short)(occupied + 1)
                                                   , bigEndian);
                        } else {
                            // With every slot taken, slot is -1, so nothing is written and -685 is
                            // set below.
                            slot = -1;
                        }
                    }

                    // Set user name and password.
                    if (slot != -1) {
                        // The uid is rewritten even for an existing user, with the same bytes,
                        // followed by a new digest.
                        int fp = slotOffset(slot);

                        //////////////////////////// uid
                        for (int i = 0; i < UL_USR_MAX_PIDEN_SIZE; i++) {
                            if (i < puid.length) {
                                gpd_series_r._bytes[fp] = puid[i];

                            } else if (i == puid.length)
                                gpd_series_r._bytes[fp] = 0;

                            fp++;
                        }

                        //////////////////////////// pwd digest
                        {
                            byte[] digest = new byte[ PWD_DIGEST_LEN ];    // digest array

                            // Store the password digest.
                            UlPwdCrypt.newPassword( digest,
                                                    puid,
                                                    ppwd,
                                                    false );

                            for ( int i = 0; i < PWD_DIGEST_LEN; i++ ) {
                                gpd_series_r._bytes[fp] = digest[i];
                                fp++;
                            }
                        }

                    } else {
                        // the modification permissions slots table is full
                        stmt.setError( -685 );
                    }

                    /* close guard */
                    int gpd_hdl2 = stmt.persistentMemMgr().getGPD(stmt,1);
                    // Releases the write lock whether or not a slot was written.
                    stmt.persistentMemMgr().storedRowWriteUnlock( stmt, gpd_series_r, gpd_hdl2 );
                }
            }

            // Commits only when no earlier step set an error, e.g. not after -250 or -685.
            if ( stmt._asa_error >= 0 ) {
                stmt.commit();
            }
        }
    }

    public static void revokeConnectFrom( UlSqlStmt stmt, char[] uid)
    {
        // Revocation holds the same lock as grantConnectTo, enable and disable.
        synchronized (UlSqlStmt.getSynchLock()) {

            // Convert input arguments to names.

            byte[] puid = null;

            puid_buf = new StringBuffer();

            if (stmt._connection == null) {
                stmt.setError( -108 );
                return;
            }

            if (!_enable) {
                stmt.setError( -669 );
                return;    
            }
    
            boolean success;

            if ( uid == null || uid.length == 0 ) {
                stmt.setError( -760 );
                success = false;
            } else {
                success = parseIdentifier( stmt, uid, puid_buf);
            }

            short occupied  ;

            short indx;
            short slot;
            short slot_cnt;

            if ( success ) {

                puid = conv2ArrayOfBytes(puid_buf);

                // Connection info, GPD slot access guard.

                int gpd_hdl = stmt.persistentMemMgr().getGPD(stmt, 1);

                
                StoredRow gpd_series_r = null;

                if(gpd_hdl != 0) {
                    gpd_series_r = stmt.persistentMemMgr().storedRowWriteLock( stmt, gpd_hdl );
                }

                if( 0 !=gpd_hdl && gpd_series_r != null) {

                    boolean bigEndian = stmt._connection._database._big_endian;

                    // Obtain number of slots occupied.
                    occupied = gpd_series_r.readShort( 
                                       2
                                     , bigEndian);

                    // Search the table for a slot that contains the correct user name.

                    slot_cnt = occupied;

                    // Same exact-match search as check and grantConnectTo.
                    for (slot = 0; slot < slot_cnt; slot++)
                    {
                        boolean inWildCard = false;

                        {
                            for (indx = 0; indx < puid.length; ++indx) {
                                int fp = slotOffset(slot); // rec_start_offset

                                if (puid[indx] != gpd_series_r._bytes[fp + indx]) {
                                    inWildCard = true;
                                    break;
                                }
                            }
                        }

                        // ... and test if it is NULL terminated.
                        if (!inWildCard && gpd_series_r._bytes[slotOffset(slot) + indx] != 0) {
                            inWildCard = true;
                        }

                        if (!inWildCard) { // found out !
                            break;
                        }

                    } // for all slots
                    
                    // If the name was found, purge it.
                    if (slot == slot_cnt) {
                        // An unknown name sets -140 and leaves the table unchanged.
                        stmt.setError( -140 );
                    }
                    else
                    {    
                        // Decrement the next available slot count.
                        int record_size = UL_USR_MAX_PIDEN_SIZE + PWD_DIGEST_LEN;

                        // The count drops first; then the last occupied slot is copied over the
                        // removed one, keeping slots contiguous but changing their order. Example:
                        // with 3 users, removing slot 0 sets the count to 2 and copies slot 2
                        // (offset 108) onto slot 0 (offset 4).
                        gpd_series_r.writeShort( 2
                                          , (short)( occupied - 1 )
                                          , bigEndian );

                        occupied--;

                        short src_pos = occupied; /* move the last slot into the deleted one */
                        int dst_fp = slotOffset(slot);
                        int src_fp = slotOffset(src_pos);
                        // Copies all 52 bytes of the record; when the removed slot is itself the
                        // last one it is copied onto itself, and the old bytes just stay beyond
                        // the count.
                        for (indx = 0; indx < record_size; indx++)
                        {
                            gpd_series_r._bytes[dst_fp++] = gpd_series_r._bytes[src_fp++];
                        }

                    } 
                    /* close guard */
                    int gpd_hdl2 = stmt.persistentMemMgr().getGPD(stmt,1);
                    stmt.persistentMemMgr().storedRowWriteUnlock(stmt, gpd_series_r, gpd_hdl2);
                }
            }

            // Commits only if no error was set, so a -140 for an unknown name is not committed.
            if ( stmt._asa_error >= 0 ) {
                stmt.commit();
        	}
        }
    }

    // helper function
    private static boolean parseIdentifier( UlSqlStmt stmt, char[] data, StringBuffer identBuf )
    {
        // A 16-byte scratch buffer gives 15 usable bytes; buf_local holds the up to 3 bytes of one
        // encoded char.
        byte[] scratchBuf   = new byte[16];
        byte[] buf_local = new byte[3];


        // leave room for the null terminator
        int buf_len = scratchBuf.length - 1;
        int counter = 0;

        // Build contiguous array of bytes
        Collation collation = stmt._connection._database._collation;
        // Under a case-insensitive collation every char is lower-cased first, so "DBA" and "dba"
        // encode the same; passwords are treated the same way.
        boolean caseSensitive = collation.case_sensitive();
            
        char ch;
        for ( int i = 0; i < data.length; i++ ) {

            ch = data[i];
            // For case-insensitive we have to make a lower-case version of
            // the string before converting to UTF-8
            if ( !caseSensitive )
            {
                // Reuses the shared static UlChar temporaries for the single-char lower-casing.
                newchar.setCapacity(1);
                newchar.setCharAt(0, ' ');
                oldchar.setCapacity(1);
                oldchar.setCharAt(0, ch);
                collation.lower(newchar, oldchar );
                ch = newchar.charAt(0);
            }

            int len = 0;
            // UTF-8 encoding: one byte for 0x01..0x7F, two up to 0x7FF, three otherwise; char 0
            // takes the two-byte branch (0xC0 0x80), so an encoded identifier never contains a
            // zero byte that would look like the terminator. Example: 0xE9 becomes 0xC3 0xA9.
            if (ch >= 0x01 && ch <= 0x7F) {
                if ( buf_local != null ) {
                    buf_local[len] = (byte)ch;
                }
                len += 1;
            }
            else if (ch <= 0x7FF) {
                if ( buf_local != null ) {
                    buf_local[len]  = (byte) (0xC0 | ((ch >>  6) & 0x1F));
                    buf_local[len+1] = (byte) (0x80 | (ch & 0x3F));
                }

                len += 2;
            }
            else
            {
                if ( buf_local != null ) {
                    buf_local[len]  = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                    buf_local[len+1] = (byte) (0x80 | ((ch >>  6) & 0x3F));
                    buf_local[len+2] = (byte) (0x80 | (ch & 0x3F));
                }

                len += 3;
            }

            // Checked before copying: 15 ASCII chars fit, but a 16th fails with -250; seven
            // two-byte chars use 14 bytes, and an eighth would need 16 > 15.
            if ( counter + len > buf_len ) {
                stmt.setError( -250 );
                return false;
            }

            System.arraycopy( buf_local, 0,  scratchBuf, counter, len);

            counter += len;
        }
        
        // Each byte is stored as a char; negative bytes become 0xFF80..0xFFFF, which
        // conv2ArrayOfBytes truncates back to the same byte.
        for ( int i = 0; i < counter; i++ ) {
            identBuf.append( (char)scratchBuf[i] );
        }

        return true;
    }

    // Parsed uid and pwd identifiers
    
    private static StringBuffer puid_buf = new StringBuffer();
    private static StringBuffer ppwd_buf = new StringBuffer();

    // conv PUIDen strings to byte array, one byte per char
    private static byte[] conv2ArrayOfBytes( StringBuffer sb ) {
        byte[] ans = null;

        if (sb != null) {
            ans = new byte[sb.length()];

            for(int i=0; i < sb.length(); i++) {
                ans[i] = (byte)sb.charAt(i);
            }
        }
        return ans;
    }

    /**
     * Shared scratch chars for the collation lower-casing in parseIdentifier.
     */
    private static UlChar oldchar = new UlChar();     // tmp variables used by parseIdentifier().
    private static UlChar newchar = new UlChar();

}
