/*
 * Appends values to one growable byte array in the forms BinaryReader reads back. Every write goes
 * through writeByte or an array copy, and both call ensure first to grow the buffer. beginItem and
 * endItem bracket a length-prefixed item: four bytes are reserved and patched afterwards. Only one
 * item can be open at a time, because a single start position is kept. toByteArray copies out the
 * written bytes, reset rewinds for the next message, and finish drops a buffer that grew past its
 * starting size.
 */
package app.io;

import app.discovery.PeerInfo;
import app.project.Version;
import app.util.EnumBitSet;
import app.util.IntValued;
import app.util.Platform;
import app.util.PlatformInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A growable byte buffer that encodes values in the forms BinaryReader reads back: big-endian
 * numbers, sizes and strings with a length flag, enums by ordinal and name. ItemWriter builds
 * messages on it; DiscoveredPeer builds the discovery datagram with writeRecord.
 */
public class PacketWriter {

	private byte[] data;

	private int count;

	private final int initialCapacity;

	/**
	 * Where the length of the open item goes; -1 when no item is open.
	 */
	private int itemStart = -1;

	public PacketWriter(int initialCapacity) {
		// Capacities below 16 are raised to 16, so the buffer is never smaller than that.
		this.initialCapacity = Math.max(16, initialCapacity);
		this.data = new byte[this.initialCapacity];
	}

	private void ensure(int extra) {
		if (count + extra > data.length) {
			// The buffer grows to at least what is needed and at least double its size. With 16
			// bytes, 15 written and 4 more coming, the new array holds 32.
			data = Arrays.copyOf(data, Math.max(count + extra, 2 * data.length));
		}
	}

	/**
	 * Discards everything written so far.
	 */
	public void reset() {
		count = 0;
		itemStart = -1;
	}

	/**
	 * After a large message (a full layout) the grown buffer is given up again.
	 */
	public void finish() {
		if (data.length > initialCapacity) {
			// The written bytes are not carried over into the new array, so call this only after
			// toByteArray has taken the message.
			data = new byte[initialCapacity];
		}
	}

	/**
	 * Starts an item whose length is written in front of it, so that a reader can skip what it
	 * does not read (BinaryReader.setMarker / skipToMarker).
	 */
	public void beginItem() {
		itemStart = count;
		// Four zero bytes hold the place of the length until endItem overwrites them.
		writeInt(0);
	}

	/**
	 * Writes the length of the item begun last into its place.
	 */
	public void endItem() {
		// Only the bytes after the four-byte placeholder count, so an item started at 10 with
		// count now 30 gets length 16. An item must be open: with itemStart at -1 the index is out
		// of range.
		final int length = count - itemStart - 4;
		data[itemStart] = (byte) (length >>> 24);
		data[itemStart + 1] = (byte) (length >>> 16);
		data[itemStart + 2] = (byte) (length >>> 8);
		data[itemStart + 3] = (byte) length;
		itemStart = -1;
	}

	public int size() {
		return count;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(data, count);
	}

	/**
	 * Writes the low 8 bits of the value.
	 */
	public void writeByte(int value) {
		ensure(1);
		data[count++] = (byte) value;
	}

	public void writeUnsignedByte(int value) {
		writeByte(value);
	}

	public void writeBoolean(boolean value) {
		writeByte(value ? 1 : 0);
	}

	public void writeShort(int value) {
		// High byte first. writeByte keeps only the low 8 bits of each shifted value.
		writeByte(value >>> 8);
		writeByte(value);
	}

	public void writeUnsignedShort(int value) {
		writeShort(value);
	}

	public void writeInt(int value) {
		writeByte(value >>> 24);
		writeByte(value >>> 16);
		writeByte(value >>> 8);
		writeByte(value);
	}

	public void writeLong(long value) {
		writeInt((int) (value >>> 32));
		writeInt((int) value);
	}

	public void writeFloat(float value) {
		writeInt(Float.floatToIntBits(value));
	}

	public void writeDouble(double value) {
		writeLong(Double.doubleToLongBits(value));
	}

	/**
	 * The size form of BinaryReader.readSize: one byte up to 0x7F, two bytes (10xxxxxx) up to
	 * 0x3FFF, four bytes (110xxxxx) up to 0x1FFFFFFF, else 0xE0 and the full int.
	 */
	public void writeVarInt(int value) {
		// Negative values fail every range test and take the five-byte form. Example: 300 lies in
		// the two-byte range and is written as 0x81 then 0x2C.
		if (value >= 0 && value <= 0x7F) {
			writeByte(value);
		} else if (value >= 0 && value <= 0x3FFF) {
			writeByte(0x80 | (value >>> 8));
			writeByte(value);
		} else if (value >= 0 && value <= 0x1FFFFFFF) {
			writeByte(0xC0 | (value >>> 24));
			writeByte(value >>> 16);
			writeByte(value >>> 8);
			writeByte(value);
		} else {
			writeByte(0xE0);
			writeInt(value);
		}
	}

	/**
	 * The string form of BinaryReader.readString: 0xFF for null, 0 for empty, a single length byte
	 * for up to 127 Latin-1 characters; longer or wider text has a flag byte (0x80, Latin-1 0x10
	 * or UTF-16 0x20, 0x40 for the long length form) with the length.
	 */
	public void writeText(String text) {
		if (text == null) {
			writeByte(0xFF);
			return;
		}
		final int length = text.length();
		if (length == 0) {
			writeByte(0);
			return;
		}
		boolean latin1 = true;
		// The loop stops at the first character above 0xFF, which forces two bytes per character
		// for the whole string.
		for (int i = 0; i < length && latin1; i++) {
			latin1 = text.charAt(i) <= 0xFF;
		}
		if (latin1 && length <= 0x7F) {
			writeByte(length);
		} else {
			final int encoding = latin1 ? 0x10 : 0x20;
			if (length <= 0xFFF) {
				// Up to 0xFFF characters, the length's top four bits share the flag byte. For
				// example, 200 Latin-1 characters give 0x90 then 0xC8.
				writeByte(0x80 | encoding | (length >>> 8));
			} else {
				// Longer text keeps bits 24 to 27 of the length in the flag byte. Bits 16 to 23
				// and 8 to 15 follow, and the low byte comes last.
				writeByte(0xC0 | encoding | ((length >>> 24) & 0x0F));
				writeByte(length >>> 16);
				writeByte(length >>> 8);
			}
			writeByte(length);
		}
		for (int i = 0; i < length; i++) {
			final char c = text.charAt(i);
			if (!latin1) {
				// Wide text writes each character high byte first.
				writeByte(c >>> 8);
			}
			writeByte(c);
		}
	}

	public void writeString(String text) {
		writeText(text);
	}

	/**
	 * A size and the bytes; null writes size 0, which the reader takes as no data.
	 */
	public void writeBytes(byte[] bytes) {
		if (bytes == null) {
			// An empty array writes the same single zero size, so the reader cannot tell it from
			// null.
			writeVarInt(0);
			return;
		}
		writeVarInt(bytes.length);
		ensure(bytes.length);
		System.arraycopy(bytes, 0, data, count, bytes.length);
		count += bytes.length;
	}

	/**
	 * The bytes alone, without a size, e.g. what ForwardingOutputStream passes on.
	 */
	public void writeBytesRange(byte[] bytes, int offset, int length) {
		ensure(length);
		System.arraycopy(bytes, offset, data, count, length);
		count += length;
	}

	/**
	 * Writes the stream's content as writeBytes does.
	 */
	public void writeStream(ByteArrayOutputStream stream) {
		writeBytes(stream.toByteArray());
	}

	/**
	 * The ordinal byte and the name, as BinaryReader.readEnum reads them; null is ordinal 0 and
	 * an empty name.
	 */
	public void writeEnum(Enum<?> value) {
		if (value == null) {
			writeByte(0);
			writeText("");
		} else {
			writeByte(value.ordinal());
			writeText(value.name());
		}
	}

	/**
	 * The int mask, as BinaryReader.readFlags reads it.
	 */
	public void writeEnumSet(EnumBitSet<?> value) {
		writeInt(value.getMask());
	}

	/**
	 * The value's code in one byte, as BinaryReader.readIntValued reads it.
	 */
	public void writeParam(IntValued<?> value) {
		writeByte(value.getValue());
	}

	/**
	 * The low size bytes of the bits, most significant first (BinaryReader.readLongN).
	 */
	public void writeBits(long bits, int size) {
		for (int i = size - 1; i >= 0; i--) {
			// Example: size 3 with bits 0x123456 writes 0x12, 0x34, 0x56. Bytes above size are not
			// written.
			writeByte((int) (bits >>> (8 * i)));
		}
	}

	/**
	 * Major, minor, patch and build as sizes; null is the single byte 0xFF, which readSize gives
	 * back as -1.
	 */
	public void writeVersion(Version version) {
		if (version == null) {
			writeByte(0xFF);
			return;
		}
		writeVarInt(version.getMajor());
		writeVarInt(version.getMinor());
		writeVarInt(version.getPatch());
		writeVarInt(version.getBuild());
	}

	/**
	 * A peer description in the order BinaryReader.readEntry reads it.
	 */
	public void writeRecord(PeerInfo info) {
		// The field order and the two zero longs must stay as they are, because the reader takes
		// the fields by position.
		writeText(info.getName());
		writeLong(0);
		writeText(info.getAddress());
		writeVersion(info.getVersion());
		writeLong(info.getTime());
		writeLong(0);
		final Platform settings = info.getSettings();
		writeText(settings.getName());
		writeText(settings.getVersion());
		writeText(settings.getArch());
		final PlatformInfo status = info.getStatus();
		writeText(status.getLabel());
		writeText(status.getVersion());
		writeText(status.getVendor());
	}
}
