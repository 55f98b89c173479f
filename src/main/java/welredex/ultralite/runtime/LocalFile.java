/*
 * Adapts a RandomAccessFile to SeekableBuffer, opening it with the given name and access mode.
 */
package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LocalFile extends RandomAccessFile implements SeekableBuffer {
    public LocalFile(String name, String permission) throws IOException {
	super(name, permission);
    }

    // Nothing to flush.
    public void flush() {}
}
