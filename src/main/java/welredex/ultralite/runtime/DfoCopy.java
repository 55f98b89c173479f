package welredex.ultralite.runtime;

/**
 * Base class for Dfo operators with a single child.
 *
 */
public abstract class DfoCopy extends DfoUnary {

    /**
     * This only passes the child to DfoUnary and adds no state.
     */
    public DfoCopy(Dfo child) {
	super(child);
    }
}
// class DfoCopy
