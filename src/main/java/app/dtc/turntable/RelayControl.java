/*
 * Switches the interface relay for an address; ControlRouter passes 0 to switch off.
 */
package app.dtc.turntable;

public interface RelayControl {
	
	public boolean setRelay(int addr);
}
