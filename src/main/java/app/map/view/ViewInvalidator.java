/*
 * A layer listener that asks the map view to redraw whenever the layer group reports a change.
 */
package app.map.view;

import app.map.layer.LayerGroup;
import app.map.layer.LayerListener;

class ViewInvalidator implements LayerListener {

	final MapView map;

	ViewInvalidator(MapView view) {
		this.map = view;
	}

	@Override
	public void onLayerChanged(LayerGroup layout) {
		this.map.invalidate();
	}

}
