/*
 * Implements LayoutListener with empty bodies. The callbacks cover a layout update and four
 * FileStore events: a file added, a directory listing, a file changed and the store renamed. A
 * subclass overrides only what it needs, and every other event is dropped.
 */
package app.station.listeners;

import app.io.ChainedPath;
import app.io.FileEntry;
import app.railway.control.FileStore;
import app.railway.control.LayoutController;
import app.util.ImmutableList2;

/**
 * Layout and file events; callbacks do nothing until overridden.
 */
public abstract class LayoutAdapter extends ListenerAdapter implements LayoutListener {

	/**
	 * Creates a new {@code LayoutAdapter} instance.
	 */
	public LayoutAdapter() {
		// nothing
	}

	public void onUpdate(LayoutController _layout) {
		// empty implementation
	}

	public void onFileAdded(FileStore _store, ChainedPath _path) {
		// empty implementation
	}

	public void onFilesListed(FileStore _store, ChainedPath _path, ImmutableList2<FileEntry> _files) {
		// empty implementation
	}

	/**
	 * The file arrives as a plain Object, so an override must check its type before using it.
	 */
	public void onFileChanged(FileStore _store, ChainedPath _path, Object _file) {
		// empty implementation
	}

	public void onNameChanged(FileStore _store, String _name) {
		// empty implementation
	}

}
