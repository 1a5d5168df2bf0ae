/*
 * Immutable tree node for a planned path. Each node holds one directed block, the wait policy that
 * applies there, and the branches that follow it. The static finders check all siblings at one
 * level before searching their subtrees, matching by block alone or by block and direction. depth,
 * totalLength and effectiveItem follow only the first child at each level, while hasEnteringStop
 * looks at every leaf. Stop flags are read from the node's policy.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.BlockSideInfo;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.RouteFlag;
import app.railway.control.Segment;
import app.railway.control.StationBlock;
import app.railway.control.Train;
import app.util.ImmutableList2;

import java.util.Collection;

public final class PathNode {

    private final DirectedElement block;
    private final WaitPolicy policy;
    private final ImmutableList2<PathNode> children;

    public PathNode(DirectedElement block, WaitPolicy policy, ImmutableList2<PathNode> children) {
        this.block = block;
        this.policy = policy;
        this.children = children;
    }

    public static PathNode of(DirectedElement block, WaitPolicy policy, PathNode node) {
        return new PathNode(block, policy, ImmutableList2.<PathNode>of(node));
    }

    public static PathNode ofChildren(DirectedElement block, WaitPolicy policy,
                                      Collection<PathNode> children) {
        return new PathNode(block, policy, ImmutableList2.copyOf(children));
    }

    public static PathNode ofVarChildren(DirectedElement block, WaitPolicy policy, PathNode... children) {
        return new PathNode(block, policy, ImmutableList2.of(children));
    }

    /**
     * Находит среди узлов и их потомков узел с заданным блоком, у которого есть потомки
     */
    public static PathNode findNodeByItem(ImmutableList2<PathNode> children, Block item) {
        // Only nodes with children count as matches here. A leaf holding the block is skipped, and
        // the search goes on below. Returns null if no node qualifies.
        for (PathNode d : children) {
            if (d.getItem() == item && !d.getChildren().isEmpty()) {
                return d;
            }
        }
        // Siblings are checked first; only then is each subtree searched, in order, and the first
        // hit is returned.
        for (PathNode d : children) {
            ImmutableList2<PathNode> c = d.getChildren();
            if (!c.isEmpty()) {
                PathNode dd = findNodeByItem(c, item);
                if (dd != null) return dd;
            }
        }
        return null;
    }

    public static PathNode findNodeByItemAndMode(ImmutableList2<PathNode> children, Block item,
                                                 GroupSide mode) {
        // Unlike findNodeByItem, a leaf can match; the test is the element's matches check on
        // block and direction.
        for (PathNode d : children) {
            if (d.getBlock().matches(item, mode)) {
                return d;
            }
        }
        for (PathNode d : children) {
            ImmutableList2<PathNode> c = d.getChildren();
            if (!c.isEmpty()) {
                PathNode dd = findNodeByItemAndMode(c, item, mode);
                if (dd != null) return dd;
            }
        }
        return null;
    }

    private BlockSideInfo getSideInfo() {
        return block.toRoute();
    }

    /**
     * Находит этот узел или потомка по блоку
     */
    public PathNode withItem(Block item) {
        // The node itself matches even when it is a leaf, but descendants match only if they have
        // children.
        return getItem() == item ? this : findNodeByItem(children, item);
    }

    public PathNode withItemMode(Block item, GroupSide mode) {
        if (getBlock().matches(item, mode))
            return this;
        return findNodeByItemAndMode(children, item, mode);
    }

    protected void appendTo(StringBuilder s, int level) {
        // level grows by two per tree level, so levels 0 through 80 are printed (41 tree levels)
        // and deeper nodes are left out. This also bounds the recursion.
        if (level > 80) return;
        for (int i = 0; i < level; i++) s.append(' ');
        s.append("Block=").append(block.getElement().getName()).append(" at ").append(block.getDirection()).append('\n');
        for (PathNode d : children) {
            d.appendTo(s, level + 2);
        }
    }

    /**
     * @return <code>true</code>, если хотя бы один конечный узел помечен флагом SHUNT
     */
    public boolean hasEnteringStop() {
        // A leaf answers for itself; an inner node's own SHUNT flag is not looked at.
        if (children.isEmpty()) return isShunt();
        for (PathNode d : children) {
            if (d.hasEnteringStop()) return true;
        }
        return false;
    }

    /**
     * @param flag -флаг для проверки
     * @return <code>true</code>, если блок помечен заданным флагом
     */
    public boolean containsFlag(Segment flag) {
        return getItem().getOccupancy().contains(flag);
    }

    /**
     * @return the item
     */
    public Block getItem() {
        return block.getElement();
    }

    public DirectedElement getBlock() {
        return block;
    }

    public int depth() {
        // Counts nodes along the first-child chain only, so a leaf has depth 1.
        return (children.isEmpty() ? 1 : 1 + children.first().depth());
    }

    /**
     * @return the policy
     */
    public WaitPolicy getPolicy() {
        return policy;
    }

    public float totalLength() {
        float basicLength = getItem().getLength();
        if (getChildren().isEmpty()) return basicLength;

        // A negative result marks a chain that contains a zero-length block somewhere below, and
        // the sign carries up to the root. Example: lengths 5, 0, 3 give leaf 3, middle -3, root
        // -5 + -3 = -8. Lengths 5, 3 give 8.
        float sub = children.first().totalLength();
        if (basicLength == 0) return sub > 0 ? -sub : sub;
        if (sub <= 0) return -basicLength + sub;

        return basicLength + sub;
    }

    public ImmutableList2<PathNode> getChildren() {
        return children;
    }

    public GroupSide getMode() {
        return block.getDirection();
    }

    /**
     * Эффективный блок с учётом транзитных блоков и следующих блоков той же станции.
     */
    public Block effectiveItem() {
        Block key = getItem();
        if (children.isEmpty()) return key;
        // A free-type block is skipped in favour of what follows it on the first branch.
        if (key.getType().isFree()) return children.first().effectiveItem();
        Train st = key.getJunction();
        if (st == null) return key;
        StationBlock sp = st.getMode().getByKey(key);
        // An unreserved station entry gives way to the next effective block, but only if that
        // block belongs to the same junction.
        if (sp != null && !sp.isReserved()) {
            Block next = children.first().effectiveItem();
            if (next.getJunction() == st) key = next;
        }
        return key;
    }

    public boolean hasAnySensor() {
        return getSideInfo().hasAnySensor();
    }


    public boolean isCritical() {
        return policy.getStops().hasElement(RouteFlag.CRITICAL);
    }


    public boolean isEnterOccupied() {
        return policy.hasStop(RouteFlag.ENTER_OCCUPIED);
    }


    public boolean isLeaf() {
        return children.isEmpty();
    }


    public boolean isShunt() {
        return policy.hasStop(RouteFlag.SHUNT);
    }


    /**
     * A stop point (STOP_EARLY, e.g. where the way on needs the train to turn): planning ends there.
     */
    public boolean isStopPoint() {
        return policy.hasStop(RouteFlag.STOP_EARLY);
    }


    public boolean hasWaiting() {
        return policy.hasWaiting();
    }

    public boolean hasMultipleOnSameLine() {
        // Needs at least two branches, then applies the same tests as effectiveItem: a free block,
        // or an unreserved station entry whose next effective block shares the junction.
        if (children.size() < 2) return false;
        Block key = getItem();
        if (key.getType().isFree()) return true;
        Train st = key.getJunction();
        if (st == null) return false;
        StationBlock sp = st.getMode().getByKey(key);
        if (sp != null && !sp.isReserved()) {
            Block next = children.first().effectiveItem();
            if (next.getJunction() == st) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PathNode other = (PathNode) obj;
        if (!block.isSameAs(other.block)) return false;
        if (!policy.equals(other.policy)) return false;
        if (!children.contentEquals(other.children)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the block, so nodes differing only in policy or children share a hash.
        return block.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        appendTo(s, 0);
        return s.toString();
    }

}
