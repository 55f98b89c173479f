package welredex.ultralite.runtime;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Rijndael (AES) block cipher, encryption direction, over the JDK's AES.
 */
final class Rijndael
{
    private Rijndael() {
    }

    /** Expands a 16-byte key for blocks of blockSize bytes; returns an opaque key. */
    static Object makeKey(byte[] key, int blockSize) throws InvalidKeyException {
	if (key == null || key.length != 16 || blockSize != 16) {
	    throw new InvalidKeyException("Rijndael: key and block must be 16 bytes");
	}
	try {
	    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
	    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
	    return cipher;
	} catch (InvalidKeyException e) {
	    throw e;
	} catch (GeneralSecurityException e) {
	    throw new InvalidKeyException(e);
	}
    }

    /** Encrypts the 16-byte block at in[off] into a new array. */
    static byte[] blockEncrypt(byte[] in, int off, Object key) {
	Cipher cipher = (Cipher) key;
	synchronized (cipher) {
	    try {
		return cipher.doFinal(in, off, 16);
	    } catch (GeneralSecurityException e) {
		throw new IllegalStateException(e);
	    }
	}
    }
}
