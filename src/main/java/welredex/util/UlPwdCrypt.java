package welredex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Password digests for the database's users: a 4-byte random salt followed by
 * SHA-256 of the salt, the user id, a zero byte and the password.
 */
public final class UlPwdCrypt
{
    private static final int SALT_LEN = 4;
    private static final SecureRandom _random = new SecureRandom();

    private UlPwdCrypt() {
    }

    /** Fills digest with a new salted digest of uid and pwd. */
    public static void newPassword(byte[] digest, byte[] uid, byte[] pwd, boolean flag) {
	byte[] salt = new byte[SALT_LEN];
	_random.nextBytes(salt);
	byte[] hash = hash(salt, uid, pwd);
	System.arraycopy(salt, 0, digest, 0, SALT_LEN);
	System.arraycopy(hash, 0, digest, SALT_LEN, hash.length);
    }

    /** Tells whether pwd is the password whose digest is stored in digest. */
    public static boolean checkPassword(byte[] digest, byte[] uid, byte[] pwd, boolean flag) {
	byte[] hash = hash(Arrays.copyOf(digest, SALT_LEN), uid, pwd);
	return MessageDigest.isEqual(hash, Arrays.copyOfRange(digest, SALT_LEN, SALT_LEN + hash.length));
    }

    private static byte[] hash(byte[] salt, byte[] uid, byte[] pwd) {
	try {
	    MessageDigest md = MessageDigest.getInstance("SHA-256");
	    md.update(salt);
	    md.update(uid);
	    md.update((byte) 0);
	    md.update(pwd);
	    return md.digest();
	} catch (NoSuchAlgorithmException e) {
	    throw new IllegalStateException(e);
	}
    }
}
