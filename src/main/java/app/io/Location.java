/*
 * Names a layout file either relative to the project root or by a plain path, with EMPTY standing
 * for none. The factory methods build the "~/" text form from a ChainedPath, and resolve turns a
 * location into a File against a base folder. Equality, ordering, hashing, the key and the text
 * all use the name alone, so two locations with the same name are interchangeable.
 */
package app.io;

import java.io.File;

/**
 * Where a file (an image, a sound) of a layout is found: either a path below the project's root,
 * written with a leading "~/", or a plain name such as an absolute path outside it. EMPTY stands
 * for no file. Locations compare and hash by their name.
 */
public final class Location implements Comparable<Location> {

	public static final Location EMPTY = new Location("", ChainedPath.ROOT);

	private final String name;
	private final ChainedPath path;

	private Location(String name, ChainedPath path) {
		this.name = name;
		this.path = path;
	}

	/**
	 * A location from its text form; a name starting with "~/" is a path below the root, an empty
	 * name gives EMPTY.
	 */
	public static Location ofName(String name) {
		if (name == null || name.isEmpty())
			return EMPTY;

		// For "~/a/b" the two marker characters are dropped and "a/b" is resolved below the root.
		// The name is then rebuilt from the resulting path, so the stored text is whatever
		// toPathString yields.
		if (name.startsWith("~/"))
			return ofNamespace(ChainedPath.resolve(ChainedPath.ROOT, name.substring(2)));

		return new Location(name, ChainedPath.ROOT);
	}

	/**
	 * A location below the project root; the root itself gives EMPTY.
	 */
	public static Location ofNamespace(ChainedPath path) {
		// A path that resolves to the root itself yields EMPTY rather than a bare "~/" location.
		return (path == ChainedPath.ROOT) ? EMPTY : new Location("~/" + path.toPathString(), path);
	}

	/**
	 * The path below the project root (ROOT for a plain name).
	 */
	public ChainedPath getPath() {
		return path;
	}

	public boolean isEmpty() {
		return name.isEmpty();
	}

	/**
	 * The text form: "~/" and the path below the root, or the plain name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Key of the file's data in caches and change sets; Location.ofName(getKey()) gives this
	 * location back.
	 */
	public String getKey() {
		return name;
	}

	/**
	 * The file this location names: a path below the root is taken below the given folder, a
	 * plain name as it stands.
	 */
	public File resolve(File base) {
		// A plain name keeps ROOT as its path, and that is what selects the File built from the
		// name as it stands.
		return (path != ChainedPath.ROOT) ? path.resolveIn(base) : new File(name);
	}

	@Override
	public int compareTo(Location other) {
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		return (this == obj) || ((obj instanceof Location) && name.equals(((Location) obj).name));
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
