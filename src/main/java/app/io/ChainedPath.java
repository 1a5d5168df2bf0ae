/*
 * Represents a relative path as an immutable chain of names, where each node points to its parent
 * and the root itself is null. Static helpers build chains from names, separator-delimited strings
 * or File objects and accept null as the root. Instance methods walk the chain recursively to
 * render strings or Files, and equality compares the whole chain name by name.
 */
package app.io;

import java.io.File;

public final class ChainedPath {
  /**
   * Null stands for the root, so a path with no names is null and must go through the static
   * helpers, which accept it.
   */
  public static final ChainedPath ROOT = null;

  private final ChainedPath parent;
  private final String name;

  private ChainedPath(ChainedPath parent, String name) {
    this.parent = parent;
    this.name = name;
  }

  /**
   * A null or empty name adds nothing, and parent is returned unchanged.
   */
  public static ChainedPath child(ChainedPath parent, String childName) {
    if (childName == null || childName.isEmpty()) {
      return parent;
    }

    return new ChainedPath(parent, childName);
  }

  public static ChainedPath children(ChainedPath parent, String... children) {
    for (String name : children) {
      if (!name.isEmpty()) {
        parent = new ChainedPath(parent, name);
      }
    }

    return parent;
  }

  public static ChainedPath ofFile(File file) {
    String fileName = file.getName();

    File parent = file.getParentFile();
    // Walks up recursively until the filesystem top or a parent named "~", which is dropped, so
    // new File("~/a/b") gives a/b.
    if (parent == null || parent.getName().equals("~")) {
      return of(fileName);
    }

    ChainedPath path = ofFile(parent);
    return child(path, fileName);
  }

  public static ChainedPath of(String fileName) {
    return fileName.isEmpty() ? ChainedPath.ROOT : new ChainedPath(ROOT, fileName);
  }

  public static boolean samePath(ChainedPath one, ChainedPath other) {
    if (one != null) {
      return one.endsWith(other);
    } else {
      return (other == null);
    }
  }

  /**
   * Splits at the first of /, \, | or tab and recurses on the rest, so "a/b|c" becomes a, then b,
   * then c. Empty segments, as in "a//b", are dropped by child.
   */
  public static ChainedPath resolve(ChainedPath parent, String string) {
    int lastSeparator = -1;
    int length = string.length();
    for (int x = 0; x < length; x++) {
      switch (string.charAt(x)) {
      case '/':
      case '\\':
      case '|':
      case '\t':
        lastSeparator = x;
        break;
      }
      if (lastSeparator >= 0) {
        break;
      }
    }

    if (lastSeparator < 0) {
      return child(parent, string);
    } else {
      String before = string.substring(0, lastSeparator);
      String after = string.substring(lastSeparator + 1);

      return resolve(child(parent, before), after);
    }
  }

  public String getName() {
    return name;
  }

  public String join(String prefixPrefix, String parentSeparator) {
    StringBuilder string = new StringBuilder();
    if (!prefixPrefix.isEmpty()) {
      string.append(prefixPrefix);
      string.append(parentSeparator);
    }
    appendTo(string, parentSeparator);
    return string.toString();
  }

  public void appendTo(StringBuilder string, String separator) {
    if (parent != null) {
      parent.appendTo(string, separator);
      string.append(separator);
    }

    string.append(name);
  }

  /**
   * Despite the name, the whole chain must match: both chains must reach a null parent at the same
   * depth.
   */
  public boolean endsWith(ChainedPath other) {
    if (other == null) {
      return false;
    }
    if (!name.equals(other.name)) {
      return false;
    }

    if (parent != null) {
      return parent.endsWith(other.parent);
    }

    return (other.parent == null);
  }

  public ChainedPath getParent() {
    return parent;
  }

  /**
   * Recurses to the top so that the first name resolves directly under root.
   */
  public File resolveIn(File root) {
    if (parent == null) {
      return new File(root, name);
    } else {
      return new File(parent.resolveIn(root), name);
    }
  }

  public String toPathString() {
    return join("", "/");
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || ChainedPath.class != obj.getClass()) {
      return false;
    } else {
      return endsWith((ChainedPath) obj);
    }
  }

  @Override
  public int hashCode() {
    // Built from the names in the same way equals compares them, so equal chains hash alike.
    int hash = name.hashCode();
    if (parent != null) {
      hash += 31 * parent.hashCode();
    }
    return hash;
  }

  @Override
  public String toString() {
    return toPathString();
  }
}
