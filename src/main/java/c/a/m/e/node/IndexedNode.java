/*
 * A node over a SpeedSource that holds an ordered run of child nodes addressed by an external
 * index starting at offset. The constructor trims invalid nodes from both ends and sets itself as
 * the parent of each valid ParentedNode child. Visitors try the children in list order and stop at
 * the first non-null result, and index lookups convert between external indexes and list
 * positions.
 */
package c.a.m.e.node;

import app.railway.control.SpeedSource;
import app.util.ImmutableList2;

import java.util.Iterator;

public abstract class IndexedNode<T extends SpeedSource> extends ObjectNode<T> {
  /**
   * Shared empty child list, used when no nodes or no valid nodes are given.
   */
  protected static final ImmutableList2<Node> EMPTY_LIST = ImmutableList2.empty();
  private final ImmutableList2<Node> children;
  /**
   * External index of the first kept child; childAt and indexOf2 subtract or add it.
   */
  private final int offset;

  /**
   * Trace: nodes [bad, A, bad, B, bad] with startOffset 3 give j=1 and i=3, so children are [A,
   * bad, B] and offset is 4. Invalid nodes inside the span stay. If every node is invalid, i stays
   * -1 and subList(0, 0) is empty, and offset is startOffset.
   */
  protected IndexedNode(T source, int startOffset, ImmutableList2<Node> nodes) {
    super(source);
    int i;
    if (nodes == null || nodes.isEmpty()) {
      this.children = EMPTY_LIST;
      i = startOffset;
    } else {
      // Keep only the span from the first to the last valid node
      int j = 0;
      i = -1;
      int k = 0;
      Iterator<Node> iterator = nodes.iterator();
      while (true) {
        if (iterator.hasNext()) {
          Node node = iterator.next();
          if (node.isValid()) {
            // Only valid children get this node as their parent; invalid ones keep whatever parent
            // they had.
            if (node instanceof ParentedNode)
              ((ParentedNode)node).parentNode = this;
            if (i < 0)
              j = k;
            i = k;
          }
          k++;
          continue;
        }
        this.children = nodes.subList(j, i + 1);
        i = j + startOffset;
        break;
      }
    }
    this.offset = i;
  }

  /**
   * Returns the first non-null mapping, trying children in list order; null when none matches or
   * there are no children.
   */
  public GroupNode2 accept(Mapper<GroupNode2> mapper) {
    Iterator<Node> iterator = this.children.iterator();
    while (true) {
      if (iterator.hasNext()) {
        GroupNode2 groupNode2 = iterator.next().accept(mapper);
        if (groupNode2 != null)
          return groupNode2;
        continue;
      }
      return null;
    }
  }

  /**
   * Still walks the children front to back; only the call on each child differs from accept.
   */
  public final GroupNode2 acceptReverse(Mapper<GroupNode2> mapper) {
    Iterator<Node> iterator = this.children.iterator();
    while (true) {
      if (iterator.hasNext()) {
        GroupNode2 groupNode2 = iterator.next().acceptReverse(mapper);
        if (groupNode2 != null)
          return groupNode2;
        continue;
      }
      return null;
    }
  }

  /**
   * With offset 4, index 5 gives children.get(1), and index 3 or anything past the end gives null.
   */
  public final Node childAt(int index) {
    int i = index - this.offset;
    if (i >= 0 && i < this.children.size())
      return this.children.get(i);
    return null;
  }

  public final int childCount() {
    return this.children.size();
  }

  public int getOffset() {
    return this.offset;
  }

  protected abstract Node findTarget();

  public final ImmutableList2<Node> getChildren() {
    return this.children;
  }

  /**
   * Delegates to the subclass-chosen target and returns null when there is none.
   */
  public final GroupNode2 getNode() {
    Node node = findTarget();
    if (node != null)
      return node.getNode();
    return null;
  }

  public int hashCode() {
    return 31 * super.hashCode() + this.children.hashCode();
  }

  /**
   * Inverse of childAt: a found position is shifted by offset, and an absent node gives -1.
   */
  public final int indexOf2(Node node) {
    int i = this.children.positionOf(node);
    if (i < 0)
      return -1;
    return i + this.offset;
  }

  /**
   * Equal when the wrapped object, the offset and the children element by element all match.
   */
  protected final boolean sameIndexed(IndexedNode<?> indexedNode) {
    if (sameObject(indexedNode) && this.offset == indexedNode.offset && this.children.contentEquals(indexedNode.children))
      return true;
    return false;
  }

  public abstract IndexedNode<T> withChildren(ImmutableList2<Node> nodes);
}
