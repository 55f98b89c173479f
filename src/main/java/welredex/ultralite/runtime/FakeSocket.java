/*
 * Stands in for a network socket without opening any connection: the constructor only prints the
 * endpoint, timeout and no-delay settings are ignored, and each stream getter returns a new
 * in-process stream. Both streams use one framing, a two-byte big-endian length followed by that
 * many payload bytes. The input side replays a fixed table of frames and then reports end of
 * stream, while the output side decodes written frames and prints their payload as hex dump lines.
 */
package welredex.ultralite.runtime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class FakeSocket extends Socket {
    /**
     * No superclass constructor is named, so Socket's unconnected default constructor runs and
     * nothing is contacted.
     */
    FakeSocket(InetAddress endpoint, int port) {
	System.out.println("Fake Socket: " + endpoint.getHostName() 
                           + " " + endpoint.getHostAddress()
			   + " port=" + port);
    }

    public void setSoTimeout(int timeout) throws SocketException {
	return;
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
	return;
    }

    public java.io.InputStream getInputStream() throws IOException {
	return new InputStream();
    }

    public java.io.OutputStream getOutputStream() throws IOException {
	return new OutputStream();
    }
    
    private static class InputStream extends java.io.InputStream {
	static final byte[][] _bvect = {
	    {1, 0, 1, 'a', 0},
	    {1, 0, 2, 'b', 0},
	    {1, 0, 3, 'c', 0},
	    {0}
	};
	int _index_bvect = 0;
	int _index_vect = 0;
	int _state = STATE_LEN_0;
	
	static final int STATE_LEN_0 = 0;
	static final int STATE_LEN_1 = 1;
	static final int STATE_BYTE = 2;
	static final int STATE_EOF = 3;

	/**
	 * For each table entry in turn, this returns the length high byte, then the length low byte,
	 * then the entry's bytes. A 300-byte frame would start 0x01, 0x2C. Once every entry is sent,
	 * this and every later call return -1.
	 */
	public int read() throws IOException {
	    int c = -1;
	    GotoReadLoop:
	    for (;;) {
		switch (_state) {
		case STATE_LEN_0:
		{
		    c = _bvect[_index_bvect].length >> 8 & 0xff;
		    _state = STATE_LEN_1;
		    break GotoReadLoop;
		}
		case STATE_LEN_1:
		{
		    int len = _bvect[_index_bvect].length;
		    c = len & 0xff;
		    System.out.println("FakeSocket write size = " + len);
		    _state = STATE_BYTE;
		    break GotoReadLoop;
		}
		case STATE_BYTE:
		{
		    // A finished frame only changes state and loops again, so this same call returns the
		    // next frame's first length byte.
		    if (_index_vect >= _bvect[_index_bvect].length) {
			++_index_bvect;
			if (_index_bvect >= _bvect.length) {
			    System.out.println("FakeSocket end-of-file");
			    _state = STATE_EOF;
			    break;
			} else {
			    _state = STATE_LEN_0;
			    _index_vect = 0;
			    break;
			}
		    } else {
			c = _bvect[_index_bvect][_index_vect++] & 0xff;
			System.out.println("FakeSocket write: "
					   + HexSupport.hex(c, 2));
			break GotoReadLoop;
		    }
		}
		case STATE_EOF:
		    break GotoReadLoop;
		}
	    }
	    return c;
	}

	public int read(byte b[], int off, int len) throws IOException {
	    int i = 0;
	    while (i < len) {
		int c = this.read();
		if (c == -1) break;
		b[off++] = (byte)c;
		++i;
	    }
	    return i;
	}
    }

    /**
     * _len counts the payload bytes still expected in the current frame, and _buf collects up to
     * 16 of them for one dump line.
     */
    private static class OutputStream extends java.io.OutputStream {
	int _len;
	byte[] _buf;
	int _index_buf;
	int _state = STATE_LEN_0;
	int _line_offset;
	
	static final int STATE_LEN_0 = 0;
	static final int STATE_LEN_1 = 1;
	static final int STATE_BYTE = 2;

	OutputStream() {
	    _index_buf = 0;
	    _buf = new byte[16];
	    _len = 0;
	    _line_offset = 0;
	}
	
	public void flush() throws IOException {
	    return;
	}

	public void write(int c) throws IOException {
	    switch (_state) {
	    case STATE_LEN_0:
	    {
		_len = c << 8;
		_state = STATE_LEN_1;
		return;
	    }
	    case STATE_LEN_1:
	    {
		_len = _len + c;
		System.out.println("FakeSocket Read size = " + _len);
		_state = _len > 0 ? STATE_BYTE : STATE_LEN_0;
		return;
	    }
	    case STATE_BYTE:
	    {
		// Flushing a full buffer before storing keeps lines at 16 bytes. A 20-byte frame prints
		// [0000] with 16 bytes and then [0010] with 4.
		if (_index_buf >= _buf.length) {
		    writeLine();
		}
		_buf[_index_buf++] = (byte)c;
		--_len;
		if (_len <= 0) {
		    writeLine();
		    _state = STATE_LEN_0;
		}
		return;
	    }
	    default:
		return;
	    }
	}

	public void write(byte b[], int off, int len) throws IOException {
	    while (len > 0) {
		this.write(b[off++]);
		--len;
	    }
	}

	/**
	 * _line_offset grows by 16 per printed line, even a short one, and is never reset, so offsets
	 * keep counting across frames.
	 */
	private void writeLine(){
	    if (_index_buf > 0) {
		String line = "["+HexSupport.hex(_line_offset, 4)+"]";
		for (int ix = 0; ix < _index_buf; ix++) {
		    line += " " + HexSupport.hex(_buf[ix],2);
		}
		System.out.println(line);
		_index_buf = 0;
		_line_offset += 16;
	    }
	}
    }

}
