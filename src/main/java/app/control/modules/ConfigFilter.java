/*
 * Recognizes the CAN responses to one configuration read, identified by owner, device address, CV
 * index and page.
 */
package app.control.modules;

class ConfigFilter implements CanResponseFilter {
    // ========== fields ==========
    
    final CentralStationChannel
        owner;
    
    final int
        address, cvIndex, pageIndex;
    
    
    // ========== constructor ==========
    
    ConfigFilter(CentralStationChannel owner, int address, int cvIndex, int pageIndex) {
        this.owner = owner;
        this.address = address;
        this.cvIndex = cvIndex;
        this.pageIndex = pageIndex;
    }
    
    
    // ========== methods ==========
    
    @Override
    public boolean isMatch(CanMessage message) {
        return (message.isResponse() && (message.payloadLength() >= 6)
                && (message.getCommand() == CanCommand.READ_CONFIG)
                && (message.getDataInt(0) == address)
                && ((message.getDataShort(4) & 0x3ff) == cvIndex));
    }

    @Override
    public boolean isFinal(CanMessage message) {
        // The bits above the CV index carry the page, so 0x0C05 yields page 3 and ends the
        // exchange when pageIndex is 3.
        return message.getDataShort(4) >>> 10 == pageIndex;
    }

    @Override
    public boolean isCollected(CanMessage message) {
        // Only 7-byte payloads are collected; a matching 6-byte response can end the exchange
        // without adding data.
        return message.payloadLength() == 7;
    }
}
