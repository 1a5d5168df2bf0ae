/*
 * Holds the last state written for one numbered channel (address, decoder, speed, direction and
 * function bits) plus an idle counter. A caller can compare new values with isChanged before
 * storing them with update. While the channel stays stopped with no functions on, each isExpired
 * call advances the counter until it passes a limit. reset clears every field except the fixed
 * number.
 */
package fcc;

import app.railway.control.Direction;
import train.net.protocol.Address;
import app.util.TextFormatter;

public class FccChannel {

	private int address;
	private Address decoder;
	private int speed;
	private Direction direction;
	private int functionMask;
	private int repeatCount;
	private final int number;

	public FccChannel(int number) {
		this.number = number;
	}

	public void reset() {
		this.address = 0;
		this.decoder = null;
		this.speed = 0;
		this.direction = Direction.NONE;
		this.functionMask = 0;
		this.repeatCount = 0;
	}

	public void update(int loco, Address addr, int speed, Direction direction, int functionMask) {
		this.address = loco;
		this.decoder = addr;
		this.speed = speed;
		this.direction = direction;
		this.functionMask = functionMask;
		// an idle channel starts counting once; a running one stops counting
		this.repeatCount = (speed > 0 || functionMask != 0) ? 0 : (repeatCount == 0 ? 1 : repeatCount);
	}

	/**
	 * Counts one more round of an idle channel.
	 *
	 * @return true once the count passes the limit
	 */
	public boolean isExpired(int limit) {
		// The increment only happens while counting; with limit 3 and count 1, calls return false,
		// false, true as the count moves to 2, 3, 4.
		return repeatCount != 0 && ++repeatCount > limit;
	}

	/**
	 * Gets the address set by the last update, 0 after a reset.
	 *
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}

	public boolean isChanged(int address, Address decoder, int speed, Direction direction, int functionMask) {
		// The decoder is compared by reference, so an equal but distinct Address object counts as
		// a change.
		return this.address != address
			|| this.decoder != decoder
			|| this.speed != speed
			|| this.direction != direction
			|| this.functionMask != functionMask;
	}

	public int getNumber() {
		return number;
	}

	public Address getDecoder() {
		return decoder;
	}

	public Direction getDirection() {
		return direction;
	}

	public int getFunctionMask() {
		return functionMask;
	}

	public int getSpeed() {
		return speed;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder(96);
		out.append("Channel: ").append(getNumber());
		out.append(", address=").append(getAddress());
		out.append(", decoder=").append(getDecoder());
		out.append(", speed=").append(getSpeed());
		out.append(", direction=").append(getDirection());
		out.append(", functionMask=");
		TextFormatter.appendBinary(out, getFunctionMask(), 17);
		return out.toString();
	}
}
