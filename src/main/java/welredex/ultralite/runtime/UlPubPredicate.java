/*
 * Abstract row test: subclasses decide in evaluate whether a row buffer passes for a statement,
 * and carry an int mask.
 */
package welredex.ultralite.runtime;

abstract public class UlPubPredicate {

    protected int                       _pub_mask;

    public    int                       getPubMask() { return _pub_mask; }

    public    abstract  boolean   evaluate( UlSqlStmt statement,
                                            ExpandedRow rowbuf
                                            );
}
