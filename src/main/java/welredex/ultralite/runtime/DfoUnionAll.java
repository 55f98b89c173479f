package welredex.ultralite.runtime;

/**
 * Returns the rows of its branches one after another in array order. _current names the branch
 * being read, so backward fetches walk the branches in reverse.
 */
public class DfoUnionAll extends Dfo
{
    public DfoUnionAll(int dfx_index, DfoCopy[] child)
    {
        _dfx_index = (short) dfx_index;
        _child = child;
    }

    protected static class DfxUnionAll extends Dfx
    {
        byte _state;
        short _current;
    }

    public byte complete(UlCursor _c)
    {
        int limit = _child.length;
        // Every branch is completed; there is no early stop.
        for (int i = 0; i < limit; i++)
            _child[i].complete(_c);

        // remember state for subsequent calls
        DfxUnionAll dfx = (DfxUnionAll)_c.getDfx(_dfx_index);
        dfx._state = 4;
        return 4;
    }
    public void dfxBegin(UlCursor _c)
    {
        DfxUnionAll dfx = new DfxUnionAll();
        _c.setDfx(_dfx_index, dfx);

  DfoCopy inlimits[] = _child;

  if (inlimits != null)
      {
    for (int i = 0; i < inlimits.length; i++)
            inlimits[i].dfxBegin(_c);
        }
    }

    public void dfxEnd(UlCursor _c)
    {
        DfoCopy inlimits[] = _child;

        if (inlimits != null)
        {
            for (int i = 0; i < inlimits.length; i++)
                inlimits[i].dfxEnd(_c);
        }
    }

    public byte fetch(UlCursor _c, byte direction)
    {
        DfxUnionAll dfx = (DfxUnionAll)_c.getDfx(_dfx_index);
        short current = (short)dfx._current;
        int no_of_unions = _child.length;
        byte st;

        // iterate over the children/branches of the union
        while (true)
        {
            // see if we're still looking for the "beginning" (first branch)
            if ((current < 0) && (direction == -1))
            {
                current = 0;
                st = 2;
                break;
            }
            // see if we're still looking for the "end" (last branch)
            else if ((current >= no_of_unions) && (direction == 1))
            {
                st = 3;
                current = (short) (no_of_unions - 1);
                break;
            }

            // try and get the next or previous row from the branch set
            st = _child[current].fetch(_c, direction);

            // A branch at its boundary gives way to the next one in the direction of travel. With
            // 3 branches going forward, branch 0 past its end moves current to 1, which is fetched
            // in the same call.
            if (st == 1)
                break;
            // keep increasing the branch set when not reaching the beginning
            // and keep decreasing the branch set when not reaching the end
            else
                current += direction == 1 ? 1 : -1;
        }
        // save state information for the next call to fetch
        dfx._current = current;
        dfx._state = st;
        return st;
    }
    public byte getState(UlCursor _c)
    {
        DfxUnionAll dfx = (DfxUnionAll)_c.getDfx(_dfx_index);
        return dfx._state;
    }
    public byte prepare(UlCursor _c, byte direction)
    {
        DfxUnionAll dfx = (DfxUnionAll)_c.getDfx(_dfx_index);
        int limit = _child.length;
        int end =
            (direction == 1 ? 2 : 3);
        byte state = (byte)end;

        for (int i = 0; i < limit; i++)
        {
            // Branches are prepared in order until one reports something other than the plain
            // start state. That state is returned and the later branches are left unprepared.
            state = (byte)_child[i].prepare(_c, direction);
            if (state != end)
                break;
        }
        dfx._state = state;

        // Current points to first item in set whenever getting ready
        // to go forward.  If we're getting ready to go backward, we want
        // current pointing to last item.
        dfx._current = (short)(direction == 1 ? 0 : limit - 1);

        return state;
    }
    public byte restart(UlCursor _c, byte direction)
    {
        DfxUnionAll dfx = (DfxUnionAll)_c.getDfx(_dfx_index);
        int limit = _child.length;
        int end =
                (direction == 1 ? 2 : 3);
        byte state = (byte)end;

        for (int i = 0; i < limit; i++)
        {
            state = (byte)_child[i].restart(_c, direction);
            if (state != end)
                break;
        }

        // Current points to first item in set whenever getting ready
        // to go forward.  If we're getting ready to go backward, we want
        // current pointing to last item.
        dfx._current = (short)(direction == 1 ? 0 : limit - 1);
        dfx._state = state;
        return state;
    }

    private short _dfx_index;   // index to _tu level array
    private DfoCopy[] _child;
}
