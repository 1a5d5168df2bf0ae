/*
 * Loads the items of a "memory" element as Block3 values, reading each with TrackLoader.
 */
package app.layout.xml;

import app.railway.control.Block3;

public final class MemoryParser extends ItemLoader<Block3> {
	public MemoryParser(LayoutSource source) {
		super(source, "memory", new TrackLoader(source));
	}
}
