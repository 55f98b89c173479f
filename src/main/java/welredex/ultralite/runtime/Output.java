/*
 * Abstract text sink; subclasses decide where print and println output goes.
 */
package welredex.ultralite.runtime;

public abstract class Output {

  public abstract void println( String msg );

  public abstract void print( String msg );
}
