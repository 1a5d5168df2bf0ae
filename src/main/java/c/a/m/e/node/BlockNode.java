/*
 * Links a block controller to the next node of a route and passes route resolution on to that node
 * only while the block is settled in one required state. resolveNode, inherited by
 * ChainedNode.getNode, makes that check. BlockWatcher, created through createListener, re-runs the
 * check when the block reports a relay-type change. Equality and hashing include the required
 * state, so two nodes that differ only in the awaited state are kept apart.
 */
package c.a.m.e.node;

import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;

public final class BlockNode extends ChainedNode<TaskHolder> {
    /**
     * The state the block must be in, and also aiming for, before the chain continues. It must be
     * non-null because equals and hashCode dereference it.
     */
    private final AccessoryState blockState;

    public BlockNode(final TaskHolder block, final AccessoryState blockState) {
        this(block, blockState, null);
    }

    public BlockNode(final TaskHolder block, final AccessoryState state, final Node node) {
        super(block, node);
        this.blockState = state;
    }

    @Override
    public Lifecycle createListener(final NodeListener listener) {
        // A detached node, one built without a block, gets no watcher, so callers must handle a
        // null result.
        return this.isDetached() ? null : new BlockWatcher(listener);
    }

    @Override
    public BlockNode withNode(final Node node) {
        // The next node is compared by identity, so the same instance returns this and avoids an
        // allocation. An equal but distinct node still produces a copy.
        return this.getNextNode() == node ? this : new BlockNode(this.getObject(), this.blockState, node);
    }

    @Override
    public final boolean equals(final Object o) {
        return (this == o) ||
                (o != null && (BlockNode.class == o.getClass()) && this.sameNode((BlockNode) o) && this.blockState.equals((((BlockNode) o)).blockState));
    }

    @Override
    protected Node resolveNode() {
        Node result = null;

        final Controller engine = this.getBlock();
        if (engine != null) {
            final StateValue state = engine.getState();
            // Both comparisons use identity. The next node is returned only when the current state
            // is the required one and no change toward another target is pending. A block in that
            // state but switching away yields null.
            if (state == this.blockState && state == engine.getTargetState()) {
                result = this.getNextNode();
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + this.blockState.hashCode();
    }

    public TaskHolder getBlock() {
        return this.getObject();
    }

    public AccessoryState getBlockState() {
        return this.blockState;
    }

    final class BlockWatcher extends SingleChildNode {
        public BlockWatcher(final NodeListener listener) {
            // The watcher keeps a single child, the next node as it stands when the watcher is
            // created. A later withNode copy is not seen by this watcher.
            super(listener, BlockNode.this.getNextNode());
        }

        @Override
        public void onPropertyChanged(final Controller sender, final LayoutProperty property, final Object data) {
            if (property == LayoutProperty.RELAY_TYPE) {
                this.refresh();
            }
        }

        @Override
        public Controller getController() {
            return BlockNode.this.getObject();
        }

        @Override
        protected BlockNode getOwner() {
            return BlockNode.this;
        }

        @Override
        protected Node computeNode() {
            return BlockNode.this.resolveNode();
        }
    }
}
