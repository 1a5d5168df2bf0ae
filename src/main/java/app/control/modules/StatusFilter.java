package app.control.modules;

/**
 * Collects the 8-byte data packets of a STATUS_CONFIG reply for one address and CV index. A 5- or
 * 6-byte header ends the exchange: a 5-byte header ends it at once, and a 6-byte header ends it
 * once the last packet number it gives has been collected.
 */
public final class StatusFilter implements CanResponseFilter {
    // ========== fields ==========
    
    private final int
        locoAddress, cvIndex;
    
    private int
        lastSequence;
    
    
    // ========== constructor ==========
    
    public StatusFilter(int locoAddress, int cvIndex) {
        this.locoAddress = locoAddress;
        this.cvIndex = cvIndex;
    }
    
    
    // ========== methods ==========
    
    @Override
    public boolean isMatch(CanMessage message) {
        if (message.getCommand() == CanCommand.STATUS_CONFIG) {
            int s = message.payloadLength();

            if ((s == 5) || (s == 6)) {
                if ((message.getDataInt(0) == locoAddress) && (message.getDataByte(4) == cvIndex))
                    return true;
            } else if (s == 8)
                return true;
        }
        
        return false;
    }

    @Override
    public boolean isFinal(CanMessage message) {
        if (message.getCommand() == CanCommand.STATUS_CONFIG) {
            int s = message.payloadLength();

            if (((s == 5) || (s == 6)) && (message.getDataInt(0) == locoAddress)
                    && (message.getDataByte(4) == cvIndex)) {
                // A header with byte 5 equal to 3 is final only after packets 1, 2 and 3 have been
                // collected.
                return (s == 5) || (lastSequence == message.getDataByte(5));
            }
        }
        
        return false;
    }

    @Override
    public boolean isCollected(CanMessage message) {
        if ((message.getCommand() == CanCommand.STATUS_CONFIG) && (message.payloadLength() == 8)) {
            int sequence = message.getAddress();
            
            // accept only the next packet in order
            if (sequence == lastSequence + 1) {
                lastSequence = sequence;
                
                return true;
            }
        }
        
        return false;
    }
}
