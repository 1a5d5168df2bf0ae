/*
 * Maps a position in the array of port names to an RS232 PortInfo for that name, so listPorts can
 * build its list straight from the names Serial/IO reports.
 */
package nl.gallafen.communication.serial.rs2322;

import app.util.ImmutableList2;

import java.io.IOException;

import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;

class PortInfoSupplier implements ImmutableList2.IndexFunction<PortInfo, IOException> {

    final RS232Provider provider;
    final String[] portNames;
    
    PortInfoSupplier(RS232Provider provider, String[] portNames) {
        this.provider = provider;
        this.portNames = portNames;
    }
    
    @Override public PortInfo elementAt(int index) {
        return PortInfo.createOfType(PortType.RS232, portNames[index]);
    }
}
