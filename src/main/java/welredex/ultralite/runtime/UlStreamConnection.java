package welredex.ultralite.runtime;

import welredex.util.MlEncrypt;

/**
 * Represents an open connection to a stream.
 * The synchronization protocol uses this class to get a connection to the remote
 * synchronization server, if it needs to.
 * Subclass this appropriately depending on the network interface available for the
 * system being used.
 */
public abstract class UlStreamConnection {
	public abstract boolean close();

	// If successful, returns the number of bytes read.
	public abstract int read(byte pr_buffer[], int pi_offset, int pi_size);

	public abstract int readByte();

	/**
	 * Routed through write so that single bytes are counted in the sent total too.
	 */
	public boolean writeByte(byte pb_data) {
		byte buff[] = new byte[1];
		buff[0] = pb_data;
		return this.write(buff, buff.length);
	}

	UlSynchStatus _status;

	public abstract boolean writeBytes(byte p_buffer[], int pi_size);
	
	/**
	 * Adds to _status only when writeBytes succeeds, so setSynchStatus must be called before the
	 * first successful write.
	 */
	public boolean write(byte p_buffer[], int pi_size) {
		boolean stat = writeBytes(p_buffer, pi_size);
		if (stat)
			_status.sent.bytes += pi_size;
		return stat;
	}

	public abstract boolean end();

	/**
	 * Sends only the low 32 bits, high byte first, so 0x0102030405 goes out as 02 03 04 05. A
	 * failure part way leaves the earlier bytes sent.
	 */
	public boolean writeLong(long v) {
		if (!writeByte((byte)(v >> 24)))
			return false;
		if (!writeByte((byte)(v >> 16)))
			return false;
		if (!writeByte((byte)(v >> 8)))
			return false;
		if (!writeByte((byte)(v)))
			return false;
		return true;
	}

	/**
	 * Sends a big-endian short byte count, then the encoded chars, so "é" (0xE9) goes out as 00 02
	 * C3 A9.
	 */
	public boolean writeName(String name) {
	    boolean success = false;
        int buflen = 0;
	    int i = 0, c;
		c = name.length();

		// Work out the length of the buffer we need.
		for(i = 0; i < c; ++i) {
			char chr = name.charAt(i);
			int len = 3;
			// Char 0 falls through to the two-byte form C0 80, and each surrogate half gets its
			// own three-byte sequence.
			if (chr >= 0x0001 && chr <= 0x007f) {
			    len = 1;
			} else if (chr <= 0x07ff) {
			    len = 2;
			} else {
			    len = 3;
			}
			buflen += len;
		}

		int pos = 0;
		byte[] buffer = new byte[buflen];
		for(i = 0; i < c; ++i) {
			char chr = name.charAt(i);
			int len;
			if (chr >= 0x0001 && chr <= 0x007f) {
				if (buffer != null)
			        buffer[pos] = (byte)chr;
			    len = 1;
			} else if (chr <= 0x07ff) {
			    if (buffer != null) {
			    	buffer[pos]     = (byte)(0xc0 | 0x1f & (chr >> 6));
			        buffer[pos + 1] = (byte)(0x80 | (chr & 0x3f));
			    }
			    len = 2;
			} else {
			    if (buffer != null) {
			        buffer[pos] = (byte)(0xe0 | 0x0f & (chr >> 12));
			        buffer[pos + 1] = (byte)(0x80 | 0x3f & (chr >> 6));
			        buffer[pos + 2] = (byte)(0x80 | (chr & 0x3f));
			    }
			    len = 3;
			}
			pos += len;
        }

		if (!writeShort((short)pos))
			return false;
		// Write the data
		if (write(buffer, pos)) {
			success = true;
		}
		return success;
	}

	public boolean writePassword(String password) {
	    boolean success = false;
	    int len = 1;
	    int c = 0;

        // A null password is sent like an empty one: length byte 0, padded to 8 bytes.
        if (password != null) {
    		int i = 0;
    		c = password.length();

    		// Calculate the length of the data buffer required.
    		for(i = 0; i < c; ++i) {
    			char chr = password.charAt(i);
    			int addlen = 3;
    			if (chr >= 0x0001 && chr <= 0x007f)
    				addlen = 1;
    			else if (chr <= 0x07ff)
    				addlen = 2;
    			len += addlen;
            }
        }

        // len includes the leading length byte, so at most 245 encoded bytes are allowed. That
        // keeps buflen at most 248, which fits in one unsigned byte.
        if (len >= 247) {
            /* can't encrypt password; too long */
            return false;
        }

        /* encryption encrypts in 8-byte blocks, so round up to nearest block. */
        int buflen = (len + 7) & ~7;
		int pos = 0;
		// For "abc", len is 4 and buflen is 8, so before encryption the buffer holds 03 61 62 63
		// followed by four zero bytes.
		byte[] buff = new byte[buflen];
		// The first byte holds the length of the encoded password.
	    buff[pos++] = (byte)(len - 1);
		for(int i = 0; i < c; ++i) {
			char chr = password.charAt(i);
		    int addlen = 3;
		    if(chr >= 0x0001 && chr <= 0x007f) {
				if(buff != null)
				    buff[pos] = (byte)chr;
				addlen = 1;
		    }
			else if(chr <= 0x07ff) {
		        if(buff != null) {
					buff[pos]     = (byte)(0xc0 | 0x1f & (chr >> 6));
					buff[pos + 1] = (byte)(0x80 | (chr & 0x3f));
		        }
		        addlen = 2;
		    }
			else {
		        if(buff != null) {
					buff[pos]     = (byte)(0xe0 | 0x0f & (chr >> 12));
					buff[pos + 1] = (byte)(0x80 | 0x3f & (chr >> 6));
					buff[pos + 2] = (byte)(0x80 | (chr & 0x3f));
		        }
		        addlen = 3;
		    }
			pos += addlen;
		}

		for(int j = pos; j < buflen; j++)
		{
		    buff[j] = 0;
		}

		// Actually do the "encryption".
		new MlEncrypt().encrypt(buff, buflen);

		// Write the data
		if (!writeByte((byte)buflen))
			return false;

		if (write(buff, buflen))
			success = true;
		return success;
	}

	public boolean writeShort(short v)    {
		if (!writeByte((byte)(v >> 8)))
			return false;
		if (!writeByte((byte)(v)))
			return false;
		return true;
	}

	public void setSynchStatus(UlSynchStatus pr_status) {
		_status = pr_status;
	}
}
