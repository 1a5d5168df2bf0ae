/*
 * Describes one accessory write: channel address, protocol, set flag, bit mask, and whether it is
 * active.
 */
package app.control.accessory;

import app.control.SessionMarker;
import train.net.protocol.DecoderProtocol;

public interface AccessoryRequest extends SessionMarker {
	
	int getAddress();
	
	DecoderProtocol getProtocol();
	
	boolean isSet();
	
	int getBitMask();
	
	boolean isActive();
	
}
