/*
 * Group node over a Block and a side. Its listener registers with the block on open and turns
 * block events into owner callbacks: an aspect change on the opposite side reports onAdded, while
 * type, direction, active, booster or train changes report onRemoved.
 */
package c.a.m.e.node;

import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.GroupSide;
import app.railway.control.TrainSequence;
import app.railway.control.Attribute2;
import app.railway.control.Aspect;
import app.railway.control.BoosterStatus;
import app.station.listeners.BaseGroupListener;

public final class GroupNode extends GroupBase<Block> {
  /**
   * Shared instance for a missing block with an unset side; of returns it instead of allocating.
   */
  public static final GroupNode EMPTY = new GroupNode((Block)null, GroupSide.NONE);

  GroupNode(Block block, GroupSide side) {
    super(block, side);
  }

  /**
   * Only a null block with an unset side gets EMPTY. A null block with a set side, or any block,
   * gets a new node.
   */
  public static final GroupNode of(Block block, GroupSide side) {
    if (block == null && !side.isSet())
      return EMPTY;
    return new GroupNode(block, side);
  }

  /**
   * Detached nodes yield no listener, and CompositeNode then skips them.
   */
  public Lifecycle createListener(NodeListener listener) {
    return isDetached() ? null : new ContentListener(listener);
  }

  /**
   * Requires the exact GroupNode class, so a GroupSegment with the same object and side never
   * compares equal.
   */
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (object != null && object.getClass() == GroupNode.class)
      return sameSide((GroupNode)object);
    return false;
  }

  public Block getContent2() {
    return getObject();
  }

  final class ContentListener extends BaseGroupListener implements Lifecycle {
    private final NodeListener owner;

    public ContentListener(NodeListener listener) {
      this.owner = listener;
    }

    private void refresh() {
      this.owner.onRemoved(GroupNode.this);
    }

    /**
     * Unregisters this listener from the given block; notifyDisposed uses it when the block is
     * disposed.
     */
    public void acceptBlock(Block block) {
      block.removeListener(this);
    }

    /**
     * Null content, such as in EMPTY, means nothing was registered in open, so nothing is removed.
     */
    public void close() {
      Block block = GroupNode.this.getContent2();
      if (block != null)
        block.removeListener(this);
    }

    /**
     * Only an aspect change on the side opposite this node's side is reported, and it is reported
     * as onAdded.
     */
    public void onAspectChanged(Block block, GroupSide side, Aspect aspect) {
      if (GroupNode.this.getSide().isOpposite(side))
        this.owner.onAdded(GroupNode.this);
    }

    /**
     * Other attribute changes are ignored; these three are reported to the owner as onRemoved.
     */
    public void onAttributeChanged(Block block, ElementAttribute attribute, Object oldValue) {
      if (attribute == ElementAttribute.TYPE || attribute == ElementAttribute.DIRECTION || attribute == ElementAttribute.ACTIVE)
        refresh();
    }

    public void onBoosterChanged(Block block, BoosterStatus boosterStatus) {
      refresh();
    }

    public void onTrainChanged(Block block, TrainSequence train) {
      refresh();
    }

    /**
     * The disposed attributes are cast to Block, so any other type fails the cast.
     */
    public void notifyDisposed(Attribute2 attributes) {
      acceptBlock((Block)attributes);
    }

    public void open() {
      Block block = GroupNode.this.getContent2();
      if (block != null)
        block.addListener(this);
    }
  }
}
