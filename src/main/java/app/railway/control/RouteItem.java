/*
 * Immutable route entry that combines a RouteSequence with a marker, an order, a route-flag
 * filter, a waiting mode and transition rules. The factories fill in defaults or refuse a null
 * route. The with-methods return a copy that differs in one part, return this when nothing
 * changes, or return null when the sequence yields none.
 */
package app.railway.control;

import app.flow.path.RouteMarker;
import app.flow.path.RouteOrder;
import app.flow.path.RouteSequence;
import app.util.EnumBitSet;

public final class RouteItem implements SignalSource {

	public static final EnumBitSet<RouteFlag> DEFAULT_TYPE = EnumBitSet.noneOf(RouteFlag.class);

	public static RouteItem create(DirectedElement element) {
		return create(element, WaitingChance.NEVER, DEFAULT_TYPE);
	}

	public static RouteItem create(DirectedElement element, WaitingChance mode) {
		return create(element, mode, DEFAULT_TYPE);
	}

	public static RouteItem create(DirectedElement element, WaitingChance mode, EnumBitSet<RouteFlag> typeFilter) {
		// A null element gives an empty sequence instead of failing. The item also gets
		// RouteMarker.NONE, RouteOrder.ORDER and TransitionRules.NONE.
		RouteSequence route = (element != null ? RouteSequence.ofBlock(element) : RouteSequence.empty());
		return new RouteItem(route, RouteMarker.NONE, RouteOrder.ORDER, typeFilter, mode, TransitionRules.NONE);
	}

	public static RouteItem of(RouteSequence route, RouteMarker marker, RouteOrder order, EnumBitSet<RouteFlag> typeFilter,
			WaitingChance mode, TransitionRules opts) {
		// Unlike create, a null route gives no item at all.
		if (route == null) { return null; }
		return new RouteItem(route, marker, order, typeFilter, mode, opts);
	}

	private final RouteSequence route;
	/**
	 * The field mode holds the marker and options holds the waiting mode; the constructor
	 * parameters use the same crossed naming.
	 */
	private final RouteMarker mode;
	private final RouteOrder order;
	private final EnumBitSet<RouteFlag> typeFilter;
	private final WaitingChance options;
	private final TransitionRules alignment;

	private RouteItem(RouteSequence values, RouteMarker mode, RouteOrder order,
			EnumBitSet<RouteFlag> typeFilter, WaitingChance options, TransitionRules alignment) {
		this.route = values;
		this.mode = mode;
		this.order = order;
		this.typeFilter = typeFilter;
		this.options = options;
		this.alignment = alignment;
	}

	public RouteItem withKey(Block focus) {
		RouteSequence sub = route.subsequenceFrom(focus);
		// A null subsequence is passed on as null; an identical one keeps this item, so callers
		// can compare by reference.
		if (sub == null) { return null; }
		if (sub == route) { return this; }
		return new RouteItem(sub, mode, order, typeFilter, options, alignment);
	}

	public RouteItem withLink(Train train) {
		RouteSequence sub = route.fromStation(train);
		if (sub == null) { return null; }
		if (sub == route) { return this; }
		return new RouteItem(sub, mode, order, typeFilter, options, alignment);
	}

	public RouteItem withAlignment(TransitionRules alignment) {
		// Uses equals, so an equal but distinct rules object keeps this item.
		if (this.alignment.equals(alignment)) { return this; }
		return new RouteItem(route, mode, order, typeFilter, options, alignment);
	}

	public RouteItem withTypeFilter(EnumBitSet<RouteFlag> typeFilter) {
		if (this.typeFilter.equals(typeFilter)) { return this; }
		return new RouteItem(route, mode, order, typeFilter, options, alignment);
	}

	@Override
	public RouteMarker getGraph() {
		return mode;
	}

	public TransitionRules getAlignment() {
		return alignment;
	}

	public EnumBitSet<RouteFlag> getTypeFilter() {
		return typeFilter;
	}

	public RouteSequence getRoute() {
		return route;
	}

	public RouteOrder getOrder() {
		return order;
	}

	public WaitingChance getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return "Route item: " + route;
	}
}
