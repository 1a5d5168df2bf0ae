/*
 * Builds and reads the 5-byte OM32 frame. fromCommand packs an OM32Request into a header byte,
 * three 7-bit data bytes and a checksum, and the getters read the fields back.
 */
package app.accessory.feedback;

import app.control.Checksum;
import app.message.bytes.BinaryMessage;

/**
 * Data Message to controll the OM32Controller
 */
public final class OM32Message extends BinaryMessage {
	private OM32Message(byte[] bytes) {
		super(bytes);
	}

	// byte 0: bit6=response, bit5..2=module, bit1..0=11
	// byte 1..3: bit7=1, bit6..0= command, output, parameter
	// byte 4: bit7=1, bit6..0= negated sum of bytes 0..3
	public static final OM32Message fromCommand(final OM32Request request, boolean response) {
		// Module bits are masked to 0..15, so module 17 is sent as 1. Example: module 5 as a
		// request gives 0x03 | 0x14 = 0x17, and as a response gives 0x57.
		final int header = ((response ? 0x43  // first byte of response
		                                : 0x03) // first byte of request
		                  | ((request.getModule() & 15) << 2));
		byte[] bytes = new byte[5];
		bytes[0] = (byte) header;
		// Every byte after the header has the high bit set, so only the header starts a frame;
		// values above 127 cannot be carried.
		bytes[1] = (byte) (0x80 | request.getCommand());
		bytes[2] = (byte) (0x80 | request.getOutput());
		bytes[3] = (byte) (0x80 | request.getParameter());
		bytes[4] = checksum(bytes, 0, 4);
		return new OM32Message(bytes);
	}

	private static byte checksum(byte[] bytes, int start, int length) {
		// Two's-complement negation of Checksum.sum over bytes 0..3, with the high bit forced on
		// like the other data bytes.
		return (byte) ((~Checksum.sum(bytes, start, length) + 1) | 0x80);
	}

	/**
	 * @return the module
	 */
	public int getModule() {
		// Reads back the 4-bit module field in bits 5..2 of the header.
		return (getUnsignedByte(0) >>> 2) & 0xf;
	}

	public int getOutput() {
		return getUnsignedByte(2) & 0x7f;
	}

    public int getParameter() {
        return getUnsignedByte(3) & 0x7f;
    }

	/**
	 * Bit 6 of the header separates response copies from request frames.
	 */
	public boolean isResponse() {
		return (getUnsignedByte(0) & 0x40) != 0;
	}

	@Override
	public String toString() {
		final int length = count();
		final StringBuilder sb = new StringBuilder(length * 3 + 32);
		sb.append("Message (");
		sb.append(length);
		sb.append(')');
		if (isResponse())
			sb.append('R');
		sb.append(", Module=");
		sb.append(getModule());
		sb.append(", Output=");
		sb.append(getOutput());
        sb.append(", Param=");
        sb.append(getParameter());
		sb.append(" : ");
		appendBytes(sb, 0);
		return sb.toString();
	}
}
