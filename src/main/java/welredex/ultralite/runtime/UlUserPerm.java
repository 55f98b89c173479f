/*
 * Static helpers for one slot of the user table, using UlUser's slot layout. set writes a uid, a
 * zero terminator and a freshly computed password digest. compareUid requires an exact uid match
 * including the terminator, and comparePwd checks a password against the stored digest.
 */
package welredex.ultralite.runtime;

import welredex.util.UlPwdCrypt;

class UlUserPerm
{
    public static void set( int idx, StoredRow sr, byte[] uid, byte[] pwd ) {

        int fp = UlUser.slotOffset( idx );

        // write puid
        for ( int i = 0; i < UlUser.UL_USR_MAX_PIDEN_SIZE; i++) {
            // Bytes after the terminator are left as they were.
            if ( i < uid.length ) {
                sr._bytes[fp] = uid[i];
            } else if ( i == uid.length ) {
                sr._bytes[fp] = 0;
            }
            fp++;
        }

        // write pwd
        byte[] digest = new byte[ UlUser.PWD_DIGEST_LEN ];    // digest array

        // Store the password digest.
        UlPwdCrypt.newPassword( digest,
                                uid,
                                pwd,
                                false );

        for ( int i = 0; i < UlUser.PWD_DIGEST_LEN; i++ ) {
            sr._bytes[fp] = digest[i];
            fp++;
        }
    }

    public static boolean compareUid( int idx, StoredRow sr, byte[] uid) {
        boolean eq = true;
        int fp = UlUser.slotOffset( idx );
        int i;

        for ( i = 0; i < uid.length; i++) {
            if ( uid[i] != sr._bytes[fp] ) {
                eq = false;
                break;
            }
            fp++;
        }

        if (eq) {
            // A zero must follow the matched bytes, so "dba" does not match a stored "dbax".
            if ( sr._bytes[fp] != 0 )
                eq = false;
        }

        return eq;
    }

    public static boolean comparePwd( int idx, StoredRow sr, byte[] uid, byte[] pwd) {
        int fp = UlUser.slotOffset( idx );

        // The digest starts right after the 16-byte uid field.
        fp += UlUser.UL_USR_MAX_PIDEN_SIZE;

        byte[] digest = new byte[ UlUser.PWD_DIGEST_LEN ];

        for ( int indx=0; indx < UlUser.PWD_DIGEST_LEN; indx++) {
            digest[indx] = sr._bytes[fp];
            fp++;
        }

        return UlPwdCrypt.checkPassword(digest, uid, pwd , false);
    }
}
