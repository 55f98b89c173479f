package welredex.ultralite.runtime;

class Dfx
{
    // Given whether they want to be at the first row or at the last
    // row, answer the state they expect to be in after prepare().
    static final byte getDirBegState(byte direction)
    {
        return (byte)(direction == 1 ? 2 : 3);
    }

    /**
     * Opposite of getDirBegState: the boundary reached by running off the end, 3 forward and 2
     * backward.
     */
    static final byte getDirEndState(byte direction)
    {
        return (byte)(direction == 1 ? 3 : 2);
    }

    // If the given state is a row, answer a row; otherwise answer the
    // boundary state reached when moving in the given direction.
    static final byte getRowState(byte st, byte direction)
    {
        // Only 1 is kept as is; for example, st 3 going backward answers 2.
        return (byte)(st == 1 ? 1 : direction == 1 ? 3 : 2);
    }

    static final byte getRowState(boolean row, byte direction)
    {
        return (byte)(row ? 1
                : direction == 1 ? 3
                        : 2);
    }

    interface TableUser
    {   // interface for classes with accessor to table
        TableUse getTableUse();
    }
}
