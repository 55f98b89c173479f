/*
 * Per-entry callback; GpdList.iterate passes each entry's value and ignores the boolean returned.
 */
package welredex.ultralite.runtime;

public abstract class GpdIterCallback {
    abstract boolean func(UlSqlStmt stmt, int value, int flag, Object data);
}
