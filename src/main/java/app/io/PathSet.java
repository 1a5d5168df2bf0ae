/*
 * Holds an immutable, ordered collection of typed paths, one ChainedPath per file type, and looks
 * up the path for a given type. The factories share the EMPTY instance whenever no entries are
 * given. forBase builds the standard layout, image and sound folders under a base name.
 */
package app.io;

import app.util.DequeList;
import app.util.ImmutableList2;

import java.util.Collection;
import java.util.Iterator;

public final class PathSet implements Iterable<TypedPath> {
  public static final PathSet EMPTY = new PathSet(ImmutableList2.<TypedPath> empty());

  private final ImmutableList2<TypedPath> entries;

  private PathSet(ImmutableList2<TypedPath> entries) {
    this.entries = entries;
  }

  public static PathSet of(TypedPath... entries) {
    if (entries == null || entries.length == 0) {
      return EMPTY;
    }

    ImmutableList2<TypedPath> list = ImmutableList2.of(entries);
    return new PathSet(list);
  }

  /**
   * forBase("game") gives game/layouts, game/images and game/sounds. An empty base name is skipped
   * by ChainedPath.children, leaving just layouts and so on.
   */
  public static PathSet forBase(String baseName) {
    DequeList<TypedPath> list = DequeList.empty();
    list.add(TypedPath.ofNames(FileType.LAYOUT, baseName, "layouts"));
    list.add(TypedPath.ofNames(FileType.IMAGE, baseName, "images"));
    list.add(TypedPath.ofNames(FileType.SOUND, baseName, "sounds"));

    return fromCollection(list);
  }

  public static PathSet fromCollection(Collection<TypedPath> typedPaths) {
    if (typedPaths.isEmpty()) {
      return EMPTY;
    }

    ImmutableList2<TypedPath> list = ImmutableList2.copyOf(typedPaths);
    return new PathSet(list);
  }

  /**
   * Returns the first entry of the given type. A null result means either no such entry or an
   * entry whose path is the root.
   */
  public ChainedPath pathOf(FileType type) {
    for (TypedPath entry : entries) {
      if (entry.getType() == type) {
        return entry.getPath();
      }
    }

    return null;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || PathSet.class != obj.getClass()) {
      return false;
    } else {
      return entries.contentEquals(((PathSet) obj).entries);
    }
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  @Override
  public Iterator<TypedPath> iterator() {
    return entries.iterator();
  }

  public int size() {
    return entries.size();
  }

  @Override
  public String toString() {
    return "Paths: " + entries;
  }
}
