package app.railway.control;

/**
 * A value for a channel.
 */
public final class ChannelValue  {
	/** The channel ID. */
	private final MeasureUnit channel;
	/** The measured value. */
	private final float value;
	/** 
	 * Create a new channel value pair. 
	 * @param channel the channel ID
	 * @param value the measured value
	 */
	public ChannelValue(MeasureUnit channel, float value) {
		this.channel = channel;
		this.value = value;
	}
	/** @return the channel ID. */
	public MeasureUnit getChannel() {
		return channel;
	}
	/** @return the measured value. */
	public float getValue() {
		return value;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (ChannelValue.class != obj.getClass()) {
			return false;
		}
		ChannelValue ua = (ChannelValue)obj;
		// The channel is compared by identity and the value with float `==`. A NaN value never
		// equals another object's value.
		return channel == ua.channel && value == ua.value;
	}
	@Override
	public int hashCode() {
		// The channel must not be null, since its hash is taken.
		return channel.hashCode() ^ Float.floatToIntBits(value);
	}
	@Override
	public String toString() {
		return "Channel " + channel + " = " + value;
	}
}
