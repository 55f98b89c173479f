/*
 * Three callbacks an implementor must provide: completed, reuse and a public finalize.
 */
package welredex.ultralite.runtime;

public interface Reusable {
    void completed();
    void reuse();
    void finalize() throws Throwable;
}
