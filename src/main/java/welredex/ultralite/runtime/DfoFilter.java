package welredex.ultralite.runtime;

/**
 * Passes on only those child rows for which testPredicate returns FETCH_SUCCESS. Rejected rows are
 * skipped by fetching again in the same direction.
 */
public abstract class DfoFilter extends DfoUnary {

    public DfoFilter(Dfo child) {
        super(child);
    }

    // This testPredicate method must be redefined by the program-specific
    // filter class to return the state of the cursor after the predicate has
    // been evaluated.  The codes returned are defined in class Dfo:
    // Dfo.FETCH_EOF, Dfo.FETCH_BOF, Dfo.FETCH_SUCCESS, and Dfo.FETCH_NULL.
    protected abstract byte testPredicate(UlCursor cursor);

    public byte fetch(UlCursor cursor, byte direction) {
        // Fetch from our source until it reports anything other than
        // FETCH_SUCCESS or until a row is found for which the predicate
        // is satisfied.
        byte state;

        Dfo largeStar = _child;
        while (true) {
            state = largeStar.fetch(cursor, direction);
            if (state != Dfo.FETCH_SUCCESS) {
                break;
            }
            if (testPredicate(cursor) == Dfo.FETCH_SUCCESS) {
                break;
            }
        }
        // On a match this is FETCH_SUCCESS. Otherwise it is the child's non-success code, never
        // the predicate's own result.
        return state;
    }
}
