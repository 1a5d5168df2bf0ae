/*
 * Turns each frame found by the FrameReader into a Gbm16Message that holds a copy of the frame's
 * bytes.
 */
package device.gbm16;

import app.io.BufferedStreamReader;
import c.a.m.d.framing.FrameReader;

class MessageReader extends FrameReader<Gbm16Message> {
	final Gbm16Protocol owner;
	MessageReader(Gbm16Protocol owner, BufferedStreamReader reader) {
		super(reader);
		this.owner = owner;
	}
	@Override
	public Gbm16Message createMessage(byte[] data, int offset, int size) {
		return Gbm16Message.fromBytes(data, offset, size);
	}
}
