/*
 * Starts, stops, resets and releases routes per start block, keeping one ScanController per block
 * in a RouteLookup cache. Only startRoute can create a controller. The other calls act on an
 * existing controller, or fall back to SignalUtils2 on the block itself. When isEnabled is false,
 * a start is refused, logged, and the block is stopped.
 */
package accessory;

import app.flow.path.ScanController;
import app.railway.control.LayoutController;
import app.railway.control.Platform;
import app.railway.control.TrackBlock;

import java.util.logging.Logger;

/**
 * Route start/stop dispatcher
 * 
 * 
 */
public final class RouteRegistry extends RouteDispatcher<TrackBlock> {

	private static final Logger logger = Logger.getLogger(RouteRegistry.class.getName());
	
	/**
	 * The cache is given this registry, so that missing entries are built by createRunner with the
	 * inherited executor and listener and the layout controller.
	 */
	private final KeyedCache<TrackBlock, ScanController> routeLookup = new RouteLookup(
			this);
	private final LayoutController license;

	/**
	 * Create new instance
	 * 
	 * @param license
	 *            the layout controller
	 */
	public RouteRegistry(LayoutController license) {
		this.license = license;
	}

	final ScanController createRunner(TrackBlock key) {
		return new ScanController(executor, license, key, listener);
	}

	public void startRoute(TrackBlock startBlock, Platform route,
			boolean execute) {
		if (!isEnabled()) {
			logger.config("Route cannot be started, because not allowed by license");
			SignalUtils2.stopBlock(startBlock);
			return;
		}
		// 1. Find the route
		ScanController router = routeLookup.getOrCreate(startBlock);
		// getOrCreate may still return null, and then the request is silently dropped.
		if (router != null) {
			// 2. Start the route
			router.start(route, execute);
		}
	}

	public void stopRoute(TrackBlock startBlock) {
		// 1. Find the route
		ScanController router = routeLookup.get(startBlock);
		// get never creates a controller. When none exists, the block itself is stopped.
		if (router != null) {
			// 2. Stop the route
			router.finish();
		} else
			SignalUtils2.stopBlock(startBlock);
	}

	public void stopAllRoutes() {
		// Cleanup all routes
		for (ScanController router : routeLookup.drain()) {
			// drain empties the cache, so a later startRoute builds a fresh controller for each
			// block.
			router.stop();
		}
	}

	public void resetRoute(TrackBlock startBlock) {
		// Unlike releaseRoute, the controller is taken out of the cache before being stopped, so
		// the next start for this block creates a new one.
		ScanController findRoute = routeLookup.remove(startBlock);
		if (findRoute != null) {
			findRoute.stop();
		}
	}

	public void releaseRoute(TrackBlock startBlock) {
		ScanController findRoute = routeLookup.get(startBlock);
		// A cached controller is stopped but stays cached. Without one, SignalUtils2 sets the
		// block to automatic if it is stopped.
		if (findRoute != null) {
			findRoute.stop();
		} else
			SignalUtils2.setAutomaticIfStopped(startBlock);
	}

}
