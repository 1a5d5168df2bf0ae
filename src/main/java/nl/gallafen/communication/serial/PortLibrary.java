/*
 * Contract for a source of ports: check a port name, list its ports, report the port types it
 * handles, and open a connection, throwing IOException on failure.
 */
package nl.gallafen.communication.serial;

import app.util.ImmutableList2;
import app.util.ImmutableSet;

import java.io.IOException;

public interface PortLibrary {

    boolean isPortAvailable(String port);

    SerialConnection openPort(String address, PortType type, String port, int baudRate) throws IOException;

    ImmutableList2<PortInfo> listPorts();

    ImmutableSet<PortType> getSupportedTypes();

}
