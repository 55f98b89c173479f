/*
 * Base for operators with one child: each method except fetch forwards the call unchanged to
 * _child, so a subclass overrides only the steps it changes and must supply fetch.
 */
package welredex.ultralite.runtime;

abstract class DfoUnary extends Dfo
{
    public DfoUnary(Dfo child)
    {
        _child = child;
    }

    public byte complete(UlCursor _c)
    {
        return _child.complete(_c);
    }
    public void dfxBegin(UlCursor _c)
    {
        _child.dfxBegin(_c);
    }
    public void dfxEnd(UlCursor _c)
    {
        _child.dfxEnd(_c);
    }
    public abstract byte fetch(UlCursor _c, byte direction);
    public byte getState(UlCursor _c)
    {
        return _child.getState(_c);
    }
    public byte prepare(UlCursor _c, byte direction)
    {
        return _child.prepare(_c, direction);
    }
    public byte restart(UlCursor _c, byte direction)
    {
        return _child.restart(_c, direction);
    }

    protected Dfo _child;
}
