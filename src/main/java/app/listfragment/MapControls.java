package app.listfragment;

import app.core.railway.android.volume.Controller;

/**
 * Contract for a map control. The interface itself imposes no call order.
 */
public interface MapControls {

	public void clear();

	public void finish();

	public boolean isEnabled();

	public void pause();

	public void reset();

	public void resume();

	public void setStyle(Controller style);

	public void setZoom(float zoomFactor);

	public void start();

	public void stop();

}
