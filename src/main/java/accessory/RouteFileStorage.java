/*
 * Keeps a storage directory and a PathSet profile in atomic references, reads and writes byte
 * files beneath that directory through FileOps, and reports listings, changes, renames and
 * deletions to LayoutListeners. Loading a different directory calls onFileChanged, which by
 * default re-announces the current settings under the new path through saveAs. I/O failures are
 * printed and turned into a null or false result rather than thrown.
 */
package accessory;

import app.io.ChainedPath;
import app.io.FileEntry;
import app.io.FileOps;
import app.io.PathSet;
import app.project.AppInfo;
import app.railway.control.FileStore;
import app.station.listeners.LayoutListener;
import app.util.ImmutableList2;
import app.util.Platform;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public abstract class RouteFileStorage extends ListenableRegistry<LayoutListener> implements FileStore {
    private final AtomicReference<File> fileRef;
    private final AtomicReference<PathSet> profileRef;

    protected RouteFileStorage(TaskHost host) {
        super(host);
        // The initial directory is the platform data directory, and the initial settings are built
        // from the application name.
        String base = AppInfo.getInstance().getName();
        File root = Platform.getDataDirectory();
        PathSet settings = PathSet.forBase(base);
        this.fileRef = new AtomicReference<File>(root);
        this.profileRef = new AtomicReference<PathSet>(settings);
    }

    private byte[] readFile(File file) {
        try {
            // On an IOException the stack trace is printed and null is returned, so callers cannot
            // tell a failed read from a null path.
            return FileOps.getInstance().readBytes(file);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final void save(ChainedPath base, ImmutableList2<FileEntry> entries) {
        // Nothing is written here; the base path and entries are only forwarded to each listener's
        // onFilesListed.
        Iterator<LayoutListener> iterator = getListeners().iterator();
        while (iterator.hasNext()) {
            iterator.next().onFilesListed(this, base, entries);
        }
    }

    @Override
    public final void put(ChainedPath base, Object value) {
        Iterator<LayoutListener> iterator = getListeners().iterator();
        while (iterator.hasNext()) {
            iterator.next().onFileChanged(this, base, value);
        }
    }

    @Override
    public final void load(File file) {
        // getAndSet swaps the directory atomically; the identity comparison means that loading the
        // same File object again does nothing, while an equal but distinct File still triggers
        // onFileChanged.
        File oldFile = this.fileRef.getAndSet(file);
        if (oldFile != file) {
            onFileChanged(oldFile, file);
        }
    }

    protected void onFileChanged(File oldFile, File newFile) {
        // Subclasses may override this hook; the default calls getPath on newFile, so it needs a
        // non-null file.
        saveAs(newFile.getPath(), getSettings());
    }

    @Override
    public final void saveAs(String label, PathSet settings) {
        // The settings are stored before listeners hear the new name, so a listener calling
        // getSettings sees the new value.
        this.profileRef.set(settings);
        Iterator<LayoutListener> iterator = getListeners().iterator();
        while (iterator.hasNext()) {
            iterator.next().onNameChanged(this, label);
        }
    }

    @Override
    public final boolean write(ChainedPath base, byte[] bytes) {
        // A null path returns false without touching the disk, whereas fileFor would map null to
        // the directory itself.
        if (base == null) {
            return false;
        }
        File file = fileFor(base);
        try {
            FileOps.getInstance().writeBytes(file, bytes);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final byte[] read(ChainedPath base) {
        // As in write, a null path yields no file access and a null result.
        if (base == null) {
            return null;
        }
        return readFile(fileFor(base));
    }

    @Override
    public final File fileFor(ChainedPath base) {
        File dir = getDirectory();
        // Without a path the storage directory itself is used
        return base != null
                ? base.resolveIn(dir)
                : dir;
    }

    @Override
    public final void delete(ChainedPath base) {
        Iterator<LayoutListener> iterator = getListeners().iterator();
        while (iterator.hasNext()) {
            iterator.next().onFileAdded(this, base);
        }
    }

    @Override
    public PathSet getSettings() {
        return this.profileRef.get();
    }

    @Override
    public final File getDirectory() {
        return this.fileRef.get();
    }
}
