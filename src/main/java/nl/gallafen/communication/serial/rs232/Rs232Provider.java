/*
 * Lists and opens local serial ports through the gnu.io CommPortIdentifier registry, considering
 * only identifiers of serial type. listPorts reports each port's name with its current owner,
 * empty when free, and turns any failure into a logged warning. openPort searches the registry by
 * exact name and returns an Rs232Port. When no port can be opened it throws FileNotFoundException,
 * including when the port is in use or the mode is not supported.
 */
package nl.gallafen.communication.serial.rs232;

import app.util.DequeList;
import app.util.ImmutableList2;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import nl.gallafen.communication.serial.AbstractSerialPortType;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialConnection;

public class Rs232Provider extends AbstractSerialPortType {
	private static Logger logger = Logger.getLogger(Rs232Provider.class.getName()); 
	
	public Rs232Provider() {
		super(PortType.RS232);
	}
	
	@Override
	public ImmutableList2<PortInfo> listPorts() {
		DequeList<PortInfo> ports = DequeList.empty();
		try {
			Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
			while (portList.hasMoreElements()) {
				CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					String owner = portId.isCurrentlyOwned() ? portId.getCurrentOwner() : "";
					ports.add(PortInfo.createWithAddress(portId.getName(), owner));
				}
			}
		} catch (Throwable e) {
			if (logger.isLoggable(Level.WARNING))
				logger.warning(e.getMessage());
		}
		return ImmutableList2.copyOf(ports);
	}
	
	@Override
	@SneakyThrows
	public SerialConnection openPort(String portName, PortType serialMode, String interfaceName, int timeout) {
		// Only the RS232 mode is supported; other modes go straight to the FileNotFoundException
		// at the end.
		if (supportsType(serialMode))
			try {
				Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
				while (portList.hasMoreElements()) {
					CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
					if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
						if (portId.getName().equals(portName)) {
							if (portId.isCurrentlyOwned() && logger.isLoggable(Level.INFO))
								logger.info("Serial port '" + portId.getName() + "' currently owned by '" + portId.getCurrentOwner() + "'.");
							else {
								// Opens with the interface name as owner and waits up to timeout
								// ms for ownership; the same value becomes the port's receive
								// timeout.
								SerialPort port = (SerialPort) portId.open(interfaceName, timeout);
								if (port != null)
									return new Rs232Port(port, timeout);
							}
						}
					}
				}
			} catch (PortInUseException e) {
				// Rethrown through @SneakyThrows, so callers see one exception type for a port
				// that cannot be opened.
				throw new FileNotFoundException(e.getMessage());
			}
		throw new FileNotFoundException("Cannot find port '" + portName + "' for interface " + interfaceName);
	}
}
