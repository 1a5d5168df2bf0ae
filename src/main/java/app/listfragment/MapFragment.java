package app.listfragment;

import a.a.a.a.l;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.map.view.ElementFilter;
import app.map.view.MapView;
import app.map.layer.LayerGroup;

public final class MapFragment extends l {

	private LayerGroup  model;
	private MapView     mapView;
	private ElementFilter selector;

	@Override
	public void K() {
		this.mapView.setModel(null);
		this.model = null;
		super.K();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new map view is built on each call. The model and selector are applied only when a
		// model is present.
		this.mapView = new MapView(m());
		LayerGroup model = this.model;
		if(model != null) {
			this.mapView.setModel(model);
			this.mapView.setSelector(this.selector);
		}
		FrameLayout layout = new FrameLayout(m());
		layout.addView(this.mapView);
		return layout;
	}

  /**
   * Only stores the values. A map view picks them up when a(...) builds it.
   */
  public void setModelAndSelector(LayerGroup model, ElementFilter selector) {
    this.model    = model;
    this.selector = selector;
  }
}
