/*
 * Contract for driving a map control panel: reservations, speed rounding, decoupling, a style and
 * a zoom factor, and a start and stop lifecycle.
 */
package app.listfragment;

import app.volume.Controller;

public interface MapControls {

	public void addReservation();

	public void removeReservation();

	public boolean isEnabled();

	public void roundSpeed();

	public void reset();

	public void toggleDecouple();

	public void setStyle(Controller style);

	public void setZoom(float zoomFactor);

	public void start();

	public void stop();

}
