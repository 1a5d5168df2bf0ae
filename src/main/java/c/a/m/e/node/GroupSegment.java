/*
 * Group node over a Target and a side, the counterpart of GroupNode. Its listener registers with
 * the signal on open and reports type, direction or active property changes to the owner as
 * onRemoved.
 */
package c.a.m.e.node;

import app.railway.control.Attribute2;
import app.railway.control.GroupSide;
import app.railway.control.SegmentProperty;
import app.railway.control.Target;
import app.station.listeners.BaseSwitchListener;

public final class GroupSegment extends GroupBase<Target> {
  public static final GroupSegment EMPTY = new GroupSegment((Target)null, GroupSide.NONE);

  private GroupSegment(Target signal, GroupSide side) {
    super(signal, side);
  }

  /**
   * A null signal with an unset side returns the shared EMPTY; every other combination builds a
   * new instance.
   */
  public static final GroupSegment of(Target signal, GroupSide side) {
    if (signal == null && !side.isSet())
      return EMPTY;
    return new GroupSegment(signal, side);
  }

  public Lifecycle createListener(NodeListener listener) {
    return isDetached() ? null : new SegmentListener(listener);
  }

  /**
   * Requires the exact GroupSegment class, so a GroupNode never equals a segment even with the
   * same side.
   */
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (object != null && object.getClass() == GroupSegment.class)
      return sameSide((GroupSegment)object);
    return false;
  }

  public Target getContent3() {
    return getObject();
  }

  /**
   * Switch listener registered on the wrapped signal between open and close.
   */
  final class SegmentListener extends BaseSwitchListener implements Lifecycle {
    private final NodeListener owner;

    public SegmentListener(NodeListener owner) {
      this.owner = owner;
    }

    private void refresh() {
      this.owner.onRemoved(GroupSegment.this);
    }

    /**
     * Null content means open registered nothing, so close has nothing to remove.
     */
    public void close() {
      Attribute2 signal = GroupSegment.this.getContent3();
      if (signal != null)
        signal.removeListener(this);
    }

    /**
     * Any other property change is ignored and leaves the owner unnotified.
     */
    public void onPropertyChanged(Target trackSignal, SegmentProperty segmentProperty, Object oldValue) {
      if (segmentProperty == SegmentProperty.TYPE || segmentProperty == SegmentProperty.DIRECTION || segmentProperty == SegmentProperty.ACTIVE)
        refresh();
    }

    /**
     * Unregisters from the disposed signal that is passed in, which need not be this node's own
     * content.
     */
    public void notifyDisposed(Attribute2 trackSignal) {
      trackSignal.removeListener(this);
    }

    public void open() {
      Attribute2 signal = GroupSegment.this.getContent3();
      if (signal != null)
        signal.addListener(this);
    }
  }
}
