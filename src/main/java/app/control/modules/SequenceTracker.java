/*
 * Tracks a configuration data stream across CAN messages. A 6- or 7-byte CONFIG_STREAM header sets
 * the expected data length and value. Each 8-byte packet is collected and lowers the remaining
 * count by 8. CONFIG_REQUEST responses are matched but are never collected and never end the
 * exchange.
 */
package app.control.modules;

public final class SequenceTracker implements CanResponseFilter {
    // ========== fields ==========
    
    private int
        address, sequence;
    
    private short
        value;
    
    
    // ========== methods ==========
    
    public short getValue() {
        return value;
    }
    
    @Override
    public boolean isMatch(CanMessage message) {
        CanCommand msgCmd = message.getCommand();
        
        if (msgCmd == CanCommand.CONFIG_STREAM) {
            final int DATA_LEN = message.payloadLength();

            if (DATA_LEN == 8)
                return true;
            
            if ((DATA_LEN == 6) || (DATA_LEN == 7)) {
                final int A = message.getDataInt(0),
                        V = message.getDataShort(4);

                address = A;
                // The header's first int sets both fields; sequence is then counted down as
                // packets arrive.
                sequence = A;
                value = (short)V;

                return true;
            }
        } else if ((msgCmd == CanCommand.CONFIG_REQUEST) && message.isResponse()) {
            return true;
        }
        
        return false;
    }
    
    public int getSequence() {
        return address;
    }

    @Override
    public boolean isFinal(CanMessage message) {
        if (message.getCommand() == CanCommand.CONFIG_STREAM) {
            final int DATA_LEN = message.payloadLength();

            // With a header length of 20, the remaining count reads 20, 12 and 4 as packets are
            // collected, and isFinal holds once it is 8 or less.
            return (DATA_LEN == 8) && (sequence <= DATA_LEN);
        } else {
            return false;
        }
    }

    @Override
    public boolean isCollected(CanMessage message) {
        if (message.getCommand() == CanCommand.CONFIG_STREAM) {
            final int DATA_LEN = message.payloadLength();

            if (DATA_LEN == 8) {
                sequence -= DATA_LEN;

                return true;
            }
        }
        
        return false;
    }
}
