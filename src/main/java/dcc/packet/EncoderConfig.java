package dcc.packet;

import app.control.NodeRegistry;

/**
 * Encoder configuration
 */
public interface EncoderConfig extends NodeRegistry {

    /**
     * Whether accessory address offsets are reversed
     * @return true if reversed offsets are used
     */
    public boolean isAccessoryOffset();


    /**
     * Addresses at or above this value get the two-byte long form.
     */
    public int getLongAddress();


    public boolean isInvertAccessoryOutput();

}
