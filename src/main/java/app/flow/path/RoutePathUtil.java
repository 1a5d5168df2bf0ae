/*
 * Builds immutable Route lists from a TrainRoute2 and cuts them into sublists. Routes are found by
 * identity of their RouteItem path. routesFrom takes the routes from a start route up to and
 * including the next blocked one. routesBefore first steps back to the nearest earlier route whose
 * block is not none.
 */
package app.flow.path;

import app.railway.control.RouteItem;
import app.railway.control.TrainRoute2;
import app.util.ImmutableList2;

import java.util.List;
import java.util.ListIterator;

public class RoutePathUtil {

	private static int indexOfRoute(List<Route> pathList, RouteItem source) {
		int i = 0;
		for (Route route : pathList) {
			if (route.getPath() == source) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public static ImmutableList2<Route> buildRoutes(TrainRoute2 source) {

		int size = source.size();
		if (size == 0) {
			return ImmutableList2.empty();
		}

		ImmutableList2<RouteItem> items = source.getItems();
		if (size == 1) {
			return ImmutableList2.of(Route.of(items.first()));
		}

		Route[] routes
		= new Route[size];
		for (int i = 0; i < size; i++) {
			routes[i] = Route.of(items.get(i));
		}

		return ImmutableList2.of(routes);
	}

	public static ImmutableList2<Route> routesBefore(ImmutableList2<Route> pathList, Route route) {
		int startIndex = indexOfRoute(pathList, route.getPath());
		// A route at index 0, or one not found, has nothing before it, so the result is empty.
		if (startIndex <= 0) {
			return ImmutableList2.empty();
		}

		ListIterator<Route> iterator = pathList.listIterator(startIndex);
		// The iterator starts at startIndex, so the first previous() returns the route just before
		// the given one; if no earlier block is set, the list restarts from its first route.
		while (iterator.hasPrevious()) {
			Route prev = iterator.previous();
			if (!prev.getBlock().isNone()) {
				return routesFrom(pathList, prev);
			}
		}
		return routesFrom(pathList, pathList.first());
	}

	public static ImmutableList2<Route> routesFrom(ImmutableList2<Route> pathList, Route route) {

		int listSize = pathList.size();
		int pathSize = listSize;

		int startIndex = indexOfRoute(pathList, route.getPath());
		// Example: with 5 routes, start 1 and route 3 blocked, pathSize becomes 4 and routes 1 to
		// 3 are returned; with none blocked, routes 1 to 4 are returned. A start that is missing
		// or last gives an empty list.
		if (startIndex >= 0 && startIndex + 1 != listSize) {

			// the path ends with the first blocked route after the start
			for (int i = startIndex + 1; i < listSize; i++) {
				if (pathList.get(i).isBlocked()) {
					pathSize = i + 1;
					break;
				}
			}
			return pathList.subList(startIndex, pathSize);
		}

		return ImmutableList2.empty();
	}
}
