/*
 * Immutable snapshot of voltage, current and temperature, in which NaN marks a quantity that has
 * not been measured. Readings are built directly, or assembled from channel values sorted by their
 * measure unit. The with methods return this instance when the value is unchanged and a modified
 * copy otherwise.
 */
package app.railway.control;

public final class PowerReading {

	/**
	 * All three quantities are NaN, meaning nothing has been measured.
	 */
	public static PowerReading EMPTY = new PowerReading(Float.NaN, Float.NaN, Float.NaN);

	private final float voltage, current, temperature;

	private PowerReading(float volt, float amp, float temp) {
		voltage = volt;
		current = amp;
		temperature = temp;
	}

	public static PowerReading ofVoltageCurrent(float volt, float amp) {
		return new PowerReading(volt, amp, Float.NaN);
	}

	public static PowerReading of(float volt, float amp, float temp) {
		return new PowerReading(volt, amp, temp);
	}

	public static PowerReading fromReadings(ChannelValue... dValues) {
		float curVolt = Float.NaN, curAmp = Float.NaN, curTemp = Float.NaN;
		// A later value of the same kind overwrites an earlier one. A channel that is none of the
		// three kinds is ignored, so no arguments give all NaN. The checks run in the order
		// voltage, then current, then temperature.
		for (final ChannelValue dcv : dValues) {
			final MeasureUnit channel = dcv.getChannel();
			if (channel.isVoltage()) {
				curVolt = dcv.getValue();
			} else if (channel.isCurrent()) {
				curAmp = dcv.getValue();
			} else if (channel.isTemperature()) {
				curTemp = dcv.getValue();
			}
		}
		return new PowerReading(curVolt,curAmp,curTemp);
	}

	public float getCurrent() {
		return current;
	}

	public float getByChannel(MeasureUnit channel) {
		if (channel.isVoltage()) {
			return voltage;
		}
		if (channel.isCurrent()) {
			return current;
		}
		if (channel.isTemperature()) {
			return temperature;
		}
		// A channel that is none of the three kinds has no stored value, so it reads as NaN.
		return Float.NaN;
	}

	public PowerReading withCurrent(float newCurr) {
		// With == a NaN never equals itself, so withCurrent(NaN) on a NaN current still builds a
		// new object, although that object is equal by equals.
		if (current == newCurr) {
			return this;
		}
		return new PowerReading(voltage, newCurr, temperature);
	}

	public float getTemperature() {
		return temperature;
	}

	public PowerReading withTemperature(float newTemp) {
		if (temperature == newTemp) {
			return this;
		}
		return new PowerReading(voltage, current, newTemp);
	}

	public float getVoltage() {
		return voltage;
	}

	public PowerReading withVoltage(float newVolt) {
		if (voltage == newVolt) {
			return this;
		}
		return new PowerReading(newVolt, current, temperature);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (PowerReading.class != obj.getClass()) {
			return false;
		}
		final PowerReading other = (PowerReading) obj;

		// floatToIntBits makes NaN equal to NaN and tells 0.0 apart from -0.0, which keeps equals
		// consistent with hashCode.
		return Float.floatToIntBits(voltage) == Float.floatToIntBits(other.voltage)
				&& Float.floatToIntBits(current) == Float.floatToIntBits(other.current)
				&& Float.floatToIntBits(temperature) == Float.floatToIntBits(other.temperature);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(voltage);
		result = prime * result + Float.floatToIntBits(current);
		return prime * result + Float.floatToIntBits(temperature);
	}

	@Override
	public String toString() {
		return "Voltage=" + voltage + " V, Current=" + current + " A, Temperature=" + temperature
                + " C";
	}

}
