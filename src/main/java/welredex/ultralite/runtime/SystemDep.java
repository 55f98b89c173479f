package welredex.ultralite.runtime;

/**
 * <p> Encapsulates System dependant routines.
 * <p> It defines mainly memory management routines for UltraLite products.
 * <p> For some systems, like operating systems, they may be nothing to do 
 * (since garbage collectors and compilers will handle most of the issues) and 
 * then, the functionality of this package can reduce to 'nothing'.
*/

public class SystemDep
{
   /** Dispose or release the 'object'. Special handlings, if any, will be performed in this method */
   public static final void free(Object obj)
   {
   }

	/**
	 * free does nothing here, so callers must not rely on it to release any resource.
	 */
	public SystemDep() {
	}
}
