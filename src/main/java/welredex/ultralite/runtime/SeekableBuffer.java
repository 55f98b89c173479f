package welredex.ultralite.runtime;

import java.io.IOException;

/**
 * An interface that allows a random file access object
 * (RandomAccessFile) or a byte array (ByteArrayOutputStream)
 * to be seekable for any read/write operation as well as
 * to allow read access for arbitrary locations. 
 */
public interface SeekableBuffer{ 

    /**
     * @see java.io.RandomAccessFile#close
     */
    void close() 
	throws IOException;

    /**
     * @see java.io.RandomAccessFile#getFilePointer
     */
    long getFilePointer() 
	throws IOException;

    /**
     * @see java.io.RandomAccessFile#length
     */
    long length() 
	throws IOException;

    /**
     * @see java.io.RandomAccessFile#read
     */
    int read() 
	throws IOException;

    /**
     * @see java.io.RandomAccessFile#read(byte[] b)
     */
    int read(byte b[]) 
	throws IOException;

    /**
     * @see java.io.RandomAccessFile#seek(long pos)
     */
    void seek(long pos) 
	throws IOException;

    /**
     * @see java.io.RandomAccessFile#write(int b)
     */
    void write(int b)  
	throws IOException;

    /**
     * @see java.io.RandomAccessFile#write(byte[] b)
     */
    void write(byte b[]) 
	throws IOException;

    /**
     * @see java.io.RandomAccessFile#write(byte b[], int off, int len)
     */
    void write(byte b[], int off, int len) 
	throws IOException;

    /**
     * Flushes any buffered data.
     */
    void flush() 
	throws IOException;    
}
