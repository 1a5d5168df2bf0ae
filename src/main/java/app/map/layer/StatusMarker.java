/*
 * Tile markers; TrackDrawer gives RESERVED, MANUAL and LIMITED distinct colours.
 */
package app.map.layer;

/**
 * Marker drawn over an accessory tile: reserved by a route, in manual mode, or limited to some of
 * its states. Reserved wins over manual, which wins over limited.
 */
public enum StatusMarker {
	RESERVED, MANUAL, LIMITED
}
