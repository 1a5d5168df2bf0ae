/*
 * Treats a turnout as a branch point whose children stand for its positions, counted from an
 * offset into the turnout's state mapping. accept walks the children a mapper may take. findTarget
 * gives the single child for the settled position. getTurnoutMode maps a child to its turnout
 * state. TurnoutWatcher refreshes the selection when the turnout type changes.
 */
package c.a.m.e.node;

import app.railway.control.AccessoryState4;
import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.PinGroup;
import app.railway.control.StateMapping;
import app.railway.control.StateValue;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.util.ImmutableList2;

import java.util.Collection;

public final class TurnoutNode extends IndexedNode<TrackElement> {
    public TurnoutNode(final TrackElement turnout, final int offset) {
        this(turnout, offset, IndexedNode.EMPTY_LIST);
    }

    public TurnoutNode(final TrackElement turnout, final int offset, final ImmutableList2<Node> children) {
        super(turnout, offset, children);
    }

    @Override
    public Lifecycle createListener(final NodeListener listener) {
        return this.isDetached() ? null : new TurnoutWatcher(listener);
    }

    @Override
    public GroupNode2 accept(final Mapper<GroupNode2> mapper) {
        final TrackElement turnout = this.getTurnout();
        if (turnout == null) {
            // Without a controller the turnout is traversed like a plain indexed node.
            return super.accept(mapper);
        }

        final StateMapping mapping = turnout.getStateMapping();
        final Collection<Node> children = this.getChildren();

        // Manual handling applies only when there are at least two children and the MANUAL option
        // is set. Otherwise positions are filtered through the state mapping.
        if (children.size() <= 1 || !turnout.getOptions().hasElement(AccessoryState4.MANUAL)) {
            final StateValue state = turnout.getState();
            final int size = mapping.size();
            int index = this.getOffset();
            for (final Node child : children) {
                // Children pair with mapping entries from the offset onward, and the walk stops
                // once the mapping runs out. For example, with offset 1, mapping size 3 and three
                // children, children 0 and 1 use entries 1 and 2, and child 2 is reached at index
                // 3 and is skipped.
                if (index == size) {
                    break;
                }
                final int target = index++;
                final PinGroup mode = mapping.getState(target);
                // A child is followed when its entry is positive or when its profile is the
                // current state, compared by identity. The first non-null mapper result wins.
                if (mode.isPositive() || mode.getProfile() == state) {
                    final GroupNode2 result = child.accept(mapper);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        } else {
            // Manually operated: only the child of the current position is followed
            final Node selected = this.childAt(mapping.indexOf(turnout.getTargetState()));
            // A null from childAt ends the traversal with null.
            return selected != null ? selected.accept(mapper) : null;
        }
    }

    @Override
    public TurnoutNode withChildren(final ImmutableList2<Node> children) {
        return this.getChildren().contentEquals(children) ? this : new TurnoutNode(this.getTurnout(), this.getOffset(), children);
    }

    public TurnoutState getTurnoutMode(final Node node) {
        final TrackElement turnout = this.getTurnout();
        if (turnout != null) {
            final int index = this.indexOf2(node);
            if (index >= 0) {
                // The child's list position indexes the turnout type's state list directly.
                // Positions past its end fall through to NONE.
                final ImmutableList2<TurnoutState> states = turnout.getTurnoutType().getStates();
                if (index < states.size()) {
                    return states.get(index);
                }
            }
        }

        return TurnoutState.NONE;
    }

    @Override
    public final boolean equals(final Object o) {
        return (this == o) || (o != null && (TurnoutNode.class == o.getClass()) && this.sameObject((TurnoutNode) o));
    }

    @Override
    protected Node findTarget() {
        final TrackElement turnout = this.getTurnout();
        if (turnout != null) {
            final StateValue state = turnout.getState();
            // A turnout that is still switching, meaning the state differs from the target by
            // identity, selects no child.
            if (state == turnout.getTargetState()) {
                return this.childAt(turnout.getTurnoutType().getStates().indexOf(state));
            }
        }
        return null;
    }

    public TrackElement getTurnout() {
        return this.getObject();
    }

    @Override
    public String toString() {
        return "Turnout '" + this.describe() + "', subNodes=" + this.childCount();
    }

    final class TurnoutWatcher extends CompositeNode {
        public TurnoutWatcher(final NodeListener listener) {
            super(listener, TurnoutNode.this.getChildren());
        }

        @Override
        public void onPropertyChanged(final Controller sender, final LayoutProperty property, final Object data) {
            // Only a turnout-type change causes a refresh.
            if (property == LayoutProperty.TURNOUT_TYPE) {
                this.refresh();
            }
        }

        @Override
        public Controller getController() {
            return TurnoutNode.this.getObject();
        }

        @Override
        protected TurnoutNode getOwner() {
            return TurnoutNode.this;
        }

        @Override
        protected Node computeNode() {
            return TurnoutNode.this.findTarget();
        }
    }
}
