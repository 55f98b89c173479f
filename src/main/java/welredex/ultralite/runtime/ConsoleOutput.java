/*
 * Writes text straight to standard output, either as is or followed by a line break.
 */
package welredex.ultralite.runtime;

final class ConsoleOutput extends Output
{
    ConsoleOutput()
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
