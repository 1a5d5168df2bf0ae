/*
 * Contract for file storage keyed by ChainedPath. It covers byte-level reads and writes (write
 * reports success as a boolean), file lookup and deletion, entries that can be put, saved, evicted
 * or cleared, loading a file, and saving settings under a new path.
 */
package app.railway.control;

import app.io.ChainedPath;
import app.io.FileEntry;
import app.io.PathSet;
import app.station.listeners.LayoutListener;
import app.util.ImmutableList2;
import java.io.File;

public interface FileStore extends Operable<LayoutListener> {

	void clear(ChainedPath path);

	void save(ChainedPath path, ImmutableList2<FileEntry> loaded);

	void put(ChainedPath path, Object current);

	void load(File file);

	void saveAs(String path, PathSet header);

	boolean write(ChainedPath path, byte[] bytes);

	byte[] read(ChainedPath path);

	File fileFor(ChainedPath path);

	void delete(ChainedPath path);

	PathSet getSettings();

	void evict(ChainedPath path);

	File getDirectory();
}
