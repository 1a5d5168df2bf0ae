/*
 * Route file storage tied to a directory name. When the storage file changes, onFileChanged builds
 * a PathSet for that name and creates its missing subdirectories. It then points the shared image
 * loader at the new file, saves, and sends the configuration change to the info server. clear and
 * evict act on the route source. A null path acts on the whole source, and any other path passes
 * its project file with the archive suffix removed. readFile is a static helper for listing a
 * directory.
 */
package accessory;

import app.cache.AbstractImageLoader;
import app.io.ChainedPath;
import app.io.FileEntry;
import app.io.PathSet;
import app.io.TypedPath;
import app.project.ProjectFile;
import app.railway.control.RouteSource;
import app.util.ImmutableList2;
import java.io.File;
import java.util.logging.Logger;

public final class DirectoryLoader extends RouteFileStorage {
	protected static final Logger logger = Logger.getLogger(DirectoryLoader.class.getName());
	private final String dirName;

	public DirectoryLoader(TaskHost host, String dirName) {
		super(host);
		this.dirName = dirName;
	}

	private void createDirectories(File dir, PathSet set) {
		File subDir;
		for (TypedPath path : set) {
			// The dir parameter is not used here; each subdirectory is resolved through fileFor.
			subDir = fileFor(path.getPath());
			// An existing plain file with that name is logged and left in place. mkdir creates
			// only the last directory level, so a path whose parent is missing is logged as not
			// created.
			if (subDir.exists()) {
				if (!subDir.isDirectory())
					logger.warning(subDir.getPath() + " already available as file");
			} else if (subDir.mkdir())
				logger.config("Directory " + subDir.getPath() + " created.");
			else logger.warning("Could not create directory " + subDir.getPath());
		}
	}

	/**
	 * Returns the entries of the given directory. The list is empty if the
	 * given file is no directory or its content cannot be listed.
	 *
	 * @param dir The directory.
	 * @return A list with corresponding entries from the given directory.
	 */
	public static ImmutableList2<FileEntry> readFile(File dir) {
		ImmutableList2<FileEntry> list = ImmutableList2.empty();
		if (dir.isDirectory()) {
			File[] fileArr = dir.listFiles();
			// listFiles returns null on an I/O error, which leaves the empty list.
			if (fileArr != null) {
				FileEntry[] tempArr = new FileEntry[fileArr.length];
				for (int i = 0; i < tempArr.length; i++)
					tempArr[i] = FileEntry.of(fileArr[i]);
				list = ImmutableList2.of(tempArr);
			}
		}
		return list;
	}

	@Override
	public void clear(ChainedPath set) {
		RouteSource signal = getRoutes().getSignal();
		if (set == null) {
			signal.isBusy();
		} else {
			signal.hasRoute(ProjectFile.of(fileFor(set)).withoutArchiveSuffix());
		}
	}

	@Override
	protected void onFileChanged(File onLoad, File save) {
		String path = save.getPath();
		// If the saved file's name equals dirName, ignoring case, the base is empty. Otherwise it
		// is dirName. For example, "Routes" with dirName "routes" gives base "".
		PathSet set = PathSet.forBase(save.getName().equalsIgnoreCase(dirName) ? "" : dirName);
		createDirectories(save, set);
		AbstractImageLoader.getInstance().setDirectory(save);
		saveAs(path, set);
		InfoServer server = getInfoServer();
		// Unlike the lane broadcasts, this sends even when the server has no clients.
		if (server != null)
			server.getClientManager().sendConfigChange(path, set);
	}

	@Override
	public void evict(ChainedPath set) {
		RouteSource signal = getRoutes().getSignal();
		if (set == null) {
			signal.clear();
		} else {
			signal.accepts(ProjectFile.of(fileFor(set)).withoutArchiveSuffix());
		}
	}
}
