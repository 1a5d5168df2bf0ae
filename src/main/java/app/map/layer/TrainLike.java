/*
 * Marker type that joins the control, selector, view and map-marker roles of a train tile.
 */
package app.map.layer;

public interface TrainLike extends ControlMarker, Selector<ShapedItem>, ItemView, MapMarker {
}
