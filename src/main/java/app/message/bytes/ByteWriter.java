package app.message.bytes;

import app.text.TextCharset;
import app.util.TextFormatter;

/**
 * Dynamicky rostoucí výstupní bufer.
 */
public final class ByteWriter {

	/** Blok dat. */
	private byte[] buffer;
	
	/** Délka datové části. */ 
	private int size;
	
	/**
	 * Konstruktor.
	 * @param initialCap počáteční kapacita výstupu
	 */
	public ByteWriter(int initialCap) {
		// A capacity of at least 4 keeps the doubling in ensureCapacity from starting at zero,
		// where it would never grow.
		int dim = Math.max(initialCap, 4);
		buffer = new byte[dim];
	}

	/*
	 * Provádí expanzi bufferu podle potřeby.
	 * @param required počet bajtů, které se mají zapsat za stávající data
	 * @return true, pokud stávající kapacita stačila; false, pokud byl buffer zvětšen
	 */
	private boolean ensureCapacity(int required) {
		int dim = size + required;
		byte[] b = buffer;
		if (dim > b.length) {
			// kapacita
			dim = b.length << 1;
			while (dim < size + required) {
				dim <<= 1;
			}
			b = new byte[dim]; // nová datov.struktura
			// Only the first size bytes are copied; the rest of the new array is zero.
			System.arraycopy(buffer, 0, b, 0, size);
			buffer = b;
			return false; // buffer byl zvětšen
		}
		return true; // kapacita stačí
	}

	/*
	 * Getter.
	 * @return délka zprávy
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Zapsat blok dat.
	 * @param b block dat
	 * @return self-reference
	 */
	public ByteWriter writeBytes(byte[] b) {
		int len = b.length;
		int idx = size;
		// The extra byte is reserved for the 0 terminator.
		ensureCapacity(len + 1);
		System.arraycopy(b, 0, buffer, idx, len);
		// The terminator byte is not written. It is 0 because size only grows, so the byte past
		// the data has never been written since the array was allocated.
		size = idx + len + 1; // terminátor 0
		return this;
	}

	/**
	 * Zkopírovat data zprávy do cílového bufferu.
	 * @param dst cílové buffer
	 * @param dstPos pozice v cílovém bufferu
	 */
	public void copyTo(byte[] dst, int dstPos) {
		System.arraycopy(buffer, 0, dst, dstPos, size);
	}

	/**
	 * Zapsat byte.
	 * @param b byte
	 * @return self-reference
	 */
	public ByteWriter writeByte(int b) {
		ensureCapacity(1);
		buffer[size++] = (byte) b; // byte
		return this;
	}

	/**
	 * Zapsat řetězec v kódování LATIN1 ukončený nulou.
	 * @param s řetězec
	 * @return self-reference
	 */
	public ByteWriter writeString(String s) {
		writeBytes(TextCharset.LATIN1.encode(s));
		return this;
	}

	/**
	 * Zapsat short.
	 * @param val short
	 * @return self-reference
	 */
	public ByteWriter writeShort(int val) {
		// Big-endian: 0x1234 is written as 0x12, 0x34. Only the low 16 bits of val are kept.
		ensureCapacity(2);
		byte[] b = buffer;
		// byte 0
		b[size++] = (byte) (val >> 8);
		// byte 1
		b[size++] = (byte) val;
		return this;
	}

	/**
	 * Zapsat int.
	 * @param val int
	 * @return self-reference
	 */
	public ByteWriter writeInt(int val) {
		// Big-endian, most significant byte first.
		ensureCapacity(4);
		int idx = size;
		byte[] b = buffer;
		// byte 0
		b[idx++] = (byte) (val >> 24);
		// byte 1
		b[idx++] = (byte) (val >> 16);
		// byte 2
		b[idx++] = (byte) (val >> 8);
		// byte 3
		b[idx++] = (byte) val;
		size = idx;
		return this;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return TextFormatter.toHex(buffer, 0, size, "Data (" + size + "): ", " ");
	}

}
