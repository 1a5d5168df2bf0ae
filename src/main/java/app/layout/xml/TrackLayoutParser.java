/*
 * Builds a tree of Node objects from nested track elements. Two stacks move in step. states holds
 * one entry per open child element. groups holds one list per open container element: the first
 * item is that container's node, and the rest are the child nodes finished inside it. Leaf
 * elements (block, lane) are made by the subclass's createLeaf and added straight to the innermost
 * open group. When a container element ends, finishElement folds its group into a single node and
 * adds it to the enclosing group, or stores it as root. startRoot must run first to set the
 * initial root and the default side.
 */
package app.layout.xml;

import app.railway.control.AccessoryController;
import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.railway.control.CrossingState;
import app.railway.control.GroupSide;
import app.railway.control.Measurable;
import app.railway.control.TaskHolder;
import app.railway.control.TrackElement;
import app.railway.control.Turntable;

import c.a.m.e.node.BlockNode;
import c.a.m.e.node.ChainedNode;
import c.a.m.e.node.CrossingNode;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.IndexedNode;
import c.a.m.e.node.Node;
import c.a.m.e.node.TransferTableNode;
import c.a.m.e.node.TurnoutNode;
import c.a.m.e.node.TurntableNode;

import app.util.DequeList;
import app.util.ImmutableList2;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

public abstract class TrackLayoutParser extends BaseXmlParser<Node> {

    private static Logger logger = Logger.getLogger(TrackLayoutParser.class.getName());

    private final String name;

    /**
     * Parallel to the open child elements; empty means the parser is positioned on its own root
     * element.
     */
    private final DequeList<State> states = DequeList.withCapacity(4);

    private final DequeList<DequeList<Node>> groups = DequeList.empty();

    /**
     * Any node added while no group is open replaces root, including the node given to startRoot.
     */
    private Node root;

    private GroupSide defaultSide;

    public TrackLayoutParser(String name, LayoutSource layout) {
        super(layout);
        this.name = name;
    }

    private void addItem(Node item) {
        if (groups.isEmpty()) {
            this.root = item;
        } else {
            this.groups.getLast().add(item);
        }
    }

    private void pushGroup(Node object) {
        DequeList<Node> group = DequeList.withCapacity(5);
        group.add(object);
        groups.add(group);
    }

    /**
     * An absent name attribute yields null, and that null is passed into the node. A name that is
     * unknown, or that names a component of the wrong type, is logged and causes
     * wrongAttributeValue to be thrown. SneakyThrows lets that checked exception escape a method
     * that declares none.
     */
    @SneakyThrows
    private <T extends Controller> T findReference(Class<T> type, String tag, Attributes attributes) {
        String name = attributes.getValue("name");
        if (name == null) {
            return null;
        } else {
            Controller component = lookupComponent(name);
            if (component == null || !type.isInstance(component)) {
                logger.severe(type.getSimpleName() + " '" + name + "' does not exist.");
                throw XmlErrors.wrongAttributeValue(tag, "name", name);
            } else {
                //noinspection unchecked
                return (T) component;
            }
        }
    }


    private State currentState() {
        return states.isEmpty() ? State.NONE : states.getLast();
    }

    enum State {
        NONE,
        TURNOUT,
        RELAY,
        CROSSING,
        TURNTABLE,
        TRANSFER_TABLE,
        LEAF
    }

    /**
     * Attaches children according to the node kind. An IndexedNode receives all of them as an
     * immutable list. A ChainedNode receives only the first and the rest are dropped. Any other
     * node keeps none. Example: turnout T1 containing two blocks yields group [T1, B1, B2]; if T1
     * is an IndexedNode it becomes T1 with children [B1, B2]. Because no group is then open, it
     * becomes root.
     */
    private void finishElement() {
        if (groups.isEmpty()) {
            return;
        }
        DequeList<Node> group = groups.removeLast();
        Node base = group.removeFirst();
        if (!group.isEmpty()) {
            if (base instanceof IndexedNode) {
                //noinspection CastCanBeRemovedNarrowingVariableType
                base = ((IndexedNode) base).withChildren(ImmutableList2.copyOf(group));
            } else if (base instanceof ChainedNode) {
                //noinspection CastCanBeRemovedNarrowingVariableType
                base = ((ChainedNode) base).withNode(group.getFirst());
            }
        }
        if (groups.isEmpty()) {
            this.root = base;
        } else {
            this.groups.getLast().add(base);
        }
    }

    public abstract GroupNode2 createLeaf(String tag, Attributes attributes);

    private int parseOffset(String tag, Attributes attributes) {
        return AttributeParser.getIntOrDefault(tag, attributes, "offset", 0);
    }

    private GroupSide parseSide(String tag, Attributes attributes) {
        // The fallback is the side passed to startRoot, or GroupSide.NONE after clear.
        return AttributeParser.getEnumOrDefault(tag, attributes, "side", defaultSide);
    }

    /**
     * A leaf opened no group, so only its state is popped. Every other open child first folds its
     * group and then falls through to pop its state, which keeps both stacks the same depth.
     */
    @Override
    public void endElement(String tag, CharSequence data) {
        switch (currentState()) {
            case NONE:
                endTag(tag);
                break;
            default:
                finishElement();
                // fall through to pop the state
            case LEAF:
                states.removeLast();
                break;
        }
    }

    @Override
    public final void startChild(String tag, Attributes attributes) {
        Node parent;
        // Leaves push a LEAF state so that their end tag pops a state, but they push no group, so
        // no children are ever collected for them.
        if ("block".equals(tag) || "lane".equals(tag)) {
            states.add(State.LEAF);
            addItem(createLeaf(tag, attributes));
            return;
        } else if ("turnout".equals(tag)) {
            states.add(State.TURNOUT);
            TrackElement turnout = findReference(TrackElement.class, tag, attributes);
            int offset = parseOffset(tag, attributes);
            parent = new TurnoutNode(turnout, offset);
        } else if ("relay".equals(tag)) {
            states.add(State.RELAY);
            TaskHolder task = findReference(TaskHolder.class, tag, attributes);
            AccessoryState state = parseAccessoryState(tag, attributes);
            parent = new BlockNode(task, state);
        } else if ("crossing".equals(tag)) {
            states.add(State.CROSSING);
            Measurable block = findReference(Measurable.class, tag, attributes);
            CrossingState state = parseCrossingState(tag, attributes);
            parent = new CrossingNode(block, state);
        } else if ("turntable".equals(tag)) {
            states.add(State.TURNTABLE);
            Turntable turntable = findReference(Turntable.class, tag, attributes);
            GroupSide side = parseSide(tag, attributes);
            int offset = parseOffset(tag, attributes);
            parent = new TurntableNode(turntable, side, offset);
        } else if ("transfer-table".equals(tag)) {
            states.add(State.TRANSFER_TABLE);
            AccessoryController sdt = findReference(AccessoryController.class, tag, attributes);
            GroupSide side = parseSide(tag, attributes);
            int offset = parseOffset(tag, attributes);
            parent = new TransferTableNode(sdt, side, offset);
        } else {
            failNoSubtag(tag);
            // failNoSubtag is called before this throw; the throw ends the branch for the compiler
            // so that parent is definitely assigned before pushGroup.
            throw null;
        }
        pushGroup(parent);
    }

    /**
     * Call this before the root's children arrive: it resets root, groups and the side, then
     * installs the given root node and default side.
     */
    public void startRoot(Attributes attributes, Node root, GroupSide defaultOrder) {
        clear();
        this.root = root;
        this.defaultSide = defaultOrder;
    }

    @Override
    public final Node getValue() {
        return getRoot();
    }

    @Override
    public final String getTagName() {
        return name;
    }

    @Override
    public final void clear() {
        root = null;
        groups.clear();
        defaultSide = GroupSide.NONE;
    }

    public final Node getRoot() {
        return root;
    }

}
