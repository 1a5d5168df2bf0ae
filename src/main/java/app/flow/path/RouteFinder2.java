/*
 * Finds routes between directed track elements for an optional train profile by a best-first
 * search whose step costs come from computeCost, with NaN marking a forbidden step. runSearch
 * clears the node map and open queue, seeds the start node, then expands the node taken from the
 * head of the sorted open queue until one compatible with the destination is polled or the queue
 * runs empty. findPath turns the winner's parent chain into a list; findAlternatives builds
 * RouteNode trees from parents and, with ALTERNATIVES, from recorded alternative parents, and also
 * reads the open queue the search left behind.
 */
package app.flow.path;

import app.railway.control.AccessoryController;
import app.railway.control.Block;
import app.railway.control.BlockDirection;
import app.railway.control.BlockType;
import app.railway.control.Connection;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.PendingAction;
import app.railway.control.PortTable;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.railway.control.Train;
import app.railway.control.TrackFlag;
import app.railway.control.TrackRoute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import accessory.DirectionResolver;
import accessory.LocUtil;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.TransferTableNode;
import app.util.Comparisons;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.MapFactory;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

public final class RouteFinder2 {
	private static final Comparator<Node> COMPARATOR = new RouteComparator();

	/**
	 * One node per directed element seen in the current search; expand uses it to update a known
	 * element instead of queueing a duplicate.
	 */
	private final Map<DirectedElement, Node> nodes = MapFactory.newHashMap();

	private final DequeList<Node> openQueue = DequeList.empty();

	private final Segment profile;
	/**
	 * Block that may be entered even when its state is not free; only route sets it, when shunting
	 * to an element with length, and otherwise it stays null.
	 */
	private final Block target;

	private final EnumSet<SearchOption> options;

	/**
	 * Train length of the profile; the length a block must hold in checkFits and in the reversal
	 * length test.
	 */
	private final float baseCost;

	private RouteFinder2(Segment profile, Block target, EnumSet<SearchOption> options) {
		super();
		this.profile = profile;
		this.target = target;
		this.options = options;
		baseCost = LocUtil.getTrainLength(profile);
	}

	/**
	 * Returns the cost of the step from current to next, or NaN when the step is not allowed;
	 * expand drops NaN steps, so each early return removes one edge.
	 */
	private float computeCost(Node current, DirectedElement next) {
		DirectedElement currentBlock = current.getBlock();
		Block nextElement = next.getElement();
		BlockDirection nextOwner = nextElement.getDirection();
		GroupSide nextDirection = next.getDirection();
		boolean shunt = hasOption(SearchOption.SHUNT);
		if (!shunt && nextOwner.isEmpty() && nextDirection.isPrevious())
			return Float.NaN;
		// Without OCCUPIED, disabled blocks, blocks whose timing is neither unknown nor on, and
		// non-free blocks other than target are refused, so the timing and disabled penalties
		// below can only apply with OCCUPIED.
		boolean occupied = hasOption(SearchOption.OCCUPIED);
		if (!occupied && (!nextElement.isEnabled() || !nextElement.getTiming().isUnknownOrOn()
			|| !nextElement.getState().isFree() && nextElement != target))
			return Float.NaN;
		if (profile != null) {
			if (hasOption(SearchOption.TYPES) && !LocUtil.isPermittedBy(profile.getType(), next))
				return Float.NaN;
			if (!LocUtil.isAllowed(profile, next))
				return Float.NaN;
		}

		Block element = currentBlock.getElement();
		GroupSide direction = currentBlock.getDirection();
		BlockType type = element.getType();

		DequeList<PendingAction> actions = DequeList.empty();
		BlockDirection owner = element.getDirection();
		TrainSequence state = element.getState();
		int penalty = 0;
		GroupNode2 pathNode = null;
		// The profile's train if it stands on the current block; it must equal state.getNeighbor
		// of whichever side the route leaves by.
		TrainTarget train = profile != null ? state.getTrainOnBlock(profile) : null;
		GroupSide exitDirection = direction.isSingle() ? direction : GroupSide.NEXT;
		// A forward path is tried only when shunting, leaving by NEXT or the block has an owner
		// direction, and only if OCCUPIED is set, no train is present or the train is at the exit
		// side; actions collects the steps whose length is added to the cost.
		if ((shunt || exitDirection.isNext() || !owner.isEmpty())
			&& (occupied || train == null || train == state.getNeighbor(exitDirection)))
			pathNode = RouteSearch.searchPath(element, exitDirection, nextElement, nextDirection, actions);
		// No forward path: the step can still be made by leaving through the opposite side, which
		// on a single-direction block means the train reverses.
		if (pathNode == null) {
			boolean noDirChange = !shunt && (owner.isEmpty() || element.getOptions().contains(TrackFlag.NO_DIR_CHANGE));
			if (direction.isSingle()) {
				// the train has to change its direction on the current block
				if (!noDirChange && hasOption(SearchOption.CHANGE_DIR)
					&& !RouteUtils.getSideItems(element, exitDirection).hasAnySensor()) {
					// A train too long for the current block and not already on next may reverse
					// only back into its parent's block, and, when that block has positive length,
					// only if both lengths together reach the train length plus what is already
					// occupied there.
					if (profile != null)
						if (!nextElement.getState().containsBlock(profile)
							&& RouteUtils.checkFits(element, baseCost).isTooLarge()) {
							Node parent = current.getParent();
							if (parent == null || parent.getSegment() != nextElement)
								return Float.NaN;
							float length = nextElement.getLength();
							if (length > 0 && length + element.getLength() < baseCost
								+ RouteUtils.getOccupiedLength(nextElement))
								return Float.NaN;
						}
					// A reversal adds 8 when the block type is free and 4 otherwise; with SHUNT
					// the penalty is set to 1 instead.
					if (!shunt) {
						penalty += type.isFree() ? 8 : 4;
					} else {
						penalty = 1;
					}
				} else
					return Float.NaN;
			} else if (noDirChange) {
				return Float.NaN;
			}
			exitDirection = exitDirection.opposite();
			if (train != null && train != state.getNeighbor(exitDirection))
				return Float.NaN;
			actions.clear();
			if (RouteSearch.searchPath(element, exitDirection, nextElement, nextDirection, actions) == null)
				return Float.NaN;
		} else {
			// A turntable-like block too short for the train may be crossed only when isReversal
			// finds a transfer table leading back to the parent's block.
			if (type.isTurntableLike() && !RouteUtils.checkFits(element, baseCost).fits()
				&& !isReversal(current, pathNode))
				return Float.NaN;
		}

		if (!shunt) {
			if (!owner.isEmpty() && exitDirection.isPrevious())
				penalty = penalty + 2;
			if (!nextOwner.isEmpty() && nextDirection.isPrevious())
				penalty = penalty + 2;
		}
		if (nextElement.getType().isTurntableLike())
			penalty = penalty + 6;
		if (!nextElement.getTiming().isUnknownOrOn())
			penalty = penalty + 12;
		if (!nextElement.isEnabled())
			penalty = penalty + 100;

		// When any station block of the junction is occupied, entering one of them adds its
		// passengers minus 1, or 100 if it has no passengers.
		Train junction = nextElement.getJunction();
		if (junction != null) {
			StationBlocks stationBlocks = junction.getMode();
			if (stationBlocks.isAnyOccupied()) {
				StationBlock stationBlock = stationBlocks.getByKey(nextElement);
				if (stationBlock != null)
					if (stationBlock.hasPassengers()) {
						int passengers = stationBlock.getPassengers();
						penalty = penalty + (passengers - 1);
					} else {
						penalty = penalty + 100;
					}
			}
		}

		float length = nextElement.getLength();
		// Each penalty point weighs 60 length units and an element without positive length counts
		// as 300, so penalty 8, actions 40 long and an element 120 long give 8*60+40+120 = 640.
		float cost = penalty * 60 + TrackRoute.computeLength(actions) + (length > 0 ? length : 300);
		return cost;
	}

	private Node createNode(DirectedElement element, float cost, Node parent) {
		Node node = new Node(element, cost, parent);
		nodes.put(node.getBlock(), node);
		return node;
	}

	/**
	 * Builds a reusable finder with no target, copying the option set so later changes by the
	 * caller do not reach it.
	 */
	public static RouteFinder2 create(Segment profile, EnumSet<SearchOption> set) {
		return new RouteFinder2(profile, null, set.clone());
	}

	/**
	 * One-shot search; the list is empty when from is already compatible with to and also when
	 * nothing is reachable, since buildPath of null yields an empty list.
	 */
	public static ImmutableList2<DirectedElement> route(DirectedElement from, DirectedElement to,
			Segment profile, boolean shunt) {
		if (from == null || to == null)
			throw new IllegalArgumentException("No blocks specified");
		if (from.isCompatibleWith(to))
			return ImmutableList2.empty();
		Block target = null;
		if (shunt)
			if (to.hasLength())
				target = to.getElement();
		EnumSet<SearchOption> set = shunt ? EnumSet.of(SearchOption.SHUNT)
			: EnumSet.noneOf(SearchOption.class);
		RouteFinder2 finder = new RouteFinder2(profile, target, set);
		return finder.findPath(from, to);
	}

	/**
	 * Collects the elements reachable from element through RouteCollector, scanning the block's
	 * display, its main display or both, depending on options and direction.
	 */
	private DequeList<DirectedElement> neighbours(DirectedElement element) {
		DequeList<DirectedElement> result = DequeList.empty();
		RouteCollector collector = new RouteCollector(this, result);
		Block block = element.getElement();
		c.a.m.e.node.Node display;
		if (hasOption(SearchOption.SHUNT)) {
			DirectionResolver.find(block.getDisplay(), collector);
			display = block.getMainDisplay();
		} else {
			boolean changeDir = hasOption(SearchOption.CHANGE_DIR)
				&& !block.getOptions().contains(TrackFlag.NO_DIR_CHANGE);
			GroupSide direction = changeDir ? GroupSide.BOTH : element.getDirection();
			switch (direction) {
				case NEXT:
					display = block.getDisplay();
					break;
				case PREV:
					if (!block.getDirection().isEmpty())
						display = block.getMainDisplay();
					else
						return result;
					break;
				case BOTH:
					DirectionResolver.find(block.getDisplay(), collector);
					if (block.getDirection().isEmpty())
						return result;
					display = block.getMainDisplay();
					break;
				default:
					return result;
			}
		}
		DirectionResolver.find(display, collector);
		return result;
	}

	private void addOpen(Node node) {
		// A match inserts after the equal entry so ties stay in arrival order; a miss gives minus
		// the insertion point minus one, e.g. -3 inserts at 2.
		int index = openQueue.binarySearch(node, COMPARATOR);
		if (index < 0)
			index = -index - 1;
		else
			index = index + 1;
		openQueue.add(index, node);
	}

	/**
	 * True only when pathNode lies under a transfer table, the node's direction is single, the
	 * slot connects on both sides, and the same table seen from the segment's opposite side leads
	 * back to the parent's segment.
	 */
	private static boolean isReversal(Node node, GroupNode2 pathNode) {
		Node parent = node.getParent();
		if (parent == null)
			return false;
		boolean found = false;
		c.a.m.e.node.Node ancestor = pathNode.getParentNode();
		if (ancestor == null)
			return false;
		c.a.m.e.node.Node next = ancestor.getParentNode();
		c.a.m.e.node.Node child = pathNode;
		c.a.m.e.node.Node root;
		c.a.m.e.node.Node up;
		// walk up to the topmost node, keeping its direct child on the way
		for (root = ancestor; next != null; root = up) {
			up = next;
			child = root;
			next = up.getParentNode();
		}
		if (root instanceof TransferTableNode) {
			TransferTableNode table = (TransferTableNode)root;
			GroupSide direction = node.getDirection();
			int slot = table.indexOf2(child);
			if (slot >= 0) {
				if (direction.isSingle()) {
					AccessoryController controller = table.getTable();
					PortTable ports = controller.getTarget3();
					Connection connection = ports.getSlot(slot, table.getDirection());
					if (connection != null && connection.getSide().isBoth()) {
						c.a.m.e.node.Node other = RouteUtils.getNodeAt(node.getSegment(),
							direction.opposite());
						if (other instanceof TransferTableNode) {
							TransferTableNode otherTable = (TransferTableNode)other;
							if (otherTable.getTable() == controller) {
								int index = ports.indexOf(connection.getStep(), otherTable.getDirection());
								c.a.m.e.node.Node exit = otherTable.childAt(index);
								if (exit != null) {
									GroupNode2 resolved = DirectionResolver.findAt(exit,
										parent.getSegment(), parent.getDirection().opposite());
									if (resolved != null)
										found = true;
								}
							}
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * Prepends every element on the parent chain except the start, which has no parent, so the
	 * list runs from the first step to the destination; null gives an empty list.
	 */
	private ImmutableList2<DirectedElement> buildPath(Node node) {
		DequeList<DirectedElement> path = DequeList.empty();
		for (Node current = node; current != null; current = current.getParent()) {
			Node parent = current.getParent();
			if (parent != null)
				path.addFirst(current.getBlock());
		}
		return ImmutableList2.copyOf(path);
	}

	/**
	 * Costs each neighbour not yet visited; a new one is queued with the accumulated value, a
	 * known one is relaxed, or offered as another parent when ALTERNATIVES is set.
	 */
	private void expand(Node node) {
		DirectedElement element = node.getBlock();
		float value = node.getValue();
		Iterator<DirectedElement> iterator = neighbours(element).iterator();
		boolean sort = false;
		while (iterator.hasNext()) {
			DirectedElement neighbour = iterator.next();
			Node existing = nodes.get(neighbour);
			if (existing == null || !existing.isVisited()) {
				float cost = computeCost(node, neighbour);
				if (!Float.isNaN(cost))
					if (existing == null)
						addOpen(createNode(neighbour, cost + value, node));
					else {
						boolean changed = hasOption(SearchOption.ALTERNATIVES)
							? existing.offerParent(cost + value, node)
							: existing.relaxValue(cost + value, node);
						// A queued node's value changed, so the queue is resorted by value before
						// the next binary insertion or poll.
						if (changed)
							sort = true;
					}
			}
		}
		node.setVisited(true);
		if (sort)
			openQueue.sortNatural();
	}

	private Node pollOpen() {
		return openQueue.poll();
	}

	/**
	 * The start node is tested before any expansion, so a compatible start returns itself; null
	 * means the queue ran empty.
	 */
	private Node runSearch(DirectedElement from, DirectedElement to) {
		reset();
		Node node = createNode(from, 0, null);
		while (node != null)
			if (node.getBlock().isCompatibleWith(to))
				break;
			else {
				expand(node);
				node = pollOpen();
			}
		return node;
	}

	public ImmutableList2<DirectedElement> findPath(DirectedElement from, DirectedElement to) {
		return buildPath(runSearch(from, to));
	}

	public void reset() {
		openQueue.clear();
		nodes.clear();
	}

	public boolean hasOption(SearchOption option) {
		return options.contains(option);
	}

	public Segment getProfile() {
		return profile;
	}

	/**
	 * Roots the result at the reached node; when the destination accepts both directions, the
	 * first still-open node on the same block becomes a second root.
	 */
	public ImmutableList2<RouteNode> findAlternatives(DirectedElement from, DirectedElement to) {
		Node node = runSearch(from, to);
		if (node == null)
			return ImmutableList2.empty();
		RouteNode first = RouteNode.withChildren(node.getBlock(), node.getRoutes());
		if (to.getDirection().isBoth()) {
			Block block = to.getElement();
			for (Node open : openQueue) {
				if (open.getSegment() == block)
					return ImmutableList2.of(first, RouteNode.withChildren(open.getBlock(), open
						.getRoutes()));
			}
		}
		return ImmutableList2.of(first);
	}

	public float getBaseCost() {
		return baseCost;
	}

	/**
	 * Tests one direct step: the destination must be reached on the side opposite the next
	 * direction between the blocks, a BOTH destination being narrowed to it, and computeCost from
	 * a parentless start must allow the step.
	 */
	public ImmutableList2<RouteNode> findReverse(DirectedElement from, DirectedElement to) {
		Block fromBlock = from.getElement(), toBlock = to.getElement();
		GroupSide direction = RouteUtils.getNextDirection(fromBlock, from.getDirection(), toBlock);
		if (direction.isSet()) {
			GroupSide targetDirection = to.getDirection();
			GroupSide reverse = direction.opposite();
			if (targetDirection != reverse)
				if (targetDirection.isBoth())
					to = new DirectedElement(toBlock, reverse);
				else
					to = null;
			if (to != null && !Float.isNaN(computeCost(new Node(from, 0, null), to)))
				return ImmutableList2.of(RouteNode.chain(from, to));
		}
		return ImmutableList2.empty();
	}

	@Override
	public String toString() {
		DequeList<Node> sorted = DequeList.copyOf(nodes.values());
		StringBuilder stringBuilder = new StringBuilder(sorted.size() * 32);
		stringBuilder.append("All nodes:");
		sorted.sortNatural();
		for (Node node : sorted) {
			stringBuilder.append('\n');
			stringBuilder.append(node);
		}
		return stringBuilder.toString();
	}

	/**
	 * CHANGE_DIR allows reversing and two-sided scans, OCCUPIED admits disabled or non-free
	 * elements, ALTERNATIVES records extra parents, TYPES checks the profile's type, SHUNT relaxes
	 * direction rules.
	 */
	public enum SearchOption {
		CHANGE_DIR, OCCUPIED, ALTERNATIVES, TYPES, SHUNT;
	}

	/**
	 * Search state of one directed element: value is the best accumulated cost, parent the
	 * predecessor giving it, and alternatives the other offered predecessors sorted by ascending
	 * value.
	 */
	static final class Node implements Comparable<Node> {
		private final DirectedElement block;
		private float value;
		private Node parent;
		private boolean visited;

		private Alternative alternatives;

		public Node(DirectedElement element, float value, Node parent) {
			super();
			block = element;
			this.value = value;
			this.parent = parent;
		}

		private int countAlternatives() {
			if (parent == null) {
				return 0;
			} else {
				int count = 1;
				for (Alternative alt = alternatives; alt != null; alt = alt.getNext())
					count++;
				return count;
			}
		}

		private Node findNode(DirectedElement element) {
			return element.isSameAs(block) ? this : searchParents(element);
		}

		/**
		 * Searches depth-first through the parent, then through each alternative's node, returning
		 * the first node whose element isSameAs the given one.
		 */
		private Node searchParents(DirectedElement element) {
			Node node = parent;
			if (node == null)
				return null;
			Node found = node.findNode(element);
			if (found == null)
				for (Alternative alt = alternatives; alt != null; alt = alt.getNext()) {
					Node altNode = alt.getNode();
					found = altNode.findNode(element);
					if (found != null)
						return found;
				}
			return found;
		}

		/**
		 * Looks in node's ancestry for this node's parent element, then for each alternative's
		 * element; it needs parent set, which offerParent ensures before calling.
		 */
		private Node matchAncestor(Node node) {
			Node found;
			found = node.findNode(parent.getBlock());
			if (found == null)
				for (Alternative alt = alternatives; alt != null; alt = alt.getNext()) {
					found = node.findNode(alt.getNode().getBlock());
					if (found != null)
						return found;
				}
			return found;
		}

		public DirectedElement getBlock() {
			return block;
		}

		public Node getParent() {
			return parent;
		}

		public float getValue() {
			return value;
		}

		public Block getSegment() {
			return block.getElement();
		}

		public boolean isVisited() {
			return visited;
		}

		public GroupSide getDirection() {
			return block.getDirection();
		}

		/**
		 * Returns true only when value or parent change. A cheaper cost pushes the old parent to
		 * the head of alternatives, still sorted since each alternative costs at least the old
		 * value: value 500 from A, offer 450 from B makes B parent with A at 500 first.
		 */
		public boolean offerParent(float cost, Node node) {
			Node oldParent = parent;
			if (oldParent == null) {
				parent = node;
				value = cost;
				return true;
			} else {
				float oldValue = value;
				if (cost < oldValue) {
					alternatives = new Alternative(oldValue, oldParent, alternatives);
					value = cost;
					parent = node;
					return true;
				} else {
					// A dearer offer is dropped when one of this node's predecessors already lies
					// in the offering node's ancestry, other than that node itself.
					if (cost > oldValue) {
						Node ancestor = matchAncestor(node);
						if (ancestor != null && ancestor != node)
							return false;
					}
					// keep the alternatives sorted by value
					Alternative head = alternatives;
					if (head == null || cost < head.getValue()) {
						alternatives = new Alternative(cost, node, alternatives);
					} else {
						Alternative current = alternatives;
						while (true) {
							Alternative following = current.getNext();
							// Inserts before the first entry with a greater value, so equal values
							// keep arrival order.
							if (following == null || !(cost >= following.getValue())) {
								current.setNext(new Alternative(cost, node, following));
								break;
							} else {
								current = following;
							}
						}
					}
				}
			}
			return false;
		}

		public boolean relaxValue(float cost, Node node) {
			if (cost < value) {
				value = cost;
				parent = node;
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null || Node.class != other.getClass())
				return false;
			Node node = (Node)other;
			return block.isSameAs(node.block);
		}

		public void setVisited(boolean visited) {
			this.visited = visited;
		}

		@Override
		public int hashCode() {
			return block.hashCode();
		}

		@Override
		public String toString() {
			Node node = getParent();
			String parentName = node != null ? node.getSegment().getName() : "-";
			return "Node: block=" + getSegment().getName() + ", direction=" + getDirection()
				+ ", visited=" + isVisited() + ", value=" + getValue() + ", parent=" + parentName
				+ ", alternatives=[" + alternatives + "]";
		}

		@Override
		public int compareTo(Node node) {
			return Comparisons.compareFloat(value, node.value);
		}

		/**
		 * Builds one RouteNode per predecessor, parent first then alternatives in ascending cost,
		 * each carrying its own predecessors' routes as children, recursing back to the start.
		 */
		public ImmutableList2<RouteNode> getRoutes() {
			int count = countAlternatives();
			if (count == 0)
				return ImmutableList2.empty();
			else {
				int offset = 0;
				Node node = parent;
				RouteNode route = RouteNode.withChildren(node.getBlock(), node.getRoutes());
				offset++;
				if (count == 1)
					return ImmutableList2.of(route);
				else {
					RouteNode routes[] = new RouteNode[count];
					routes[offset - 1] = route;
					for (Alternative alt = alternatives; alt != null; alt = alt.getNext()) {
						node = alt.getNode();
						route = RouteNode.withChildren(node.getBlock(), node.getRoutes());
						routes[offset] = route;
						offset++;
					}
					return ImmutableList2.of(routes);
				}
			}
		}
	}

	/**
	 * Entry in a node's singly linked list of extra predecessors, holding the cost that
	 * predecessor would give.
	 */
	static final class Alternative {
		private final float value;
		private final Node node;
		private Alternative next;

		public Alternative(float value, Node node, Alternative next) {
			super();
			this.value = value;
			this.node = node;
			this.next = next;
		}

		public Alternative getNext() {
			return next;
		}

		void setNext(Alternative next) {
			this.next = next;
		}

		public Node getNode() {
			return node;
		}

		public float getValue() {
			return value;
		}

		@Override
		public String toString() {
			String text = node.getSegment().getName() + " value=" + value;
			Alternative rest = next;
			return rest != null ? text + ", " + rest : text;
		}
	}
}
