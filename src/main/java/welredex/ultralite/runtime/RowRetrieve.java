/*
 * Reads typed values one after another from a stored row: bits, bytes, chars, handles, integers,
 * floating point numbers and dates, plus handle writing and size queries.
 */
package welredex.ultralite.runtime;

public interface RowRetrieve {

    int size();
    int elementSize();

    boolean endOfString();
    byte getNextByte();

    boolean retrieveBit();
    void retrieveBytes(byte[] bytes, int len);
    char retrieveChar();
    int retrieveHandle();
    long retrieveInt(boolean neg);
    double retrieveDouble();
    float retrieveReal();
    boolean retrieveDateTime(Object data);
    boolean retrieveDate(Object data);

    void setHandle(int handle);
    void zeroHandle();

}
