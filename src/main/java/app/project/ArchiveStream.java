package app.project;

import java.io.Closeable;

/**
 * A stream on a project file that is read or written.
 */
public interface ArchiveStream extends Closeable
{
}
