/*
 * Maps each one-byte command code of the serial packet protocol to a constant and back, using a
 * value map built once from all constants. Codes with no constant resolve to UNKNOWN through
 * fromValue, or to the receiver itself through forValue.
 */
package nl.gallafen.communication.serial.network;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum Command implements IntValued<Command> {
    
    /**
     * No operation
     */
    NOP         ( 0x00 ),
    PORTS       ( 0x01 ),
    OPEN        ( 0x02 ),
    CONNECT     ( 0x03 ),
    PIN         ( 0x04 ),
    AVAILABLE   ( 0x05 ),
    
    DATA        ( 0x06 ),        
    FLUSH       ( 0x07 ),
    CLOSE       ( 0x08 ),
    
    INFO        ( 0x0A ),
    
    /**
     * Default for unknown command
     */
    UNKNOWN     ( -1   );
        
    private final int value;
    
    private static final EnumValueMap<Command> lookup = EnumValueMap.of(values());
    
    Command(int value) {
        this.value = value;
    }
    
    /**
     * Packet.getCommand passes an unsigned byte here, so a code such as 0x09 or 0xFF yields
     * UNKNOWN.
     */
    public static Command fromValue(int value) {
        return lookup.getOrDefault(value, UNKNOWN);
    }
    
    @Override
    public Command forValue(int value) {
        return lookup.getOrDefault(value, this);
    }
    
    @Override
    public int getValue() {
        return this.value;
    }
      
    /**
     * True for PORTS and OPEN.
     */
    public boolean isQuery() {
        return this == PORTS || this == OPEN;
    }
}
