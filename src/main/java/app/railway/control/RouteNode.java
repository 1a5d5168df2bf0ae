package app.railway.control;

import c.a.m.e.node.GroupNode2;
import app.util.ImmutableList2;
import java.util.Collection;

/**
 * A route candidate made of pending actions and a group node.
 */
public final class RouteNode {

	public static RouteNode of(Collection<PendingAction> items, GroupNode2 plan) {
		return new RouteNode(ImmutableList2.copyOf(items), plan);
	}

	/**
	 * Get element with smallest path cost; on equal cost the one with fewer items.
	 * 
	 * @param nodes
	 *            - the leader nodes.
	 * @return element.
	 */
	public static RouteNode shortest(RouteNode... nodes) {
		// Lowest cost wins, a cost tie goes to fewer items, and a full tie to the earlier node. No
		// nodes give null. Costs and counts (5,3), (5,2) and (4,6) pick the third.
		RouteNode opt = null;
		int count0 = Integer.MAX_VALUE;
		int cost0 = Integer.MAX_VALUE;
		for (RouteNode node : nodes) {
			int count1 = node.getItems().size();
			int cost1 = node.totalCost();
			boolean smaller = (cost1 == cost0) ? (count1 < count0) : (cost1 < cost0);
			if (smaller) {
				opt = node;
				count0 = count1;
				cost0 = cost1;
			}
		}
		return opt;
	}

	private final ImmutableList2<PendingAction> items;
	private final GroupNode2 plan;

	private RouteNode(ImmutableList2<PendingAction> items, GroupNode2 plan) {
		this.items = items;
		this.plan = plan;
	}

	public ImmutableList2<PendingAction> getItems() {
		return items;
	}

	public GroupNode2 getPlan() {
		return plan;
	}

	/**
	 * Computes total path cost.
	 * 
	 * @return cost.
	 */
	public int totalCost() {
		int cost = 0;
		for (PendingAction it : items) {
			cost += it.getSize();
		}
		return cost;
	}

	@Override
	public String toString() {
		return "Node " + items;
	}
}
