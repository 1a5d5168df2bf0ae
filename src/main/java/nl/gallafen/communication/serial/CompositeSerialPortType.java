/*
 * Presents several port libraries as one. Listing concatenates the ports of every library. Opening
 * a port delegates to the first library, in set order, that supports the requested type and
 * accepts the port id. The composite itself reports every PortType as supported.
 */
package nl.gallafen.communication.serial;

import app.util.ImmutableList2;
import app.util.ImmutableSet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

/**
 * Multiple serial drivers are combined to access different physical serial ports.
 */
public final class CompositeSerialPortType extends AbstractSerialPortType {
	private final ImmutableSet<PortLibrary> ports;

	private CompositeSerialPortType(ImmutableSet<PortLibrary> ports) {
		super(PortType.values());
		this.ports = ports;
	}

	/**
	 * A single library is returned unwrapped. An empty collection gives a composite whose
	 * listPorts is empty and whose openPort always throws.
	 */
	public static PortLibrary combine(Collection<PortLibrary> ports) {
		ImmutableSet<PortLibrary> set = ImmutableSet.copyOfCollection(ports);
		return ports.size() == 1 ? set.getFirst() : new CompositeSerialPortType(set);
	}

	@Override
	public ImmutableList2<PortInfo> listPorts() {
		ImmutableList2<PortInfo> lst = ImmutableList2.empty();
		for (PortLibrary sp : ports) {
			lst = lst.appendAll(sp.listPorts());
		}
		return lst;
	}

	@Override
	public SerialConnection openPort(String desc, PortType type, String name, int portNumber) throws IOException {
		for (PortLibrary sp : ports) {
			//Check the type and the port
			if (!sp.getSupportedTypes().contains(type) || !sp.isPortAvailable(desc)) {
				continue;
			}

			return sp.openPort(desc, type, name, portNumber);
		}

		// Reached when no library qualified; the FileNotFoundException names the port, the type
		// and the interface.
		throw new FileNotFoundException("Cannot find port '" + desc + "' with type '" + type.name() + "' for interface " + name);
	}
}
