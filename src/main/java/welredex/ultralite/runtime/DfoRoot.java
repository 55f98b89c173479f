/*
 * Top operator that passes each fetch straight to its child.
 */
package welredex.ultralite.runtime;

public class DfoRoot extends DfoUnary {

    public DfoRoot(Dfo child) {
	super(child);
    }

    public byte fetch(UlCursor cursor,
                        byte direction) {
        return _child.fetch(cursor, direction);
    }
}
