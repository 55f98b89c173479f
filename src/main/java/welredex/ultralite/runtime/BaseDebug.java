/*
 * Numbers each instance from a shared static counter and supplies empty lifecycle hooks that Base
 * overrides.
 */
package welredex.ultralite.runtime;

public class BaseDebug 
{
    /**
     * Pre-increment, so the first object built gets 1, the next 2.
     */
    protected long _serial_no = ++_serial_counter;
    private BaseDebug _next_active;
    private static long _serial_counter = 0;

    private static BaseDebug _active_list = null;

    public void completed()
    {
    }
    
    protected void markAsConstant()
    {
    }
    
    protected void markAsFreeableBySystem()
    {
    }

    public void verifyActive()
    {
        int i = this == _next_active ? 0 : 1;
    }

    public void reuse()
    {
    }

    public static void verifyAllObjectsCompleted()
    {
    }
}
