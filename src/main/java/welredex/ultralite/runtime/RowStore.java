/*
 * Writes typed values into a row: bits, bytes, chars, a blob, handles, integers, floating point
 * numbers and dates. The integer, floating point and date stores return an int.
 */
package welredex.ultralite.runtime;

public interface RowStore {

    int size();

    void storeBit(boolean val);
    void clearBits();
    void storeBytes(byte[] less, int length);
    void storeBlob(UlBlob blob);
    void storeByte(byte val);
    void storeChars(char[] less, int length);
    void storeHandle(int handle);
    int storeInt(boolean neg, long val);
    int storeDouble(double val);
    int storeReal(float val);
    int storeDateTime(Object data);
    int storeDate(Object data);
    
}
