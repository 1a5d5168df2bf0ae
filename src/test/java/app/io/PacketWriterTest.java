/*
 * Round-trip tests for the binary encoding: values written with PacketWriter are read back in the
 * same order with BinaryReader, or with Source for item-framed data. A reader must call its read
 * methods in exactly the order of the writes, since nothing in the bytes names the values. Items
 * opened with beginItem and closed with endItem can be read only in part and then skipped with
 * close(). A last test covers BinaryStream writing and reading a file.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.adapter.Message;
import app.adapter.Source;
import app.discovery.PeerInfo;
import app.project.Version;
import app.railway.control.Side;
import app.util.Platform;
import app.util.PlatformInfo;

public class PacketWriterTest {

	/**
	 * Copies the written bytes into an in-memory stream, so each reader starts at the first value.
	 */
	private static BinaryReader readerOf(PacketWriter writer) {
		return new BinaryReader(new ByteArrayInputStream(writer.toByteArray()));
	}

	@Test
	public void everyValueKindReadsBackThroughBinaryReader() {
		PacketWriter w = new PacketWriter(4);
		w.writeBoolean(true);
		// Passed as an int and read back as a byte: (byte) 0xAB is -85.
		w.writeByte(0xAB);
		w.writeShort(-2);
		w.writeInt(0x12345678);
		w.writeLong(-5L);
		w.writeFloat(1.5f);
		w.writeDouble(-0.25);
		// Each pair sits on a power-of-two boundary (127/128, 16383/16384, 0x1FFFFFFF/0x20000000),
		// with 0 below them and -3 a negative value. These are the values where a variable-length
		// encoding changes its length.
		for (int size : new int[] { 0, 0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFFFF, 0x20000000, -3 }) {
			w.writeVarInt(size);
		}
		// Writes three bytes of the value, matched by readLongN(3) below; 0x0A0B0C fits in 24
		// bits, so nothing is lost.
		w.writeBits(0x0A0B0CL, 3);
		w.writeBytes(new byte[] { 1, 2, 3 });
		w.writeEnum(Thread.State.BLOCKED);
		// Written as a parameter and read back with readIntValued, which takes a constant of the
		// enum to know its type.
		w.writeParam(Side.NONE);

		BinaryReader r = readerOf(w);
		assertEquals(true, r.readBoolean());
		assertEquals((byte) 0xAB, r.readByte());
		assertEquals(-2, r.readShort());
		assertEquals(0x12345678, r.readInt());
		assertEquals(-5L, r.readLong());
		assertEquals(1.5f, r.readFloat(), 0f);
		assertEquals(-0.25, r.readDouble(), 0d);
		for (int size : new int[] { 0, 0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFFFF, 0x20000000, -3 }) {
			assertEquals(size, r.readSize());
		}
		assertEquals(0x0A0B0CL, r.readLongN(3));
		assertArrayEquals(new byte[] { 1, 2, 3 }, r.readBytes());
		assertEquals(Thread.State.BLOCKED, r.readEnum(Thread.State.class));
		assertEquals(Side.NONE, r.readIntValued(Side.NONE));
	}

	@Test
	public void stringsKeepNullEmptyWideAndLongText() {
		StringBuilder longText = new StringBuilder();
		// 5000 characters cycling through a to z; the last text adds one non-ASCII character to
		// that long run.
		for (int i = 0; i < 5000; i++) {
			longText.append((char) ('a' + i % 26));
		}
		// Covers null, empty, ASCII, Latin accents and sharp s, Greek and the euro sign, and long
		// text, so that null and empty stay distinct after the round trip.
		String[] texts = { null, "", "Lok 1", "Gr\u00fc\u00dfe", "\u03a9 \u20ac", longText.toString(), longText + "\u20ac" };
		PacketWriter w = new PacketWriter(16);
		for (String text : texts) {
			w.writeText(text);
		}
		BinaryReader r = readerOf(w);
		for (String text : texts) {
			assertEquals(text, r.readString());
		}
	}

	@Test
	public void aPeerRecordAndAMissingVersionReadBack() {
		PeerInfo info = new PeerInfo("server", "app", Version.of(2, 3, 1, 7), 1234L,
				Platform.of("Linux", "6.1", "amd64"), PlatformInfo.getCurrent());
		PacketWriter w = new PacketWriter(64);
		w.writeRecord(info);
		// A null written here reads back as null below with readColor.
		w.writeVersion(null);

		BinaryReader r = readerOf(w);
		PeerInfo back = r.readEntry();
		assertEquals("server", back.getName());
		assertEquals("app", back.getAddress());
		// Compared with compareTo and not with equals.
		assertEquals(0, Version.of(2, 3, 1, 7).compareTo(back.getVersion()));
		assertEquals(1234L, back.getTime());
		assertEquals("amd64", back.getSettings().getArch());
		assertNull(r.readColor());
	}

	@Test
	public void anItemThatIsReadOnlyInPartIsSkippedToItsEnd() throws Exception {
		PacketWriter w = new PacketWriter(16);
		w.writeText("Lok 1");
		// The item carries a boolean, a string and an int; the reader takes only the boolean and
		// skips the rest.
		w.beginItem();
		w.writeBoolean(true);
		w.writeText("not read");
		w.writeInt(77);
		w.endItem();
		w.writeText("next");

		// Source is built with nulls and fed the bytes as a Message, and not opened on a stream.
		Source s = new Source(null, null); // read as the list loops read: the name with its item's marker
		s.setMessage(new Message(w.toByteArray()));
		// close() before any item has begun must leave the position alone, or "Lok 1" would be
		// lost.
		s.close(); // no item open: skips nothing
		assertEquals("Lok 1", s.readStringValue());
		assertEquals(true, s.readBoolean());
		// This close skips the unread "not read" and 77 up to the item's end, so the next string
		// is "next".
		s.close();
		assertEquals("next", s.readString());
	}

	@Test
	public void anItemIsSkippedToItsEndOverABufferedSource() throws Exception {
		PacketWriter w = new PacketWriter(16);
		w.beginItem();
		w.writeText("read only in part");
		w.endItem();
		w.writeText("next");
		// a buffered source skips at most what it holds
		BinaryReader r = new BinaryReader(new BufferedInputStream(new ByteArrayInputStream(w.toByteArray()), 8));
		// The marker here takes the place of the item start that Source reads with the name.
		r.setMarker();
		r.readByte();
		r.close();
		assertEquals("next", r.readString());
	}

	@Test
	public void aFileStreamWritesAndReadsOnFromWhereItStands() throws Exception {
		File file = File.createTempFile("stream", ".bin");
		file.deleteOnExit();
		// Two writes on one stream are appended one after the other, giving the five bytes checked
		// below.
		try (BinaryStream out = BinaryStream.open(file.getPath())) {
			out.write(new byte[] { 1, 2, 3 }, 0, 3);
			out.write(new byte[] { 4, 5 }, 0, 2);
		}
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Files.readAllBytes(file.toPath()));
		byte[] buf = new byte[3];
		try (BinaryStream in = BinaryStream.open(file.getPath())) {
			// Reads go on from where the last one stopped: 3 bytes, then the remaining 2 with 4
			// first, then -1 at the end.
			assertEquals(3, in.read(buf, 0, 3));
			assertEquals(2, in.read(buf, 0, 3));
			assertEquals(4, buf[0]);
			assertEquals(-1, in.read(buf, 0, 3));
		}
	}
}
