package welredex.ultralite.runtime;

/**
 * This interface provides the ability for a network interface to provide a driver
 * which the synchronization code can use to access the network.
 */
public interface UlStreamData {
	/**
	 * Returns the connection the synchronization protocol reads from and writes to.
	 */
	public UlStreamConnection open();
}
