/*
 * Memoizes alternative-route searches per start and destination pair in a hash map: find wraps the
 * two ends in a PathKey, and findCached returns the stored list or runs the finder's
 * findAlternatives once and stores its result. Reverse searches and option checks go straight to
 * the finder and are not cached.
 */
package app.flow.path;

import app.railway.control.DirectedElement;
import app.util.ImmutableList2;
import app.util.MapFactory;

import java.util.Map;

public final class PathCache {
	private final RouteFinder2 finder;
	private final Map<PathKey, ImmutableList2<RouteNode>> cache;

	/**
	 * Counts lookups answered from the map; only toString reports it.
	 */
	private int hits = 0;

	public PathCache(RouteFinder2 finder) {
		super();
		this.finder = finder;
		cache = MapFactory.newHashMap();
	}

	public ImmutableList2<RouteNode> find(DirectedElement from, DirectedElement to) {
		return findCached(new PathKey(from, to));
	}

	public ImmutableList2<RouteNode> findCached(PathKey key) {
		ImmutableList2<RouteNode> paths = cache.get(key);
		if (paths == null) {
			paths = finder.findAlternatives(key.getFrom(), key.getTo());
			cache.put(key, paths);
		} else
			hits++;
		return paths;
	}

	public boolean hasOption(RouteFinder2.SearchOption option) {
		return finder.hasOption(option);
	}

	public ImmutableList2<RouteNode> findReverse(DirectedElement from, DirectedElement to) {
		return finder.findReverse(from, to);
	}

	@Override
	public String toString() {
		return "Path finder cache size=" + cache.size() + ", hits=" + hits;
	}
}
