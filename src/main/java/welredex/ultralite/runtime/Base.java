/*
 * Tracks whether an instance is in use: completed clears the flag, reuse sets it again, and
 * finalization completes anything still active.
 */
package welredex.ultralite.runtime;

public class Base extends BaseDebug implements Reusable
{
    private boolean _active = true;

    public final boolean isActive()
    {
        return _active;
    }

    public void completed()
    {
        _active = false;
    }
    
    public void markAsConstant()
    {
    }

    public void finalize() throws Throwable
    {
        // Skipped when completed already ran, so it is not repeated.
        if (_active)
        {
            completed();
        }
        super.finalize();
    }

    public void reuse()
    {
        // NOTE: Implementors of this method must call the
        // base class version.
        _active = true;
    }
}
