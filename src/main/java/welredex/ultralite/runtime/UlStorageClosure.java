package welredex.ultralite.runtime;

final class UlStorageClosure extends Output
{
    UlStorageClosure()
    {
    }

    public final void print(final String text)
    {
        System.out.print(text);
    }

    public final void println(final String text)
    {
        System.out.println(text);
    }
}
