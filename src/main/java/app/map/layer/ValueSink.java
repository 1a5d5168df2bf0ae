package app.map.layer;

import app.railway.control.RollingStock;

/**
 * Applies state to a RollingStock; also a TaskRunner.
 */
public interface ValueSink extends TaskRunner {

	/**
	 * Apply state to the item.
	 *
	 * @param item service
	 */
	void accept(RollingStock item);
}
