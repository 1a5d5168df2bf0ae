/*
 * Kinds of track item: side, signal or route, with two tests for the signal and route kinds.
 */
package accessory;

public enum TrackItemType {

	SIDE, SIGNAL, ROUTE;
	
	public boolean isSignal() {
		return this == SIGNAL;
	}
	
	public boolean isRoute() {
		return this == ROUTE;
	}
}
