/*
 * Holds a file's bytes in a growable array, with a cursor (_offset) and a logical end (_length),
 * so callers can read, write and seek as on a random-access file kept in memory. The string
 * constructor fills the array from a URL or, when the string does not parse as a URL, from a local
 * file. If the source cannot be opened, it returns with no buffer. Reads stop at _length, writes
 * grow the array through changeSizeTo and move _length forward, and close drops the array so reads
 * return -1 and length reports 0.
 */
package welredex.ultralite.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class MemoryFile implements SeekableBuffer {

  // *****************************************************************
  //                      data members
  // *****************************************************************

  protected byte[] _buffer = null;

  /**
   * Current read/write position; seek can place it past _length, where reads return -1 and writes
   * grow the array.
   */
  protected int _offset;

  /**
   * Count of valid bytes, usually below _buffer.length because changeSizeTo rounds capacity up to
   * multiples of 4096.
   */
  protected int _length;

  protected String _filename = null;

  // *****************************************************************
  //                      constructor
  // *****************************************************************

  public MemoryFile() {
    _buffer = new byte[0];
  }

  // ----------------------------------------------------------------------

  /**
   Loads the whole content of a URL, or of a file when the location is not
   a URL, into memory.

   @param location [in]: The URL or file name to read.
   */
  public MemoryFile( String location ) {
    Object buf = null;
    // -1 stands for an unknown length and selects the growing-buffer branch below.
    int size = -1;

    try {
      URL url = new URL( location );

      // Get uncached data from the URL connection.
      URLConnection c = url.openConnection();

      c.setUseCaches( false ); // do not use cached results
      c.setDoInput( true ); // need to get content
      c.setDoOutput( false ); // just need content, not make it
      c.setRequestProperty( "Connection", "close" );

      c.connect();

      buf = c.getInputStream();

      // -1 if the content length is not known
      size = c.getContentLength();
    } catch( MalformedURLException e ) // not a URL
    {
      try {
        File f = new File( location );
        if( !f.exists() ) {
          return; // error
        }
        buf = new FileInputStream( f );
        size = (int) f.length();
      } catch( IOException e2 ) {
        return; // error
      }
    } catch( IOException e ) // server/network failure
    {
      return; // error
    }
    int nRead = 0;
    byte[] tbuffer = null;

    try {
      // Known length: read may return fewer bytes than asked, so it loops until size bytes arrive;
      // the array is adopted only if all of them did, otherwise _buffer stays null.
      if( size >= 0 ) {
        int nRet = -1;
        tbuffer = new byte[size];
        while( nRead < size ) {
          nRet = ((InputStream) buf).read( tbuffer, nRead, (size - nRead) );
          if( nRet == -1 ) {
            break;
          }
          nRead += nRet;
        }
        // Any bytes beyond the announced size are then read and discarded until end of stream.
        if( nRead == size ) {
          _buffer = tbuffer;
        }
        // emptying out the stream
        while( nRet != -1 ) {
          nRet = ((InputStream) buf).read();
        }
      } else {
        // Unknown length: capacity starts at 4096 and doubles each time it fills, e.g. after 4096
        // bytes it becomes 8192 with the first 4096 copied over.
        tbuffer = new byte[4096];
        int nRet = -1;

        while( true ) {
          nRet = ((InputStream) buf).read( tbuffer, nRead, (tbuffer.length - nRead) );
          if( nRet == -1 ) {
            break;
          }

          nRead += nRet;
          if( nRead >= tbuffer.length ) {
            byte[] temp = tbuffer;
            tbuffer = new byte[temp.length * 2];
            System.arraycopy( temp, 0, tbuffer, 0, temp.length );
          }
        }

        if( nRead == tbuffer.length ) {
          _buffer = tbuffer;
        } else {
          // Copies the nRead bytes into an array of exact size, so length reports bytes read
          // rather than capacity.
          _buffer = new byte[nRead];
          System.arraycopy( tbuffer, 0, _buffer, 0, nRead );
        }
      }
    } catch( IOException e ) {
    }

    try {
      ((InputStream) buf).close();
    } catch( IOException e ) {
    }
    // Stays 0 when loading failed and _buffer is null.
    _length = (_buffer != null) ? _buffer.length : 0;
  }

  // *****************************************************************
  //                  implements SeekableBuffer
  // *****************************************************************

  public void flush() throws IOException {
  }

  public void close() throws IOException {
    flush();
    _buffer = null;
    _offset = 0;
  }

  public long length() throws IOException {
    return (_buffer != null) ? _length : 0;
  }

  public int read() throws IOException {
    int value = -1;
    if( _buffer != null && _offset < _length ) {
      // Masking gives 0..255, so a byte of value -1 is not mistaken for the end marker.
      value = _buffer[_offset++] & 0xFF;
    }
    return value;
  }

  public int read( byte[] buf ) throws IOException {
    int value = -1;
    if( _buffer != null && _offset < _length ) {
      // Copies what remains or what fits: with _length 10, _offset 7 and an 8-byte buf, 3 bytes
      // are copied and returned.
      value = Math.min( _length - _offset, buf.length );
      System.arraycopy( _buffer, _offset, buf, 0, value );
      _offset += value;
    }
    return value;
  }

  public void seek( long newpos ) throws IOException {
    // Negative positions count back from the end: with _length 100, seek(-10) lands at 90; a
    // result still below zero is clamped to 0.
    if( newpos < 0 && _buffer != null ) {
      newpos = _length + newpos;
    }
    if( newpos < 0 ) {
      newpos = 0;
    }
    _offset = (int) newpos;
  }

  /**
   Resizes the buffer, keeping its content, to the next multiple of the
   increment above the desired size.

   @param new_size [in]: The desired final size.
   */
  protected void changeSizeTo( int new_size ) {
    int cache_increment = 4096;

    if( new_size < 0 ) {
      return;
    }

    // A null buffer gets a first block so the copy below has a source.
    if( _buffer == null ) {
      _buffer = new byte[cache_increment];
    }

    // Remainder used for rounding: 5000 % 4096 = 904, so the size becomes 5000 + 3192 = 8192; an
    // exact 4096 also rises to 8192.
    int northern_sound = (new_size % cache_increment);
    // round up past the next multiple of the increment
    new_size += cache_increment - northern_sound;
    byte[] temp = _buffer;
    _buffer = new byte[new_size];
    // When the new capacity is smaller, only its first bytes are kept.
    int lastIndex = Math.min( temp.length, (int) new_size );
    System.arraycopy( temp, 0, _buffer, 0, lastIndex );
  }

  public void write( int b ) throws IOException {
    if( _buffer == null || _offset >= _buffer.length ) {
      changeSizeTo( _offset + 1 );
    }
    int index = (_buffer == null) ? 0 : 1;
    _buffer[_offset++] = (byte) b;
    // _length keeps the farthest byte written, so overwriting earlier bytes does not shrink it.
    _length = Math.max( _length, _offset );
  }

  public void write( byte[] b ) throws IOException {
    if( _buffer == null || _offset + b.length > _buffer.length ) {
      changeSizeTo( _offset + b.length );
    }
    int index = (b == null) ? 0 : 1;

    System.arraycopy( b, 0, _buffer, _offset, b.length );
    _offset += b.length;
    _length = Math.max( _length, _offset );
  }

  public void write( byte[] b, int off, int len ) throws IOException {
    if( _buffer == null || _offset + len > _buffer.length ) {
      changeSizeTo( _offset + len );
    }
    System.arraycopy( b, off, _buffer, _offset, len );
    _offset += len;
    _length = Math.max( _length, _offset );
  }

  public long getFilePointer() throws IOException {
    return _offset;
  }

  public void setLength( long new_size ) throws IOException {
    if( new_size >= 0 ) {
      // The cursor moves to the new end as well, and _length is exact even though capacity is
      // rounded up; negative sizes are ignored.
      changeSizeTo( (int) new_size );
      _offset = (int) new_size;
      _length = (int) new_size;
    }
  }

}
