package welredex.util;

/**
 * Obscures a password block sent to the synchronization server: each byte is
 * XORed with a fixed 8-byte key, so the transform is its own inverse.
 */
public class MlEncrypt
{
    private static final byte[] KEY = { 0x45, 0x09, 0x38, 0x0F, 0x0E, 0x4F, 0x09, (byte) 0x83 };

    public MlEncrypt() {
    }

    /** Transforms buf[0..len) in place. */
    public void encrypt(byte[] buf, int len) {
	for (int i = 0; i < len; i++) {
	    // i & 7 cycles through the 8 key bytes, so byte 9 uses KEY[1].
	    buf[i] ^= KEY[i & 7];
	}
    }
}
