package app.io;

import app.util.EnumBitSet;

import java.io.File;

/**
 * The immutable state of a file object at some moment. Predefined entries stand for
 * an empty-named directory and the parent directory.
 */
public final class FileEntry implements Comparable<FileEntry> {

	/**
	 * Size and time are 0 for the predefined entries.
	 */
	public static final FileEntry ROOT = new FileEntry("", EnumBitSet.of(FileFlag.DIRECTORY), 0, 0L);
	public static final FileEntry PARENT = new FileEntry("..", EnumBitSet.of(FileFlag.DIRECTORY), 0, 0L);

    /**
	 * Creates an immutable descriptor.
	 *
     * @param name is a non-null equivalent of {@link File#getName()}
	 * @param flags status flags
     * @param size byte count
	 * @param time a version of {@link File#lastModified()}
	 */
	public FileEntry(final String name, final EnumBitSet<FileFlag> flags, final long size, final long time) {
		this.name = name;
		this.flags = flags;
		this.modified = time;
		this.size = size;
	}

	/**
	 * Reads the attributes of a file from the file system.
	 * <p>
	 * Uses {@link File#getName()} rather than the entire path.
	 *
	 * @param source a pathname giving the filesystem node
	 * @return the new entry
	 */
	public static FileEntry of(File source) {
		EnumBitSet<FileFlag> flags;
		// The hidden and directory flags combine; a plain visible file gets no flags.
		if (source.isDirectory())
			flags = source.isHidden() ? EnumBitSet.of(FileFlag.DIRECTORY, FileFlag.HIDDEN) : EnumBitSet.of(FileFlag.DIRECTORY);
		else
			flags = source.isHidden() ? EnumBitSet.of(FileFlag.HIDDEN) : EnumBitSet.noneOf(FileFlag.class);
		// Only the last name element is kept. For a path that does not exist, length and
		// lastModified give 0.
		return new FileEntry(source.getName(), flags, source.length(), source.lastModified());
	}

	private final String name;
	private final long size;
	private final EnumBitSet<FileFlag> flags;
	private final long modified;

	public String getName() { return name; }

    public long getSize() { return size; }

	public boolean isDirectory() { return flags.hasElement(FileFlag.DIRECTORY); }

	/**
	 * The time equivalent to <code>File.lastModified()</code> of the file.
	 *
	 * @return milliseconds since the epoch
	 */
	public long getModified() { return modified; }

    /**
     * Orders directories before other entries, then by name ignoring case.
     *
     * @param o the entry for comparison
     * @return resulting order
     */
    @Override
    public int compareTo(final FileEntry o) {
        // Directories sort first, then names ignoring case, so directory "b" comes before file
        // "A.txt". "Readme" and "README" compare as 0 but are not equal.
        if (isDirectory()) {
            if (!o.isDirectory()) return -1;
        }
        else if (o.isDirectory()) return +1;
        return name.compareToIgnoreCase(o.name);
    }

    /**
     * Equality of full state (contrary to the name-based hash value).
     *
     * @param o the object for comparison
     * @return {@code true} for the identical state
     */
    public boolean sameAs(final FileEntry o) {
        // All four fields are compared, so the same file read at different times may differ.
        return name.equals(o.name)
            && size == o.size
            && modified == o.modified
            && flags.equals(o.flags);
    }

    /**
     * Override state semantics.
     * @see FileEntry#sameAs
     *
     * @param obj the object for comparison
	 * @return {@code true} for the identical state
     */
	@Override
	public boolean equals(final Object obj) {
        // The class must match exactly, then the full state is compared.
        return this == obj || obj != null && FileEntry.class == obj.getClass() && sameAs((FileEntry)obj);
    }

	/**
	 * @apiNote compatible with {@linkplain #equals}
	 *
	 * @return a partial identification
	 */
    @Override
    public int hashCode() {
        // The hash uses the name only, which equal entries share. Entries with the same name but
        // different state collide.
        return name.hashCode();
    }

	/**
	 * @return a descriptive text
	 */
	@Override
	public String toString() {
		return "File name=" + name + ", size=" + size;
	}

    public EnumBitSet<FileFlag> getFlags() {
		return flags;
	}
}
