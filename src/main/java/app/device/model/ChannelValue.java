package app.device.model;

/**
 * The value of a channel.
 *
 */
public final class ChannelValue {

    /**
     * The channel number
     */
    private final int channel;

    /**
     * The channel value
     */
    private final float value;

    /**
     * Creates a new paket
     *
     * @param channel the channel index
     * @param value   the current value
     */
    public ChannelValue(int channel, float value) {
        // Both fields are final, so an instance never changes after construction.
        this.channel = channel;
        this.value = value;
    }

    /**
     * Returns the channel index
     *
     * @return the channel index
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Returns the value of the channel
     *
     * @return the value
     */
    public float getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            ChannelValue other = (ChannelValue) obj;
            // The channel is compared first, as a cheap int test.
            if (channel != other.channel) {
                return false;
            }
            if (value != other.value) {
                return false;
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        // XORs the channel with the raw float bits: channel 1 with value 1.0f (0x3F800000) gives
        // 0x3F800001.
        return channel ^ Float.floatToIntBits(value);
    }

    @Override
    public String toString() {
        return "Channel " + channel + " = " + value;
    }

}
