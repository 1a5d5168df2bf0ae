/*
 * Models a transfer table as a branch point whose children are the tracks reachable on one side.
 * findTarget picks the child that matches the table's settled step. stateFor maps a child back to
 * the step that would reach it. TransferTableWatcher re-evaluates the selection when the table's
 * connection layout changes. All of these go through getTable, which reads the controller slot
 * each time, so a missing controller gives null or NONE results instead of failing.
 */
package c.a.m.e.node;

import app.railway.control.AccessoryController;
import app.railway.control.Connection;
import app.railway.control.GroupSide;
import app.railway.control.LayoutProperty;
import app.railway.control.Controller;
import app.railway.control.TransferEntry;
import app.util.ImmutableList2;

public final class TransferTableNode extends DirectedNode<AccessoryController> {
    public TransferTableNode(final AccessoryController table, final GroupSide direction, final int offset) {
        this(table, direction, offset, IndexedNode.EMPTY_LIST);
    }

    public TransferTableNode(final AccessoryController table, final GroupSide direction, final int offset, final ImmutableList2<Node> children) {
        super(table, direction, offset, children);
    }

    private Connection findConnection(final Node node) {
        final AccessoryController table = this.getTable();
        if (table != null) {
            final int index = this.indexOf2(node);
            if (index >= 0) {
                // The child's position in the children list is used as the slot index on the
                // table's target layout, looked up for this node's side.
                return table.getTarget3().getSlot(index, this.getDirection());
            }
        }
        return null;
    }

    @Override
    public Lifecycle createListener(final NodeListener listener) {
        return this.isDetached() ? null : new TransferTableWatcher(listener);
    }

    @Override
    public TransferTableNode withChildren(final ImmutableList2<Node> children) {
        // Unchanged contents return this, so a rebuild with identical children keeps the node
        // instance.
        return this.getChildren().contentEquals(children) ? this : new TransferTableNode(this.getObject(), this.getDirection(), this.getOffset(), children);
    }

    public TransferEntry stateFor(final Node node) {
        final Connection connection = this.findConnection(node);
        // An unknown child or a missing controller yields NONE. Otherwise the result is the step
        // of the connection serving that child.
        return connection == null ? TransferEntry.NONE : TransferEntry.atStep(connection.getStep());
    }

    @Override
    public final boolean equals(final Object o) {
        return (this == o) ||
                (o != null && (TransferTableNode.class == o.getClass()) && this.sameDirection((TransferTableNode) o));
    }

    @Override
    protected Node findTarget() {
        final AccessoryController controller = this.getTable();
        if (controller != null) {
            final TransferEntry state = controller.getState();
            // No child is selected while the table is moving or while its current state is not yet
            // its target. This avoids routing through a position that is about to change.
            if (state.isActive() || !state.equals(controller.getTargetState())) {
                return null;
            }
            final int source = state.getStep();
            // The settled step is converted back to a slot index for this side. A negative index
            // means that no child is served at this step.
            final int target = controller.getTarget3().indexOf(source, this.getDirection());
            if (target >= 0) {
                return this.childAt(target);
            }
        }
        return null;
    }

    public AccessoryController getTable() {
        return this.getObject();
    }

    @Override
    public String toString() {
        return "TransferTable '" + this.describe() + "', subNodes=" + this.childCount();
    }

    final class TransferTableWatcher extends CompositeNode {
        public TransferTableWatcher(final NodeListener listener) {
            super(listener, TransferTableNode.this.getChildren());
        }

        @Override
        public void onPropertyChanged(final Controller sender, final LayoutProperty property, final Object data) {
            // Other properties are ignored, so only a change to the connection layout triggers a
            // refresh.
            if (property == LayoutProperty.TRANSFER_TABLE_CONNECTIONS) {
                this.refresh();
            }
        }

        @Override
        public Controller getController() {
            return TransferTableNode.this.getObject();
        }

        @Override
        protected TransferTableNode getOwner() {
            return TransferTableNode.this;
        }

        @Override
        protected Node computeNode() {
            return TransferTableNode.this.findTarget();
        }
    }
}
