package app.railway.control;

import app.map.layer.ActionStep;
import app.map.layer.CellKind;
import app.map.layer.Selector;
import app.map.layer.ShapedItem;
import app.map.layer.SelectorItem;
import app.map.layer.Shaped;
import app.util.DequeList;
import app.util.ImmutableList2;
import c.a.m.e.node.BlockNode;
import c.a.m.e.node.CrossingNode;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Node;
import c.a.m.e.node.TransferTableNode;
import c.a.m.e.node.TurnoutNode;
import c.a.m.e.node.TurntableNode;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Utility class for navigating a layout and deriving switch settings from connection plans. */
public class PathBuilder {
	
	private static Logger	log	= Logger.getLogger(PathBuilder.class.getName());

	private PathBuilder() {
		// No instances.
	}


	/** Picks the target to route to and fills the result with the actions needed to reach it.
	 * 
	 * @return The chosen target, or null if there are no targets.
	 */
	public static GroupNode2 collectPath (DequeList<GroupNode2> targets, DequeList<PendingAction> result) {
		
		// No targets gives null and leaves result unchanged.
		int	 size = targets.size();
		if (size == 0) {
			return	null;
		}
		// A single target needs no comparison; its path is filled directly.
		if (size == 1) {

			GroupNode2	n = targets.getFirst();
			
			fillPath(result, n);

			return	n;
		}
		else {

			RouteNode[]	nodes	= new RouteNode[size];

			for (int	i = 0; i < size; ++i) {

				GroupNode2	n = targets.get(i);

				// fillPath clears result each time, so each RouteNode is built right after its own
				// path is filled.
				fillPath(result, n);

				nodes[i]	= RouteNode.of(result,n);
			}
			RouteNode	opt = RouteNode.shortest(nodes);
			
			// Result is rebuilt from the shortest candidate, not left holding the last target's
			// path.
			result.clear();
			result.addAll(opt.getItems());

			return	opt.getPlan();
		}

	}
	
	

	/** Collects the connections of the crossing nodes above the given node, outermost first.
	 */
	public static final ImmutableList2<LayoutConnection> collectRoutes (GroupNode2 current) {

		Node	parent	= current;

		ImmutableList2<LayoutConnection>	result	= ImmutableList2.empty();

		// Walks from the node up to the root; prepending puts the outermost crossing first.
		while ((parent = parent.getParentNode()) != null) {

			 if (parent instanceof CrossingNode) {

				CrossingNode saddleNode	= (CrossingNode)parent;
				
				Measurable busSection = saddleNode.getBus();
				
				// Crossings without a bus section add no connection.
				if (busSection != null) {
					
					 CrossingState busState = saddleNode.getCrossing();

					result	= result.prepend(new LayoutConnection (busSection,busState));
				}
			}
		}
		return	result;
	}



	/** Fills the given container with all pending accessory configurations to reach the given node.
	 * 
	 * @param target The node to be reached from its parent nodes.
	 */
	public static void fillPath (DequeList<PendingAction> out, GroupNode2 target) {

		Controller obj;

		Node	node	= target;
		
		Node	parent	= null;

		// Cleared first, so out holds only this target's actions.
		out.clear();

		// Walks from the target up to the root; addFirst leaves the actions ordered from root to
		// target.
		while ((parent = node.getParentNode()) != null) {

			 if (parent instanceof TurnoutNode) {

				TurnoutNode prod= (TurnoutNode)parent;

				obj	= prod.getTurnout();

				if (obj != null) {

					TurnoutState status = prod.getTurnoutMode (node); 

					// A turnout with no mode for this branch is skipped and only logged, so the
					// path may be incomplete.
					if (!status.isNone()) {

						PendingAction action	= new PendingAction (obj, status);

						out.addFirst(action);
					}
					else if (log.isLoggable(Level.WARNING)) {
						log.warning("Could not find path for turnout: " + obj.getName());
					}
				}
			}
			else if (parent instanceof BlockNode) {

				BlockNode	product	= (BlockNode)parent;

				TaskHolder block = product.getBlock();

				// Block actions are added without checking their state, unlike the other node
				// kinds.
				if (block != null) {

					AccessoryState mode	= product.getBlockState();

					out.addFirst(new PendingAction (block, mode));
				}
			}
			 else if (parent instanceof TurntableNode) {

				 TurntableNode product	= (TurntableNode)parent;

				 obj	= product.getTurntable();

				 if (obj != null) {

					 StateValue mode	= product.planMove (node);

					 if (!mode.isNone()) {

						 PendingAction action	= new PendingAction (obj, mode);

						 out.addFirst (action);
					 }
					 else if (log.isLoggable(Level.WARNING)) {
						 log.warning("Could not find path for turntable: " + obj.getName());
					 }
				 }
			 }
			 else if (parent instanceof TransferTableNode) {

				 TransferTableNode product = (TransferTableNode)parent;

				 obj = product.getTable();

				 if (obj != null) {

					 TransferEntry mode	= product.stateFor(node);

					 if (!mode.isNone()) {

						 PendingAction action	= new PendingAction (obj, mode);

						 out.addFirst(action);
					 }
					 else if (log.isLoggable(Level.WARNING)) {
						 log.warning("Could not find path for transfer table: " + obj.getName());
					 }
				 }
			 }
			// Continue from the parent until the root is passed.
			node	= parent;
		}
	}

	/**
	 * Gives the selector the item as its value when their kinds match: a shaped item to a block
	 * selector, a cell to a lane selector (the pairs isCompatible tests).
	 */
	public static void transferValue(Shaped item, Selector<?> action) {
		if (item instanceof ShapedItem && action instanceof SelectorItem)
			((SelectorItem) action).setValue((ShapedItem) item);
		else if (item instanceof CellKind && action instanceof ActionStep)
			((ActionStep) action).setValue((CellKind) item);
	}

	public static boolean isCompatible (Shaped item, Selector<?> action) {

		// False unless the item and the selector are one of the two matching type pairs.
		boolean matches = false;

		if (item instanceof ShapedItem) {

			if (action instanceof SelectorItem) {

				SelectorItem selector = (SelectorItem)action;

				ShapedItem amount	= (ShapedItem)item;

				matches = selector.getValue() == amount;
			}
		}
		else if (item instanceof CellKind) {

			if (action instanceof ActionStep) {

				ActionStep	matcher	= (ActionStep)action;

				CellKind	position = (CellKind)item;

				matches	= matcher.getValue() == position;
			}
		}
		return	matches;
	}

}
