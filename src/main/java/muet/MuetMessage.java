/*
 * Byte message for the Müt interface, together with the bus it belongs to. Byte 0 holds the
 * address in its low 7 bits and a write flag in bit 7. Byte 1 holds the value. A third byte with
 * bit 7 set marks the form that carries its own bus number. The static factories build the forms
 * that MuetConnection sends and MuetMessageFactory reads.
 */
package muet;

import app.message.bytes.BinaryMessage;
import app.util.TextFormatter;

/**
 * Message for the Muet interface.
 */
public final class MuetMessage extends BinaryMessage {

	private final byte bus;

	protected MuetMessage(int bus, byte[] data) {
		super(data);
		this.bus = (byte) bus;
	}

	public static MuetMessage ofAddressValue(int bus, int address, int value) {
		byte[] data = {(byte) (address & 0x7f), (byte) value};
		return new MuetMessage(bus, data);
	}

	public static MuetMessage ofValues(int bus, int... values) {
		int valueCount = values.length;
		byte[] data = new byte[valueCount];
		if (valueCount > 0) {
			data[0] = encodeAddress(values[0]);
			for (int i = 1; i < valueCount; i++) {
				data[i] = (byte) values[i];
			}
		}
		return new MuetMessage(bus, data);
	}

	public static MuetMessage ofAddress(int bus, int address) {
		byte[] data = {(byte) (address & 0x7f)};
		return new MuetMessage(bus, data);
	}

	public static MuetMessage ofBusAddressValue(int bus, int address, int value) {
		byte[] data = {
			(byte) (address & 0x7f),
			(byte) value,
			(byte) ((bus) | 0x80)
		};
		return new MuetMessage(bus, data);
	}

	public static MuetMessage ofEncodedAddressValue(int bus, int address, int value) {
		byte[] data = {encodeAddress(address), (byte) value};
		return new MuetMessage(bus, data);
	}

	// sets the write flag, except for addresses 112 to 125
	private static final byte encodeAddress(int address) {
		// Example: 113 stays 113, while 10 becomes 138 and 127 becomes 255.
		return (byte) ((address > 111 && address < 126) ? address : address | 128);
	}

	public int getBus() {
		return bus;
	}

	public int getValue() {
		return getUnsignedByte(1);
	}

	public boolean hasValueFlag() {
		return count() == 3 && (getUnsignedByte(2) & 128) != 0;
	}

	public boolean isWrite() {
		return (getUnsignedByte(0) & 128) != 0;
	}

	public int getAddress() {
		return getUnsignedByte(0) & 0x7f;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("Bus=").append(getBus());
		out.append(", Address=").append(getAddress());
		// A single value byte is printed in binary; an address-only message or one with several
		// values prints the list, which is empty for the address-only case.
		int valueCount = count() - 1;
		if (valueCount == 1) {
			out.append(", Value=");
			TextFormatter.appendBinary(out, getValue(), 8);
		} else {
			out.append(", Values=");
			for (int i = 0; i < valueCount; i++) {
				if (i > 0) out.append(", ");
				out.append(getUnsignedByte(i + 1));
			}
		}
		if (isWrite()) out.append(" (W)");
		return out.toString();
	}
}
