/*
 * Represents a turntable whose children are the tracks reachable from the bridge on one side,
 * addressed by slot step. findTarget selects the child at the bridge's current step, or at the
 * opposite end, depending on the side. planMove computes the position and turning sense needed to
 * reach a given child. directionTo reports from which end a block is reached. Half and quarter
 * turns are taken as slotCount shifted right by 1 and 2, and all step arithmetic wraps modulo
 * slotCount.
 */
package c.a.m.e.node;

import app.railway.control.Block;
import app.railway.control.Connection2;
import app.railway.control.Controller;
import app.railway.control.Edge;
import app.railway.control.GroupSide;
import app.railway.control.LayoutProperty;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.railway.control.TurntableTrack;
import app.util.ImmutableList2;

public final class TurntableNode extends DirectedNode<Turntable> {
    public TurntableNode(final Turntable table, final GroupSide direction, final int offset) {
        this(table, direction, offset, IndexedNode.EMPTY_LIST);
    }

    public TurntableNode(final Turntable table, final GroupSide direction, final int offset, final ImmutableList2<Node> children) {
        super(table, direction, offset, children);
    }

    private Node findNodeAt(final int step, final TurntableTrack spec) {
        // The spec maps a step to the index of the child connected there.
        return this.childAt(spec.indexOfConnection(step));
    }

    private Node findNodeFor(final Edge target) {
        // Children are searched in order. The first one whose reverse traversal reaches the target
        // edge is returned.
        final NodeMatcher matcher = new NodeMatcher(this, target);

        for (final Node child : this.getChildren()) {
            if (child.acceptReverse(matcher) != null) {
                return child;
            }
        }
        return null;
    }

    private Node findOppositeNode(final int step, final TurntableTrack spec) {
        final int slots = spec.getSlotCount();
        // The opposite end is half a turn away. For example, with 24 slots, step 5 maps to 17, and
        // step 20 maps to (20 + 12) % 24 = 8.
        return this.findNodeAt((step + (slots >> 1)) % slots, spec);
    }

    public final GroupSide directionTo(final Block block) {
        final Turntable turntable = this.getTurntable();
        if (turntable == null) {
            return GroupSide.NONE;
        } else {
            // The cast requires the block to be an Edge and throws ClassCastException otherwise.
            final Node node = this.findNodeFor((Edge) block);
            if (node != null) {
                final int offset = this.indexOf2(node);
                if (offset >= 0) {
                    final TurntableTrack spec = turntable.getSpec();
                    if (offset < spec.size()) {
                        final int connection = spec.getTrackAt(offset);
                        if (connection >= 0) {
                            final int slots = spec.getSlotCount();
                            final int distance = slots >> 1;
                            // PREV when the connection lies within a quarter turn of the opposite position
                            return Math.abs(Math.abs(turntable.getState().getStep() - connection) - distance) < slots >> 2 ? GroupSide.PREV : GroupSide.NEXT;
                        }
                    }
                }
            }
        }
        return GroupSide.NONE;
    }

    @Override
    public Lifecycle createListener(final NodeListener listener) {
        return this.isDetached() ? null : new TurntableWatcher(listener);
    }

    @Override
    public TurntableNode withChildren(final ImmutableList2<Node> children) {
        return this.getChildren().contentEquals(children) ? this : new TurntableNode(this.getObject(), this.getDirection(), this.getOffset(), children);
    }

    public Connection2 getConnection(final Node node) {
        final Turntable turntable = this.getTurntable();
        if (turntable != null) {
            final int index = this.indexOf2(node);
            if (index >= 0) {
                // The child index picks the entry from the spec's connection list, and indices
                // past its end return null.
                final ImmutableList2<Connection2> connections = turntable.getSpec().getConnections();
                if (index < connections.size()) {
                    return connections.get(index);
                }
            }
        }
        return null;
    }

    public TurntablePosition planMove(final Node node) {
        final Turntable table = this.getTurntable();
        if (table != null) {
            final int index = this.indexOf2(node);
            if (index >= 0) {
                final TurntableTrack spec = table.getSpec();
                if (index < spec.size()) {
                    final int slots = spec.getSlotCount();
                    final int distance = slots >> 1;

                    final TurntablePosition source = table.getState();
                    final int connSource = source.getStep();
                    int connTarget = spec.getTrackAt(index);
                    // PREV aims at the far end of the bridge and NEXT at the near end. Any other
                    // side flips to the far end when the target lies within a quarter turn of the
                    // opposite position, using the same test as directionTo.
                    switch (this.getDirection()) {
                        case PREV:
                            connTarget = (connTarget + distance) % slots;
                            break;
                        case NEXT:
                            break;
                        default:
                            final int current = Math.abs(connSource - connTarget);
                            if (Math.abs(current - distance) < slots >> 2) {
                                connTarget = (connTarget + distance) % slots;
                            }
                            break;
                    }

                    // delta is the forward distance from source to target. With 24 slots, a source
                    // of 2 and a target of 8 give delta 6, which is less than 12, so the flag is
                    // true. A target of 20 gives 18, so it is false. At exactly 12 the source's
                    // flag is kept.
                    final int delta = (connTarget - connSource + slots) % slots;
                    return TurntablePosition.of(connTarget, delta == distance ? source.isClockwise() : delta < distance);
                }
            }
        }
        return TurntablePosition.NONE;
    }

    @Override
    public final boolean equals(final Object o) {
        return (this == o) || (o != null && (TurntableNode.class == o.getClass()) && this.sameDirection((TurntableNode) o));
    }

    @Override
    protected Node findTarget() {
        final Turntable table = this.getTurntable();
        if (table != null) {
            final int current = table.getState().getStep();
            // A negative step means the turntable has no defined position, so no child is
            // selected.
            if (current >= 0) {
                final TurntableTrack spec = table.getSpec();
                // PREV always uses the opposite end and NEXT the current step. Any other side
                // tries the current step first and falls back to the opposite end.
                switch (this.getDirection()) {
                    case PREV:
                        return this.findOppositeNode(current, spec);
                    case NEXT:
                        return this.findNodeAt(current, spec);
                    default:
                        final Node node = this.findNodeAt(current, spec);
                        return node != null ? node : this.findOppositeNode(current, spec);
                }
            }
        }
        return null;
    }

    public Turntable getTurntable() {
        return this.getObject();
    }

    @Override
    public String toString() {
        return "Turntable '" + this.describe() + "', subNodes=" + this.childCount();
    }

    final class TurntableWatcher extends CompositeNode {
        public TurntableWatcher(final NodeListener listener) {
            super(listener, TurntableNode.this.getChildren());
        }

        @Override
        public void onPropertyChanged(final Controller sender, final LayoutProperty property, final Object data) {
            // Only a change to the turntable's connection layout causes a refresh.
            if (property == LayoutProperty.TURNTABLE_CONNECTIONS) {
                this.refresh();
            }
        }

        @Override
        public Controller getController() {
            return TurntableNode.this.getObject();
        }

        @Override
        protected TurntableNode getOwner() {
            return TurntableNode.this;
        }

        @Override
        protected Node computeNode() {
            return TurntableNode.this.findTarget();
        }
    }

}
