/*
 * Pairs a FileType with a ChainedPath, where a null path means the root, and compares both for
 * equality.
 */
package app.io;

public final class TypedPath {
  private final FileType type;
  private final ChainedPath path;

  private TypedPath(FileType type, ChainedPath path) {
    this.type = type;
    this.path = path;
  }

  public static TypedPath of(FileType type, ChainedPath path) {
    return new TypedPath(type, path);
  }

  public static TypedPath ofNames(FileType type, String... elements) {
    return of(type, ChainedPath.children(ChainedPath.ROOT, elements));
  }

  public ChainedPath getPath() {
    return path;
  }

  public boolean sameAs(TypedPath other) {
    // samePath handles a null root path on either side.
    return type == other.type && ChainedPath.samePath(path, other.path);
  }

  public FileType getType() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || TypedPath.class != obj.getClass()) {
      return false;
    } else {
      return sameAs((TypedPath) obj);
    }
  }

  @Override
  public int hashCode() {
    // Only the type is hashed. Equal objects always share a type, so this stays consistent with
    // equals, though all paths of one type land in one bucket.
    return type.hashCode();
  }

  @Override
  public String toString() {
    return type.name() + "=" + path;
  }
}
