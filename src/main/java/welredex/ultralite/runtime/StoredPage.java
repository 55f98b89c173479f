package welredex.ultralite.runtime;

/**
 * A stored page is a view into an array of bytes. It can read and write 
 * values of reasonable size, at any (byte) offset (on any byte boundary). 
 */
interface StoredPage
{
    /**
     * Number of elements in the buffer. 
     */
    int  length();

    /**
     * Reads Values from the buffer.
     */
    byte   readByte( int byte_offset );
    /**
     * Offsets are byte offsets and need no alignment.
     */
    short  readShort( int byte_offset );
    int    readInt( int byte_offset );
    
    int    readUnsignedShortAsInt(   int byte_offset );
    
    /**
     * Writes values to the buffer
     */
    int write( int byte_offset, byte value );
    /**
     * These overloads return an int; for the array variants it is the number of bytes processed.
     */
    public int write( int byte_offset, short value );
    public int write( int byte_offset, int value );

    /*
     * Reads or writes an array of data and returns the number 
     * of bytes processed.
     */
    int write( int  position
	     , int  byte_offset
	     , int  byte_count
	     , short[] buffer
	     , int  element_offset
	     , int  element_count
	     );

    int write( int  position
	     , int  byte_offset
	     , int  byte_count
	     , int[] buffer
	     , int  element_offset
	     , int  element_count
	     );

    int write( int  position
	     , int  byte_offset
	     , int  byte_count
	     , byte[] buffer
	     , int  element_offset
	     , int  element_count
	     );
    
    /**
     * Copies byte_count bytes from another page, starting at buffer_offset, to byte_offset in this
     * one.
     */
    int write( int  byte_offset
	     , StoredPage buffer
	     , int  buffer_offset
	     , int  byte_count
	     );

	     
    int read( int  position
	    , int  byte_offset
	    , int  byte_count
	    , short[] buffer
	    , int  element_offset
	    , int  element_count
	    );

    int read( int  position
	    , int  byte_offset
	    , int  byte_count
	    , int[] buffer
	    , int  element_offset
	    , int  element_count
	    );

    /**
     * StoredRow passes its whole byte array here, with element_offset 0 and an element_count equal
     * to its row size.
     */
    int read( int  position
	    , int  byte_offset
	    , int  byte_count
	    , byte[] buffer
	    , int  element_offset
	    , int  element_count
	    );
    
}
