/*
 * Hosts a MapView inside a FrameLayout and gives it a layer model and element filter set earlier
 * through setModelAndSelector. The fields hold those values until onCreateView builds the view.
 * onDestroy detaches the model, and MapView.setModel then removes its listener and disposes it.
 */
package app.listfragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.map.view.ElementFilter;
import app.map.view.MapView;
import app.map.layer.LayerGroup;

public final class MapFragment extends Fragment {

	private LayerGroup  model;
	private MapView     mapView;
	private ElementFilter selector;

	@Override
	public void onDestroy() {
		// Passing null makes the view unregister from the current model and dispose it, so the
		// layers are released before the fragment goes.
		this.mapView.setModel(null);
		this.model = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mapView = new MapView(getActivity());
		LayerGroup model = this.model;
		// The selector is applied only when a model is present; with no model the new view gets
		// neither.
		if(model != null) {
			this.mapView.setModel(model);
			this.mapView.setSelector(this.selector);
		}
		FrameLayout layout = new FrameLayout(getActivity());
		layout.addView(this.mapView);
		return layout;
	}

  /**
   * Only stores the values. A map view picks them up when onCreateView builds it.
   */
  public void setModelAndSelector(LayerGroup model, ElementFilter selector) {
    this.model    = model;
    this.selector = selector;
  }
}
