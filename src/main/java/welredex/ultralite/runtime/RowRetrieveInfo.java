package welredex.ultralite.runtime;

public class RowRetrieveInfo extends RowXfer implements Reusable, RowRetrieve {

    /**
     * Scratch space for the up to three unmasked bytes of one char.
     */
    private byte[] _buffer = new byte[3];

    public final int elementSize() {
        return(_element_size);
    }

    /**
     * Unmasks the next byte and checks for a zero terminator. Only a zero is consumed and advances
     * the key by 59; otherwise _offset and the key stay put, so retrieveChar can read that byte.
     */
    public final boolean endOfString() {
        boolean result = false;
        byte current_byte = _row._bytes[_offset];
        
        if(_obfuscation_active) {
            current_byte ^= _obfuscate + 59;
        }
        
        if(current_byte == 0) {
            _offset++;
            result = true;
            _obfuscate += 59; 
        }
        
        return(result);    
    }

    public byte getNextByte() {  
        return(_row._bytes[_offset++]);
    }

    /**
     * Bit _bit_offset lives in byte _bit_offset / 8 and is selected by Support.bit_mask at
     * _bit_offset & 7; for example, offset 11 reads byte 1 with mask entry 3.
     */
    public boolean retrieveBit() {
        boolean result = (_row._bytes[_bit_offset / 8] & Support.bit_mask[_bit_offset++ & 7]) != 0;
        return(result);
    }  

    public void retrieveBytes(byte[] bytes, int len) {
        for(int index = 0; index < len; index++){
            bytes[index] = getNextByte();
        }

        if(_obfuscation_active){
            obfuscateXfer(bytes, 0, len);
        }
    }

    public char retrieveChar() {
        char current_char;
        int encoding_length;
        
        if(_obfuscation_active) {
            byte[] buffer = _row._bytes;
            int pos = _offset;
            int page_size = buffer.length;
            byte obfuscation_key = (byte) (_obfuscate + 59);

            /* Decrypt the first byte of the character data. */
            _buffer[0] = (byte) (buffer[pos++] ^ obfuscation_key);

            /* Decrypt the next byte if it exists */
            if(pos < page_size) {
                obfuscation_key += 59;
                _buffer[1] = (byte) (buffer[pos++] ^ obfuscation_key);

                /* Decrypt the next byte if it exists */
                if(pos < page_size) {
                    obfuscation_key += 59;
                    _buffer[2] = (byte) (buffer[pos++] ^ obfuscation_key);
                }
            }

            int index = 0;
            if((_buffer[index] & 0xff) <= 0x7f) { /* 1-byte */
                current_char = (char) (_buffer[index] & 0x7f);
            } else {
                if((_buffer[index] & 0xe0) != 0xe0) { /* 2-byte */
                    current_char = (char) (((_buffer[index] & 0x1f) << 6) |
                                            (_buffer[index + 1] & 0x3f));
                } else { /* 3-byte */
                    current_char = (char) (((_buffer[index] & 0x0f) << 12) |
                                           ((_buffer[index + 1] & 0x3f) << 6) |
                                           ((_buffer[index + 2] & 0x3f) << 0));
                }
            }

            // The length comes from the decoded char, not from the lead byte, and char 0 is
            // counted as two bytes, like the two-byte form C0 80.
            if((current_char >= 0x0001) && (current_char <= 0x007F)) { // 0x0001 to 0x007F
                encoding_length = 1;
            } else if(current_char <= 0x07FF) { // 0x0080 to 0x07FF + 0x0000
                encoding_length = 2;
            } else {
                encoding_length = 3;    
            }

            _offset += encoding_length;

            obfuscation_key = _obfuscate;

            switch(encoding_length) {
                case(3):
                    obfuscation_key += 59;	
                case(2):
                    obfuscation_key += 59;
                case(1):
                    obfuscation_key += 59;
                    break;
            }

            _obfuscate = obfuscation_key;
        } else {
            byte[] buffer = _row._bytes;
            int pos = _offset;

            /* Decode the first byte of the character data. */
            if((buffer[pos] & 0xff) <= 0x7f) { /* 1-byte */
                current_char = (char) (buffer[pos] & 0x7f);
            } else {
                if((buffer[pos] & 0xe0) != 0xe0) { /* 2-byte */
                    current_char = (char) (((buffer[pos] & 0x1f) << 6) |
                                            (buffer[pos + 1]& 0x3f));
                } else { /* 3-byte */
                    current_char = (char) (((buffer[pos] & 0x0f) << 12) |
                                           ((buffer[pos + 1] & 0x3f) << 6) |
                                           ((buffer[pos + 2] & 0x3f) << 0));
                }
            }

            if((current_char >= 0x0001) && (current_char <= 0x007F)) { // 0x0001 to 0x007F
                encoding_length = 1;
            } else if(current_char <= 0x07FF) { // 0x0080 to 0x07FF + 0x0000
                encoding_length = 2;
            } else {
                encoding_length = 3;    
            }

            _offset += encoding_length;
        }

        return(current_char);
    }

    /**
     * Rebuilds a little-endian int. Each pass shifts right by 8 and puts the next byte on top, so
     * bytes 01 02 03 04 give 0x04030201, the order setHandle writes.
     */
    public int retrieveHandle() {
        int i = 4;
        int result = 0;
        
        do {
            result >>>= 8;
            result = result + (((int) (0xff & getNextByte())) << 24);
        } while (--i > 0 );

        return(result);
    }

    /**
     * Reads seven value bits per byte, lowest group first. A byte with its high bit set means more
     * bytes follow: 0x96 0x01 gives 0x16 + (1 << 7) = 150.
     */
    public long retrieveInt(boolean neg) {
        long integer = 0;
        long part;
        byte byte1;
        int shift = 0;
        
        byte1 = _row._bytes[_offset++];
        part = (byte1 & 0x7f);
        integer = (part << shift);
        
        while(byte1 != part) {
            shift += 7;
            byte1 = _row._bytes[_offset++];
            part = (byte1 & 0x7f);
            integer = integer + (part << shift);
        }

        // Only when neg is true is a sign bit read from the bit area; a set bit negates the value.
        if((neg == true) && (retrieveBit() == true)) {
            integer = -integer;
        }
        
        return(integer);
    }

    /**
     * Joins eight bytes, most significant first, into the double's bit pattern; retrieveReal does
     * the same with four.
     */
    public double retrieveDouble() {
        long integer = 0;
        int shift;
        int i = 8;

        /* Stored as a Long */        
        shift = i * 8;
        do {
            shift -= 8;
            integer = integer | (long)(0x00ff & getNextByte()) << shift;
        } while (--i > 0);

        double result = Double.longBitsToDouble(integer);

        return(result);
    }

    public float retrieveReal() {
        long integer = 0;
        int shift;
        int i = 4;

        /* Stored as an Int */
        shift = i * 8;
        do {
            shift -= 8;
            integer = integer | (long)(0x00ff & getNextByte()) << shift;
        } while (--i > 0);

        float result = Float.intBitsToFloat((int)integer);
    
        return(result);
    }

    /**
     * Two varints, milliseconds then minutes, fill the UlDateTime, and _element_size becomes 8.
     */
    public boolean retrieveDateTime(Object data) {
        long integer;

        // Stored as an int for millisecond and an int for minutes
        
        integer = retrieveInt(false);
        ((UlDateTime)data)._msecs = (int) integer;
        integer = retrieveInt(false);
        ((UlDateTime)data)._mins = (int) integer;
	((UlDateTime)data).notExpanded();
        _element_size = 8;

        return(false);
    }

    public boolean retrieveDate(Object data) {
        long integer;

        // Stored as an integer for minutes
        
        integer = retrieveInt(false);
        ((UlDate)data)._mins = (int) integer;
	((UlDate)data).notExpanded();
        _element_size = 4;

        return(false);
    }

    /**
     * Writes four little-endian bytes over the row data at _offset and leaves _offset just past
     * them.
     */
    public void setHandle(int handle) {
        byte[] buffer = _row._bytes;
        int pos = _offset;
        int i = 4;

        do {
            buffer[pos++] = (byte) handle;
            handle >>>= 8;
        } while (--i > 0);

        _offset = pos;
    }

    public void zeroHandle() {
        setHandle(0);
    }
}
