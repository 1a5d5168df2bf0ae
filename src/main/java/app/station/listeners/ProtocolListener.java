/*
 * Reports what a communication source found, network services and serial ports, each as an
 * immutable list.
 */
package app.station.listeners;

import app.discovery.ServiceInfo;
import app.railway.control.CommunicationSource;
import app.util.ImmutableList2;
import nl.gallafen.communication.serial.PortInfo;

public interface ProtocolListener extends Listener {

	void onServicesFound(CommunicationSource _source, ImmutableList2<ServiceInfo> _services);

	void onPortsFound(CommunicationSource _source, ImmutableList2<PortInfo> _ports);

}
