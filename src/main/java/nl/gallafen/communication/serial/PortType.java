/*
 * Kinds of port, each with an integer code; lookups turn a code back into its kind.
 */
package nl.gallafen.communication.serial;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum PortType implements IntValued<PortType> {
    RS232(0),
    FTDI(1),
    NETWORK(10),
    UNKNOWN(-1);

    private static final EnumValueMap<PortType> lookup = EnumValueMap.of(values());

    public static PortType fromValue(int value) {
        // Any code without a constant, such as 5, gives UNKNOWN.
        return lookup.getOrDefault(value, UNKNOWN);
    }

    private final int value;

    private PortType(int key) {
        this.value = key;
    }

    @Override
    public PortType forValue(int key) {
        // Unmapped codes return the receiver: RS232.forValue(5) is RS232, while FTDI.forValue(10)
        // is NETWORK.
        return lookup.getOrDefault(key, this);
    }

    @Override
    public int getValue() {
        return this.value;
    }

}
