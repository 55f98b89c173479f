/*
 * Seven byte row-state codes: INVALID is -1, NORMAL is 0, and the rest run from 1 to 5.
 */
package welredex.ultralite.runtime;

public class RowState {
    public static final byte INVALID = -1;
    public static final byte NORMAL = 0;
    public static final byte UPLD_INS = 1;
    public static final byte UPLD_UPD = 2;
    public static final byte UPLD_DLT = 3;
    public static final byte DNLD_INS = 4;
    public static final byte DNLD_DLT = 5;
}
