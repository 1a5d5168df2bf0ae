package accessory;

import app.discovery.ServiceInfo;
import app.railway.control.CommunicationSource;
import app.station.listeners.ProtocolListener;
import app.util.DequeList;
import app.util.ImmutableList2;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortLibrary;
import nl.gallafen.communication.serial.PortLibraryRegistry;

public abstract class AbstractSerialNetworkSource extends ListenableRegistry<ProtocolListener> implements CommunicationSource {
	
	/**
	 * A null value means not loaded yet. getSerial and getAccessories load on first use, or
	 * whenever they are forced.
	 */
	private final AtomicReference<ImmutableList2<PortInfo>> serialPorts = new AtomicReference<ImmutableList2<PortInfo>>(null);
	private final AtomicReference<ImmutableList2<ServiceInfo>> networkAddresses = new AtomicReference<ImmutableList2<ServiceInfo>>(null);
	
	/**
	 * Construct a new instance.
	 */
	protected AbstractSerialNetworkSource(TaskHost host) {
		super(host);
	}
	/**
	 * Loads serial ports.
	 * 
	 * @return the serial ports, or an empty list if no port library is available
	 */
	public final static ImmutableList2<PortInfo> loadSerialPorts() {
		final PortLibrary library = PortLibraryRegistry.getLibrary();
		// Without a port library the result is an empty list, not null.
		if (library == null) return ImmutableList2.empty();
		return library.listPorts();
	}	
	/**
	 * Loads list of network names the connector is attached.
	 * <p>
	 * Loads list of IpAdress version 4 addresses next to the respective network interface names.
	 * </p>
	 * 
	 * @return the list of NetworkAddresses
	 * @throws SocketException
	 *             when an error was encountered during network address list
	 *             loading.
	 */
	private ImmutableList2<ServiceInfo> loadNetworkAddresses() throws SocketException {
		final Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
		final DequeList<ServiceInfo> addresses = DequeList.empty();
		// iterate through interfaces, collecting addresses of the Inet4 family.
		while (networks.hasMoreElements()) {
			final NetworkInterface network = networks.nextElement();
			String name = network.getName();
			String displayName = network.getDisplayName();
			// A display name that is missing or only repeats the name is blanked.
			if (displayName == null || displayName.equals(name)) displayName = "";
			
			// iterate all the InetAddresses
			final DequeList<String> result = DequeList.empty();
			final Enumeration<InetAddress> addr = network.getInetAddresses();
			while (addr.hasMoreElements()) {
				final InetAddress address = addr.nextElement();
				// Only IPv4 addresses are kept. An interface without any is still listed, with an
				// empty address list.
				if (address instanceof Inet4Address) {
					result.add(address.getHostAddress());
				}
			}
			addresses.add(ServiceInfo.of(name,displayName,result));
		}
		// return addresses
		return ImmutableList2.copyOf(addresses);
	}

	/* (non-Javadoc)
	 * @see app.railway.control.CommunicationSource#setSerial(app.util.ImmutableList2)
	 */
	@Override
	public final void setSerial(ImmutableList2<PortInfo> names) {
		// Only notifies listeners; the cached port list is left as it is.
		Iterator<ProtocolListener> iterator = getListeners().iterator();
		while (iterator.hasNext()) iterator.next().onPortsFound(this,names);
	}
	
	/* (non-Javadoc)
	 * @see app.railway.control.CommunicationSource#setAccessories(app.util.ImmutableList2)
	 */
	@Override
	public final void setAccessories(ImmutableList2<ServiceInfo> names) {
		Iterator<ProtocolListener> iterator = getListeners().iterator();
		while (iterator.hasNext()) iterator.next().onServicesFound(this,names);
	}
    
	/* (non-Javadoc)
	 * @see app.railway.control.CommunicationSource#getAccessories(boolean)
	 */
	@Override
	public ImmutableList2<ServiceInfo> getAccessories(boolean force) {
		ImmutableList2<ServiceInfo> result = networkAddresses.get();
		// Concurrent callers may both load, and the last set wins. The reference gives visibility,
		// not a single load.
		if (result == null || force) {
			try {
				result = this.loadNetworkAddresses();
			} catch (SocketException e) {
				// A failed load caches an empty list, so later unforced calls return it without
				// retrying.
				result = ImmutableList2.empty();
				e.printStackTrace();
			}
			networkAddresses.set(result);
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see app.railway.control.CommunicationSource#getSerial(boolean)
	 */
	@Override	
	public ImmutableList2<PortInfo> getSerial(boolean force) {
		ImmutableList2<PortInfo> result = serialPorts.get();
		if (result == null || force) {
			result = loadSerialPorts();
			serialPorts.set(result);
		}
		return result;
	}
}
