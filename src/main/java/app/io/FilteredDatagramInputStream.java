package app.io;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads packets from a UDP socket, accepting only those that come from the
 * predefined source address.
 */
public final class FilteredDatagramInputStream extends AbstractDatagramInputStream<DatagramSocket> {

	private static Logger LOG3 = Logger.getLogger(FilteredDatagramInputStream.class.getName());

	private final InetAddress source;

	public FilteredDatagramInputStream(final DatagramSocket socket, final InetAddress address,
					 int priority,
					 int size,
					 PayloadFilter filter) {
		super(socket, priority, size,
				  filter, "Datagram input stream");
		// This is assigned after super. accepts only runs once the reader thread is started, which
		// the constructor does not do.
		this.source = address;
	}

	@Override
	protected boolean accepts(final InetAddress arrival) {
		// Only the address is compared, so packets from any port of the source are accepted.
		final boolean result = arrival.equals(source);
		// Every rejected packet is logged.
		if (!result) if (LOG3.isLoggable(Level.INFO)) LOG3.info("Packet received from other address: " + arrival);
		return result;
	}

} // end of FilteredDatagramInputStream
