/*
 * A draw target that also exposes its transfer state and connection table.
 */
package app.map.layer;

import app.railway.control.TransferEntry;

public interface ConnectionStepSource extends DrawTarget {

	TransferEntry getState();
	
	ConnectionTable getTable();
}
