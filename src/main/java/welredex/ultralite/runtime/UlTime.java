package welredex.ultralite.runtime;

/** 
 * UlTime is a UlDateTime value holding a time.
 */
public class UlTime extends UlDateTime {
	public UlTime() { 
		super();
	}
	public UlTime( int h, int m ) { super(h,m); }
	
	/**
	 * Every call asks UlDomain.alloc for the domain, passing 14 and two zeros.
	 */
	public UlDomain getDomain() { return UlDomain.alloc( 14, 0, 0 ); }

	public UlValue destroy()
	{
		// Hands this value back to the memory manager. Returns null so callers can clear their
		// reference in one line; do not use the value afterwards.
		Support._memmgr.freeUlTime( this );
		return null;
	}    		
}
