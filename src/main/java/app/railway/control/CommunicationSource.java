/*
 * Operable source for ProtocolListener that holds serial port and accessory service lists, each
 * with a setter and a getter taking a test flag.
 */
package app.railway.control;

import app.discovery.ServiceInfo;
import app.station.listeners.ProtocolListener;
import app.util.ImmutableList2;
import nl.gallafen.communication.serial.PortInfo;

public interface CommunicationSource extends Operable<ProtocolListener> {
	
	
	void	setSerial(ImmutableList2<PortInfo> serviceNames);
	
	void	setAccessories(ImmutableList2<ServiceInfo> serviceNames);

	ImmutableList2<ServiceInfo> getAccessories(boolean test);

	ImmutableList2<PortInfo> getSerial(boolean test);

}
