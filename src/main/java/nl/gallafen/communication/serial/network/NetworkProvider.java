/*
 * Supplies serial ports that live on remote serial servers. A set of ServerEntry objects is filled
 * from the serial.port.network system property in a static initializer. Each entry is a host and
 * TCP port with a lazily opened SerialServerConnection. The set may grow when a port name
 * "@host:..." names an unknown host and resolveByName is set. The set is immutable and replaced
 * whole under the provider's lock, so readers get a snapshot. Listing merges the entries' port
 * lists; opening finds the entry from the name's "@host:" part and wraps the server's VirtualPort
 * in a NetworkSerialPort.
 */
package nl.gallafen.communication.serial.network;

import app.discovery.HostAddress;
import app.discovery.PeerInfo;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.util.Values;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.AbstractSerialPortType;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;

public final class NetworkProvider extends AbstractSerialPortType {
	static final Logger logger = Logger.getLogger(NetworkProvider.class.getName());

	/**
	 * Read once at class load: a comma-separated list such as "localhost, [fe80::1]:7200", or
	 * empty when the property is unset.
	 */
	private static final String configuredServers = System.getProperty("serial.port.network", "").trim();
	private static final NetworkProvider INSTANCE;

	static {
		// The shared instance uses a 2000 ms connect timeout and resolves unknown "@host:" names
		// on demand.
		NetworkProvider provider = new NetworkProvider(2000, true);
		provider.replaceEntries(provider.parseEntries(configuredServers));
		INSTANCE = provider;
	}

	/**
	 * Replaced whole, never mutated, so a set returned by getEntries stays unchanged after later
	 * edits.
	 */
	private ImmutableSet<ServerEntry> entries = ImmutableSet.empty();
	private final int timeout;
	private final boolean resolveByName;

	public NetworkProvider(int timeout, boolean resolveByName) {
		super(PortType.RS232, PortType.FTDI, PortType.NETWORK);
		this.timeout = timeout;
		this.resolveByName = resolveByName;
	}

	private ServerEntry findEntry(HostAddress address, int port) {
		for (ServerEntry entry : getEntries())
			if (entry.matches(address, port))
				return entry;
		return null;
	}

	/**
	 * Entries missing from the new set are closed; entries present in both stay open, since
	 * equality is by address and port. Returns whether the set changed.
	 */
	private synchronized boolean replaceEntries(Collection<ServerEntry> newEntries) {
		boolean result = false;
		newEntries = ImmutableSet.copyOfCollection(newEntries);
		ImmutableSet<ServerEntry> entries = getEntries();
		if (!entries.equals(newEntries)) {
			for (ServerEntry entry : entries)
				if (!newEntries.contains(entry))
					entry.close();
			// newEntries now refers to the ImmutableSet copy made above, so the cast cannot fail.
			this.entries = (ImmutableSet<ServerEntry>) newEntries;
			result = true;
		}
		return result;
	}

	private synchronized boolean addEntry(ServerEntry entry) {
		boolean result = false;
		ImmutableSet<ServerEntry> entries = getEntries();
		// A null from a failed createEntry and an entry equal to one already present are both
		// refused with false.
		if (entry != null && !entries.contains(entry)) {
			this.entries = entries.plus(entry);
			result = true;
		}
		return result;
	}

	private synchronized ServerEntry resolveEntry(String name) {
		ServerEntry entry = createEntry(name);
		// If createEntry returns an entry already in the set, addEntry refuses it and null is
		// returned.
		return addEntry(entry) ? entry : null;
	}

	private ServerEntry findEntryForName(String name) {
		if (name.isEmpty() || name.charAt(0) != '@')
			return null;
		int i = name.indexOf(':');
		if (i < 0)
			return null;
		name = name.substring(1, i);
		for (ServerEntry entry : getEntries())
			if (entry.getAddress().getName().equals(name))
				return entry;
		// The name carries no server port, so a resolved host gets the default port 7127.
		return resolveByName ? resolveEntry(name) : null;
	}

	private synchronized ImmutableSet<ServerEntry> parseEntries(String configured) {
		if (configured.length() == 0)
			return ImmutableSet.empty();
		DequeList<ServerEntry> entries = DequeList.empty();
		// Splits on commas with optional following whitespace; each part is trimmed and parts that
		// cannot be resolved are dropped.
		String[] list = configured.split(",\\s*");
		for (String name: list) {
			String str = name.trim();
			ServerEntry entry = createEntry(str);
			if (entry != null)
				entries.add(entry);
		}	
		return ImmutableSet.copyOfList(entries);
	}

	public static final NetworkProvider getInstance() {
		return INSTANCE;
	}

	// Accepts "host", "host:port" or "[host]:port"; the port defaults to 7127
	private synchronized ServerEntry createEntry(String address) {
		int port = 7127;
		String host = address;
		// Without ']' a ':' counts only when it is the sole colon, so "host:7200" gives port 7200,
		// while "::1" keeps the whole string as host with port 7127.
		int index = address.lastIndexOf(']');
		if (index < 0) {
			index = address.lastIndexOf(':');
			if (index >= 0 && index == address.indexOf(':')) {
				port = Values.parseInt(address.substring(index + 1), port);
				host = address.substring(0, index);
			}
		} else {
			// Bracketed form: "[fe80::1]:7200" takes the host between '[' and ']' and the port
			// after the first ':' following ']'; without such a colon the port stays 7127.
			int next = address.indexOf('[');
			int colon = address.indexOf(':',index + 1);
			if (colon >= 0)
				port = Values.parseInt(address.substring(colon + 1), port);
			host = address.substring(next + 1,index);
		}
		try {
			HostAddress hostAddress;
			// Any host beginning with "local", such as "localhost", maps to the local host
			// address.
			if (host.startsWith("local"))
				hostAddress = HostAddress.ofLocalhost();
			else
				hostAddress = HostAddress.of(host);
			if (hostAddress != null) {
				// An existing entry with the same address and port is returned instead of a new
				// one, so its open connection is kept.
				ServerEntry entry = findEntry(hostAddress, port);
				if (entry == null)
					entry = new ServerEntry(hostAddress, port,timeout);
				return entry;
			}
		} catch (IOException e) {	
			logger.config("Could not find serial server: " + address);
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public ImmutableList2<PortInfo> listPorts() {
		// Works on one snapshot; a single entry's list is returned as is, several are concatenated
		// in iteration order. An unreachable server contributes an empty list.
		ImmutableSet<ServerEntry> entries = getEntries();
		if (entries.isEmpty())
			return ImmutableList2.empty();
		else if (entries.size() == 1) {
			return entries.getFirst().listPorts();
		} else {
			DequeList<PortInfo> list = DequeList.empty();
			for (ServerEntry entry : entries)
				list.addAll(entry.listPorts());
			return ImmutableList2.copyOf(list);
		}
	}

	@Override
	public boolean isPortAvailable(String portName) {
		// Only checks that a server entry exists or can be resolved for the "@host:" part,
		// possibly adding it to the set; the server is not asked about the port itself.
		return findEntryForName(portName) != null;
	}

	@Override
	public NetworkSerialPort openPort(String portName, PortType portType, String interfaceName,int receiveTimeout) throws IOException {
		// getConnection opens the socket on first use, so this can block for up to the connect
		// timeout.
		ServerEntry entry = findEntryForName(portName);
		if (null == entry)
			throw new IOException("Cannot find entry for portname '" + portName + "'");
		VirtualPort virtualPort = entry.getConnection().openPort(portName, portType, interfaceName,receiveTimeout);
		return new NetworkSerialPort(virtualPort, interfaceName,receiveTimeout);
	}

	public synchronized ImmutableSet<ServerEntry> getEntries() {
		return entries;
	}

	/**
	 * A later name lookup with resolveByName set may add entries again.
	 */
	public synchronized void closeEntries() {
		for (ServerEntry entry : entries)
			entry.close();
		entries = ImmutableSet.empty();
	}

	/**
	 * Equality and hash use only address and port, so the set holds at most one entry per server.
	 */
	static final class ServerEntry {
		private final HostAddress address;
		private final int port;
		private final int timeout;
		private SerialServerConnection connection;

		public ServerEntry(HostAddress address, int port, int timeout) {
			this.address = address;
			this.port = port;
			this.timeout = timeout;
		}

		/**
		 * The connection field is kept; getConnection sees it closed and opens a new one on next
		 * use.
		 */
		public synchronized void close() {
			if (connection != null)
				try {
					connection.close();
				} catch (IOException e) {
					logger.warning(e.getMessage());
				}
		}

		public boolean matches(HostAddress address, int port) {
			return this.address.equals(address) && this.port == port;
		}

		public HostAddress getAddress() {
			return address;
		}

		public synchronized SerialServerConnection getConnection() throws IOException {
			// Reconnects when never opened or after the socket was closed, and announces the local
			// peer info on each new connection before handing it out.
			if (connection == null || connection.isClosed()) {
				connection = new SerialServerConnection(address, port, timeout);
				connection.sendServerInfo(PeerInfo.local());
			}
			return connection;
		}
		
		public ImmutableList2<PortInfo> listPorts() {
			try {
				// I/O failures, including a failed connect, are logged and reported as no ports,
				// so one unreachable server does not stop listing on others.
				return getConnection().listPorts();
			} catch (IOException e) {
				logger.warning(e.getMessage());
				return ImmutableList2.empty();
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			else if (obj == null || ServerEntry.class != obj.getClass())
				return false;
			ServerEntry sel = (ServerEntry) obj;
			return matches(sel.address, sel.port);
		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals, keeping the two consistent.
			return this.port ^ address.hashCode();
		}

		@Override
		public String toString() {
			String name = address.getName();
			return new StringBuilder().append(name).append(':').append(port).toString();
		}
	}

}
