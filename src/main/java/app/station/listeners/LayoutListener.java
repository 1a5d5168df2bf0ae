package app.station.listeners;

import app.io.ChainedPath;
import app.io.FileEntry;
import app.railway.control.FileStore;
import app.railway.control.LayoutController;
import app.util.ImmutableList2;

/**
 * Events of a FileStore: files added, listed or changed, and renames of the store.
 */
public interface LayoutListener extends Listener {

	/**
	 * Reports an added file.
	 * @param _store the store
	 * @param _path the path
	 */
	void onFileAdded(FileStore _store, ChainedPath _path);

	/**
	 * Reports the files of a path.
	 * @param _store the store
	 * @param _path the path
	 * @param _files the files
	 */
	void onFilesListed(FileStore _store, ChainedPath _path, ImmutableList2<FileEntry> _files);

	/**
	 * Reports a changed file.
	 * @param _store the store
	 * @param _path the path
	 * @param _file the file
	 */
	void onFileChanged(FileStore _store, ChainedPath _path, Object _file);

	/**
	 * Reports the store's new name.
	 */
	void onNameChanged(FileStore _store, String _name);

	/**
	 * The layout changed as a whole (BaseController.notifyListeners).
	 */
	void onUpdate(LayoutController _layout);

}
