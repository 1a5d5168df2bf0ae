/*
 * Serves the RS232 port type through Serial/IO. listPorts turns the library's port names into
 * PortInfo entries. openPort wraps a new SerialPortLocal in an Rs232Connection, which the caller
 * then configures and connects.
 */
package nl.gallafen.communication.serial.rs2322;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import app.util.ImmutableList2;
import app.util.Platform;

import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.AbstractSerialPortType;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialConnection;

/**
 * Implements the serial port access using the Serial/IO library.
 */
public final class RS232Provider extends AbstractSerialPortType {

    private static Logger LOG = Logger.getLogger(RS232Provider.class.getName());

    public RS232Provider() {
        super(PortType.RS232);
    }

    @Override public ImmutableList2<PortInfo> listPorts() {
        try {
            String[] portNames = SerialPortLocal.getPortList();
            return ImmutableList2.generate(new PortInfoSupplier(this, portNames), portNames.length);
        } catch (Throwable th) {
            if (LOG.isLoggable(Level.WARNING)) LOG.warning(th.getMessage());
        }
        return ImmutableList2.empty();
    }

    @Override public SerialConnection openPort(String portName, PortType type, String name, int timeout) {
        // Returns null for a port type this provider does not support.
        if (supportsType(type)) {
            // on macOS the port is opened without its "/dev/tty." prefix
            if (Platform.getInstance().getOs().isMac() && portName.startsWith("/dev/tty.")) {
                // Removes the 9-character prefix, so /dev/tty.usbserial is opened as usbserial.
                portName = portName.substring(9);
            }
            SerialConfig config = new SerialConfig(portName);
            SerialPortLocal port = new SerialPortLocal(config);
            if (name != null) port.setName(name);
            if (LOG.isLoggable(Level.CONFIG)) {
                // Logs whether Serial/IO supports setting and reading the transmit timeout;
                // connect sets it when handshaking.
                LOG.config("setTimeoutTx=" + port.isSupported("setTimeoutTx"));
                LOG.config("getTimeoutTx=" + port.isSupported("getTimeoutTx"));
            }
            return new Rs232Connection(port, timeout);
        }
        return null;
    }
}
